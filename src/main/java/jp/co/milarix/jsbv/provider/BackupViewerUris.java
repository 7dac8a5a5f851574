/*
 * Builds the content URIs, some with query parameters, that the app sends to a content provider
 * under one authority. Each nested class holds one path level as a private static Uri, made by
 * appending a segment to its enclosing class's Uri, so a leaf path reads authority, group, action,
 * then version. Leaves that take no arguments return their fixed Uri from getUri. Leaves that take
 * arguments build a new Uri with query parameters on each call. Every Uri field is set once, when
 * its class is initialized, and never reassigned.
 */
package jp.co.milarix.jsbv.provider;

import android.net.Uri;
import android.support.annotation.NonNull;

/**
 * バックアップビューワーの内部URI
 */
public final class BackupViewerUris {

	private static final Uri uri = Uri.parse("content://jp.co.milarix.backup.provider.jsbackupviewerprovider");

	/**
	 * JS3内部URI
	 */
	public static final class Js3InternalDbUris {

		/**
		 * Reading the enclosing class's uri here makes that class initialize first, so the root is
		 * set before this append runs.
		 */
		private static final Uri uri = Uri.withAppendedPath(BackupViewerUris.uri,
				"js3_internal_db");

		/**
		 * JS3内部途中保存情報URI
		 */
		public static final class Js3LastBackupInfoUris {

			/**
			 * withAppendedPath treats the text as an already encoded path, so the slash stays a
			 * path separator and the result ends in js3_internal_db/last_backup_info/v1.
			 */
			private static final Uri uri = Uri.withAppendedPath(Js3InternalDbUris.uri,
					"last_backup_info/v1");

			public static Uri getUri() {
				return uri;
			}

		}

	}

	/**
	 * 内部URI
	 */
	public static final class InternalDbUris {

		private static final Uri uri = Uri.withAppendedPath(BackupViewerUris.uri,
				"internal_db");

		/**
		 * 内部途中保存情報URI
		 */
		public static final class InternalDbLastBackupInfoUris {

			/**
			 * Uses the same leaf segments as the JS3 variant but under internal_db, so the two
			 * resolve to different paths.
			 */
			private static final Uri uri = Uri.withAppendedPath(InternalDbUris.uri,
					"last_backup_info/v1");

			public static Uri getUri() {
				return uri;
			}

		}

	}

	/**
	 * jsクラウドバックアップ連携URI
	 */
	public static final class JsBackupCloudUris {

		private static final Uri uri = Uri.withAppendedPath(BackupViewerUris.uri,
				"js_backup_cloud");

		/**
		 * JSバックアップクラウド削除URI
		 */
		public static final class JsBackupCloudDeleteUris {

			private static final Uri uri = Uri.withAppendedPath(JsBackupCloudUris.uri,
					"delete/v1");

			/**
			 * JSバックアップクラウド削除URIを生成します。
			 *
			 * @param backupMediaFileId クラウドにバックアップするファイルのバックアップ共通
			 *                          データID。
			 * @return 削除URI。
			 */
			public static Uri buildUri(@NonNull Long backupMediaFileId) {
				// buildUpon copies the leaf Uri, so the shared field is not changed and each call
				// gets its own result. For id 42 the result ends in
				// js_backup_cloud/delete/v1?backup_media_file_id=42. String.valueOf on a null Long
				// yields the text null rather than throwing.
				return uri.buildUpon()
						.appendQueryParameter("backup_media_file_id",
								String.valueOf(backupMediaFileId))
						.build();
			}

		}

		/**
		 * JSバックアップクラウドダウンロードURI
		 */
		public static final class JsBackupCloudDownloadUris {

			private static final Uri uri = Uri.withAppendedPath(JsBackupCloudUris.uri,
					"download/v1");

			/**
			 * JSバックアップクラウドダウンロードURIを生成します。
			 *
			 * @param backupMediaFile JSバックアップクラウドバックアップファイル名。
			 * @param chargeAccountId アカウント情報のID。
			 * @param deviceId        ダウンロード先デバイスID。
			 * @return ダウンロードURI。
			 */
			public static Uri buildUri(@NonNull String backupMediaFile,
					long chargeAccountId, @NonNull String deviceId) {
				// appendQueryParameter percent-encodes each value, so a file name or device id
				// with spaces or ampersands cannot split the query. The parameters appear in the
				// order backup_media_file, charge_account_id, device_id.
				return uri.buildUpon()
						.appendQueryParameter("backup_media_file", backupMediaFile)
						.appendQueryParameter("charge_account_id",
								Long.toString(chargeAccountId))
						.appendQueryParameter("device_id", deviceId)
						.build();
			}

		}

	}

	/**
	 * 他社クラウド連携URI
	 */
	public static class OtherCompaniesCloudUris {

