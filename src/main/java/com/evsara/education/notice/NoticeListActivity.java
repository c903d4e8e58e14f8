/*
 * Lists notices for the signed-in user's organisation with pull-to-refresh and page-by-page
 * loading. onCreate builds the list, shows any cached response stored under orgID + "_noticeList",
 * then requests page pageIndex from notice/GetNoticeList. Every successful response longer than 10
 * characters overwrites that cache and sets whether more pages can load. When its list parses, it
 * replaces mListAll (page 0) or extends it, and the adapter displays the result. A tap opens
 * NoticeDetailActivity with the row's map, and when that screen sets intRefresh, onResume reloads
 * from page 0.
 */
package com.evsara.education.notice;

import android.content.Intent;
import android.os.Bundle;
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
import com.evsara.education.notice.adapter.NoticeItemAdapter;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.StringUtils;
import com.evsara.education.widget.swipexlistview.XListView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class NoticeListActivity extends BaseActivity implements AdapterView.OnItemClickListener, XListView.IXListViewListener {

    private XListView noticeList_lv;
    private NoticeItemAdapter adapter;
    private List<Map<String, String>> mListAll;

    private String uid = "";
    private String orgID = "";
    /**
     * Number of rows asked for per page; it is sent with every request.
     */
    private int pageSize = 10;
    /**
     * Zero-based page to fetch next. onRefresh sets it to 0, onLoadMore raises it before the
     * request, and onFailure lowers it again when it is above 0.
     */
    private int pageIndex = 0;
    /**
     * Total page count reported by the last successful response.
     */
    private int pageTotal = 0;

    /**
     * Shared by all instances. NoticeDetailActivity sets it to 1 after a successful alarm change,
     * and onResume resets it to 0 as it reloads.
     */
    public static int intRefresh = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_list_activity);

        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
        orgID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgID", "");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_bar_notice);
        setSupportActionBar(toolbar);

        initView();
        loadLocalData();
        getNoticeList();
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
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        noticeList_lv = (XListView) findViewById(R.id.noticeList_lv);
        noticeList_lv.setOnItemClickListener(this);
        noticeList_lv.setXListViewListener(this);
        noticeList_lv.setPullRefreshEnable(true);
        // Load-more stays off until the first response decides whether more pages exist.
        noticeList_lv.setPullLoadEnable(false);
        noticeList_lv.setEmptyView(findViewById(R.id.empty_view));
        mListAll = new ArrayList<Map<String, String>>();
        adapter = new NoticeItemAdapter(this, mListAll);
        noticeList_lv.setAdapter(adapter);
    }

    private void loadLocalData() {
        // The waiting dialog is dismissed here only when the cache parses; otherwise it stays up
        // until the network request succeeds or fails.
        createDialog(getString(R.string.str_waiting_for_loading));
        String result = getPrivateXml(ParameterUtil.NOTICE_LIST_MANAGEMENT_XML, orgID + "_noticeList", "");
        if (result.length() > 10) {
            try {
                JSONObject jo = new JSONObject(result);
                // Cached rows fill the empty list first. A page-0 response later clears them, so
                // the cache only covers the wait for the network.
                mListAll.addAll(0, StringUtils.jsonStrToListMap(jo.getString("list")));
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void getNoticeList() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        params.put("orgID", orgID);
        params.put("pageIndex", pageIndex);
        params.put("pageSize", pageSize);
        client.get(ParameterUtil.webServiceUrl + "notice/GetNoticeList", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (response.length() > 10) {
                    // The same key is written for every page, so the cache holds whichever page
                    // arrived last.
                    setPrivateXml(ParameterUtil.NOTICE_LIST_MANAGEMENT_XML, orgID + "_noticeList", response);
                    try {
                        JSONObject jo = new JSONObject(response);
                        pageTotal = jo.getInt("totalPage");
                        List<Map<String, String>> mList = StringUtils.jsonStrToListMap(jo.getString("list"));
                        // With totalPage 3, pageIndex 2 is the last page and load-more is turned
                        // off; at pageIndex 0 or 1 it stays on.
                        if (pageTotal == pageIndex + 1) {
                            noticeList_lv.setPullLoadEnable(false);
                        } else {
                            noticeList_lv.setPullLoadEnable(true);
                        }

                        if (mList != null) {

                            // Page 0 replaces the list, which drops any rows taken from the cache,
                            // and later pages are appended. Both addAll calls append, since index
                            // 0 of an empty list is its end.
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
                            makeToast(NoticeListActivity.this, getString(R.string.str_error_data), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                        }

                        // Stops both the refresh and load-more indicators, as onFailure does.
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
                // A failed load-more steps back, so the next one asks for the same page again.
                if (pageIndex > 0) {
                    pageIndex--;
                }
                onLoad();
                System.out.println("ERROR:" + (error));
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Subtracts one from the list position, so position 1 maps to mListAll index 0.
        Map<String, String> mMap = mListAll.get(position - 1);
        Intent intent = new Intent(NoticeListActivity.this, NoticeDetailActivity.class);
        intent.putExtra("notice", (Serializable) mMap);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        pageIndex = 0;
        getNoticeList();
    }

    @Override
    public void onLoadMore() {
        // Pages count from 0, so the first load-more asks for page 1.
        pageIndex++;
        getNoticeList();
    }

    private void onLoad() {
        // Formats the current time with the pattern's year, month and day markers and shows it
        // after a fixed prefix as the last refresh time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
        String date = format.format(new Date());
        noticeList_lv.stopRefresh();
        noticeList_lv.stopLoadMore();
        noticeList_lv.setRefreshTime("刚刚" + date);
    }

    @Override
    public void onResume() {
        // Reloads from page 0 when the detail screen has flagged a change; the reload clears it.
        if (intRefresh == 1) {
            intRefresh = 0;
            pageIndex = 0;
            getNoticeList();
        }
        super.onResume();
    }
}
