/*
 * Stacks its children vertically, each the full size of the layout, and shows one by setting
 * scrollY to its index times the height. Both the intercept and touch handlers pass events to
 * track, which decides when a vertical drag belongs to the layout rather than to a scrollable view
 * inside the current child. While dragging, scrollY follows the finger. On release a Scroller
 * settles on one child, and mIndex and the listener are updated. Only the first two children can
 * be reached.
 */
package com.evsara.education.widget.slidedraglayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Two stacked children, each as tall as this layout. Dragging up past the end of the first shows
 * the second; dragging down from the top of the second shows the first again.
 */
public class SlideDragLayout extends ViewGroup {

    private final Scroller mScroller;
    private final int mTouchSlop;
    private OnChildViewChangeListener mListener;
    private float mDownY, mLastY;
    /**
     * Index of the child on show, 0 or 1. onLayout and track both read it.
     */
    private int mIndex;
    /**
     * True from the move that claims the gesture until the release.
     */
    private boolean mDragging;

    public SlideDragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnChildViewChangeListener(OnChildViewChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a minimum of 0, each side takes the spec's size under AT_MOST or EXACTLY, and 0
        // under UNSPECIFIED.
        int width = getDefaultSize(0, widthMeasureSpec), height = getDefaultSize(0, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, i * (b - t), r - l, (i + 1) * (b - t));
        }
        // Snaps back to the current child after a size change, but not during a drag or a settle
        // animation, which this would cut short.
        if (!mDragging && mScroller.isFinished()) scrollTo(0, mIndex * (b - t));
    }

    /**
     * Starts a drag once the finger moves toward the other child and nothing under it can scroll
     * that way any more.
     */
    private boolean track(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            mDragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !mDragging && getChildCount() > 1) {
            float dy = ev.getY() - mDownY;
            View child = getChildAt(mIndex);
            // A drag starts only when the finger has moved more than the touch slop, in the
            // direction of the other child (up on child 0, down on child 1), and nothing under the
            // finger can scroll further that way. For example, on child 0 a move 20 px up with a
            // slop of 8 claims the gesture only once the content is scrolled to its bottom.
            mDragging = Math.abs(dy) > mTouchSlop && (dy < 0) == (mIndex == 0)
                    && !canScroll(child, dy < 0 ? 1 : -1, ev.getX(), ev.getY() + getScrollY() - child.getTop());
            // Updated only while no drag has started, so the first drag step is measured from the
            // move that claimed the gesture.
            mLastY = ev.getY();
        }
        return mDragging;
    }

    private static boolean canScroll(View v, int direction, float x, float y) {
        // Checks the view itself, then looks only into visible children under the point, shifting
        // the point into each child's coordinates and allowing for the group's scroll.
        if (v.canScrollVertically(direction)) return true;
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                View c = group.getChildAt(i);
                float cx = x + group.getScrollX() - c.getLeft(), cy = y + group.getScrollY() - c.getTop();
                if (c.getVisibility() == VISIBLE && cx >= 0 && cy >= 0 && cx < c.getWidth() && cy < c.getHeight()
                        && canScroll(c, direction, cx, cy)) return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (track(ev) && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Moves with the finger, held between 0 (child 0 in full) and the height (child 1 in
            // full).
            scrollTo(0, Math.max(0, Math.min(getHeight(), getScrollY() - (int) (ev.getY() - mLastY))));
            mLastY = ev.getY();
        } else if (mDragging) {
            mDragging = false;
            // With a height of 600, a drag from child 0 switches once scrollY passes 100, and a
            // drag from child 1 goes back once scrollY drops to 500 or below. Either way, a drag
            // of more than a sixth of the height switches children.
            int target = getScrollY() > getHeight() * (mIndex == 0 ? 1 : 5) / 6 ? 1 : 0;
            mScroller.startScroll(0, getScrollY(), 0, target * getHeight() - getScrollY());
            invalidate();
            // The listener is told only about real changes, and it is told when the settle starts,
            // not when it ends.
            if (target != mIndex) {
                mIndex = target;
                if (mListener != null) mListener.onChildViewChanged(target);
            }
        }
        // Returns true for every event, so the rest of the gesture keeps coming to this view.
        return true;
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(0, mScroller.getCurrY());
            // Keeps redrawing, and so calls computeScroll again, until the Scroller finishes.
            postInvalidate();
        }
    }

    public interface OnChildViewChangeListener {
        void onChildViewChanged(int viewIndex);
    }
}
