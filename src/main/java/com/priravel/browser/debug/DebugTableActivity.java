/*
 * Shows one database table per ViewPager page, where page index i shows entry i of TABLES, and can
 * dump the table on screen as SQL INSERT statements into a text file. Each TABLES entry pairs a
 * database kind (1 for JsbvSchemaHelper, 2 for GeoDatabaseHelper) with a table name. The pager
 * adapter passes both values to a TableFragment, and the dump reads the same entry for the current
 * page. The dump is written to the external cache directory as the table name plus .txt.
 */
package com.priravel.browser.debug;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;

import com.priravel.browser.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.geo.database.GeoDatabaseHelper;

/**
 * 全テーブル閲覧用アクティビティ
 *
 */
public class DebugTableActivity extends com.priravel.browser.BaseActivity {
    /**
     * Order matters: index i is pager page i, both for the fragment shown and for the table
     * dumped. Only gps_tag uses database kind 2.
     */
    private static final Pair[] TABLES = new Pair[]{
            new Pair(1   , "medias_js3"),
            new Pair(1   , "medias_manage"),
            new Pair(1, "media_tags_js3"),
            new Pair(1, "media_tags_manage"),
            new Pair(1    , "clusters_js3"),
            new Pair(1    , "clusters_manage"),
            new Pair(1   , "favorite_js3"),
            new Pair(1   , "favorite_manage"),
            new Pair(2  , "gps_tag"),
            new Pair(1  , "search_stats"),
            new Pair(1  , "photo_book_notification"),
            new Pair(1  , "photo_album"),
            new Pair(1  , "photo_album_file"),
            new Pair(1  , "photo_album_face"),
            new Pair(1  , "photo_album_tag"),
    };
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_activity_tables);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new TablePagerAdapter(getSupportFragmentManager()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.debug_tables, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Returns false after the dump, so the selection is reported as not consumed.
        if (id == R.id.action_dump) {
            dumpCurrentTable();
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    private void dumpCurrentTable() {
        // The current page index selects the TABLES entry, so the dump always matches the table on
        // screen.
        final int currentItem = viewPager.getCurrentItem();
        final int dbType = (Integer) TABLES[currentItem].first;
        final String tablename = (String) TABLES[currentItem].second;

        // The query and the string building run synchronously on the UI thread before the file is
        // written.
        String sqlTxt = dumpTable(this.getApplicationContext(), dbType, tablename);

        try {
            writeTextFile(this, tablename+".txt", sqlTxt);
        } catch (IOException e) {
            // Write failures are only printed; the user sees no message.
            e.printStackTrace();
        }
    }

    /**
     * Turns every row into one "INSERT INTO table VALUES(...);" line and reads each column with
     * getString. Non-null values are single-quoted with inner quotes doubled, and nulls become
     * NULL. A row (5, null, it's) gives INSERT INTO t VALUES('5',NULL,'it''s'); so numbers also
     * come out quoted.
     */
    private static String dumpTable(Context context, int dbType, String tablename) {
        SQLiteDatabase db = null;
        switch (dbType) {
            case 1:
                db = JsbvSchemaHelper.getInstance(context).getReadableDatabase();
                break;

            case 2:
                db = GeoDatabaseHelper.getInstance(context).getReadableDatabase();
                break;

            default:
                // Any database kind other than 1 or 2 throws before a query runs.
                throw new IllegalArgumentException("dbType=" + dbType);

        }

        // The projection is null, so the values follow the table's own column order.
        final Cursor cursor = db.query(tablename, null, null, null, null, null, null);
        try {
            final StringBuilder bs = new StringBuilder();
            final int columns = cursor.getColumnCount();
            final int count = cursor.getCount();

            for(int i=0; i < count; ++i){
                cursor.moveToPosition(i);

                bs.append("INSERT INTO ")
                        .append(tablename)
                        .append(" VALUES(")
                ;
                for (int j=0; j<columns; j++) {
                    if(j != 0){
                        bs.append(",");
                    }
                    final String val = cursor.getString(j);
                    if(val == null) {
                        bs.append("NULL");
                    } else {
                        bs.append("'")
                                .append(val.replace("'", "''"))
                                .append("'");
                    }
                }

                bs.append(");").append("\n");
            }

            return bs.toString();

        } finally {
            cursor.close();
        }
    }

    private static File writeTextFile(Context context, String fileName, String sqlTxt) throws IOException {
        final String dirPath = context.getExternalCacheDir() + File.separator + fileName;
        final File file = new File(dirPath);
        // createNewFile does nothing if the file exists; FileOutputStream then truncates it, so an
        // earlier dump of the same table is replaced.
        file.createNewFile();
        FileOutputStream outStream = new FileOutputStream(file);
        final OutputStreamWriter outSw;
        outSw = new OutputStreamWriter(outStream, "UTF8");
        final PrintWriter pw = new PrintWriter(outSw);
        // println adds one more line break after the last statement; closing the PrintWriter also
        // closes the writer and the file stream beneath it.
        pw.println(sqlTxt);
        pw.flush();
        pw.close();

        return file;
    }

    /**
     * getItem builds a new TableFragment with db_type and tablename arguments;
     * FragmentPagerAdapter calls it only when the fragment manager holds no fragment for that
     * position yet.
     */
    private static class TablePagerAdapter extends FragmentPagerAdapter {
        public TablePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle bundle = new Bundle();
            bundle.putInt("db_type", (Integer) TABLES[position].first);
            bundle.putString("tablename", (String) TABLES[position].second);

            TableFragment tableFragment = new TableFragment();
            tableFragment.setArguments(bundle);
            return tableFragment;
        }

        @Override
        public int getCount() {
            return TABLES.length;
        }
    }
}
