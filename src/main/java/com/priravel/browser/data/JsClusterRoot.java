/*
 * Root group named jscluster that turns paths into album sets through a UriMatcher2 table of type
 * codes. The time, location, pickup and people list paths each get a new ClusterAlbumSet of the
 * matching type, kept in children. /jscluster/all gets an AllClusterSet holding the paths of every
 * month item in the time album kept there. onPathRemoved refreshes and forgets kept sets.
 */
package com.priravel.browser.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import com.priravel.browser.app.AppComponents;

public class JsClusterRoot extends ItemGroup {

    public final static Path timeAlbumPath =
            Path.fromString("/jscluster/time/album");

    public final static Path locationAlbumPath =
            Path.fromString("/jscluster/location/album");

    public final static Path pickupAlbumPath =
            Path.fromString("/jscluster/pickup/album");

    private ArrayList<ItemSource> children =
            new ArrayList<ItemSource>(4);
    AppComponents context;
    UriMatcher2 matcher;
    public JsClusterRoot(AppComponents aContext) {
        super("jscluster");

        this.context = aContext;
        matcher = new UriMatcher2();

        matcher.register("/jscluster/time/album",
                1);
        matcher.register("/jscluster/location/album",
                2);
        matcher.register("/jscluster/pickup/album",
                3);

        matcher.register("/jscluster/people/album",
                13);

        matcher.register("/jscluster/pickup/album/*",
                7);

        matcher.register("/jscluster/location/album/*",
                8);
        matcher.register("/jscluster/all",
                9);

    }

    @Override
    public DataItem createItem(Path aPath) {
        int type = matcher.match(aPath);
        ItemSource set = findChild(aPath);
        Log.i("", "get existed mediaset " + set);

        DataManager dataManager = context.getDatabase();


        // A kept set matching this path or its parent that has no children is dropped before the
        // new set is made.
        if (set != null && set.getCapacity() == 0) {
            children.remove(set);
        }

        if (type == 1
                || type == 2
                || type == 3

                || type == 13) {
            // The local name shadows the field, so the kept list is reached through this.children.
            ClusterAlbumSet children = new ClusterAlbumSet(aPath, context, type, null);

            this.children.add(children);
            return children;
        } else if (type == 9) {
            ArrayList<Path> list = new ArrayList<Path>();

            AllClusterSet all = new AllClusterSet(aPath, context, dataManager);


            // collect the paths of every month in the time album
            for (int i = 0; i < children.size(); i++) {
                ItemSource tmp = this.children.get(i);
                // Only the first kept time album is read. Without one, the list stays empty. A
                // ClusterAlbumSet has children only after loading, so an unloaded time album also
                // gives no paths.
                if (!tmp.getPath().toString().equalsIgnoreCase("/jscluster/time/album"))
                    continue;

                for (int j = 0; j < tmp.getCapacity(); j ++) {
                    // getItemAt(0) on the time album also clears its reload flag.
                    ItemSource clu = tmp.getItemAt(j);
                    clu.getItems(0, clu.getCount());
                    list.addAll(clu.getPaths());
                }

                break;
            }
            all.setPaths(list);

            return all;
        } else {
            throw new RuntimeException("bad path: " + aPath);
        }

    }

    private ItemSource findChild(Path aPath) {
        ItemSource result = null;

        for (int i = 0; i < children.size(); i++) {
            ItemSource tmp = children.get(i);
            // Matches ignoring case, first on the whole path and then on the path without its last
            // segment, so /jscluster/location/album/x finds the location album. The first match in
            // list order wins.
            if (tmp.getPath().toString().equalsIgnoreCase(aPath.toString()))
                result = tmp;
            else {

                if (tmp.getPath().toString().equalsIgnoreCase(aPath.toString().replace("/" + aPath.getLastSegment(), "")))
                    result = tmp;
            }
            if (result != null)
                break;

        }

        return result;

    }

    @Override
    public void onPathRemoved(Path aPath) {
        Iterator<ItemSource> iterator = children.iterator();

        while (iterator.hasNext()) {
            ItemSource set = iterator.next();
            // A null path clears every kept set; otherwise only the first set whose path is equal,
            // ignoring case, is refreshed and removed.
            if (aPath == null) {
                set.refresh();
                iterator.remove();
                continue;
            }
            if (set.getPath().toString().equalsIgnoreCase(aPath.toString())) {
                set.refresh();
                iterator.remove();
                break;
            }
        }
    }
}
