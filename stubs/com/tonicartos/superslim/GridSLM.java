// Stand-in for SuperSLiM's GridSLM (sectioned RecyclerView layout): ID names the grid section layout,
// and LayoutParams carries what LayoutManager needs to place a view in its section.
package com.tonicartos.superslim;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Holds only the section id and the layout params that carry each view's section settings, and it
 * cannot be constructed. SuperSLiM's GridSLM is itself the section layout manager that places a
 * grid section's views, and this stub lays nothing out.
 */
public final class GridSLM {

    public static final String ID = "grid";

    private GridSLM() {
    }

    public static class LayoutParams extends SectionParams {

        public boolean isHeader;
        public int headerDisplay = HEADER_INLINE;
        public boolean headerStartMarginIsAuto = true;
        public boolean headerEndMarginIsAuto = true;

        LayoutParams(int width, int height) {
            super(width, height);
        }

        LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        /** source itself when it already is one, else a copy of it. */
        public static LayoutParams from(ViewGroup.LayoutParams source) {
            if (source == null) {
                return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            return source instanceof LayoutParams ? (LayoutParams) source : new LayoutParams(source);
        }

        public boolean isHeaderInline() {
            return (headerDisplay & HEADER_INLINE) != 0;
        }

        public boolean isHeaderOverlay() {
            return (headerDisplay & HEADER_OVERLAY) != 0;
        }

        public void setSlm(String id) {
            slm = id;
        }

        public void setNumColumns(int columns) {
            numColumns = columns;
            columnWidth = -1;
        }

        public void setColumnWidth(int width) {
            columnWidth = width;
            numColumns = -1;
        }

        public void setFirstPosition(int position) {
            firstPosition = position;
        }

        @Override
        boolean header() {
            return isHeader;
        }

        @Override
        int display() {
            return headerDisplay;
        }

        @Override
        boolean startMarginAuto() {
            return headerStartMarginIsAuto;
        }

        @Override
        boolean endMarginAuto() {
            return headerEndMarginIsAuto;
        }

        @Override
        void setHeader(boolean header, int display, boolean startMarginAuto, boolean endMarginAuto) {
            isHeader = header;
            headerDisplay = display;
            headerStartMarginIsAuto = startMarginAuto;
            headerEndMarginIsAuto = endMarginAuto;
        }
    }
}
