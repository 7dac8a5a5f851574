/*
 * Downloads the media items passed in an intent and broadcasts the saved file paths when done.
 * onHandleIntent picks one of two paths by the "extra.image.size" extra. downloadMedia asks a
 * content provider to fetch each item and records the returned path in the media tables.
 * downloadHdImages streams each item's large URL over HTTP into the picture directory through
 * downloadToFile, naming files with buildFileName and throttling progress notifications through
 * ProgressNotifier and toPercent. Items are handled one after another, and a failed item is
 * skipped, not retried.
 */
package jp.co.milarix.jsbv.service;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsbv.R;
import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.client.Media;
import jp.co.milarix.jsbv.helper.HashUtil;
import jp.co.milarix.jsbv.helper.MediaFileHelper;
import jp.co.milarix.jsbv.helper.MediaScanner;
import jp.co.milarix.jsbv.helper.MimeTypeUtil;
import jp.co.milarix.jsbv.provider.BackupViewerUris;
import jp.co.milarix.jsbv.provider.JSBVRecognitionProvider;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class MediaDownloadService extends NotifyingIntentService {

  public MediaDownloadService() {
    super("MediaDownloadService");
  }
  
  public MediaDownloadService(String name) {
    super(name);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    ArrayList<Media> mediaList = intent.getParcelableArrayListExtra(
        "extra.download.medialist");
    // Without the list extra the service returns and sends no broadcast at all.
    if (mediaList == null) {
      return;
    }

    int size = intent.getIntExtra("extra.image.size", 0);
    ArrayList<String> downloads = null;
    // Only 0 and 1 are handled; any other value leaves downloads null, so the broadcast is still
    // sent but carries a null path list.
    switch (size) {
      case 0:
        downloads = downloadMedia(mediaList);
        break;
      case 1:
        downloads = downloadHdImages(mediaList);
        break;
    }

    Intent broadcast = new Intent();
    broadcast.setAction("jp.co.milarix.jsbackupviewer.media.download.done");
    broadcast.putStringArrayListExtra("result.downloadedpath", downloads);
    sendBroadcast(broadcast);
  }

  /**
   * For each item, queries a download URI built from the item's fields; the provider answers with
   * a cursor whose "result" column is 0 on success and whose "download_path" column holds the
   * saved file. On success the path is stored on the Media object, written to "downloaded_path" in
   * the row with the matching server_id, and added to the returned list. A null or empty cursor or
   * a nonzero result skips the item.
   */
  private ArrayList<String> downloadMedia(List<Media> mediaList) {
    ArrayList<String> downloads = new ArrayList<String>();
    ContentResolver resolver = getContentResolver();
    try {
      CHECK_MEDIA_LIST:
      for (Media media : mediaList) {
        // Non-JS3 items send eight fields and the device id; JS3 items send four fields, with
        // js3Id as backupMediaFileId, plus the charge account id and device id, and update a
        // different table URI.
        if (!media.isJs3()) {
          JSONObject jsonData = new JSONObject();
          jsonData.put("exServiceId", media.exServiceId);
          jsonData.put("fileType", media.fileType);
          jsonData.put("localPath", media.localPath);
          jsonData.put("fileName", media.fileName);
          jsonData.put("productionDate", media.productionDate);
          jsonData.put("fileSize", media.fileSize);
          jsonData.put("cloudPath", media.cloudPath);
          jsonData.put("metaData3", media.metadata3);

          Uri downloadUri = BackupViewerUris.OtherCompaniesCloudUris.OtherCompaniesCloudDownloadUris.buildUri(
              jsonData.toString(), media.deviceId);
          Cursor cursor = getContentResolver().query(downloadUri, null, null, null, null);
          if (cursor == null) {
            Log.d("MediaDownloadService", "Unexpected state(cloud): " + media.localPath);
            continue CHECK_MEDIA_LIST;
          }

          if (!cursor.moveToFirst()) {
            Log.d("MediaDownloadService", "Unexpected state(cloud): " + media.localPath);
            cursor.close();
            continue CHECK_MEDIA_LIST;
          }

          if (cursor.getInt(cursor.getColumnIndex("result")) == 0) {
            Log.d("MediaDownloadService", "Success to download(cloud): " + media.localPath);
            media.downloadedPath = cursor.getString(cursor.getColumnIndex("download_path"));
            ContentValues values = new ContentValues();
            values.put("downloaded_path", media.downloadedPath);
            resolver.update(
                JSBVRecognitionProvider.mediasManageUri, values,
                "server_id=?", new String[] {String.valueOf(media.serverId)});

            downloads.add(media.downloadedPath);
          }
          else {
            Log.d("MediaDownloadService", "Failed to download(cloud): " + media.localPath);
          }
          cursor.close();
        }
        else {
          JSONObject jsonData = new JSONObject();

          jsonData.put("fileType", media.fileType);
          jsonData.put("fileSize", media.fileSize);
          jsonData.put("localPath", media.localPath);
          jsonData.put("backupMediaFileId", media.js3Id);
          
          Uri downloadUri = BackupViewerUris.JsBackupCloudUris.JsBackupCloudDownloadUris.buildUri(
              jsonData.toString(), media.chargeAccountId, media.deviceId);
          Cursor cursor = getContentResolver().query(downloadUri, null, null, null, null);
          if (cursor == null) {
            Log.d("MediaDownloadService", "Unexpected state(local): " + media.localPath);
            continue CHECK_MEDIA_LIST;
          }
          if (!cursor.moveToFirst()) {
            cursor.close();
            Log.d("MediaDownloadService", "Unexpected state(local): " + media.localPath);
            continue CHECK_MEDIA_LIST;
          }
          if (cursor.getInt(cursor.getColumnIndex("result")) == 0) {
            Log.d("MediaDownloadService", "Success to download(local): " + media.localPath);

            media.downloadedPath = cursor.getString(cursor.getColumnIndex("download_path"));

            ContentValues values = new ContentValues();
            values.put("downloaded_path", media.downloadedPath);
            resolver.update(
                JSBVRecognitionProvider.mediasJs3Uri, values,
                "server_id=?", new String[] {String.valueOf(media.serverId)});
            downloads.add(media.downloadedPath);
          }
          else {
            Log.d("MediaDownloadService", "Failed to download(local): " + media.localPath);
          }
          cursor.close();
        }
      }
    }
    catch (Exception e) {
      // Any exception, such as a JSONException from put, ends the loop and returns an empty list,
      // dropping paths already collected for earlier items.
      com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
      return new ArrayList<String>();
    }

    return downloads;
  }
  
  /**
   * Each file first gets an indeterminate progress notification keyed by its absolute path, then
   * throttled percentage updates. A finished file is passed to the media scanner, gets a completed
   * notification that opens it when an open intent can be built, and its path is added to the
   * result. An IOException skips the item; the finally block cancels the path's notification in
   * both cases.
   */
  private ArrayList<String> downloadHdImages(List<Media> mediaList) {
    ArrayList<String> downloads = new ArrayList<String>();

    final String notificationTitle = getString(R.string.notification_downloading_hd_image);
    final String notificationText = getString(R.string.notification_saving_hd_image,
        "JSBViewer_picture");
    final String completedTitle = getString(R.string.notification_downloaded_hd_image);
    final String completedText = getString(R.string.notification_saved_hd_image,
        "JSBViewer_picture");
    
    // One HTTP client is reused for every item in the list.
    HttpClient httpClient = JsbvClient.createHttpClient();
    for (final Media media : mediaList) {
      File targetDir = MediaFileHelper.getPictureDirectory(media.deviceId);
      String fileName = buildFileName(media.localPath);
      File downloadedFile = new File(targetDir ,fileName);
      final String path = downloadedFile.getAbsolutePath();

      MediaFileHelper.showProgressNotification(this, path, 0, 0,
          notificationTitle, notificationText, true);

      // A new notifier per file, so the first progress update of each download is always shown.
      final ProgressNotifier notifier = new ProgressNotifier(1000);
      try {
        downloadToFile(httpClient, media, downloadedFile, new MediaFileHelper.ProgressListener() {
          @Override
          public void onProgress(long downloaded, long total) {
            // toPercent runs here and again inside update with max 100, which leaves the value
            // unchanged: 512 of 2048 bytes gives 25, and 25 of 100 gives 25 again.
            notifier.update(getApplicationContext(), path, toPercent(downloaded, total), 100,
                notificationTitle, notificationText, false);
          }
        });

        MediaScanner.scanFile(this, downloadedFile, true, null);
        PendingIntent intent = null;
        Intent openIntent = MediaFileHelper.buildOpenFileIntent(downloadedFile, this);
        if (openIntent != null) {
          intent = PendingIntent.getActivity(this, 0, openIntent, 0);
        }
        MediaFileHelper.showCompletedNotification(
            this, path, completedTitle, completedText, intent);

        downloads.add(downloadedFile.getAbsolutePath());
      }
      catch (IOException e) {
        continue;
      }
      finally {
        MediaFileHelper.cancelNotification(this, path);
      }
    }
    return downloads;
  }
  
  /**
   * Streams the item's large-image URL, resolved through ServerUrl, into file in 4 KB chunks and
   * reports the running byte count after every chunk. Any status other than 200 becomes an
   * IOException after the response entity is consumed.
   */
  private void downloadToFile(HttpClient client, Media media, File file,
      MediaFileHelper.ProgressListener listener) throws IOException {
    HttpGet request = new HttpGet(jp.co.milarix.jsbv.client.ServerUrl.resolve(media.getLargeUrl(this)));
    
    InputStream input = null;
    BufferedOutputStream output = null;
    try {
      HttpResponse serverResponse = client.execute(request);
      if (serverResponse.getStatusLine().getStatusCode() != 200) {
        EntityUtils.consume(serverResponse.getEntity());
        throw new IOException("status: " + serverResponse.getStatusLine().getStatusCode());
      }
      // The first content-length header gives the total, or 0 when it is absent. It is used only
      // for the progress percentage.
      String sizeString = serverResponse.getHeaders("content-length").length > 0
          ? serverResponse.getHeaders("content-length")[0].getValue() : "0";
      // With no header the total is 0, and toPercent then reports 0 throughout.
      long size = Long.valueOf(sizeString);

      long readBytes = 0;
      input = serverResponse.getEntity().getContent();
      output = new BufferedOutputStream(new FileOutputStream(file));

      final int BUFFER = 1024 * 4;
      byte[] buffer = new byte[BUFFER];
      int readCount = 0;
      while ((readCount = input.read(buffer)) != -1) {
        output.write(buffer, 0, readCount);
        readBytes += readCount;
        listener.onProgress(readBytes, size);
      }
      // Flushing here lets a write failure surface as an IOException before the finally block,
      // which swallows close errors so they never replace an exception from the try block.
      output.flush();
    }
    finally {
      if (input != null) {
        try {
          input.close();
        } catch (IOException e) {
        }
      }
      if (output != null) {
        try {
          output.close();
        } catch (IOException e) {
        }
      }
    }
  }
  
  /**
   * Names the file by the HashUtil.sha1Hex hash of the source path plus the extension from
   * MimeTypeUtil, so the same source path always maps to the same file and a repeat download
   * overwrites it; an empty extension yields the bare hash with no dot.
   */
  private String buildFileName(String path) {
    String ext = MimeTypeUtil.getExtension(path);
    String hashed = HashUtil.sha1Hex(path);
    if (ext.isEmpty()) {
      return hashed;
    }
    else {
      return hashed + "." + ext;
    }
  }
  
  // 通知の更新を一定間隔ごとに間引く
  private static class ProgressNotifier {
    private final long interval;
    private long lastUpdate = 0;
    ProgressNotifier(long interval) {
      this.interval = interval;
    }
    
    /**
     * lastUpdate starts at 0, so the first call always shows. With interval 1000 and lastUpdate
     * 5000, a call at 5900 is dropped and one at 6001 is shown, since the gap must exceed the
     * interval. The final 100% update can be dropped this way.
     */
    public void update(Context context, String id, long progress, long max, String title, String text, boolean indeterminate) {
      long now = System.currentTimeMillis();
      if (lastUpdate + interval < now) {
        MediaFileHelper.showProgressNotification(context, id, toPercent(progress, max), 100,
            title, text, indeterminate);
        
        lastUpdate = now;
      }
    }
  }
  
  /**
   * Integer percentage rounded down, with 0 for an unknown total of 0; 300 of 1200 gives 25.
   */
  private static int toPercent(long progress, long max) {
    return (max == 0 ? 0 : (int) ((progress * 100) / max));
  }
}
