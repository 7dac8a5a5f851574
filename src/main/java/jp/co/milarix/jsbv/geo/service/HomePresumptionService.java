/*
 * Decides whether to upload GPS history so the server can presume the user's home, or to fetch a
 * provisional home once enough uploads have been made. Each run first checks the positioning
 * setting and the user's registered homes, and goes on only when no home is registered. A send
 * count and a last-send time kept in preferences choose one of three states: upload one day's
 * unsent tags, wait, or request a provisional home. Upload results are written back to the gps_tag
 * table inside a transaction. The provisional-home step is limited by a stored result, a one-day
 * gap and a remaining-request count.
 */
package jp.co.milarix.jsbv.geo.service;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.co.milarix.jsbv.client.HomeLocation;
import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.client.PositioningInfo;
import jp.co.milarix.jsbv.client.PreHomeResult;
import jp.co.milarix.jsbv.geo.database.GeoDatabaseHelper;
import jp.co.milarix.jsbv.geo.model.GpsTagInfo;
import jp.co.milarix.jsbv.geo.provider.PreferenceAccessor;
import jp.co.milarix.jsbv.geo.sync.GeoUtils;
import jp.co.milarix.jsbv.service.NotifyingIntentService;

import org.json.JSONException;

/**
 * 自宅を推定するサービス.
 */
public class HomePresumptionService extends NotifyingIntentService {

