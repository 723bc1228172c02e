/*
 * PageLayoutManager keeps a pixel offset of the pages; every scroll moves it and fill places just
 * the cells that show. fling and onScrollStateChanged bring the offset to a whole page, and only
 * when it rests there is currentPage updated and judgePage called, which passes the page to the
 * indicator and listener. The data observer calls judgePage when items come or go, since the page
 * count may change. The layout manager reads rows, columns and currentPage from the outer view.
 */
package com.melrotia.bluetooth.light.widget.page;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * A grid shown a page at a time: rows x columns cells per page, filled row by row, the pages side
 * by side. A swipe turns to the next or previous page and a slow drag settles on the nearer one;
 * scrollToPage turns to a page by code. After each turn and each change of the data, the
 * PageIndicatorView shows the pages and the OnPageJudgeListener hears where the grid stands
 * (only page, first, middle or last), so the caller can show its arrows.
 */
public class PageRecyclerView extends RecyclerView {

    public interface OnPageJudgeListener {
        void onFirstPage();

        void onMiddlePage(int page);

        void onLastPage();

        void onSinglePage();
    }

    private final PageLayoutManager pageLayout = new PageLayoutManager();
    /**
     * Whole-set changes, inserts and removals can change the page count, so each re-judges the
     * page.
     */
    private final AdapterDataObserver dataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            judgePage();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            judgePage();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            judgePage();
        }
    };

    /**
     * At least 1 after initPages, so the per-page count is never 0 in the divisions below.
     */
    private int rows = 1;
    private int columns = 1;
    /**
     * Set only when scrolling rests on a page edge or before the view has a width; judgePage
     * clamps it into range.
     */
    private int currentPage;
    private PageIndicatorView indicator;
    private OnPageJudgeListener pageListener;

    public PageRecyclerView(Context context) {
        this(context, null);
    }

    public PageRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(pageLayout);
    }

    public void setOnPageJudge(OnPageJudgeListener listener) {
        this.pageListener = listener;
    }

    /** Shows the adapter's items rows x columns to a page, with the indicator (may be null). */
    public void initPages(Context context, Adapter<?> adapter, int rows, int columns, PageIndicatorView indicator) {
        this.rows = Math.max(1, rows);
        this.columns = Math.max(1, columns);
        this.indicator = indicator;
        currentPage = 0;
        // With lastWidth unchanged the next layout keeps this offset, so the grid starts on the
        // first page.
        pageLayout.offset = 0;
        setAdapter(adapter);
        judgePage();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Moves the observer from the old adapter to the new, so changes to the old one no longer
        // re-judge the page.
        Adapter<?> old = getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(dataObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void scrollToPage(int page) {
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        // E.g. with 3 pages a request for page 5 goes to page 2.
        page = Math.max(0, Math.min(count - 1, page));
        // The distance to the page's left edge, e.g. page 2 at width 300 from offset 150 gives 600
        // - 150 = 450.
        int dx = page * pageLayout.pageWidth() - pageLayout.offset;
        // Before the first layout nothing can scroll; the page is kept, and the layout that sees a
        // new width sets the offset to currentPage times that width.
        if (pageLayout.pageWidth() == 0) {
            currentPage = page;
            judgePage();
        } else if (dx == 0) {
            judgePage();
        } else {
            // currentPage changes when this scroll comes to rest, in onScrollStateChanged.
            smoothScrollBy(dx, 0);
        }
    }

    private int getPageCount() {
        Adapter<?> adapter = getAdapter();
        int perPage = rows * columns;
        // Rounds up, e.g. 10 items at 2 x 3 per page give (10 + 5) / 6 = 2 pages; no adapter or no
        // items give 0.
        return adapter == null ? 0 : (adapter.getItemCount() + perPage - 1) / perPage;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // A swipe turns one page in its direction; a slower release settles on the nearer page.
        if (Math.abs(velocityX) < getMinFlingVelocity()) {
            return false;
        }
        // The turn counts from currentPage, not from where the drag left the offset, so one swipe
        // moves at most one page.
        scrollToPage(currentPage + (velocityX > 0 ? 1 : -1));
        return true;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        int width = pageLayout.pageWidth();
        if (state != SCROLL_STATE_IDLE || width == 0) {
            return;
        }
        // E.g. offset 420 at width 300 gives round(1.4) = 1 and a scroll of -120; when that scroll
        // rests, offset is 300 and page 1 is taken.
        int nearest = Math.round(pageLayout.offset / (float) width);
        if (nearest * width != pageLayout.offset) {
            smoothScrollBy(nearest * width - pageLayout.offset, 0);
        } else {
            currentPage = nearest;
            judgePage();
        }
    }

    private void judgePage() {
        int count = getPageCount();
        // With no pages, min gives -1 and max brings it back to 0.
        currentPage = Math.max(0, Math.min(currentPage, count - 1));
        if (indicator != null) {
            indicator.setPages(count, currentPage);
        }
        if (pageListener == null) {
            return;
        }
        // No pages at all are reported as a single page.
        if (count <= 1) {
            pageListener.onSinglePage();
        } else if (currentPage == 0) {
            pageListener.onFirstPage();
        } else if (currentPage == count - 1) {
            pageListener.onLastPage();
        } else {
            pageListener.onMiddlePage(currentPage);
        }
    }

    /** Lays the cells out page by page; offset is how far the pages are scrolled, in pixels. */
    private class PageLayoutManager extends LayoutManager {

        /**
         * Kept within 0..(pages - 1) x page width by each layout and scroll.
         */
        int offset;
        /**
         * Starts at 0, so the first layout with a real width places the offset from currentPage.
         */
        private int lastWidth;
        private final Rect insets = new Rect();

        int pageWidth() {
            return getWidth() - getPaddingLeft() - getPaddingRight();
        }

        @Override
        public RecyclerView.LayoutParams generateDefaultLayoutParams() {
            // Only a default; fill measures each cell to its exact size.
            return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        @Override
        public boolean canScrollHorizontally() {
            return true;
        }

        @Override
        public void onMeasure(Recycler recycler, State state, int widthSpec, int heightSpec) {
            int width = View.MeasureSpec.getSize(widthSpec);
            int height = View.MeasureSpec.getSize(heightSpec);
            int heightMode = View.MeasureSpec.getMode(heightSpec);
            // An exact height, or no items, keeps the spec's height.
            if (heightMode != View.MeasureSpec.EXACTLY && state.getItemCount() > 0) {
                // Without a fixed height the grid is as tall as rows cells of the first item.
                View first = recycler.getViewForPosition(0);
                // E.g. width 300 without padding and 3 columns give cells 100 wide; an 80 px first
                // item and 2 rows ask for 160 plus padding.
                int cellWidth = (width - getPaddingLeft() - getPaddingRight()) / columns;
                first.measure(View.MeasureSpec.makeMeasureSpec(Math.max(0, cellWidth), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int wanted = first.getMeasuredHeight() * rows + getPaddingTop() + getPaddingBottom();
                recycler.recycleView(first);
                // AT_MOST caps the height at the spec's size; UNSPECIFIED takes the wanted height.
                height = heightMode == View.MeasureSpec.AT_MOST ? Math.min(wanted, height) : wanted;
            }
            setMeasuredDimension(width, height);
        }

        @Override
        public void onLayoutChildren(Recycler recycler, State state) {
            int width = pageWidth();
            if (width != lastWidth) {
                // A new width puts the current page back in place.
                offset = currentPage * width;
                lastWidth = width;
            }
            // The last page's left edge, e.g. 3 pages at width 300 give 600.
            int max = Math.max(0, (getPageCount() - 1) * width);
            offset = Math.max(0, Math.min(max, offset));
            fill(recycler, state);
        }

        private void fill(Recycler recycler, State state) {
            // Every child goes to scrap, and only the cells that show are taken back below.
            detachAndScrapAttachedViews(recycler);
            int width = pageWidth();
            int cellWidth = width / columns;
            int cellHeight = (getHeight() - getPaddingTop() - getPaddingBottom()) / rows;
            int perPage = rows * columns;
            // With no room nothing is placed.
            if (width <= 0 || cellHeight <= 0) {
                return;
            }
            for (int i = 0; i < state.getItemCount(); i++) {
                // E.g. at 2 x 3, item 8 is on page 1, row (8 % 6) / 3 = 0, column 8 % 3 = 2.
                int page = i / perPage;
                int row = (i % perPage) / columns;
                int column = i % columns;
                int left = getPaddingLeft() + page * width + column * cellWidth - offset;
                // Cells wholly outside the view's width are not bound at all.
                if (left + cellWidth <= 0 || left >= getWidth()) {
                    continue;
                }
                int top = getPaddingTop() + row * cellHeight;
                View view = recycler.getViewForPosition(i);
                addView(view);
                calculateItemDecorationsForChild(view, insets);
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
                // The cell less decorations and margins; layoutDecoratedWithMargins adds them back
                // around the view.
                int w = cellWidth - insets.left - insets.right - lp.leftMargin - lp.rightMargin;
                int h = cellHeight - insets.top - insets.bottom - lp.topMargin - lp.bottomMargin;
                view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(0, w), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(Math.max(0, h), View.MeasureSpec.EXACTLY));
                layoutDecoratedWithMargins(view, left, top, left + cellWidth, top + cellHeight);
            }
            // Views scrapped and not taken back are off screen now.
            for (ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
                // Iterates over a copy, since recycling a scrapped view takes it out of the scrap
                // list.
                recycler.recycleView(holder.itemView);
            }
        }

        @Override
        public int scrollHorizontallyBy(int dx, Recycler recycler, State state) {
            int max = Math.max(0, (getPageCount() - 1) * pageWidth());
            // E.g. offset 550, dx 100 and max 600 give target 600 and consumed 50; reporting less
            // than dx ends the scroll at the edge.
            int target = Math.max(0, Math.min(max, offset + dx));
            int consumed = target - offset;
            offset = target;
            fill(recycler, state);
            return consumed;
        }

        @Override
        public int computeHorizontalScrollOffset(State state) {
            // Offset, page width and total width of all pages feed the scroll bar and scroll
            // checks.
            return offset;
        }

        @Override
        public int computeHorizontalScrollExtent(State state) {
            return pageWidth();
        }

        @Override
        public int computeHorizontalScrollRange(State state) {
            return getPageCount() * pageWidth();
        }
    }
}
