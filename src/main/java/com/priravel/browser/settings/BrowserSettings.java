/*
 * Stores and reads the app's general settings as flags and one string, all in the private
 * SharedPreferences file "general_setting". Each setter opens an editor, writes one key and
 * commits synchronously. Each getter reads one key, and the default it passes decides what a fresh
 * install reports: first launch and the two first-check flags default to true, country to an empty
 * string, and the other flags to false. Only the pickup check also consults values held by a
 * content provider.
 */
package com.priravel.browser.settings;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.milarix.jsbv.geo.provider.PreferenceAccessor;

/**
 * Holds only static methods, so callers never create an instance. Every method needs a Context to
 * reach the preferences file.
 */
public class BrowserSettings {

	// プリファレンス設定
	static final String KEY_FIRST_TIME_LAUNCH = "first_time_launch"; // 初回起動
	/**
	 * These keys are package-private, so other classes in this package can use them against the
	 * same "general_setting" file.
	 */
	static final String KEY_AGREE_EULA = "agree_eula"; // EULAに同意する
	static final String KEY_COUNTRY_SETTING = "country_setting"; // 国設定
	static final String KEY_ENABLE_QUALITY_IMPROVE = "enable_quality_improve"; // 品質改善
	static final String KEY_ENABLE_LOCATION = "enable_location"; // 位置情報
	static final String KEY_ENABLE_PICKUP = "enable_pickup"; // ピックアップ利用
	static final String KEY_FIRST_CHECK_COUNTRY = "first_check_country"; // 国設定有効化時
	static final String KEY_FIRST_CHECK_PICKUP = "first_check_pickup"; // ピックアップ有効化時
	static final String KEY_JSBV_ACCOUNT = "jsbv_account"; // jsbvアカウントがあるか

	/**
	 * <p>
	 * 初回起動設定
	 * </p>
	 * 
	 * @param context
	 *            コンテキスト
	 * @param bFirstTime
	 *            true:初回起動
	 */
	public static void setFirstTimeLaunch(Context context, boolean bFirstTime) {
		// commit() writes to storage before it returns, so a getter called right after sees the
		// new value. Its boolean result is ignored here and in every other setter.
		SharedPreferences.Editor editor = context.getSharedPreferences(
				"general_setting", Context.MODE_PRIVATE).edit();
		editor.putBoolean(KEY_FIRST_TIME_LAUNCH, bFirstTime);
		editor.commit();
	}

	/**
	 * <p>
	 * 初回起動かどうか
	 * </p>
	 * 
	 * @param context
	 *            コンテキスト
	 * @return true:初回起動
	 */
	public static boolean isFirstTimeLaunch(Context context) {
		
		SharedPreferences pref = context.getSharedPreferences(
				"general_setting", Context.MODE_PRIVATE);
		// Defaults to true, so the app counts as on its first launch until
		// setFirstTimeLaunch(context, false) has been stored.
		return pref.getBoolean(KEY_FIRST_TIME_LAUNCH, true);
	}

