/*
 * Tests the shared picker and viewer screens: the calendar day picker, the enumeration list, the
 * image pager, the web page and the map hand-off. Each screen is started with the intent extras it
 * reads and judged by its result code, its result intent or the intent it starts.
 */
package com.evsara.education.common;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.CalendarView;
import android.widget.ListView;

import com.evsara.education.AppTestBase;
import com.evsara.education.R;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CommonScreensTest extends AppTestBase {

    @Test
    public void calendarReturnsThePickedDayOrNothing() {
        CalSelectActivity activity = start(CalSelectActivity.class, new Intent().putExtra("initDate", "2026-03-04"));
        CalendarView calendar = activity.findViewById(R.id.calendarView);
        // GregorianCalendar counts months from zero, so month 2 matches the 03 in initDate.
        assertEquals(new java.util.GregorianCalendar(2026, 2, 4).getTimeInMillis(), calendar.getDate());
        // 86400000 ms is one day. The result's selDate must equal the date the calendar now holds.
        calendar.setDate(calendar.getDate() + 86400000L);
        activity.findViewById(R.id.tv_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(calendar.getDate(), shadowOf(activity).getResultIntent().getLongExtra("selDate", 0));

        // An initDate that is not a date still opens the screen, and back returns RESULT_CANCELED.
        CalSelectActivity prompt = start(CalSelectActivity.class, new Intent().putExtra("initDate", "开始日期"));
        prompt.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(prompt).getResultCode());
    }

    @Test
    public void enumerationListMarksTheCurrentValueAndReturnsTheTappedOne() {
        // Enumeration 14 with current detailID 2 is checked at position 1, so a position is its
        // detailID minus one. Tapping position 2 returns detailID 3.
        SelectListActivity activity = start(SelectListActivity.class, new Intent().putExtra("masterID", 14)
                .putExtra("title", "标签类型选择").putExtra("detailID", 2));
        ListView list = activity.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getCount());
        assertEquals(1, list.getCheckedItemPosition());
        shadowOf(list).performItemClick(2);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra("detailID", 0));
    }

    @Test
    public void imagesStartAtTheGivenPage() {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            HashMap<String, String> m = new HashMap<>();
            m.put("preview_url", server.url() + "/res/a/s/" + i + ".jpg");
            m.put("full_url", server.url() + "/res/a/o/" + i + ".jpg");
            list.add(m);
        }
        // index 2 opens the pager on the last of the three images.
        ImageViewerActivity activity = start(ImageViewerActivity.class, new Intent().putExtra("index", 2).putExtra("listData", list));
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void webPageLoadsTheUrlUnderItsTitle() {
        String url = server.url() + "/api/system/SystemNoticePage?orgID=o1&userID=u1";
        HtmlViewerActivity activity = start(HtmlViewerActivity.class, new Intent().putExtra("url", url).putExtra("title", "官方网站"));
        assertEquals(url, shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("官方网站", ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void mapHandsThePointToTheMapApp() {
        MapViewActivity activity = start(MapViewActivity.class, new Intent().putExtra("txt_address", "北京市海淀区")
                .putExtra("txt_point", "116.30,39.98"));
        activity.findViewById(R.id.tv_open).performClick();
        Intent geo = shadowOf(activity).getNextStartedActivity();
        // The extra's two numbers appear swapped in the geo URI, both as the point and in the
        // query.
        assertTrue(geo.getData().toString().startsWith("geo:39.98,116.30?q=39.98,116.30("));
    }
}
