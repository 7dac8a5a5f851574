/*
 * Feeds a sectioned grid in a RecyclerView laid out with SuperSLiM's GridSLM. The grid has one
 * placeholder row at the top, then, for each child source of an ItemSource, a header row followed
 * by that child's bitmap entries. The constructor and setData build the same flat list of
 * MediaListItem rows, and binding maps each adapter position onto that list by subtracting
 * headerCount. Tapping a header or an entry first notifies the fragment's callback, then starts
 * LocationDateViewActivity for that row's source.
 */
package com.priravel.browser.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.florent37.materialviewpager.c_2;
import com.github.florent37.materialviewpager.e_2;
import com.priravel.browser.R;
import com.priravel.browser.app.AppComponents;
import com.priravel.browser.data.BitmapItem;
import com.priravel.browser.data.ClusterAlbumSet;
import com.priravel.browser.data.ItemSource;
import com.priravel.browser.fragment.HeadImageFragment;
import com.priravel.browser.fragment.HeadImageFragment.Callback;
import com.priravel.browser.fragment.LocationDateViewActivity;
import com.priravel.browser.fragment.LocationFragment;
import com.tonicartos.superslim.GridSLM;

import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter<MediaViewHolder> {
	private HeadImageFragment fragment;
    /**
     * Rows after the placeholder, in display order: list index i is adapter position i +
     * headerCount.
     */
    private final ArrayList<MediaListItem> items;
    private ItemSource albumSet;
    private boolean selectMode = false;
    /**
     * Number of placeholder rows before the items; every position lookup subtracts it.
     */
    private int headerCount = 1;
    private int headerStyle;
    private Context context;

    public AlbumAdapter(HeadImageFragment f, ItemSource set) {
        fragment = f;
        albumSet = set;
        context = fragment.getContext();
        headerStyle = 1;
        items = new ArrayList<MediaListItem>();
        // Each group's id is its header's adapter position, so every row of a group shares it and
        // GridSLM can use it as the section's first position. For example, with headerCount 1, a
        // first group of 3 entries takes positions 1 to 4 and the next group starts at 5.
        int nextId = headerCount;
        int groupIndex = 1;
        for (int i = 0; i < albumSet.getCapacity(); i++) {
        	ItemSource is = albumSet.getItemAt(i);
        	ItemSource childis = is.getNextLevel();
        	if (childis != null) {
	        	// Sources with no next level, or an empty one, add no rows and use up no id or
	        	// group index.
	        	if (childis.getCount() == 0) continue;
	        	ArrayList<BitmapItem> its = childis.getItems(0, -1);
	        	MediaListItem item = new MediaListItem(is, nextId);
	        	items.add(item);
		        for (int j = 0; j < its.size(); j++) {
		        	MediaListItem subitem = new MediaListItem(is, its.get(j), nextId, groupIndex);
		        	items.add(subitem);
		        }
	        	groupIndex++;
	        	nextId++;
	        	nextId += its.size();
        	}
        }
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    	View view;
    	// Integer.MIN_VALUE marks the placeholder, 1 a group header and 0 an entry, matching
    	// getItemViewType.
    	if (viewType == Integer.MIN_VALUE) {
        	view = LayoutInflater.from(parent.getContext()).inflate(R.layout.material_view_pager_placeholder, parent, false);
    	} else if (viewType == 1) {
	        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header, parent, false);
	    } else {
	        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_item, parent, false);
    	}
        return new MediaViewHolder(fragment, view);
    }

    @Override
    public void onBindViewHolder(MediaViewHolder viewHolder, int position) {
        // The placeholder row is sized but not bound. When a header config is found, its height is
        // that config's value plus 10, passed through e_2.a. The row forms a section of its own at
        // its own position.
        if (position < headerCount) {
        	View v = viewHolder.itemView;
        	GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(v.getLayoutParams());
        	lp.isHeader = false;
			com.github.florent37.materialviewpager.a_2 headerConfig = c_2.b(fragment.getContext());
			if (headerConfig != null) {
				lp.height = Math.round(e_2.a(headerConfig.a() + 10, fragment.getContext()));
			}
        	lp.setSlm(GridSLM.ID);
        	lp.setFirstPosition(position);
        	v.setLayoutParams(lp);
        	return;
        }

        final MediaListItem item = (MediaListItem) items.get(position - headerCount);
        View v = viewHolder.itemView;
        GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(v.getLayoutParams());

        if (item.isHeader()) {
        	viewHolder.bindHeader(item.source);
            viewHolder.countText.setVisibility(View.VISIBLE);
            // Headers span the full width when inline, or in select mode unless they overlay;
            // otherwise they wrap their content.
            if ((lp.isHeaderInline() || (selectMode && !lp.isHeaderOverlay()))) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            lp.headerDisplay = headerStyle;
            // Auto start and end margins apply only outside select mode.
            lp.headerEndMarginIsAuto = !selectMode;
            lp.headerStartMarginIsAuto = !selectMode;
            lp.setSlm(GridSLM.ID);
            v.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View view) {
    				// The callback hears of the opening before the activity starts; a fragment
    				// without a callback just starts it.
    				Callback callback = fragment.getCallback();
    				if (callback != null) {
    					callback.onOpen(LocationDateViewActivity.class);
    				}
    				Intent intent = new Intent(fragment.getActivity(),
    						LocationDateViewActivity.class);
    				intent.putExtra("media-set-path", item.source.getPath());
    				// LocationFragment opens with the location album root, and every other
    				// fragment with the pickup root.
    				if (fragment instanceof LocationFragment) {
    					intent.putExtra("media-root-path", ClusterAlbumSet.locationAlbumPath);
    				} else {
    					intent.putExtra("media-root-path", ClusterAlbumSet.pickupAlbumPath);
    				}
    				fragment.startActivityForResult(intent, 0);
    			}} );
        } else {
            viewHolder.bind(item, position, headerCount);
            lp.setSlm(GridSLM.ID);
            v.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View view) {
    				Callback callback = fragment.getCallback();
    				if (callback != null) {
    					callback.onOpen(LocationDateViewActivity.class);
    				}
            		// The data store is flushed before leaving, and any exception from the flush
            		// is dropped so the tap still opens the activity.
            		try {
            			((AppComponents)fragment.getActivity().getApplication()).getDataStore().flush();
            		} catch (Exception e) {}
            		// Looks up the list row at the group's id and takes the set path from that
            		// row's source.
            		MediaListItem mli = items.get(item.position);
    				Intent intent = new Intent(fragment.getActivity(),
    						LocationDateViewActivity.class);
    				intent.putExtra("media-set-path", mli.source.getPath());
    				fragment.startActivityForResult(intent, 0);
    			}} );
        }
        // Every row of a group, header or entry, names the header's position as the section start,
        // laid out over 6 columns.
        lp.isHeader = item.isHeader();
        lp.setNumColumns(6);
        lp.setFirstPosition(item.position);
        v.setLayoutParams(lp);
    }
    
    @Override
    public int getItemViewType(int position) {
    	if (position < headerCount) {
    		return Integer.MIN_VALUE;
    	}
        return items.get(position - headerCount).isHeader() ? 1 : 0;
    }
    
    /**
     * Returns null for the placeholder position, otherwise the row behind that adapter position.
     */
    public MediaListItem getItem(int position) {
    	if (position < headerCount) {
    		return null;
    	}
        return items.get(position - headerCount);
    }
    
    /**
     * Returns the adapter's own list rather than a copy, so changes to it show up on later binds.
     */
    public ArrayList<MediaListItem> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size() + headerCount;
    }

    /**
     * Rebuilds the rows from a new source the same way the constructor does, restarting ids at
     * headerCount and group indices at 1. No change notice is sent from here.
     */
    public void setData(ItemSource as) {
        items.clear();
        int nextId = headerCount;
        int groupIndex = 1;
    	albumSet = as;
        for (int i = 0; i < albumSet.getCapacity(); i++) {
        	ItemSource is = albumSet.getItemAt(i);
        	ItemSource childis = is.getNextLevel();
        	if (childis != null) {
	        	if (childis.getCount() == 0) continue;
	        	ArrayList<BitmapItem> its = childis.getItems(0, -1);
	        	MediaListItem item = new MediaListItem(is, nextId);
	        	items.add(item);
		        for (int j = 0; j < its.size(); j++) {
		        	MediaListItem subitem = new MediaListItem(is, its.get(j), nextId, groupIndex);
		        	items.add(subitem);
		        }
	        	groupIndex++;
	        	nextId++;
	        	nextId += its.size();
        	}
        }
    }
}
