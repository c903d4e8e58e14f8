/*
 * Robolectric tests of the letter screens: the inbox on the main screen, the author's own list,
 * letter detail with signing, favours, votes and attachments, comments with replies, writing a
 * letter, and the sign list. The texts helper flattens the visible TextViews under a view into
 * pipe-separated text, and list applies it to every adapter row, so most checks compare or match
 * those strings. Tests seed or alter the server's JSON tables, log in as teacher or student, then
 * wait on the rendered lists. The static intRefresh counters are shared between activities, so the
 * tests that check them reset them first.
 */
package com.evsara.education.letter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evsara.education.AppTestBase;
import com.evsara.education.MainActivity;
import com.evsara.education.R;
import com.evsara.education.common.CalSelectActivity;
import com.evsara.education.common.ImageViewerActivity;
import com.evsara.education.common.SelectListActivity;
import com.evsara.education.utility.ParameterUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import webservice.WebService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static webservice.WebService.str;

public class LetterTest extends AppTestBase {

    /** The texts of the shown TextViews under the view. */
    public static String texts(View v) {
        // Works depth first. A view that is INVISIBLE or GONE adds nothing, and neither do its
        // children. A TextView, including an EditText, adds its text and a pipe without looking
        // further, and other groups join their children in order. Rows A, hidden B and C give
        // A|C|.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    public static String screen(Activity a) {
        // Walks the activity window from its decor view, so toolbar and content texts both count.
        return texts(a.getWindow().getDecorView());
    }

