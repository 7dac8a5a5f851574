/*
 * Binds photo albums to list rows showing a front thumbnail, a title, a formatted date period and
 * a delete button. For each bound row it looks up the front file in the local SQLite database,
 * builds its file info and hands that to an image loader whose callback updates the row later on
 * the UI thread. Deletes are reported through a listener, which has to be set with
 * setDeleteListener before any delete button is tapped.
 */
package com.priravel.browser.widget;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priravel.browser.R;
import com.priravel.browser.data.PhotoImageLoader;
import com.priravel.browser.photobook.PhotoListModel;
import com.priravel.browser.util.PhotoBookSelectionHelper;

import java.util.List;

import jp.co.milarix.jsbv.client.dto.PhotoAlbumDto;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.photobook.PhotoBookPeriod;
import org.threeten.bp.format.DateTimeFormatter;

public class PhotoBookListAdapter extends ArrayAdapter<PhotoAlbumDto> {
    private final LayoutInflater inflater;

    /**
     * One loader is shared by every row this adapter binds.
     */
    private PhotoImageLoader imageLoader;

    /**
     * Stays null until setDeleteListener is called.
     */
    private DeleteListener clickListener;

    public PhotoBookListAdapter(@NonNull Context context, @NonNull List<PhotoAlbumDto> objects) {
        super(context, R.layout.item_photo_book_list, objects);
        inflater = LayoutInflater.from(context);
        imageLoader = new PhotoImageLoader();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Reuses the recycled row when there is one, so every view below has to be fully reset for
        // the current album.
        if (convertView == null) convertView = inflater.inflate(R.layout.item_photo_book_list, parent, false);

        PhotoAlbumDto photoAlbum = getItem(position);
        if (photoAlbum != null) {
            // Each row is sized from the real display size: full width and a quarter of the
            // height, so a 1080x1920 screen gives 1080x480 rows.
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point point = new Point();
            display.getRealSize(point);
            View photoBookContainer = convertView.findViewById(R.id.photo_book_container);
            photoBookContainer.setLayoutParams(new AbsListView.LayoutParams(point.x, point.y / 4));

            ImageView frontImageView = (ImageView) convertView.findViewById(R.id.img_front);
            TextView titleTextView = (TextView) convertView.findViewById(R.id.photo_book_title);
            TextView periodTextView = (TextView) convertView.findViewById(R.id.photo_book_period);
            ImageView deleteButton = (ImageView) convertView.findViewById(R.id.btn_delete);

            // Runs a synchronous database query on the calling thread for every bound row and
            // yields null when no matching row exists.
            PhotoListModel.Photo.PhotoFiles files = loadPhotoInfo(photoAlbum.dataType, photoAlbum.frontFileId);
            // Resets the image first, so a recycled row does not keep the previous album's
            // thumbnail while the new one loads.
            frontImageView.setImageResource(R.drawable.img_not_exist_image);
            // post moves the update onto the view's UI thread; a null thumbnail keeps the
            // placeholder.
            // The row is tagged with its album so a load started for an earlier album is ignored.
            frontImageView.setTag(R.id.img_front, photoAlbum);
            imageLoader.loadThumbnail(files, thumbnail -> frontImageView.post(() -> {
                if (thumbnail != null && frontImageView.getTag(R.id.img_front) == photoAlbum) {
                    frontImageView.setImageBitmap(thumbnail);
                }
            }));
            titleTextView.setText(photoAlbum.titleName);

            // M and d are not zero-padded, so single-digit months and days print as one digit.
            DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy.M.d");
            PhotoBookPeriod photoPeriod = new PhotoBookPeriod(photoAlbum.startDatetime, photoAlbum.endDatetime);
            // The localized format string receives the start date first and the end date second.
            periodTextView.setText(String.format(parent.getContext().getString(R.string.format_from_a_to_b),
                    photoPeriod.getStartDate().format(dateFormatter), photoPeriod.getEndDate().format(dateFormatter)));

            // Replaced on every bind, so a recycled row reports the id of the album it currently
            // shows.
            deleteButton.setOnClickListener((v) -> {
                long albumId = photoAlbum.id;
                clickListener.onDelete(albumId);
            });
        }

        return convertView;
    }

    public PhotoAlbumDto findAlbumById(long albumId) {
        // Scans the items in order and returns the first whose id matches, or null when none match
        // or the list is empty.
        for (int i = 0; i < getCount(); i++) {
            PhotoAlbumDto album = getItem(i);
            if (album != null && album.id == albumId) {
                return album;
            }
        }
        return null;
    }


    public void setDeleteListener(DeleteListener listener) {
        this.clickListener = listener;
    }

    /**
     * ローカルファイルの情報を取得します。
     *
     * @param dataType              メディア種別
     * @param frontPhotoId          ファイルのID
     * @return ローカルファイル情報
     */
    private PhotoListModel.Photo.PhotoFiles loadPhotoInfo(int dataType, long frontPhotoId) {
        // Stays null when the query finds no row.
        PhotoListModel.Photo.PhotoFiles files = null;
        Cursor cursor = queryPhotoRows(dataType, frontPhotoId);
        try {
            // Only the first row is read, and the column indexes follow the column order built in
            // queryPhotoRows.
            if (cursor.moveToFirst()) {
                long serverId = cursor.getLong(0);
                String localPath = cursor.getString(1);
                String deviceId = cursor.getString(2);
                // Index 3 or 4 holds a literal SQL NULL for the table that lacks that column, so
                // isNull maps it to a Java null here.
                Long exServiceId = cursor.isNull(3) ? null : cursor.getLong(3);
                Long chargeAccountId = cursor.isNull(4) ? null : cursor.getLong(4);
                files = PhotoBookSelectionHelper.getPhotoFiles(getContext(),
                        dataType, serverId, exServiceId, chargeAccountId, localPath, deviceId);
            }
            return files;
        } finally {
            // Closed even when getPhotoFiles throws.
            cursor.close();
        }
    }


    /**
     * DBからファイルの行を取得します。
     *
     * @param dataType     メディア種別
     * @param frontPhotoId ファイルのID
     * @return カーソル
     */
    private Cursor queryPhotoRows(int dataType, long frontPhotoId) {
        // The cursor returned here is closed by loadPhotoInfo, not by this method.
        SQLiteDatabase ds = JsbvSchemaHelper.getInstance(getContext()).getReadableDatabase();

        String table;
        String columns[];
        // A dataType of 1 selects medias_manage, and any other value falls through to medias_js3.
        if (dataType == 1) {
            table = "medias_manage";
            // The "null" entry selects a NULL literal, so both tables yield five columns in the
            // same positions.
            columns = new String[]{"server_id", "local_path", "device_id",
                    "ex_service_id", "null"};
        } else {
            table = "medias_js3";
            columns = new String[]{"server_id", "local_path", "device_id",
                    "null", "charge_account_id"};

        }

        // The photo id is matched against server_id as a bound string argument.
        return ds.query(table,
                columns,
                "server_id=?",
                new String[]{String.valueOf(frontPhotoId)}, null, null, null);
    }


    /**
     * Receives the id of the album whose delete button was tapped.
     */
    public interface DeleteListener {
        void onDelete(long albumId);
    }
}
