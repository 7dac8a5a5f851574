/*
 * Wraps the server's tag and location endpoints as static, blocking HTTP calls. Each method builds
 * name/value parameters and has JsbvClient build the request: a POST to the task host for writes,
 * or a GET to the app host for reads. It then checks reachability through ServerChecker, executes
 * on a fresh DefaultHttpClient and shuts that client down once the response is handled. Writes
 * return the server id parsed from the body, or -1 for a forbidden create or for any deletion.
 * Reads send a fromVer sync version and return a Pair of the Current-SyncVer response header and
 * the rows parsed from a JSON array body, using UserDefCluster, TagResult or DeletedItem.
 */
package jp.co.milarix.jsbv.client;

import android.content.Context;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsbv.helper.AppUtils;
import jp.co.milarix.jsbv.helper.ServerChecker;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagApi {
	/**
	 * 指定したアカウントのタグ（グループ）マスタデータを登録します。
	 * @param context コンテキスト
	 * @param userId ユーザ（アカウント）
	 * @param tagName タグ名
	 * @return サーバ上のID(失敗時は-1)
	 * @throws IOException
	 */
	public static long createUserTag(Context context,
			long userId, String tagName) throws IOException {
		// The account id travels as decimal text in a form pair that JsbvClient.buildPostRequest
		// puts into the POST.
		List<NameValuePair> extraParams = new ArrayList<NameValuePair>();
		extraParams.add(new BasicNameValuePair("jsbvAccountId", Long.toString(userId)));
		extraParams.add(new BasicNameValuePair("tagName", tagName));
		
		HttpPost request = JsbvClient.buildPostRequest(
				"https://tasks.sync-server.example/api/tag/createUserTag", extraParams);
		
		// Each call creates its own client, so shutting it down later affects no other request.
		HttpClient client = new DefaultHttpClient();
		// Reachability is checked before execute, so nothing is sent to a host that ServerChecker
		// reports as unavailable; the caller receives this as an ordinary IOException.
		if (!ServerChecker.getInstance().isJsbvTaskReachable(context))
			throw new IOException("JsbvServerTask status is revoked.");
		HttpResponse response = client.execute(request);
		
		// Only 200 falls through to read the body. A 403 is mapped to the documented -1 without
		// throwing, and any other status becomes an HttpResponseException carrying that code.
		switch (response.getStatusLine().getStatusCode()) {
		case HttpStatus.SC_OK:
			break;
			
		case HttpStatus.SC_FORBIDDEN:
			client.getConnectionManager().shutdown();
			return -1;
			
		default:
			client.getConnectionManager().shutdown();
			throw new HttpResponseException(response.getStatusLine().getStatusCode(), "error");
		}
		
		// The lines are joined without separators, so a body of "42\n" becomes "42". The body must
		// be a bare integer, or Long.valueOf throws NumberFormatException.
		BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		StringBuilder builder = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null ) {
			builder.append(line);
		}
		
		// Closing the reader before shutting the client down releases the entity stream first.
		reader.close();
		client.getConnectionManager().shutdown();
		return Long.valueOf(builder.toString());
	}
	
	/**
	 * 指定したアカウントの場所（グループ）マスタデータを登録します。
	 * @param context コンテキスト
	 * @param userId ユーザ（アカウント）
	 * @param locationName 場所（グループ）名
	 * @return サーバ上のID(失敗時は-1)
	 * @throws IOException
	 */
	public static final long createUserLocation(Context context,
			long userId, String locationName) throws IOException {
		// Same flow as createUserTag against the location endpoint, with locationName in place of
		// tagName.
		List<NameValuePair> extraParams = new ArrayList<NameValuePair>();
		extraParams.add(new BasicNameValuePair("jsbvAccountId", Long.toString(userId)));
		extraParams.add(new BasicNameValuePair("locationName", locationName));
		
		HttpPost request = JsbvClient.buildPostRequest(
				"https://tasks.sync-server.example/api/tag/createUserLocation", extraParams);
		
		HttpClient client = new DefaultHttpClient();
		if (!ServerChecker.getInstance().isJsbvTaskReachable(context))
			throw new IOException("JsbvServerTask status is revoked.");
		HttpResponse response = client.execute(request);
		
		switch (response.getStatusLine().getStatusCode()) {
		case HttpStatus.SC_OK:
			break;
			
		// As with tags, a 403 yields -1 rather than an exception, while other non-200 codes throw.
		case HttpStatus.SC_FORBIDDEN:
			client.getConnectionManager().shutdown();
			return -1;
			
		default:
			client.getConnectionManager().shutdown();
			throw new HttpResponseException(response.getStatusLine().getStatusCode(), "error");
		}
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		StringBuilder builder = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null ) {
			builder.append(line);
		}
		reader.close();
		client.getConnectionManager().shutdown();
		
		return Long.valueOf(builder.toString());
	}
	
	/**
	 * ファイル単位でタグマスタデータをファイルに紐づけます。
	 * @param context コンテキスト
	 * @param fileType ファイル種別
	 * @param fileId ファイルID
	 * @param tagId タグID
	 * @param tagName タグ名
	 * @param isDelete 削除時:true
	 * @return サーバ上のID(削除時は-1)
	 * @throws IOException
	 */
	public static final long updateTagAttachment(Context context,
			int fileType, long fileId, Long tagId, String tagName, boolean isDelete) throws IOException {
		List<NameValuePair> extraParams = new ArrayList<NameValuePair>();
		// dataType carries fileType, and fileId names the file the tag is attached to or removed
		// from.
		extraParams.add(new BasicNameValuePair("dataType", Integer.toString(fileType)));
		extraParams.add(new BasicNameValuePair("fileId", Long.toString(fileId)));
		// tagId is optional; when it is null, no tagId pair is sent at all.
		if (tagId != null) {
			extraParams.add(new BasicNameValuePair("tagId", tagId.toString()));
		}
		/**
		 * 削除処理時、deleteFlagを設定します
		 */
		if (isDelete) {					
			extraParams.add(new BasicNameValuePair("deleteFlag", "1"));
		}
		/**
		 * 削除処理時にタグIDが無い場合、tagNameを値にセットします
		 */
		if (isDelete && tagId == null && !TextUtils.isEmpty(tagName)) {
			// Example: with isDelete true, tagId null and tagName "work", the request carries
			// dataType, fileId, deleteFlag=1 and tagName=work. With a non-null tagId, or when
			// attaching, the name is never sent.
			extraParams.add(new BasicNameValuePair("tagName", tagName));
		}
		
		HttpPost request = JsbvClient.buildPostRequest(
				"https://tasks.sync-server.example/api/tag/tagAttacheUpdate", extraParams);
		
		HttpClient client = new DefaultHttpClient();
        if (!ServerChecker.getInstance().isJsbvTaskReachable(context))
			throw new IOException("JsbvServerTask status is revoked.");
		HttpResponse response = client.execute(request);
		
		// Unlike the create calls, 403 gets no special case here, so every non-200 status throws.
		switch (response.getStatusLine().getStatusCode()) {
		case HttpStatus.SC_OK:
			break;
			
		default:
			client.getConnectionManager().shutdown();
			throw new HttpResponseException(response.getStatusLine().getStatusCode(), "error");
		}
		
		// The body is read even when deleting, although in that case the -1 return below discards
		// it.
		BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		StringBuilder builder = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null ) {
			builder.append(line);
		}

		reader.close();
		client.getConnectionManager().shutdown();
		/**
		 * タグ削除処理時、無条件で「-1」を戻します
		 */
		if (isDelete) {
			return -1;
		}		
		// When attaching, the body must be a bare numeric id; for example "105" returns 105.
		return Long.valueOf(builder.toString());
	}
	
	/**
	 * ファイル単位で場所マスタデータをファイルに紐づけます。
	 * @param context コンテキスト
	 * @param fileType ファイル種別
	 * @param fileId ファイルID
	 * @param locationId 場所ID
	 * @param locationName  場所名
	 * @param isDelete 削除時:true
	 * @return サーバ上のID(削除時は-1)
	 * @throws IOException
	 */
	public static final long updateLocationAttachment(Context context, int fileType, long fileId, Long locationId, String locationName, boolean isDelete) throws IOException {
		List<NameValuePair> extraParams = new ArrayList<NameValuePair>();
		extraParams.add(new BasicNameValuePair("dataType", Integer.toString(fileType)));
		extraParams.add(new BasicNameValuePair("fileId", Long.toString(fileId)));
		// Unlike updateTagAttachment, locationName is sent on every call, attach or delete,
		// whether or not locationId is present.
		extraParams.add(new BasicNameValuePair("locationName", locationName));
		if (locationId != null) {
			extraParams.add(new BasicNameValuePair("locationId", locationId.toString()));
		}
		if (isDelete) {
			extraParams.add(new BasicNameValuePair("deleteFlag", "1"));
		}
		
		HttpPost request = JsbvClient.buildPostRequest(
				"https://tasks.sync-server.example/api/tag/locationAttacheUpdate", extraParams);
		
		HttpClient client = new DefaultHttpClient();
        if (!ServerChecker.getInstance().isJsbvTaskReachable(context))
			throw new IOException("JsbvServerTask status is revoked.");
		HttpResponse response = client.execute(request);
		
		switch (response.getStatusLine().getStatusCode()) {
		case HttpStatus.SC_OK:
			break;
			
		default:
			client.getConnectionManager().shutdown();
			throw new HttpResponseException(response.getStatusLine().getStatusCode(), "error");
		}
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
		StringBuilder builder = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null ) {
			builder.append(line);
		}
		
		reader.close();
		client.getConnectionManager().shutdown();
		// Mirrors updateTagAttachment: the body is parsed as an id only when attaching, and a
		// deletion returns -1 whatever the server sent.
		if (!isDelete) {
			return Long.valueOf(builder.toString());
		}
		
		return -1;
	}
	
	/**
	 * タグマスタをサーバから取得します。
	 * @param context コンテキスト
	 * @param userId ユーザ（アカウント）
	 * @param syncVer 取得元のバージョン
	 * @return サーバ上の最新バージョンと、取得したタグの一覧
	 * @throws IOException
	 */
	public static final Pair<Long, List<UserDefCluster>> getUserTags(Context context,
			long userId, long syncVer) throws IOException, JSONException {
		List<UserDefCluster> tags = new ArrayList<UserDefCluster>();
		
		List<NameValuePair> extraParams = new ArrayList<NameValuePair>();
		extraParams.add(new BasicNameValuePair("jsbvAccountId", Long.toString(userId)));
		extraParams.add(new BasicNameValuePair("fromVer", Long.toString(syncVer)));
		
		// Reads use GET on the app host and the isJsbvReachable check, not the task host and check
		// used by the writes.
		HttpGet request = JsbvClient.buildGetRequest(
				"https://app.sync-server.example/api/tag/userTagList", extraParams);
		
		HttpClient client = new DefaultHttpClient();
        if (!ServerChecker.getInstance().isJsbvReachable(context))
			throw new IOException("JsbvServerApp status is revoked.");
		HttpResponse response = client.execute(request);
		
		switch (response.getStatusLine().getStatusCode()) {
		case HttpStatus.SC_OK:
			break;
			
		default:
			client.getConnectionManager().shutdown();
			throw new HttpResponseException(response.getStatusLine().getStatusCode(), "error");
		}
		
		// The whole body is buffered and the client shut down before parsing, so a JSONException
		// from a malformed body leaves no connection open.
		String body = AppUtils.readStreamAsString(response.getEntity().getContent());
		client.getConnectionManager().shutdown();
		// A top-level JSON array is required. Each element needs id, tagName and vSyncVersion, or
		// getLong/getString throws JSONException and the whole fetch fails. An empty array yields
		// an empty list.
		JSONArray array = new JSONArray(body);
		int size = array.length();
		for (int i = 0; i < size; i++) {
			JSONObject json = array.getJSONObject(i);
			UserDefCluster tag = new UserDefCluster(null, 2);
			tag.serverId = json.getLong("id");
			tag.name = json.getString("tagName");
			tag.vSyncVersion = json.getLong("vSyncVersion");
			tags.add(tag);
		}
		
		// The server's sync version comes from the Current-SyncVer header, not the body; the
		// header must be present and numeric. It can still be read after shutdown because the
		// response object already holds its headers.
		long serverSyncVer = Long.valueOf(response.getFirstHeader("Current-SyncVer").getValue());
		return new Pair<Long, List<UserDefCluster>>(serverSyncVer, tags);
	}
	
	/**
	 * 場所マスタをサーバから取得します。
	 * @param context コンテキスト
	 * @param userId ユーザ（アカウント）
	 * @param syncVer 取得元のバージョン
	 * @return サーバ上の最新バージョンと、取得したユーザ定義項目の一覧
	 * @throws IOException
	 */
	public static final Pair<Long, List<UserDefCluster>> getUserLocations(Context context,
			long userId, long syncVer) throws IOException, JSONException {
		List<UserDefCluster> locations = new ArrayList<UserDefCluster>();
		
		List<NameValuePair> extraParams = new ArrayList<NameValuePair>();
		extraParams.add(new BasicNameValuePair("jsbvAccountId", Long.toString(userId)));
		extraParams.add(new BasicNameValuePair("fromVer", Long.toString(syncVer)));
		
		HttpGet request = JsbvClient.buildGetRequest(
				"https://app.sync-server.example/api/tag/userLocationList", extraParams);
		
		HttpClient client = new DefaultHttpClient();
        if (!ServerChecker.getInstance().isJsbvReachable(context))
			throw new IOException("JsbvServerApp status is revoked.");
		HttpResponse response = client.execute(request);
		
		switch (response.getStatusLine().getStatusCode()) {
		case HttpStatus.SC_OK:
			break;
			
		default:
			client.getConnectionManager().shutdown();
			throw new HttpResponseException(response.getStatusLine().getStatusCode(), "error");
		}
		
		String body = AppUtils.readStreamAsString(response.getEntity().getContent());
		client.getConnectionManager().shutdown();
		
		// Parsed the same way as getUserTags, with locationName as the key for the name.
		JSONArray array = new JSONArray(body);
		int size = array.length();
		for (int i = 0; i < size; i++) {
			JSONObject json = array.getJSONObject(i);
			UserDefCluster location = new UserDefCluster(null, 
						0);
			location.serverId = json.getLong("id");
			location.name = json.getString("locationName");
			location.clusterType = 1;
			location.vSyncVersion = json.getLong("vSyncVersion");
			locations.add(location);
		}
		
		long serverSyncVer = Long.valueOf(response.getFirstHeader("Current-SyncVer").getValue());
		return new Pair<Long, List<UserDefCluster>>(serverSyncVer, locations);
	}
	
	/**
	 * Fetches tag-to-file attachment rows from syncVer for one of two scopes: exServiceId when it
	 * is given, otherwise chargeAccountId taken from userId. If both are null,
	 * IllegalArgumentException is thrown before any network work. Returns the Current-SyncVer
	 * header together with the parsed rows.
	 */
	public static Pair<Long, List<TagResult>> getUserTagResults(Context context, Long exServiceId, String userId, long syncVer) 
			throws IOException, JSONException {
		List<TagResult> results = new ArrayList<TagResult>();
				
		List<NameValuePair> extraParams = new ArrayList<NameValuePair>();
		extraParams.add(new BasicNameValuePair("fromVer", Long.toString(syncVer)));
		// exServiceId takes precedence, so when both are given userId is ignored.
		if (exServiceId != null) {
			extraParams.add(new BasicNameValuePair("exServiceId", exServiceId.toString()));
		} else if(userId != null) {
			extraParams.add(new BasicNameValuePair("chargeAccountId", userId.toString()));
		} else {
			throw new IllegalArgumentException();
		}
		
		HttpGet request = JsbvClient.buildGetRequest(
				"https://app.sync-server.example/api/tag/userTagResultList", extraParams);
		
		HttpClient client = new DefaultHttpClient();
        if (!ServerChecker.getInstance().isJsbvReachable(context))
			throw new IOException("JsbvServerApp status is revoked.");
		HttpResponse response = client.execute(request);
		
		switch (response.getStatusLine().getStatusCode()) {
		case HttpStatus.SC_OK:
			break;
			
		default:
			client.getConnectionManager().shutdown();
			throw new HttpResponseException(response.getStatusLine().getStatusCode(), "error");
		}
		
		String body = AppUtils.readStreamAsString(response.getEntity().getContent());
		client.getConnectionManager().shutdown();
		
		JSONArray array = new JSONArray(body);
		int size = array.length();
		for (int i = 0; i < size; i++) {
			JSONObject json = array.getJSONObject(i);
			TagResult result = new TagResult();
			result.serverId = json.getLong("id");
			result.userItemId = json.getLong("userTagId");
			result.vSyncVersion = json.getLong("vSyncVersion");
			
			// The scope decides which file key each row must carry. With exServiceId, fileManageId
			// is read and fileJs3Id stays 0; otherwise fileJs3Id is read and fileManageId stays 0.
			// A missing key throws JSONException.
			if (exServiceId != null) {
				result.fileManageId = json.getLong("fileManageId");
			} else {
				result.fileJs3Id = json.getLong("fileJs3Id");
			}
			

			// subdivisionFlag is required on every row and copied as an int.
			result.subdivisionFlag = json.getInt("subdivisionFlag");
			
			results.add(result);
		}
		
		long serverSyncVer = Long.valueOf(response.getFirstHeader("Current-SyncVer").getValue());
		return new Pair<Long, List<TagResult>>(serverSyncVer, results);
	}
	
	/**
	 * Fetches deleted tag attachments from fromVer for an account, returning DeletedItem rows
	 * together with the Current-SyncVer header.
	 */
	public static Pair<Long, List<DeletedItem>> getDeletedUserTags(Context context, long userId, long fromVer) 
			throws IOException, JSONException {
		List<DeletedItem> items = new ArrayList<DeletedItem>();
		
	
		List<NameValuePair> extraParams = new ArrayList<NameValuePair>();
		extraParams.add(new BasicNameValuePair("jsbvAccountId", Long.toString(userId)));
		extraParams.add(new BasicNameValuePair("fromVer", Long.toString(fromVer)));

		HttpGet request = JsbvClient.buildGetRequest(
				"https://app.sync-server.example/api/tag/deleteUserTagList", extraParams);
		
		HttpClient client = new DefaultHttpClient();
        if (!ServerChecker.getInstance().isJsbvReachable(context))
			throw new IOException("JsbvServerApp status is revoked.");
		HttpResponse response = client.execute(request);
		
		switch (response.getStatusLine().getStatusCode()) {
		case HttpStatus.SC_OK:
			break;
			
		default:
			client.getConnectionManager().shutdown();
			throw new HttpResponseException(response.getStatusLine().getStatusCode(), "error");
		}
		
		String body = AppUtils.readStreamAsString(response.getEntity().getContent());
		client.getConnectionManager().shutdown();
		
		JSONArray array = new JSONArray(body);
		int size = array.length();
		for (int i = 0; i < size; i++) {
			JSONObject json = array.getJSONObject(i);
			
			DeletedItem item = new DeletedItem();
			// A null or absent userTagId becomes 0, so 0 marks a row without a tag id;
			// getDeletedUserLocations uses -1 for the same case.
			if (!json.isNull("userTagId")) {
				item.userItemId = json.getLong("userTagId");
			}else {
				item.userItemId = 0;
			}
			
			// tagName and vSyncVersion must be present in every row, or JSONException aborts the
			// fetch.
			item.itemName = json.getString("tagName");
			item.vSyncVersion = json.getLong("vSyncVersion");
		
			// org.json's getString returns a JSON null as the text "null", which is why that text
			// is tested. For {"fileManageId":null,"fileJs3Id":7} the item gets fileJs3Id 7 and
			// fileManageId stays null. For {"fileManageId":12} it gets fileManageId 12 and
			// fileJs3Id stays null. The fileManageId key itself must exist, or getString throws.
			String fileManageId = json.getString("fileManageId");
			if (TextUtils.isEmpty(fileManageId) || fileManageId.equals("null")) {
				item.fileJs3Id = json.getLong("fileJs3Id"); 
			}else {
				item.fileManageId = json.getLong("fileManageId");
			}
			
			items.add(item);
		}
		
		long serverSyncVer = Long.valueOf(response.getFirstHeader("Current-SyncVer").getValue());
		return new Pair<Long, List<DeletedItem>>(serverSyncVer, items);
	}
	
	/**
	 * Location counterpart of getUserTagResults, with the same scope rule, the same
	 * IllegalArgumentException when both ids are null, and userLocationId read as the item id.
	 */
	public static Pair<Long, List<TagResult>> getUserLocationResults(Context context, Long exServiceId, String userId, long syncVer) 
			throws IOException, JSONException {
		List<TagResult> results = new ArrayList<TagResult>();
				
		List<NameValuePair> extraParams = new ArrayList<NameValuePair>();
		extraParams.add(new BasicNameValuePair("fromVer", Long.toString(syncVer)));
		if (exServiceId != null) {
			extraParams.add(new BasicNameValuePair("exServiceId", exServiceId.toString()));
		} else if(userId != null) {
			extraParams.add(new BasicNameValuePair("chargeAccountId", userId.toString()));
		} else {
			throw new IllegalArgumentException();
		}
		
		HttpGet request = JsbvClient.buildGetRequest(
				"https://app.sync-server.example/api/tag/userLocationResultList", extraParams);
		
		HttpClient client = new DefaultHttpClient();
        if (!ServerChecker.getInstance().isJsbvReachable(context))
			throw new IOException("JsbvServerApp status is revoked.");
		HttpResponse response = client.execute(request);
		
		switch (response.getStatusLine().getStatusCode()) {
		case HttpStatus.SC_OK:
			break;
			
		default:
			client.getConnectionManager().shutdown();
			throw new HttpResponseException(response.getStatusLine().getStatusCode(), "error");
		}
		
		String body = AppUtils.readStreamAsString(response.getEntity().getContent());
		client.getConnectionManager().shutdown();
		
		JSONArray array = new JSONArray(body);
		int size = array.length();
		for (int i = 0; i < size; i++) {
			JSONObject json = array.getJSONObject(i);
			TagResult result = new TagResult();
			result.serverId = json.getLong("id");
			result.userItemId = json.getLong("userLocationId");
			result.vSyncVersion = json.getLong("vSyncVersion");
			
			// As in getUserTagResults, only the file key matching the scope is read; the other
			// stays 0.
			if (exServiceId != null) {
				result.fileManageId = json.getLong("fileManageId");
			} else {
				result.fileJs3Id = json.getLong("fileJs3Id");
			}
			
			result.subdivisionFlag = json.getInt("subdivisionFlag");
			
			results.add(result);
		}
		
		long serverSyncVer = Long.valueOf(response.getFirstHeader("Current-SyncVer").getValue());
		return new Pair<Long, List<TagResult>>(serverSyncVer, results);
	}
	
	/**
	 * Location counterpart of getDeletedUserTags, reading locationName and userLocationId instead
	 * of the tag keys.
	 */
	public static Pair<Long, List<DeletedItem>> getDeletedUserLocations(Context context, long userId, long fromVer) 
			throws IOException, JSONException {
		List<DeletedItem> items = new ArrayList<DeletedItem>();
		
	
		List<NameValuePair> extraParams = new ArrayList<NameValuePair>();
		extraParams.add(new BasicNameValuePair("jsbvAccountId", Long.toString(userId)));
		extraParams.add(new BasicNameValuePair("fromVer", Long.toString(fromVer)));

		HttpGet request = JsbvClient.buildGetRequest(
				"https://app.sync-server.example/api/tag/deleteUserLocationList", extraParams);
		
		HttpClient client = new DefaultHttpClient();
        if (!ServerChecker.getInstance().isJsbvReachable(context))
			throw new IOException("JsbvServerApp status is revoked.");
		HttpResponse response = client.execute(request);
		
		switch (response.getStatusLine().getStatusCode()) {
		case HttpStatus.SC_OK:
			break;
			
		default:
			client.getConnectionManager().shutdown();
			throw new HttpResponseException(response.getStatusLine().getStatusCode(), "error");
		}
		
		String body = AppUtils.readStreamAsString(response.getEntity().getContent());
		client.getConnectionManager().shutdown();
		
		JSONArray array = new JSONArray(body);
		int size = array.length();
		for (int i = 0; i < size; i++) {
			JSONObject json = array.getJSONObject(i);
			
			DeletedItem item = new DeletedItem();
			item.itemName = json.getString("locationName");
			item.vSyncVersion = json.getLong("vSyncVersion");
			// Same fileManageId/fileJs3Id choice as in getDeletedUserTags, so only one of the two
			// Long fields is set and the other stays null.
			String fileManageId = json.getString("fileManageId");
			if(TextUtils.isEmpty(fileManageId) || fileManageId.equals("null")) {
				item.fileJs3Id = json.getLong("fileJs3Id");
			} else {
				item.fileManageId = json.getLong("fileManageId");
			}
			// A missing or null userLocationId becomes -1 here, whereas the tag variant uses 0, so
			// code that handles both kinds must test for the right marker.
			if (json.has("userLocationId")&&!json.isNull("userLocationId")){
				item.userItemId = json.getLong("userLocationId");
			}else{
				item.userItemId = -1;//null
			}
					
			items.add(item);
		}
		
		long serverSyncVer = Long.valueOf(response.getFirstHeader("Current-SyncVer").getValue());
		return new Pair<Long, List<DeletedItem>>(serverSyncVer, items);
	}
}
