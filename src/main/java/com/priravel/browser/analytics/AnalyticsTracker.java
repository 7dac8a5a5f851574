/*
 * Wraps a single analytics tracker that sends events whose screen, category, action and label come
 * from string resources. init must run before anything is sent: until it creates the instance,
 * setEnabled and every send method silently do nothing, and sends are also dropped while disabled.
 * All entry points are static and synchronized on the class, so the shared instance and its flag
 * change consistently across threads.
 */
package com.priravel.browser.analytics;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.StringRes;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.priravel.browser.R;

public class AnalyticsTracker {
    private static AnalyticsTracker instance;

    private final Tracker tracker;
    private final Resources resources;

    private boolean enabled = false;

    private AnalyticsTracker(Context context) {
        resources = context.getResources();
        // The tracking id is read from resources once, when the instance is built.
        String trackingId = resources.getString(R.string.tracking_id);
        tracker = GoogleAnalytics.getInstance(context).newTracker(trackingId);
    }

    public static synchronized void init(Context context) {
        if ( instance == null ) {
            instance = new AnalyticsTracker(context);
        }
    }

    /**
     * Calls made before init are lost, and a newly built instance always starts disabled.
     */
    public static synchronized void setEnabled(boolean enabled) {
        if ( instance != null ) {
            instance.enabled = enabled;
        }
    }

    public static synchronized void sendEvent(
            @StringRes final int screenId, @StringRes final int categoryId,
            @StringRes int actionId, @StringRes int labelId) {
        sendEventWithValue(screenId, categoryId, actionId, labelId, null);
    }

    public static synchronized void sendEventWithValue(
            @StringRes final int screenId, @StringRes final int categoryId,
            @StringRes int actionId, @StringRes int labelId, Integer valueId) {
        if ( instance == null || !instance.enabled ) return;

        instance.tracker.a(instance.resources.getString(screenId));

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder(
                instance.resources.getString(categoryId),
                instance.resources.getString(actionId));

        builder.c(instance.resources.getString(labelId));

        if ( valueId != null ) {
            // The value is itself a string resource parsed as a long, so it must hold only digits
            // or parseLong throws NumberFormatException; a null valueId sends no value.
            builder.setValue(Long.parseLong(instance.resources.getString(valueId)));
        }

        instance.tracker.a(builder.a());
    }

    public static synchronized void sendEventWithCustom(
            @StringRes final int screenId, @StringRes final int categoryId,
            @StringRes int actionId, String labelId, Long value) {
        if ( instance == null || !instance.enabled ) return;

        instance.tracker.a(instance.resources.getString(screenId));

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder(
                instance.resources.getString(categoryId),
                instance.resources.getString(actionId));

        // Unlike the other send methods, the label here is a literal string rather than a resource
        // id.
        builder.c(labelId);

        if ( value != null ) {
            builder.setValue(value);
        }

        instance.tracker.a(builder.a());
    }
}
