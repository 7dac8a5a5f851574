// Stand-in for SuperSLiM's LayoutManager (sectioned RecyclerView layout). Lays the items out top to
// bottom in sections: views with the same first position (GridSLM.LayoutParams) form a
// section, a section's first view is its header when it is marked so, and the section's items fill
// rows of its column count (a fixed count, or as many columns of the column width as fit; one column
// when the section layout is not GridSLM.ID). An inline header is a row of its own; another header
// sits at the start (or, with the end bit, at the end) beside the section's rows, which leave room
// for it when its margin is auto, and an overlay header lies over them. Headers scroll with the list.
package com.tonicartos.superslim;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class LayoutManager extends RecyclerView.LayoutManager
        implements RecyclerView.SmoothScroller.ScrollVectorProvider {

    /** What the first view of a section says about the section. */
    private static final class Section {
        final int first;
        final boolean header;
        final int display;
        final boolean startMarginAuto;
        final boolean endMarginAuto;
        final int numColumns;
        final int columnWidth;
        final boolean grid;
        /** width with margins of a header beside the rows */
        int headerWidth;

        Section(int first, SectionParams lp) {
            this.first = first;
            header = lp.header();
            display = lp.display();
            startMarginAuto = lp.startMarginAuto();
            endMarginAuto = lp.endMarginAuto();
            numColumns = lp.numColumns;
            columnWidth = lp.columnWidth;
            grid = GridSLM.ID.equals(lp.slm);
        }

        /** a header that takes no row of its own */
        boolean sideHeader() {
            return header && (display & SectionParams.HEADER_INLINE) == 0;
        }

        boolean alignEnd() {
            return (display & SectionParams.HEADER_ALIGN_END) != 0;
        }

        int contentStart() {
            return header ? first + 1 : first;
        }
    }

    private final SparseArray<Section> sections = new SparseArray<Section>();
    private final Rect insets = new Rect();
    /**
     * Only scrollToPosition sets this. The stub keeps no saved instance state, whereas SuperSLiM's
     * LayoutManager saves and restores its anchor position and offset.
     */
    private int pendingPosition = RecyclerView.NO_POSITION;

    public LayoutManager(Context context) {
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new GridSLM.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return new GridSLM.LayoutParams(c, attrs);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return new GridSLM.LayoutParams(lp);
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        return lp instanceof SectionParams;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    /** First visible adapter position, or RecyclerView.NO_POSITION. */
    public int findFirstVisibleItemPosition() {
        int found = RecyclerView.NO_POSITION;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isVisible(child)) {
                int position = getPosition(child);
                if (found == RecyclerView.NO_POSITION || position < found) {
                    found = position;
                }
            }
        }
        return found;
    }

    /** Last visible adapter position, or RecyclerView.NO_POSITION. */
    public int findLastVisibleItemPosition() {
        int found = RecyclerView.NO_POSITION;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isVisible(child)) {
                found = Math.max(found, getPosition(child));
            }
        }
        return found;
    }

    @Override
    public void scrollToPosition(int position) {
        pendingPosition = position;
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext());
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        if (getChildCount() == 0) {
            return null;
        }
        return new PointF(0, targetPosition < firstPosition() ? -1 : 1);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int count = state.getItemCount();
        sections.clear();
        if (count == 0) {
            removeAndRecycleAllViews(recycler);
            return;
        }
        int anchor = 0;
        int anchorTop = getPaddingTop();
        if (pendingPosition != RecyclerView.NO_POSITION) {
            anchor = pendingPosition;
        } else {
            boolean found = false;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
                if (!lp.isItemRemoved() && (!found || getPosition(child) < anchor)) {
                    found = true;
                    anchor = getPosition(child);
                    anchorTop = top(child);
                }
            }
        }
        anchor = Math.max(0, Math.min(anchor, count - 1));
        detachAndScrapAttachedViews(recycler);

        // The layout starts at the beginning of the anchor's row.
        View anchorView = recycler.getViewForPosition(anchor);
        int first = sectionFirst(anchorView, anchor);
        Section section = section(first, recycler, anchorView, anchor);
        int start = anchor;
        if (anchor != first) {
            int contentStart = section.contentStart();
            int rowStart = contentStart + (anchor - contentStart) / columns(section) * columns(section);
            start = rowStart == contentStart && section.sideHeader() ? first : rowStart;
        }
        if (start != anchor) {
            recycler.recycleView(anchorView);
            anchorView = null;
        }
        boolean infinite = isInfinite();
        int limit = infinite ? Integer.MAX_VALUE : getHeight() - getPaddingBottom();
        fillDown(recycler, state, start, anchorTop, anchorTop, -1, limit, anchorView);
        fillUp(recycler, state, getPaddingTop());
        if (infinite || getChildCount() == 0) {
            return;
        }

        // No gap below the last item or above the first.
        int bottomEdge = getHeight() - getPaddingBottom();
        if (lastPosition() == count - 1 && maxBottom() < bottomEdge) {
            offsetChildrenVertical(bottomEdge - maxBottom());
            fillUp(recycler, state, getPaddingTop());
        }
        if (firstPosition() == 0 && minTop() > getPaddingTop()) {
            offsetChildrenVertical(getPaddingTop() - minTop());
            fillDownFromChildren(recycler, state, bottomEdge);
        }
        recycleOutside(recycler);
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        pendingPosition = RecyclerView.NO_POSITION;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || dy == 0) {
            return 0;
        }
        int consumed;
        if (dy > 0) {
            int bottomEdge = getHeight() - getPaddingBottom();
            fillDownFromChildren(recycler, state, bottomEdge + dy);
            consumed = Math.min(dy, Math.max(0, maxBottom() - bottomEdge));
        } else {
            fillUp(recycler, state, getPaddingTop() + dy);
            consumed = Math.max(dy, Math.min(0, minTop() - getPaddingTop()));
        }
        offsetChildrenVertical(-consumed);
        recycleOutside(recycler);
        return consumed;
    }

    // Scroll bar values, estimated from the average height of the laid-out views; they also tell
    // RecyclerView.canScrollVertically whether there is more above or below.

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        return (int) Math.round(firstPosition() * averageHeight() + getPaddingTop() - minTop());
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        double average = averageHeight();
        return (int) Math.round(firstPosition() * average + maxBottom() - minTop()
                + (state.getItemCount() - 1 - lastPosition()) * average);
    }

    private double averageHeight() {
        return (maxBottom() - minTop()) / (double) (lastPosition() - firstPosition() + 1);
    }

    /** Lays out from position on down, the next row at y, a new section at breakY or lower. */
    private void fillDown(RecyclerView.Recycler recycler, RecyclerView.State state, int position,
            int y, int breakY, int previousFirst, int limit, View pending) {
        int count = state.getItemCount();
        while (position < count && y < limit) {
            View view = pending != null ? pending : recycler.getViewForPosition(position);
            pending = null;
            int first = sectionFirst(view, position);
            if (first != previousFirst) {
                previousFirst = first;
                y = Math.max(y, breakY);
                if (y >= limit) {
                    recycler.recycleView(view);
                    break;
                }
            }
            Section section = section(first, recycler, view, position);
            if (position == first && section.header) {
                addView(view);
                measureHeader(section, view);
                layoutHeader(section, view, y);
                int bottom = bottom(view);
                breakY = Math.max(breakY, bottom);
                if (!section.sideHeader()) {
                    y = bottom;
                }
                position++;
                continue;
            }
            int columns = columns(section);
            int left = contentLeft(section);
            int cell = (contentRight(section) - left) / columns;
            int rowHeight = 0;
            for (int column = 0; ; ) {
                addView(view);
                measure(view, cell);
                layoutDecoratedWithMargins(view, left + column * cell, y, left + column * cell + widthWithMargins(view),
                        y + heightWithMargins(view));
                rowHeight = Math.max(rowHeight, heightWithMargins(view));
                position++;
                column++;
                if (column >= columns || position >= count) {
                    break;
                }
                View next = recycler.getViewForPosition(position);
                if (sectionFirst(next, position) != first) {
                    pending = next;
                    break;
                }
                view = next;
            }
            y += rowHeight;
            breakY = Math.max(breakY, y);
        }
        if (pending != null) {
            recycler.recycleView(pending);
        }
    }

    /** Goes on down from the last laid-out view. */
    private void fillDownFromChildren(RecyclerView.Recycler recycler, RecyclerView.State state, int limit) {
        View last = null;
        int lastPosition = -1;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (getPosition(child) > lastPosition) {
                last = child;
                lastPosition = getPosition(child);
            }
        }
        if (last == null) {
            return;
        }
        int first = sectionFirst(last, lastPosition);
        Section section = section(first, recycler, last, lastPosition);
        int y;
        if (lastPosition == first && section.header) {
            y = section.sideHeader() ? top(last) : bottom(last);
        } else {
            // bottom of the last row: the views of the section that share its top
            y = bottom(last);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int position = getPosition(child);
                if (position > first && sectionFirst(child, position) == first && top(child) == top(last)) {
                    y = Math.max(y, bottom(child));
                }
            }
        }
        fillDown(recycler, state, lastPosition + 1, y, maxBottom(), first, limit, null);
    }

    /** Lays out rows above the first laid-out view while their bottom is below limit. */
    private void fillUp(RecyclerView.Recycler recycler, RecyclerView.State state, int limit) {
        if (getChildCount() == 0) {
            return;
        }
        int position = firstPosition() - 1;
        int y = minTop();
        while (position >= 0 && y > limit) {
            View view = recycler.getViewForPosition(position);
            int first = sectionFirst(view, position);
            Section section = section(first, recycler, view, position);
            if (position == first && section.header) {
                addView(view, 0);
                measureHeader(section, view);
                View below = findViewByPosition(position + 1);
                if (section.sideHeader() && below != null && sectionFirst(below, position + 1) == first) {
                    layoutHeader(section, view, y);
                } else {
                    layoutHeader(section, view, y - heightWithMargins(view));
                    y = top(view);
                }
                position--;
                continue;
            }
            int contentStart = section.contentStart();
            int columns = columns(section);
            int rowStart = contentStart + (position - contentStart) / columns * columns;
            View[] row = new View[position - rowStart + 1];
            row[row.length - 1] = view;
            for (int p = rowStart; p < position; p++) {
                row[p - rowStart] = recycler.getViewForPosition(p);
            }
            int left = contentLeft(section);
            int cell = (contentRight(section) - left) / columns;
            int rowHeight = 0;
            for (View v : row) {
                measure(v, cell);
                rowHeight = Math.max(rowHeight, heightWithMargins(v));
            }
            y -= rowHeight;
            for (int column = row.length - 1; column >= 0; column--) {
                View v = row[column];
                addView(v, 0);
                layoutDecoratedWithMargins(v, left + column * cell, y, left + column * cell + widthWithMargins(v),
                        y + heightWithMargins(v));
            }
            position = rowStart - 1;
        }
    }

    /** Removes the rows wholly above or below the visible area, keeping the laid-out positions a run. */
    private void recycleOutside(RecyclerView.Recycler recycler) {
        View[] children = new View[getChildCount()];
        for (int i = 0; i < children.length; i++) {
            children[i] = getChildAt(i);
        }
        Arrays.sort(children, new Comparator<View>() {
            @Override
            public int compare(View a, View b) {
                return getPosition(a) - getPosition(b);
            }
        });
        // rows: runs of views of one section with one top; each header is a row of its own
        List<List<View>> rows = new ArrayList<List<View>>();
        List<View> row = null;
        int rowFirst = -1;
        boolean headerRow = false;
        for (View child : children) {
            int position = getPosition(child);
            int first = sectionFirst(child, position);
            boolean header = position == first && ((SectionParams) child.getLayoutParams()).header();
            if (row == null || header || headerRow || first != rowFirst || top(row.get(0)) != top(child)) {
                row = new ArrayList<View>();
                rows.add(row);
                rowFirst = first;
                headerRow = header;
            }
            row.add(child);
        }
        int topEdge = getPaddingTop();
        int bottomEdge = getHeight() - getPaddingBottom();
        int from = 0;
        while (from < rows.size() - 1 && rowBottom(rows.get(from)) <= topEdge) {
            for (View child : rows.get(from)) {
                removeAndRecycleView(child, recycler);
            }
            from++;
        }
        for (int i = rows.size() - 1; i > from && rowTop(rows.get(i)) >= bottomEdge; i--) {
            for (View child : rows.get(i)) {
                removeAndRecycleView(child, recycler);
            }
        }
    }

    private int rowTop(List<View> row) {
        int top = Integer.MAX_VALUE;
        for (View child : row) {
            top = Math.min(top, top(child));
        }
        return top;
    }

    private int rowBottom(List<View> row) {
        int bottom = Integer.MIN_VALUE;
        for (View child : row) {
            bottom = Math.max(bottom, bottom(child));
        }
        return bottom;
    }

    /** The section starting at first; view is the view of position, looked at when it is first. */
    private Section section(int first, RecyclerView.Recycler recycler, View view, int position) {
        Section section = sections.get(first);
        if (section != null) {
            return section;
        }
        View firstView = position == first ? view : findViewByPosition(first);
        boolean borrowed = firstView == null;
        if (borrowed) {
            firstView = recycler.getViewForPosition(first);
        }
        section = new Section(first, (SectionParams) firstView.getLayoutParams());
        if (section.sideHeader()) {
            measureHeader(section, firstView);
        }
        if (borrowed) {
            recycler.recycleView(firstView);
        }
        sections.put(first, section);
        return section;
    }

    private int sectionFirst(View view, int position) {
        int first = ((SectionParams) view.getLayoutParams()).firstPosition;
        return first < 0 || first > position ? position : first;
    }

    private int columns(Section section) {
        if (!section.grid) {
            return 1;
        }
        if (section.numColumns > 0) {
            return section.numColumns;
        }
        if (section.columnWidth > 0) {
            return Math.max(1, (contentRight(section) - contentLeft(section)) / section.columnWidth);
        }
        return 1;
    }

    private int contentLeft(Section section) {
        int left = getPaddingLeft();
        if (section.sideHeader() && !overlay(section) && !section.alignEnd() && section.startMarginAuto) {
            left += section.headerWidth;
        }
        return left;
    }

    private int contentRight(Section section) {
        int right = getWidth() - getPaddingRight();
        if (section.sideHeader() && !overlay(section) && section.alignEnd() && section.endMarginAuto) {
            right -= section.headerWidth;
        }
        return Math.max(right, contentLeft(section) + 1);
    }

    private static boolean overlay(Section section) {
        return (section.display & SectionParams.HEADER_OVERLAY) != 0;
    }

    private void measureHeader(Section section, View header) {
        measure(header, getWidth() - getPaddingLeft() - getPaddingRight());
        section.headerWidth = widthWithMargins(header);
    }

    /** Places a measured header with its top at top. */
    private void layoutHeader(Section section, View header, int top) {
        // A header is laid out only in the flow of its section, so it scrolls away with the list.
        // In SuperSLiM, a sticky header instead stays pinned at the top while its section passes
        // under it.
        int width = widthWithMargins(header);
        int left = section.alignEnd() ? getWidth() - getPaddingRight() - width : getPaddingLeft();
        layoutDecoratedWithMargins(header, left, top, left + width, top + heightWithMargins(header));
    }

    /** Measures child for a space of the given width, margins and decorations included. */
    private void measure(View child, int width) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        calculateItemDecorationsForChild(child, insets);
        int widthSpec = getChildMeasureSpec(width, View.MeasureSpec.EXACTLY,
                insets.left + insets.right + lp.leftMargin + lp.rightMargin, lp.width, false);
        int heightSpec = getChildMeasureSpec(getHeight(), getHeightMode(),
                getPaddingTop() + getPaddingBottom() + insets.top + insets.bottom + lp.topMargin + lp.bottomMargin,
                lp.height, true);
        child.measure(widthSpec, heightSpec);
    }

    private boolean isInfinite() {
        return getHeightMode() == View.MeasureSpec.UNSPECIFIED && getHeight() == 0;
    }

    private boolean isVisible(View child) {
        return bottom(child) > getPaddingTop() && top(child) < getHeight() - getPaddingBottom();
    }

    private int widthWithMargins(View child) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        return getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin;
    }

    private int heightWithMargins(View child) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        return getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin;
    }

    private int top(View child) {
        return getDecoratedTop(child) - ((RecyclerView.LayoutParams) child.getLayoutParams()).topMargin;
    }

    private int bottom(View child) {
        return getDecoratedBottom(child) + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
    }

    private int firstPosition() {
        int found = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            found = Math.min(found, getPosition(getChildAt(i)));
        }
        return found;
    }

    private int lastPosition() {
        int found = -1;
        for (int i = 0; i < getChildCount(); i++) {
            found = Math.max(found, getPosition(getChildAt(i)));
        }
        return found;
    }

    private int minTop() {
        int found = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            found = Math.min(found, top(getChildAt(i)));
        }
        return found;
    }

    private int maxBottom() {
        int found = Integer.MIN_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            found = Math.max(found, bottom(getChildAt(i)));
        }
        return found;
    }
}
