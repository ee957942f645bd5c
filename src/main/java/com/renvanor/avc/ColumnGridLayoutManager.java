/*
 * Keeps a grid's column count matched to the RecyclerView's width while attached. On attach it
 * recomputes from the count given to the constructor, and if the view has no width yet, a one-shot
 * global-layout listener recomputes after the first layout. When ThemeResolver enables adaptive
 * columns it picks the count whose cell width is nearest a target width; otherwise the
 * constructor's count stays.
 */
package com.renvanor.avc;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /** The count given to the constructor, which every recalculation starts from. */
    protected int spanCount;
    /**
     * Weak so the manager does not keep a detached view alive; it holds null when not attached,
     * which makes computeSpanCount return the base count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    /**
     * Removes itself first so it fires only once, then applies the recomputed count; below Jelly
     * Bean only the older removal method is available.
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView rv) {
            recyclerView = rv;
        }

        @Override
        public final void onGlobalLayout() {
            RecyclerView rv = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            RecyclerView rv2 = recyclerView;
            GridLayoutManager glm = (GridLayoutManager) rv2.getLayoutManager();
            glm.setSpanCount(computeSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.spanCount = spanCount;
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * initialSpanCount must be at least 1, since it is used as a divisor here and in every trial
     * count.
     */
    protected final int computeSpanCount(int initialSpanCount) {
        int bestSpanCount = 0;
        RecyclerView rv = recyclerViewRef.get();

        if (rv == null) {
            return initialSpanCount;
        }

        if (rv.getWidth() == 0) {
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(rv));
            return initialSpanCount;
        }

        Context context = rv.getContext();
        if (ThemeResolver.useAdaptiveColumns(context)) {
            bestSpanCount = initialSpanCount;
            int rvWidth = rv.getWidth();
            // The target cell width is the preferred grid width split across the base count.
            int ivTargetWidth = ThemeResolver.getPreferredGridWidth(context) / initialSpanCount;

            // pick the column count whose cell width is closest to the target width
            int bestDeltaWidth = Integer.MAX_VALUE;
            int prevDeltaWidth = bestDeltaWidth;
            // Tries the base count up to base plus 8 and stops once the gap grows: width 1080,
            // preferred width 600 and base 2 give a 300 target, cell widths 540, 360, 270, 216
            // give gaps 240, 60, 30, 84, so 4 is returned.
            for (int i=0; i < 9; i++) {
                int optionSpanCount = initialSpanCount + i;
                int optionImgWidth = rvWidth / optionSpanCount;
                int deltaWidth = Math.abs(optionImgWidth - ivTargetWidth);
                if (deltaWidth < bestDeltaWidth) {
                    bestSpanCount = optionSpanCount;
                    bestDeltaWidth = deltaWidth;
                }
                else if (deltaWidth > prevDeltaWidth) {
                    return bestSpanCount;
                }
                prevDeltaWidth = deltaWidth;
            }
            return bestSpanCount;
        }
        else {
            rv.getWidth();
        }
        return initialSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView rv) {
        super.onAttachedToWindow(rv);
        // Stored before computing so computeSpanCount can measure this view.
        recyclerViewRef = new WeakReference<RecyclerView>(rv);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView rv, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(rv, recycler);
        // Cleared so later recalculations fall back to the base count.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }
}
