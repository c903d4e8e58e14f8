/*
 * Intercepts every touch before the list sees it, so that one row can slide sideways. A down event
 * finds the data row under the finger. A mostly horizontal move past the touch slop cancels the
 * list's own handling and scrolls that row's content by the drag, clamped to the button width.
 * Release snaps the row fully open or closed and remembers it if open. At most one row is open,
 * and a touch that starts elsewhere only closes it.
 */
package com.evsara.education.widget.swipexlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * XListView whose rows slide left to show their right buttons. The row layout is a horizontal
 * LinearLayout whose first child is match_parent wide, followed by the right buttons of the width
 * given to setRightViewWidth. Two rows lead the data: the refresh header and a blank one.
 */
public class SwipeXListView extends XListView {

    private final int mTouchSlop;
    private int mRightViewWidth, mStartScroll;
    private View mTouchRow, mOpenRow;
    private float mDownX, mDownY;
    private boolean mSwiping, mSkip;

    public SwipeXListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // This blank row follows XListView's refresh header, so the data starts at position 2.
        addHeaderView(new View(context), null, false);
    }

    public void setRightViewWidth(int width) {
        mRightViewWidth = width;
    }

    public void hiddenRight() {
        if (mOpenRow != null) mOpenRow.scrollTo(0, 0);
        mOpenRow = null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float dx = ev.getX() - mDownX, dy = ev.getY() - mDownY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                int position = pointToPosition((int) mDownX, (int) mDownY);
                // Header and footer rows never swipe. A visible list position maps to a child
                // index by subtracting the first visible position.
                mTouchRow = position >= getHeaderViewsCount() && position < getCount() - getFooterViewsCount()
                        ? getChildAt(position - getFirstVisiblePosition()) : null;
                // a touch outside the open row only closes it
                mSkip = mOpenRow != null && mOpenRow != mTouchRow;
                if (mSkip) {
                    hiddenRight();
                    return true;
                }
                if (mTouchRow != null) mStartScroll = mTouchRow.getScrollX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mSkip) return true;
                if (!mSwiping && mTouchRow != null && mRightViewWidth > 0 && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                    mSwiping = true;
                    // A copy of the event with ACTION_CANCEL stops the list's own press and scroll
                    // handling once the row takes the gesture.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                } else if (!mSwiping && Math.abs(dy) > mTouchSlop) {
                    hiddenRight();
                }
                if (mSwiping) {
                    // Dragging left grows the scroll: with a 200 px button width, a 150 px left
                    // drag from closed scrolls the row to 150.
                    mTouchRow.scrollTo((int) Math.max(0, Math.min(mRightViewWidth, mStartScroll - dx)), 0);
                    return true;
                }
                break;
            default:
                if (mSkip) return true;
                if (mSwiping) {
                    // Up, cancel and any other action end the swipe. In the example, 150 is past
                    // half of 200, so the row opens fully to 200.
                    boolean open = mTouchRow.getScrollX() > mRightViewWidth / 2;
                    mTouchRow.scrollTo(open ? mRightViewWidth : 0, 0);
                    mOpenRow = open ? mTouchRow : null;
                    return true;
                }
        }
        return super.dispatchTouchEvent(ev);
    }
}
