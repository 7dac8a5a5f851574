/*
 * Lays out a photo-selection list as a four-column grid whose span sizes come from the adapter's
 * view types, so type 1 items fill a whole row and type 2 items sit four to a row.
 */
package com.priravel.browser.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

public class PhotoBookPhotoSelectionLayoutManager extends GridLayoutManager {

    public PhotoBookPhotoSelectionLayoutManager(
            final Context context, final PhotoSelectionAdapter adapter) {
        super(context, 4);
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(final int position) {
                int itemViewType = adapter.getItemViewType(position);
                switch (itemViewType) {
                    case 1:
                        return 4;
                    case 2:
                        return 1;
                    default:
                        // Any other view type is rejected, so a new type in the adapter needs its
                        // own case here.
                        throw new IllegalStateException("itemViewType=" + itemViewType);
                }
            }
        });
    }
}
