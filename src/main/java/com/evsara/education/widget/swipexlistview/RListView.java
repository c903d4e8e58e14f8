/*
 * A ListView stacked from the bottom that loads older items above the current ones. Enabling
 * pull-load inserts a header row built from the footer layout. Tapping that row, or letting a
 * scroll come to rest with the first row visible, calls startLoadMore, which shows a spinner and
 * calls the listener once; stopLoadMore then resets the row.
 */
package com.evsara.education.widget.swipexlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsara.education.R;

/**
 * Chat list stacked from the bottom; older pages load at the top, from a "查看更多" row shown while
 * pull-load is enabled, by a tap on it or by scrolling up to it.
 */
public class RListView extends ListView implements AbsListView.OnScrollListener {

    private IRListViewListener mListener;
    private View mHeaderView;
    private TextView mHint;
    private ProgressBar mProgress;
    private boolean mEnablePullLoad, mPullLoading;

    public RListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The footer layout is reused here as the header.
        mHeaderView = LayoutInflater.from(context).inflate(R.layout.xlistview_footer, this, false);
        mHint = (TextView) mHeaderView.findViewById(R.id.xlistview_footer_hint_textview);
        mProgress = (ProgressBar) mHeaderView.findViewById(R.id.xlistview_footer_progressbar);
        mHeaderView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        setStackFromBottom(true);
        setOnScrollListener(this);
    }

    public void setRListViewListener(IRListViewListener l) {
        mListener = l;
    }

    public void setPullLoadEnable(boolean enable) {
        // Repeated calls with the same value are ignored, so the header is never added twice.
        if (enable == mEnablePullLoad) return;
        mEnablePullLoad = enable;
        if (enable) addHeaderView(mHeaderView, null, false);
        else removeHeaderView(mHeaderView);
    }

    public void stopLoadMore() {
        mPullLoading = false;
        mProgress.setVisibility(GONE);
        mHint.setText(R.string.xlistview_footer_hint_normal);
    }

    private void startLoadMore() {
        // Ignored while pull-load is off or a load is already running, so only one onLoadMore call
        // is made per stopLoadMore.
        if (!mEnablePullLoad || mPullLoading) return;
        mPullLoading = true;
        mProgress.setVisibility(VISIBLE);
        mHint.setText(R.string.xlistview_footer_hint_loading);
        if (mListener != null) mListener.onLoadMore();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // While the header is shown it is position 0, so coming to rest at the top starts a load.
        if (scrollState == SCROLL_STATE_IDLE && getFirstVisiblePosition() == 0) startLoadMore();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public interface IRListViewListener {
        void onLoadMore();
    }
}
