/*
 * Adds pull-to-refresh and load-more to a ListView. The height of the header's container is the
 * visible pull distance: onTouchEvent grows it while the list is at the top. On release it either
 * starts a refresh, keeping the header at its content height until stopRefresh, or animates back
 * to 0. Pulling up at the bottom past 50 pixels, or tapping the footer, starts a load that lasts
 * until stopLoadMore. Both callbacks go to the IXListViewListener if one is set.
 */
package com.evsara.education.widget.swipexlistview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsara.education.R;

/**
 * ListView with a pull-to-refresh header, always row 0, and a load-more footer shown only while
 * pull-load is enabled.
 */
public class XListView extends ListView {

    // the header follows the finger at this fraction of the distance
    private final static float OFFSET_RATIO = 1.8f;
    /**
     * Measured in raw pixels of upward finger travel, not dp.
     */
    private final static int PULL_LOAD_MORE_DELTA = 50;

    private IXListViewListener mListViewListener;
    private View mHeaderContainer, mHeaderContent, mFooterView;
    private TextView mHeaderHint, mHeaderTime, mFooterHint;
    private ProgressBar mHeaderProgress, mFooterProgress;
    private int mHeaderHeight;
    private boolean mEnablePullRefresh = true, mPullRefreshing, mEnablePullLoad, mPullLoading;
    /**
     * A value of -1 marks that no previous Y is known, so the first move after a reset measures
     * from its own position.
     */
    private float mLastY = -1, mPullUp;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        View header = inflater.inflate(R.layout.xlistview_header, this, false);
        mHeaderContainer = header.findViewById(R.id.xlistview_header_container);
        mHeaderContent = header.findViewById(R.id.xlistview_header_content);
        mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
        mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
        mHeaderProgress = (ProgressBar) header.findViewById(R.id.xlistview_header_progressbar);
        // The content's layout height must be a fixed size, because it is both the refresh
        // threshold and the height kept during a refresh.
        mHeaderHeight = mHeaderContent.getLayoutParams().height;
        addHeaderView(header, null, false);

        mFooterView = inflater.inflate(R.layout.xlistview_footer, this, false);
        mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
        mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
        mFooterView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        // INVISIBLE rather than GONE, so the header row keeps its layout.
        mHeaderContent.setVisibility(enable ? VISIBLE : INVISIBLE);
    }

    public void setPullLoadEnable(boolean enable) {
        if (enable == mEnablePullLoad) return;
        mEnablePullLoad = enable;
        if (enable) addFooterView(mFooterView, null, false);
        else removeFooterView(mFooterView);
    }

    public void stopRefresh() {
        if (mPullRefreshing) {
            mPullRefreshing = false;
            mHeaderProgress.setVisibility(GONE);
            mHeaderHint.setText(R.string.xlistview_header_hint_normal);
            resetHeaderHeight();
        }
    }

    public void stopLoadMore() {
        mPullLoading = false;
        mFooterProgress.setVisibility(GONE);
        mFooterHint.setText(R.string.xlistview_footer_hint_normal);
    }

    public void setRefreshTime(String time) {
        mHeaderTime.setText(time);
    }

    public void setXListViewListener(IXListViewListener l) {
        mListViewListener = l;
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = mHeaderContainer.getLayoutParams();
        // Negative heights, which come from an upward drag, are clamped to 0.
        lp.height = Math.max(0, height);
        mHeaderContainer.setLayoutParams(lp);
        // The hint switches to the ready text once the pull passes the content height; during a
        // refresh it is left alone.
        if (!mPullRefreshing) mHeaderHint.setText(height > mHeaderHeight
                ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
    }

    private void resetHeaderHeight() {
        // Animates over 250 ms from the current height to the content height while refreshing, and
        // to 0 otherwise.
        ValueAnimator animator = ValueAnimator.ofInt(mHeaderContainer.getLayoutParams().height, mPullRefreshing ? mHeaderHeight : 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHeaderHeight((Integer) animation.getAnimatedValue());
            }
        });
        animator.setDuration(250).start();
    }

    private void startLoadMore() {
        if (!mEnablePullLoad || mPullLoading) return;
        mPullLoading = true;
        mFooterProgress.setVisibility(VISIBLE);
        mFooterHint.setText(R.string.xlistview_footer_hint_loading);
        if (mListViewListener != null) mListViewListener.onLoadMore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int shown = mHeaderContainer.getLayoutParams().height;
        // Any action other than down and move, such as up or cancel, takes the release branch.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                mPullUp = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mLastY == -1) mLastY = ev.getRawY();
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // The header grows by the finger's distance divided by 1.8: from 0, a 90 px drag
                // down shows 50 px. setSelection(0) keeps the list pinned at the top, so the
                // header moves rather than the rows.
                if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0 && (shown > 0 || deltaY > 0)) {
                    setHeaderHeight((int) (shown + deltaY / OFFSET_RATIO));
                    setSelection(0);
                } else if (getLastVisiblePosition() == getCount() - 1 && deltaY < 0) {
                    // Upward travel is summed only while the last row is visible, and the sum is
                    // reset on each down.
                    mPullUp -= deltaY;
                }
                break;
            default:
                mLastY = -1;
                if (shown > 0 && !mPullRefreshing) {
                    // With a 60 px content height, a release at 80 starts a refresh and animates
                    // back to 60, while a release at 40 collapses to 0.
                    if (shown > mHeaderHeight && mEnablePullRefresh) {
                        mPullRefreshing = true;
                        mHeaderProgress.setVisibility(VISIBLE);
                        mHeaderHint.setText(R.string.xlistview_header_hint_loading);
                        if (mListViewListener != null) mListViewListener.onRefresh();
                    }
                    resetHeaderHeight();
                } else if (mPullUp > PULL_LOAD_MORE_DELTA) {
                    startLoadMore();
                }
                break;
        }
        // The event always reaches ListView as well, so normal scrolling continues alongside the
        // pull.
        return super.onTouchEvent(ev);
    }

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
