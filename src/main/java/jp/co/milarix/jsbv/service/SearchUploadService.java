/*
 * Uploads rows of the search_stats table in batches once the server account is known. Each batch
 * is written as a CSV entry inside a zip, deleted from the table inside a transaction, and sent
 * through SearchDataUploader; the transaction commits only on HTTP 200, so a failed upload leaves
 * the rows for a later run. Any IOException or ZipException ends the run and is ignored in
 * onHandleIntent.
 */
package jp.co.milarix.jsbv.service;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;

import au.com.bytecode.opencsv.CSVWriter;
import jp.co.milarix.util.ArchiveWriter;
import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.client.SearchDataUploader;
import jp.co.milarix.jsbv.client.ServerAppInfo;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.service.searchcsv.SearchHistoryCsv;

public class SearchUploadService extends NotifyingIntentService {

  public SearchUploadService() {
    super("SearchUploadService");
  }

  @Override
  protected void onHandleIntent(@Nullable Intent intent) {
    Long userId = getServerUserId();
    if (userId == null) return;

    try {
      uploadStats(userId);
    } catch (IOException | net.lingala.zip4j.exception.ZipException e) {
    }
  }

  /**
   * Returns null when the account refresh yields no server info, which makes onHandleIntent do
   * nothing.
   */
  private Long getServerUserId() {
    ServerAppInfo serverAppInfo = JsbvClient.refreshAccount(getApplicationContext());
    if (serverAppInfo == null) return null;
    return serverAppInfo.id;
  }

  private void uploadStats(long userId) throws IOException, net.lingala.zip4j.exception.ZipException {
    SQLiteDatabase db = JsbvSchemaHelper.getInstance(getApplicationContext()).getWritableDatabase();
    File outDir = new File(getFilesDir(), "search_stats");
    if (!outDir.exists()) outDir.mkdirs();
    File csvFile = new File(outDir, "search_stats.zip");
    // Any zip left from an earlier run is removed before the first batch.
    csvFile.delete();
    csvFile.deleteOnExit();
    // Each pass removes up to 100 rows, so 250 rows take three passes of 100, 100 and 50.
    while (hasStats(db)) {
      // アップロードに成功した場合のみ削除を確定する
      db.beginTransaction();
      try {
        exportBatch(db, csvFile, 100);
        SearchDataUploader.DownloadResult result = new SearchDataUploader(getApplicationContext()).downloadFace(
                "SEARCH_UPLOAD_KEY_PLACEHOLDER", userId, csvFile);
        if (result.getStatusCode() != HttpURLConnection.HTTP_OK/*200*/) {
          throw new IOException("failed to searchUpload");
        }
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
        // zip削除
        csvFile.delete();
      }
    }
  }

  private boolean hasStats(SQLiteDatabase db) {
    Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM search_stats", null);
    try {
      if (!cursor.moveToNext()) return false;
      return cursor.getInt(0) > 0;
    } finally {
      cursor.close();
    }
  }

  private void exportBatch(SQLiteDatabase db, File out, int size) throws IOException, net.lingala.zip4j.exception.ZipException {
    // The query and the delete both take the first size rows by ascending _id, so the rows deleted
    // are the ones exported; the cursor is read to the end before the delete runs.
    Cursor cursor = db.query("search_stats", null, null, null, null, null, "_id", Integer.toString(size));
    try {
      writeCsvFile(cursor, out);
      String sql = "DELETE";
      sql += " FROM search_stats";
      sql += " WHERE _id IN (";
      sql += " SELECT _id FROM search_stats ORDER BY _id ASC LIMIT ?";
      sql += " )";
      db.execSQL(sql, new Object[]{size});
    } finally {
      cursor.close();
    }
  }

  /**
   * カーソルの検索データをCSVファイルとしてzipに書き出します。
   * @throws IOException
   * @throws net.lingala.zip4j.exception.ZipException
   */
  private void writeCsvFile(Cursor cursor, File out) throws IOException, net.lingala.zip4j.exception.ZipException {
    ArchiveWriter archiveWriter = ArchiveWriter.open(out);
    try {
      String outFileName = "SearchStats.csv";

      writeCsv(cursor, archiveWriter, outFileName);
    } finally {
      archiveWriter.finish();
    }
  }

  /**
   * CSVを作成して圧縮エントリに書き込み
   * @param archiveWriter
   * @param filename
   * @throws IOException
   * @throws net.lingala.zip4j.exception.ZipException
   */
  private void writeCsv(Cursor cursor, ArchiveWriter archiveWriter, String filename) throws IOException, net.lingala.zip4j.exception.ZipException {
    // One header row from SearchHistoryCsv.columns, then one row per cursor row, filled into a
    // reused array.
    OutputStream out = archiveWriter.beginEntry(filename);
    CSVWriter csvWriter = createCsvWriter(out);
    try {
      csvWriter.writeNext(SearchHistoryCsv.columns);
      String[] cols = new String[SearchHistoryCsv.columnCount];
      while (cursor.moveToNext()) {
        SearchHistoryCsv.fillValues(cursor, cols);
        csvWriter.writeNext(cols);
      }
    } finally {
      csvWriter.close();
    }
  }

  /**
   * Writes the three-byte UTF-8 byte order mark first, then wraps the stream in a UTF-8 writer for
   * a CSVWriter using commas, double quotes escaped by doubling, and "\n" line ends.
   */
  private static CSVWriter createCsvWriter(OutputStream out) throws IOException {
    out.write(0xef);
    out.write(0xbb);
    out.write(0xbf);
    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, Charset.forName("utf-8")), 2024);
    return new CSVWriter(writer, ',', '"', '"', "\n");
  }
}