	/**
	 * <p>
	 * EULAに同意したかどうか
	 * </p>
	 * 
	 * @param context
	 *            コンテキスト
	 * @param bAgree
	 *            true:同意した
	 */
	public static void setAgreeEula(Context context, boolean bAgree) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				"general_setting", Context.MODE_PRIVATE).edit();
		editor.putBoolean(KEY_AGREE_EULA, bAgree);
		editor.commit();
		// JSBVAccountService reads the agreement from the geo preferences
		PreferenceAccessor.setBoolean(context.getContentResolver(), "eulaEnabled", bAgree);
	}

	/**
	 * <p>
	 * 国設定を保存する
	 * </p>
	 * 
	 * @param context
	 *            コンテキスト
	 * @param countryName
	 *            国名
	 */
	public static void setCountrySetting(Context context, String countryName) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				"general_setting", Context.MODE_PRIVATE).edit();
		editor.putString(KEY_COUNTRY_SETTING, countryName);
		editor.commit();
	}

	/**
	 * <p>
	 * 国設定を取得する
	 * </p>
	 * 
	 * @param context
	 *            コンテキスト
	 * @return 国名
	 */
	public static String getCountrySetting(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				"general_setting", Context.MODE_PRIVATE);
		// An empty string means no country has been saved yet; a stored null reads back as this
		// default as well.
		return pref.getString(KEY_COUNTRY_SETTING, "");
	}

	/**
	 * <p>
	 * 品質改善を有効化するかどうか
	 * </p>
	 * 
	 * @param context
	 *            コンテキスト
	 * @param enable
	 *            true:有効化
	 */
	public static void setEnableQualityImprove(Context context, boolean enable) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				"general_setting", Context.MODE_PRIVATE).edit();
		editor.putBoolean(KEY_ENABLE_QUALITY_IMPROVE, enable);
		editor.commit();
	}

	/**
	 * <p>
	 * 品質改善が有効かどうか
	 * </p>
	 * 
	 * @param context
	 *            コンテキスト
	 * @return true:有効
	 */
	public static boolean isEnableQualityImprove(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				"general_setting", Context.MODE_PRIVATE);
		// An unset value reads as disabled until setEnableQualityImprove(context, true) has been
		// called.
		return pref.getBoolean(KEY_ENABLE_QUALITY_IMPROVE, false);
	}

	/**
	 * <p>
	 * 位置情報を有効化するかどうか
	 * </p>
	 * 
	 * @param context
	 *            コンテキスト
	 * @param enable
	 *            true:有効化
	 */
	public static void setEnableLocation(Context context, boolean enable) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				"general_setting", Context.MODE_PRIVATE).edit();
		editor.putBoolean(KEY_ENABLE_LOCATION, enable);
		editor.commit();
	}

	/**
	 * <p>
	 * 位置情報が有効かどうか
	 * </p>
	 * 
	 * @param context
	 *            コンテキスト
	 * @return true:有効
	 */
	public static boolean isEnableLocation(Context context) {
		// This is the only getter here that accepts a null context; it returns false instead of
		// touching preferences.
		if (context != null) {
			SharedPreferences pref = context.getSharedPreferences(
					"general_setting", Context.MODE_PRIVATE);
			return pref.getBoolean(KEY_ENABLE_LOCATION, false);
		}
		return false;
	}

	/**
	 * <p>
	 * ピックアップ利用を有効化するかどうか
	 * </p>
	 * 
	 * @param context
	 *            コンテキスト
	 * @param enable
	 *            true:有効化
	 */
	public static void setEnablePickup(Context context, boolean enable) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				"general_setting", Context.MODE_PRIVATE).edit();
		editor.putBoolean(KEY_ENABLE_PICKUP, enable);
		editor.commit();
	}

	/**
	 * <p>
	 * ピックアップが有効かどうか
	 * </p>
	 * 
	 * @param context
	 *            コンテキスト
	 * @return true:有効
	 */
	public static boolean isEnablePickup(Context context) {
		// プロバイダ側のいずれかの設定が有効なら常に有効
		if (PreferenceAccessor.getBoolean(context.getContentResolver(), "jsCloudChargeEnabled")
				|| PreferenceAccessor.getBoolean(context.getContentResolver(), "jscloudProvEnabled")) {
			// If either provider value "jsCloudChargeEnabled" or "jscloudProvEnabled" reads true,
			// pickup counts as enabled whatever the local flag holds, so setEnablePickup(context,
			// false) cannot turn it off in that case.
			return true;
		}
		SharedPreferences pref = context.getSharedPreferences(
				"general_setting", Context.MODE_PRIVATE);
		// Reached only when both provider values are false; the local flag then decides, and it
		// defaults to disabled.
		return pref.getBoolean(KEY_ENABLE_PICKUP, false);
	}

	/**
	 * <p>
	 * 国設定が有効化されたかどうか
	 * </p>
	 * 
	 * @param context
	 *            コンテキスト
	 * @param firstCheck
	 *            true:フラグ付け設定が有効化されたら真
	 */
	public static void setFirstCheckCountry(Context context, boolean firstCheck) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				"general_setting", Context.MODE_PRIVATE).edit();
		editor.putBoolean(KEY_FIRST_CHECK_COUNTRY, firstCheck);
		editor.commit();
	}

	/**
	 * <p>
	 * 国設定が有効化されたかどうか
	 * </p>
	 * 
	 * @param context
	 *            コンテキスト
	 * @return true:国設定が有効化された
	 */
	public static boolean isFirstCheckCountry(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				"general_setting", Context.MODE_PRIVATE);
		// Defaults to true, so the country check counts as first until false is stored.
		return pref.getBoolean(KEY_FIRST_CHECK_COUNTRY, true);
	}

	/**
	 * <p>
	 * ピックアップが有効化されたかどうか
	 * </p>
	 * 
	 * @param context
	 *            コンテキスト
	 * @param firstPickup
	 *            true:フラグ付け設定が有効化されたら真
	 */
	public static void setFirstCheckPickup(Context context, boolean firstPickup) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				"general_setting", Context.MODE_PRIVATE).edit();
		editor.putBoolean(KEY_FIRST_CHECK_PICKUP, firstPickup);
		editor.commit();
	}

	/**
	 * <p>
	 * ピックアップが有効化されたかどうか
	 * </p>
	 * 
	 * @param context
	 *            コンテキスト
	 * @return true:ピックアップが有効化された
	 */
	public static boolean isFirstCheckPickup(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				"general_setting", Context.MODE_PRIVATE);
		// Defaults to true, like the country check, until setFirstCheckPickup stores false.
		return pref.getBoolean(KEY_FIRST_CHECK_PICKUP, true);
	}

	/**
	 * <p>
	 * jsbvアカウントがあるかどうか取得する
	 * </p>
	 * 
	 * @return true:jsbvアカウントがある
	 */
	public static boolean isJsbvAccount(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				"general_setting", Context.MODE_PRIVATE);
		// Defaults to false until setJsbvAccount stores true.
		return pref.getBoolean(KEY_JSBV_ACCOUNT, false);
	}

	/**
	 * <p>
	 * jsbvアカウントがあるかどうか設定する
	 * </p>
	 * 
	 * @param jsbv
	 *            jsbvアカウント
	 */
	public static void setJsbvAccount(Context context, boolean jsbv) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				"general_setting", Context.MODE_PRIVATE).edit();
		editor.putBoolean(KEY_JSBV_ACCOUNT, jsbv);
		editor.commit();
	}
}