	public HomePresumptionService() {
		super("HomePresumptionService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// With positioning off, every tag is marked unsent and both counters are zeroed, so
		// presumption starts again from the upload state once it is turned back on.
		if (!isPositioningEnabled()) {
			resetPresumptionState();
			return;
		}
		
		// False means either the fetch failed or a home is already registered, so presumption and
		// the suggestion below only run for users who have no registered home.
		if (!syncMyHome()) {
			return;
		}
		
		Calendar current = Calendar.getInstance();
		
		// 自宅利用の状態を取得
		int presumptionState = getPresumptionState(current);
		// The default branch only guards against a value that getPresumptionState never returns.
		switch (presumptionState) {
		case STATE_SEND_GPS_TAGS:
			sendPendingGpsTags(current);
			break;
			
		// This is the wait after the tenth upload; nothing is requested, but the suggestion below
		// still runs.
		case STATE_AFTER_3DAYS:
			break;

		case STATE_AFTER_4DAYS:
			requestPreHome(current);
			break;

		default:
			throw new IllegalStateException("presumptionState=" + presumptionState);
		}
		// 保存済みの仮自宅を、期限が来ていればユーザーに提案する
		com.priravel.browser.SuggestPresumeHomeDialogActivity.suggestIfExpired(getApplicationContext());
	}

	/**
	 * 位置情報サービスが有効かどうか判断する.
	 * @return trueならば有効、falseなら無効。
	 */
	private boolean isPositioningEnabled() {
		return PreferenceAccessor.getBoolean(getContentResolver(), "positioningEnabled");
	}

	/**
	 * GPSタグ送信済み状態をリセットする.
	 */
	private void resetPresumptionState() {
		SQLiteDatabase db = GeoDatabaseHelper.getInstance(getApplicationContext()).getWritableDatabase();
		ContentValues v = new ContentValues();
		// The null where-clause updates every row, so all tags become eligible to be sent again.
		v.put("send_location", 0);
		db.update("gps_tag", v, null, null);
		
		// A zero count puts getPresumptionState back in STATE_SEND_GPS_TAGS on the next run.
		PreferenceAccessor.setLong(getContentResolver(), "lastCreatePrePlaceHome", 0);
		PreferenceAccessor.setInt(getContentResolver(), "createPrePlaceHomeCount", 0);
	}

	/**
	 * 自宅を同期する.
	 * @return 自宅が未登録ならtrue。登録済み、もしくは取得に失敗した場合はfalseを返す。
	 */
	private boolean syncMyHome() {
		List<HomeLocation> userHomes = JsbvClient.fetchUserHomes(getApplicationContext());
		// Null means the fetch failed; the home flag is cleared but no coordinates are stored.
		if (userHomes == null) {
			PreferenceAccessor.setBoolean(getContentResolver(), "myHomeEnabled", false);
			return false;
		}
		
		if (userHomes != null && userHomes.size() > 0) {
			// Only the first registered home is stored in preferences.
			HomeLocation home = userHomes.get(0);
			PreferenceAccessor.setBoolean(getContentResolver(), "myHomeEnabled", true);
			PreferenceAccessor.setDouble(getContentResolver(), "myHomeLatitude", home.getLatitude());
			PreferenceAccessor.setDouble(getContentResolver(), "myHomeLongitude", home.getLongitude());
		}

		return userHomes.isEmpty();
	}


	private static final int STATE_SEND_GPS_TAGS = 1;
	private static final int STATE_AFTER_3DAYS = 2;
	private static final int STATE_AFTER_4DAYS = 3;

	/**
	 * 自宅利用の状態を取得する.
	 * @param current 現在の日付。
	 * @return 状態値
	 */
	private int getPresumptionState(Calendar current) {
		// 自宅を生成した回数をチェック
		int createCount = PreferenceAccessor.getInt(getContentResolver(), "createPrePlaceHomeCount");
		// Below 10 successful uploads, each run sends one day's batch; for example, a count of 9
		// still sends, and a success then raises it to 10.
		if (createCount < 10) {
			return STATE_SEND_GPS_TAGS;
		}

		// 最後に自宅を推定した日時をチェック
		Calendar lastCreate = Calendar.getInstance();
		lastCreate.setTimeInMillis(PreferenceAccessor.getLong(
				getContentResolver(), "lastCreatePrePlaceHome"));
		// If the last upload was at day D 10:00, runs return STATE_AFTER_3DAYS until D+3 10:00 and
		// STATE_AFTER_4DAYS from then on.
		lastCreate.add(Calendar.DATE, 3);
		if (current.getTimeInMillis() < lastCreate.getTimeInMillis()) {
			return STATE_AFTER_3DAYS;
		}

		return STATE_AFTER_4DAYS;
	}

	private void sendPendingGpsTags(Calendar current) {

		SQLiteDatabase db = GeoDatabaseHelper.getInstance(getApplicationContext()).getReadableDatabase();
		// The query and the flag update share one transaction, so tags are marked sent only when
		// the server answered 200.
		db.beginTransaction();
		try {
			// 送信対象データ取得
			List<GpsTagInfo> tagList = queryGpsTags(db, current);
			if (tagList.isEmpty()) {
				// No setTransactionSuccessful is reached here, so nothing changes and the same
				// tags are tried on the next run; the same holds for a null code.
				return;
			}

			// 自宅推定リクエスト送信
			Integer code = requestPlaceHome(tagList);
			if (code == null) {
				return;
			}
			
			// Codes other than 200 and 403 change nothing, so the batch is retried on the next
			// run.
			switch (code) {
			case 200:
				
				// 送信済みフラグ更新
				markGpsTagsSent(db, tagList);
				// This must come before endTransaction in the finally block, or the sent flags are
				// rolled back.
				db.setTransactionSuccessful();

				// 自宅推定送信済みの日付を保存
				PreferenceAccessor.setLong(getContentResolver(), "lastCreatePrePlaceHome", current.getTimeInMillis());
				PreferenceAccessor.setInt(getContentResolver(), "createPrePlaceHomeCount",
						PreferenceAccessor.getInt(getContentResolver(), "createPrePlaceHomeCount") + 1);
				break;

			case 403:
				// 403の場合はこれ以降送信しないようにする
				PreferenceAccessor.setLong(getContentResolver(), "lastCreatePrePlaceHome", current.getTimeInMillis());
				// A 403 jumps the count straight to 10, so the service waits three days and then
				// moves to provisional-home requests; the tags stay unsent because nothing is
				// committed.
				PreferenceAccessor.setInt(getContentResolver(), "createPrePlaceHomeCount", 10);
				break;
			}
			
		} catch (RuntimeException e) {
			Log.e("HomePresumptionService", "sendPendingGpsTags failed", e);
		} finally {
			// Without setTransactionSuccessful this rolls back the flag updates, including when a
			// RuntimeException was caught above.
			db.endTransaction();
		}
	}

	/**
	 * 未送信GPSタグを取得する.
	 * @param db SQLite
	 * @param current 現在の日付。
	 * @return GPSタグ一覧
	 */
	private List<GpsTagInfo> queryGpsTags(SQLiteDatabase db, Calendar current) {
		// 本日より前で未送信のタグがある最小日付を取得し、その日の未送信タグをすべて返す
		Cursor c1 = db.rawQuery(
				"SELECT * FROM gps_tag WHERE yyyymmdd = (SELECT MIN(yyyymmdd) FROM gps_tag WHERE yyyymmdd < ? AND skip_flg = ? AND send_location = ?) AND skip_flg = ? AND send_location = ? ORDER BY _id",
				new String[] {
						Integer.toString(
						Integer.parseInt(GeoUtils.formatDateYmd(current.getTime()))),
						"0",
						Integer.toString(0),
						"0",
						Integer.toString(0)
				});
		// The rows come only from the earliest day before the current date that still has
		// unskipped, unsent tags, so each upload covers a single day.
		try {
			List<GpsTagInfo> tagList = new ArrayList<GpsTagInfo>();
			while (c1.moveToNext()) {
				GpsTagInfo tag = new GpsTagInfo();
				// Columns are read by position, so this relies on the order of the gps_tag columns
				// returned by SELECT *.
				int column = 0;
				tag.setId(c1.getLong(column++));
				tag.setLatitude(c1.getDouble(column++));
				tag.setLongitude(c1.getDouble(column++));
				tag.setYyyymmdd(c1.getInt(column++));
				tag.setTimeZoneId(c1.getString(column++));
				tag.setHhmmss(c1.getInt(column++));
				tag.setSkipFlag(c1.getInt(column++));
				tag.setSendLocation(c1.getInt(column++));
				tag.setAccuracy(c1.getDouble(column++));
				tag.setProvider(c1.getString(column++));
				tagList.add(tag);
			}
			return tagList;
		} finally {
			c1.close();
		}
	}

	/**
	 * 自宅推定リクエストを送信する.
	 * @param tagList GPSタグ一覧
	 * @return ステータスコード。nullの場合がある。
	 */
	@Nullable
	private Integer requestPlaceHome(List<GpsTagInfo> tagList) {
		List<PositioningInfo> positioningList = new ArrayList<PositioningInfo>();

		for (GpsTagInfo info : tagList) {
			int yyyymmdd = info.getYyyymmdd();
			int hhmmss = info.getHhmmss();

			int year = yyyymmdd / 10000;
			int month = yyyymmdd % 10000 / 100;
			int date = yyyymmdd % 100;
			// For example, hhmmss 93015 gives hour 9, minute 30 and second 15, which is formatted
			// as 09:30:15.
			int hour = hhmmss / 10000;
			int minute = hhmmss % 10000 / 100;
			int sec = hhmmss % 100;

			PositioningInfo pos = new PositioningInfo();
			// Locale.US keeps the digits ASCII whatever the device's default locale is.
			pos.positioningDate = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
					year, month, date, hour, minute, sec);
			pos.lat = info.getLatitude();
			pos.lng = info.getLongitude();
			pos.accuracy = info.getAccuracy();
			positioningList.add(pos);
		}

		// 自宅推定
		return JsbvClient.createPrePlaceHome(getApplicationContext(), positioningList);
	}

