/*
 * Bitmap helpers for JPEG encoding, scaling and square cropping. The sizing methods compute one
 * scale factor from the requested side, then draw the source onto a new canvas, either directly
 * through scaleBitmap or as a centered crop; they return the source itself when no change is
 * needed. Where a method takes forceSquare, a true value recycles the source after a new bitmap is
 * drawn, so the caller must stop using it.
 */
package com.priravel.browser.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;

public class ImageUtils {

    public static byte[] toJpegBytes(Bitmap bitmap) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90 of 100; the whole JPEG is held in memory.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);

        return out.toByteArray();
    }

    public static Bitmap scaleDownToSize(Bitmap src, int idealSide, boolean forceSquare) {
        int origW = src.getWidth();
        int origH = src.getHeight();

        // Taking the larger ratio brings the shorter side to idealSide. For example, 1000x800 with
        // idealSide 300 gives 0.375 and a 375x300 result, while idealSide 500 gives 0.625, which
        // is over 0.5, so src comes back unchanged.
        final float minScale = Math.max(
                (float) idealSide / origW,
                (float) idealSide / origH);

        // みなす、もっと縮小させる必要なし
        if (minScale > 0.5f) return src;

        return scaleBitmap(src, minScale, forceSquare);
    }


    /**
     * Calculate an inSampleSize for decoding a bitmap of the given raw size
     * so that it fits the requested side.
     *
     * @param rawW  Raw width of the image
     * @param rawH  Raw height of the image
     * @param idealSide The requested side length
     * @return The value to be used for inSampleSize
     */
    public static int calculateSampleSize(int rawW, int rawH, int idealSide) {
        // For example, 4000x3000 with idealSide 400 gives ratios 10 and 7.5, so maxRatio is 10;
        // that is over 8 and rounds down to a multiple of 8, giving 8. Ratios of 1 or less give 1.
        final int maxRatio = (int) Math.ceil(
                Math.max((float) rawW / idealSide, (float) rawH / idealSide));

        int n = 1;
        if (maxRatio > 1) {
            if (maxRatio <= 8) {
                n = MediaWrapper.roundSampleSize(maxRatio);
            } else {
                n = 8 * (maxRatio / 8);
            }
        }

        return n;
    }

    private static Bitmap.Config getSafeConfig(Bitmap bitmap) {
        Bitmap.Config config = bitmap.getConfig();
        // getConfig can return null for some bitmaps and createBitmap needs a config, so ARGB_8888
        // is the fallback.
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        return config;
    }

    /**
     * Returns true for image MIME types other than GIF and BMP.
     */
    public static boolean isConvertibleImage(String mimeType) {
        if (mimeType == null) return false;

        mimeType = mimeType.toLowerCase();
        if (!mimeType.startsWith("image/")) return false;

        if (mimeType.equals("image/gif")) return false;

        // Checks only the suffix, so any image type ending in bmp is rejected.
        if (mimeType.endsWith("bmp"))     return false;

        return true;
    }

    public static Bitmap scaleBitmap(Bitmap src, float ratio, boolean forceSquare) {
        final int dstWidth  = Math.round(src.getWidth() * ratio);
        final int dstHeight = Math.round(src.getHeight() * ratio);

        final int srcWidth  = src.getWidth();
        final int srcHeight = src.getHeight();

        // When rounding leaves the size unchanged, src is returned and not recycled, even with
        // forceSquare.
        if ( (dstWidth == srcWidth) && (dstHeight == srcHeight) )
            return src;

        final Bitmap dst = Bitmap.createBitmap(dstWidth, dstHeight,
                getSafeConfig(src));

        final Canvas c = new Canvas(dst);
        c.scale(ratio, ratio);
        c.drawBitmap(src, 0f, 0f, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));

        if ( forceSquare ) {
            src.recycle();
        }

        return dst;
    }

    public static Bitmap cropToSquare(Bitmap src, int maxSize, boolean forceSquare) {

        final int srcW = src.getWidth();
        final int srcH = src.getHeight();

        final int m = Math.min(srcW, srcH);

        if ( srcW == srcH && m <= maxSize ) {
            return src;
        }

        // For example, 800x600 with maxSize 300 gives size 300 and expandRatio max(0.375, 0.5) =
        // 0.5. The image is drawn as 400x300 shifted left by 50, so 50 pixels are cut from each
        // side.
        final int size = Math.min(maxSize, m);

        float expandRatio = Math.max(
                (float) size / src.getWidth(),
                (float) size / src.getHeight());

        final Bitmap dst = Bitmap.createBitmap(size, size, getSafeConfig(src));

        final int dstW  = Math.round(src.getWidth() * expandRatio);
        final int dstH = Math.round(src.getHeight() * expandRatio);

        final Canvas c = new Canvas(dst);
        c.translate((size - dstW) / 2.0f, (size - dstH) / 2.0f);
        c.scale(expandRatio, expandRatio);
        c.drawBitmap(src, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        if ( forceSquare ) {
            src.recycle();
        }
        return dst;
    }

    public static Bitmap fitWithin(Bitmap src, int maxSize, boolean forceSquare) {

        final int srcW = src.getWidth();
        final int srcH = src.getHeight();

        // The smaller ratio fits the longer side: 1200x600 with maxSize 400 gives 0.333 and a
        // 400x200 bitmap, while images already within maxSize are returned as they are.
        float ratio = Math.min(
                (float)maxSize / srcW,
                (float)maxSize / srcH);

        if ( ratio < 1.0f ) {
            return scaleBitmap(src, ratio, forceSquare);
        }
        return src;
    }

}
