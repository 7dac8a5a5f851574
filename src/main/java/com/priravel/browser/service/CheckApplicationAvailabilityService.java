/*
 * Runs the availability check once on the service's worker thread and keeps the outcome in a
 * static field shared by the whole process. The states are: 0 unchecked, 2 after
 * ServerStatusChecker.isForbiddenOrNotFound, 3 after AvailabilityChecker.check, and 1 when neither
 * applies. States 2 and 3 also open MainActivity. While the state is 0, the static getters start
 * this service themselves, so callers can simply poll them.
 */
package com.priravel.browser.service;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.priravel.browser.MainActivity;
import com.priravel.browser.app.CableBayAppImpl;
import com.priravel.browser.util.AvailabilityChecker;

import jp.co.milarix.jsbv.helper.ServerStatusChecker;
import jp.co.milarix.jsbv.service.NotifyingIntentService;

public class CheckApplicationAvailabilityService extends NotifyingIntentService {

    private static int availabilityState = 0;

    public CheckApplicationAvailabilityService() {
        super("CheckApplicationAvailabilityService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Later intents find a settled state and return. Calling the getter here while the state
        // is still 0 queues one more start, and that run exits at once.
        int state = getAvailabilityState();
        if (state != 0) {
            return;
        }
        if (ServerStatusChecker.isForbiddenOrNotFound()) {
            setAvailabilityState(2);
            openMainActivity();
        } else if (AvailabilityChecker.check(this)) {
            setAvailabilityState(3);
            openMainActivity();
        } else {
            setAvailabilityState(1);
        }
    }

    private void openMainActivity() {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private synchronized static void setAvailabilityState(int state) {
        availabilityState = state;
    }

    public synchronized static int getAvailabilityState() {
        if (availabilityState == 0) {
            Context context = CableBayAppImpl.getStaticContext();
            Intent startIntent = new Intent(context, CheckApplicationAvailabilityService.class);
            ContextCompat.startForegroundService(context, startIntent);
        }
        return availabilityState;
    }

    /**
     * Returns false and starts the check while unchecked. After that, every state except 1 counts
     * as available, including 2 and 3.
     */
    public synchronized static boolean isAvailable() {
        if (availabilityState == 0) {
            Context context = CableBayAppImpl.getStaticContext();
            Intent startIntent = new Intent(context, CheckApplicationAvailabilityService.class);
            ContextCompat.startForegroundService(context, startIntent);
            return false;
        }
        return availabilityState != 1;
    }

}
