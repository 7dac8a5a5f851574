/*
 * Downloads a large image for each row of medias_js3, one at a time in the background. Each image
 * is saved into the device picture directory and registered with the media scanner, with progress
 * and completion notifications. onHandleIntent loads the rows through loadMedias, builds each URL
 * with buildThumbnailUrl and streams it through downloadFile. downloadFile's listener feeds a
 * ThrottledProgressNotifier, which limits progress updates to one per second. Each success records
 * the time under hdImageRestoredTime. The summary notification and hdImageRestoredStateFlag = 1
 * are set only when the loop ends without an early return.
 */
package jp.co.milarix.jsbv.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsbv.R;
import jp.co.milarix.jsbv.client.Media;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.geo.provider.PreferenceAccessor;
import jp.co.milarix.jsbv.helper.MediaFileHelper;
import jp.co.milarix.jsbv.helper.MediaScanner;

/**
 * HD画像をバックグラウンドでダウンロードするIntentService
 */
public class HDThumbnailDownloadService extends NotifyingIntentService {

	public HDThumbnailDownloadService() {
		super("HDThumbnailDownloadService");
	}

	public HDThumbnailDownloadService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// All rows are read into memory and the cursor is closed before any network work starts.
		List<Media> medias = loadMedias();

		// notification
		String downloadingMessage = getString(R.string.notification_downloading_hd_image);
		String savingSubtext = getString(R.string.notification_saving_hd_image,
				"JSBViewer_picture");

		final String downloadedMessage = getString(R.string.notification_downloaded_hd_image);
		final String savedSubtext = getString(R.string.notification_saved_hd_image,
				"JSBViewer_picture");
		final String restoredMessage = getString(R.string.notification_restored_hd_image);

		for (Media media : medias) {
			File directory = MediaFileHelper.getPictureDirectory(media.deviceId);
			// A null directory ends the whole run, not just this item, so the summary notification
			// and the flag are skipped.
			if (directory == null) {
				return;
			}
			File file = new File(directory, media.localPath);
			// notification
			final String path = file.getAbsolutePath();
			try {
				MediaFileHelper.showProgressNotification(this, path, 0, 0, downloadingMessage, savingSubtext, true);
				// Each file gets a new notifier, and lastNotifyTime starts at 0, so the first
				// progress callback for a file is shown at once.
				final ThrottledProgressNotifier notifier = new ThrottledProgressNotifier(1000);
				downloadFile(buildThumbnailUrl(media), file, new MediaFileHelper.ProgressListener() {
					@Override
					public void onProgress(long current, long total) {
						notifier.notifyProgress(
								getApplicationContext(), path,
								calculatePercent(current, total),
								100, downloadingMessage, savingSubtext, false);
					}
				});
				// scan
				MediaScanner.scanFile(this, file, true, null);
				// build intent for opening the media
				Intent openIntent = MediaFileHelper.buildOpenFileIntent(file, this);
				PendingIntent pendingIntent = null;
				if (openIntent != null) {
					pendingIntent = PendingIntent.getActivity(this, 0, openIntent, 0);
				}

				MediaFileHelper.showCompletedNotification(this, path, downloadedMessage, savedSubtext,
						pendingIntent);
				//成功したので保存
				PreferenceAccessor.setLong(getContentResolver(),
						"hdImageRestoredTime",
						System.currentTimeMillis());
			} catch (FileException | ConnectionException e) {
				// 失敗した場合はファイルを削除して終了
				if (e instanceof FileException && file.exists() && !file.delete()) {
					Log.w("HDThumbnailDownloadService",
							"failed to delete file. ->" + file.getAbsolutePath());
				}
				return;
			} finally {
				// Runs after a success and also before the failure return, keyed by the same
				// absolute path.
				MediaFileHelper.cancelNotification(this, path);
			}
		}

		Intent activity = new Intent();
		activity.setClassName(this, "com.priravel.browser.MainActivity");
		// With FLAG_ACTIVITY_SINGLE_TOP, the activity is reused if it is already on top rather
		// than started again.
		activity.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		MediaFileHelper.showCompletedNotification(this, null, restoredMessage, savedSubtext,
				PendingIntent.getActivity(this, 0, activity, 0));

