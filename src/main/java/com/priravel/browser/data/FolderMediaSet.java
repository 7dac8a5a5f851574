/*
 * Exposes the media of one Month or Cluster payload as a lazily built list of item paths.
 * setPayload must supply the source before first use. getCount, getPaths, appendItems, deleteItem
 * and getRange then call ensureLoaded, which picks a Month query from the parent's Cluster state,
 * or takes the Cluster's own media list, and creates one child path and item per media. For paths
 * starting with "/jscluster/time", matched pairs across media types 1 and 2 are collapsed. refresh
 * detaches and drops the list so the next access reloads, and getLastModified renews the sequence
 * when the parent changed later.
 */
package com.priravel.browser.data;

import android.text.TextUtils;

import com.priravel.browser.app.AppComponents;

import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsbv.client.Cluster;
import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.client.Media;
import jp.co.milarix.jsbv.client.MergedCluster;
import jp.co.milarix.jsbv.client.Month;
import jp.co.milarix.jsbv.cloud.DeviceInfoProvider;

public class FolderMediaSet extends ItemSource implements ClusterSource {
	/**
	 * Guards the sequence check-and-renew in getLastModified.
	 */
	public final Object lock = new Object();
	private AppComponents app;
	/**
	 * Set by setPayload; ensureLoaded and loadRange only handle a value whose exact class is Month
	 * or Cluster.
	 */
	private Object source;
	private DataManager loader;
	/**
	 * Null means not loaded yet; ensureLoaded fills it and refresh resets it to null.
	 */
	private ArrayList<Path>paths;
	private ArrayList<DataItem>items;
	private String label;
	private ItemSource parent;
	private int mediaType;
	/**
	 * Parent path for item children; the constructor assigns it from its path only for mediaType 1
	 * and 5 to 12, and otherwise leaves it null.
	 */
	private final Path mediaPath;
	