	/**
	 * GPSタグを送信済みにする.
	 * @param db SQLite
	 * @param tagList GPSタグ一覧
	 */
	private void markGpsTagsSent(SQLiteDatabase db, List<GpsTagInfo> tagList) {
		ContentValues v = new ContentValues();
		v.put("send_location", 1);
		for (GpsTagInfo info : tagList) {
			// Tags are updated one at a time by _id, inside the caller's open transaction.
			db.update("gps_tag", v,
					"_id = ?",
					new String[] { Long.toString(info.getId()) });
		}
	}

	/**
	 * 仮自宅を取得する.
	 * @param current 現在の日付。
	 */
	private void requestPreHome(Calendar current) {
		// 仮自宅情報がすでに保存済みの場合は再度取得しない
		if (hasPreHomeResult()) {
			return;
		}
		// 取得する条件が満たされていない
		if (!canRequestPreHome(current)) {
			return;
		}

		Pair<Boolean, PreHomeResult> preHome = JsbvClient.fetchPreHome(getApplicationContext());
		if (preHome == null) {
			return;
		}

		// The time is stamped for any non-null answer, so canRequestPreHome blocks another call
		// for a full day.
		PreferenceAccessor.setLong(getContentResolver(), "lastPreHome",
				current.getTimeInMillis());

		// 成功時、結果がなければ残り回数を減らし、結果があれば保存する
		if (preHome.first) {
			if (preHome.second == null) {
				// A success with no result uses up one request; this path runs only after
				// canRequestPreHome saw a count above 0, so it never drops below 0.
				decrementRemainingRequests();
			} else {
				PreHomeResult result = preHome.second;
				savePreHomeResult(result);
			}
		} else {
			// 次の仮自宅取得をしないようにする
			resetRemainingRequests();
		}
	}

