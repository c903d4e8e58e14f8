/*
 * Shows a paged, pull-to-refresh list of the rows returned by activity/GetActivityList for the
 * account's organisation, and starts ActivityDetailActivity for a tapped row. onCreate reads uid
 * and orgID from stored account preferences, builds the list, fills it from the last cached server
 * response and then requests page zero. mListAll is the one list shared with the adapter: every
 * load changes it in place and then calls notifyDataSetChanged. Pull-down resets pageIndex to zero
 * and replaces the rows; pull-up increments pageIndex and appends. onLoad stops both indicators
 * once a response has been handled.
 */
package com.evsara.education.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.R;
import com.evsara.education.activity.adapter.ActivityListAdapter;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.StringUtils;
import com.evsara.education.widget.swipexlistview.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class ActivityListActivity extends BaseActivity implements AdapterView.OnItemClickListener, XListView.IXListViewListener {

    private XListView activityList_lv;
    /**
     * Row maps backing the adapter; the adapter keeps this same reference, so the list must be
     * changed in place, never reassigned.
     */
    private List<Map<String, String>> mListAll;

    private String uid = "";
    private String orgID = "";

    /**
     * Rows requested per page; pageIndex is zero-based and pageTotal is the page count reported by
     * the last successful response.
     */
    private int pageSize = 10;
    private int pageIndex = 0;
    private int pageTotal = 0;

    private BaseAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_activity);

        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
        orgID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgID", "");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_bar_activity));
        setSupportActionBar(toolbar);

        // Order matters: initView creates mListAll and the adapter that both loads write into.
        initView();
        loadLocalData();
        getActivityList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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

    /* 初始化界面元素。*/
    private void initView() {
        activityList_lv = (XListView) findViewById(R.id.activityList_lv);
        activityList_lv.setOnItemClickListener(this);
        activityList_lv.setXListViewListener(this);
        activityList_lv.setPullRefreshEnable(true);
        activityList_lv.setPullLoadEnable(false);
        activityList_lv.setEmptyView(findViewById(R.id.empty_view));

        mListAll = new ArrayList<>();
        adapter = new ActivityListAdapter(ActivityListActivity.this, mListAll);
        activityList_lv.setAdapter(adapter);
    }

    private void loadLocalData() {
        createDialog(getString(R.string.str_waiting_for_loading));

        // The cache key is per organisation and carries no page number, so it holds whichever page
        // was fetched last; a stored value of ten characters or fewer counts as no cache.
        String result = getPrivateXml(ParameterUtil.ACTIVITY_LIST_MANAGEMENT_XML, orgID+"_activityList", "");
        if (result.length() > 10) {
            try {
                JSONObject jo = new JSONObject(result);
                mListAll.addAll(0, StringUtils.jsonStrToListMap(jo.getString("list")));
                adapter.notifyDataSetChanged();
                // The loading dialog closes here only when the cache parsed; otherwise it stays up
                // until a network callback dismisses it.
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /* 获取校园活动列表信息 */
    private void getActivityList() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        params.put("orgID", orgID);
        params.put("pageIndex", pageIndex);
        params.put("pageSize", pageSize);

        client.get(ParameterUtil.webServiceUrl + "activity/GetActivityList", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Responses of ten characters or fewer are ignored entirely: nothing is cached,
                // parsed or shown.
                if (response.length() > 10) {
                    setPrivateXml(ParameterUtil.ACTIVITY_LIST_MANAGEMENT_XML, orgID + "_activityList", response);

                    try {
                        JSONObject jo = new JSONObject(response);
                        pageTotal = jo.getInt("totalPage");
                        List<Map<String, String>> mList = StringUtils.jsonStrToListMap(jo.getString("list"));
                        // Pull-up stays on until the page just loaded is the last: with totalPage
                        // 3, pageIndex 2 gives 3 == 2 + 1 and disables it, while pageIndex 1
                        // leaves it on.
                        if (pageTotal == pageIndex + 1) {
                            activityList_lv.setPullLoadEnable(false);
                        } else {
                            activityList_lv.setPullLoadEnable(true);
                        }

                        if (null != mList) {
                            // A first-page response replaces everything, including rows shown from
                            // the cache by loadLocalData; later pages keep what is already there.
                            if (pageIndex == 0) {
                                mListAll.clear();
                            }
                            // Both branches append, because on an empty list index 0 and size()
                            // are the same position.
                            if (mListAll.isEmpty()) {
                                mListAll.addAll(0, mList);
                            } else {
                                mListAll.addAll(mListAll.size(), mList);
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            makeToast(ActivityListActivity.this, getString(R.string.str_error_data), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                        }
                        onLoad();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // A failed load stops both indicators; a failed load-more steps back to the page shown.
                onLoad();
                if (pageIndex > 0) {
                    pageIndex--;
                }
                System.out.println("ERROR:" + error);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list view's position runs one ahead of mListAll, so tapping position 1 opens element
        // 0.
        Map<String, String> mMap = mListAll.get(position - 1);

        Intent intent = new Intent(this, ActivityDetailActivity.class);
        // Only the row's ActivityID value is passed on, under the activityID extra.
        intent.putExtra("activityID", mMap.get("ActivityID"));
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // Resetting to zero makes the success handler clear the list before adding the fresh first
        // page.
        pageIndex = 0;
        getActivityList();
    }

    @Override
    public void onLoadMore() {
        // The index is advanced before the request; onFailure steps it back if the fetch fails.
        pageIndex++;
        getActivityList();
    }

    private void onLoad() {
        // Builds the last-refreshed label from the current local time behind a fixed prefix, after
        // stopping whichever indicator is running.
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
        String date = format.format(new Date());
        activityList_lv.stopRefresh();
        activityList_lv.stopLoadMore();
        activityList_lv.setRefreshTime("刚刚"+date);
    }
}