	private void ensureLoaded(){
		if (paths == null){
            // Compares exact class names, so a subclass of Month does not take this branch, and at
            // the later check a MergedCluster payload does not count as a Cluster.
            boolean isMonth = source.getClass().getName().equals(Month.class.getName());
            List<Media> mediaList = null;
            if (isMonth){
                Month month = ((Month) source);
                Integer virtualMode = null;
                List<Long> serverIdsInCluster = null;
                if(parent != null && parent.getState() != null) {
                    int groupType = parent.getGroupCount();
                    Object parentObj = null;
                    // Id filtering applies only for parent group counts 5, 7, 9 or 11 with a state
                    // of exactly Cluster or MergedCluster. In that case serverId followed by
                    // relatedIds becomes the id filter and mode becomes virtualMode; otherwise
                    // both stay null.
                    if(groupType == 5
                            || groupType == 7
                            || groupType == 9
                            || groupType == 11) {
                        if ((parentObj = parent.getState()) != null
                                && (parentObj.getClass().getName().equals(Cluster.class.getName()) || parentObj.getClass().getName().equals(MergedCluster.class.getName()))) {
                            Cluster cluster = (Cluster)parentObj;
                            Long clusterId = ((Cluster)cluster).serverId;
                            virtualMode = ((Cluster)cluster).mode;

                            serverIdsInCluster = new ArrayList<Long>();
                            serverIdsInCluster.add(clusterId);
                            serverIdsInCluster.addAll(cluster.relatedIds);
                        }
                    }
                }
                // instanceof, unlike the class-name checks above, also accepts subclasses; the
                // exclusion list is the cluster's excludedIds plus alternateServerId when it is
                // non-null and not already present.
                Cluster c = (parent != null && parent.getState() instanceof Cluster) ? (Cluster)parent.getState() : null;
                List<Long> excludedServerId = new ArrayList<Long>();
                if(c != null) {
                    excludedServerId.addAll(c.excludedIds);
                    if(c.alternateServerId != null && !excludedServerId.contains(c.alternateServerId)) {
                        excludedServerId.add(c.alternateServerId == null ? null : (Long)c.alternateServerId);
                    }
                }
                // The first match wins: non-empty mediaIdsToExclude uses loadMediaWithTags.
                // clusterType 4 loads by folder when the name starts with "#000" (a name "#0001"
                // passes c.serverId) and by query on the name otherwise. Anything else uses
                // loadMediaByIds, with a null id array when no filter was collected.
                if (c != null && c.mediaIdsToExclude != null && c.mediaIdsToExclude.size() > 0) {
                    mediaList = month.loadMediaWithTags(this.app.getAppContext(), virtualMode, excludedServerId, c.mediaIdsToExclude != null ? (Long[])c.mediaIdsToExclude.toArray(new Long[c.mediaIdsToExclude.size()]) : null);

                }else if (c != null && c.clusterType == 4) {
                    if (c.clusterName.startsWith("#000")) {
                        mediaList = month.loadMediaByFolder(this.app.getAppContext(), virtualMode, c.serverId);
                    } else {
                        mediaList = month.loadMediaByQuery(this.app.getAppContext(), virtualMode, c.clusterName);
                    }
                } else  {
                    mediaList = month.loadMediaByIds(this.app.getAppContext(), virtualMode, excludedServerId, serverIdsInCluster != null ? (Long[])serverIdsInCluster.toArray(new Long[serverIdsInCluster.size()]) : null);
                }

            } else if (this.source.getClass().getName().equals(Cluster.class.getName())){
                List<Media> mediaObjList = ((Cluster)this.source).getMediaList();
                mediaList = mediaObjList;
			}

            // A null list leaves paths null, so the whole load is retried on the next access.
            if (mediaList != null){
				int count = mediaList.size();
				paths = new ArrayList<Path>(count);
				this.items = new ArrayList<DataItem>(count);
                for(int i = 0; i < count; ++i) {
                    Media m = mediaList.get(i);
                    // The child segment joins index and localId with "_": index 3 and localId 42 give
                    // "3_42", so (1, 23) and (12, 3) stay apart.
                    Path p = mediaPath.getChild(i + "_" + m.localId);
                    // fileType 8 builds a MediaItem and every other type a LocalVideoItem; paths
                    // and items keep the order of mediaList.
                    if(m.fileType == 8)
                    {
                        MediaItem s = new MediaItem(p, this.app, m);
                        this.items.add(s);
                    }
                    else
                    {
                        LocalVideoItem s = new LocalVideoItem(p, this.app, m);
                        this.items.add(s);
                    }
                    int sourceId = m.sourceType;
                    paths.add(p);
                }
            }

            // Duplicate pruning runs only for sets whose own path starts with this prefix.
            if(path.toString().startsWith("/jscluster/time")) {

                removeDuplicateMedia();
            }
			if (paths==null){
			}
		}
	}
	/**
	 * Sorts paths into media type 1 and type 2 items. For each type-1 item it finds the first
	 * type-2 item with the same original path whose source equals, ignoring case, the js3 device
	 * id if that item is downloaded, or the manage device id if not. The type-2 item is linked to
	 * the type-1 item and the type-1 path is dropped: A (type 1) and B (type 2, downloaded, source
	 * equal to js3DeviceId) sharing "/x.jpg" leave only B, linked to A.
	 */
	private void removeDuplicateMedia() {
		if (this.paths != null && this.paths.size() > 1) {
			int count = this.paths.size();


			ArrayList<Path> MediaListJG = new ArrayList<Path>();
			ArrayList<Path> MediaListJS = new ArrayList<Path>();

			String jsbvJG = null;
			String jsbvJS = null;

			for (int i = 0; i < count; i++) {
				Path p = this.paths.get(i);

				MediaItem s1 = (MediaItem) p.getObject();
				if(s1.getMediaType() == 1){
					MediaListJG.add(paths.get(i));
				}
				else if(s1.getMediaType() == 2){
					MediaListJS.add(paths.get(i));
				}
			}

			try {
				// If the device ids cannot be resolved, both stay null, equalsIgnoreCase(null) is
				// false, and nothing is removed.
				JsbvClient.DeviceIds ids = JsbvClient.resolveDeviceIds(app.getAppContext());
				jsbvJS =  ids.js3DeviceId;
				jsbvJG = ids.manageDeviceId;
			} catch (DeviceInfoProvider.ProviderException e) {
			}

			ArrayList<Path> duplicatesMediaList = new ArrayList<Path>();
			int countJG = MediaListJG.size();
			int countJS = MediaListJS.size();
			if(countJG > 0 && countJS > 0)
			{
				for (int i = 0; i < countJG; i++) {
					MediaItem s1 = (MediaItem) MediaListJG.get(i).getObject();
					for (int j = 0; j < countJS; j++) {
						MediaItem s2 = (MediaItem) MediaListJS.get(j).getObject();
						if (TextUtils.equals(s1.getOriginalPath(), s2.getOriginalPath()) &&
								(s2.getSource().equalsIgnoreCase(s2.isDownloaded()?jsbvJS:jsbvJG))) {
							s2.setLinkedItem(s1);

							duplicatesMediaList.add(MediaListJG.get(i));
							// Stops at the first match, so each type-1 item is linked to at most
							// one type-2 item.
							break;
						}
					}
				}
			}

			if (duplicatesMediaList.size() > 0) {
				for (int i = 0; i < duplicatesMediaList.size(); i++) {
					// ArrayList.remove(Object) drops the first path equal to the duplicate; the
					// items list is left as it was.
					this.paths.remove(duplicatesMediaList.get(i));
				}
			}
		}
	}
	/**
	 * Reloads the media list and builds fresh items for a window beginning at start, pairing each
	 * media with paths.get(i) by index. Its selection follows ensureLoaded, but it filters ids
	 * only for group counts 5 and 7 with an exact Cluster state and has no mediaIdsToExclude
	 * branch.
	 */
	private ArrayList<BitmapItem> loadRange(int start, int count, DataManager source){
		List<Media> mediaList = null;
        boolean isMonth = this.source.getClass().getName().equals(Month.class.getName());

        if (isMonth){
            Month month = ((Month) this.source);
            Integer virtualMode = null;
            List<Long> serverIdsInCluster = null;
            if(parent != null && parent.getState() != null) {
                int groupType = parent.getGroupCount();
                Object parentObj = null;
                if(groupType == 5
                        || groupType == 7) {
                    if ((parentObj = parent.getState()) != null
                            && parentObj.getClass().getName().equals(Cluster.class.getName())) {
                        serverIdsInCluster = new ArrayList<Long>();
                        Cluster cluster = (Cluster)parentObj;
                        serverIdsInCluster.add(((Cluster)cluster).serverId);
                        serverIdsInCluster.addAll(cluster.relatedIds);
                        virtualMode = cluster.mode;
                    }
                }
            }
            Cluster c = (parent != null && parent.getState() instanceof Cluster) ? (Cluster)parent.getState() : null;
            List<Long> excludedServerId = new ArrayList<Long>();
            if(c != null) {
                excludedServerId.addAll(c.excludedIds);
                if(!excludedServerId.contains(c.alternateServerId)) {
                    excludedServerId.add(c.alternateServerId == null ? null : (Long)c.alternateServerId);
                }
            }
            if (c != null && c.clusterType == 4) {
                if (c.clusterName.startsWith("#000")) {
                    mediaList = month.loadMediaByFolder(this.app.getAppContext(), virtualMode, c.serverId);
                } else {
                    mediaList = month.loadMediaByQuery(this.app.getAppContext(), virtualMode, c.clusterName);
                }
            } else {
                mediaList = month.loadMediaByIds(this.app.getAppContext(), virtualMode, excludedServerId, serverIdsInCluster != null ? (Long[])serverIdsInCluster.toArray(new Long[serverIdsInCluster.size()]) : null);
            }
        } else if (this.source.getClass().getName().equals(Cluster.class.getName())){
            List<Media> mediaObjList = ((Cluster)this.source).getMediaList();
            mediaList = mediaObjList;
		}
		
		int total = mediaList.size();
		
		// A count of -1 means up to the end. Example: start 10, count 5 and total 12 give end
		// min(12, 15) = 12 and wlen 2.
		int end = (count == -1) ? total : count;
		end += start;
		end = Math.min(total, end);

		int wlen = end - start;
		if (start >= end) {
			return new ArrayList<BitmapItem>();
		}
		if (start >= total) {
			return new ArrayList<BitmapItem>();
		}
		BitmapItem[] items = new BitmapItem[wlen];
		ArrayList<BitmapItem> result = new ArrayList<BitmapItem>(items.length);
		int count_limit = 0;
		// Media whose fileType is neither 8 nor 32 are skipped, so the loop can read past end
		// until wlen items are built or the list runs out.
		for (int i = start; i < total; i++) {
			Media m = mediaList.get(i);
			Path p = paths.get(i);
			BitmapItem s = null;
            if(m.fileType == 8)
            {
                s = new MediaItem(p, this.app, m);
            }
            else if(m.fileType == 32)
            {
                s = new LocalVideoItem(p, this.app, m);
            }
			if (s == null)
				continue;
			
			result.add(s);
			count_limit++;
			if(count_limit == wlen)
				return result;
		}
		return result;
	}
	/**
	 * Returns items already attached to paths from start onward; at the first path without one, it
	 * hands the remainder to loadRange and stops. Example: total 6, start 0 and count 10 give last
	 * 6. If path 4 is bare, paths 0 to 3 are copied and loadRange(4, 6) supplies the rest,
	 * clamping to total itself.
	 */
	public ArrayList<BitmapItem> getRange(int start, int count,
			DataManager source) {
			ensureLoaded();
			if (this.paths == null || this.paths.size() == 0 ) return new ArrayList<BitmapItem>();
			int total = this.paths.size();
			int end = (count == -1) ? total : count;
			end += start;
			int last = Math.min(total, end);

			int wlen = last - start;
			if (start >= last) {
				return new ArrayList<BitmapItem>();
			}
			if (start >= total) {
				return new ArrayList<BitmapItem>();
			}
			ArrayList<BitmapItem> result = new ArrayList<BitmapItem>(
					wlen);
			// items not yet attached to their paths are built from the media list
			while(start < last)
			{
				BitmapItem s = (BitmapItem)this.paths.get(start).getObject();
				if (s != null)
				{
					result.add(s);
					start++;
					continue;
				}
				// end - start uses the requested end, not last, and start has already moved past
				// the attached items.
				ArrayList<BitmapItem> list=loadRange(start, end - start, source);
				int count3=list.size();
				for (int i = 0; i < count3; i++) {
						result.add(list.get(i));
				}
				break;
			}
			return result;
	}
	