    public static Adapter adapter(AdapterView<?> lv) {
        // A ListView with headers or footers wraps its adapter in HeaderViewListAdapter.
        // Unwrapping it leaves the data rows alone, so rows and list ignore the header and footer.
        Adapter a = lv.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    public static int rows(AdapterView<?> lv) {
        return adapter(lv).getCount();
    }

    /** The texts of all the list's rows, shown or not. */
    public static String list(AdapterView<?> lv) {
        StringBuilder sb = new StringBuilder();
        // Rows are built with no recycled view, so off-screen rows are included. Each row's text
        // ends in its own pipes, with no separator between rows.
        for (int i = 0; i < rows(lv); i++) sb.append(texts(adapter(lv).getView(i, null, lv)));
        return sb.toString();
    }

    public static Intent next(Activity a, Class<?> cls) {
        // Takes the intent off Robolectric's queue, so each call checks the next launch. With none
        // pending, getComponent throws.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps the shown dialog's view. */
    public static void tapDialog(int id) {
        // Uses the most recently created dialog, whether or not it still shows. With none it
        // throws.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** Whether the image view shows the drawable resource. */
    static boolean shows(View image, int drawable) {
        // Drawables loaded from one resource share a ConstantState, so comparing the states tells
        // which resource the image holds without comparing pixels.
        return ((ImageView) image).getDrawable().getConstantState() == image.getResources().getDrawable(drawable).getConstantState();
    }

    /** Enter pressed down in the activity; a repeat count above 0 is the key held down. */
    public static KeyEvent enter(int repeat) {
        // Builds only the ACTION_DOWN event for ENTER, with down and event times of 0. No
        // ACTION_UP follows.
        return new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, repeat);
    }

    /** Adds n rows to the stand-in's table: the JSON with each "#" as 01, 02, ... */
    public static void addRows(WebService server, String table, int n, String json) {
        for (int i = 1; i <= n; i++) {
            // Each # becomes the two-digit index. With n 10, the id template 1# gives 101 to 110
            // and the time template 08:#:00 gives minutes 01 to 10.
            server.data.getAsJsonArray(table).add(new JsonParser().parse(json.replace("#", String.format("%02d", i))));
        }
    }

    JsonObject row(String table, String key, String value) {
        // Returns a matching row, or null when none matches, which the deletion checks rely on.
        return server.find(table, key, value);
    }

    static Intent letter(String id) {
        return new Intent().putExtra("letterID", id);
    }

    @Test
    public void inboxOpensLetterAndMyLetters() throws Exception {
        MainActivity main = start(MainActivity.class, login("student"));
        ListView lv = main.findViewById(R.id.letterList_lv);
        waitFor(() -> list(lv).contains("元旦文艺汇演"));
        assertTrue(list(lv).matches(".*2026-12-16\\|.*期中考试安排.*2026-12-15\\|.*周末作业.*"));
        assertEquals(View.GONE, main.findViewById(R.id.btn_add).getVisibility());
        // The first row's indicator is visible before the letter is opened and gone once the click
        // has gone through.
        assertEquals(View.VISIBLE, adapter(lv).getView(0, null, lv).findViewById(R.id.iv_indicator).getVisibility());
        // Position 1 skips the list header, so this opens data row 0, which is letter 1.
        lv.performItemClick(null, 1, 0);
        assertEquals("1", next(main, LetterDetailActivity.class).getStringExtra("letterID"));
        assertEquals(View.GONE, adapter(lv).getView(0, null, lv).findViewById(R.id.iv_indicator).getVisibility());
        // Menu item 1 opens the author's own list.
        shadowOf(main).clickMenuItem(1);
        next(main, OwnListActivity.class);
    }

    /** Twelve older letters from the teacher to the student, so that the lists take two pages. */
    private void addOldLetters() {
        // Adds letters 11 to 22 from u1, each dated on day i of the month, each with a reader row
        // for u2. Together with the existing letters, this fills more than one page of ten.
        for (int i = 1; i <= 12; i++) {
            server.data.getAsJsonArray("letters").add(new JsonParser().parse("{\"LetterID\":\"" + (10 + i)
                    + "\",\"OrgID\":\"o1\",\"UserID\":\"u1\",\"LetterType\":\"1\",\"LetterTitle\":\"旧信" + i
                    + "\",\"LetterContent\":\"内容\",\"AddTime\":\"2026-12-" + String.format("%02d", i) + " 08:00:00\"}"));
            server.data.getAsJsonArray("letterReaders").add(new JsonParser().parse("{\"LetterID\":\"" + (10 + i) + "\",\"UserID\":\"u2\"}"));
        }
    }

    @Test
    public void filtersStartAgainFromTheFirstPage() throws Exception {
        addOldLetters();
        MainActivity main = start(MainActivity.class, login("student"));
        ListView lv = main.findViewById(R.id.letterList_lv);
        waitFor(() -> rows(lv) == 10);
        // The last raw position is the footer, and clicking it loads the next page, taking the
        // list from 10 rows to 15.
        lv.getAdapter().getView(lv.getCount() - 1, null, lv).performClick();
        waitFor(() -> rows(lv) == 15);

        main.findViewById(R.id.tv_begin).performClick();
        Intent cal = next(main, CalSelectActivity.class);
        // The calendar answers with the chosen day as epoch milliseconds under selDate, parsed
        // here in the default time zone.
        long day = new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-15").getTime();
        shadowOf(main).receiveResult(cal, Activity.RESULT_OK, new Intent().putExtra("selDate", day));
        waitFor(() -> rows(lv) == 3);
        assertEquals("2026-12-15", ((TextView) main.findViewById(R.id.tv_begin)).getText().toString());

        main.findViewById(R.id.btn_label).performClick();
        Intent label = next(main, SelectListActivity.class);
        // The label picker opens for master list 14. Answering with detail 2 filters the list down
        // to a single letter.
        assertEquals(14, label.getIntExtra("masterID", 0));
        shadowOf(main).receiveResult(label, Activity.RESULT_OK, new Intent().putExtra("detailID", 2));
        waitFor(() -> rows(lv) == 1);
        assertTrue(list(lv).contains("周末作业"));
    }

    @Test
    public void myLettersReloadFromTheFirstPageAfterADelete() {
        addOldLetters();
        login("teacher");
        // The controller is kept so the list can be paused and resumed later, which is when it
        // reloads.
        ActivityController<OwnListActivity> controller = Robolectric.buildActivity(OwnListActivity.class).setup();
        OwnListActivity own = controller.get();
        ListView lv = own.findViewById(R.id.ownList_lv);
        waitFor(() -> rows(lv) == 10);
        // The regex matches the first row's day, month, title and label, then another row further
        // on.
        assertTrue(list(lv).matches("16\\|2026-12\\|期中考试安排\\|通知\\|.*\\|周末作业\\|作业\\|.*"));
        lv.getAdapter().getView(lv.getCount() - 1, null, lv).performClick();
        waitFor(() -> rows(lv) == 15);
        // With the header counted, position 2 is the second data row.
        lv.performItemClick(null, 2, 0);
        LetterDetailActivity d = start(LetterDetailActivity.class, next(own, LetterDetailActivity.class));
        waitFor(() -> texts(d.findViewById(R.id.tv_title)).equals("周末作业|"));
        shadowOf(d).clickMenuItem(R.id.action_del);
        tapDialog(R.id.delete_ok);
        waitFor(d::isFinishing);
        // Pausing and resuming reloads from page one, so the list again holds ten rows, without
        // the deleted letter.
        controller.pause().resume();
        waitFor(() -> !list(lv).contains("周末作业"));
        assertEquals(10, rows(lv));
    }

    @Test
    public void aFailedLoadMoreStopsAndTheNextOneLoadsThatPage() {
        addOldLetters();
        // The inbox is started while logged in as student, and the own list only after logging in
        // as teacher.
        ListView inbox = start(MainActivity.class, login("student")).findViewById(R.id.letterList_lv);
        login("teacher");
        ListView own = start(OwnListActivity.class, new Intent()).findViewById(R.id.ownList_lv);
        waitFor(() -> rows(inbox) == 10 && rows(own) == 10);
        // Both lists hold 10 of their 15 rows. A failed load-more followed by another must fetch
        // the second page, ending at 15.
        failOnceThenLoadMore(inbox, inbox.getCount() - 1);
        failOnceThenLoadMore(own, own.getCount() - 1);
        waitFor(() -> rows(inbox) == 15 && rows(own) == 15);

        // Ten comments on letter 1, plus the one already there, make eleven, one more than the
        // first page holds.
        addRows(server, "letterComments", 10, "{\"CommentID\":\"1#\",\"LetterID\":\"1\",\"ReferID\":\"0\",\"UserID\":\"u2\","
                + "\"Comment\":\"评论#\",\"AddTime\":\"2026-12-16 08:#:00\"}");
        ListView comments = start(LetterCommentActivity.class, letter("1")).findViewById(R.id.commentList_lv);
        waitFor(() -> rows(comments) == 10);
        failOnceThenLoadMore(comments, comments.getCount() - 1);
        waitFor(() -> rows(comments) == 11);
    }

    @Test
    public void readerSignsFavoursAndVotes() throws Exception {
        login("student");
        LetterDetailActivity d = start(LetterDetailActivity.class, letter("1"));
        // Opening the letter records the reader's ReadTime and shows a dialog that offers signing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(str(server.find("letterReaders", "LetterID", "1"), "ReadTime"));
        TextView signs = (TextView) ((ViewGroup) d.findViewById(R.id.ll_signList)).getChildAt(0);
        assertEquals("已签收 0/1", signs.getText().toString());
        // Signing moves the count from 0 of 1 to 1 of 1.
        tapDialog(R.id.btn_sign);
        waitFor(() -> signs.getText().toString().equals("已签收 1/1"));

        View favor = d.findViewById(R.id.ll_favor), vote = d.findViewById(R.id.ll_vote);
        favor.performClick();
        waitFor(() -> texts(favor).equals("已收藏|"));
        // The favour row stores the letter under area letter with DataID 1.
        assertEquals("1", str(row("favors", "Area", "letter"), "DataID"));
        vote.performClick();
        waitFor(() -> texts(vote).equals("赞(1)|"));
        // Clicking favour and vote again undoes both, leaving both tables empty.
        favor.performClick();
        vote.performClick();
        waitFor(() -> texts(favor).equals("收藏|") && texts(vote).equals("赞(0)|"));
        assertEquals(0, server.data.getAsJsonArray("favors").size() + server.data.getAsJsonArray("letterVotes").size());

        d.findViewById(R.id.ll_signList).performClick();
        // The sign list is passed as a serializable list of maps, and a signed reader's map holds
        // MarkSignTime.
        List<?> signList = (List<?>) next(d, SignListActivity.class).getSerializableExtra("signList");
        assertNotNull(((Map<?, ?>) signList.get(0)).get("MarkSignTime"));
        d.findViewById(R.id.ll_comment).performClick();
        assertEquals("1", next(d, LetterCommentActivity.class).getStringExtra("letterID"));
        d.findViewById(R.id.ll_share).performClick();
        // Sharing goes through the system chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(d).getNextStartedActivity().getAction());
        d.<AdapterView<?>>findViewById(R.id.attachList_lv).performItemClick(null, 0, 0);
        next(d, ImageViewerActivity.class);
        // A reader is not offered the delete menu item.
        assertFalse(shadowOf(d).getOptionsMenu().findItem(R.id.action_del).isVisible());
    }

    @Test
    public void closedLetterAllowsNothing() {
        login("student");
        LetterDetailActivity d = start(LetterDetailActivity.class, letter("3"));
        // Letter 3 is closed, so voting and commenting are disabled and the sign list is hidden.
        // An unknown id such as 99 makes the screen finish.
        waitFor(() -> texts(d.findViewById(R.id.tv_title)).equals("元旦文艺汇演|") && !d.findViewById(R.id.ll_vote).isEnabled());
        assertFalse(d.findViewById(R.id.ll_comment).isEnabled());
        assertEquals(View.GONE, d.findViewById(R.id.ll_signList).getVisibility());
        LetterDetailActivity gone = start(LetterDetailActivity.class, letter("99"));
        waitFor(gone::isFinishing);
    }

    @Test
    public void anAudioAttachmentPlaysAtOnceAndSaysSo() {
        server.data.getAsJsonArray("letterAttach").add(new JsonParser().parse("{\"AttachID\":\"2\",\"LetterID\":\"2\","
                + "\"AttachType\":\"mp3\",\"AttachURL\":\"letter/2/s/a.mp3\",\"AttachName\":\"听力.mp3\"}"));
        // Registers the attachment's full URL with ShadowMediaPlayer, with a 1000 ms duration and
        // no preparation delay, so the player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ParameterUtil.resourceDownloadUrl + "letter/2/s/a.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        login("student");
        LetterDetailActivity d = start(LetterDetailActivity.class, letter("2"));
        AdapterView<?> attach = d.findViewById(R.id.attachList_lv);
        waitFor(() -> attach.getAdapter() != null && attach.getAdapter().getCount() == 1);
        // Tapping an audio attachment opens a dialog that is already playing, with the pause
        // button shown.
        attach.performItemClick(null, 0, 0);
        Dialog audio = ShadowDialog.getLatestDialog();
        assertEquals("正在播放,点击暂停|", texts(audio.findViewById(R.id.tv_audio_tip)));
        assertEquals(View.VISIBLE, audio.findViewById(R.id.btn_pause).getVisibility());
    }

    @Test
    public void aReusedAttachmentTileShowsItsOwnIcon() {
        // Adds an mp3 and a zip to letter 1, which already has one attachment, making three tiles.
        String[][] attaches = {{"2", "mp3"}, {"3", "zip"}};
        for (String[] a : attaches) {
            server.data.getAsJsonArray("letterAttach").add(new JsonParser().parse("{\"AttachID\":\"" + a[0] + "\",\"LetterID\":\"1\","
                    + "\"AttachType\":\"" + a[1] + "\",\"AttachURL\":\"letter/1/s/a." + a[1] + "\",\"AttachName\":\"a." + a[1] + "\"}"));
        }
        login("student");
        LetterDetailActivity d = start(LetterDetailActivity.class, letter("1"));
        AdapterView<?> attach = d.findViewById(R.id.attachList_lv);
        waitFor(() -> attach.getAdapter() != null && attach.getAdapter().getCount() == 3);
        // The tile made for row 0 is passed back as a recycled view for row 1, the mp3.
        View tile = attach.getAdapter().getView(0, null, attach);
        attach.getAdapter().getView(1, tile, attach);
        // Waits two seconds of wall-clock time so that any work started for the first binding has
        // finished before the icon is checked.
        long end = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertTrue(shows(tile.findViewById(R.id.iv_icon), R.mipmap.file_audio));
        // Rebinding the tile to row 0 and then row 2, the zip, must end on the unknown-file icon.
        attach.getAdapter().getView(0, tile, attach);
        attach.getAdapter().getView(2, tile, attach);
        assertTrue(shows(tile.findViewById(R.id.iv_icon), R.mipmap.file_unkonwn));
    }

    @Test
    public void authorDeletesAttachmentAndLetter() {
        // Both counters are static. Resetting them means the later sum of 2 counts only this
        // deletion's refreshes.
        LetterListFragment.intRefresh = OwnListActivity.intRefresh = 0;
        login("teacher");
        LetterDetailActivity d = start(LetterDetailActivity.class, letter("1"));
        waitFor(() -> texts(d.findViewById(R.id.tv_title)).equals("期中考试安排|"));
        // The author taps the attachment and confirms in the dialog, which deletes it from
        // letterAttach.
        d.<AdapterView<?>>findViewById(R.id.attachList_lv).performItemClick(null, 0, 0);
        tapDialog(R.id.op_start);
        waitFor(() -> server.data.getAsJsonArray("letterAttach").size() == 0);

        shadowOf(d).clickMenuItem(R.id.action_del);
        tapDialog(R.id.delete_ok);
        waitFor(d::isFinishing);
        assertNull(row("letters", "LetterID", "1"));
        assertEquals(2, LetterListFragment.intRefresh + OwnListActivity.intRefresh);
    }

    @Test
    public void commentsAndReplies() {
        // Reset so that the single post below is what sets it to 1.
        LetterDetailActivity.intRefresh = 0;
        login("student");
        LetterCommentActivity c = start(LetterCommentActivity.class, letter("1"));
        ListView lv = c.findViewById(R.id.commentList_lv);
        waitFor(() -> list(lv).contains("收到,谢谢老师!"));
        AtomicInteger posts = new AtomicInteger();
        // Counts the posts that reach the server while still storing each one through the server's
        // addComment.
        server.on("letter/AddLetterComment", req -> {
            posts.incrementAndGet();
            return server.addComment("letterComments", "LetterID", req.get("letterID"), req);
        });
        // Enter with an empty box must post nothing, as the final count of two shows.
        c.dispatchKeyEvent(enter(0));
        c.<EditText>findViewById(R.id.content_edt).setText("老师辛苦了");
        c.findViewById(R.id.tv_send).performClick();
        waitFor(() -> list(lv).contains("说：老师辛苦了"));
        assertEquals(1, LetterDetailActivity.intRefresh);
        c.<EditText>findViewById(R.id.content_edt).setText("辛苦了");
        // A fresh Enter press posts the text. The held repeat that follows must not post it again,
        // which keeps the total at two.
        c.dispatchKeyEvent(enter(0));
        c.dispatchKeyEvent(enter(1));
        waitFor(() -> list(lv).contains("说：辛苦了"));
        assertEquals(2, posts.get());

        // With the header counted, position 3 is the third comment row. Clicking it opens a reply
        // dialog titled with that comment's author.
        lv.performItemClick(null, 3, 0);
        assertEquals("回复:李明", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.reply_title)).getText().toString());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.reply_content)).setText("不客气");
        tapDialog(R.id.btn_ok);
        waitFor(() -> list(lv).contains("李明：不客气"));
        // The stored reply refers to comment 1 through ReferID.
        assertEquals("1", str(row("letterComments", "Comment", "不客气"), "ReferID"));

        LetterDetailActivity d = start(LetterDetailActivity.class, letter("1"));
        // Reopening the detail shows four comments: the original one, the two posts and the reply.
        waitFor(() -> texts(d.findViewById(R.id.ll_comment)).contains("评论(4)"));
    }

    @Test
    public void refusedReplyClosesTheLoadingDialog() {
        login("student");
        LetterCommentActivity c = start(LetterCommentActivity.class, letter("1"));
        ListView lv = c.findViewById(R.id.commentList_lv);
        waitFor(() -> rows(lv) == 1);
        // Turning blnComment off after the list has loaded is how the test gets the reply refused.
        // All dialogs must then close, and the reply must not be stored.
        row("letters", "LetterID", "1").addProperty("blnComment", "0");
        lv.performItemClick(null, 1, 0);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.reply_content)).setText("晚了");
        tapDialog(R.id.btn_ok);
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertNull(row("letterComments", "Comment", "晚了"));
    }

    @Test
    public void teacherWritesALetterTheReadersFind() throws Exception {
        MainActivity main = start(MainActivity.class, login("teacher"));
        main.findViewById(R.id.btn_add).performClick();
        LetterAddActivity a = start(LetterAddActivity.class, next(main, LetterAddActivity.class));
        // Submitting with no title shows a prompt in the activity window instead of sending.
        a.findViewById(R.id.tv_submit).performClick();
        waitFor(() -> screen(a).contains("请输入标题！"));
        a.<EditText>findViewById(R.id.et_title).setText("家长会通知");
        a.<EditText>findViewById(R.id.et_content).setText("本周五下午三点召开家长会。");

        a.findViewById(R.id.tv_label).performClick();
        Intent label = next(a, SelectListActivity.class);
        // Label detail 2 is shown in the label view.
        shadowOf(a).receiveResult(label, Activity.RESULT_OK, new Intent().putExtra("detailID", 2));
        waitFor(() -> texts(a.findViewById(R.id.tv_label)).equals("标签：作业|"));
        a.findViewById(R.id.tv_attach).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // An 8 by 8 PNG and a text file are written to a temp folder and returned from the picker
        // as file URIs, each adding one attachment.
        File photo = new File(Files.createTempDirectory("letter").toFile(), "合影.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        File file = new File(photo.getParentFile(), "座位表.txt");
        Files.write(file.toPath(), "第一排: 李明".getBytes("UTF-8"));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ListView attached = a.findViewById(R.id.attachList_lv);
        // Idling the main looper lays out the list so that getChildAt returns a row. Deleting the
        // photo at child 0 leaves only the text file.
        shadowOf(Looper.getMainLooper()).idle();
        attached.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("座位表.txt|", list(attached));
        // The text file gets the unknown-type icon.
        assertTrue(shows(attached.getChildAt(0).findViewById(R.id.iv_type), R.mipmap.file_unkonwn));
        a.findViewById(R.id.tv_submit).performClick();
        waitFor(a::isFinishing);

        JsonObject sent = row("letters", "LetterTitle", "家长会通知");
        // This letter is stored with LetterType 2.
        assertEquals("2", str(sent, "LetterType"));
        String url = str(row("letterAttach", "AttachName", "座位表.txt"), "AttachURL");
        // The uploaded file's content length on the server must match the local file's byte
        // length.
        assertEquals(file.length(), new java.net.URL(server.url() + "/res/" + url).openConnection().getContentLengthLong());
        OwnListActivity own = start(OwnListActivity.class, new Intent());
        waitFor(() -> list(own.findViewById(R.id.ownList_lv)).contains("家长会通知"));

        // Logged in as student, the main screen's inbox lists the new letter.
        MainActivity reader = start(MainActivity.class, login("student"));
        waitFor(() -> list(reader.findViewById(R.id.letterList_lv)).contains("家长会通知"));
    }

    @Test
    public void signListShowsWhoSigned() {
        // The unsigned entry has no MarkSignTime, so its time cell is empty and the string ends in
        // two pipes.
        Map<String, String> signed = new HashMap<>(), unsigned = new HashMap<>();
        signed.put("Caption", "李明");
        signed.put("MarkSignTime", "2026-12-16 10:00:00");
        unsigned.put("Caption", "张华");
        SignListActivity s = start(SignListActivity.class, new Intent().putExtra("signList", (Serializable) Arrays.asList(signed, unsigned)));
        waitFor(() -> list(s.findViewById(R.id.signList_lv)).equals("李明|已签收|2026-12-16 10:00:00|张华|未签收||"));
    }
}
