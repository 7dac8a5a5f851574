/*
 * Media item for local videos with a fixed kind, flags and order. Because getKind returns 4,
 * MediaItem.getContentUri skips its kind-2 branch, so the parent gives a Uri only through a linked
 * item. Otherwise the local path of a source-type-1 media is shared through FileProvider or a file
 * Uri.
 */
package com.priravel.browser.data;

import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

import com.priravel.browser.app.AppComponents;
import jp.co.milarix.jsbv.client.Media;

public class LocalVideoItem extends MediaItem {
    public static final Path LOCAL_VIDEO_PATH = Path.fromString("/local/video/item");

    public LocalVideoItem(Path path, AppComponents appHolder, Media media) {
        super(path, appHolder, media);
    }


    @Override
    protected void copyMediaFields() {
        super.copyMediaFields();
    }
    public Integer getOrder() {
        return 0;
    }

    public Uri getContentUri() {
        Uri superUri = super.getContentUri();
        // Also assigns filePath as a side effect, so later reads of that field see
        // media.localPath.
        if (superUri == null && media.sourceType == 1) {
            filePath = this.media.localPath;
            if(filePath != null) {
                if (24 <= Build.VERSION.SDK_INT) {
                    return FileProvider.getUriForFile(appHolder.getAppContext(), "com.priravel.fileproviderforjs.fileprovider", new File(filePath));
                } else {
                    return Uri.fromFile(new File(filePath));
                }
            }
        }
        return superUri;
    }

    public int getKind() {
        return 4;
    }

    public int getFlags() {
        return 0x485;
    }
}