	@Override
	protected int appendItems(ItemVisitor visitor, int count) {
			if (this.paths == null){
				ensureLoaded();
			}
			// Lets the loader walk the loaded paths with the visitor and count, then reports the
			// number of paths.
			this.loader.visitItems(this.paths, visitor, count);
			return paths.size();
	}
	@Override
	public ArrayList<BitmapItem> getItems(int start, int count)
	{
		return getRange(start, count, this.loader);
	}
	@Override
	public int getCount() {
			if (this.paths == null){
				ensureLoaded();
			}
		return paths.size();
	}
	@Override
	public ArrayList<Path> getPaths() {
		if (null == this.paths) {
			ensureLoaded();
		}
		// Returns a copy, so callers cannot change the internal list.
		return new ArrayList<Path>(paths);
	}
	/**
	 * Registers as an observer of a non-null parent. Although default comes before case 1, switch
	 * matches labels regardless of order, so type 1 still keeps the path. The path's object is set
	 * to this set only when both mediaPath and parent are non-null.
	 */
	public FolderMediaSet(Path path, AppComponents layers, DataManager manager,
			ItemSource parent, int mediaType) {
		super(path, nextSequence());
		this.app = layers;
		paths = null;
		label= "";
		this.loader=manager;
		this.parent=parent;
		if (this.parent!=null){
			this.parent.addObserver(this);
		}
		this.mediaType=mediaType;
		switch (mediaType) {
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:{
			this.mediaPath = path;
			break;
		}
		default: {
			mediaPath=null;
		}
			break;
		case 1: {
			this.mediaPath = path;
			break;
		}
		}
		if (mediaPath !=null && parent!=null) {
			mediaPath.setObject(this);
		}
	}

