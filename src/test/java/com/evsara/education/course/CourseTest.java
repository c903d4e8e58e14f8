/*
 * Robolectric tests that drive the course screens (catalogue, my courses, detail, study, lessons,
 * feedback and comments) against the JSON tables in the server field inherited from AppTestBase.
 * Each test logs in, starts an activity, waits for its lists to fill, then clicks views. It checks
 * the next started activity's intent, the rendered row texts or the server tables afterwards. The
 * static helpers count and address list rows without header and footer views, so indexes match the
 * data rows. CourseDetailActivity.intRefresh is static state shared between activities and is
 * reset before each test.
 */
package com.evsara.education.course;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evsara.education.AppTestBase;
import com.evsara.education.R;
import com.evsara.education.common.HtmlViewerActivity;
import com.evsara.education.contact.ContactDetailActivity;
import com.evsara.education.utility.ParameterUtil;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.Scanner;

import tv.danmaku.ijk.media.player.activity.VideoActivity;
import webservice.WebService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CourseTest extends AppTestBase {

    /**
     * Runs before each test because intRefresh is static: a value set by one test's comment post
     * would otherwise carry into the next and break the equality check on it.
     */
    @Before
    public void reset() {
        CourseDetailActivity.intRefresh = 0;
    }

    /** The rows of a list without its header and footer views. */
    public static int count(AbsListView lv) {
        // ListView.getCount includes header and footer views, so a list with one header, one
        // footer and three data rows gives 5 - 1 - 1 = 3. Other AbsListView types, such as the
        // subject grid, have no such views and are counted as they are.
        return lv instanceof ListView ? lv.getCount() - ((ListView) lv).getHeaderViewsCount() - ((ListView) lv).getFooterViewsCount()
                : lv.getCount();
    }

    /** The view of row i (headers not counted), as the list shows it. */
    public static View item(AbsListView lv, int i) {
        // A ListView's adapter positions count its headers first, so with one header, row 0 is
        // position 1. The view is built fresh with no recycled view, so it shows the adapter's
        // current data even when the row is off screen or not laid out.
        int pos = i + (lv instanceof ListView ? ((ListView) lv).getHeaderViewsCount() : 0);
        return lv.getAdapter().getView(pos, null, lv);
    }

    /**
     * Clicks data row i with a fresh view and the header-shifted position, which is also passed as
     * the id, so the item-click listener sees the position the real list would report.
     */
    public static void click(AbsListView lv, int i) {
        int pos = i + (lv instanceof ListView ? ((ListView) lv).getHeaderViewsCount() : 0);
        lv.performItemClick(item(lv, i), pos, pos);
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the view
     * has no such child.
     */
    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity takes the intent off Robolectric's queue, so successive calls check
     * launches in order. With no launch pending it returns null and the getComponent call throws.
     */
    public static Intent next(android.app.Activity a, Class<?> cls) {
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Copies of the table's row with the key set to first, first + 1, ... up to last. */
    private void copies(String table, String key, String id, int first, int last) {
        // Each copy is a deep copy of the row whose key equals id, so edits never reach that row.
        // For example, copies("lessons", "LessonID", "2", 4, 13) adds ten rows keyed 4 to 13, and
        // their AddTime day is 10 + i, giving days 14 to 23.
        for (int i = first; i <= last; i++) {
            JsonObject row = server.find(table, key, id).deepCopy();
            row.addProperty(key, "" + i);
            row.addProperty("AddTime", "2026-10-" + (10 + i) + " 08:00:00");
            server.table(table).add(row);
        }
    }

    @Test
    public void catalogueShowsSubjectsAndHotCoursesAndOpensOne() throws Exception {
        login("student");
        CourseListActivity a = start(CourseListActivity.class, new Intent());
        AbsListView grid = a.findViewById(R.id.grid_subject), courses = a.findViewById(R.id.courseList_lv);
        // Waits until both lists are filled. The grid holds eight cells, and the last one has an
        // empty name, as checked below.
        waitFor(() -> count(grid) == 8 && count(courses) == 2);
        assertEquals("语文", text(item(grid, 0), R.id.tv_name));
        assertEquals("", text(item(grid, 7), R.id.tv_name));
        assertEquals("趣味数学", text(item(courses, 1), R.id.tv_title));
        screenshot(a, "course-list");
        // Row 1 of the hot list is course 2, so the detail screen receives courseID 2.
        click(courses, 1);
        assertEquals("2", next(a, CourseDetailActivity.class).getStringExtra("courseID"));
    }

    @Test
    public void anErrorAnswerKeepsTheHotCoursesShown() {
        login("student");
        ListView first = start(CourseListActivity.class, new Intent()).findViewById(R.id.courseList_lv);
        waitFor(() -> count(first) == 2);
        // From here on the hot course endpoint answers with a failure result. The second activity
        // stores that answer in the course list preferences under the current orgID plus
        // _courseList, which is what the wait watches for.
        server.on("course/GetHotCourseList", req -> WebService.result(false, "服务器错误"));
        CourseListActivity a = start(CourseListActivity.class, new Intent());
        ListView lv = a.findViewById(R.id.courseList_lv);
        String key = a.getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgID", "") + "_courseList";
        waitFor(() -> a.getPrivateXml(ParameterUtil.COURSE_LIST_MANAGEMENT_XML, key, "").contains("服务器错误"));
        // Even after the failed answer, the list still holds the two rows shown before.
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("趣味数学", text(item(lv, 1), R.id.tv_title));
    }

    @Test
    public void myCoursesListTheEnrolmentsAndOpenStudyOrTheCatalogue() {
        login("student");
        StudyListActivity a = start(StudyListActivity.class, new Intent());
        ListView lv = a.findViewById(R.id.courseList_lv);
        waitFor(() -> count(lv) == 1);
        assertEquals("古诗词鉴赏", text(item(lv, 0), R.id.tv_title));
        click(lv, 0);
        assertEquals("1", next(a, CourseStudyActivity.class).getStringExtra("courseID"));
        // Menu item 1 opens the course catalogue.
        shadowOf(a).clickMenuItem(1);
        next(a, CourseListActivity.class);
    }

    @Test
    public void aFailedRefreshOfMyCoursesStops() {
        login("student");
        ListView lv = start(StudyListActivity.class, new Intent()).findViewById(R.id.courseList_lv);
        waitFor(() -> count(lv) == 1);
        // Raw adapter position 0 is the list's header view, which holds the pull-to-refresh
        // progress bar.
        View progress = lv.getAdapter().getView(0, null, lv).findViewById(R.id.xlistview_header_progressbar);
        String api = ParameterUtil.webServiceUrl;
        // webServiceUrl is a static shared by all tests. Pointing it below the API path makes the
        // refresh request fail, and the finally block restores it even when an assertion throws.
        ParameterUtil.webServiceUrl = api + "down/";
        try {
            long t = SystemClock.uptimeMillis();
            // A touch at y 0, dragged to y 600 and released, starts a refresh that shows the
            // progress bar at once; the failed request must then hide it again.
            lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
            lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, 600, 0));
            lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 600, 0));
            assertEquals(View.VISIBLE, progress.getVisibility());
            waitFor(() -> progress.getVisibility() == View.GONE);
        } finally {
            ParameterUtil.webServiceUrl = api;
        }
    }

    @Test
    public void detailVotesFavoursEnrolsAndOpensTheTeacher() throws Exception {
        login("student");
        CourseDetailActivity a = start(CourseDetailActivity.class, new Intent().putExtra("courseID", "2"));
        ListView teachers = a.findViewById(R.id.courseTeacher_lv);
        TextView enroll = a.findViewById(R.id.btn_enroll), favor = (TextView) ((android.view.ViewGroup) a.findViewById(R.id.ll_favor)).getChildAt(1);
        waitFor(() -> count(teachers) == 1);
        assertEquals("趣味数学", ((TextView) a.findViewById(R.id.tv_caption)).getText().toString());
        assertEquals("王老师", text(item(teachers, 0), R.id.tv_name));
        assertEquals("立刻报名", enroll.getText().toString());

        // Each click reaches the server. The vote adds one courseVotes row, and the two favour
        // clicks add and then remove the favour, leaving the favors table empty.
        a.findViewById(R.id.ll_vote).performClick();
        waitFor(() -> server.data.getAsJsonArray("courseVotes").size() == 1);
        a.findViewById(R.id.ll_favor).performClick();
        waitFor(() -> favor.getText().toString().equals("已收藏"));
        a.findViewById(R.id.ll_favor).performClick();
        waitFor(() -> favor.getText().toString().equals("收藏"));
        assertEquals(0, server.data.getAsJsonArray("favors").size());

        // Enrolling asks for confirmation in a dialog. After its OK the button text changes, and a
        // second click opens the study screen instead.
        enroll.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.delete_ok).performClick();
        waitFor(() -> enroll.getText().toString().equals("已报名，继续学习"));
        screenshot(a, "course-detail");
        enroll.performClick();
        assertEquals("2", next(a, CourseStudyActivity.class).getStringExtra("courseID"));
        // The teacher row opens that teacher's contact detail with profileID p1.
        click(teachers, 0);
        assertEquals("p1", next(a, ContactDetailActivity.class).getStringExtra("profileID"));

        // The new enrolment is listed first in my courses, ahead of the course already there.
        StudyListActivity mine = start(StudyListActivity.class, new Intent());
        ListView lv = mine.findViewById(R.id.courseList_lv);
        waitFor(() -> count(lv) == 2);
        assertEquals("趣味数学", text(item(lv, 0), R.id.tv_title));
    }

    @Test
    public void studyShowsTheCourseAndPlaysItsVideo() throws Exception {
        login("student");
        CourseStudyActivity a = start(CourseStudyActivity.class, new Intent().putExtra("courseID", "1"));
        TextView info = a.findViewById(R.id.tv_info);
        waitFor(() -> info.getText().length() > 0);
        assertEquals("古诗词鉴赏", ((TextView) a.findViewById(R.id.tv_caption)).getText().toString());
        assertEquals("1 人已报名", info.getText().toString());
        a.findViewById(R.id.iv_video).performClick();
        // The video path joins the server's resource root with the course's intro video.
        assertEquals(server.url() + "/res/course/1/intro.mp4", next(a, VideoActivity.class).getStringExtra("videoPath"));

        // Course 2 has no video, so its play image is made invisible rather than gone.
        CourseStudyActivity noVideo = start(CourseStudyActivity.class, new Intent().putExtra("courseID", "2"));
        waitFor(() -> noVideo.findViewById(R.id.iv_video).getVisibility() == View.INVISIBLE);
    }

    /**
     * Returns the lesson list of the fragment at index tab in the support fragment manager; in
     * these tests tab 0 holds lessons and tab 1 feedback. The fragment's view must already exist,
     * or getView returns null.
     */
    private static ListView lessons(CourseStudyActivity a, int tab) {
        Fragment f = a.getSupportFragmentManager().getFragments().get(tab);
        return f.getView().findViewById(R.id.lessonList_lv);
    }

    @Test
    public void lessonsOpenAndCloseAndPreviewADocument() throws Exception {
        login("student");
        CourseStudyActivity a = start(CourseStudyActivity.class, new Intent().putExtra("courseID", "1"));
        ListView lv = lessons(a, 0);
        waitFor(() -> count(lv) == 2);
        screenshot(a, "course-lessons");
        // Only the first lesson starts expanded. Each item call rebuilds the row, so its
        // visibility reflects the adapter's state rather than a stale view.
        View first = item(lv, 0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.ll_lessonDoc).getVisibility());
        assertEquals(View.GONE, item(lv, 1).findViewById(R.id.ll_lessonDoc).getVisibility());
        // Each expanded lesson holds its own nested list of documents.
        ListView docs = first.findViewById(R.id.detailList_lv);
        assertEquals("静夜思课件.pdf", text(item(docs, 0), R.id.tv_docName));
        click(docs, 0);
        Intent preview = next(a, HtmlViewerActivity.class);
        assertEquals(server.url() + "/api/file/FilePreview?fileURL=course/1/docs/lesson1.pdf", preview.getStringExtra("url"));
        // Clicking lesson 1 and then the open lesson 0 closes lesson 0, while lesson 1, opened
        // just before, stays open.
        click(lv, 1);
        click(lv, 0);
        assertEquals(View.VISIBLE, item(lv, 1).findViewById(R.id.ll_lessonDoc).getVisibility());
        assertEquals(View.GONE, item(lv, 0).findViewById(R.id.ll_lessonDoc).getVisibility());
    }

    @Test
    public void aFailedLessonPageIsLoadedAgainWithoutSkippingOne() {
        // Ten copies of lesson 2 raise the lessons to twelve, so they take a first page of ten
        // plus two more, and both tabs list them.
        copies("lessons", "LessonID", "2", 4, 13);
        login("student");
        CourseStudyActivity a = start(CourseStudyActivity.class, new Intent().putExtra("courseID", "1"));
        for (int tab = 0; tab < 2; tab++) {
            ListView lv = lessons(a, tab);
            waitFor(() -> count(lv) == 10);
            // The last raw position is the list's footer. Reaching 12 after a failed and a
            // repeated load-more shows the failed page was requested again rather than skipped.
            failOnceThenLoadMore(lv, lv.getCount() - 1);
            waitFor(() -> count(lv) == 12);
        }
    }

    @Test
    public void feedbackOpensOnlyAnUnlockedReport() throws Exception {
        login("student");
        CourseStudyActivity a = start(CourseStudyActivity.class, new Intent().putExtra("courseID", "1"));
        ListView lv = lessons(a, 1);
        waitFor(() -> count(lv) == 2);
        // Expanding feedback row 1 exposes its locked report, and tapping that report must start
        // no activity.
        click(lv, 1);
        ListView locked = item(lv, 1).findViewById(R.id.detailList_lv);
        click(locked, 0);
        assertNull(shadowOf(a).getNextStartedActivity());
        ListView reports = item(lv, 0).findViewById(R.id.detailList_lv);
        assertEquals("静夜思 课堂评价", text(item(reports, 0), R.id.tv_evaName));
        click(reports, 0);
        String url = next(a, HtmlViewerActivity.class).getStringExtra("url");
        // Fetches the report page from the viewer URL and reads it whole, since the \A delimiter
        // makes next return the entire stream.
        try (Scanner page = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A")) {
            assertTrue(page.next().contains("朗读有感情"));
        }
    }

    @Test
    public void commentsAndRepliesShowAndRefreshTheDetail() throws Exception {
        // The teacher account posts the comments and replies here.
        login("teacher");
        CourseCommentActivity a = start(CourseCommentActivity.class, new Intent().putExtra("courseID", "1"));
        ListView lv = a.findViewById(R.id.commentList_lv);
        waitFor(() -> count(lv) == 1);
        ((EditText) a.findViewById(R.id.content_edt)).setText("欢迎大家提问");
        a.findViewById(R.id.tv_send).performClick();
        waitFor(() -> count(lv) == 2);
        // The new comment becomes row 0, and the post also increments
        // CourseDetailActivity.intRefresh once.
        assertEquals("说：欢迎大家提问", text(item(lv, 0), R.id.comment_content));
        assertEquals(1, CourseDetailActivity.intRefresh);

        // Row 1 is now the older comment, and clicking it opens the reply dialog.
        click(lv, 1);
        Dialog reply = ShadowDialog.getLatestDialog();
        ((EditText) reply.findViewById(R.id.reply_content)).setText("谢谢");
        reply.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> count(lv) == 3);
        // The reply line contains non-breaking spaces, which are replaced by plain spaces before
        // comparing.
        assertEquals("回复 李明：谢谢", text(item(lv, 0), R.id.comment_content).replace('\u00a0', ' '));
        screenshot(a, "course-comments");
    }

    @Test
    public void aRefusedReplyClosesTheLoadingDialog() {
        login("teacher");
        CourseCommentActivity a = start(CourseCommentActivity.class, new Intent().putExtra("courseID", "1"));
        ListView lv = a.findViewById(R.id.commentList_lv);
        waitFor(() -> count(lv) == 1);
        // The test changes the first user's UserID before replying to get the reply refused.
        // Afterwards the loading and reply dialogs must both be closed, and courseComments must
        // still hold one row.
        server.data.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("UserID", "gone");
        click(lv, 0);
        Dialog reply = ShadowDialog.getLatestDialog();
        ((EditText) reply.findViewById(R.id.reply_content)).setText("谢谢");
        reply.findViewById(R.id.btn_ok).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        assertFalse(reply.isShowing());
        assertEquals(1, server.data.getAsJsonArray("courseComments").size());
    }

    @Test
    public void aFailedCommentPageIsLoadedAgainAndAReplyReloadsTheFirstPage() {
        // Eleven copies of comment 1, keyed 2 to 12, give twelve comments, of which ten fit on the
        // first page.
        copies("courseComments", "CommentID", "1", 2, 12);
        login("teacher");
        CourseCommentActivity a = start(CourseCommentActivity.class, new Intent().putExtra("courseID", "1"));
        ListView lv = a.findViewById(R.id.commentList_lv);
        waitFor(() -> count(lv) == 10);
        failOnceThenLoadMore(lv, lv.getCount() - 1);
        waitFor(() -> count(lv) == 12);
        // The copies share comment 1's text, so this checks the last row's text, not which copy it
        // is.
        assertEquals("说：老师讲得很生动!", text(item(lv, 11), R.id.comment_content));

        click(lv, 0);
        Dialog reply = ShadowDialog.getLatestDialog();
        ((EditText) reply.findViewById(R.id.reply_content)).setText("谢谢");
        reply.findViewById(R.id.btn_ok).performClick();
        // A reply reloads the first page, so the list holds ten rows again, with the reply on top.
        waitFor(() -> text(item(lv, 0), R.id.comment_content).endsWith("谢谢"));
        assertEquals(10, count(lv));
    }
}
