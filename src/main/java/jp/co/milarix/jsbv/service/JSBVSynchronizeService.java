/*
 * Runs one background synchronization pass that pulls incremental change logs from the server and
 * mirrors them into the local recognition content provider, SQLite tables and shared preferences.
 * onHandleIntent drives the pass. It reads the cached account and may stop with an update notice.
 * Otherwise it applies deletion logs, media changes and user-defined clusters, then location,
 * pickup tag and face-people results according to the sync type. Event detection, album refresh
 * and a possible photo-book service start follow. Each feed keeps its own version cursor in
 * preferences, and most sub-syncs catch their own failures and send a 'broadcast_action_sync_done'
 * broadcast carrying their sync type.
 */
package jp.co.milarix.jsbv.service;

import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import jp.co.milarix.jsbv.FeatureFlags;
import jp.co.milarix.jsbv.client.Cluster;
import jp.co.milarix.jsbv.client.DeletedItem;
import jp.co.milarix.jsbv.client.FaceGroup;
import jp.co.milarix.jsbv.client.FaceGroupDataSource;
import jp.co.milarix.jsbv.client.FaceGroupPeople;
import jp.co.milarix.jsbv.client.FaceGroupRepository;
import jp.co.milarix.jsbv.client.FaceRecord;
import jp.co.milarix.jsbv.client.FavoriteItem;
import jp.co.milarix.jsbv.client.HomeLocation;
import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.client.Media;
import jp.co.milarix.jsbv.client.PeopleApiFactory;
import jp.co.milarix.jsbv.client.Person;
import jp.co.milarix.jsbv.client.ServerAppInfo;
import jp.co.milarix.jsbv.client.SubdivisionApi;
import jp.co.milarix.jsbv.client.SubdivisionDto;
import jp.co.milarix.jsbv.client.TagApi;
import jp.co.milarix.jsbv.client.TagResult;
import jp.co.milarix.jsbv.client.UserDefCluster;
import jp.co.milarix.jsbv.client.dto.PhotoAlbumDto;
import jp.co.milarix.jsbv.dao.PhotoAlbumDao;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.database2.PeopleDao;
import jp.co.milarix.jsbv.database2.UserClusterDao;
import jp.co.milarix.jsbv.geo.provider.PreferenceAccessor;
import jp.co.milarix.jsbv.helper.AppUtils;
import jp.co.milarix.jsbv.helper.PhotoAlbumWriter;
import jp.co.milarix.jsbv.helper.ServerChecker;
import jp.co.milarix.jsbv.photo.PhotoAlbumRepository;
import jp.co.milarix.jsbv.photobook.PhotoBookScheduler;
import jp.co.milarix.jsbv.provider.JSBVRecognitionProvider;
import jp.co.milarix.jsbv.res.DrawableResources;
import jp.co.milarix.jsbv.res.StringRes;
import jp.co.milarix.jsbv.service.json.JsonFields;
import jp.co.milarix.util.CollectionUtils;
import jp.co.milarix.util.LocaleUtils;
import jp.co.milarix.util.NumberUtils;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The work runs inside onHandleIntent, which makes every network, provider and database call one
 * after another with no parallelism.
 */
public class JSBVSynchronizeService extends NotifyingIntentService {

	/**
	 * Compared with the stored marker of the last event-detection run. The marker defaults to
	 * Integer.MIN_VALUE, so the first run on a device is always below it. After a run the marker
	 * is set to 54, equal to this value, so the comparison turns false.
	 */
	private static final long CACHE_FORCE_BORDER_VERSION_CODE = 54;
	
	/**
	 * Passes the simple class name to the superclass as the worker name.
	 */
	public JSBVSynchronizeService() {
		super(JSBVSynchronizeService.class.getSimpleName());
	}
	
	/**
	 * Lets a caller supply its own worker name.
	 */
	public JSBVSynchronizeService(String name) {
		super(name);
	}

