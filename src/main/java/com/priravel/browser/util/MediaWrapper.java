package com.priravel.browser.util;

import android.os.Looper;

import java.nio.charset.StandardCharsets;

/**
 * Small helpers of the data layer.
 */
public class MediaWrapper {
    private static final long FNV_OFFSET = 0xcbf29ce484222325L;
    private static final long FNV_PRIME = 0x100000001b3L;

    /**
     * Work on storage and databases must not run on the main thread.
     */
    public static void checkThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("must not be called on the main thread");
        }
    }

    /**
     * 0,0 means no location was recorded.
     */
    public static boolean isValidLocation(double latitude, double longitude) {
        return (latitude != 0 || longitude != 0)
                && latitude >= -90 && latitude <= 90
                && longitude >= -180 && longitude <= 180;
    }

    public static <T> T wrap(T item) {
        return item;
    }

    public static byte[] toBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * 64-bit FNV-1a hash of the bytes.
     */
    public static long hash(byte[] data) {
        long h = FNV_OFFSET;
        for (byte b : data) {
            h ^= (b & 0xff);
            h *= FNV_PRIME;
        }
        return h;
    }

    /**
     * The largest power of two not above n, for n from 1 to 8: 3 gives 2, 5 gives 4. Like the
     * multiples of 8 above 8, it rounds down, so the decoded image stays at least the size asked.
     */
    public static int roundSampleSize(int n) {
        int size = 1;
        while (size * 2 <= n) {
            size <<= 1;
        }
        return size;
    }
}
