/*
 * Exercises the class wall screen under Robolectric with native graphics. Each test saves class 1
 * as the current class in the local database, logs in as the teacher against the stub server and
 * starts ClassWallActivity. The first test edits one stub topic before start and checks the
 * month-dated rows, their labels and that a click opens the topic's detail. The other two go
 * through wallOfTwelve, which builds a wall of twelve rows over two pages, to test loading more
 * after a failure and the left/right placement of rows after scrolling.
 */
package com.evsara.education.profile;

import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evsara.education.AppTestBase;
import com.evsara.education.R;
import com.evsara.education.db.model.Classs;
import com.evsara.education.topic.TopicDetailActivity;
import com.evsara.education.widget.swipexlistview.XListView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static com.evsara.education.course.CourseTest.click;
import static com.evsara.education.course.CourseTest.count;
import static com.evsara.education.course.CourseTest.item;
import static com.evsara.education.course.CourseTest.next;
import static com.evsara.education.course.CourseTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClassWallActivityTest extends AppTestBase {

    @Test
    public void theWallShowsTheIncludedTopicsByMonthAndOpensOne() throws Exception {
        Classs c = new Classs();
        c.setClassID(1);
        c.setBlnCurrent(1);
        c.save();
        login("teacher");
        // Marks topic 2 on the stub server before the screen starts; with it the list is expected
        // to hold two rows.
        server.find("topics", "TopicID", "2").addProperty("blnInclude", 1);
        ClassWallActivity a = start(ClassWallActivity.class, new Intent());
        ListView lv = a.findViewById(R.id.topicList_lv);
        waitFor(() -> count(lv) == 2);
        // Rows come newest month first, so position 0 carries the later month and position 1 the
        // earlier one.
        assertEquals("2026-12", text(item(lv, 0), R.id.tv_date));
        assertEquals("2026-11", text(item(lv, 1), R.id.tv_date));
        assertEquals("来自:李明", text(item(lv, 1), R.id.tv_label));
        assertEquals("2", text(item(lv, 1), R.id.tv_image_num));
        // The first row keeps its photo view hidden, while row 1 reports an image count of 2.
        assertEquals(View.GONE, item(lv, 0).findViewById(R.id.iv_photo).getVisibility());
        screenshot(a, "class-wall");
        // A click on row 1 must start TopicDetailActivity with that row's topic ID as a string
        // extra.
        click(lv, 1);
        assertEquals("1", next(a, TopicDetailActivity.class).getStringExtra("topicID"));
    }

    /** The wall of class 1 with topic 1 and eleven older copies of it: twelve rows, two pages. */
    private ClassWallActivity wallOfTwelve() {
        Classs c = new Classs();
        c.setClassID(1);
        c.setBlnCurrent(1);
        c.save();
        // Copies get IDs 101 to 111, and %02d pads the day, so i = 3 yields day 03; all eleven are
        // older than topic 1.
        for (int i = 1; i <= 11; i++) {
            // deepCopy is needed because addProperty on the object returned by find would
            // otherwise change topic 1 itself.
            JsonObject topic = server.find("topics", "TopicID", "1").deepCopy();
            topic.addProperty("TopicID", String.valueOf(100 + i));
            topic.addProperty("TopicContent", "话题" + i);
            topic.addProperty("AddTime", String.format("2026-10-%02d 08:00:00", i));
            server.table("topics").add(topic);
        }
        login("teacher");
        ClassWallActivity a = start(ClassWallActivity.class, new Intent());
        waitFor(() -> count(a.findViewById(R.id.topicList_lv)) == 10);
        return a;
    }

    @Test
    public void aFailedLoadMoreStopsTheFooterAndTheNextOneFetchesTheSamePage() {
        XListView lv = wallOfTwelve().findViewById(R.id.topicList_lv);
        // getCount includes header and footer views as well as rows, so lv.getCount() - 1 is the
        // list's last position rather than the tenth row.
        failOnceThenLoadMore(lv, lv.getCount() - 1);
        waitFor(() -> count(lv) == 12);
        // Row 11 is the copy with the earliest day, which shows the second page arrived after the
        // failed attempt.
        assertEquals("话题1", text(item(lv, 11), R.id.tv_content));
    }

    /** On this screen height a row scrolled off the top comes back an odd number of rows further down. */
    @Test
    @Config(qualifiers = "h550dp")
    public void scrolledRowsKeepAlternatingSides() {
        ListView lv = wallOfTwelve().findViewById(R.id.topicList_lv);
        // Lets a simulated second pass on the main looper so layout settles before children are
        // counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(lv.getChildCount() > 2);
        for (int i = 0; i < 4; i++) {
            lv.scrollListBy(100);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Four scrolls of 100 pixels must move the first visible position past 2, so some rows now
        // showing sit in reused views.
        assertTrue(lv.getFirstVisiblePosition() > 2);
        for (int i = 0; i < lv.getChildCount(); i++) {
            // Turns a child index into an adapter row by adding the first visible position and
            // removing header views; positions outside 0 to count - 1 are header or footer and are
            // skipped.
            int row = lv.getFirstVisiblePosition() + i - lv.getHeaderViewsCount();
            if (row >= 0 && row < count(lv)) {
                // The bubble is the row's second child; its LinearLayout gravity must be RIGHT for
                // even rows and LEFT for odd ones, e.g. row 5 gives LEFT, whatever row the view
                // held before scrolling.
                View bubble = ((ViewGroup) lv.getChildAt(i)).getChildAt(1);
                assertEquals("row " + row, row % 2 == 0 ? Gravity.RIGHT : Gravity.LEFT,
                        ((LinearLayout.LayoutParams) bubble.getLayoutParams()).gravity);
            }
        }
    }
}