	/**
	 * Sync type 0 runs every feature sync, 2 only locations, 3 only pickup tags and 4 only face
	 * people. Type 1 or an unknown type runs just the common media and deletion steps. Media,
	 * deletion logs and user clusters are synced for every type before the switch.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent does nothing, and no done broadcast is sent for it.
		if (intent == null) {
			return;
		}
		// Defaults to 0, the full sync, when the extra is absent.
		int synchronizeType = intent.getIntExtra("extra_sync_type", 0);
		// Defaults to 2. Only 1 enables the weekly baby and pet detection and the photo-book
		// notification start further down.
		int batchType = intent.getIntExtra("extra_batch_type", 2);
		// Passed down as hasNoticeSyncContent. When true it suppresses the update notifications of
		// every sub-sync.
		boolean showingPreparingForInitialStartup = intent.getBooleanExtra("extra_showing_preparing_for_initial_startup",false);
		
		// Past the early return below, account is non-null because appInfo could only be parsed
		// from it. The isNull call further down relies on this.
		JSONObject account = JsbvClient.getAccountJson(this);
		ServerAppInfo appInfo = null;
		if (account != null) {
			appInfo = JsbvClient.parseAccount(this, account);
		}
		if (appInfo == null) {
			// Even without an account, the requester still gets a done broadcast for its type.
			Intent doneIntent = new Intent();
			doneIntent.setAction("broadcast_action_sync_done");
			doneIntent.putExtra("extra_sync_type", synchronizeType);
			sendBroadcast(doneIntent);
			
			return;
		}
		
		// Check for Update notice.
		SharedPreferences prefs = AppUtils.getDefaultPrefs(this);
		// Defaults to 0, so the first run always asks the server.
		long checkedTime = prefs.getLong("pref.key.check_update_notice_necessity_time", 0L);
		int necessityVersionCode = 0;
		// The server is asked at most once per 24 hours. For example, a check at 09:00 serves the
		// cached answer until 09:00 the next day.
		if (System.currentTimeMillis() < checkedTime + DateUtils.DAY_IN_MILLIS) {
			// Use already checked value.
			necessityVersionCode = prefs.getInt("pref.key.update_notice_necessity_version_code", 0);
		} else {
			// Check now.
			boolean isUpdateNoticeNecessity = JsbvClient.checkUpdateNotice(getApplicationContext(), 54);
			// The check time is recorded whether or not a notice is needed, so a negative answer
			// is also reused for a day.
			prefs.edit().putLong("pref.key.check_update_notice_necessity_time", System.currentTimeMillis()).apply();
			if (isUpdateNoticeNecessity) {
				necessityVersionCode = 54;
				prefs.edit().putInt("pref.key.update_notice_necessity_version_code", necessityVersionCode).apply();
			}
		}
		// When an update notice applies, only the notice is shown and nothing is synced; done is
		// still reported for the requested type.
		if (necessityVersionCode >= 54) {
			showUpdateNotice();
			Intent doneIntent = new Intent();
			doneIntent.setAction("broadcast_action_sync_done");
			doneIntent.putExtra("extra_sync_type", synchronizeType);
			sendBroadcast(doneIntent);
			return;
		}
		
		// Marks the sync type in progress. It is reset to -1 at the very end and is never set on
		// the two early returns above.
		prefs.edit().putInt("pref.key.sync.now.type", synchronizeType).apply();
		
		// The account and result deletion logs and the user deletion logs are applied before media
		// changes are fetched.
		int deletedAlResult = syncDeletedAccounts();
		int delResResult = syncDeletedResults();
		applyDeletionLogs(appInfo);
		int mediaResult = syncMedia(showingPreparingForInitialStartup);
		// JSクラウドの引き継ぎ端末では、同期したJS3メディアのHD画像を一度だけ復元する
		if (PreferenceAccessor.getBoolean(getContentResolver(), "jscloudProvEnabled")
				&& PreferenceAccessor.getInt(getContentResolver(), "hdImageRestoredStateFlag") == -1) {
			ContextCompat.startForegroundService(this, new Intent(this, HDThumbnailDownloadService.class));
		}
		// False only when all three calls returned 2. For example, results 2, 3, 2 give true. The
		// value is passed on as hasModifiedContent, which gates the location and pickup
		// notifications.
		boolean deleteDataExists = !(deletedAlResult == 2
				&& delResResult == 2
				&& mediaResult == 2);
		// Mode 1 is used when the account has no charge account id, and 2 when it has one.
		syncUserDefClusters(appInfo, account.isNull("chargeAccountId") ? 1 : 2);

		// Only type 0 records whether the location or pickup syncs found content. That flag feeds
		// the child and pet event checks below.
		boolean clusterContentExists = false;
		switch (synchronizeType) {
		case 0:
			if (appInfo.geoEnabled) {
				clusterContentExists |= syncLocations(deleteDataExists, showingPreparingForInitialStartup);
			}
			if (appInfo.recognitionEnabled) {
				clusterContentExists |= syncPickupLocations(deleteDataExists, showingPreparingForInitialStartup);
				// The face-people result is not kept, so it never sets clusterContentExists.
				syncFacePeople(deleteDataExists, showingPreparingForInitialStartup);
			}
			break;
		case 2:
			// 同期対象(jsbvアプリ利用可能)の場合のみ
			if (appInfo.geoEnabled) {
				syncLocations(deleteDataExists, showingPreparingForInitialStartup);
			}
			break;
		case 3:
			// 同期対象(jsbvアプリ利用可能)の場合のみ
			if (appInfo.recognitionEnabled) {
				syncPickupLocations(deleteDataExists, showingPreparingForInitialStartup);
			}
			break;
		case 4:
			// 同期対象(jsbvアプリ利用可能)の場合のみ
			if (appInfo.recognitionEnabled) {
				syncFacePeople(deleteDataExists, showingPreparingForInitialStartup);
			}
			break;
		}

		// Face groups are synced and their images downloaded only when the account has at least
		// one registered home.
		if (appInfo.geoEnabled && appInfo.recognitionEnabled) {
			List<HomeLocation> homeLocations = JsbvClient.fetchUserHomes(this);
			if (homeLocations != null && homeLocations.size() > 0) {
				syncSubdivisionsForHomes();
			}
		}
		
		// 各種イベントを検知する
		if (19 <= Build.VERSION.SDK_INT
				&& LocaleUtils.defaultLocale().getLanguage().equals(Locale.JAPANESE.getLanguage())
				&& appInfo.geoEnabled && appInfo.recognitionEnabled) {

			// This branch needs API 19 or later, a Japanese default locale and both features.
			// Within it, scheduling also needs at least one home.
			if (CollectionUtils.isNotEmpty(JsbvClient.fetchUserHomes(this))) {
				// 子どものイベントを検知する
				if (mediaResult == 1
						|| clusterContentExists
						|| (prefs.getInt("pref.key.baby.birth.year", Integer.MIN_VALUE) != Integer.MIN_VALUE
						&& prefs.getInt("pref.key.baby.birth.month", Integer.MIN_VALUE)
						!= Integer.MIN_VALUE
						&& !prefs.getBoolean("pref.key.already.executed.child.event.detection", false))
						|| prefs.getInt("pref.key.last.executed.version.code.of.event.detection", Integer.MIN_VALUE)
						< CACHE_FORCE_BORDER_VERSION_CODE) {
					// Child notifications are scheduled when any of these holds: media changes
					// arrived (result 1), clusters changed, a baby birth year and month are both
					// stored while child detection has not run yet, or the stored marker is below
					// CACHE_FORCE_BORDER_VERSION_CODE.
					PhotoBookScheduler.scheduleChildNotification(this);
				}

				// ペットのイベントを検知する
				if (mediaResult == 1
						|| clusterContentExists
						|| prefs.getInt("pref.key.last.executed.version.code.of.event.detection", Integer.MIN_VALUE)
						< CACHE_FORCE_BORDER_VERSION_CODE) {
					// Pet scheduling uses the same conditions minus the baby birth check.
					PhotoBookScheduler.schedulePetNotification(this);
				}

				// Storing 54 makes the marker condition false on later runs. From then on
				// scheduling depends only on new media or cluster content.
				prefs.edit().putInt("pref.key.last.executed.version.code.of.event.detection",
						54).apply();
			}

			// Baby birth date and pet flag detection run only for batch type 1.
			if (batchType == 1) {
				org.threeten.bp.LocalDate today = org.threeten.bp.LocalDate.now();
				// With the feature flag on, detection runs on every type-1 batch and no
				// next-schedule preference is written.
				if (FeatureFlags.ENABLED){
					PhotoBookScheduler.detectBabyBirthDate(this);
					PhotoBookScheduler.detectPetFlag(this);
					
				} else {
					// On a Wednesday detection always runs, and the next run is set to the
					// following Wednesday at local midnight.
					if (today.getDayOfWeek() == org.threeten.bp.DayOfWeek.WEDNESDAY) {
						PhotoBookScheduler.detectBabyBirthDate(this);
						PhotoBookScheduler.detectPetFlag(this);

						// 次回実行予定日を設定する
						org.threeten.bp.LocalDate nextWeekday = today.plusWeeks(1L);
						prefs.edit().putLong("pref.key.next.schedule.of.baby.birth.and.pet.detection",
								nextWeekday.atTime(org.threeten.bp.LocalTime.MIN).atZone(org.threeten.bp.ZoneId.systemDefault()).toInstant().toEpochMilli()).apply();

					} else {
						// On other days a missing schedule only seeds the next Wednesday. A
						// schedule that is due runs detection and moves the date forward.
						long nextScheduleInMillis =
								prefs.getLong(
										"pref.key.next.schedule.of.baby.birth.and.pet.detection",
										Long.MIN_VALUE);
						if (nextScheduleInMillis == Long.MIN_VALUE) {
							// TemporalAdjusters.next picks a day strictly after today. On a Friday
							// this is the Wednesday five days later, stored at local midnight in
							// the system zone.
							org.threeten.bp.LocalDate nextWeekday = today.with(org.threeten.bp.temporal.TemporalAdjusters.next(org.threeten.bp.DayOfWeek.WEDNESDAY));
							prefs.edit().putLong("pref.key.next.schedule.of.baby.birth.and.pet.detection",
									nextWeekday.atTime(org.threeten.bp.LocalTime.MIN).atZone(org.threeten.bp.ZoneId.systemDefault()).toInstant().toEpochMilli()).apply();

						} else if (nextScheduleInMillis <= System.currentTimeMillis()) {
							PhotoBookScheduler.detectBabyBirthDate(this);
							PhotoBookScheduler.detectPetFlag(this);

							// Applies next(WEDNESDAY) twice. From a Friday, the first step lands
							// five days ahead and the second twelve days ahead.
							org.threeten.bp.LocalDate nextWeekday = today.with(org.threeten.bp.temporal.TemporalAdjusters.next(org.threeten.bp.DayOfWeek.WEDNESDAY))
									.with(org.threeten.bp.temporal.TemporalAdjusters.next(org.threeten.bp.DayOfWeek.WEDNESDAY));
							prefs.edit().putLong("pref.key.next.schedule.of.baby.birth.and.pet.detection",
									nextWeekday.atTime(org.threeten.bp.LocalTime.MIN).atZone(org.threeten.bp.ZoneId.systemDefault()).toInstant().toEpochMilli()).apply();
						}
					}
				}
				
			}

			// Albums are refreshed only inside this Japanese-locale, both-features branch.
			updatePhotoAlbums();
		}

		// Any exception is printed and ignored, including a target service class that cannot be
		// found by name. The final done broadcast still goes out.
		try {
			// 条件を満たす場合はフォトブックのお知らせサービスをフォアグラウンドで起動する
            long nextDate = prefs.getLong("pref.key.photo.book.notification.by.next.date", -1L);
            Calendar calendar = Calendar.getInstance();
            // Starts the service when no next date is stored and today is Saturday, or when the
            // stored date is today or already past, and only for batch type 1. For example, a
            // stored date from yesterday starts it at once.
            if (((nextDate == -1L && calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
                    || (nextDate != -1L
                    && (DateUtils.isToday(nextDate) || nextDate < System.currentTimeMillis()))) && batchType == 1) {
                // The service class is looked up by name at run time instead of being referenced
                // directly.
                Intent photoBookNotificationServiceIntent = new Intent(getApplicationContext(),
                        Class.forName("com.priravel.browser.service.PhotoBookNotificationService"));
                ContextCompat.startForegroundService(getApplicationContext(), photoBookNotificationServiceIntent);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

		
		// Types 2 to 4 already got their done broadcast from their sub-sync. Type 0 gets one more
		// here, after everything has run.
		if (synchronizeType == 0) {
			Intent doneIntent = new Intent();
			doneIntent.setAction("broadcast_action_sync_done");
			doneIntent.putExtra("extra_sync_type", 0);
			sendBroadcast(doneIntent);
		}
		
		// -1 marks that no sync is running.
		prefs.edit().putInt("pref.key.sync.now.type", -1).apply();
	}

	/**
	 * Pulls user-defined tags and then user locations since their stored versions, and upserts
	 * each into the user cluster table. A row is first matched by server id. When that updates
	 * nothing, it is matched by type, mode, country and name, so an existing row with the same
	 * name takes the server id instead of a second row being inserted.
	 */
	private void syncUserDefClusters(ServerAppInfo appInfo, int mode) {
		// Country code from the account locale. It scopes the name lookup and is stored on
		// inserted rows.
		final String countryCode = LocaleUtils.countryOf(appInfo.locale);
		SharedPreferences prefs = AppUtils.getDefaultPrefs(this);
		try {
			UserClusterDao dao = new UserClusterDao(this);
			
			// Defaults to 0, so a first run asks for the whole history.
			final long userTagLogVer = prefs.getLong("pref.key.usertaglogver", 0L);
			Pair<Long, List<UserDefCluster>> pair = TagApi.getUserTags(getApplicationContext(), appInfo.id, userTagLogVer);
			for (UserDefCluster userDefCluster : pair.second) {
				// The result is the number of rows updated. 0 means no local row has this server
				// id yet.
				int result = dao.updateUserClusterByServerId(userDefCluster.serverId, userDefCluster.clusterType, userDefCluster.name, userDefCluster.vSyncVersion);
				if (result == 0) {
					// 新規に追加された場合を考慮して、名前によるアップデートを行う
					UserDefCluster c = dao.findUserDefCluster(userDefCluster.clusterType, mode, countryCode, userDefCluster.name);
					if (c == null) {
						dao.insertUserCluster(userDefCluster.serverId, userDefCluster.name, userDefCluster.clusterType, countryCode, userDefCluster.vSyncVersion);
					} else {
						dao.updateUserClusterById(c.localId, userDefCluster.serverId, userDefCluster.clusterType, userDefCluster.name, userDefCluster.vSyncVersion);
					}
				}
			}
			// The next request starts one past the version the server reported. commit writes
			// synchronously, so the tag cursor is saved before the location request, and a failure
			// in the location half does not roll it back.
			prefs.edit().putLong("pref.key.usertaglogver", pair.first + 1L).commit();

			final long userLocationLogVer = prefs.getLong("pref.key.userlocationlogver", 0L);
			Pair<Long, List<UserDefCluster>> pair2 = TagApi.getUserLocations(getApplicationContext(), appInfo.id, userLocationLogVer);
			for (UserDefCluster userDefCluster : pair2.second) {
				int result = dao.updateUserClusterByServerId(userDefCluster.serverId, userDefCluster.clusterType, userDefCluster.name, userDefCluster.vSyncVersion);
				if (result == 0) {
					// 新規に追加された場合を考慮して、名前によるアップデートを行う
					UserDefCluster c = dao.findUserDefCluster(userDefCluster.clusterType, mode, countryCode, userDefCluster.name);
					if (c == null) {
						dao.insertUserCluster(userDefCluster.serverId, userDefCluster.name, userDefCluster.clusterType, countryCode, userDefCluster.vSyncVersion);
					} else {
						dao.updateUserClusterById(c.localId, userDefCluster.serverId, userDefCluster.clusterType, userDefCluster.name, userDefCluster.vSyncVersion);
					}
				}
			}
			prefs.edit().putLong("pref.key.userlocationlogver", pair2.first + 1L).commit();
			
		} catch (IOException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (JSONException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * 顔グループ情報を同期し、未取得の画像をダウンロードする.
	 */
	private void syncSubdivisionsForHomes() {
		// Face groups are fetched once per service id and stored with storage type 1, then once
		// for the charge account and stored with type 2.
		long[] ids = getExServiceIds();
		String accountId = getChargeAccountId();

		SQLiteDatabase db = JsbvSchemaHelper.getInstance(this).getWritableDatabase();
		int count = 0;
		for (long id : ids) {
			List<FaceGroup> infos = FaceGroupRepository.fetchFromServer(this, id, null);
			for (FaceGroup info : infos) {
				count++;
				// insertFace returns -1 when the insert fails. The group is then updated instead,
				// which together forms an upsert.
				if (FaceGroupRepository.insertFace(db, 1, info) == -1) {
					FaceGroupRepository.updateFace(db, 1, info);
				}
			}
		}

		// getChargeAccountId yields a decimal string made from a Long, so Long.valueOf parses it
		// back.
		if (!TextUtils.isEmpty(accountId)) {
			List<FaceGroup> infos = FaceGroupRepository.fetchFromServer(this, null, Long.valueOf(accountId));
			for (FaceGroup info : infos) {
				count++;
				if (FaceGroupRepository.insertFace(db, 2, info) == -1) {
					FaceGroupRepository.updateFace(db, 2, info);
				}
			}
		}
		
		// Save image file to local storage.
		List<Pair<String, String>> urls = new ArrayList<Pair<String,String>>();
		// Each pair is a remote URL and a local destination. Files already on disk are skipped. A
		// failed download deletes its partial file, so it is retried on a later sync.
		urls.addAll(FaceGroupRepository.listManageFacePaths(this));
		urls.addAll(FaceGroupRepository.listJs3FacePaths(this));
		for (Pair<String, String> pair : urls) {
			String url = pair.first;
			String destinationPath = pair.second;
			if ((new File(destinationPath)).exists()) {
				continue;
			}
			// Started download.
			downloadFile(url, destinationPath);
		}

		// count counts groups received, not changes, so any non-empty response sets the flag.
		if (count > 0) {
			SharedPreferences prefs = AppUtils.getDefaultPrefs(this);
			prefs.edit().putBoolean("pref.key.showsetfamilyexistupdate", true).commit();
		}
	}

	/**
	 * Downloads the URL, resolved against the server base, into destinationPath. Returns true only
	 * after a 200 response has been fully written.
	 */
	private boolean downloadFile(String url, String destinationPath) {
		HttpGet get = new HttpGet(jp.co.milarix.jsbv.client.ServerUrl.resolve(url));
		BufferedOutputStream bos = null;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(get);
			int status = response.getStatusLine().getStatusCode();
			// Any other status returns false before a file is created.
			if (status != HttpURLConnection.HTTP_OK) {
				return false;
			}
			File file = new File(destinationPath);
			// Parent directories are created on the first write. An existing file is truncated and
			// rewritten by FileOutputStream.
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			InputStream is = response.getEntity().getContent();
			bos = new BufferedOutputStream(new FileOutputStream(file));
			// Copies in 4096-byte chunks until read returns -1 at the end of the stream.
			byte[] buf = new byte[4096];
			int readLaps = 0;
			while ((readLaps = is.read(buf)) != -1) {
				bos.write(buf, 0, readLaps);
			}
			bos.flush();
			return true;
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
			// The partial file is removed, so the exists() checks in callers retry it next time.
			new File(destinationPath).delete();
		} finally {
			// bos is still null when the failure happened before the stream was opened. This catch
			// absorbs that case as well as errors while closing.
			try {
				bos.close();
			} catch (Exception ignored) { }
			// The client created for this call has its connections released on every path.
			client.getConnectionManager().shutdown();
		}
		return false;
	}
	
	/**
	 * Syncs location results from each service's managed store, then from the charge account's JS3
	 * store, then user place logs and subdivisions. It may post one notification naming the
	 * location with the most media. Returns whether any location content was found. The two flags
	 * gate only that notification.
	 */
	private boolean syncLocations(boolean hasModifiedContent, boolean hasNoticeSyncContent) {
		
		SharedPreferences prefs = AppUtils.getDefaultPrefs(this);
		ContentResolver cr = getContentResolver();
		SQLiteDatabase db = JsbvSchemaHelper.getInstance(this).getWritableDatabase();
		
		boolean syncLocationContent = false;

		
		// A single HTTP client serves every request of this method.
		HttpClient client = JsbvClient.createHttpClient();
		
		try {
			long currentVer = 0L;
			// Fetch location data in manage db.
			HashMap<Cluster, List<Long>> mapLoc = new HashMap<Cluster, List<Long>>();
			// mapLoc collects JS3 results and mapLoc2 managed results. Only one of them feeds the
			// notification, JS3 first.
			HashMap<Cluster, List<Long>> mapLoc2 = new HashMap<Cluster, List<Long>>();
			// These two maps are shared across services and cleared only when a service fails.
			// Each later service's linkClusterMedia call therefore also sees the clusters of
			// earlier services.
			Map<Long, Cluster> locationDict = new HashMap<Long, Cluster>();
			Map<Long, List<Long>> locationContentMap = new HashMap<Long, List<Long>>();
			for (long exServiceId : getExServiceIds()) {
				// Each service keeps its own cursor, for example pref.key.placemanagelogver.12 for
				// service 12.
				final String key = "pref.key.placemanagelogver." + exServiceId;
				currentVer = prefs.getLong(key, 0L);
				try {
					currentVer = fetchPlaceClusters(exServiceId, client, locationDict, locationContentMap, currentVer);
					List<Cluster> clusters = new ArrayList<Cluster>();
					clusters.addAll(locationDict.values());
					if (clusters.size() > 0) {
						// c is the number of clusters inserted or updated.
						int c = linkClusterMedia(db, cr, clusters, locationContentMap);
						// Once true, the flag is not recomputed for later services.
						if (!syncLocationContent) {
							syncLocationContent = c > 0 || locationContentMap.size() > 0;
						}
						for (Entry<Long, List<Long>> entry : locationContentMap.entrySet()) {
							List<Long> fileManageIds = entry.getValue();
							// The key is the Cluster object itself. locationDict holds the first
							// cluster parsed for each server id.
							mapLoc2.put(locationDict.get(entry.getKey()), fileManageIds);
						}
					}
					// Saved only after fetching and linking succeeded for this service.
					prefs.edit().putLong(key, currentVer).apply();
				} catch (Exception e) {
					// On failure this service's data is dropped and the content flag is reset.
					// This also discards a true set by an earlier service.
					locationContentMap.clear();
					locationDict.clear();
					ThrowableExtension.printStackTrace(e);
					syncLocationContent = false;
				}
			}
			// Fetch location data in js3.
			currentVer = prefs.getLong("pref.key.placejs3logver", 0L);
			// A pending full-refresh flag restarts the JS3 cursor at 0. The flag is cleared with
			// commit before fetching, so the refresh is requested once.
			boolean forceLocalManage = prefs.getBoolean("pref.key.location.need.all.refresh", false);
			if (forceLocalManage) {
				prefs.edit().putBoolean("pref.key.location.need.all.refresh", false).commit();
				currentVer = 0L;
			}
			String chargeAccountId = getChargeAccountId();
			// Clears the manage results so the JS3 pass parses into empty maps. mapLoc2 still
			// holds the manage results.
			locationDict.clear();
			locationContentMap.clear();
			try {
				if (!TextUtils.isEmpty(chargeAccountId)) {
					// Pages until the last row's version equals the Current-SyncVer header. Take
					// fromVer 10 and header 25: a page ending at 18 gives fromVer 19 and another
					// request, while a page ending at 25, or an empty page, gives 26 and stops.
					while (true) {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("chargeAccountId", chargeAccountId));
						params.add(new BasicNameValuePair("fromVer", String.valueOf(currentVer)));
						HttpGet get = JsbvClient.buildGetRequest("https://api.photo-sync.example/api/view/resultLocationDataList", params);
						
						// An unreachable server throws, which ends the JS3 pass without saving its
						// cursor.
						if (ServerChecker.getInstance().isJsbvReachable(getApplicationContext())) {
							HttpResponse response = client.execute(get);
							int status = response.getStatusLine().getStatusCode();
							if (status == HttpURLConnection.HTTP_OK) {
								// Integer.parseInt limits the header to the int range before it is
								// widened to long.
								long serverVer = Integer.parseInt(response.getFirstHeader(
									"Current-SyncVer").getValue());
								
								String result = readStream(response.getEntity().getContent());
								JSONArray array = new JSONArray(result);
								int size = array.length();
								for (int i = 0; i < size; i++) {
									JSONObject o = array.getJSONObject(i);
									long serverId = o.getLong("id");
									// Storage type 2 marks JS3 clusters. The first row for each
									// server id defines the cluster, and every row adds its file
									// id.
									Cluster c = Cluster.fromLocationJson(o, 2);
									if (!locationDict.containsKey(serverId)) {
										locationDict.put(serverId, c);
									}
									if (locationContentMap.containsKey(serverId)) {
										long fileJs3Id = o.getLong("fileJs3Id");
										locationContentMap.get(serverId).add(fileJs3Id);
									} else {
										List<Long> fileJs3Ids = new ArrayList<Long>();
										fileJs3Ids.add(o.getLong("fileJs3Id"));
										locationContentMap.put(serverId, fileJs3Ids);
									}
								}
								
								if (size == 0) {
									currentVer = serverVer + 1L;
								} else {
									int lastIdx = size - 1;
									JSONObject lastObj = array.getJSONObject(lastIdx);
									long latestVer = lastObj.getLong("vSyncVersion");
									if (latestVer == serverVer) {
										currentVer = serverVer + 1L;
									} else {
										currentVer = latestVer + 1L;
										// Goes back for the next page. Rows of all pages
										// accumulate in the two maps.
										continue;
									}
								}
								
								// Reached only after the last page, so clusters are written once
								// for the whole batch.
								List<Cluster> clusters = new ArrayList<Cluster>();
								clusters.addAll(locationDict.values());
								if (clusters.size() > 0) {
									List<Cluster> existLocations = new ArrayList<Cluster>();
									// Existing JS3 place rows are read so applyClusterChanges can
									// choose insert or update.
									Cursor locationCursor = cr.query(JSBVRecognitionProvider.placeJs3Uri, null, null, null, null);
									if (locationCursor != null) {
										while (locationCursor.moveToNext()) {
											existLocations.add(Cluster.fromCursor(this, locationCursor, 2));
										}
										locationCursor.close();
									}
									List<Cluster> results = applyClusterChanges(JSBVRecognitionProvider.placeJs3Uri, existLocations, clusters);
									if (!syncLocationContent) {
										syncLocationContent = results.size() > 0 || locationContentMap.size() > 0;
									}
									for (Entry<Long, List<Long>> entry : locationContentMap.entrySet()) {
										Long locationId = entry.getKey();
										// Finds the parsed cluster for this server id, then its
										// written counterpart in results. That counterpart carries
										// the existing row's server id when the cluster matched
										// one.
										Cluster favLocation = null;
										for (Cluster c : clusters) {
											if (c.serverId == locationId) {
												favLocation = c;
												break;
											}
										}
										Cluster targetLocation = null;
										for (Cluster c : results) {
											if (c.clusterType == 1
													? favLocation.equals(c) : favLocation.equals(c)) {
												targetLocation = c;
												break;
											}
										}
										List<Long> fileJs3Ids = entry.getValue();
										for (Long fileJs3Id : fileJs3Ids) {
											try {
												ContentValues values = new ContentValues();
												// tag_id uses the written cluster's server id, so
												// media are linked to the existing row's id when the
												// cluster was updated rather than inserted.
												values.put("tag_id", targetLocation.serverId);
												values.put("media_id", fileJs3Id);
												
												Cursor cursor = cr.query(JSBVRecognitionProvider.mediaTagsJs3Uri, null,
														"media_id=? AND tag_id=?", new String[] { fileJs3Id.toString(), String.valueOf(targetLocation.serverId) }, null);
												// The link is inserted only when no row with this
												// media and tag exists, so reprocessing a page adds
												// no duplicates.
												if (cursor == null || !cursor.moveToFirst()) {
													cr.insert(JSBVRecognitionProvider.mediaTagsJs3Uri, values);
												}
												
												// With a userHomeId, the media is linked to that
												// home in user_home_js3 and duplicates are ignored.
												// Otherwise any such link for this location and file
												// is removed.
												if (favLocation.userHomeId != null) {
													// ユーザー登録住所関係の場合はコンテントプロバイダを介さない.
													ContentValues cv = new ContentValues();
													cv.put("location_server_id", favLocation.serverId);
													cv.put("file_js3_id", fileJs3Id);
													cv.put("user_home_id", favLocation.userHomeId);
													cv.put("v_sync_version", favLocation.syncVersion);
													db.insertWithOnConflict("user_home_js3", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
												} else {
													db.delete("user_home_js3",
														"location_server_id=? AND file_js3_id=?",
														new String[] { Long.toString(favLocation.serverId), fileJs3Id.toString() });
												}
												if (cursor != null) {
													cursor.close();
												}
											} catch (Exception e) {
												// このメディアは飛ばして次へ進む
											}
										}
									}
								}
								// Ends the paging loop after the final page has been processed.
								break;
							} else if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
								// A 401 clears both cached stores. Every non-200 status then
								// discards this pass and throws.
								JsbvClient.clearManageCache(this);
								JsbvClient.clearJs3Cache(this);
							}
							syncLocationContent = false;
							locationDict.clear();
							locationContentMap.clear();
							throw new IOException("status: " + status);
						} else {
							throw new IOException("JsbvServerApp status is revoked.");
						}
					}
				}
				// Reached only on success. Keys are the first parsed cluster for each server id.
				for (Entry<Long, List<Long>> entry : locationContentMap.entrySet()) {
					mapLoc.put(locationDict.get(entry.getKey()), entry.getValue());
				}
				// Saved only when the whole JS3 pass succeeded. Without a charge account the
				// stored value is written back unchanged, or as 0 after a refresh request.
				prefs.edit().putLong("pref.key.placejs3logver", currentVer).apply();
				
			} catch (IOException e) {
				ThrowableExtension.printStackTrace(e);
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
			
			// null means no user place results arrived, so a non-null map alone marks content.
			HashMap<Cluster, List<Long>> userLocationIds = fetchUserPlaceLogs();
			syncLocationContent = syncLocationContent || userLocationIds != null;
			
			syncLocationSubdivisions();
			
			JsbvClient.refreshCache(this, 1);
			
			HashMap<Cluster, List<Long>> finalizeIds = new HashMap<Cluster, List<Long>>();
			// JS3 results win when present. Otherwise the managed results are used.
			if (mapLoc.size() > 0) {
				finalizeIds = mapLoc;
			} else {
				finalizeIds = mapLoc2;
			}
			
			// User-place results with the same cluster name are merged into the matching entry.
			// Their alternateServerId is added to excludedIds, their media ids are appended, and
			// the result is removed from userLocationIds. With no entries here, user results only
			// set the content flag.
			for (Entry<Cluster, List<Long>> entry : finalizeIds.entrySet()) {
				String clusterName = entry.getKey().getClusterName();
				Cluster excludedTarget = null;
				if (userLocationIds != null) {
					for (Entry<Cluster, List<Long>> e : userLocationIds.entrySet()) {
						if (TextUtils.equals(clusterName, e.getKey().getClusterName())) {
							excludedTarget = e.getKey();
							entry.getKey().excludedIds.add(excludedTarget.alternateServerId);
							entry.getValue().addAll(e.getValue());
							break;
						}
					}
				}
				if (excludedTarget != null) {
					userLocationIds.remove(excludedTarget);
				}
			}
			
			// Groups entries whose clusters are equal and concatenates their media ids.
			HashMap<Cluster, List<Long>> cloned = new HashMap<Cluster, List<Long>>();
			cloned.putAll(finalizeIds);
			// 同じクラスタごとにメディアIDをまとめる
			List<android.util.Pair<Cluster, List<Long>>> pairs = new ArrayList<android.util.Pair<Cluster, List<Long>>>();
			for (Entry<Cluster, List<Long>> entry : cloned.entrySet()) {
				android.util.Pair<Cluster, List<Long>> p = null;
				for (android.util.Pair<Cluster, List<Long>> pair : pairs) {
					if (entry.getKey().equals(pair.first)) {
						p = pair;
						break;
					}
				}
				if (p == null) {
					p = new android.util.Pair<Cluster, List<Long>>(entry.getKey(), new ArrayList<Long>());
					pairs.add(p);
				}
				p.second.addAll(entry.getValue());
			}
			
			android.util.Pair<Cluster, List<Long>> maxPair = null;
			if (pairs.size() > 0) {
				// Picks the group with the most media ids. For equal sizes, Collections.max keeps
				// the first one met in list order.
				maxPair = Collections.max(pairs, new Comparator<android.util.Pair<Cluster, List<Long>>>() {
					@Override
					public int compare(android.util.Pair<Cluster, List<Long>> lhs,
							android.util.Pair<Cluster, List<Long>> rhs) {
						return NumberUtils.compareLongs(lhs.second.size(), rhs.second.size());
					}
				});
			}

			// Notifies only with modified content, location content and a candidate. For example,
			// hasModifiedContent false suppresses it even when content was found.
			if (hasModifiedContent && syncLocationContent && maxPair != null) {
				Cluster albumCluster = maxPair.first;
				// The display country comes from the general_setting preference, defaulting to jp,
				// and is lower-cased in the English locale.
				albumCluster.updateDisplayCountry(getSharedPreferences("general_setting", 0).getString("country_setting", "jp").toLowerCase(Locale.ENGLISH));
				// chargeAccountId is null only without a charge account. The managed media table
				// is searched in that case.
				Uri itemUri = chargeAccountId == null
						? JSBVRecognitionProvider.mediasManageUri : JSBVRecognitionProvider.mediasJs3Uri;
				// The ids are Longs joined into a numeric list, for example server_id in (5,9,12).
				String selection = "server_id in (" + TextUtils.join(",", maxPair.second) + ")";
				Cursor cursor = cr.query(itemUri, new String[] {"production_date"},
						selection, null, "production_date desc");
				try {
					// When a production date is found, the notification shows the newest one.
					// Otherwise it falls back to the general text via createdAt 0, but only when
					// ids exist and no startup notice is showing.
					if (cursor == null || !cursor.moveToFirst() || hasNoticeSyncContent) {
						if (maxPair.second.size() > 0 && !hasNoticeSyncContent) {
							showUpdateNotification(2, albumCluster, 0L);
						}
					} else {
						showUpdateNotification(2, albumCluster, cursor.getLong(0));
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			
			// Sent whether or not anything was found.
			Intent doneIntent = new Intent();
			doneIntent.setAction("broadcast_action_sync_done");
			doneIntent.putExtra("extra_sync_type", 2);
			sendBroadcast(doneIntent);
			
		} finally {
			// Nop
		}
		
		
		// Covers content from either store and from user place logs.
		return syncLocationContent;
	}

	/**
	 * 場所の検知結果をサーバーから取得し、取得した場所と場所検知コンテンツ情報を格納する.
	 * @param exServiceId サービスID
	 * @param client アプリクライアント
	 * @param places 取得した場所
	 * @param locationContentMap 場所検知コンテンツ情報
	 * @param currentVer 最新バージョン
	 * @return 更新した最新バージョン
	 * @throws IOException IO処理時に例外が発生した場合
	 * @throws JSONException JSON解析時に例外が発生した場合
	 */
	private long fetchPlaceClusters(final long exServiceId, HttpClient client, Map<Long, Cluster> places,
			Map<Long, List<Long>> locationContentMap, long currentVer) throws IOException, JSONException{
		// Pages like the JS3 loop, continuing while the last row's vSyncVersion differs from
		// Current-SyncVer. On the final page it returns one past the server version. Rows of every
		// page accumulate in places and locationContentMap.
		while (true) {
			List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair("exServiceId", String.valueOf(exServiceId)));
			params.add(new BasicNameValuePair("fromVer", String.valueOf(currentVer)));
			
			HttpGet get = JsbvClient.buildGetRequest("https://api.photo-sync.example/api/view/resultLocationDataList", params);
			if (ServerChecker.getInstance().isJsbvReachable(getApplicationContext())) {
				HttpResponse response = client.execute(get);
				int status = response.getStatusLine().getStatusCode();
				if (status == HttpURLConnection.HTTP_OK) {
					long serverVer = Integer.parseInt(response.getFirstHeader(
						"Current-SyncVer").getValue());
					
					String result = readStream(response.getEntity().getContent());
					JSONArray array = new JSONArray(result);
					int size = array.length();
					// Rows are parsed before the version check, so intermediate pages are kept.
					parseClusterJson(array, places, locationContentMap);
					if (size == 0) {
						currentVer = serverVer + 1L;
					} else {
						int lastIdx = size - 1;
						JSONObject lastObj = array.getJSONObject(lastIdx);
						long latestVer = lastObj.getLong("vSyncVersion");
						if (latestVer == serverVer) {
							currentVer = serverVer + 1L;
						} else {
							currentVer = latestVer + 1L;
							continue;
						}
					}
					return currentVer;
				} else if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
					// A 401 clears both caches. Every non-200 status throws after the body is
					// consumed, which releases the connection.
					JsbvClient.clearManageCache(this);
					JsbvClient.clearJs3Cache(this);
				}
				EntityUtils.consume(response.getEntity());
				throw new IOException("status: " + status);
			} else {
				throw new IOException("JsbvServerApp status is revoked.");
			}
		}
	}

	/**
	 * Groups managed-store rows by cluster id. The first row per id creates the Cluster with
	 * storage type 1, and every row appends its fileManageId. For example, rows (7,100), (7,101)
	 * and (8,100) give 7→[100,101] and 8→[100]. Existing map entries are extended, not replaced.
	 */
	private void parseClusterJson(JSONArray array, Map<Long, Cluster> clusterMap,
			Map<Long, List<Long>> clusterContentMap) throws JSONException{
		int size = array.length();
		for (int i = 0; i < size; i++) {
			JSONObject o = array.getJSONObject(i);
			long serverId = o.getLong("id");
			Cluster c = Cluster.fromLocationJson(o, 1);
			if (!clusterMap.containsKey(serverId)) {
				clusterMap.put(serverId, c);
			}
			if (clusterContentMap.containsKey(serverId)) {
				long fileManageId = o.getLong("fileManageId");
				clusterContentMap.get(serverId).add(fileManageId);
			} else {
				List<Long> fileManageIds = new ArrayList<Long>();
				fileManageIds.add(o.getLong("fileManageId"));
				clusterContentMap.put(serverId, fileManageIds);
			}
		}
	}

	/**
	 * Writes the given clusters into the managed place table and links each media id to its
	 * written cluster. A user_home_manage row is added when the cluster has a userHomeId. Returns
	 * the number of clusters inserted or updated. applyClusterChanges failures propagate, while
	 * per-media failures are printed and skipped.
	 */
	private int linkClusterMedia(SQLiteDatabase db, ContentResolver cr, List<Cluster> existClusters, Map<Long, List<Long>> clusterContentMap) throws Exception{
		int count = 0;
		
		List<Cluster> existLocations = new ArrayList<>();
		Cursor locationCursor = cr.query(JSBVRecognitionProvider.placeManageUri, null, null, null, null);
		if (locationCursor != null) {
			while (locationCursor.moveToNext()) {
				existLocations.add(Cluster.fromCursor(this, locationCursor, 1));
			}
			locationCursor.close();
		}
		List<Cluster> results = applyClusterChanges(JSBVRecognitionProvider.placeManageUri, existLocations, existClusters);
		count = results.size();
		for (Entry<Long, List<Long>> entry : clusterContentMap.entrySet()) {
			Long locationId = entry.getKey();
			Cluster favLocation = null;
			for (Cluster c : existClusters) {
				if (c.serverId == locationId) {
					favLocation = c;
					break;
				}
			}
			Cluster targetLocation = null;
			for (Cluster c : results) {
				if (c.clusterType == 1
						? favLocation.equals(c) : favLocation.equals(c)) {
					targetLocation = c;
					break;
				}
			}
			
			List<Long> fileManageIds = entry.getValue();
			for (Long fileManageId : fileManageIds) {
				try {
					ContentValues values = new ContentValues();
					// The written cluster's server id is used, so updated clusters link to the
					// existing row's id.
					values.put("tag_id", targetLocation.serverId);
					values.put("media_id", fileManageId);
					
					Cursor cursor = cr.query(JSBVRecognitionProvider.mediaTagsManageUri, null,
							"media_id=? AND tag_id=?", new String[] { fileManageId.toString(), String.valueOf(targetLocation.serverId) }, null);
					if (cursor == null || !cursor.moveToFirst()) {
						cr.insert(JSBVRecognitionProvider.mediaTagsManageUri, values);
					}
					// A cluster without a userHomeId removes any home link for this location and
					// file.
					if (favLocation.userHomeId != null) {
						ContentValues cv = new ContentValues();
						cv.put("location_server_id", favLocation.serverId);
						cv.put("file_manage_id", fileManageId);
						cv.put("user_home_id", favLocation.userHomeId);
						cv.put("v_sync_version", favLocation.syncVersion);
						db.insertWithOnConflict("user_home_manage", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
					} else {
						db.delete("user_home_manage",
							"location_server_id=? AND file_manage_id=?",
							new String[] { Long.toString(favLocation.serverId), fileManageId.toString() });
					}
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e) {
					ThrowableExtension.printStackTrace(e);
				}
			}
		}
		return count;
	}
	
	/**
	 * Pulls user place result logs for the charge account (storage 2) and for each service
	 * (storage 1), and stores each as a media tag of tag type 1. Media ids are grouped by the
	 * cluster found for the user item. Returns the JS3 map if non-empty, otherwise the managed
	 * map, otherwise null.
	 */
	private HashMap<Cluster, List<Long>> fetchUserPlaceLogs() {
		HashMap<Cluster, List<Long>> mapLoc = new HashMap<Cluster, List<Long>>();
		HashMap<Cluster, List<Long>> mapLoc2 = new HashMap<Cluster, List<Long>>();
		
		SharedPreferences prefs = AppUtils.getDefaultPrefs(this);
		UserClusterDao dao = new UserClusterDao(this);
		
		try {
			String chargeAccountId = getChargeAccountId();
			if (!TextUtils.isEmpty(chargeAccountId)) {
				final long currentUserPlaceJs3LogVer = prefs.getLong("pref.key.userplacejs3logver", 0L);
				// A null service id together with the charge account id selects the JS3 side.
				Pair<Long, List<TagResult>> p = TagApi.getUserLocationResults(getApplicationContext(), null, chargeAccountId, currentUserPlaceJs3LogVer);
				for (TagResult tr : p.second) {
					dao.insertMediaTag(2,
						1, tr.serverId, tr.fileJs3Id, tr.userItemId, tr.subdivisionFlag);
					// The cluster is looked up after the insert. Its equality and hashing decide
					// how results group in the map.
					Cluster cluster = dao.findCluster(2, tr.userItemId);
					List<Long> fileJs3Ids;
					if (mapLoc.containsKey(cluster)) {
						fileJs3Ids = mapLoc.get(cluster);
					} else {
						fileJs3Ids = new ArrayList<Long>();
					}
					fileJs3Ids.add(tr.fileJs3Id);
					mapLoc.put(cluster, fileJs3Ids);
				}
				// This source's cursor is saved after its rows are inserted, so a later service
				// failure leaves it saved.
				prefs.edit().putLong("pref.key.userplacejs3logver", p.first + 1L).commit();
			}
			
			for (long exServiceId : getExServiceIds()) {
				final String key = "pref.key.userplacemanagelogver." + exServiceId;
				final long currentUserPlaceManageLogVer = prefs.getLong(key, 0L);
				Pair<Long, List<TagResult>> p = TagApi.getUserLocationResults(getApplicationContext(), exServiceId, null, currentUserPlaceManageLogVer);
				for (TagResult tr : p.second) {
					dao.insertMediaTag(1,
						1, tr.serverId, tr.fileManageId, tr.userItemId, tr.subdivisionFlag);
					Cluster cluster = dao.findCluster(1, tr.userItemId);
					List<Long> fileManageIds;
					if (mapLoc2.containsKey(cluster)) {
						fileManageIds = mapLoc2.get(cluster);
					} else {
						fileManageIds = new ArrayList<Long>();
					}
					fileManageIds.add(tr.fileManageId);
					mapLoc2.put(cluster, fileManageIds);
				}
				prefs.edit().putLong(key, p.first + 1L).commit();
			}
		} catch (IOException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (JSONException e) {
			ThrowableExtension.printStackTrace(e);
		}
		
		if (mapLoc.size() > 0) {
			return mapLoc;
		} else if (mapLoc2.size() > 0) {
			return mapLoc2;
		} else {
			return null;
		}
	}

	/**
	 * Same as fetchUserPlaceLogs but for user tag results, stored with tag type 2 under the pickup
	 * cursors.
	 */
	private HashMap<Cluster, List<Long>> fetchUserPickupLogs() {
		HashMap<Cluster, List<Long>> mapTag = new HashMap<Cluster, List<Long>>();
		HashMap<Cluster, List<Long>> mapTag2 = new HashMap<Cluster, List<Long>>();
		
		SharedPreferences prefs = AppUtils.getDefaultPrefs(this);
		UserClusterDao dao = new UserClusterDao(this);
		
		try {
			String chargeAccountId = getChargeAccountId();
			if (!TextUtils.isEmpty(chargeAccountId)) {
				final long currentUserPickupJs3LogVer = prefs.getLong("pref.key.userpickupjs3logver", 0L);
				Pair<Long, List<TagResult>> p = TagApi.getUserTagResults(getApplicationContext(), null, chargeAccountId, currentUserPickupJs3LogVer);
				for (TagResult tr : p.second) {
					dao.insertMediaTag(2,
						2, tr.serverId, tr.fileJs3Id, tr.userItemId, tr.subdivisionFlag);
					Cluster cluster = dao.findCluster(2, tr.userItemId);
					List<Long> fileJs3Ids;
					if (mapTag.containsKey(cluster)) {
						fileJs3Ids = mapTag.get(cluster);
					} else {
						fileJs3Ids = new ArrayList<Long>();
					}
					fileJs3Ids.add(tr.fileJs3Id);
					mapTag.put(cluster, fileJs3Ids);
				}
				prefs.edit().putLong("pref.key.userpickupjs3logver", p.first + 1L).commit();
			}
			
			for (long exServiceId : getExServiceIds()) {
				final String key = "pref.key.userpickupmanagelogver." + exServiceId;
				final long currentUserPickupManageLogVer = prefs.getLong(key, 0L);
				Pair<Long, List<TagResult>> p = TagApi.getUserTagResults(getApplicationContext(), exServiceId, null, currentUserPickupManageLogVer);
				for (TagResult tr : p.second) {
					dao.insertMediaTag(1,
						2, tr.serverId, tr.fileManageId, tr.userItemId, tr.subdivisionFlag);
					Cluster cluster = dao.findCluster(1, tr.userItemId);
					List<Long> fileManageIds;
					if (mapTag2.containsKey(cluster)) {
						fileManageIds = mapTag2.get(cluster);
					} else {
						fileManageIds = new ArrayList<Long>();
					}
					fileManageIds.add(tr.fileManageId);
					mapTag2.put(cluster, fileManageIds);
				}
				prefs.edit().putLong(key, p.first + 1L).commit();
			}
		} catch (IOException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (JSONException e) {
			ThrowableExtension.printStackTrace(e);
		}
		
		if (mapTag.size() > 0) {
			return mapTag;
		} else if (mapTag2.size() > 0) {
			return mapTag2;
		} else {
			return null;
		}
	}

	/**
	 * Fetches location subdivisions since the stored cursor for the refreshed account and saves
	 * each one. The cursor moves to one past the returned version only after all are saved. Any
	 * exception leaves the cursor unchanged.
	 */
	private void syncLocationSubdivisions() {
		try {
			SharedPreferences prefs = AppUtils.getDefaultPrefs(this);
			final long currentVer = prefs.getLong("pref.key.locationsubdivisionlogver", 0L);
			
			// The account is refreshed to obtain the id sent with the request.
			long accessAccountId = JsbvClient.refreshAccount(this).id;
			Pair<Long, List<SubdivisionDto>> records = SubdivisionApi.fetchSubdivisionLocations(getApplicationContext(), accessAccountId, currentVer);
			for (SubdivisionDto subdivision : records.second) {
				SubdivisionApi.saveSubdivisionLocation(this, subdivision);
			}
			prefs.edit().putLong("pref.key.locationsubdivisionlogver", records.first + 1L).commit();
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Tag counterpart of syncLocationSubdivisions, with its own cursor.
	 */
	private void syncPickupSubdivisions() {
		try {
			SharedPreferences prefs = AppUtils.getDefaultPrefs(this);
			final long currentVer = prefs.getLong("pref.key.pickupsubdivisionlogver", 0L);
			
			long accessAccountId = JsbvClient.refreshAccount(this).id;
			Pair<Long, List<SubdivisionDto>> records = SubdivisionApi.fetchSubdivisionTags(getApplicationContext(), accessAccountId, currentVer);
			for (SubdivisionDto subdivision : records.second) {
				SubdivisionApi.saveSubdivisionTag(this, subdivision);
			}
			prefs.edit().putLong("pref.key.pickupsubdivisionlogver", records.first + 1L).commit();
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}
	
	/**
	 * Pickup tag counterpart of syncLocations. It pages managed and then JS3 tag results and
	 * writes clusters and media links. It then merges favourites, user tag logs and subdivisions,
	 * and may notify about the tag with the most media. Tags whose tagResult is 'other' are never
	 * notification candidates. Returns whether any tag content or favourites were found.
	 */
	private boolean syncPickupLocations(boolean hasModifiedContent, boolean hasNoticeSyncContent) {
		
		SharedPreferences prefs = AppUtils.getDefaultPrefs(this);
		ContentResolver cr = getContentResolver();
		
		boolean syncTagContent = false;
		
		HttpClient client = JsbvClient.createHttpClient();
		
		try {
			long currentVer = 0L;
			// Fetch pickup tag data in manage db.
			HashMap<Cluster, List<Long>> mapTag = new HashMap<Cluster, List<Long>>();
			HashMap<Cluster, List<Long>> mapTag2 = new HashMap<Cluster, List<Long>>();
			// Shared across services like the location maps, and cleared after the loop rather
			// than per service.
			Map<Long, Cluster> clusterDict = new HashMap<Long, Cluster>();
			Map<Long, List<Long>> clusterContentMap = new HashMap<Long, List<Long>>();
			for (long exServiceId : getExServiceIds()) {
				final String key = "pref.key.pickupmanagelogver." + exServiceId;
				currentVer = prefs.getLong(key, 0L);
				try {
					// The label lets the break after the status branch leave the paging loop.
					tagLoop:
					while (true) {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("exServiceId", String.valueOf(exServiceId)));
						params.add(new BasicNameValuePair("fromVer", String.valueOf(currentVer)));
						
						HttpGet get = JsbvClient.buildGetRequest("https://api.photo-sync.example/api/view/resultTagDataList", params);
						if (ServerChecker.getInstance().isJsbvReachable(getApplicationContext())) {
							HttpResponse response = client.execute(get);
							int status = response.getStatusLine().getStatusCode();
							if (status == HttpURLConnection.HTTP_OK) {
								long serverVer = Integer.parseInt(response.getFirstHeader(
									"Current-SyncVer").getValue());
								
								String result = readStream(response.getEntity().getContent());
								JSONArray array = new JSONArray(result);
								int size = array.length();
								for (int i = 0; i < size; i++) {
									JSONObject o = array.getJSONObject(i);
									long clusterId = o.getLong("id");
									Cluster c = Cluster.fromTagJson(o, 1);
									if (!clusterDict.containsKey(clusterId)) {
										clusterDict.put(clusterId, c);
									}
									if (clusterContentMap.containsKey(clusterId)) {
										long fileManageId = o.getLong("fileManageId");
										clusterContentMap.get(clusterId).add(fileManageId);
									} else {
										List<Long> fileManageIds = new ArrayList<Long>();
										fileManageIds.add(o.getLong("fileManageId"));
										clusterContentMap.put(clusterId, fileManageIds);
									}
								}
								
								if (size == 0) {
									currentVer = serverVer + 1L;
								} else {
									int lastIdx = size - 1;
									JSONObject lastObj = array.getJSONObject(lastIdx);
									long latestVer = lastObj.getLong("vSyncVersion");
									// When the last version differs from Current-SyncVer, the next
									// page is requested from that version plus one.
									if (latestVer != serverVer) {
										currentVer = latestVer + 1L;
										continue;
									}
									currentVer = serverVer + 1L;
								}
								
								List<Cluster> clusters = new ArrayList<Cluster>();
								clusters.addAll(clusterDict.values());
								// Clusters, links and the cursor are written only when at least
								// one cluster has been collected so far. An empty response for the
								// first service leaves its stored cursor unchanged.
								if (clusters.size() > 0) {
									List<Cluster> existTags = new ArrayList<Cluster>();
									Cursor tagCursor = cr.query(JSBVRecognitionProvider.pickupManageUri, null,
											null, null, null);
									if (tagCursor != null) {
										while (tagCursor.moveToNext()) {
											existTags.add(Cluster.fromCursor(this, tagCursor, 1));
										}
										tagCursor.close();
									}
									List<Cluster> results = applyClusterChanges(JSBVRecognitionProvider.pickupManageUri, existTags, clusters);
									if (!syncTagContent) {
										syncTagContent = results.size() > 0 || clusterContentMap.size() > 0;
									}
									for (Entry<Long, List<Long>> entry : clusterContentMap.entrySet()) {
										Long clusterId = entry.getKey();
										Cluster targetCluster = null;
										for (Cluster c : clusters) {
											if (c.serverId == clusterId) {
												targetCluster = c;
												break;
											}
										}
										Cluster actualCluster = null;
										for (Cluster c : results) {
											if (c.clusterType == 1
													? targetCluster.equals(c) : targetCluster.equals(c)) {
												actualCluster = c;
												break;
											}
										}
										List<Long> fileManageIds = entry.getValue();
										for (Long fileManageId : fileManageIds) {
											try {
												ContentValues values = new ContentValues();
												values.put("tag_id", actualCluster.serverId);
												values.put("media_id", fileManageId);
												
												Cursor cursor = cr.query(JSBVRecognitionProvider.mediaTagsManageUri, null,
														"media_id=? AND tag_id=?", new String[] { fileManageId.toString(), String.valueOf(actualCluster.serverId) }, null);
												// The link is inserted when no cursor is returned or
												// no matching row exists. An existing link is left
												// alone.
												if (cursor == null) {
													cr.insert(JSBVRecognitionProvider.mediaTagsManageUri, values);
												} else if (!cursor.moveToFirst()) {
													cr.insert(JSBVRecognitionProvider.mediaTagsManageUri, values);
													cursor.close();
												} else {
													// nop.
													cursor.close();
												}
											} catch (Exception e) {
												// このメディアは飛ばして次へ進む
											}
										}
									}
									// 「other」以外のタグを検知結果として保持する
									for (Entry<Long, List<Long>> entry : clusterContentMap.entrySet()) {
										// Managed tag results fill mapTag2, which feeds the
										// notification only when the JS3 side yields none.
										Cluster cluster = clusterDict.get(entry.getKey());
										if (TextUtils.equals(cluster.tagResult, "other")) {
											continue;
										}
										mapTag2.put(cluster, entry.getValue());
									}
									// The managed cursor is saved per service, after its writes.
									prefs.edit().putLong(key, currentVer).apply();
								}
							} else {
								// Every non-200 status drops the collected data and throws. A 401
								// also clears both caches.
								if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
									JsbvClient.clearManageCache(this);
									JsbvClient.clearJs3Cache(this);
								}
								syncTagContent = false;
								clusterDict.clear();
								clusterContentMap.clear();
								EntityUtils.consume(response.getEntity());
								throw new IOException("status: " + status);
							}
							// 取得データが0か否かに関わらず取得終了とする
							break tagLoop;
						} else {
							throw new IOException("JsbvServerApp status is revoked.");
						}
					}
				} catch (Exception e) {
					ThrowableExtension.printStackTrace(e);
				}
			}
			// Cleared so the JS3 pass parses into empty maps. mapTag2 keeps the managed
			// candidates.
			clusterContentMap.clear();
			clusterDict.clear();
			
			
			// Fetch pickup tag data in js3.
			currentVer = prefs.getLong("pref.key.pickupjs3logver", 0L);
			String chargeAccountId = getChargeAccountId();
			
			try {
				if (!TextUtils.isEmpty(chargeAccountId)) {
					tagLoop:
					while (true) {
						int status = -1;
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("chargeAccountId", chargeAccountId));
						params.add(new BasicNameValuePair("fromVer", String.valueOf(currentVer)));
						
						HttpGet get = JsbvClient.buildGetRequest("https://api.photo-sync.example/api/view/resultTagDataList", params);
						if (ServerChecker.getInstance().isJsbvReachable(getApplicationContext())) {
							HttpResponse response = client.execute(get);
							status = response.getStatusLine().getStatusCode();
							if (status == HttpURLConnection.HTTP_OK) {
								long serverVer = Integer.parseInt(response.getFirstHeader("Current-SyncVer").getValue());
								
								String result = readStream(response.getEntity().getContent());
								JSONArray array = new JSONArray(result);
								int size = array.length();
								for (int i = 0; i < size; i++) {
									JSONObject o = array.getJSONObject(i);
									long serverId = o.getLong("id");
									Cluster c = Cluster.fromTagJson(o, 2);
									if (!clusterDict.containsKey(serverId)) {
										clusterDict.put(serverId, c);
									}
									if (clusterContentMap.containsKey(serverId)) {
										long fileJs3Id = o.getLong("fileJs3Id");
										clusterContentMap.get(serverId).add(fileJs3Id);
									} else {
										List<Long> fileJs3Ids = new ArrayList<Long>();
										fileJs3Ids.add(o.getLong("fileJs3Id"));
										clusterContentMap.put(serverId, fileJs3Ids);
									}
								}
								
								if (size == 0) {
									currentVer = serverVer + 1L;
								} else {
									int lastIdx = size - 1;
									JSONObject lastObj = array.getJSONObject(lastIdx);
									long latestVer = lastObj.getLong("vSyncVersion");
									if (latestVer != serverVer) {
										currentVer = latestVer + 1L;
										continue;
									}
									currentVer = serverVer + 1L;
								}
								
								List<Cluster> clusters = new ArrayList<Cluster>();
								clusters.addAll(clusterDict.values());
								if (clusters.size() > 0) {
									List<Cluster> existTags = new ArrayList<Cluster>();
									Cursor tagCursor = cr.query(JSBVRecognitionProvider.pickupJs3Uri, null, null, null, null);
									if (tagCursor != null) {
										while (tagCursor.moveToNext()) {
											existTags.add(Cluster.fromCursor(this, tagCursor, 2));
										}
										tagCursor.close();
									}
									List<Cluster> results = applyClusterChanges(JSBVRecognitionProvider.pickupJs3Uri, existTags, clusters);
									if (!syncTagContent) {
										syncTagContent = results.size() > 0 || clusterContentMap.size() > 0;
									}
									for (Entry<Long, List<Long>> entry : clusterContentMap.entrySet()) {
										Long clusterId = entry.getKey();
										Cluster targetCluster = null;
										for (Cluster c : clusters) {
											if (c.serverId == clusterId) {
												targetCluster = c;
												break;
											}
										}
										Cluster actualCluster = null;
										for (Cluster c : results) {
											if (c.clusterType == 1
													? targetCluster.equals(c) : targetCluster.equals(c)) {
												actualCluster = c;
												break;
											}
										}
										
										List<Long> fileJs3Ids = entry.getValue();
										for (Long fileJs3Id : fileJs3Ids) {
											try {
												ContentValues values = new ContentValues();
												values.put("tag_id", actualCluster.serverId);
												values.put("media_id", fileJs3Id);
												
												Cursor cursor = cr.query(JSBVRecognitionProvider.mediaTagsJs3Uri, null,
														"media_id=? AND tag_id=?", new String[] { fileJs3Id.toString(), String.valueOf(actualCluster.serverId) }, null);
												if (cursor == null) {
													cr.insert(JSBVRecognitionProvider.mediaTagsJs3Uri, values);
												} else if (!cursor.moveToFirst()) {
													cr.insert(JSBVRecognitionProvider.mediaTagsJs3Uri, values);
													cursor.close();
												} else {
													cursor.close();
													// nop
												}
											} catch (Exception e) {
												// このメディアは飛ばして次へ進む
											}
										}
									}
								}
								
								// 「other」以外のタグを検知結果として保持する
								for (Entry<Long, List<Long>> entry : clusterContentMap.entrySet()) {
									// Unlike the managed branch, candidates and the JS3 cursor are
									// saved even when no clusters arrived.
									Cluster cluster = clusterDict.get(entry.getKey());
									if (TextUtils.equals(cluster.tagResult, "other")) {
										continue;
									}
									mapTag.put(cluster, entry.getValue());
								}
								prefs.edit().putLong("pref.key.pickupjs3logver", currentVer).apply();
								
							} else {
								if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
									JsbvClient.clearManageCache(this);
									JsbvClient.clearJs3Cache(this);
								}
								syncTagContent = false;
								clusterDict.clear();
								clusterContentMap.clear();
								throw new IOException("status: " + status);
							}
							// 取得データが0か否かに関わらず取得終了とする
							break tagLoop;
						} else {
							throw new IOException("JsbvServerApp status is revoked.");
						}
					}
				}
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}

			// Fetch favorites data.
			boolean syncFavorite = syncFavorites() > 0;
			// Any favourite received counts as tag content.
			if (!syncTagContent) {
				syncTagContent = syncFavorite;
			}
			
			// null means no user tag results arrived.
			HashMap<Cluster, List<Long>> userTagIds = fetchUserPickupLogs();
			syncTagContent = syncTagContent || userTagIds != null;
			
			syncPickupSubdivisions();
			
			JsbvClient.refreshCache(this, 2);
			
			HashMap<Cluster, List<Long>> finalizeIds = new HashMap<Cluster, List<Long>>();
			// JS3 candidates win. Managed candidates are used otherwise.
			if (mapTag.size() > 0) {
				finalizeIds = mapTag;
			} else {
				finalizeIds = mapTag2;
			}
			
			// Same name-based merge as for locations. Matching user tag results add their
			// alternateServerId to excludedIds and their media ids to the entry.
			for (Entry<Cluster, List<Long>> entry : finalizeIds.entrySet()) {
				String clusterName = entry.getKey().getClusterName();
				Cluster excludedTarget = null;
				if (userTagIds != null) {
					for (Entry<Cluster, List<Long>> e : userTagIds.entrySet()) {
						if (TextUtils.equals(clusterName, e.getKey().getClusterName())) {
							excludedTarget = e.getKey();
							entry.getKey().excludedIds.add(excludedTarget.alternateServerId);
							entry.getValue().addAll(e.getValue());
							break;
						}
					}
				}
				if (excludedTarget != null) {
					userTagIds.remove(excludedTarget);
				}
			}
			
			HashMap<Cluster, List<Long>> cloned = new HashMap<Cluster, List<Long>>();
			cloned.putAll(finalizeIds);
			// 同じクラスタごとにメディアIDをまとめる
			List<android.util.Pair<Cluster, List<Long>>> pairs = new ArrayList<android.util.Pair<Cluster, List<Long>>>();
			for (Entry<Cluster, List<Long>> entry : cloned.entrySet()) {
				android.util.Pair<Cluster, List<Long>> p = null;
				for (android.util.Pair<Cluster, List<Long>> pair : pairs) {
					if (entry.getKey().equals(pair.first)) {
						p = pair;
						break;
					}
				}
				if (p == null) {
					p = new android.util.Pair<Cluster, List<Long>>(entry.getKey(), new ArrayList<Long>());
					pairs.add(p);
				}
				p.second.addAll(entry.getValue());
			}
			
			android.util.Pair<Cluster, List<Long>> maxPair = null;
			if (pairs.size() > 0) {
				maxPair = Collections.max(pairs, new Comparator<android.util.Pair<Cluster, List<Long>>>() {
					@Override
					public int compare(android.util.Pair<Cluster, List<Long>> lhs,
							android.util.Pair<Cluster, List<Long>> rhs) {
						return NumberUtils.compareLongs(lhs.second.size(), rhs.second.size());
					}
				});
			}

			// Same gate as for locations, posting with sync type 3.
			if (hasModifiedContent && syncTagContent && maxPair != null) {
				Cluster tagCluster = maxPair.first;
				Uri itemUri = chargeAccountId == null
						? JSBVRecognitionProvider.mediasManageUri : JSBVRecognitionProvider.mediasJs3Uri;
				String selection = "server_id in (" + TextUtils.join(",", maxPair.second) + ")";
				Cursor cursor = cr.query(itemUri, new String[]{"production_date"},
						selection, null, "production_date desc");
				try {
					// With a production date, the notification shows the newest date and the tag
					// name. Otherwise it shows the general text, and only when ids exist and no
					// startup notice is showing.
					if (cursor == null || !cursor.moveToFirst() || hasNoticeSyncContent) {
						if (maxPair.second.size() > 0 && !hasNoticeSyncContent) {
							showUpdateNotification(3, tagCluster, 0L);
						}
					} else {
						showUpdateNotification(3, tagCluster, cursor.getLong(0));
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			
			// Done for type 3 is sent whether or not anything changed.
			Intent doneIntent = new Intent();
			doneIntent.setAction("broadcast_action_sync_done");
			doneIntent.putExtra("extra_sync_type", 3);
			sendBroadcast(doneIntent);

		} finally {
			// Nop
		}
		
		return syncTagContent;
	}

	/**
	 * Upserts favourite items, one request per service and then one for the charge account, and
	 * returns how many items were received. Each source's cursor moves to one past Current-SyncVer
	 * after its items are written, whatever versions the items carry.
	 */
	private int syncFavorites() {
		
		SharedPreferences prefs = AppUtils.getDefaultPrefs(this);
		ContentResolver cr = getContentResolver();
		HttpClient client = JsbvClient.createHttpClient();
		
		int count = 0;
		
		for (long exServiceId : getExServiceIds()) {
			// There is no dot before the service id here, so service 12 uses
			// pref.key.favoritemanagelogver12.
			final String lastVersionKey = "pref.key.favoritemanagelogver" + exServiceId;
			long currentVer = prefs.getLong(lastVersionKey, 0L);
			try {
				// The loop body always ends in break or a throw, so each service gets one request
				// per sync.
				while (true) {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("exServiceId", String.valueOf(exServiceId)));
					params.add(new BasicNameValuePair("fromVer", String.valueOf(currentVer)));
					
					HttpGet get = JsbvClient.buildGetRequest("https://api.photo-sync.example/api/view/favoriteDataList", params);
					if (ServerChecker.getInstance().isJsbvReachable(getApplicationContext())) {
						HttpResponse response = client.execute(get);
						int statusCode = response.getStatusLine().getStatusCode();
						if (statusCode == HttpURLConnection.HTTP_OK) {
							String data = readStream(response.getEntity().getContent());
							
							JSONArray jsonArray = new JSONArray(data);
							for (int i = 0, len = jsonArray.length(); i < len; i++) {
								FavoriteItem favItem = FavoriteItem.fromJson(
									jsonArray.getJSONObject(i), 1);
								// Updates by server_id first. When no row changed, the item is
								// inserted.
								if (cr.update(JSBVRecognitionProvider.favManageUri, favItem.toContentValues(), "server_id=?",
										new String[] { String.valueOf(favItem.serverId) }) == 0) {
									cr.insert(JSBVRecognitionProvider.favManageUri, favItem.toContentValues());
								}
							}
							String updateVerStr = response.getFirstHeader("Current-SyncVer").getValue();
							long updateVer = Long.valueOf(updateVerStr);
							count += jsonArray.length();
							currentVer = updateVer + 1L;
							prefs.edit().putLong(lastVersionKey, currentVer).apply();
						} else {
							if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
								JsbvClient.clearManageCache(this);
								JsbvClient.clearJs3Cache(this);
								// A 401 resets the count gathered so far to 0.
								count = 0;
							}
							EntityUtils.consume(response.getEntity());
							throw new Exception("status is " + statusCode);
						}
						break;
					} else {
						throw new IOException("JsbvServerApp status is revoked.");
					}
				}
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
		
		// JS3
		final String lastVersionKey = "pref.key.favoritejs3logver";
		long currentVer = prefs.getLong(lastVersionKey, 0L);
		try {
			String chargeAccountId = getChargeAccountId();
			// Without a charge account, only the service count is returned.
			if (TextUtils.isEmpty(chargeAccountId)) {
				return count;
			}

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("chargeAccountId", chargeAccountId));
			params.add(new BasicNameValuePair("fromVer", String.valueOf(currentVer)));

			HttpGet get = JsbvClient.buildGetRequest("https://api.photo-sync.example/api/view/favoriteDataList", params);
			if (ServerChecker.getInstance().isJsbvReachable(getApplicationContext())) {
				HttpResponse response = client.execute(get);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpURLConnection.HTTP_OK) {
					String result = readStream(response.getEntity().getContent());
					JSONArray array = new JSONArray(result);
					int size = array.length();
					for (int i = 0; i < size; i++) {
						JSONObject o = array.getJSONObject(i);
						FavoriteItem favItem = FavoriteItem.fromJson(o, 2);
						if (cr.update(JSBVRecognitionProvider.favJs3Uri, favItem.toContentValues(),
							"server_id=?", new String[]{String.valueOf(favItem.serverId)}) == 0) {
							cr.insert(JSBVRecognitionProvider.favJs3Uri, favItem.toContentValues());
						}
					}
					String updateVerStr = response.getFirstHeader("Current-SyncVer").getValue();
					currentVer = Long.valueOf(updateVerStr);
					currentVer++;  // increments in order to avoid fetching the latest data again.
					prefs.edit().putLong(lastVersionKey, currentVer).apply();
					return count + size;
				} else {
					if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
						JsbvClient.clearManageCache(this);
						JsbvClient.clearJs3Cache(this);
						count = 0;
					}
					throw new Exception("status is " + statusCode);
				}
			} else {
				throw new IOException("JsbvServerApp status is revoked.");
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		
		return count;
	}

	/**
	 * Syncs people, face group labels and face records for either the charge account or each
	 * listed service, downloads missing face images, and may notify with type 4. Returns false
	 * only when the account JSON cannot supply the needed ids, otherwise true.
	 */
	private boolean syncFacePeople(boolean hasModifiedContent, boolean hasNoticeSyncContent) {
		
		FaceGroupDataSource peopleApi = PeopleApiFactory.create();
		
		JSONObject account = JsbvClient.getAccountJson(this);
		long exServiceId = 0L;
		boolean isChargeAccount = false;
		long chargeAccountId = 0L;
		List<Long> exServiceIds = new ArrayList<Long>();
		try {
			// The account's 'id' is used for listing members. With a charge account, the service
			// id list is not read.
			exServiceId = account.getLong("id");
			if (!account.isNull("chargeAccountId")) {
				isChargeAccount = true;
				chargeAccountId = account.getLong("chargeAccountId");
			} else {
				if (!account.isNull("exServiceIdList")) {
					JSONArray array = account.getJSONArray("exServiceIdList");
					for (int i = 0, len = array.length(); i < len; i++) {
						JSONObject o = array.getJSONObject(i);
						exServiceIds.add(o.getLong("id"));
					}
				} else {
					// An account with neither a charge account nor a service list ends this sync
					// through the catch below.
					throw new IllegalArgumentException("Account has not any service id.");
				}
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
			return false;
		}
		
		List<Person> persons = peopleApi.listMembers(this, exServiceId);
		for (Person p : persons) {
			// People are matched by name: an unknown name inserts, a known one updates.
			if (PeopleDao.findUserPeopleByName(this, p.peopleName) == null) {
				PeopleDao.insertUserPeople(this, p);
			} else {
				PeopleDao.updateUserPeople(this, p);
			}
		}
		
		List<FaceGroupPeople> peopleLabels = new ArrayList<FaceGroupPeople>();
		if (isChargeAccount) {
			peopleLabels.addAll(peopleApi.listPeople(this, chargeAccountId, true));
		} else {
			for (Long id : exServiceIds) {
				peopleLabels.addAll(peopleApi.listPeople(this, id, false));
			}
		}
		
		for (FaceGroupPeople pl : peopleLabels) {
			if (isChargeAccount) {
				// Storage type 2 marks charge-account labels and 1 marks service labels, matching
				// the source of the records.
				pl.storageType = 2;
			} else {
				pl.storageType = 1;
			}
			// A non-positive insert result is taken as an existing row, which is then updated.
			if (PeopleDao.insertFaceGroupPeople(this, pl) <= 0L) {
				PeopleDao.updateFaceGroupPeople(this, pl);
			}
		}
		
		SharedPreferences prefs = AppUtils.getDefaultPrefs(this);
		
		List<FaceRecord> results = new ArrayList<FaceRecord>();
		if (isChargeAccount) {
			// This key ends with a dot and no suffix, unlike the per-service keys below.
			final String key = "pref.key.facefiledatalistjs3logver.";
			// Each page re-reads the cursor from preferences. apply() updates the in-memory
			// preferences at once, so the next read sees the value just written.
			while (true) {
				long currentVer = prefs.getLong(key, 0L);
				android.util.Pair<Long, List<FaceRecord>> p = peopleApi.findPeopleGroup(this, chargeAccountId, true, currentVer);
				// A null page stops without moving the cursor. An empty page moves it to one past
				// the server version.
				if (p == null) {
					break;
				}
				if (p.second.size() == 0) {
					prefs.edit().putLong(key, p.first + 1L).apply();
					break;
				}
				for (FaceRecord f : p.second) {
					PeopleDao.insertRecoFaceResult(this, f, isChargeAccount);
				}
				results.addAll(p.second);
				long latestVer = p.second.get(p.second.size() - 1).vSyncVersion;
				// For example, with cursor 0, server version 40 and a page ending at 25, the
				// cursor becomes 26 and the loop asks again. A page ending at 40 stores 41 and
				// stops.
				if (latestVer == p.first) {
					prefs.edit().putLong(key, p.first + 1L).apply();
					break;
				} else {
					prefs.edit().putLong(key, latestVer + 1L).apply();
				}
			}
		} else {
			for (long id : exServiceIds) {
				final String key = "pref.key.facefiledatalistmanagelogver." + id;
				while (true) {
					long currentVer = prefs.getLong(key, 0L);
					android.util.Pair<Long, List<FaceRecord>> p = peopleApi.findPeopleGroup(this, id, false, currentVer);
					if (p == null) {
						break;
					}
					if (p.second.size() == 0) {
						prefs.edit().putLong(key, p.first + 1L).apply();
						break;
					}
					for (FaceRecord f : p.second) {
						PeopleDao.insertRecoFaceResult(this, f, isChargeAccount);
					}
					results.addAll(p.second);
					long latestVer = p.second.get(p.second.size() - 1).vSyncVersion;
					if (latestVer == p.first) {
						prefs.edit().putLong(key, p.first + 1L).apply();
						break;
					} else {
						prefs.edit().putLong(key, latestVer + 1L).apply();
					}
				}
			}
		}
		
		List<Pair<String, String>> urls = new ArrayList<Pair<String,String>>();
		// Image URL pairs for both storage kinds. Entries with an empty destination or an existing
		// file are skipped.
		urls.addAll(PeopleDao.listFaceImageUrls(this, true));
		urls.addAll(PeopleDao.listFaceImageUrls(this, false));
		for (Pair<String, String> pair : urls) {
			String url = pair.first;
			String destinationPath = pair.second;
			if (!TextUtils.isEmpty(destinationPath) && !(new File(destinationPath)).exists()) {
				downloadFile(url, destinationPath);
			}
		}

		JsbvClient.refreshCache(this, 4);

		// Any non-empty list counts, including members who were only updated, since persons holds
		// every listed member.
		boolean isPeopleAdded = (persons != null && persons.size() > 0)
				|| (peopleLabels != null && peopleLabels.size() > 0)
				|| (results != null && results.size() > 0);
		// Homes are fetched again here, and the notification needs at least one.
		List<HomeLocation> peopleHomeFolders = JsbvClient.fetchUserHomes(getApplicationContext());
		if (isPeopleAdded && peopleHomeFolders != null && peopleHomeFolders.size() > 0
				&& !hasNoticeSyncContent) {
			showUpdateNotification(4, null, 0L);
		}
		
		Intent doneIntent = new Intent();
		doneIntent.setAction("broadcast_action_sync_done");
		doneIntent.putExtra("extra_sync_type", 4);
		sendBroadcast(doneIntent);
		
		return true;
	}

	/**
	 * Turns parsed clusters into one batch of provider operations. Clusters equal to no existing
	 * row are inserted, and clusters equal to an existing row are updated by that row's server id.
	 * Returns the inserted clusters followed by the update copies, which carry the existing row's
	 * ids. Batch failures are rethrown to the caller.
	 */
	private List<Cluster> applyClusterChanges(Uri itemUri, List<Cluster> existClusters, List<Cluster> clusters) throws Exception {
		
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		
		List<Cluster> remainingClusters = new ArrayList<Cluster>();
		// Works on a copy, so the caller's list is not changed.
		remainingClusters.addAll(clusters);
		List<Cluster> addList = findUnmatchedClusters(existClusters, remainingClusters);
		for (Cluster cluster : addList) {
			// remove deletes the first element equal to the cluster, so an inserted cluster is not
			// offered for update.
			remainingClusters.remove(cluster);
			ContentValues values = cluster.toContentValues();
			ContentProviderOperation o = ContentProviderOperation.newInsert(itemUri)
					.withValues(values).build();
			ops.add(o);
		}
		List<Cluster> updateList = findMatchedClusters(existClusters, remainingClusters);
		for (Cluster cluster : updateList) {
			ContentValues values = cluster.toContentValues();
			ContentProviderOperation o = ContentProviderOperation.newUpdate(itemUri)
					.withValues(values).withSelection("server_id=?",
					new String[]{ String.valueOf(cluster.serverId) }).build();
			ops.add(o);
		}
		
		try {
			// All operations go to the recognition provider authority in a single applyBatch call.
			getContentResolver().applyBatch("jp.co.milarix.jsbv.recognition.provider", ops);
		} catch (Exception e) {
			throw e;
		}
		
		List<Cluster> results = new ArrayList<Cluster>();
		results.addAll(addList);
		results.addAll(updateList);
		
		return results;
	}
	
	/**
	 * Returns new clusters with no equal existing cluster, keeping only the first of several equal
	 * new ones. For example, new [A, B, A'] with A'.equals(A) and existing [B] gives [A].
	 */
	private List<Cluster> findUnmatchedClusters(List<Cluster> existTags, List<Cluster> newTags) {
		List<Cluster> addList = new ArrayList<Cluster>();
		for (Cluster cluster : newTags) {
			Cluster matched = null;
			for (Cluster exTag : existTags) {
				if (cluster.equals(exTag)) {
					matched = exTag;
					break;
				}
			}
			if (matched == null) {
				for (Cluster exAdd : addList) {
					if (cluster.equals(exAdd)) {
						matched = exAdd;
						break;
					}
				}
				if (matched != null) {
					continue;
				}
			}
			if (matched == null) {
				addList.add(cluster);
			}
		}
		return addList;
	}
	
	/**
	 * For each new cluster equal to an existing one, returns a copy carrying that row's localId
	 * and serverId, so the update targets the existing row with the new values.
	 */
	private List<Cluster> findMatchedClusters(List<Cluster> existTags, List<Cluster> newTags) {
		List<Cluster> updateList = new ArrayList<Cluster>();
		for (Cluster cluster : newTags) {
			Cluster matched = null;
			for (Cluster exTag : existTags) {
				if (cluster.equals(exTag)) {
					matched = Cluster.copy(cluster);
					matched.localId = exTag.localId;
					matched.serverId = exTag.serverId;
					break;
				}
			}
			if (matched == null) {
				for (Cluster exUpdate : updateList) {
					if (cluster.equals(exUpdate)) {
						matched = exUpdate;
						break;
					}
				}
				if (matched != null) {
					continue;
				}
			}
			if (matched != null) {
				updateList.add(matched);
			}
		}
		return updateList;
	}
	
	/**
	 * Applies the media change logs for every service, then for the charge account. Returns 1 when
	 * any change arrived and 3 when none did. It returns 2 when every change was a deletion of a
	 * local row. Each source saves its version only after all of its rows were applied.
	 */
	private int syncMedia(boolean hasNoticeSyncContent) {
		ContentResolver cr = getContentResolver();
		
		long[] exServiceIds = getExServiceIds();

		SharedPreferences prefs = AppUtils.getDefaultPrefs(this);
		
		// fileCount counts local rows deleted together with their files. totalCount counts every
		// change entry from both stores, and otherCount only the service entries.
		int fileCount = 0;
		int otherCount = 0;
		int totalCount = 0;
		
		for (long exServiceId : exServiceIds) {
			try {
				final String key = "pref.key.mediasmanagelogver." + exServiceId;
				long currentVer = prefs.getLong(key, 0L);
				
				// Returns the new cursor and the rows gathered across all pages.
				android.util.Pair<Long, List<ContentValues>> pair = fetchFileListByService(currentVer, exServiceId);
				currentVer = pair.first;
				List<ContentValues> list = pair.second;
				for (ContentValues values : list) {
					boolean needInsert;
					boolean hasData = false;
					
					Cursor cursor = cr.query(JSBVRecognitionProvider.mediasManageUri, null, "server_id=?", 
							new String[] { String.valueOf(values.getAsLong("server_id")) }, null);
					// A null cursor is treated like a missing row: the change is inserted unless
					// it is a deletion.
					needInsert = cursor == null;
					hasData = needInsert || cursor.moveToFirst();
					if (needInsert | !hasData) {
						if (cursor != null) {
							cursor.close();
						}
						// Deletions of rows not stored locally are skipped. delete_flag is removed
						// before the values are written.
						if (values.getAsInteger("delete_flag").intValue() != 1) {
							values.remove("delete_flag");
							cr.insert(JSBVRecognitionProvider.mediasManageUri, values);
						}
					} else {
						if (values.getAsInteger("delete_flag").intValue() == 1) {
							// The cursor was read before this delete, so its row still builds the
							// Media whose file is removed next.
							cr.delete(JSBVRecognitionProvider.mediasManageUri, "server_id=?",
								new String[] { values.getAsString("server_id") });
							// delete file.
							Media m = Media.fromCursor(cursor);
							m.delete(this);
							cursor.close();
							fileCount += 1;
						} else {
							values.remove("delete_flag");
							cr.update(JSBVRecognitionProvider.mediasManageUri, values,
								"server_id=?", new String[] { String.valueOf(values.getAsLong("server_id")) });
							cursor.close();
						}
					}
				}
				// Counts every entry, including skipped deletions of unknown rows.
				totalCount += list.size();
				otherCount += list.size();
				// Saved after all rows of this service. A failure midway leaves the cursor, so the
				// same changes come again.
				prefs.edit().putLong(key, currentVer).apply();
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
		
		// Any service change clears the stored managed backup date.
		if (otherCount > 0) {
			prefs.edit().remove("pref.key.last.backup.date.manage").commit();
		}
		
		try {
			final String key = "pref.key.mediasjs3logver";
			long currentVer = prefs.getLong(key, 0L);
			
			android.util.Pair<Long, List<ContentValues>> pair = fetchFileList(currentVer);
			currentVer = pair.first;
			List<ContentValues> list = pair.second;
			for (ContentValues values : list) {
				boolean needInsert;
				boolean hasData = false;
				
				Cursor cursor = cr.query(JSBVRecognitionProvider.mediasJs3Uri, null, "server_id=?",
						new String[] { String.valueOf(values.getAsLong("server_id")) }, null);
				needInsert = cursor == null;
				hasData = needInsert || cursor.moveToFirst();
				if (needInsert | !hasData) {
					if (cursor != null) {
						cursor.close();
					}
					// Deletion entries for unknown rows are skipped.
					if (values.getAsInteger("delete_flag").intValue() == 1) {
						continue;
					}
					values.remove("delete_flag");
					cr.insert(JSBVRecognitionProvider.mediasJs3Uri, values);
				} else {
					if (values.getAsInteger("delete_flag").intValue() == 1) {
						cr.delete(JSBVRecognitionProvider.mediasJs3Uri, "server_id=?",
							new String[] { values.getAsString("server_id") });
						// delete file.
						Media m = Media.fromCursor(cursor);
						m.delete(this);
						cursor.close();
						fileCount += 1;
					} else {
						values.remove("delete_flag");
						cursor.close();
						cr.update(JSBVRecognitionProvider.mediasJs3Uri, values,
							"server_id=?", new String[] { String.valueOf(values.getAsLong("server_id")) });
					}
				}
			}
			totalCount += list.size();
			prefs.edit().putLong(key, currentVer).apply();
			// Any JS3 change clears the stored JS3 backup date.
			if (list.size() > 0) {
				prefs.edit().remove("pref.key.last.backup.date.js3").commit();
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		
		// A single local deletion suppresses the notification. For example, 5 changes including 1
		// deletion show nothing.
		if (fileCount == 0 && totalCount > 0 && !hasNoticeSyncContent) {
			// Show "updated" notification.
			showUpdateNotification(1, null, null);
		}
		
		// Done for type 1 is always sent, even when every fetch failed.
		Intent i = new Intent();
		i.setAction("broadcast_action_sync_done");
		i.putExtra("extra_sync_type", 1);
		sendBroadcast(i);
		
		// For example, 3 changes that all delete local rows give 2, 3 changes with one deletion
		// give 1, and no changes give 3.
		if (fileCount > 0 && totalCount == fileCount) {
			return 2;
		} else if (totalCount > 0) {
			return 1;
		} else {
			return 3;
		}
	}
	
	/**
	 * Pages the charge account's file change list from currentVer. Returns the next cursor and all
	 * rows as ContentValues keyed by local column names. Without a charge account it returns the
	 * given cursor and an empty list.
	 */
	private android.util.Pair<Long, List<ContentValues>> fetchFileList(long currentVer) throws IOException, JSONException {
		String chargeAccountId = getChargeAccountId();
		HttpClient client = JsbvClient.createHttpClient();
		
		List<ContentValues> list = new ArrayList<ContentValues>();
		if (!TextUtils.isEmpty(chargeAccountId)) {
			while (true) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("chargeAccountId", chargeAccountId));
				params.add(new BasicNameValuePair("fromVer", String.valueOf(currentVer)));
				
				HttpGet get = JsbvClient.buildGetRequest("https://api.photo-sync.example/api/view/fileDataList", params);
				
				if (ServerChecker.getInstance().isJsbvReachable(getApplicationContext())) {
					HttpResponse response = client.execute(get);
					int status = response.getStatusLine().getStatusCode();
					if (status == HttpURLConnection.HTTP_OK) {
						long serverVer = Integer.parseInt(response.getFirstHeader("Current-SyncVer").getValue());
						
						String result = readStream(response.getEntity().getContent());
						JSONArray array = new JSONArray(result);
						int size = array.length();
						for (int i = 0; i < size; i++) {
							JSONObject o = array.getJSONObject(i);
							ContentValues values = new ContentValues();
							values.put("server_id", o.getLong("id"));
							values.put("jid", o.getLong("jId"));
							values.put("charge_account_id", o.getLong("chargeAccountId"));
							values.put("device_id", o.getString("deviceId"));
							values.put("device_name", JsonFields.getStringOrNull(o, "deviceName"));
							values.put("local_path", o.getString("localPath"));
							values.put("file_type", o.getInt("fileType"));
							values.put("file_name", o.getString("fileName"));
							values.put("production_date", o.getLong("productionDate"));
							values.put("file_size", o.getLong("fileSize"));
							values.put("content_type", o.getString("contentType"));
							values.put("v_sync_version", o.getLong("vSyncVersion"));
							// delete_flag is read by syncMedia and removed before the row is
							// written.
							values.put("delete_flag", o.getInt("deleteFlag"));
							// Null metadata fields are left out of the values, so an update keeps
							// those columns as they were.
							if (!o.isNull("metaData1")) {
								values.put("metadata1", o.getString("metaData1"));
							}
							if (!o.isNull("metaData2")) {
								values.put("metadata2", o.getString("metaData2"));
							}
							if (!o.isNull("metaData3")) {
								values.put("metadata3", o.getString("metaData3"));
							}
							if (!o.isNull("metaData4")) {
								values.put("metadata4", o.getString("metaData4"));
							}
							if (!o.isNull("metaData5")) {
								values.put("metadata5", o.getString("metaData5"));
							}
							if (!o.isNull("metaData6")) {
								values.put("metadata6", o.getString("metaData6"));
							}
							if (!o.isNull("metaData7")) {
								values.put("metadata7", o.getString("metaData7"));
							}
							if (!o.isNull("metaData8")) {
								values.put("metadata8", o.getString("metaData8"));
							}
							if (!o.isNull("metaData9")) {
								values.put("metadata9", o.getString("metaData9"));
							}
							if (!o.isNull("metaData10")) {
								values.put("metadata10", o.getString("metaData10"));
							}
							list.add(values);
						}
						
						if (size == 0) {
							currentVer = serverVer + 1L;
						} else {
							int lastIdx = size - 1;
							JSONObject lastObj = array.getJSONObject(lastIdx);
							long latestVer = lastObj.getLong("vSyncVersion");
							// A page ending below Current-SyncVer leads to the next page from its
							// last version plus one.
							if (latestVer != serverVer) {
								currentVer = latestVer + 1L;
								continue;
							}
							currentVer = serverVer + 1L;
						}
					} else {
						// A 401 clears the caches and returns cursor 0 with no rows, so the next
						// sync starts from the beginning. Other statuses return the rows and
						// cursor of the pages already read.
						if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
							JsbvClient.clearManageCache(this);
							JsbvClient.clearJs3Cache(this);
							currentVer = 0L;
							list.clear();
						}
					}
				} else {
					throw new IOException("JsbvServerApp status is revoked.");
				}
				// Reached after the final page or an error status. The continue above skips it
				// between pages.
				break;
			}
		}
		
		return new android.util.Pair<Long, List<ContentValues>>(currentVer, list);
	}
	
	/**
	 * Returns the charge account id as a decimal string, or null when it is absent or the account
	 * cannot be read.
	 */
	private String getChargeAccountId() {
		String chargeAccountId = null;
		try {
			JSONObject account = JsbvClient.getAccountJson(this);
			Long id = JsonFields.getLongOrNull(account, "chargeAccountId");
			if (id == null) {
				return null;
			}
			chargeAccountId = String.valueOf(id);
		} catch (Exception e) {
			return null;
		}
		return chargeAccountId;
	}
	
	/**
	 * Managed-store counterpart of fetchFileList for one service id, with the same paging and
	 * status handling.
	 */
	private android.util.Pair<Long, List<ContentValues>> fetchFileListByService(long currentVer,
			long exServiceId) throws JSONException, IOException {
		HttpClient client = JsbvClient.createHttpClient();
		
		List<ContentValues> list = new ArrayList<ContentValues>();
		while (true) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("exServiceId", String.valueOf(exServiceId)));
			params.add(new BasicNameValuePair("fromVer", String.valueOf(currentVer)));
			
			HttpGet get = JsbvClient.buildGetRequest("https://api.photo-sync.example/api/view/fileDataList", params);
			if (ServerChecker.getInstance().isJsbvReachable(getApplicationContext())) {
				HttpResponse r = client.execute(get);
				int status = r.getStatusLine().getStatusCode();
				if (status == HttpURLConnection.HTTP_OK) {
					long serverVer = Integer.parseInt(r.getFirstHeader("Current-SyncVer").getValue());
					
					String result = readStream(r.getEntity().getContent());
					JSONArray array = new JSONArray(result);
					int size = array.length();
					for (int i = 0; i < size; i++) {
						JSONObject o = array.getJSONObject(i);
						ContentValues c = new ContentValues();
						c.put("server_id", o.getLong("id"));
						c.put("mid", o.getLong("mId"));
						c.put("ex_service_id", o.getLong("exServiceId"));
						c.put("service_type", o.getString("serviceType"));
						// local_path may be null here, while cloud_path is required.
						c.put("local_path", JsonFields.getStringOrNull(o, "localPath"));
						c.put("cloud_path", o.getString("cloudPath"));
						c.put("file_type", o.getInt("fileType"));
						c.put("file_name", o.getString("fileName"));
						c.put("production_date", o.getLong("productionDate"));
						c.put("file_size", o.getLong("fileSize"));
						c.put("device_id", o.getString("deviceId"));
						c.put("device_name", o.getString("deviceName"));
						c.put("v_sync_version", o.getLong("vSyncVersion"));
						c.put("delete_flag", o.getInt("deleteFlag"));
						if (!o.isNull("metaData1")) {
							c.put("metadata1", o.getString("metaData1"));
						}
						if (!o.isNull("metaData2")) {
							c.put("metadata2", o.getString("metaData2"));
						}
						if (!o.isNull("metaData3")) {
							c.put("metadata3", o.getString("metaData3"));
						}
						if (!o.isNull("metaData4")) {
							c.put("metadata4", o.getString("metaData4"));
						}
						if (!o.isNull("metaData5")) {
							c.put("metadata5", o.getString("metaData5"));
						}
						if (!o.isNull("metaData6")) {
							c.put("metadata6", o.getString("metaData6"));
						}
						if (!o.isNull("metaData7")) {
							c.put("metadata7", o.getString("metaData7"));
						}
						if (!o.isNull("metaData8")) {
							c.put("metadata8", o.getString("metaData8"));
						}
						if (!o.isNull("metaData9")) {
							c.put("metadata9", o.getString("metaData9"));
						}
						if (!o.isNull("metaData10")) {
							c.put("metadata10", o.getString("metaData10"));
						}
						list.add(c);
					}
					
					if (size == 0) {
						currentVer = serverVer + 1L;
					} else {
						int lastIdx = size - 1;
						JSONObject lastObj = array.getJSONObject(lastIdx);
						long latestVer = lastObj.getLong("vSyncVersion");
						if (latestVer != serverVer) {
							currentVer = latestVer + 1L;
							continue;
						}
						currentVer = serverVer + 1L;
					}
				} else {
					if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
						JsbvClient.clearManageCache(this);
						JsbvClient.clearJs3Cache(this);
						currentVer = 0L;
						list.clear();
					}
				}
			} else {
				throw new IOException("JsbvServerApp status is revoked.");
			}
			break;
		}
		return new android.util.Pair<Long, List<ContentValues>>(currentVer, list);
	}
	
	/**
	 * Returns the ids from exServiceIdList. An absent list, a missing account or any parse error
	 * gives an empty array, so loops over it simply do nothing.
	 */
	private long[] getExServiceIds() {
		long[] result = new long[0];
		try {
			JSONObject account = JsbvClient.getAccountJson(this);
			if (!account.isNull("exServiceIdList")) {
				JSONArray array = account.getJSONArray("exServiceIdList");
				result = new long[array.length()];
				for (int i = 0, len = result.length; i < len; i++) {
					JSONObject o = array.getJSONObject(i);
					result[i] = o.getLong("id");
				}
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
			result = new long[0];
		}
		return result;
	}
	
	/**
	 * サービスアカウント等の削除ログを同期し、該当するメディアを削除する.
	 * @return 削除ログが1件以上ある場合は 2、それ以外は 3
	 */
	private int syncDeletedAccounts() {

		// A single request with no paging. Every delete log since the cursor is applied, then the
		// cursor moves to one past Current-SyncVer.
		SharedPreferences prefs = AppUtils.getDefaultPrefs(JSBVSynchronizeService.this);
		final long currentVer = prefs.getLong("pref.key.deletedaccountlogver", 0L);
		
		ContentResolver cr = getContentResolver();
		HttpClient client = JsbvClient.createHttpClient();
		try {
			JSONObject user = JsbvClient.getAccountJson(JSBVSynchronizeService.this);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fromVer", String.valueOf(currentVer)));
			params.add(new BasicNameValuePair("jsbvAccountId", String.valueOf(user.getLong("id"))));
			HttpGet get = JsbvClient.buildGetRequest("https://api.photo-sync.example/api/view/deleteLogList", params);
			if (ServerChecker.getInstance().isJsbvReachable(getApplicationContext())) {
				HttpResponse response = client.execute(get);
				int status = response.getStatusLine().getStatusCode();
				if (status == HttpURLConnection.HTTP_OK) {
					long updateVer = Long.valueOf(response.getFirstHeader(
							"Current-SyncVer").getValue());

					String result = readStream(response.getEntity().getContent());
					JSONArray array = new JSONArray(result);
					int len = array.length();
					
					for (int i = 0; i < len; i++) {
						JSONObject delLog = array.getJSONObject(i);
						// Each log is matched in this order: a whole service's media, a whole
						// charge account's media, one managed file, one JS3 file.
						if (!delLog.isNull("exServiceId")) {
							cr.delete(JSBVRecognitionProvider.mediasManageUri,
								"ex_service_id=?", new String[] { String.valueOf(delLog.getLong("exServiceId")) });
						} else if (!delLog.isNull("chargeAccountId")) {
							cr.delete(JSBVRecognitionProvider.mediasJs3Uri,
								"charge_account_id=?", new String[] { String.valueOf(delLog.getLong("chargeAccountId")) });
						} else if (!delLog.isNull("fileManageId")) {
							cr.delete(JSBVRecognitionProvider.mediasManageUri,
									"server_id=?", new String[]{ Long.toString(delLog.getLong("fileManageId")) });
						} else if (!delLog.isNull("fileJs3Id")) {
							cr.delete(JSBVRecognitionProvider.mediasJs3Uri,
								"server_id=?", new String[] { Long.toString(delLog.getLong("fileJs3Id")) });
						} else {
							// A log with none of the four ids stops the loop before the cursor is
							// saved, so the same logs come back next time.
							throw new IllegalStateException(
								"exServiceId is null AND chargeAccountId is null");
						}
					}

					prefs.edit().putLong("pref.key.deletedaccountlogver", updateVer + 1L).apply();
					
					// An empty successful response still saves the cursor and returns 3.
					if (len > 0) {
						return 2;
					}
				} else {
					if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
						JsbvClient.clearManageCache(this);
						JsbvClient.clearJs3Cache(this);
					}
				}
			} else {
				throw new IOException("JsbvServerApp status is revoked.");
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		
		return 3;
	}

	/**
	 * 画像解析結果の削除ログを同期する.
	 * @return 削除ログが1件以上ある場合は 2、それ以外は 3
	 */
	private int syncDeletedResults() {
		// The cursor starts at the stored value and rises to the highest log version seen.
		SharedPreferences prefs = AppUtils.getDefaultPrefs(JSBVSynchronizeService.this);
		final long cv = prefs.getLong("pref.key.deletedresultlogver", 0L);
		long updateVer = cv;
		int count = 0;
		
		ContentResolver cr = getContentResolver();
		HttpClient client = JsbvClient.createHttpClient();
		try {
			JSONObject user = JsbvClient.getAccountJson(JSBVSynchronizeService.this);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("jsbvAccountId", String.valueOf(user.getLong("id"))));
			params.add(new BasicNameValuePair("fromVer", String.valueOf(cv)));
			HttpGet get = JsbvClient.buildGetRequest("https://api.photo-sync.example/api/view/resultDeleteLogList", params);
			if (ServerChecker.getInstance().isJsbvReachable(getApplicationContext())) {
				HttpResponse response = client.execute(get);
				int status = response.getStatusLine().getStatusCode();
				if (status == HttpURLConnection.HTTP_OK) {
					String result = readStream(response.getEntity().getContent());
					JSONArray array = new JSONArray(result);
					int len = array.length();
					
					for (int i = 0; i < len; i++) {
						JSONObject delLog = array.getJSONObject(i);
						if (!delLog.isNull("fileManageId")) {
							String id = delLog.getString("fileManageId");
							String tagTypeRaw = delLog.getString("tagType");
							// Tag type 6 entries remove user home links instead of result rows.
							if (!TextUtils.equals(tagTypeRaw, "6")) {
								// The result delete URI takes the file id and tag type as
								// selection arguments, with no selection string.
								cr.delete(JSBVRecognitionProvider.resultDeleteManageUri, null,
									new String[]{id, tagTypeRaw});
							} else {
								cr.delete(JSBVRecognitionProvider.userHomeManageUri, "file_manage_id=?",
									new String[]{id});
							}
						} else if (!delLog.isNull("fileJs3Id")) {
							String id = delLog.getString("fileJs3Id");
							String tagTypeRaw = delLog.getString("tagType");
							if (!TextUtils.equals(tagTypeRaw, "6")) {
								cr.delete(JSBVRecognitionProvider.resultDeleteJs3Uri, null,
									new String[]{id, tagTypeRaw});
							} else {
								cr.delete(JSBVRecognitionProvider.userHomeJs3Uri, "file_js3_id=?",
									new String[]{id});
							}
						} else {
							// Without a file id, results of that tag type are removed from both
							// stores, with a null id argument.
							String tagTypeRaw = delLog.getString("tagType");
							cr.delete(JSBVRecognitionProvider.resultDeleteManageUri, null, new String[] { null, tagTypeRaw });
							cr.delete(JSBVRecognitionProvider.resultDeleteJs3Uri, null, new String[] { null, tagTypeRaw });
						}
						// For example, cursor 10 and logs at versions 12 and 15 give 15, stored as
						// 16 below.
						updateVer = Math.max(updateVer, delLog.getLong("vSyncVersion"));
					}
					
					// count is set only after every log was applied. A failure midway therefore
					// returns 3 even though earlier logs were applied.
					count = len;
					// 取得データが0件(ログ上は差分があっても結果はない場合)を考慮してバージョンの更新の有無を判断している
					updateVer = len > 0 ? updateVer + 1L : updateVer;
				} else {
					if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
						JsbvClient.clearManageCache(this);
						JsbvClient.clearJs3Cache(this);
					}
					// Non-200 returns before the cursor is saved.
					return 3;
				}
			} else {
				throw new IOException("JsbvServerApp status is revoked.");
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		
		// 途中で失敗した場合も、そこまでに処理したバージョンを保存する
		prefs.edit().putLong("pref.key.deletedresultlogver", updateVer).apply();
		
		if (count > 0) {
			return 2;
		}
		return 3;
	}

	/**
	 * Applies user location and user tag deletion logs. An entry with a user item id removes that
	 * user media tag. An entry without one removes the media's links to the cached cluster of the
	 * same name and to that cluster's related ids. Each cursor moves to one past the server
	 * version after its list is processed.
	 */
	private void applyDeletionLogs(final ServerAppInfo appInfo) {
		SharedPreferences prefs = AppUtils.getDefaultPrefs(this);
		ContentResolver cr = getContentResolver();
		
		UserClusterDao dao = new UserClusterDao(this);
		
		try {
			// Cached clusters are loaded once for name matching. Location clusters are loaded for
			// the configured country, defaulting to jp.
			List<Cluster> locations = JsbvClient.listCachedClusters(this, getSharedPreferences("general_setting", 0).getString("country_setting", "jp"));
			List<Cluster> tags = JsbvClient.listCachedTagClusters(this);
			
			final long userLocationDeleteLogVer = prefs.getLong("pref.key.userlocationdeletelogver", 0L);
			Pair<Long, List<DeletedItem>> pair = TagApi.getDeletedUserLocations(getApplicationContext(), appInfo.id, userLocationDeleteLogVer);
			for (DeletedItem deletedItem : pair.second) {
				// A fileManageId selects the managed store (1). Otherwise the JS3 file id is used
				// (2).
				int storageType = deletedItem.fileManageId != null ? 1 : 2;
				long fileId = deletedItem.fileManageId != null ? deletedItem.fileManageId : deletedItem.fileJs3Id;
				if (deletedItem.userItemId > 0L) {
					dao.deleteMediaTag(storageType, 1, fileId, deletedItem.userItemId);
				} else {
					Cluster cluster = null;
					for (Cluster c : locations) {
						if (TextUtils.equals(deletedItem.itemName, c.getClusterName())) {
							cluster = c;
							break;
						}
					}
					// When no cached cluster has that name, nothing is removed for this entry.
					if (cluster != null) {
						List<Long> tagIds = new ArrayList<Long>();
						tagIds.add(cluster.serverId);
						tagIds.addAll(cluster.relatedIds);
						for (Long tagId : tagIds) {
							if (storageType == 1) {
								cr.delete(JSBVRecognitionProvider.mediaTagsManageUri, "media_id=? AND tag_id=?",
										new String[] { deletedItem.fileManageId.toString(), tagId.toString() });
							} else {
								cr.delete(JSBVRecognitionProvider.mediaTagsJs3Uri, "media_id=? AND tag_id=?",
										new String[] { deletedItem.fileJs3Id.toString(), tagId.toString() });
							}
						}
					}
				}
			}
			prefs.edit().putLong("pref.key.userlocationdeletelogver", pair.first + 1L).commit();

			final long userTagDeleteLogVer = prefs.getLong("pref.key.usertagdeletelogver", 0L);
			Pair<Long, List<DeletedItem>> pair2 = TagApi.getDeletedUserTags(getApplicationContext(), appInfo.id, userTagDeleteLogVer);
			for (DeletedItem deletedItem : pair2.second) {
				int storageType = deletedItem.fileManageId != null ? 1 : 2;
				long fileId = deletedItem.fileManageId != null ? deletedItem.fileManageId : deletedItem.fileJs3Id;
				if (deletedItem.userItemId > 0L) {
					dao.deleteMediaTag(storageType, 2, fileId, deletedItem.userItemId);
				} else {
					Cluster cluster = null;
					for (Cluster c : tags) {
						if (TextUtils.equals(deletedItem.itemName, c.getClusterName())) {
							cluster = c;
							break;
						}
					}
					if (cluster != null) {
						List<Long> tagIds = new ArrayList<Long>();
						tagIds.add(cluster.serverId);
						tagIds.addAll(cluster.relatedIds);
						for (Long tagId : tagIds) {
							if (storageType == 1) {
								cr.delete(JSBVRecognitionProvider.mediaTagsManageUri, "media_id=? AND tag_id=?",
										new String[] { deletedItem.fileManageId.toString(), tagId.toString() });
							} else {
								cr.delete(JSBVRecognitionProvider.mediaTagsJs3Uri, "media_id=? AND tag_id=?",
										new String[] { deletedItem.fileJs3Id.toString(), tagId.toString() });
							}
						}
					}
				}
			}
			prefs.edit().putLong("pref.key.usertagdeletelogver", pair2.first + 1L).commit();
		} catch (IOException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (JSONException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Broadcasts the update, then posts notification id 1, which replaces any earlier update
	 * notification. syncType picks the text: 1 general, 2 location, 3 tag, 4 people. A createdAt
	 * above 0 together with a name adds the date and that name.
	 */
	private void showUpdateNotification(int syncType, Cluster cluster, Long createdAt) {
		Intent updateIntent = new Intent("broadcast_action_update");
		updateIntent.putExtra("notification_extra_from_notification", true);
		updateIntent.putExtra("extra_sync_type", syncType);
		sendBroadcast(updateIntent);
		
		Intent showIntent = new Intent(updateIntent);
		showIntent.setClassName(this, "com.priravel.browser.MainActivity");
		showIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Checked before the next call creates the PendingIntent, so it shows whether an earlier
		// update intent still exists. In that case the summary says the update comes with others.
		boolean alreadyExists = PendingIntent.getActivity(this, 1, showIntent,
				PendingIntent.FLAG_NO_CREATE) != null;
		PendingIntent pi = PendingIntent.getActivity(this, 1, showIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		SimpleDateFormat dateFormat = new SimpleDateFormat(getString(StringRes.notification_ticker_date_format));
		String title = getString(StringRes.app_name);
		String bigText = null;
		switch (syncType) {
		case 1:
			bigText = getString(StringRes.notification_updated_all_ticker);
			break;
		case 2:
			String locationName = cluster.getClusterName();
			// createdAt 0, meaning no media date was found, or a missing name gives the general
			// text.
			if (createdAt <= 0L || locationName == null) {
				bigText = getString(StringRes.notification_updated_all_ticker);
			} else {
				bigText = getString(StringRes.notification_updated_tag_ticker,
					dateFormat.format(new Date(createdAt)), locationName);
			}
			break;
		case 3:
			String clusterName = cluster.getClusterName();
			// A tag without a cluster name falls back to its tagResult.
			if (clusterName == null) {
				clusterName = cluster.tagResult;
			}
			if (createdAt <= 0L || clusterName == null) {
				bigText = getString(StringRes.notification_updated_all_ticker);
			} else {
				bigText = getString(StringRes.notification_updated_tag_ticker,
					dateFormat.format(new Date(createdAt)), clusterName);
			}
			break;
		case 4:
			bigText = getString(StringRes.notification_updated_people_ticker);
			break;
		}
		// An unknown syncType posts nothing, although the broadcast has already been sent.
		if (bigText == null) {
			return;
		}
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_id_default")
				.setSmallIcon(DrawableResources.ic_stat_jsbv_icon)
				.setContentTitle(title)
				.setContentText(bigText)
				.setTicker(bigText)
				.setContentIntent(pi)
				.setAutoCancel(true);

		final NotificationManagerCompat nm = NotificationManagerCompat.from(this);
		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle(builder);
		style.setBigContentTitle(getString(StringRes.app_name));
		style.bigText(bigText);
		if (alreadyExists) {
			style.setSummaryText(getString(StringRes.notification_updated_with_others));
		} else {
			style.setSummaryText(bigText);
		}
		nm.notify(1, style.build());
	}

	/**
	 * Reads the whole body with the platform default charset and joins lines without separators,
	 * which JSON parsing tolerates. Returns null rather than an empty string for an empty body.
	 */
	private String readStream(InputStream stream) throws IOException {
		BufferedReader br = new BufferedReader(
				new InputStreamReader(stream));
		StringBuilder b = new StringBuilder();
		String line;
		try {
			while ((line = br.readLine()) != null) {
				b.append(line);
			}
		} finally {
			br.close();
		}
		return b.length() == 0 ? null : b.toString();
	}

	/**
	 * Upserts every loaded album by server id into the local album tables. A null list does
	 * nothing.
	 */
	private void updatePhotoAlbums() {
		SQLiteDatabase db = JsbvSchemaHelper.getInstance(this).getWritableDatabase();
		PhotoAlbumRepository repository = new PhotoAlbumRepository(getApplicationContext());
		List<PhotoAlbumDto> albums = repository.loadPhotoAlbums();
		if (albums != null) {
			for (PhotoAlbumDto album : albums) {
				if (PhotoAlbumDao.existsByServerId(db, album.id)) {
					PhotoAlbumWriter.updateAlbum(db, album.id, album, album.vSyncVersion);
				} else {
					PhotoAlbumWriter.saveAlbum(db, album.id, album, album.vSyncVersion);
				}
			}
		}
	}

	/**
	 * Posts notification id 2, separate from the update notifications, with a view intent for this
	 * package's store page.
	 */
	private void showUpdateNotice() {
		Intent intent = new Intent();
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_id_default")
				.setSmallIcon(DrawableResources.ic_stat_jsbv_icon)
				.setContentTitle(getString(StringRes.app_name))
				.setContentText(getString(StringRes.notification_update_notice))
				.setTicker(getString(StringRes.notification_update_notice))
				.setContentIntent(pi)
				.setAutoCancel(true);
		NotificationManagerCompat.from(this).notify(2, builder.build());
	}
}
