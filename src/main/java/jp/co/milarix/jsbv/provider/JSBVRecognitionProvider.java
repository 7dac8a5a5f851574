/*
 * Serves the recognition database through one content authority: each public Uri names a path that
 * the static UriMatcher maps to an integer code, and query, insert, delete and update switch on
 * that code to pick a table or to build SQL text. Most paths come in pairs, one over the *_manage
 * tables and one over the *_js3 tables; the people paths choose between them with storage_type 1
 * or 2. Every call gets its database from JsbvSchemaHelper.getInstance, readable for query and
 * writable for the other operations, and the provider keeps no state of its own between calls.
 * Several query paths ignore or reshape projection, selection and selectionArgs, so the comment on
 * each case gives the argument layout it expects. A Uri that matches no registered path falls
 * through every switch and yields a null cursor or Uri, or a count of 0.
 */
package jp.co.milarix.jsbv.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.client.ServerAppInfo;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.helper.AppUtils;
import jp.co.milarix.util.LocaleUtils;

public class JSBVRecognitionProvider extends ContentProvider {

	/**
	 * Base of every public Uri below. The static block registers each path under this Uri's
	 * authority, so a Uri built from another authority never matches any code.
	 */
	private static final Uri authorityUri = Uri.parse("content://jp.co.milarix.jsbv.recognition.provider");

	/**
	 * Match codes returned by uriMatcher. Each path string is registered exactly once, so every
	 * code picks one case in the switches. The values only need to be distinct, and no method
	 * orders or compares them.
	 */
	private static final int CLUSTER_MANAGE = 1;
	private static final int CLUSTER_JS3 = 2;
	private static final int PICKUP_MANAGE = 3;
	private static final int PICKUP_JS3 = 4;
	private static final int MATCH_MEDIAS_MANAGE = 5;
	private static final int MATCH_MEDIAS_JS3 = 6;
	private static final int MATCH_MEDIA_TAGS_MANAGE = 7;
	private static final int MATCH_MEDIA_TAGS_JS3 = 8;
	private static final int FAV_MANAGE = 9;
	private static final int FAV_JS3 = 10;
	private static final int USER_HOME_MANAGE = 11;
	private static final int USER_HOME_JS3 = 12;
	private static final int RESULT_DELETE_MANAGE = 13;
	private static final int RESULT_DELETE_JS3 = 14;
	private static final int COUNT_MEDIAS_IN_CLUSTER_MANAGE = 15;
	private static final int COUNT_MEDIAS_IN_CLUSTER_JS3 = 16;
	private static final int COUNT_MEDIAS_IN_FAVORITE_MANAGE = 17;
	private static final int COUNT_MEDIAS_IN_FAVORITE_JS3 = 18;
	private static final int MEDIAS_MANAGE_BY_CLUSTER = 19;
	private static final int MEDIAS_MANAGE_BY_CLUSTER_USER = 20;
	private static final int MEDIAS_JS3_BY_CLUSTER = 21;
	private static final int MEDIAS_JS3_BY_CLUSTER_USER = 22;
	private static final int CACHE_CLUSTER_MANAGE = 23;
	private static final int CACHE_CLUSTER_JS3 = 24;
	private static final int CACHE_CLUSTER_FAVORITE = 25;
	private static final int CACHE_CLUSTER_USER_HOME = 26;
	private static final int EACH_MONTH_MANAGE = 27;
	private static final int EACH_MONTH_MANAGE_USER = 28;
	private static final int EACH_MONTH_JS3 = 29;
	private static final int EACH_MONTH_JS3_USER = 30;
	private static final int EACH_MONTH_FAVORITE_MANAGE = 31;
	private static final int EACH_MONTH_FAVORITE_JS3 = 32;
	private static final int EACH_MONTH_USER_HOME_MANAGE = 33;
	private static final int EACH_MONTH_USER_HOME_JS3 = 34;
	private static final int CLUSTER_MANAGE_USER = 35;
	private static final int CLUSTER_JS3_USER = 36;
	private static final int PICKUP_MANAGE_USER = 37;
	private static final int PICKUP_JS3_USER = 38;
	private static final int EACH_MONTH_JS3_LOCAL_SEARCH = 39;
	private static final int EACH_MONTH_JS3_LOCAL_SEARCH_USER = 40;
	
	/**
	 * Codes for the people paths. Their query cases read the person name or numeric id from
	 * selectionArgs[0] rather than from the selection text.
	 */
	private static final int PEOPLE_MANAGE = 41;
	private static final int PEOPLE_JS3 = 42;
	private static final int MEDIAS_MANAGE_BY_PEOPLE = 43;
	private static final int MEDIAS_JS3_BY_PEOPLE = 44;
	private static final int COUNT_MEDIAS_IN_PEOPLE_MANAGE = 45;
	private static final int COUNT_MEDIAS_IN_PEOPLE_JS3 = 46;
	private static final int CACHE_PEOPLE = 47;
	private static final int EACH_MONTH_PEOPLE_MANAGE = 48;
	private static final int EACH_MONTH_PEOPLE_JS3 = 49;
	private static final int EACH_MONTH_SERIAL_PEOPLE_MANAGE = 50;
	private static final int EACH_MONTH_SERIAL_PEOPLE_JS3 = 51;
	private static final int MEDIAS_MANAGE_BY_SERIAL_PEOPLE = 52;
	private static final int MEDIAS_JS3_BY_SERIAL_PEOPLE = 53;
	private static final int COUNT_MEDIAS_IN_SERIAL_PEOPLE_MANAGE = 54;
	private static final int COUNT_MEDIAS_IN_SERIAL_PEOPLE_JS3 = 55;
	
	/**
	 * Public content Uris. Each one is authorityUri plus a single path segment that matches a
	 * string registered in the static block, and that segment is the only link to its match code,
	 * so changing one side alone leaves the Uri unmatched.
	 */
	public static final Uri placeManageUri = Uri
			.withAppendedPath(authorityUri, "placemanage");
	public static final Uri placeManageUserUri = Uri.withAppendedPath(authorityUri, "placemanageuser");
	public static final Uri placeJs3Uri = Uri.withAppendedPath(authorityUri,
			"placejs3");
	public static final Uri placeJs3UserUri = Uri.withAppendedPath(authorityUri,
			"placejs3user");
	
	public static final Uri pickupManageUri = Uri.withAppendedPath(authorityUri,
			"pickupmanage");
	public static final Uri pickupManageUserUri = Uri.withAppendedPath(authorityUri,
			"pickupmanageuser");
	
	public static final Uri pickupJs3Uri = Uri.withAppendedPath(authorityUri,
			"pickupjs3");
	public static final Uri pickupJs3UserUri = Uri.withAppendedPath(authorityUri,
			"pickupjs3user");
	
	public static final Uri mediasManageUri = Uri.withAppendedPath(authorityUri,
			"mediasmanage");
	public static final Uri mediasJs3Uri = Uri.withAppendedPath(authorityUri,
			"mediasjs3");
	
	public static final Uri mediaTagsManageUri = Uri.withAppendedPath(authorityUri,
			"mediatagsmanage");
	public static final Uri mediaTagsJs3Uri = Uri.withAppendedPath(authorityUri,
			"mediatagsjs3");
	
	public static final Uri favManageUri = Uri.withAppendedPath(authorityUri,
			"favmanage");
	public static final Uri favJs3Uri = Uri.withAppendedPath(authorityUri, "favjs3");
	
	public static final Uri userHomeManageUri = Uri.withAppendedPath(authorityUri,
			"userhomemanage");
	public static final Uri userHomeJs3Uri = Uri.withAppendedPath(authorityUri, "userhomejs3");
	
	public static final Uri resultDeleteManageUri = Uri
			.withAppendedPath(authorityUri, "resultdeletemanage");
	public static final Uri resultDeleteJs3Uri = Uri.withAppendedPath(authorityUri, "resultdeletejs3");
	public static final Uri countMediasInClusterManageUri = Uri.withAppendedPath(authorityUri, "countmediasinclustermanage");
	public static final Uri countMediasInClusterJs3Uri = Uri.withAppendedPath(authorityUri, "countmediasinclusterjs3");
	public static final Uri countMediasInFavoriteManageUri = Uri.withAppendedPath(authorityUri, "countmediasinfavoritemanage");
	public static final Uri countMediasInFavoriteJs3Uri = Uri.withAppendedPath(authorityUri, "countmediasinfavoritejs3");
	public static final Uri mediasManageByClusterUri = Uri.withAppendedPath(authorityUri, "mediasmanagebycluster");
	public static final Uri mediasManageByClusterUserUri = Uri.withAppendedPath(authorityUri, "mediasmanagebyclusteruser");
	public static final Uri mediasJs3ByClusterUri = Uri.withAppendedPath(authorityUri, "mediasjs3bycluster");
	public static final Uri mediasJs3ByClusterUserUri = Uri.withAppendedPath(authorityUri, "mediasjs3byclusteruser");
	
	public static final Uri cacheClusterManageUri = Uri.withAppendedPath(authorityUri, "cacheclustermanage");
	public static final Uri cacheClusterJs3Uri = Uri.withAppendedPath(authorityUri, "cacheclusterjs3");
	public static final Uri cacheClusterFavoriteUri = Uri.withAppendedPath(authorityUri, "cacheclusterfavorite");
	public static final Uri cacheClusterUserHomeUri = Uri.withAppendedPath(authorityUri, "cacheclusteruserhome");
	
	public static final Uri eachMonthManageUri = Uri.withAppendedPath(authorityUri, "eachmonthmanage");
	public static final Uri eachMonthManageUserUri = Uri.withAppendedPath(authorityUri, "eachmonthmanageuser");
	public static final Uri eachMonthJs3Uri = Uri.withAppendedPath(authorityUri, "eachmonthjs3");
	public static final Uri eachMonthJs3UserUri = Uri.withAppendedPath(authorityUri, "eachmonthjs3user");
	public static final Uri eachMonthFavoriteManageUri = Uri.withAppendedPath(authorityUri, "eachmonthfavoritemanage");
	public static final Uri eachMonthFavoriteJs3Uri = Uri.withAppendedPath(authorityUri, "eachmonthfavoritejs3");
	public static final Uri eachMonthUserHomeManageUri = Uri.withAppendedPath(authorityUri, "eachmonthuserhomemanage");
	public static final Uri eachMonthUserHomeJs3Uri = Uri.withAppendedPath(authorityUri, "eachmonthuserhomejs3");
	public static final Uri eachMonthJs3LocalSearchUri = Uri.withAppendedPath(authorityUri, "eachmonthjs3localsearch");
	public static final Uri eachMonthJs3UserLocalSearchUri = Uri.withAppendedPath(authorityUri, "eachmonthjs3userlocalsearch");
	
	public static final Uri peopleManageUri = Uri.withAppendedPath(authorityUri, "peoplemanage");
	public static final Uri peopleJs3Uri = Uri.withAppendedPath(authorityUri, "peoplejs3");
	public static final Uri mediasManageByPeopleUri = Uri.withAppendedPath(authorityUri, "mediasmanagebypeople");
	public static final Uri mediasJs3ByPeopleUri = Uri.withAppendedPath(authorityUri, "mediasjs3bypeople");
	public static final Uri countMediasInPeopleManageUri = Uri.withAppendedPath(authorityUri, "countmediasinpeoplemanage");
	public static final Uri countMediasInPeopleJs3Uri = Uri.withAppendedPath(authorityUri, "countmediasinpeoplejs3");
	public static final Uri cachePeopleUri = Uri.withAppendedPath(authorityUri, "cachepeople");
	public static final Uri eachMonthPeopleManageUri = Uri.withAppendedPath(authorityUri, "eachmonthpeoplemanage");
	public static final Uri eachMonthPeopleJs3Uri = Uri.withAppendedPath(authorityUri, "eachmonthpeoplejs3");
	public static final Uri eachMonthSerialPeopleManageUri = Uri.withAppendedPath(authorityUri, "eachmonthserialpeoplemanage");
	public static final Uri eachMonthSerialPeopleJs3Uri = Uri.withAppendedPath(authorityUri, "eachmonthserialpeoplejs3");
	public static final Uri mediasManageBySerialPeopleUri = Uri.withAppendedPath(authorityUri, "mediasmanagebyserialpeople");
	public static final Uri mediasJs3BySerialPeopleUri = Uri.withAppendedPath(authorityUri, "mediasjs3byserialpeople");
	public static final Uri countMediasInSerialPeopleManageUri = Uri.withAppendedPath(authorityUri, "countmediasinserialpeoplemanage");
	public static final Uri countMediasInSerialPeopleJs3Uri = Uri.withAppendedPath(authorityUri, "countmediasinserialpeoplejs3");

