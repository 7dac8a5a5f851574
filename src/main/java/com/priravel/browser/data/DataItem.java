/*
 * Root of the item hierarchy. Each item is bound to a Path and carries a sequence number. The
 * constructor registers the item as that path's object, so later lookups through the path reuse it
 * instead of building a new one. Most operations are defaults for subclasses to override;
 * getContentUri and deleteItem throw UnsupportedOperationException unless overridden.
 */
package com.priravel.browser.data;

import android.net.Uri;

import java.util.Map;

public abstract class DataItem {
    /**
     * Shared by all instances and only touched inside the synchronized nextSequence.
     */
    private static long instanceCounter = 0;

    protected final Path path;
    protected long sequence;

    public DataItem(Path path, long sequence) {
        this.path = path;
        this.sequence = sequence;
        // Publishes this to the path before any subclass constructor finishes, so the path can
        // briefly hold a partly built item.
        this.path.setObject(this);
    }

    public Path getPath() {
        return path;
    }

    public Uri getContentUri() {
        throw new UnsupportedOperationException();
    }

    /**
     * Pre-increments, so the first call returns 1 and the next returns 2. It is synchronized on
     * the class, so concurrent callers never receive the same value.
     */
    public static synchronized long nextSequence() {
        return ++instanceCounter;
    }

    public boolean deleteItem() {
        throw new UnsupportedOperationException();
    }

    public boolean setFavorite(boolean isFavorite) {
        return false;
    }

    public int getKind() {
        return 0;
    }

    public int getType() {
        return 1;
    }

    public int getFlags() {
        return 0;
    }

    public int getMediaType() {
        return 1;
    }

    public String getFilePath() {
        return null;
    }

    public boolean loadFavorite() {
        return false;
    }

    public Map<String, String> getExtraInfo() {
        return null;
    }
}
