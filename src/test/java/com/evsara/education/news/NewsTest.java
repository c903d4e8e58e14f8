/*
 * Drives the news list, article and comment screens for the teacher account against the test
 * server from AppTestBase. Each test starts an activity, polls with waitFor until the server's
 * answer is bound to a list or view, then clicks and checks both the UI and the server's tables.
 * The static rows and row helpers unwrap the XListView's header adapter so counts and items cover
 * data rows only. reply drives the sequence of a reply popup followed by a loading dialog, which
 * two tests use.
 */
package com.evsara.education.news;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evsara.education.AppTestBase;
import com.evsara.education.R;
import com.evsara.education.news.adapter.ImgInfoListAdapter;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.widget.HorizontalListView;
import com.evsara.education.widget.swipexlistview.XListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static com.evsara.education.letter.LetterTest.addRows;
import static com.evsara.education.letter.LetterTest.enter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsTest extends AppTestBase {

    @Before
    public void logIn() {
        login("teacher");
    }

    /**
     * XListView wraps its adapter in a HeaderViewListAdapter; unwrapping gives the data adapter,
     * so getCount leaves out header and footer rows and getItem indexes from the first data row.
     */
    static ListAdapter rows(XListView lv) {
        return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
    }

    /**
     * Each data row is a string map; the cast is unchecked because getItem returns Object. Index i
     * is a data index, unlike the ListView positions passed to performItemClick.
     */
    @SuppressWarnings("unchecked")
    static String row(XListView lv, int i, String key) {
        return ((Map<String, String>) rows(lv).getItem(i)).get(key);
    }

    @Test
    public void newsListShowsTheFirstChannelThenTheChosenOneAndOpensAnArticle() throws Exception {
        NewsListActivity activity = start(NewsListActivity.class, new Intent());
        XListView lv = activity.findViewById(R.id.infoList_lv);
        // The adapter stays null until the first load binds one, so it is checked before it is
        // unwrapped.
        waitFor(() -> lv.getAdapter() != null && rows(lv).getCount() == 3);
        assertEquals("我校学生在市科技创新大赛中获奖", row(lv, 0, "Title"));
        // The first channel's list is also cached in preferences under a key that starts with
        // channel ID 1, and it must contain rows with InfoID.
        assertTrue(activity.getSharedPreferences(ParameterUtil.INFO_LIST_MANAGEMENT_XML, Context.MODE_PRIVATE)
                .getString("1_infoList", "").contains("InfoID"));
        screenshot(activity, "news_list");

        HorizontalListView channels = activity.findViewById(R.id.nav_chanel);
        // Position 1 selects the second channel. The wait requires an ImgInfoListAdapter with two
        // rows, so it passes only after that channel's data has been bound.
        channels.performItemClick(null, 1, 1);
        waitFor(() -> rows(lv) instanceof ImgInfoListAdapter && rows(lv).getCount() == 2);
        // This is a ListView position, which counts any header rows, so it is not the same number
        // as the data index used by row; the article opened must be InfoID 5.
        lv.performItemClick(null, 2, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("5", next.getStringExtra("infoID"));
    }

    @Test
    public void articleShowsItsInfoTogglesTheFavourAndShares() throws Exception {
        NewsDetailActivity activity = start(NewsDetailActivity.class, new Intent().putExtra("infoID", "2"));
        LinearLayout favor = activity.findViewById(R.id.ll_favor);
        TextView comments = (TextView) ((LinearLayout) activity.findViewById(R.id.ll_comment)).getChildAt(1);
        // Waiting on the comment count label makes sure the detail response has arrived before the
        // title and the page URL are checked.
        waitFor(() -> comments.getText().toString().equals("评论(2)"));
        assertEquals("秋季田径运动会圆满落幕", activity.getSupportActionBar().getTitle());
        assertTrue(shadowOf((android.webkit.WebView) activity.findViewById(R.id.detail_webView)).getLastLoadedUrl()
                .endsWith("info/GetInfoDetail?infoID=2&userID=u1"));

        // Each click toggles the favour on the server. favorID is something other than "0" after
        // adding and "0" after removing, so the pair checks both directions as well as the label.
        favor.performClick();
        waitFor(() -> ((TextView) favor.getChildAt(1)).getText().toString().equals("已收藏"));
        assertFalse("0".equals(server.favorID("u1", "info", "2")));
        favor.performClick();
        waitFor(() -> ((TextView) favor.getChildAt(1)).getText().toString().equals("收藏"));
        assertEquals("0", server.favorID("u1", "info", "2"));

        // Sharing starts a chooser. Its EXTRA_INTENT carries the real send intent, whose text ends
        // with the public article path.
        activity.findViewById(R.id.ll_share).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/wx/info/GetInfoDetail?infoID=2"));
        screenshot(activity, "news_detail");
    }

    @Test
    public void commentsTakeANewCommentAndAReply() throws Exception {
        // intRefresh is static and outlives activities, so it is reset here; the later check then
        // sees exactly one refresh caused by this test's post.
        NewsDetailActivity.intRefresh = 0;
        NewsCommentActivity activity = start(NewsCommentActivity.class, new Intent().putExtra("infoID", "2"));
        XListView lv = activity.findViewById(R.id.commentList_lv);
        waitFor(() -> rows(lv).getCount() == 2);
        // The handler counts every post while still storing it through addComment. The final total
        // of 3 breaks down as the send button, the reply, and one post from the enter keys pressed
        // with text in the box.
        AtomicInteger posts = new AtomicInteger();
        server.on("info/AddInfoComment", req -> {
            posts.incrementAndGet();
            return server.addComment("infoComments", "InfoID", req.get("infoID"), req);
        });
        // Enter pressed while the box is still empty must not post; the total of 3 at the end
        // depends on this.
        activity.dispatchKeyEvent(enter(0));
        ((EditText) activity.findViewById(R.id.content_edt)).setText("为运动员点赞");
        activity.findViewById(R.id.tv_send).performClick();
        // The new comment appears at data index 0, so the list shows the newest comment first.
        waitFor(() -> rows(lv).getCount() == 3);
        assertEquals("为运动员点赞", row(lv, 0, "Comment"));
        // Posting a comment raises the detail screen's static refresh flag by one.
        assertEquals(1, NewsDetailActivity.intRefresh);

        reply(lv, 1, "谢谢");
        waitFor(() -> rows(lv).getCount() == 4);
        // The ReferCaption on the new top row shows that the reply was attached to the author of
        // the tapped comment.
        assertEquals("王老师", row(lv, 0, "ReferCaption"));
        ((EditText) activity.findViewById(R.id.content_edt)).setText("加油");
        // Two enter events with text in the box must together post exactly one comment.
        activity.dispatchKeyEvent(enter(0));
        activity.dispatchKeyEvent(enter(1));
        waitFor(() -> "加油".equals(row(lv, 0, "Comment")));
        assertEquals(3, posts.get());
        screenshot(activity, "news_comments");
    }

    @Test
    public void aFailedLoadMoreStopsAndTheNextOneLoadsThatPage() {
        // These 8 rows join the 3 news rows already there, making 11. That is one more than the
        // first page of 10, so load-more must fetch exactly the 11th row. For comments, 9 rows
        // plus the 2 already there also make 11.
        addRows(server, "infos", 8, "{\"InfoID\":\"1#\",\"ChannelID\":\"1\",\"Title\":\"旧闻#\",\"Summary\":\"\",\"AddTime\":\"2026-08-# 10:00:00\"}");
        addRows(server, "infoComments", 9, "{\"CommentID\":\"1#\",\"InfoID\":\"2\",\"UserID\":\"u2\",\"Comment\":\"加油#\","
                + "\"ReferID\":\"0\",\"AddTime\":\"2026-10-20 08:#:00\"}");
        XListView news = start(NewsListActivity.class, new Intent()).findViewById(R.id.infoList_lv);
        XListView comments = start(NewsCommentActivity.class, new Intent().putExtra("infoID", "2")).findViewById(R.id.commentList_lv);
        waitFor(() -> news.getAdapter() != null && rows(news).getCount() == 10 && rows(comments).getCount() == 10);
        // XListView.getCount includes header and footer views, so this passes the last ListView
        // position to failOnceThenLoadMore.
        failOnceThenLoadMore(news, news.getCount() - 1);
        failOnceThenLoadMore(comments, comments.getCount() - 1);
        waitFor(() -> rows(news).getCount() == 11 && rows(comments).getCount() == 11);
    }

    @Test
    public void aFailedReplyClosesTheLoadingDialog() {
        NewsCommentActivity activity = start(NewsCommentActivity.class, new Intent().putExtra("infoID", "2"));
        XListView lv = activity.findViewById(R.id.commentList_lv);
        waitFor(() -> rows(lv).getCount() == 2);
        server.on("info/AddInfoComment", req -> {
            throw new IllegalStateException("down");
        });
        Dialog loading = reply(lv, 1, "谢谢");
        // The loading dialog must be dismissed on the failure path too, and the comments table
        // keeps only its two original rows.
        waitFor(() -> !loading.isShowing());
        assertEquals(2, server.table("infoComments").size());
    }

    /** Replies to the row at the list position; returns the loading dialog the reply opened. */
    static Dialog reply(XListView lv, int position, String text) {
        // Tapping the row opens the reply popup. Pressing OK there must open a second dialog for
        // loading, and the identity check confirms it is not the popup.
        lv.performItemClick(null, position, 0);
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.reply_content)).setText(text);
        popup.findViewById(R.id.btn_ok).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertFalse(loading == popup);
        return loading;
    }
}
