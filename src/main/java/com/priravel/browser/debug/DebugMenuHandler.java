/*
 * Routes debug menu selections, identified by fixed integer item ids 1 to 11, to developer actions
 * on the app's databases, preferences, content provider and services. The handler wraps a Context,
 * and several branches cast the base context to MainActivity, so it must be built around that
 * activity. Database work goes through the JsbvSchemaHelper singleton: one branch copies its file
 * into external cache storage, and another inserts three fixed rows into photo_book_notification.
 * The other branches open a screen, log, show a dialog or toast, or start a service.
 */
package com.priravel.browser.debug;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.priravel.browser.MainActivity;
import com.priravel.browser.R;
import com.priravel.browser.service.PhotoBookNotificationService;
import com.priravel.browser.widget.ReviewDialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.milarix.jsbv.client.Media;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.helper.AppUtils;
import jp.co.milarix.jsbv.photobook.PhotoBookScheduler;
import jp.co.milarix.jsbv.provider.PhotoBookContentProvider;

/**
 * Extends ContextWrapper so that startActivity, getString, getContentResolver and new views and
 * dialogs can use this object directly as their Context.
 */
public class DebugMenuHandler extends ContextWrapper {

    public DebugMenuHandler(Context base) {
        super(base);
    }

    /**
     * Returns true for every item, including ids that have no case here.
     */
    public boolean handleMenuItem(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 1:
                startActivity(new Intent(this, DebugTableActivity.class));
                return true;

            case 2:
                backupDatabase(this);
                return true;

            // Builds a block of "label: value" lines from fixed text, two string resources and one
            // stored preference, then shows it as the only content of a dialog.
            case 3:
                String lin_str = "";
                lin_str += "URL_JSBVSERVER_APP: https://app.server.example\n";
                lin_str += "URL_JSBVSERVER_TASK: https://task.server.example\n";
                lin_str += "THUMB_URL_JS3: https://storage.server.example/thumb/js3\n";
                lin_str += "THUMB_URL_MANAGE: https://storage.server.example/thumb/manage\n";
                lin_str += "HELP_URL_HOME: https://help.server.example\n";
                lin_str += "" + "\n";
                lin_str += "ZOOM_LEVEL: 14\n";
                lin_str += "POSITIONING_TIMEOUT: 300000\n";
                lin_str += "POSITIONING_INTERBAL: 3600000\n";
                lin_str += "JUST_BEFORE_POSITIONING_TIMES: 180000\n";
                lin_str += "REMIND_NOTICE_INTERBAL: 10800000\n";
                lin_str += "LIVING_AREA_CALC_DAYS: 2592000000\n";
                lin_str += "LIVING_AREA_COUNT_NUM: 60\n";
                lin_str += "JSBV_CHECK_INTERBAL: 3600000\n";
                lin_str += "" + "\n";
                lin_str += "fabric_api_key: " + getString(R.string.fabric_api_key) + "\n";
                lin_str += "tracking_id: " + getString(R.string.tracking_id) + "\n";
                // The long is read with default -1, so -1 in the dialog means the key has never
                // been stored; the cast throws ClassCastException unless the base context is a
                // MainActivity.
                lin_str += "PREF_KEY_PHOTO_BOOK_NOTIFICATION_BY_NEXT_DATE: " + AppUtils.getDefaultPrefs(((MainActivity)getBaseContext()).getBaseContext()).getLong("pref.key.photo.book.notification.by.next.date", -1L) + "\n";

                final TextView textView = new TextView(this);
                textView.setText(lin_str);
                textView.setTextColor(Color.BLACK);

                new AlertDialog.Builder(this)
                        .setView(textView)
                        .create().show();
                return true;

            case 4:
                // Calling toString on a null reference throws NullPointerException, so this branch
                // never reaches its return.
                String str = null;
                str.toString();
                return true;

            case 5:
                // The base context must be MainActivity to obtain its support FragmentManager; the
                // dialog fragment is added there under the tag review_dialog.
                FragmentManager fragmentManager = ((MainActivity)getBaseContext()).getSupportFragmentManager();
                ReviewDialogFragment dialogFragment = new ReviewDialogFragment();
                dialogFragment.show(fragmentManager, "review_dialog");
                return true;

            case 6:
                // Sets both stored counters back to zero; apply writes asynchronously, so the
                // toast can appear before the values reach disk.
                AppUtils.getDefaultPrefs(((MainActivity)getBaseContext()).getBaseContext()).edit()
                        .putInt("pref.key_review_show_times", 0)
                        .putLong("pref.key.review_next_show_date_", 0L)
                        .apply();
                Toast.makeText(getBaseContext(), "リセットしました", Toast.LENGTH_LONG).show();
                return true;

            case 7:
                // Rows whose _id already exists are ignored, so repeating this item adds nothing
                // new, but it still shows the same toast.
                insertSamplePhotoBooks();
                Toast.makeText(getBaseContext(), "レコードを追加しました", Toast.LENGTH_LONG).show();
                return true;

            case 8:
                Intent photoBookNotificationIntent = new Intent(this, PhotoBookNotificationService.class);
                // ContextCompat calls startForegroundService on API 26 and later and startService
                // before that; on the newer path the started service must call startForeground
                // soon after it starts.
                ContextCompat.startForegroundService(getApplicationContext(), photoBookNotificationIntent);

                return true;

            case 9:
                // ログ出力
                Cursor cursor = null;

                try {
                    // Reads every row of the medias URI with no projection, selection or sort
                    // order, and converts each row to Media and back to ContentValues so that all
                    // of its fields appear in one log line under the tag DEBUG.
                    cursor = getContentResolver().query(PhotoBookContentProvider.mediasUri, null, null, null, null);

                    while (cursor != null && cursor.moveToNext()) {
                        Media media = Media.fromCursor(cursor);
                        ContentValues values = media.toContentValues();
                        Log.d("DEBUG", values.toString());
                    }
                } catch (Exception e) {
                    // Any failure, including one inside the loop, is printed and ends the logging
                    // early; the finally block still closes the cursor, and the toast below is
                    // shown either way.
                    e.printStackTrace();
                } finally {
                    if (cursor != null) { cursor.close(); }
                }
                Toast.makeText(getBaseContext(), "LOGCATに出力しました。", Toast.LENGTH_LONG).show();

                return true;

            case 10:
                // ログ出力
                Cursor cursor2 = null;

                try {
                    // Works like the previous item but reads the cluster-with-medias URI; its rows
                    // are also parsed with Media.fromCursor.
                    cursor2 = getContentResolver().query(PhotoBookContentProvider.clusterWithMediasUri, null, null, null, null);

                    while (cursor2 != null && cursor2.moveToNext()) {
                        Media media = Media.fromCursor(cursor2);
                        ContentValues values = media.toContentValues();
                        Log.d("DEBUG", values.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor2 != null) { cursor2.close(); }
                }
                Toast.makeText(getBaseContext(), "LOGCATに出力しました。", Toast.LENGTH_LONG).show();

                return true;

            case 11:
                // Runs the two scheduler detections in this order on this wrapper's context and
                // gives no visible feedback.
                PhotoBookScheduler.detectBabyBirthDate(this);
                PhotoBookScheduler.detectPetFlag(this);
                return true;
        }
        return true;
    }

