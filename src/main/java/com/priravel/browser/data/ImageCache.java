/*
 * Keeps encoded images in a disk LRU cache keyed by a hash of path and type. put stores the key
 * bytes, an 8-byte current time and the data. get looks up the hash and accepts the entry only if
 * it begins with the same key bytes, which guards against a hash collision, and is not older than
 * the caller's timestamp. It then returns the offset of the image bytes. I/O errors are swallowed,
 * so a failed lookup reads as a miss and a failed insert is dropped.
 */
package com.priravel.browser.data;

import android.content.Context;

import com.priravel.browser.util.DiskCacheFactory;
import com.priravel.browser.util.DiskLruCache;
import com.priravel.browser.util.MediaWrapper;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ImageCache {
	private DiskLruCache diskCache;
	public static class CachedData{
		public byte[]bytes;
		/**
		 * Index where the image data starts, past the key and the timestamp.
		 */
		public int offset;
		public CachedData(byte[] data, int start){
			bytes = data;
			offset = start;
		}
	}
	private static boolean hasPrefix(byte[] prefix, byte[] data) {
	    if (data.length < prefix.length) return false;
	    int length = prefix.length;
	    for (int i = 0; i < length; i++){
	        if (prefix[i]!=data[i]) return false;
	    }
		return true;
	}
	private static byte[] cacheKey(String content,int type){
		// Example: path "/a.jpg" with type 2 gives the key text "/a.jpg+2".
		return MediaWrapper.toBytes("" + content + "+"+type);
	}
	// an entry is the key, an 8-byte write time, then the image data
	private static boolean isExpired(long timestamp, byte[]data, int offset){
	    if (data.length<(offset+8)) return true;
	    long timestamp2=DiskLruCache.readLong(data,offset);
	    return timestamp2 < timestamp;
	}
	public ImageCache(Context context){
		diskCache= DiskCacheFactory.createCache(context, "imgcache",
				5000, 30 * 1024 * 1024, 5);
	}
	public CachedData get(String path,int type,long timestamp){
	    byte[] key = cacheKey(path,type);
	    long k = MediaWrapper.hash(key);
	    
	    byte[] result = null;
	    // Synchronizing on diskCache serializes lookups and inserts from concurrent callers.
	    synchronized (diskCache) {
	    	try{
	    		result=diskCache.lookup(k);
	    	}catch(IOException ex){
	    	}
	    }
	    if (result != null && hasPrefix(key, result) && !isExpired(timestamp, result, key.length)) {
	        return new CachedData(result, key.length+8);
	    } else {
	        return null;
	    }
	}
	public void put(String path, int type, byte[] data){
		byte[]key = cacheKey(path, type);
		byte[]time= new byte[8];
		long k = MediaWrapper.hash(key);
		final ByteBuffer buffer = ByteBuffer.allocate(key.length+ 8+data.length);
		buffer.put(key);
		DiskLruCache.writeLong(time, 0, System.currentTimeMillis());
		buffer.put(time);
		buffer.put(data);
		synchronized (diskCache) {
			try {
				diskCache.insert(k,buffer.array());
			}catch(IOException ex){
			}
		}
	}
}
