/*
 * Checks the notice list and detail screens for a student account against the test server. List
 * rows show a title, a date and a days-left count; the detail screen shows a shorter date and the
 * content. Turning on the detail's alarm switch stores an alarm row on the server and raises the
 * list's static refresh flag. After a pause and resume the list reloads, so both the row and a
 * newly opened detail show the alarm as set. A second test adds notices to check that a failed
 * load-more is retried for the same page.
 */
package com.evsara.education.notice;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evsara.education.AppTestBase;
import com.evsara.education.R;
import com.evsara.education.widget.swipexlistview.XListView;
import com.kyleduo.switchbutton.SwitchButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import static com.evsara.education.letter.LetterTest.addRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoticeTest extends AppTestBase {

    @Test
    public void noticesListTitleDateAndDaysLeftAndTheAlarmIsKept() throws Exception {
        login("student");
        // The static flag is reset so that the later wait sees exactly one refresh, caused by the
        // alarm switch.
        NoticeListActivity.intRefresh = 0;
        // An ActivityController is kept here, instead of calling start, so that the same list can
        // be paused and resumed later.
        ActivityController<NoticeListActivity> list = Robolectric.buildActivity(NoticeListActivity.class).setup();
        XListView lv = list.get().findViewById(R.id.noticeList_lv);
        ListAdapter rows = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        waitFor(() -> rows.getCount() == 3);
        View row = rows.getView(0, null, lv);
        assertEquals("期末考试安排", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("2027-01-12", ((TextView) row.findViewById(R.id.tv_date)).getText().toString());
        // Days left are counted from today and clamped at 0. For example, a notice 5 days ahead
        // reads with 5, and one already past reads with 0.
        long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse("2027-01-12"));
        assertEquals("剩余 " + Math.max(0, days) + " 天", ((TextView) row.findViewById(R.id.tv_day)).getText().toString());
        screenshot(list.get(), "notice_list");

        NoticeDetailActivity detail = open(list.get(), lv);
        assertEquals("01-12", ((TextView) detail.findViewById(R.id.tv_date)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.tv_content)).getText().toString().startsWith("期末考试于1月12日"));
        SwitchButton alarm = detail.findViewById(R.id.alarm_check);
        assertFalse(alarm.isChecked());
        alarm.setChecked(true);
        waitFor(() -> NoticeListActivity.intRefresh == 1);
        assertEquals(1, server.table("noticeAlarms").size());
        screenshot(detail, "notice_detail");

        // Waiting for blnAlarm "1" on row 0 shows that the resume reloaded the rows from the
        // server.
        list.pause().resume();
        waitFor(() -> "1".equals(((java.util.Map<?, ?>) rows.getItem(0)).get("blnAlarm")));
        assertTrue(((SwitchButton) open(list.get(), lv).findViewById(R.id.alarm_check)).isChecked());
    }

    @Test
    public void aFailedLoadMoreStopsAndTheNextOneLoadsThatPage() {
        // These 8 join the 3 existing notices to make 11: a first page of 10, then one row from
        // load-more.
        addRows(server, "notices", 8, "{\"NoticeID\":\"1#\",\"OrgID\":\"o1\",\"NoticeTitle\":\"通知#\",\"NoticeDate\":\"2027-02-#\",\"NoticeContent\":\"\"}");
        login("student");
        XListView lv = start(NoticeListActivity.class, new Intent()).findViewById(R.id.noticeList_lv);
        ListAdapter rows = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
        waitFor(() -> rows.getCount() == 10);
        failOnceThenLoadMore(lv, lv.getCount() - 1);
        waitFor(() -> rows.getCount() == 11);
    }

    /**
     * The click only records the detail intent without starting it, so that intent is started
     * explicitly to get a live detail activity.
     */
    private NoticeDetailActivity open(NoticeListActivity list, XListView lv) {
        lv.performItemClick(null, 1, 0);
        return start(NoticeDetailActivity.class, shadowOf(list).getNextStartedActivity());
    }
}
