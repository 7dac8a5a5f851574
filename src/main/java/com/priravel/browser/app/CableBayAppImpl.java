/*
 * Runs process-wide setup when the app starts and hands out shared helper objects. onCreate stores
 * itself as a static context, applies the analytics setting, creates two notification channels on
 * Android 8.0 and later, then starts location recording and arms the upload alarm. Each helper
 * getter builds its object on the first call and returns the same one afterwards. The getters are
 * synchronized on the application, so two threads cannot build two copies.
 */
package com.priravel.browser.app;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import b.a.a.a.c_2;

import com.priravel.browser.R;
import com.priravel.browser.analytics.AnalyticsTracker;
import com.priravel.browser.data.DataManager;
import com.priravel.browser.data.ImageCache;
import com.priravel.browser.data.OperationManager;
import com.priravel.browser.data.ThumbnailLoader;
import com.priravel.browser.settings.BrowserSettings;
import com.priravel.browser.util.ImageLoader;

import jp.co.milarix.jsbv.geo.sync.GpsLocationStarter;

@SuppressLint("NewApi")
public class CableBayAppImpl extends MultiDexApplication implements AppComponents {

    /**
     * Null until onCreate runs; getStaticContext gives callers without a context access to the
     * application.
     */
    private static Context appContext;

    private DataManager database;
    private OperationManager preferences;
    private ImageCache serviceList;
    private ImageLoader settings;
    private ThumbnailLoader dataStore;

    public static Context getStaticContext() {
        return appContext;
    }

    @Override
    public Context getAppContext() {
        return this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before setupAnalytics because that method reads the user setting through this static
        // field.
        appContext = this;
        com.d.a.a_2.a(this);
        Log.i("CABLEBAY", Build.BOARD);

        setupAnalytics();

        // Channels exist only from API 26; creating a channel whose id already exists does not add
        // a second one, so repeating this on every start keeps one channel per id.
        if (26 <= Build.VERSION.SDK_INT ) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            
            NotificationChannel channelDefault = new NotificationChannel("channel_id_default", getString(R.string.notification_channel_default), NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channelDefault);

            NotificationChannel channelService = new NotificationChannel("channel_id_service", getString(R.string.notification_channel_service), NotificationManager.IMPORTANCE_MIN);
            manager.createNotificationChannel(channelService);
        }
        // Starts the location recording and the account sync; after a reboot GpsStartupReceiver does.
        new GpsLocationStarter(this).start();
        // Arms the daily search upload; after a reboot SearchUploadServiceStarterReceiver re-arms it.
        com.priravel.browser.receiver.SearchUploadServiceStarterReceiver.sendStartAlarm(this);
    }

    @Override
    public synchronized DataManager getDatabase() {
        if (database == null) {
            database = new DataManager(this);
            // initialize runs inside the synchronized getter, so no caller receives the object
            // before it has been initialized.
            database.initialize();

        }

        return database;
    }

    @Override
    public synchronized OperationManager getPreferences() {
        if (preferences == null) {
            preferences = new OperationManager(this);
        }
        return preferences;
    }

    @Override
    public synchronized ImageCache getServiceList() {
        if (serviceList == null) {
            serviceList = new ImageCache(getAppContext());
        }
        return serviceList;
    }

    @Override
    public synchronized ImageLoader getSettings() {
        if (settings == null) {
            settings = new ImageLoader();
        }
        return settings;
    }

    @Override
    public synchronized ThumbnailLoader getDataStore() {
        if (null == dataStore) {
            dataStore = new ThumbnailLoader(this);
        }
        return dataStore;
    }

    @Override
    public synchronized void setupAnalytics() {
        // Can be called again to apply a changed setting; when the setting is off and init never
        // ran, setEnabled(false) has no instance to change and analytics simply stays off.
        if (BrowserSettings.isEnableQualityImprove(appContext)) {
            AnalyticsTracker.init(this);
            AnalyticsTracker.setEnabled(true);

            c_2.a(this, new com.b.a.a_2());
        } else {
            AnalyticsTracker.setEnabled(false);
        }
    }


}
