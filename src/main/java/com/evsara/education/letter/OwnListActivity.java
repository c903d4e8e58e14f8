/*
 * Lists the letters the current user created, paged from the letter/GetCreatedLetterList web
 * service with no filters and no local cache. pageIndex and pageTotal are shared between the list
 * callbacks and getOwnList: onRefresh and a flagged onResume reset them to page 0, and onLoadMore
 * advances them. The response handler then replaces or appends rows and keeps load-more on until
 * the last page. Tapping a row opens its detail screen by LetterID.
 */
package com.evsara.education.letter;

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
import com.evsara.education.letter.adapter.OwnListAdapter;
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

public class OwnListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, XListView.IXListViewListener {

    private String uid = "";
    private String orgID = "";

    private XListView ownList_lv;
    private BaseAdapter adapter;
    private List<Map<String, String>> mListAll;

    private int pageSize = 10;
    private int pageIndex = 0;
    private int pageTotal = 0;

    /**
     * Static and shared. When it equals 1, onResume reloads the first page and clears it.
     */
    public static int intRefresh=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.letter_own_activity);
        // The toolbar must be set as the support action bar here so onCreateOptionsMenu can call
        // getSupportActionBar to show the up arrow.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_bar_own);
        setSupportActionBar(toolbar);
        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
        orgID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgID", "");
        // initView must run before getOwnList because it creates mListAll and the adapter that the
        // response fills.
        initView();
        getOwnList();
    }

    /**
     * 设置ToolBar
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The up arrow arrives as android.R.id.home, which onOptionsItemSelected answers by
        // finishing this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * ToolBar应用事件
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    //--------------------------------------------------------------------

    private void initView() {
        ownList_lv = (XListView) findViewById(R.id.ownList_lv);
        ownList_lv.setOnItemClickListener(this);
        ownList_lv.setXListViewListener(this);
        //是否可以下拉刷新
        ownList_lv.setPullRefreshEnable(true);
        //是否可以加载更多
        ownList_lv.setPullLoadEnable(false);
        //空List显示图层
        ownList_lv.setEmptyView(findViewById(R.id.empty_view));

        // Created once and only changed in place afterwards, so the adapter always reads the same
        // list.
        mListAll = new ArrayList<>();
        adapter = new OwnListAdapter(this, mListAll);
        ownList_lv.setAdapter(adapter);
    }


    /**
     * 获取本人创建的信件列表
     */
    private void getOwnList(){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        params.put("orgID", orgID);
        params.put("pageIndex", pageIndex);
        params.put("pageSize", pageSize);
        client.get(ParameterUtil.webServiceUrl + "letter/GetCreatedLetterList", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog != null) dialog.dismiss();
                int length = response.length();
                try {
                    // Responses of 10 characters or fewer are not parsed, and the rows stay as
                    // they are.
                    if (length > 10) {
                        JSONObject jo = new JSONObject(response);
                        pageTotal = jo.getInt("totalPage");
                        List<Map<String, String>> mList = StringUtils.jsonStrToListMap(jo.getString("list"));
                        // Example: totalPage 1 with pageIndex 0 gives 1 == 1, so load-more is
                        // switched off; totalPage 4 at pageIndex 0 keeps it on.
                        if (pageTotal == pageIndex + 1) {
                            ownList_lv.setPullLoadEnable(false);
                        } else {
                            ownList_lv.setPullLoadEnable(true);
                        }
                        if (mList != null) {
                            // Page 0 drops the old rows first while later pages keep them, so in
                            // both branches the new rows are placed after any existing ones.
                            if (pageIndex == 0) mListAll.clear();
                            if (mListAll.isEmpty()) {
                                mListAll.addAll(0, mList);
                            } else {
                                mListAll.addAll(mListAll.size(), mList);
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            makeToast(OwnListActivity.this, getString(R.string.str_error_data), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                        }
                        onLoad();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if (dialog != null) dialog.dismiss();
                // A failed load-more steps back, so the next one asks for the same page again.
                if (pageIndex > 0) pageIndex--;
                onLoad();
                System.out.println("ERROR:" + error);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions run one ahead of mListAll, so position 1 maps to index 0.
        Map<String, String> mMap = mListAll.get(position - 1);
        Intent intent = new Intent(this, LetterDetailActivity.class);
        intent.putExtra("letterID", mMap.get("LetterID"));
        startActivity(intent);
    }
    @Override
    public void onRefresh() {
        pageIndex = 0;
        getOwnList();
    }

    @Override
    public void onLoadMore() {
        // Moves to the next page before fetching; after pages 0 and 1 this requests page 2, and
        // its rows are appended.
        pageIndex++;
        getOwnList();
    }

    private void onLoad() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
        String date = format.format(new Date());
        ownList_lv.stopRefresh();
        ownList_lv.stopLoadMore();
        ownList_lv.setRefreshTime("刚刚" + date);
    }

    @Override
    public void onResume() {
        if(intRefresh==1) {
            // The flag is cleared before fetching, so setting it once causes one reload rather
            // than one on every later resume.
            intRefresh = 0;
            pageIndex = 0;
            getOwnList();
        }
        super.onResume();
    }
}
