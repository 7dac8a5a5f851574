/*
 * Base for data items that can yield a bitmap. Subclasses must supply a full-size loader for a
 * target size. Thumbnails are off by default: createThumbnailLoader returns null and hasThumbnail
 * returns false.
 */
package com.priravel.browser.data;

import android.graphics.Bitmap;

import com.priravel.browser.util.ImageLoader;

public abstract class BitmapItem extends DataItem {
	public BitmapItem(Path path, long sequence) {
		super(path, sequence);
	}
	public Integer getOrder() {
		return 0;
	}
	public abstract ImageLoader.ExecutionCallback<Bitmap> createBitmapLoader(int targetSize);
	public ImageLoader.ExecutionCallback<Bitmap> createThumbnailLoader(int targetSize) {
		return null;
	}
    public boolean hasThumbnail() {
	    return false;
    }
}
