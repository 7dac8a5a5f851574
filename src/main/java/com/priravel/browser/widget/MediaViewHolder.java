/*
 * Holds one grid row's views and fills them either as a section header through bindHeader or as a
 * media cell through bind, which gets the thumbnail from the owning fragment, rotates it and sets
 * the play, local and selection marks. Thumbnail cells are sized to one sixth of the display
 * width. When the owner is an AlbumFragment, taps and long presses on the thumbnail go back to the
 * owner to change state or reload, or open the slideshow at the item's index among all media rows.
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
import com.priravel.browser.data.BitmapItem;
import com.priravel.browser.data.ClusterAlbumSet;
import com.priravel.browser.data.ItemSource;
import com.priravel.browser.data.MediaItem;
import com.priravel.browser.fragment.AlbumFragment;
import com.priravel.browser.fragment.HeadImageFragment;
import com.priravel.browser.playback.SlideShowActivity;

import java.io.IOException;

import jp.co.milarix.jsbv.client.Cluster;
import jp.co.milarix.jsbv.helper.AppUtils;

/**
 * Item ViewHolder, belongs to its adapter.
 */
public class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        , View.OnLongClickListener {
    private static Uri imageContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static Uri videoContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    private HeadImageFragment owner;
    private View itemRoot;
    public TextView headerText;
    public TextView countText;
    public ImageView thumbView;
    public View infoView;
    public ImageView playIcon;
    public ImageView localIcon;
    public ImageView favorIcon;
    public ImageView selectCheck;
    public ImageView selectMarkIcon;
    public BitmapItem mediaItem;
    public MediaListItem item;
    private int position;
    private int groupOffset;
    public int thumbSize;

    private int lastIndex = -1;

    private String cachedPath = null;

    /**
     * Looks up the child views of the item layout by their ids.
     */
    MediaViewHolder(HeadImageFragment owner, View itemView) {
        super(itemView);

        this.owner = owner;
        itemRoot = itemView;

        // Header and media layouts hold different sets of these ids, so some fields stay null; a
        // non-null thumbView marks a media cell.
        headerText = (TextView) itemView.findViewById(R.id.header);
        countText = (TextView) itemView.findViewById(R.id.count);
        thumbView = (ImageView) itemView.findViewById(R.id.photo_thumb);
        infoView = itemView.findViewById(R.id.photo_info);
        playIcon = (ImageView) itemView.findViewById(R.id.play);
        localIcon = (ImageView) itemView.findViewById(R.id.local);
        favorIcon = (ImageView) itemView.findViewById(R.id.favor);
        selectCheck = (ImageView) itemView.findViewById(R.id.select);
        selectMarkIcon = (ImageView) itemView.findViewById(R.id.select_mark);

        if (thumbView != null) {
            //adjust item width
            final int specPerCell = owner.getActivity().getWindowManager()
                    .getDefaultDisplay().getWidth() / 6;
            // Example: a 1080-pixel-wide display gives 180 per cell, a 175 by 175 thumbnail and a
            // 175 by 180 info view.
            thumbSize = specPerCell - 5;
            final FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(thumbSize,
                    thumbSize);
            final RelativeLayout.LayoutParams infoParam = new RelativeLayout.LayoutParams(thumbSize,
                    thumbSize + 5);
            thumbView.setLayoutParams(param);
            infoView.setLayoutParams(infoParam);

            // The field ends up as the full cell width, 180 in the example, not the reduced image
            // size.
            thumbSize = specPerCell;

            // Only AlbumFragment owners get click handling; for other owners, taps on the
            // thumbnail do nothing here.
            if (owner instanceof AlbumFragment) {
                thumbView.setOnClickListener(this);
                thumbView.setOnLongClickListener(this);
            }
        }
    }