		PreferenceAccessor.setInt(getContentResolver(),
				"hdImageRestoredStateFlag",
				1);
	}

	/**
	 * すべてのメディアを読み込みます
	 *
	 * @return メディア一覧
	 */
	private List<Media> loadMedias() {
		List<Media> medias = new ArrayList<>();

		Cursor cursor = JsbvSchemaHelper.getInstance(this).getReadableDatabase().query(
				"medias_js3", null, null, null, null, null, null
		);
		// A null cursor gives an empty list, so onHandleIntent skips the loop and goes straight to
		// the summary notification and the flag.
		if (cursor == null) {
			return medias;
		}
		try {
			while (cursor.moveToNext()) {
				Media media = Media.fromCursor(cursor);
				medias.add(media);
			}
		} finally {
			cursor.close();
		}
		return medias;
	}

	/**
	 * 画像のURLを組み立てます
	 *
	 * @param media 画像
	 * @return URL
	 */
	private String buildThumbnailUrl(Media media) {
		StringBuilder builder = new StringBuilder();
		// The URL is a fixed prefix, then chargeAccountId, a slash, and serverId with _l.jpeg.
		// Account 7 and server id 123 end in 7/123_l.jpeg.
		builder.append("https://s3-ap-northeast-1.amazonaws.com/jsbv/js3/");
		builder.append(media.chargeAccountId);
		builder.append("/");
		builder.append(media.serverId);
		builder.append("_l.jpeg");
		return builder.toString();
	}

	/**
	 * 指定のURLのファイルをダウンロードします
	 *
	 * @param url                ダウンロード元URL
	 * @param file               ダウンロード先ファイル
	 * @param progressListener 進捗状況リスナー
	 * @throws FileException ファイルアクセスエラーが発生した場合
	 * @throws ConnectionException 接続エラーが発生した場合
	 */
	private void downloadFile(String url, File file,
			MediaFileHelper.ProgressListener progressListener)
			throws FileException, ConnectionException {
		HttpURLConnection connection = null;
		FileOutputStream output = null;
		InputStream input = null;
		try {
			long contentLength = 0;
			long finished = 0;
			try {
				connection = (HttpURLConnection) new URL(jp.co.milarix.jsbv.client.ServerUrl.resolve(url)).openConnection();
				// Both the connect and read timeouts are 30 seconds; a timeout surfaces as an
				// IOException.
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(30000);
				connection.setUseCaches(true);
				connection.connect();
				// getContentLength returns -1 when the length is unknown, and calculatePercent
				// then reports 0.
				contentLength = connection.getContentLength();
			} catch (IOException e) {
				throw new ConnectionException(e);
			}

			try {
				// If the file already exists, the method returns without downloading. The caller
				// then continues as on success. A directory that cannot be created is a file error.
				if (!file.getParentFile().isDirectory()) {
					if (!file.getParentFile().mkdirs()) {
						throw new IOException("failed to create directory");
					}
				}
				if (!file.createNewFile()) {
					return;
				}
				output = new FileOutputStream(file);
				input = connection.getInputStream();

				byte[] buffer = new byte[4096];
				int read = 0;
				// The loop ends when read returns -1 at end of stream. After each chunk of up to
				// 4096 bytes, the listener gets the running total.
				while ((read = input.read(buffer)) > 0) {
					output.write(buffer, 0, read);
					finished += read;
					progressListener.onProgress(finished, contentLength);
				}
			} catch (IOException e) {
				throw new FileException(e);
			}
		} finally {
			// Close errors are swallowed so they cannot replace the FileException or
			// ConnectionException being thrown.
			if (connection != null) {
				connection.disconnect();
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					// 何もしない
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					// 何もしない
				}
			}
		}
	}

	/**
	 * ファイルアクセスエラーを示す例外です
	 */
	private class FileException extends Exception {
		private FileException(IOException e) {
			super(e);
		}
	}

	/**
	 * 通信エラーを示す例外です
	 */
	private class ConnectionException extends Exception {
		private ConnectionException(IOException e) {
			super(e);
		}
	}

	/**
	 * 指定された間隔ごとに通知状態を通知する
	 */
	private static class ThrottledProgressNotifier {
		private final long intervalMillis;
		private long lastNotifyTime = 0;

		ThrottledProgressNotifier(long millis) {
			intervalMillis = millis;
		}

		public void notifyProgress(
				Context context, String id, long progress, long max,
				String message, String subText, boolean indeterminate) {
			long now = System.currentTimeMillis();
			// The comparison is strict: with 1000 ms, a call exactly 1000 ms after the last shown
			// update is dropped, and one at 1001 ms is shown. The time is updated only when a
			// notification is shown.
			if (lastNotifyTime + intervalMillis < now) {
				MediaFileHelper.showProgressNotification(
						context, id, calculatePercent(progress, max),
						100, message, subText, indeterminate);
				lastNotifyTime = now;
			}
		}
	}

	/**
	 * 百分率を計算します
	 *
	 * @param progress 現在値
	 * @param max      最大値
	 * @return 0--100の整数
	 */
	private static int calculatePercent(long progress, long max) {
		// A max of 0 would divide by zero, and a negative max means unknown, so the result is 0.
		if (max <= 0) {
			return 0;
		}
		// The multiplication is done in long, so large byte counts do not overflow before the
		// division. For example, 1536 of 4096 gives 153600 / 4096 = 37 after truncation.
		return (int) (progress * 100 / max);
	}
}
