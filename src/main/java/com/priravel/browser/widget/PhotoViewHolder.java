/*
 * Holds the views of one grid cell, either a group header or a photo, and fills them in bindHeader
 * or bindPhoto. The constructor sizes photo cells to a sixth of the display width. A tap on a
 * thumbnail opens SlideShowActivity for that item. rotateThumbnail turns a bitmap by the item's
 * stored orientation, or, when none is stored, by the EXIF orientation read from its thumbnail
 * file.
 */
package com.priravel.browser.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priravel.browser.R;
import com.priravel.browser.SearchActivity;
import com.priravel.browser.data.BitmapItem;
import com.priravel.browser.data.ItemSource;
import com.priravel.browser.data.MediaItem;
import com.priravel.browser.playback.SlideShowActivity;

import java.io.IOException;

import jp.co.milarix.jsbv.helper.AppUtils;

public class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
        View.OnLongClickListener {
    private SearchActivity activity;
    public TextView headerView;
    public TextView countView;
    public ImageView thumbView;
    public View infoView;
    public ImageView playIcon;
    public ImageView localIcon;
    public ImageView favorIcon;
    public ImageView selectIcon;
    public ImageView selectMarkIcon;
    public MediaListItem listItem;
    public BitmapItem mediaItem;
    public int thumbSize;

    private int position;
    private int lastPosition = -1;
    private String lastTag = null;
    private int headerCount;

    private static Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    PhotoViewHolder(SearchActivity activity, View itemView) {
        super(itemView);
        this.activity = activity;

        // Views are looked up by id and are null in layouts that lack them; header layouts have no
        // photo_thumb, so the sizing and click setup below run only for photo cells.
        headerView = (TextView) itemView.findViewById(R.id.header);
        countView = (TextView) itemView.findViewById(R.id.count);
        thumbView = (ImageView) itemView.findViewById(R.id.photo_thumb);
        infoView = itemView.findViewById(R.id.photo_info);
        playIcon = (ImageView) itemView.findViewById(R.id.play);

        localIcon = (ImageView) itemView.findViewById(R.id.local);
        favorIcon = (ImageView) itemView.findViewById(R.id.favor);
        selectIcon = (ImageView) itemView.findViewById(R.id.select);
        selectMarkIcon = (ImageView) itemView.findViewById(R.id.select_mark);
        if(thumbView != null) {
            // A 1080-pixel-wide display gives a column of 180, a 175 by 175 thumbnail and a 175 by
            // 180 info view; thumbSize then holds the full 180.
            int columnWidth = this.activity.getWindowManager().getDefaultDisplay().getWidth() / 6;
            thumbSize = columnWidth - 5;
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(thumbSize, thumbSize);
            RelativeLayout.LayoutParams layoutInfo = new RelativeLayout.LayoutParams(thumbSize, thumbSize + 5);
            thumbView.setLayoutParams(layout);
            infoView.setLayoutParams(layoutInfo);
            thumbSize = columnWidth;

            thumbView.setOnClickListener(this);
            thumbView.setOnLongClickListener(this);
        }
    }

    /**
     * Shows the group title and the source's item count followed by the count string resource;
     * photos dropped as duplicates by the grid are still counted.
     */
    public void bindHeader(ItemSource item) {
        String title = item.getTitle();
        headerView.setText(title);
        countView.setText(item.getCount() + this.activity.getString(R.string.count));
    }

    /**
     * Returns the input unchanged when the item or bitmap is null, the item is not a MediaItem, or
     * no orientation is found. Otherwise it takes the degrees from getOrder, falling back to EXIF,
     * and builds a new filtered bitmap; a 400 by 300 image turned 90 degrees comes out 300 by 400.
     */
    public static Bitmap rotateThumbnail(
            Bitmap sourceBitmap, BitmapItem item, Context context) {
        if (item == null
                || sourceBitmap == null
                || !(item instanceof MediaItem)) {
            return sourceBitmap;
        }
        MediaItem mediaItem = (MediaItem) item;
        Integer orientation = mediaItem.getOrder();
        if (orientation == null) {
            orientation = readExifRotation(mediaItem, context);
            if (orientation == null) {
                return sourceBitmap;
            }
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(orientation);
        sourceBitmap = Bitmap.createBitmap(
                sourceBitmap, 0, 0,
                sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
        return sourceBitmap;
    }

    /**
     * Builds the thumbnail path with the V2 helper for downloaded items and the other helper
     * otherwise. An unreadable file gives null; undefined, normal, mirrored and transposed tags
     * all give 0.
     */
    private static Integer readExifRotation(MediaItem mediaItem, Context context) {
        String imagePath;
        if (mediaItem.isDownloaded()) {
            imagePath = AppUtils.buildThumbnailPathV2(context, mediaItem.getOriginalPath(),
                    mediaItem.getMedia().deviceId,
                    mediaItem.getMedia().serverId,
                    mediaItem.getMedia().fileName);
        } else {
            imagePath = AppUtils.buildThumbnailPath(context, mediaItem.getOriginalPath(),
                    mediaItem.getMedia().deviceId,
                    mediaItem.getMedia().serverId,
                    mediaItem.getMedia().fileName);
        }

        ExifInterface exif = null;
        try {
            exif = new ExifInterface(imagePath);
        } catch (IOException e) {
            return null;
        }
        int orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED);
        switch (orientation) {
            case ExifInterface.ORIENTATION_UNDEFINED:
            case ExifInterface.ORIENTATION_NORMAL:
                return 0;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;

        }
    }

    /**
     * Records the item and its position for onClick, tags the thumbnail with the item path, then
     * asks the activity for the bitmap. A null result shows a placeholder for kind 2 or kind 4;
     * for other kinds the null passes through rotateThumbnail unchanged.
     */
    public void bindPhoto(MediaListItem item, int position, int count) {
        listItem = item;
        mediaItem = item.media;
        this.position = position;
        headerCount = count;

        thumbView.setTag(mediaItem.getPath());

        Bitmap bitmap = activity.loadImage(mediaItem, position, thumbView);
        if (bitmap == null && mediaItem.getKind() == 2) {
            thumbView.setImageResource(R.drawable.photo_l_default);
        } else if (bitmap == null && mediaItem.getKind() == 4) {
            thumbView.setImageResource(R.drawable.default_thumb_video);
        } else {
            thumbView.setImageBitmap(
                    rotateThumbnail(bitmap, mediaItem, activity.getApplicationContext()));
        }

        // Only kind 4 items show the play icon.
        if (mediaItem.getKind() == 4) {
            playIcon.setVisibility(View.VISIBLE);
        } else {
            playIcon.setVisibility(View.GONE);
        }

        // The local icon shows when mediaType has any bit other than 2 set: 0 and 2 hide it, while
        // 1 and 3 show it.
        if ((mediaItem.getMediaType() | 2) != 2) {
            localIcon.setVisibility(View.VISIBLE);
        } else {
            localIcon.setVisibility(View.GONE);
        }

        // The selection icons exist only in some layouts; both follow the item's selected flag
        // together.
        if(selectIcon != null) {
            if (item.isSelected()) {
                selectIcon.setVisibility(View.VISIBLE);
                selectMarkIcon.setVisibility(View.VISIBLE);
            } else {
                selectIcon.setVisibility(View.GONE);
                selectMarkIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * listItem is null until bindPhoto runs. The slideshow receives the group path, the item path,
     * and the activity's root and current paths, with request code 2 for the activity's result
     * handling.
     */
    @Override
    public void onClick(View view) {
        if (listItem == null) {
            return;
        }
        Intent intent = new Intent(activity, SlideShowActivity.class);
        intent.putExtra("media-set-path", listItem.source.getPath());
        intent.putExtra("media-item-path", listItem.media.getPath());
        intent.putExtra("media-root-path", activity.getDefaultPath());
        intent.putExtra("media-subroot-path", activity.getCurrentPath());

        activity.startActivityForResult(intent, 2);
    }

    /**
     * Returning false leaves the long press unconsumed.
     */
    @Override
    public boolean onLongClick(View view) {
        return false;
    }
}
