/*
 * Keeps byte arrays on disk, one file per key named by the key in hex. Each entry's size is
 * tracked in an access-ordered map whose iteration starts at the least recently used key. The
 * constructor rebuilds that map from the files already present, lookup reads a file and marks it
 * as used, and insert writes a file and then evicts from the least recently used end until both
 * limits hold. readLong and writeLong are big-endian helpers for eight bytes in an array.
 */
package com.priravel.browser.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Byte arrays stored one file per 64-bit key in a folder. When more than maxEntries entries or
 * maxBytes bytes are stored, the least recently used entries are removed.
 */
public class DiskLruCache {
    private final File dir;
    private final int maxEntries;
    private final long maxBytes;
    // key -> file size, in access order
    private final LinkedHashMap<Long, Long> entries = new LinkedHashMap<Long, Long>(16, 0.75f, true);
    /**
     * Sum of the sizes held in entries, kept in step on every put and remove.
     */
    private long totalBytes;

    DiskLruCache(File dir, int maxEntries, long maxBytes) {
        this.dir = dir;
        this.maxEntries = maxEntries;
        this.maxBytes = maxBytes;
        // Entries above the limits are not trimmed here; the next insert does that.
        File[] files = dir.listFiles();
        if (files != null) {
            // oldest first, so the access order starts from the least recently written
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            for (File f : files) {
                try {
                    // BigInteger also reads names whose top bit is set, which Long.parseLong
                    // rejects: "ffffffffffffffff" becomes -1 again. Names such as "version" or a
                    // leftover ".tmp" fail to parse and are skipped.
                    long key = new BigInteger(f.getName(), 16).longValue();
                    entries.put(key, f.length());
                    totalBytes += f.length();
                } catch (NumberFormatException e) {
                    // not an entry
                }
            }
        }
    }

    /**
     * Big-endian: the byte at offset is the highest. writeLong stores 0x0102030405060708 as 01 02
     * … 08, and readLong turns those bytes back into the same value.
     */
    public static long readLong(byte[] buf, int offset) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v = (v << 8) | (buf[offset + i] & 0xff);
        }
        return v;
    }

    public static void writeLong(byte[] buf, int offset, long value) {
        for (int i = 7; i >= 0; i--) {
            buf[offset + i] = (byte) value;
            value >>>= 8;
        }
    }

    private File fileFor(long key) {
        return new File(dir, Long.toHexString(key));
    }

    /**
     * The stored bytes, or null when the key is not stored.
     */
    public synchronized byte[] lookup(long key) throws IOException {
        // In an access-ordered map, get also moves the key to the most recently used end.
        if (entries.get(key) == null) {
            return null;
        }
        File f = fileFor(key);
        // If the file was removed from outside, the entry and its bytes are dropped from the
        // total.
        if (!f.exists()) {
            totalBytes -= entries.remove(key);
            return null;
        }
        byte[] data = new byte[(int) f.length()];
        FileInputStream in = new FileInputStream(f);
        try {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) throw new IOException("short read " + f);
                read += n;
            }
        } finally {
            IoUtils.closeQuietly(in);
        }
        // Touching the file keeps the use order after the cache is reopened, since the constructor
        // sorts files by modification time.
        f.setLastModified(System.currentTimeMillis());
        return data;
    }

    public synchronized void insert(long key, byte[] data) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // Data goes to a temporary file first and is then renamed onto the key's name, so the
        // key's file is either the old one or complete. A failed rename leaves the map unchanged.
        File tmp = new File(dir, Long.toHexString(key) + ".tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            out.write(data);
        } finally {
            IoUtils.closeQuietly(out);
        }
        if (!tmp.renameTo(fileFor(key))) {
            tmp.delete();
            throw new IOException("cannot write entry " + key);
        }
        // Replacing a key subtracts its old size: 100 bytes replaced by 40 lowers the total by 60.
        Long old = entries.put(key, (long) data.length);
        if (old != null) {
            totalBytes -= old;
        }
        totalBytes += data.length;
        Iterator<Map.Entry<Long, Long>> it = entries.entrySet().iterator();
        while ((entries.size() > maxEntries || totalBytes > maxBytes) && it.hasNext()) {
            Map.Entry<Long, Long> eldest = it.next();
            // The new key sits at the most recently used end, so it is reached last and never
            // removed. A single entry larger than maxBytes is therefore kept on its own.
            if (eldest.getKey() == key) continue;
            fileFor(eldest.getKey()).delete();
            totalBytes -= eldest.getValue();
            it.remove();
        }
    }
}
