/*
 * Plain Service counterpart of NotifyingIntentService: on API 26 and later onCreate starts the
 * foreground with the "channel_id_service" notification, whose text and id (1000 by default)
 * subclasses change by overriding getNotificationText and getNotificationId.
 */
package jp.co.milarix.jsbv.service;

import android.app.Service;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import jp.co.milarix.jsbv.R;

public abstract class NotifyingService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        if (26 <= Build.VERSION.SDK_INT) {
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_id_service")
                    .setSmallIcon(R.drawable.ic_stat_jsbv_icon)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getNotificationText())
                    .setTicker(getNotificationText())
                    .setAutoCancel(true);
            startForeground(getNotificationId(), builder.build());
        }
    }

    protected String getNotificationText() {
        return getString(R.string.message_please_simple_wait);
    }

    protected int getNotificationId() {
        return 1000;
    }
}
