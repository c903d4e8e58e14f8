/*
 * Shows a paged list of topics for the current class, fetched from topic/GetClassTopicList.
 * onCreate reads uid and orgID from private preferences and the row flagged blnCurrent = 1, then
 * calls initView, initData and getClassWallList in that order. initView creates the list and its
 * adapter, initData shows the cached reply, and getClassWallList requests page pageIndex. Pulling
 * down (onRefresh) and pulling up (onLoadMore) move pageIndex and call the same request. mListAll
 * is the adapter's backing list: it is changed in place, and each change is followed by
 * notifyDataSetChanged.
 */
package com.evsara.education.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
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
import com.evsara.education.db.model.Classs;
import com.evsara.education.profile.adapter.ClassWallAdapter;
import com.evsara.education.topic.TopicDetailActivity;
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

public class ClassWallActivity extends BaseActivity implements AdapterView.OnItemClickListener,XListView.IXListViewListener{
    public static final int REQUESTCODE = 0;
    private XListView topicList_lv;
    private ClassWallAdapter adapter ;
    private Classs currentClass;
    /**
     * This is the list instance handed to ClassWallAdapter. It is cleared and extended but never
     * replaced, so the adapter always sees the current rows.
     */
    private List<Map<String,String>> mListAll;
    private String uid;
    private String orgID;
    /**
     * Number of topics asked for per request. It is sent with pageIndex, so page n covers items
     * n*10 to n*10+9.
     */
    private int pageSize = 10;
    /**
     * This is the zero-based page requested next. onRefresh resets it to 0, and onLoadMore
     * increments it before the request; a failed load-more steps it back.
     */
    private int pageIndex = 0;
    /**
     * Total page count reported by the server as totalPage. It is compared with pageIndex + 1 to
     * decide whether pulling up stays enabled.
     */
    private int pageTotal = 0;
    public static int intRefresh = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.class_wall_activity);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.act_bar_class_wall));
        setSupportActionBar(toolbar);
	    /* get user ID and org ID */
        uid=getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML,"uid","");
        orgID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML,"orgID","");
        // Takes the class that ClassSelectActivity marked as current. getClassWallList reads its
        // ID, so a current class must exist before this screen opens.
        currentClass = DataSupport.where("blnCurrent = 1").findFirst(Classs.class);
        initView();
        initData();
        getClassWallList();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.actbar_close);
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
	
	public void initView(){
        topicList_lv = (XListView)findViewById(R.id.topicList_lv);
        // The empty view is shown while mListAll has no rows, for example when there is no cache
        // and no reply yet.
        topicList_lv.setEmptyView(findViewById(R.id.empty_view));

        topicList_lv.setOnItemClickListener(this);
        topicList_lv.setXListViewListener(this);
        topicList_lv.setPullRefreshEnable(true);
        topicList_lv.setPullLoadEnable(true);

        mListAll = new ArrayList<>();
        DisplayMetrics metric = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metric);
        adapter = new ClassWallAdapter(this, mListAll);
        topicList_lv.setAdapter(adapter);
	}

    /**
     * The cache key is built from orgID alone, not the class ID. It holds whichever page reply was
     * received last.
     */
    public void initData(){
        //创建等待框
        createDialog(getString(R.string.str_waiting_for_loading));
        //读取本地缓存的列表
        String result = getPrivateXml(ParameterUtil.TOPIC_LIST_MANAGEMENT_XML,orgID+"_topicList","");
        // A stored value of 10 characters or fewer, including the "" default, counts as no cache.
        // In that case the waiting dialog stays up until the request callback dismisses it.
        if(result.length()>10){
            try {
                JSONObject jo = new JSONObject(result);
                // mListAll was just created empty in initView, so inserting at index 0 simply
                // fills it with the cached topics.
                mListAll.addAll(0,TopicBean.getListMap(jo.getString("list")));
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void getClassWallList(){
        //请求参数
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // currentClass must be non-null here. It is the row found in onCreate.
        params.put("classID",currentClass.getClassID());
        params.put("userID", uid);
        params.put("blnInclude", 1);
        params.put("orgID", orgID);
        params.put("pageIndex", pageIndex);
        params.put("pageSize", pageSize);
        client.get(ParameterUtil.webServiceUrl + "topic/GetClassTopicList", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog!=null)dialog.dismiss();
                // A reply of 10 characters or fewer is ignored entirely, so the list and pageIndex
                // stay as they were.
                if(response.length()>10){
                    // The raw reply is cached before it is parsed, so a reply that later fails to
                    // parse still replaces the cached list.
                    setPrivateXml(ParameterUtil.TOPIC_LIST_MANAGEMENT_XML,orgID+"_topicList",response);
                    try {
                        JSONObject jo = new JSONObject(response);
                        pageTotal = jo.getInt("totalPage");
                        List<Map<String,String>> mList = TopicBean.getListMap(jo.getString("list"));
                        // For example, with totalPage 3 and pageIndex 2, 3 == 3, so pulling up is
                        // turned off. With pageIndex 0 it stays on. A totalPage of 0 never equals
                        // pageIndex + 1, so pulling up stays enabled.
                        if (pageTotal == pageIndex + 1) {
                            //停止上拉加载
                            topicList_lv.setPullLoadEnable(false);
                        }else{
                            topicList_lv.setPullLoadEnable(true);
                        }
                        if(mList!=null){
                            // Page 0 comes from the first load or a refresh. Clearing the list
                            // first makes the fresh reply replace the cached rows instead of
                            // adding to them.
                            if(pageIndex == 0){
                                mListAll.clear();
                            }
                            // Both branches append mList after any existing rows, since index 0 of
                            // an empty list equals its size.
                            if(mListAll.isEmpty()){
                                mListAll.addAll(0,mList);
                            }else{
                                mListAll.addAll(mListAll.size(),mList);
                            }
                            adapter.notifyDataSetChanged();
                        }else{
                            // When the list field does not parse into a list, only a toast is
                            // shown. Unlike the exception path below, pageIndex is not stepped
                            // back here.
                            makeToast(ClassWallActivity.this, getString(R.string.str_error_data),R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                        }
                        /* 任务执行结束，停止更新或加载 */
                        onLoad();
                    }catch (Exception ex){
                        ex.printStackTrace();
                        // A load-more whose reply does not parse fetches the same page next time.
                        if (pageIndex > 0) {
                            pageIndex--;
                        }
                        onLoad();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if (dialog!=null)dialog.dismiss();
                System.out.println("ERROR:" + error );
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
        // Click positions are one ahead of mListAll indexes, so position 1 reads mListAll.get(0).
        Map<String,String> mMap = mListAll.get(position-1);
        Intent intent = new Intent(this, TopicDetailActivity.class);
        // The topic is identified to TopicDetailActivity by the TopicID value of the tapped row,
        // passed as the topicID extra.
        intent.putExtra("topicID",mMap.get("TopicID"));
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // Restarting at page 0 makes a successful reply clear the list and reload from the first
        // page.
        pageIndex = 0;
        getClassWallList();
    }

    @Override
    public void onLoadMore() {
        // pageIndex is incremented before the request is sent. The failure and parse-error paths
        // step it back so the same page is asked for next time.
        pageIndex++;
        getClassWallList();
    }
    /**
     * Ends both the pull-down and pull-up indicators and stamps the refresh time. It is reached
     * after a reply of more than ten characters, parsed or not, and after a failed request.
     */
    private void onLoad() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
        String date = format.format(new Date());
        topicList_lv.stopRefresh();
        topicList_lv.stopLoadMore();
        topicList_lv.setRefreshTime("刚刚"+date);
    }
}
