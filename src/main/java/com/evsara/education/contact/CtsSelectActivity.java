/*
 * Lets the user pick contacts, departments, classes, labels and user groups, then returns the
 * picked set to the caller. The caller's picks arrive as mChooseList, and each row map shown in
 * any list carries an isSelect flag ("1" or "0") worked out by matching its ID against that list.
 * Three panels share the screen: recent contacts read from the local LitePal table, a paged browse
 * view fetched from profile/GetProfileList for the node held in navNode with a breadcrumb trail in
 * mListNav, and a search view fed by profile/SearchProfiles. A sliding panel lists the picks as
 * chips that can be removed, and the OK button sends mChooseList back with RESULT_OK.
 */
package com.evsara.education.contact;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.R;
import com.evsara.education.contact.adapter.ContactListAdapter;
import com.evsara.education.contact.adapter.NavListAdapter;
import com.evsara.education.db.model.CommonContact;
import com.evsara.education.db.model.SearchHis;
import com.evsara.education.utility.DateUtils;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.StringUtils;
import com.evsara.education.widget.FlowLayout;
import com.evsara.education.widget.HorizontalListView;
import com.evsara.education.widget.MySearchView;
import com.evsara.education.widget.RoundImageView;
import com.evsara.education.widget.slidinguppanel.SlidingUpPanelLayout;
import com.evsara.education.widget.swipexlistview.XListView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Listens to its own widgets: clicks, row taps, row checkboxes, the search key and the
 * pull-to-refresh and load-more gestures all come back to this activity.
 */
