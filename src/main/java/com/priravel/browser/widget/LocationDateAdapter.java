/*
 * Feeds the grid for one location or date set. A fixed top row shows the set's title, its sort
 * order and the image of one randomly picked entry, and it is followed by group headers, each with
 * its entries. The constructor builds no rows: a GroupingTask reads the set on a worker thread,
 * drops entries whose path and production time repeat, and posts each group to RefreshHandler.
 * RefreshHandler appends the group and refreshes the view on the adapter's thread. Selection lives
 * on the MediaListItem rows, with a running count reported to the activity, while taps on entries
 * are handled by PhotoViewHolder2.
 */
package com.priravel.browser.widget;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.florent37.materialviewpager.e_2;
import com.github.florent37.materialviewpager.header.b_2;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.priravel.browser.R;
import com.priravel.browser.app.AppComponents;
import com.priravel.browser.data.BitmapItem;
import com.priravel.browser.data.ItemSource;
import com.priravel.browser.data.MediaItem;
import com.priravel.browser.data.ThumbnailLoader;
import com.priravel.browser.fragment.LocationDateViewActivity;
import com.priravel.browser.util.LoadResult;
import com.priravel.browser.util.ResultListener;
import com.priravel.browser.util.ImageLoader;
import com.tonicartos.superslim.GridSLM;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class LocationDateAdapter extends RecyclerView.Adapter<PhotoViewHolder2> {
	private LocationDateViewActivity activity;
    /**
     * Rows after the top row, filled only by RefreshHandler, one group per message.
     */
    private final ArrayList<MediaListItem> items;
    private ItemSource mediaSet;
    private boolean selectMode = false;
    private AppComponents app;
    private ThumbnailHandler thumbnailHandler;
    private Handler refreshHandler;
    private int headerCount = 1;
    /**
     * Entry whose image fills the top row; it stays null when the first child set is empty.
     */
    private BitmapItem headerItem;
    /**
     * Rotated header image, kept once the kind 2 path loads it, so later binds of the top row
     * reuse it instead of loading again.
     */
    private Bitmap headerBitmap;
    private int headerStyle;
    /**
     * Id for the next group's header, with groupIndex as the next group index. Both persist across
     * grouping runs, and -1 in groupIndex means no run has begun.
     */
    private int nextId;
    private int groupIndex = -1;

    public LocationDateAdapter(LocationDateViewActivity ac, ItemSource set) {
        activity = ac;
        app = (AppComponents) activity.getApplication();
        mediaSet = set;
        ItemSource is = mediaSet.getItemAt(0);
        if (is.getCount() != 0) {
        	// The truncating cast picks an index in [0, count - 2], or 0 when count is 1. With 5
        	// entries, for example, it is one of 0 to 3.
        	int pos = (int)(Math.random() * (is.getCount() - 1));
        	ArrayList<BitmapItem> tims = is.getItems(pos, 1);
        	headerItem = tims.get(0);
        }
        headerStyle = 1;
        nextId = headerCount;
        items = new ArrayList<MediaListItem>();
        refreshHandler = new RefreshHandler();
        // With no child sets nothing is grouped, and only the top row shows.
        if (mediaSet.getCapacity() > 0) {
        	startGrouping();
        }
    }

    private void startGrouping() {
    	// groupTask is non-null while a run is in progress, so a second call during a run starts
    	// nothing; onIndexFinished clears it.
    	if (groupTask == null) {
    		groupTask = new GroupingTask();
    		groupTask.execute(mediaSet);
    	}
    }
    
    /**
     * A Handler built with no Looper binds to the thread that creates the adapter. A group's rows
     * are added and notifyDataSetChanged runs there, never on the grouping thread.
     */
    class RefreshHandler extends Handler {
        @Override  
        public void handleMessage(Message msg) {  
        	if (msg.obj != null) {
        		// A null obj only refreshes. An empty list, sent for a group whose entries all
        		// repeated, adds nothing.
        		items.addAll((ArrayList<MediaListItem>) msg.obj);
        	}
        	notifyDataSetChanged();
            super.handleMessage(msg);  
        }  
    }  
    
    /**
     * Receives the loaded header image on the looper given at construction, rotates it, keeps it
     * in headerBitmap and shows it in the view it was built for.
     */
    private class ThumbnailHandler extends Handler {
    	ImageView imageView;

        public ThumbnailHandler(ImageView iv, Looper loop) {  
        	super(loop);  
        	imageView = iv;
        }  
  
        @Override  
        public void handleMessage(Message msg) {  
            switch (msg.what) {
            case 0:
                Bitmap result = (Bitmap) msg.obj;
                // headerBitmap is assigned even when the result is null; it then stays null, so
                // the next bind of the top row loads again.
                headerBitmap = MediaViewHolder.rotateBitmap(result, headerItem, activity.getApplicationContext());
                if ((result != null) && (imageView != null)) {
                	b_2.a(imageView, headerBitmap, 100);
                }
            }  
        }
    }

    /**
     * Receives images the data store finishes loading after loadBitmap returned without one; null
     * images are ignored.
     */
    private class ThumbnailCallback implements ThumbnailLoader.BitmapLoadCallback {
    	ImageView imageView;

        public ThumbnailCallback(ImageView iv) {
        	imageView = iv;
        }

        @Override
        public void onBitmapLoaded(Object result, Bitmap bitmap, int kind) {
        	if (bitmap != null) {
	        	bitmap = MediaViewHolder.rotateBitmap(bitmap, (BitmapItem)result, activity.getApplicationContext());
	            b_2.a(imageView, bitmap, 100);
        	}
        }
    }

    private class BitmapLoadCallback implements ResultListener<Bitmap> {
    	private ImageView imageView;

        /**
         * Each new callback replaces the shared thumbnailHandler with one bound to this view and
         * the main looper, so the image is applied on the main thread.
         */
        public BitmapLoadCallback(ImageView iv) {
        	imageView = iv;
        	thumbnailHandler = new ThumbnailHandler(imageView, activity.getMainLooper());
        }

        @Override
        public void onResult(LoadResult<Bitmap> result) {
            if (activity != null) {
            	// Results that arrive for a finishing or destroyed activity are dropped before
            	// they reach the handler.
            	if (activity.isFinishing() || activity.isActivityDestroyed()) {
            		return;
            	}
            	Bitmap bitmap = (Bitmap) result.getResult();
            	thumbnailHandler.sendMessage(Message.obtain(thumbnailHandler, 0, bitmap));
            }
        }
    }

    @Override
    public PhotoViewHolder2 onCreateViewHolder(ViewGroup parent, int viewType) {
    	View view;
    	// The top row uses its own layout; the view types match getItemViewType.
    	if (viewType == Integer.MIN_VALUE) {
        	view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header_location_date, parent, false);
    	} else if (viewType == 1) {
	        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.header, parent, false);
	    } else {
	        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_item, parent, false);
    	}
        return new PhotoViewHolder2(activity, view);
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder2 viewHolder, int position) {

        if (position < headerCount) {
        	View v = viewHolder.itemView;
        	GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(v.getLayoutParams());
        	lp.isHeader = false;
        	// The top row's height is the rounded result of e_2.a for 210 and the activity, and
        	// the row forms a section of its own.
        	float headerHeight = 210;
    		lp.height = Math.round(e_2.a(headerHeight, activity));
        	lp.setSlm(GridSLM.ID);
        	lp.setFirstPosition(position);
        	v.setLayoutParams(lp);
        	ImageView logoView = v.findViewById(R.id.logo);
        	TextView titleText = v.findViewById(R.id.title);
        	String title = mediaSet.getTitle();
            // Titles beginning with "#000" show no text.
            titleText.setText(title.startsWith("#000") ? null : title);
        	TextView subtitleText = v.findViewById(R.id.subtitle);
            subtitleText.setText(mediaSet.getSortOrder() + "");
            // A kind 2 header entry loads through a loader submitted to the app settings, and
            // headerBitmap is reused once set. Other kinds ask the data store, which may return a
            // bitmap at once or deliver one later through ThumbnailCallback.
            if ((headerItem != null) && (headerItem.getKind() == 2)) {
            	if (headerBitmap == null) {
	            	ImageLoader.ExecutionCallback loader = headerItem.createBitmapLoader(7);
	            	app.getSettings().submit(
	            			loader,
	            			new BitmapLoadCallback(logoView));
            	} else {
		            b_2.a(logoView, headerBitmap, 100);
            	}
            } else if (headerItem != null) {
	        	Bitmap bitmap = app.getDataStore().loadBitmap(headerItem, new ThumbnailCallback(logoView), 0);
	        	if (bitmap != null) {
	        		bitmap = MediaViewHolder.rotateBitmap(bitmap, headerItem, activity.getApplicationContext());
		            b_2.a(logoView, bitmap, 100);
	        	}
            }
            return;
        }

        MediaListItem item = items.get(position - headerCount);
        View v = viewHolder.itemView;
        GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(v.getLayoutParams());

        if (item.isHeader()) {
            viewHolder.bindHeader(item.source);
            // Headers take the full width when inline or, in select mode, when not overlaid;
            // otherwise they take their content width.
            if ((lp.isHeaderInline() || (selectMode && !lp.isHeaderOverlay()))) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            lp.headerDisplay = headerStyle;
            lp.headerEndMarginIsAuto = !selectMode;
            lp.headerStartMarginIsAuto = !selectMode;
            lp.setSlm(GridSLM.ID);
        } else {
            viewHolder.bindItem(item, position, headerCount);
            lp.setSlm(GridSLM.ID);
        }
        // All rows of a group name the header's position as the section start over 6 columns,
        // matching thumbnails sized to a sixth of the display.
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
    
    public MediaListItem getItem(int position) {
    	if (position < headerCount) {
    		return null;
    	}
        return items.get(position - headerCount);
    }

    @Override
    public int getItemCount() {
        return items.size() + headerCount;
    }

    /**
     * Scans in display order and returns a new list; the adapter's rows are left as they are.
     */
    public ArrayList<MediaListItem> getSelectedItems() {
    	ArrayList<MediaListItem> selectedItems = new ArrayList<MediaListItem>();
    	for (int i = 0; i < items.size(); i++) {
    		MediaListItem item = items.get(i);
			if (item.isSelected()) {
    			selectedItems.add(item);
    		}
    	}
    	return selectedItems;
    }

    public void clearSelection() {
    	for (int i = 0; i < items.size(); i++) {
    		MediaListItem item = items.get(i);
    		if (item.isSelected()) {
    			item.setSelected(false);
    			// Row index i maps to adapter position i + headerCount, past the top row.
    			notifyItemChanged(i + headerCount);
    		}
    	}
    	// The count restarts at zero once every selected row is cleared.
    	selectedCount = 0;
    }
    
    private int selectedCount;
	/**
	 * Flips one row's selection, redraws that row and moves the count by one toward the new state,
	 * then reports the count. The row's position comes from indexOf, which compares with equals.
	 */
	public void toggleSelection(MediaListItem item) {
		int pos = items.indexOf(item);
		item.setSelected(!item.isSelected());
		notifyItemChanged(pos + headerCount);
		if (item.isSelected()) {
			selectedCount++;
		} else {
			selectedCount--;
		}
        activity.updateSelectionCount(selectedCount);
	}

	private GroupingTask groupTask;
    /**
     * buildIndex runs off the main thread and hands its rows to RefreshHandler group by group.
     * onPostExecute runs on the main thread.
     */
    private class GroupingTask extends AsyncTask<ItemSource,Object,ItemSource> {
    	@Override
    	protected ItemSource doInBackground(ItemSource... args) {
    		return buildIndex(args);
    	}

    	@Override
    	protected void onPostExecute(ItemSource result) {
    		onIndexFinished(result);
    	}

    	protected ItemSource buildIndex(ItemSource...args) {
    		// A cancelled task returns before grouping anything.
    		if (isCancelled()) {
    			return mediaSet;
    		}
        	MessageDigest md = null;
        	try {
    			// If SHA-1 is unavailable, md stays null and every entry is kept.
    			md = MessageDigest.getInstance("SHA-1");
    		} catch (NoSuchAlgorithmException e) {
    			ThrowableExtension.printStackTrace(e);
    		}
        	// Keys seen across all groups of this run, so a repeat found in a later group is
        	// dropped as well.
        	LongSparseArray<MediaListItem> medias = new LongSparseArray<>();
        	if (groupIndex == -1) groupIndex = 1;
	        for (int i = 0; i < mediaSet.getCapacity(); i++) {
	        	ItemSource is = mediaSet.getItemAt(i);
	        	MediaListItem item = new MediaListItem(is, nextId);
	        	ArrayList<BitmapItem> its = is.getItems(0, is.getCount());
	        	// An empty child set posts nothing and leaves groupIndex and nextId unchanged.
	        	if (its.size() == 0) continue;
	        	ArrayList<MediaListItem> sublist = new ArrayList<MediaListItem>();
	        	for (int j = 0; j < its.size(); j++) {
	        		MediaListItem subitem = new MediaListItem(is, its.get(j), nextId, groupIndex);
	        		// The casts require every entry to be a MediaItem.
	        		long time = ((MediaItem)its.get(j)).getMedia().productionDate;
	        		String path = ((MediaItem)its.get(j)).getMedia().localPath;
	        		if (md != null) {
	        			// skip entries whose path and time were already seen
		        		md.update((path + time).getBytes());
		    	    	// digest() also resets md, so each entry's hash starts fresh.
		    	    	byte[] digest = md.digest();
		    	    	ByteBuffer buffer = ByteBuffer.allocate(20);
		    	        buffer.put(digest);
		    	        ((Buffer) buffer).flip();
		    	        // The key is the first 8 bytes of the 20-byte digest, read big-endian,
		    	        // which is ByteBuffer's default order.
		    	        long key = buffer.getLong();
		        		if (medias.indexOfKey(key) < 0) {
		        			medias.put(key, subitem);
		        			sublist.add(subitem);
		        		}
	        		} else {
	        			sublist.add(subitem);
	        		}
	        	}
	        	ArrayList<MediaListItem> rows = new ArrayList<MediaListItem>();
	        	// A group whose entries all repeated still sends a list, but an empty one with no
	        	// header, which only refreshes the view; groupIndex still advances for it.
	        	if (sublist.size() > 0) {
		        	rows.add(item);
		        	rows.addAll(sublist);
	        	}
	        	// One refresh per group lets rows appear while grouping continues. The rows join
	        	// items in RefreshHandler, on the thread that reads them.
	        	refreshHandler.sendMessage(refreshHandler.obtainMessage(0, rows));
	        	groupIndex++;
	        	// Ids advance by one for the header plus every entry kept, so that each id is its
	        	// header's adapter position. For example, nextId 1 and 4 entries kept make the next
	        	// group start at 6.
	        	if (sublist.size() > 0) {
	        		nextId += 1 + sublist.size();
	        	}
	        }
	        return mediaSet;
    	}

    	protected void onIndexFinished(ItemSource result) {
    		// Clearing groupTask lets startGrouping run again.
    		groupTask = null;
    	}
    }
}
