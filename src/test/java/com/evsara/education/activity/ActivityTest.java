/*
 * Tests the activity list, detail and comment screens as the student account, which logs in before
 * each test, against the test server's tables. Lists are XListView. Their adapter is a
 * HeaderViewListAdapter, so rows unwraps it to count data rows only, while positions passed to
 * performItemClick count the header at 0. Tests add rows to the server tables, or install handlers
 * with server.on, to shape responses. The helpers enrol and reply drive the confirm dialog and the
 * reply popup.
 */
package com.evsara.education.activity;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evsara.education.AppTestBase;
import com.evsara.education.R;
import com.evsara.education.common.ImageViewerActivity;
import com.evsara.education.pay.PaymentActivity;
import com.evsara.education.widget.swipexlistview.XListView;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import uk.co.senab.photoview.PhotoView;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode lets screenshot render real pixels.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityTest extends AppTestBase {

    @Before
    public void logIn() {
        login("student");
    }

    /**
     * The wrapped adapter holds only the data rows, so getCount excludes the refresh header and
     * the load-more footer.
     */
    static ListAdapter rows(XListView lv) {
        return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void activityListOpensAnActivity() throws Exception {
        ActivityListActivity activity = start(ActivityListActivity.class, new Intent());
        XListView lv = activity.findViewById(R.id.activityList_lv);
        waitFor(() -> rows(lv).getCount() == 2);
        screenshot(activity, "activity_list");
        // With the header at position 0, position 2 is the second data row; its intent carries
        // activityID "1".
        lv.performItemClick(null, 2, 0);
        assertEquals("1", shadowOf(activity).getNextStartedActivity().getStringExtra("activityID"));
    }

    @Test
    public void aFailedLoadMoreStopsAndTheNextOneAsksForTheSamePage() {
        // Ten copies of activity 1 with IDs 10 to 19 bring the list to twelve. Ten fill the first
        // page, and two remain for the second.
        for (int i = 0; i < 10; i++) {
            JsonObject a = server.find("activities", "ActivityID", "1").deepCopy();
            a.addProperty("ActivityID", String.valueOf(10 + i));
            server.table("activities").add(a);
        }
        XListView lv = start(ActivityListActivity.class, new Intent()).findViewById(R.id.activityList_lv);
        waitFor(() -> rows(lv).getCount() == 10);
        failOnceThenLoadMore(lv, lv.getCount() - 1);
        // Twelve rows after the failed attempt and the retry mean the retry asked for page two
        // again and did not skip it.
        waitFor(() -> rows(lv).getCount() == 12);

        // These ten comments plus activity 1's three existing ones make thirteen: ten on the first
        // page and three after load-more.
        addComments(10);
        XListView comments = start(ActivityCommentActivity.class, new Intent().putExtra("activityID", "1")).findViewById(R.id.commentList_lv);
        waitFor(() -> rows(comments).getCount() == 10);
        failOnceThenLoadMore(comments, comments.getCount() - 1);
        waitFor(() -> rows(comments).getCount() == 13);
    }

    @Test
    public void detailShowsInfoAndCommentsOpensPicturesAndTheDetailPageFollowsAndEnrols() throws Exception {
        ActivityDetailActivity activity = start(ActivityDetailActivity.class, new Intent().putExtra("activityID", "1"));
        // Waits for both the enrolment count and the comment count, so both have been filled in
        // before the caption and the screenshot.
        waitFor(() -> text(activity, R.id.tv_limit).equals("0/100") && text(activity, R.id.tv_comment_num).equals("评论(3)"));
        assertEquals("冬季长跑比赛", text(activity, R.id.tv_caption));
        screenshot(activity, "activity_detail");

        ViewPager pager = activity.findViewById(R.id.view_pager);
        waitFor(() -> pager.getChildCount() > 0);
        PhotoView photo = pager.getChildAt(0).findViewById(R.id.photo_view);
        // Tapping the first photo opens the image viewer with both of the activity's pictures.
        photo.getOnPhotoTapListener().onPhotoTap(photo, 0.5f, 0.5f);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(2, ((List<?>) viewer.getSerializableExtra("listData")).size());
        activity.findViewById(R.id.dtl_con).performClick();
        assertTrue(shadowOf((WebView) activity.findViewById(R.id.detail_webView)).getLastLoadedUrl()
                .endsWith("activity/GetActivityDetail?activityID=1"));

        LinearLayout follow = activity.findViewById(R.id.btn_follow);
        follow.performClick();
        waitFor(() -> ((TextView) follow.getChildAt(1)).getText().toString().equals("已关注"));
        // Once the follow is saved, favorID for u2 and activity 1 is no longer "0".
        assertFalse("0".equals(server.favorID("u2", "activity", "1")));

        enrol(activity);
        waitFor(() -> text(activity, R.id.btn_enroll).equals("已报名"));
        assertEquals(1, server.table("activityEnrolls").size());
        // Activity 1 costs nothing, so enrolling records one enrolment and starts no payment
        // screen.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void enrollingInAPaidActivityOpensThePayment() {
        // Activity 2 has a price of 50, so confirming enrolment opens the payment screen with
        // order source 2, the price and the item name.
        ActivityDetailActivity activity = start(ActivityDetailActivity.class, new Intent().putExtra("activityID", "2"));
        waitFor(() -> text(activity, R.id.tv_price).equals("50"));
        enrol(activity);
        Intent[] pay = new Intent[1];
        waitFor(() -> (pay[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(PaymentActivity.class.getName(), pay[0].getComponent().getClassName());
        assertEquals(2, pay[0].getIntExtra("orderSource", 0));
        assertEquals("50", pay[0].getStringExtra("item_price"));
        assertEquals("科技馆研学", pay[0].getStringExtra("item_name"));
    }

    /**
     * Clicks enrol, checks that the confirm dialog's text starts with the cost warning (the free
     * activity shows it too) and confirms.
     */
    private static void enrol(ActivityDetailActivity activity) {
        activity.findViewById(R.id.btn_enroll).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(R.id.delete_tv)).getText().toString().startsWith("此活动将产生费用"));
        confirm.findViewById(R.id.delete_ok).performClick();
    }

    @Test
    public void commentsTakeACommentAndAReplyThatTheDetailShowsOnReturn() throws Exception {
        // Keeps the controller so that the detail screen can later be taken through a stop and
        // restart.
        ActivityController<ActivityDetailActivity> detail = Robolectric.buildActivity(ActivityDetailActivity.class,
                new Intent().putExtra("activityID", "1")).setup();
        waitFor(() -> text(detail.get(), R.id.tv_comment_num).equals("评论(3)"));
        detail.get().findViewById(R.id.ll_commentList).performClick();
        // Starts the comment screen with the intent the detail started, so it receives the
        // detail's extras.
        ActivityCommentActivity activity = start(ActivityCommentActivity.class, shadowOf(detail.get()).getNextStartedActivity());
        XListView lv = activity.findViewById(R.id.commentList_lv);
        waitFor(() -> rows(lv).getCount() == 3);
        ((EditText) activity.findViewById(R.id.content_edt)).setText("我也报名了");
        activity.findViewById(R.id.tv_send).performClick();
        waitFor(() -> rows(lv).getCount() == 4);
        reply(lv, 1, "一起加油");
        waitFor(() -> rows(lv).getCount() == 5);
        // Row 0 now holds the reply, and ReferCaption names the author of the comment at position
        // 1.
        assertEquals("李明", comment(lv, 0).get("ReferCaption"));
        screenshot(activity, "activity_comments");

        // The full stop, restart and resume cycle must make the detail reload its count, which now
        // includes the two new comments.
        detail.pause().stop().restart().start().resume();
        waitFor(() -> text(detail.get(), R.id.tv_comment_num).equals("评论(5)"));
    }

    @Test
    public void enterSendsACommentOnceAndNothingWhenEmpty() {
        // The counter lives in an array so the lambda can change it. The handler counts each post
        // and still stores the comment.
        int[] posts = {0};
        server.on("activity/AddActivityComment", req -> {
            posts[0]++;
            return server.addComment("activityComments", "ActivityID", req.get("activityID"), req);
        });
        ActivityCommentActivity activity = start(ActivityCommentActivity.class, new Intent().putExtra("activityID", "1"));
        XListView lv = activity.findViewById(R.id.commentList_lv);
        waitFor(() -> rows(lv).getCount() == 3);
        KeyEvent enter = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        // Enter on an empty field sends nothing.
        activity.dispatchKeyEvent(enter);
        ((EditText) activity.findViewById(R.id.content_edt)).setText("按住回车");
        activity.dispatchKeyEvent(enter);
        // changeTimeRepeat builds a repeat of the same key 500 ms later (repeat count 1), as if
        // the key were held. Only one post must result.
        activity.dispatchKeyEvent(KeyEvent.changeTimeRepeat(enter, enter.getEventTime() + 500, 1));
        waitFor(() -> rows(lv).getCount() == 4);
        assertEquals(1, posts[0]);
    }

    /**
     * Adds n top-level comments (ReferID "0") by u1 to activity 1, with IDs counting from 10.
     */
    private void addComments(int n) {
        for (int i = 0; i < n; i++) {
            JsonObject c = new JsonObject();
            c.addProperty("CommentID", String.valueOf(10 + i));
            c.addProperty("ActivityID", "1");
            c.addProperty("UserID", "u1");
            c.addProperty("Comment", "第" + i + "条");
            c.addProperty("ReferID", "0");
            c.addProperty("AddTime", "2026-12-13 10:00:00");
            server.table("activityComments").add(c);
        }
    }

    @Test
    public void aReplyAfterLoadingMoreReloadsThe1stPageAndAFailedOneClosesTheLoadingDialog() {
        addComments(10);
        ActivityCommentActivity activity = start(ActivityCommentActivity.class, new Intent().putExtra("activityID", "1"));
        XListView lv = activity.findViewById(R.id.commentList_lv);
        waitFor(() -> rows(lv).getCount() == 10);
        // After load-more there are thirteen rows. A reply then reloads the first page, giving ten
        // rows with the reply first.
        activity.onLoadMore();
        waitFor(() -> rows(lv).getCount() == 13);
        reply(lv, 1, "收到");
        waitFor(() -> rows(lv).getCount() == 10 && "收到".equals(comment(lv, 0).get("Comment")));

        // The handler throws, so the reply request fails, and the loading dialog that reply
        // returns must still close.
        server.on("activity/AddActivityComment", req -> {
            throw new IllegalStateException("down");
        });
        Dialog loading = reply(lv, 1, "再次回复");
        waitFor(() -> !loading.isShowing());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> comment(XListView lv, int i) {
        return (Map<String, String>) rows(lv).getItem(i);
    }

    /**
     * Taps a row to open the reply popup, fills it in and confirms. It returns the latest dialog
     * afterwards, which the failure test treats as the loading dialog.
     */
    private static Dialog reply(XListView lv, int position, String text) {
        lv.performItemClick(null, position, 0);
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.reply_content)).setText(text);
        popup.findViewById(R.id.btn_ok).performClick();
        return ShadowDialog.getLatestDialog();
    }
}
