/*
 * Lets a long-pressed RecyclerView item be dragged vertically and swiped away. Every intercepted
 * event goes to the GestureDetector, whose long-press callback picks the row; from then on
 * interception returns true, so the rest of the gesture reaches onTouchEvent. That method moves
 * and fades the row, and on release either flings it out and calls the listener or animates it
 * back. attachToRecyclerView must run before any touch, because the callbacks read mRecyclerView.
 */
package com.evsara.education.widget.snappyrecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * After a long press on an item, a vertical drag moves it; released beyond a third of its height
 * it flies out and the listener is told, otherwise it springs back.
 */
public class SwipeGestureHelper implements RecyclerView.OnItemTouchListener {

    private final OnSwipeListener mListener;
    private final GestureDetector mDetector;
    private RecyclerView mRecyclerView;
    /**
     * The row being dragged, set only by a long press; while it is null, events pass through to
     * the list.
     */
    private View mSwipeView;
    private float mDownY;

    public SwipeGestureHelper(Context context, OnSwipeListener listener) {
        mListener = listener;
        mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                View child = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
                int position = child == null ? RecyclerView.NO_POSITION : mRecyclerView.getChildAdapterPosition(child);
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (position != RecyclerView.NO_POSITION
                        && !(adapter instanceof SwipeGestureAdapter && !((SwipeGestureAdapter) adapter).shouldSwipe(position))) {
                    mSwipeView = child;
                    mDownY = e.getY();
                }
            }
        });
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        recyclerView.addOnItemTouchListener(this);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Each new gesture starts with no dragged row, so a row from an earlier gesture is not
        // reused.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) mSwipeView = null;
        mDetector.onTouchEvent(e);
        return mSwipeView != null;
    }

    @Override
    public void onTouchEvent(final RecyclerView rv, MotionEvent e) {
        final View view = mSwipeView;
        final float dy = e.getY() - mDownY;
        if (view == null) return;
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            view.setTranslationY(dy);
            view.setAlpha(MathUtils.lerp(1f, 0.2f, Math.min(1f, Math.abs(dy) / view.getHeight())));
        } else if (e.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dy) > view.getHeight() / 3) {
            mSwipeView = null;
            // The position is read while the view is still bound, because the listener runs only
            // after the animation ends.
            final int position = rv.getChildAdapterPosition(view);
            view.animate().translationY(Math.signum(dy) * rv.getHeight()).alpha(0f).withEndAction(new Runnable() {
                @Override
                public void run() {
                    // Translation and alpha are restored before the listener runs, so the view is
                    // not left hidden if it is reused for another item.
                    view.setTranslationY(0);
                    view.setAlpha(1f);
                    mListener.onSwipe(rv, position, dy);
                }
            });
        } else if (e.getActionMasked() != MotionEvent.ACTION_MOVE) {
            mSwipeView = null;
            view.animate().translationY(0).alpha(1f);
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    public interface OnSwipeListener {
        void onSwipe(RecyclerView rv, int adapterPosition, float dy);
    }
}
