/*
 * Builds an album tree lazily, shaped by a numeric type. Type 1 makes one FolderMediaSet per month
 * listed by JsbvClient. Types 2, 3 and 13 make one child ClusterAlbumSet per cached cluster. The
 * single-cluster types 5, 7, 9 and 11 make one FolderMediaSet per month of their cluster payload,
 * plus a preload set for the whole cluster that getNextLevel returns. Children are built inside
 * getLastModified under lock and cleared by refresh, and a reload request set on a child travels
 * up to the top set.
 */
package com.priravel.browser.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.priravel.browser.app.AppComponents;
import com.priravel.browser.settings.BrowserSettings;
import jp.co.milarix.jsbv.client.Cluster;
import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.client.MergedCluster;
import jp.co.milarix.jsbv.client.Month;
import jp.co.milarix.util.LocaleUtils;

public class ClusterAlbumSet extends ItemSource implements ClusterSource {

    public final static Path allPath = Path.fromString("/jscluster/all");

    public final static Path timeAlbumPath = Path.fromString("/jscluster/time/album");

    public final static Path locationAlbumPath =

	Path.fromString("/jscluster/location/album");

    public final static Path pickupAlbumPath =

	Path.fromString("/jscluster/pickup/album");

    public final static Path searchAlbumPath =

            Path.fromString("/jscluster/search/album");

    public final static Path peopleAlbumPath =

            Path.fromString("/jscluster/people/album");



    public int pendingCount;

    private FolderMediaSet preloadSet;

	/**
	 * Payload set through setPayload and returned by getState. For the single-cluster types it is
	 * the Cluster whose months and preload set are built.
	 */
	private Object cluster;

	final private int bufferSize = 6;

    /**
     * Together with loaded, decides in needsLoad whether the next getLastModified rebuilds the
     * children.
     */
    private boolean needsReload = false;

    private String title = "JSClusterAlbumSet";

    /**
     * Set only on a set with no parent path, when a true reload request reaches it, and it stays
     * set until clearDirty.
     */
    private boolean dirty = false;

    private boolean loaded = false;

    public final Object lock = new Object();

    private ArrayList<ItemSource> children = new ArrayList<ItemSource>();

    private Path parentPath = null;

    private AppComponents app;

    private int type;



    @Override

    public ItemSource getItemAt(int aIndex)

    {

	// Reading the first child clears the reload flag, so a pending reload request is dropped once
	// index 0 has been fetched.
	if (aIndex == 0) {

	    needsReload = false;

	}

	return children.get(aIndex);

    }



    @Override

    public int getCapacity()

    {

	if (children != null) {

	    return children.size();

	}

	return 0;

    }



    @Override

    public ItemSource getNextLevel()

    {

	return preloadSet;

    }



    @Override

    public int getSortOrder()

    {

	// Only the single-cluster types have a rank, and only when the payload's class name is exactly
	// Cluster or MergedCluster. Any other payload or type sorts as 0.
	if ((type == 5

                || type == 7

                || type == 9

                || type == 11)

                && cluster != null

		&& (cluster.getClass().getName()

                    .equals(Cluster.class.getName()) || cluster

                    .getClass().getName()

		.equals(MergedCluster.class.getName()))) {

	    return ((Cluster) cluster).getRank();

	}

	return 0;

    }



    @Override

    public int getCount()

    {

	return children.size();

    }



    @Override

    public ArrayList<BitmapItem> getSubItems()

    {

	int count = children.size();

	ArrayList<BitmapItem> results = new ArrayList<BitmapItem>();

	int i = 0;

	for (i = 0; i < count; i++) {

	    // Month children (types 1, 5, 7, 9, 11) give their items; the ClusterAlbumSet children of
	    // the cluster-list types 2, 3 and 13 give all items of their own children.
	    ArrayList<BitmapItem> items = children.get(i) instanceof FolderMediaSet

		? children.get(i).getItems(0, -1) : children.get(i).getSubItems();



	    if (items != null && items.size() > 0) {



		for (BitmapItem bitem : items) {

		    results.add(bitem);

		}

	    }



	}

	return results;

    }



    @Override

    public int getGroupCount()

    {

	// Returns the album type number given to the constructor, not a count.
	return type;



    }



    /**
     * argaParentPath is the path of the set that created this one, or null for a top-level set;
     * setNeedsReload uses it to reach the parent.
     */
    public ClusterAlbumSet(Path aPath, AppComponents aApp, int argType, Path argaParentPath)

    {

	super(aPath, nextSequence());

	this.parentPath = argaParentPath;

	this.app = aApp;

	this.type = argType;

    }



    public void setTitle(String title)

    {

	this.title = title;

    }



    @Override

    public String getTitle()

    {

	return title;

    }



    private void loadChildren()

