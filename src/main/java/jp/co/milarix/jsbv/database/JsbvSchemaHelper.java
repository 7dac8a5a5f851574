package jp.co.milarix.jsbv.database;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * SQLiteOpenHelper subclass used as a process-wide singleton. Callers obtain it with getInstance,
 * and SQLiteOpenHelper decides whether onCreate or onUpgrade runs when the database is first
 * opened for the current version.
 */
public class JsbvSchemaHelper extends SQLiteOpenHelper {
	/** DB Version */
	private static final int DB_VERSION = 15;
	/** instance */
	private static JsbvSchemaHelper instance;
	/** context */
	private Context context;

	/**
	 * Private so that getInstance is the only way to construct the helper. The null argument
	 * selects the default cursor factory.
	 */
	private JsbvSchemaHelper(Context context) {
		super(context, "jsbv.db", null, DB_VERSION);
		this.context = context;
	}

	/**
	 * Synchronized so two threads calling at once cannot each build a helper. Only the first
	 * call's context is stored; contexts passed in later calls are ignored.
	 */
	public static synchronized JsbvSchemaHelper getInstance(Context context) {
		if (instance == null) {
			instance = new JsbvSchemaHelper(context);
		}
		return instance;
	}

	/**
	 * Builds the schema from scratch by running every asset script under "sql/create".
	 * SQLiteOpenHelper already wraps onCreate in its own transaction, so this one nests inside it.
	 * Marking it successful before endTransaction commits the nested work; if a statement throws,
	 * the skipped setTransactionSuccessful makes endTransaction roll it back.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// begin transaction
			db.beginTransaction();
			// execute sql
			executeAssetScripts(context, db, "sql/create");
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Applies upgrade steps cumulatively. The blocks are independent ifs, not else-ifs, so a
	 * device stored at version 12 runs the blocks for 12, 13 and 14, while one at version 1 runs
	 * all fourteen. The blocks must stay in ascending order, because later steps alter tables and
	 * columns that earlier steps create.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Step for version 1 and older. It creates the user cluster table, the two user media-tag
		// link tables and the favorite cache table. It then gives three cache tables a
		// cache_clusters_users_id column and loads the seed data script.
		if (oldVersion <= 1) {
			// execute sql
			db.execSQL("CREATE TABLE IF NOT EXISTS clusters_users (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,server_id INTEGER,name TEXT NOT NULL,kana TEXT,type INTEGER NOT NULL,lang TEXT,preset INTEGER DEFAULT 0,v_sync_version INTEGER);");
			db.execSQL("CREATE TABLE IF NOT EXISTS media_tags_users_manage (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,server_id INTEGER,tag_id INTEGER,type INTEGER,media_id INTEGER,UNIQUE(tag_id, type, media_id));");
			db.execSQL("CREATE TABLE IF NOT EXISTS media_tags_users_js3 (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,server_id INTEGER,tag_id INTEGER,type INTEGER,media_id INTEGER,UNIQUE(tag_id, type, media_id));");
			db.execSQL("CREATE TABLE IF NOT EXISTS cache_clusters_favorite (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,server_id integer,cluster_type integer NOT NULL,name TEXT,country_code TEXT,admin1 TEXT,admin2 TEXT,tag_result TEXT,estimation_target TEXT,event_title TEXT,school_name TEXT,tag_type TEXT,v_sync_version integer,thumb_downloaded INTEGER,cache_data_type INTEGER,cache_same_cluster_id TEXT,p1__id INTEGER,p1_server_id INTEGER,p1_mid INTEGER,p1_ex_service_id INTEGER,p1_service_type TEXT,p1_jid INTEGER,p1_charge_account_id INTEGER,p1_device_id TEXT,p1_device_name TEXT,p1_local_path TEXT,p1_downloaded_path TEXT,p1_cloud_path TEXT,p1_file_type INTEGER,p1_file_name TEXT,p1_production_date INTEGER,p1_file_size INTEGER,p1_content_type TEXT,p1_metadata1 TEXT,p1_metadata2 TEXT,p1_metadata3 TEXT,p1_metadata4 TEXT,p1_metadata5 TEXT,p1_metadata6 TEXT,p1_metadata7 TEXT,p1_metadata8 TEXT,p1_metadata9 TEXT,p1_metadata10 TEXT,p1_v_sync_version INTEGER,p1_favorite INTEGER,p2__id INTEGER,p2_server_id INTEGER,p2_mid INTEGER,p2_ex_service_id INTEGER,p2_service_type TEXT,p2_jid INTEGER,p2_charge_account_id INTEGER,p2_device_id TEXT,p2_device_name TEXT,p2_local_path TEXT,p2_downloaded_path TEXT,p2_cloud_path TEXT,p2_file_type INTEGER,p2_file_name TEXT,p2_production_date INTEGER,p2_file_size INTEGER,p2_content_type TEXT,p2_metadata1 TEXT,p2_metadata2 TEXT,p2_metadata3 TEXT,p2_metadata4 TEXT,p2_metadata5 TEXT,p2_metadata6 TEXT,p2_metadata7 TEXT,p2_metadata8 TEXT,p2_metadata9 TEXT,p2_metadata10 TEXT,p2_v_sync_version INTEGER,p2_favorite INTEGER,p3__id INTEGER,p3_server_id INTEGER,p3_mid INTEGER,p3_ex_service_id INTEGER,p3_service_type TEXT,p3_jid INTEGER,p3_charge_account_id INTEGER,p3_device_id TEXT,p3_device_name TEXT,p3_local_path TEXT,p3_downloaded_path TEXT,p3_cloud_path TEXT,p3_file_type INTEGER,p3_file_name TEXT,p3_production_date INTEGER,p3_file_size INTEGER,p3_content_type TEXT,p3_metadata1 TEXT,p3_metadata2 TEXT,p3_metadata3 TEXT,p3_metadata4 TEXT,p3_metadata5 TEXT,p3_metadata6 TEXT,p3_metadata7 TEXT,p3_metadata8 TEXT,p3_metadata9 TEXT,p3_metadata10 TEXT,p3_v_sync_version INTEGER,p3_favorite INTEGER,p4__id INTEGER,p4_server_id INTEGER,p4_mid INTEGER,p4_ex_service_id INTEGER,p4_service_type TEXT,p4_jid INTEGER,p4_charge_account_id INTEGER,p4_device_id TEXT,p4_device_name TEXT,p4_local_path TEXT,p4_downloaded_path TEXT,p4_cloud_path TEXT,p4_file_type INTEGER,p4_file_name TEXT,p4_production_date INTEGER,p4_file_size INTEGER,p4_content_type TEXT,p4_metadata1 TEXT,p4_metadata2 TEXT,p4_metadata3 TEXT,p4_metadata4 TEXT,p4_metadata5 TEXT,p4_metadata6 TEXT,p4_metadata7 TEXT,p4_metadata8 TEXT,p4_metadata9 TEXT,p4_metadata10 TEXT,p4_v_sync_version INTEGER,p4_favorite INTEGER,p5__id INTEGER,p5_server_id INTEGER,p5_mid INTEGER,p5_ex_service_id INTEGER,p5_service_type TEXT,p5_jid INTEGER,p5_charge_account_id INTEGER,p5_device_id TEXT,p5_device_name TEXT,p5_local_path TEXT,p5_downloaded_path TEXT,p5_cloud_path TEXT,p5_file_type INTEGER,p5_file_name TEXT,p5_production_date INTEGER,p5_file_size INTEGER,p5_content_type TEXT,p5_metadata1 TEXT,p5_metadata2 TEXT,p5_metadata3 TEXT,p5_metadata4 TEXT,p5_metadata5 TEXT,p5_metadata6 TEXT,p5_metadata7 TEXT,p5_metadata8 TEXT,p5_metadata9 TEXT,p5_metadata10 TEXT,p5_v_sync_version INTEGER,p5_favorite INTEGER,p6__id INTEGER,p6_server_id INTEGER,p6_mid INTEGER,p6_ex_service_id INTEGER,p6_service_type TEXT,p6_jid INTEGER,p6_charge_account_id INTEGER,p6_device_id TEXT,p6_device_name TEXT,p6_local_path TEXT,p6_downloaded_path TEXT,p6_cloud_path TEXT,p6_file_type INTEGER,p6_file_name TEXT,p6_production_date INTEGER,p6_file_size INTEGER,p6_content_type TEXT,p6_metadata1 TEXT,p6_metadata2 TEXT,p6_metadata3 TEXT,p6_metadata4 TEXT,p6_metadata5 TEXT,p6_metadata6 TEXT,p6_metadata7 TEXT,p6_metadata8 TEXT,p6_metadata9 TEXT,p6_metadata10 TEXT,p6_v_sync_version INTEGER,p6_favorite INTEGER);");
			addColumn(context, db, "cache_clusters_manage",
					"cache_clusters_users_id", "INTEGER");
			addColumn(context, db, "cache_clusters_js3",
					"cache_clusters_users_id", "INTEGER");
			addColumn(context, db, "cache_clusters_favorite",
					"cache_clusters_users_id", "INTEGER");
			// Runs the script split on plain ";", unlike the ";--" split used for "create" files
			// in onCreate. Any statement in this file therefore must not contain a semicolon of
			// its own.
			executeSqlAsset(context, db, "sql/create/data.sql");
		}
		// Step for version 2 and older. It adds user_home_id to both cluster tables and both
		// user_home_id and cache_user_home_id to both cluster cache tables.
		if (oldVersion <= 2) {
			addColumn(context, db, "clusters_manage", "user_home_id", "INTEGER");
			addColumn(context, db, "clusters_js3", "user_home_id", "INTEGER");
			addColumn(context, db, "cache_clusters_manage", "user_home_id",
					"INTEGER");
			addColumn(context, db, "cache_clusters_manage",
					"cache_user_home_id", "INTEGER");
			addColumn(context, db, "cache_clusters_js3", "user_home_id",
					"INTEGER");
			addColumn(context, db, "cache_clusters_js3", "cache_user_home_id",
					"INTEGER");
		}
		// Replaces the two media delete triggers so that deleting a media row also removes its
		// user tag links. Both triggers must already exist here, since DROP TRIGGER without IF
		// EXISTS raises an error for a missing trigger and would abort the upgrade.
		if (oldVersion <= 3) {
			// drop trigger 
			db.execSQL("DROP TRIGGER delete_media_manage;");
			db.execSQL("DROP TRIGGER delete_media_js3;");
			//create trigger 
			String sql_m = "CREATE TRIGGER if not exists delete_media_manage AFTER DELETE ON medias_manage"
					+ " BEGIN"
					+ " delete from media_tags_manage where media_id=OLD.server_id;"
					+ " delete from media_tags_users_manage where media_id=OLD.server_id;"
					+ " end;";
			db.execSQL(sql_m);
			// Mirror of the trigger above for the js3 side. It clears media_tags_js3 and
			// media_tags_users_js3 rows matching OLD.server_id after each delete from medias_js3.
			String sql = "CREATE TRIGGER if not exists delete_media_js3 AFTER DELETE ON medias_js3"
					+ " BEGIN"
					+ " delete from media_tags_js3 where media_id=OLD.server_id;"
					+ " delete from media_tags_users_js3 where media_id=OLD.server_id;"
					+ " end;";
			db.execSQL(sql);
		}
		// Step for version 4 and older. It creates the two user-home link tables, each unique on
		// its three id columns, and a user-home cluster cache table. That cache table already
		// includes cache_clusters_users_id and cache_user_home_id in its CREATE statement.
		if (oldVersion <= 4) {
			String sql = "CREATE TABLE IF NOT EXISTS user_home_manage (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,location_server_id integer,file_manage_id integer NOT NULL,user_home_id INTEGER NOT NULL,v_sync_version integer,UNIQUE(location_server_id, file_manage_id, user_home_id));";
			db.execSQL(sql);
			sql = "CREATE TABLE IF NOT EXISTS user_home_js3 (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,location_server_id integer,file_js3_id integer NOT NULL,user_home_id INTEGER NOT NULL,v_sync_version integer,UNIQUE(location_server_id, file_js3_id, user_home_id));";
			db.execSQL(sql);
			sql = "CREATE TABLE IF NOT EXISTS cache_clusters_user_home (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,server_id integer,cluster_type integer NOT NULL,name TEXT,country_code TEXT,admin1 TEXT,admin2 TEXT,tag_result TEXT,estimation_target TEXT,event_title TEXT,school_name TEXT,tag_type TEXT,v_sync_version integer,thumb_downloaded INTEGER,cache_data_type INTEGER,cache_same_cluster_id TEXT,cache_clusters_users_id INTEGER,cache_user_home_id INTEGER,p1__id INTEGER,p1_server_id INTEGER,p1_mid INTEGER,p1_ex_service_id INTEGER,p1_service_type TEXT,p1_jid INTEGER,p1_charge_account_id INTEGER,p1_device_id TEXT,p1_device_name TEXT,p1_local_path TEXT,p1_downloaded_path TEXT,p1_cloud_path TEXT,p1_file_type INTEGER,p1_file_name TEXT,p1_production_date INTEGER,p1_file_size INTEGER,p1_content_type TEXT,p1_metadata1 TEXT,p1_metadata2 TEXT,p1_metadata3 TEXT,p1_metadata4 TEXT,p1_metadata5 TEXT,p1_metadata6 TEXT,p1_metadata7 TEXT,p1_metadata8 TEXT,p1_metadata9 TEXT,p1_metadata10 TEXT,p1_v_sync_version INTEGER,p1_favorite INTEGER,p2__id INTEGER,p2_server_id INTEGER,p2_mid INTEGER,p2_ex_service_id INTEGER,p2_service_type TEXT,p2_jid INTEGER,p2_charge_account_id INTEGER,p2_device_id TEXT,p2_device_name TEXT,p2_local_path TEXT,p2_downloaded_path TEXT,p2_cloud_path TEXT,p2_file_type INTEGER,p2_file_name TEXT,p2_production_date INTEGER,p2_file_size INTEGER,p2_content_type TEXT,p2_metadata1 TEXT,p2_metadata2 TEXT,p2_metadata3 TEXT,p2_metadata4 TEXT,p2_metadata5 TEXT,p2_metadata6 TEXT,p2_metadata7 TEXT,p2_metadata8 TEXT,p2_metadata9 TEXT,p2_metadata10 TEXT,p2_v_sync_version INTEGER,p2_favorite INTEGER,p3__id INTEGER,p3_server_id INTEGER,p3_mid INTEGER,p3_ex_service_id INTEGER,p3_service_type TEXT,p3_jid INTEGER,p3_charge_account_id INTEGER,p3_device_id TEXT,p3_device_name TEXT,p3_local_path TEXT,p3_downloaded_path TEXT,p3_cloud_path TEXT,p3_file_type INTEGER,p3_file_name TEXT,p3_production_date INTEGER,p3_file_size INTEGER,p3_content_type TEXT,p3_metadata1 TEXT,p3_metadata2 TEXT,p3_metadata3 TEXT,p3_metadata4 TEXT,p3_metadata5 TEXT,p3_metadata6 TEXT,p3_metadata7 TEXT,p3_metadata8 TEXT,p3_metadata9 TEXT,p3_metadata10 TEXT,p3_v_sync_version INTEGER,p3_favorite INTEGER,p4__id INTEGER,p4_server_id INTEGER,p4_mid INTEGER,p4_ex_service_id INTEGER,p4_service_type TEXT,p4_jid INTEGER,p4_charge_account_id INTEGER,p4_device_id TEXT,p4_device_name TEXT,p4_local_path TEXT,p4_downloaded_path TEXT,p4_cloud_path TEXT,p4_file_type INTEGER,p4_file_name TEXT,p4_production_date INTEGER,p4_file_size INTEGER,p4_content_type TEXT,p4_metadata1 TEXT,p4_metadata2 TEXT,p4_metadata3 TEXT,p4_metadata4 TEXT,p4_metadata5 TEXT,p4_metadata6 TEXT,p4_metadata7 TEXT,p4_metadata8 TEXT,p4_metadata9 TEXT,p4_metadata10 TEXT,p4_v_sync_version INTEGER,p4_favorite INTEGER,p5__id INTEGER,p5_server_id INTEGER,p5_mid INTEGER,p5_ex_service_id INTEGER,p5_service_type TEXT,p5_jid INTEGER,p5_charge_account_id INTEGER,p5_device_id TEXT,p5_device_name TEXT,p5_local_path TEXT,p5_downloaded_path TEXT,p5_cloud_path TEXT,p5_file_type INTEGER,p5_file_name TEXT,p5_production_date INTEGER,p5_file_size INTEGER,p5_content_type TEXT,p5_metadata1 TEXT,p5_metadata2 TEXT,p5_metadata3 TEXT,p5_metadata4 TEXT,p5_metadata5 TEXT,p5_metadata6 TEXT,p5_metadata7 TEXT,p5_metadata8 TEXT,p5_metadata9 TEXT,p5_metadata10 TEXT,p5_v_sync_version INTEGER,p5_favorite INTEGER,p6__id INTEGER,p6_server_id INTEGER,p6_mid INTEGER,p6_ex_service_id INTEGER,p6_service_type TEXT,p6_jid INTEGER,p6_charge_account_id INTEGER,p6_device_id TEXT,p6_device_name TEXT,p6_local_path TEXT,p6_downloaded_path TEXT,p6_cloud_path TEXT,p6_file_type INTEGER,p6_file_name TEXT,p6_production_date INTEGER,p6_file_size INTEGER,p6_content_type TEXT,p6_metadata1 TEXT,p6_metadata2 TEXT,p6_metadata3 TEXT,p6_metadata4 TEXT,p6_metadata5 TEXT,p6_metadata6 TEXT,p6_metadata7 TEXT,p6_metadata8 TEXT,p6_metadata9 TEXT,p6_metadata10 TEXT,p6_v_sync_version INTEGER,p6_favorite INTEGER);";
			db.execSQL(sql);

		}
		// Step for version 5 and older. It adds pref_code to clusters_users, runs two data scripts
		// and rewrites lang values. It then creates the face group tables with their server_id
		// indexes, runs create7.sql and adds subdivision_flag to both user tag tables.
		if (oldVersion <= 5) {
			addColumn(context, db, "clusters_users", "pref_code", "INTEGER");
			executeSqlAsset(context, db, "sql/create/data5.sql");
			executeSqlAsset(context, db, "sql/create/location_update_v3.sql");
			// Runs after data5.sql and the location script, so rows those scripts insert with lang
			// 'ja' are also rewritten to 'jp'.
			db.execSQL("update clusters_users set lang='jp' where lang='ja'");
			// The version column is spelled v_sync_Version here. The version 6 step then renames
			// and rebuilds this table using the spelling v_sync_version.
			String sql = "create table IF NOT EXISTS face_group_manage (_id integer primary key autoincrement not null,"
					+ "server_id integer not null,"
					+ "ex_service_id integer not null,"
					+ "file_manage_id integer not null,"
					+ "face_number integer not null,"
					+ "home_flag integer not null default 0,"
					+ "face_count integer not null default 0,"
					+ "select_flag integer not null,"
					+ "v_sync_Version integer not null, unique(server_id));";
			db.execSQL(sql);
			sql = "create table IF NOT EXISTS face_group_js3 (_id integer primary key autoincrement not null,"
					+ "server_id integer not null,"
					+ "charge_account_id integer not null,"
					+ "file_js3_id integer not null,"
					+ "face_number integer not null,"
					+ "home_flag integer not null default 0,"
					+ "face_count integer not null default 0,"
					+ "select_flag integer not null,"
					+ "v_sync_Version integer not null, unique(server_id));";
			db.execSQL(sql);
			sql = "create index IF NOT EXISTS index_face_group_manage on face_group_manage (server_id);";
			db.execSQL(sql);
			sql = "create index IF NOT EXISTS index_face_group_js3 on face_group_js3 (server_id);";
			db.execSQL(sql);
			executeSqlAsset(context, db, "sql/create/create7.sql");
			addColumnWithDefault(context, db, "media_tags_users_manage",
					"subdivision_flag", "INTEGER", "0");
			addColumnWithDefault(context, db, "media_tags_users_js3",
					"subdivision_flag", "INTEGER", "0");			

		}
		// Rebuilds both face group tables under the same names with the version column spelled
		// v_sync_version. The steps must run in this order: rename the old table aside, create the
		// new one, copy the rows, then drop the renamed table. If the rename came after the
		// create, IF NOT EXISTS would skip the create and the copy would read from and write to
		// the same table.
		if (oldVersion <= 6) {
			String sql = "alter table face_group_manage rename to tmp_face_group_manage";
			db.execSQL(sql);
			sql = "alter table face_group_js3 rename to tmp_face_group_js3";
			db.execSQL(sql);
			sql = "create table IF NOT EXISTS face_group_manage (_id integer primary key autoincrement not null,"
					+ "server_id integer not null,"
					+ "ex_service_id integer not null,"
					+ "file_manage_id integer not null,"
					+ "face_number integer not null,"
					+ "home_flag integer not null default 0,"
					+ "face_count integer not null default 0,"
					+ "select_flag integer not null,"
					+ "v_sync_version integer not null, unique(server_id));";
			db.execSQL(sql);

			sql = "create table IF NOT EXISTS face_group_js3 (_id integer primary key autoincrement not null,"
					+ "server_id integer not null,"
					+ "charge_account_id integer not null,"
					+ "file_js3_id integer not null,"
					+ "face_number integer not null,"
					+ "home_flag integer not null default 0,"
					+ "face_count integer not null default 0,"
					+ "select_flag integer not null,"
					+ "v_sync_version integer not null, unique(server_id));";
			db.execSQL(sql);
			// Copies _id explicitly, so every row keeps its local id and any _id reference held
			// elsewhere still matches after the rebuild.
			sql = "insert into face_group_manage(_id, server_id, ex_service_id, file_manage_id, face_number, home_flag, face_count, select_flag, v_sync_version)"
					+ " select _id, server_id, ex_service_id, file_manage_id, face_number, home_flag, face_count, select_flag, v_sync_Version from tmp_face_group_manage";
			db.execSQL(sql);
			// js3
			sql = "insert into face_group_js3(_id, server_id, charge_account_id, file_js3_id, face_number, home_flag, face_count, select_flag, v_sync_version)"
					+ " select _id, server_id, charge_account_id, file_js3_id, face_number, home_flag, face_count, select_flag, v_sync_Version from tmp_face_group_js3";
			db.execSQL(sql);
			// The temporary tables are dropped only after both copies have run, so the data exists
			// in either the old or the new table at every step.
			db.execSQL("drop table tmp_face_group_manage");
			db.execSQL("drop table tmp_face_group_js3");
		}
		if (oldVersion <= 7) {
			executeSqlAsset(context, db, "sql/create/create7.sql");
			addColumnWithDefault(context, db, "media_tags_users_manage", "subdivision_flag", "INTEGER", "0");
			addColumnWithDefault(context, db, "media_tags_users_js3", "subdivision_flag", "INTEGER", "0");
			String sql = "create table IF NOT EXISTS search_stats (_id integer primary key autoincrement not null, search_word text not null, hit_count integer not null, search_datetime integer not null, select_flag integer not null);";
			db.execSQL(sql);
		}

		// Step for version 8 and older. It adds a text column reco_result_poi to both cluster
		// tables, and the version 9 step adds the same column to both cluster cache tables.
		if (oldVersion <= 8) {
			//reco_result_poi 追加
			addColumn(context, db, "clusters_manage", "reco_result_poi", "text");
			addColumn(context, db, "clusters_js3", "reco_result_poi", "text");

		}
		if (oldVersion <= 9) {
			addColumn(context, db, "cache_clusters_manage", "reco_result_poi", "text");
			addColumn(context, db, "cache_clusters_js3", "reco_result_poi", "text");
		}
		// Step for version 10 and older. It creates search_history with the same columns as
		// search_stats.
		if (oldVersion <= 10) {
			String sql = "create table IF NOT EXISTS search_history (_id integer primary key autoincrement not null, search_word text not null, hit_count integer not null, search_datetime integer not null, select_flag integer not null);";
			db.execSQL(sql);
		}
		
		
		//顔情報　
		if (oldVersion <= 11) {
			// Creates the face and people tables. face_group_people refers to user_people by
			// server_id, and reco_face_result refers to face_group_people by server_id; both
			// targets are declared unique, in the second case through unique(server_id).
			db.execSQL("create table if not exists user_people (_id integer primary key autoincrement not null,"
					+ "server_id integer not null,"
					+ "people_name text not null,"
					+ "v_sync_version integer, unique(server_id, people_name));");
			db.execSQL("create table if not exists face_group_people (_id integer primary key autoincrement not null,"
					+ "server_id integer not null,"
					+ "storage_type integer not null,"
					+ "file_id integer not null,"
					+ "face_number integer not null,"
					+ "user_people_id integer,"
					+ "v_sync_version integer,"
					+ "display_flag integer,"
					+ "foreign key(user_people_id) references user_people(server_id), unique(server_id));");
			db.execSQL("create table if not exists reco_face_result (_id integer primary key autoincrement not null,"
					+ "server_id integer not null,"
					+ "storage_type integer not null,"
					+ "file_id integer not null,"
					+ "face_number integer not null,"
					+ "face_group_people_id not null,"
					+ "v_sync_version not null,"
					+ "foreign key(face_group_people_id) references face_group_people(server_id), unique(server_id));");
			// People cache table, with the same cluster columns and six p1..p6 column groups as
			// the other cache tables, plus people_file_id, people_face_number and
			// people_service_id.
			db.execSQL("CREATE TABLE if not exists cache_people (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, server_id integer, cluster_type integer NOT NULL, name TEXT, country_code TEXT, admin1 TEXT, admin2 TEXT, user_home_id INTEGER, tag_result TEXT, estimation_target TEXT, event_title TEXT, school_name TEXT, tag_type TEXT, v_sync_version integer, reco_result_poi text, thumb_downloaded INTEGER, cache_data_type INTEGER, cache_same_cluster_id TEXT, cache_user_home_id INTEGER, cache_clusters_users_id INTEGER, people_file_id INTEGER, people_face_number INTEGER, people_service_id INTEGER, p1__id INTEGER, p1_server_id INTEGER, p1_jid INTEGER, p1_mid INTEGER, p1_charge_account_id INTEGER, p1_ex_service_id INTEGER, p1_device_id TEXT, p1_device_name TEXT, p1_service_type TEXT, p1_local_path TEXT, p1_downloaded_path TEXT, p1_cloud_path TEXT, p1_file_type INTEGER, p1_file_name TEXT, p1_production_date INTEGER, p1_file_size INTEGER, p1_content_type TEXT, p1_metadata1 TEXT, p1_metadata2 TEXT, p1_metadata3 TEXT, p1_metadata4 TEXT, p1_metadata5 TEXT, p1_metadata6 TEXT, p1_metadata7 TEXT, p1_metadata8 TEXT, p1_metadata9 TEXT, p1_metadata10 TEXT, p1_v_sync_version INTEGER, p1_favorite INTEGER, p2__id INTEGER, p2_server_id INTEGER, p2_jid INTEGER, p2_mid INTEGER, p2_charge_account_id INTEGER, p2_ex_service_id INTEGER, p2_device_id TEXT, p2_device_name TEXT, p2_service_type TEXT, p2_local_path TEXT, p2_downloaded_path TEXT, p2_cloud_path TEXT, p2_file_type INTEGER, p2_file_name TEXT, p2_production_date INTEGER, p2_file_size INTEGER, p2_content_type TEXT, p2_metadata1 TEXT, p2_metadata2 TEXT, p2_metadata3 TEXT, p2_metadata4 TEXT, p2_metadata5 TEXT, p2_metadata6 TEXT, p2_metadata7 TEXT, p2_metadata8 TEXT, p2_metadata9 TEXT, p2_metadata10 TEXT, p2_v_sync_version INTEGER, p2_favorite INTEGER, p3__id INTEGER, p3_server_id INTEGER, p3_jid INTEGER, p3_mid INTEGER, p3_charge_account_id INTEGER, p3_ex_service_id INTEGER, p3_device_id TEXT, p3_device_name TEXT, p3_service_type TEXT, p3_local_path TEXT, p3_downloaded_path TEXT, p3_cloud_path TEXT, p3_file_type INTEGER, p3_file_name TEXT, p3_production_date INTEGER, p3_file_size INTEGER, p3_content_type TEXT, p3_metadata1 TEXT, p3_metadata2 TEXT, p3_metadata3 TEXT, p3_metadata4 TEXT, p3_metadata5 TEXT, p3_metadata6 TEXT, p3_metadata7 TEXT, p3_metadata8 TEXT, p3_metadata9 TEXT, p3_metadata10 TEXT, p3_v_sync_version INTEGER, p3_favorite INTEGER, p4__id INTEGER, p4_server_id INTEGER, p4_jid INTEGER, p4_mid INTEGER, p4_charge_account_id INTEGER, p4_ex_service_id INTEGER, p4_device_id TEXT, p4_device_name TEXT, p4_service_type TEXT, p4_local_path TEXT, p4_downloaded_path TEXT, p4_cloud_path TEXT, p4_file_type INTEGER, p4_file_name TEXT, p4_production_date INTEGER, p4_file_size INTEGER, p4_content_type TEXT, p4_metadata1 TEXT, p4_metadata2 TEXT, p4_metadata3 TEXT, p4_metadata4 TEXT, p4_metadata5 TEXT, p4_metadata6 TEXT, p4_metadata7 TEXT, p4_metadata8 TEXT, p4_metadata9 TEXT, p4_metadata10 TEXT, p4_v_sync_version INTEGER, p4_favorite INTEGER, p5__id INTEGER, p5_server_id INTEGER, p5_jid INTEGER, p5_mid INTEGER, p5_charge_account_id INTEGER, p5_ex_service_id INTEGER, p5_device_id TEXT, p5_device_name TEXT, p5_service_type TEXT, p5_local_path TEXT, p5_downloaded_path TEXT, p5_cloud_path TEXT, p5_file_type INTEGER, p5_file_name TEXT, p5_production_date INTEGER, p5_file_size INTEGER, p5_content_type TEXT, p5_metadata1 TEXT, p5_metadata2 TEXT, p5_metadata3 TEXT, p5_metadata4 TEXT, p5_metadata5 TEXT, p5_metadata6 TEXT, p5_metadata7 TEXT, p5_metadata8 TEXT, p5_metadata9 TEXT, p5_metadata10 TEXT, p5_v_sync_version INTEGER, p5_favorite INTEGER, p6__id INTEGER, p6_server_id INTEGER, p6_jid INTEGER, p6_mid INTEGER, p6_charge_account_id INTEGER, p6_ex_service_id INTEGER, p6_device_id TEXT, p6_device_name TEXT, p6_service_type TEXT, p6_local_path TEXT, p6_downloaded_path TEXT, p6_cloud_path TEXT, p6_file_type INTEGER, p6_file_name TEXT, p6_production_date INTEGER, p6_file_size INTEGER, p6_content_type TEXT, p6_metadata1 TEXT, p6_metadata2 TEXT, p6_metadata3 TEXT, p6_metadata4 TEXT, p6_metadata5 TEXT, p6_metadata6 TEXT, p6_metadata7 TEXT, p6_metadata8 TEXT, p6_metadata9 TEXT, p6_metadata10 TEXT, p6_v_sync_version INTEGER, p6_favorite INTEGER);");
			// Indexes on the cluster, media tag and subdivision lookup columns. IF NOT EXISTS
			// makes each statement a no-op when the index is already there, so running this list
			// more than once is harmless.
			db.execSQL("CREATE INDEX if not exists index_clusters_manage_server_id ON clusters_manage (server_id);");
			db.execSQL("CREATE INDEX if not exists index_clusters_manage_cluster_type ON clusters_manage (cluster_type);");
			db.execSQL("CREATE INDEX if not exists index_clusters_manage_tag_result ON clusters_manage (tag_result);");
			db.execSQL("CREATE INDEX if not exists index_clusters_manage_tag_type ON clusters_manage (tag_type);");
			db.execSQL("CREATE INDEX if not exists index_clusters_js3_server_id ON clusters_js3 (server_id);");
			db.execSQL("CREATE INDEX if not exists index_clusters_js3_cluster_type ON clusters_js3 (cluster_type);");
			db.execSQL("CREATE INDEX if not exists index_clusters_js3_tag_result ON clusters_js3 (tag_result);");
			db.execSQL("CREATE INDEX if not exists index_clusters_js3_tag_type ON clusters_js3 (tag_type);");
			db.execSQL("CREATE INDEX if not exists index_media_tags_manage_tag_id ON media_tags_manage (tag_id);");
			db.execSQL("CREATE INDEX if not exists index_media_tags_manage_media_id ON media_tags_manage (media_id);");
			db.execSQL("CREATE INDEX if not exists index_media_tags_js3_tag_id ON media_tags_js3 (tag_id);");
			db.execSQL("CREATE INDEX if not exists index_media_tags_js3_media_id ON media_tags_js3 (media_id);");
			db.execSQL("CREATE INDEX if not exists index_media_tags_users_manage_tag_id_type_media_id ON media_tags_users_manage (tag_id, type, media_id);");
			db.execSQL("CREATE INDEX if not exists index_subdivision_location_user_location_id ON subdivision_location (user_location_id);");
			db.execSQL("CREATE INDEX if not exists index_subdivision_tag_user_tag_id ON subdivision_tag (user_tag_id);");
			db.execSQL("CREATE INDEX if not exists index_media_tags_users_manage_tag_id ON media_tags_users_manage (tag_id);");
			db.execSQL("CREATE INDEX if not exists index_media_tags_users_manage_type ON media_tags_users_manage (type);");
			db.execSQL("CREATE INDEX if not exists index_media_tags_users_manage_media_id ON media_tags_users_manage (media_id);");
			db.execSQL("CREATE INDEX if not exists index_media_tags_users_js3_tag_id ON media_tags_users_js3 (tag_id);");
			db.execSQL("CREATE INDEX if not exists index_media_tags_users_js3_type ON media_tags_users_js3 (type);");
			db.execSQL("CREATE INDEX if not exists index_media_tags_users_js3_media_id ON media_tags_users_js3 (media_id);");
			db.execSQL("CREATE INDEX if not exists index_media_tags_users_js3_tag_id_type_media_id ON media_tags_users_js3 (tag_id, type, media_id);");
		}
		// Repeats the version 11 statements. Every CREATE here uses IF NOT EXISTS, so for
		// oldVersion 11 or lower, where both blocks run, the second pass changes nothing. A
		// database stored at exactly version 12 gets the tables and indexes from this block alone.
		if (oldVersion <= 12) {
			//ここからは顔情報用
			db.execSQL("create table if not exists user_people (_id integer primary key autoincrement not null,"
					+ "server_id integer not null,"
					+ "people_name text not null,"
					+ "v_sync_version integer, unique(server_id, people_name));");
			db.execSQL("create table if not exists face_group_people (_id integer primary key autoincrement not null,"
					+ "server_id integer not null,"
					+ "storage_type integer not null,"
					+ "file_id integer not null,"
					+ "face_number integer not null,"
					+ "user_people_id integer,"
					+ "v_sync_version integer,"
					+ "display_flag integer,"
					+ "foreign key(user_people_id) references user_people(server_id), unique(server_id));");
			db.execSQL("create table if not exists reco_face_result (_id integer primary key autoincrement not null,"
					+ "server_id integer not null,"
					+ "storage_type integer not null,"
					+ "file_id integer not null,"
					+ "face_number integer not null,"
					+ "face_group_people_id not null,"
					+ "v_sync_version not null,"
					+ "foreign key(face_group_people_id) references face_group_people(server_id), unique(server_id));");
			db.execSQL("CREATE TABLE if not exists cache_people (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, server_id integer, cluster_type integer NOT NULL, name TEXT, country_code TEXT, admin1 TEXT, admin2 TEXT, user_home_id INTEGER, tag_result TEXT, estimation_target TEXT, event_title TEXT, school_name TEXT, tag_type TEXT, v_sync_version integer, reco_result_poi text, thumb_downloaded INTEGER, cache_data_type INTEGER, cache_same_cluster_id TEXT, cache_user_home_id INTEGER, cache_clusters_users_id INTEGER, people_file_id INTEGER, people_face_number INTEGER, people_service_id INTEGER, p1__id INTEGER, p1_server_id INTEGER, p1_jid INTEGER, p1_mid INTEGER, p1_charge_account_id INTEGER, p1_ex_service_id INTEGER, p1_device_id TEXT, p1_device_name TEXT, p1_service_type TEXT, p1_local_path TEXT, p1_downloaded_path TEXT, p1_cloud_path TEXT, p1_file_type INTEGER, p1_file_name TEXT, p1_production_date INTEGER, p1_file_size INTEGER, p1_content_type TEXT, p1_metadata1 TEXT, p1_metadata2 TEXT, p1_metadata3 TEXT, p1_metadata4 TEXT, p1_metadata5 TEXT, p1_metadata6 TEXT, p1_metadata7 TEXT, p1_metadata8 TEXT, p1_metadata9 TEXT, p1_metadata10 TEXT, p1_v_sync_version INTEGER, p1_favorite INTEGER, p2__id INTEGER, p2_server_id INTEGER, p2_jid INTEGER, p2_mid INTEGER, p2_charge_account_id INTEGER, p2_ex_service_id INTEGER, p2_device_id TEXT, p2_device_name TEXT, p2_service_type TEXT, p2_local_path TEXT, p2_downloaded_path TEXT, p2_cloud_path TEXT, p2_file_type INTEGER, p2_file_name TEXT, p2_production_date INTEGER, p2_file_size INTEGER, p2_content_type TEXT, p2_metadata1 TEXT, p2_metadata2 TEXT, p2_metadata3 TEXT, p2_metadata4 TEXT, p2_metadata5 TEXT, p2_metadata6 TEXT, p2_metadata7 TEXT, p2_metadata8 TEXT, p2_metadata9 TEXT, p2_metadata10 TEXT, p2_v_sync_version INTEGER, p2_favorite INTEGER, p3__id INTEGER, p3_server_id INTEGER, p3_jid INTEGER, p3_mid INTEGER, p3_charge_account_id INTEGER, p3_ex_service_id INTEGER, p3_device_id TEXT, p3_device_name TEXT, p3_service_type TEXT, p3_local_path TEXT, p3_downloaded_path TEXT, p3_cloud_path TEXT, p3_file_type INTEGER, p3_file_name TEXT, p3_production_date INTEGER, p3_file_size INTEGER, p3_content_type TEXT, p3_metadata1 TEXT, p3_metadata2 TEXT, p3_metadata3 TEXT, p3_metadata4 TEXT, p3_metadata5 TEXT, p3_metadata6 TEXT, p3_metadata7 TEXT, p3_metadata8 TEXT, p3_metadata9 TEXT, p3_metadata10 TEXT, p3_v_sync_version INTEGER, p3_favorite INTEGER, p4__id INTEGER, p4_server_id INTEGER, p4_jid INTEGER, p4_mid INTEGER, p4_charge_account_id INTEGER, p4_ex_service_id INTEGER, p4_device_id TEXT, p4_device_name TEXT, p4_service_type TEXT, p4_local_path TEXT, p4_downloaded_path TEXT, p4_cloud_path TEXT, p4_file_type INTEGER, p4_file_name TEXT, p4_production_date INTEGER, p4_file_size INTEGER, p4_content_type TEXT, p4_metadata1 TEXT, p4_metadata2 TEXT, p4_metadata3 TEXT, p4_metadata4 TEXT, p4_metadata5 TEXT, p4_metadata6 TEXT, p4_metadata7 TEXT, p4_metadata8 TEXT, p4_metadata9 TEXT, p4_metadata10 TEXT, p4_v_sync_version INTEGER, p4_favorite INTEGER, p5__id INTEGER, p5_server_id INTEGER, p5_jid INTEGER, p5_mid INTEGER, p5_charge_account_id INTEGER, p5_ex_service_id INTEGER, p5_device_id TEXT, p5_device_name TEXT, p5_service_type TEXT, p5_local_path TEXT, p5_downloaded_path TEXT, p5_cloud_path TEXT, p5_file_type INTEGER, p5_file_name TEXT, p5_production_date INTEGER, p5_file_size INTEGER, p5_content_type TEXT, p5_metadata1 TEXT, p5_metadata2 TEXT, p5_metadata3 TEXT, p5_metadata4 TEXT, p5_metadata5 TEXT, p5_metadata6 TEXT, p5_metadata7 TEXT, p5_metadata8 TEXT, p5_metadata9 TEXT, p5_metadata10 TEXT, p5_v_sync_version INTEGER, p5_favorite INTEGER, p6__id INTEGER, p6_server_id INTEGER, p6_jid INTEGER, p6_mid INTEGER, p6_charge_account_id INTEGER, p6_ex_service_id INTEGER, p6_device_id TEXT, p6_device_name TEXT, p6_service_type TEXT, p6_local_path TEXT, p6_downloaded_path TEXT, p6_cloud_path TEXT, p6_file_type INTEGER, p6_file_name TEXT, p6_production_date INTEGER, p6_file_size INTEGER, p6_content_type TEXT, p6_metadata1 TEXT, p6_metadata2 TEXT, p6_metadata3 TEXT, p6_metadata4 TEXT, p6_metadata5 TEXT, p6_metadata6 TEXT, p6_metadata7 TEXT, p6_metadata8 TEXT, p6_metadata9 TEXT, p6_metadata10 TEXT, p6_v_sync_version INTEGER, p6_favorite INTEGER);");
			db.execSQL("CREATE INDEX if not exists index_clusters_manage_server_id ON clusters_manage (server_id);");
			db.execSQL("CREATE INDEX if not exists index_clusters_manage_cluster_type ON clusters_manage (cluster_type);");
			db.execSQL("CREATE INDEX if not exists index_clusters_manage_tag_result ON clusters_manage (tag_result);");
			db.execSQL("CREATE INDEX if not exists index_clusters_manage_tag_type ON clusters_manage (tag_type);");
			db.execSQL("CREATE INDEX if not exists index_clusters_js3_server_id ON clusters_js3 (server_id);");
			db.execSQL("CREATE INDEX if not exists index_clusters_js3_cluster_type ON clusters_js3 (cluster_type);");
			db.execSQL("CREATE INDEX if not exists index_clusters_js3_tag_result ON clusters_js3 (tag_result);");
			db.execSQL("CREATE INDEX if not exists index_clusters_js3_tag_type ON clusters_js3 (tag_type);");
			db.execSQL("CREATE INDEX if not exists index_media_tags_manage_tag_id ON media_tags_manage (tag_id);");
			db.execSQL("CREATE INDEX if not exists index_media_tags_manage_media_id ON media_tags_manage (media_id);");
			db.execSQL("CREATE INDEX if not exists index_media_tags_js3_tag_id ON media_tags_js3 (tag_id);");
			db.execSQL("CREATE INDEX if not exists index_media_tags_js3_media_id ON media_tags_js3 (media_id);");
			db.execSQL("CREATE INDEX if not exists index_media_tags_users_manage_tag_id_type_media_id ON media_tags_users_manage (tag_id, type, media_id);");
			db.execSQL("CREATE INDEX if not exists index_subdivision_location_user_location_id ON subdivision_location (user_location_id);");
			db.execSQL("CREATE INDEX if not exists index_subdivision_tag_user_tag_id ON subdivision_tag (user_tag_id);");
			db.execSQL("CREATE INDEX if not exists index_media_tags_users_manage_tag_id ON media_tags_users_manage (tag_id);");
			db.execSQL("CREATE INDEX if not exists index_media_tags_users_manage_type ON media_tags_users_manage (type);");
			db.execSQL("CREATE INDEX if not exists index_media_tags_users_manage_media_id ON media_tags_users_manage (media_id);");
			db.execSQL("CREATE INDEX if not exists index_media_tags_users_js3_tag_id ON media_tags_users_js3 (tag_id);");
			db.execSQL("CREATE INDEX if not exists index_media_tags_users_js3_type ON media_tags_users_js3 (type);");
			db.execSQL("CREATE INDEX if not exists index_media_tags_users_js3_media_id ON media_tags_users_js3 (media_id);");
			db.execSQL("CREATE INDEX if not exists index_media_tags_users_js3_tag_id_type_media_id ON media_tags_users_js3 (tag_id, type, media_id);");
			//ここまで
		}
		//ここからフォトブック
		if (oldVersion <= 13) {
			//フォトブックお知らせ用
			db.execSQL("CREATE TABLE if not exists photo_book_notification(" + "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
					+ "photo_book_type INTEGER NOT NULL,"
					+ "event_title TEXT,"
					+ "start_date INTEGER NOT NULL,"
					+ "end_date INTEGER NOT NULL,"
					+ "param_json_value TEXT,"
					+ "priority INTEGER NOT NULL,"
					+ "app_version_code INTEGER NOT NULL,"
					+ "delete_flag INTEGER NOT NULL,"
					+ "create_date INTEGER NOT NULL"
					+ ");");
			// Composite index on (priority, start_date), usable by queries that filter or order by
			// priority first and then start_date.
			db.execSQL("CREATE INDEX if not exists index_photo_book_notification_priority_start_date ON photo_book_notification (priority, start_date);");
			//フォトアルバム用
			db.execSQL("CREATE TABLE if not exists photo_album ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
					+ "server_id INTEGER NOT NULL,"
					+ "data_type INTEGER NOT NULL,"
					+ "album_type INTEGER NOT NULL,"
					+ "baby_flag INTEGER NOT NULL,"
					+ "title_name TEXT NOT NULL,"
					+ "front_file_id INTEGER NOT NULL,"
					+ "start_datetime INTEGER NOT NULL,"
					+ "end_datetime INTEGER NOT NULL,"
					+ "print_flag INTEGER NOT NULL,"
					+ "delete_flag INTEGER NOT NULL,"
					+ "v_sync_version INTEGER NOT NULL);");
			// Each link table holds photo_album_id, NOT NULL, plus nullable ids for the js3 and
			// manage sides, so a row can point to either storage kind.
			db.execSQL("CREATE TABLE if not exists photo_album_file ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
					+ "photo_album_id INTEGER NOT NULL,"
					+ "file_js3_id INTEGER,"
					+ "file_manage_id INTEGER"
					+ ");");
			db.execSQL("CREATE TABLE if not exists photo_album_face ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
					+ "photo_album_id INTEGER NOT NULL,"
					+ "face_group_js3_id INTEGER,"
					+ "face_group_manage_id INTEGER"
					+ ");");
			db.execSQL("CREATE TABLE if not exists photo_album_tag ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
					+ "photo_album_id INTEGER NOT NULL,"
					+ "user_tag_id INTEGER,"
					+ "tag_name TEXT NOT NULL"
					+ ");");
		}
		// Step for version 14 and older, the last one for DB_VERSION 15. It only adds indexes on
		// media server_id and on the cluster country_code and admin1 columns, so no existing data
		// changes.
		if (oldVersion <= 14){
			//インデックスの追加
			db.execSQL("CREATE INDEX if not exists index_media_manage_server_id ON medias_manage (server_id);");
			db.execSQL("CREATE INDEX if not exists index_media_js3_server_id ON medias_js3 (server_id);");
			db.execSQL("CREATE INDEX if not exists index_clusters_manage_country_code ON clusters_manage (country_code);");
			db.execSQL("CREATE INDEX if not exists index_clusters_manage_admin1 ON clusters_manage (admin1);");
			db.execSQL("CREATE INDEX if not exists index_clusters_js3_country_code ON clusters_js3 (country_code);");
			db.execSQL("CREATE INDEX if not exists index_clusters_js3_admin1 ON clusters_js3 (admin1);");
		}
	}

	/**
	 * read assets/sql directory and execute sql file.
	 * 
	 * @param context
	 *            Context
	 * @param db
	 *            SQLiteDatabase
	 * @param copyPath
	 *            asset directory path
	 */
	private static void executeAssetScripts(Context context,
			SQLiteDatabase db, String copyPath) {
		// Lists the files under copyPath and runs each one. Files whose names start with "create"
		// are split on ";--" so a statement can hold inner semicolons, as a trigger body does, and
		// end at the marker. Other files are split on ";". Example: "CREATE TABLE a(x);--\nCREATE
		// TABLE b(y);--\n" splits into "CREATE TABLE a(x)", "\nCREATE TABLE b(y)" and "\n", and
		// the last piece is skipped.
		AssetManager am = context.getResources().getAssets();
		try {
			// Files are executed in the order AssetManager.list returns them, and nothing here
			// sorts the names. A script that depends on another file's tables relies on that
			// order.
			String sqlFiles[] = am.list(copyPath);
			// for each loop sql files.
			for (int j = 0; j < sqlFiles.length; j++) {
				String sql;
				String[] sqls;
				if (sqlFiles[j].startsWith("create")) {
					sql = readText(am.open(copyPath + "/" + sqlFiles[j]));
					sqls = sql.split(";--");
				} else {
					sql = readText(am.open(copyPath + "/" + sqlFiles[j]));
					sqls = sql.split(";");
				}
				// for each loop sql file.
				for (int i = 0; i < sqls.length; i++) {
					// Skips pieces that are empty or exactly one newline, which is what the text
					// after the final separator usually is because readText ends every line with
					// "\n". Any other piece, including one of only whitespace or "--" comment
					// text, is passed to execSQL.
					if (!TextUtils.isEmpty(sqls[i]) && !"\n".equals(sqls[i])) {
						db.execSQL(sqls[i]);
					}
				}
			}
		} catch (IOException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Execute a sql file.
	 * 
	 * @param context
	 *            Context
	 * @param db
	 *            SQLiteDatabase
	 * @param path
	 *            a sql asset path.
	 */
	public static void executeSqlAsset(Context context, SQLiteDatabase db,
			String path) {
		// Runs one asset file split on ";" with the same empty and newline filter as
		// executeAssetScripts. It is public so code outside onUpgrade can load a script. A missing
		// file raises IOException, which is printed and swallowed, so the caller continues as if
		// the script were empty.
		AssetManager am = context.getResources().getAssets();
		try {
			String sql = readText(am.open(path));
			// Splitting on plain ";" cuts at every semicolon, including any inside string literals
			// or trigger bodies. Files passed here must keep one semicolon per statement end.
			String[] sqls = sql.split(";");
			// for each loop sql.
			for (int i = 0; i < sqls.length; i++) {
				if (!TextUtils.isEmpty(sqls[i]) && !"\n".equals(sqls[i])) {
					db.execSQL(sqls[i]);
				}
			}
		} catch (IOException e) {
			ThrowableExtension.printStackTrace(e);
		}

	}

	/**
	 * read a file from InputStream and return.
	 * 
	 * @param in
	 *            InputStream
	 * @return file content
	 * @throws IOException
	 */
	private static String readText(InputStream in) throws IOException {
		// Reads the whole stream as UTF-8 line by line and rejoins the lines with "\n". CRLF and
		// CR line endings therefore come back as "\n", and any non-empty result ends with "\n". An
		// empty stream yields "".
		BufferedReader r = null;
		try {
			r = new BufferedReader(new InputStreamReader(in, "utf-8"));
			StringBuilder sb = new StringBuilder();
			String l;
			while ((l = r.readLine()) != null) {
				// Appending a newline after each line keeps "--" line comments in a script from
				// running into the next line's statement once the text is rejoined.
				sb.append(l + "\n");
			}
			return sb.toString();
		} finally {
			// Closing the reader also closes the wrapped InputStream, so callers that pass
			// am.open(...) directly need no separate close. The finally block runs even when a
			// read throws.
			if (r != null) {
				r.close();
			}
		}
	}

	/**
	 * 項目追加
	 * 
	 * @param context
	 * @param db
	 *            SQLiteDB
	 * @param table
	 *            追加テーブル
	 * @param column
	 *            追加項目
	 * @param type
	 *            追加項目型
	 */
	public static void addColumn(Context context, SQLiteDatabase db,
			String table, String column, String type) {
		// Delegates with a null default, which omits the DEFAULT clause, so existing rows get NULL
		// in the new column.
		addColumnWithDefault(context, db, table, column, type, null);
	}

	/**
	 * 項目追加
	 * 
	 * @param context
	 * @param db
	 *            SQLiteDB
	 * @param table
	 *            追加テーブル
	 * @param column
	 *            追加項目
	 * @param type
	 *            追加項目型
	 * @param defaultValue
	 *            デフォルト値
	 */
	public static void addColumnWithDefault(Context context, SQLiteDatabase db,
			String table, String column, String type, String defaultValue) {
		// Returns silently on a null database or a null or empty table, column or type name. No
		// exception is thrown, and the caller cannot tell that nothing was added.
		if (db == null) {
			return;
		}
		if (table == null || table.length() == 0) {
			return;
		}
		if (column == null || column.length() == 0) {
			return;
		}
		if (type == null || type.length() == 0) {
			return;
		}

		Cursor cur = null;
		try {
			cur = db.rawQuery("PRAGMA table_info(" + table + ")", null);
			boolean hasColumn = false;
			if (cur.moveToFirst()) {
				String columnName = null;
				do {
					columnName = cur.getString(1);
					// The comparison uses String.equals, so it is case-sensitive. Asking for
					// "Pref_Code" when "pref_code" exists would not match and would try to add the
					// column again.
					if (column.equals(columnName)) {
						hasColumn = true;
						break;
					}
				} while (cur.moveToNext());
			}
			if (!hasColumn) {
				// Example: table "media_tags_users_manage", column "subdivision_flag", type
				// "INTEGER" and default "0" produce "ALTER TABLE media_tags_users_manage ADD
				// COLUMN subdivision_flag INTEGER DEFAULT 0;". With a null default the " DEFAULT
				// ..." part is left out.
				String sql = "ALTER TABLE " + table + " ADD COLUMN " + column
						+ " " + type;
				if (defaultValue != null) {
					sql += " DEFAULT " + defaultValue;
				}
				sql += ";";
				db.execSQL(sql);
			}
		} finally {
			// The cursor is closed in finally, so it is released even when execSQL throws.
			if (cur != null) {
				cur.close();
			}
		}
	}
}
