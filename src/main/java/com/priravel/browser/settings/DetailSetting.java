/*
 * Builds the detail settings screen from a preference XML and keeps the location and pickup
 * options in line with a remote account. On creation it records both settings as a baseline, may
 * start AccountLoadTask (which can replace that baseline and remove licence entries), and wires
 * the click listeners. Toggling location or pickup runs SettingSyncTask, which uploads both flags
 * and clears local cluster data for any flag that changed; on failure the checkbox is flipped
 * back. The country summary comes from the saved setting, then a geocoded last-known location,
 * then a one-shot location fix, then the locale default. finish() reports which baseline flags
 * differ and asks SyncRefresher for refreshes after successful syncs.
 */
package com.priravel.browser.settings;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.priravel.browser.HelpInitActivity;
import com.priravel.browser.MainActivity;
import com.priravel.browser.MyHomeActivity;
import com.priravel.browser.R;
import com.priravel.browser.SyncRefresher;
import com.priravel.browser.app.AppComponents;
import com.priravel.browser.data.HomeStore;
import com.priravel.browser.widget.ConfirmDialog;
import com.priravel.browser.widget.FamilyActivity;
import com.priravel.browser.widget.LoadingDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.milarix.jsbv.client.Cluster;
import jp.co.milarix.jsbv.client.FaceGroupRepository;
import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.client.ServerAppInfo;
import jp.co.milarix.jsbv.client.request.JsonHolder;
import jp.co.milarix.jsbv.client.request.StringPair;
import jp.co.milarix.jsbv.client.response.IdResponse;
import jp.co.milarix.jsbv.client.response.JsonResponse;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.database2.PeopleDao;
import jp.co.milarix.jsbv.error.JsbvErrors;
import jp.co.milarix.jsbv.geo.provider.GeoAccessUris;
import jp.co.milarix.jsbv.geo.provider.PreferenceAccessor;
import jp.co.milarix.jsbv.geo.sync.CloudSyncHelper;
import jp.co.milarix.jsbv.geo.sync.GpsLocationStarter;
import jp.co.milarix.jsbv.helper.PhotoAlbumWriter;
import jp.co.milarix.jsbv.provider.JSBVRecognitionProvider;
import jp.co.milarix.util.LocaleUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailSetting extends BaseSettingActivity {
	/**
	 * onCreate looks up these keys with findPreference and uses each result without a null check.
	 */
	public static String LOCATION_KEY = "location";
	public static String GEO_TERM_KEY = "geo_term";
	public static String IMAGE_RECOGNITION_TERM_KEY = "imagerecognition_term";
	public static String JSBV_TERM_KEY = "jsbv_term";
	public static String QUALITY_IMPROVE_TERM_KEY = "quality_improve_term";
	public static String MY_HOME_KEY = "my_home";
	public static String FAMILY_KEY = "family";
	public static String CLEAR_THUMB_KEY = "clear_thumb";

	private Preference qualityImprovePreference;
	private Preference countryPreference;
	private CheckBoxPreference locationPreference;
	private CheckBoxPreference pickupPreference;
	private Preference geoTermPreference;
	private Preference imageRecognitionTermPreference;
	private Preference jsbvTermPreference;
	private Preference qualityImproveTermPreference;
	private Preference myHomePreference;
	private Preference familyPreference;
	private Preference clearThumbPreference;
	private ActionBar actionBar;
	/**
	 * Location and pickup settings as read in onCreate, possibly replaced by the server values in
	 * AccountLoadTask. finish() compares the current settings against them to build its result.
	 */
	private boolean locationEnabled;
	private boolean pickupEnabled;
	/**
	 * Set only after a successful SettingSyncTask in mode 1 or 2. finish() then requests the
	 * matching SyncRefresher refresh.
	 */
	private boolean geoSettingChanged = false;
	private boolean recoSettingChanged = false;
	/**
	 * Set when opening the my-home screen first needs a permission request, so that
	 * onRequestPermissionsResult knows to open MyHomeActivity after the grant.
	 */
	private boolean pendingMyHomeRequest = false;

	/**
	 * Receives the single location fix that refreshCountry requests. On a fix it reruns
	 * refreshCountry without a permission check, and that run may now find a last-known location
	 * for the geocoder. onDestroy removes this listener.
	 */
	private LocationListener locationListener = new LocationListener() {
		/** 位置情報更新 */
		@Override
		public void onLocationChanged(Location location) {
			Log.d("onLocationChanged", "" + location);
			refreshCountry(false);
		}

		/** プロバイダー無効 */
		@Override
		public void onProviderDisabled(String provider) {
			Log.d("onProviderDisabled", "" + provider);
		}

		/** プロバイダー有効 */
		@Override
		public void onProviderEnabled(String provider) {
			Log.d("onProviderEnabled", "" + provider);
		}

		/** ステータス変更 */
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d("onStatusChanged", "" + provider + " " + status + " " + extras);
		}
	};
	/**
	 * Limits refreshCountry to one location update request per activity instance, so the rerun
	 * from onLocationChanged saves a country instead of requesting another fix.
	 */
	private boolean locationRequested = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Called for every request code, including the family and country screens. The
		// my-home and family summaries are refreshed.
		updateMyHomeSummary();
		updateFamilySummary();
	}

	/**
	 * Enables the entry only when the locationEnabled baseline is on, not the current checkbox
	 * state, so it must run after onCreate sets that field.
	 */
	void updateMyHomeSummary() {
		myHomePreference.setSummary(HomeStore.isHomeSet(getApplicationContext()) ?
				R.string.my_home_set : R.string.my_home_not_set);
		myHomePreference.setEnabled(locationEnabled);
	}

	void updateFamilySummary() {
		// The summary depends only on whether any face group is selected. The entry is enabled in
		// both cases.
		if (FaceGroupRepository.loadSelected(this).size() > 0) {
			familyPreference.setSummary(R.string.family_summary_exist);
		} else {
			familyPreference.setSummary(R.string.family_summary_none);
		}
		familyPreference.setEnabled(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		locationEnabled = BrowserSettings.isEnableLocation(this);
		pickupEnabled = BrowserSettings.isEnablePickup(this);
		// The task's onPostExecute runs on the main thread after onCreate returns, so the
		// preference fields below are already assigned when it uses them.
		if (MainActivity.isJSBVAccountEnable(this)) {
			new AccountLoadTask().execute();
			LoadingDialog.show(this);
		}

		// Set before addPreferencesFromResource so that the XML preferences read and write this
		// shared preferences file.
		getPreferenceManager().setSharedPreferencesName("general_setting");
		setContentView(R.layout.detail_settings);
		addPreferencesFromResource(R.xml.detail_setting);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar2(toolbar);
		actionBar = getSupportActionBar2();

		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.slide_show_bar_bg));
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setHomeAsUpIndicator(R.drawable.back_gray);
			TextView app_title = (TextView) findViewById(R.id.app_title);
			app_title.setText(R.string.detail_setting);
		}

		qualityImprovePreference  =  findPreference("enable_quality_improve");
		qualityImprovePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// A CheckBoxPreference has already toggled when its listener runs, so isChecked is
				// the new state. Returning false leaves the click unhandled by this listener.
				if (((CheckBoxPreference)preference).isChecked()) {
					Toast.makeText(DetailSetting.this, R.string.message_optin_agreement_apply, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(DetailSetting.this, R.string.message_optin_agreement_not_apply, Toast.LENGTH_SHORT).show();
				}
				// the analytics follow the new setting
				((AppComponents) getApplication()).setupAnalytics();
				return false;
			}
		});

		qualityImproveTermPreference = findPreference(QUALITY_IMPROVE_TERM_KEY);
		qualityImproveTermPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent();
				// web_index selects the page HelpInitActivity shows. Each terms entry passes its
				// own index: 2, 3, 4 or 1.
				intent.putExtra("web_index", 2);
				intent.setClass(DetailSetting.this, HelpInitActivity.class);
				startActivity(intent);
				return true;
			}
		});

		countryPreference = findPreference(LOCATION_KEY);
		locationPreference = (CheckBoxPreference) findPreference("enable_location");
		locationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// isChecked already holds the new state. Without an account the toggle is undone.
				// Turning the option off re-checks it and asks for confirmation, and only OK
				// clears it and syncs. Turning it on syncs at once.
				final CheckBoxPreference checkBox = (CheckBoxPreference)preference;
				if (!MainActivity.isJSBVAccountEnable(DetailSetting.this)) {
					// cancel toggle action
					checkBox.setChecked(!checkBox.isChecked());
					final ConfirmDialog dialog = new ConfirmDialog(DetailSetting.this);
					dialog.setSubTitle(R.string.jsbv_not_login);
					dialog.setIconVisibility(View.GONE);
					dialog.setTitleVisibility(View.GONE);
					dialog.hidePositiveButton();
					dialog.setNegativeButton(R.string.tutorial_close, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

					dialog.show();
				} else if (!checkBox.isChecked()) {
					// The box stays checked until the user confirms, so Cancel just dismisses the
					// dialog and the option stays on.
					checkBox.setChecked(true);
					final ConfirmDialog confirmDialog = new ConfirmDialog(DetailSetting.this);
					confirmDialog.setSubTitle(R.string.location_on2off);
					confirmDialog.setIconVisibility(View.GONE);
					confirmDialog.setTitle(R.string.warning);
					confirmDialog.setCancelable(false);
					confirmDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							checkBox.setChecked(false);
							confirmDialog.dismiss();
							// Mode 1 only tells onPostExecute which checkbox to revert or which
							// flag to mark. The task itself uploads both settings.
							new SettingSyncTask(1).execute();
							LoadingDialog.show(DetailSetting.this);
						}
					});
					confirmDialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							confirmDialog.dismiss();
						}
					});

					confirmDialog.show();
				} else {
					new SettingSyncTask(1).execute();
					LoadingDialog.show(DetailSetting.this);
				}
				return true;
			}
		});

		// Same flow as the location toggle, using the pickup confirmation text and mode 2.
		pickupPreference = (CheckBoxPreference) findPreference("enable_pickup");
		pickupPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				final CheckBoxPreference checkBox = (CheckBoxPreference)preference;
				if (!MainActivity.isJSBVAccountEnable(DetailSetting.this)) {
					// cancel toggle action
					checkBox.setChecked(!checkBox.isChecked());
					final ConfirmDialog dialog = new ConfirmDialog(DetailSetting.this);
					dialog.setSubTitle(R.string.jsbv_not_login);
					dialog.setIconVisibility(View.GONE);
					dialog.setTitleVisibility(View.GONE);
					dialog.hidePositiveButton();
					dialog.setNegativeButton(R.string.tutorial_close, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});

					dialog.show();
				} else if (!checkBox.isChecked()) {
					checkBox.setChecked(true);
					final ConfirmDialog confirmDialog = new ConfirmDialog(DetailSetting.this);
					confirmDialog.setSubTitle(R.string.pickup_on2off);
					confirmDialog.setIconVisibility(View.GONE);
					confirmDialog.setTitle(R.string.warning);
					confirmDialog.setCancelable(false);
					confirmDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							checkBox.setChecked(false);
							confirmDialog.dismiss();
							new SettingSyncTask(2).execute();
							LoadingDialog.show(DetailSetting.this);
						}
					});
					confirmDialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							confirmDialog.dismiss();
						}
					});

					confirmDialog.show();
				} else {
					new SettingSyncTask(2).execute();
					LoadingDialog.show(DetailSetting.this);
				}
				return true;
			}
		});

		geoTermPreference = findPreference(GEO_TERM_KEY);
		geoTermPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent();
				intent.putExtra("web_index", 3);
				intent.setClass(DetailSetting.this, HelpInitActivity.class);
				startActivity(intent);
				return true;
			}
		});

		imageRecognitionTermPreference = findPreference(IMAGE_RECOGNITION_TERM_KEY);
		imageRecognitionTermPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent();
				intent.putExtra("web_index", 4);
				intent.setClass(DetailSetting.this, HelpInitActivity.class);
				startActivity(intent);
				return true;
			}
		});

		jsbvTermPreference = findPreference(JSBV_TERM_KEY);
		jsbvTermPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent();
				intent.putExtra("web_index", 1);
				intent.setClass(DetailSetting.this, HelpInitActivity.class);
				startActivity(intent);
				return true;
			}
		});

		myHomePreference = findPreference(MY_HOME_KEY);
		myHomePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The flag is set before the permission check so the permission result can
				// continue the launch. It is cleared again when permission is already held.
				pendingMyHomeRequest = true;
				if (!hasLocationPermission(DetailSetting.this)) {
					// Request code 10 is shared with refreshCountry, so onRequestPermissionsResult
					// handles both cases in one branch.
					ActivityCompat.requestPermissions(DetailSetting.this, new String[] {
							Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
								10);
					return true;
				}
				pendingMyHomeRequest = false;
				Intent intent = new Intent(getApplicationContext(), MyHomeActivity.class);
				// Request codes 1, 2 and 3 all arrive at onActivityResult, which refreshes both
				// summaries whatever the code.
				startActivityForResult(intent, 1);
				return true;
			}
		});
		updateMyHomeSummary();

		familyPreference = findPreference(FAMILY_KEY);
		familyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getApplicationContext(), FamilyActivity.class);
				startActivityForResult(intent, 2);
				return true;
			}
		});

		clearThumbPreference = findPreference(CLEAR_THUMB_KEY);
		// Yes clears the thumbnail cache and asks SyncRefresher for refresh 0. No only closes the
		// dialog, and the dialog cannot be cancelled by other means.
		clearThumbPreference.setOnPreferenceClickListener(preference -> {
			new AlertDialog.Builder(DetailSetting.this)
					.setMessage(R.string.message_clear_thumb)
					.setPositiveButton(android.R.string.yes, (dialog, which) -> {
						JsbvClient.clearThumbnailCache(DetailSetting.this);
						SyncRefresher.getInstance(getApplication()).refresh(0);
					})
					.setNegativeButton(android.R.string.no, null)
					.setCancelable(false)
					.create().show();
			return true;
		});

		updateFamilySummary();
		// Passing true may request permissions and return early. In that case the country summary
		// is filled in later, from onRequestPermissionsResult.
		refreshCountry(true);
	}

	@Override
	public void finish() {
		// Example: the baseline has location on and pickup off, and the user turns location off.
		// The result is RESULT_OK with location_changed true and pickup_changed false. If the
		// settings end where they started, the result is RESULT_CANCELED even when syncs ran in
		// between.
		if (locationEnabled == BrowserSettings.isEnableLocation(this)
				&& pickupEnabled == BrowserSettings.isEnablePickup(this)) {
			setResult(RESULT_CANCELED);
		} else {
			Intent intent = new Intent();
			intent.putExtra("location_changed",
					locationEnabled != BrowserSettings.isEnableLocation(this));
			intent.putExtra("pickup_changed",
					pickupEnabled != BrowserSettings.isEnablePickup(this));
			setResult(RESULT_OK, intent);
		}

		// These refreshes depend only on successful syncs, not on the result set above.
		if (geoSettingChanged) {
			SyncRefresher.getInstance(this).refresh(2);
		}

		if (recoSettingChanged) {
			SyncRefresher.getInstance(this).refresh(3);
		}

		super.finish();
	}

	/**
	 * Both fine and coarse location must be granted. If either is missing, the method returns
	 * false.
	 */
	public static boolean hasLocationPermission(Activity activity) {
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) !=
				PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) !=
				PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		return true;
	}

	/**
	 * Reads the country column of the first row from the live-country provider. A null cursor, no
	 * rows or an empty value falls back to the default locale's country. The finally block closes
	 * the cursor on every path.
	 */
	public static String getLiveCountryCode(Activity activity) {
		Cursor cursor = activity.getContentResolver().query(
				GeoAccessUris.LiveCountryUris.getLiveCountryUri(), 
				null, null, null, null);
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int id = cursor.getColumnIndex("country");
					String country = cursor.getString(id);
					if (!TextUtils.isEmpty(country)) {
						return country;
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return LocaleUtils.defaultLocale().getCountry();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 10:
				// Runs for both the initial country request and the my-home request.
				// refreshCountry(false) fills in the summary whether or not permission was
				// granted. MyHomeActivity opens only if the first requested permission, fine
				// location, was granted.
				refreshCountry(false);
				if (pendingMyHomeRequest) {
					pendingMyHomeRequest = false;
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						Intent intent = new Intent(getApplicationContext(), MyHomeActivity.class);
						startActivityForResult(intent, 1);
					}
				}
				break;
		}
	}

	/**
	 * Resolves the country in this order: the saved setting, the locale of a geocoded last-known
	 * location, then the default locale. If neither of the first two gives a value and permission
	 * is held, it also requests a one-shot fix and skips saving; the fix reruns this method, which
	 * then saves. Example: nothing saved and no last-known location, so the first run shows the
	 * locale country and requests a fix.
	 */
	private void refreshCountry(boolean checkPermission) {
		// With checkPermission false the method continues without permission. The geocoder step
		// and the fix request then skip themselves through their own permission checks.
		if (checkPermission && !hasLocationPermission(this)) {
			ActivityCompat.requestPermissions(this, new String[]{
							Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
					10);
			return;
		}
		// Load
		String currentCountry = BrowserSettings.getCountrySetting(this);

		// Country code
		{
			if (TextUtils.isEmpty(currentCountry)) {
				Locale apiLocale = DetailSetting.lookupLocaleFromGeocoder(this);
				if (apiLocale != null) {
					currentCountry = apiLocale.getCountry();
				}
			}
		}

		// Default
		boolean awaitingFix = false;
		if (TextUtils.isEmpty(currentCountry)) {
			if (!locationRequested && hasLocationPermission(this)) {
				try {
					LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
					Criteria criteria = new Criteria();
					criteria.setAccuracy(Criteria.ACCURACY_FINE);
					// Set before the request, so even when it throws, no second attempt is made
					// and the default country is saved below.
					locationRequested = true;
					// With a null looper the callback arrives on the calling thread's looper, here
					// the main thread.
					locationManager.requestSingleUpdate(criteria, locationListener, null);
					awaitingFix = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The locale default is shown right away, and saved only when no location fix is
			// pending.
			currentCountry = LocaleUtils.defaultLocale().getCountry();
		}

		if (!awaitingFix) {
			saveCountryCode(currentCountry);
		}

		//Display country
		if (LocaleUtils.defaultLocale().getLanguage().equals("ja")) {
			//日本語
			countryPreference.setSummary(CountrySetting.getLocaleForCountry(currentCountry)
					.getDisplayCountry(Locale.JAPAN));
		} else {
			//日本語以外
			countryPreference.setSummary(CountrySetting.getLocaleForCountry(currentCountry)
					.getDisplayCountry(Locale.US));
		}

		// The listener is reassigned on each call. CountrySetting receives the saved code, which
		// may differ from the shown one while a fix is pending.
		countryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(DetailSetting.this, CountrySetting.class);
				intent.putExtra("iso_country_code", getSavedCountryCode());
				startActivityForResult(intent, 3);
				return true;
			}
		});
	}

	/**
	 * Tries the last known location from the GPS, network and passive providers in that order,
	 * geocodes up to three addresses and returns the first non-null address locale. It returns
	 * null when permission is missing, there is no location or no address, or any exception
	 * occurs, such as a geocoder I/O failure.
	 */
	private static Locale lookupLocaleFromGeocoder(Activity context) {
		try {
			if(!hasLocationPermission(context)) {
				return null;
			}

			LocationManager locationManager = (LocationManager)context.getSystemService(
					Context.LOCATION_SERVICE);
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (location == null) {
				location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			}
			if (location == null) {
				return null;
			}
			Geocoder geocoder = new Geocoder(context);
			List<Address> addresses = geocoder.getFromLocation(
					location.getLatitude(), location.getLongitude(), 3);
			for (Address address : addresses) {
				if (address.getLocale() != null) {
					return address.getLocale();
				}
			}
		} catch (Exception e) {
			// Ignore
		}
		return null;
	}

	private void saveCountryCode(String country){
		BrowserSettings.setCountrySetting(this, country);
	}

	private String getSavedCountryCode(){
		return BrowserSettings.getCountrySetting(this);
	}

	@Override
	public void onDestroy() {
		((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// Load
		super.onResume();
		// Shows the saved country again on return, for example from CountrySetting. An empty saved
		// value leaves the summary as refreshCountry set it.
		String currentCountry = BrowserSettings.getCountrySetting(this);

		//Load and display saved country
		if (!currentCountry.equals("")) {
			if (LocaleUtils.defaultLocale().getLanguage().equals("ja")) {
				//日本語
				countryPreference.setSummary(CountrySetting.getLocaleForCountry(currentCountry)
						.getDisplayCountry(Locale.JAPAN));
			} else {
				//日本語以外
				countryPreference.setSummary(CountrySetting.getLocaleForCountry(currentCountry)
						.getDisplayCountry(Locale.US));
			}
		}
	}

	/* options menu button Pushed */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the up button finishes the screen, but every item is reported as handled.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		return true;
	}

	private class SettingSyncTask extends AsyncTask<Void, Object, Boolean> {
		/**
		 * 1 for location and 2 for pickup. The value only affects onPostExecute.
		 */
		private final int mode;

		private SettingSyncTask(int mode) {
			this.mode = mode;
		}

		@Override
		protected Boolean doInBackground(Void... voids) {
			// Both current settings are read here, and both are uploaded whatever the mode.
			boolean geoEnabled = BrowserSettings.isEnableLocation(getApplicationContext());
			boolean recoEnabled = BrowserSettings.isEnablePickup(getApplicationContext());

			try {
				Context context = getApplicationContext();
				JsbvClient.DeviceIds ids = JsbvClient.resolveDeviceIds(context);
				StringPair.StringPairBuilder builder = new StringPair.StringPairBuilder();
				// The account is looked up by the js3 device id as the pair's value when one
				// exists, otherwise by the manage device id as the key.
				if (ids.hasJs3DeviceId()) {
					builder.setValue(ids.js3DeviceId);
				} else {
					builder.setKey(ids.manageDeviceId);
				}

				JsonResponse response = JsbvClient.fetchAccount(getApplicationContext(), builder.build());
				// A 401 clears both cached ids. The body is checked separately, so a 401 response
				// that still has a body carries on.
				if (response.code == 401) {
					JsbvClient.clearManageCache(getApplicationContext());
					JsbvClient.clearJs3Cache(getApplicationContext());
				}
				if (response.body == null) {
					return false;
				}

				JSONObject body = response.body;
				JsonHolder holder;
				IdResponse idResponse;
				// The previous server flags are read before the body is overwritten. A missing key
				// throws, and the task returns false.
				final boolean wasGeo = response.body.getInt("setGeo") == 1;
				final boolean wasReco = response.body.getInt("setReco") == 1;

				// switch
				body.put("setGeo", geoEnabled ? 1 : 0);
				body.put("setReco", recoEnabled ? 1 : 0);
				holder = new JsonHolder(body);
				idResponse = JsbvClient.uploadAccountInfo(getApplicationContext(), holder);
				// Only id 200 counts as success. Any other id, including 401 after the caches are
				// cleared, falls through to false.
				if (idResponse.id == 200) {
					// clusters of a feature whose setting changed on the server are removed locally
					final boolean switchedGeo = (wasGeo ^ true) == geoEnabled;
					final boolean switchedReco = (wasReco ^ true) == recoEnabled;
					if (switchedGeo) {
						removeGeoClusters(getApplicationContext());
					}
					if (switchedReco) {
						removeRecognitionClusters(getApplicationContext());
					}
					// Album rows are deleted only when both features are off, so turning off one
					// feature keeps them while the other is still on.
					if (!geoEnabled && !recoEnabled) {
						PhotoAlbumWriter.deleteAll(JsbvSchemaHelper.getInstance(context).getWritableDatabase());
					}

					// The provider flags are written only after the upload succeeds.
					PreferenceAccessor.setBoolean(getContentResolver(), "positioningEnabled", geoEnabled);
					PreferenceAccessor.setBoolean(getContentResolver(), "pickupEnabled", recoEnabled);
					if (geoEnabled) {
						// location fixes are recorded from now on
						new GpsLocationStarter(getApplicationContext()).start();
					}
					if (geoEnabled || recoEnabled) {
						CloudSyncHelper.isServerCheckOk(getApplicationContext());
					}
					return true;
				} else if (idResponse.id == 401) {
					JsbvClient.clearManageCache(getApplicationContext());
					JsbvClient.clearJs3Cache(getApplicationContext());
				}
			} catch (Exception e) {
				// Any exception gives false, including one thrown by the local deletions after the
				// upload has already succeeded.
				return false;
			}

			return false;
		}

		/**
		 * Adds a delete for each remote cluster, matched by server_id: mode 1 goes to the primary
		 * geo table and mode 2 to the secondary one, and other modes are skipped. All deletes run
		 * in one applyBatch call on the recognition authority.
		 */
		private void removeGeoClusters(Context context) throws RemoteException, OperationApplicationException {
			ArrayList<ContentProviderOperation> operations = new ArrayList<>();
			for (Cluster cluster : JsbvClient.listRemoteClusters(context, Locale.JAPAN.toString())) {
				switch (cluster.mode) {
					case 1:
						operations.add(ContentProviderOperation.newDelete(JSBVRecognitionProvider.GEO_PRIMARY_CLUSTERS_URI)
								.withSelection("server_id=?", new String[] {String.valueOf(cluster.serverId)})
								.build());
						break;
					case 2:
						operations.add(ContentProviderOperation.newDelete(JSBVRecognitionProvider.GEO_SECONDARY_CLUSTERS_URI)
								.withSelection("server_id=?", new String[] {String.valueOf(cluster.serverId)})
								.build());
						break;
				}
			}
			context.getContentResolver().applyBatch("jp.co.milarix.jsbv.recognition.provider", operations);
		}

		/**
		 * Same pattern as removeGeoClusters, but for tag clusters against the recognition tables.
		 * Afterwards it also empties the face groups and the people tables.
		 */
		private void removeRecognitionClusters(Context context) throws RemoteException, OperationApplicationException {
			ArrayList<ContentProviderOperation> operations = new ArrayList<>();
			for (Cluster cluster : JsbvClient.listTagClusters(context)) {
				switch (cluster.mode) {
					case 1:
						operations.add(ContentProviderOperation.newDelete(JSBVRecognitionProvider.RECOGNITION_PRIMARY_CLUSTERS_URI)
								.withSelection("server_id=?", new String[] {String.valueOf(cluster.serverId)})
								.build());
						break;
					case 2:
						operations.add(ContentProviderOperation.newDelete(JSBVRecognitionProvider.RECOGNITION_SECONDARY_CLUSTERS_URI)
								.withSelection("server_id=?", new String[] {String.valueOf(cluster.serverId)})
								.build());
						break;
				}
			}
			context.getContentResolver().applyBatch("jp.co.milarix.jsbv.recognition.provider", operations);
			FaceGroupRepository.deleteAll(JsbvSchemaHelper.getInstance(context).getWritableDatabase());
			PeopleDao.clearPeopleTables(context);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On success it marks the feature for a refresh in finish(). On failure it sets the
			// box to the opposite of what BrowserSettings reports, which undoes the user's toggle.
			LoadingDialog.dismissIfShowing();
			if (result) {
				if (mode == 1) {
					geoSettingChanged = true;
				} else if (mode == 2) {
					recoSettingChanged = true;
				}
			} else {
				if (mode == 1) {
					locationPreference.setChecked(!BrowserSettings.isEnableLocation(DetailSetting.this));
				} else if (mode == 2)  {
					pickupPreference.setChecked(!BrowserSettings.isEnablePickup(DetailSetting.this));
				}
			}
		}
	}

	/**
	 * Started from onCreate only when an account is enabled. It returns null on a provider, I/O or
	 * JSON failure, or when the response has no body.
	 */
	private class AccountLoadTask extends AsyncTask<Void, Object, ServerAppInfo> {
		@Nullable
		@Override
		protected ServerAppInfo doInBackground(Void... voids) {
			try {
				JsbvClient.DeviceIds ids = JsbvClient.resolveDeviceIds(getApplicationContext());
				StringPair.StringPairBuilder builder = new StringPair.StringPairBuilder();
				if (ids.hasJs3DeviceId()) {
					builder.setValue(ids.js3DeviceId);
				} else {
					builder.setKey(ids.manageDeviceId);
				}

				JsonResponse response = JsbvClient.fetchAccount(getApplicationContext(), builder.build());
				if (response.code == 401) {
					JsbvClient.clearManageCache(getApplicationContext());
					JsbvClient.clearJs3Cache(getApplicationContext());
				}
				if (response.body == null) {
					return null;
				}
				try {
					ServerAppInfo info = new ServerAppInfo();
					info.id = response.body.getLong("id");
					info.locale =  response.body.getString("locale");
					// geoEnabled holds setGeo and recognitionEnabled holds setReco. Any missing key throws
					// JSONException and yields null, which keeps the onCreate baseline.
					info.geoEnabled = response.body.getInt("setGeo") == 1;
					info.recognitionEnabled = response.body.getInt("setReco") == 1;
					return info;
				} catch (JSONException e) {
					return null;
				}
			} catch (JsbvErrors.ProviderException|IOException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(@Nullable ServerAppInfo info) {
			LoadingDialog.dismissIfShowing();
			// With this provider flag on, the location and pickup toggles and their terms entries
			// are removed and their fields set to null. The null checks below depend on that.
			if (PreferenceAccessor.getBoolean(getContentResolver(), "jscloudProvEnabled")) {
				final PreferenceCategory licenseCategory = (PreferenceCategory) findPreference("category_license_setting");
				licenseCategory.removePreference(locationPreference);
				locationPreference = null;
				licenseCategory.removePreference(pickupPreference);
				pickupPreference = null;

				final PreferenceCategory termCategory = (PreferenceCategory) findPreference("category_term_content");
				termCategory.removePreference(geoTermPreference);
				geoTermPreference = null;
				termCategory.removePreference(imageRecognitionTermPreference);
				imageRecognitionTermPreference = null;
			}

			if (info != null) {
				// geoEnabled and recognitionEnabled carry setGeo and setReco, as filled in doInBackground.
				// They replace the baseline that finish() compares against.
				locationEnabled = info.geoEnabled;
				pickupEnabled = info.recognitionEnabled;
				if (locationPreference != null) {
					locationPreference.setChecked(locationEnabled);
				}
				if (pickupPreference != null) {
					pickupPreference.setChecked(pickupEnabled);
				}
			}
		}
	}
}
