/*
 * Declares the application-wide accessors the app relies on: its context, the main looper, a setup
 * hook for analytics and getters for five lazily provided data and image helpers.
 */
package com.priravel.browser.app;

import android.content.Context;
import android.os.Looper;

import com.priravel.browser.data.DataManager;
import com.priravel.browser.data.ImageCache;
import com.priravel.browser.data.OperationManager;
import com.priravel.browser.data.ThumbnailLoader;
import com.priravel.browser.util.ImageLoader;

public interface AppComponents {

    public Context getAppContext();
    public DataManager getDatabase();
    public OperationManager getPreferences();
    public ImageCache getServiceList();
    public ImageLoader getSettings();
    public ThumbnailLoader getDataStore();
    public void setupAnalytics();
    public Looper getMainLooper();


}
