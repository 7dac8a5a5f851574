/*
 * Static client that joins the server APIs to the local recognition content provider and SQLite
 * tables to build the lists a viewer shows. Server calls use Apache HttpClient requests from
 * buildGetRequest or buildPostRequest. Each call first resolves device ids through
 * resolveDeviceIds or reads the account JSON, checks ServerChecker reachability, and on most
 * endpoints clears both the manage and js3 caches when the server answers 401. Local lists merge
 * several cursors, one per storage side (manage, js3), user-defined tags and, in some cases, the
 * device MediaStore, into clusters, months or media sorted newest first. Cluster lists from
 * buildClusters can be saved into cache tables by refreshCache and read back by
 * queryCachedClusters. The only shared state is the cachedAccount field, plus SharedPreferences
 * and PreferenceAccessor keys that several methods read and write.
 */
package jp.co.milarix.jsbv.client;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.annimon.stream.Stream;
import com.annimon.stream.function.Consumer;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import jp.co.milarix.jsbv.R;
import jp.co.milarix.jsbv.client.request.JsonHolder;
import jp.co.milarix.jsbv.client.request.StringPair;
import jp.co.milarix.jsbv.client.response.IdResponse;
import jp.co.milarix.jsbv.client.response.JsonResponse;
import jp.co.milarix.jsbv.cloud.DeviceInfoProvider;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.database2.MediaQuery;
import jp.co.milarix.jsbv.database2.PeopleDao;
import jp.co.milarix.jsbv.database2.UserClusterDao;
import jp.co.milarix.jsbv.geo.provider.PreferenceAccessor;
import jp.co.milarix.jsbv.helper.AppUtils;
import jp.co.milarix.jsbv.helper.ClusterColorComparator;
import jp.co.milarix.jsbv.helper.MediaDescendingComparator;
import jp.co.milarix.jsbv.helper.PickupClusterComparator;
import jp.co.milarix.jsbv.helper.PlaceClusterComparator;
import jp.co.milarix.jsbv.helper.ServerChecker;
import jp.co.milarix.jsbv.search.ClusterSearch;
import jp.co.milarix.jsbv.service.json.JsonFields;
import jp.co.milarix.jsbv.provider.JSBVRecognitionProvider;
import jp.co.milarix.util.LocaleUtils;
import jp.co.milarix.util.StringUtils;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers use the class directly and no instance state exists besides
 * the static account cache.
 */
public class JsbvClient {

	/**
	 * Last parsed account settings, written only by refreshAccount and getAccount. Nothing in this
	 * class sets it back to null, so once filled, getAccount keeps returning it until
	 * refreshAccount replaces it.
	 */
	private static ServerAppInfo cachedAccount;
	
	/**
	 * 設定情報を更新する。
	 * 
	 * @param ctx {@link Context}
	 * 
	 * @return 設定情報。取得失敗の場合は<code>null</code>
	 */
	public static ServerAppInfo refreshAccount(Context ctx) {
		// Always asks the server, unlike getAccount. When the fetch fails, this returns null
		// before the assignment below, so the previously cached value survives.
		JSONObject accountJson = getAccountJson(ctx);
		if(accountJson == null) {
			return null;
		}
		// parseAccount returns null when a field is missing or malformed, and that null is cached
		// as well, so the next getAccount call goes back to the server.
		ServerAppInfo appInfo = parseAccount(ctx, accountJson);
		cachedAccount = appInfo;
		return appInfo;
	}
	
	/**
	 * キャッシュから設定情報を取得する。
	 * なければサーバーから取得する。
	 * 
	 * @param ctx {@link Context}
	 * 
	 * @return 設定情報。取得失敗の場合は<code>null</code>
	 */
	public static ServerAppInfo getAccount(Context ctx) {
		// A cache hit makes no network call. The check and the assignment are not synchronized, so
		// two threads that find the cache empty can both fetch and the later result wins.
		if(cachedAccount != null) {
			return cachedAccount;
		}
		JSONObject accountJson = getAccountJson(ctx);
		if(accountJson == null) {
			return null;
		}
		ServerAppInfo appInfo = parseAccount(ctx, accountJson);
		cachedAccount = appInfo;
		return appInfo;
	}

