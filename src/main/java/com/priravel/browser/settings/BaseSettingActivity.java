/*
 * Base class for setting screens: it adds an AppCompatDelegate to a PreferenceActivity so that a
 * support Toolbar, the support action bar and AppCompat menu inflation work. Lifecycle callbacks
 * call the framework first and then forward to the delegate. Content-view, title and menu calls go
 * only to the delegate. During creation it closes the screen whenever
 * CheckApplicationAvailabilityService.isAvailable() returns true.
 */
package com.priravel.browser.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.priravel.browser.service.CheckApplicationAvailabilityService;

/**
 * <pre>
 * Setting画面のベースクラスです
 *
 * PreferenceActivity に AppCompatDelegate を組み込みます
 *</pre>
 */
public abstract class BaseSettingActivity extends PreferenceActivity {
    /**
     * Created on first use by getAppCompatDelegate(), and the same delegate is used for the rest
     * of the activity's life.
     */
    private AppCompatDelegate delegate;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory and the delegate's onCreate must run before super.onCreate. AppCompat
        // requires the factory to be installed before any view is inflated.
        getAppCompatDelegate().installViewFactory();
        getAppCompatDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

		// サービスの判定が真の場合は画面を閉じる
		if( CheckApplicationAvailabilityService.isAvailable() ) {
			finish();
			return;
		}
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getAppCompatDelegate().onPostCreate(savedInstanceState);
    }

    /**
     * AppCompatDelegate の ActionBar を返します
     *
     * @return ActionBar
     */
    public ActionBar getSupportActionBar2() {
        return getAppCompatDelegate().getSupportActionBar();
    }

    /**
     * AppCompatDelegate に Toolbar を ActionBar として設定します
     *
     * @param toolbar toolbar material design
     */
    public void setSupportActionBar2(@Nullable Toolbar toolbar) {
        getAppCompatDelegate().setSupportActionBar(toolbar);
    }

    @Override
    public MenuInflater getMenuInflater() {
        // Menus are inflated by the delegate's inflater, so AppCompat menu attributes apply.
        return getAppCompatDelegate().getMenuInflater();
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // All content-view calls go only to the delegate, so layouts are placed inside the
        // delegate's decor, where a support Toolbar can work.
        getAppCompatDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getAppCompatDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getAppCompatDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getAppCompatDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getAppCompatDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // The new title is also copied to the delegate, which keeps the support action bar title
        // in step with the activity title.
        getAppCompatDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getAppCompatDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getAppCompatDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getAppCompatDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        // Menu invalidation goes to the delegate instead of the framework, so the support action
        // bar rebuilds its menu.
        getAppCompatDelegate().invalidateOptionsMenu();
    }

    private AppCompatDelegate getAppCompatDelegate() {
        if (delegate == null) {
            // The delegate is created with a null callback, so no AppCompatCallback receives the
            // delegate's action-mode events.
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }
}