    {

	children.clear();

	needsReload = false;

	// For these types, an existing preload set is refreshed before a new one replaces it; type 9
	// skips this step.
	if ((type == 5

        || type == 7

        || type == 11)

        && preloadSet != null) {



	    preloadSet.refresh();

	}

	// single cluster: one child per month plus a preload set for the whole cluster

	if (type == 5 || type == 7 || type == 9 || type == 11) {

	    // With no cluster payload, nothing is built and loaded stays false, so each later
	    // getLastModified tries again.
	    if (cluster != null) {



            List<Month> month;



            // The people type 11 loads months by name; the other single-cluster types use
            // loadMonths.
            if (type == 11) {

                month = ((Cluster) cluster).loadMonthsByName(app.getAppContext());

            } else {

                month = ((Cluster) cluster).loadMonths(app.getAppContext());

            }



	    int monthNum = month.size();

	    Month currentMonth = null;

	    DataManager dataManager = app.getDatabase();

        for (int i = 0; i < monthNum; i++) {

            currentMonth = month.get(i);

            String monthName = formatMonth(currentMonth.getId());

            Path childPath = path.getChild(currentMonth.getId());

            FolderMediaSet childSet =

                new FolderMediaSet(childPath, app, dataManager, this, type);



            childSet.setPayload(currentMonth);

            childSet.setLabel(monthName);

            ItemSource child = childSet;

            children.add(child);

        }

        // Preload image type by album type: 5 gives 6, 9 gives 10, 11 gives 12, and 7 keeps the
        // default 8.
        int imageType = 8;



        if (type == 5) {

            imageType = 6;

        } else if (type == 9) {

            imageType = 10;

        } else if (type == 11) {

            imageType = 12;

        }

        Path childPreloadPath = path.getChild("preload" +

            ((Cluster) cluster).localId);

        FolderMediaSet childPreloadSet =

            new FolderMediaSet(childPreloadPath, app, dataManager, this,

                imageType);



        childPreloadSet.setPayload((Cluster) cluster);

        childPreloadSet.setLabel(title);

        childPreloadSet.getItems(0, -1);

        preloadSet = childPreloadSet;

        loaded = true;

	    }

    } else if (type == 1) {

        // time album: one child per month

        List<Month> months = JsbvClient.listMediaMonths(app.getAppContext(),

                null, null, null, new Long[]{(Long) null});

        int monthNum = months.size();

        DataManager dataManager = app.getDatabase();

        for (int i = 0; i < monthNum; i++) {

            Month currentMonth = months.get(i);

            String monthName = formatMonth(currentMonth.getId());

            Path childPath = path.getChild(currentMonth.getId());

            FolderMediaSet childSet =

                new FolderMediaSet(childPath, app, dataManager, this, type);



            childSet.setPayload(currentMonth);

            childSet.setLabel(monthName);

            children.add(childSet);

        }

        loaded = true;

    } else if (type == 2

            || type == 3

            || type == 13) {

        // location, pickup and people albums: one child per cluster

        List<Cluster> clusters = null;

        if (type == 2) {

            String countryCode = BrowserSettings.getCountrySetting(

                    app.getAppContext());

            // An unset or empty country setting falls back to the country of the default locale.
            if (countryCode == null || "".

                    equals(countryCode)) {

                Locale locale = LocaleUtils.defaultLocale();

                countryCode = locale.getCountry().toString();

            }

            clusters = JsbvClient.listCachedClusters(

                  app.getAppContext(), countryCode);

        } else if (type == 3) {

            clusters = JsbvClient.listCachedTagClusters(

                  app.getAppContext());

        } else if (type == 13) {

            clusters = JsbvClient.listCachedFaceClusters(app.getAppContext());

        }



        int size = clusters.size();



		for (int i = 0; i < size; i++) {



		    Cluster clu = clusters.get(i);

		    String name = clu.getClusterName();

		    Path Path1 = path.getChild(MediaItem

                        .sha1Hex(clu.clusterName + clu.localId));

            // Each list type makes children of its single-cluster type: 2 gives 5, 3 gives 7 and
            // 13 gives 11. Each child keeps this set's path as its parent path.
            int clustype = -1;

            if (type == 2) {

                clustype = 5;

            } else if (type == 3) {

                clustype = 7;

            } else if (type == 13) {

            clustype = 11;

                }

                ClusterAlbumSet childSet1 =

                    new ClusterAlbumSet(Path1, app, clustype, path);



                childSet1.setPayload(clu);

                childSet1.title = name;

                children.add(childSet1);

		}

        loaded = true;

    } else {

        // Types other than 1, 2, 3, 5, 7, 9, 11 and 13 end here, at the first load attempt.
        throw new RuntimeException("bad path: " + path);

	}

    }



    public boolean isNeedsReload()

    {

	return needsReload;

    }



    /**
     * The flag travels up through each parent whose path object is a ClusterAlbumSet. The top set,
     * with no parent path, turns a true flag into dirty. A parent path holding some other object
     * stops the walk.
     */
    public void setNeedsReload(boolean needsReload)

    {

	this.needsReload = needsReload;



	if (parentPath != null) {

	    if (parentPath.getObject() instanceof ClusterAlbumSet) {

		((ClusterAlbumSet) parentPath.getObject())

		    .setNeedsReload(needsReload);

	    }

	} else {



	    if (needsReload) {

		dirty = true;



	    }

	}



    }



    public boolean isLoaded()

    {

	return loaded;



    }



    public boolean isDirty()

    {

	return dirty;



    }



    public void clearDirty()

    {

	dirty = false;



    }



    @Override

    public long getLastModified()

    {

	// Loading happens here under lock, so getLastModified must run before the children are read;
	// the returned time is always 0.
	synchronized (lock) {

	    if (needsLoad()) {

		loadChildren();

	    }

	    return 0;

	}

    }



    private boolean needsLoad()

    {

	if (!loaded || needsReload) {

	    return true;



	}

	return false;

    }

    @Override

    public void refresh()

    {

	// The preload set is refreshed and detached from its path, and each child is refreshed. Then
	// this set detaches from its own path and marks itself unloaded, keeping its cluster payload
	// and reload flag.
	if (preloadSet != null) {

	    preloadSet.refresh();

	    preloadSet.getPath().setObject((DataItem) null);

	}

	preloadSet = null;



	for (int i = 0; i < children.size(); i++) {

	    children.get(i).refresh();

	}

	path.setObject((DataItem) null);

	loaded = false;

	children.clear();

    }



    @Override

    public Object getState()

    {

	return cluster;

    }



    @Override

    public void setPayload(Object aCluster)

    {

	cluster = aCluster;

    }

}