	// The same Uris under the names the clients use
	public static final Uri PLACE_MANAGE = placeManageUri;
	public static final Uri PLACE_JS3 = placeJs3Uri;
	/**
	 * GEO_PRIMARY_CLUSTERS_URI and GEO_SECONDARY_CLUSTERS_URI are the same objects as PLACE_MANAGE
	 * and PLACE_JS3, so each pair reaches the same case and behaves identically in every method.
	 */
	public static final Uri GEO_PRIMARY_CLUSTERS_URI = placeManageUri;
	public static final Uri GEO_SECONDARY_CLUSTERS_URI = placeJs3Uri;
	public static final Uri USER_PLACE_MANAGE = placeManageUserUri;
	public static final Uri USER_PLACE_JS3 = placeJs3UserUri;
	public static final Uri TAG_MANAGE = pickupManageUri;
	public static final Uri TAG_JS3 = pickupJs3Uri;
	public static final Uri RECOGNITION_PRIMARY_CLUSTERS_URI = pickupManageUri;
	public static final Uri RECOGNITION_SECONDARY_CLUSTERS_URI = pickupJs3Uri;
	public static final Uri USER_TAG_MANAGE = pickupManageUserUri;
	public static final Uri USER_TAG_JS3 = pickupJs3UserUri;
	public static final Uri FACE_MANAGE = peopleManageUri;
	public static final Uri FACE_JS3 = peopleJs3Uri;
	public static final Uri MEDIAS_MANAGE = mediasManageUri;
	public static final Uri MEDIAS_JS3 = mediasJs3Uri;
	public static final Uri EX_MEDIA_URI = mediasManageUri;
	public static final Uri LOCAL_MEDIA_URI = mediasJs3Uri;
	public static final Uri MEDIA_TAGS_MANAGE = mediaTagsManageUri;
	public static final Uri MEDIA_TAGS_JS3 = mediaTagsJs3Uri;
	public static final Uri FAVORITES_MANAGE = favManageUri;
	public static final Uri FAVORITES_JS3 = favJs3Uri;
	public static final Uri HOME_MEDIAS_MANAGE = userHomeManageUri;
	public static final Uri HOME_MEDIAS_JS3 = userHomeJs3Uri;
	public static final Uri CLUSTER_COUNT_MANAGE = countMediasInClusterManageUri;
	public static final Uri CLUSTER_COUNT_JS3 = countMediasInClusterJs3Uri;
	public static final Uri FAVORITE_COUNT_MANAGE = countMediasInFavoriteManageUri;
	public static final Uri FAVORITE_COUNT_JS3 = countMediasInFavoriteJs3Uri;
	public static final Uri CLUSTER_MEDIAS_MANAGE = mediasManageByClusterUri;
	public static final Uri CLUSTER_MEDIAS_JS3 = mediasJs3ByClusterUri;
	public static final Uri USER_CLUSTER_MEDIAS_MANAGE = mediasManageByClusterUserUri;
	public static final Uri USER_CLUSTER_MEDIAS_JS3 = mediasJs3ByClusterUserUri;
	public static final Uri CLUSTER_CACHE_MANAGE = cacheClusterManageUri;
	public static final Uri CLUSTER_CACHE_JS3 = cacheClusterJs3Uri;
	public static final Uri FAVORITE_CLUSTER_CACHE = cacheClusterFavoriteUri;
	public static final Uri HOME_CLUSTER_CACHE = cacheClusterUserHomeUri;
	public static final Uri FACE_CLUSTER_CACHE = cachePeopleUri;
	public static final Uri MEDIA_MONTHS_MANAGE = eachMonthManageUri;
	public static final Uri MEDIA_MONTHS_JS3 = eachMonthJs3Uri;
	public static final Uri MEDIA_MONTHS_JS3_FILTERED = eachMonthJs3LocalSearchUri;
	public static final Uri USER_CLUSTER_MONTHS_MANAGE = eachMonthManageUserUri;
	public static final Uri USER_CLUSTER_MONTHS_JS3 = eachMonthJs3UserUri;
	public static final Uri USER_CLUSTER_MONTHS_JS3_FILTERED = eachMonthJs3UserLocalSearchUri;
	public static final Uri FAVORITE_MONTHS_MANAGE = eachMonthFavoriteManageUri;
	public static final Uri FAVORITE_MONTHS_JS3 = eachMonthFavoriteJs3Uri;
	public static final Uri HOME_MONTHS_MANAGE = eachMonthUserHomeManageUri;
	public static final Uri HOME_MONTHS_JS3 = eachMonthUserHomeJs3Uri;
	public static final Uri FACE_NAME_MEDIAS_MANAGE = mediasManageByPeopleUri;
	public static final Uri FACE_NAME_MEDIAS_JS3 = mediasJs3ByPeopleUri;
	public static final Uri FACE_ID_MEDIAS_MANAGE = mediasManageBySerialPeopleUri;
	public static final Uri FACE_ID_MEDIAS_JS3 = mediasJs3BySerialPeopleUri;
	public static final Uri FACE_NAME_COUNT_MANAGE = countMediasInPeopleManageUri;
	public static final Uri FACE_NAME_COUNT_JS3 = countMediasInPeopleJs3Uri;
	public static final Uri FACE_ID_COUNT_MANAGE = countMediasInSerialPeopleManageUri;
	public static final Uri FACE_ID_COUNT_JS3 = countMediasInSerialPeopleJs3Uri;
	/**
	 * DATE_MONTHS_* resolve to the eachmonthpeople paths and TAG_ID_MONTHS_* to the
	 * eachmonthserialpeople paths. Queries through them therefore take the person-name or
	 * numeric-id arguments those cases expect.
	 */
	public static final Uri DATE_MONTHS_MANAGE = eachMonthPeopleManageUri;
	public static final Uri DATE_MONTHS_JS3 = eachMonthPeopleJs3Uri;
	public static final Uri TAG_ID_MONTHS_MANAGE = eachMonthSerialPeopleManageUri;
	public static final Uri TAG_ID_MONTHS_JS3 = eachMonthSerialPeopleJs3Uri;

