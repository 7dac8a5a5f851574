/*
 * Keeps a once-a-day alarm that starts SearchUploadService, but only when
 * BrowserSettings.isEnableQualityImprove allows it. The next start time is stored in the default
 * preferences. When no time is stored yet, a random moment within the coming day is picked, so
 * each install gets its own time of day. Boot, clock-change, time-zone, package-replace and
 * ACTION_START_ALARM broadcasts only re-arm the alarm from the stored time. The alarm's own
 * ACTION_START_SERVICE broadcast first moves that time forward by whole days and re-arms, then
 * starts the service.
 */
package com.priravel.browser.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.priravel.browser.settings.BrowserSettings;

import java.util.Calendar;
import java.util.Random;

import jp.co.milarix.jsbv.helper.AppUtils;
import jp.co.milarix.jsbv.service.SearchUploadService;

public class SearchUploadServiceStarterReceiver extends BroadcastReceiver {

    private static final String ACTION_START_ALARM = "com.priravel.browser.receiver.SearchUploadServiceStarterReceiver.ACTION_START_ALARM";
    private static final String ACTION_START_SERVICE = "com.priravel.browser.receiver.SearchUploadServiceStarterReceiver.ACTION_START_SERVICE";
    private static final String EXTRA_TIME = "EXTRA_TIME";
    private static final String PREF_KEY_NEXT_START_SEARCH_UPLOAD_SERVICE_TIME = "pref.key.next.start.search.upload.service.time";
    private static final String TAG = "SUServiceStarter";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case ACTION_START_SERVICE:
                // The extra holds the time the alarm was set for, not the time it fired, so the
                // next start keeps the same time of day.
                long time = intent.getLongExtra(EXTRA_TIME, 0);
                scheduleNextStart(context, time);
                startUploadServiceIfEnabled(context);
                break;
            // Alarms do not survive a reboot, so these broadcasts re-register the stored time
            // without advancing it.
            case "android.intent.action.BOOT_COMPLETED":
            case "android.intent.action.TIME_SET":
            case "android.intent.action.TIMEZONE_CHANGED":
            case Intent.ACTION_MY_PACKAGE_REPLACED:
                ensureNextStartTime(context);
                break;
            case ACTION_START_ALARM:
                ensureNextStartTime(context);
                break;
        }

    }

    private void ensureNextStartTime(Context context) {
        SharedPreferences prefs = AppUtils.getDefaultPrefs(context);
        long time;
        // A stored time is reused even when it has already passed; AlarmManager fires a past RTC
        // alarm right away, and that firing then advances the time.
        if (prefs.contains(PREF_KEY_NEXT_START_SEARCH_UPLOAD_SERVICE_TIME)) {
            time = prefs.getLong(PREF_KEY_NEXT_START_SEARCH_UPLOAD_SERVICE_TIME, 0);
        } else {
            time = createRandomStartTime();
            saveNextStartTime(context, time);
        }
        setStartAlarm(context, time);
    }

    private void scheduleNextStart(Context context, long time) {
        long now = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // Always adds at least one day, then keeps adding days until the time is not before now.
        // For example, a stored 10:00 from three days ago, with now at 09:00, becomes 10:00 today.
        do {
            c.add(Calendar.DAY_OF_MONTH, 1);
            time = c.getTimeInMillis();
        } while (time < now);
        // The time is saved before the service is started, so the next start survives a failure to
        // start the service.
        saveNextStartTime(context, time);
        setStartAlarm(context, time);
    }

    private void saveNextStartTime(Context context, long time) {
        SharedPreferences prefs = AppUtils.getDefaultPrefs(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(PREF_KEY_NEXT_START_SEARCH_UPLOAD_SERVICE_TIME, time);
        if (!edit.commit()) {
            Log.e(TAG, "failed to commit");
        }
    }

    private void setStartAlarm(Context context, long time) {
        Intent intent = new Intent(context, SearchUploadServiceStarterReceiver.class);
        intent.setAction(ACTION_START_SERVICE);
        intent.putExtra(EXTRA_TIME, time);
        // Request code 1 with the same action and component yields the same PendingIntent, so each
        // call replaces the earlier alarm, and FLAG_UPDATE_CURRENT puts in the new EXTRA_TIME.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
    }

    private void startUploadServiceIfEnabled(Context context) {
        if (BrowserSettings.isEnableQualityImprove(context)) {
            Intent startIntent = new Intent(context, SearchUploadService.class);
            ContextCompat.startForegroundService(context, startIntent);
        }
    }

    private long createRandomStartTime() {
        long time;
        Random random = new Random();
        long now = System.currentTimeMillis();
        // The bound is exclusive, so the offset runs from 0 to INTERVAL_DAY minus 2 milliseconds.
        long fromNow = random.nextInt((int) AlarmManager.INTERVAL_DAY - 1);
        time = now + fromNow;

        return time;
    }

    public static void sendStartAlarm(Context context) {
        Intent intent = new Intent(context, SearchUploadServiceStarterReceiver.class);
        intent.setAction(ACTION_START_ALARM);
        context.sendBroadcast(intent);
    }

}
