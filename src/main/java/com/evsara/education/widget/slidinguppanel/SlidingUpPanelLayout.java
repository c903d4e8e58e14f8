package com.evsara.education.widget.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The sothree sliding-up panel (library 3.0.0) under the project's package.
 */
public class SlidingUpPanelLayout extends com.sothree.slidinguppanel.SlidingUpPanelLayout {

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
