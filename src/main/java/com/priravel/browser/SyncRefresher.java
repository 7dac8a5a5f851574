/*
 * Keeps one shared sync coordinator that starts the sync service for a given type and tells
 * registered listeners when that sync starts and ends. The constructor registers a receiver for
 * the sync-done broadcast. startSync records the type, resets progress, marks a sync in flight,
 * notifies listeners and launches the service; the receiver later matches incoming types against
 * the recorded one to end it. Only one sync runs at a time, and release unregisters the receiver
 * so that a later getInstance builds and registers a fresh one.
 */
package com.priravel.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.WeakHashMap;

import jp.co.milarix.jsbv.service.JSBVSynchronizeService;

public class SyncRefresher {

    private static SyncRefresher instance;

    private final Context context;
    /**
     * Listeners are weak keys with null values, so registering does not keep a listener alive;
     * once nothing else holds it, it drops out of notification.
     */
    private final WeakHashMap<RefreshListener, Object> listeners;


    /**
     * Set by startSync and cleared only by the receiver, so while it is true every further
     * startSync call is skipped.
     */
    private boolean refreshing = false;
    private int syncType = -1;
    private int progress = 0;

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra yields -1, which matches the recorded type only before
            // any sync has started.
            final int type = intent.getIntExtra("extra_sync_type", -1);
            Log.i("refresh", "finish refresh type=" + type);

            if ( syncType == type ) {
                notifyListeners(type, true);
                refreshing = false;
            } else if (syncType == 0) {
                // type 0 finishes once the finished types add up to 10
                progress += type;
                if ( progress == 10 ) {
                    notifyListeners(syncType, true);
                    refreshing = false;
                }
            }

        }
    };


    interface RefreshListener {
        void refreshStart(int type);
        void refreshFinish(int type, boolean hasContent);
    }

    /**
     * The context from the first call is kept; later arguments are ignored until release clears
     * the instance.
     */
    public static synchronized SyncRefresher getInstance(Context context) {
        if (instance == null) {
            instance = new SyncRefresher(context);
        }

        return instance;
    }

    public static synchronized void release() {
        if (instance != null && instance.context != null) {
            instance.context.unregisterReceiver(instance.receiver);
            instance = null;
        }
    }

    private SyncRefresher(final Context context) {

        this.context = context;
        this.listeners = new WeakHashMap<>();

        registerReceiver();
    }

    private void registerReceiver () {
        context.registerReceiver(receiver, new IntentFilter("broadcast_action_sync_done"));
    }

    public void addListener(RefreshListener listener) {
        if (!listeners.containsKey(listener)) {
            listeners.put(listener, null);
        }
    }

    /**
     * A true flag sends refreshFinish with hasContent false, and a false flag sends refreshStart.
     */
    private void notifyListeners(int type, boolean isStart) {
        for (RefreshListener listener : listeners.keySet()) {
            if (isStart) {
                listener.refreshFinish(type, false);
            } else {
                listener.refreshStart(type);
            }
        }
    }

    public void refresh(int type) {
        startSync(type, false);
    }

    public void startSync(int type, boolean showPreparingCallout) {
        if (refreshing) {
            Log.i("refresh", "still refreshing, skipping this one");
            return;
        }


        syncType = type;
        progress = 0;
        refreshing = true;

        notifyListeners(type, false);
        Intent intent = new Intent();
        intent.setClass(context, JSBVSynchronizeService.class);

        intent.putExtra("extra_sync_type", type);
        intent.putExtra("extra_showing_preparing_for_initial_startup", showPreparingCallout);
        ContextCompat.startForegroundService(context, intent);
    }
}
