package com.priravel.browser.widget;

import com.priravel.browser.data.BitmapItem;
import com.priravel.browser.data.ItemSource;

/**
 * Pojo for items.
 */
public class MediaListItem {
    //item source which this item belongs to
    public ItemSource source;
    //images or videos, null for a header
    public BitmapItem media;
    
    /**
     * Set by the adapter. A locked item ignores taps in MediaViewHolder.
     */
    public boolean selected;
    public boolean locked;
    //position of the section header in the adapter
    public int position;
    //section index of the item
    public int offset;

    /**
     * Header constructor. media stays null, so isHeader returns true.
     */
    public MediaListItem(ItemSource source, int parentPosition) {
        this.source = source;
        this.position = parentPosition;
    }
    
    /**
     * The argument named position is stored in offset as the section index. parentPosition goes
     * into position.
     */
    public MediaListItem(ItemSource source, BitmapItem media, int parentPosition, int position) {
        this.source = source;
        this.media = media;
        this.position = parentPosition;
        this.offset = position;
    }
    
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public boolean isLocked() {
        return this.locked;
    }
    
    public boolean isHeader() {
        return media == null;
    }
}