    /**
     * Copies the JsbvSchemaHelper database file byte for byte into a bkdb folder under the
     * external cache directory and keeps its file name; a database file a.db ends up as bkdb/a.db
     * there.
     */
    private void backupDatabase(Context context) {
        final SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getReadableDatabase();
        // The database is opened only to get its file path; the file is then read directly, not
        // through SQLite.
        final String dbPath = db.getPath();
        final File dbFile = new File(dbPath);
        final File path = context.getExternalCacheDir();
        final String backupDir =  path + "/bkdb";
        final File backupDirFile = new File(backupDir, dbFile.getName());

        final File parentBackupDirFile = backupDirFile.getParentFile();
        // An earlier copy is deleted first; otherwise the bkdb folder is created if it is absent,
        // because FileOutputStream does not create parent directories.
        if (backupDirFile.exists()) {
            backupDirFile.delete();
        }else{
            if(!parentBackupDirFile.exists()){
                parentBackupDirFile.mkdirs();
            }
        }

        InputStream is = null;
        OutputStream os = null;
        try {
            try {
                is = new FileInputStream(dbFile);
                os = new FileOutputStream(backupDirFile);

                final byte[] buffer = new byte[128];
                int len;
                // read returns -1 at end of file, which ends the loop; with a non-empty buffer it
                // blocks rather than returning 0, so the copy is complete when the loop stops.
                while (0 < (len = is.read(buffer, 0, buffer.length))) {
                    os.write(buffer, 0, len);
                }
            } finally {
                // Both streams are closed whether or not the copy succeeds, input first.
                if (is != null) is.close();
                if (os != null) os.close();
            }
        } catch (IOException e) {
            // An IOException from opening, copying or closing is rethrown unchecked and reaches
            // the caller of handleMenuItem.
            throw new RuntimeException(e);
        }
    }

    /**
     * Inserts three fixed sample notification rows with _id 1, 2 and 3, where photo_book_type
     * equals the id and priority is 30, 10 and 20; only the second row has a non-empty
     * event_title.
     */
    private void insertSamplePhotoBooks() {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(getApplicationContext()).getReadableDatabase();
        ContentValues contentValues1 = new ContentValues();
        contentValues1.put("_id", 1);
        contentValues1.put("photo_book_type", 1);
        contentValues1.put("event_title", "");
        contentValues1.put("start_date", 20170102);
        contentValues1.put("end_date", 20171203);
        contentValues1.put("param_json_value", "");
        contentValues1.put("priority", 30);
        contentValues1.put("app_version_code", 1);
        contentValues1.put("delete_flag", 0);
        contentValues1.put("create_date", 20171203);
        // CONFLICT_IGNORE skips a row whose _id already exists instead of failing, so existing
        // rows keep their values.
        db.insertWithOnConflict("photo_book_notification", null, contentValues1, SQLiteDatabase.CONFLICT_IGNORE);

        final String jsonValue = "";
        final String title = "北海道旅行";
        ContentValues contentValues2 = new ContentValues();
        contentValues2.put("_id", 2);
        contentValues2.put("photo_book_type", 2);
        contentValues2.put("event_title", title);
        contentValues2.put("start_date", 20170103);
        contentValues2.put("end_date", 20171204);
        contentValues2.put("param_json_value", jsonValue);
        contentValues2.put("priority", 10);
        contentValues2.put("app_version_code", 1);
        contentValues2.put("delete_flag", 0);
        contentValues2.put("create_date", 20171204);
        db.insertWithOnConflict("photo_book_notification", null, contentValues2, SQLiteDatabase.CONFLICT_IGNORE);

        ContentValues contentValues3 = new ContentValues();
        contentValues3.put("_id", 3);
        contentValues3.put("photo_book_type", 3);
        contentValues3.put("event_title", "");
        contentValues3.put("start_date", 20170104);
        contentValues3.put("end_date", 20171205);
        contentValues3.put("param_json_value", "");
        contentValues3.put("priority", 20);
        contentValues3.put("app_version_code", 1);
        contentValues3.put("delete_flag", 0);
        contentValues3.put("create_date", 20171205);
        db.insertWithOnConflict("photo_book_notification", null, contentValues3, SQLiteDatabase.CONFLICT_IGNORE);
    }
}
