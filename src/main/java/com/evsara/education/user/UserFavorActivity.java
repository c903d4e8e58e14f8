/*
 * Shows the user's saved topics, news items and letters in one pull-to-refresh, pageable list,
 * plus a count per category in three tab layouts. favorType picks the category. It drives the list
 * endpoint, the JSON key rewrite, the detail screen opened on a tap and the removal request.
 * pageIndex and pageTotal control paging. mListAll is shared with FavorListAdapter, so each load
 * or removal edits it in place and then notifies the adapter. onCreate loads the counts and the
 * first page of letters, the default category.
 */
package com.evsara.education.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.R;
import com.evsara.education.letter.LetterDetailActivity;
import com.evsara.education.news.NewsDetailActivity;
import com.evsara.education.topic.TopicDetailActivity;
import com.evsara.education.user.adapter.FavorListAdapter;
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

/**
 * 收藏箱
 */
public class UserFavorActivity extends BaseActivity implements View.OnClickListener, XListView.IXListViewListener,
        AdapterView.OnItemClickListener, FavorListAdapter.onRightItemClickListener {

    /**
     * favorType is only ever "topic", "info" or "letter". It selects behaviour and is also spliced
     * into request URLs and a parameter name in onRightItemClick.
     */
    private String favorType = "letter";
    private String uid = "";
    private LinearLayout ll_topic, ll_info, ll_letter;
    /**
     * pageIndex is zero-based. pageTotal is the totalPage value from the last successful list
     * response.
     */
    private int pageSize = 10;
    private int pageIndex = 0;
    private int pageTotal = 0;
    /**
     * Created once in initView and handed to the adapter, so it must be changed in place and never
     * reassigned.
     */
    private List<Map<String, String>> mListAll;
    private FavorListAdapter adapter;
    private XListView favor_lv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorite_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_bar_favor);
        setSupportActionBar(toolbar);

        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");

        initView();
        getFavorStatistics();
        getFavorList();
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
        ll_topic = (LinearLayout) findViewById(R.id.ll_topic);
        ll_topic.setOnClickListener(this);
        ll_info = (LinearLayout) findViewById(R.id.ll_info);
        ll_info.setOnClickListener(this);
        ll_letter = (LinearLayout) findViewById(R.id.ll_letter);
        ll_letter.setOnClickListener(this);

        favor_lv = (XListView) findViewById(R.id.favor_lv);
        favor_lv.setOnItemClickListener(this);
        favor_lv.setXListViewListener(this);
        favor_lv.setPullRefreshEnable(true);
        // Load-more starts disabled and is switched on only when a response reports further pages.
        favor_lv.setPullLoadEnable(false);
        favor_lv.setEmptyView(findViewById(R.id.empty_view));

        mListAll = new ArrayList<Map<String, String>>();
        // The adapter reads rows straight from mListAll, so each change to that list must be
        // followed by notifyDataSetChanged.
        adapter = new FavorListAdapter(UserFavorActivity.this, mListAll);
        adapter.setOnRightItemClickListener(this);
        favor_lv.setAdapter(adapter);
    }

    /**
     * 用户收藏统计
     */
    private void getFavorStatistics() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid);

        // Fetches the per-category counts. It is called on start and again after each successful
        // removal.
        client.get(ParameterUtil.webServiceUrl + "system/GetUserFavorStatistics", params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (response.length() > 10) {
                    try {
                        // Each count goes into the first child of its tab layout, which must stay
                        // a TextView: ufc1 fills topics, ufc2 news items and ufc4 letters.
                        JSONObject jo = new JSONObject(response);
                        ((TextView) ll_topic.getChildAt(0)).setText(jo.getString("ufc1"));
                        ((TextView) ll_info.getChildAt(0)).setText(jo.getString("ufc2"));
                        ((TextView) ll_letter.getChildAt(0)).setText(jo.getString("ufc4"));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                System.out.println("ERROR:" + error);
            }
        });
    }

    /**
     * 用户收藏列表
     */
    private void getFavorList() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        params.put("pageIndex", pageIndex);
        params.put("pageSize", pageSize);

        // The path follows the category; for example, "topic" gives topic/GetUserFavorList.
        String method = "";
        if (favorType.equals("topic")) { // 话题
            method = "topic/GetUserFavorList";

        } else if (favorType.equals("info")) { // 资讯
            method = "info/GetUserFavorList";

        } else if (favorType.equals("letter")) { // 信箱
            method = "letter/GetUserFavorList";

        }
        client.get(ParameterUtil.webServiceUrl + method, params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Before parsing, category-specific keys are renamed to the shared Title and
                // Content so the adapter reads one set of keys; for info, only Summary becomes
                // Content. The replace acts on raw text, so a quoted key inside a value is renamed
                // too.
                if (response.length() > 10) {
                    if (favorType.equals("topic")) {
                        // 话题
                        response = response.replace("\"TopicTitle\"", "\"Title\"").replace("\"TopicContent\"", "\"Content\"");
                    } else if (favorType.equals("info")) {
                        // 资讯
                        response = response.replace("\"Title\"", "\"Title\"").replace("\"Summary\"", "\"Content\"");
                    } else if (favorType.equals("letter")) {
                        // 信箱
                        response = response.replace("\"LetterTitle\"", "\"Title\"").replace("\"LetterContent\"", "\"Content\"");
                    }

                    try {
                        JSONObject jo = new JSONObject(response);
                        pageTotal = jo.getInt("totalPage");
                        List<Map<String, String>> mList = StringUtils.jsonStrToListMap(jo.getString("list"));
                        // Example: with totalPage 3, pageIndex 2 is the last page and load-more is
                        // disabled, while pageIndex 0 or 1 leaves it enabled.
                        if (pageTotal == pageIndex + 1) { // 已是最后一页，禁止加载更多
                            favor_lv.setPullLoadEnable(false);
                        } else {
                            favor_lv.setPullLoadEnable(true);
                        }
                        // A null list keeps the current rows and shows a data-error toast instead.
                        if (mList != null) {
                            // Page zero replaces the rows, as on a refresh or a category switch.
                            // Later pages append, and adding at index 0 of an empty list is the
                            // same as appending.
                            if (pageIndex == 0) {
                                mListAll.clear();
                            }

                            if (mListAll.isEmpty()) {
                                mListAll.addAll(0, mList);
                            } else {
                                mListAll.addAll(mListAll.size(), mList);
                            }
                            adapter.notifyDataSetChanged();
                        } else
                            makeToast(UserFavorActivity.this, getString(R.string.str_error_data), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                        // This stops the refresh and load-more indicators on both parse outcomes.
                        // An exception thrown before this line skips it.
                        onLoad();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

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
    public void onClick(View v) {
        // A category switch restarts at page zero and keeps showing the old rows until the
        // response arrives. The counts are not reloaded.
        switch (v.getId()) {
            case R.id.ll_topic:
                favorType = "topic";
                pageIndex = 0;
                getFavorList();
                break;
            case R.id.ll_letter:
                favorType = "letter";
                pageIndex = 0;
                getFavorList();
                break;
            case R.id.ll_info:
                favorType = "info";
                pageIndex = 0;
                getFavorList();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions run one ahead of mListAll indexes, so position 1 opens the first entry.
        Map<String, String> mMap = mListAll.get(position - 1);
        Intent intent = null;
        if (favorType.equals("topic")) {
            intent = new Intent(UserFavorActivity.this, TopicDetailActivity.class);
            intent.putExtra("topicID", mMap.get("TopicID"));
        } else if (favorType.equals("info")) {
            intent = new Intent(UserFavorActivity.this, NewsDetailActivity.class);
            intent.putExtra("infoID", mMap.get("InfoID"));
            intent.putExtra("infoTitle", mMap.get("Title"));
        } else if (favorType.equals("letter")) {
            intent = new Intent(UserFavorActivity.this, LetterDetailActivity.class);
            intent.putExtra("letterID", mMap.get("LetterID"));
        }
        startActivity(intent);
    }

    /**
     * 取消收藏
     */
    @Override
    public void onRightItemClick(View v, int position) {
        // This uses the position as given, without the offset applied in onItemClick.
        final Map<String, String> mMap = mListAll.get(position);
        String idKey = favorType.equals("topic") ? "TopicID" : favorType.equals("info") ? "InfoID" : "LetterID";
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        // Example: for "topic", this sends topicID with the row's TopicID value, posted to
        // topic/RemoveUserFavor.
        params.put(favorType + "ID", mMap.get(idKey));
        client.post(ParameterUtil.webServiceUrl + favorType + "/RemoveUserFavor", params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (response.length() > 10) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        if (jo.getBoolean("result")) {
                            // The row is removed by the captured map rather than by position, so
                            // the right entry goes even if the list shifted while the request was
                            // pending. The counts are then fetched again.
                            mListAll.remove(mMap);
                            adapter.notifyDataSetChanged();
                            getFavorStatistics();
                            makeSnake(favor_lv, jo.getString("msg"), R.mipmap.toast_ok, Snackbar.LENGTH_SHORT);
                        } else {
                            makeSnake(favor_lv, jo.getString("msg"), R.mipmap.toast_alarm, Snackbar.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                // On failure the row stays and nothing is shown to the user.
                System.out.println("ERROR:" + error);
            }
        });
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh reloads page zero of the current category, replacing all rows.
        pageIndex = 0;
        getFavorList();
    }

    @Override
    public void onLoadMore() {
        // The index advances before the request; onFailure steps it back so that a retry asks for
        // the same page.
        pageIndex++;
        getFavorList();
    }

    private void onLoad() {
        // Stops both indicators and stamps the header with the current local time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
        String date = format.format(new Date());
        favor_lv.stopRefresh();
        favor_lv.stopLoadMore();
        favor_lv.setRefreshTime("刚刚" + date);
    }
}