	/**
	 * Reads id, locale and the two setting flags. setGeo and setReco are ints where only 1 means
	 * enabled, so 0, 2 or any other value gives false. A missing key or a wrong type throws inside
	 * the try and the method returns null.
	 */
	public static ServerAppInfo parseAccount(Context ctx, JSONObject accountJson){
		try {
			ServerAppInfo appInfo = new ServerAppInfo();
			appInfo.id = accountJson.getLong("id");
			appInfo.locale = accountJson.getString("locale");
			appInfo.geoEnabled = accountJson.getInt("setGeo") == 1;
			appInfo.recognitionEnabled = accountJson.getInt("setReco") == 1;
			
			// Mirrors the server flags into the provider preferences every time an account is
			// parsed, so other components read the same values. A failed write is only logged and
			// does not change the returned object.
			if(!PreferenceAccessor.setBoolean(ctx.getContentResolver(), "positioningEnabled", appInfo.geoEnabled)) {
				Log.d("JSBVClient", "Failed to write geo preference.");
			}
			if(!PreferenceAccessor.setBoolean(ctx.getContentResolver(), "pickupEnabled", appInfo.recognitionEnabled)) {
				Log.d("JSBVClient", "Failed to write acceptImageRecognize preference.");
			}
			
			return appInfo;
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	/***
	 * 設定更新API呼び出し
	 * @param eneableGeo ジオタグ設定値
	 * @param eneableReco 画像認識設定値
	 */
	public static boolean updateAccountSettings(Context ctx, boolean eneableGeo, boolean eneableReco){
		// Sends changed geo and recognition flags to the server, then deletes local data for a
		// feature whose flag changed. Returns true only on HTTP 200 with the local cleanup
		// finished; any exception, including a null account or a failed batch, is caught and
		// yields false.
		try {
			JSONObject accountJson = getAccountJson(ctx);
			// Fetched before the update is posted, so appInfo holds the server's previous flags,
			// which the checks below compare against the new values.
			ServerAppInfo appInfo = refreshAccount(ctx);

			// Booleans are encoded as 1 and 0, matching the rule parseAccount uses when it reads
			// these fields back.
			accountJson.put("setGeo", eneableGeo?1:0);
			accountJson.put("setReco", eneableReco?1:0);
			ArrayList<NameValuePair> postBody = new ArrayList<NameValuePair>();
			// The whole modified account object travels as one accountInfo parameter.
			// buildPostRequest puts parameters into the query string, so it ends up URL-encoded in
			// the request URI.
			postBody.add(new BasicNameValuePair("accountInfo", accountJson.toString()));
			HttpClient client = createHttpClient();
			HttpPost post = buildPostRequest("https://www.task-server.example/api/account/accountUpdate", postBody);
			// The reachability check runs after the request is built but before it is sent; a
			// revoked status raises IOException, which the outer catch turns into false.
			if(!ServerChecker.getInstance().isJsbvTaskReachable(ctx)) {
				throw new IOException("JsbvServerTask status is revoked.");
			}
			HttpResponse res = client.execute(post);
			int statusCode = res.getStatusLine().getStatusCode();
			if(statusCode == 200) {
				
				//ジオタグの設定値に変更があった場合
				if (!appInfo.geoEnabled == eneableGeo) {
					ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

					// Place clusters are listed with Locale.JAPAN.toString(), which
					// listRemoteClusters lowercases. Mode 1 rows are deleted from PLACE_MANAGE and
					// mode 2 rows from PLACE_JS3 by server_id. The user-home pseudo cluster has
					// mode 4 and falls to default, so it is skipped.
					for (Cluster cluster : listRemoteClusters(ctx, Locale.JAPAN.toString())) {
						switch(cluster.mode){
						case 1:
							operations.add(ContentProviderOperation.newDelete(JSBVRecognitionProvider.PLACE_MANAGE).withSelection("server_id=?", new String[]{String.valueOf(cluster.serverId)}).build());
							break;
						case 2:
							operations.add(ContentProviderOperation.newDelete(JSBVRecognitionProvider.PLACE_JS3).withSelection("server_id=?", new String[]{String.valueOf(cluster.serverId)}).build());
							break;
						default:
							break;
						}
					}

					ContentResolver c = ctx.getContentResolver();
					// All deletes go in one batch against the recognition provider authority,
					// which must match the authority the JSBVRecognitionProvider URIs use. An
					// exception here is caught by the outer handler and makes the method return
					// false even though the server already accepted the update.
					c.applyBatch("jp.co.milarix.jsbv.recognition.provider", operations);

				}
				
				//画像認識の設定値に変更があった場合
				if (!appInfo.recognitionEnabled == eneableReco) {
					ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

					// Tag clusters include the favorites pseudo cluster with mode 3, which falls
					// to default and is not deleted.
					for (Cluster cluster : listTagClusters(ctx)) {
						switch(cluster.mode){
						case 1:
							operations.add(ContentProviderOperation.newDelete(JSBVRecognitionProvider.TAG_MANAGE).withSelection("server_id=?", new String[]{String.valueOf(cluster.serverId)}).build());
							break;
						case 2:
							operations.add(ContentProviderOperation.newDelete(JSBVRecognitionProvider.TAG_JS3).withSelection("server_id=?", new String[]{String.valueOf(cluster.serverId)}).build());
							break;
						default:
							break;
						}
					}
					
					ContentResolver c = ctx.getContentResolver();
					c.applyBatch("jp.co.milarix.jsbv.recognition.provider", operations);
					
					// Turning recognition either way also wipes all face groups, through a
					// writable database handle, after the tag rows are gone.
					SQLiteDatabase db = JsbvSchemaHelper.getInstance(ctx).getWritableDatabase();
					FaceGroupRepository.deleteAll(db);
				}
			
				//ピープルの情報を削除
				if (!appInfo.recognitionEnabled == eneableReco) {
					PeopleDao.clearPeopleTables(ctx);
				}
				return true;
			}
			// Only 200 returns true; 401 additionally drops both storage caches, and every other
			// status just returns false without touching local data.
			if(statusCode == 401) {
				clearManageCache(ctx);
				clearJs3Cache(ctx);
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Posts a caller-built account JSON to the same update endpoint without any local cleanup. The
	 * caller gets the bare status code in IdResponse, and network failures or a revoked
	 * reachability status surface as IOException.
	 */
	public static IdResponse uploadAccountInfo(final Context ctx, JsonHolder jsonHolder) throws IOException {
		if(!ServerChecker.getInstance().isJsbvTaskReachable(ctx)) {
			throw new IOException("JsbvServerTask status is revoked.");
		}
		ArrayList<NameValuePair> parameters = new ArrayList<>();
		parameters.add(new BasicNameValuePair("accountInfo", jsonHolder.json.toString()));
		// Using a ResponseHandler lets HttpClient consume the response and release the connection
		// itself; the handler only reads the status and never the body.
		return createHttpClient().execute(
				buildPostRequest("https://www.task-server.example/api/account/accountUpdate", parameters),
				new ResponseHandler<IdResponse>() {
					@Override
					public IdResponse handleResponse(HttpResponse response)
							throws ClientProtocolException, IOException {
						int statusCode = response.getStatusLine().getStatusCode();
						if(statusCode == 401) {
							clearManageCache(ctx);
							clearJs3Cache(ctx);
						}
						return new IdResponse(statusCode);
					}
				}
		);
	}

	/**
	 * Asks the server for an auth URL for recognition. The result starts as enabled false with a
	 * null authUrl and stays that way on every failure path, so callers can inspect it without
	 * null checks.
	 */
	public static AuthPrefsResult fetchAuthPrefs(Activity activity) {

		AuthPrefsResult result = new AuthPrefsResult();
		try {
			// A null account makes getInt throw, which the catch turns into the default result,
			// the same as setReco being 0.
			JSONObject accountJson = getAccountJson(activity);
			if(accountJson.getInt("setReco") == 0) {
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}

		NameValuePair deviceParam;
		try {
			// resolveDeviceIds also writes preferences and may clear caches, so calling this has
			// side effects even when the method later returns early. A js3 id, when present, is
			// always preferred over the manage id.
			DeviceIds deviceIds = resolveDeviceIds(activity);
			if(deviceIds.hasJs3DeviceId()) {
				deviceParam = new BasicNameValuePair("jDeviceId", deviceIds.js3DeviceId);
			}else{
				deviceParam = new BasicNameValuePair("mDeviceId", deviceIds.manageDeviceId);
			}
		} catch (DeviceInfoProvider.ProviderException e) {
			return result;
		}

		ArrayList<NameValuePair> paramList = new ArrayList<NameValuePair>();
		paramList.add(deviceParam);

		HttpClient client = createHttpClient();
		HttpGet get = buildGetRequest(
				"https://www.task-server.example/api/certify/authPrefs",
				paramList);

		try {
			if(!ServerChecker.getInstance().isJsbvTaskReachable(
					activity.getApplicationContext())) {
				throw new IOException("JsbvServerTask status is revoked.");
			}
			HttpResponse response = client.execute(get);
			int statusCode = response.getStatusLine().getStatusCode();
			// Status handling: 200 parses authUrl and enables; 403 enables without a URL; 401
			// clears both caches and stays disabled; any other code stays disabled.
			if(statusCode != 200) {
				if(statusCode == 401) {
					clearManageCache(activity);
					clearJs3Cache(activity);
					return result;
				}else if(statusCode != 403) {
					return result;
				}
				result.enabled = true;
				return result;
			}

			String responseBody = EntityUtils.toString(response.getEntity());
			JSONObject responseJson = new JSONObject(responseBody);
			result.authUrl = responseJson.getString("authUrl");
			result.enabled = true;
			return result;
		}catch(Exception e) {
			return result;
		}
	}

	/**
	 * URIを解析し、リダイレクト先のURI、Cookieを取得する。
	 * 
	 * @param ctx {@link Context}
	 * 
	 * @param authUri リダイレクト前のURI
	 * 
	 * @return {@link Pair} 第一要素がURI、第二要素がCookieのList。
	 */
	@Nullable
	public static Pair<String, List<String>> resolveRedirect(final Context ctx, String authUri) {
		if(authUri == null) {
			return null;
		}
		
		HttpClient client = createHttpClient();
		// Automatic redirects are turned off so the 302 response itself reaches the handler;
		// otherwise HttpClient would follow it and the Location and cookie headers would be lost.
		HttpClientParams.setRedirecting(client.getParams(), false);
		
		Uri authUriObj = Uri.parse(authUri);
		
		List<NameValuePair> nvpList = new ArrayList<>();
		// getQueryParameterNames gives each name once and getQueryParameter returns the first
		// value, so a repeated query name keeps only its first value.
		for(String name : authUriObj.getQueryParameterNames()) {
			nvpList.add(new BasicNameValuePair(name, authUriObj.getQueryParameter(name)));
		}
		
		// The query is stripped and then rebuilt by buildPostRequest, which also appends a slash.
		// Example: base?a=1&b=2 becomes base/?a=1&b=2, with values re-encoded by URLEncodedUtils.
		HttpPost post = buildPostRequest(authUriObj.buildUpon().clearQuery().build().toString(), nvpList);
		
		try {
			if(!ServerChecker.getInstance().isJsbvTaskReachable(ctx)) {
				throw new IOException("JsbvServerTask status is revoked.");
			}
			return client.execute(post, new ResponseHandler<Pair<String, List<String>>>() {
				@Override
				public Pair<String, List<String>> handleResponse(HttpResponse response)
						throws ClientProtocolException, IOException {
					int statusCode = response.getStatusLine().getStatusCode();
					// Only 302 counts as a redirect; 301, 303, 307 and every other code return
					// null.
					if(statusCode == 302) {
						Header redirectToHeader = response.getFirstHeader("Location");
						// A 302 with no Location header or an empty value is treated the same as a
						// non-redirect.
						if(redirectToHeader == null || TextUtils.isEmpty(redirectToHeader.getValue())) {
							return null;
						}
						List<String> cookies = new ArrayList<String>();

						// Cookie strings are collected in header order, all Set-Cookie values
						// first and then all Set-Cookie2 values, as raw header values without
						// parsing.
						Header[] cookies1 = response.getHeaders("Set-Cookie");
						if(cookies1 != null) {
							for(Header header : cookies1) {
								cookies.add(header.getValue());
							}
						}

						Header[] cookies2 = response.getHeaders("Set-Cookie2");
						if(cookies2 != null) {
							for(Header header : cookies2) {
								cookies.add(header.getValue());
							}
						}
						
						return new Pair<String, List<String>>(
								redirectToHeader.getValue(), cookies);
					}
					return null;
				}
			});
		}catch(Exception e) {
			return null;
		}
	}

	/**
	 * Googleカレンダーアカウントを削除する。
	 * 
	 * @param ctx {@link Context}
	 * @return 成功時<code>true</code>
	 */
	public static boolean deleteGcalAccount(Context ctx) {
		JSONObject accountJson = getAccountJson(ctx);
		HttpClient client;
		HttpPost post;
		try {
			long jsbvAccountId = accountJson.getLong("id");
			Long gcalServiceId = JsonFields.getLongOrNull(accountJson, "gcalServiceId");
			List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair("jsbvAccountId", Long.toString(jsbvAccountId)));
			params.add(new BasicNameValuePair("gcalServiceId", gcalServiceId.toString()));
			
			client = createHttpClient();
			post = buildPostRequest(
					"https://www.task-server.example/api/account/GCalAccountDelete", params);
		}catch(Exception e) {
			return false;
		}
		
		try {
			if(!ServerChecker.getInstance().isJsbvTaskReachable(ctx)) {
				throw new IOException("JsbvServerTask status is revoked.");
			}
			HttpResponse response = client.execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			// Only 200 is success; 401 also clears both caches, and every other status or
			// exception returns false.
			if(statusCode == 200) {
				return true;
			}else if(statusCode == 401) {
				clearManageCache(ctx);
				clearJs3Cache(ctx);
			}
			return false;
		}catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * Googleカレンダーリストを取得する。
	 * 
	 * @param ctx {@link Context}
	 * @return カレンダーのリスト。失敗時は空のリスト。
	 */
	public static List<CalendarInfo> fetchGoogleCalendars(Context ctx)
			throws IllegalStateException {
		String gcalServiceId = getGcalServiceId(ctx);
		String jsbvAccountId;
		try {
			jsbvAccountId = getAccountJson(ctx).getString("id");
		}catch(Exception e) {
			return new ArrayList<>();
		}
		
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("gcalServiceId", gcalServiceId));
		params.add(new BasicNameValuePair("jsbvAccountId", jsbvAccountId));

		HttpClient client = createHttpClient();
		HttpGet get = buildGetRequest(
				"https://www.task-server.example/api/account/googleCalendarList", params);
				
		try {
			if(!ServerChecker.getInstance().isJsbvTaskReachable(ctx)) {
				throw new IOException("JsbvServerTask status is revoked.");
			}
			HttpResponse response = client.execute(get);
			int statusCode = response.getStatusLine().getStatusCode();
			if(statusCode != 200) {
				if(statusCode == 401) {
					clearManageCache(ctx);
					clearJs3Cache(ctx);
					throw new IllegalStateException();
				}else if(statusCode == 403) {
					throw new IllegalStateException();
				}
				return new ArrayList<>();
			}
			
			// Lines are concatenated without separators, which is harmless for JSON.
			// InputStreamReader without a charset uses the platform default.
			String responseBody = "";
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));
			String line;
			while((line = reader.readLine()) != null) {
				responseBody += line;
			}
			reader.close();
			
			JSONArray calendarJsons = new JSONArray(responseBody);
			int numCalendar = calendarJsons.length();
			List<CalendarInfo> ret = new ArrayList<>();
			for(int i=0;i<numCalendar;i++) {
				JSONObject calendarJson = calendarJsons.getJSONObject(i);
				// Entries that CalendarInfo.fromJson returns as null are dropped, so the list can
				// be shorter than the server array.
				CalendarInfo calendarInfo = CalendarInfo.fromJson(calendarJson);
				if(calendarInfo != null) {
					ret.add(calendarInfo);
				}
			}

			return ret;
		}catch(Exception e){
			return new ArrayList<>();
		}
	}
	
	/**
	 * Googleカレンダーリストを更新する。
	 * 
	 * @param ctx {@link Context}
	 * @return 成功時<code>true</code>
	 */
	public static boolean updateGoogleCalendars(Context ctx, List<CalendarInfo> content) {
		String gcalServiceId = getGcalServiceId(ctx);
		String jsbvAccountId;
		try {
			jsbvAccountId = getAccountJson(ctx).getString("id");
		}catch(Exception e) {
			return false;
		}
		
		JSONArray calendarListJson;
		try {
			calendarListJson = new JSONArray();
			// A JSONException while building any entry aborts the whole update with false before
			// any request is sent.
			for(CalendarInfo calendarInfo : content) {
				JSONObject json = new JSONObject();
				json.put("gcalServiceId", calendarInfo.gcalServiceId);
				json.put("calendarId", calendarInfo.calendarId);
				json.put("calendarName", calendarInfo.calendarName);
				json.put("active", calendarInfo.active);
				calendarListJson.put(json);
			}
		}catch(Exception e) {
			return false;
		}
		
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("gcalServiceId", gcalServiceId));
		params.add(new BasicNameValuePair("jsbvAccountId", jsbvAccountId));
		params.add(new BasicNameValuePair("calendarList", calendarListJson.toString()));
		
		HttpPost post = buildPostRequest(
				"https://www.task-server.example/api/account/googleCalendarUpdate", params);
				
		try {
			HttpClient client = createHttpClient();
			if(!ServerChecker.getInstance().isJsbvTaskReachable(ctx)) {
				throw new IOException("JsbvServerTask status is revoked.");
			}
			HttpResponse response = client.execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			if(statusCode == 200) {
				return true;
			}else if(statusCode == 401) {
				clearManageCache(ctx);
				clearJs3Cache(ctx);
			}
			return false;
		}catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * Each call fetches the account from the server again. Returns null when the fetch or the
	 * field lookup throws.
	 */
	private static String getGcalServiceId(Context ctx) {
		JSONObject accountJson = getAccountJson(ctx);
		String gcalServiceId;
		try {
			gcalServiceId = JsonFields.getStringOrNull(accountJson, "gcalServiceId");
		}catch(Exception e) {
			return null;
		}
		return gcalServiceId;
	}
	
	/**
	 * Drops the status code, so callers cannot tell a 401 from a network failure; any non-200 or
	 * failure gives null.
	 */
	public static JSONObject getAccountJson(Context ctx) {
		return fetchAccountJson(ctx).second;
	}
	
	@NonNull
	public static Pair<Integer, JSONObject> fetchAccountJson(Context ctx) {
		NameValuePair deviceParam;
		try {
			DeviceIds deviceIds = resolveDeviceIds(ctx);
			if(deviceIds.hasJs3DeviceId()) {
				deviceParam = new BasicNameValuePair("jDeviceId", deviceIds.js3DeviceId);
			}else{
				deviceParam = new BasicNameValuePair("mDeviceId", deviceIds.manageDeviceId);
			}
		} catch (DeviceInfoProvider.ProviderException e) {
			return new Pair<Integer, JSONObject>(null, null);
		}

		List<NameValuePair> params = new ArrayList<>();
		params.add(deviceParam);
		
		HttpClient client = createHttpClient();
		HttpGet get = buildGetRequest(
				"https://www.app-server.example/api/account/account", params);
		
		try {
			if(!ServerChecker.getInstance().isJsbvReachable(ctx)) {
				throw new IOException("JsbvServerApp status is revoked.");
			}
			HttpResponse response = client.execute(get);
			int statusCode = response.getStatusLine().getStatusCode();
			if(statusCode != 200) {
				// 401 is the only status that clears both caches; both branches return the same
				// kind of pair.
				if(statusCode == 401) {
					clearManageCache(ctx);
					clearJs3Cache(ctx);
					return new Pair<Integer, JSONObject>(statusCode, null);
				}
				return new Pair<Integer, JSONObject>(statusCode, null);
			}
			
			String responseBody = "";
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));
			String line;
			while((line = reader.readLine()) != null) {
				responseBody += line;
			}
			reader.close();
			
			JSONObject result = new JSONObject(responseBody);
			return new Pair<Integer, JSONObject>(200, result);
		}catch(Exception e){
			e.printStackTrace();
			return new Pair<Integer, JSONObject>(null, null);
		}
	}

	/**
	 * Account request with ids supplied by the caller instead of resolveDeviceIds, so no
	 * preferences change and no cache is cleared, even on 401. StringPair.value is used as the
	 * js3 id when non-null; otherwise key is sent as the manage id.
	 */
	public static JsonResponse fetchAccount(@NonNull Context context, @NonNull final StringPair deviceIds) throws IOException {
		if(!ServerChecker.getInstance().isJsbvReachable(context)) {
			throw new IOException("JsbvServerApp status is revoked.");
		}
		List<NameValuePair> params = new ArrayList<>();
		if(deviceIds.value != null) {
			params.add(new BasicNameValuePair("jDeviceId", deviceIds.value));
		}else{
			params.add(new BasicNameValuePair("mDeviceId", deviceIds.key));
		}
		return createHttpClient().execute(
				buildGetRequest("https://www.app-server.example/api/account/account", params),
				new ResponseHandler<JsonResponse>() {
					@Override
					public JsonResponse handleResponse(HttpResponse response) throws IOException {
						int statusCode = response.getStatusLine().getStatusCode();
						if(statusCode == 200) {
							try {
								// The body is decoded as UTF-8; JSON errors are wrapped in
								// IOException so callers handle a single checked exception.
								// Non-200 responses carry a null object.
								String body = EntityUtils.toString(response.getEntity(), "UTF-8");
								JSONObject account = new JSONObject(body);
								return new JsonResponse(statusCode, account);
							} catch (JSONException e) {
								throw new IOException(e);
							}
						}
						return new JsonResponse(statusCode, null);
					}
				});
	}

	@NonNull
	public static synchronized DeviceIds resolveDeviceIds(@NonNull Context ctx) throws DeviceInfoProvider.ProviderException {
		SharedPreferences prefs = AppUtils.getDefaultPrefs(ctx);
		String savedJs3DeviceId = prefs.getString("pref.key.deviceid.js3", null);
		String savedManageDeviceId = prefs.getString("pref.key.deviceid.manage", null);

		String js3DeviceId = null;
		try {
			// The charge info decides the js3 id: a non-empty deviceId wins (prov mode); otherwise
			// a non-empty chargeId together with provDeviceId gives provDeviceId; otherwise there
			// is no js3 id.
			DeviceInfoProvider.ChargeInfo chargeInfo = DeviceInfoProvider.getChargeInfo(ctx);
			boolean jsCloudProvEnabled = StringUtils.isNotEmpty(chargeInfo.deviceId);
			boolean jsCloudChargeEnabled = StringUtils.isNotEmpty(chargeInfo.chargeId)
					&& StringUtils.isNotEmpty(chargeInfo.provDeviceId);
			// Both flags are published through PreferenceAccessor before any cache is cleared, so
			// readers see the mode that matches the ids chosen here.
			PreferenceAccessor.setBoolean(ctx.getContentResolver(), "jscloudProvEnabled", jsCloudProvEnabled);
			PreferenceAccessor.setBoolean(ctx.getContentResolver(), "jsCloudChargeEnabled", jsCloudChargeEnabled);
			if(jsCloudProvEnabled) {
				js3DeviceId = chargeInfo.deviceId;
			}else if(jsCloudChargeEnabled) {
				js3DeviceId = chargeInfo.provDeviceId;
			}
		} catch (DeviceInfoProvider.ProviderException.ProviderMissingException e){
			// Fallback when the charge provider is missing: prov mode is reported off, and the js3
			// id is deviceId only when both chargeId and deviceId are non-empty.
			DeviceInfoProvider.DeviceChargeInfo chargeInfo = DeviceInfoProvider.getDeviceCharge(ctx);
			boolean jsCloudProvEnabled = false;
			boolean jsCloudChargeEnabled = StringUtils.isNotEmpty(chargeInfo.chargeId)
					&& StringUtils.isNotEmpty(chargeInfo.deviceId);
			PreferenceAccessor.setBoolean(ctx.getContentResolver(), "jscloudProvEnabled", jsCloudProvEnabled);
			PreferenceAccessor.setBoolean(ctx.getContentResolver(), "jsCloudChargeEnabled", jsCloudChargeEnabled);
			if(jsCloudChargeEnabled) {
				js3DeviceId = chargeInfo.deviceId;
			}
		}

		String manageDeviceId;
		DeviceInfoProvider.DeviceTokenInfo tokenInfo = DeviceInfoProvider.getDeviceToken(ctx);
		// An empty token id is normalized to null, so the saved value and the emptiness check
		// below only ever compare null or real ids.
		if(StringUtils.isNotEmpty(tokenInfo.deviceId)){
			manageDeviceId = tokenInfo.deviceId;
		}else{
			manageDeviceId = null;
		}

		//js3のデバイスIDがある場合もマネージャーのキャッシュを消す
		if(StringUtils.isNullOrEmpty(manageDeviceId) || !manageDeviceId.equals(savedManageDeviceId) || js3DeviceId != null) {
			clearManageCache(ctx);
		}
		// Without a js3 id the js3 cache is cleared on every call; with one, only when it changed
		// since the last save.
		if(js3DeviceId == null || !js3DeviceId.equals(savedJs3DeviceId)) {
			clearJs3Cache(ctx);
		}

		// putString with null removes the key, so a missing id is stored as absent and compares as
		// null on the next call.
		prefs.edit()
				.putString("pref.key.deviceid.js3", js3DeviceId)
				.putString("pref.key.deviceid.manage", manageDeviceId)
				.apply();

		return new DeviceIds(js3DeviceId, manageDeviceId);
	}

	/**
	 * Builds place clusters from the provider tables, without HTTP. The locale is lowercased with
	 * Locale.ENGLISH so case mapping does not depend on the device language; buildClusters and the
	 * comparator compare it with the clusters' country codes.
	 */
	public static List<Cluster> listRemoteClusters(Context ctx, String locale) {
		locale = locale.toLowerCase(Locale.ENGLISH);
		List<Cluster> result = buildClusters(ctx, 1, locale);

		Comparator<Cluster> comparator = new PlaceClusterComparator(ctx, locale);
		Collections.sort(result, comparator);

		return result;
	}
	
	/**
	 * Tag clusters, including the favorites pseudo cluster with mode 3 that buildClusters puts
	 * first when favorites exist, then reordered by PickupClusterComparator.
	 */
	public static List<Cluster> listTagClusters(Context ctx) {
		List<Cluster> result = buildClusters(ctx, 2, null);

		Comparator<Cluster> comparator = new PickupClusterComparator(ctx);
		Collections.sort(result, comparator);
		
		return result;
	}

	/**
	 * Face clusters; buildClusters already drops those with fewer than two media.
	 */
	public static List<Cluster> listFaceClusters(Context ctx) {
		List<Cluster> result = buildClusters(ctx, 4, null);
		Collections.sort(result, new ClusterColorComparator());
		return result;
	}
	
	/**
	 * DBのキャッシュから、場所クラスターのリストを取得する。
	 * 
	 * @param ctx {@link Context}
	 * 
	 * @return 場所クラスターリスト。
	 */
	public static List<Cluster> listCachedClusters(Context ctx, String locale) {
		locale = locale.toLowerCase(Locale.ENGLISH);
		List<Cluster> result = queryCachedClusters(ctx, 1, locale);

		Comparator<Cluster> comparator = new PlaceClusterComparator(ctx, locale);
		Collections.sort(result, comparator);
		
		return result;
	}
	

	/**
	 * DBのキャッシュから、ピックアップクラスターのリストを取得する。
	 * 
	 * @param ctx {@link Context}
	 * 
	 * @return ピックアップクラスターリスト。
	 */
	public static List<Cluster> listCachedTagClusters(Context ctx) {
		List<Cluster> result = queryCachedClusters(ctx, 2, (String)null);

		Comparator<Cluster> comparator = new PickupClusterComparator(ctx);
		Collections.sort(result, comparator);
		
		return result;
	}

	public static List<Cluster> listCachedFaceClusters(Context ctx) {
		List<Cluster> result = queryCachedClusters(ctx, 4, (String)null);
		Collections.sort(result, new ClusterColorComparator());
		return result;
	}

	/**
	 * DBのキャッシュから、クラスターのリストを取得する。
	 * 
	 * @param ctx {@link Context}
	 * @param type 取得するクラスタの種類
	 * @param locale 言語
	 * @return クラスターリスト。
	 */
	public static List<Cluster> queryCachedClusters(Context ctx, int type, String locale) {
		List<Cluster> result = new ArrayList<Cluster>();
		
		ContentResolver resolver = ctx.getContentResolver();
		
		Cursor[] cursors;
		boolean localOnly = false;
		// The selection is built from the int type, so only digits reach SQL. Type 1 reads the
		// home cache and both side caches; type 2 the favorite cache and both side caches; any
		// other type only the face cache.
		if(type == 1) {
			cursors = new Cursor[] {
					resolver.query(
							JSBVRecognitionProvider.HOME_CLUSTER_CACHE,
							null, null, null, null),
					resolver.query(
							JSBVRecognitionProvider.CLUSTER_CACHE_MANAGE,
							null, "cluster_type=" + type, null,
							null),
					resolver.query(
							JSBVRecognitionProvider.CLUSTER_CACHE_JS3,
							null, "cluster_type=" + type, null,
							null)
			};
		}else if(type == 2) {
			cursors = new Cursor[] {
					resolver.query(
							JSBVRecognitionProvider.FAVORITE_CLUSTER_CACHE,
							null, null, null, null),
					resolver.query(
							JSBVRecognitionProvider.CLUSTER_CACHE_MANAGE,
							null, "cluster_type=" + type, null,
							null),
					resolver.query(
							JSBVRecognitionProvider.CLUSTER_CACHE_JS3,
							null, "cluster_type=" + type, null,
							null)
			};
		}else{
			cursors = new Cursor[] {
					resolver.query(
							JSBVRecognitionProvider.FACE_CLUSTER_CACHE,
							null, null, null, null),
			};
			// localOnly marks the face cache, the one case where preview slot 1 is treated as a
			// local copy below.
			localOnly = true;
		}
		for(Cursor cursor : cursors) {
			if(cursor == null) {
				continue;
			}
			while(cursor.moveToNext()) {
				// cache_data_type holds the cluster mode that toContentValues stored: 1 manage, 2
				// js3, 3 favorites, 4 user home.
				int mode = cursor.getInt(cursor.getColumnIndex("cache_data_type"));
				Cluster cluster = Cluster.fromCursor(ctx, cursor, mode);
				List<Media> mediaList = new ArrayList<Media>();
				// Preview slots p1_ to p6_ match the prefixes toContentValues writes; a slot whose
				// p{i}_server_id is null was never filled and is skipped.
				for(int i=1;i<=6;i++) {
					String prefix = "p" + String.valueOf(i) + "_";
					if(!cursor.isNull(cursor.getColumnIndex(prefix + "server_id"))) {
						Media media = Media.fromCursorWithPrefix(cursor, prefix);
						media.sourceType = 2;
						// For face clusters buildClusters places the people file media at index 0,
						// which becomes p1_, so only that slot is flagged as a local copy and gets
						// the face number as its slot.
						if(localOnly && i == 1) {
							media.hasLocalCopy = true;
						}else{
							media.hasLocalCopy = false;
						}
						if(media.hasLocalCopy){
							media.localSlot = cluster.peopleFaceNumber;
						}
						mediaList.add(media);
					}
				}
				String sameClusterStr = cursor.getString(cursor.getColumnIndex("cache_same_cluster_id"));
				List<Long> relatedIds = new ArrayList<Long>();
				// A stored list such as 11,12 becomes [11, 12]. A non-numeric piece makes
				// Long.valueOf throw, and that exception is not caught here.
				if(!TextUtils.isEmpty(sameClusterStr)) {
					final String[] split = sameClusterStr.split(",");
					for(String s : split) {
						Long id = Long.valueOf(s);
						relatedIds.add(id);
					}
				}
				cluster.relatedIds = relatedIds;

				// getColumnIndex returns -1 when the table lacks the column, so only caches that
				// have cache_user_home_id fill pendingIds.
				if(cursor.getColumnIndex("cache_user_home_id") >= 0) {
					final String userHomeStr = cursor.getString(cursor.getColumnIndex("cache_user_home_id"));
					if(!TextUtils.isEmpty(userHomeStr)){
						String[] userHomeIds = userHomeStr.split(",");
						for(String s : userHomeIds) {
							Long id = Long.valueOf(s);
							cluster.pendingIds.add(id);
						}
					}
				}
				if(!cursor.isNull(cursor.getColumnIndex("cache_clusters_users_id"))) {
					cluster.alternateServerId = cursor.getLong(cursor.getColumnIndex("cache_clusters_users_id"));
				}
				cluster.setMediaList(mediaList);
				// Tag rank: favorites (mode 3) count all favorites; others count media over
				// serverId plus related ids, plus the linked user tag's js3 links. Example:
				// serverId 10 with related [11, 12] counts over [10, 11, 12].
				if(cluster.clusterType == 2) {
					Long[] tagIds = new Long[1 + relatedIds.size()];
					tagIds[0] = cluster.serverId;
					for(int i=1;i<=relatedIds.size();i++) {
						tagIds[i] = relatedIds.get(i-1);
					}
					if(cluster.mode == 3) {
						cluster.rank = countFavorites(ctx);
					}else{
						cluster.rank = countClusterMediaByIds(ctx, cluster.mode, tagIds);
						if(cluster.alternateServerId != null) {
							cluster.rank += countTagUsersJs3(ctx, cluster.mode, cluster.alternateServerId);

						}
					}
				}else if(cluster.clusterType == 4) {
					Long[] tagIds = new Long[1 + relatedIds.size()];
					tagIds[0] = cluster.serverId;
					for(int i=1;i<=relatedIds.size();i++) {
						tagIds[i] = relatedIds.get(i-1);
					}
					String clusterName = cluster.clusterName;
					// Faces named with the #000 prefix are counted by id, others by name, the same
					// rule buildClusters uses.
					if(clusterName.startsWith("#000")) {
						cluster.rank = countClusterById(ctx, cluster.mode, cluster.serverId);
					}else{
						cluster.rank = countClusterByName(ctx, cluster.mode, cluster.clusterName);
					}

				}else{
					// Place rank: when the cluster's country equals the locale, counting filters
					// by admin area, otherwise by country. Example: locale jp, cluster jp with
					// adminArea1 A counts A; a cluster with country us counts us.
					String filterAdmin = null;
					//クラスターの国と指定した国が違う場合
					locale = locale.toLowerCase(Locale.ENGLISH);
					if(locale.equals(cluster.countryCode)) {
						filterAdmin = cluster.adminArea1;
					}else{
						//指定した国に該当なければ国判定に切り替える
						filterAdmin = cluster.countryCode;
					}
					cluster.rank = countClusters(ctx, cluster.mode, filterAdmin, locale);
					// The user-home cluster (mode 4) adds the number of home rows and the user-tag
					// links of both sides on top of its place count.
					if(cluster.mode == 4){
						cluster.rank = cluster.rank + countUserHomes(ctx);
						if(cluster.alternateServerId != null) {
							//マネージ、JS3両方のユーザ定義タグの件数を加算する
							cluster.rank += countTagUsersManage(ctx, 1, cluster.alternateServerId);
							cluster.rank += countTagUsersManage(ctx, 2, cluster.alternateServerId);
						}
					}
					// Any cluster linked to a user-defined tag also adds that tag's link count,
					// using the cluster mode to choose the table.
					if(cluster.alternateServerId != null) {
						cluster.rank += countTagUsersManage(ctx,  cluster.mode, cluster.alternateServerId);
					}
					// When the row carried user-home ids, the tag-link count over relatedIds is
					// added as well.
					if(cluster.pendingIds.size() > 0) {
						cluster.rank += countMediaTags(ctx, cluster.mode, cluster.relatedIds);
					}
				}
				result.add(cluster);
			}

			cursor.close();
		}
		
		return result;
	}

	/**
	 * 月リストを取得する。
	 */
	public static List<Month> listMediaMonths(Context ctx, Integer sourceScope, List<Long> userTags, List<String> dateList, Long... clusterIds) {
		return listMediaMonthsFiltered(ctx, sourceScope, userTags, dateList, null, clusterIds);
	}

	/**
	 * 月リストを取得する。
	 *
	 * @param userTags ユーザ定義クラスタのIDリスト
	 * @param dateList 撮影日の条件指定リスト
	 * @param mediaIds メディアIDリスト
	 */
	public static List<Month> listMediaMonthsFiltered(Context context, Integer sourceScope, List<Long> userTags, List<String> dateList, List<Long> mediaIds, Long... clusterIds) {
		List<Month> result = new ArrayList<Month>();

		boolean js3File = false;
		StringBuilder stringBuilder = new StringBuilder();
		List<String> dateConditions = new ArrayList<String>();
		// A non-null dateList switches on js3File, even for scope 1, and that flag decides which
		// queries run below. Duplicate dates are skipped, and the remaining conditions are ANDed,
		// so every date must match.
		if(dateList != null){
			js3File = true;
			Set<String> prevStrSet = new HashSet<String>();
			for(String date : dateList){
				if(prevStrSet.contains(date)) continue;
				String dateCondition = ClusterSearch.buildDateCondition("date_source", date);
				dateConditions.add(dateCondition);
				prevStrSet.add(date);
			}
		}
		// With no dates the join is empty, so stringBuilder stays empty and no date clause is
		// appended anywhere.
		String dateConditon = TextUtils.join(" and ", dateConditions);
		stringBuilder.append(dateConditon);

		ContentResolver resolver = context.getContentResolver();
		
		Cursor[] cursors = new Cursor[6];
		if(sourceScope != null) {
			if(sourceScope == 1) {
				StringBuilder sb1 = new StringBuilder();
				String tagIds = "";
				List<Long> cIds = new ArrayList<>();
				// Negative cluster ids are dropped. The rest are joined into the SQL text as
				// numbers, since they are Long values.
				if(clusterIds.length > 0){
					for(int i = 0; i < clusterIds.length; i++){
						if(clusterIds[i] >= 0){
							cIds.add(clusterIds[i]);
						}
					}
					if(cIds.size() > 0){
						tagIds = TextUtils.join(",", cIds);
					}
					if(!TextUtils.isEmpty(tagIds)){
						sb1.append("server_id").append(" in (");
						sb1.append("select ").append("media_id").append(
								" from ").append("media_tags_manage");
						sb1.append(" where ").append("tag_id").append(" in (");
						sb1.append(tagIds).append(")");
						sb1.append(")");
					}
				}
				// tagIds is reused for the media id list, so after this block it holds the media
				// ids when any were given and an empty string when every media id was negative.
				List<Long> mIds = new ArrayList<>();
				int mediaIdCount = mediaIds == null ? 0 : mediaIds.size();
				if(mediaIdCount > 0){
					for(int i = 0; i < mediaIdCount; i++){
						if(mediaIds.get(i) >= 0){
							mIds.add(mediaIds.get(i));
						}
					}
					if(mIds.size() > 0){
						tagIds = TextUtils.join(",", mIds);
					}else{
						tagIds = "";
					}
					if(!TextUtils.isEmpty(tagIds)){
						if(sb1.length() > 0){
							sb1.append(" and ");
						}
						sb1.append("server_id").append(" in (");
						sb1.append("select ").append("media_id").append(
								" from ").append("media_tags_manage");
						sb1.append(" where ").append("media_id").append(" in (");
						sb1.append(tagIds).append(")");
						sb1.append(")");
					}
				}
				// The date clause always comes last, joined with and to whatever id clauses exist.
				if(stringBuilder.length() > 0){
					if(sb1.length() > 0){
						sb1.append(" and ");
					}
					sb1.append(stringBuilder.toString());
				}
				boolean querySQLite = false;
				// With a date filter, the main query only runs when there are neither user tags
				// nor ids, or when any id is given.
				if(js3File && (((userTags == null || userTags.size() == 0) && tagIds.length() == 0) || tagIds.length() > 0)){
					querySQLite = true;
				}
				// Needs a non-empty where clause; without a date filter it always runs, with one
				// only when querySQLite is set.
				if(sb1.length() > 0 && (!js3File || querySQLite)){
					cursors[0] = resolver.query(
							JSBVRecognitionProvider.MEDIA_MONTHS_MANAGE,
							null, sb1.toString(), null, null);
				}
				// User-tag months use the clusters_users ids plus the same date clause, in slot 2
				// for manage.
				if(userTags != null && userTags.size() > 0) {
					String where = "clusters_users.server_id in (" + TextUtils.join(",", userTags) + ")";
					if(stringBuilder.length() > 0){
						where += " and ";
						where += stringBuilder.toString();
					}
					cursors[2] = resolver.query(
							JSBVRecognitionProvider.USER_CLUSTER_MONTHS_MANAGE,
							null, where, null, null);
				}
			}else if(sourceScope == 2) {
				// js3 counterpart of scope 1, with one difference: a non-empty media id list also
				// sets js3File, which both changes the querySQLite test and selects the FILTERED
				// URIs.
				StringBuilder sb1 = new StringBuilder();
				String tagIds = "";
				List<Long> cIds = new ArrayList<>();
				if(clusterIds.length > 0){
					for(int i = 0; i < clusterIds.length; i++){
						if(clusterIds[i] >= 0){
							cIds.add(clusterIds[i]);
						}
					}
					if(cIds.size() > 0){
						tagIds = TextUtils.join(",", cIds);
					}
					if(!TextUtils.isEmpty(tagIds)){
						sb1.append("server_id").append(" in (");
						sb1.append("select ").append("media_id").append(
								" from ").append("media_tags_js3");
						sb1.append(" where ").append("tag_id").append(" in (");
						sb1.append(tagIds).append(")");
						sb1.append(")");
					}
				}
				List<Long> mIds = new ArrayList<>();
				int mediaIdCount = mediaIds == null ? 0 : mediaIds.size();
				if(mediaIdCount > 0){
					for(int i = 0; i < mediaIdCount; i++){
						if(mediaIds.get(i) >= 0){
							mIds.add(mediaIds.get(i));
						}
					}
					if(mIds.size() > 0){
						tagIds = TextUtils.join(",", mIds);
					}else{
						tagIds = "";
					}
					if(!TextUtils.isEmpty(tagIds)){
						js3File = true;
						if(sb1.length() > 0){
							sb1.append(" and ");
						}
						sb1.append("server_id").append(" in (");
						sb1.append("select ").append("media_id").append(
								" from ").append("media_tags_js3");
						sb1.append(" where ").append("media_id").append(" in (");
						sb1.append(tagIds).append(")");
						sb1.append(")");
					}
				}
				if(stringBuilder.length() > 0){
					if(sb1.length() > 0){
						sb1.append(" and ");
					}
					sb1.append(stringBuilder.toString());
				}
				boolean querySQLite = false;
				if(js3File && (((userTags == null || userTags.size() == 0) && tagIds.length() == 0) || tagIds.length() > 0)){
					querySQLite = true;
				}
				if(sb1.length() > 0 && (!js3File || querySQLite)){
					// The FILTERED URI is used whenever js3File is set, whether by dates or by
					// media ids.
					if(!js3File) {
						cursors[1] = resolver.query(
								JSBVRecognitionProvider.MEDIA_MONTHS_JS3,
								null,
								sb1.toString(),
								null,
								null);
					}else{
						cursors[1] = resolver.query(
								JSBVRecognitionProvider.MEDIA_MONTHS_JS3_FILTERED,
								null,
								sb1.toString(),
								null,
								null);
					}
				}
				if(userTags != null && userTags.size() > 0) {
					String where = "clusters_users.server_id in (" + TextUtils.join(",", userTags) + ")";
					if(stringBuilder.length() > 0){
						where += " and ";
						where += stringBuilder.toString();
					}
					if(!js3File) {
						cursors[3] = resolver.query(
								JSBVRecognitionProvider.USER_CLUSTER_MONTHS_JS3,
								null, where, null, null);
					}else{
						cursors[3] = resolver.query(
								JSBVRecognitionProvider.USER_CLUSTER_MONTHS_JS3_FILTERED,
								null, where, null, null);
					}
				}
			}else if(sourceScope == 3) {
				// Favorites of both sides, each narrowed by the date clause when one exists.
				String selection = "favorite_flag=1";
				if(stringBuilder.length() > 0){
					selection = "favorite_flag=1 and " + stringBuilder.toString();
				}
				cursors[0] = resolver.query(
						JSBVRecognitionProvider.FAVORITE_MONTHS_MANAGE,
						null, selection, null, null);
				cursors[1] = resolver.query(
						JSBVRecognitionProvider.FAVORITE_MONTHS_JS3,
						null, selection, null, null);
			}else {
				// Any other scope reads the home month views of both sides; dateList is ignored
				// here except that its tags are still attached to each Month.
				cursors[0] = resolver.query(
						JSBVRecognitionProvider.HOME_MONTHS_MANAGE,
						null, null, null, null);
				cursors[1] = resolver.query(
						JSBVRecognitionProvider.HOME_MONTHS_JS3,
						null, null, null, null);
				if(userTags != null && userTags.size() > 0){
					String clusterIdStr = "clusters_users.server_id in (" + TextUtils.join(",", userTags) + ")";
					cursors[2] = resolver.query(
							JSBVRecognitionProvider.USER_CLUSTER_MONTHS_MANAGE,
							null, clusterIdStr, null, null);
					clusterIdStr = "clusters_users.server_id in (" + TextUtils.join(",", userTags) + ")";
					cursors[3] = resolver.query(
							JSBVRecognitionProvider.USER_CLUSTER_MONTHS_JS3,
							null, clusterIdStr, null, null);
				}

			}
		}else{
			// With no scope every source is read unfiltered, including device media from
			// MediaStore.
			cursors[0] = resolver.query(
					JSBVRecognitionProvider.MEDIA_MONTHS_MANAGE,
					null, null, null, null);
			cursors[2] = resolver.query(
					JSBVRecognitionProvider.USER_CLUSTER_MONTHS_MANAGE,
					null, null, null, null);
			cursors[1] = resolver.query(
					JSBVRecognitionProvider.MEDIA_MONTHS_JS3,
					null, null, null, null);
			cursors[3] = resolver.query(
					JSBVRecognitionProvider.USER_CLUSTER_MONTHS_JS3,
					null, null, null, null);
			
			TimeZone localTimeZone = TimeZone.getDefault();
			String hoursOffsetText = AppUtils.getHoursOffsetText(localTimeZone);
			String minutesOffsetText = AppUtils.getMinutesOffsetText(localTimeZone);
			
			List<String> propTimeModifiers = new ArrayList<String>();
			propTimeModifiers.add("'unixepoch'");
			if(!TextUtils.isEmpty(hoursOffsetText)) {
				propTimeModifiers.add(hoursOffsetText);
			}
			if(!TextUtils.isEmpty(minutesOffsetText)) {
				propTimeModifiers.add(minutesOffsetText);
			}

			// A positive hdImageRestoredTime hides device images taken at or before it; videos are
			// not filtered by it.
			long hdRestoredTime = PreferenceAccessor.getLong(resolver, "hdImageRestoredTime");
			String selection1 = "mime_type in ('image/jpeg', 'image/png')";
			if(hdRestoredTime > 0){
				selection1 += " and datetaken > " + hdRestoredTime;
			}
			// The projection aliases make MediaStore rows look like provider rows: month is NULL
			// so the month key is derived from datetaken below, and with no photo_count column
			// each row counts as 1.
			cursors[4] = resolver.query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] {
							"NULL as " + "month",
							"datetaken as " + "production_date",
						},
					selection1,
					null,
					"datetaken desc");
			
			cursors[5] = resolver.query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					new String[] {
							"NULL as " + "month",
							"datetaken as " + "production_date",
						},
					"mime_type in ('video/mp4', 'video/quicktime')", null,
					"datetaken desc");
		}
		HashMap<String, String> kindMap = new HashMap<String, String>();
		
		for(int i=0;i<=5;i++) {
			Cursor cursor = cursors[i];
			if(cursor == null) {
				continue;
			}
			while(cursor.moveToNext()) {
				String month = cursor.getString(cursor.getColumnIndex("month"));
				long productionDate = cursor.getLong(cursor.getColumnIndex("production_date"));
				if(month == null) {
					// The fallback key has the form yyyy.MM in the default time zone, so device
					// rows merge only with provider rows whose month string has that same form.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM");
					month = sdf.format(productionDate);
				}
				int photoCount = 1;
				int photoCountColumn = cursor.getColumnIndex("photo_count");
				if(photoCountColumn >= 0) {
					photoCount = cursor.getInt(photoCountColumn);
				}

				// kindMap stores date,count; the first row's date is kept and counts are added.
				// Example: first row with date P and count 3 stores P,3; a later row of the same
				// month with count 2 makes it P,5.
				if (kindMap.containsKey(month)) {
					String[] monthKind = kindMap.get(month).split(",");
					photoCount = Integer.parseInt(monthKind[1]) + photoCount;
					monthKind[1] = String.valueOf(photoCount);
					kindMap.put(month, TextUtils.join(",", monthKind));
				} else {
					kindMap.put(month, productionDate + "," + photoCount);
				}
			}
			cursor.close();
		}
		// The stored date is moved to midnight on day 1 in the default calendar, so each month id
		// is the start of that month.
		for(String monthKind : kindMap.values()) {
			String[] monthKindArray = monthKind.split(",");
			long month = Long.valueOf(monthKindArray[0]);
			int kind = Integer.valueOf(monthKindArray[1]);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(month);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			Month m = new Month();
			m.setId(cal.getTimeInMillis());
			m.setKind(kind);
			// Every month carries the full dateList as tags when one was given.
			if(dateList != null){
				m.addTags(dateList);
			}
			result.add(m);
		}
		// Newest first by comparison rather than subtraction, so large millisecond values cannot
		// overflow the result.
		Collections.sort(result, new Comparator<Month>() {
			@Override
			public int compare(Month m1, Month m2) {
				long id1 = m1.getId();
				long id2 = m2.getId();
				return id2 > id1 ? 1 : id1 > id2 ? -1 : 0;
			}
		});
		return result;
	}

	/**
	 * Months for one date string; dateStr is bound twice because the provider's query for that URI
	 * takes it twice. A null or unknown scope gives an empty list.
	 */
	public static List<Month> listMonthsBySource(Context ctx, Integer sourceScope, String dateStr) {
		List<Month> result = new ArrayList<>();

		ContentResolver resolver = ctx.getContentResolver();

		Cursor[] cursors = new Cursor[2];
		if(sourceScope != null) {
			if(sourceScope == 1) {
				cursors[0] = resolver.query(
						JSBVRecognitionProvider.DATE_MONTHS_MANAGE,
						null, null, new String[]{dateStr, dateStr}, null);
			}else if(sourceScope == 2) {
				cursors[1] = resolver.query(
						JSBVRecognitionProvider.DATE_MONTHS_JS3,
						null,
						null,
						new String[]{dateStr, dateStr}, null);
			}
		}
		
		result = buildMonths(cursors);
		
		return result;
	}

	/**
	 * Months for one tag id on the chosen side; a null or unknown scope leaves both slots null and
	 * returns an empty list.
	 */
	public static List<Month> listMonthsByTagId(Context ctx, Integer sourceScope, long tagId) {
		List<Month> result = new ArrayList<>();

		ContentResolver resolver = ctx.getContentResolver();

		Cursor[] cursors = new Cursor[2];
		if(sourceScope != null) {
			if(sourceScope == 1) {
				cursors[0] = resolver.query(
						JSBVRecognitionProvider.TAG_ID_MONTHS_MANAGE,
						null, null, new String[]{Long.toString(tagId)}, null);
			}else if(sourceScope == 2) {
				cursors[1] = resolver.query(
						JSBVRecognitionProvider.TAG_ID_MONTHS_JS3,
						null,
						null,
						new String[]{Long.toString(tagId)}, null);
			}
		}

		result = buildMonths(cursors);

		return result;
	}

	/**
	 * Same month aggregation as listMediaMonthsFiltered, but without the MediaStore fallback, so
	 * every cursor must supply a month column. No date tags are attached.
	 */
	private static List<Month> buildMonths(Cursor[] cursors) {
		List<Month> result = new ArrayList<>();
		HashMap<String, String> kindMap = new HashMap<>();

		for(int i=0;i<cursors.length;i++) {
			Cursor cursor = cursors[i];
			if(cursor == null) {
				continue;
			}
			while(cursor.moveToNext()) {
				String month = cursor.getString(cursor.getColumnIndex("month"));
				long productionDate = cursor.getLong(cursor.getColumnIndex("production_date"));
				int photoCount = 1;
				int photoCountColumn = cursor.getColumnIndex("photo_count");
				if(photoCountColumn >= 0) {
					photoCount = cursor.getInt(photoCountColumn);
				}

				if (kindMap.containsKey(month)) {
					String[] monthKind = kindMap.get(month).split(",");
					photoCount = Integer.parseInt(monthKind[1]) + photoCount;
					monthKind[1] = String.valueOf(photoCount);
					kindMap.put(month, TextUtils.join(",", monthKind));
				} else {
					kindMap.put(month, productionDate + "," + photoCount);
				}
			}
			cursor.close();
		}
		for(String monthKind : kindMap.values()) {
			String[] monthKindArray = monthKind.split(",");
			long month = Long.valueOf(monthKindArray[0]);
			int kind = Integer.valueOf(monthKindArray[1]);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(month);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			Month m = new Month();
			m.setId(cal.getTimeInMillis());
			m.setKind(kind);
			result.add(m);
		}
		Collections.sort(result, new Comparator<Month>() {
			@Override
			public int compare(Month m1, Month m2) {
				long id1 = m1.getId();
				long id2 = m2.getId();
				return id2 > id1 ? 1 : id1 > id2 ? -1 : 0;
			}
		});

		return result;
	}

	/**
	 * メディアリストを取得します
	 *
	 * @param ctx Context
	 * @param monthId 指定日時（Milliseconds）
	 * @param dateTags 日付クラスタの文字列リスト
	 * @param sourceScope アイテムソースの種類ID
	 * @param userTags ユーザ定義クラスタのIDリスト
	 * @param clusterIds 取得するクラスタID
	 */
	public static List<Media> listMedia(Context ctx, Long monthId, List<String> dateTags, Integer sourceScope, List<Long> userTags, Long...clusterIds) {
		List<Media> result = new ArrayList<Media>();
		
		long monthStart = -1;
		long monthEnd = -1;
		Calendar cal;
		// A month id becomes an inclusive range from midnight on day 1 to one millisecond before
		// the next month starts; Calendar rolls December into January on its own.
		if(monthId != null) {
			cal = Calendar.getInstance();
			cal.setTimeInMillis(monthId);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			monthStart = cal.getTimeInMillis();
			cal.add(Calendar.MONTH, 1);
			cal.add(Calendar.MILLISECOND, -1);
			monthEnd = cal.getTimeInMillis();
		}
		
		ContentResolver resolver = ctx.getContentResolver();

		// Slots here are 0 manage media, 1 manage user tags, 2 js3 media, 3 js3 user tags, 4
		// device images, 5 device videos; the read loop below relies on this numbering.
		Cursor[] cursors = new Cursor[6];
		
		if(sourceScope != null) {
			if(sourceScope == 1) {
				// Boxed nulls tell MediaQuery there is no month bound when monthId is null.
				Long monthStartD = null;
				Long monthEndD = null;
				if(monthId != null){
					monthStartD = monthStart;
					monthEndD = monthEnd;
				}
				SQLiteDatabase db = JsbvSchemaHelper.getInstance(ctx).getReadableDatabase();
				boolean isTagSet = false;
				// Only a positive, non-null id counts as a tag filter, but the whole clusterIds
				// array is passed to the query.
				for(Long tagId : clusterIds) {
					if(tagId != null && tagId > 0 ) {
						isTagSet = true;
						break;
					}
				}
				boolean dateTagSet = false;
				if(dateTags != null && dateTags.size() > 0){
					dateTagSet = true;
				}
				if(isTagSet || dateTagSet) {
					cursors[0] = MediaQuery.queryMediasByTagIds(
							db, monthStartD, monthEndD, dateTags, "production_date desc", clusterIds);
				}

				// The manage side queries user tags whenever the list is non-null, even if it is
				// empty; the js3 side below requires at least one entry.
				if(userTags != null) {
					cursors[1] = MediaQuery.queryMediasByUserTagIdList(db, monthStartD, monthEndD, dateTags, "production_date desc", userTags);
				}
			}else if(sourceScope == 2) {
				Long monthStartD = null;
				Long monthEndD = null;
				if(monthId != null){
					monthStartD = monthStart;
					monthEndD = monthEnd;
				}
				SQLiteDatabase db = JsbvSchemaHelper.getInstance(ctx).getReadableDatabase();
				boolean isTagSet = false;
				for(Long tagId : clusterIds) {
					if(tagId != null && tagId > 0 ) {
						isTagSet = true;
						break;
					}
				}
				boolean dateTagSet = false;
				if(dateTags != null && dateTags.size() > 0){
					dateTagSet = true;
				}
				if(isTagSet || dateTagSet) {
					cursors[2] = MediaQuery.queryJs3MediasByTagIds(
							db, monthStartD, monthEndD, dateTags, "production_date desc", clusterIds);
				}

				if(userTags != null && userTags.size() > 0) {
					cursors[3] = MediaQuery.queryJs3MediasByUserTagMediaIdList(db, monthStartD, monthEndD, dateTags, "production_date desc", userTags);
				}
			}else if(sourceScope == 3) {
				// Favorites of both sides; no sort order is given because the final sort orders
				// everything.
				String timeCond;
				if(monthId != null) {
					timeCond = "favorite_flag=1 and production_date between " + monthStart + " and " + monthEnd;
				}else{
					timeCond = "favorite_flag=1";
				}
				cursors[0] = resolver.query(
						JSBVRecognitionProvider.FAVORITES_MANAGE,
						null, timeCond, null, null);
				cursors[2] = resolver.query(
						JSBVRecognitionProvider.FAVORITES_JS3,
						null, timeCond, null, null);
			}else {
				String timeCond = "";
				if(monthId != null) {
					timeCond = "production_date between " + monthStart + " and " + monthEnd;
				}
				cursors[0] = resolver.query(
						JSBVRecognitionProvider.HOME_MEDIAS_MANAGE,
						null, timeCond, null, null);
				cursors[2] = resolver.query(
						JSBVRecognitionProvider.HOME_MEDIAS_JS3,
						null, timeCond, null, null);
				// User-tag media are fetched only when userTags is non-null; the ids are joined
				// into the SQL as numbers.
				if(userTags != null) {
					String userCond = "clusters_users.server_id in (" + TextUtils.join(",", userTags) + ")";
					if(monthId != null) {
						userCond += " and production_date between " + monthStart + " and " + monthEnd;
					}
					cursors[1] = resolver.query(
							JSBVRecognitionProvider.USER_CLUSTER_MEDIAS_MANAGE,
							null, userCond, null, "production_date desc");
					cursors[3] = resolver.query(
							JSBVRecognitionProvider.USER_CLUSTER_MEDIAS_JS3,
							null, userCond, null, "production_date desc");
				}
			}

		}else {
			// No scope: all provider media of both sides plus device media, each bounded by the
			// month when given.
			String timeCond = null;
			if(monthId != null) {
				timeCond = "production_date between "
						+ monthStart + " and " + monthEnd;
			}
			cursors[0] = resolver.query(
					JSBVRecognitionProvider.MEDIAS_MANAGE,
					null, timeCond, null, "production_date desc");
			cursors[2] = resolver.query(
					JSBVRecognitionProvider.MEDIAS_JS3,
					null, timeCond, null, "production_date desc");

			timeCond = "mime_type in ('image/jpeg', 'image/png')";
			if(monthId != null) {
				timeCond = "mime_type in ('image/jpeg', 'image/png') and datetaken between " + monthStart + " and " + monthEnd;
			}

			// A positive hdImageRestoredTime excludes device images taken at or before it, as in
			// the month list.
			long hdRestoredTime = PreferenceAccessor.getLong(resolver, "hdImageRestoredTime");
			if(hdRestoredTime > 0){
				timeCond += " and datetaken > " + hdRestoredTime;
			}
			cursors[4] = resolver.query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					null,
					timeCond,
					null,
					"datetaken desc");
			timeCond = "mime_type in ('video/mp4', 'video/quicktime')";
			if(monthId != null) {
				timeCond = "mime_type in ('video/mp4', 'video/quicktime') and datetaken between " + monthStart + " and " + monthEnd;
			}
			cursors[5] = resolver.query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					null,
					timeCond,
					null,
					"datetaken desc");
		}
		
		// Slots 0 to 3 are provider rows mapped by Media.fromCursor with sourceType 2; slots 4 and
		// 5 are MediaStore rows built by hand with sourceType 1 and the device model as name.
		for(int i=0;i<cursors.length;i++) {
			Cursor cursor = cursors[i];
			if(cursor == null) {
				continue;
			}
			try {
				if(i <= 3) {
					while(cursor.moveToNext()) {
						Media media = Media.fromCursor(cursor);
						media.sourceType = 2;
						result.add(media);
					}
				}else{
					while(cursor.moveToNext()) {
						Media media = new Media();
						media.sourceType = 1;
						media.deviceName = Build.MODEL;
						switch(i) {
							case 4:
								media.localId = cursor.getLong(cursor.getColumnIndex("_id"));
								media.localPath = cursor.getString(cursor.getColumnIndex("_data"));
								// A MediaStore row whose file is gone is skipped; continue jumps
								// past the add.
								if(!new File(media.localPath).exists()){
									continue;
								}
								// The file name is the text after the last slash; lastIndexOf
								// returns -1 for a path without one, so the whole path is used.
								media.fileName = media.localPath.substring(media.localPath.lastIndexOf("/") + 1);
								// fileType 8 marks images and 32 videos; only images copy
								// orientation into tag.
								media.fileType = 8;
								media.fileSize = cursor.getLong(cursor.getColumnIndex("_size"));
								media.productionDate = cursor.getLong(cursor.getColumnIndex("datetaken"));
								media.tag = cursor.getInt(cursor.getColumnIndex("orientation"));
								break;
							case 5:
								media.localId = cursor.getLong(cursor.getColumnIndex("_id"));
								media.localPath = cursor.getString(cursor.getColumnIndex("_data"));
								if(!new File(media.localPath).exists()){
									continue;
								}
								media.fileName = media.localPath.substring(media.localPath.lastIndexOf("/") + 1);
								media.fileType = 32;
								media.fileSize = cursor.getLong(cursor.getColumnIndex("_size"));
								media.productionDate = cursor.getLong(cursor.getColumnIndex("datetaken"));
								break;
							default: break;
						}

						result.add(media);
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
			}finally{
				cursor.close();
			}
		}

		Collections.sort(result, new MediaDescendingComparator());
		
		return result;
	}

	/**
	 * メディアリストを取得します
	 *
	 * @param ctx Context
	 * @param monthId 指定日時（Milliseconds）
	 * @param sourceScope アイテムソースの種類ID
	 * @param account 指定する人物名
	 */
	public static List<Media> listMediaBySource(Context ctx, Long monthId, Integer sourceScope, String account) {
		List<Media> result = new ArrayList<Media>();
		
		long monthStart = -1;
		long monthEnd = -1;
		Calendar cal;
		if(monthId != null) {
			cal = Calendar.getInstance();
			cal.setTimeInMillis(monthId);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			monthStart = cal.getTimeInMillis();
			cal.add(Calendar.MONTH, 1);
			cal.add(Calendar.MILLISECOND, -1);
			monthEnd = cal.getTimeInMillis();
		}
		
		ContentResolver resolver = ctx.getContentResolver();

		Cursor[] cursors = new Cursor[2];
		
		if(sourceScope != null) {
			if(sourceScope == 1) {
				Long monthStartD = null;
				Long monthEndD = null;
				if(monthId != null){
					monthStartD = monthStart;
					monthEndD = monthEnd;
				}
				cursors[0] = MediaQuery.queryMediasByPersonName(
						JsbvSchemaHelper.getInstance(ctx).getReadableDatabase(),
						monthStartD, monthEndD, sourceScope.intValue(), "production_date desc", account);
			}else if(sourceScope == 2) {
				Long monthStartD = null;
				Long monthEndD = null;
				if(monthId != null){
					monthStartD = monthStart;
					monthEndD = monthEnd;
				}
				cursors[1] = MediaQuery.queryMediasByPersonName(
						JsbvSchemaHelper.getInstance(ctx).getReadableDatabase(),
						monthStartD, monthEndD, sourceScope.intValue(), "production_date desc", account);
			}
		}
		
		return readMedia(cursors);
	}

	/**
	 * メディアリストを取得します
	 *
	 * @param context
	 * @param monthId 指定月（Milliseconds）
	 * @param sourceScope アイテムソースのScope ID
	 * @param clusterId タグclusterID
	 */
	public static List<Media> listMediaByTagId(Context context, Long monthId, Integer sourceScope, long clusterId) {
		List<Media> result = new ArrayList<>();

		long monthStart = -1;
		long monthEnd = -1;
		Calendar cal;
		if(monthId != null) {
			cal = Calendar.getInstance();
			cal.setTimeInMillis(monthId);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			monthStart = cal.getTimeInMillis();
			cal.add(Calendar.MONTH, 1);
			cal.add(Calendar.MILLISECOND, -1);
			monthEnd = cal.getTimeInMillis();
		}

		ContentResolver resolver = context.getContentResolver();

		Cursor[] cursors = new Cursor[2];
		if(sourceScope != null) {
			if(sourceScope == 1) {
				Long monthStartD = null;
				Long monthEndD = null;
				if(monthId != null){
					monthStartD = monthStart;
					monthEndD = monthEnd;
				}
				cursors[0] = MediaQuery.queryMediasByFaceGroup(
						JsbvSchemaHelper.getInstance(context).getReadableDatabase(),
						monthStartD, monthEndD, sourceScope.intValue(), "production_date desc", clusterId);
			}else if(sourceScope == 2) {
				Long monthStartD = null;
				Long monthEndD = null;
				if(monthId != null){
					monthStartD = monthStart;
					monthEndD = monthEnd;
				}
				cursors[1] = MediaQuery.queryMediasByFaceGroup(
						JsbvSchemaHelper.getInstance(context).getReadableDatabase(),
						monthStartD, monthEndD, sourceScope.intValue(), "production_date desc", clusterId);
			}
		}

		return readMedia(cursors);
	}

	/**
	 * Maps every row of the non-null cursors to provider media (sourceType 2), closes each cursor
	 * even on error, and sorts newest first.
	 */
	private static List<Media> readMedia(Cursor[] cursors) {
		List<Media> result = new ArrayList<>();

		for(int i=0;i<cursors.length;i++) {
			Cursor cursor = cursors[i];
			if(cursor == null) {
				continue;
			}
			try {
				while(cursor.moveToNext()) {
					Media media = Media.fromCursor(cursor);
					media.sourceType = 2;
					result.add(media);
				}
			}catch(Exception e) {
				e.printStackTrace();
			}finally{
				cursor.close();
			}
		}

		Collections.sort(result, new MediaDescendingComparator());

		return result;
	}

	/**
	 * Variant of listMedia for a cluster screen that uses the ForCluster and TagMediaIds queries.
	 * Slot layout and the device-media branch are the same as in listMedia.
	 */
	public static List<Media> listMediaForCluster(Context ctx, Long monthId, List<String> dateTags, Integer sourceScope, List<Long> userTags, Long... clusterIds) {
		List<Media> result = new ArrayList<Media>();
		
		long monthStart = -1;
		long monthEnd = -1;
		Calendar cal;
		if(monthId != null) {
			cal = Calendar.getInstance();
			cal.setTimeInMillis(monthId);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			monthStart = cal.getTimeInMillis();
			cal.add(Calendar.MONTH, 1);
			cal.add(Calendar.MILLISECOND, -1);
			monthEnd = cal.getTimeInMillis();
		}
		
		ContentResolver resolver = ctx.getContentResolver();

		Cursor[] cursors = new Cursor[6];
		
		if(sourceScope != null) {
			if(sourceScope == 1) {
				Long monthStartD = null;
				Long monthEndD = null;
				if(monthId != null){
					monthStartD = monthStart;
					monthEndD = monthEnd;
				}
				SQLiteDatabase db = JsbvSchemaHelper.getInstance(ctx).getReadableDatabase();
				boolean isTagSet = false;
				for(Long tagId : clusterIds) {
					if(tagId != null && tagId > 0 ) {
						isTagSet = true;
						break;
					}
				}
				boolean dateTagSet = false;
				// dateTagSet can only become true when isTagSet already is, so the first query
				// runs exactly when a positive cluster id is given; date tags alone do not trigger
				// it here, unlike listMedia.
				if(dateTags != null && dateTags.size() > 0 && (userTags == null || userTags.size() == 0) && isTagSet) {
					dateTagSet = true;
				}
				if(isTagSet || dateTagSet) {
					cursors[0] = MediaQuery.queryMediasByTagMediaIds(
							db, monthStartD, monthEndD, dateTags, "production_date desc", clusterIds);
				}

				if(userTags != null) {
					cursors[1] = MediaQuery.queryMediasByUserTagIdList(db, monthStartD, monthEndD, dateTags, "production_date desc", userTags);
				}
			}else if(sourceScope == 2) {
				Long monthStartD = null;
				Long monthEndD = null;
				if(monthId != null){
					monthStartD = monthStart;
					monthEndD = monthEnd;
				}
				SQLiteDatabase db = JsbvSchemaHelper.getInstance(ctx).getReadableDatabase();
				boolean isTagSet = false;
				for(Long tagId : clusterIds) {
					if(tagId != null && tagId > 0 ) {
						isTagSet = true;
						break;
					}
				}
				boolean dateTagSet = false;
				if(dateTags != null && dateTags.size() > 0 && (userTags == null || userTags.size() == 0) && isTagSet) {
					dateTagSet = true;
				}
				if(isTagSet || dateTagSet) {
					cursors[2] = MediaQuery.queryJs3MediasByTagMediaIds(
							db, monthStartD, monthEndD, dateTags, "production_date desc", clusterIds);
				}

				// On the js3 side user tags need at least one entry, as in listMedia.
				if(userTags != null && userTags.size() > 0) {
					cursors[3] = MediaQuery.queryJs3MediasByUserTagIdList(db, monthStartD, monthEndD, dateTags, "production_date desc", userTags);
				}
			}else if(sourceScope == 3) {
				String timeCond;
				if(monthId != null) {
					timeCond = "favorite_flag=1 and production_date between " + monthStart + " and " + monthEnd;
				}else{
					timeCond = "favorite_flag=1";
				}
				cursors[0] = resolver.query(
						JSBVRecognitionProvider.FAVORITES_MANAGE,
						null, timeCond, null, null);
				cursors[2] = resolver.query(
						JSBVRecognitionProvider.FAVORITES_JS3,
						null, timeCond, null, null);
			}else {
				String timeCond = "";
				if(monthId != null) {
					timeCond = "production_date between " + monthStart + " and " + monthEnd;
				}
				cursors[0] = resolver.query(
						JSBVRecognitionProvider.HOME_MEDIAS_MANAGE,
						null, timeCond, null, null);
				cursors[2] = resolver.query(
						JSBVRecognitionProvider.HOME_MEDIAS_JS3,
						null, timeCond, null, null);
				if(userTags != null) {
					String userCond = "clusters_users.server_id in (" + TextUtils.join(",", userTags) + ")";
					if(monthId != null) {
						userCond += " and production_date between " + monthStart + " and " + monthEnd;
					}
					cursors[1] = resolver.query(
							JSBVRecognitionProvider.USER_CLUSTER_MEDIAS_MANAGE,
							null, userCond, null, "production_date desc");
					cursors[3] = resolver.query(
							JSBVRecognitionProvider.USER_CLUSTER_MEDIAS_JS3,
							null, userCond, null, "production_date desc");
				}
			}

		}else {
			String timeCond = null;
			if(monthId != null) {
				timeCond = "production_date between "
						+ monthStart + " and " + monthEnd;
			}
			cursors[0] = resolver.query(
					JSBVRecognitionProvider.MEDIAS_MANAGE,
					null, timeCond, null, "production_date desc");
			cursors[2] = resolver.query(
					JSBVRecognitionProvider.MEDIAS_JS3,
					null, timeCond, null, "production_date desc");

			timeCond = "mime_type in ('image/jpeg', 'image/png')";
			if(monthId != null) {
				timeCond = "mime_type in ('image/jpeg', 'image/png') and datetaken between " + monthStart + " and " + monthEnd;
			}

			long hdRestoredTime = PreferenceAccessor.getLong(resolver, "hdImageRestoredTime");
			if(hdRestoredTime > 0){
				timeCond += " and datetaken > " + hdRestoredTime;
			}
			cursors[4] = resolver.query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					null,
					timeCond,
					null,
					"datetaken desc");
			timeCond = "mime_type in ('video/mp4', 'video/quicktime')";
			if(monthId != null) {
				timeCond = "mime_type in ('video/mp4', 'video/quicktime') and datetaken between " + monthStart + " and " + monthEnd;
			}
			cursors[5] = resolver.query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					null,
					timeCond,
					null,
					"datetaken desc");
		}
		
		for(int i=0;i<cursors.length;i++) {
			Cursor cursor = cursors[i];
			if(cursor == null) {
				continue;
			}
			try {
				if(i <= 3) {
					while(cursor.moveToNext()) {
						Media media = Media.fromCursor(cursor);
						media.sourceType = 2;
						result.add(media);
					}
				}else{
					while(cursor.moveToNext()) {
						Media media = new Media();
						media.sourceType = 1;
						media.deviceName = Build.MODEL;
						switch(i) {
							case 4:
								media.localId = cursor.getLong(cursor.getColumnIndex("_id"));
								media.localPath = cursor.getString(cursor.getColumnIndex("_data"));
								if(!new File(media.localPath).exists()){
									continue;
								}
								media.fileName = media.localPath.substring(media.localPath.lastIndexOf("/") + 1);
								media.fileType = 8;
								media.fileSize = cursor.getLong(cursor.getColumnIndex("_size"));
								media.productionDate = cursor.getLong(cursor.getColumnIndex("datetaken"));
								media.tag = cursor.getInt(cursor.getColumnIndex("orientation"));
								break;
							case 5:
								media.localId = cursor.getLong(cursor.getColumnIndex("_id"));
								media.localPath = cursor.getString(cursor.getColumnIndex("_data"));
								if(!new File(media.localPath).exists()){
									continue;
								}
								media.fileName = media.localPath.substring(media.localPath.lastIndexOf("/") + 1);
								media.fileType = 32;
								media.fileSize = cursor.getLong(cursor.getColumnIndex("_size"));
								media.productionDate = cursor.getLong(cursor.getColumnIndex("datetaken"));
								break;
							default: break;
						}

						result.add(media);
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
			}finally{
				cursor.close();
			}
		}

		Collections.sort(result, new MediaDescendingComparator());
		
		return result;
	}
	
	/**
	 * Removes stored thumbnail files and marks every media row of both sides as not downloaded.
	 */
	public static void clearThumbnailCache(Context ctx) {
		Stream.of(AppUtils.getFilesDirectory(ctx).listFiles()).forEach(new Consumer<File>() {
			// The callback deletes each File it receives; the return value of delete is ignored.
			@Override
			public void accept(File f) {
				f.delete();
			}
		});
		
		// Resetting thumb_downloaded to 0 with no selection touches every row, so the flag no
		// longer claims files that were just deleted.
		ContentValues clearCv = new ContentValues();
		clearCv.put("thumb_downloaded", 0);
		
		ContentResolver resolver = ctx.getContentResolver();
		resolver.update(JSBVRecognitionProvider.MEDIAS_MANAGE, clearCv, null, null);
		resolver.update(JSBVRecognitionProvider.MEDIAS_JS3, clearCv, null, null);
	}
	
	/**
	 * Groups provider rows into named clusters for one type, attaches up to six newest media and a
	 * rank to each, drops empty ones, and adds the favorites or user-home pseudo clusters. Results
	 * from the manage side come before the js3 side; callers sort afterwards.
	 */
	private static List<Cluster> buildClusters(Context ctx, int clusterType, String locale) {
		ContentResolver resolver = ctx.getContentResolver();
		
		UserClusterDao userClusterDao = new UserClusterDao(ctx);
		
		List<Cluster> result = new ArrayList<Cluster>();
		
		Uri[] clusterUris;
		// Types 1 and 2 read system and user-defined rows for both sides; type 4 reads only face
		// rows; any other type returns an empty list.
		switch(clusterType) {
		case 1:
			clusterUris = new Uri[] {
					JSBVRecognitionProvider.PLACE_MANAGE,
					JSBVRecognitionProvider.PLACE_JS3,
					JSBVRecognitionProvider.USER_PLACE_MANAGE,
					JSBVRecognitionProvider.USER_PLACE_JS3
			};
			break;
		case 2:
			clusterUris = new Uri[] {
					JSBVRecognitionProvider.TAG_MANAGE,
					JSBVRecognitionProvider.TAG_JS3,
					JSBVRecognitionProvider.USER_TAG_MANAGE,
					JSBVRecognitionProvider.USER_TAG_JS3
			};
			break;
		case 4:
			clusterUris = new Uri[] {
					JSBVRecognitionProvider.FACE_MANAGE,
					JSBVRecognitionProvider.FACE_JS3,
			};
			break;
		default:
			return result;
		}
		
		// One name-keyed map per side, so rows with the same name on the same side merge, while
		// equal names on different sides stay separate clusters.
		Map<String, Cluster> manageCache = new HashMap<>();
		Map<String, Cluster> jsbvCache = new HashMap<>();

		for(int i=0;i<clusterUris.length;i++) {
			Uri uri = clusterUris[i];
			Cursor cursor = resolver.query(uri, null, null, null, null);
			if(cursor == null) {
				// A null cursor from any URI stops the build; result is only filled in the second
				// pass, so this returns an empty list.
				return result;
			}
			String[] pickupMemos = ctx.getResources().getStringArray(R.array.pickup_memo_array);
			Map<String, Cluster> cache;
			int clientId;
			// clientId is 1 for the MANAGE URIs and 2 for the others; it becomes the cluster mode
			// that the count helpers use to choose tables.
			if(uri.equals(JSBVRecognitionProvider.PLACE_MANAGE)
				|| uri.equals(JSBVRecognitionProvider.TAG_MANAGE)
				|| uri.equals(JSBVRecognitionProvider.USER_PLACE_MANAGE)
				|| uri.equals(JSBVRecognitionProvider.USER_TAG_MANAGE)
				|| uri.equals(JSBVRecognitionProvider.FACE_MANAGE)) {
				clientId = 1;
				cache = manageCache;
			}else{
				clientId = 2;
				cache = jsbvCache;
			}

			while(cursor.moveToNext()) {
				// User-defined rows come after the system URIs in the array. A user row whose name
				// already exists only lends its alternateServerId to that cluster; otherwise it
				// becomes a cluster of its own.
				if(uri.equals(JSBVRecognitionProvider.USER_PLACE_MANAGE)
					|| uri.equals(JSBVRecognitionProvider.USER_PLACE_JS3)
					|| uri.equals(JSBVRecognitionProvider.USER_TAG_MANAGE)
					|| uri.equals(JSBVRecognitionProvider.USER_TAG_JS3)) {
					Cluster tagCluster = Cluster.fromCursorLite(ctx, cursor, clientId);
					String key = tagCluster.clusterName;
					if(cache.containsKey(key)) {
						Cluster relatedCluster = cache.get(key);
						relatedCluster.alternateServerId = tagCluster.alternateServerId;
					}else{
						cache.put(key, tagCluster);
					}
				} else if (uri.equals(JSBVRecognitionProvider.FACE_MANAGE)
						|| uri.equals(JSBVRecognitionProvider.FACE_JS3)) {
					// Face rows with the same name merge, and the extra server ids are added to
					// relatedIds.
					Cluster cluster = Cluster.fromPeopleCursor(ctx, cursor, clientId);
					String key = cluster.clusterName;
					if(cache.containsKey(key)) {
						Cluster relatedCluster = cache.get(key);
						relatedCluster.relatedIds.add(cluster.serverId);
					}else{
						cache.put(key, cluster);
					}
				} else {
					Cluster cluster = Cluster.fromCursor(ctx, cursor, clientId);
					if (clusterType == 1) {
						// Place clusters get the requested locale as their country code.
						cluster.updateDisplayCountry(locale);
					}
					String clusterName = cluster.clusterName;
					// Names listed in pickup_memo_array are replaced by one localized name, so
					// every variant of the memo tag merges into a single cluster.
					if (AppUtils.containsString(pickupMemos, clusterName)) {
						Locale defLocale = LocaleUtils.defaultLocale();
						if (defLocale.equals(Locale.JAPAN)) {
							clusterName = ctx.getString(R.string.pickup_memo_jp);
						} else {
							clusterName = ctx.getString(R.string.pickup_memo_en);
						}
						cluster.clusterName = clusterName;
					}
					if (cache.containsKey(cluster.clusterName)) {
						Cluster relatedCluster = cache.get(cluster.clusterName);
						List<Long> relatedIds = relatedCluster.relatedIds;
						// relatedIds stays free of duplicates even when several rows share a
						// server id.
						if (!relatedIds.contains(cluster.serverId)) {
							relatedIds.add(cluster.serverId);
						}
					} else {
						cache.put(cluster.clusterName, cluster);
					}
				}
			}
			cursor.close();
		}
		@SuppressWarnings("unchecked")
		Map<String, Cluster>[] caches = new Map[] {
				manageCache, jsbvCache
		};

		// Second pass: index 0 is the manage map and index 1 the js3 map, which decides which
		// media URIs are queried.
		for(int cIndex=0;cIndex < caches.length;cIndex++) { //Manage, JSBV
			for(Map.Entry<String, Cluster> entry : caches[cIndex].entrySet()) {
				final Cluster cluster = entry.getValue();
				// The cluster's own id and its related ids are joined for an in clause. Example:
				// serverId 5 with related [7, 9] gives 5,7,9, inlined as numbers.
				List<Long> clusterIds = new ArrayList<Long>();
				clusterIds.add(cluster.serverId);
				clusterIds.addAll(cluster.relatedIds);
				int length = clusterIds.size();
				String ids = "";
				for (int i = 0; i < length; i++) {
					ids += (clusterIds.get(i)).toString();
					if (i + 1 < length) {
						ids += ",";
					}
				}
				Uri mediaUri;
				String mediaSelection = null;
				// The single argument defaults to the cluster type for the in-clause query; face
				// clusters replace it with their id or name.
				String[] selectionArgs = new String[] {
						String.valueOf(clusterType)};
				if(cIndex == 0) {
					// Faces with the #000 prefix are looked up by id, others by name, the same
					// rule the count helpers use.
					if(clusterType == 4) {
						if (cluster.clusterName.startsWith("#000")) {
							mediaUri = JSBVRecognitionProvider.FACE_ID_MEDIAS_MANAGE;
							selectionArgs[0] = Long.toString(cluster.serverId);
						} else {
							mediaUri = JSBVRecognitionProvider.FACE_NAME_MEDIAS_MANAGE;
							selectionArgs[0] = cluster.clusterName;
						}
					}else{
						mediaUri = JSBVRecognitionProvider.CLUSTER_MEDIAS_MANAGE;
						mediaSelection = "clusters_manage.server_id in (" + ids + ") AND clusters_manage.cluster_type=?";
					}
				} else {
					if(clusterType == 4) {
						if (cluster.clusterName.startsWith("#000")) {
							mediaUri = JSBVRecognitionProvider.FACE_ID_MEDIAS_JS3;
							selectionArgs[0] = Long.toString(cluster.serverId);
						} else {
							mediaUri = JSBVRecognitionProvider.FACE_NAME_MEDIAS_JS3;
							selectionArgs[0] = cluster.clusterName;
						}
					}else{
						mediaUri = JSBVRecognitionProvider.CLUSTER_MEDIAS_JS3;
						mediaSelection = "clusters_js3.server_id in (" + ids + ") AND clusters_js3.cluster_type=?";
					}
				}

				// The limit is appended after the sort order, so the query asks for the six newest
				// media at most.
				Cursor cursor = resolver.query(
					mediaUri,
					null, mediaSelection,
					selectionArgs, "production_date desc"
					+ " limit 6 ");
				if(cursor != null) {
					List<Media> mediaList = new ArrayList<Media>();
					while(cursor.moveToNext()) {
						Media media = Media.fromCursor(cursor);
						mediaList.add(media);
					}
					cursor.close();

					// Media of a linked user-defined tag are added from the same side, then
					// everything is re-sorted before being cut to six.
					if(cluster.alternateServerId != null) {
						//ユーザ定義のメディアをタグセットする
						List<Media> userMediaList = null;
						if(cIndex == 0) {
							userMediaList = userClusterDao.listMediaByTag(1, cluster.alternateServerId);
						}else{
							userMediaList = userClusterDao.listMediaByTag(2, cluster.alternateServerId);
						}
						mediaList.addAll(userMediaList);
					}
		
					Collections.sort(mediaList, new MediaDescendingComparator());
					
					// A face cluster puts its people file media at index 0 after sorting, so the
					// face photo is always the first of the six; queryCachedClusters relies on
					// this for slot p1_.
					if(cluster.clusterType == 4){
						ContentResolver defRes = ctx.getContentResolver();
						Uri mediaCacheUri;
						if(cluster.mode == 2){
							mediaCacheUri = JSBVRecognitionProvider.MEDIAS_JS3;
						}else{
							mediaCacheUri = JSBVRecognitionProvider.MEDIAS_MANAGE;
						}
						Cursor fcursor = defRes.query(mediaCacheUri, null, "server_id=?", new String[]{Long.toString(cluster.peopleFileId)}, null);
						if(fcursor != null){
							if(fcursor.moveToFirst()){ mediaList.add(0, Media.fromCursor(fcursor)); }
							fcursor.close();
						}
					}
					// subList returns a view over the first six; the list is not changed
					// afterwards.
					if(mediaList.size() > 6) {
						mediaList = mediaList.subList(0, 6);
					}
					cluster.setMediaList(mediaList);
					
					// Tag rank is the media count over all merged ids plus the linked user tag's
					// js3 links.
					if(clusterType == 2) {
						Long[] tagIds = (Long[]) clusterIds.toArray(new Long[clusterIds.size()]);
						cluster.rank = countClusterMediaByIds(ctx, cluster.mode, tagIds);
						if(cluster.alternateServerId != null) {
							cluster.rank += countTagUsersJs3(ctx, cluster.mode, cluster.alternateServerId);
						}
					}else if(clusterType == 1) {
						// Place rank filters by admin area when the country matches the locale,
						// otherwise by country; an empty filter skips the count.
						String filterAdmin;
						if(locale.equals(cluster.countryCode)) {
							filterAdmin = cluster.adminArea1;
						}else{
							filterAdmin = cluster.countryCode;
						}
						//絞り込み条件が空の場合は件数を取得しない
						if(!TextUtils.isEmpty(filterAdmin))
							cluster.rank = countClusters(ctx, cluster.mode, filterAdmin, locale);
						if(cluster.alternateServerId != null) {
							cluster.rank += countTagUsersManage(ctx, cluster.mode, cluster.alternateServerId);
						}
						if(cluster.pendingIds.size() > 0) {
							cluster.rank += countMediaTags(ctx, cluster.mode, cluster.relatedIds);
						}
					} else {
						// Face clusters with fewer than two media are dropped; a failed count (-1)
						// is dropped too.
						if(cluster.clusterName.startsWith("#000")){
							cluster.rank = countClusterById(ctx, cluster.mode, cluster.serverId);
						}else{
							cluster.rank = countClusterByName(ctx, cluster.mode, cluster.clusterName);
						}
						if(cluster.rank < 2) {
							continue;
						}
					}
					// Any cluster whose rank is zero is dropped; a -1 from a failed count passes
					// this test.
					if(cluster.rank == 0) {
						continue;
					}

					result.add(cluster);
				}

			}
		}
		
		// Favorites pseudo cluster: up to six favorites, manage rows first and then js3 with no
		// re-sort, with serverId -1 and mode 3, inserted at the front only when the count is
		// positive.
		if(clusterType == 2) {
			String selection = "favorite_flag=?";
			String[] selectionArgs = new String[] {
					String.valueOf(1) };
			Cursor manageCursor = resolver.query(JSBVRecognitionProvider.FAVORITES_MANAGE, null,
					selection, selectionArgs, null);
			Cursor js3Cursor = resolver.query(JSBVRecognitionProvider.FAVORITES_JS3, null,
					selection, selectionArgs, null);
			MergeCursor mc = new MergeCursor(new Cursor[] {
					manageCursor, js3Cursor });

			List<Media> mediaList = new ArrayList<Media>();
			while (mc.moveToNext()) {
				mediaList.add(Media.fromCursor(mc));
				if (mediaList.size() >= 6) {
					break;
				}
			}
			mc.close();

			Cluster favoriteCluster = new Cluster();
			favoriteCluster.serverId = -1;
			favoriteCluster.clusterName = ctx.getString(R.string.pickup_favorite);
			favoriteCluster.lastUpdated = -1;
			favoriteCluster.mode = 3;

			favoriteCluster.setMediaList(mediaList);
			favoriteCluster.rank = countFavorites(ctx);
			favoriteCluster.clusterType = clusterType;

			if (favoriteCluster.rank > 0) {
				result.add(0, favoriteCluster);
			}

		}
		
		// User-home pseudo cluster for places: homes of both sides joined with their media, newest
		// first per side, capped at six.
		if(clusterType == 1) {
			SQLiteDatabase db = JsbvSchemaHelper.getInstance(ctx).getReadableDatabase();
			String manageUserHomeQuery = "select * from %%USER_HOME_TABLE%% as home "
					+ "inner join %%MEDIAS_TABLE%% as media on home.%%HOME_FILE_ID%%=media.%%MEDIA_ID%% "
					+ "order by media.production_date desc ";
			// The template is filled with plain replace, so the same join text serves both sides
			// with their own table and column names.
			manageUserHomeQuery = manageUserHomeQuery.replace("%%USER_HOME_TABLE%%", "user_home_manage")
					.replace("%%MEDIAS_TABLE%%", "medias_manage")
					.replace("%%HOME_FILE_ID%%", "file_manage_id")
					.replace("%%MEDIA_ID%%", "server_id");
			String js3UserHomeQuery = "select * from %%USER_HOME_TABLE%% as home "
					+ "inner join %%MEDIAS_TABLE%% as media on home.%%HOME_FILE_ID%%=media.%%MEDIA_ID%% "
					+ "order by media.production_date desc ";
			js3UserHomeQuery = js3UserHomeQuery.replace("%%USER_HOME_TABLE%%", "user_home_js3")
					.replace("%%MEDIAS_TABLE%%", "medias_js3")
					.replace("%%HOME_FILE_ID%%", "file_js3_id")
					.replace("%%MEDIA_ID%%", "server_id");
			Cursor manageCursor = db.rawQuery(manageUserHomeQuery, null);
			Cursor js3Cursor = db.rawQuery(js3UserHomeQuery, null);
			MergeCursor mc = new MergeCursor(new Cursor[] {
					manageCursor, js3Cursor });
			List<Media> mediaList = new ArrayList<Media>();
			while (mc.moveToNext()) {
				mediaList.add(Media.fromCursor(mc));
				if (mediaList.size() >= 6) {
					break;
				}
			}
			mc.close();

			final Cluster userHomeCluster = new Cluster();
			userHomeCluster.serverId = -1;
			userHomeCluster.clusterType = 1;
			userHomeCluster.mode = 4;
			userHomeCluster.setMediaList(mediaList);
			userHomeCluster.countryCode = locale;
			userHomeCluster.lastUpdated = -1;

			// The home name comes from the jp resource only when the locale is exactly jp; every
			// other locale uses the en resource.
			if (TextUtils.equals(locale, "jp")) {
				userHomeCluster.clusterName = ctx.getString(R.string.place_home_jp);
			} else {
				userHomeCluster.clusterName = ctx.getString(R.string.place_home_en);
			}
			userHomeCluster.adminArea1 = userHomeCluster.clusterName;
			userHomeCluster.rank = countUserHomes(ctx);

			//同名のクラスタがあれば自宅クラスタをまとめる
			Cluster target = null;
			for(Cluster cls : result) {
				if(!TextUtils.equals(cls.getClusterName(), userHomeCluster.clusterName)) {
					continue;
				}
				target = cls;
				break;
			}
			if(target != null) {
				target.mode = userHomeCluster.mode;
				target.rank += userHomeCluster.rank;
				List<Media> existMediaList = target.getMediaList();
				if(existMediaList.size() < 6) {
					List<Media> mergedMediaList = new ArrayList<Media>();
					mergedMediaList.addAll(existMediaList);
					mergedMediaList.addAll(userHomeCluster.getMediaList());

					Collections.sort(mergedMediaList, new MediaDescendingComparator());
					if(mergedMediaList.size() > 6) {
						mergedMediaList = mergedMediaList.subList(0, 6);
					}
					target.setMediaList(mergedMediaList);
				}
			}else{
				// Without a match the home cluster is appended even when its rank is 0, unlike the
				// favorites cluster.
				result.add(userHomeCluster);
			}
		}

		
		return result;
	}

	/**
	 * Drops all manage-side provider rows and the stored log versions, so the next sync starts
	 * from scratch.
	 */
	public static void clearManageCache(Context ctx) {
		ContentResolver resolver = ctx.getContentResolver();
		SharedPreferences prefs = AppUtils.getDefaultPrefs(ctx);

		resolver.delete(JSBVRecognitionProvider.MEDIAS_MANAGE, null, null);
		resolver.delete(JSBVRecognitionProvider.MEDIA_TAGS_MANAGE, null, null);
		resolver.delete(JSBVRecognitionProvider.TAG_MANAGE, null, null);
		resolver.delete(JSBVRecognitionProvider.PLACE_MANAGE, null, null);
		resolver.delete(JSBVRecognitionProvider.FAVORITES_MANAGE, null, null);
		// getAll is only read; each removal goes through its own editor and apply, so the loop
		// never changes the map it iterates.
		for(Map.Entry<String, ?> entryItme : prefs.getAll().entrySet()){
			String key = entryItme.getKey();
			if(key.startsWith("pref.key.mediasmanagelogver.")){
				prefs.edit().remove(key).apply();
			}else if(key.startsWith("pref.key.pickupmanagelogver.")){
				prefs.edit().remove(key).apply();
			}else if(key.startsWith("pref.key.placemanagelogver.")){
				prefs.edit().remove(key).apply();
			}else if(key.startsWith("pref.key.favoritemanagelogver")){
				prefs.edit().remove(key).apply();
			}else if(key.startsWith("pref.key.userplacemanagelogver.")){
				prefs.edit().remove(key).apply();
			}else if(key.startsWith("pref.key.userpickupmanagelogver.")){
				prefs.edit().remove(key).apply();
			}
		}
	}

	/**
	 * js3 counterpart of clearManageCache; these prefixes have no trailing dot, so any key that
	 * starts with them matches.
	 */
	public static void clearJs3Cache(Context ctx) {
		ContentResolver resolver = ctx.getContentResolver();
		SharedPreferences prefs = AppUtils.getDefaultPrefs(ctx);

		resolver.delete(JSBVRecognitionProvider.MEDIAS_JS3, null, null);
		resolver.delete(JSBVRecognitionProvider.MEDIA_TAGS_JS3, null, null);
		resolver.delete(JSBVRecognitionProvider.TAG_JS3, null, null);
		resolver.delete(JSBVRecognitionProvider.PLACE_JS3, null, null);
		resolver.delete(JSBVRecognitionProvider.FAVORITES_JS3, null, null);
		for(Map.Entry<String, ?> entryItme : prefs.getAll().entrySet()){
			String key = entryItme.getKey();
			if(key.startsWith("pref.key.mediasjs3logver")){
				prefs.edit().remove(key).apply();
			}else if(key.startsWith("pref.key.pickupjs3logver")){
				prefs.edit().remove(key).apply();
			}else if(key.startsWith("pref.key.placejs3logver")){
				prefs.edit().remove(key).apply();
			}else if(key.startsWith("pref.key.favoritejs3logver")){
				prefs.edit().remove(key).apply();
			}else if(key.startsWith("pref.key.userplacejs3logver")){
				prefs.edit().remove(key).apply();
			}else if(key.startsWith("pref.key.userpickupjs3logver")){
				prefs.edit().remove(key).apply();
			}
		}
	}
	
	/**
	 * Place count from the provider's count view. The args are the type 1, the admin or country
	 * filter and the locale; an empty filter is sent as an empty string. Returns -1 when the
	 * cursor is null or empty, and the Integer scope must be non-null.
	 */
	public static int countClusters(Context ctx, Integer sourceScope, String filterAdmin, String locale) {
		ContentResolver resolver = ctx.getContentResolver();

		if (TextUtils.isEmpty(filterAdmin)) {
			filterAdmin = "";
		}

		Cursor cursor = null;
		if (sourceScope == 1) {
			cursor = resolver.query(JSBVRecognitionProvider.CLUSTER_COUNT_MANAGE,
					null, null, new String[] {
							String.valueOf(1), filterAdmin, locale},
					null);
		} else {
			cursor = resolver.query(JSBVRecognitionProvider.CLUSTER_COUNT_JS3,
					null, null, new String[] {
							String.valueOf(1), filterAdmin, locale},
					null);
		}
		if(cursor == null) {
			return -1;
		}
		if(!cursor.moveToNext()) {
			cursor.close();
			return -1;
		}
		int result = cursor.getInt(0);
		cursor.close();

		return result;
	}

	/**
	 * Counts media for a second-level admin area with the country fixed to jp. With group by
	 * tag_id, moveToFirst reads the count of the first group only.
	 */
	public static int countClusterByAdmin(Context ctx, Integer sourceScope, String admin) {
		SQLiteDatabase db = JsbvSchemaHelper.getInstance(ctx).getReadableDatabase();
		String clusterTable = sourceScope == 1 ? "clusters_manage" : "clusters_js3";
		String mediaTagsTable = sourceScope == 1 ? "media_tags_manage" : "media_tags_js3";

		StringBuilder sqlBulder = new StringBuilder();
		sqlBulder.append("select count() media_id from ");
		sqlBulder.append(mediaTagsTable);
		sqlBulder.append(" where tag_id in (select server_id from ");
		sqlBulder.append(clusterTable);
		sqlBulder.append(" where cluster_type=? and admin2=? and country_code=?) group by tag_id");

		Cursor cursor = db.rawQuery(sqlBulder.toString(),
				new String[] {
						Integer.toString(1),
						admin,
						"jp" });
		if(cursor == null) {
			return 0;
		}
		int photoCount = 0;
		if(cursor.moveToFirst()) {
			photoCount = cursor.getInt(0);
		}
		cursor.close();
		return photoCount;
	}

	/**
	 * The first argument is the type 2 and the ids follow. Example: ids 10 and 11 give args 2, 10,
	 * 11. A null id throws on toString. Returns -1 when nothing comes back.
	 */
	public static int countClusterMediaByIds(Context ctx, Integer sourceScope, Long... clusterIds) {
		ContentResolver resolver = ctx.getContentResolver();
		String[] selectionArgs = new String[1 + clusterIds.length];
		selectionArgs[0] = String.valueOf(2);
		for(int i=1;i<selectionArgs.length;i++) {
			selectionArgs[i] = clusterIds[i-1].toString();
		}

		Cursor cursor;
		if (sourceScope == 1) {
			cursor = resolver.query(JSBVRecognitionProvider.CLUSTER_COUNT_MANAGE,
					null, null, selectionArgs, null);
		} else {
			cursor = resolver.query(JSBVRecognitionProvider.CLUSTER_COUNT_JS3,
					null, null, selectionArgs, null);
		}
		if(cursor == null) {
			return -1;
		}
		if(!cursor.moveToNext()) {
			cursor.close();
			return -1;
		}
		int result = cursor.getInt(0);
		cursor.close();

		return result;
	}

	/**
	 * Face count by name on the chosen side; -1 when the cursor is null or empty.
	 */
	public static int countClusterByName(Context ctx, Integer sourceScope, String tagName) {
		ContentResolver resolver = ctx.getContentResolver();

		Cursor cursor;
		if (sourceScope == 1) {
			cursor = resolver.query(JSBVRecognitionProvider.FACE_NAME_COUNT_MANAGE,
					null, null, new String[]{tagName}, null);
		} else {
			cursor = resolver.query(JSBVRecognitionProvider.FACE_NAME_COUNT_JS3,
					null, null, new String[]{tagName}, null);
		}
		if(cursor == null) {
			return -1;
		}
		if(!cursor.moveToNext()) {
			cursor.close();
			return -1;
		}
		int result = cursor.getInt(0);
		cursor.close();

		return result;
	}

	/**
	 * Face count by face-group id on the chosen side; -1 when the cursor is null or empty.
	 */
	public static int countClusterById(Context ctx, Integer sourceScope, long id) {
		ContentResolver resolver = ctx.getContentResolver();

		Cursor cursor;
		if (sourceScope == 1) {
			cursor = resolver.query(JSBVRecognitionProvider.FACE_ID_COUNT_MANAGE,
					null, null, new String[]{Long.toString(id)}, null);
		} else {
			cursor = resolver.query(JSBVRecognitionProvider.FACE_ID_COUNT_JS3,
					null, null, new String[]{Long.toString(id)}, null);
		}
		if(cursor == null) {
			return -1;
		}
		if(!cursor.moveToNext()) {
			cursor.close();
			return -1;
		}
		int result = cursor.getInt(0);
		cursor.close();

		return result;
	}

	/**
	 * タグと撮影日の条件に一致するメディアの件数を取得する。
	 */
	public static int countMediaBySources(Context ctx, Integer sourceScope, List<String> dateList, Long... clusterIds) {
		SQLiteDatabase db = JsbvSchemaHelper.getInstance(ctx).getReadableDatabase();

		TimeZone localTimeZone = TimeZone.getDefault();
		String hoursOffsetText = AppUtils.getHoursOffsetText(localTimeZone);
		String minutesOffsetText = AppUtils.getMinutesOffsetText(localTimeZone);

		// The strftime modifiers turn production_date into a local calendar date: production_date
		// is divided by 1000 because it holds milliseconds, unixepoch reads seconds, and the
		// offset texts shift to the device time zone.
		List<String> propTimeModifiers = new ArrayList<String>();
		propTimeModifiers.add("'unixepoch'");
		if(!TextUtils.isEmpty(hoursOffsetText)) {
			propTimeModifiers.add(hoursOffsetText);
		}
		if(!TextUtils.isEmpty(minutesOffsetText)) {
			propTimeModifiers.add(minutesOffsetText);
		}

		String mediasTable;
		String mediaTagsTable;
		if(sourceScope == 1){
			mediasTable = "medias_manage";
			mediaTagsTable = "media_tags_manage";
		}else{
			mediasTable = "medias_js3";
			mediaTagsTable = "media_tags_js3";
		}

		String selection = "";
		List<String> selectionArgs = new ArrayList<>();
		if(clusterIds.length > 0){
			List<String> whereConditions = new ArrayList<String>();
			for(int i=0;i<clusterIds.length;i++){
				// Negative ids are skipped and the rest are bound as arguments, so the placeholder
				// count always equals the argument count.
				if(clusterIds[i] >= 0){
					whereConditions.add("?");
					selectionArgs.add(Long.toString(clusterIds[i]));
				}
			}
			if(whereConditions.size() > 0){
				selection = "server_id in (select media_id from %%MEDIA_TAGS%% where tag_id in ("
						+ TextUtils.join(",", whereConditions) + "))";
			}
		}
		if(dateList.size() > 0){
			String[] dateConditions = new String[dateList.size()];
			for(int i=0;i<dateList.size();i++){
				dateConditions[i] = ClusterSearch.buildDateCondition("date_source", dateList.get(i));
			}
			if(selection.length() > 0){
				selection += " and ";
			}
			selection += TextUtils.join(" and ", dateConditions);
		}

		StringBuilder baseQuery = new StringBuilder();
		baseQuery.append("select count(*) from ");
		// The derived table is aliased medias_manage on both sides; only the inner table name
		// changes through the placeholder.
		baseQuery.append("(select *, strftime('%Y.%m.%d',production_date / 1000, "
				+ TextUtils.join(",", propTimeModifiers) + ") as date_source from %%MEDIAS%%) as medias_manage");
		if(!TextUtils.isEmpty(selection)) {
			baseQuery.append(" where ");
			baseQuery.append(selection);
		}

		// replaceAll takes a regex, and the percent signs in the placeholders are not special, so
		// they match literally.
		Cursor cursor = db.rawQuery(baseQuery.toString().replaceAll("%%MEDIA_TAGS%%", mediaTagsTable).replaceAll("%%MEDIAS%%", mediasTable),
				selectionArgs.toArray(new String[selectionArgs.size()]));
		if(cursor == null) {
			return 0;
		}
		int count = 0;
		if(cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		return count;
	}

	/**
	 * Counts media of one side with any of the tags and taken after date (exclusive). Without ids
	 * the args stay null, which rawQuery accepts when the SQL has no placeholders.
	 */
	public static int countMediaByDate(Context ctx, Integer sourceScope, Long date, Long... clusterIds) {
		SQLiteDatabase db = JsbvSchemaHelper.getInstance(ctx).getReadableDatabase();

		TimeZone localTimeZone = TimeZone.getDefault();
		String hoursOffsetText = AppUtils.getHoursOffsetText(localTimeZone);
		String minutesOffsetText = AppUtils.getMinutesOffsetText(localTimeZone);

		List<String> propTimeModifiers = new ArrayList<String>();
		propTimeModifiers.add("'unixepoch'");
		if(!TextUtils.isEmpty(hoursOffsetText)) {
			propTimeModifiers.add(hoursOffsetText);
		}
		if(!TextUtils.isEmpty(minutesOffsetText)) {
			propTimeModifiers.add(minutesOffsetText);
		}

		String selection = "";
		String[] selectionArgs = null;
		if(clusterIds.length > 0){
			String[] strClusterIds = new String[clusterIds.length];
			selectionArgs = new String[clusterIds.length];
			for(int i=0;i<clusterIds.length;i++){
				strClusterIds[i] = "?";
				selectionArgs[i] = Long.toString(clusterIds[i]);
			}
			if(sourceScope == 1) {
				selection = "server_id in (select media_id from media_tags_manage where tag_id in ("
						+ TextUtils.join(",", strClusterIds) + "))";
			}else{
				selection = "server_id in (select media_id from media_tags_js3 where tag_id in ("
						+ TextUtils.join(",", strClusterIds) + "))";
			}
		}
		if(date != null){
			if(selection.length() > 0){
				selection += " and ";
			}
			selection += "production_date>" + date;
		}

		String baseQuery = "select count(*) from ";
		if(sourceScope == 1) {
			baseQuery += "(select *, strftime('%Y.%m.%d',production_date / 1000, "
					+ TextUtils.join(",", propTimeModifiers) + ") as date_source from medias_manage) as medias_manage";
		}else {
			baseQuery += "(select *, strftime('%Y.%m.%d',production_date / 1000, "
					+ TextUtils.join(",", propTimeModifiers) + ") as date_source from medias_js3) as medias_js3";
		}
		if(!TextUtils.isEmpty(selection)) {
			baseQuery += " where " + selection;
		}

		Cursor cursor = db.rawQuery(baseQuery, selectionArgs);
		if(cursor == null) {
			return 0;
		}
		int count = 0;
		if(cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		return count;
	}

	/**
	 * Counts tag links for the ids on one side: 1 selects the manage table, any other value js3.
	 * An empty or null list returns 0 without a query.
	 */
	public static int countMediaTags(Context ctx, int clusterType, List<Long> ids) {
		if(ids == null || ids.size() == 0) {
			return 0;
		}
		
		String placeHolders = "";
		for(int i=0;i<ids.size();i++) {
			placeHolders += "?";
			if(i + 1 < ids.size()) {
				placeHolders += ",";
			}
		}
		
		String[] selectionArgs = new String[ids.size()];
		for(int i=0;i<ids.size();i++) {
			selectionArgs[i] = ids.get(i).toString();
		}
		
		SQLiteDatabase db = JsbvSchemaHelper.getInstance(ctx).getReadableDatabase();
		Cursor cursor = db.query(clusterType == 1 ? "media_tags_manage" : "media_tags_js3",
				new String[] { "count(*)" }, "tag_id in (" + placeHolders + ")",
				selectionArgs, null, null, null);
		if(cursor == null) {
			return 0;
		}

		int result = 0;
		if(cursor.moveToFirst()) {
			result = cursor.getInt(0);
		}

		cursor.close();

		return result;
	}
	
	/**
	 * The suffix fixes the type column value (1 here), while clusterType still chooses the table.
	 */
	public static int countTagUsersManage(Context ctx, Integer clusterType, long relatedClusterId) {
		return countTagUserMediaLinks(ctx, 1, clusterType.intValue(), relatedClusterId);
	}

	/**
	 * Same as countTagUsersManage with type column value 2.
	 */
	public static int countTagUsersJs3(Context ctx, Integer clusterType, long relatedClusterId) {
		return countTagUserMediaLinks(ctx, 2, clusterType.intValue(), relatedClusterId);
	}

	/**
	 * Counts links of a user-defined tag: the table comes from clusterType (1 manage, otherwise
	 * js3) and the type column must equal targetClusterType. Example: clusterType 2, target 1
	 * reads the js3 table for rows of type 1.
	 */
	public static int countTagUserMediaLinks(Context ctx, int targetClusterType, int clusterType,
			long relatedClusterId) {
		SQLiteDatabase db = JsbvSchemaHelper.getInstance(ctx).getReadableDatabase();

		String baseQuery = "select count(*) from "
				+ (clusterType == 1 ? "media_tags_users_manage" : "media_tags_users_js3")
				+ "  where tag_id=? and type=?";

		Cursor cursor = db.rawQuery(baseQuery,
				new String[] {
						Long.toString(relatedClusterId),
						Integer.toString(targetClusterType)
				});
		if(cursor == null) {
			return 0;
		}
		int photoCount = 0;
		if(cursor.moveToFirst()) {
			photoCount = cursor.getInt(0);
		}
		cursor.close();
		return photoCount;
	}
	
	/**
	 * Adds the first column of both favorite count views; a null or empty cursor adds nothing.
	 */
	public static int countFavorites(Context ctx) {
		ContentResolver resolver = ctx.getContentResolver();
		Cursor[] cursors = new Cursor[] {
				resolver.query(JSBVRecognitionProvider.FAVORITE_COUNT_MANAGE,
						null, null, null, null),
				resolver.query(JSBVRecognitionProvider.FAVORITE_COUNT_JS3,
						null, null, null, null)
		};
		int sum = 0;
		for(Cursor cursor : cursors) {
			if(cursor == null) {
				continue;
			}
			if(!cursor.moveToFirst()) {
				cursor.close();
				continue;
			}else{
				sum += cursor.getInt(0);
			}
			cursor.close();
		}
		return sum;
	}

	/**
	 * Counts home rows of both sides by loading every row; an empty table adds nothing.
	 */
	public static int countUserHomes(Context ctx) {
		SQLiteDatabase db = JsbvSchemaHelper.getInstance(ctx).getReadableDatabase();
		Cursor manageCursor = db.query("user_home_manage", null,
				null, null, null, null, null);
		Cursor js3Cursor = db.query("user_home_js3", null,
				null, null, null, null, null);
		Cursor[] cursors = new Cursor[] {
				manageCursor, js3Cursor
		};
		int sum = 0;
		for(Cursor cursor : cursors) {
			if(cursor == null) {
				continue;
			}
			if(!cursor.moveToFirst()) {
				cursor.close();
				continue;
			}else{
				sum += cursor.getCount();
			}
			cursor.close();
		}
		return sum;
	}
	
	/**
	 * Builds the place choices shown for one media: system place clusters tagged on it,
	 * user-defined place tags linked to it, and the home cluster when the media is a home photo.
	 * Duplicates by name are merged, and the list is sorted home first.
	 */
	public static List<UserDefClusterItem> listUserDefItemsForMedia(Context ctx, Media media) {
		List<UserDefClusterItem> result = new ArrayList<UserDefClusterItem>();

		ContentResolver resolver = ctx.getContentResolver();
		SQLiteDatabase db = JsbvSchemaHelper.getInstance(ctx).getReadableDatabase();
		Cursor[] cursors = new Cursor[] {
			null, null
		};
		if(!media.isJs3()) {
			// The where clause on the joined media_id makes the left join keep only clusters
			// tagged on this media, each marked selected 1.
			String query = "select *, '' as name,  1 as selected"
					+ " from clusters_manage as c"
					+ " left join media_tags_manage as mtm"
					+ " on c.server_id=mtm.tag_id"
					+ " where mtm.media_id=? and c.cluster_type=?";
			cursors[0] = db.rawQuery(query, new String[]{
					String.valueOf(media.serverId),
					String.valueOf(1)
			});
			cursors[1] = resolver.query(JSBVRecognitionProvider.USER_PLACE_MANAGE,
					null, "media_tag.media_id=?", new String[] {
							Long.toString(media.serverId) }, null);
		}else{
			String query = "select *, '' as name,  1 as selected"
					+ " from clusters_js3 as c"
					+ " left join media_tags_js3 as mtj"
					+ " on c.server_id=mtj.tag_id"
					+ " where mtj.media_id=? and c.cluster_type=?";
			cursors[0] = db.rawQuery(query, new String[]{
					String.valueOf(media.serverId),
					String.valueOf(1)
			});
			cursors[1] = resolver.query(JSBVRecognitionProvider.USER_PLACE_JS3,
					null, "media_tag.media_id=?", new String[] {
							Long.toString(media.serverId) }, null);
		}

		// The locale comes from the country setting, defaulting to jp, and is lowercased with
		// Locale.ENGLISH as elsewhere.
		String locale = ctx.getSharedPreferences("general_setting",
				Context.MODE_PRIVATE).getString("country_setting", "jp")
				.toLowerCase(Locale.ENGLISH);
		for(int i=0;i<cursors.length;i++){
			Cursor cursor = cursors[i];
			if(cursor == null) {
				continue;
			}
			while(cursor.moveToNext()){
				UserDefClusterItem item = new UserDefClusterItem();
				if(i == 0) {
					Cluster cluster = Cluster.fromCursor(ctx, cursor, media.isJs3() ? 2 : 1);
					cluster.updateDisplayCountry(locale);
					List<Long> tagIds = new ArrayList<Long>();
					tagIds.add(cluster.serverId);
					cluster.rank = countClusters(ctx, cluster.mode, cluster.adminArea1, cluster.countryCode);
					item.cluster = new UserDefCluster(cluster.getClusterName(), cluster.clusterType);
					item.cluster.cluster = cluster;
					item.cluster.name = cluster.getClusterName();
					item.selected = cursor.getInt(cursor.getColumnIndex("selected")) == 1;
				}else {
					Cluster tagCluster = Cluster.fromCursorLite(ctx, cursor, media.isJs3() ? 2 : 1);
					// Rows from the user place URIs are expected to carry an alternateServerId,
					// since longValue is called on it directly.
					tagCluster.rank = countTagUsersManage(ctx, tagCluster.mode, tagCluster.alternateServerId.longValue());
					item.cluster = UserDefCluster.fromCursor(cursor);
					item.cluster.cluster = tagCluster;
					item.selected = true;
				}

				UserDefClusterItem sameItem = null;
				for(UserDefClusterItem existItem : result) {
					if(existItem.cluster.name.equals(item.cluster.name)) {
						//重複が存在
						sameItem = existItem;
						break;
					}
				}
				// A duplicate name copies its alternateServerId onto the first item, and selected
				// stays true once any copy is selected.
				if(sameItem != null) {
					//同じものがすでに存在する
					sameItem.cluster.cluster.alternateServerId = item.cluster.cluster.alternateServerId;
					if(!sameItem.selected) {
						sameItem.selected = item.selected;
					}
				}else{
					//同じものが存在しない
					result.add(item);
				}
			}
			cursor.close();
		}

		Cursor manageCursor;
		if(!media.isJs3()) {
			manageCursor = db.query("user_home_manage", new String[] {"count(*)" },
					"file_manage_id=?", new String[]{ Long.toString(media.serverId) }, null, null, null);
		}else{
			manageCursor = db.query("user_home_js3", new String[] {"count(*)" },
					"file_js3_id=?", new String[]{ Long.toString(media.serverId) }, null, null, null);
		}
		if (manageCursor != null) {
			if(manageCursor.moveToFirst()){
				int count = manageCursor.getInt(0);
				// The home choice is added only when this media appears in a home table; its rank
				// is the total number of homes.
				if(count > 0) {
					final Cluster userHomeCluster = new Cluster();
					userHomeCluster.serverId = -1;
					userHomeCluster.clusterType = 1;
					userHomeCluster.mode = 4;
					userHomeCluster.countryCode = locale;
					userHomeCluster.lastUpdated = -1;

					if (TextUtils.equals(locale, "jp")) {
						userHomeCluster.clusterName = ctx.getString(R.string.place_home_jp);
					} else {
						userHomeCluster.clusterName = ctx.getString(R.string.place_home_en);
					}
					userHomeCluster.adminArea1 = userHomeCluster.clusterName;
					userHomeCluster.rank = countUserHomes(ctx);

					UserDefClusterItem item = new UserDefClusterItem();
					item.cluster = new UserDefCluster(userHomeCluster.getClusterName(), userHomeCluster.clusterType);
					item.cluster.cluster = userHomeCluster;
					item.cluster.name = userHomeCluster.getClusterName();
					item.selected = true;
					result.add(item);
				}
			}

			manageCursor.close();
		}

		final String[] userHomeNames = new String[] {
				ctx.getString(R.string.place_home_en),
				ctx.getString(R.string.place_home_jp)
		};

		Collections.sort(result, new Comparator<UserDefClusterItem>() {
			@Override
			public int compare(UserDefClusterItem item1, UserDefClusterItem item2) {
				boolean isHomePlace1 = isPlaceHome(item1);
				boolean isHomePlace2 = isPlaceHome(item2);

				Long t1 = item1.cluster.cluster.alternateServerId;
				Long t2 = item2.cluster.cluster.alternateServerId;

				// Order: home names first, then items linked to a user-defined tag, then the rest.
				// Among linked items larger ids come first. Example: t1 5 and t2 9 give diff 4, so
				// item2 sorts ahead.
				if(isHomePlace1 && !isHomePlace2) {
					return -1;
				}else if(!isHomePlace1 && isHomePlace2) {
					return 1;
				}

				if(t1 != null && t2 == null) {
					return -1;
				}
				if(t1 == null && t2 != null) {
					return 1;
				}

				if(t1 == null || t2 == null) {
					return 0;
				}

				long diff = t2 - t1;
				if(diff < 0) { return -1; }
				if(diff == 0) { return 0; }
				return 1;
			}

			private boolean isPlaceHome(UserDefClusterItem item1) {
				for(String str : userHomeNames) {
					if(TextUtils.equals(item1.cluster.name, str)) {
						return true;
					}
				}
				return false;
			}
		});


		return result;
	}


	/**
	 * Builds the tag choices for one media: every tag cluster except those whose tag_result is
	 * other, with selected showing whether this media carries it, plus the user-defined tags
	 * linked to it. Items are merged by name.
	 */
	public static List<UserDefClusterItem> listUserDefTagItemsForMedia(Context ctx, Media media) {
		List<UserDefClusterItem> result = new ArrayList<UserDefClusterItem>();

		ContentResolver resolver = ctx.getContentResolver();
		SQLiteDatabase db = JsbvSchemaHelper.getInstance(ctx).getReadableDatabase();
		Cursor[] cursors = new Cursor[] {
			null, null
		};
		if(!media.isJs3()) {
			// The inner CASE marks rows joined to this media, and group by server_id reduces the
			// join to one row per cluster.
			String query = "select * from "
					+ "(select *, tag_result as name,  CASE WHEN mtm.media_id=? THEN 1 ELSE 0 END as selected"
					+ " from clusters_manage as c"
					+ " left join media_tags_manage as mtm"
					+ " on c.server_id=mtm.tag_id"
					+ " order by c.server_id, selected)"
					+ " where cluster_type=? AND tag_result!='other' group by server_id";
			cursors[0] = db.rawQuery(query, new String[]{
					String.valueOf(media.serverId),
					String.valueOf(2)
			});
			cursors[1] = resolver.query(JSBVRecognitionProvider.USER_TAG_MANAGE,
					null, "media_tag.media_id=?", new String[] {
							Long.toString(media.serverId) }, null);
		}else{
			String query = "select * from "
					+ "(select *, tag_result as name,  CASE WHEN mtj.media_id=? THEN 1 ELSE 0 END as selected"
					+ " from clusters_js3 as c"
					+ " left join media_tags_js3 as mtj"
					+ " on c.server_id=mtj.tag_id"
					+ " order by c.server_id,selected)"
					+ " where cluster_type=? AND tag_result!='other' group by server_id";
			cursors[0] = db.rawQuery(query, new String[]{
					String.valueOf(media.serverId),
					String.valueOf(2)
			});
			cursors[1] = resolver.query(JSBVRecognitionProvider.USER_TAG_JS3,
					null, "media_tag.media_id=?", new String[] {
							Long.toString(media.serverId) }, null);
		}

		for(int i=0;i<cursors.length;i++) {
			Cursor cursor = cursors[i];
			if(cursor == null) {
				continue;
			}
			while(cursor.moveToNext()) {
				UserDefClusterItem item = new UserDefClusterItem();
				Cluster cluster;
				if(i == 0) {
					cluster = Cluster.fromCursor(ctx, cursor, media.isJs3() ? 2 : 1);
					List<Long> tagIds = new ArrayList<Long>();
					tagIds.add(cluster.serverId);
					tagIds.addAll(cluster.relatedIds);
					cluster.rank = countClusterMediaByIds(ctx, cluster.mode, (Long[]) tagIds.toArray(new Long[tagIds.size()]));
					item.cluster = new UserDefCluster(cluster);
					item.cluster.cluster = cluster;
					item.cluster.name = cluster.getClusterName();
					item.selected = cursor.getInt(cursor.getColumnIndex("selected")) == 1;
				}else {
					cluster = Cluster.fromCursorLite(ctx, cursor, media.isJs3() ? 2 : 1);
					List<Long> tagIds = new ArrayList<Long>();
					tagIds.add(cluster.serverId);
					cluster.rank = countTagUsersJs3(ctx, cluster.mode, cluster.alternateServerId.longValue());
					item.cluster = UserDefCluster.fromCursor(cursor);
					item.cluster.cluster = cluster;
					item.selected = true;
				}

				UserDefClusterItem sameItem = null;
				for(UserDefClusterItem existItem : result) {
					if(existItem.cluster.name.equals(item.cluster.name)) {
						//重複が存在
						sameItem = existItem;
						break;
					}
				}
				// For a duplicate name: selected becomes true if either is selected. If the
				// existing item already has a positive user-tag id, a further user-tag row is
				// skipped. Otherwise the id is copied, and the server id and rank are added to the
				// existing item.
				if(sameItem != null) {
					//同じものがすでに存在する
					if(item.selected) {
						sameItem.selected = item.selected;
					}
					Long alternateServerId = sameItem.cluster.cluster.alternateServerId;
					if(alternateServerId != null && alternateServerId > 0){
						if(i == 1){//ユーザ定義タグ
							continue;
						}
					}else {
						sameItem.cluster.cluster.alternateServerId = item.cluster.cluster.alternateServerId;
					}
					sameItem.cluster.cluster.relatedIds.add(item.cluster.cluster.serverId);
					sameItem.cluster.cluster.rank += item.cluster.cluster.rank;
				}else{
					//同じものが存在しない
					if(i == 0){
						Cursor tagCursor = resolver.query(JSBVRecognitionProvider.USER_TAG_MANAGE, null,
								"tag.name=?", new String[]{cluster.getClusterName()}, null);
						if(tagCursor != null){
							if(tagCursor.moveToFirst()){
								Cluster tagCluster = Cluster.fromCursorLite(ctx, tagCursor, media.isJs3() ? 2 : 1);
								cluster.rank += countTagUsersJs3(ctx, tagCluster.mode, tagCluster.alternateServerId.longValue());
								cluster.alternateServerId = tagCluster.alternateServerId;
							}
							tagCursor.close();
						}
					}
					result.add(item);
				}
			}
			cursor.close();
		}

		return result;
	}

	/**
	 * Finds every cluster that shares an event title with a cluster tagged on this media, merges
	 * them by title into type 3 clusters and ranks each over all merged ids.
	 */
	public static List<Cluster> listEventClustersForMedia(Context ctx, Media media) {
		List<Cluster> result = new ArrayList<>();

		ContentResolver resolver = ctx.getContentResolver();
		SQLiteDatabase db = JsbvSchemaHelper.getInstance(ctx).getReadableDatabase();
		String mediaTagTable;
		String clusterTable;
		if(media.isJs3()){
			mediaTagTable = "media_tags_js3";
			clusterTable = "clusters_js3";
		}else{
			mediaTagTable = "media_tags_manage";
			clusterTable = "clusters_manage";
		}
		// The subquery collects the event titles of this media's clusters; the outer query returns
		// every tag link whose cluster has one of those titles.
		String query = "select cluster.*, NULL as name"
				+ " from " + mediaTagTable + " as" + " media_tag"
				+ " left join " + clusterTable + " as cluster"
				+ " on media_tag.tag_id=cluster.server_id"
				+ " where cluster.event_title in (select event_title"
				+ " from " + clusterTable + " as cluster"
				+ " left join " + mediaTagTable + " as media_tag"
				+ " on cluster.server_id=media_tag.tag_id"
				+ " where media_tag.media_id=?)";
		Cursor cursor = db.rawQuery(query, new String[]{
				Long.toString(media.serverId)
		});
		if(cursor != null) {
			while(cursor.moveToNext()) {
				Cluster cluster = Cluster.fromCursor(ctx, cursor, media.isJs3() ? 2 : 1);
				cluster.clusterType = 3;
				cluster.clusterName = cluster.eventTitle;
				Cluster sameCluster = null;
				for(Cluster resultCluster : result) {
					if(TextUtils.equals(resultCluster.clusterName, cluster.clusterName)) {
						sameCluster = resultCluster;
						break;
					}
				}
				if(sameCluster != null){
					sameCluster.relatedIds.add(cluster.serverId);
				}else {
					result.add(cluster);
				}
			}

			for(Cluster resultCluster : result) {
				List<Long> tagIds = new ArrayList<Long>();
				tagIds.add(resultCluster.serverId);
				tagIds.addAll(resultCluster.relatedIds);
				resultCluster.rank = countClusterMediaByIds(ctx, resultCluster.mode, tagIds.toArray(new Long[tagIds.size()]));
			}
			cursor.close();

		}
		return result;
	}

	/**
	 * Lists the face clusters for one media on its side (2 for js3, 1 otherwise), merged by name.
	 * Each gets the service id of that side and a rank by id or name.
	 */
	public static List<Cluster> listFaceClustersForMedia(Context ctx, Media media) {
		List<Cluster> dest = new ArrayList<>();

		SQLiteDatabase db = JsbvSchemaHelper.getInstance(ctx).getReadableDatabase();
		int storageType = media.isJs3() ? 2 : 1;
		// A row matches when both storage types fit and either fg.file_id or rf.file_id is this
		// media. The media id is inlined as a number.
		String query = "select "
				+ "  fg.*, "
				+ "up.people_name "
				+ "from "
				+ "  user_people"
				+ " up "
				+ "    left join face_group_people"
				+ " fg on up.server_id=fg.user_people_id"
				+" \tleft join reco_face_result"
				+ " rf on fg.server_id=rf.face_group_people_id"
				+ " where "
				+ "  (fg.storage_type=" + storageType + " and rf.storage_type=" + storageType + ") and "
				+ "  (fg.file_id=" + media.serverId
				+ " or rf.file_id=" + media.serverId + ")"
				+ " ";

		Cursor cursor = db.rawQuery(query, null);
		if(cursor != null) {
			while(cursor.moveToNext()) {
				Cluster cluster = Cluster.fromPeopleCursor(ctx, cursor, storageType);
				cluster.clusterType = 4;
				cluster.peopleServiceId = storageType == 2 ? media.chargeAccountId : media.exServiceId;
				Cluster sameCluster = null;
				for(Cluster resultCluster : dest) {
					if(TextUtils.equals(resultCluster.clusterName, cluster.clusterName)) {
						sameCluster = resultCluster;
						break;
					}
				}
				if(sameCluster != null){
					sameCluster.relatedIds.add(cluster.serverId);
				}else {
					dest.add(cluster);
				}
			}

			for(Cluster resultCluster : dest) {
				List<Long> tagIds = new ArrayList<Long>();
				tagIds.add(resultCluster.serverId);
				tagIds.addAll(resultCluster.relatedIds);
				if (resultCluster.clusterName.startsWith("#000")) {
					resultCluster.rank = countClusterById(ctx, resultCluster.mode, resultCluster.serverId);
				} else {
					resultCluster.rank = countClusterByName(ctx, resultCluster.mode, resultCluster.clusterName);
				}
			}
			cursor.close();

		}

		return dest;
	}

	/**
	 * Substring search over place admin names (type 1) or tag names (type 2) on both sides; other
	 * types return an empty list. The input is bound, but percent and underscore in it still act
	 * as LIKE wildcards.
	 */
	public static List<UserDefClusterItem> searchUserDefItemsByName(Context ctx, int clusterType, String clusterName) {
		List<UserDefClusterItem> result = new ArrayList<UserDefClusterItem>();
		
		ContentResolver resolver = ctx.getContentResolver();

		String locale = ctx.getSharedPreferences("general_setting",
				Context.MODE_PRIVATE).getString("country_setting", "jp")
				.toLowerCase(Locale.ENGLISH);

		if(clusterType == 1) {
			Cursor manageCursor = resolver.query(
					JSBVRecognitionProvider.PLACE_JS3,
					null,
					"admin1 LIKE '%' || ? || '%'",
					new String[]{ clusterName }, null);
			if(manageCursor != null) {
				while(manageCursor.moveToNext()) {
					Cluster cluster = Cluster.fromCursor(ctx, manageCursor, 2);
					UserDefClusterItem userDefCluster = new UserDefClusterItem();
					userDefCluster.cluster = new UserDefCluster(cluster.adminArea1, clusterType);
					userDefCluster.cluster.cluster = cluster;
					result.add(userDefCluster);
				}
				manageCursor.close();
			}

			Cursor jsbvCursor = resolver.query(
					JSBVRecognitionProvider.PLACE_MANAGE,
					null,
					"admin1 LIKE '%' || ? || '%'",
					new String[]{ clusterName }, null);
			if(jsbvCursor != null) {
				while(jsbvCursor.moveToNext()) {
					Cluster cluster = Cluster.fromCursor(ctx, jsbvCursor, 1);
					// Only manage-side place results get the country code from the locale; js3
					// results keep the country code their row gives them.
					cluster.updateDisplayCountry(locale);
					UserDefClusterItem udc = new UserDefClusterItem();
					udc.cluster = new UserDefCluster(cluster.adminArea1, clusterType);
					udc.cluster.cluster = cluster;
					result.add(udc);
				}
				jsbvCursor.close();
			}
		}else if(clusterType == 2){
			Cursor manageCursor = resolver.query(
					JSBVRecognitionProvider.TAG_JS3,
					null,
					"name LIKE '%' || ? || '%'",
					new String[]{ clusterName }, null);
			if(manageCursor != null) {
				while(manageCursor.moveToNext()) {
					Cluster cluster = Cluster.fromCursor(ctx, manageCursor, 2);

					UserDefClusterItem userDefCluster = new UserDefClusterItem();
					userDefCluster.cluster = new UserDefCluster(cluster.clusterName, clusterType);
					userDefCluster.cluster.cluster = cluster;
					result.add(userDefCluster);
				}
				manageCursor.close();
			}
			Cursor jsbvCursor = resolver.query(
					JSBVRecognitionProvider.TAG_MANAGE,
					null,
					"name LIKE '%' || ? || '%'",
					new String[]{ clusterName }, null);
			if(jsbvCursor != null) {
				while(jsbvCursor.moveToNext()) {
					Cluster cluster = Cluster.fromCursor(ctx, jsbvCursor, 1);
					UserDefClusterItem udc = new UserDefClusterItem();
					udc.cluster = new UserDefCluster(cluster.clusterName, clusterType);
					udc.cluster.cluster = cluster;
					result.add(udc);
				}
				jsbvCursor.close();
			}
		}
		
		return result;
	}

	/**
	 * 自由定義タグを検索する。
	 *
	 * @param ctx Context
	 * @param lang 言語
	 * @param type 1=Manage それ以外=JS3
	 * @param clusterName クラスタ名
	 * @param exist 完全一致で検索する場合true
	 * @return 自由定義タグリスト
	 */
	public static List<UserDefClusterItem> searchUserDefItems(Context ctx, String lang, int type, String clusterName, boolean exist) {
		return searchUserDefItemsAll(ctx, 1, type, lang, clusterName, exist);
	}

	/**
	 * 都道府県コードとフリガナで自由定義タグを検索する。
	 *
	 * @param ctx Context
	 * @param type 1=Manage それ以外=JS3
	 * @param item 都道府県コードとフリガナを持つUserDefClusterItem
	 * @return 自由定義タグリスト
	 */
	public static List<UserDefClusterItem> searchUserTagsByPref(Context ctx, int type, UserDefClusterItem item, String lang, String preName) {
		List<UserDefClusterItem> result = new ArrayList<UserDefClusterItem>();

		SQLiteDatabase db = JsbvSchemaHelper.getInstance(ctx).getReadableDatabase();
		String mediaTagTable = type == 1 ? "media_tags_users_manage" : "media_tags_users_js3";
		String query = "select "
				+ "  tag._id, tag.server_id, case tag.type when 1 then case when sub_l.admin1 is not null then sub_l.admin1 || tag.name else tag.name end else tag.name end as name, tag.kana, tag.type, tag.lang, tag.preset, tag.pref_code, tag.v_sync_version"
				+ " from "
				+ "  clusters_users as tag"
				+ "     left join " + mediaTagTable
				+ " as media_tag on tag.server_id=media_tag.tag_id"
				+ "     left join subdivision_location as sub_l on tag.server_id=sub_l.user_location_id"
				+ "     left join subdivision_tag as sub_t on tag.server_id=sub_t.user_tag_id"
				+ " where "
				+ "  tag.type=? AND "
				+ "  (tag.lang=? OR tag.lang IS NULL) AND "
				+ "  tag.pref_code=? AND "
				+ "  tag.kana LIKE ? || '%' || ? || '%' ";
		Cursor cursor = db.rawQuery(query, new String[] {
						Integer.toString(1), lang,
						Integer.toString(item.cluster.prefCode.intValue()),
						TextUtils.isEmpty(item.cluster.kana) ? "" : item.cluster.kana,
						preName
		});
		if(cursor == null) {
			return result;
		}
		while(cursor.moveToNext()) {
			UserDefClusterItem userCluster = new UserDefClusterItem();
			userCluster.cluster = UserDefCluster.fromCursor(cursor);
			result.add(userCluster);
		}
		cursor.close();

		return result;
	}

	/**
	 * Concatenates the kana search and the composed-name search without removing duplicates, so a
	 * tag found by both appears twice.
	 */
	public static List<UserDefClusterItem> searchUserDefItemsAll(Context ctx, int clusterType, int type, String lang, String clusterName, boolean exist) {
		List<UserDefClusterItem> result = new ArrayList<UserDefClusterItem>();
		List<UserDefClusterItem> searchResult1 = searchUserClusters(ctx, clusterType, lang, clusterName, exist);
		result.addAll(searchResult1);
		List<UserDefClusterItem> searchResult2 = searchUserClustersViaMedia(ctx, clusterType, type, lang, clusterName, exist);
		result.addAll(searchResult2);
		return result;
	}

	/**
	 * 自由定義タグをclusters_usersテーブルから検索する。
	 *
	 * @param ctx Context
	 * @param type クラスタの種類
	 * @param lang 言語
	 * @param kana フリガナ
	 * @param exist 完全一致で検索する場合true
	 * @return 自由定義タグリスト
	 */
	private static List<UserDefClusterItem> searchUserClusters(Context ctx, int type, String lang, String kana, boolean exist) {
		List<UserDefClusterItem> result = new ArrayList<UserDefClusterItem>();

		SQLiteDatabase db = JsbvSchemaHelper.getInstance(ctx).getReadableDatabase();

		String where = "type=? AND (lang=? OR lang IS NULL) AND kana=?";
		if(!exist){
			where = "type=? AND (lang=? OR lang IS NULL) AND kana LIKE '%' || ? || '%' ";
		}
		Cursor cursor = db.query("clusters_users", null, where,
				new String[] {
						Integer.toString(type), lang, kana }, null, null, null);
		if(cursor == null) {
			return result;
		}
		while(cursor.moveToNext()) {
			UserDefClusterItem item = new UserDefClusterItem();
			item.cluster = UserDefCluster.fromCursor(cursor);
			result.add(item);
		}
		cursor.close();

		return result;
	}

	/**
	 * 地域名を連結したクラスタ名で自由定義タグを検索する。
	 *
	 * @param ctx Context
	 * @param clusterType クラスタの種類
	 * @param type 1=Manage それ以外=JS3
	 * @param lang 言語
	 * @param clusterName クラスタ名
	 * @param exist 完全一致で検索する場合true
	 * @return 自由定義タグリスト
	 */
	private static List<UserDefClusterItem> searchUserClustersViaMedia(Context ctx, int clusterType, int type, String lang, String clusterName, boolean exist) {
		List<UserDefClusterItem> result = new ArrayList<UserDefClusterItem>();

		SQLiteDatabase db = JsbvSchemaHelper.getInstance(ctx).getReadableDatabase();
		String mediaTagTable = type == 1 ? "media_tags_users_manage" : "media_tags_users_js3";
		String innerQuery1 = "select "
				+ "  tag._id, tag.server_id, case tag.type when 1 then case when sub_l.admin1 is not null then case when tag.lang='jp' then sub_l.admin1 || tag.name when tag.lang IS NULL then sub_l.admin1 || tag.name else sub_l.admin1 || ' ' || tag.name end else tag.name end else tag.name end as name, tag.kana, tag.type, tag.lang, tag.preset, tag.pref_code, tag.v_sync_version "
				+ "from "
				+ "  clusters_users as tag "
				+ "    left join " + mediaTagTable + " as media_tag on tag.server_id=media_tag.tag_id "
				+ "    left join subdivision_location as sub_l on tag.server_id=sub_l.user_location_id "
				+ "    left join subdivision_tag as sub_t on tag.server_id=sub_t.user_tag_id "
				+ "where "
				+ "  tag.type=? AND (tag.lang=? OR tag.lang IS NULL)";

		String innerQuery2 = "select "
				+ "  * "
				+ "from (" +innerQuery1 + ")";
		String query;
		String where;
		// The composed name is filtered outside the inner query, so the match works on the
		// prefixed name and not only on tag.name.
		if(exist){
			where = "name=?";
		}else{
			where = "name LIKE '%' || ? || '%' ";
		}
		query = innerQuery2 + " where " + where;
		Cursor cursor = db.rawQuery(query, new String[] {
				Integer.toString(clusterType), lang, clusterName });
		if(cursor == null) {
			return result;
		}
		while(cursor.moveToNext()) {
			UserDefClusterItem item = new UserDefClusterItem();
			item.cluster = UserDefCluster.fromCursor(cursor);
			result.add(item);
		}
		cursor.close();

		return result;
	}

	/**
	 * Sets or clears a favorite on the server, then mirrors it into the local favorites table of
	 * the side given by scope. Returns false when the request fails, the status is not 200 or the
	 * body is not a number.
	 */
	public static boolean updateFavorite(Context ctx, final int scope, final long fileId, boolean favorite) {
		final String fileIdString = String.valueOf(fileId);
		ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("dataType", String.valueOf(scope)));
		postParams.add(new BasicNameValuePair("fileId", fileIdString));
		// Unfavoriting is sent as deleteFlag 1; favoriting sends no flag.
		if(!favorite) {
			postParams.add(new BasicNameValuePair("deleteFlag", String
					.valueOf(1)));
		}

		HttpClient client = createHttpClient();
		HttpPost post = buildPostRequest(
				"https://www.task-server.example/api/view/favoriteUpdate", postParams);
		HttpResponse response;
		try {
			if(!ServerChecker.getInstance().isJsbvTaskReachable(ctx)) {
				throw new IOException("JsbvServerTask status is revoked.");
			}
			response = client.execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			if(statusCode != 200) {
				if(statusCode == 401) {
					clearManageCache(ctx);
					clearJs3Cache(ctx);
				}
				return false;
			}
		} catch (Exception e) {
			return false;
		}

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(response
					.getEntity().getContent()));
			StringBuilder sb = new StringBuilder();
			String line;
			while((line = reader.readLine()) != null) {
				sb.append(line);
			}
			// The response body is the favorite's server id as plain text; anything else throws
			// NumberFormatException and yields false.
			long serverId = Long.valueOf(sb.toString());

			if (scope == 1) {
				ContentValues cv = new ContentValues();
				cv.put("server_id", serverId);
				cv.put("file_manage_id", fileIdString);
				cv.put("favorite_flag", favorite ? 1 : 0);

				ContentResolver resolver = ctx.getContentResolver();
				// Update by file id first and insert only when no row changed, so each file keeps
				// a single favorites row per side.
				int index = resolver.update(JSBVRecognitionProvider.FAVORITES_MANAGE,
						cv, "file_manage_id"
								+ "=?", new String[] { fileIdString });
				if (index <= 0) {
					resolver.insert(JSBVRecognitionProvider.FAVORITES_MANAGE, cv);
				}
			} else {
				ContentValues cv = new ContentValues();
				cv.put("server_id", serverId);
				cv.put("file_js3_id", fileIdString);
				cv.put("favorite_flag", favorite ? 1 : 0);

				ContentResolver resolver = ctx.getContentResolver();
				int index = resolver.update(JSBVRecognitionProvider.FAVORITES_JS3,
						cv, "file_js3_id"
								+ "=?", new String[] { fileIdString });
				if (index <= 0) {
					resolver.insert(JSBVRecognitionProvider.FAVORITES_JS3, cv);
				}
			}

			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Reads the whole body in the platform default charset, joining lines without separators, and
	 * always closes the reader.
	 */
	private static String readBody(HttpResponse response) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(response
					.getEntity().getContent()));
			String line;
			while((line = reader.readLine()) != null) {
				sb.append(line);
			}
		}finally{
			if(reader != null) {
				reader.close();
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * Every element must have numeric id, lat and lon; a missing one throws JSONException to the
	 * caller.
	 */
	private static List<HomeLocation> parseUserHomes(JSONArray array)throws JSONException {
		List<HomeLocation> l = new ArrayList<>();
		for(int i=0;i<array.length();i++) {
			JSONObject m = array.getJSONObject(i);
			Long id = m.getLong("id");
			Double lat = m.getDouble("lat");
			Double lon = m.getDouble("lon");
			HomeLocation loc = new HomeLocation(id, lat, lon);
			l.add(loc);
		}
		return l;
	}
	
	/**
	 * Returns null when the account, the request or the parsing fails, or for any non-200 status;
	 * an empty server array gives an empty list, so null and empty mean different things.
	 */
	public static List<HomeLocation> fetchUserHomes(Context context) {
		try {
			Long jsbvAccountId = getAccountJson(context).getLong("id");
			HttpClient client = createHttpClient();
			HttpGet get = buildGetRequest(
					"https://www.app-server.example/api/home/userHomeList",
					new ParamBuilder().addParam("jsbvAccountId", jsbvAccountId).getParams());
			if(!ServerChecker.getInstance().isJsbvReachable(context)) {
				throw new IOException("JsbvServerApp status is revoked.");
			}
			HttpResponse getResponse = client.execute(get);
			if(getResponse.getStatusLine().getStatusCode() != 200) {
				return null;
			}else {
				JSONArray ahList = new JSONArray(readBody(getResponse));
				return parseUserHomes(ahList);
			}
		}catch(Exception e) {
		}
		return null;
	}
	
	/**
	 * 自宅を登録する。
	 *
	 * @param context {@link Context}
	 * @param lat 緯度
	 * @param lon 経度
	 * @param preHomeResultId 仮自宅のID。指定しない場合は<code>null</code>
	 * @return 成功時<code>true</code>
	 */
	public static boolean createUserHome(Context context, Double lat, Double lon, Long preHomeResultId) {
		try {
			Long jsbvAccountId = getAccountJson(context).getLong("id");
			HttpClient client = createHttpClient();
			ParamBuilder builder = new ParamBuilder().addParam("jsbvAccountId", jsbvAccountId)
					.addParam("lat", lat).addParam("lon", lon);
			if(preHomeResultId != null){
				builder.addParam("preHomeResultId", preHomeResultId);
			}
			HttpPost post = buildPostRequest(
					"https://www.task-server.example/api/home/createUserHome",
					builder.getParams());
			if(!ServerChecker.getInstance().isJsbvTaskReachable(context)) {
				throw new IOException("JsbvServerTask status is revoked.");
			}
			HttpResponse postResponse = client.execute(post);
			if(postResponse.getStatusLine().getStatusCode() != 200) {
				return false;
			}
			return true;
		}catch(Exception e) {
		}
		return false;
	}
	
	/**
	 * Deletes one home by id; any failure or a non-200 status returns false.
	 */
	public static boolean deleteUserHome(Context context, Long homeId) {
		try {
			Long jsbvAccountId = getAccountJson(context).getLong("id");
			HttpClient client = createHttpClient();
			HttpPost post = buildPostRequest(
					"https://www.task-server.example/api/home/deleteUserHome",
					new ParamBuilder().addParam("jsbvAccountId", jsbvAccountId).addParam("homeId", homeId).getParams());
			if(!ServerChecker.getInstance().isJsbvTaskReachable(context)) {
				throw new IOException("JsbvServerTask status is revoked.");
			}
			HttpResponse postResponse = client.execute(post);
			if(postResponse.getStatusLine().getStatusCode() != 200) {
				return false;
			}
			return true;
		}catch(Exception e) {
		}
		return false;
	}
	
	/**
	 * 指定タイプのクラスターのキャッシュを最新にする。
	 * 
	 * @param context {@link Context}
	 * @param clusterType {@link Cluster} のタイプ
	 */
	public static void refreshCache(Context context, int clusterType) {
		ContentResolver resolver = context.getContentResolver();

		String cacheSelection1 = "cluster_type=" + clusterType;
		String cacheSelection2 = "cluster_type=" + clusterType;
		resolver.delete(JSBVRecognitionProvider.CLUSTER_CACHE_MANAGE,
				cacheSelection1, null);
		resolver.delete(JSBVRecognitionProvider.CLUSTER_CACHE_JS3,
				cacheSelection2, null);
		
		// Tag clusters go to the favorite cache (mode 3), the manage cache (mode 1) or the js3
		// cache (any other mode).
		if(clusterType == 2) {
			resolver.delete(JSBVRecognitionProvider.FAVORITE_CLUSTER_CACHE, null, null);
			for(Cluster cluster : listTagClusters(context)) {
				ContentValues cacheCv = toContentValues(cluster);
				if(cluster.mode == 3) {
					resolver.insert(JSBVRecognitionProvider.FAVORITE_CLUSTER_CACHE, cacheCv);
				}else if(cluster.mode == 1) {
					resolver.insert(JSBVRecognitionProvider.CLUSTER_CACHE_MANAGE, cacheCv);
				}else{
					resolver.insert(JSBVRecognitionProvider.CLUSTER_CACHE_JS3, cacheCv);
				}
			}
		}
		
		if(clusterType == 1) {
			resolver.delete(JSBVRecognitionProvider.HOME_CLUSTER_CACHE, null, null);
			SharedPreferences prefs = context.getSharedPreferences("general_setting", Context.MODE_PRIVATE);
			String locale = prefs.getString("country_setting", "jp");
			// Place clusters use the stored country setting; an empty setting leaves the place
			// caches empty after the delete.
			if(!TextUtils.isEmpty(locale)) {
				for(Cluster cluster : listRemoteClusters(context, locale)) {
					ContentValues cacheCv = toContentValues(cluster);
					if(cluster.mode == 4) {
						resolver.insert(JSBVRecognitionProvider.HOME_CLUSTER_CACHE, cacheCv);
					}else if(cluster.mode == 1) {
						resolver.insert(JSBVRecognitionProvider.CLUSTER_CACHE_MANAGE, cacheCv);
					}else{
						resolver.insert(JSBVRecognitionProvider.CLUSTER_CACHE_JS3, cacheCv);
					}
				}
			}
		}

		// Types other than 1, 2 and 4 only have their cache rows deleted, with nothing reinserted.
		if(clusterType == 4) {
			resolver.delete(JSBVRecognitionProvider.FACE_CLUSTER_CACHE, null, null);
			for(Cluster cluster : listFaceClusters(context)) {
				ContentValues cacheCv = toContentValues(cluster);
				resolver.insert(JSBVRecognitionProvider.FACE_CLUSTER_CACHE, cacheCv);
			}
		}
	}
	
	/**
	 * Flattens a cluster into one cache row, as queryCachedClusters expects. Cluster fields, mode,
	 * related ids and the optional face fields are written, and each preview media's values are
	 * copied under a p1_, p2_ and so on prefix.
	 */
	private static ContentValues toContentValues(Cluster cluster) {
		ContentValues cacheCv = cluster.toContentValues();
		cacheCv.put("name", cluster.clusterName);
		cacheCv.put("cache_data_type", cluster.mode);
		cacheCv.put("cache_same_cluster_id",
				TextUtils.join(",", cluster.relatedIds));
		// Favorites rows (mode 3) leave these columns out rather than writing null.
		if(cluster.mode != 3) {
			cacheCv.putNull("cache_user_home_id");
		}
		if(cluster.alternateServerId != null) {
			cacheCv.put("cache_clusters_users_id", cluster.alternateServerId);
		}else if(cluster.mode != 3){
			cacheCv.putNull("cache_clusters_users_id");
		}
		if(cluster.clusterType == 4) {
			cacheCv.put("people_face_number", cluster.peopleFaceNumber);
			cacheCv.put("people_file_id", cluster.peopleFileId);
			cacheCv.put("people_service_id", cluster.peopleServiceId);
		}
		List<Media> clusterMediaList = cluster.getMediaList();
		// Slot numbers start at 1; buildClusters caps the list at six, which matches the six slots
		// queryCachedClusters reads.
		for(int i=1;i<=clusterMediaList.size();i++) {
			Media m = clusterMediaList.get(i-1);
			ContentValues mv = m.toContentValues();
			// js3 media drop service_type before being copied.
			if(m.isJs3()) mv.remove("service_type");
			for(Map.Entry<String, Object> entry : mv.valueSet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				String prefixedKey = "p" + String.valueOf(i) + "_" + key;
				// ContentValues has no generic put, so each value is re-put with its own type; a
				// null value matches no branch and is left out.
				if(value instanceof Boolean) {
					cacheCv.put(prefixedKey, (Boolean) value);
				}else if(value instanceof Byte) {
					cacheCv.put(prefixedKey, (Byte) value);
				}else if(value instanceof byte[]) {
					cacheCv.put(prefixedKey, (byte[]) value);
				}else if(value instanceof Double) {
					cacheCv.put(prefixedKey, (Double) value);
				}else if(value instanceof Float) {
					cacheCv.put(prefixedKey, (Float) value);
				}else if(value instanceof Integer) {
					cacheCv.put(prefixedKey, (Integer) value);
				}else if(value instanceof Long) {
					cacheCv.put(prefixedKey, (Long) value);
				}else if(value instanceof Short) {
					cacheCv.put(prefixedKey, (Short) value);
				}else if(value instanceof String) {
					cacheCv.put(prefixedKey, (String) value);
				}
			}
		}
		return cacheCv;
	}
	
	/**
	 * 移動履歴を仮自宅としてサーバに登録する。
	 * 
	 * @param context {@link Context}
	 * @param locations {@link PositioningInfo} のリスト
	 * @return HTTPステータスコード。失敗時は<code>null</code>
	 */
	@Nullable
	public static Integer createPrePlaceHome(Context context, List<PositioningInfo> locations) {
		try {
			long jsbvAccountId = getAccountJson(context).getLong("id");
			StringBuilder builder = new StringBuilder();
			builder.append("[");
			for(int i=0;i<locations.size();i++){
				if(i > 0) builder.append(",");
				PositioningInfo loc = locations.get(i);
				builder.append(loc.toJsonString());
			}
			builder.append("]");

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("jsbvAccountId", Long.toString(jsbvAccountId)));
			params.add(new BasicNameValuePair("prePlaceList", builder.toString()));
			
			HttpPost post = buildPostRequest(
					"https://www.task-server.example/api/home/createPrePlaceHome",
					params);
			
			HttpClient client = createHttpClient();
			if(!ServerChecker.getInstance().isJsbvTaskReachable(context)) {
				throw new IOException("JsbvServerTask status is revoked.");
			}
			return client.execute(post, new ResponseHandler<Integer>() {
				@Override
				public Integer handleResponse(HttpResponse response)
						throws ClientProtocolException, IOException {
					return response.getStatusLine().getStatusCode();
				}
			});
		}catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * 仮自宅をサーバから取得する。
	 * 
	 * @param context {@link Context}
	 * @return 第一要素は取得成功（200）時<code>true</code>、204時<code>false</code>。第二要素は仮自宅。それ以外の場合は<code>null</code>。
	 */
	@Nullable
	public static Pair<Boolean, PreHomeResult> fetchPreHome(Context context) {
		try {
			long jsbvAccountId = getAccountJson(context).getLong("id");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("jsbvAccountId", Long.toString(jsbvAccountId)));

			HttpGet get = buildGetRequest(
					"https://www.task-server.example/api/home/preHome", params);
			
			HttpClient client = createHttpClient();
			if(!ServerChecker.getInstance().isJsbvTaskReachable(context)) {
				throw new IOException("JsbvServerTask status is revoked.");
			}
			return client.execute(get, new ResponseHandler<Pair<Boolean, PreHomeResult>>() {
				@Override
				public Pair<Boolean, PreHomeResult> handleResponse(HttpResponse response)
						throws ClientProtocolException, IOException {
					try {
						int statusCode = response.getStatusLine().getStatusCode();
						switch(statusCode){
						case 200:
							String body = EntityUtils.toString(response.getEntity(), "UTF-8");
							if (TextUtils.isEmpty(body)) {
								return new Pair<>(true, null);
							}
							JSONObject json = new JSONObject(body);
							return new Pair<>(true, PreHomeResult.fromJson(json));
						case 204:
							return new Pair<>(false, null);
						default: return null;
						}
					}catch(JSONException e) {
						throw new ClientProtocolException(e);
					}
				}
			});
		}catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * 再解析が必要かをサーバに問い合わせる。
	 * @param context {@link Context}
	 * @param serviceAccountId サービスアカウントID
	 * @return 必要な場合trueを返す
	 */
	public static boolean reanalyzeNecessity(Context context, long serviceAccountId) {
		final HttpClient client = new DefaultHttpClient();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("jsbvAccountId", Long.toString(serviceAccountId)));
		params.add(new BasicNameValuePair("appVersion", getAppVersionName(context)));
		HttpGet get = buildGetRequest(
				"https://www.app-server.example/api/account/reanalyzeNecessity", params);

		try{
			HttpResponse response = client.execute(get);
			return response.getStatusLine().getStatusCode() == 200;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 画像中の認識情報を更新する
	 * @param context {@link Context}
	 * @param serviceAccountId サービスアカウントID
	 * @param displayFlag 表示/非表示の状態
	 * @param implementFlag 採用/非採用の状態
	 * @param dataType データの種類
	 * @return 成功時trueを返す
	 */
	public static boolean updateReanalyze(Context context, long serviceAccountId, Boolean displayFlag, Boolean implementFlag, int dataType) throws Exception{
		final HttpClient client = new DefaultHttpClient();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("jsbvAccountId", Long.toString(serviceAccountId)));
		params.add(new BasicNameValuePair("appVersion", getAppVersionName(context)));
		params.add(new BasicNameValuePair("dataType", Integer.toString(dataType)));
		if(displayFlag != null){
			params.add(new BasicNameValuePair("displayFlag", Integer.toString(displayFlag ? 0 : 1)));
		}else{
			params.add(new BasicNameValuePair("implementFlag", Integer.toString(implementFlag ? 1 : 0)));
		}
		HttpPost post = buildPostRequest(
				"https://www.task-server.example/api/account/reanalyzeUpdate", params);

		HttpResponse response = client.execute(post);
		int statusCode = response.getStatusLine().getStatusCode();
		if(statusCode != 200) {
			Log.w("", "statusCode = "+statusCode);
		}
		return statusCode == 200 || statusCode == 204;
	}

	/**
	 * 200 means a notice should be shown; 204, any other status or any failure gives false, and
	 * 401 also clears both caches.
	 */
	public static boolean checkUpdateNotice(Context ctx, int lastShownVersionCode) {
		JSONObject accountJson = getAccountJson(ctx);
		try {
			String jsbvAccountId = accountJson.getString("id");
			List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair("jsbvAccountId", jsbvAccountId));
			params.add(new BasicNameValuePair("versionCode", String.valueOf(lastShownVersionCode)));
			HttpClient client = createHttpClient();
			HttpGet get = buildGetRequest(
					"https://www.app-server.example/api/account/updateNoticeNecessity", params);
			if(!ServerChecker.getInstance().isJsbvReachable(ctx)) {
				throw new IOException("JsbvServerApp status is revoked.");
			}
			HttpResponse response = client.execute(get);
			int statusCode = response.getStatusLine().getStatusCode();
			switch(statusCode){
			case 200:
				return true;
			case 204:
				return false;
			case 401:
				clearManageCache(ctx);
				clearJs3Cache(ctx);
				return false;
			default:
				return false;
			}
		}catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * Only the connection timeout is set, to 60 seconds; no socket read timeout is configured
	 * here.
	 */
	public static HttpClient createHttpClient() {
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 60000);
		return new DefaultHttpClient(params);
	}
	
	/**
	 * A slash and the form-encoded parameters are appended to the URI. Example: base plus
	 * mDeviceId with value a b gives base/?mDeviceId=a+b. Every request carries the
	 * X-JSBackupViewerAPI header with value 7.
	 */
	public static HttpGet buildGetRequest(String uri, List<NameValuePair> params) {
		StringBuilder builder = new StringBuilder();
		builder.append(ServerUrl.resolve(uri)).append("/").append("?").append(URLEncodedUtils.format(
				params, "UTF-8"));
		HttpGet get = new HttpGet(builder.toString());
		get.addHeader("X-JSBackupViewerAPI", "7");
		return get;
	}


	/**
	 * Parameters go into the query string exactly as for GET, and no body entity is set, so the
	 * server reads them from the URI.
	 */
	public static HttpPost buildPostRequest(String uri, List<NameValuePair> params) {
		StringBuilder builder = new StringBuilder();
		builder.append(ServerUrl.resolve(uri)).append("/").append("?").append(URLEncodedUtils.format(
				params, "UTF-8"));

		HttpPost post = new HttpPost(builder.toString());
		post.addHeader("X-JSBackupViewerAPI", "7");
		return post;
	}
	
	/**
	 * Returns an empty string when the package cannot be found, so the appVersion parameter is
	 * then sent empty.
	 */
	public static String getAppVersionName(Context ctx) {
		String versionName;
		PackageManager pm = ctx.getPackageManager();
		
		try {
			versionName = pm.getPackageInfo(ctx.getPackageName(), 0).versionName;
		}catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionName = "";
		}
		
		return versionName;
	}
	
	/**
	 * Collects form parameters in call order; each value's toString is used, so a null value
	 * throws NullPointerException.
	 */
	private static class ParamBuilder {
		
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

		<T extends Object> ParamBuilder addParam(String name, T value) {
			params.add(new BasicNameValuePair(name, value.toString()));
			return this;
		}
		
		/**
		 * Returns the live list, not a copy.
		 */
		ArrayList<NameValuePair> getParams() {
			return params;
		}
	}
	
	/**
	 * The constructor is package-private, so only code in this package creates results; the
	 * defaults mean disabled with no URL.
	 */
	public static class AuthPrefsResult {
		AuthPrefsResult(){}
		public boolean enabled = false;
		public String authUrl = null;
	}

	/**
	 * Ids chosen by resolveDeviceIds; either can be null, and callers send the js3 id when present
	 * and the manage id otherwise.
	 */
	public static class DeviceIds {

		@Nullable
		public final String js3DeviceId;
		@Nullable
		public final String manageDeviceId;

		private DeviceIds(@Nullable String js3DeviceId, @Nullable String manageDeviceId) {
			this.js3DeviceId = js3DeviceId;
			this.manageDeviceId = manageDeviceId;
		}

		public boolean hasJs3DeviceId() {
			return js3DeviceId != null;
		}
	}

	/**
	 * try-with-resources skips close for a null cursor, so the null check inside returns 0 safely;
	 * the full query runs only to count its rows.
	 */
	public static int countJs3Medias(Context context) {
		ContentResolver resolver = context.getContentResolver();
		try(Cursor cursor = resolver.query(JSBVRecognitionProvider.MEDIAS_JS3, null, null, null, null)) {
			if(cursor == null) return 0;
			return cursor.getCount();
		}
	}
	/**
	 * Manage-side counterpart of countJs3Medias, with the same null handling.
	 */
	public static int countManageMedias(Context context) {
		ContentResolver resolver = context.getContentResolver();
		try(Cursor cursor = resolver.query(JSBVRecognitionProvider.MEDIAS_MANAGE, null, null, null, null)) {
			if(cursor == null) return 0;
			return cursor.getCount();
		}
	}
}
