/*
 * Checks how XListView lays out its refresh header and load-more footer and when its listener is
 * called: pull-to-refresh only when enabled, load-more on a tap of the footer. It also checks that
 * SwipeXListView has two leading rows before its data. Each list gets a two-item adapter and is
 * placed in an activity before any checks. Touch gestures are sent as synthetic MotionEvents.
 */
package com.evsara.education.widget.swipexlistview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XListViewTest {

    /**
     * The listener counts calls here; JUnit creates a new instance for each test, so both start at
     * 0.
     */
    private int refreshes, loads;

    /**
     * Sets a two-item adapter, makes the list an activity's content and idles the main looper so
     * the list is laid out before the test inspects it.
     */
    private <T extends ListView> T show(T list) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[]{"a", "b"}));
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private XListView xListView() {
        // The activity is only built, not set up; it serves as the list's context.
        XListView list = new XListView(Robolectric.buildActivity(Activity.class).get(), null);
        list.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                refreshes++;
            }

            @Override
            public void onLoadMore() {
                loads++;
            }
        });
        return show(list);
    }

    private void pullDown(ListView list) {
        long t = SystemClock.uptimeMillis();
        // Sends DOWN at y=10, nine MOVEs 40 px apart up to y=370, then UP at y=370 (Math.min keeps
        // UP at the last MOVE's y), each 20 ms after the last: a 360 px pull down.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 100, 10 + Math.min(i, 9) * 40, 0));
        }
    }

    @Test
    public void headerIsRowZeroAndPullRefreshesOnlyWhenEnabled() {
        XListView list = xListView();
        // At rest the header row has zero height.
        assertEquals(0, list.getChildAt(0).getHeight());
        list.setPullRefreshEnable(false);
        pullDown(list);
        assertEquals(0, refreshes);
        // Row 0 is the header, so the first item "a" is at position 1.
        assertNull(list.getItemAtPosition(0));
        assertEquals("a", list.getItemAtPosition(1));

        list.setPullRefreshEnable(true);
        pullDown(list);
        assertEquals(1, refreshes);
        assertEquals("a", list.getItemAtPosition(1));
    }

    @Test
    public void footerFollowsPullLoadAndLoadsMoreOnTap() {
        XListView list = xListView();
        // The footer is only added when pull-to-load is enabled, and removed again when it is
        // disabled.
        assertEquals(0, list.getFooterViewsCount());
        list.setPullLoadEnable(true);
        assertEquals(1, list.getFooterViewsCount());
        // The last position is the footer, and tapping it calls onLoadMore.
        list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
        assertEquals(1, loads);
        list.setPullLoadEnable(false);
        assertEquals(0, list.getFooterViewsCount());
        // 3 is the header plus the two items, with no footer.
        assertEquals(3, list.getCount());
    }

    @Test
    public void swipeListHasTwoLeadingRows() {
        SwipeXListView list = show(new SwipeXListView(Robolectric.buildActivity(Activity.class).get(), null));
        // SwipeXListView has two leading rows, so the first item is at position 2.
        assertEquals(2, list.getHeaderViewsCount());
        assertEquals("a", list.getItemAtPosition(2));
    }
}
