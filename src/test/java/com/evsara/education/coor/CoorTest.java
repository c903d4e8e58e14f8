/*
 * Robolectric tests for the coordination screens and the server rules behind them. The screens
 * covered are the tabbed list with paging, detail, submit, flow history, attachments with audio
 * recording and photo upload, and creating a coordination. Tests drive activities directly and
 * check results on screen and through the server's HTTP API, which api calls with each query value
 * URL-encoded. To control the order of replies, one test replaces endpoints with handlers held on
 * latches; another swaps in a MediaRecorder shadow whose start throws. Small helpers build
 * choice-list intents and string maps and read rows through header-wrapped adapters.
 */
package com.evsara.education.coor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.evsara.education.AppTestBase;
import com.evsara.education.MainActivity;
import com.evsara.education.R;
import com.evsara.education.contact.CtsSelectActivity;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.widget.swipexlistview.XListView;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonObject;
import com.kyleduo.switchbutton.SwitchButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CoorTest extends AppTestBase {

    @Test
    public void listFromTheHomeGridShowsTheTabsAndOpensDetailAndAdd() throws Exception {
        // Tab 2 of the home screen holds the app grid. The test waits for all 12 cells, then finds
        // the cell by its DisplayName, not by a fixed position.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, login("teacher")).setup().get();
        ((TabHost) home.findViewById(R.id.tab_host)).setCurrentTab(2);
        GridView[] grid = new GridView[1];
        waitFor(() -> (grid[0] = home.findViewById(R.id.grid_app)) != null && grid[0].getCount() == 12);
        int cell = 0;
        while (!"办公".equals(((Map<?, ?>) grid[0].getItemAtPosition(cell)).get("DisplayName"))) {
            cell++;
        }
        grid[0].performItemClick(null, cell, cell);
        // The intent the grid cell started is replayed into a real CoorListActivity, so the list
        // opens on the form that cell chose.
        CoorListActivity list = start(CoorListActivity.class, shadowOf(home).getNextStartedActivity());
        assertEquals("请假申请列表", ((Toolbar) list.findViewById(R.id.toolbar)).getTitle().toString());
        ListView lv = list.findViewById(R.id.coorList_lv);
        // count reads the data adapter, so header and footer rows are not counted.
        waitFor(() -> count(lv) == 1);
        assertEquals("病假申请", text(row(lv, 0), R.id.tv_coor_title));
        assertEquals("王老师:等待处理", text(row(lv, 0), R.id.tv_coor_content));
        assertEquals("来自：李明", text(row(lv, 0), R.id.tv_coor_from));
        // ll_coor_send switches to the sent tab, whose single row replaces the first tab's row.
        list.findViewById(R.id.ll_coor_send).performClick();
        waitFor(() -> count(lv) == 1 && "春游安排征求意见".equals(text(row(lv, 0), R.id.tv_coor_title)));
        assertEquals("李明:同意", text(row(lv, 0), R.id.tv_coor_content));
        // This list has one header row, so position 1 is data row 0. Its intent carries the
        // coordination, its current node and source type 3 for this tab.
        lv.performItemClick(null, 1, 1);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(CoorDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("2", detail.getStringExtra("coorID"));
        assertEquals("5", detail.getStringExtra("nodeID"));
        assertEquals("3", detail.getStringExtra("sourceType"));
        list.findViewById(R.id.ll_coor_add).performClick();
        assertEquals("f1", shadowOf(list).getNextStartedActivity().getStringExtra("formID"));
    }

    private static Intent leaveForms() {
        return new Intent().putExtra("formID", "f1").putExtra("formName", "请假申请");
    }

    @Test
    public void aFailedLoadMoreStopsAndTheNextOneAsksForTheSamePage() throws Exception {
        login("teacher");
        // Ten coordinations added through the API give u1 eleven rows, of which the first page
        // shows 10. After a failed load-more and a retry, the list must reach exactly 11.
        for (int i = 0; i < 10; i++) {
            api("coor/AddCoordinate?userID=u1&formID=f1&coordinateName=x" + i
                    + "&nodeData=[{\"Executors\":[{\"ID\":\"1\",\"Type\":\"class\",\"Caption\":\"初一(1)班\"}]}]");
        }
        XListView lv = start(CoorListActivity.class, leaveForms()).findViewById(R.id.coorList_lv);
        waitFor(() -> count(lv) == 10);
        failOnceThenLoadMore(lv, lv.getCount() - 1);
        waitFor(() -> count(lv) == 11);
    }

    /** Holds the endpoint's present answer until the latch is counted down. */
    private CountDownLatch hold(String path) throws Exception {
        // Takes the endpoint's current reply for u1's first page of form f1, then reinstalls the
        // path with a handler that returns that copy. The reply content stays the same; only when
        // it arrives changes.
        CountDownLatch go = new CountDownLatch(1);
        JsonElement answer = new JsonParser().parse(api(path + "?userID=u1&formID=f1&pageIndex=0&pageSize=10").toString());
        server.on(path, req -> {
            // The await result is ignored, so after ten seconds the reply goes out even if the
            // latch was never counted down.
            go.await(10, TimeUnit.SECONDS);
            return answer;
        });
        return go;
    }

    @Test
    public void aLateReplyForTheTabLeftIsNotShownUnderTheNextTab() throws Exception {
        login("teacher");
        CoorListActivity list = start(CoorListActivity.class, leaveForms());
        ListView lv = list.findViewById(R.id.coorList_lv);
        waitFor(() -> count(lv) == 1);
        // From here the processing and processed endpoints both hold their replies until released.
        CountDownLatch todo = hold("coor/GetProcessingList"), done = hold("coor/GetProcessedList");
        list.findViewById(R.id.ll_coor_do).performClick(); // the cached rows show, their reload is held
        list.findViewById(R.id.ll_coor_end).performClick(); // nothing cached: the loading dialog shows
        Dialog loading = ShadowDialog.getLatestDialog();
        todo.countDown(); // the reply for the tab left arrives late
        // Once the dialog has closed, the list must still be empty: the released processing rows
        // must not appear under the processed tab.
        waitFor(() -> !loading.isShowing());
        assertEquals(0, count(lv));
        done.countDown();
        // The processed tab's cache entry f1_2_coorList changes from its default "0" once its own
        // reply is stored. It must not contain the processing tab's row.
        waitFor(() -> !"0".equals(list.getPrivateXml(ParameterUtil.COOR_LIST_MANAGEMENT_XML, "f1_2_coorList", "0")));
        assertFalse(list.getPrivateXml(ParameterUtil.COOR_LIST_MANAGEMENT_XML, "f1_2_coorList", "0").contains("病假申请"));
    }

    /** The attachment screen of coordination 1, as its author sees it. */
    private AttachListActivity attachScreen() {
        // A student session opening coordination 1's attachments with author u2, intState 1 and an
        // empty list.
        login("student");
        return start(AttachListActivity.class, new Intent().putExtra("coorID", "1").putExtra("authorID", "u2")
                .putExtra("intState", 1).putExtra("mAttachList", new ArrayList<>()));
    }

    /** Opens the audio popup and taps its start button; returns the popup. */
    private static PopupWindow startRecording(AttachListActivity screen) {
        // Upload menu, then the dialog's op_end entry, opens the audio popup;
        // btn_button_audio_zero starts recording.
        shadowOf(screen).clickMenuItem(R.id.action_upload);
        ShadowDialog.getLatestDialog().findViewById(R.id.op_end).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.btn_button_audio_zero).performClick();
        return popup;
    }

    @Test
    public void recordingAgainAfterThePopupWasClosedFreesTheFirstRecorder() throws Exception {
        AttachListActivity screen = attachScreen();
        // The first recorder is reachable only through the activity's private field, so it is read
        // by reflection.
        Field recorder = AttachListActivity.class.getDeclaredField("recorder");
        recorder.setAccessible(true);
        // Dismissing the popup mid-recording and then starting again must leave the first recorder
        // released.
        startRecording(screen).dismiss();
        MediaRecorder first = (MediaRecorder) recorder.get(screen);
        startRecording(screen);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());
    }

    /** A microphone busy elsewhere: the recorder's start fails as it does on a device. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        /**
         * Only start is overridden, so recorder setup before it behaves as in the default shadow.
         */
        @Implementation
        @Override
        protected void start() {
            throw new RuntimeException("start failed.");
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void aRecorderThatCannotStartLeavesThePopupAtStart() {
        // After the failed start, the popup still shows its start button and keeps stop hidden.
        View popup = startRecording(attachScreen()).getContentView();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.btn_button_audio_zero).getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.btn_button_audio_stop).getVisibility());
    }

    @Test
    public void detailOpensFlowAttachmentsAndSubmitThenReloads() throws Exception {
        login("teacher");
        // The wait for the submit button to show confirms the detail has loaded.
        CoorDetailActivity detail = start(CoorDetailActivity.class, new Intent().putExtra("coorID", "1").putExtra("nodeID", "2").putExtra("sourceType", "1"));
        View submit = detail.findViewById(R.id.btn_submit);
        waitFor(() -> submit.getVisibility() == View.VISIBLE);
        assertEquals("病假申请", text(detail, R.id.tv_title));
        assertEquals("发起人：李明", text(detail, R.id.tv_author));
        assertEquals("当前：步骤1：王老师", text(detail, R.id.tv_state));
        assertEquals("附件(1)", text(detail, R.id.tv_attach));
        detail.findViewById(R.id.ll_flow).performClick();
        assertEquals("1", shadowOf(detail).getNextStartedActivity().getStringExtra("coorID"));

        detail.findViewById(R.id.ll_attach).performClick();
        // The attachment screen is started for a result with the author and the current one-item
        // list. Returning an empty list drops the counter to zero.
        ShadowActivity.IntentForResult attach = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals("u2", attach.intent.getStringExtra("authorID"));
        assertEquals(1, ((List<?>) attach.intent.getSerializableExtra("mAttachList")).size());
        shadowOf(detail).receiveResult(attach.intent, Activity.RESULT_OK, new Intent().putExtra("mAttachList", new ArrayList<>()));
        assertEquals("附件(0)", text(detail, R.id.tv_attach));

        // Submitting starts CoorSubmitActivity for a result, and the form is sent as is. Its
        // result, passed back, makes the detail hide submit and show the ended state.
        submit.performClick();
        ShadowActivity.IntentForResult asked = shadowOf(detail).getNextStartedActivityForResult();
        CoorSubmitActivity form = start(CoorSubmitActivity.class, asked.intent);
        form.findViewById(R.id.btn_submit).performClick();
        waitFor(form::isFinishing);
        shadowOf(detail).receiveResult(asked.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        waitFor(() -> submit.getVisibility() == View.GONE);
        assertEquals("当前：已结束", text(detail, R.id.tv_state));
        // Per the API, coordination 1 has moved from u1's processing list to u1's processed list.
        assertEquals(0, api("coor/GetProcessingList?userID=u1&formID=f1").getJSONArray("list").length());
        assertEquals("1", api("coor/GetProcessedList?userID=u1&formID=f1").getJSONArray("list").getJSONObject(0).getString("CoordinateID"));
    }

    @Test
    public void submitDisagreeingWithNewExecutorsHandsTheCoordinationOn() throws Exception {
        login("teacher");
        CoorSubmitActivity form = start(CoorSubmitActivity.class, new Intent().putExtra("coorID", "1").putExtra("nodeID", "2"));
        ((RadioButton) form.findViewById(R.id.radio_no)).setChecked(true);
        ((EditText) form.findViewById(R.id.edit)).setText("请补交病假条");
        ((SwitchButton) form.findViewById(R.id.adjust_Set)).setChecked(true);
        form.findViewById(R.id.ll_cts_select).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(CtsSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The picker is asked for in selectMode 2 and answered with one profile for u2.
        assertEquals(2, pick.intent.getIntExtra("selectMode", 0));
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, chosen("p2", "u2", "李明"));
        assertEquals("已选择 1 人", text(form, R.id.tv_userList));
        form.findViewById(R.id.btn_submit).performClick();
        waitFor(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        // server.find returns the runtime record with RuntimeID "2", the one this submit is
        // expected to write.
        JsonObject runtime = server.find("coorRuntimes", "RuntimeID", "2");
        assertEquals(0, runtime.get("UserOpinion").getAsInt());
        assertEquals("请补交病假条", runtime.get("UserRuntimeContent").getAsString());
        // The coordination now waits in u2's processing list under the chosen executor's name.
        JSONObject todo = api("coor/GetProcessingList?userID=u2&formID=f1").getJSONArray("list").getJSONObject(0);
        assertEquals("病假申请", todo.getString("CoordinateName"));
        assertEquals("李明", todo.getString("ExecuteUserName"));
    }

    @Test
    public void flowShowsStartStepsAndFinish() throws Exception {
        // Coordination 2's flow has three rows: a start row, one step with its opinion and
        // content, and a finish row with its time.
        FlowInfoActivity flow = start(FlowInfoActivity.class, new Intent().putExtra("coorID", "2"));
        ListView lv = flow.findViewById(R.id.nodeList_lv);
        waitFor(() -> lv.getAdapter().getCount() == 3);
        assertEquals("王老师", text(row(lv, 0), R.id.tv_caption));
        assertEquals("[同意]", text(row(lv, 1), R.id.tv_opinion));
        assertEquals("同意，注意安全。", text(row(lv, 1), R.id.tv_content));
        assertEquals("结束时间", text(row(lv, 2), R.id.tv_caption));
        assertEquals("2026-11-18 12:00:00", text(row(lv, 2), R.id.tv_time));
    }

    @Test
    public void authorUploadsAnAlbumPhotoAndDeletesAnAttachment() throws Exception {
        login("student");
        // A mutable list, passed as a Serializable extra; the test reads the uploaded row back
        // from it at index 1.
        List<Map<String, String>> attaches = new ArrayList<>(Collections.singletonList(map("AttachID", "1", "AttachName", "病假条.jpg",
                "AttachType", "jpg", "AttachURL", "coor/1/s/1_病假条.jpg", "AddTime", "2026-11-20 08:30:00")));
        AttachListActivity screen = start(AttachListActivity.class, new Intent().putExtra("coorID", "1").putExtra("authorID", "u2")
                .putExtra("intState", 1).putExtra("mAttachList", (Serializable) attaches));
        ListView lv = screen.findViewById(R.id.attachList_lv);
        // Media.path is set to a 40×30 JPEG in the cache dir, and Media is registered for the
        // media authority, so the album URI below is served by it.
        Media.path = new File(screen.getCacheDir(), "photo.jpg").getPath();
        try (FileOutputStream out = new FileOutputStream(Media.path)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Robolectric.setupContentProvider(Media.class, "media");
        shadowOf(screen).clickMenuItem(R.id.action_upload);
        ShadowDialog.getLatestDialog().findViewById(R.id.op_middle).performClick();
        ShadowActivity.IntentForResult album = shadowOf(screen).getNextStartedActivityForResult();
        // The album result is a content URI under that authority.
        shadowOf(screen).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        waitFor(() -> lv.getAdapter().getCount() == 2);
        Map<String, String> added = attaches.get(1);
        assertEquals("jpg", added.get("AttachType"));
        // Row 1 is the new upload. Its dialog's op_end entry opens a viewer, and the viewer's
        // first full_url must serve a JPEG, checked by its first two bytes 0xFFD8.
        lv.performItemClick(null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.op_end).performClick();
        List<Map<String, String>> shown = (List<Map<String, String>>) shadowOf(screen).getNextStartedActivity().getSerializableExtra("listData");
        try (InputStream in = new URL(shown.get(0).get("full_url")).openStream()) {
            assertEquals(0xFFD8, (in.read() << 8) | in.read());
        }

        // Row 0 is attachment 1; op_start deletes it on screen and on the server.
        lv.performItemClick(null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.op_start).performClick();
        waitFor(() -> lv.getAdapter().getCount() == 1);
        assertEquals(null, server.find("coorAttaches", "AttachID", "1"));

        // A second upload comes as a DocumentsContract URI from the downloads authority. A
        // ResolveInfo for the provider interface is registered so the package manager lists Media
        // there as a documents provider.
        String downloads = "com.android.providers.downloads.documents";
        ResolveInfo provider = new ResolveInfo();
        provider.providerInfo = new ProviderInfo();
        provider.providerInfo.authority = downloads;
        provider.providerInfo.packageName = "com.android.providers.downloads";
        provider.providerInfo.name = Media.class.getName();
        provider.providerInfo.applicationInfo = new ApplicationInfo();
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), provider);
        Robolectric.setupContentProvider(Media.class, downloads);
        shadowOf(screen).clickMenuItem(R.id.action_upload);
        ShadowDialog.getLatestDialog().findViewById(R.id.op_middle).performClick();
        album = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(DocumentsContract.buildDocumentUri(downloads, "12")));
        waitFor(() -> lv.getAdapter().getCount() == 2);
        // Home sends the current list back as the result, now two attachments.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(2, ((List<?>) shadowOf(screen).getResultIntent().getSerializableExtra("mAttachList")).size());
    }

    @Test
    public void newCoordinateTakesAnEarlierFlowAndReachesItsFirstExecutors() throws Exception {
        login("teacher");
        CoorAddActivity add = start(CoorAddActivity.class, new Intent().putExtra("formID", "f1"));
        // Taps the history button on each check until a chooser alert appears. Item 0 then copies
        // an earlier flow with one step.
        waitFor(() -> {
            add.findViewById(R.id.tv_his).performClick();
            return ShadowAlertDialog.getLatestAlertDialog() != null;
        });
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ListView lv = add.findViewById(R.id.lv_flow);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("李明", text(((ViewGroup) row(lv, 0).findViewById(R.id.ll_executors)).getChildAt(0), R.id.tv_caption));
        // Adding a node goes through the contact picker, and answering with u1 adds a second step.
        add.findViewById(R.id.tv_add_node).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, chosen("p1", "u1", "王老师"));
        assertEquals(2, lv.getAdapter().getCount());
        ((EditText) add.findViewById(R.id.edit_title)).setText("期中考试监考安排");
        add.findViewById(R.id.btn_submit).performClick();
        waitFor(add::isFinishing);

        // The new coordination appears in u1's created list and in u2's processing list, so its
        // first step reached its executor.
        assertEquals("期中考试监考安排", api("coor/GetCreatedList?userID=u1&formID=f1").getJSONArray("list").getJSONObject(0).getString("CoordinateName"));
        assertEquals("期中考试监考安排", api("coor/GetProcessingList?userID=u2&formID=f1").getJSONArray("list").getJSONObject(0).getString("CoordinateName"));
    }

    @Test
    public void flowRules() throws Exception {
        String executors = "[{\"ID\":\"1\",\"Type\":\"class\",\"Caption\":\"初一(1)班\"}]";
        // An empty name and an empty executor list are each refused.
        assertFalse(api("coor/AddCoordinate?userID=u1&formID=f1&coordinateName=&nodeData=[{\"Executors\":" + executors + "}]").getBoolean("result"));
        assertFalse(api("coor/AddCoordinate?userID=u1&formID=f1&coordinateName=x&nodeData=[{\"Executors\":[]}]").getBoolean("result"));
        String cid = api("coor/AddCoordinate?userID=u1&formID=f1&coordinateName=x&nodeData=[{\"Executors\":" + executors + "}]").getString("CoordinateID");
        // A class step reaches every member; the step ends when the last one submits, and the last step ends the flow.
        JSONObject todo = api("coor/GetProcessingList?userID=u2&formID=f1").getJSONArray("list").getJSONObject(0);
        String node = todo.getString("NodeID");
        // u1 now has two processing items: the one already in the data plus this new one.
        assertEquals(2, api("coor/GetProcessingList?userID=u1&formID=f1").getJSONArray("list").length());
        // u2 submits once, and a second submit on the same node is refused. The status stays in
        // progress until u1 submits too.
        assertTrue(api("coor/UserSubmit?userID=u2&coordinateID=" + cid + "&nodeID=" + node + "&userOpinion=1&indexData=[]").getBoolean("result"));
        assertFalse(api("coor/UserSubmit?userID=u2&coordinateID=" + cid + "&nodeID=" + node + "&userOpinion=1&indexData=[]").getBoolean("result"));
        assertEquals("办理中", api("coor/GetCoordinateInfo?coordinateID=" + cid).getJSONObject("coorInfo").getString("CoordinateStatus"));
        assertTrue(api("coor/UserSubmit?userID=u1&coordinateID=" + cid + "&nodeID=" + node + "&userOpinion=0&indexData=[]").getBoolean("result"));
        JSONArray flow = api("coor/GetWorkFlowInfo?coordinateID=" + cid).getJSONArray("list");
        // Three flow rows: start, the class step, and the finish, which has a SubmitTime.
        assertEquals(3, flow.length());
        assertFalse(flow.getJSONObject(2).isNull("SubmitTime"));
        assertEquals("已结束", api("coor/GetCoordinateInfo?coordinateID=" + cid).getJSONObject("coorInfo").getString("CoordinateStatus"));
        // Another form id gives an empty list, and an unknown coordination id fails.
        assertEquals(0, api("coor/GetProcessingList?userID=u2&formID=other").getJSONArray("list").length());
        assertFalse(api("coor/GetCoordinateInfo?coordinateID=99").getBoolean("result"));
    }

    /**
     * Splits at the first '?' and keeps the path unchanged, then URL-encodes each value split at
     * its first '=', so callers can write raw JSON in nodeData. The path must contain '?' and
     * every pair must have '='; a trailing '&' is left on the URL.
     */
    private JSONObject api(String path) throws Exception {
        int q = path.indexOf('?');
        StringBuilder url = new StringBuilder(server.url() + "/api/" + path.substring(0, q + 1));
        for (String pair : path.substring(q + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            url.append(kv[0]).append('=').append(URLEncoder.encode(kv[1], "UTF-8")).append('&');
        }
        try (InputStream in = new URL(url.toString()).openStream()) {
            // The \A delimiter makes Scanner return the whole body as one token.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /**
     * A one-element choice list shaped like the picker's result, under mChooseList.
     */
    private static Intent chosen(String profileID, String uid, String caption) {
        List<Map<String, String>> list = new ArrayList<>(Collections.singletonList(map("ID", profileID, "Type", "profile",
                "ProfileType", "1", "UserID", uid, "Caption", caption, "AvatarTS", "1", "Info1", "", "Info2", "")));
        return new Intent().putExtra("mChooseList", (Serializable) list);
    }

    /**
     * Arguments alternate key and value; an odd count throws on the last key.
     */
    private static Map<String, String> map(String... kv) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    private static ListAdapter adapter(ListView lv) {
        // Unwraps a header-wrapped adapter so counts and rows skip headers and footers.
        ListAdapter a = lv.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    private static int count(ListView lv) {
        return adapter(lv).getCount();
    }

    private static View row(ListView lv, int i) {
        // A new row view built without a convertView.
        return adapter(lv).getView(i, null, lv);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
