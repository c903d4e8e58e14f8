/*
 * Drives the app's start-up and account screens under Robolectric against the test server that the
 * base class holds. It covers welcome routing, refused permissions, login, password retrieval, the
 * main screen's header, badge, tabs and drawer, the new-notice popup, a disabled account and the
 * app update download. Tests share the app's account preferences file, which they read through
 * pref, and they wait on asynchronous results with waitFor before asserting. Most main-screen
 * tests first call login, whose returned intent targets MainActivity, and then start that activity
 * with it so it runs as the logged-in account.
 */
package com.evsara.education;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.evsara.education.db.model.Relation;
import com.evsara.education.docs.DocListActivity;
import com.evsara.education.guide.WelcomeActivity;
import com.evsara.education.system.SystemSettingActivity;
import com.evsara.education.user.LoginActivity;
import com.evsara.education.user.RetrievePwdActivity;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.ServiceUtils;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    /**
     * The five runtime permissions the welcome screen asks for. The denial test expects exactly
     * five in the request and builds a result array of the same length, so adding one here means
     * changing both.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Returns null when the key was never written; the refused-login test relies on this to prove
     * that no uid was stored.
     */
    private static String pref(String key) {
        return app().getSharedPreferences(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * Starts a fresh welcome screen, checks its version label and returns the class name of the
     * activity it launches next, so callers can compare routes by name.
     */
    private static String routeFromWelcome() {
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        assertEquals("版本 1.0", ((TextView) welcome.findViewById(R.id.tv_version)).getText().toString());
        Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so the lambda stores it in the
        // one-element array for the return. A lambda cannot assign a local variable.
        waitFor(() -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }

    private static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    public void welcomeRoutesByFirstLaunchAndLoginState() {
        shadowOf(app()).grantPermissions(PERMISSIONS);
        // Both the first and the second launch go to login because loginState has not been written
        // yet.
        assertEquals(LoginActivity.class.getName(), routeFromWelcome());
        assertEquals(LoginActivity.class.getName(), routeFromWelcome());
        // commit writes synchronously, so the next welcome screen already sees loginState "1" and
        // routes to MainActivity.
        app().getSharedPreferences(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, Context.MODE_PRIVATE).edit().putString("loginState", "1").commit();
        assertEquals(MainActivity.class.getName(), routeFromWelcome());
    }

    @Test
    public void welcomeStaysWhenPermissionsAreDenied() throws Exception {
        // No permissions are granted here, so the welcome screen has to ask for them.
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        assertEquals(5, shadowOf(welcome).getLastRequestedPermission().requestedPermissions.length);
        // Drains any intent already started, so the assertNull below sees only what the denial
        // caused.
        shadowOf(welcome).getNextStartedActivity();
        int[] denied = new int[5];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Feeds a denial of every permission into the activity's callback, as the system would
        // after the user refuses.
        welcome.onRequestPermissionsResult(0, PERMISSIONS, denied);
        // The real sleep plus an idle of the main looper gives any delayed routing time to fire.
        // The null check then shows that the screen stays, not merely that it has not routed yet.
        Thread.sleep(1200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertTrue(toastText().contains("权限"));
    }

    @Test
    public void loginStoresTheAccountAndItsRelations() {
        // For the student account, login stores uid u2, org o1 and profile p2, and the returned
        // intent opens MainActivity.
        Intent main = login("student");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("u2", pref("uid"));
        assertEquals("1", pref("loginState"));
        assertEquals("o1", pref("orgID"));
        assertEquals("p2", pref("profileID"));
        // Queries the local LitePal database; the account's two relation rows from the server must
        // have been saved there.
        List<Relation> relations = DataSupport.where("UserID = ?", "u2").find(Relation.class);
        assertEquals(2, relations.size());
    }

    @Test
    public void loginRefusesEmptyFieldsAWrongPasswordAndAnAccountWithoutOrganisation() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        EditText account = activity.findViewById(R.id.txt_account);
        EditText pwd = activity.findViewById(R.id.txt_pwd);
        // Clicking with both fields empty sets an error on each field in the same click, not just
        // on the first one.
        activity.findViewById(R.id.tv_login).performClick();
        assertEquals("请输入账号", account.getError().toString());
        assertEquals("请输入密码", pwd.getError().toString());
        account.setText("teacher");
        pwd.setText("wrong");
        activity.findViewById(R.id.tv_login).performClick();
        // The wrong-password result arrives as a snackbar, so the test waits for its text view to
        // exist before reading it.
        waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals("用户名或密码错误",
                ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(pref("uid"));

        // Moves the main looper's clock five seconds ahead so the first snackbar's delayed work
        // runs. The wait below still matches on the text, so a leftover snackbar cannot satisfy
        // it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        // Moves every relation on the server to user u0, so the teacher now has none. A correct
        // password must then be refused for having no organisation.
        server.table("relations").forEach(r -> r.getAsJsonObject().addProperty("UserID", "u0"));
        pwd.setText("123456");
        activity.findViewById(R.id.tv_login).performClick();
        waitFor(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null && "该账号未关联任何机构！".equals(
                ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Unlike the wrong-password case, where no uid was written, loginState is now stored as
        // "0".
        assertEquals("0", pref("loginState"));
    }

    @Test
    public void retrievePasswordChecksTheNumberThenAsksTheService() {
        RetrievePwdActivity activity = Robolectric.setupActivity(RetrievePwdActivity.class);
        EditText number = activity.findViewById(R.id.txt_account);
        // Ten digits: the local check rejects the number, and the sms table confirms that no
        // request reached the server.
        number.setText("1380000000");
        activity.findViewById(R.id.tv_do).performClick();
        assertEquals("请输入正确的手机号码", number.getError().toString());
        assertEquals(0, server.table("sms").size());
        // Eleven digits passes the local check, but the server reports the number as unregistered.
        number.setText("13900000000");
        activity.findViewById(R.id.tv_do).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("该手机号码未注册", toastText());
        // A registered number: the screen finishes and the server records exactly one SMS.
        number.setText("13800000002");
        activity.findViewById(R.id.tv_do).performClick();
        waitFor(() -> activity.isFinishing());
        assertEquals("新密码已发送至您的手机", toastText());
        assertEquals(1, server.table("sms").size());
    }

    @Test
    public void mainScreenShowsTheAccountTabsAndDrawer() {
        Intent intent = login("teacher");
        // The unread message for u1 is added before MainActivity starts, so its first fetch counts
        // it and the badge shows 1.
        server.table("systemMessages").add(unread("u1"));
        MainActivity main = start(MainActivity.class, intent);
        NavHeader header = new NavHeader(main);
        assertEquals("用户：王老师", header.caption.getText().toString());
        assertEquals("账号：teacher", header.account.getText().toString());
        TextView badge = main.findViewById(R.id.urCount);
        // The count is written to the urLive preference as well as to the visible badge, so the
        // test waits for both.
        waitFor(() -> "1".equals(pref("urLive")) && badge.getVisibility() == android.view.View.VISIBLE);
        assertEquals("1", badge.getText().toString());

        android.widget.TabHost tabs = main.findViewById(R.id.tab_host);
        // Walks from the last tab to the first so that every call changes the tab. Idling the
        // looper runs any posted work before the index is checked.
        for (int i = 3; i >= 0; i--) {
            tabs.setCurrentTab(i);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(i, tabs.getCurrentTab());
        }
        android.support.design.widget.NavigationView nav = main.findViewById(R.id.nav_view);
        // performIdentifierAction triggers the drawer item as a tap would.
        nav.getMenu().performIdentifierAction(R.id.nav_setting, 0);
        assertEquals(SystemSettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        nav.getMenu().performIdentifierAction(R.id.nav_info, 0);
        Intent docs = shadowOf(main).getNextStartedActivity();
        assertEquals(DocListActivity.class.getName(), docs.getComponent().getClassName());
        // The info item opens the document list for document "3".
        assertEquals("3", docs.getStringExtra("docID"));
    }

    @Test
    public void aNewNoticeShowsAtTheNextStartAndBackTwiceExits() {
        Intent intent = login("teacher");
        MainActivity first = start(MainActivity.class, intent);
        // The first start records the server's NoticeUPT and sets showNotice to "1". The second
        // start shows the notice popup and then resets the flag to "0".
        waitFor(() -> "1".equals(pref("showNotice")));
        assertEquals(server.data.getAsJsonObject("system").get("NoticeUPT").getAsString(), pref("noticeUPT"));
        MainActivity second = start(MainActivity.class, intent);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.widget.PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        waitFor(() -> "0".equals(pref("showNotice")));

        // The first back press is consumed (returns true) and does not finish the screen. The
        // second press finishes both started MainActivity instances.
        assertTrue(second.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(!second.isFinishing());
        second.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(first.isFinishing() && second.isFinishing());
    }

    @Test
    public void aDisabledAccountIsLoggedOut() {
        Intent intent = login("teacher");
        // Disables the user on the server before MainActivity starts, so the account check run at
        // start receives State 0. Its StateMsg becomes the dialog message.
        JsonObject user = server.find("users", "UserID", "u1");
        user.addProperty("State", 0);
        user.addProperty("StateMsg", "账号已停用");
        MainActivity main = start(MainActivity.class, intent);
        waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("账号已停用", shadowOf(dialog).getMessage().toString());
        // Confirming the dialog logs out: loginState becomes "0", the login screen starts and the
        // main screen finishes.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("0", pref("loginState"));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void appUpdateShowsTheNotesAndDownloadsThePackage() {
        Activity activity = Robolectric.setupActivity(SystemSettingActivity.class);
        // With the server's version unchanged, the check reports through a toast that the app is
        // current.
        ServiceUtils.checkAppUpdate(activity, "u1", true);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());

        JsonObject app = server.data.getAsJsonObject("system").getAsJsonObject("App");
        // Raising VersionCode to 2 makes the server's version newer, so the next check shows the
        // update dialog with name 1.1 and the release notes.
        app.addProperty("VersionCode", 2);
        app.addProperty("VersionName", "1.1");
        ServiceUtils.checkAppUpdate(activity, "u1", false);
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("发现新版本 1.1", ((TextView) dialog.findViewById(R.id.tv_version)).getText().toString());
        assertEquals("1. 修复已知问题", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        // Starting the download must end in an install intent with the APK MIME type, pointing at
        // a file that is not empty.
        dialog.findViewById(R.id.btn_do).performClick();
        Intent[] install = new Intent[1];
        waitFor(() -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertTrue(new java.io.File(install[0].getData().getPath()).length() > 0);
    }

    @Test
    public void aDownloadThatBreaksOffIsNotInstalled() throws Exception {
        Activity activity = Robolectric.setupActivity(SystemSettingActivity.class);
        // Clears intents started during setup, so the final null check sees only an install
        // attempt.
        shadowOf(activity).clearNextStartedActivities();
        // Port 0 picks a free port on loopback, and the backlog of one is enough for the single
        // download connection.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread breaksOff = new Thread(() -> {
                try (Socket s = socket.accept()) {
                    // The headers promise 100000 bytes, but the body sends only two. Setting
                    // SO_LINGER to zero then makes the close reset the connection instead of
                    // ending the stream normally.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\nPK".getBytes("UTF-8"));
                    s.getOutputStream().flush();
                    Thread.sleep(500);
                    s.setSoLinger(true, 0);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            breaksOff.start();
            ServiceUtils.installApkByURL(activity, "http://127.0.0.1:" + socket.getLocalPort() + "/apk/broken.apk");
            // Read right after the call, so this is the progress dialog that the download showed.
            android.app.Dialog progress = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            waitFor(() -> !progress.isShowing());
            // Joining the thread makes sure the socket work is done before the server socket
            // closes and before the assertion.
            breaksOff.join();
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Builds a system-message row for the given user with ReadMark "0", which the main screen's
     * badge counts.
     */
    private static JsonObject unread(String uid) {
        JsonObject m = new JsonObject();
        m.addProperty("UserID", uid);
        m.addProperty("ReadMark", "0");
        return m;
    }

    /**
     * Gives names to the drawer's header views (header index 0), which show the logged-in
     * account's caption and account name.
     */
    private static class NavHeader {
        final TextView caption, account;

        NavHeader(MainActivity main) {
            android.view.View header = ((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
            caption = header.findViewById(R.id.tv_caption);
            account = header.findViewById(R.id.tv_account);
        }
    }
}
