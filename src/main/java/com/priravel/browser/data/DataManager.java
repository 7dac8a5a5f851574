package com.priravel.browser.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.priravel.browser.app.AppComponents;

/**
 * Resolves paths to data items. The first segment of a path names the ItemGroup that creates the
 * item; an item already bound to its path is handed out again, so each path gives one instance.
 */
public class DataManager {
    private final AppComponents app;
    private final HashMap<String, ItemGroup> groups = new HashMap<String, ItemGroup>();

    public DataManager(AppComponents app) {
        this.app = app;
    }

    public synchronized void initialize() {
        ItemGroup group = new JsClusterRoot(app);
        groups.put(group.getName(), group);
    }

    public ItemSource getItemSource(Path path) {
        return (ItemSource) getDataItem(path);
    }

    public DataItem getDataItem(Path path) {
        synchronized (this) {
            DataItem item = path.getObject();
            if (item != null) {
                return item;
            }
            String[] segments = path.getSegments();
            ItemGroup group = segments.length > 0 ? groups.get(segments[0]) : null;
            if (group == null) {
                Log.w("DataManager", "no group for " + path);
                return null;
            }
            return group.createItem(path);
        }
    }

    /**
     * Only the item bound to the path; null when none is.
     */
    public DataItem findDataItem(Path path) {
        return path.getObject();
    }

    /**
     * Visits the items of the paths, group by group; the visit index is offset plus the position
     * in the list.
     */
    public void visitItems(ArrayList<Path> paths, ItemSource.ItemVisitor visitor, int offset) {
        HashMap<String, ArrayList<ItemGroup.IndexedPath>> map =
                new HashMap<String, ArrayList<ItemGroup.IndexedPath>>();
        for (int i = 0; i < paths.size(); i++) {
            Path path = paths.get(i);
            String name = path.getSegments()[0];
            ArrayList<ItemGroup.IndexedPath> list = map.get(name);
            if (list == null) {
                list = new ArrayList<ItemGroup.IndexedPath>();
                map.put(name, list);
            }
            list.add(new ItemGroup.IndexedPath(path, i + offset));
        }
        for (Map.Entry<String, ArrayList<ItemGroup.IndexedPath>> entry : map.entrySet()) {
            ItemGroup group;
            synchronized (this) {
                group = groups.get(entry.getKey());
            }
            if (group != null) {
                group.loadItems(entry.getValue(), visitor);
            }
        }
    }
}
