/*
 * Adds file metadata fields to a bitmap item and builds a shareable Uri for filePath. On API 24
 * and later this is a FileProvider content Uri, on earlier versions a plain file Uri, and null
 * when filePath is null.
 */
package com.priravel.browser.data;

import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.priravel.browser.app.CableBayAppImpl;

import java.io.File;

public abstract class FileItem extends BitmapItem {
	public String albumName;
	public long sizeBytes;
	public long durationMs;
	public String filePath;
	public long takenTime;
	public double latitude = 0;
	public double longitude = 0;
	public FileItem(Path path, long sequence) {
		super(path, sequence);
	}


    @Override
    public Uri getContentUri() {
        if (this.filePath != null) {
            if (24 <= Build.VERSION.SDK_INT) {
                // FileProvider.getUriForFile throws IllegalArgumentException when the file lies
                // outside the provider's configured roots.
                return FileProvider.getUriForFile(CableBayAppImpl.getStaticContext(), "com.priravel.fileproviderforjs.fileprovider", new File(this.filePath));
            } else {
                return Uri.fromFile(new File(this.filePath));
            }
        }
        return null;
    }
}
