/*
 * Small replacement for the Support Library's LinearLayoutManager. The Support Library is
 * published only on Google's Maven repository, which this build cannot reach. The stand-in
 * RecyclerView already stacks its rows vertically; this class scrolls to a row and tells which
 * row is the first one fully in view.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    /** The row to bring to the top at the next layout, or NO_POSITION. */
    private int pendingPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    /**
     * Scrolls the list so that the row at position is at its top (or as near as the list's end
     * allows). The scroll is made once the rows have been laid out.
     */
    public void scrollToPosition(int position) {
        // Always aims the row at the top; the Support Library scrolls only as far as needed to
        // bring it into view.
        pendingPosition = position;
        if (recyclerView != null)
            recyclerView.requestLayout();
    }

    @Override
    void onLayoutCompleted() {
        LinearLayout rows = recyclerView.rows;
        // Before the adapter gives rows, keep the request for a later layout.
        if (pendingPosition == RecyclerView.NO_POSITION || rows.getChildCount() == 0)
            return;
        if (pendingPosition >= 0 && pendingPosition < rows.getChildCount()) {
            View row = rows.getChildAt(pendingPosition);
            recyclerView.scrollTo(0, rows.getTop() + row.getTop() - recyclerView.getPaddingTop());
        }
        pendingPosition = RecyclerView.NO_POSITION;
    }

    /**
     * Returns the position of the first row lying wholly inside the visible part of the list,
     * from the rows' places and the scroll offset, or NO_POSITION when there is none.
     */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null)
            return RecyclerView.NO_POSITION;
        LinearLayout rows = recyclerView.rows;
        int visibleTop = recyclerView.getScrollY() + recyclerView.getPaddingTop();
        int visibleBottom = recyclerView.getScrollY() + recyclerView.getHeight()
                - recyclerView.getPaddingBottom();
        for (int position = 0; position < rows.getChildCount(); position++) {
            View row = rows.getChildAt(position);
            int top = rows.getTop() + row.getTop();
            int bottom = rows.getTop() + row.getBottom();
            // A row with no height (not laid out, or gone) is not visible.
            if (bottom > top && top >= visibleTop && bottom <= visibleBottom)
                return position;
        }
        return RecyclerView.NO_POSITION;
    }
}
