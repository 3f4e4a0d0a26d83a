// Small stand-in for the support library's LinearLayoutManager (recyclerview-v7), written from this app's
// callers: scrolls and reads the rows of the vertical RecyclerView stand-in.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * Scrolls a RecyclerView's vertical list and tells which rows are shown
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    // Position to show at the top at the next layout, or NO_POSITION
    private int pendingScrollPosition = RecyclerView.NO_POSITION;

    public LinearLayoutManager(Context context) {
    }

    /** Scrolls the list so that the row at position is at the top (at the next layout, as rows need sizes) */
    public void scrollToPosition(int position) {
        pendingScrollPosition = position;
        if (recyclerView != null) {
            recyclerView.requestLayout();
        }
    }

    /** Position of the first row wholly inside the visible area, or NO_POSITION if there is none */
    public int findFirstCompletelyVisibleItemPosition() {
        int visibleTop;
        int visibleBottom;
        int count;
        View row;
        int top;

        visibleTop = recyclerView.getScrollY() + recyclerView.getPaddingTop();
        visibleBottom = recyclerView.getScrollY() + recyclerView.getHeight() - recyclerView.getPaddingBottom();
        count = recyclerView.rows.getChildCount();
        for (int position = 0; position < count; position++) {
            row = recyclerView.rows.getChildAt(position);
            top = recyclerView.rows.getTop() + row.getTop();
            // A row not laid out yet is not shown
            if (row.isLaidOut() && top >= visibleTop && top + row.getHeight() <= visibleBottom) {
                return position;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    @Override
    void onLayoutCompleted() {
        View row;

        // Positions the list does not hold are dropped, as the support library does
        if (pendingScrollPosition >= 0 && pendingScrollPosition < recyclerView.rows.getChildCount()) {
            row = recyclerView.rows.getChildAt(pendingScrollPosition);
            recyclerView.scrollTo(0, recyclerView.rows.getTop() + row.getTop() - recyclerView.getPaddingTop());
        }
        pendingScrollPosition = RecyclerView.NO_POSITION;
    }
}
