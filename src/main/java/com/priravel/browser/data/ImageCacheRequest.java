/*
 * prepare, supplied by the subclass, must set url and may set timestamp. For a cacheable type, an
 * entry not older than timestamp is decoded straight from the stored bytes; otherwise the
 * subclass's getBitmap(context, type) produces the image. Fresh images are cropped to a square for
 * type 2 and fitted within size for other types, and only type 2 results are written back as JPEG.
 * Each stage checks isCancelled and yields null once cancelled.
 */
package com.priravel.browser.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.priravel.browser.app.AppComponents;
import com.priravel.browser.util.ImageUtils;
import com.priravel.browser.util.ImageLoader.ExecutionCallback;
import com.priravel.browser.util.ImageLoader.ExecutionContext;

/**
 * Loads a bitmap for a url, first from the disk cache and otherwise from the subclass; execute
 * hands it to the task pool.
 */
public abstract class ImageCacheRequest implements ExecutionCallback<Bitmap> {
	protected String url;
	protected AppComponents cacheHolder;
	/**
	 * Passed to ImageCache.get; entries written before this time count as expired.
	 */
	protected long timestamp;
	private int requestType;
	/**
	 * Size handed to cropToSquare or fitWithin.
	 */
	private int size;
	@Override
	public Bitmap execute(ExecutionContext context){
		return getBitmap(context);
	}
	public ImageCacheRequest(AppComponents components, int type, int targetSize){
		cacheHolder = components;
		requestType = type;
		size = targetSize;
	}
	public abstract void prepare(ExecutionContext context, int type);
	public abstract Bitmap getBitmap(ExecutionContext context, int type);
	public Bitmap getBitmap(ExecutionContext context){
			prepare(context, requestType);
			if (url == null) return null;
			ImageCache imgcache = cacheHolder.getServiceList();
			ImageCache.CachedData cache = null;
			// types 1, 4, 5 and 7 never use the disk cache
			if (requestType != 1 && 4 != requestType && 5 != requestType && 7 != requestType){
				cache = imgcache.get(url, requestType, timestamp);
			}
			
			if (context.isCancelled()) return null;
			if (cache!=null){
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
				Bitmap bitmap = null;
				// Decoding starts at cache.offset, so the stored key and timestamp header are
				// skipped.
				bitmap = ImageDecoder.decodeBytes(context, cache.bytes, cache.offset,cache.bytes.length-cache.offset, opts);
				if (bitmap==null && !context.isCancelled()){
					Log.w("ImageCacheRequest","decode cached failed "+this.url);
				}
				return bitmap;
			} else {
				Bitmap original = getBitmap(context, requestType);
				if (!context.isCancelled() && original!=null){
					Bitmap bitmap;
					if (requestType == 2){
						bitmap = ImageUtils.cropToSquare(original, size, true);
					} else {
						bitmap = ImageUtils.fitWithin(original, size, true);
					}
					if (!context.isCancelled()){
						if (bitmap!=null && requestType == 2){
							byte[] byteArray = ImageUtils.toJpegBytes(bitmap);
							// If cancelled during encoding, the bitmap is discarded and nothing is
							// cached.
							if (context.isCancelled()){
								bitmap = null;
							}else {
								imgcache.put(this.url, requestType, byteArray);
							}
						}
						return bitmap;
					}
				}
				return context.isCancelled() ? null : null;
			}
	}

}
