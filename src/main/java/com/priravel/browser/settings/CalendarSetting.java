/*
 * Settings screen that lists the user's Google calendars as checkboxes and uploads changed on/off
 * choices through JsbvClient. onCreate runs a type 1 CalendarSettingTask, which fetches the
 * calendars in the background and then builds one CheckBoxPreference per calendar on the UI
 * thread. Leaving through Up or Back copies changed checkbox states into the fetched list. It then
 * runs a type 2 task that uploads the list and, on success, asks SyncRefresher to refresh. The
 * logout menu item removes the Google Calendar account and closes the screen once that succeeds.
 */
package com.priravel.browser.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.priravel.browser.R;
import com.priravel.browser.SyncRefresher;
import com.priravel.browser.widget.ConfirmDialog;
import com.priravel.browser.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsbv.client.CalendarInfo;
import jp.co.milarix.jsbv.client.JsbvClient;

public class CalendarSetting extends BaseSettingActivity {

	public static String locationKey = "location";
	/**
	 * Kept index-aligned with calendars: entry i is the checkbox for calendars.get(i), and
	 * hasSettingChanged depends on that.
	 */
	private ArrayList<CheckBoxPreference> checkBoxPreferences = null;
	/**
	 * Assigned by the type 1 task on its worker thread and read on the UI thread. It stays null
	 * until a fetch completes.
	 */
	List<CalendarInfo> calendars = null;
    private ActionBar actionBar;
    private AsyncTask<Void, Void, Boolean> logoutTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_settings);

		checkBoxPreferences = new ArrayList<CheckBoxPreference>();

		new CalendarSettingTask().execute(1);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar2(toolbar);
        actionBar = getSupportActionBar2();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.slide_show_bar_bg));
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setHomeAsUpIndicator(R.drawable.back_gray);
            TextView titleView = (TextView) findViewById(R.id.app_title);
            titleView.setText(R.string.user_calendar_setting);
        }

        final TextView description = (TextView) findViewById(R.id.description);
        description.setText(R.string.which_calendar_enable);

		// Stays visible until the type 1 result arrives; both the success and the failure branch
		// dismiss it.
		LoadingDialog.show(this);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_calendar_setting, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The upload task holds a reference to this activity and keeps running after finish
            // closes the screen.
            if (hasSettingChanged()) {
                new CalendarSettingTask().execute(2);
            }
            finish();
        } else if (item.getItemId() == R.id.logout) {
            // A non-null task means a logout is already running, so repeated taps start nothing
            // new. The field is cleared once the result is handled.
            if (logoutTask == null) {
                logoutTask = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            JsbvClient.deleteGcalAccount(CalendarSetting.this);
                            return true;
                        } catch (Exception e) {
                            ThrowableExtension.printStackTrace(e);
                            return false;
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        onLogoutResult(aBoolean);
                    }

                    protected void onLogoutResult(Boolean succeeded) {
                        if (succeeded) {
                            finish();
                        } else {
                            Toast.makeText(CalendarSetting.this, R.string.error_logout_fail, Toast.LENGTH_LONG).show();
                        }
                        logoutTask = null;
                    }

                };
                // The thread pool executor lets the logout run alongside a CalendarSettingTask
                // instead of waiting behind it on the default serial executor.
                logoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});

            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (hasSettingChanged()) {
            new CalendarSettingTask().execute(2);
        }
        super.onBackPressed();
    }

    /**
     * Besides reporting whether any checkbox differs from its calendar, this writes the checked
     * value into that calendar's active field as 1 or 0. The type 2 upload sends exactly those
     * fields, so this must run first. With nothing fetched, it returns false.
     */
    public boolean hasSettingChanged() {
		if (null == calendars || calendars.size() == 0) {
			Log.d("CalendarSetting", "google calendar null accountlist");
			return false;
		}
		boolean isSettingChanged = false;
		for (int i = 0; i < calendars.size(); i++) {
			CalendarInfo item = calendars.get(i);
			Log.d("CalendarSetting", "google calendar local new setting value:" + checkBoxPreferences.get(i).isChecked());
			Log.d("CalendarSetting", "google calendar cloud old setting value:" + item.isActive());
			if (checkBoxPreferences.get(i).isChecked() != item.isActive()) {
				isSettingChanged = true;
				item.active = checkBoxPreferences.get(i).isChecked() ? 1 : 0;
			}
		}
		Log.d("CalendarSetting", "google calendar is setting chenged?:" + isSettingChanged);
		return isSettingChanged;
	}

	private class CalendarSettingTask extends AsyncTask<Integer, Integer, Boolean> {

		int requestType = 0;

		@Override
		protected Boolean doInBackground(Integer... params) {
			// Stored so that onPostExecute, which runs on the UI thread, knows which request
			// finished.
			requestType = params[0];
			if (requestType == 1) {
				calendars = JsbvClient.fetchGoogleCalendars(CalendarSetting.this);
				// A null or empty list counts as failure and leads to the connection-failed
				// dialog.
				if (null == calendars || calendars.size() == 0) {
					return false;
				}
			} else if (requestType == 2) {
				return JsbvClient.updateGoogleCalendars(CalendarSetting.this, calendars);
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			switch (requestType) {
			case 1:// get google calendars
				Log.d("CalendarSetting", "get google calendar result:" + result);
				if (result) {
					if (calendars == null) {
						return;
					}
					// A fresh screen replaces the current one on every successful fetch, so
					// checkboxes are never duplicated.
					PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(CalendarSetting.this);

					checkBoxPreferences.clear();
					preferenceScreen.removeAll();
					for (int i = 0; i < calendars.size(); i++) {
						CalendarInfo item = calendars.get(i);
						CheckBoxPreference checkBoxPreference = new CheckBoxPreference(CalendarSetting.this);
						/*
						* setLayoutResource  和setWidgetLayoutResource 来设置PreferenceScreen的layout和widget的layout
						* */
						checkBoxPreference.setKey(item.calendarId);
						// Each checkbox starts from the fetched active flag and uses the calendar
						// id as its key.
						checkBoxPreference.setChecked(item.isActive());
						checkBoxPreference.setLayoutResource(R.layout.preference);
						checkBoxPreference.setWidgetLayoutResource(R.layout.prefernece_checkbox);
						checkBoxPreference.setTitle(item.calendarName);
						preferenceScreen.addPreference(checkBoxPreference);

						checkBoxPreferences.add(checkBoxPreference);
						Log.d("CalendarSetting", "get google calendar name:" + item.calendarName + ",isActive:" + item.isActive());
					}
                    setPreferenceScreen(preferenceScreen);
					LoadingDialog.dismissIfShowing();
				} else {
					LoadingDialog.dismissIfShowing();
					if (!result) {
						final ConfirmDialog dialog = new ConfirmDialog(CalendarSetting.this);
						dialog.setSubTitle(R.string.google_calendar_connect_fail);
						dialog.setIconVisibility(View.GONE);
						dialog.setTitleVisibility(View.GONE);
						dialog.hidePositiveButton();
						// Closing the dialog also finishes the activity, because the screen has
						// nothing to show without calendars.
						dialog.setNegativeButton(R.string.tutorial_close, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								finish();
							}
						});
						dialog.show();
					}
				}
				break;
			case 2:// set google calendars
				Log.d("CalendarSetting", "set google calendar result:" + result);
				if (result) {
					SyncRefresher.getInstance(CalendarSetting.this).refresh(3);
				}
				break;
			default:
				break;
			}
			super.onPostExecute(result);
		}
	}

}
