/*
 * Tests the class topic list, topic detail, comment and new-topic screens against the stub server.
 * Before each test the static TopicListActivity.intRefresh is zeroed and class 1 is saved as the
 * current class; list screens are started with an empty intent. Tests add stub topics or comments
 * by deep-copying existing rows, then drive clicks, activity results, dialogs and Robolectric
 * shadows for location, geocoding and media. intRefresh is read back to check that deleting or
 * adding a topic flags the list for reload.
 */
package com.evsara.education.topic;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evsara.education.AppTestBase;
import com.evsara.education.R;
import com.evsara.education.common.ImageViewerActivity;
import com.evsara.education.db.model.Classs;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.evsara.education.course.CourseTest.click;
import static com.evsara.education.course.CourseTest.count;
import static com.evsara.education.course.CourseTest.item;
import static com.evsara.education.course.CourseTest.next;
import static com.evsara.education.course.CourseTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopicTest extends AppTestBase {

    @Before
    public void currentClass() {
        // intRefresh is static, so a value set by a delete or add in an earlier test would
        // otherwise leak into this one.
        TopicListActivity.intRefresh = 0;
        Classs c = new Classs();
        c.setClassID(1);
        c.setClassCaption("初一(1)班");
        c.setBlnCurrent(1);
        c.save();
    }

    private JsonObject topic(String id) {
        return server.find("topics", "TopicID", id);
    }

    /**
     * Text of the latest toast; callers check a toast exists first, or getView would be called on
     * null.
     */
    public static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    public void classTopicsVoteCommentAndOpen() throws Exception {
        login("teacher");
        TopicListActivity a = start(TopicListActivity.class, new Intent());
        ListView lv = a.findViewById(R.id.topicList_lv);
        waitFor(() -> count(lv) == 2);
        // Row 0 has no location and hides that view; row 1 shows its place and two gallery images.
        assertEquals(ViewGroup.GONE, item(lv, 0).findViewById(R.id.tv_location).getVisibility());
        assertEquals("北京市海淀区颐和园", text(item(lv, 1), R.id.tv_location));
        assertEquals(2, ((ViewGroup) item(lv, 1).findViewById(R.id.ll_gallery)).getChildCount());
        screenshot(a, "topic-list");

        // Voting on row 0 must raise its up count to 1.
        item(lv, 0).findViewById(R.id.ll_upCount).performClick();
        waitFor(() -> text(item(lv, 0), R.id.tv_UpCount).equals("1"));

        item(lv, 0).findViewById(R.id.ll_commentCount).performClick();
        Intent write = next(a, TopicCommentActivity.class);
        // The comment screen is opened with referID 0.
        assertEquals("0", write.getStringExtra("referID"));
        TopicCommentActivity c = start(TopicCommentActivity.class, write);
        // Sending with empty content must not finish the screen; with text it finishes with
        // RESULT_OK.
        c.findViewById(R.id.btn_send).performClick();
        assertFalse(c.isFinishing());
        ((EditText) c.findViewById(R.id.comment_content)).setText("收到");
        c.findViewById(R.id.btn_send).performClick();
        waitFor(c::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        // The comment screen's result is handed back to the list by hand, and the list must then
        // show comment count 1.
        shadowOf(a).receiveResult(write, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        waitFor(() -> text(item(lv, 0), R.id.tv_CCount).equals("1"));

        a.findViewById(R.id.btn_add).performClick();
        assertEquals("1", next(a, TopicAddActivity.class).getStringExtra("classID"));
        click(lv, 1);
        assertEquals("1", next(a, TopicDetailActivity.class).getStringExtra("topicID"));

        ((Map<String, String>) lv.getItemAtPosition(1)).remove("AttachList");
        View recycled = lv.getAdapter().getView(1, item(lv, 1), lv);
        assertEquals(View.GONE, recycled.findViewById(R.id.ll_gallery).getVisibility());
    }

    @Test
    public void aFailedPageIsLoadedAgainAndTheListReloadsFromTheFirstPage() {
        // Copies of topic 2 with IDs 3 to 14 bring the list to 14 rows, a first page of 10 and a
        // second of 4; the day is 10 + i, from 13 to 24.
        for (int i = 3; i <= 14; i++) {
            JsonObject t = topic("2").deepCopy();
            t.addProperty("TopicID", "" + i);
            t.addProperty("AddTime", "2026-10-" + (10 + i) + " 08:00:00");
            server.data.getAsJsonArray("topics").add(t);
        }
        login("teacher");
        TopicListActivity a = start(TopicListActivity.class, new Intent());
        ListView lv = a.findViewById(R.id.topicList_lv);
        waitFor(() -> count(lv) == 10);
        // After the failed and then retried load more all 14 rows show; a RESULT_OK from the
        // comment screen must reload from the first page, back to 10 rows.
        failOnceThenLoadMore(lv, lv.getCount() - 1);
        waitFor(() -> count(lv) == 14);
        item(lv, 0).findViewById(R.id.ll_commentCount).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        waitFor(() -> count(lv) == 10);
    }

    @Test
    public void detailShowsTheTopicRepliesFavoursSharesAndIsDeletedByItsAuthor() throws Exception {
        login("student");
        TopicDetailActivity a = start(TopicDetailActivity.class, new Intent().putExtra("topicID", "1"));
        ListView lv = a.findViewById(R.id.commentList_lv);
        ViewGroup gallery = a.findViewById(R.id.ll_gallery);
        // The detail waits for one comment and two gallery images; as the topic's author the
        // student sees delete but not include.
        waitFor(() -> count(lv) == 1 && gallery.getChildCount() == 2);
        assertEquals("北京市海淀区颐和园", ((TextView) a.findViewById(R.id.tv_location)).getText().toString());
        assertEquals("13", ((TextView) a.findViewById(R.id.tv_readCount)).getText().toString());
        assertEquals("(1)", ((TextView) a.findViewById(R.id.tv_comment_num)).getText().toString());
        assertTrue(shadowOf(a).getOptionsMenu().findItem(R.id.action_del).isVisible());
        assertFalse(shadowOf(a).getOptionsMenu().findItem(R.id.action_include).isVisible());

        // Clicking image 1 opens the viewer at index 1 with the full-size URL of that picture in
        // the list extra.
        gallery.getChildAt(1).performClick();
        Intent viewer = next(a, ImageViewerActivity.class);
        assertEquals(1, viewer.getIntExtra("index", 0));
        assertTrue(((List<Map<String, String>>) viewer.getSerializableExtra("listData")).get(1).get("full_url").endsWith("topic/1/o/2.jpg"));

        // Clicking a comment opens a reply dialog; the reply becomes the comment at position 0,
        // prefixed with the person replied to, and non-breaking spaces are turned into spaces
        // before comparing.
        click(lv, 0);
        Dialog reply = ShadowDialog.getLatestDialog();
        ((EditText) reply.findViewById(R.id.reply_content)).setText("谢谢老师");
        reply.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> count(lv) == 2);
        assertEquals("回复 王老师：谢谢老师", text(item(lv, 0), R.id.comment_content).replace('\u00a0', ' '));

        // The favour label is the second child of ll_favor; two clicks switch it on and then off.
        TextView favor = (TextView) ((ViewGroup) a.findViewById(R.id.ll_favor)).getChildAt(1);
        a.findViewById(R.id.ll_favor).performClick();
        waitFor(() -> favor.getText().toString().equals("已收藏"));
        screenshot(a, "topic-detail");
        a.findViewById(R.id.ll_favor).performClick();
        waitFor(() -> favor.getText().toString().equals("收藏"));

        a.findViewById(R.id.ll_share).performClick();
        // Sharing starts a chooser whose wrapped EXTRA_INTENT holds the text; the text must end
        // with the topic's detail path.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/wx/topic/GetTopicDetail?topicID=1"));

        // Deleting needs the menu item and then the confirm button; the topic must vanish from the
        // server and intRefresh become 1.
        shadowOf(a).clickMenuItem(R.id.action_del);
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_ok).performClick();
        waitFor(a::isFinishing);
        assertNull(topic("1"));
        assertEquals(1, TopicListActivity.intRefresh);
    }

    @Test
    public void aFailedCommentPageIsLoadedAgainAndAReplyReloadsTheFirstPage() {
        // Eleven copies of comment 1 with IDs 2 to 12 at minutes 02 to 12 make twelve comments,
        // ten on the first page.
        for (int i = 2; i <= 12; i++) {
            JsonObject c = server.find("topicComments", "CommentID", "1").deepCopy();
            c.addProperty("CommentID", "" + i);
            c.addProperty("AddTime", String.format("2026-11-20 13:%02d:00", i));
            server.table("topicComments").add(c);
        }
        login("student");
        TopicDetailActivity a = start(TopicDetailActivity.class, new Intent().putExtra("topicID", "1"));
        ListView lv = a.findViewById(R.id.commentList_lv);
        waitFor(() -> count(lv) == 10);
        failOnceThenLoadMore(lv, lv.getCount() - 1);
        waitFor(() -> count(lv) == 12);
        // Row 11 must hold the comment text that all copies share.
        assertEquals("说：照片拍得不错。", text(item(lv, 11), R.id.comment_content));

        click(lv, 0);
        Dialog reply = ShadowDialog.getLatestDialog();
        ((EditText) reply.findViewById(R.id.reply_content)).setText("谢谢老师");
        reply.findViewById(R.id.btn_ok).performClick();
        // A reply reloads from the first page: its text heads the list and the count falls back to
        // 10.
        waitFor(() -> text(item(lv, 0), R.id.comment_content).endsWith("谢谢老师"));
        assertEquals(10, count(lv));
    }

    @Test
    public void aTopicWithoutPicturesIsShared() {
        login("teacher");
        // Topic 2 has no pictures, and sharing it must still produce the detail link.
        TopicDetailActivity a = start(TopicDetailActivity.class, new Intent().putExtra("topicID", "2"));
        waitFor(() -> ((TextView) a.findViewById(R.id.tv_content)).length() > 0);
        a.findViewById(R.id.ll_share).performClick();
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/wx/topic/GetTopicDetail?topicID=2"));
    }

    @Test
    public void aTeacherIncludesTopicsOthersAreRefusedAndAGoneTopicCloses() {
        login("teacher");
        TopicDetailActivity a = start(TopicDetailActivity.class, new Intent().putExtra("topicID", "2"));
        waitFor(() -> ((TextView) a.findViewById(R.id.tv_content)).length() > 0);
        // The teacher's include item must set blnInclude to 1 on the server.
        shadowOf(a).clickMenuItem(R.id.action_include);
        waitFor(() -> "1".equals(topic("2").get("blnInclude").getAsString()));

        login("student");
        // Reset to 0 so that the student's refused include can be seen to change nothing.
        topic("2").addProperty("blnInclude", 0);
        TopicDetailActivity b = start(TopicDetailActivity.class, new Intent().putExtra("topicID", "2"));
        waitFor(() -> ((TextView) b.findViewById(R.id.tv_content)).length() > 0);
        assertFalse(shadowOf(b).getOptionsMenu().findItem(R.id.action_del).isVisible());
        shadowOf(b).clickMenuItem(R.id.action_include);
        waitFor(() -> ShadowToast.getLatestToast() != null && toast().equals("只有老师才能收录话题"));
        assertEquals("0", topic("2").get("blnInclude").getAsString());

        // Topic 99 is not on the server, so the detail screen must finish itself.
        TopicDetailActivity gone = start(TopicDetailActivity.class, new Intent().putExtra("topicID", "99"));
        waitFor(gone::isFinishing);
    }

    @Test
    public void aRefusedReplyClosesTheLoadingDialog() {
        login("student");
        TopicDetailActivity a = start(TopicDetailActivity.class, new Intent().putExtra("topicID", "1"));
        ListView lv = a.findViewById(R.id.commentList_lv);
        waitFor(() -> count(lv) == 1);
        // Changing user u2's ID on the server makes the reply expected to be refused; the loading
        // dialog must still be dismissed.
        server.find("users", "UserID", "u2").addProperty("UserID", "gone");
        click(lv, 0);
        Dialog reply = ShadowDialog.getLatestDialog();
        ((EditText) reply.findViewById(R.id.reply_content)).setText("谢谢老师");
        reply.findViewById(R.id.btn_ok).performClick();
        // Taken right after the click, while the loading dialog is the latest one shown.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
    }

    @Test
    public void aNewTopicWithDictationPicturesAndPlaceHeadsTheList() throws Exception {
        Robolectric.setupContentProvider(Media.class, "media");
        login("student");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        TopicAddActivity a = start(TopicAddActivity.class, new Intent().putExtra("classID", "1"));
        EditText content = a.findViewById(R.id.et_content);
        content.setText("今天");
        // The iflytek.words property gives the words voice input returns; they are appended to the
        // existing text with their spaces kept, and finally clears the property so other tests see
        // none.
        System.setProperty("iflytek.words", "我们 去 春游");
        try {
            a.findViewById(R.id.tv_voice).performClick();
            waitFor(() -> content.getText().toString().equals("今天我们 去 春游"));
        } finally {
            System.clearProperty("iflytek.words");
        }

        // The same PNG is written as the camera's temp.jpg and as an album file, so each source
        // adds one attachment; deleting the second leaves one.
        byte[] png = Files.readAllBytes(new File("stubs/server/files/placeholder.png").toPath());
        Environment.getExternalStorageDirectory().mkdirs();
        Files.write(new File(Environment.getExternalStorageDirectory(), "temp.jpg").toPath(), png);
        a.findViewById(R.id.tv_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.op_start).performClick();
        // The camera result carries no data intent, so the picture can only come from temp.jpg.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, null);
        File album = File.createTempFile("album", ".png");
        Files.write(album.toPath(), png);
        a.findViewById(R.id.tv_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.op_end).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(album)));
        ListView attach = a.findViewById(R.id.lv_attach);
        assertEquals(2, count(attach));
        item(attach, 1).findViewById(R.id.iv_delete).performClick();
        assertEquals(1, count(attach));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.99);
        fix.setLongitude(116.27);
        LocationManager lm = (LocationManager) a.getSystemService(Activity.LOCATION_SERVICE);
        // GPS is enabled with a last known fix and a geocoder address; tapping location must list
        // the feature name as the first place, and picking it fills in the address line.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address place = new Address(Locale.CHINA);
        place.setFeatureName("颐和园");
        place.setAddressLine(0, "北京市海淀区新建宫门路19号");
        shadowOf(a.geocoder).setFromLocation(Collections.singletonList(place));
        a.findViewById(R.id.tv_location).performClick();
        ListView poi = a.findViewById(R.id.lv_poi);
        assertEquals("颐和园", text(item(poi, 0), R.id.tv_info1));
        click(poi, 0);
        assertEquals("北京市海淀区新建宫门路19号", ((TextView) a.findViewById(R.id.tv_location)).getText().toString());
        screenshot(a, "topic-add");

        // Menu item 1 posts the topic; afterwards intRefresh is 1 and a fresh list shows three
        // topics, the new one first with its text, address and single picture, plus an attachment
        // row for topic 3.
        shadowOf(a).clickMenuItem(1);
        waitFor(a::isFinishing);
        assertEquals(1, TopicListActivity.intRefresh);
        TopicListActivity list = start(TopicListActivity.class, new Intent());
        ListView lv = list.findViewById(R.id.topicList_lv);
        waitFor(() -> count(lv) == 3);
        assertEquals("今天我们 去 春游", text(item(lv, 0), R.id.tv_content));
        assertEquals("北京市海淀区新建宫门路19号", text(item(lv, 0), R.id.tv_location));
        assertEquals(1, ((ViewGroup) item(lv, 0).findViewById(R.id.ll_gallery)).getChildCount());
        assertTrue(server.find("topicAttaches", "TopicID", "3") != null);
    }

    @Test
    public void anEmptyTopicIsRefusedAndAMissingWordReportsAnError() {
        login("student");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TopicAddActivity a = start(TopicAddActivity.class, new Intent().putExtra("classID", "1"));
        // Posting with no content must keep the screen open; with no iflytek.words set, voice
        // input ends in the no-speech toast and the server still holds two topics.
        shadowOf(a).clickMenuItem(1);
        assertFalse(a.isFinishing());
        a.findViewById(R.id.tv_voice).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null && toast().startsWith("您好像没有说话哦"));
        assertEquals(2, server.data.getAsJsonArray("topics").size());
    }
}
