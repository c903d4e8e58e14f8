package com.evsara.education.widget.swipeback;

import com.evsara.education.widget.swipeback.lib.SwipeBackLayout;

/**
 * Contract for activities that host a SwipeBackLayout and can be swiped away.
 */
public interface SwipeBackActivityInterface {

	public SwipeBackLayout getSwipeBackLayout();

	public void setSwipeBackEnable(boolean enable);

	/**
	 * Scroll out contentView and finish the activity
	 */
	public void scrollToFinishActivity();

}
