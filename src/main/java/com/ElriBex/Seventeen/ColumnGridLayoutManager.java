/*
 * Adapts a RecyclerView grid's column count to the view's width so that each column comes close to
 * a reference column width. That reference is ScreenUtils' reference width divided by the count
 * given to the constructor. The count is recomputed when the manager is attached. If the view has
 * no width yet, a one-shot global-layout listener repeats the computation after layout. A weak
 * reference to the host, cleared on detach, keeps the manager from holding the view.
 */
package com.ElriBex.Seventeen;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Empty until onAttachedToWindow, so computeSpanCount returns its default before attachment
     * and after detachment.
     */
    protected WeakReference<RecyclerView> hostView = new WeakReference<RecyclerView>(null);
    /**
     * Mirror of the current count, kept by setSpanCount; SpanCountUpdater passes it as the
     * default.
     */
    protected int spanCount;
    // The count given for the reference screen, which each recomputation starts from
    private final int defaultSpanCount;

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
        this.defaultSpanCount = spanCount;
    }

    // Picks the span count whose column width is closest to the reference column width
    protected final int computeSpanCount(int defaultValue) {
        RecyclerView recyclerView = this.hostView.get();
        if(recyclerView == null) {
            return defaultValue;
        } else if(recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return defaultValue;
        } else {
            Context context = recyclerView.getContext();
            if(!ScreenUtils.shouldAdaptColumns(context)) {
                return defaultValue;
            }

            int width = recyclerView.getWidth();
            int referenceColumnWidth = ScreenUtils.getReferenceWidth(context) / defaultValue;
            int bestDelta = Integer.MAX_VALUE;
            int bestSpan = defaultValue;
            for (int i = defaultValue; i < defaultValue + 9; i++) {
                int delta = Math.abs(width / i - referenceColumnWidth);
                if (delta < bestDelta) {
                    bestDelta = delta;
                    bestSpan = i;
                } else if (delta > bestDelta) {
                    return bestSpan;
                }
            }
            return bestSpan;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.hostView = new WeakReference<RecyclerView>(view);
        // The constructor's count is passed as the default, so attaching again at the same width
        // gives the same count.
        this.setSpanCount(this.computeSpanCount(this.defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clearing the reference means any later computation falls back to its default instead of
        // measuring a detached view.
        this.hostView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // Keeps the field in step with the count used by the superclass.
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerview;

        public SpanCountUpdater(RecyclerView recyclerview) {
            this.recyclerview = recyclerview;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so that it runs only once; below API 16 only the
            // older removal method exists. It then passes the current count, which here is
            // normally the default set while the width was 0.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager)this.recyclerview.getLayoutManager())
                    .setSpanCount(computeSpanCount(spanCount));
        }
    }
}
