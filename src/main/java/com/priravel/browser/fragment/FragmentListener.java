/*
 * Callbacks a HeadImageFragment makes to its host when items load, the header source changes, or a
 * position or item is selected.
 */
package com.priravel.browser.fragment;

import com.priravel.browser.data.ItemSource;

public interface FragmentListener {
	 public void onItemsLoaded(HeadImageFragment fragment, ItemSource items);
	 public void onHeaderChanged(ItemSource source);
	 public void onPositionSelected(HeadImageFragment fragment, int index);
	  public void onItemSelected(HeadImageFragment fragment, ItemSource item);
}
