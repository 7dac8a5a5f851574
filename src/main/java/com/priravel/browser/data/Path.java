/*
 * Interns item paths as a tree under one hidden root node, one node per segment. fromString walks
 * down from the root through getChild, creating missing nodes, so equal strings give the same
 * object. getSegments and toString walk back up the parent links. The tree and the bound DataItem
 * are read and written under the lock on Path.class. A Parcel carries only the string, and reading
 * it interns it again, so the existing node with its bound item comes back.
 */
package com.priravel.browser.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Interned path of a data item, like "/jscluster/time/album". Each string gives one instance, so
 * paths are compared with ==, also after a Parcel round trip. The DataItem bound to a path is kept
 * on it.
 */
public class Path implements Parcelable {
    /**
     * Has no parent and no segment; the upward walks stop here, so the root gives an empty array
     * and the string "".
     */
    private static final Path root = new Path(null, null);

    private final Path parent;
    private final String segment;
    private HashMap<String, Path> children;
    private DataItem object;

    private Path(Path parent, String segment) {
        this.parent = parent;
        this.segment = segment;
    }

    public static Path fromString(String s) {
        synchronized (Path.class) {
            // Empty segments are dropped, so "/a//b/", "a/b" and "/a/b" reach the same node, and
            // "" or "/" return the root.
            String[] segments = splitPath(s);
            Path current = root;
            for (int i = 0; i < segments.length; i++) {
                current = current.getChild(segments[i]);
            }
            return current;
        }
    }

    /**
     * "/a/b/c" gives {"a", "b", "c"}; empty segments are dropped.
     */
    public static String[] splitPath(String s) {
        ArrayList<String> segments = new ArrayList<String>();
        for (String segment : s.split("/")) {
            if (segment.length() > 0) {
                segments.add(segment);
            }
        }
        return segments.toArray(new String[segments.size()]);
    }

    public Path getChild(String segment) {
        synchronized (Path.class) {
            // The map is created lazily, so leaf nodes carry none. Looking up and inserting under
            // one lock keeps a single node per segment even when threads race.
            if (children == null) {
                children = new HashMap<String, Path>();
            }
            Path p = children.get(segment);
            if (p == null) {
                p = new Path(this, segment);
                children.put(segment, p);
            }
            return p;
        }
    }

    public Path getChild(long id) {
        return getChild(String.valueOf(id));
    }

    public Path getParent() {
        return parent;
    }

    public String[] getSegments() {
        // Makes two passes, counting the depth and then filling from the end while walking up, so
        // "/a/b" gives {"a", "b"}.
        int n = 0;
        for (Path p = this; p != root; p = p.parent) {
            n++;
        }
        String[] segments = new String[n];
        for (Path p = this; p != root; p = p.parent) {
            segments[--n] = p.segment;
        }
        return segments;
    }

    public String getLastSegment() {
        return segment;
    }

    public DataItem getObject() {
        synchronized (Path.class) {
            return object;
        }
    }

    public void setObject(DataItem object) {
        synchronized (Path.class) {
            this.object = object;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String segment : getSegments()) {
            sb.append('/').append(segment);
        }
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toString());
    }

    public static final Creator<Path> CREATOR = new Creator<Path>() {
        @Override
        public Path createFromParcel(Parcel in) {
            // Going through fromString returns the interned node rather than a new one, so
            // identity comparison still holds after a round trip.
            return fromString(in.readString());
        }

        @Override
        public Path[] newArray(int size) {
            return new Path[size];
        }
    };
}