    public void bindHeader(ItemSource source) {
        // Cluster type 4 entries titled "#000..." show no header text.
        final Object state = source.getState();
        if (state instanceof Cluster) {
            final Cluster cluster = (Cluster) state;
            if (cluster.clusterType == 4
                    && source.getTitle().startsWith("#000")) {
                headerText.setText(null);
            } else {
                headerText.setText(source.getTitle());
            }
        } else {
            headerText.setText(source.getTitle());
        }
        // A ClusterAlbumSet header shows getSortOrder before the count suffix, where other sources
        // show getCount.
        if (!(source instanceof ClusterAlbumSet)) {
            countText.setText(source.getCount() + this.owner.getString(R.string.count));
        } else {
            countText.setText(source.getSortOrder() + this.owner.getString(R.string.count));
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, final BitmapItem item, final Context context) {
        // Returns the input unchanged when either argument is null or the item is not a MediaItem.
        if (item == null || bitmap == null) {
            return bitmap;
        }
        Integer rotate = null;
        if (item instanceof MediaItem) {
            // A stored rotation from getOrder wins; EXIF is read only when it is null, and an
            // unreadable file leaves the bitmap unrotated.
            rotate = ((MediaItem) item).getOrder();
            if (rotate == null) {
                rotate = getExifRotation((MediaItem) item, context);
                if (rotate == null) {
                    return bitmap;
                }
            }
            Matrix m = new Matrix();
            m.setRotate(rotate);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        }
        return bitmap;
    }

    private static Integer getExifRotation(MediaItem item, final Context context) {
        String path = null;
        // Downloaded items read EXIF from the path built by buildThumbnailPathV2 and others from
        // buildThumbnailPath, both from the same four media fields.
        if (item.isDownloaded()) {
            path = AppUtils.buildThumbnailPathV2(context, item.getOriginalPath(), item.getMedia().deviceId,
                    item.getMedia().serverId, item.getMedia().fileName);
        } else {
            path = AppUtils.buildThumbnailPath(context, item.getOriginalPath(), item.getMedia().deviceId,
                    item.getMedia().serverId, item.getMedia().fileName);
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Flipped, transposed and undefined orientations all map to 0, so only the three
                // plain rotations turn the image.
                default:
                    return 0;
            }
        } catch (IOException e) {
            // Null tells rotateBitmap to skip rotation, unlike 0, which still goes through
            // createBitmap.
            return null;
        }
    }

    public void bind(MediaListItem item, int position, int offset) {
        // Passing -1 as the backup time makes every non-negative productionDate count as newer.
        this.bind(item, position, -1, offset);
    }

    public void bind(MediaListItem item, int position, long lastBackupTime, int offset) {
        this.item = item;
        this.mediaItem = item.media;
        this.position = position;
        // offset is the adapter's headerCount; together with position and the item's section
        // index, it gives the slideshow index in onClick.
        this.groupOffset = offset;

        thumbView.setTag(mediaItem.getPath());
        final Bitmap bmp = owner.loadHeadBitmap(mediaItem, position, thumbView);
        // Without a bitmap, kind 2 gets the photo placeholder and kind 4 the video placeholder;
        // any other kind sets a null bitmap, which clears the image.
        if (bmp == null && mediaItem.getKind() == 2) {
            thumbView.setImageResource(R.drawable.photo_l_default);
        } else if (bmp == null && mediaItem.getKind() == 4) {
            thumbView.setImageResource(R.drawable.default_thumb_video);
        } else {
            thumbView.setImageBitmap(rotateBitmap(bmp, mediaItem
                    , owner.getActivity().getApplicationContext()));
        }

        if (mediaItem.getKind() == 4) {
            playIcon.setVisibility(View.VISIBLE);
        } else {
            playIcon.setVisibility(View.GONE);
        }

        // True unless the type is 0 or 2: type 2 gives 2 | 2 = 2 and hides the icon, while type 1
        // gives 3 and shows it when productionDate is later than lastBackupTime.
        if ((mediaItem.getMediaType() | 2) != 2) {
            if (((MediaItem)mediaItem).getMedia().productionDate > lastBackupTime) {
                localIcon.setVisibility(View.VISIBLE);
            } else {
                localIcon.setVisibility(View.GONE);
            }
        } else {
            localIcon.setVisibility(View.GONE);
        }
        // The null check covers layouts without selection views; selected shows check and mark,
        // locked shows only the mark.
        if (this.selectCheck != null) {
            if (item.isSelected()) {
                selectCheck.setVisibility(View.VISIBLE);
                selectMarkIcon.setVisibility(View.VISIBLE);
            } else if (item.isLocked()) {
                selectCheck.setVisibility(View.GONE);
                selectMarkIcon.setVisibility(View.VISIBLE);
            } else {
                selectCheck.setVisibility(View.GONE);
                selectMarkIcon.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Locked rows, such as those selectAll could not select, ignore taps.
        if (this.item == null || item.isLocked()) {
            return;
        }
        // While the owner reports refreshing, a tap changes the item's state instead of opening
        // the slideshow.
        if (owner.isRefreshing()) {
            owner.onStateChanged(this.item);
        } else {
            final Intent intent = new Intent(owner.getActivity(), SlideShowActivity.class);
            // Example: with headerCount 1, the first media of section 1 sits at position 2 and
            // gets 2 - 1 - 1 = 0; after a first section of n media, the first media of section 2
            // sits at n + 3 and gets n, its index among all media rows with headers skipped.
            intent.putExtra("index-hint", position - item.offset - groupOffset);
            intent.putExtra("media-set-path", ClusterAlbumSet.timeAlbumPath);
            intent.putExtra("media-root-path", ClusterAlbumSet.timeAlbumPath);
            intent.putExtra("media-item-path", item.media.getPath());
            owner.getActivity().startActivityForResult(intent, 101);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (owner.isRefreshing() || this.item == null) {
            // Returning false leaves the long press unconsumed.
            return false;
        }
        owner.onReload();
        owner.onStateChanged(item);
        return true;
    }
}
