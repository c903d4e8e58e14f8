/*
 * Drives the logged-in main activity in Robolectric and checks its home tab: the app grid, the
 * shortcut rows, taps on grid cells and the scan menu. Each test calls home first. home builds the
 * activity into the shared controller field and waits until the grid reports the expected cell
 * count. grid, labels and tap all read that controller's activity, so they only work after home.
 * The stub server behind AppTestBase supplies the app list, and the tests check started intents
 * and toasts rather than pixels, apart from one screenshot.
 */
package com.evsara.education.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evsara.education.AppTestBase;
import com.evsara.education.MainActivity;
import com.evsara.education.R;
import com.evsara.education.application.AppMainActivity;
import com.evsara.education.common.HtmlViewerActivity;
import com.evsara.education.contact.ContactDetailActivity;
import com.evsara.education.docs.DocListActivity;
import com.evsara.education.news.NewsListActivity;
import com.evsara.education.notice.NoticeListActivity;
import com.evsara.education.org.OrgInfoActivity;
import com.evsara.education.schedule.ScheduleMainActivity;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.ServiceUtils;
import com.google.gson.JsonObject;
import com.obrino.library.zxing.android.CaptureActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes Robolectric keep real pixel data in bitmaps, which the QR picture
 * written and then decoded in the scan test relies on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainFragmentTest extends AppTestBase {

    /**
     * Set by home and read by every helper; each test rebuilds it, so the helpers only see the
     * activity of the running test.
     */
    private ActivityController<MainActivity> controller;

    /** Logs in and shows the home tab once the grid holds the server's apps. */
    private MainActivity home(String account, int cells) {
        controller = Robolectric.buildActivity(MainActivity.class, login(account)).setup();
        ((TabHost) controller.get().findViewById(R.id.tab_host)).setCurrentTab(2);
        // The count includes blank filler cells: the student's nine apps come back as twelve
        // cells, and two apps as four.
        waitFor(() -> grid().getCount() == cells);
        return controller.get();
    }

    private GridView grid() {
        GridView grid = (GridView) controller.get().findViewById(R.id.grid_app);
        // Until the home fragment inflates its grid, findViewById returns null; a throwaway empty
        // GridView keeps the waitFor predicate returning false instead of throwing.
        return grid == null ? new GridView(controller.get()) : grid;
    }

    private List<String> labels() {
        // Idling the main looper first lets pending adapter and layout work finish, so the
        // children read below match the latest data.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<String> list = new ArrayList<>();
        for (int i = 0; i < grid().getChildCount(); i++) {
            list.add(((TextView) grid().getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        return list;
    }

    private static String toast() {
        // Casts the latest toast's view to a TextView, so it throws if no toast was shown or the
        // toast uses another kind of view.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private Intent tap(int position) {
        // The position is passed as both position and row id; the returned intent is null when the
        // tap starts nothing, which tests use for apps that only show a toast.
        grid().performItemClick(grid().getChildAt(position), position, position);
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void homeGridShowsTheAuthorisedAppsInFullRowsAndReloadsForANewOrganisation() throws Exception {
        MainActivity activity = home("student", 12);
        // The empty strings are filler cells that complete the last row.
        assertEquals(Arrays.asList("消息", "课程", "作息", "制度", "签到", "活动", "缴费", "校历", "更多", "", "", ""), labels());
        screenshot(activity, "home-grid");

        // The test switches the stored organisation and then sets intRefresh to 1 to make the
        // fragment reload on the next resume; the final assertion expects the flag back at 0, so
        // one reload consumes it.
        activity.setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgID", "o2");
        MainFragment.intRefresh = 1;
        controller.pause().resume();
        waitFor(() -> grid().getCount() == 4);
        assertEquals(Arrays.asList("兴趣课", "报名", "", ""), labels());
        assertEquals(0, MainFragment.intRefresh);
    }

    @Test
    public void shortcutsOpenNoticesAppsAndNewsAndTheForumIsComingSoon() {
        MainActivity activity = home("teacher", 12);
        // Each pair maps a shortcut view id to the activity class its click must start;
        // getNextStartedActivity removes the intent it returns, so each check sees only its own
        // click.
        Object[][] cases = {{R.id.ll_notice, NoticeListActivity.class}, {R.id.ll_app, AppMainActivity.class},
                {R.id.ll_news, NewsListActivity.class}};
        for (Object[] c : cases) {
            activity.findViewById((Integer) c[0]).performClick();
            assertEquals(((Class<?>) c[1]).getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        activity.findViewById(R.id.ll_forum).performClick();
        assertEquals("敬请期待", toast());
        // A null here shows the forum shortcut only toasts and starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void gridOpensNativeAndPageAppsWithTheirKeys() throws Exception {
        // Adds a copy of app 7 under AppID 15 with code forum; the test then expects the tap on
        // position 10 to start nothing and show the coming-soon toast.
        JsonObject unknown = server.find("apps", "AppID", "7").deepCopy();
        unknown.addProperty("AppID", "15");
        unknown.addProperty("AppCode", "forum");
        server.table("apps").add(unknown);
        home("teacher", 12);
        assertEquals(ScheduleMainActivity.class.getName(), tap(2).getComponent().getClassName());
        Intent docs = tap(3);
        assertEquals(DocListActivity.class.getName(), docs.getComponent().getClassName());
        // Document apps pass their document id and name as extras.
        assertEquals("1", docs.getStringExtra("docID"));
        assertEquals("规章制度", docs.getStringExtra("docName"));
        Intent page = tap(8);
        assertEquals(HtmlViewerActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("校历", page.getStringExtra("title"));
        // Page apps open in the HTML viewer with a URL built from the server base, the app id, the
        // logged-in user and the organisation, each as a query pair with a trailing ampersand.
        assertEquals(server.url() + "/wx/app/AppPage?appID=9&userID=u1&orgID=o1&", page.getStringExtra("url"));
        // The \A delimiter makes Scanner return the whole stream as one token, so the page body is
        // fetched from the stub server in full.
        String html = new Scanner(new URL(page.getStringExtra("url")).openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(html, html.contains("本学期校历") && html.contains("王老师"));
        assertNull(tap(10));
        assertEquals("敬请期待", ShadowToast.getTextOfLatestToast());
        assertNull(tap(11));
    }

    @Test
    public void scannedCodesOpenTheOrganisationTheProfileOrThePageElseAreInvalid() throws Exception {
        MainActivity activity = home("teacher", 12);
        String[][] cases = {{ParameterUtil.url + "/wx/org/OrgQR?orgID=o2", OrgInfoActivity.class.getName(), "orgID", "o2"},
                {ParameterUtil.url + "/wx/profile/ProfileQR?profileID=p2", ContactDetailActivity.class.getName(), "profileID", "p2"},
                {"网址 http://example.com/a", HtmlViewerActivity.class.getName(), "url", "http://example.com/a"},
                {"https://example.com/b", HtmlViewerActivity.class.getName(), "url", "https://example.com/b"},
                {"ABC123", null, null, null}};
        for (String[] c : cases) {
            // Each round opens the capture screen from the menu, then returns the decoded text
            // under codedContent directly, so no camera is involved.
            shadowOf(activity).clickMenuItem(R.id.action_scan);
            Intent scan = shadowOf(activity).getNextStartedActivity();
            assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
            shadowOf(activity).receiveResult(scan, android.app.Activity.RESULT_OK, new Intent().putExtra("codedContent", c[0]));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (c[1] == null) {
                assertNull(next);
                assertEquals("无效二维码", toast());
            } else {
                assertEquals(c[1], next.getComponent().getClassName());
                assertEquals(c[3], next.getStringExtra(c[2]));
            }
        }

        // A picture that holds only a code, drawn as the app draws its own, is read and opens its page.
        String text = "http://school.example.cn/wx/page?id=64";
        File picture = File.createTempFile("code", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // The picture comes from ServiceUtils.createQRImage at 300 by 300 and is saved as
            // lossless PNG, so decoding reads the same pixels the app would draw.
            ServiceUtils.createQRImage(text, 300, 300).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).clickMenuItem(R.id.action_scan);
        Intent scan = shadowOf(activity).getNextStartedActivity();
        // The real CaptureActivity is built from the scan intent; the test expects it to start a
        // picture picker at once, and feeds it the temp file's Uri.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        Intent pick = shadowOf(capture).getNextStartedActivity();
        shadowOf(capture).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(capture).getResultCode());
        // The capture activity's result code and intent are handed back to the main activity,
        // joining the two screens as the system would.
        shadowOf(activity).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(HtmlViewerActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(text, page.getStringExtra("url"));
    }
}
