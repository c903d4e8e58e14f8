/*
 * Robolectric tests for the contact screens: the contacts tab, the organisation tree with its
 * breadcrumb bar, the contact card, group management and renaming, search with history, and the
 * multi-contact picker. Before each test, signIn resets the two static refresh counters and logs
 * in as the teacher. The tests then drive activities and check results in three places: on screen,
 * in the LitePal tables, and in the JSON tables of the base class's server object. Helpers unwrap
 * header-wrapped adapters, so counts and captions come from the data adapter. waitRows lets a test
 * wait until an asynchronous load has put the expected captions in place.
 */
package com.evsara.education.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsara.education.AppTestBase;
import com.evsara.education.MainActivity;
import com.evsara.education.R;
import com.evsara.education.contact.adapter.ContactListAdapter;
import com.evsara.education.db.model.CommonContact;
import com.evsara.education.db.model.SearchHis;
import com.evsara.education.message.MsgAddActivity;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.widget.FlowLayout;
import com.evsara.education.widget.StateTabHost;
import com.evsara.education.widget.swipexlistview.XListView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactTest extends AppTestBase {

    /**
     * Login intent from signIn, passed to MainActivity so that it opens signed in as the teacher.
     */
    private Intent home;

    @Before
    public void signIn() {
        // The counters are static, so without this reset they would carry over between tests;
        // several tests assert exact values of 0 or 1.
        ContactFragment.intRefresh = 0;
        ContactListActivity.intRefresh = 0;
        home = login("teacher");
    }

    /**
     * Returns the text of the latest toast, or an empty string when none has been shown, so
     * waitFor conditions can compare it without a null check. It expects the toast's view to be a
     * TextView.
     */
    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? "" : ((TextView) t.getView()).getText().toString();
    }

    /** True when the window shows a text view with the text (a snackbar's, for example). */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        // Depth-first walk of the view tree. A view that is not a ViewGroup never enters the loop,
        // so leaves end the recursion.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * A ListView wraps its adapter in HeaderViewListAdapter when it has headers or footers.
     * Unwrapping it makes getCount and getItem refer to data rows only, without the padding rows.
     */
    private static ListAdapter data(AdapterView<?> list) {
        ListAdapter a = (ListAdapter) list.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    @SuppressWarnings("unchecked")
    private static String caption(AdapterView<?> list, int i) {
        // Each row is a string map; a row without a Caption key yields null, which fails the
        // equals check in waitRows.
        return ((Map<String, String>) data(list).getItem(i)).get("Caption");
    }

    /** Waits until the list shows the captions given, in order. */
    private static void waitRows(AdapterView<?> list, String... captions) {
        waitFor(() -> {
            // The count is checked first, so caption(list, i) never reads past the data while a
            // load is still changing it.
            if (data(list).getCount() != captions.length) return false;
            for (int i = 0; i < captions.length; i++) if (!captions[i].equals(caption(list, i))) return false;
            return true;
        });
    }

    private static View row(AdapterView<?> list, int i, int id) {
        // Builds a fresh row for data position i with no convertView, so the view reflects the
        // adapter's current data. A click on a child reaches whatever listener the adapter set on
        // that new view.
        return data(list).getView(i, null, list).findViewById(id);
    }

    /**
     * Stores a recent contact for user u1 in org o1 straight into the local database. It has the
     * same Type and ProfileType that cardShowsTheProfileAndItsActions expects the card to write
     * after a call.
     */
    private static void addCommonContact(String pid, String caption) {
        CommonContact c = new CommonContact();
        c.setPID(pid);
        c.setUserID("u1");
        c.setOrgID("o1");
        c.setType("profile");
        c.setProfileType("2");
        c.setCaption(caption);
        c.save();
    }

    private boolean member(String gid, String pid) {
        // JsonArray.contains compares whole objects, so this matches only an entry with exactly
        // these two fields and values.
        return server.data.getAsJsonArray("contactGroupMembers").contains(new JsonParser()
                .parse("{\"ContactGroupID\":\"" + gid + "\",\"ProfileID\":\"" + pid + "\"}"));
    }

    private static Intent tree(String type, String id, String name) {
        // Intent for ContactListActivity naming the node to open: its path type (org or groupList
        // in these tests), its id, and the name shown for it.
        return new Intent().putExtra("pathType", type).putExtra("pathID", id).putExtra("pathName", name);
    }

    @Test
    public void contactsTabShowsEntriesBadgeAndCommonContacts() {
        // One unread message for u1 (ReadMark "0"), so the badge should read 1 once MainActivity
        // has stored the count.
        JsonObject unread = new JsonObject();
        unread.addProperty("ReceiverID", "u1");
        unread.addProperty("ReadMark", "0");
        server.data.getAsJsonArray("messages").add(unread);
        addCommonContact("p11", "张华");
        MainActivity main = start(MainActivity.class, home);
        // The count lands in the account-management prefs under urMessage; waiting for it keeps
        // the badge assertion from running before the fetch.
        waitFor(() -> "1".equals(main.getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "urMessage", "0")));
        ((StateTabHost) main.findViewById(R.id.tab_host)).setCurrentTab(1);
        waitFor(() -> main.findViewById(R.id.common_contact_lv) != null);
        assertEquals("实验中学", ((TextView) main.findViewById(R.id.tv_corp_name)).getText().toString());
        assertEquals("1", ((TextView) main.findViewById(R.id.urCount)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_contact_org_group).getVisibility());
        AdapterView<?> common = main.findViewById(R.id.common_contact_lv);
        waitRows(common, "张华");

        // The organisation entry opens the tree as a class list rooted at profile p1.
        main.findViewById(R.id.ll_contact_org_group).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals("classList", next.getStringExtra("pathType"));
        assertEquals("p1", next.getStringExtra("pathID"));
        // The common-contacts list has no header row, so position 0 is the stored contact p11.
        common.performItemClick(null, 0, 0);
        assertEquals("p11", shadowOf(main).getNextStartedActivity().getStringExtra("profileID"));
        shadowOf(main).clickMenuItem(R.id.action_search);
        assertEquals(ContactSearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void treeBrowsesDepartmentsWithBreadcrumbsAndOpensCards() {
        // School o1 opens with five top-level departments.
        ContactListActivity list = start(ContactListActivity.class, tree("org", "o1", "实验中学"));
        AdapterView<?> rows = list.findViewById(R.id.contact_listV), nav = list.findViewById(R.id.nav_listHV);
        waitRows(rows, "校长室", "教务处", "初一(1)班", "初二(3)班", "门卫室");
        // This list has one header row, so item positions are one ahead of data rows. Position 2
        // is the second department, and the sub-level's position 1 is its first row.
        rows.performItemClick(null, 2, 0);
        waitRows(rows, "语文教研组");
        rows.performItemClick(null, 1, 0);
        waitRows(rows, "王老师", "张华");
        // Two descents from the root leave four breadcrumb entries.
        assertEquals(4, nav.getAdapter().getCount());
        // Position 2 is data row 1, the member p11, which opens that contact's card.
        rows.performItemClick(null, 2, 0);
        assertEquals("p11", shadowOf(list).getNextStartedActivity().getStringExtra("profileID"));
        // Breadcrumb 1 jumps back to the school and trims the bar to two entries; breadcrumb 0
        // finishes the activity.
        nav.performItemClick(null, 1, 0);
        waitRows(rows, "校长室", "教务处", "初一(1)班", "初二(3)班", "门卫室");
        assertEquals(2, nav.getAdapter().getCount());
        nav.performItemClick(null, 0, 0);
        assertTrue(list.isFinishing());
    }

    /** Ten more departments: the school's tree then has 15 rows, 12 on its first page. */
    private void addDepts() {
        for (int i = 0; i < 10; i++) {
            // An empty ParentID puts each new department at the top level of o1, beside the five
            // existing ones.
            server.table("depts").add(new JsonParser().parse("{\"DeptID\":\"x" + i + "\",\"OrgID\":\"o1\",\"ParentID\":\"\",\"DeptName\":\"科室" + i + "\"}"));
        }
    }

    /** Slides the panel to the state, running its animation. */
    private static void slide(SlidingUpPanelLayout panel, SlidingUpPanelLayout.PanelState state) {
        panel.setPanelState(state);
        waitFor(() -> {
            // Advances the main looper in 50 ms steps and calls computeScroll directly. A sliding
            // panel moves its settle animation forward in computeScroll, and no drawing pass calls
            // it here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            panel.computeScroll();
            return panel.getPanelState() == state;
        });
    }

    @Test
    public void aFailedLoadMoreStopsAndTheNextOneAsksForTheSamePage() {
        // With 15 rows and a first page of 12, the load-more at the last list position fails once.
        // The retry must request the same page, so the list ends at exactly 15 rows, not 12 or
        // more than 15.
        addDepts();
        XListView rows = start(ContactListActivity.class, tree("org", "o1", "实验中学")).findViewById(R.id.contact_listV);
        waitFor(() -> data(rows).getCount() == 12);
        failOnceThenLoadMore(rows, rows.getCount() - 1);
        waitFor(() -> data(rows).getCount() == 15);

        // In selectMode 2 the picker embeds the same tree, so the same failure and retry is
        // checked there too.
        CtsSelectActivity picker = start(CtsSelectActivity.class, new Intent().putExtra("selectMode", 2));
        picker.findViewById(R.id.ll_contact_org).performClick();
        XListView nav = picker.findViewById(R.id.contact_listV);
        waitFor(() -> data(nav).getCount() == 12);
        failOnceThenLoadMore(nav, nav.getCount() - 1);
        waitFor(() -> data(nav).getCount() == 15);
        // closing the chooser panel reloads the first page
        SlidingUpPanelLayout panel = picker.findViewById(R.id.sliding_layout);
        slide(panel, SlidingUpPanelLayout.PanelState.EXPANDED);
        slide(panel, SlidingUpPanelLayout.PanelState.COLLAPSED);
        waitFor(() -> data(nav).getCount() == 12);
    }

    @Test
    public void aRowReusedForADepartmentKeepsItsIconWhenTheAvatarArrives() {
        // Row 0 is a profile whose avatar must be fetched. Building that row and then reusing its
        // view for the department row leaves an avatar load running against a view that now shows
        // a department icon.
        ContactSearchActivity screen = start(ContactSearchActivity.class, new Intent());
        Map<String, String> profile = new HashMap<>(), dept = new HashMap<>();
        profile.put("Type", "profile");
        profile.put("UserID", "u1");
        profile.put("AvatarTS", "reused");
        dept.put("Type", "dept");
        ContactListAdapter adapter = new ContactListAdapter(screen, Arrays.asList(profile, dept));
        ListView parent = new ListView(screen);
        View row = adapter.getView(0, null, parent);
        adapter.getView(1, row, parent);
        ImageView icon = row.findViewById(R.id.iv_avatar);
        Drawable deptIcon = icon.getDrawable();
        // the same avatar in a new row: once it shows, the reused row's load would have ended too
        ImageView avatar = adapter.getView(0, null, parent).findViewById(R.id.iv_avatar);
        // The placeholder is captured first, so the wait ends only when a loaded image replaces
        // it.
        Drawable placeholder = avatar.getDrawable();
        waitFor(() -> avatar.getDrawable() != placeholder);
        // assertSame: the reused row must still hold the exact drawable the adapter set for the
        // department.
        assertSame(deptIcon, icon.getDrawable());
    }

    @Test
    public void inAGroupTheEditModeRemovesAMember() {
        // Group list of user u1. At this level, menu item 1 is visible and opens group management.
        ContactListActivity list = start(ContactListActivity.class, tree("groupList", "u1", "用户组"));
        AdapterView<?> rows = list.findViewById(R.id.contact_listV);
        waitRows(rows, "班主任群", "家委会");
        assertTrue(shadowOf(list).getOptionsMenu().findItem(1).isVisible());
        shadowOf(list).clickMenuItem(1);
        assertEquals(GroupManageActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // Position 1 is data row 0, group g1; inside a group, menu item 2 turns on edit mode and
        // shows delete buttons on rows.
        rows.performItemClick(null, 1, 0);
        waitRows(rows, "张华", "刘校长");
        assertTrue(shadowOf(list).getOptionsMenu().findItem(2).isVisible());
        shadowOf(list).clickMenuItem(2);
        // Data row 1 is p13. Deleting it must update both the list and the server's
        // contactGroupMembers table.
        assertEquals(View.VISIBLE, row(rows, 1, R.id.btn_delete).getVisibility());
        row(rows, 1, R.id.btn_delete).performClick();
        waitRows(rows, "张华");
        assertFalse(member("g1", "p13"));
    }

    @Test
    public void cardShowsTheProfileAndItsActions() {
        // One topic with one attachment for u1, so the card's topic strip should hold one child.
        server.data.getAsJsonArray("topics").add(new JsonParser().parse(
                "{\"TopicID\":\"t1\",\"UserID\":\"u1\",\"AttachList\":[{\"AttachID\":\"a1\",\"AttachURL\":\"topic/t1/s/a.jpg\"}]}"));
        ContactDetailActivity card = start(ContactDetailActivity.class, new Intent().putExtra("profileID", "p1"));
        TextView caption = card.findViewById(R.id.tv_caption);
        waitFor(() -> "王老师".equals(caption.getText().toString()));
        assertEquals("语文教研组", ((TextView) card.findViewById(R.id.tv_profileInfo)).getText().toString());
        FlowLayout labels = card.findViewById(R.id.fl_label);
        assertEquals("班主任", ((TextView) labels.getChildAt(0).findViewById(R.id.tv_caption)).getText().toString());
        assertEquals(1, ((FlowLayout) card.findViewById(R.id.fl_topic)).getChildCount());

        // Dialing opens the dialer with the profile's number. It also saves p1 as a common contact
        // for u1 in o1 and moves ContactFragment.intRefresh from 0 to 1.
        card.findViewById(R.id.btn_phone).performClick();
        Intent dial = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000001", dial.getDataString());
        CommonContact saved = DataSupport.where("PID = ? and UserID = ? and OrgID = ?", "p1", "u1", "o1").findFirst(CommonContact.class);
        assertEquals("profile", saved.getType());
        assertEquals("2", saved.getProfileType());
        assertEquals(1, ContactFragment.intRefresh);

        // The message screen receives the profile as mUserList, carrying the phone number in
        // Info1.
        card.findViewById(R.id.btn_message).performClick();
        Intent msg = shadowOf(card).getNextStartedActivity();
        assertEquals(MsgAddActivity.class.getName(), msg.getComponent().getClassName());
        assertEquals("13800000001", ((Map<?, ?>) msg.getSerializableExtra("mUserList")).get("Info1"));
        // The more button opens a dialog; its op_start entry starts GroupSelectActivity for p1.
        card.findViewById(R.id.iv_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.op_start).performClick();
        Intent select = shadowOf(card).getNextStartedActivity();
        assertEquals(GroupSelectActivity.class.getName(), select.getComponent().getClassName());
        assertEquals("p1", select.getStringExtra("profileID"));
        // Tapping the first label opens the tree at label l1.
        labels.getChildAt(0).findViewById(R.id.root_view).performClick();
        assertEquals("l1", shadowOf(card).getNextStartedActivity().getStringExtra("pathID"));
    }

    @Test
    public void aGroupDeletedInEditModeLeavesTheTreeOnReturn() {
        // Built with a controller, so the list can be paused, stopped and later restarted around
        // the visit to GroupManageActivity.
        ActivityController<ContactListActivity> c = Robolectric.buildActivity(ContactListActivity.class,
                tree("groupList", "u1", "用户组")).setup();
        AdapterView<?> rows = c.get().findViewById(R.id.contact_listV);
        waitRows(rows, "班主任群", "家委会");
        shadowOf(c.get()).clickMenuItem(1);
        // The intent started by menu item 1 is replayed into a real GroupManageActivity while the
        // list sits stopped.
        GroupManageActivity manage = start(GroupManageActivity.class, shadowOf(c.get()).getNextStartedActivity());
        c.pause().stop();
        AdapterView<?> groups = manage.findViewById(R.id.groupList_lv);
        waitRows(groups, "班主任群", "家委会");
        // Delete buttons stay hidden until menu item 2 turns on edit mode.
        assertEquals(View.GONE, row(groups, 0, R.id.btn_delete).getVisibility());
        shadowOf(manage).clickMenuItem(2);
        row(groups, 0, R.id.btn_delete).performClick();
        // Confirming deletes g1, and its membership rows go with it, as member() shows.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_ok).performClick();
        waitRows(groups, "家委会");
        assertFalse(member("g1", "p13"));
        // When restarted, the list must drop g1 without a change to the static counter, which
        // stays at 0.
        c.restart().start().resume();
        waitRows(rows, "家委会");
        assertEquals(0, ContactListActivity.intRefresh);
    }

    @Test
    public void cardActionsBeforeTheDetailHasLoadedRecordNothing() {
        // p99 has no detail to show, so an SMS tap before loading must not write a common contact.
        ContactDetailActivity card = start(ContactDetailActivity.class, new Intent().putExtra("profileID", "p99"));
        card.findViewById(R.id.btn_sms).performClick();
        assertEquals(0, DataSupport.findAll(CommonContact.class).size());
    }

    @Test
    public void addingToAGroupRefusesAMemberAndAddsANewOne() {
        GroupSelectActivity select = start(GroupSelectActivity.class, new Intent().putExtra("profileID", "p11"));
        AdapterView<?> groups = select.findViewById(R.id.groupList_lv);
        waitRows(groups, "班主任群", "家委会");
        // Position 1 is g1, which already holds p11. The refusal toast shows and the screen stays
        // open.
        groups.performItemClick(null, 1, 0);
        waitFor(() -> "该联系人已在此分组中".equals(toast()));
        assertFalse(select.isFinishing());
        // Position 2 is g2. Adding p11 there succeeds and the screen finishes.
        groups.performItemClick(null, 2, 0);
        waitFor(select::isFinishing);
        assertTrue(member("g2", "p11"));
    }

    @Test
    public void myGroupsAddsAGroupAndShowsARename() {
        GroupManageActivity manage = start(GroupManageActivity.class, new Intent());
        AdapterView<?> groups = manage.findViewById(R.id.groupList_lv);
        waitRows(groups, "班主任群", "家委会");
        // tv_add opens an alert whose custom view is the EditText for the new group's name.
        manage.findViewById(R.id.tv_add).performClick();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(add).getView()).setText("教研组长");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitRows(groups, "班主任群", "家委会", "教研组长");
        // Adding a group sets ContactListActivity.intRefresh to 1.
        assertEquals(1, ContactListActivity.intRefresh);

        // Position 1 is g1. Its rename screen is started for a result and driven by hand, and
        // receiveResult hands that result back to refresh the list.
        groups.performItemClick(null, 1, 0);
        Intent modify = shadowOf(manage).getNextStartedActivityForResult().intent;
        assertEquals("g1", modify.getStringExtra("contactGroupID"));
        GroupModifyActivity rename = start(GroupModifyActivity.class, modify);
        ((EditText) rename.findViewById(R.id.ev_content)).setText("班主任");
        rename.findViewById(R.id.tv_submit).performClick();
        waitFor(rename::isFinishing);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(rename).getResultCode());
        shadowOf(manage).receiveResult(modify, shadowOf(rename).getResultCode(), shadowOf(rename).getResultIntent());
        waitRows(groups, "班主任", "家委会", "教研组长");
    }

    @Test
    public void renameRefusesEmptyAndUnchangedNames() {
        GroupModifyActivity rename = start(GroupModifyActivity.class,
                new Intent().putExtra("contactGroupID", "g1").putExtra("groupName", "班主任群"));
        EditText name = rename.findViewById(R.id.ev_content);
        // Each case pairs input with its expected message. The second case shows that surrounding
        // spaces are trimmed before the name is compared with the current one.
        String[][] cases = {{" ", "组名称不能为空！"}, {" 班主任群 ", "组名称未修改！"}};
        for (String[] c : cases) {
            name.setText(c[0]);
            rename.findViewById(R.id.tv_submit).performClick();
            // The messages are not toasts, so they are searched for in the whole decor view.
            waitFor(() -> shows(rename.getWindow().getDecorView(), c[1]));
            assertFalse(rename.isFinishing());
        }
        // The server's first group must keep its original name after both refusals.
        assertEquals("班主任群", server.data.getAsJsonArray("contactGroups").get(0).getAsJsonObject().get("GroupName").getAsString());
    }

    @Test
    public void searchFindsContactsAndKeepsTheHistory() {
        ContactSearchActivity search = start(ContactSearchActivity.class, new Intent());
        EditText box = search.findViewById(R.id.search_view);
        ListView results = search.findViewById(R.id.search_result_lv), his = search.findViewById(R.id.his_lv);
        // The search IME action runs the query and records the key in history.
        box.setText("张");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitRows(results, "张华");
        assertEquals(View.VISIBLE, results.getVisibility());
        results.performItemClick(null, 0, 0);
        assertEquals("p11", shadowOf(search).getNextStartedActivity().getStringExtra("profileID"));

        // Clearing the box shows the history list, newest key first.
        box.setText("");
        assertEquals(View.VISIBLE, search.findViewById(R.id.ll_his).getVisibility());
        assertEquals("张", ((Map<?, ?>) data(his).getItem(0)).get("SearchKey"));
        his.performItemClick(null, 0, 0);
        waitFor(() -> results.getVisibility() == View.VISIBLE);
        // Searching again from history does not add a second row for the same key.
        assertEquals(1, DataSupport.findAll(SearchHis.class).size());
        // The remove button clears the row from both the list and the SearchHis table.
        row(his, 0, R.id.iv_remove).performClick();
        assertEquals(0, data(his).getCount());
        assertEquals(0, DataSupport.findAll(SearchHis.class).size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pickerGathersRecentBrowsedAndFoundContacts() {
        // The picker starts with an empty choice list. One contact is ticked from each source:
        // recent (p11), the tree's first department (d1) and a search hit (p12).
        addCommonContact("p11", "张华");
        CtsSelectActivity picker = start(CtsSelectActivity.class, new Intent()
                .putExtra("mChooseList", (Serializable) new ArrayList<Map<String, String>>()).putExtra("selectMode", 2));
        ListView recent = picker.findViewById(R.id.common_contact_lv);
        waitRows(recent, "张华");
        row(recent, 0, R.id.cb_select).performClick();
        picker.findViewById(R.id.ll_contact_org).performClick();
        AdapterView<?> rows = picker.findViewById(R.id.contact_listV);
        waitRows(rows, "校长室", "教务处", "初一(1)班", "初二(3)班", "门卫室");
        row(rows, 0, R.id.cb_select).performClick();
        ((AdapterView<?>) picker.findViewById(R.id.nav_listHV)).performItemClick(null, 0, 0);
        picker.findViewById(R.id.ll_search).performClick();
        EditText box = picker.findViewById(R.id.search_view);
        box.setText("陈");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView found = picker.findViewById(R.id.search_result_lv);
        waitRows(found, "陈静");
        row(found, 0, R.id.cb_select).performClick();
        // The counter covers the choices from all three sources.
        assertEquals("已选择 3 人", ((TextView) picker.findViewById(R.id.tv_userList)).getText().toString());

        picker.findViewById(R.id.ll_ok).performClick();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(picker).getResultCode());
        List<String> ids = new ArrayList<>();
        for (Map<String, String> m : (List<Map<String, String>>) shadowOf(picker).getResultIntent().getSerializableExtra("mChooseList")) {
            ids.add(m.get("ID"));
        }
        // The result lists choices in the order they were ticked.
        assertEquals(Arrays.asList("p11", "d1", "p12"), ids);
    }
}
