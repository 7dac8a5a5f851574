/*
 * Static BitmapFactory helpers that tie decoding to an ExecutionContext. Each decode registers a
 * DecodeCancelCallback, so cancelling the context calls requestCancelDecode on the options in use.
 * decodeFile opens the file read-only, hands its descriptor to decodeDescriptor and closes it in
 * finally, returning null on any exception. decodeDescriptor reads the bounds first, picks
 * inSampleSize from them, then decodes and scales down to preferredSize; decoded bitmaps pass
 * through toMutableArgb.
 */
package com.priravel.browser.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.priravel.browser.util.ImageUtils;
import com.priravel.browser.util.ImageLoader.CancelListener;
import com.priravel.browser.util.ImageLoader.ExecutionContext;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ImageDecoder {
	public static Bitmap decodeBytes(ExecutionContext context, byte[] data, int offset, int size, BitmapFactory.Options opts){
		if (opts==null){
			opts = new BitmapFactory.Options();
		}
		context.setCancelListener(new DecodeCancelCallback(opts));
		return toMutableArgb(BitmapFactory.decodeByteArray(data, offset, size, opts));
	}
	public static Bitmap decodeFile(ExecutionContext context, String filePath, BitmapFactory.Options opts, int preferredSize){
		RandomAccessFile f = null;
		try{
			f = new RandomAccessFile(filePath, "r");
			// Places the file at its start before BitmapFactory reads through the descriptor.
			f.seek(0);
			return decodeDescriptor(context, f.getFD(), opts, preferredSize);
		}catch (Exception ex){
            Log.i("Vistaro","requestDecode exception 1440");
			ThrowableExtension.printStackTrace(ex);
		} finally {
			if (f != null) {
				try { 
					f.close();
				} catch (IOException ex) {
					ThrowableExtension.printStackTrace(ex);
				}
			}
		}
		return null;		
	}
	public static Bitmap decodeDescriptor(ExecutionContext context, FileDescriptor descriptor, BitmapFactory.Options opts, int preferredSize){
		if (opts == null){
			opts = new BitmapFactory.Options();
		}
		context.setCancelListener(new DecodeCancelCallback(opts));
		
		// The first pass reads only width and height; BitmapFactory sets them to -1 when the
		// header cannot be decoded.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(descriptor, null, opts);
		if (context.isCancelled() || opts.outWidth == -1 || opts.outHeight == -1) return null;
		// Subsampling chosen from the bounds keeps the full decode near preferredSize and limits
		// memory.
		opts.inSampleSize = ImageUtils.calculateSampleSize(opts.outWidth, opts.outHeight, preferredSize);
		opts.inJustDecodeBounds = false;
		Bitmap image = BitmapFactory.decodeFileDescriptor(descriptor, null, opts);
		if (null == image) {
            Log.i("TAG","image == null" + descriptor.toString());
			return null;
		} else {
			return toMutableArgb(ImageUtils.scaleDownToSize(image, preferredSize, true));
		}
	}
	private static class DecodeCancelCallback implements CancelListener {
		BitmapFactory.Options opts=null;
		public DecodeCancelCallback(BitmapFactory.Options options){
			this.opts = options;
		}
		@Override
		public void onCancel() {
			opts.requestCancelDecode();	
		}
	}
	public static Bitmap toMutableArgb(Bitmap image){
		if (image==null) return image;
		// A bitmap with a known config is returned as is. One whose getConfig is null is copied to
		// ARGB_8888, not mutable since the copy passes false, and the original is recycled.
		if (image.getConfig()!=null) return image;
		Bitmap mutable = image.copy(Bitmap.Config.ARGB_8888,false);
		image.recycle();
		return mutable;
	}

}