		private static final Uri uri = Uri.withAppendedPath(BackupViewerUris.uri,
				"other_companies_cloud");

		/**
		 * 他社クラウド削除URI
		 */
		public static final class OtherCompaniesCloudDeleteUris {

			private static final Uri uri = Uri.withAppendedPath(OtherCompaniesCloudUris.uri,
					"delete/v1");

			public static Uri buildUri(String metaFileName) {
				// Produces other_companies_cloud/delete/v1?meta_file= followed by the encoded
				// name.
				return uri.buildUpon()
						.appendQueryParameter("meta_file", metaFileName)
						.build();
			}

		}

		/**
		 * 他社クラウドダウンロードURI
		 */
		public static final class OtherCompaniesCloudDownloadUris {

			private static final Uri uri = Uri.withAppendedPath(OtherCompaniesCloudUris.uri,
					"download/v1");

			public static Uri buildUri(@NonNull String metaFileName, @NonNull String deviceId) {
				// Carries the same meta_file key as the delete URI, plus device_id.
				return uri.buildUpon()
						.appendQueryParameter("meta_file", metaFileName)
						.appendQueryParameter("device_id", deviceId)
						.build();
			}

		}

	}

	/**
	 * クラウド管理サーバ連携URI
	 */
	public static final class CloudManagementServerUris {

		private static final Uri uri = Uri.withAppendedPath(BackupViewerUris.uri,
				"cloud_management_server");

		/**
		 * 指定された写真がクラウドに存在するかを確認するURI
		 */
		public static final class ExistImageUris {

			private static final Uri uri = Uri.withAppendedPath(CloudManagementServerUris.uri,
					"exist_image/v1");

			public static Uri getUri() {
				return uri;
			}

		}

		/**
		 * サムネイルアップロードURI
		 */
		public static final class ThumbnailUploadUris {

			private static final Uri uri = Uri.withAppendedPath(CloudManagementServerUris.uri,
					"thumbnail_upload/v1");

			public static Uri getUri() {
				return uri;
			}

		}

		/**
		 * 認証設定URI
		 */
		public static final class AuthPrefsUris {

			private static final Uri uri = Uri.withAppendedPath(CloudManagementServerUris.uri,
					"auth_prefs/v1");

			/**
			 * The flag is sent as decimal text, so 1 becomes refresh_flg=1.
			 */
			public static Uri buildUri(int refreshFlag) {
				return uri.buildUpon()
						.appendQueryParameter("refresh_flg", Integer.toString(refreshFlag))
						.build();
			}

		}

		/**
		 * タスク作成URI
		 */
		public static final class CreateTaskUris {

			private static final Uri uri = Uri.withAppendedPath(CloudManagementServerUris.uri,
					"create_task_jsbv/v1");

			public static Uri getUri() {
				return uri;
			}

		}

		/**
		 * アカウントURI
		 */
		public static final class AccountInfoUris {

			private static final Uri uri = Uri.withAppendedPath(CloudManagementServerUris.uri,
					"account_info/v1");

			public static Uri getUri() {
				return uri;
			}

		}

		/**
		 * メディア削除URI
		 */
		public static final class MediaDeleteUris {

			private static final Uri uri = Uri.withAppendedPath(CloudManagementServerUris.uri,
					"media_delete/v1");

			public static Uri buildUri(String clusterServerId) {
				// The cluster server id is sent under the query key meta_file.
				return uri.buildUpon()
						.appendQueryParameter("meta_file", clusterServerId)
						.build();
			}

		}

	}

	/**
	 * <b>JS3標準</b>
	 * 環境設定URI (V2)
	 */
	public static final class Js3PreferencesV2Uris {

		/**
		 * The version sits inside this segment, js3/preferences/v2, with no intermediate group
		 * class.
		 */
		private static final Uri uri = Uri.withAppendedPath(BackupViewerUris.uri,
				"js3/preferences/v2");

		public static Uri getUri() {
			return uri;
		}

	}

	/**
	 * <b>JS3標準</b>
	 * 後方互換性維持のためのV1版
	 */
	@Deprecated
	public static final class Js3PreferencesV1Uris {

		/**
		 * Shares the js3/preferences prefix with V2 and differs only in the version segment, so
		 * both paths stay reachable.
		 */
		private static final Uri uri = Uri.withAppendedPath(BackupViewerUris.uri,
				"js3/preferences/v1");

		public static Uri getUri() {
			return uri;
		}
	}

	/**
	 * 環境設定URI
	 */
	public static final class PreferencesUris {
		/**
		 * Resolves to the root followed by preferences/v1, with no js3 prefix.
		 */
		private static final Uri uri = Uri.withAppendedPath(BackupViewerUris.uri,
				"preferences/v1");

		public static Uri getUri() {
			return uri;
		}
	}

}
