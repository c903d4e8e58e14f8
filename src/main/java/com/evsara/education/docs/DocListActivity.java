/*
 * Shows a paged list of articles for one document, chosen by the "docID" and "docName" intent
 * extras. onCreate first fills the list from the last response cached in private storage under
 * docID + "_docList", then requests page pageIndex from docs/GetArticleList. Each parsed response
 * replaces the list when pageIndex is 0 and is appended otherwise, and its raw text is written
 * back to the cache. Pull-to-refresh resets pageIndex to 0 and load-more increments it before the
 * same getDocList call, so pageIndex is the paging state shared by the listeners and the response
 * handler. mListAll is the same list object the adapter reads, so every change only needs
 * notifyDataSetChanged.
 */
package com.evsara.education.docs;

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
import com.evsara.education.common.HtmlViewerActivity;
import com.evsara.education.docs.adapter.DocListAdapter;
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
 * 文档列表
 */
@SuppressWarnings("unchecked")
public class DocListActivity extends BaseActivity implements AdapterView.OnItemClickListener, XListView.IXListViewListener {
    private String uid = "";
    private String docID = "";
    private DocListAdapter adapter;
    private XListView docList_lv;
    /**
     * Created once in initView and handed to DocListAdapter; it is only changed in place, never
     * replaced, so the adapter keeps seeing it.
     */
    private List<Map<String, String>> mListAll;
    private int pageSize = 20;
    /**
     * pageIndex is zero-based and sent as-is to the server; pageTotal is the server's "totalPage"
     * from the latest response.
     */
    private int pageIndex = 0, pageTotal = 0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.docs_list_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("docName"));
        setSupportActionBar(toolbar);
        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
        docID = getIntent().getStringExtra("docID");
        // initView must run before both loads, because they fill mListAll and notify the adapter
        // that it creates.
        initView();
        //加载本地数据
        loadLocalData();
        getDocList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Enabling the up arrow here makes the toolbar's home item appear, which
        // onOptionsItemSelected turns into finish().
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
        docList_lv = (XListView) findViewById(R.id.docList_lv);

        docList_lv.setOnItemClickListener(this);
        docList_lv.setXListViewListener(this);
        docList_lv.setPullRefreshEnable(true);
        // Load-more starts off and is switched on only after a response shows that more pages
        // remain.
        docList_lv.setPullLoadEnable(false);
        docList_lv.setEmptyView(findViewById(R.id.empty_view));

        mListAll = new ArrayList<Map<String, String>>();
        adapter = new DocListAdapter(this, mListAll);
        docList_lv.setAdapter(adapter);
    }


    /**
     * 加载本地数据
     */
    private void loadLocalData() {
        // The dialog is dismissed here if the cache parses, otherwise by whichever network
        // callback runs first.
        createDialog(getString(R.string.str_waiting_for_loading));
        //获取本地数据
        String result = getPrivateXml(ParameterUtil.DOC_LIST_MANAGEMENT_XML, docID + "_docList", "");
        // Stored strings of 10 characters or fewer, including the "" default when nothing was
        // cached, count as no cached data.
        if (result.length() > 10) {
            try {
                JSONObject jo = new JSONObject(result);
                // mListAll is still empty here, so inserting at 0 just fills it; the page-0
                // response clears it again.
                mListAll.addAll(0, StringUtils.jsonStrToListMap(jo.getString("list")));
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            } catch (Exception e) {
                // A parse failure leaves the list empty and the dialog open until the network
                // request answers.
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取文档列表数据
     */
    private void getDocList() {
        //创建异步对象
        AsyncHttpClient client = new AsyncHttpClient();
        //创建请求参数
        RequestParams params = new RequestParams();
        params.put("docID", docID);
        params.put("pageIndex", pageIndex);
        params.put("pageSize", pageSize);
        //发送请求
        client.get(ParameterUtil.webServiceUrl + "docs/GetArticleList", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if(dialog != null) {
                    dialog.dismiss();
                }
                //解析数据
                if (response.length() > 10) {
                    // Every response longer than 10 characters is cached under the same key,
                    // whichever page it is, so the cache holds the most recently fetched page.
                    setPrivateXml(ParameterUtil.DOC_LIST_MANAGEMENT_XML, docID + "_docList", response);
                    try {
                        JSONObject jo = new JSONObject(response);
                        pageTotal = Integer.parseInt(jo.getInt("totalPage") + "");
                        List<Map<String, String>> mList = StringUtils.jsonStrToListMap(jo.getString("list"));

                        //设置是否可以加载更多
                        if (pageTotal == (pageIndex + 1)) {
                            docList_lv.setPullLoadEnable(false);
                        } else {
                            docList_lv.setPullLoadEnable(true);
                        }

                        if (mList != null) {
                            //如果是首次加载则清空原数据
                            if (pageIndex == 0) {
                                mListAll.clear();
                            }
                            //添加数据
                            if (mListAll.isEmpty()) {
                                mListAll.addAll(0, mList);
                            } else {
                                mListAll.addAll(mListAll.size(), mList);
                            }
                            //通知适配器数据有变动
                            adapter.notifyDataSetChanged();
                        } else {
                            // A missing "list" keeps the rows already shown and only shows a
                            // toast.
                            makeToast(DocListActivity.this, getString(R.string.str_error_data), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                        }
                        // The refresh and load-more indicators stop after a response parses, and
                        // onFailure stops them too. A short response or a parse error leaves them
                        // running.
                        onLoad();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            //请求失败时调用
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if(dialog != null) {
                    dialog.dismiss();
                }
                System.out.println("ERROR:" + error);
                // A failed load-more fetches the same page next time.
                if (pageIndex > 0) {
                    // The index never drops below 0, so a failed refresh simply stays on the first
                    // page.
                    pageIndex--;
                }
                onLoad();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 列表带有下拉刷新头部，位置需减一
        int pos = position - 1;
        // position counts the list's pull-to-refresh header, so pos is the index into mListAll;
        // "Title" and "ArticleID" are keys of the server's list items.
        Map<String, String> map = mListAll.get(pos);
        String title = map.get("Title");
        String articleID = map.get("ArticleID");

        Intent intent = new Intent(this, HtmlViewerActivity.class);
        intent.putExtra("title", title);
        // The article is fetched by HtmlViewerActivity from GetArticleContent with the ArticleID
        // as a query parameter; the title goes along for display.
        intent.putExtra("url", ParameterUtil.webServiceUrl + "docs/GetArticleContent?articleID=" + articleID);
        startActivity(intent);

    }

    @Override
    public void onRefresh() {
        // Because pageIndex is 0, the response handler clears mListAll before adding the new rows.
        pageIndex = 0;
        getDocList();
    }

    @Override
    public void onLoadMore() {
        // The index advances before the request completes; onFailure moves it back if the request
        // fails.
        pageIndex += 1;
        getDocList();
    }

    private void onLoad() {
        // The refresh time label shows "刚刚" followed by the current time in this pattern; it is
        // updated on every success and failure that reaches onLoad.
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        String date = format.format(new Date());
        docList_lv.stopRefresh();
        docList_lv.stopLoadMore();
        docList_lv.setRefreshTime("刚刚" + date);
    }
}
