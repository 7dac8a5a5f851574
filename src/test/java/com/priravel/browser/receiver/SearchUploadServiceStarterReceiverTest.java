/*
 * Checks the alarm that drives SearchUploadServiceStarterReceiver. App start must arm it within
 * the next day. When it fires with quality improvement off, it arms the next day and starts
 * nothing. With quality improvement on, it starts SearchUploadService.
 */
package com.priravel.browser.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.priravel.browser.settings.BrowserSettings;

import jp.co.milarix.jsbv.service.SearchUploadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SearchUploadServiceStarterReceiverTest {

    /**
     * Scans every scheduled alarm for one whose PendingIntent targets the receiver. If several
     * match, the last one wins; null means none.
     */
    private static ShadowAlarmManager.ScheduledAlarm uploadAlarm(ShadowAlarmManager alarms) {
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            Intent i = a.operation == null ? null : shadowOf(a.operation).getSavedIntent();
            if (i != null && i.getComponent() != null && SearchUploadServiceStarterReceiver.class.getName().equals(i.getComponent().getClassName())) {
                found = a;
            }
        }
        return found;
    }

    @Test
    public void appStartArmsADailyAlarmThatStartsTheUploadWhenQualityImproveIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Runs the start-up work that arms the alarm.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        ShadowAlarmManager.ScheduledAlarm first = uploadAlarm(alarms);
        // the start also began other work: drop those services
        while (shadowOf(app).getNextStartedService() != null) ;
        long now = System.currentTimeMillis();
        // The first trigger must lie between a minute ago and one day from now.
        assertTrue(first.getTriggerAtMs() > now - 60000 && first.getTriggerAtMs() < now + AlarmManager.INTERVAL_DAY);

        // the alarm fires: off, the next day is armed and nothing starts
        Intent fired = shadowOf(first.operation).getSavedIntent();
        new SearchUploadServiceStarterReceiver().onReceive(app, fired);
        // Firing re-arms exactly one INTERVAL_DAY after the first trigger, not one day from the
        // current time.
        assertEquals(first.getTriggerAtMs() + AlarmManager.INTERVAL_DAY, uploadAlarm(alarms).getTriggerAtMs());
        assertNull(shadowOf(app).getNextStartedService());

        BrowserSettings.setEnableQualityImprove(app, true);
        // The same fired intent is delivered again, now with the setting on.
        new SearchUploadServiceStarterReceiver().onReceive(app, fired);
        assertEquals(SearchUploadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
