/*
 * Lists the rows returned by application/GetAuthAppList for one folder, paged with pull-to-refresh
 * and pull-up loading, and opens an app when its row is tapped. The folder id and toolbar title
 * come from the launching intent; uid, orgID and profileType come from stored account preferences.
 * No local cache is kept: onCreate builds the list and immediately requests page zero. mListApp is
 * shared with AppListAdapter and is changed in place before each notifyDataSetChanged.
 */
package com.evsara.education.application;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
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
import com.evsara.education.application.adapter.AppListAdapter;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.ServiceUtils;
import com.evsara.education.utility.StringUtils;
import com.evsara.education.widget.swipexlistview.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class AppListActivity extends BaseActivity implements AdapterView.OnItemClickListener, XListView.IXListViewListener, AppListAdapter.onInfoItemClickListener {

    private String uid;
    private String orgID;
    private String profileType;

    private XListView appList_lv;
    private List<Map<String, String>> mListApp;
    private AppListAdapter adapterApp;

    /**
     * Sent as the folderID request parameter; replaced in onCreate by the intent extra.
     */
    private String folderID = "";

    /**
     * Ten rows per request; pageIndex is zero-based, and pageTotal is the page count from the
     * latest successful response.
     */
    private int pageSize = 10;
    private int pageIndex = 0;
    private int pageTotal = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_list_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("folderName"));
        setSupportActionBar(toolbar);

        orgID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgID", "");
        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
        // profileType falls back to "0" when nothing is stored, while uid and orgID fall back to
        // an empty string.
        profileType = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "profileType", "0");
        folderID = getIntent().getStringExtra("folderID"); //外接传递参数。

        initView();
        getAppList();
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

    private void initView() {
        appList_lv = (XListView) findViewById(R.id.appList_lv);
        appList_lv.setOnItemClickListener(this);
        appList_lv.setXListViewListener(this);
        appList_lv.setPullRefreshEnable(true);
        appList_lv.setPullLoadEnable(false);
        appList_lv.setEmptyView(findViewById(R.id.empty_view));

        mListApp = new ArrayList<>();
        adapterApp = new AppListAdapter(AppListActivity.this, mListApp);
        // The adapter reports info clicks through onInfoItemClick, separately from onItemClick on
        // the list view.
        adapterApp.setOnInfoItemClickListener(this);
        appList_lv.setAdapter(adapterApp);
    }

    private void getAppList() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("orgID", orgID);
        params.put("userID", uid);
        params.put("profileType", profileType);
        params.put("folderID", folderID);
        params.put("pageIndex", pageIndex);
        params.put("pageSize", pageSize);

        client.get(ParameterUtil.webServiceUrl + "application/GetAuthAppList", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog != null) {
                    dialog.dismiss();
                }

                int length = response.length();
                try {
                    // A body of ten characters or fewer is skipped, leaving the list and the
                    // pull-up state unchanged.
                    if (length > 10) {
                        JSONObject jo = new JSONObject(response);
                        pageTotal = jo.getInt("totalPage");
                        List<Map<String, String>> mList = StringUtils.jsonStrToListMap(jo.getString("list"));
                        // Pull-up loading is turned off only once the page just fetched is the
                        // last: totalPage 4 with pageIndex 3 gives 4 == 3 + 1.
                        if (pageTotal == pageIndex + 1) {
                            appList_lv.setPullLoadEnable(false);
                        } else {
                            appList_lv.setPullLoadEnable(true);
                        }

                        if (null != mList) {
                            // Page zero, from a refresh or the first load, discards the current
                            // rows; later pages are appended after them.
                            if (pageIndex == 0) {
                                mListApp.clear();
                            }
                            // Both branches append, since on an empty list index 0 equals size().
                            if (mListApp.isEmpty()) {
                                mListApp.addAll(0, mList);
                            } else {
                                mListApp.addAll(mListApp.size(), mList);
                            }

                            adapterApp.notifyDataSetChanged();
                        } else {
                            makeToast(AppListActivity.this, getString(R.string.str_error_data), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                        }
                        // Runs only when parsing reached this point without throwing.
                        onLoad();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                System.out.println("ERROR:" + error);
                // A failed load-more fetches the same page next time.
                if (pageIndex > 0) {
                    pageIndex--;
                }
                onLoad();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row positions from the list view are one ahead of mListApp, so position 1 maps to
        // element 0; that row's map is what ServiceUtils.openApp receives.
        Map<String, String> mMap = mListApp.get(position-1);

        ServiceUtils.openApp(mMap, AppListActivity.this);
    }

    @Override
    public void onInfoItemClick(View v, int position) {
        // Here the position is used as the index directly, without the offset that onItemClick
        // subtracts; the snackbar text is fixed.
        Map<String, String> map = mListApp.get(position);
        makeSnake(v, "应用详情页面", R.mipmap.toast_ok, Snackbar.LENGTH_SHORT);
    }

    @Override
    public void onRefresh() {
        // Zero makes the next success handler clear the list before adding the response.
        pageIndex = 0;

        getAppList();
    }

    @Override
    public void onLoadMore() {
        // Advanced before the request; a failed request steps it back in onFailure.
        pageIndex++;
        getAppList();
    }

    private void onLoad() {
        // Stops both indicators and labels the refresh time with the current local time after a
        // fixed prefix.
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
        String date = format.format(new Date());
        appList_lv.stopRefresh();
        appList_lv.stopLoadMore();
        appList_lv.setRefreshTime("刚刚"+date);
    }
}
