/*
 * Shows the current class's topics in a paged pull-to-refresh list and handles votes, comments and
 * adding topics. On creation it first shows the last cached response for the class, then fetches
 * page 0 from GetClassTopicList. Each successful fetch overwrites the cache, resets or extends
 * mListAll, and decides whether load-more stays enabled. onRefresh, onLoadMore and the fetch
 * callbacks share pageIndex, which must match the page being requested. Votes update counts in the
 * row maps in place, and a posted comment or a set intRefresh flag reloads the first page.
 */
package com.evsara.education.topic;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.R;
import com.evsara.education.db.model.Classs;
import com.evsara.education.topic.adapter.TopicListAdapter;
import com.evsara.education.topic.bean.TopicBean;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.widget.swipexlistview.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class TopicListActivity extends BaseActivity
        implements AdapterView.OnItemClickListener, XListView.IXListViewListener {
    /**
     * Request code for the comment screen; onActivityResult refreshes only for this code combined
     * with RESULT_OK.
     */
    public static final int REQUESTCODE = 0;

    /**
     * Static flag read in onResume: while it is 1, every resume reloads the first page.
     */
    public static int intRefresh = 0;

    // VIEW
    private XListView topicList_lv;
    private TopicListAdapter adapter;
    /**
     * Backing list shared with the adapter. It is only changed in place and followed by
     * notifyDataSetChanged, never replaced, so the adapter keeps seeing the same list.
     */
    private List<Map<String, String>> mListAll;
    private FloatingActionButton btn_add;
    // DATA
    private int pageSize = 10, pageIndex = 0, pageTotal = 0;
    private String uid, orgID;
    /**
     * The class flagged as current in the local database. Its ID keys the cache, filters the
     * fetched topics and is passed to the add screen.
     */
    private Classs currentClass;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.topic_list_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.act_bar_topic);
        setSupportActionBar(toolbar);

        uid = this.getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
        orgID = this.getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgID", "");
        currentClass = DataSupport.where("blnCurrent = 1").findFirst(Classs.class);

        // initView must run first because initData fills mListAll and the adapter created there.
        // getTopicList then replaces those cached rows with a fresh page 0.
        initView();
        initData();
        getTopicList();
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

    public void initView() {
        // 问题列表
        topicList_lv = (XListView) findViewById(R.id.topicList_lv);
        topicList_lv.setEmptyView(findViewById(R.id.empty_view));
        topicList_lv.setOnItemClickListener(this);
        // Load-more starts disabled below; getTopicList enables it only when the response reports
        // pages beyond the current one.
        topicList_lv.setXListViewListener(this);
        // 设置下拉刷新
        topicList_lv.setPullRefreshEnable(true);
        // 设置加载更多
        topicList_lv.setPullLoadEnable(false);
        mListAll = new ArrayList<>();
        // 获得屏幕宽度
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        // 加载适配器
        adapter = new TopicListAdapter(this, mListAll, metric.widthPixels);

        // 点赞操作
        adapter.setOnUpClickListener(new TopicListAdapter.onUpClickListener() {
            @Override
            public void onUpClick(View v, int position) {
                voteAsyncTask(position, 1);
            }
        });
        // 踩操作
        adapter.setOnDownClickListener(new TopicListAdapter.onDownClickListener() {
            @Override
            public void onDownClick(View v, int position) {
                voteAsyncTask(position, 0);
            }
        });
        // 评论操作
        adapter.setOnCommentClickListener(new TopicListAdapter.onCommentClickListener() {
            @Override
            public void onCommentClick(View v, int position) {
                Map<String, String> map = mListAll.get(position);
                Intent intent = new Intent(TopicListActivity.this, TopicCommentActivity.class);
                intent.putExtra("topicID", map.get("TopicID"));
                intent.putExtra("referID", "0");
                // Started for a result so that a successfully posted comment (RESULT_OK) refreshes
                // the list in onActivityResult.
                startActivityForResult(intent, REQUESTCODE);
            }
        });
        topicList_lv.setAdapter(adapter);


        btn_add = (FloatingActionButton) findViewById(R.id.btn_add);
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TopicListActivity.this, TopicAddActivity.class);
                // The class ID is sent as a String. Because the add screen is started without a
                // request code, onActivityResult never sees its result.
                intent.putExtra("classID", "" + currentClass.getClassID());
                startActivity(intent);
            }
        });
    }

    public void initData() {
        // The dialog opened here is closed in this method when the cache parses, and otherwise by
        // getTopicList's callbacks.
        createDialog(this.getString(R.string.str_waiting_for_loading));
        // The cache key is the class ID plus "_topicList", so class 5 reads "5_topicList". It
        // holds the raw body of the last successful fetch, which may be a later page rather than
        // page 0.
        String result = getPrivateXml(ParameterUtil.TOPIC_LIST_MANAGEMENT_XML, currentClass.getClassID() + "_topicList", "");
        // A missing or very short cache entry (ten characters or fewer) is skipped, and the dialog
        // stays open until the network reply arrives.
        if (result.length() > 10) {
            try {
                JSONObject jo = new JSONObject(result);
                // Cached rows go in front. Page 0 from the server clears them, so they are only
                // shown until the first fetch succeeds.
                mListAll.addAll(0, TopicBean.getListMap(jo.getString("list")));
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 添加操作
        if (requestCode == REQUESTCODE && RESULT_OK == resultCode) {
            onRefresh();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 点赞异步
     *
     * @param position
     * @param voteType [0:踩;1:赞]
     */
    private void voteAsyncTask(final int position, final int voteType) {
        // map is the same row object held in mListAll, so incrementing its counts below changes
        // the displayed row without fetching again.
        final Map<String, String> map = mListAll.get(position);
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        params.put("topicID", map.get("TopicID"));
        params.put("vote", voteType + "");
        client.post(ParameterUtil.webServiceUrl + "topic/TopicVote", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (response.length() > 0) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        if (jo.getBoolean("result")) {
                            if (voteType == 1) {
                                // Counts are stored as strings, so an UpCount of "7" becomes "8".
                                // A non-numeric value throws, is caught below, and no snackbar is
                                // shown.
                                int upCount = Integer.parseInt(map.get("UpCount"));
                                map.put("UpCount", upCount + 1 + "");
                            } else {
                                int downCount = Integer.parseInt(map.get("DownCount"));
                                map.put("DownCount", downCount + 1 + "");
                            }
                            adapter.notifyDataSetChanged();
                            makeSnake(btn_add, jo.getString("msg"), R.mipmap.toast_ok, Snackbar.LENGTH_SHORT);
                        } else {
                            makeSnake(btn_add, jo.getString("msg"), R.mipmap.toast_alarm, Snackbar.LENGTH_LONG);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // An empty body is treated as a failed operation and shows the generic error
                    // toast.
                    makeToast(TopicListActivity.this, TopicListActivity.this.getString(R.string.str_error_operate), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                // A failed vote is only printed and the counts stay unchanged.
                System.out.println("ERROR:" + error);
            }
        });
    }

    /**
     * 获取问题列表
     */
    private void getTopicList() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("classID", currentClass.getClassID());
        params.put("userID", uid);
        params.put("orgID", orgID);
        params.put("pageIndex", pageIndex);
        params.put("pageSize", pageSize);
        client.get(ParameterUtil.webServiceUrl + "topic/GetClassTopicList", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                // This may be the dialog opened in initData, when the cache could not be shown.
                if (dialog != null) dialog.dismiss();
                if (response.length() > 10) {
                    // 缓存加入
                    setPrivateXml(ParameterUtil.TOPIC_LIST_MANAGEMENT_XML, currentClass.getClassID() + "_topicList", response);
                    try {
                        JSONObject jo = new JSONObject(response);
                        pageTotal = jo.getInt("totalPage");
                        List<Map<String, String>> mList = TopicBean.getListMap(jo.getString("list"));
                        // For example, with totalPage 3, load-more is disabled at pageIndex 2 and
                        // stays enabled at pageIndex 0 or 1.
                        if (pageTotal == pageIndex + 1) {
                            topicList_lv.setPullLoadEnable(false);
                        } else {
                            topicList_lv.setPullLoadEnable(true);
                        }
                        if (mList != null) {
                            // A refresh (page 0) drops all existing rows, cached ones included,
                            // before adding the new page. Later pages are appended after the last
                            // row.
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
                            makeToast(TopicListActivity.this, TopicListActivity.this.getString(R.string.str_error_data), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                        }
                        // 结束刷新
                        onLoad();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if (dialog != null) dialog.dismiss();
                // 结束刷新
                onLoad();
                // A failed load-more is asked for again by the next one.
                if (pageIndex > 0) {
                    pageIndex--;
                }
                System.out.println("ERROR:" + error);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //向下偏移一位，点击第一个无效
        Map<String, String> mMap = mListAll.get(position - 1);
        Intent intent = new Intent(this, TopicDetailActivity.class);
        intent.putExtra("topicID", mMap.get("TopicID"));
        startActivity(intent);
    }

    /**
     * [xListView]刷新
     */
    @Override
    public void onRefresh() {
        pageIndex = 0;
        getTopicList();
    }

    /**
     * [xListView]读取
     */
    @Override
    public void onLoadMore() {
        // The index is advanced before fetching because getTopicList sends the current pageIndex;
        // onFailure steps it back if the request fails.
        pageIndex++;
        getTopicList();
    }

    /**
     * [xListView]End
     */
    private void onLoad() {
        //设置下拉刷新时间格式
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
        String date = format.format(new Date());
        // Both indicators are stopped whichever gesture started the fetch, since the same callback
        // serves refresh and load-more.
        topicList_lv.stopRefresh();
        topicList_lv.stopLoadMore();
        topicList_lv.setRefreshTime("刚刚" + date);
    }

    @Override
    public void onResume() {
        // 有添加问题：刷新列表
        if (intRefresh == 1) {
            // This resets pageIndex to 0, so any pages loaded beyond the first are replaced by a
            // fresh first page.
            onRefresh();
        }
        super.onResume();
    }
}
