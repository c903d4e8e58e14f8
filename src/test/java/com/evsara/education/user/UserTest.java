/*
 * Robolectric tests of the signed-in user's screens: the favourites list, the profile and avatar
 * upload, and the password change. Each test seeds the fake server's tables as JSON rows and
 * starts a screen, either through the app's own navigation or directly. It polls with waitFor
 * until the views reflect the server's data, then checks view text, the intents the screen
 * started, stored preferences and the server's rows.
 */
package com.evsara.education.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evsara.education.AppTestBase;
import com.evsara.education.MainActivity;
import com.evsara.education.R;
import com.evsara.education.news.NewsDetailActivity;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.widget.swipexlistview.XListView;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes screenshot render real pixels and makes Bitmap.compress write a real
 * PNG.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserTest extends AppTestBase {

    /**
     * Returns null rather than throwing when the view is not there yet, so a waitFor condition can
     * poll for a snackbar before it appears.
     */
    private static String text(Activity activity, int id) {
        TextView view = (TextView) activity.getWindow().getDecorView().findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    private static List<String> rows(XListView list) {
        List<String> titles = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        // Position 0 is the XListView's header row, so the loop starts at 1 and stops before any
        // footer; with 10 rows and a footer, getCount is 12 and i runs from 1 to 10.
        for (int i = 1; i < a.getCount() - list.getFooterViewsCount(); i++) {
            titles.add(((TextView) a.getView(i, null, list).findViewById(R.id.tv_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Each tab is a LinearLayout whose first child holds that area's count, which this returns as
     * text.
     */
    private static String count(Activity activity, int id) {
        return ((TextView) ((LinearLayout) activity.findViewById(id)).getChildAt(0)).getText().toString();
    }

    /**
     * Appends one parsed JSON row to the named server table.
     */
    private void add(String table, String json) {
        server.table(table).add(new JsonParser().parse(json));
    }

    @Test
    public void favouritesCountListOpenAndRemoveTheItemsTheDetailScreensAdded() throws Exception {
        // Each favourite area is declared on the server before any rows are seeded.
        server.favors("topic", "topicID", "topics", "TopicID");
        server.favors("info", "infoID", "infos", "InfoID");
        server.favors("letter", "letterID", "letters", "LetterID");
        add("topics", "{\"TopicID\":\"t1\",\"TopicTitle\":\"春游去哪儿\",\"TopicContent\":\"大家来投票\",\"AttachURL\":\"null\"}");
        add("infos", "{\"InfoID\":\"i1\",\"Title\":\"运动会通知\",\"Summary\":\"下周举行运动会\",\"AttachURL\":\"info/s/i1.jpg\"}");
        add("infos", "{\"InfoID\":\"i2\",\"Title\":\"期末考试安排\",\"Summary\":\"考试时间表\",\"AttachURL\":\"info/s/i2.jpg\"}");
        add("letters", "{\"LetterID\":\"l1\",\"LetterTitle\":\"关于食堂的建议\",\"LetterContent\":\"希望增加菜品\",\"AttachURL\":\"null\"}");
        String[][] favors = {{"topic", "t1"}, {"info", "i1"}, {"info", "i2"}, {"letter", "l1"}};
        // Favourite rows get FavorID 1 to 4 in array order, all for user u1.
        for (int i = 0; i < favors.length; i++) {
            add("favors", "{\"FavorID\":\"" + (i + 1) + "\",\"UserID\":\"u1\",\"Area\":\"" + favors[i][0] + "\",\"DataID\":\"" + favors[i][1] + "\"}");
        }
        MainActivity main = start(MainActivity.class, login("teacher"));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_favor, 0);
        UserFavorActivity activity = start(UserFavorActivity.class, shadowOf(main).getNextStartedActivity());
        XListView list = (XListView) activity.findViewById(R.id.favor_lv);
        // The list opens on the tab holding the single letter; the wait covers both the rows and
        // the info count, so neither assertion below runs before its data has loaded.
        waitFor(() -> rows(list).size() == 1 && count(activity, R.id.ll_info).equals("2"));
        assertEquals(Arrays.asList("1", "2", "1"), Arrays.asList(count(activity, R.id.ll_topic), count(activity, R.id.ll_info), count(activity, R.id.ll_letter)));
        assertEquals(Arrays.asList("关于食堂的建议"), rows(list));

        activity.findViewById(R.id.ll_info).performClick();
        waitFor(() -> rows(list).size() == 2);
        // i2 (FavorID 3) comes before i1 (FavorID 2): the newer favourite is listed first.
        assertEquals(Arrays.asList("期末考试安排", "运动会通知"), rows(list));
        screenshot(activity, "favourites");
        // Position 1 is the first data row, because row 0 is the header.
        list.performItemClick(null, 1, 1);
        Intent news = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsDetailActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("i2", news.getStringExtra("infoID"));
        assertEquals("期末考试安排", news.getStringExtra("infoTitle"));

        // getView builds a fresh row whose right-hand action removes that favourite; here it is
        // i2.
        list.getAdapter().getView(1, null, list).findViewById(R.id.item_right_txt).performClick();
        waitFor(() -> rows(list).size() == 1 && count(activity, R.id.ll_info).equals("1"));
        assertEquals(Arrays.asList("运动会通知"), rows(list));
        // After the removal the server reports "0" for the i2 favourite of u1.
        assertEquals("0", server.favorID("u1", "info", "i2"));
    }

    @Test
    public void aFailedLoadMoreOfFavouritesStopsTheFooterAndTheNextOneFetchesTheSamePage() {
        server.favors("letter", "letterID", "letters", "LetterID");
        // Twelve letter favourites, one more than a first page of ten can hold.
        for (int i = 1; i <= 12; i++) {
            add("letters", "{\"LetterID\":\"l" + i + "\",\"LetterTitle\":\"信" + i + "\",\"LetterContent\":\"内容\",\"AttachURL\":\"null\"}");
            add("favors", "{\"FavorID\":\"" + i + "\",\"UserID\":\"u1\",\"Area\":\"letter\",\"DataID\":\"l" + i + "\"}");
        }
        login("teacher");
        UserFavorActivity activity = start(UserFavorActivity.class, new Intent());
        XListView list = (XListView) activity.findViewById(R.id.favor_lv);
        waitFor(() -> rows(list).size() == 10);
        // The last adapter position is the load-more footer.
        failOnceThenLoadMore(list, list.getCount() - 1);
        waitFor(() -> rows(list).size() == 12);
        // Newest first puts 信12 to 信3 on page one, so a final row of 信1 shows the second page
        // brought the two oldest.
        assertEquals("信1", rows(list).get(11));
    }

    @Test
    public void userInfoShowsTheAccountUploadsANewAvatarAndLeadsToThePasswordScreen() throws Exception {
        MainActivity main = start(MainActivity.class, login("teacher"));
        ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.iv_avatar).performClick();
        UserInfoSetActivity activity = start(UserInfoSetActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals(Arrays.asList("王老师", "教书育人", "wang@example.com", "13800000001"), Arrays.asList(text(activity, R.id.tv_caption),
                text(activity, R.id.tv_signText), text(activity, R.id.tv_email), text(activity, R.id.tv_mobile)));
        screenshot(activity, "user-info");

        // Creates a small solid-colour PNG so the uploaded bytes can be compared with the file.
        File picture = File.createTempFile("avatar", ".png");
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2E7D32);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Reset so the assertion of 1 below can only come from this upload.
        MainActivity.intRefresh = 0;
        activity.findViewById(R.id.ll_avatar).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // "1" is the fallback when avatarTS is unset, so the wait ends once the upload has stored
        // a timestamp.
        waitFor(() -> !"1".equals(activity.getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "avatarTS", "1")));
        assertEquals(server.find("users", "UserID", "u1").get("AvatarTS").getAsString(),
                activity.getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "avatarTS", ""));
        assertEquals(1, MainActivity.intRefresh);
        // Downloading the stored header.jpg must give back the picked file byte for byte.
        try (InputStream in = new URL(ParameterUtil.resourceDownloadUrl + "u1/avatar/header.jpg").openStream()) {
            assertArrayEquals(Files.readAllBytes(picture.toPath()), readAll(in));
        }

        activity.findViewById(R.id.ll_password).performClick();
        assertEquals(PasswordSetActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Reads until read returns end of stream and returns everything read.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private Activity submit(Activity activity, int button, String... fields) {
        // Two values fill the login screen's account and password fields; otherwise three fill the
        // old, new and confirm fields of the password screen.
        int[] ids = fields.length == 2 ? new int[]{R.id.txt_account, R.id.txt_pwd} : new int[]{R.id.tv_old, R.id.tv_new, R.id.tv_confirm};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) activity.findViewById(ids[i])).setText(fields[i]);
        }
        activity.findViewById(button).performClick();
        return activity;
    }

    @Test
    public void passwordChangeChecksTheOldAndTheConfirmationAndTheNextLoginNeedsTheNewOne() throws Exception {
        login("teacher");
        PasswordSetActivity activity = start(PasswordSetActivity.class, new Intent());
        // Each case holds old, new and confirm values, then the snackbar message expected when the
        // change is refused.
        String[][] refused = {{"654321", "abc789", "abc789", "旧密码错误,请重新输入！"}, {"123456", "", "", "新密码不能为空！"},
                {"123456", "abc789", "abc788", "两次输入新密码不一致！"}, {"123456", "123456", "123456", "新密码不能与旧密码相同！"}};
        for (String[] c : refused) {
            submit(activity, R.id.tv_submit, c[0], c[1], c[2]);
            waitFor(() -> text(activity, android.support.design.R.id.snackbar_text) != null);
            assertEquals(c[3], text(activity, android.support.design.R.id.snackbar_text));
            // Advancing the looper five seconds lets the snackbar go away, so the next case's
            // waitFor cannot pass on the previous message.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        // None of the refused attempts changed the stored hash.
        assertEquals("e14fcd72fc01736928c70c08a0328de5", server.find("users", "UserID", "u1").get("Password").getAsString());
        // The server's hash no longer matches what the screen knows as the old password, so the
        // server refuses the change: the refusal comes as a toast instead of a snackbar, and the
        // stored value stays the same.
        server.find("users", "UserID", "u1").addProperty("Password", "c3a5d5e3db1f84500ea96e43e1d80fe1");
        // Clears earlier toasts so getLatestToast only sees this submission.
        ShadowToast.reset();
        submit(activity, R.id.tv_submit, "123456", "abc789", "abc789");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("旧密码错误", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        assertEquals("c3a5d5e3db1f84500ea96e43e1d80fe1", server.find("users", "UserID", "u1").get("Password").getAsString());
        // The hash is restored, so the same submission now succeeds, the screen finishes and the
        // locally saved pwd becomes abc789.
        server.find("users", "UserID", "u1").addProperty("Password", "e14fcd72fc01736928c70c08a0328de5");
        submit(activity, R.id.tv_submit, "123456", "abc789", "abc789");
        waitFor(activity::isFinishing);
        assertEquals("abc789", activity.getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "pwd", ""));

        // After the change the old password is rejected at login and the new one leads on to the
        // next screen.
        Activity old = submit(Robolectric.setupActivity(LoginActivity.class), R.id.tv_login, "teacher", "123456");
        waitFor(() -> text(old, android.support.design.R.id.snackbar_text) != null);
        assertEquals("用户名或密码错误", text(old, android.support.design.R.id.snackbar_text));
        Activity next = submit(Robolectric.setupActivity(LoginActivity.class), R.id.tv_login, "teacher", "abc789");
        waitFor(() -> shadowOf(next).getNextStartedActivity() != null);
    }
}
