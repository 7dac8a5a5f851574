/*
 * Lists every row of one database table in a ListFragment, with one equal-width cell per table
 * column and two header rows for the table name and the column names. onAttach reads the database
 * kind and table name from the fragment arguments. onActivityCreated installs an adapter with no
 * cursor and starts a loader; its background query fills the list and rebuilds the column header
 * when it finishes. Tapping a row opens a dialog that pairs each column name with the text shown
 * in that row.
 */
package com.priravel.browser.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.priravel.browser.R;

import java.util.ArrayList;

import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.geo.database.GeoDatabaseHelper;

public class TableFragment extends ListFragment implements LoaderManager
        .LoaderCallbacks {

    /**
     * 1 selects JsbvSchemaHelper and 2 selects GeoDatabaseHelper; any other value makes the loader
     * throw.
     */
    private int dbType;
    private String tableName;

    /**
     * Names of columns whose values bindView shows as formatted timestamps instead of raw text.
     */
    private final ArrayList<String> dateColumns = new ArrayList<>();
    /**
     * Second list header; its children are replaced with the column names on each non-null load
     * result.
     */
    private LinearLayout header;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Arguments must be set before the fragment is attached; an absent db_type reads as 0,
        // which the loader rejects.
        dbType = getArguments().getInt("db_type");
        tableName = getArguments().getString("tablename");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ListView listView = getListView();
        // Any adapter is cleared before the headers are added, because before API 19 ListView
        // throws if addHeaderView is called after an adapter is set.
        if (listView.getAdapter() != null) {
            listView.setAdapter(null);
        }

        listView.addHeaderView(createTitleRow(this.tableName));
        header = createHeaderLayout();
        listView.addHeaderView(header);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The list's header wrapper gives header rows the id -1, so taps on the title row
                // or the column-name row are ignored.
                if(id == -1)
                    return;
                String info = tableName+"\n";
                // The item is the adapter's cursor moved to the tapped row; its columns are in the
                // same order as the row's child TextViews, so child i holds column i.
                final String[] columnNames = ((Cursor) parent.getItemAtPosition(position)).getColumnNames();
                for (int i = 0; i < columnNames.length; i++) {
                    TextView textView = (TextView)((ViewGroup)itemView).getChildAt(i);
                    // Text is taken from the views, so a date column appears formatted;
                    // single-line display only clips what is drawn, so the dialog still gets the
                    // full value.
                    info += columnNames[i]+" : "+textView.getText()+"\n";
                }

                showRowDetail(info);
            }
        });
    }

    private void showRowDetail(String info) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity(),
                android.R.style.Theme_DeviceDefault_Light_Dialog
        );

        builder.setMessage(info);
        // The OK listener is empty; pressing the button just closes the dialog.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(true);
        builder.create().show();
    }

    private LinearLayout createHeaderLayout() {
        final Context context = getActivity();
        final LinearLayout layout = new LinearLayout(context);
        // Stays empty until showCursorData adds one TextView per column; dividers are drawn only
        // between those children.
        layout.setDividerDrawable(getResources().getDrawable(R.drawable.divider_table));
        layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        return layout;
    }

    private View createTitleRow(String titleName) {
        final Context context = getActivity();
        final LinearLayout layout = new LinearLayout(context);
        layout.setWeightSum(1F);
        layout.setDividerDrawable(getResources().getDrawable(R.drawable.divider_table));
        layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        final TextView textView = new TextView(context);
        textView.setSingleLine(true);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1F;
        textView.setText(titleName);
        layout.addView(textView, params);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter starts with no cursor; setListShown(false) keeps the progress view visible
        // until the first load result arrives.
        TableRowAdapter cursorAdapter = new TableRowAdapter(getActivity());

        setListAdapter(cursorAdapter);
        setListShown(false);
        // Loader id 0 is the only loader here; initLoader reuses an existing loader with that id,
        // for example after a configuration change.
        getLoaderManager().initLoader(0, null, this);
    }

    private static class TableCursorLoader extends CursorLoader {
        private final int dbType;
        private final String tablename;
        public TableCursorLoader(Context context, int dbType, String tablename) {
            super(context);
            this.dbType = dbType;
            this.tablename = tablename;
        }

        @Override
        public Cursor loadInBackground() {
            final SQLiteDatabase db;
            switch (dbType) {
                case 1:
                    db = JsbvSchemaHelper.getInstance(getContext()).getReadableDatabase();
                    break;

                case 2:
                    db = GeoDatabaseHelper.getInstance(getContext()).getReadableDatabase();
                    break;

                default:
                    throw new IllegalStateException("mDbType=" + dbType);

            }
            // Selects all columns with the highest _id first. This runs on the loader's background
            // thread, and CursorLoader closes the cursor it delivered once a new one replaces it
            // or the loader is reset.
            Cursor cursor = db.query(this.tablename, null, null, null, null, null, "_id DESC");

            return cursor;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // args is not used; the loader takes the kind and table name read in onAttach.
        return new TableCursorLoader(getActivity(), dbType, tableName);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        showCursorData(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    public void showCursorData(Loader<Cursor> loader, Cursor data) {
        // For a null result the header keeps its old cells and the list becomes empty.
        if (data != null) {
            final String[] columnNames = data.getColumnNames();
            final int columnLen = columnNames.length;
            header.removeAllViews();
            // The weight sum equals the column count and each name has weight 1, so with 4 columns
            // each header cell gets a quarter of the width.
            header.setWeightSum(columnLen);
            for (int i = 0; i < columnLen; i++) {
                final TextView textView = new TextView(getActivity());
                textView.setPadding(2, 2, 2, 2);
                textView.setSingleLine(true);
                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.weight = 1F;
                textView.setText(columnNames[i]);
                header.addView(textView, params);
            }
        }

        CursorAdapter cursorAdapter = (CursorAdapter) getListAdapter();
        // swapCursor does not close the previous cursor; the loader closes it.
        cursorAdapter.swapCursor(data);

        setListShown(true);
    }

    /**
     * Inner rather than static, so bindView can read dateColumns.
     */
    private class TableRowAdapter extends CursorAdapter {

        public TableRowAdapter(Context context) {
            // Starts with no cursor; the true flag asks CursorAdapter to requery when the cursor
            // reports a change.
            super(context, null, true);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Adds one TextView per column of the current cursor; width 0 with weight 1 splits the
            // row evenly, in the same proportions as the header.
            final int columnLen = cursor.getColumnCount();
            final LinearLayout layout = new LinearLayout(mContext);
            layout.setWeightSum(columnLen);
            layout.setDividerDrawable(mContext.getResources().getDrawable(R.drawable.divider_table));
            layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            for (int i=0; i<columnLen; i++) {
                TextView txt1 = new TextView(mContext);
                txt1.setSingleLine(true);
                txt1.setPadding(2,2,2,2);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0 , ViewGroup.LayoutParams.WRAP_CONTENT);
                params.weight = 1F;
                layout.addView(txt1, params);
            }
            return layout;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final int columnLen = cursor.getColumnCount();
            ViewGroup layout = (ViewGroup) view;
            // Child i is filled from column i, which relies on newView having made one TextView
            // per column of the same query.
            for (int i=0; i<columnLen; i++) {
                String str = cursor.getString(i);
                String strColumnName = cursor.getColumnName(i);
                final TextView text = (TextView)layout.getChildAt(i);

                if (dateColumns.contains(strColumnName)) {
                    Time time = new Time();
                    // The value is read as milliseconds and formatted in the device's default time
                    // zone; a value of 1000 shows one second after the epoch in local time.
                    time.set(cursor.getLong(i));
                    text.setText(time.format("%Y-%m-%d %H:%M:%S"));
                } else {
                    text.setText(str);
                }
            }
        }
    }
}
