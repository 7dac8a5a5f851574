/*
 * Each constant holds the id of the R.string entry with the same name, not its text, so a caller
 * still resolves it through a Context or Resources.
 */
package jp.co.milarix.jsbv.res;

import jp.co.milarix.jsbv.R;

/**
 * Aliases of the string ids used by the reverse geocoding of the geo package, and for storage names,
 * place names and notifications.
 */
public final class StringRes {

	/**
	 * The ids here name where the identifier and endpoint strings sit in the resources; their
	 * values are never read in this class.
	 */
	public static final int yahoo_developer_app_id = R.string.yahoo_developer_app_id;
	public static final int reverse_geocodingapi_url = R.string.reverse_geocodingapi_url;
	public static final int app_name = R.string.app_name;
	/**
	 * Display names for the storage services, one id per service.
	 */
	public static final int storage_name_dropbox = R.string.storage_name_dropbox;
	public static final int storage_name_googledrive = R.string.storage_name_googledrive;
	public static final int storage_name_sugarsync = R.string.storage_name_sugarsync;
	public static final int storage_name_datasavebox = R.string.storage_name_datasavebox;
	public static final int storage_name_js3 = R.string.storage_name_js3;
	public static final int place_home_en = R.string.place_home_en;
	public static final int place_home_jp = R.string.place_home_jp;
	public static final int notification_ticker_date_format = R.string.notification_ticker_date_format;
	public static final int notification_update_notice = R.string.notification_update_notice;
	public static final int notification_updated_all_ticker = R.string.notification_updated_all_ticker;
	public static final int notification_updated_people_ticker = R.string.notification_updated_people_ticker;
	public static final int notification_updated_tag_ticker = R.string.notification_updated_tag_ticker;
	public static final int notification_updated_with_others = R.string.notification_updated_with_others;

	/**
	 * The private constructor keeps the class from being instantiated elsewhere; it holds only
	 * static constants.
	 */
	private StringRes() {
	}
}
