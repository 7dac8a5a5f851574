package com.bratalia.client.core;

import com.bratalia.client.core.lib.util.hex.HexEncoder;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Cache entries are empty files in cacheDir whose names carry all data:
 * key_status_thisUpdate_limit.ocsp. The shared lock guards lookups, writes and trimming.
 */
class OcspCache {

    private static final Object lock = new Object();
    private static File cacheDir;

    // Filter matching all cache files.
    private static final FilenameFilter ocspFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return (name.endsWith(".ocsp"));
        }
    };


    private static class CacheFileName {
        private final int status;
        private final long thisUpdate;
        private final long nextUpdate;

        /**
         * キャッシュファイルの名前
         * 形式: (Cache key)_(Status)_(This Update)_(Valid limit)
         *
         * @param name キャッシュファイルの名前
         */
        public CacheFileName(String name) {
            // Splits on '.' and '_'. The key itself holds one '_', so "ab12_1f_0_1000_2000.ocsp"
            // gives status 0, thisUpdate 1000 and nextUpdate 2000. A name with fewer fields
            // throws.
            String[] splitString = name.split("[\\._]");
            status = Integer.parseInt(splitString[2]);
            thisUpdate = Long.parseLong(splitString[3]);
            nextUpdate = Long.parseLong(splitString[4]);
        }

        public int getStatus() {
            return status;
        }

        public long getThisUpdate() {
            return thisUpdate;
        }

        public long getNextUpdate() {
            return nextUpdate;
        }
    }


    // Compare the cache files by nextUpdate specified in the file name.
    private static class ExpiryComparator implements Serializable, Comparator {

        @Override
        public int compare(Object file1, Object file2) {
            return compareByNextUpdate((File) file1, (File) file2);
        }

        public int compareByNextUpdate(File file1, File file2) {
            if ((file1 == null) || (file2 == null)) {
                return 0;
            }
            CacheFileName fileName1 = new CacheFileName(file1.getName());
            CacheFileName fileName2 = new CacheFileName(file2.getName());
            // signum keeps only the sign before the cast to int, so the later expiry sorts first.
            // For example, nextUpdate 2000 vs 3000 gives 1, which puts file2 ahead.
            return (int) Math.signum(fileName2.getNextUpdate() - fileName1.getNextUpdate());
        }
    }

    // Compare the cache files by their lastModified time.
    private static class LastModifiedComparator implements Serializable, Comparator {

        @Override
        public int compare(Object file1, Object file2) {
            return compareByLastModified((File) file1, (File) file2);
        }

        public int compareByLastModified(File file1, File file2) {
            if ((file1 == null) || (file2 == null)) {
                return 0;
            }
            // Most recently modified file sorts first.
            return (int) Math.signum(file2.lastModified() - file1.lastModified());
        }
    }

    /**
     * Specify directory for cache files.
     *
     * @param temp directory for cache files
     */
    static void setCacheDir(File temp) {
        cacheDir = temp;
    }

    /**
     * Returns whether cache feature is available or not.
     *
     * @return whether cache feature is available or not.
     */
    static boolean isAvailable() {
        // False when no directory has been set, or the set directory does not exist.
        return ((cacheDir != null) && (cacheDir.exists()));
    }


    /**
     * Generate the cache key.
     *
     * @param x X509 certificate
     * @return cache key
     */
    static String buildCacheKey(X509Certificate x) {
        // Key is the hex SHA-256 of the issuer name, then '_', then the serial in hex. It returns
        // null when SHA-256 or UTF-8 is unavailable, and createCacheFile skips a null key.
        try {

            MessageDigest hash = MessageDigest.getInstance("SHA-256");
            hash.update(x.getIssuerX500Principal().getName().getBytes("UTF-8"));
            String nameDigest = HexEncoder.encode(hash.digest());
            String serial = x.getSerialNumber().toString(16);
            Logger.log("CacheKey : " + nameDigest + "_" + serial);
            return nameDigest + "_" + serial;
        } catch (NoSuchAlgorithmException e) {
            Logger.log("Internal error : SHA-256 algorithm not found. " + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            Logger.log("Internal error : Failed  to UTF-8 encoded. " + e.getMessage());
        }
        return null;
    }

    /**
     * Return the cache status.
     *
     * @param cacheKey cache key for cache files
     * @return the cache status.
     */
    static int getCacheStatus(String cacheKey) {
        synchronized (lock) {
            CacheFileName cacheFileName;
            File cacheFile = findCacheFile(cacheKey);
            if (cacheFile != null) {
                Logger.log("Cache found. " + cacheFile.getName());
                cacheFileName = new CacheFileName(cacheFile.getName());

                // Check Cache expiry.
                long currentTimeInMillis = System.currentTimeMillis();
                // Valid only strictly between thisUpdate and the stored limit; equal times count
                // as expired.
                if ((currentTimeInMillis > cacheFileName.getThisUpdate()) && (currentTimeInMillis < cacheFileName.getNextUpdate())) {
                    // Update the access time to aid in trimming.
                    cacheFile.setLastModified(currentTimeInMillis);
                    Logger.log("Cache is valid. status : " + cacheFileName.getStatus());
                    return cacheFileName.getStatus();
                } else {
                    // If the cache is expired, delete the corresponding file.
                    Logger.log("Cache is expired. (delete) " + cacheFile.getName());
                    cacheFile.delete();
                    // Expired entries return the same value as a missing entry.
                    return 2;
                }
            } else {
                Logger.log("No cache found.");
                return 2;
            }
        }
    }

    /**
     * Create a cache file.
     *
     * @param cacheKey   Cache key generated from the certificate.
     * @param status     Cache status.
     * @param thisUpdate thisUpdate in OCSP response
     * @param nextUpdate nextUpdate in OCSP response
     */
    static void createCacheFile(String cacheKey, int status, Date thisUpdate, Date nextUpdate) {
        if (cacheKey == null) {
            Logger.log("Cachekey is null. No cache file created.");
            return;
        }

        // create caches file only if date is within validation period.
        long currentTimeInMillis = System.currentTimeMillis();
        // thisUpdate must not be null. A null nextUpdate passes this check and is rejected just
        // below.
        if (currentTimeInMillis < thisUpdate.getTime() || (nextUpdate != null && (currentTimeInMillis > nextUpdate.getTime()))) {
            Logger.log("Current time is out of range of validation period. No cache file created.");
            return;
        }

        // create cache only if nextUpdate is present.
        if (nextUpdate == null) {
            Logger.log("nextUpdate not set. No cache file created.");
            return;
        }

        // The maximum lifetime of cache is one week.
        long oneWeekLater = currentTimeInMillis + 7 * 24 * 60 * 60 * 1000;
        StringBuilder fileName = new StringBuilder();
        fileName.append(cacheKey);
        fileName.append("_");
        fileName.append(String.valueOf(status));
        fileName.append("_");
        fileName.append(String.valueOf(thisUpdate.getTime()));
        fileName.append("_");
        if (oneWeekLater < nextUpdate.getTime()) {
            fileName.append(String.valueOf(oneWeekLater));
        } else {
            fileName.append(String.valueOf(nextUpdate.getTime()));
        }
        fileName.append(".ocsp");

        Logger.log("Cache file name : " + fileName.toString());

        synchronized (lock) {
            // Old files for the key are removed first, so normally only one file per key exists.
            deleteCacheFiles(cacheKey);
            try {
                // A null cacheDir raises NullPointerException here, which is logged instead of
                // thrown.
                File outputFile = new File(cacheDir.getPath() + "/" + fileName);
                outputFile.createNewFile();
                Logger.log("Cache file created. " + fileName);
            } catch (IOException | NullPointerException e) {
                Logger.log("Failed to create cache file. " + e.getMessage());
            }
            trimCacheFiles();
            return;
        }
    }

    /**
     * Find the cache file corresponding for a certificate.
     *
     * @param cacheKey Cache key generated from the certificate.
     * @return If the cache file is found, the first one will be returned. If the multiple cache
     * files are found, delete all cache files except the latest one.
     * If not found, return null.
     */
    private static File findCacheFile(String cacheKey) {

        // listFiles returns null when cacheDir is not a readable directory.
        File[] cacheFiles = listCacheFiles(cacheKey);
        if (cacheFiles == null) {
            Logger.log("Failed to get cache file. Please initialize library again.");
            return null;
        }

        File currentFile = null;
        switch (cacheFiles.length) {
            case 0:
                // Cache file not found.
                return null;
            case 1:
                // Only one cache file found.
                return cacheFiles[0];
            default:
                // If multiple files are found for the given cache key, it could be corrupted. Delete and log.
                Logger.log("Deprecate cache files found.");

                // The cache file with the latest expiry will be kept.
                List<File> sortedFileList = Arrays.asList(cacheFiles);
                // After sorting, index 0 holds the latest expiry; all others are deleted.
                Collections.sort(sortedFileList, new ExpiryComparator());
                for (int fileIndex = 1; fileIndex < sortedFileList.size(); fileIndex++) {
                    Logger.log("Delete old cache. " + sortedFileList.get(fileIndex).getName());
                    sortedFileList.get(fileIndex).delete();
                }
                currentFile = sortedFileList.get(0);
                return currentFile;
        }
    }

    /**
     * Delete all cache files correspond to a certificate.
     *
     * @param cacheKey Cache key generated from the certificate.
     */
    private static void deleteCacheFiles(String cacheKey) {
        File[] cacheFiles = listCacheFiles(cacheKey);
        if (cacheFiles != null) {
            for (File file : cacheFiles) {
                Logger.log("Delete cache file. " + file.getName());
                file.delete();
            }
        }
    }

    // Trim cached files for maintenance: above 100 files, keep the 50 most recently used.
    private static void trimCacheFiles() {
        File[] ocspFiles = cacheDir.listFiles(ocspFilter);
        if (ocspFiles == null) {
            return;
        }

        if (ocspFiles.length > 100) {
            Logger.log("The number of cache files exceeded a threshold.");
            List<File> sortedFileList = Arrays.asList(ocspFiles);
            Collections.sort(sortedFileList, new LastModifiedComparator());
            // Runs only above 100 files. For example, 101 files sorted newest-first delete indexes
            // 50 to 100, keeping 50.
            for (int i = 50; i < sortedFileList.size(); i++) {
                Logger.log("Delete cache file. " + sortedFileList.get(i).getName());
                sortedFileList.get(i).delete();
            }
        }
    }

    // Get list of cache files.
    private static File[] listCacheFiles(final String cacheKey) {
        FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The separator keeps a key from matching a longer key it is a prefix of.
                return (name.startsWith(cacheKey + "_"));
            }
        };
        return (cacheDir.listFiles(filenameFilter));
    }

}
