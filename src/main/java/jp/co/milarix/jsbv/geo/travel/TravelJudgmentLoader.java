/*
 * Groups unchecked days of stored moving distance into runs of consecutive calendar days. Each
 * finished run is written as one travel_judgment row named after its farthest day's place, and its
 * days are marked checked. getPendingTravels and markNotified then read and clear the notification
 * flag on those rows.
 */
package jp.co.milarix.jsbv.geo.travel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.milarix.jsbv.R;
import jp.co.milarix.jsbv.geo.model.MovingDistanceInfo;
import jp.co.milarix.jsbv.geo.model.TravelJudgmentInfo;
import jp.co.milarix.jsbv.geo.provider.TravelRelationProvider;
import jp.co.milarix.jsbv.geo.sync.GeoUtils;

/**
 * 外出判定。移動距離が保存された連続する日を1つの外出として travel_judgment に登録する。
 * notification_target が1の行が通知待ち。
 */
public class TravelJudgmentLoader implements TravelRelationColumns {

	private Context context;

	public TravelJudgmentLoader(Context context) {
		this.context = context;
	}

	/**
	 * 未判定の日を連続する日ごとにまとめて登録する。前日で終わる外出は続く可能性があるため翌日以降に判定する。
	 */
	public void judgeTravel(Date currentDate) {
		TravelDistanceCalculator calculator = new TravelDistanceCalculator(context);
		// The grouping compares each day only with the element before it, so runs follow the order
		// of this list.
		ArrayList<MovingDistanceInfo> distances = calculator.queryUncheckedDistances();
		if (distances == null || distances.isEmpty()) return;

		int yesterday = Integer.parseInt(GeoUtils.formatDateYmd(GeoUtils.addDays(currentDate, -1)));
		List<MovingDistanceInfo> run = new ArrayList<MovingDistanceInfo>();
		for (MovingDistanceInfo info : distances) {
			// A gap closes the current run: days D, D+1 and D+3 form runs {D, D+1} and {D+3}.
			// nextDay goes through the calendar, so month and year ends count as consecutive.
			if (!run.isEmpty() && info.getYyyymmdd() != nextDay(run.get(run.size() - 1).getYyyymmdd())) {
				registerTravel(calculator, run);
				run.clear();
			}
			run.add(info);
		}
		// The list is non-empty here, so run holds at least one day. A last run ending yesterday
		// or later is not registered; its days stay unchecked and are grouped again on a later
		// call.
		if (run.get(run.size() - 1).getYyyymmdd() < yesterday) {
			registerTravel(calculator, run);
		}
	}

	private void registerTravel(TravelDistanceCalculator calculator, List<MovingDistanceInfo> run) {
		int startDate = run.get(0).getYyyymmdd();
		int endDate = run.get(run.size() - 1).getYyyymmdd();

		// 最も遠くへ行った日の地名をイベント名にする
		MovingDistanceInfo farthest = run.get(0);
		for (MovingDistanceInfo info : run) {
			// The strict comparison keeps the earliest day when several days tie.
			if (farthest.getFarthestDistance() < info.getFarthestDistance()) {
				farthest = info;
			}
		}
		// Uses the prefecture first, then the country, then a generic name when both are empty.
		String place = !TextUtils.isEmpty(farthest.getPrefecture()) ? farthest.getPrefecture() : farthest.getCountry();
		String eventName = TextUtils.isEmpty(place)
				? context.getString(R.string.geo_travel_event_name_unknown)
				: context.getString(R.string.geo_travel_event_name, place);

		ContentValues values = new ContentValues();
		values.put("start_date", startDate);
		values.put("end_date", endDate);
		// term_date holds the number of days in the run, for example 3 for a three-day run.
		values.put("term_date", run.size());
		values.put("event_name", eventName);
		values.put("notification_target", 1);
		// Days are marked checked only after a successful insert, so a failed insert leaves them
		// for the next judgment.
		if (context.getContentResolver().insert(TravelRelationProvider.TravelJudgmentTable.VIEW_URI, values) != null) {
			calculator.markDatesChecked(startDate, endDate);
		}
	}

	/**
	 * 通知待ちの外出を開始日順に返す。
	 */
	public List<TravelJudgmentInfo> getPendingTravels() {
		List<TravelJudgmentInfo> list = new ArrayList<TravelJudgmentInfo>();
		Cursor cursor = context.getContentResolver().query(TravelRelationProvider.TravelJudgmentTable.VIEW_URI, null,
				"notification_target = ?", new String[] { "1" }, "start_date");
		if (cursor == null) return list;
		try {
			while (cursor.moveToNext()) {
				TravelJudgmentInfo info = new TravelJudgmentInfo();
				info.setRecordId(cursor.getInt(cursor.getColumnIndex("_id")));
				info.setStartDate(cursor.getInt(cursor.getColumnIndex("start_date")));
				info.setEndDate(cursor.getInt(cursor.getColumnIndex("end_date")));
				info.setTermDate(cursor.getInt(cursor.getColumnIndex("term_date")));
				info.setEventName(cursor.getString(cursor.getColumnIndex("event_name")));
				info.setNotificationTarget(cursor.getInt(cursor.getColumnIndex("notification_target")));
				list.add(info);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public void markNotified(int id) {
		ContentValues values = new ContentValues();
		values.put("notification_target", 0);
		context.getContentResolver().update(TravelRelationProvider.TravelJudgmentTable.VIEW_URI, values,
				"_id = ?", new String[] { String.valueOf(id) });
	}

	private static int nextDay(int yyyymmdd) {
		try {
			Date date = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(String.valueOf(yyyymmdd));
			return Integer.parseInt(GeoUtils.formatDateYmd(GeoUtils.addDays(date, 1)));
		} catch (ParseException e) {
			// A value that does not parse as yyyyMMdd gives -1, which ends the run at that point.
			return -1;
		}
	}
}