	@Override
	public boolean deleteItem() {
		if (paths == null){
			ensureLoaded();
		}
		loader.visitItems(paths, new ItemSource.ItemVisitor(){

			@Override
			public void visit(int index, BitmapItem item) {
				// flag bit 1 marks items that support deletion
				if ((item.getFlags() & 1)!=0){
					item.deleteItem();
				}
			}
			
		} , 0);
		// Returns true regardless of what the individual deletes return.
		return true;
	}
	@Override
	public boolean removeItems(DataItem items[])
	{
		// Only items[0] is acted on; its path leaves the list only when deleteItem succeeds.
		if (items != null)
		{
			MediaItem item = null;
			item = (MediaItem)items[0];
			boolean res = item.deleteItem();
			if (res == true)
				this.paths.remove(item.getPath());
			return res;
		}
		return false;
	}
	/**
	 * Calls deleteForcefully on items[0] alone and returns its result; unlike removeItems it
	 * leaves paths unchanged.
	 */
	public boolean isSelectionFavorite(DataItem items[])
	{
		if (items != null)
		{
			MediaItem item = null;
			item = (MediaItem)items[0];
			boolean res = item.deleteForcefully();
			return res;
		}
		return false;
	}
	@Override
	public int getFlags() {
		return 1029;
	}
	@Override
	public void refresh() {
		// Clearing each path's object first keeps getRange from returning stale items after a
		// reload; nulling both lists makes the next access call ensureLoaded.
		if (paths != null) {
			int i = 0;
			while (i < paths.size()) {
				Path p = paths.get(i);
				p.setObject((DataItem) null);
				i++;
			}
			paths.clear();
			paths = null;
		}
		if (items != null) {
			items.clear();
			items = null;
		}
	}
	@Override
	public String getTitle() {
		return label;
	}
	@Override
	public void setPayload(Object item)
	{
		this.source = item;
	}
	public void setLabel(String lablel_) {
		this.label = lablel_;
	}
	
	@Override
	public int getKind() {
		// Delegates to parent, so parent must be non-null here, as it must in getLastModified.
		return parent.getKind();
	}

	@Override
	public long getLastModified() {
		// A parent modified after this set's sequence causes a new sequence, so observers also see
		// this set as changed.
		synchronized(lock){
			if (parent.getLastModified()>sequence){
				sequence=nextSequence();
			}
		}
		return sequence;
	}
	@Override
	public int getSortOrder() {
		return 0;
	}
	@Override
	public int getCountBetween(int timestampStart, int timestampEnd) {
		getRange(timestampStart, timestampEnd, this.loader);
		return 0;
	}
}
