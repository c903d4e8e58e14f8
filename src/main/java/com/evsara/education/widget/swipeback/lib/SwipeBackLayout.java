/*
 * Wraps an activity's content in a FrameLayout whose ViewDragHelper lets the content be dragged
 * right from the left edge, and finishes the activity once the content reaches the full width.
 * attachToActivity must be called before any drag, because the callbacks use the activity and
 * content view it sets. Touch events go to the helper, computeScroll drives its settle animation,
 * and onLayout reapplies the stored offset.
 */
package com.evsara.education.widget.swipeback.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds an activity's content; dragging it from the left edge to the right slides it away and
 * finishes the activity.
 */
public class SwipeBackLayout extends FrameLayout {

    private final ViewDragHelper mDragHelper;
    private Activity mActivity;
    private View mContentView;
    private int mContentLeft;
    private boolean mEnable = true;

    public SwipeBackLayout(Context context) {
        super(context);
        mDragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // A drag is captured only while the gesture is enabled, only for the content view,
                // and only when it starts at the left edge.
                return mEnable && child == mContentView && mDragHelper.isEdgeTouched(ViewDragHelper.EDGE_LEFT, pointerId);
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return getWidth();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // Keeps the content between its resting place and one full width to the right.
                return Math.max(0, Math.min(getWidth(), left));
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                // Stored so onLayout can restore the offset; without it, a layout pass would snap
                // the content back to 0.
                mContentLeft = left;
                if (left >= getWidth() && !mActivity.isFinishing()) {
                    mActivity.finish();
                    // The activity finishes with no transition, since the content has already slid
                    // out.
                    mActivity.overridePendingTransition(0, 0);
                }
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                // A rightward fling always slides away and a leftward fling always returns. With
                // no fling, the content must be past a third of the width: at 1080 px wide, a left
                // of 400 exceeds 360 and slides away.
                boolean away = xvel > 0 || xvel == 0 && releasedChild.getLeft() > getWidth() / 3;
                mDragHelper.settleCapturedViewAt(away ? getWidth() : 0, 0);
                invalidate();
            }
        });
        mDragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
    }

    public void setEnableGesture(boolean enable) {
        mEnable = enable;
    }

    /**
     * Moves the decor view's content into this layout; the content takes the theme's window
     * background and the window itself turns transparent.
     */
    public void attachToActivity(Activity activity) {
        mActivity = activity;
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        int background = a.getResourceId(0, 0);
        a.recycle();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View decorChild = decor.getChildAt(0);
        decorChild.setBackgroundResource(background);
        // A transparent window lets whatever lies beneath show through as the content slides.
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        decor.removeView(decorChild);
        addView(decorChild);
        mContentView = decorChild;
        decor.addView(this);
    }

    public void scrollToFinishActivity() {
        // Slides the content to the full width; onViewPositionChanged then finishes the activity
        // when it arrives.
        mDragHelper.smoothSlideViewTo(mContentView, getWidth(), 0);
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mEnable && mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mEnable) return super.onTouchEvent(event);
        mDragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mContentView != null) mContentView.offsetLeftAndRight(mContentLeft);
    }

    @Override
    public void computeScroll() {
        if (mDragHelper.continueSettling(true)) ViewCompat.postInvalidateOnAnimation(this);
    }
}
