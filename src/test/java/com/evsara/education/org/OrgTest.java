/*
 * Exercises the organisation screens. These are the info page and the screens it links to,
 * identity verification that binds the user to a profile in an organisation, and the identity
 * manager that switches, marks primary or deletes identities. Helpers read view text, the latest
 * toast, the current-account preferences, the intent started by a click and adapter rows. confirm
 * presses a dialog's positive button and then idles the main looper so the resulting work runs.
 * Results are checked in the app's preferences, in local LitePal Relation records and in the test
 * server's tables.
 */
package com.evsara.education.org;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evsara.education.AppTestBase;
import com.evsara.education.BaseActivity;
import com.evsara.education.MainActivity;
import com.evsara.education.R;
import com.evsara.education.common.HtmlViewerActivity;
import com.evsara.education.common.ImageViewerActivity;
import com.evsara.education.common.MapViewActivity;
import com.evsara.education.db.model.Relation;
import com.evsara.education.main.MainFragment;
import com.evsara.education.system.ShowQRCodeActivity;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.widget.FlowLayout;

import org.junit.Before;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrgTest extends AppTestBase {

    @Before
    public void reset() {
        // The flag is static and survives between tests, so it is zeroed here; the count of 1
        // checked after a successful identification is then exact.
        MainFragment.intRefresh = 0;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String toast() {
        // Returns an empty string when no toast has been shown, so comparisons fail instead of
        // throwing.
        return ShadowToast.getLatestToast() == null ? "" : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private static String pref(BaseActivity a, String key) {
        // Reads a value for the current account, with an empty string as the default.
        return a.getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, key, "");
    }

    private static Intent opened(Activity a, View v, Class<?> cls) {
        // The click must start an activity of class cls; its intent is returned so callers can
        // check the extras.
        v.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return next;
    }

    private static ListAdapter data(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static View row(ListView list, int i, int id) {
        return data(list).getView(i, null, list).findViewById(id);
    }

    private String relationValue(String relationID, String key) {
        // Returns the given column of the relations row with this RelationID, or null if no row
        // matches. The delete check relies on the null to prove the row is gone.
        return server.rows("relations", r -> relationID.equals(r.get("RelationID").getAsString())).stream()
                .map(r -> r.get(key).getAsString()).findFirst().orElse(null);
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work posted by the button's handler before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void orgInfoShowsTheOrganisationAndOpensItsEntries() throws Exception {
        // The service URL is pointed under down/ only while the first screen starts, so that
        // screen gets no organisation data. The URL is restored before the second start.
        String api = ParameterUtil.webServiceUrl;
        ParameterUtil.webServiceUrl = api + "down/";
        OrgInfoActivity unloaded = start(OrgInfoActivity.class, new Intent().putExtra("orgID", "o1"));
        ParameterUtil.webServiceUrl = api;
        unloaded.findViewById(R.id.ll_orgName).performClick();
        // Without loaded data the dial intent carries an empty number. The location entry still
        // opens a map screen, and that screen is then started with the intent it was given.
        assertEquals("tel:", shadowOf(unloaded).getNextStartedActivity().getDataString());
        start(MapViewActivity.class, opened(unloaded, unloaded.findViewById(R.id.ll_orgLocation), MapViewActivity.class));

        OrgInfoActivity org = start(OrgInfoActivity.class, new Intent().putExtra("orgID", "o1"));
        waitFor(() -> "实验中学".equals(text(org, R.id.tv_orgName)));
        screenshot(org, "org-info");
        assertEquals("北京市 海淀区 中关村大街1号", text(org, R.id.tv_orgAddress));
        assertEquals("http://www.example.com/school", text(org, R.id.tv_webSite));
        assertTrue(text(org, R.id.tv_orgDesc).startsWith("实验中学创建于1952年"));
        // The gallery shows one child per image. Tapping the second child opens the viewer at
        // index 1 with the full list, whose full_url is built from resourceDownloadUrl, the
        // organisation ID and the image path.
        FlowLayout gallery = org.findViewById(R.id.fl_gallery);
        assertEquals(2, gallery.getChildCount());

        Intent viewer = opened(org, gallery.getChildAt(1), ImageViewerActivity.class);
        assertEquals(1, viewer.getIntExtra("index", 0));
        assertEquals(ParameterUtil.resourceDownloadUrl + "o1/gallery/o/2.jpg",
                ((List<Map<String, String>>) viewer.getSerializableExtra("listData")).get(1).get("full_url"));
        Intent map = opened(org, org.findViewById(R.id.ll_orgLocation), MapViewActivity.class);
        assertEquals("116.316,39.983", map.getStringExtra("txt_point"));
        assertEquals("北京市 海淀区 中关村大街1号", map.getStringExtra("txt_address"));
        Intent web = opened(org, org.findViewById(R.id.ll_orgWebSite), HtmlViewerActivity.class);
        assertEquals("http://www.example.com/school", web.getStringExtra("url"));
        org.findViewById(R.id.ll_orgName).performClick();
        Intent dial = shadowOf(org).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:010-62000001", dial.getDataString());
        Intent qr = opened(org, org.findViewById(R.id.iv_qrCode), ShowQRCodeActivity.class);
        assertEquals("org", qr.getStringExtra("qrType"));
        assertEquals("o1", qr.getStringExtra("dataID"));
        Intent identify = opened(org, org.findViewById(R.id.btn_do), RelationIdentifyActivity.class);
        assertEquals("o1", identify.getStringExtra("orgID"));
        assertEquals("实验中学", identify.getStringExtra("orgName"));
    }

    private RelationIdentifyActivity identify(String number, boolean teacher) {
        // Logs in as the teacher, opens identification for organisation o2, ticks the teacher role
        // if asked, enters the number and submits. The result arrives asynchronously, so callers
        // wait or poll for toasts.
        login("teacher");
        RelationIdentifyActivity a = start(RelationIdentifyActivity.class,
                new Intent().putExtra("orgID", "o2").putExtra("orgName", "青少年活动中心"));
        if (teacher) {
            a.findViewById(R.id.cb_teacher).performClick();
        }
        ((EditText) a.findViewById(R.id.et_identify)).setText(number);
        a.findViewById(R.id.tv_identify).performClick();
        return a;
    }

    @Test
    public void aMatchingIdentityBecomesTheCurrentOrganisation() throws Exception {
        // T0201 with the teacher role matches profile p4 of o2. On success the screen finishes and
        // o2 becomes the current organisation, with that profile, in the account preferences.
        RelationIdentifyActivity a = identify("T0201", true);
        waitFor(a::isFinishing);
        assertEquals("o2", pref(a, "orgID"));
        assertEquals("1", pref(a, "orgType"));
        assertEquals("青少年活动中心", pref(a, "orgName"));
        assertEquals("p4", pref(a, "profileID"));
        assertEquals("2", pref(a, "profileType"));
        assertEquals(1, MainFragment.intRefresh);
        // The local table now holds two relations for u1, including the new one, and the server
        // records u1 as the owner of p4.
        assertEquals(2, DataSupport.where("UserID = ?", "u1").find(Relation.class).size());
        assertEquals("u1", server.find("profiles", "ProfileID", "p4").get("UserID").getAsString());
    }

    @Test
    public void identifyRefusesAnEmptyNumberAWrongRoleAndAClaimedProfile() throws Exception {
        // An empty number is refused with a toast at once, since the toast is checked without
        // waiting.
        RelationIdentifyActivity a = identify("", true);
        assertEquals("请填写认证信息！", toast());
        ((EditText) a.findViewById(R.id.et_identify)).setText("T0201");
        a.findViewById(R.id.cb_student).performClick();
        a.findViewById(R.id.tv_identify).performClick();
        waitFor(() -> "认证信息不符,请核对后重试".equals(toast()));
        screenshot(a, "org-identify");
        // Giving p4 to another user makes the otherwise matching teacher claim fail as already
        // taken. None of these failures finishes the screen or moves the current organisation away
        // from o1.
        server.find("profiles", "ProfileID", "p4").addProperty("UserID", "u2");
        a.findViewById(R.id.cb_teacher).performClick();
        a.findViewById(R.id.tv_identify).performClick();
        waitFor(() -> "该身份已被其他账号认证".equals(toast()));
        assertFalse(a.isFinishing());
        assertEquals("o1", pref(a, "orgID"));
    }

    @Test
    public void tappingAnIdentitySwitchesToItAndReopensTheMainScreen() throws Exception {
        login("student");
        RelationManageActivity m = start(RelationManageActivity.class, new Intent());
        ListView list = m.findViewById(R.id.lv_relationList);
        screenshot(m, "org-identities");
        // The student has two identities, and the selector mark on data row 0 shows the current
        // one.
        assertEquals(2, data(list).getCount());
        assertEquals(View.VISIBLE, row(list, 0, R.id.iv_selector).getVisibility());
        // ListView position 3 counts header rows and selects the second identity. It is saved as
        // current, the main screen is started again and this screen finishes.
        list.performItemClick(null, 3, 0);
        assertEquals("o2", pref(m, "orgID"));
        assertEquals("1", pref(m, "orgType"));
        assertEquals("p3", pref(m, "profileID"));
        assertEquals(MainActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        assertTrue(m.isFinishing());
    }

    @Test
    public void swipeButtonsSetThePrimaryAndDeleteAnyButTheCurrentIdentity() throws Exception {
        login("student");
        RelationManageActivity m = start(RelationManageActivity.class, new Intent());
        ListView list = m.findViewById(R.id.lv_relationList);
        // The first swipe button on data row 1 makes that identity primary once confirmed. The
        // primary mark moves off row 0, and the server clears blnPrimary on relation 2.
        row(list, 1, R.id.item_right_txt1).performClick();
        confirm();
        waitFor(() -> row(list, 1, R.id.iv_primary).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row(list, 0, R.id.iv_primary).getVisibility());
        assertEquals("0", relationValue("2", "blnPrimary"));

        // Deleting row 0, the current identity, is refused with a toast. Deleting row 1 removes
        // relation 3 from the server and leaves one row, which is primary again, matching relation
        // 2 on the server.
        row(list, 0, R.id.item_right_txt2).performClick();
        confirm();
        assertEquals("不能删除当前登陆身份!", toast());
        row(list, 1, R.id.item_right_txt2).performClick();
        confirm();
        waitFor(() -> data(list).getCount() == 1);
        assertNull(relationValue("3", "OrgID"));
        assertEquals("1", relationValue("2", "blnPrimary"));
        assertEquals(View.VISIBLE, row(list, 0, R.id.iv_primary).getVisibility());
    }
}
