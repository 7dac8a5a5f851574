/*
 * Serves bitmap items from a list of paths given through setPaths, paging by start and count. Each
 * path's stored object is read only when items are requested. It has no title and reports a
 * last-modified time of 0.
 */
package com.priravel.browser.data;

import android.util.Log;

import java.util.ArrayList;

import com.priravel.browser.app.AppComponents;

public class AllClusterSet extends ItemSource {



    private ArrayList<Path> paths = null;



    public AllClusterSet(Path aPath, AppComponents aApp, DataManager aDatabase)

    {

	super(aPath, nextSequence());

    }



    @Override

    public ArrayList<BitmapItem> getItems(int start, int count)

    {



	if (paths != null && paths.size() != 0) {



	    int maxRange = paths.size();

	    Log.i("JSClusterAll", "current Cluster count=" + maxRange);



	    if (count == -1) {

		count = maxRange;

	    }

	    // Example: with 10 paths, start 8 and count 5, endIndex is min(10, 13) = 10, so items 8
	    // and 9 are returned. A count of -1 means everything from start onward, and a start of 12
	    // gives an empty list.
	    int endIndex = Math.min(maxRange, start + count);



	    if (start >= endIndex) {

		return new ArrayList<BitmapItem>();

	    }

	    count = endIndex - start;



	    if (start >= maxRange) {

		return new ArrayList<BitmapItem>();



	    }

	    // create results

	    ArrayList<BitmapItem> results =

		new ArrayList<BitmapItem>(count);



	    for (int i = start; i < endIndex; ++i) {

		BitmapItem item = (BitmapItem)paths.get(i).getObject();

		// Paths with no stored object are skipped, so a page can be shorter than count.
		if (item != null) {



		    results.add(item);

		}



	    }

	    return results;

	}

	return new ArrayList<BitmapItem>();

    }



    @Override

    public void setPaths(ArrayList<Path> paths)

    {

	this.paths = paths;



    }



    @Override

    public int getCount()

    {

	return paths.size();

    }



    @Override

    public String getTitle()

    {

	return null;

    }



    @Override

    public long getLastModified()

    {

	return 0;

    }





}
