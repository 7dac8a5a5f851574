/*
 * Item source that is itself a data item. It reports a count and pages of bitmap items, and
 * appendItems walks those pages, feeding a visitor with running indices. The defaults describe an
 * empty source: count 0 and empty pages. getItemAt, getNextLevel and removeItems throw unless a
 * subclass overrides them. Observers are kept in a weak map.
 */
package com.priravel.browser.data;

import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.WeakHashMap;

public abstract class ItemSource extends DataItem {
	/**
	 * Weak keys let an observer be collected once nothing else references it. The values are
	 * unused and stored as null.
	 */
	private WeakHashMap<ClusterSource, Object> observers =	new WeakHashMap<ClusterSource, Object>();

	public ItemSource(Path path, long sequence) {
		super(path, sequence);
	}

	public interface ItemVisitor {
		public void visit(int index, BitmapItem item);
	}

	/**
	 * Returns getCount rather than the number of items actually visited. Example: a count of 1200
	 * with offset 10 fetches pages of 500, 500 and 200 and visits indices 10 through 1209.
	 */
	protected int appendItems(ItemVisitor visitor, int offset) {
		getLastModified();
		int N = getCount();
		// items are fetched in pages of at most 500
		for (int i = 0; i < N; ) {
			int n = Math.min(500, N - i);
			ArrayList<BitmapItem> list = getItems(i, n);
			for (int j = 0; j < list.size(); j++) {
				visitor.visit(offset + i + j, list.get(j));
			}
			i += n;
		}
		return N;
	}

	public void appendItems(ItemVisitor visitor) {
		appendItems(visitor, 0);
	}

	/**
	 * Returns an empty list by default, so appendItems visits nothing when a subclass reports a
	 * nonzero count but keeps this method.
	 */
	public ArrayList<BitmapItem> getItems(int start, int count) {
		return new ArrayList<BitmapItem>();
	}

	public ItemSource getItemAt(int index) {
		throw new IndexOutOfBoundsException();
	}
	abstract public String getTitle();
	abstract public long getLastModified();
	public int getSortOrder() { return 0; }

	public int getGroupCount() {
		return 0;
	}

	public void refresh() {
	};

	public int getCapacity() {
		return 0;
	}

    public ItemSource getNextLevel() {
        throw new IndexOutOfBoundsException();
    }
	public void setPayload(Object payload) {}
	public Object getState() { return null; }
	public ArrayList<BitmapItem> getSubItems() {
		return null;
	}

    public boolean removeItems(DataItem[] dataItems) {
		throw new UnsupportedOperationException();
    }

	public void addObserver(ClusterSource observer) {
		if (!observers.containsKey(observer)) {
			observers.put(observer, null);
		}
	}

	/**
	 * Formats the millisecond timestamp as a four-digit year, a dot and a two-digit month in the
	 * device's default time zone.
	 */
	public String formatMonth(long value) {
		return DateFormat.format("yyyy.MM", value).toString();
	}

    public int getCount() {
        return 0;
    }

    public int getCountBetween ( int start, int end) {
        return 0;
    }

    public ArrayList<Path> getPaths() {
        return null;
    }

    public void setPaths(ArrayList<Path> paths) { }
}
