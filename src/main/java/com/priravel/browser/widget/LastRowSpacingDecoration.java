/*
 * Adds bottom spacing under the items that this decoration counts as the final row, but only when
 * the adapter holds more than four items.
 */
package com.priravel.browser.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class LastRowSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int bottomSpacing;

    public LastRowSpacingDecoration(final int bottomSpacing) {
        this.bottomSpacing = bottomSpacing;
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
        final int itemCount = parent.getAdapter().getItemCount();
        // Counts items after the first, wrapping in fours: 10 items give 9 % 4 = 1, so only
        // position 9 is padded; 9 items give 0, which becomes 4, so positions 5 to 8 are padded.
        int lastRowCount = ((itemCount - 1) % 4);
        if (lastRowCount == 0) {
            lastRowCount = 4;
        }

        final int childAdapterPosition = parent.getChildAdapterPosition(view);
        if (4 < itemCount && itemCount - lastRowCount <= childAdapterPosition) {
            outRect.bottom = bottomSpacing;
        }
    }
}
