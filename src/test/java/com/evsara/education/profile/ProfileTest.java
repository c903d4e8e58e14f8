/*
 * Tests the profile tab of MainActivity and the screens it opens: the QR code, the organisation,
 * class switching, classmates and a new profile photo. profileTab builds MainActivity from the
 * teacher's login intent, switches the StateTabHost to index 3 and waits until the class name view
 * shows the expected caption. The controller is kept in a field so a later step can pause and
 * resume that same activity. Stub server rows, reached through profile and server.data, are edited
 * to set up cases and read back to check saved changes such as an uploaded photo.
 */
package com.evsara.education.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evsara.education.AppTestBase;
import com.evsara.education.MainActivity;
import com.evsara.education.R;
import com.evsara.education.course.StudyListActivity;
import com.evsara.education.org.RelationManageActivity;
import com.evsara.education.system.ShowQRCodeActivity;
import com.evsara.education.topic.TopicListActivity;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.widget.StateTabHost;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTestBase {

    private ActivityController<MainActivity> controller;

    @Before
    public void reset() {
        // intRefresh is static and outlives a single activity, so a value left by another test
        // would otherwise carry into this one.
        ProfileFragment.intRefresh = 0;
    }

    /** The main screen after the teacher's login, on the profile tab once it shows the class. */
    private MainActivity profileTab() {
        return profileTab("初一(1)班");
    }

    private MainActivity profileTab(String className) {
        // login returns the intent MainActivity is built with; setup drives the activity through
        // create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class, login("teacher")).setup();
        MainActivity main = controller.get();
        ((StateTabHost) main.findViewById(R.id.tab_host)).setCurrentTab(3);
        // The name view may not exist until the tab's content is inflated, hence the null check
        // before comparing its text.
        waitFor(() -> main.findViewById(R.id.tv_className) != null && className.equals(text(main, R.id.tv_className)));
        return main;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private JsonObject profile(String id) {
        return server.find("profiles", "ProfileID", id);
    }

    /**
     * Clicks the view and returns the class name of the activity the click started, or null when
     * it started none; getNextStartedActivity removes the intent it returns, so each call sees
     * only its own click's intent.
     */
    private static String opened(Activity a, int id) {
        a.findViewById(id).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void profileTabShowsTheProfileOpensItsScreensAndRefreshes() throws Exception {
        MainActivity main = profileTab();
        screenshot(main, "profile-tab");
        assertEquals("姓名:王老师", text(main, R.id.tv_profileName));
        assertEquals("实验中学", text(main, R.id.tv_orgName));
        // The QR button must pass type profile and the teacher's profile ID p1 as extras.
        main.findViewById(R.id.iv_qrCode).performClick();
        Intent qr = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowQRCodeActivity.class.getName(), qr.getComponent().getClassName());
        assertEquals("profile", qr.getStringExtra("qrType"));
        assertEquals("p1", qr.getStringExtra("dataID"));
        main.findViewById(R.id.ll_org).performClick();
        assertEquals("o1", shadowOf(main).getNextStartedActivity().getStringExtra("orgID"));
        // Each pair maps a clickable row or button to the activity it must open; all clicks run in
        // turn on the same activity.
        Object[][] entries = {{R.id.ll_class, ClassWallActivity.class}, {R.id.ll_topic, TopicListActivity.class},
                {R.id.ll_mate, MateActivity.class}, {R.id.ll_course, StudyListActivity.class},
                {R.id.btn_switch, ClassSelectActivity.class}, {R.id.btn_change, RelationManageActivity.class}};
        for (Object[] e : entries) {
            assertEquals(((Class<?>) e[1]).getName(), opened(main, (Integer) e[0]));
        }

        // Renames the profile on the stub server; the refresh menu item must then reload it and
        // show the new name.
        profile("p1").addProperty("ProfileName", "王建国");
        shadowOf(main).clickMenuItem(R.id.action_fresh);
        waitFor(() -> "姓名:王建国".equals(text(main, R.id.tv_profileName)));
    }

    @Test
    public void withoutAClassTheClassEntriesOnlyWarn() {
        // Reassigning every class membership to p2 leaves the teacher p1 without a class, so the
        // tab shows the no-class caption.
        server.data.getAsJsonArray("classMembers").forEach(m -> m.getAsJsonObject().addProperty("ProfileID", "p2"));
        MainActivity main = profileTab("无关联班级");
        // Each of the three class entries must start no activity and raise the same warning toast.
        for (int id : new int[]{R.id.ll_class, R.id.ll_topic, R.id.ll_mate}) {
            assertEquals(null, opened(main, id));
            assertEquals("无关联班级！", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        }
    }

    @Test
    public void photoFromTheCameraIsCroppedUploadedAndServed() throws Exception {
        // Registers the Media provider under the MediaStore authority before the screen starts.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        MainActivity main = profileTab();
        main.findViewById(R.id.iv_modify).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.op_start).performClick();
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A one-byte temp.jpg is written where the camera shot is read from; the test later
        // asserts the file was deleted after upload.
        File shot = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            out.write(1);
        }
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent());
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        // A successful camera result must be followed by a crop request using the camera app's
        // crop action.
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop returns a 210 by 210 red bitmap; the served image must keep width 210 and a red
        // centre pixel, and thresholds (red above 240, green below 16) rather than exact values
        // allow small colour changes in the served file.
        Bitmap cropped = Bitmap.createBitmap(210, 210, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.RED);
        shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // Upload is done once the stub profile has a PhotoURL; the file is then fetched from the
        // server's /res/ path.
        waitFor(() -> profile("p1").has("PhotoURL"));
        assertFalse(shot.exists());
        try (InputStream in = new URL(server.url() + "/res/" + profile("p1").get("PhotoURL").getAsString()).openStream()) {
            Bitmap served = BitmapFactory.decodeStream(in);
            assertEquals(210, served.getWidth());
            assertTrue(Color.red(served.getPixel(100, 100)) > 240 && Color.green(served.getPixel(100, 100)) < 16);
        }
    }

    @Test
    public void aCropThatCannotBeSavedIsReportedAndNotUploaded() throws Exception {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        MainActivity main = profileTab();
        main.findViewById(R.id.iv_modify).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.op_start).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        String temp = ParameterUtil.saveAttachTempPath;
        // Puts the temp folder under a regular file, so the folder cannot be created and saving
        // the crop fails; finally restores the static for later tests.
        ParameterUtil.saveAttachTempPath = File.createTempFile("notAFolder", "").getPath() + "/temp/";
        try {
            shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(210, 210, Bitmap.Config.ARGB_8888)));
        } finally {
            ParameterUtil.saveAttachTempPath = temp;
        }
        // The failure must show the error toast and leave the profile without a PhotoURL.
        assertEquals("操作失败,请稍后重试", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertFalse(profile("p1").has("PhotoURL"));
    }

    @Test
    public void switchingTheClassMarksItAndTheTabShowsIt() throws Exception {
        MainActivity main = profileTab();
        main.findViewById(R.id.btn_switch).performClick();
        // Robolectric records started activities but does not launch them, so the selector is
        // started by hand from the recorded intent.
        ClassSelectActivity select = start(ClassSelectActivity.class, shadowOf(main).getNextStartedActivity());
        ListView list = select.findViewById(R.id.class_listView);
        screenshot(select, "profile-class-select");
        // populateItems lays out the rows so getChildAt returns them; the current class in row 0
        // shows the selector and row 1 does not.
        shadowOf(list).populateItems();
        assertEquals(2, list.getCount());
        assertEquals("初二(3)班", text(list.getChildAt(1), R.id.tv_caption));
        assertEquals("1人", text(list.getChildAt(1), R.id.tv_count));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.iv_selector).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.iv_selector).getVisibility());
        // Picking row 1 must finish the selector; after the main activity is paused and resumed,
        // the tab must show the newly chosen class.
        shadowOf(list).performItemClick(1);
        assertTrue(select.isFinishing());
        controller.pause().resume();
        assertEquals("初二(3)班", text(main, R.id.tv_className));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void classmatesShowStudentsAndTeachersAndTheOperationSheet() throws Exception {
        MainActivity main = profileTab();
        main.findViewById(R.id.ll_mate).performClick();
        MateActivity mate = start(MateActivity.class, shadowOf(main).getNextStartedActivity());
        // Each grid is the first child of its frame layout.
        GridView students = (GridView) ((ViewGroup) mate.findViewById(R.id.fl_student)).getChildAt(0);
        GridView teachers = (GridView) ((ViewGroup) mate.findViewById(R.id.fl_teacher)).getChildAt(0);
        waitFor(() -> students.getCount() == 4 && teachers.getCount() == 4);
        screenshot(mate, "profile-classmates");
        assertEquals("初一(1)班", mate.getSupportActionBar().getTitle().toString());
        assertEquals("李明", ((Map<String, String>) students.getItemAtPosition(0)).get("ProfileName"));
        assertEquals("王老师", ((Map<String, String>) teachers.getItemAtPosition(0)).get("ProfileName"));
        // Teacher item 3 carries ProfileID 0, and a click on it must open no dialog.
        assertEquals("0", ((Map<String, String>) teachers.getItemAtPosition(3)).get("ProfileID"));

        // Keeping the latest dialog first lets the test prove the click on item 3 showed no new
        // one.
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(teachers).performItemClick(3);
        assertSame(before, ShadowDialog.getLatestDialog());
        shadowOf(students).performItemClick(0);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("李明", text(sheet.getWindow().getDecorView(), R.id.tv_caption));
        String url = shadowOf((WebView) sheet.findViewById(R.id.op_detail)).getLastLoadedUrl();
        // The sheet's WebView loads the operation page with org o1, operator p1 and the clicked
        // student p2; the URL is then fetched directly to check the page text.
        assertEquals(server.url() + "/wx/operation/OperationMain?orgID=o1&operatorID=p1&objectID=p2", url);
        // The \A delimiter makes next() return the whole stream as one token.
        try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A")) {
            String page = in.next();
            assertTrue(page, page.contains("李明") && page.contains("学生 · 实验中学") && page.contains("初一(1)班"));
        }
        // The close button must dismiss the sheet.
        sheet.findViewById(R.id.op_close).performClick();
        assertFalse(sheet.isShowing());
    }
}
