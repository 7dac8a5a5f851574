/*
 * Holds the views of one row in the location and date grid and binds either a group header or an
 * entry to them. Entry rows size their thumbnail to a sixth of the display width. A tap either
 * hands the entry to the activity in selection mode or opens SlideShowActivity on it, and a long
 * tap starts selection mode. The static rotateBitmap turns an image by the entry's stored rotation
 * or, failing that, by the EXIF orientation of its thumbnail file.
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
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priravel.browser.R;
import com.priravel.browser.data.BitmapItem;
import com.priravel.browser.data.ItemSource;
import com.priravel.browser.data.MediaItem;
import com.priravel.browser.fragment.LocationDateViewActivity;
import com.priravel.browser.playback.SlideShowActivity;

import jp.co.milarix.jsbv.helper.AppUtils;

import java.io.IOException;

public class PhotoViewHolder2 extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener {
	public TextView headerView;
	public TextView countView;
	public ImageView thumbView;
	public View infoView;
	public ImageView playIcon;
	public ImageView localIcon;
	public ImageView favorIcon;
    public ImageView selectIcon;
    public ImageView selectMarkIcon;
    public BitmapItem media;
    public MediaListItem item;
    private int position;
	private int groupPosition;
	
	private int photoId = -1;
	private String photoPath = null;
    private LocationDateViewActivity activity;
    private static Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    public int thumbSize;

    PhotoViewHolder2(LocationDateViewActivity ac, View v) {
        super(v);
        activity = ac;
        headerView = (TextView) v.findViewById(R.id.header);
        countView = (TextView) v.findViewById(R.id.count);
        thumbView = (ImageView) v.findViewById(R.id.photo_thumb);
        infoView =  v.findViewById(R.id.photo_info);
        playIcon = (ImageView) v.findViewById(R.id.play);
        localIcon = (ImageView) v.findViewById(R.id.local);
        favorIcon = (ImageView) v.findViewById(R.id.favor);
        selectIcon = (ImageView) v.findViewById(R.id.select);
        selectMarkIcon = (ImageView) v.findViewById(R.id.select_mark);
        // Sizing and listeners are applied only when the layout has a photo_thumb view. Layouts
        // without one skip them, so their item stays null.
        if (thumbView != null) {
        	Display di = activity.getWindowManager().getDefaultDisplay();
        	int dw = di.getWidth();
        	// On a display 1080 pixels wide, thumbSize is 180, the thumbnail is 175 by 175 and the
        	// info view is 175 by 180.
        	thumbSize = dw / 6;
        	FrameLayout.LayoutParams thumbLp = new FrameLayout.LayoutParams(thumbSize - 5, thumbSize - 5);
        	RelativeLayout.LayoutParams infoLp = new RelativeLayout.LayoutParams(thumbSize - 5, thumbSize);
        	thumbView.setLayoutParams(thumbLp);
        	infoView.setLayoutParams(infoLp);
        	thumbSize = dw / 6;
        	thumbView.setOnClickListener(this);
        	thumbView.setOnLongClickListener(this);
        }
    }

    public void bindHeader(ItemSource is) {
        headerView.setText(is.getTitle());
        // The count is followed directly by the count string resource, with no space in between.
        countView.setText(is.getCount() + activity.getString(R.string.count));
    }
    
    public static Bitmap rotateBitmap(Bitmap bitmap, BitmapItem item, Context context) {
    	Integer rotation = null;
    	// Null bitmaps, null items and entries that are not a MediaItem are returned as given.
    	if ((item != null) && (bitmap != null) && (item instanceof MediaItem)) {
        	MediaItem mi = (MediaItem)item;
    		// The entry's own rotation wins, and EXIF is read only when it has none. An unreadable
    		// file leaves the image unrotated.
    		rotation = mi.getOrder();
    		if (rotation == null) {
				rotation = getExifRotation(mi, context);
				if (rotation == null) return bitmap;
    		}
	    	Matrix matrix = new Matrix();
			matrix.setRotate(rotation);
	    	bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }
    
    private static Integer getExifRotation(MediaItem mi, Context context) {
		String path;
		// Downloaded entries take their thumbnail path from buildThumbnailPathV2, and others from
		// buildThumbnailPath.
		if (mi.isDownloaded()) {
			path = AppUtils.buildThumbnailPathV2(context, 
					mi.getOriginalPath(), mi.getMedia().deviceId, mi.getMedia().serverId, mi.getMedia().fileName);
		} else {
			path = AppUtils.buildThumbnailPath(context, 
					mi.getOriginalPath(), mi.getMedia().deviceId, mi.getMedia().serverId, mi.getMedia().fileName);
		}
    	
		try {
	        ExifInterface exif = new ExifInterface(path);
	        int orientation =
	            exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            // Only the three plain rotations map to angles; normal, undefined and every flipped or
            // transposed orientation give 0.
            switch(orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_UNDEFINED:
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
		} catch (IOException e) {
			// Returning null rather than 0 tells rotateBitmap that the orientation could not be
			// read.
			return null;
		}
    }

    public void bindItem(MediaListItem item, int position, int groupPosition) {
        this.item = item;
    	this.media = item.media;
    	this.position = position;
    	this.groupPosition = groupPosition;
    	this.thumbView.setTag(media.getPath());
    	Bitmap bitmap = activity.loadThumbnail(media, position, thumbView);
        
		// Without a bitmap, kind 2 gets the photo placeholder and kind 4 the video one. Any other
		// kind reaches the else branch, where rotateBitmap returns null and the view is cleared.
		if ((bitmap == null) && (media.getKind() == 2)) {
        	thumbView.setImageResource(R.drawable.photo_l_default);
        } else if ((bitmap == null) && (media.getKind() == 4)) {
        	thumbView.setImageResource(R.drawable.default_thumb_video);
        } else {
        	bitmap = rotateBitmap(bitmap, media, activity.getApplicationContext());
            thumbView.setImageBitmap(bitmap);
        }
        
        if (media.getKind() == 4) {
        	playIcon.setVisibility(View.VISIBLE);
        } else {
        	playIcon.setVisibility(View.GONE);
        }

        // OR-ing with 2 ignores that bit: types 0 and 2 hide the local icon, while type 1 gives 3
        // and shows it.
        if((media.getMediaType() | 2) != 2) {
        	localIcon.setVisibility(View.VISIBLE);
        } else {
        	localIcon.setVisibility(View.GONE);
        }
        
    	// Layouts without a select view skip the selection marks.
    	if (selectIcon != null) {
    		if (item.isSelected()) {
	            selectIcon.setVisibility(View.VISIBLE);
	            selectMarkIcon.setVisibility(View.VISIBLE);
    		} else {
	            selectIcon.setVisibility(View.GONE);
	            selectMarkIcon.setVisibility(View.GONE);
    		}
        }
    }

    @Override
	public void onClick(View view) {
		// Holders bound only as headers have no item, so taps on them do nothing.
		if (item == null) return;
		if (activity.isSelectionMode()) {
			activity.refreshItem(item);
		} else {
			Intent intent = new Intent(activity, SlideShowActivity.class);
			intent.putExtra("media-set-path", item.source.getPath());
			intent.putExtra("media-item-path", item.media.getPath());
			intent.putExtra("media-root-path", activity.getRootPath());
			intent.putExtra("media-subroot-path", activity.getMediaSetPath());
			// Request code 2 identifies the slideshow's result to the activity.
			activity.startActivityForResult(intent, 2);
		}
    }

	@Override
    public boolean onLongClick(View view) {
		// Returning true consumes the long tap, so no click follows it. In selection mode, or when
		// there is no item, the long tap is left unhandled.
		if (!activity.isSelectionMode() && (item != null)) {
			activity.startSelection();
			activity.refreshItem(item);
			return true;
		} else {
			return false;
		}
    }
}
