/*
 * Handles only the daily distance action, and only while positioning is enabled. Each run groups
 * photos into photo book notifications, totals the day's GPS distances, and judges trips for
 * currentDate. It then registers an event for each group and each pending trip whose start date
 * has no photo book yet. A trip is marked notified only when its event is actually inserted.
 */
package jp.co.milarix.jsbv.geo.service;

import android.content.Intent;
import android.support.annotation.Nullable;

import java.util.Date;
import java.util.List;

import jp.co.milarix.jsbv.geo.model.TravelJudgmentInfo;
import jp.co.milarix.jsbv.geo.provider.PreferenceAccessor;
import jp.co.milarix.jsbv.geo.sync.PhotoBookGrouper;
import jp.co.milarix.jsbv.geo.travel.TravelDistanceCalculator;
import jp.co.milarix.jsbv.geo.travel.TravelJudgmentLoader;
import jp.co.milarix.jsbv.photobook.PhotoBookNotification;
import jp.co.milarix.jsbv.service.NotifyingIntentService;

/**
 * GPSタグの距離集計と外出判定を行い、判定結果を登録するサービス.
 */
public class TravelRelationService extends NotifyingIntentService {

	private static final String serviceName = "TravelRelationService";
	public static final String actionDistanceDaily = TravelRelationService.class.getName() + ".ACTION_DISTANCE_DAILY_SERVICE";
	
	/**
	 * This is set once when the service object is created and reused for every intent that
	 * instance handles, rather than being read per intent.
	 */
	private Date currentDate = new Date();

	public TravelRelationService() {
		super(serviceName);
	}

	@Override
	protected void onHandleIntent(@Nullable Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		if (!actionDistanceDaily.equals(action)) return;
		
		boolean posServiceEnabled = false;
		// A RuntimeException while reading the setting ends the run, as if positioning were off.
		try {
			posServiceEnabled = PreferenceAccessor.getBoolean(getContentResolver(), "positioningEnabled");
		} catch (RuntimeException e) {
			return;
		}
		if (posServiceEnabled == false) {
			return;
		}
		
		List<PhotoBookNotification> notificationList = PhotoBookGrouper.groupPhotoBooks(getApplicationContext());
		
		// 距離の集計
		TravelDistanceCalculator calculator = new TravelDistanceCalculator(getApplicationContext());
		calculator.calculateDayDistances(currentDate);
		
		// 外出判定
		TravelJudgmentLoader loader = new TravelJudgmentLoader(getApplicationContext());
		loader.judgeTravel(currentDate);
		
		// This is read after judgeTravel, so it includes any trips judged in this run.
		List<TravelJudgmentInfo> judgmentList = loader.getPendingTravels();
		
		// 登録
        for (PhotoBookNotification notification : notificationList) {

	    	// A start date that already has a photo book is skipped, so no second event is created
	    	// for it.
	    	if (PhotoBookGrouper.hasPhotoBook(getApplicationContext(), notification.startDate)) {
	    		continue;
	    	}

        	PhotoBookGrouper.insertEvent(getApplicationContext(),
        			notification.eventTitle,
        			notification.startDate,
        			notification.endDate
        			);
        }

        // 外出判定結果の登録
        for (TravelJudgmentInfo info : judgmentList) {
        	int startDate = info.getStartDate();
        	int endDate = info.getEndDate();
        	String description = info.getEventName();
        	
        	if (PhotoBookGrouper.hasPhotoBook(getApplicationContext(), startDate)) {
        		continue;
        	}
        	// Trips with fewer photos than minGroupSize are skipped without being marked, so they
        	// stay pending and are checked again on later runs.
        	if (PhotoBookGrouper.minGroupSize >
        		PhotoBookGrouper.countPhotos(getApplicationContext(), startDate, endDate)) {
        		continue;
        	}
        	
        	// 登録
        	PhotoBookGrouper.insertEvent(getApplicationContext(), description, startDate, endDate);
        	
        	// The mark is set only after the insert, so a trip skipped above is reconsidered next
        	// time.
        	loader.markNotified(info.getRecordId());
        }
	}
}
