/*
 * Lists the current user's organisation identities kept in the local LitePal table and lets the
 * user switch to one, make one the default or delete one. onCreate reads the account keys from
 * private preferences, initView binds the list to an adapter over the shared mListAll, and
 * getRelationList fills that list from the database. Tapping a row goes through changeRelation,
 * which stores the chosen identity and opens MainActivity. The two swipe buttons reach
 * onRightItemClick; after a confirm dialog a POST goes to the web service, and on success
 * handelLocalData replaces the local rows before getRelationList rebuilds the list.
 */
package com.evsara.education.org;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.evsara.education.MainActivity;
import com.evsara.education.R;
import com.evsara.education.db.model.Relation;
import com.evsara.education.org.adapter.RelationAdapter;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.widget.swipexlistview.SwipeXListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * 身份列表
 **/
public class RelationManageActivity extends BaseActivity implements RelationAdapter.onRightItemClickListener, SwipeXListView.IXListViewListener {
    private static final int REQUEST_GUIDE_CODE = 1;
    /**
     * uid, orgID and profileID are read once in onCreate and are not refreshed while the screen is
     * open, so later comparisons use the identity that was active on entry.
     */
    private String uid;
    private String orgID;
    private String profileID;

    /**
     * 机构列表相关
     **/
    private SwipeXListView lv_relationList = null;
    /**
     * The same list instance is handed to RelationAdapter, so clearing or adding entries here
     * followed by notifyDataSetChanged is how the rows on screen change.
     */
    private List<Map<String, Object>> mListAll;
    //适配器
    private RelationAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // uid must be read before getRelationList, whose query filters on it, and initView must
        // run first because it creates mListAll and mAdapter, which getRelationList clears and
        // notifies.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.relation_manage_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_relation_select);
        setSupportActionBar(toolbar);
        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
        orgID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgID", "");
        profileID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "profileID", "");
        initView();
        getRelationList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The up button shows a close icon; selecting it reaches the android.R.id.home case below,
        // which finishes the activity.
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.actbar_close);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Left empty; initView turns off both pull refresh and pull load on the list.
     */
    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

    }

    public void initView() {
        lv_relationList = (SwipeXListView) findViewById(R.id.lv_relationList);
        // The revealed right area is given the width of the swipe_menu_2width dimension, which
        // holds the two action buttons the adapter wires up.
        lv_relationList.setRightViewWidth(getResources().getDimensionPixelSize(R.dimen.swipe_menu_2width));
        lv_relationList.setXListViewListener(this);
        lv_relationList.setPullRefreshEnable(false);
        lv_relationList.setPullLoadEnable(false);
        mListAll = new ArrayList<>();
        mAdapter = new RelationAdapter(this, mListAll);
        mAdapter.setOnRightItemClickListener(this);
        lv_relationList.setAdapter(mAdapter);
        lv_relationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position is reduced by two before indexing mListAll, while the swipe
                // buttons pass the adapter's own position, which indexes mListAll directly.
                Map<String, Object> mMap = mListAll.get(position - 2);
                changeRelation(mMap);
            }
        });
    }

    /**
     * 切换身份
     */
    private void changeRelation(Map<String, Object> mMap) {
        // All six keys are written before MainActivity is started; each value comes from a map
        // built in getRelationList, and a missing key would throw on toString.
        setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgID", mMap.get("OrgID").toString());
        setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgType", mMap.get("OrgType").toString());
        setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgName", mMap.get("OrgName").toString());
        setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "logoTS", mMap.get("LogoTS").toString());
        setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "profileID", mMap.get("ProfileID").toString());
        setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "profileType", mMap.get("ProfileType").toString());
        //切换身份后回到主界面
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        mAdapter.notifyDataSetChanged();
        finish();
    }

    /**
     * 从本地数据库获取身份列表
     */
    private void getRelationList() {
        mListAll.clear();
        // Each Relation row becomes a map with the keys the adapter and changeRelation read, plus
        // blnSelect, which marks the active identity.
        List<Relation> relationList = DataSupport.where("UserID = ?", uid).find(Relation.class);
        for (Relation relation : relationList) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("RelationID", relation.getRelationID());
            map.put("OrgID", relation.getOrgID());
            map.put("OrgType", relation.getOrgType());
            map.put("OrgName", relation.getOrgName());
            map.put("LogoTS", relation.getLogoTS());
            map.put("ProfileID", relation.getProfileID());
            map.put("ProfileName", relation.getProfileName());
            map.put("ProfileType", relation.getProfileType());
            map.put("blnPrimary", relation.getBlnPrimary());
            // A row is marked selected only when its OrgID equals the orgID read at startup and
            // its ProfileID equals the stored profileID read now, defaulting to "null"; for
            // example OrgID "12" with ProfileID "7" against stored "12" and "7" gives blnSelect 1.
            if (relation.getOrgID().equals(orgID) && relation.getProfileID().equals(getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "profileID", "null"))) {
                map.put("blnSelect", 1);
            } else {
                map.put("blnSelect", 0);
            }
            mListAll.add(map);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRightItemClick(View v, final int position, int type) {
        // position comes straight from the adapter's getView, so it is an index into mListAll;
        // type 1 is the first right button (set default), type 2 the second (delete).
        final Map<String, Object> map = mListAll.get(position);
        if (map == null)
            return;
        if (type == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("设为默认登陆身份?");
            builder.setTitle(getResources().getString(R.string.dialog_alert_tip));
            builder.setPositiveButton(getResources().getString(R.string.dialog_alert_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The swiped-open row is closed before the request starts, so the row is not
                    // left open while the list is rebuilt.
                    lv_relationList.hiddenRight();
                    setOrgRelation(map.get("RelationID").toString());
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.dialog_alert_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else if (type == 2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("删除身份认证信息?");
            builder.setTitle(getResources().getString(R.string.dialog_alert_tip));
            builder.setPositiveButton(getResources().getString(R.string.dialog_alert_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    lv_relationList.hiddenRight();
                    // The delete request is not sent for the identity whose ProfileID equals
                    // profileID read in onCreate; a toast is shown instead.
                    if (map.get("ProfileID").equals(profileID)) {
                        makeToast(RelationManageActivity.this, "不能删除当前登陆身份!", R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                    } else {
                        deleteOrgRelation(map.get("RelationID").toString());
                    }
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.dialog_alert_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * 设为默认登陆身份
     */
    private void setOrgRelation(final String relationID) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        params.put("relationID", relationID);
        // The server is expected to answer with JSON holding result, and either
        // userOrgRelationList on success or msg on failure.
        client.post(ParameterUtil.webServiceUrl + "system/SetUserOrgRelationPrimary", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog != null)
                    dialog.dismiss();
                // Responses of ten characters or fewer are dropped without any message; only
                // longer bodies are parsed as JSON.
                if (response.length() > 10) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        if (jo.getBoolean("result")) {
                            //获取机构列表
                            handelLocalData(jo.getJSONArray("userOrgRelationList"));
                            // The local table is rewritten from the server's list first, so
                            // getRelationList then reads the updated rows.
                            getRelationList();
                        } else {
                            makeToast(RelationManageActivity.this, jo.getString("msg"), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if (dialog != null)
                    dialog.dismiss();
                Log.e("ERROR:", error.toString());
            }
        });
    }

    /**
     * 删除身份认证信息
     */
    private void deleteOrgRelation(final String relationID) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        params.put("relationID", relationID);
        // Same request and response handling as setOrgRelation, sent to the delete endpoint
        // instead.
        client.post(ParameterUtil.webServiceUrl + "system/DelUserOrgRelation", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog != null)
                    dialog.dismiss();
                if (response.length() > 10) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        if (jo.getBoolean("result")) {
                            //获取机构列表
                            handelLocalData(jo.getJSONArray("userOrgRelationList"));
                            getRelationList();
                        } else {
                            makeToast(RelationManageActivity.this, jo.getString("msg"), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if (dialog != null)
                    dialog.dismiss();
                Log.e("ERROR:", error.toString());
            }
        });
    }

    /**
     * 将服务器返回的身份列表保存到本地数据库
     */
    private void handelLocalData(JSONArray orgList) throws Exception {
        //删除所有记录
        DataSupport.deleteAll(Relation.class, "UserID = ?", uid);
        //插入
        for (int i = 0; i < orgList.length(); i++) {
            Relation relation = new Relation();
            JSONObject o = orgList.getJSONObject(i);
            relation.setRelationID(o.getInt("RelationID"));
            // UserID is set from uid rather than from the JSON, which is what lets
            // getRelationList's "UserID = ?" query find these rows.
            relation.setUserID(uid);
            relation.setOrgID(o.getString("OrgID"));
            relation.setOrgType(o.getString("OrgType"));
            relation.setOrgName(o.getString("OrgName"));
            relation.setLogoTS(o.getString("LogoTS"));
            relation.setProfileID(o.getString("ProfileID"));
            relation.setProfileName(o.getString("ProfileName"));
            relation.setProfileType(o.getString("ProfileType"));
            relation.setBlnPrimary(o.getInt("blnPrimary"));
            relation.save();
        }
    }
}
