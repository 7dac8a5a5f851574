// Part of the stand-in for SuperSLiM (sectioned RecyclerView layout): what LayoutManager reads from
// GridSLM.LayoutParams.
package com.tonicartos.superslim;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;

abstract class SectionParams extends RecyclerView.LayoutParams {

    /**
     * headerDisplay bits: inline (a row of its own above the section's rows), at the end side, over
     * the rows. A header without the inline bit sits beside the rows, at the start unless the end bit
     * is set; the other bits (start side, sticky) change nothing here.
     */
    static final int HEADER_INLINE = 0x01;
    static final int HEADER_ALIGN_END = 0x04;
    static final int HEADER_OVERLAY = 0x08;

    /** fixed column count, or -1 */
    int numColumns = -1;
    /** column width in px, or -1 */
    int columnWidth = -1;
    /** adapter position of the section's first view (its header, if it has one), or -1 */
    int firstPosition = -1;
    /** section layout id; GridSLM.ID lays the section out as a grid, anything else one view a row */
    String slm;

    SectionParams(int width, int height) {
        super(width, height);
    }

    SectionParams(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    SectionParams(ViewGroup.LayoutParams source) {
        super(source instanceof ViewGroup.MarginLayoutParams
                ? (ViewGroup.MarginLayoutParams) source : new ViewGroup.MarginLayoutParams(source));
        if (source instanceof SectionParams) {
            SectionParams other = (SectionParams) source;
            numColumns = other.numColumns;
            columnWidth = other.columnWidth;
            firstPosition = other.firstPosition;
            slm = other.slm;
            setHeader(other.header(), other.display(), other.startMarginAuto(), other.endMarginAuto());
        }
    }

    abstract boolean header();

    abstract int display();

    abstract boolean startMarginAuto();

    abstract boolean endMarginAuto();

    abstract void setHeader(boolean header, int display, boolean startMarginAuto, boolean endMarginAuto);
}
