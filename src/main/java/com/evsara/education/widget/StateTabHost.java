/*
 * Hosts tabs whose content is fragments. setup must run first, with the fragment manager and the
 * container id. Each addTab records the tab's tag, fragment class and arguments, plus any fragment
 * the manager already holds under that tag. On each tab change, one transaction hides the other
 * tabs' fragments and shows the selected one, creating it the first time it is selected. The
 * TabHost's own content is an empty placeholder view.
 */
package com.evsara.education.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

/**
 * TabHost whose tabs are fragments that are hidden and shown rather than torn down, so each keeps
 * its state. The layout holds a TabWidget (@android:id/tabs), an empty FrameLayout
 * (@android:id/tabcontent) and the container given to setup.
 */
public class StateTabHost extends TabHost implements TabHost.OnTabChangeListener {

    /**
     * The four lists are parallel, indexed in the order addTab was called.
     */
    private final List<String> mTags = new ArrayList<>();
    private final List<Class<?>> mClasses = new ArrayList<>();
    private final List<Bundle> mArgs = new ArrayList<>();
    private final List<Fragment> mFragments = new ArrayList<>();
    private Context mContext;
    private FragmentManager mManager;
    private int mContainerId;

    public StateTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Context context, FragmentManager manager, int containerId) {
        super.setup();
        mContext = context;
        mManager = manager;
        mContainerId = containerId;
        // The host listens to itself; if another tab-change listener replaces it, fragments stop
        // switching.
        setOnTabChangedListener(this);
    }

    public void addTab(TabSpec tabSpec, Class<?> clss, Bundle args) {
        tabSpec.setContent(new TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                // TabHost needs content for every tab. An empty View meets that need while the
                // real fragments live in mContainerId.
                return new View(mContext);
            }
        });
        mTags.add(tabSpec.getTag());
        mClasses.add(clss);
        mArgs.add(args);
        // After the activity is recreated, the manager may still hold this tab's fragment under
        // its tag; reusing it avoids adding a second copy.
        mFragments.add(mManager.findFragmentByTag(tabSpec.getTag()));
        // The lists are filled before this call because adding the first tab makes it current, and
        // that can fire onTabChanged right away.
        addTab(tabSpec);
    }

    @Override
    public void onTabChanged(String tabId) {
        FragmentTransaction ft = mManager.beginTransaction();
        for (int i = 0; i < mTags.size(); i++) {
            Fragment fragment = mFragments.get(i);
            if (!mTags.get(i).equals(tabId)) {
                if (fragment != null) ft.hide(fragment);
            } else if (fragment == null) {
                fragment = Fragment.instantiate(mContext, mClasses.get(i).getName(), mArgs.get(i));
                mFragments.set(i, fragment);
                // Adding under the tab's tag lets findFragmentByTag in addTab find the fragment
                // again after recreation.
                ft.add(mContainerId, fragment, tabId);
            } else {
                ft.show(fragment);
            }
        }
        // Allows a switch after the state has been saved, but such a switch may then be lost when
        // the state is restored.
        ft.commitAllowingStateLoss();
    }
}
