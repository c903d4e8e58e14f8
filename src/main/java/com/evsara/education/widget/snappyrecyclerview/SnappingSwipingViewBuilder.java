/*
 * Configures and creates a horizontal RecyclerView in one chain. Each setter stores a value and
 * returns the builder, and build() wires in the layout manager, the adapter, an item decoration,
 * an optional LinearSnapHelper and an optional SwipeGestureHelper. Margins are converted from dp
 * to pixels when they are set, so they use the context's display density at that moment.
 */
package com.evsara.education.widget.snappyrecyclerview;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Builds a horizontal RecyclerView with item margins, extra margins before the first and after
 * the last item, optional snapping and a long-press swipe gesture.
 */
public class SnappingSwipingViewBuilder {

    /**
     * This is the only snap value build() checks; any other value, including the default 0, leaves
     * snapping off.
     */
    public static final int SNAP_CENTER = 2;

    private final Context mContext;
    private RecyclerView.Adapter mAdapter;
    private int mHeadTailMargin, mLeft, mTop, mRight, mBottom, mSnapMethod;
    private SwipeGestureHelper.OnSwipeListener mOnSwipeListener;

    public SnappingSwipingViewBuilder(Context context) {
        mContext = context;
    }

    public SnappingSwipingViewBuilder setAdapter(RecyclerView.Adapter adapter) {
        mAdapter = adapter;
        return this;
    }

    public SnappingSwipingViewBuilder setHeadTailExtraMarginDp(int margin) {
        mHeadTailMargin = dp(margin);
        return this;
    }

    public SnappingSwipingViewBuilder setItemMarginDp(int left, int top, int right, int bottom) {
        mLeft = dp(left);
        mTop = dp(top);
        mRight = dp(right);
        mBottom = dp(bottom);
        return this;
    }

    public SnappingSwipingViewBuilder setOnSwipeListener(SwipeGestureHelper.OnSwipeListener listener) {
        mOnSwipeListener = listener;
        return this;
    }

    public SnappingSwipingViewBuilder setSnapMethod(int snapMethod) {
        mSnapMethod = snapMethod;
        return this;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 5 dp at density 1.5 gives 7.5 +
     * 0.5 = 8 px.
     */
    private int dp(int value) {
        return (int) (value * mContext.getResources().getDisplayMetrics().density + 0.5f);
    }

    public RecyclerView build() {
        RecyclerView recyclerView = new RecyclerView(mContext);
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(mAdapter);
        // The decoration reads the builder's fields each time it lays out an item, so later setter
        // calls on this builder still change the margins. Only the first adapter position gets the
        // extra left margin, and only the last gets the extra right one.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int position = parent.getChildAdapterPosition(view);
                outRect.set(mLeft + (position == 0 ? mHeadTailMargin : 0), mTop,
                        mRight + (position == state.getItemCount() - 1 ? mHeadTailMargin : 0), mBottom);
            }
        });
        if (mSnapMethod == SNAP_CENTER) new LinearSnapHelper().attachToRecyclerView(recyclerView);
        // A swipe helper is attached only when a listener was set.
        if (mOnSwipeListener != null) new SwipeGestureHelper(mContext, mOnSwipeListener).attachToRecyclerView(recyclerView);
        return recyclerView;
    }
}
