package com.evsara.education.profile;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.evsara.education.AppTestBase;
import com.evsara.education.R;
import com.evsara.education.db.model.Classs;
import com.evsara.education.topic.TopicDetailActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import static com.evsara.education.course.CourseTest.click;
import static com.evsara.education.course.CourseTest.count;
import static com.evsara.education.course.CourseTest.item;
import static com.evsara.education.course.CourseTest.next;
import static com.evsara.education.course.CourseTest.text;
import static org.junit.Assert.assertEquals;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClassWallActivityTest extends AppTestBase {

    @Test
    public void theWallShowsTheIncludedTopicsByMonthAndOpensOne() throws Exception {
        Classs c = new Classs();
        c.setClassID(1);
        c.setBlnCurrent(1);
        c.save();
        login("teacher");
        server.find("topics", "TopicID", "2").addProperty("blnInclude", 1);
        ClassWallActivity a = start(ClassWallActivity.class, new Intent());
        ListView lv = a.findViewById(R.id.topicList_lv);
        waitFor(() -> count(lv) == 2);
        assertEquals("2026-12", text(item(lv, 0), R.id.tv_date));
        assertEquals("2026-11", text(item(lv, 1), R.id.tv_date));
        assertEquals("来自:李明", text(item(lv, 1), R.id.tv_label));
        assertEquals("2", text(item(lv, 1), R.id.tv_image_num));
        assertEquals(View.GONE, item(lv, 0).findViewById(R.id.iv_photo).getVisibility());
        screenshot(a, "class-wall");
        click(lv, 1);
        assertEquals("1", next(a, TopicDetailActivity.class).getStringExtra("topicID"));
    }
}
