package jp.co.milarix.jsbv.res;

import jp.co.milarix.jsbv.R;

/**
 * Aliases of the string ids used by the reverse geocoding of the geo package.
 */
public final class StringRes {

	public static final int yahoo_developer_app_id = R.string.yahoo_developer_app_id;
	public static final int reverse_geocodingapi_url = R.string.reverse_geocodingapi_url;

	private StringRes() {
	}
}
