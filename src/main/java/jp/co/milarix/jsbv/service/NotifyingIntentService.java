/*
 * Base IntentService that, on API 26 and later, promotes itself to the foreground in onCreate with
 * a notification on the "channel_id_service" channel, before any intent is handled. Subclasses may
 * override getNotificationText and getNotificationId to change its message and id.
 */
package jp.co.milarix.jsbv.service;

import android.app.IntentService;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import jp.co.milarix.jsbv.R;

public abstract class NotifyingIntentService extends IntentService {

    public NotifyingIntentService(final String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Below API 26 no notification is posted.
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