public class CtsSelectActivity extends BaseActivity implements View.OnClickListener,
        ListView.OnItemClickListener,
        ContactListAdapter.onCBClickListener,
        MySearchView.OnSearchClickListener,
        XListView.IXListViewListener {
    /**
     * Sliding panel; expanding it rebuilds the chips of the picked set, and collapsing it reloads
     * the lists under it so their checkboxes match any removals.
     */
    private SlidingUpPanelLayout mLayout;
    MySearchView searchView;
    private ListView common_contact_lv, search_result_lv;
    private XListView contact_listV;//分组返回列表
    private String profileID;
    private String uid, orgID, orgName;
    private String searchText = "";
    private HorizontalListView nav_listHV;
    private NavListAdapter navAdapter;
    private ContactListAdapter adapter, adapterContact, adapterResult;
    /**
     * mListAll backs the browse list, mListNav the breadcrumb trail, mListContact the recent list
     * and mListResult the search results; each is created once in initView and is only cleared and
     * refilled after that, so the adapters keep the same list objects.
     */
    private List<Map<String, String>> mListAll, mListNav, mListContact, mListResult;
    private LinearLayout ll_contact_main, ll_contact_nav, ll_contact_org, ll_contact_search,
            ll_contact_label, ll_contact_org_group, ll_contact_user_group, ll_search,
            ll_ok, ll_choose;
    private FlowLayout fl_chooser;
    TextView tv_userList, tv_cancel;

    /**
     * Node being browsed, as pathType, pathID and pathName; it is sent with every browse request
     * and compared by content against trail entries and against pending replies.
     */
    private Map<String, String> navNode = new HashMap<String, String>();

    /**
     * Read from the caller's intent and passed only to the browse list's adapter; the recent and
     * search adapters get a fixed 1.
     */
    private int selectMode = 0;//选择模式
    //XList
    private int pageSize = 12;
    /**
     * Zero-based page of the browse list; onRefresh and onItemClick reset it to 0, onLoadMore
     * raises it, and a failed load lowers it again when it is above 0.
     */
    private int pageIndex = 0;
    /**
     * totalPage from the latest browse reply, used to decide whether load-more stays enabled.
     */
    private int pageTotal = 0;

    /**
     * The picked set. It holds the very row maps that were ticked, so a later isSelect change on
     * such a row is seen in the picked entry as well.
     */
    private List<Map<String, String>> mChooseList = new ArrayList<>();

    /**
     * 该活动需传递数据和返回数据：当前已选中值及选择模式
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_select_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_bar_contact_select);
        setSupportActionBar(toolbar);
        // Account values come from private preferences; profileID falls back to "0" and the others
        // to an empty string, and all of them go into queries and root browse nodes.
        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
        profileID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "profileID", "0");
        orgID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgID", "");
        orgName = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgName", "");
        // When the caller passes no list, the empty list from the field initializer stays in use.
        if (getIntent().getSerializableExtra("mChooseList") != null) {//当前已选中值
            mChooseList = (List<Map<String, String>>) getIntent().getSerializableExtra("mChooseList");
        }
        selectMode = getIntent().getIntExtra("selectMode", 0);
        // initView must run before loadCommonContact, because that method fills mListContact and
        // notifies adapterContact, both created in initView; mChooseList must already be read too,
        // since initView shows its size.
        initView();
        loadCommonContact();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows the close icon in place of the up arrow; choosing it finishes with no result set,
        // so the caller gets no picks back.
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.actbar_close);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void initView() {
        mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        mLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelExpanded(View panel) {
                // Chips are rebuilt only when the panel opens, so they show mChooseList as it is
                // at that moment.
                initChooserView();
            }

            @Override
            public void onPanelCollapsed(View panel) {
                loadCommonContact();//收起后直接刷新最近联系
                // Browse results are fetched again from page 0 so rows removed through the chips
                // show up unticked; the search list is not reloaded here.
                if (ll_contact_nav.getVisibility() == View.VISIBLE) {
                    pageIndex = 0;
                    getNavContactList();//收起后直接刷新导航
                }
            }

            @Override
            public void onPanelAnchored(View panel) {

            }

            @Override
            public void onPanelHidden(View panel) {

            }
        });
        //主页面模块
        ll_contact_main = (LinearLayout) findViewById(R.id.ll_contact_main);
        //子页面及导航模块
        ll_contact_nav = (LinearLayout) findViewById(R.id.ll_contact_nav);
        //搜索模块
        ll_contact_search = (LinearLayout) findViewById(R.id.ll_contact_search);
        ll_search = (LinearLayout) findViewById(R.id.ll_search);
        ll_search.setOnClickListener(this);
        searchView = (MySearchView) findViewById(R.id.search_view);
        searchView.setOnSearchClickListener(this);
        //已选中操作栏
        tv_userList = (TextView) findViewById(R.id.tv_userList);
        // Needs tv_userList, which is found on the line above.
        initChooseInfo();
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(this);
        search_result_lv = (ListView) findViewById(R.id.search_result_lv);
        search_result_lv.setOnItemClickListener(this);
        mListResult = new ArrayList<Map<String, String>>();
        // Recent and search rows report checkbox taps to onCheckBoxClick; that method tells them
        // apart only by which panel is visible.
        adapterResult = new ContactListAdapter(this, mListResult, 1);
        adapterResult.setOnCheckBoxClickListener(this);
        search_result_lv.setAdapter(adapterResult);
        //菜单操作按钮
        ll_contact_org = (LinearLayout) findViewById(R.id.ll_contact_org);
        ll_contact_org.setOnClickListener(this);
        ll_contact_org_group = (LinearLayout) findViewById(R.id.ll_contact_org_group);
        ll_contact_org_group.setOnClickListener(this);
        ll_contact_label = (LinearLayout) findViewById(R.id.ll_contact_label);
        ll_contact_label.setOnClickListener(this);
        ll_contact_user_group = (LinearLayout) findViewById(R.id.ll_contact_user_group);
        ll_contact_user_group.setOnClickListener(this);
        //初始化最近联系显示
        common_contact_lv = (ListView) findViewById(R.id.common_contact_lv);
        common_contact_lv.setOnItemClickListener(this);
        mListContact = new ArrayList<Map<String, String>>();
        adapterContact = new ContactListAdapter(this, mListContact, 1);
        adapterContact.setOnCheckBoxClickListener(this);
        common_contact_lv.setAdapter(adapterContact);
        //分组返回列表
        contact_listV = (XListView) findViewById(R.id.contact_listV);
        contact_listV.setOnItemClickListener(this);
        contact_listV.setXListViewListener(this);
        // Pull-to-refresh is on from the start; load-more stays off until a reply shows further
        // pages.
        contact_listV.setPullRefreshEnable(true);
        contact_listV.setPullLoadEnable(false);
        mListAll = new ArrayList<Map<String, String>>();
        adapter = new ContactListAdapter(this, mListAll, selectMode);
        adapter.setOnCheckBoxClickListener(this);
        contact_listV.setAdapter(adapter);
        //最顶部导航栏
        mListNav = new ArrayList<Map<String, String>>();
        nav_listHV = (HorizontalListView) findViewById(R.id.nav_listHV);
        nav_listHV.setOnItemClickListener(this);
        navAdapter = new NavListAdapter(this, mListNav);
        nav_listHV.setAdapter(navAdapter);

        ll_ok = (LinearLayout) findViewById(R.id.ll_ok);
        ll_ok.setOnClickListener(this);
        ll_choose = (LinearLayout) findViewById(R.id.ll_choose);//选择提醒
        fl_chooser = (FlowLayout) findViewById(R.id.fl_chooser);
    }

    private void initChooseInfo() {
        // Shows the count of picks through the chooser_set format string; every add or remove
        // calls this again.
        tv_userList.setText(getString(R.string.chooser_set, mChooseList.size()));
    }

    /*
         * 初始化选择人员列表
         */
    public void initChooserView() {
        // Chips are dropped and inflated again from mChooseList, so repeated calls never stack
        // duplicates.
        fl_chooser.removeAllViews();
        LayoutInflater mInflater = LayoutInflater.from(this);
        FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(getResources().getDimensionPixelSize(R.dimen.label_padding_h), getResources().getDimensionPixelSize(R.dimen.label_padding_v),
                getResources().getDimensionPixelSize(R.dimen.label_padding_h), getResources().getDimensionPixelSize(R.dimen.label_padding_v));
        // Tapping a chip opens a confirm dialog for that pick; confirming removes it and calls
        // this method again.
        for (final Map<String, String> data : mChooseList) {//初始化当前已选人员
            final View cts = mInflater.inflate(R.layout.contact_item_mini, null);
            LinearLayout rootView = (LinearLayout) cts.findViewById(R.id.root_view);
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogCtsDeleteClick(data);
                }
            });

            TextView tv_caption = (TextView) cts.findViewById(R.id.tv_caption);
            tv_caption.setText(data.get("Caption"));
            RoundImageView iv_avatar = (RoundImageView) cts.findViewById(R.id.iv_avatar);
            // The avatar is picked from Type; any other Type keeps whatever image the inflated
            // layout sets.
            if ("dept".equals(data.get("Type"))) {
                iv_avatar.setImageResource(R.mipmap.icon_org_contact);
            } else if ("class".equals(data.get("Type"))) {
                iv_avatar.setImageResource(R.mipmap.icon_org_group_contact);
            } else if ("group".equals(data.get("Type"))) {
                iv_avatar.setImageResource(R.mipmap.icon_user_group_contact);
            } else if ("label".equals(data.get("Type"))) {
                iv_avatar.setImageResource(R.mipmap.icon_label_contact);
            } else if ("profile".equals(data.get("Type"))) {
                if (data.get("UserID") == null) {
                    iv_avatar.setImageResource(R.mipmap.cts_user_none);
                } else {
                    // AvatarTS is added as the query string, so the URL, and Glide's cache key,
                    // changes whenever that value changes; the placeholder shows until the image
                    // loads.
                    Glide.with(this).load(ParameterUtil.resourceDownloadUrl + data.get("UserID") + "/avatar/header.jpg?" + data.get("AvatarTS")).placeholder(R.mipmap.cts_user_d_avatar).into(iv_avatar);
                }
            }

            fl_chooser.addView(cts, params);
        }
    }

    /**
     * 弹出窗移除联系人对话框
     */
    private void dialogCtsDeleteClick(final Map<String, String> mMap) {
        // A new dialog is built for each chip tap and is shown before its buttons are looked up in
        // its window.
        final Dialog dialog = new Dialog(this, R.style.dialog_translucent);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = 0.92f;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(params);
        View more_pop_menu = LayoutInflater.from(this).inflate(R.layout.dialog_alert_delete, null);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(more_pop_menu);
        params.height = LayoutParams.WRAP_CONTENT;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        params.width = dm.widthPixels - 30;
        dialog.show();
        TextView delete_ok = (TextView) window.findViewById(R.id.delete_ok);
        delete_ok.setOnClickListener(new View.OnClickListener() {// Delete
            @Override
            public void onClick(View view) {
                dialog.cancel();
                // Removal matches on ID, then the chips are rebuilt; the lists underneath are
                // refreshed when the panel collapses.
                mChooserRemove(mMap);
                initChooserView();
            }
        });
        TextView delete_cancel = (TextView) window.findViewById(R.id.delete_cancel);
        delete_cancel.setOnClickListener(new View.OnClickListener() {// Cancel
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        TextView delete_tv = (TextView) window.findViewById(R.id.delete_tv);
        delete_tv.setText(getString(R.string.delete_confirm_tips));//删除前询问提示
    }

    /*
    从常用contact中找到数据并加载列表
     */
    private void loadCommonContact() {
        // Cleared first, so each call replaces the recent list instead of adding to it.
        mListContact.clear();
        // LitePal query for the current user and organisation, at most 8 rows; with no order
        // clause, the database decides which 8 come back.
        List<CommonContact> commonContactList = DataSupport.where("UserID = ? and OrgID=?", uid, orgID)
                .limit(8).find(CommonContact.class);
        for (CommonContact contact : commonContactList) {
            Map<String, String> map = new HashMap<String, String>();
            // Keys match those of server rows (ID, Type, UserID, Caption, AvatarTS and so on), so
            // chips, the adapter and the picked set handle both sources alike.
            map.put("ID", contact.getPID());
            map.put("ProfileType", contact.getProfileType());
            map.put("Type", contact.getType());
            map.put("UserID", contact.getPUserID());
            map.put("Caption", contact.getCaption());
            map.put("AvatarTS", contact.getAvatarTS());
            map.put("Info1", contact.getInfo1());
            map.put("Info2", contact.getInfo2());
            if (mChooserContain(contact.getPID())) {
                map.put("isSelect", "1");
            } else {
                map.put("isSelect", "0");
            }
            mListContact.add(map);
        }
        adapterContact.notifyDataSetChanged();
    }

    /*
    判断已选列表中是否包含当前选中值
     */
    private boolean mChooserContain(String ctsID) {
        // Linear scan by ID. Every picked map must hold an ID, since get("ID").equals would throw
        // on null; for example, picks with IDs 5 and 9 give true for "9" and false for "7".
        boolean r = false;
        for (Map<String, String> map : mChooseList) {
            if (map.get("ID").equals(ctsID)) {
                r = true;
                break;
            }
        }
        return r;
    }

    /*
    从已选列表中移除指定联系人
     */
    private void mChooserRemove(Map<String, String> map) {
        // Removes the first pick whose ID matches, so the stored map goes even if it is a
        // different object from the row passed in.
        for (Map<String, String> data : mChooseList) {
            if (data.get("ID").equals(map.get("ID"))) {
                mChooseList.remove(data);
                // Leaving the loop right after remove keeps the for-each from stepping on in a
                // list it has just changed, which would throw ConcurrentModificationException.
                break;
            }
        }
        initChooseInfo();
    }

    /*
   加入已选列表中
    */
    private void mChooserAdd(Map<String, String> map) {
        // contains compares whole maps, so this check only matches an entry equal in every key and
        // value, isSelect included.
        if (!mChooseList.contains(map)) {
            mChooseList.add(map);
        }
        initChooseInfo();
    }

    /**
     * 多选框点击
     */
    @Override
    public void onCheckBoxClick(View v, int position) {
        // The panel that is visible decides the source list, tested in the order main, browse,
        // search; position indexes that list directly, with no shift as in onItemClick.
        if (ll_contact_main.getVisibility() == View.VISIBLE) {
            Map<String, String> mMap = mListContact.get(position);
            // The flag is flipped on the row map before it is added or removed; every loader sets
            // isSelect, so get never returns null here.
            if (mMap.get("isSelect").equals("1")) {
                mMap.put("isSelect", "0");
                mChooserRemove(mMap);
            } else {
                mMap.put("isSelect", "1");
                mChooserAdd(mMap);
            }
            adapterContact.notifyDataSetChanged();
        } else if (ll_contact_nav.getVisibility() == View.VISIBLE) {
            Map<String, String> mMap = mListAll.get(position);
            if (mMap.get("isSelect").equals("1")) {
                mMap.put("isSelect", "0");
                mChooserRemove(mMap);
            } else {
                mMap.put("isSelect", "1");
                mChooserAdd(mMap);
            }
            adapter.notifyDataSetChanged();
        } else if (ll_contact_search.getVisibility() == View.VISIBLE) {
            Map<String, String> mMap = mListResult.get(position);
            if (mMap.get("isSelect").equals("1")) {
                mMap.put("isSelect", "0");
                mChooserRemove(mMap);
            } else {
                mMap.put("isSelect", "1");
                mChooserAdd(mMap);
            }
            adapterResult.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Exact class match: taps on the recent and search lists, which are plain ListViews, match
        // neither branch and do nothing, so those rows are picked only through their checkboxes.
        if (parent.getClass() == XListView.class) {//导航列表中浏览
            // Browse rows come in shifted by one against mListAll, so position 1 reads mListAll
            // index 0.
            Map<String, String> mMap = mListAll.get(position - 1);
            // Only container types are opened, as a new node from page 0; the trail gains the node
            // only after its reply arrives.
            if ("dept".equals(mMap.get("Type")) || "class".equals(mMap.get("Type")) || "label".equals(mMap.get("Type")) || "group".equals(mMap.get("Type"))) {
                navNode = new HashMap<String, String>();
                navNode.put("pathType", mMap.get("Type"));
                navNode.put("pathID", mMap.get("ID"));
                navNode.put("pathName", mMap.get("Caption"));
                pageIndex = 0;
                getNavContactList();
            } else if ("profile".equals(mMap.get("Type"))) {
                //直接点击用户头像
            }
        } else if (parent.getClass() == HorizontalListView.class) {//上方导航
            Map<String, String> mMapNav = mListNav.get(position);
            // The home crumb sends the user back to the recent list. Any other crumb is copied
            // into a new navNode, so the trail entry itself is never changed.
            if (mMapNav.get("pathType").equals("home")) {
                ll_contact_main.setVisibility(View.VISIBLE);
                ll_contact_nav.setVisibility(View.GONE);
                loadCommonContact();
            } else {
                // A fresh map, not a change to the old one, keeps the maps already in mListNav as
                // they were; a pending reply compares against a snapshot, so it sees the change
                // either way.
                navNode = new HashMap<String, String>();
                navNode.put("pathType", mMapNav.get("pathType"));
                navNode.put("pathID", mMapNav.get("pathID"));
                navNode.put("pathName", mMapNav.get("pathName"));
                pageIndex = 0;
                getNavContactList();
            }
        }
    }

    /**
     * 当点击软键盘中搜索
     */
    @Override
    public void onSearchClick(View view, String searchText) {
        // Empty input is ignored. Otherwise the search runs first and the history row is written
        // while the request is still in flight.
        if (!TextUtils.isEmpty(searchText)) {
            this.searchText = searchText;
            doSearch();
            // The lookup filters on SearchKey alone, so any stored row with that key, whatever its
            // UserID or Module, stops a new one being saved.
            List<SearchHis> rs = DataSupport.where("SearchKey = ?", searchText).find(SearchHis.class);
            if (rs.size() == 0) {//避免重复记录历史
                SearchHis searchHis = new SearchHis();
                searchHis.setUserID(uid);
                searchHis.setModule("contact");
                searchHis.setSearchKey(searchText);
                searchHis.setAddTime(DateUtils.formatDateTimeSs(new Date()));
                searchHis.save();
            }
        }
    }

    /**
     * 获取搜索结果
     */
    public void doSearch() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("orgID", orgID);
        params.put("profileType", getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "profileType", "0"));
        params.put("queryKey", searchText);
        client.post(ParameterUtil.webServiceUrl + "profile/SearchProfiles", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                // The dialog field is not declared in this class; it is dismissed here whenever it
                // is set.
                if (dialog != null) dialog.dismiss();
                // Bodies of ten characters or fewer are skipped, so the previous results stay on
                // screen.
                if (response.length() > 10) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        List<Map<String, String>> mList = StringUtils.jsonStrToListMap(jo.getString("list"));
                        // Each result row gets isSelect from the picked set before it is shown, so
                        // rows already picked show as ticked.
                        for (Map<String, String> data : mList) {
                            if (mChooserContain(data.get("ID"))) {
                                data.put("isSelect", "1");
                            } else {
                                data.put("isSelect", "0");
                            }
                        }
                        if (mList != null) {

                            mListResult.clear();
                            // The results replace the previous list in full; adapterResult keeps
                            // the same list object.
                            mListResult.addAll(0, mList);
                            adapterResult.notifyDataSetChanged();

                        } else {
                            makeToast(CtsSelectActivity.this, getString(R.string.str_error_data), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if (dialog != null) dialog.dismiss();
                System.out.println("ERROR:" + error);
            }
        });
    }

    /**
     * 点击输入框以外区域时隐藏软键盘
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Checked only on ACTION_DOWN; super still receives the event, so the tap that hides the
        // keyboard also reaches the view under it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * 判断触摸是否落在当前获得焦点的EditText之外
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        // Only a focused EditText counts; with no focus, or focus on any other view, the keyboard
        // is left as it is.
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            // Bounds of the focused field in window coordinates; for example, left 20, top 100,
            // width 300 and height 40 give the box x 20–320 and y 100–140.
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            // The comparisons are strict, so a touch exactly on an edge, such as x equal to 20 in
            // the example, counts as outside and hides the keyboard.
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框区域，保留点击事件
                return false;
            } else {
                v.clearFocus();
                return true;
            }
        }
        return false;
    }

    /**
     * 获取InputMethodManager，隐藏软键盘
     */
    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 显示软键盘
     */
    private void showKeyboard(View view) {
        if (view != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            im.showSoftInput(view, 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_contact_org:
                // Each of the four entry buttons follows the same steps: switch to the browse
                // panel, reset navNode to a root node, reset the trail to just the home crumb,
                // then fetch.
                ll_contact_main.setVisibility(View.GONE);
                ll_contact_nav.setVisibility(View.VISIBLE);
                // navNode is cleared in place, and so is the trail that may hold that same map, so
                // no stale copy stays in the trail.
                navNode.clear();
                navNode.put("pathType", "org");
                navNode.put("pathID", orgID);
                navNode.put("pathName", orgName);
                mListNav.clear();
                HashMap<String, String> navHome1 = new HashMap<String, String>();
                navHome1.put("pathType", "home");
                navHome1.put("pathID", "-1");
                navHome1.put("pathName", "返回");
                mListNav.add(navHome1);
                // The root node is not in the trail yet, so the reply appends it after the home
                // crumb.
                getNavContactList();
                break;
            case R.id.ll_contact_org_group:
                ll_contact_main.setVisibility(View.GONE);
                ll_contact_nav.setVisibility(View.VISIBLE);
                navNode.clear();
                navNode.put("pathType", "classList");
                navNode.put("pathID", profileID);
                navNode.put("pathName", "班级");
                mListNav.clear();
                HashMap<String, String> navHome2 = new HashMap<String, String>();
                navHome2.put("pathType", "home");
                navHome2.put("pathID", "-1");
                navHome2.put("pathName", "返回");
                mListNav.add(navHome2);
                getNavContactList();
                break;
            case R.id.ll_contact_label:
                ll_contact_main.setVisibility(View.GONE);
                ll_contact_nav.setVisibility(View.VISIBLE);
                navNode.clear();
                navNode.put("pathType", "labelList");
                navNode.put("pathID", orgID);
                navNode.put("pathName", "标签");
                mListNav.clear();
                HashMap<String, String> navHome3 = new HashMap<String, String>();
                navHome3.put("pathType", "home");
                navHome3.put("pathID", "-1");
                navHome3.put("pathName", "返回");
                mListNav.add(navHome3);
                getNavContactList();
                break;
            case R.id.ll_contact_user_group:
                ll_contact_main.setVisibility(View.GONE);
                ll_contact_nav.setVisibility(View.VISIBLE);
                navNode.clear();
                navNode.put("pathType", "groupList");
                navNode.put("pathID", uid);
                navNode.put("pathName", "用户组");
                mListNav.clear();
                HashMap<String, String> navHome4 = new HashMap<String, String>();
                navHome4.put("pathType", "home");
                navHome4.put("pathID", "-1");
                navHome4.put("pathName", "返回");
                mListNav.add(navHome4);
                getNavContactList();
                break;
            case R.id.tv_cancel://退出搜索模式
                // Leaving search reloads the recent list so its ticks show picks made in the
                // results.
                ll_contact_main.setVisibility(View.VISIBLE);
                ll_contact_search.setVisibility(View.GONE);
                loadCommonContact();//重新加载常用联系人列表
                break;
            case R.id.ll_search://搜索外层显示及输入框焦点获取
                ll_contact_main.setVisibility(View.GONE);
                ll_contact_search.setVisibility(View.VISIBLE);
                searchView.requestFocus();
                // Shows the keyboard for the view that has focus after requestFocus, which is the
                // search view if it took focus.
                showKeyboard(getCurrentFocus());
                break;
            case R.id.ll_ok:
                // The launching intent is reused, so the caller's own extras, such as selectMode,
                // come back with the picked list.
                Intent intentCall = getIntent();
                intentCall.putExtra("mChooseList", (Serializable) mChooseList);
                setResult(Activity.RESULT_OK, intentCall);
                finish();
                break;
        }
    }


    /*
    获取导航栏联系人数据
     */
    public void getNavContactList() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("profileType", getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "profileType", "0"));
        params.put("orgID", orgID);
        params.put("pathType", navNode.get("pathType"));
        params.put("pathID", navNode.get("pathID"));
        params.put("pageIndex", pageIndex);
        params.put("pageSize", pageSize);
        // A snapshot taken when the request is sent; it is compared with navNode when the reply
        // arrives, and later changes to navNode do not alter it.
        final Map<String, String> node = new HashMap<String, String>(navNode);
        client.get(ParameterUtil.webServiceUrl + "profile/GetProfileList", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog != null) dialog.dismiss();
                // Responses of 10 characters or fewer, and late replies for a node left since, are
                // dropped with no message, and neither the trail nor the list changes.
                if (response.length() > 10 && node.equals(navNode)) {
                    // Trail entries are matched by content. For example, with the trail [home,
                    // org, dept D] and the org crumb tapped, i is 1 and the trail is cut back to
                    // [home, org]; a node not found gives -1 and is appended.
                    int i = mListNav.indexOf(navNode);
                    if (i > 0) {//已存在
                        List<Map<String, String>> subNav = mListNav.subList(0, mListNav.indexOf(navNode));
                        // Keeps the entries up to and including the matched one; the copy is taken
                        // before clear, because a subList of mListNav would not survive the clear.
                        ArrayList<Map<String, String>> nListNav = new ArrayList<Map<String, String>>(mListNav.subList(0, i + 1));
                        mListNav.clear();
                        mListNav.addAll(nListNav);
                    } else {
                        mListNav.add(navNode);
                    }
                    // The trail is updated before the body is parsed, so it moves even when the
                    // parse below fails.
                    navAdapter.notifyDataSetChanged();

                    try {
                        JSONObject jo = new JSONObject(response);
                        pageTotal = jo.getInt("totalPage");
                        List<Map<String, String>> mList = StringUtils.jsonStrToListMap(jo.getString("list"));
                        for (Map<String, String> data : mList) {
                            if (mChooserContain(data.get("ID"))) {
                                data.put("isSelect", "1");
                            } else {
                                data.put("isSelect", "0");
                            }
                        }
                        // Load-more stays on while pages remain; for example, totalPage 3 and
                        // pageIndex 2 turn it off, while pageIndex 1 keeps it on.
                        if (pageTotal == pageIndex + 1) {//最后一页
                            contact_listV.setPullLoadEnable(false);//不需要加载更多
                        } else {
                            contact_listV.setPullLoadEnable(true);//需要加载更多
                        }
                        if (mList != null) {
                            // An empty page also turns load-more off; this covers totalPage 0 on
                            // page 0, where the check above would have left it on.
                            if (mList.size() == 0) {
                                contact_listV.setPullLoadEnable(false);//不需要加载更多
                            }
                            // Page 0 replaces the rows, and any later page is added after the
                            // existing ones; both addAll branches put the new rows at the end.
                            if (pageIndex == 0) {
                                mListAll.clear();
                            }
                            if (mListAll.isEmpty()) {
                                mListAll.addAll(0, mList);
                            } else {
                                mListAll.addAll(mListAll.size(), mList);
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            makeToast(CtsSelectActivity.this, getString(R.string.str_error_data), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                        }
                        //控件重置复位
                        onLoad();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if (dialog != null) dialog.dismiss();
                // A failed load stops both indicators; a failed load-more steps back to the page shown.
                onLoad();
                if (pageIndex > 0) pageIndex--;
                System.out.println("ERROR:" + error);
            }
        });
    }

    /**
     * Xlist
     * 下拉刷新重写
     */
    @Override
    public void onRefresh() {
        // A refresh reloads page 0 of the node being browsed, which replaces the list.
        pageIndex = 0;
        getNavContactList();
    }

    /**
     * Xlist
     * 上拉加载重写
     */
    @Override
    public void onLoadMore() {
        // The page is raised before the request; a failed request lowers it again, so the next
        // load-more asks for the same page.
        pageIndex++;
        getNavContactList();
    }

    private void onLoad() {
        // Stops the indicators, then sets the refresh label to a fixed prefix followed by the
        // current time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        String date = format.format(new Date());
        contact_listV.stopRefresh();
        contact_listV.stopLoadMore();
        contact_listV.setRefreshTime("刚刚" + date);
    }

}
