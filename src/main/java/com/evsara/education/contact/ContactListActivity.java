/*
 * Browses a contact tree one level at a time, paging each level from the web service endpoint
 * profile/GetProfileList. onCreate shows the level named by the intent extras from the preference
 * cache, then requests page 0. navNode holds the level being requested, and mListNav is a
 * breadcrumb that begins with a "home" entry. Tapping a non-profile row or a breadcrumb entry
 * replaces navNode, resets the page and refetches. A reply is applied only if it is still for
 * navNode: it trims or extends the breadcrumb, caches the raw reply, then replaces or extends the
 * rows. Inside a "group" level the edit menu switches the adapter into edit mode, and a delete
 * posts RemoveContactGroupMember and removes the row when the server agrees.
 */
package com.evsara.education.contact;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.R;
import com.evsara.education.contact.adapter.ContactListAdapter;
import com.evsara.education.contact.adapter.NavListAdapter;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.StringUtils;
import com.evsara.education.widget.HorizontalListView;
import com.evsara.education.widget.swipexlistview.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class ContactListActivity extends BaseActivity implements View.OnClickListener,XListView.IXListViewListener, AdapterView.OnItemClickListener,ContactListAdapter.onDelClickListener {

    /**
     * Read only in onRestart.
     */
    public static int intRefresh=0;
    private XListView contact_listV;

    private ContactListAdapter adapter;
    private NavListAdapter navAdapter;

    private List<Map<String,String>> mListAll;
    private List<Map<String,String>> mListNav;
    private String uid;
    private String orgID;
    /**
     * Set only when a row of Type "group" is opened, and sent by onDelClick as the group to remove
     * members from.
     */
    private String groupID;
    /**
     * Drives which menu item onPrepareOptionsMenu shows, and is updated on each navigation click.
     */
    private String pathType="";
    private HorizontalListView nav_listHV;
    /**
     * Compared by value in the reply handler, so a reply counts only if the current node has the
     * same pathType, pathID and pathName.
     */
    Map<String,String> navNode=null;

    /**
     * pageIndex is zero-based and pageTotal is the server's "totalPage"; with totalPage 3, pages
     * 0, 1 and 2 load, and the page-2 reply sees 3 == 2 + 1 and turns load-more off.
     */
    private int pageSize = 12;
    private int pageIndex = 0;
    private int pageTotal = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.org_contact_activity);
        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
        orgID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgID", "");
        pathType=getIntent().getStringExtra("pathType");

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_bar_contact);
        setSupportActionBar(toolbar);

        initView();
        // Cached rows appear before the network reply; navNode must be built before
        // getContactList, which reads it for its parameters.
        loadLocalData(getIntent().getStringExtra("pathType"),getIntent().getStringExtra("pathID"));

        navNode=new HashMap<String,String>();
        navNode.put("pathType", pathType);
        navNode.put("pathID", getIntent().getStringExtra("pathID"));
        navNode.put("pathName", getIntent().getStringExtra("pathName"));
        getContactList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Both items (ids 1 and 2) start hidden; onPrepareOptionsMenu reveals one of them, and
        // invalidateOptionsMenu after each item click runs it again.
        MenuItem menu1 = menu.add(Menu.NONE, 1, 0, getString(R.string.menu_manage));
        menu1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu1.setVisible(false);
        MenuItem menu2 = menu.add(Menu.NONE, 2, 0, getString(R.string.menu_edit));
        menu2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu2.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // A "groupList" level shows only manage, and a "group" level shows only edit.
        if (pathType.equals("groupList")) {
            menu.findItem(1).setVisible(true);
            menu.findItem(2).setVisible(false);
        } else if (pathType.equals("group")) {
            menu.findItem(1).setVisible(false);
            menu.findItem(2).setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                Intent intentD = new Intent(this, GroupManageActivity.class);
                startActivity(intentD);
                break;
            case 2:
                // Flips the adapter's edit mode, swaps the title between edit and cancel, and
                // redraws the rows in the new mode.
                if (adapter.getEditable()) {
                    adapter.setEditable(false);
                    item.setTitle(getString(R.string.menu_edit));
                } else {
                    adapter.setEditable(true);
                    item.setTitle(getString(R.string.menu_cancel));
                }
                adapter.notifyDataSetChanged();
                break;
            case android.R.id.home:
                // 处理返回逻辑
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView(){
        contact_listV=(XListView) findViewById(R.id.contact_listV);
        contact_listV.setOnItemClickListener(this);
        contact_listV.setXListViewListener(this);
        //表示上啦(上拉自动加载更多)，下拉（滚动到首位时可以进行刷新）
        contact_listV.setPullRefreshEnable(true);
        // Load-more stays off until a reply shows that more pages exist.
        contact_listV.setPullLoadEnable(false);

        mListAll =new ArrayList<Map<String,String>>();
        adapter=new ContactListAdapter(this, mListAll);
        adapter.setOnDelClickListener(this);
        contact_listV.setAdapter(adapter);

        mListNav=new ArrayList<Map<String,String>>();
        // The breadcrumb always begins with this "home" entry at index 0; tapping it closes the
        // activity.
        HashMap<String,String> navHome = new HashMap<String,String>();
        navHome.put("pathType", "home");
        navHome.put("pathID", "-1");
        navHome.put("pathName", "返回");
        mListNav.add(navHome);
        nav_listHV = (HorizontalListView)findViewById(R.id.nav_listHV);
        nav_listHV.setOnItemClickListener(this);
        navAdapter=new NavListAdapter(this, mListNav);
        nav_listHV.setAdapter(navAdapter);
    }

    private void loadLocalData(String pathType,String pathID) {
        // The dialog is dismissed here only when the cache parses; otherwise the network handler
        // dismisses it.
        createDialog(getString(R.string.str_waiting_for_loading));
        String result=getPrivateXml(ParameterUtil.CONTACT_LIST_MANAGEMENT_XML,pathType+"_"+pathID+"_contactList", "");
        // Strings of ten characters or fewer, including the empty default, count as no cache;
        // replies get the same test.
        if(result.length()>10){
            JSONObject jo= null;
            try {
                jo = new JSONObject(result);
                // The cached rows are temporary, because the page-0 reply clears the list before
                // adding its own rows.
                mListAll.addAll(0, StringUtils.jsonStrToListMap(jo.getString("list")));
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void getContactList() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("profileType", getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "profileType", "0"));
        params.put("orgID", orgID);
        params.put("pathType", navNode.get("pathType"));
        params.put("pathID", navNode.get("pathID"));
        params.put("pageIndex", pageIndex);
        params.put("pageSize", pageSize);
        // A copy made when the request is sent, so the handler can tell whether navNode changed
        // before the reply arrived.
        final Map<String,String> node = new HashMap<String,String>(navNode);
        client.get(ParameterUtil.webServiceUrl + "profile/GetProfileList", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (dialog != null) dialog.dismiss();
                // A late reply for a node left since is neither shown nor cached under the current node.
                if (responseString.length() > 10 && node.equals(navNode)) {
                    // indexOf matches by value; if the node is already in the breadcrumb past
                    // home, the trail is cut after it, otherwise the node is appended. Example:
                    // trail [home, A, B, C] and a tap on B gives i = 2 and the trail [home, A, B].
                    int i=mListNav.indexOf(navNode);
                    if(i>0){
                        mListNav.subList(0,mListNav.indexOf(navNode));
                        ArrayList<Map<String,String>> nListNav= new ArrayList(mListNav.subList(0,i+1));
                        mListNav.clear();
                        mListNav.addAll(nListNav);
                    }
                    else {
                        mListNav.add(navNode);
                    }
                    navAdapter.notifyDataSetChanged();
                    // The raw reply is stored under the node's key for every page, so the cache
                    // holds the most recently fetched page of that node.
                    setPrivateXml(ParameterUtil.CONTACT_LIST_MANAGEMENT_XML,navNode.get("pathType")+"_"+navNode.get("pathID")+"_contactList", responseString);
                    try {
                        JSONObject jo = new JSONObject(responseString);
                        /** 读取返回信息 **/
                        pageTotal = jo.getInt("totalPage");
                        List<Map<String, String>> mList = StringUtils.jsonStrToListMap(jo.getString("list"));

                        /*
                         * 当前页等于总页数，设置为不允许加载更多
                         */
                        if (pageTotal == pageIndex + 1) {
                            contact_listV.setPullLoadEnable(false);
                        } else {
                            contact_listV.setPullLoadEnable(true);
                        }
                        if (mList != null) {
                            // An empty page also turns load-more off, even if totalPage says more
                            // pages remain.
                            if (mList.size() == 0) {
                                contact_listV.setPullLoadEnable(false);
                            }
                            // Page 0 replaces everything shown, cached rows included, and later
                            // pages append to the end.
                            if (pageIndex == 0) {
                                mListAll.clear();
                            }
                            if (mListAll.isEmpty()) {// 刚开始列表没有数据，加载数据就用addAll
                                mListAll.addAll(0, mList);
                            } else
                                mListAll.addAll(mListAll.size(), mList);// 刚开始列表已有数据，则把加载过来的数据添加到队尾
                            adapter.notifyDataSetChanged();

                        } else {
                            makeToast(ContactListActivity.this, getString(R.string.str_error_data), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                        }
                        // Stops both pull indicators; it is skipped if parsing throws first.
                        onLoad();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(int statuCode, Header[] headers, String responseString, Throwable error) {
                if (dialog != null) dialog.dismiss();
                // A failed load stops both indicators; a failed load-more steps back to the page shown.
                onLoad();
                if (pageIndex > 0) pageIndex--;
                System.out.println("ERROR:" + error);
            }
        });
    }

    @Override
    public void onDelClick(View v, final int position) {
        // position comes straight from the adapter's delete callback and indexes mListAll with no
        // offset.
        Map<String,String> mMap=mListAll.get(position);
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("contactGroupID", groupID);
        params.put("profileID", mMap.get("ID"));
        client.post(ParameterUtil.webServiceUrl + "profile/RemoveContactGroupMember", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (dialog != null) dialog.dismiss();
                if(responseString.length()>10) {
                    try {
                        JSONObject jo = new JSONObject(responseString);
                        // The row is removed only when the server's "result" is true; otherwise
                        // the server's "msg" is shown in a toast.
                        if(jo.getBoolean("result")) {
                            mListAll.remove(position);
                            adapter.notifyDataSetChanged();
                        }
                        else
                            makeToast(ContactListActivity.this,jo.getString("msg"),R.mipmap.toast_alarm,Toast.LENGTH_SHORT);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                if(dialog!=null) dialog.dismiss();
                Log.e("ERROR:", error.toString());
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // One listener serves both the contact list and the breadcrumb, told apart by the exact
        // runtime class of parent.
        if(parent.getClass()==XListView.class) {
            // The position is shifted down by one before indexing mListAll, so the list's first
            // row position is not a data row.
            Map<String, String> mMap = mListAll.get(position - 1);
            // Rows of Type "profile" are leaves that open the detail screen; any other Type is a
            // level, and that Type becomes the new pathType.
            if ("profile".equals(mMap.get("Type"))) {
                Intent intent = new Intent(this, ContactDetailActivity.class);
                intent.putExtra("profileID", mMap.get("ID"));
                startActivity(intent);
            } else {
                pathType = mMap.get("Type");
                if ("group".equals(pathType)) {//只有能删除联系组成员
                    groupID = mMap.get("ID");
                }
                // The breadcrumb does not change yet; it is updated only when the reply for this
                // node arrives.
                navNode=new HashMap<String,String>();
                navNode.put("pathType", pathType);
                navNode.put("pathID", mMap.get("ID"));
                navNode.put("pathName", mMap.get("Caption"));
                pageIndex = 0;
                getContactList();
            }
        }
        else if(parent.getClass()==HorizontalListView.class){
            Map<String, String> mMapNav = mListNav.get(position);
            pathType = mMapNav.get("pathType");
            if("home".equals(pathType)){
               this.finish();
            }
            else {
                navNode = new HashMap<String, String>();
                navNode.put("pathType", pathType);
                navNode.put("pathID", mMapNav.get("pathID"));
                navNode.put("pathName", mMapNav.get("pathName"));
                pageIndex = 0;
                getContactList();
            }
        }
        // Every click leaves edit mode and rebuilds the menu so the visible item matches the new
        // pathType.
        adapter.setEditable(false);
        invalidateOptionsMenu();
    }
    @Override
    public void onRestart() {
        // The list reloads from page 0 on return only when the static flag is 1; the reload clears it.
        if(this.intRefresh==1) {
            intRefresh=0;
            pageIndex=0;
            getContactList();
        }
        super.onRestart();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads page 0 of the current node, which replaces the rows.
        pageIndex = 0;
        getContactList();
    }

    @Override
    public void onLoadMore() {
        // The page number moves ahead before the request; the failure handler moves it back.
        pageIndex++;
        getContactList();
    }

    private void onLoad() {
        // Stamps the pull header with the current local time after the fixed prefix.
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        String date = format.format(new Date());
        contact_listV.stopRefresh();
        contact_listV.stopLoadMore();
        contact_listV.setRefreshTime("刚刚" + date);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){

        }
    }
}
