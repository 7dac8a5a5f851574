/*
 * Named group that turns indexed paths into items for a visitor. It calls the subclass's
 * createItem only when a path has no object registered yet.
 */
package com.priravel.browser.data;

import java.util.ArrayList;

abstract class ItemGroup {
    public static class IndexedPath {
        public Path path;
        public int index;

        public IndexedPath(Path path, int index) {
            this.path = path;
            this.index = index;
        }
    }

    private String name;

    protected ItemGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract DataItem createItem(Path path);

    public void onPathRemoved(Path path) {

    }

    /**
     * Visits entries in list order but reports each IndexedPath's own index, so the indices need
     * not be contiguous. Every item must be a BitmapItem, or the cast throws ClassCastException.
     */
    public void loadItems(ArrayList<IndexedPath> list, ItemSource.ItemVisitor visitor) {
        for (int i = 0; i < list.size(); ++i) {
            IndexedPath indexedPath = list.get(i);
            DataItem item = indexedPath.path.getObject();
            if (item == null) {
                item = createItem(indexedPath.path);
            }
            visitor.visit(indexedPath.index, (BitmapItem) item);
        }
    }
}