	/**
	 * Starts with the NO_MATCH root, so match() returns UriMatcher.NO_MATCH for any unregistered
	 * path, and that value hits no case in any switch.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {

		// Registration has to finish before any call to match(), which the static initializer
		// guarantees. Adding a path means adding a constant, a Uri, this registration and a case
		// in each method that should handle it.
		uriMatcher.addURI(authorityUri.getAuthority(), "placemanage",
				CLUSTER_MANAGE);
		uriMatcher.addURI(authorityUri.getAuthority(), "placejs3", CLUSTER_JS3);
		uriMatcher.addURI(authorityUri.getAuthority(), "pickupmanage",
				PICKUP_MANAGE);
		uriMatcher.addURI(authorityUri.getAuthority(), "pickupjs3",
				PICKUP_JS3);
		uriMatcher.addURI(authorityUri.getAuthority(), "mediasmanage",
				MATCH_MEDIAS_MANAGE);
		uriMatcher.addURI(authorityUri.getAuthority(), "mediasjs3",
				MATCH_MEDIAS_JS3);
		
		uriMatcher.addURI(authorityUri.getAuthority(), "mediatagsmanage",
				MATCH_MEDIA_TAGS_MANAGE);
		uriMatcher.addURI(authorityUri.getAuthority(), "mediatagsjs3",
				MATCH_MEDIA_TAGS_JS3);
		
		uriMatcher.addURI(authorityUri.getAuthority(), "favmanage",
				FAV_MANAGE);
		uriMatcher.addURI(authorityUri.getAuthority(), "favjs3",
				FAV_JS3);
		
		uriMatcher.addURI(authorityUri.getAuthority(), "userhomemanage",
				USER_HOME_MANAGE);
		uriMatcher.addURI(authorityUri.getAuthority(), "userhomejs3",
				USER_HOME_JS3);
		
		uriMatcher.addURI(authorityUri.getAuthority(), "resultdeletemanage",
				RESULT_DELETE_MANAGE);
		uriMatcher.addURI(authorityUri.getAuthority(), "resultdeletejs3",
				RESULT_DELETE_JS3);
		uriMatcher.addURI(authorityUri.getAuthority(), "countmediasinclustermanage",
				COUNT_MEDIAS_IN_CLUSTER_MANAGE);
		uriMatcher.addURI(authorityUri.getAuthority(), "countmediasinclusterjs3",
				COUNT_MEDIAS_IN_CLUSTER_JS3);
		uriMatcher.addURI(authorityUri.getAuthority(), "countmediasinfavoritemanage",
				COUNT_MEDIAS_IN_FAVORITE_MANAGE);
		uriMatcher.addURI(authorityUri.getAuthority(), "countmediasinfavoritejs3",
				COUNT_MEDIAS_IN_FAVORITE_JS3);
		
		uriMatcher.addURI(authorityUri.getAuthority(), "mediasmanagebycluster",
				MEDIAS_MANAGE_BY_CLUSTER);
		uriMatcher.addURI(authorityUri.getAuthority(), "mediasmanagebyclusteruser",
				MEDIAS_MANAGE_BY_CLUSTER_USER);
		uriMatcher.addURI(authorityUri.getAuthority(), "mediasjs3bycluster",
				MEDIAS_JS3_BY_CLUSTER);
		uriMatcher.addURI(authorityUri.getAuthority(), "mediasjs3byclusteruser",
				MEDIAS_JS3_BY_CLUSTER_USER);
		
		uriMatcher.addURI(authorityUri.getAuthority(), "cacheclustermanage",
				CACHE_CLUSTER_MANAGE);
		uriMatcher.addURI(authorityUri.getAuthority(), "cacheclusterjs3",
				CACHE_CLUSTER_JS3);
		uriMatcher.addURI(authorityUri.getAuthority(), "cacheclusterfavorite",
				CACHE_CLUSTER_FAVORITE);
		uriMatcher.addURI(authorityUri.getAuthority(), "cacheclusteruserhome",
				CACHE_CLUSTER_USER_HOME);
		
		uriMatcher.addURI(authorityUri.getAuthority(), "eachmonthmanage",
				EACH_MONTH_MANAGE);
		uriMatcher.addURI(authorityUri.getAuthority(), "eachmonthmanageuser",
				EACH_MONTH_MANAGE_USER);
		uriMatcher.addURI(authorityUri.getAuthority(), "eachmonthjs3",
				EACH_MONTH_JS3);
		uriMatcher.addURI(authorityUri.getAuthority(), "eachmonthjs3user",
				EACH_MONTH_JS3_USER);
		
		uriMatcher.addURI(authorityUri.getAuthority(), "eachmonthfavoritemanage",
				EACH_MONTH_FAVORITE_MANAGE);
		uriMatcher.addURI(authorityUri.getAuthority(), "eachmonthfavoritejs3",
				EACH_MONTH_FAVORITE_JS3);
		
		uriMatcher.addURI(authorityUri.getAuthority(), "eachmonthuserhomemanage",
				EACH_MONTH_USER_HOME_MANAGE);
		uriMatcher.addURI(authorityUri.getAuthority(), "eachmonthuserhomejs3",
				EACH_MONTH_USER_HOME_JS3);

		uriMatcher.addURI(authorityUri.getAuthority(), "placemanageuser",
				CLUSTER_MANAGE_USER);
		uriMatcher.addURI(authorityUri.getAuthority(), "placejs3user", CLUSTER_JS3_USER);
		uriMatcher.addURI(authorityUri.getAuthority(), "pickupmanageuser",
				PICKUP_MANAGE_USER);
		uriMatcher.addURI(authorityUri.getAuthority(), "pickupjs3user",
				PICKUP_JS3_USER);
		
		uriMatcher.addURI(authorityUri.getAuthority(), "eachmonthjs3localsearch", EACH_MONTH_JS3_LOCAL_SEARCH);
		uriMatcher.addURI(authorityUri.getAuthority(), "eachmonthjs3userlocalsearch", EACH_MONTH_JS3_LOCAL_SEARCH_USER);
		
		
		uriMatcher.addURI(authorityUri.getAuthority(), "peoplemanage", PEOPLE_MANAGE);
		uriMatcher.addURI(authorityUri.getAuthority(), "peoplejs3", PEOPLE_JS3);
		uriMatcher.addURI(authorityUri.getAuthority(), "mediasmanagebypeople", MEDIAS_MANAGE_BY_PEOPLE);
		uriMatcher.addURI(authorityUri.getAuthority(), "mediasjs3bypeople", MEDIAS_JS3_BY_PEOPLE);
		uriMatcher.addURI(authorityUri.getAuthority(), "countmediasinpeoplemanage", COUNT_MEDIAS_IN_PEOPLE_MANAGE);
		uriMatcher.addURI(authorityUri.getAuthority(), "countmediasinpeoplejs3", COUNT_MEDIAS_IN_PEOPLE_JS3);
		uriMatcher.addURI(authorityUri.getAuthority(), "cachepeople", CACHE_PEOPLE);
		uriMatcher.addURI(authorityUri.getAuthority(), "eachmonthpeoplemanage", EACH_MONTH_PEOPLE_MANAGE);
		uriMatcher.addURI(authorityUri.getAuthority(), "eachmonthpeoplejs3", EACH_MONTH_PEOPLE_JS3);
		uriMatcher.addURI(authorityUri.getAuthority(), "eachmonthserialpeoplemanage", EACH_MONTH_SERIAL_PEOPLE_MANAGE);
		uriMatcher.addURI(authorityUri.getAuthority(), "eachmonthserialpeoplejs3", EACH_MONTH_SERIAL_PEOPLE_JS3);
		uriMatcher.addURI(authorityUri.getAuthority(), "mediasmanagebyserialpeople", MEDIAS_MANAGE_BY_SERIAL_PEOPLE);
		uriMatcher.addURI(authorityUri.getAuthority(), "mediasjs3byserialpeople", MEDIAS_JS3_BY_SERIAL_PEOPLE);
		uriMatcher.addURI(authorityUri.getAuthority(), "countmediasinserialpeoplemanage", COUNT_MEDIAS_IN_SERIAL_PEOPLE_MANAGE);
		uriMatcher.addURI(authorityUri.getAuthority(), "countmediasinserialpeoplejs3", COUNT_MEDIAS_IN_SERIAL_PEOPLE_JS3);
	}

	/**
	 * Passes straight to the ContentProvider default, which runs each operation in order through
	 * this provider's own insert, update and delete. Nothing here wraps the batch in a
	 * transaction.
	 */
	@Override
	@NonNull
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		return super.applyBatch(operations);
		
	}
	
	/**
	 * Returns false without opening anything. Each operation instead asks JsbvSchemaHelper for its
	 * database when it runs.
	 */
	@Override
	public boolean onCreate() {
		
		return false;
	}
	
	/**
	 * Picks the SQL by match code. Some cases pass projection, selection and sortOrder straight to
	 * SQLiteDatabase.query; others paste selection and sortOrder into hand-built SQL or ignore
	 * them and read fixed positions of selectionArgs. Returns null for an unmatched Uri or when
	 * the account lookup in the user cases fails.
	 */
	@Override
	@Nullable
	public Cursor query(final Uri uri, final String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		// The readable database comes from the helper's shared instance on every call. No cursor
		// or statement is cached in this class.
		final SQLiteDatabase db = JsbvSchemaHelper.getInstance(getContext())
				.getReadableDatabase();

		final int match = uriMatcher.match(uri);
		// Stays null when the match code has no case, which is how an unknown Uri reaches the
		// caller.
		Cursor c = null;
		switch (match) {
		// Plain table read: every argument goes to SQLiteDatabase.query unchanged, with no
		// grouping or having.
		case CACHE_PEOPLE:
			c = db.query("cache_people",
					projection, selection, selectionArgs, null, null,
					sortOrder);
			break;
		case CLUSTER_MANAGE:
		case PICKUP_MANAGE: {
			
			// The nested switch picks the extra column, group and cluster_type for the matched
			// code. Place rows get an empty name column and pickup rows get name from tag_result,
			// so both return a column called name.
			String select;
			String group = null;
			Integer type = null;
			switch (match) {
			case CLUSTER_MANAGE:
				type = 1;
				select = "*, '' as name";
				break;
			case PICKUP_MANAGE:
				type = 2;
				select = "*, tag_result as name";
				// Adds the 'other' exclusion to the caller's filter. For example, selection
				// "server_id=?" becomes "server_id=? AND name!='other'". The whole expression is
				// wrapped in parentheses later, and the caller's selectionArgs still bind in order
				// because the added text has no placeholder.
				selection = TextUtils.isEmpty(selection)?
							" name!='other' ":
							selection + " AND name!='other'";
				// Grouping by name and media_id folds the joined media_tags rows so that each tag
				// name and media pair appears once.
				group = "name,media_id";
				break;
			default:
				select = "*";
			}
			
			// The left join keeps clusters that have no media_tags row, with null media columns.
			// The joined table contributes columns to "*".
			StringBuilder query = new StringBuilder();
			query.append("select " + select + " from ");
			query.append("clusters_manage");
			query.append(" left join ");
			query.append("media_tags_manage");
			query.append(" on ");
			query.append("clusters_manage.server_id");
			query.append("=");
			query.append("media_tags_manage.tag_id");
			// Builds the where clause. With selection "server_id=?" and PICKUP_MANAGE the result
			// is "where (server_id=? AND name!='other') AND (cluster_type=2)". With an empty
			// selection only "where cluster_type=N" is added.
			if (!TextUtils.isEmpty(selection)) {
				query.append(" where ");
				query.append("(");
				query.append(selection);
				query.append(")");
				if (type != null) {
					query.append(" AND (");
					query.append("cluster_type");
					query.append("=");
					query.append(type);
					query.append(")");
				}
			} else if (type != null) {
				query.append(" where ");
				query.append("cluster_type");
				query.append("=");
				query.append(type);
			}
			if (!TextUtils.isEmpty(group)) {
				query.append(" group by ");
				query.append(group);
			}
			// sortOrder is pasted in verbatim, so it may name any column of the joined result,
			// including the name alias.
			if (!TextUtils.isEmpty(sortOrder)) {
				query.append(" order by ");
				query.append(sortOrder);
			}
			// selectionArgs bind in order to the ? marks in the caller's selection, the only
			// placeholders in this SQL.
			c = db.rawQuery(query.toString(), selectionArgs);
			break;
			
		}
		// Same construction as the manage case, over clusters_js3 joined with media_tags_js3 on
		// server_id = tag_id.
		case CLUSTER_JS3:
		case PICKUP_JS3: {
			String select;
			String group = null;
			Integer type = null;
			switch (match) {
			case CLUSTER_JS3:
				type = 1;
				select = "*, '' as name";
				break;
			case PICKUP_JS3:
				type = 2;
				select = "*, tag_result as name";
				selection = TextUtils.isEmpty(selection)?
						" name!='other' ":
						selection + " AND name!='other'";
				group = "name,media_id";
				break;
			default:
				select = "*";
			}
			
			StringBuilder query = new StringBuilder();
			query.append("select " + select + " from ");
			query.append("clusters_js3");
			query.append(" left join ");
			query.append("media_tags_js3");
			query.append(" on ");
			query.append("clusters_js3.server_id");
			query.append("=");
			query.append("media_tags_js3.tag_id");
			if (!TextUtils.isEmpty(selection)) {
				query.append(" where ");
				query.append("(");
				query.append(selection);
				query.append(")");
				if (type != null) {
					query.append(" AND (");
					query.append("cluster_type");
					query.append("=");
					query.append(type);
					query.append(")");
				}
			} else if (type != null) {
				query.append(" where ");
				query.append("cluster_type");
				query.append("=");
				query.append(type);
			}
			if (!TextUtils.isEmpty(group)) {
				query.append(" group by ");
				query.append(group);
			}
			if (!TextUtils.isEmpty(sortOrder)) {
				query.append(" order by ");
				query.append(sortOrder);
			}
			c = db.rawQuery(query.toString(), selectionArgs);
			break;
		}
		// Direct single-table reads. The caller's projection, selection and sortOrder are used
		// unchanged, with no join or grouping.
		case MATCH_MEDIAS_MANAGE:
			c = db.query("medias_manage", projection,
					selection, selectionArgs, null, null, sortOrder);
			break;
			
		case MATCH_MEDIAS_JS3:
			c = db.query("medias_js3", projection,
					selection, selectionArgs, null, null, sortOrder);
			break;
			
		case MATCH_MEDIA_TAGS_MANAGE:
			c = db.query("media_tags_manage", projection,
					selection, selectionArgs, null, null, sortOrder);
			break;
			
		case MATCH_MEDIA_TAGS_JS3:
			c = db.query("media_tags_js3", projection,
					selection, selectionArgs, null, null, sortOrder);
			break;
			
		// A non-empty projection is joined with commas and used as the column list. Otherwise only
		// medias_manage columns are returned, which keeps the favorite table's columns such as its
		// _id out of the result.
		case FAV_MANAGE: {
			String select = projection != null && projection.length>0 ?
					TextUtils.join(",", projection):
						"medias_manage.*";
			
			StringBuilder query = new StringBuilder();
			query.append("select " + select + " from ");
			query.append("medias_manage");
			// The inner join limits the result to media that have a favorite_manage row whose
			// file_manage_id equals the media server_id.
			query.append(" inner join ");
			query.append("favorite_manage");
			query.append(" on ");
			query.append("medias_manage.server_id");
			query.append("=");
			query.append("favorite_manage.file_manage_id");
			if (!TextUtils.isEmpty(selection)) {
				query.append(" where ");
				query.append("(");
				query.append(selection);
				query.append(")");
			}
			// production_date desc is always the last sort key. A caller's sortOrder takes
			// precedence and the date breaks ties, for example "title" becomes "order by
			// title,production_date desc".
			if (!TextUtils.isEmpty(sortOrder)) {
				query.append(" order by ");
				query.append(sortOrder);
				query.append(",");
				query.append("production_date desc ");
			} else {
				query.append(" order by ");
				query.append("production_date desc ");
			}
			
			c = db.rawQuery(query.toString(), selectionArgs);

			break;
		}
		// Same as FAV_MANAGE but over medias_js3 and favorite_js3, which link through file_js3_id.
		case FAV_JS3: {
			String select = projection != null && projection.length>0?
					TextUtils.join(",", projection):
						"medias_js3.*";
			
			StringBuilder query = new StringBuilder();
			query.append("select " + select + " from ");
			query.append("medias_js3");
			query.append(" inner join ");
			query.append("favorite_js3");
			query.append(" on ");
			query.append("medias_js3.server_id");
			query.append("=");
			query.append("favorite_js3.file_js3_id");
			if (!TextUtils.isEmpty(selection)) {
				query.append(" where ");
				query.append("(");
				query.append(selection);
				query.append(")");
			}
			if (!TextUtils.isEmpty(sortOrder)) {
				query.append(" order by ");
				query.append(sortOrder);
				query.append(",");
				query.append("production_date desc ");
			} else {
				query.append(" order by ");
				query.append("production_date desc ");
			}
			
			c = db.rawQuery(query.toString(), selectionArgs);

			break;
		}
			
		// Same shape as the favorites query, but the inner join uses user_home_manage, so only
		// media listed there are returned, newest first unless sortOrder comes first.
		case  USER_HOME_MANAGE: {
			String select = projection != null && projection.length>0 ?
					TextUtils.join(",", projection):
						"medias_manage.*";
			
			StringBuilder query = new StringBuilder();
			query.append("select " + select + " from ");
			query.append("medias_manage");
			query.append(" inner join ");
			query.append("user_home_manage");
			query.append(" on ");
			query.append("medias_manage.server_id");
			query.append("=");
			query.append("user_home_manage.file_manage_id");
			if (!TextUtils.isEmpty(selection)) {
				query.append(" where ");
				query.append("(");
				query.append(selection);
				query.append(")");
			}
			if (!TextUtils.isEmpty(sortOrder)) {
				query.append(" order by ");
				query.append(sortOrder);
				query.append(",");
				query.append("production_date desc ");
			} else {
				query.append(" order by ");
				query.append("production_date desc ");
			}
			
			c = db.rawQuery(query.toString(), selectionArgs);

			break;
		}
		// The js3 version of the home listing, linking medias_js3.server_id to
		// user_home_js3.file_js3_id.
		case  USER_HOME_JS3: {
			String select = projection != null && projection.length>0?
					TextUtils.join(",", projection):
						"medias_js3.*";
			
			StringBuilder query = new StringBuilder();
			query.append("select " + select + " from ");
			query.append("medias_js3");
			query.append(" inner join ");
			query.append("user_home_js3");
			query.append(" on ");
			query.append("medias_js3.server_id");
			query.append("=");
			query.append("user_home_js3.file_js3_id");
			if (!TextUtils.isEmpty(selection)) {
				query.append(" where ");
				query.append("(");
				query.append(selection);
				query.append(")");
			}
			if (!TextUtils.isEmpty(sortOrder)) {
				query.append(" order by ");
				query.append(sortOrder);
				query.append(",");
				query.append("production_date desc ");
			} else {
				query.append(" order by ");
				query.append("production_date desc ");
			}
			
			c = db.rawQuery(query.toString(), selectionArgs);

			break;
		}
		// selectionArgs[0] is read as an integer and chooses the branch, so it must be present and
		// numeric or Integer.valueOf throws. The caller's selection is ignored here.
		case COUNT_MEDIAS_IN_CLUSTER_MANAGE:

			// Pickup clusters (type 2) pass tag ids; other clusters pass a country code and a region
			if (Integer.valueOf(selectionArgs[0]) == 2) {
				// Drops the leading kind marker so only tag ids remain. For example
				// ["2","10","11"] becomes ["10","11"].
				selectionArgs = Arrays.copyOfRange(selectionArgs, 1, selectionArgs.length);
				// Builds one ? per remaining tag id: two ids give "?,?", three give "?,?,?". The
				// IN list therefore always matches the argument count.
				String qs = "";
				for (int i = 0; i < selectionArgs.length; i++) {
					qs += "?";
					if (i+1 < selectionArgs.length) qs += ",";
				}
				// count(distinct server_id) counts a media once even when several of the listed
				// tags point at it. The result is a single row with a column named count.
				c = db
						.rawQuery(
								"select count(distinct medias_manage.server_id) as count "
										+ " from medias_manage"
										+ " inner join ( select media_id"
										+ " from media_tags_manage"
										+ " where tag_id"
										+ " in (" + qs + ")) mtm "
										+ " on medias_manage.server_id=mtm.media_id"
								,
								selectionArgs);
			} else {
				// Reorders the arguments for the CASE expression: the first ? gets
				// selectionArgs[2] and the second gets selectionArgs[1]. With ["1","A","B"],
				// clusters whose country_code is B are compared by admin1 to A, and all others are
				// compared by country_code to A.
				selectionArgs = new String[]{selectionArgs[2], selectionArgs[1]};
				c = db
						.rawQuery(
								"select count(distinct medias_manage.server_id) as count"
										+ " from medias_manage inner join"
										+ " (select media_tags_manage.media_id from media_tags_manage"
										+ " where media_tags_manage.tag_id in"
										+ " ( select server_id from clusters_manage"
										+ " where (case when country_code=? then admin1 else country_code end)=?)"
										+ ") mtm"
										+ " on mtm.media_id=medias_manage.server_id",
								selectionArgs);
			}
			break;
			
		case COUNT_MEDIAS_IN_CLUSTER_JS3:

			// Mirrors the manage count over medias_js3, media_tags_js3 and clusters_js3, with the
			// same argument layout: [0] kind, then tag ids or the two place values.
			if (Integer.valueOf(selectionArgs[0]) == 2) {
				selectionArgs = Arrays.copyOfRange(selectionArgs, 1, selectionArgs.length);
				String qs = "";
				for (int i = 0; i < selectionArgs.length; i++) {
					qs += "?";
					if (i+1 < selectionArgs.length) qs += ",";
				}
				c = db
						.rawQuery(
								"select count(distinct medias_js3.server_id) as count "
										+ " from medias_js3"
										+ " inner join ( select media_id"
										+ " from media_tags_js3"
										+ " where tag_id"
										+ " in (" + qs + ")) mtj "
										+ " on medias_js3.server_id=mtj.media_id"
								,
								selectionArgs);
			} else {
				selectionArgs = new String[]{selectionArgs[2], selectionArgs[1]};
				c = db
						.rawQuery(
								"select count(distinct medias_js3.server_id) as count"
										+ " from medias_js3 inner join"
										+ " (select media_tags_js3.media_id from media_tags_js3"
										+ " where media_tags_js3.tag_id in"
										+ " ( select server_id from clusters_js3"
										+ " where (case when country_code=? then admin1 else country_code end)=?)"
										+ ") mtj"
										+ " on mtj.media_id=medias_js3.server_id",
								selectionArgs);
			}
			break;
			
		// Counts joined favorite rows whose favorite_flag is 1. The SQL has no placeholders and
		// the caller's selection is not used.
		case COUNT_MEDIAS_IN_FAVORITE_MANAGE:
			c = db.rawQuery("select count(*) as count from "
					+ "medias_manage"
					+ " inner join " + "favorite_manage"
					+ " on " + "medias_manage.server_id" + "="
					+ "favorite_manage.file_manage_id"
					+ " where "+"favorite_flag=1", selectionArgs);
			break;
			
		case COUNT_MEDIAS_IN_FAVORITE_JS3:
			c = db.rawQuery("select count(*) as count from "
					+ "medias_js3"
					+ " inner join " + "favorite_js3"
					+ " on " + "medias_js3.server_id" + "="
					+ "favorite_js3.file_js3_id"
					+ " where "+"favorite_flag=1", selectionArgs);
			break;
			
		// Selection is applied to clusters_manage inside the subquery, not to the media, so its
		// columns must belong to clusters_manage. With an empty selection no join is added and
		// every media row is returned.
		case MEDIAS_MANAGE_BY_CLUSTER:
			StringBuilder query = new StringBuilder();
			query.append("select medias_manage.* from ");
			query.append("medias_manage");
			if (!TextUtils.isEmpty(selection)) {
				query.append(" inner join ");
				query.append("media_tags_manage");
				query.append(" on ");
				query.append("medias_manage.server_id");
				query.append("=");
				query.append("media_tags_manage.media_id");
				query.append(" where ");
				query.append("media_tags_manage.tag_id");
				query.append(" in (");
				query.append("select server_id from clusters_manage where ("+selection+")"+")");
			}
			// Grouping by server_id collapses the one row per matching tag that the join produces,
			// so each media appears once.
			query.append(" group by medias_manage.server_id ");
			if (!TextUtils.isEmpty(sortOrder)) {
				query.append(" order by ");
				query.append(sortOrder);
			}
			c = db.rawQuery(query.toString(), selectionArgs);
			
			break;
		// The user variant reads tag links from media_tags_users_manage and matches tag ids
		// against clusters_users. The caller's selection filters clusters_users rows.
		case MEDIAS_MANAGE_BY_CLUSTER_USER:
			query = new StringBuilder();
			query.append("select medias_manage.* from ");
			query.append("medias_manage");
			if (!TextUtils.isEmpty(selection)) {
				query.append(" left join ");
				query.append("media_tags_users_manage");
				query.append(" on ");
				query.append("medias_manage.server_id");
				query.append("=");
				query.append("media_tags_users_manage.media_id");
				query.append(" where ");
				query.append("media_tags_users_manage.tag_id");
				query.append(" in (");
				query.append("select server_id from clusters_users");
				query.append(" where ("+selection+")");
				query.append(" group by server_id)");
			}
			query.append(" group by medias_manage.server_id ");
			if (!TextUtils.isEmpty(sortOrder)) {
				query.append(" order by ");
				query.append(sortOrder);
			}
			c = db.rawQuery(query.toString(), selectionArgs);
			
			break;
			
		// Same as the manage version but over medias_js3, media_tags_js3 and clusters_js3. The
		// where clause on tag_id drops the rows that the left join leaves without a tag.
		case MEDIAS_JS3_BY_CLUSTER:
			query = new StringBuilder();
			query.append("select medias_js3.* from ");
			query.append("medias_js3");
			if (!TextUtils.isEmpty(selection)) {
				query.append(" left join ");
				query.append("media_tags_js3");
				query.append(" on ");
				query.append("medias_js3.server_id");
				query.append("=");
				query.append("media_tags_js3.media_id");
				query.append(" where ");
				query.append("media_tags_js3.tag_id");
				query.append(" in (");
				query.append("select server_id from clusters_js3 where ("+selection+")"+" group by server_id)");
			}
			query.append(" group by medias_js3.server_id ");
			if (!TextUtils.isEmpty(sortOrder)) {
				query.append(" order by ");
				query.append(sortOrder);
			}
			c = db.rawQuery(query.toString(), selectionArgs);
			break;
			
		// The js3 user variant joins media_tags_users_js3 and filters clusters_users by the
		// caller's selection before grouping media by server_id.
		case MEDIAS_JS3_BY_CLUSTER_USER:
			query = new StringBuilder();
			query.append("select medias_js3.* from ");
			query.append("medias_js3");
			if (!TextUtils.isEmpty(selection)) {
				query.append(" left join ");
				query.append("media_tags_users_js3");
				query.append(" on ");
				query.append("medias_js3.server_id");
				query.append("=");
				query.append("media_tags_users_js3.media_id");
				query.append(" where ");
				query.append("media_tags_users_js3.tag_id");
				query.append(" in (");
				query.append("select server_id from clusters_users");
				query.append(" where ("+selection+")");
				query.append(" group by server_id)");
			}
			query.append(" group by medias_js3.server_id ");
			if (!TextUtils.isEmpty(sortOrder)) {
				query.append(" order by ");
				query.append(sortOrder);
			}
			c = db.rawQuery(query.toString(), selectionArgs);
			break;
			
		// Cache tables are plain reads. All caller arguments are passed through as given.
		case CACHE_CLUSTER_MANAGE:
			c = db.query("cache_clusters_manage", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case CACHE_CLUSTER_JS3:
			c = db.query("cache_clusters_js3", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case CACHE_CLUSTER_FAVORITE:
			c = db.query("cache_clusters_favorite", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case CACHE_CLUSTER_USER_HOME:
			c = db.query("cache_clusters_user_home", projection, selection, selectionArgs, null, null, sortOrder);
			break;
			
		// Collects the strftime modifiers. 'unixepoch' comes first so that the number of seconds
		// is read as a Unix time, and then the local zone's hour and minute offsets from AppUtils
		// are added only when their text is non-empty.
		case EACH_MONTH_MANAGE:
			TimeZone timeZone = TimeZone.getDefault();
			String hoursText = AppUtils.getHoursOffsetText(timeZone);
			String minsText = AppUtils.getMinutesOffsetText(timeZone);
			List<String> offsets = new ArrayList<String>();
			offsets.add("'unixepoch'");
			if (!TextUtils.isEmpty(hoursText)) offsets.add(hoursText);
			if (!TextUtils.isEmpty(minsText)) offsets.add(minsText);
			
			// date_source is formatted as 'YYYY.MM.DD', so its first 7 characters give 'YYYY.MM',
			// which is the month key. photo_count is the number of rows in that month.
			// production_date is taken from one row of the group, because SQLite allows bare
			// columns in a grouped select.
			String[] cols = new String[] {
								"distinct(substr(date_source, 1, 7)) as month",
								"production_date",
								"count(*) as photo_count"
							};
			query = new StringBuilder();
			query.append("select "+TextUtils.join(",", cols)+" from ");
			// Milliseconds are divided by 1000 because strftime takes seconds. The derived table
			// is aliased back to medias_manage, so the caller's selection can still name
			// medias_manage columns.
			query.append("(select *, strftime('%Y.%m.%d',"
					+ "production_date"
					+" / 1000, "
					+TextUtils.join(",", offsets)
					+") as date_source"
					+" from "
					+"medias_manage) as medias_manage");
			if (!TextUtils.isEmpty(selection)) {
				query.append(" where ");
				query.append(selection);
			}
			// One row per month. Rows are ordered by that production_date, newest first, and
			// sortOrder is not used.
			query.append(" group by month ");
			query.append(" order by production_date desc");
			c = db.rawQuery(query.toString(), selectionArgs);
			break;
		
		// When selection is given, the media are narrowed to those tagged with a clusters_users
		// row that matches it. Without a selection every media row is counted by month.
		case EACH_MONTH_MANAGE_USER:
			timeZone = TimeZone.getDefault();
			hoursText = AppUtils.getHoursOffsetText(timeZone);
			minsText = AppUtils.getMinutesOffsetText(timeZone);
			offsets = new ArrayList<String>();
			offsets.add("'unixepoch'");
			if (!TextUtils.isEmpty(hoursText)) offsets.add(hoursText);
			if (!TextUtils.isEmpty(minsText)) offsets.add(minsText);
					
			cols = new String[] {
								"distinct(substr(date_source, 1, 7)) as month",
								"production_date",
								"count(*) as photo_count"
							};
			query = new StringBuilder();
			query.append("select "+TextUtils.join(",", cols)+" from ");
			query.append("(select *, strftime('%Y.%m.%d',"
					+ "production_date"
					+" / 1000, "
					+TextUtils.join(",", offsets)
					+") as date_source"
					+" from "
					+"medias_manage) as medias_manage");
			if (!TextUtils.isEmpty(selection)) {
				query.append(" left join ");
				query.append("media_tags_users_manage");
				query.append(" on ");
				query.append("medias_manage.server_id");
				query.append("=");
				query.append("media_tags_users_manage.media_id");
				query.append(" where ");
				query.append("media_tags_users_manage.tag_id");
				query.append(" in (");
				query.append("select server_id from clusters_users");
				query.append(" where ("+selection+")");
				query.append(")");
			}
			query.append(" group by month ");
			query.append(" order by production_date desc");
			c = db.rawQuery(query.toString(), selectionArgs);
			break;
		
		// Same month grouping over medias_js3. The caller's selection is appended as a plain where
		// clause.
		case EACH_MONTH_JS3:
			timeZone = TimeZone.getDefault();
			hoursText = AppUtils.getHoursOffsetText(timeZone);
			minsText = AppUtils.getMinutesOffsetText(timeZone);
			offsets = new ArrayList<String>();
			offsets.add("'unixepoch'");
			if (!TextUtils.isEmpty(hoursText)) offsets.add(hoursText);
			if (!TextUtils.isEmpty(minsText)) offsets.add(minsText);
			
			cols = new String[] {
								"distinct(substr(date_source, 1, 7)) as month",
								"production_date",
								"count(*) as photo_count"
							};
			query = new StringBuilder();
			query.append("select "+TextUtils.join(",", cols)+" from ");
			query.append("(select *, strftime('%Y.%m.%d',"
					+ "production_date"
					+" / 1000, "
					+TextUtils.join(",", offsets)
					+") as date_source"
					+" from "
					+"medias_js3) as medias_js3");
			if (!TextUtils.isEmpty(selection)) {
				query.append(" where ");
				query.append(selection);
			}
			query.append(" group by month ");
			query.append(" order by production_date desc");
			c = db.rawQuery(query.toString(), selectionArgs);
			break;
			
		// Builds the same SQL as EACH_MONTH_JS3, so the two paths differ only in their Uri.
		case EACH_MONTH_JS3_LOCAL_SEARCH:
			timeZone = TimeZone.getDefault();
			hoursText = AppUtils.getHoursOffsetText(timeZone);
			minsText = AppUtils.getMinutesOffsetText(timeZone);
			offsets = new ArrayList<String>();
			offsets.add("'unixepoch'");
			if (!TextUtils.isEmpty(hoursText)) offsets.add(hoursText);
			if (!TextUtils.isEmpty(minsText)) offsets.add(minsText);
			
			cols = new String[] {
								"distinct(substr(date_source, 1, 7)) as month",
								"production_date",
								"count(*) as photo_count"
							};
			query = new StringBuilder();
			query.append("select "+TextUtils.join(",", cols)+" from ");
			query.append("(select *, strftime('%Y.%m.%d',"
					+ "production_date"
					+" / 1000, "
					+TextUtils.join(",", offsets)
					+") as date_source"
					+" from "
					+"medias_js3) as medias_js3");
			if (!TextUtils.isEmpty(selection)) {
				query.append(" where ");
				query.append(selection);
			}
			query.append(" group by month ");
			query.append(" order by production_date desc");
			c = db.rawQuery(query.toString(), selectionArgs);
			break;
		
		// Month grouping over medias_js3 limited to media tagged through media_tags_users_js3 with
		// a clusters_users row that matches selection.
		case EACH_MONTH_JS3_USER:
			timeZone = TimeZone.getDefault();
			hoursText = AppUtils.getHoursOffsetText(timeZone);
			minsText = AppUtils.getMinutesOffsetText(timeZone);
			offsets = new ArrayList<String>();
			offsets.add("'unixepoch'");
			if (!TextUtils.isEmpty(hoursText)) offsets.add(hoursText);
			if (!TextUtils.isEmpty(minsText)) offsets.add(minsText);
					
			cols = new String[] {
								"distinct(substr(date_source, 1, 7)) as month",
								"production_date",
								"count(*) as photo_count"
							};
			query = new StringBuilder();
			query.append("select "+TextUtils.join(",", cols)+" from ");
			query.append("(select *, strftime('%Y.%m.%d',"
					+ "production_date"
					+" / 1000, "
					+TextUtils.join(",", offsets)
					+") as date_source"
					+" from "
					+"medias_js3) as medias_js3");
			if (!TextUtils.isEmpty(selection)) {
				query.append(" left join ");
				query.append("media_tags_users_js3");
				query.append(" on ");
				query.append("medias_js3.server_id");
				query.append("=");
				query.append("media_tags_users_js3.media_id");
				query.append(" where ");
				query.append("media_tags_users_js3.tag_id");
				query.append(" in (");
				query.append("select server_id from clusters_users");
				query.append(" where ("+selection+")");
				query.append(")");
			}
			query.append(" group by month ");
			query.append(" order by production_date desc");
			c = db.rawQuery(query.toString(), selectionArgs);
			break;
			
		// Builds the same SQL as EACH_MONTH_JS3_USER.
		case EACH_MONTH_JS3_LOCAL_SEARCH_USER:
			timeZone = TimeZone.getDefault();
			hoursText = AppUtils.getHoursOffsetText(timeZone);
			minsText = AppUtils.getMinutesOffsetText(timeZone);
			offsets = new ArrayList<String>();
			offsets.add("'unixepoch'");
			if (!TextUtils.isEmpty(hoursText)) offsets.add(hoursText);
			if (!TextUtils.isEmpty(minsText)) offsets.add(minsText);
					
			cols = new String[] {
								"distinct(substr(date_source, 1, 7)) as month",
								"production_date",
								"count(*) as photo_count"
							};
			query = new StringBuilder();
			query.append("select "+TextUtils.join(",", cols)+" from ");
			query.append("(select *, strftime('%Y.%m.%d',"
					+ "production_date"
					+" / 1000, "
					+TextUtils.join(",", offsets)
					+") as date_source"
					+" from "
					+"medias_js3) as medias_js3");
			if (!TextUtils.isEmpty(selection)) {
				query.append(" left join ");
				query.append("media_tags_users_js3");
				query.append(" on ");
				query.append("medias_js3.server_id");
				query.append("=");
				query.append("media_tags_users_js3.media_id");
				query.append(" where ");
				query.append("media_tags_users_js3.tag_id");
				query.append(" in (");
				query.append("select server_id from clusters_users");
				query.append(" where ("+selection+")");
				query.append(")");
			}
			query.append(" group by month ");
			query.append(" order by production_date desc");
			c = db.rawQuery(query.toString(), selectionArgs);
			break;
		
		// Month grouping over favorites. The derived medias_manage table is computed first and
		// then inner-joined to favorite_manage.
		case EACH_MONTH_FAVORITE_MANAGE:
			timeZone = TimeZone.getDefault();
			hoursText = AppUtils.getHoursOffsetText(timeZone);
			minsText = AppUtils.getMinutesOffsetText(timeZone);
			offsets = new ArrayList<String>();
			offsets.add("'unixepoch'");
			if (!TextUtils.isEmpty(hoursText)) offsets.add(hoursText);
			if (!TextUtils.isEmpty(minsText)) offsets.add(minsText);
					
			cols = new String[] {
								"distinct(substr(date_source, 1, 7)) as month",
								"production_date",
								"count(*) as photo_count"
							};
			query = new StringBuilder();
			query.append("select "+TextUtils.join(",", cols)+" from ");
			query.append("(select *, strftime('%Y.%m.%d',"
					+ "production_date"
					+" / 1000, "
					+TextUtils.join(",", offsets)
					+") as date_source"
					+" from "
					+"medias_manage) as medias_manage");
			
			// The join comes after the derived table, so medias_manage.server_id refers to the
			// aliased subquery, which still carries every media column.
			query.append(" inner join ");
			query.append("favorite_manage");
			query.append(" on ");
			query.append("medias_manage.server_id");
			query.append("=");
			query.append("favorite_manage.file_manage_id");
			if (!TextUtils.isEmpty(selection)) {
				query.append(" where ");
				query.append("(");
				query.append(selection);
				query.append(")");
			}
			query.append(" group by month ");
			// Unlike the plain month queries, a caller's sortOrder is honored here, with
			// production_date desc as the tiebreaker.
			if (!TextUtils.isEmpty(sortOrder)) {
				query.append(" order by ");
				query.append(sortOrder);
				query.append(",");
				query.append("production_date desc ");
			} else {
				query.append(" order by ");
				query.append("production_date desc ");
			}
			c = db.rawQuery(query.toString(), selectionArgs);
			break;
		
		// Favorite months over medias_js3 joined with favorite_js3 through file_js3_id.
		case EACH_MONTH_FAVORITE_JS3:
			timeZone = TimeZone.getDefault();
			hoursText = AppUtils.getHoursOffsetText(timeZone);
			minsText = AppUtils.getMinutesOffsetText(timeZone);
			offsets = new ArrayList<String>();
			offsets.add("'unixepoch'");
			if (!TextUtils.isEmpty(hoursText)) offsets.add(hoursText);
			if (!TextUtils.isEmpty(minsText)) offsets.add(minsText);
					
			cols = new String[] {
								"distinct(substr(date_source, 1, 7)) as month",
								"production_date",
								"count(*) as photo_count"
							};
			query = new StringBuilder();
			query.append("select "+TextUtils.join(",", cols)+" from ");
			query.append("(select *, strftime('%Y.%m.%d',"
					+ "production_date"
					+" / 1000, "
					+TextUtils.join(",", offsets)
					+") as date_source"
					+" from "
					+"medias_js3) as medias_js3");
			
			query.append(" inner join ");
			query.append("favorite_js3");
			query.append(" on ");
			query.append("medias_js3.server_id");
			query.append("=");
			query.append("favorite_js3.file_js3_id");
			if (!TextUtils.isEmpty(selection)) {
				query.append(" where ");
				query.append("(");
				query.append(selection);
				query.append(")");
			}
			query.append(" group by month ");
			if (!TextUtils.isEmpty(sortOrder)) {
				query.append(" order by ");
				query.append(sortOrder);
				query.append(",");
				query.append("production_date desc ");
			} else {
				query.append(" order by ");
				query.append("production_date desc ");
			}
			c = db.rawQuery(query.toString(), selectionArgs);
			break;
		
		// Formats the month straight away with strftime('%Y.%m'), which gives the same 'YYYY.MM'
		// key as the substr form used elsewhere.
		case EACH_MONTH_USER_HOME_MANAGE:
			timeZone = TimeZone.getDefault();
			hoursText = AppUtils.getHoursOffsetText(timeZone);
			minsText = AppUtils.getMinutesOffsetText(timeZone);
			offsets = new ArrayList<String>();
			offsets.add("'unixepoch'");
			if (!TextUtils.isEmpty(hoursText)) offsets.add(hoursText);
			if (!TextUtils.isEmpty(minsText)) offsets.add(minsText);
					
			cols = new String[] {
								"distinct("+"strftime('%Y.%m'"+
								",production_date / 1000, "+TextUtils.join(",", offsets)+")) as month",
								"production_date",
								"count(*) as photo_count"
							};
			
			query = new StringBuilder();
			query.append("select "+TextUtils.join(",", cols)+" from ");
			query.append("medias_manage");
			query.append(" inner join ");
			query.append("user_home_manage");
			query.append(" on ");
			query.append("medias_manage.server_id");
			query.append("=");
			query.append("user_home_manage.file_manage_id");
			if (!TextUtils.isEmpty(selection)) {
				query.append(" where ");
				query.append("(");
				query.append(selection);
				query.append(")");
			}
			query.append(" group by month ");
			if (!TextUtils.isEmpty(sortOrder)) {
				query.append(" order by ");
				query.append(sortOrder);
				query.append(",");
				query.append("production_date desc ");
			} else {
				query.append(" order by ");
				query.append("production_date desc ");
			}
			c = db.rawQuery(query.toString(), selectionArgs);
			break;
		
		// js3 home months: medias_js3 inner-joined with user_home_js3, grouped by the 'YYYY.MM'
		// key.
		case EACH_MONTH_USER_HOME_JS3:
			timeZone = TimeZone.getDefault();
			hoursText = AppUtils.getHoursOffsetText(timeZone);
			minsText = AppUtils.getMinutesOffsetText(timeZone);
			offsets = new ArrayList<String>();
			offsets.add("'unixepoch'");
			if (!TextUtils.isEmpty(hoursText)) offsets.add(hoursText);
			if (!TextUtils.isEmpty(minsText)) offsets.add(minsText);
					
			cols = new String[] {
								"distinct("+"strftime('%Y.%m'"+
								",production_date / 1000, "+TextUtils.join(",", offsets)+")) as month",
								"production_date",
								"count(*) as photo_count"
							};
			
			query = new StringBuilder();
			query.append("select "+TextUtils.join(",", cols)+" from ");
			query.append("medias_js3");
			query.append(" inner join ");
			query.append("user_home_js3");
			query.append(" on ");
			query.append("medias_js3.server_id");
			query.append("=");
			query.append("user_home_js3.file_js3_id");
			if (!TextUtils.isEmpty(selection)) {
				query.append(" where ");
				query.append("(");
				query.append(selection);
				query.append(")");
			}
			query.append(" group by month ");
			if (!TextUtils.isEmpty(sortOrder)) {
				query.append(" order by ");
				query.append(sortOrder);
				query.append(",");
				query.append("production_date desc ");
			} else {
				query.append(" order by ");
				query.append("production_date desc ");
			}
			c = db.rawQuery(query.toString(), selectionArgs);
			break;
			
		// Lists clusters_users rows of one type together with their joined media tags. Type 1
		// serves the place path and type 2 the pickup path.
		case CLUSTER_MANAGE_USER:
		case PICKUP_MANAGE_USER: {
			// Set by the nested switch to 1 or 2, and later bound to both type placeholders.
			int clusterType = -1;
			switch (match) {
			case CLUSTER_MANAGE_USER:
				clusterType = 1;
				break;
			case PICKUP_MANAGE_USER:
				clusterType = 2;
				break;
			}
			// The account info is loaded on a worker thread and awaited here
			ServerAppInfo info;
			// get() blocks the calling thread until the background task returns or throws. Any
			// exception, including a null account or empty locale, is printed and makes query
			// return a null cursor.
			try {
				info = new AsyncTask<Void, Void, ServerAppInfo>() {
					@Override
					protected ServerAppInfo doInBackground(Void... params) {
						return JsbvClient.getAccount(getContext());
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null).get();
				if (info == null || TextUtils.isEmpty(info.locale)) {
					throw new IllegalStateException("failed to get account");
				}
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
				return null;
			}
			// LocaleUtils derives the country from the account locale, and only the value "jp"
			// changes the SQL below.
			String country = LocaleUtils.countryOf(info.locale);
			query = new StringBuilder();
			query.append("select ");
			// Place names get the region prefixed; for Japan without a separating space
			if (TextUtils.equals(country, "jp")) {
				// For a type 1 tag with a subdivision_location row, the name becomes admin1
				// followed by the tag name: admin1 "A" and name "B" give "AB" in this branch and
				// "A B" in the other. Other tag types keep their own name.
				query.append("  tag._id, tag.server_id, case tag.type when 1 then case when sub_l.admin1 is not null then sub_l.admin1 || tag.name else tag.name end else tag.name end as name, tag.kana, tag.type, tag.lang, tag.preset, tag.pref_code, tag.v_sync_version ");
			} else {
				query.append("  tag._id, tag.server_id, case tag.type when 1 then case when sub_l.admin1 is not null then sub_l.admin1 || ' ' || tag.name else tag.name end else tag.name end as name, tag.kana, tag.type, tag.lang, tag.preset, tag.pref_code, tag.v_sync_version ");
			}
			// The left joins attach each tag's media links and subdivision rows. The where clause
			// on media_tag.type keeps only tags that have a media link of the same type.
			query.append("from ")
					.append("  clusters_users as tag ")
					.append("    left join media_tags_users_manage as media_tag on tag.server_id=media_tag.tag_id ")
					.append("    left join subdivision_location as sub_l on tag.server_id=sub_l.user_location_id ")
					.append("    left join subdivision_tag as sub_t on tag.server_id=sub_t.user_tag_id ")
					.append("where ")
					.append("  media_tag.type=? AND tag.type=?")
					.append(TextUtils.isEmpty(selection) ? "" : " AND " + selection);
			// The two type placeholders come first, then the caller's arguments. For
			// PICKUP_MANAGE_USER with selection "tag.name=?" and args ["x"], the bound array is
			// ["2","2","x"]. With an empty selection, the caller's selectionArgs are not bound at
			// all.
			String[] args;
			if (TextUtils.isEmpty(selection)) {
				args = new String[]{Integer.toString(clusterType), Integer.toString(clusterType)};
			} else {
				List<String> argList = new ArrayList<String>();
				argList.add(Integer.toString(clusterType));
				argList.add(Integer.toString(clusterType));
				if (selectionArgs != null) argList.addAll(Arrays.asList(selectionArgs));
				args = argList.toArray(new String[argList.size()]);
			}
			c = db.rawQuery(query.toString(), args);
			break;
		}
		// Same as the manage user query but joined through media_tags_users_js3. It also blocks on
		// the account lookup and returns null if that fails.
		case CLUSTER_JS3_USER:
		case PICKUP_JS3_USER: {
			int clusterType = -1;
			switch (match) {
			case CLUSTER_JS3_USER:
				clusterType = 1;
				break;
			case PICKUP_JS3_USER:
				clusterType = 2;
				break;
			}
			ServerAppInfo info;
			try {
				info = new AsyncTask<Void, Void, ServerAppInfo>() {
					@Override
					protected ServerAppInfo doInBackground(Void... params) {
						return JsbvClient.getAccount(getContext());
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null).get();
				if (info == null || TextUtils.isEmpty(info.locale)) {
					throw new IllegalStateException("failed to get account");
				}
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
				return null;
			}
			String country = LocaleUtils.countryOf(info.locale);
			query = new StringBuilder();
			query.append("select ");
			if (TextUtils.equals(country, "jp")) {
				query.append("  tag._id, tag.server_id, case tag.type when 1 then case when sub_l.admin1 is not null then sub_l.admin1 || tag.name else tag.name end else tag.name end as name, tag.kana, tag.type, tag.lang, tag.preset, tag.pref_code, tag.v_sync_version ");
			} else {
				query.append("  tag._id, tag.server_id, case tag.type when 1 then case when sub_l.admin1 is not null then sub_l.admin1 || ' ' || tag.name else tag.name end else tag.name end as name, tag.kana, tag.type, tag.lang, tag.preset, tag.pref_code, tag.v_sync_version ");
			}
			query.append("from ")
					.append("  clusters_users as tag ")
					.append("    left join media_tags_users_js3 as media_tag on tag.server_id=media_tag.tag_id ")
					.append("    left join subdivision_location as sub_l on tag.server_id=sub_l.user_location_id ")
					.append("    left join subdivision_tag as sub_t on tag.server_id=sub_t.user_tag_id ")
					.append("where ")
					.append("  media_tag.type=? AND tag.type=?")
					.append(TextUtils.isEmpty(selection) ? "" : " AND " + selection);
			String[] args;
			if (TextUtils.isEmpty(selection)) {
				args = new String[]{Integer.toString(clusterType), Integer.toString(clusterType)};
			} else {
				List<String> argList = new ArrayList<String>();
				argList.add(Integer.toString(clusterType));
				argList.add(Integer.toString(clusterType));
				if (selectionArgs != null) argList.addAll(Arrays.asList(selectionArgs));
				args = argList.toArray(new String[argList.size()]);
			}
			c = db.rawQuery(query.toString(), args);
			break;
		}
			
		// Lists face groups of one storage type with display_flag 0, adding the person's name and
		// one column of the linked media. projection, selection, selectionArgs and sortOrder are
		// all ignored.
		case PEOPLE_MANAGE:
		case PEOPLE_JS3:
			int storageType;
			String fileField;
			String mediaTable;
			// storage_type 2 pairs with medias_js3 and its charge_account_id column, and
			// storage_type 1 pairs with medias_manage and ex_service_id.
			if (match == PEOPLE_JS3) {
				storageType = 2;
				fileField = "charge_account_id";
				mediaTable = "medias_js3";
			} else {
				storageType = 1;
				fileField = "ex_service_id";
				mediaTable = "medias_manage";
			}

			// Both joins are left joins, so face groups without a user_people row or a media row
			// still appear, with null name or media column.
			c = db.rawQuery(
					"select "
							+ "  fg.*"
							+ ", up.people_name"
							+ ", media."+fileField+" "
							+ "from "
							+ "  face_group_people fg "
							+ "    left join user_people up on fg.user_people_id=up.server_id "
							+ "    left join "+mediaTable+" media on fg.file_id=media.server_id "
							+ "where "
							+ "  fg.storage_type="+storageType+" and fg.display_flag=0 ",
					null);
			break;
			
		// Returns media for one person name, taken from selectionArgs[0].
		case MEDIAS_MANAGE_BY_PEOPLE:
		case MEDIAS_JS3_BY_PEOPLE:
			if (match == MEDIAS_JS3_BY_PEOPLE) {
				storageType = 2;
				mediaTable = "medias_js3";
			} else {
				storageType = 1;
				mediaTable = "medias_manage";
			}
			query = new StringBuilder();
			query.append("select ");
			query.append("  media.* ");
			query.append("from ");
			// The first half of the UNION takes files recorded on the person's face groups and the
			// second takes files in reco_face_result for those groups. UNION removes duplicate
			// file ids, so each media appears once.
			query.append("  (select file_id from ");
			query.append("user_people up "
					+"inner join face_group_people fg "
							+"on up.server_id="
							+"fg.user_people_id"+
							" where fg.storage_type="+storageType);
			query.append(" and up.people_name=? ");
			query.append("   union ");
			query.append("   select ");
			query.append("rf.file_id ");
			query.append("from ");
			query.append("user_people up "
					+"inner join face_group_people fg "
							+"on up.server_id="
							+"fg.user_people_id "
							+"inner join reco_face_result rf on "
							+"fg.server_id="
							+"rf.face_group_people_id"+
							" where fg.storage_type="+storageType);
			query.append(" and up.people_name=?) tmp_files ");
			query.append("    inner join ");
			query.append(mediaTable+" media on tmp_files."
					+"file_id=media.server_id ");
			if (!TextUtils.isEmpty(sortOrder)) {
				query.append(" order by ");
				query.append(sortOrder);
			}
			// The single name is bound to both people_name placeholders, so only selectionArgs[0]
			// is read, and it must exist.
			c = db.rawQuery(query.toString(), new String[]{selectionArgs[0], selectionArgs[0]});
			break;
			
		// Counts media whose server_id appears in reco_face_result for the named person. The
		// storage type is checked on both the face group and the recognition row.
		case COUNT_MEDIAS_IN_PEOPLE_MANAGE:
		case COUNT_MEDIAS_IN_PEOPLE_JS3:
			String personName = selectionArgs[0];
			if (match == COUNT_MEDIAS_IN_PEOPLE_JS3) {
				storageType = 2;
				mediaTable = "medias_js3";
			} else {
				storageType = 1;
				mediaTable = "medias_manage";
			}

			c = db.rawQuery(
					"select "
							+ "  count(*) "
							+ "from "
							+ "  "+mediaTable+" "
							+ "where "
							+ "  server_id in (select reco.file_id from reco_face_result reco "
							+ "left join face_group_people face on reco.face_group_people_id=face.server_id "
							+ "left join user_people user on face.user_people_id=user.server_id "
							+ "where face.storage_type="+storageType
							+ " and reco.storage_type="+storageType
							+ " and user.people_name=?) ",
					new String[]{personName});
			break;
			
		// selectionArgs[0] must parse as a long, or Long.valueOf throws NumberFormatException. The
		// parsed value is inlined into the SQL and compared with
		// reco_face_result.face_group_people_id.
		case COUNT_MEDIAS_IN_SERIAL_PEOPLE_MANAGE:
		case COUNT_MEDIAS_IN_SERIAL_PEOPLE_JS3:
			long userPeopleId = Long.valueOf(selectionArgs[0]);
			if (match == COUNT_MEDIAS_IN_SERIAL_PEOPLE_JS3) {
				storageType = 2;
				mediaTable = "medias_js3";
			} else {
				storageType = 1;
				mediaTable = "medias_manage";
			}

			c = db.rawQuery(
					"select "
							+ "  count(*) "
							+ "from "
							+ "  "+mediaTable+" "
							+ "where "
							+ "  server_id in (select reco.file_id from reco_face_result reco "
							+ "where reco.storage_type="+storageType
							+ " and reco.face_group_people_id="+userPeopleId+")",
					null);
			break;
			
		// Month grouping for one person name, using the same file union as MEDIAS_*_BY_PEOPLE.
		case EACH_MONTH_PEOPLE_MANAGE:
		case EACH_MONTH_PEOPLE_JS3:
			if (match == EACH_MONTH_PEOPLE_JS3) {
				storageType = 2;
				mediaTable = "medias_js3";
			} else {
				storageType = 1;
				mediaTable = "medias_manage";
			}
			
			TimeZone zone = TimeZone.getDefault();
			hoursText = AppUtils.getHoursOffsetText(zone);
			minsText = AppUtils.getMinutesOffsetText(zone);
			offsets = new ArrayList<String>();
			offsets.add("'unixepoch'");
			if (!TextUtils.isEmpty(hoursText)) offsets.add(hoursText);
			if (!TextUtils.isEmpty(minsText)) offsets.add(minsText);
			
			cols = new String[] {
					"distinct(substr(strftime('%Y.%m.%d'"+
					",media.production_date / 1000, "+
						TextUtils.join(",", offsets)+"), 1, 7)) "+
							"as month",
					"media.production_date",
					"count(*) as photo_count"
			};
			
			// selectionArgs is bound as given against two people_name placeholders, so the caller
			// must pass the name twice, for example ["N","N"]. The left join from the file ids
			// means a file with no media row would still add to some group's count.
			c = db.rawQuery(
					"select "
					+ "  "+TextUtils.join(",", cols)+" "
				    + "from "
				    + "  (select file_id from "
				    + "user_people up "
				    + "left join face_group_people fg on up.server_id=fg.user_people_id "
				    + "where fg.storage_type="+storageType+" "
				    + "and up.people_name=? "
				    + "   union "
				    +"   select rf.file_id from "
				    + "user_people up "
				    + "left join face_group_people fg on up.server_id=fg.user_people_id "
				    + "left join reco_face_result rf on fg.server_id=rf.face_group_people_id "
				    + "where fg.storage_type="+storageType+" and up.people_name=?) tmp_files "
				    + "    left join "+mediaTable+" media on tmp_files.file_id=media.server_id "
				    + " group by month "
				    + " order by media.production_date desc",
					selectionArgs);
			break;
			
		// In this case the else branch applies, giving storage type 1 and medias_manage. Media are
		// those whose server_id has a reco_face_result row for the face group whose server_id is
		// selectionArgs[0].
		case EACH_MONTH_SERIAL_PEOPLE_MANAGE:
			if (match == EACH_MONTH_SERIAL_PEOPLE_JS3) {
				storageType = 2;
				mediaTable = "medias_js3";
			} else {
				storageType = 1;
				mediaTable = "medias_manage";
			}
			
			zone = TimeZone.getDefault();
			hoursText = AppUtils.getHoursOffsetText(zone);
			minsText = AppUtils.getMinutesOffsetText(zone);
			offsets = new ArrayList<String>();
			offsets.add("'unixepoch'");
			if (!TextUtils.isEmpty(hoursText)) offsets.add(hoursText);
			if (!TextUtils.isEmpty(minsText)) offsets.add(minsText);
			
			cols = new String[] {
					"distinct(substr(strftime('%Y.%m.%d'"+
					",production_date / 1000, "+
						TextUtils.join(",", offsets)+"), 1, 7)) "+
							"as month",
					"production_date",
					"count(*) as photo_count"
			};
			
			// The storage type and selectionArgs[0] bind to the two placeholders in order, and any
			// further caller arguments are not used.
			c = db.rawQuery(
					"select "
					+ "  "+TextUtils.join(",", cols)+" "
				    + "from "
				    + "  "+mediaTable+" "
				    + "where "
				    + "  server_id in (select reco.file_id from reco_face_result reco inner join face_group_people face on reco.face_group_people_id=face.server_id where face.storage_type=? and face.server_id=?)"
				    + " group by month "
				    + " order by production_date desc",
					new String[]{Integer.toString(storageType), selectionArgs[0]});
			break;
			
		// The js3 counterpart, with storage type 2 and medias_js3, grouping by 'YYYY.MM' and
		// listing the newest month first.
		case EACH_MONTH_SERIAL_PEOPLE_JS3:
			if (match == EACH_MONTH_SERIAL_PEOPLE_JS3) {
				storageType = 2;
				mediaTable = "medias_js3";
			} else {
				storageType = 1;
				mediaTable = "medias_manage";
			}
			
			zone = TimeZone.getDefault();
			hoursText = AppUtils.getHoursOffsetText(zone);
			minsText = AppUtils.getMinutesOffsetText(zone);
			offsets = new ArrayList<String>();
			offsets.add("'unixepoch'");
			if (!TextUtils.isEmpty(hoursText)) offsets.add(hoursText);
			if (!TextUtils.isEmpty(minsText)) offsets.add(minsText);
			
			cols = new String[] {
					"distinct(substr(strftime('%Y.%m.%d'"+
					",production_date / 1000, "+
						TextUtils.join(",", offsets)+"), 1, 7)) "+
							"as month",
					"production_date",
					"count(*) as photo_count"
			};
			
			c = db.rawQuery(
					"select "
					+ "  "+TextUtils.join(",", cols)+" "
				    + "from "
				    + "  "+mediaTable+" "
				    + "where "
				    + "  server_id in (select reco.file_id from reco_face_result reco inner join face_group_people face on reco.face_group_people_id=face.server_id where face.storage_type=? and face.server_id=?)"
				    + " group by month "
				    + " order by production_date desc",
					new String[]{Integer.toString(storageType), selectionArgs[0]});
			break;
		
		// Lists media for one face group id given in selectionArgs[0], optionally ordered by the
		// caller's sortOrder.
		case MEDIAS_MANAGE_BY_SERIAL_PEOPLE:
		case MEDIAS_JS3_BY_SERIAL_PEOPLE:
			if (match == MEDIAS_JS3_BY_SERIAL_PEOPLE) {
				storageType = 2;
				mediaTable = "medias_js3";
			} else {
				storageType = 1;
				mediaTable = "medias_manage";
			}
			// Parsing into a long means only a numeric value reaches the inlined SQL, and a
			// non-numeric value throws before any query runs.
			long serialId = Long.valueOf(selectionArgs[0]);
			query = new StringBuilder();
			query.append("select ");
			query.append("  * ");
			query.append("from ");
			query.append("  "+mediaTable+" ");
			query.append("where ");
			query.append("  server_id in (");
			query.append("select "+"reco.file_id ");
			query.append("from ");
			query.append("reco_face_result reco ");
			query.append("where "+"reco.storage_type="+storageType+" "+
							"and reco.face_group_people_id="+serialId+")");
			if (!TextUtils.isEmpty(sortOrder)) {
				query.append(" order by ");
				query.append(sortOrder);
			}
			c = db.rawQuery(query.toString(), null);
			break;
		}

		// The returned cursor belongs to the caller, who must close it. No notification Uri is set
		// on it.
		return c;
	}

	/**
	 * Inserts into the table for the match code and returns the Uri with the new row id appended,
	 * or null.
	 */
	@Override
	@Nullable
	public Uri insert(Uri uri, ContentValues values) {
		final SQLiteDatabase db = JsbvSchemaHelper.getInstance(getContext())
				.getWritableDatabase();

		// Stays -1 for an unmatched Uri, and SQLiteDatabase.insert also returns -1 on failure, so
		// both cases give a null result.
		Long id = -1L;
		int match = uriMatcher.match(uri);
		switch (match) {
		// Both codes write to clusters_manage, and cluster_type is not set here. A row therefore
		// shows under the place or pickup query only through the cluster_type value the caller
		// puts in values.
		case CLUSTER_MANAGE:
		case PICKUP_MANAGE:
			id = db.insert("clusters_manage", null, values);
			break;
			
		case CLUSTER_JS3:
		case PICKUP_JS3:
			id = db.insert("clusters_js3", null, values);
			break;
			
		case MATCH_MEDIAS_MANAGE:
			id = db.insert("medias_manage", null, values);
			break;
			
		case MATCH_MEDIAS_JS3:
			id = db.insert("medias_js3", null, values);
			break;
			
		case MATCH_MEDIA_TAGS_MANAGE:
			id = db.insert("media_tags_manage", null, values);
			break;
			
		case MATCH_MEDIA_TAGS_JS3:
			id = db.insert("media_tags_js3", null, values);
			break;
			
		case FAV_MANAGE:
			id = db.insert("favorite_manage", null, values);
			break;
			
		case FAV_JS3:
			id = db.insert("favorite_js3", null, values);
			break;
			
		case CACHE_PEOPLE:
			id = db.insert("cache_people", null, values);
			break;
			
			
		case CACHE_CLUSTER_MANAGE:
			id = db.insert("cache_clusters_manage", null, values);
			break;
			
		case CACHE_CLUSTER_JS3:
			id = db.insert("cache_clusters_js3", null, values);
			break;
			
		case CACHE_CLUSTER_FAVORITE:
			id = db.insert("cache_clusters_favorite", null, values);
			break;
			
		case CACHE_CLUSTER_USER_HOME:
			id = db.insert("cache_clusters_user_home", null, values);
			break;
		}

		// For example, inserting row 7 through favManageUri returns favManageUri with "/7"
		// appended.
		return id != -1L ? Uri.withAppendedPath(uri, String.valueOf(id)) : null;
	}
	
	/**
	 * Deletes by match code and returns the number of rows removed, except in the result and
	 * people cases whose counts are described below. An unmatched Uri returns 0.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final SQLiteDatabase db = JsbvSchemaHelper.getInstance(getContext())
				.getWritableDatabase();

		int count = 0;
		int match = uriMatcher.match(uri);
		switch (match) {
		case CLUSTER_MANAGE:
		case PICKUP_MANAGE:
		{
			// The cluster type comes from the code, so a delete through the place Uri can only
			// remove place rows and a delete through the pickup Uri only pickup rows.
			Integer type = null;
			switch (match) {
			case CLUSTER_MANAGE:
				type = 1;
				break;
			case PICKUP_MANAGE:
				type = 2;
				break;
			}
			// With selection "server_id=?" the clause becomes "(server_id=?) AND (cluster_type=1)"
			// for CLUSTER_MANAGE. With no selection it is just "cluster_type=1", never an empty
			// where that would remove every row.
			StringBuilder where = new StringBuilder();
			if (!TextUtils.isEmpty(selection)) {
				where.append("(");
				where.append(selection);
				where.append(")");
				if (type != null) {
					where.append(" AND (");
					where.append("cluster_type");
					where.append("=");
					where.append(type);
					where.append(")");
				}
			} else if (type != null) {
				where.append("cluster_type");
				where.append("=");
				where.append(type);
			}
			count = db.delete("clusters_manage",
					where.toString(), selectionArgs);
			break;
		}
		case CLUSTER_JS3:
		case PICKUP_JS3: 
		{
			Integer type = null;
			switch (match) {
			case CLUSTER_JS3:
				type = 1;
				break;
			case PICKUP_JS3:
				type = 2;
				break;
			}
			StringBuilder where = new StringBuilder();
			if (!TextUtils.isEmpty(selection)) {
				where.append("(");
				where.append(selection);
				where.append(")");
				if (type != null) {
					where.append(" AND (");
					where.append("cluster_type");
					where.append("=");
					where.append(type);
					where.append(")");
				}
			} else if (type != null) {
				where.append("cluster_type");
				where.append("=");
				where.append(type);
			}
			count = db.delete("clusters_js3",
					where.toString(), selectionArgs);
			break;
		}
		// Direct table deletes. A null or empty selection removes every row of that table, as
		// SQLiteDatabase.delete does.
		case MATCH_MEDIAS_MANAGE:
			count = db.delete("medias_manage", selection, selectionArgs);
			break;
			
		case MATCH_MEDIAS_JS3:
			count = db.delete("medias_js3", selection, selectionArgs);
			break;
			
		case MATCH_MEDIA_TAGS_MANAGE:
			count = db.delete("media_tags_manage", selection, selectionArgs);
			break;
			
		case MATCH_MEDIA_TAGS_JS3:
			count = db.delete("media_tags_js3", selection, selectionArgs);
			break;
			
		case FAV_MANAGE:
			count = db.delete("favorite_manage", selection, selectionArgs);
			break;
			
		case FAV_JS3:
			count = db.delete("favorite_js3", selection, selectionArgs);
			break;
			
		case USER_HOME_MANAGE:
			count = db.delete("user_home_manage", selection, selectionArgs);
			break;
			
		case USER_HOME_JS3:
			count = db.delete("user_home_js3", selection, selectionArgs);
			break;
			
			
		case RESULT_DELETE_MANAGE:
		{
			// selectionArgs: [0] media server id (may be empty), [1] kind of result to delete
			String query = "DELETE FROM "
							+"media_tags_manage  "
							+"WHERE "
							+"media_tags_manage._id "
							+"IN "
							+"( "
							+"SELECT media_tags_manage._id "
							+"FROM media_tags_manage "
							+"LEFT JOIN medias_manage "
							+"ON medias_manage.server_id=media_tags_manage.media_id "
							+"LEFT JOIN clusters_manage "
							+"ON clusters_manage.server_id=media_tags_manage.tag_id "
							+"WHERE ";
			// Holds the bound values in the same order as the ? marks appended to the query.
			List<String> args = new ArrayList<String>();
			// An empty or null id omits the media filter, so matching tags are removed across all
			// media.
			if (!TextUtils.isEmpty(selectionArgs[0])) {
				query += "medias_manage.server_id=?";
				args.add(selectionArgs[0]);
			}
			// The AND is added only when the media filter was written, so the kind condition
			// either follows it or stands alone after WHERE.
			if (args.size() > 0) {
				query += " AND ";
			}
			// Kinds 1-3 and 6 select by tag type, 4 and 5 by cluster type (place / pickup)
			Integer resultType = Integer.valueOf(selectionArgs[1]);
			// Chooses the column and value that select the rows. For example ["42","5"] produces
			// "medias_manage.server_id=? AND cluster_type=?" bound to ["42","2"].
			switch (resultType) {
			case 1:
			case 2:
			case 3:
				// Kinds 1 to 3 bind the kind itself as the tag_type value.
				query += "tag_type=?";
				args.add(selectionArgs[1]);
				break;
			case 4:
				query += "cluster_type=?";
				args.add(String.valueOf(1));
				break;
			case 5:
				query += "cluster_type=?";
				args.add(String.valueOf(2));
				break;
			case 6:
				// Kind 6 binds tag_type 4, not 6.
				query += "tag_type=?";
				args.add(Integer.toString(4));
				break;
			}
			// Appends the parenthesis that closes the IN subquery opened in the query prefix.
			// Every value is bound as a string.
			SQLiteStatement stmt = db.compileStatement(query + ")");
			stmt.bindAllArgsAsStrings(args.toArray(new String[args.size()]));
			count = stmt.executeUpdateDelete();
			// After kind 4 removes at least one tag, the user_home_manage rows for the same media
			// id are removed through this method's USER_HOME_MANAGE case. The returned count
			// covers only the tag rows.
			if (count > 0 && resultType.intValue() == 4) {
				delete(userHomeManageUri, "file_manage_id=?", new String[]{selectionArgs[0]});
			}
			break;
		}
			
		// Same as RESULT_DELETE_MANAGE but over the js3 tables, and it cascades to user_home_js3
		// through file_js3_id.
		case RESULT_DELETE_JS3:
		{
			String query = "DELETE FROM "
							+"media_tags_js3  "
							+"WHERE "
							+"media_tags_js3._id "
							+"IN "
							+"( "
							+"SELECT media_tags_js3._id "
							+"FROM media_tags_js3 "
							+"LEFT JOIN medias_js3 "
							+"ON medias_js3.server_id=media_tags_js3.media_id "
							+"LEFT JOIN clusters_js3 "
							+"ON clusters_js3.server_id=media_tags_js3.tag_id "
							+"WHERE ";
			List<String> args = new ArrayList<String>();
			if (!TextUtils.isEmpty(selectionArgs[0])) {
				query += "medias_js3.server_id=?";
				args.add(selectionArgs[0]);
			}
			if (args.size() > 0) {
				query += " AND ";
			}
			Integer resultType = Integer.valueOf(selectionArgs[1]);
			switch (resultType) {
			case 1:
			case 2:
			case 3:
				query += "tag_type=?";
				args.add(selectionArgs[1]);
				break;
			case 4:
				query += "cluster_type=?";
				args.add(String.valueOf(1));
				break;
			case 5:
				query += "cluster_type=?";
				args.add(String.valueOf(2));
				break;
			case 6:
				query += "tag_type=?";
				args.add(Integer.toString(4));
				break;
			}
			SQLiteStatement stmt = db.compileStatement(query + ")");
			stmt.bindAllArgsAsStrings(args.toArray(new String[args.size()]));
			count = stmt.executeUpdateDelete();
			if (count > 0 && resultType.intValue() == 4) {
				delete(userHomeJs3Uri, "file_js3_id=?", new String[]{selectionArgs[0]});
			}
			break;
		}
			
		// Removes face groups and recognition results for file id selectionArgs[0] under storage
		// type 1 or 2. The caller's selection is ignored.
		case PEOPLE_MANAGE:
		case PEOPLE_JS3:
			int storageType = match == PEOPLE_MANAGE? 1 : 2;
			int faceCount = db.delete("face_group_people", 
										"storage_type=? and file_id=?",
										new String[]{Integer.toString(storageType), selectionArgs[0]});
			int recoCount = db.delete("reco_face_result", 
										"storage_type=? and file_id=?",
										new String[]{Integer.toString(storageType), selectionArgs[0]});
			// Reports 1 if either table lost any rows and 0 otherwise, not the number of rows
			// deleted.
			if (faceCount > 0 || recoCount > 0) {
				count = 1;
			} else {
				count = 0;
			}
			break;
			
		// Cache tables take the caller's selection unchanged.
		case CACHE_PEOPLE:
			count = db.delete("cache_people", selection, selectionArgs);
			break;
		
		case CACHE_CLUSTER_MANAGE:
			count = db.delete("cache_clusters_manage", selection, selectionArgs);
			break;
			
		case CACHE_CLUSTER_JS3:
			count = db.delete("cache_clusters_js3", selection, selectionArgs);
			break;
			
		case CACHE_CLUSTER_FAVORITE:
			count = db.delete("cache_clusters_favorite", selection, selectionArgs);
			break;
			
		case CACHE_CLUSTER_USER_HOME:
			count = db.delete("cache_clusters_user_home", selection, selectionArgs);
			break;
			
		}
		
		return count;
	}
	
	/**
	 * Updates the table for the match code with values and returns the row count from
	 * SQLiteDatabase.update. An unmatched Uri returns 0.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		final SQLiteDatabase db = JsbvSchemaHelper.getInstance(getContext())
				.getWritableDatabase();

		int count = 0;
		int match = uriMatcher.match(uri);
		switch (match) {
		case CLUSTER_MANAGE:
			case PICKUP_MANAGE: {
				Integer type = null;
				switch (match) {
				case CLUSTER_MANAGE:
					type = 1;
					break;
				case PICKUP_MANAGE:
					type = 2;
					break;
				}
				// Same where composition as delete, so an update through the place or pickup Uri
				// only touches rows of that cluster_type. For example, an empty selection with
				// PICKUP_JS3 gives "cluster_type=2".
				StringBuilder where = new StringBuilder();
				if (!TextUtils.isEmpty(selection)) {
					where.append("(");
					where.append(selection);
					where.append(")");
					if (type != null) {
						where.append(" AND (");
						where.append("cluster_type");
						where.append("=");
						where.append(type);
						where.append(")");
					}
				} else if (type != null) {
					where.append("cluster_type");
					where.append("=");
					where.append(type);
				}
				count = db.update("clusters_manage", values, where.toString(), selectionArgs);
				break;
			}
		case CLUSTER_JS3:
			case PICKUP_JS3: {
				Integer type = null;
				switch (match) {
				case CLUSTER_JS3:
					type = 1;
					break;
				case PICKUP_JS3:
					type = 2;
					break;
				}
				StringBuilder where = new StringBuilder();
				if (!TextUtils.isEmpty(selection)) {
					where.append("(");
					where.append(selection);
					where.append(")");
					if (type != null) {
						where.append(" AND (");
						where.append("cluster_type");
						where.append("=");
						where.append(type);
						where.append(")");
					}
				} else if (type != null) {
					where.append("cluster_type");
					where.append("=");
					where.append(type);
				}
				count = db.update("clusters_js3", values, where.toString(), selectionArgs);
				break;
			}
		// Direct table updates. A null selection updates every row of the table.
		case MATCH_MEDIAS_MANAGE:
			count = db.update("medias_manage", values, selection, selectionArgs);
			break;
			
		case MATCH_MEDIAS_JS3:
			count = db.update("medias_js3", values, selection, selectionArgs);
			break;
			
		case MATCH_MEDIA_TAGS_MANAGE:
			count = db.update("media_tags_manage", values, selection, selectionArgs);
			break;
			
		case MATCH_MEDIA_TAGS_JS3:
			count = db.update("media_tags_js3", values, selection, selectionArgs);
			break;
			
		case FAV_MANAGE:
			count = db.update("favorite_manage", values, selection, selectionArgs);
			break;
			
		case FAV_JS3:
			count = db.update("favorite_js3", values, selection, selectionArgs);
			break;
			
		case CACHE_PEOPLE:
			count = db.update("cache_people", values, selection, selectionArgs);
			break;
			
		case CACHE_CLUSTER_MANAGE:
			count = db.update("cache_clusters_manage", values, selection, selectionArgs);
			break;

		case CACHE_CLUSTER_JS3:
			count = db.update("cache_clusters_js3", values, selection, selectionArgs);
			break;
			
		case CACHE_CLUSTER_FAVORITE:
			count = db.update("cache_clusters_favorite", values, selection, selectionArgs);
			break;
			
		case CACHE_CLUSTER_USER_HOME:
			count = db.update("cache_clusters_user_home", values, selection, selectionArgs);
			break;
		}

		return count;
	}
	

	/**
	 * Returns no MIME type for any Uri.
	 */
	@Nullable
	@Override
	public String getType(Uri uri) {
		return null;
	}

}
