/*
 * Grid layout manager that raises its span count when attached to a RecyclerView with adaptive
 * columns enabled in GridSettings, picking the count whose column width comes closest to the
 * preferred width divided by the column count given at construction. It holds the view weakly and
 * drops it on detach. If the view has no width yet, a one-shot global layout listener repeats the
 * calculation after layout. setSpanCount keeps the spanCount field equal to the count in use, and
 * each search starts from that count.
 */
package com.rennelin.remixlampung;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef;
    private final int numOfColumns;

    public ColumnGridLayoutManager(Context context, int numOfColumns) {
        super(context, numOfColumns);
        this.numOfColumns = numOfColumns;
        this.recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Returns spanCount unchanged when no view is attached, when the view has zero width, or when
     * adaptive columns are off. The only candidates are spanCount to spanCount+8, so the result is
     * never below the count passed in.
     */
    protected final int calculateSpanCount(final int spanCount) {
        int ret = spanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            // Too soon; return spanCount
        } else if (recyclerView.getWidth() == 0) {
            // View is not ready yet; schedule a later resizing
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountLayoutListener(recyclerView)
            );
        } else {
            final Context context = recyclerView.getContext();
            if (GridSettings.isAdaptiveColumns(context)) {
                int bestSpanCount = spanCount;
                int smallestDiff = Integer.MAX_VALUE;
                int prevDiff = smallestDiff;
                // Example: preferred width 1200 with 3 columns given at construction gives 400. With
                // a view width of 2000, 3 spans give 666 (diff 266), 4 give 500 (diff 100) and 5
                // give 400 (diff 0). At 6 spans the diff of 67 rises, so 5 is returned. spanCount
                // must be positive.
                final int recommendedColumnWidth = GridSettings.getPreferredWidth(context) / numOfColumns;
                final int width = recyclerView.getWidth();
                int currentSpanCount = spanCount;
                final int maxSpans = 9;
                for (int i=0; i<maxSpans; i++) {
                    currentSpanCount = spanCount + i;
                    int columnWidth = width / currentSpanCount;
                    int diff = Math.abs(columnWidth - recommendedColumnWidth);
                    // A diff equal to the previous one neither updates the best count nor stops
                    // the search.
                    if (diff < smallestDiff) {
                        bestSpanCount = currentSpanCount;
                        smallestDiff = diff;
                    } else if (diff > prevDiff) {
                        // Stop searching, we just found a local minimum.
                        return bestSpanCount;
                    }
                    prevDiff = diff;
                }
                ret = bestSpanCount;
            }
        }
        return ret;
    }


    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<RecyclerView>(view);

        // The count is recalculated on each attach; a zero width at this point defers the work to
        // SpanCountLayoutListener.
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // With the reference cleared, calculateSpanCount returns its input until the next attach.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Removes itself first so the layout caused by setSpanCount does not call it again. The
         * older method name is used below API 16, where removeOnGlobalLayoutListener does not
         * exist.
         */
        @Override
        public final void onGlobalLayout() {
            // Remove the listener to avoid endless notifications
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // If the width is still zero, calculateSpanCount registers a fresh listener and the
            // count stays the same.
            GridLayoutManager recyclerViewLayoutManager = (GridLayoutManager)
                    recyclerView.getLayoutManager();
            recyclerViewLayoutManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
