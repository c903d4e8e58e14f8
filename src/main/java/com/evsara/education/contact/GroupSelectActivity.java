/*
 * Lets the user pick one of their contact groups and adds a contact, given by the profileID extra,
 * to it. On creation it loads the group list for the stored user ID into a list shared with
 * GroupListAdapter, then waits for a tap. The tapped row's group ID and the profileID are posted
 * to the add-member endpoint. A reply with a true result shows the server message and closes the
 * screen; a false one shows the message and stays.
 */
package com.evsara.education.contact;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.R;
import com.evsara.education.contact.adapter.GroupListAdapter;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.StringUtils;
import com.evsara.education.widget.swipexlistview.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class GroupSelectActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private String uid = "";
    private String profileID = "";

    private XListView groupList_lv;
    private GroupListAdapter adapterGroup;
    private List<Map<String, String>> mListGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.group_manage_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_bar_group));
        setSupportActionBar(toolbar);

        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML,"uid", "");
        // profileID identifies the contact to be added and is sent unchanged with whichever group
        // is tapped.
        profileID = getIntent().getStringExtra("profileID");

        initView();
        // initView must run first because it creates mListGroup and the adapter that getGroupList
        // fills.
        getGroupList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        groupList_lv = (XListView)findViewById(R.id.groupList_lv);
        // Pull-to-refresh and load-more are turned off, so the list is filled only once per
        // launch, by getGroupList.
        groupList_lv.setPullRefreshEnable(false);
        groupList_lv.setPullLoadEnable(false);
        groupList_lv.setOnItemClickListener(this);
        mListGroup = new ArrayList<>();
        // The adapter keeps a reference to mListGroup, so the list is later changed in place
        // rather than replaced.
        adapterGroup =new GroupListAdapter(GroupSelectActivity.this,mListGroup);
        // After the adapter is attached, the layout's add button is hidden, so this screen offers
        // only existing groups.
        groupList_lv.setAdapter(adapterGroup);
        ((TextView)findViewById(R.id.tv_add)).setVisibility(View.GONE);
    }

    private void getGroupList() {
        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams params = new RequestParams();
        // Groups are requested for the uid read in onCreate.
        params.put("userID", uid);
        client.get(ParameterUtil.webServiceUrl + "profile/GetUserContactGroup", params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode,Header[] headers,String response) {

                if (dialog !=null) {
                    dialog.dismiss();
                }

                // Short replies and any parse error leave the current list unchanged, with no
                // message shown.
                if (response.length() > 10) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        // The list field holds a JSON array string that StringUtils turns into one
                        // map per group. Rows read its Caption and a tap reads its ID.
                        String list = jo.getString("list");
                        List<Map<String, String>> listMap = StringUtils.jsonStrToListMap(list);

                        // Clearing and then adding keeps the same list object the adapter holds,
                        // and notifyDataSetChanged redraws the view from it.
                        mListGroup.clear();
                        mListGroup.addAll(0,listMap);
                        adapterGroup.notifyDataSetChanged();

                    } catch (Exception ex) {
                    }
                }
            }

            @Override
            public void onFailure(int statusCode,Header[] headers,String responseBody,Throwable error) {

                if (dialog!=null) {
                    dialog.dismiss();
                }
                // Failures are only printed to standard output.
                System.out.println("ERROR:"+error);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked position is one higher than the group's index in mListGroup: position 1
        // reads the first group's map, position 2 the second.
        String groupID = mListGroup.get(position-1).get("ID");
        // Each tap sends a new request, and nothing here blocks a second tap while one is pending.
        AddContactGroupMember(groupID, profileID);
    }

    // 添加分组成员
    public void AddContactGroupMember(String GroupID,String profileID){

        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams params = new RequestParams();
        params.put("contactGroupID",GroupID);
        params.put("profileID",profileID);

        client.post(ParameterUtil.webServiceUrl + "profile/AddContactGroupMember", params,new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,String response) {
                if (dialog !=null) {
                    dialog.dismiss();
                }
                // Replies of ten characters or fewer are dropped silently. On a true result the
                // screen closes without setting a result for the caller.
                if (response.length() > 10) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        if(jo.getBoolean("result")){
                            makeToast(GroupSelectActivity.this,jo.getString("msg"),R.mipmap.toast_ok,Toast.LENGTH_SHORT);
                            GroupSelectActivity.this.finish();
                        } else {
                            makeToast(GroupSelectActivity.this,jo.getString("msg"),R.mipmap.toast_alarm,Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if (dialog!=null) {
                    dialog.dismiss();
                }
                // Network or HTTP failures are only logged.
                Log.e("ERROR:",error.toString());
            }
        });
    }
}