	/**
	 * 仮自宅情報が取得済みかどうか確認する.
	 * @return 取得済みであればtrue。
	 */
	private boolean hasPreHomeResult() {
		// Once a result is stored, requestPreHome never fetches again.
		return PreferenceAccessor.getString(getContentResolver(), "preHomeResult") != null;
	}

	/**
	 * 仮自宅を取得する条件が満たされているかどうか判断する.
	 * @param current 現在の日付。
	 * @return 満たされているならばtrue。
	 */
	private boolean canRequestPreHome(Calendar current) {
		Calendar lastPreHome = Calendar.getInstance();
		lastPreHome.setTimeInMillis(PreferenceAccessor.getLong(getContentResolver(), "lastPreHome"));
		// If the last request was at day D 08:00, the next is allowed from D+1 08:00.
		lastPreHome.add(Calendar.DATE, 1);
		if (current.getTimeInMillis() < lastPreHome.getTimeInMillis()) {
			return false;
		}
		
		// 残り回数が0回の場合はpre_homeをコールできない
		return PreferenceAccessor.getInt(getContentResolver(), "remainingNumberOfTimesRequestPreHome") > 0;
	}

	/**
	 * 仮自宅リクエストの残り回数を減らす.
	 */
	private void decrementRemainingRequests() {
		PreferenceAccessor.setInt(getContentResolver(), "remainingNumberOfTimesRequestPreHome",
				PreferenceAccessor.getInt(getContentResolver(), "remainingNumberOfTimesRequestPreHome") - 1);
	}

	/**
	 * 仮自宅を保存する.
	 * @param preHome 仮自宅
	 */
	private void savePreHomeResult(PreHomeResult preHome) {
		try {
			String text = preHome.toJson();
			PreferenceAccessor.setString(getContentResolver(), "preHomeResult", text);
		} catch (JSONException e) {
			// The JSON failure is rethrown as an unchecked exception, which escapes
			// onHandleIntent.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 仮自宅リクエストの残り回数をリセットする.
	 */
	private void resetRemainingRequests() {
		PreferenceAccessor.setInt(getContentResolver(), "remainingNumberOfTimesRequestPreHome", 0);
	}
}
