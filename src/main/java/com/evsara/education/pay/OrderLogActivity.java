/*
 * Lists the log entries of one order, whose id arrives as the orderID intent extra, in a
 * pull-to-refresh list that pages through pay/GetOrderLogList. pageIndex drives both the request
 * and how the reply is merged: page 0 replaces mListAll and later pages append. The adapter shares
 * mListAll by reference and is notified after each change. Nothing is cached, and no item clicks
 * are wired.
 */
package com.evsara.education.pay;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.R;
import com.evsara.education.pay.adapter.OrderLogAdapter;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.StringUtils;
import com.evsara.education.widget.swipexlistview.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OrderLogActivity extends BaseActivity implements View.OnClickListener,XListView.IXListViewListener {
    private XListView orderLog_listV;
    private OrderLogAdapter adapter;
    private List<Map<String, String>> mListAll;
    /**
     * orderID is read once in onCreate and reused for every page request.
     */
    private String uid="",orderID="";

    /**
     * pageIndex is zero-based and names the page requested next; each parsed reply overwrites
     * pageTotal.
     */
    private int pageSize=10,pageIndex=0,pageTotal=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_log_activity);

        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML,"uid","");
        orderID = getIntent().getStringExtra("orderID");
        //初始化标题栏
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_bar_orderLog));
        setSupportActionBar(toolbar);

        // initView must come before getOrderLog, which writes into the mListAll and adapter that
        // initView creates.
        initView();

        // 加载数据
        getOrderLog();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //设置返回键可用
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
     * 初始化视图控件
     */
    private void initView() {
        orderLog_listV = (XListView)findViewById(R.id.orderLog_lv);
        orderLog_listV.setXListViewListener(this);
        orderLog_listV.setPullRefreshEnable(true);
        // Load-more starts disabled and is enabled only by a reply showing that more pages remain.
        orderLog_listV.setPullLoadEnable(false);

        mListAll = new ArrayList<Map<String, String>>();
        adapter = new OrderLogAdapter(OrderLogActivity.this, mListAll);
        orderLog_listV.setAdapter(adapter);
    }

    private void getOrderLog(){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("orderID",orderID);
        params.put("pageIndex", pageIndex);
        params.put("pageSize", pageSize);

        client.get(ParameterUtil.webServiceUrl + "pay/GetOrderLogList", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, String response) {
                // This class never creates a dialog itself, so this only dismisses one that the
                // inherited field already holds.
                if(dialog != null){
                    dialog.dismiss();
                }
                // Bodies of ten characters or fewer are ignored without touching rows or
                // indicators.
                int length = response.length();
                try {
                    if(length>10) {
                        JSONObject jo =  new JSONObject(response);
                        pageTotal = jo.getInt("totalPage");

                        // 将JSONObject对象 装换成 list<map>对象
                        List<Map<String, String>> mList = StringUtils.jsonStrToListMap(jo.getString("list"));

                        // With totalPage 2, page index 1 is the last one, so load-more turns off
                        // after it; a totalPage of 0 (no log entries) turns it off too.
                        if(pageTotal<=pageIndex+1){
                            orderLog_listV.setPullLoadEnable(false);
                        }
                        else {
                            orderLog_listV.setPullLoadEnable(true);
                        }

                        if (mList != null) {
                            // Page 0 replaces all rows and later pages are appended, since on an
                            // empty list index 0 equals the size.
                            if(pageIndex==0){
                                mListAll.clear();
                            }
                            if(mListAll.isEmpty()){
                                mListAll.addAll(0,mList);
                            }
                            else{
                                mListAll.addAll(mListAll.size(),mList);
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            // A null list shows an error toast and leaves the rows unchanged.
                            makeToast(OrderLogActivity.this, getString(R.string.str_error_data), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                        }
                        // Called only after a reply is parsed, stopping whichever indicator is
                        // active.
                        onLoad();
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseBody, Throwable error) {
                if(dialog != null){
                    dialog.dismiss();
                }
                // A failed load stops both indicators; a failed load-more steps back to the page shown.
                onLoad();
                if(pageIndex > 0){
                    pageIndex--;
                }
                System.out.println("ERROR:" + error);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The switch has no cases, so clicks routed here do nothing.
        switch (v.getId()) {
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Refresh restarts at page 0, and the rows are replaced when that reply arrives.
        pageIndex=0;
        getOrderLog();
    }

    @Override
    public void onLoadMore() {
        // Advances before the request, so from page 0 it asks for page 1; onFailure steps it back
        // if that request fails.
        pageIndex=pageIndex+1;
        getOrderLog();
    }

    /**
     * Stops both indicators, because refresh and load-more share this completion path, and stamps
     * the current time after "刚刚".
     */
    private void onLoad() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
        String date = formatter.format(new Date());

        orderLog_listV.stopRefresh();
        orderLog_listV.stopLoadMore();
        orderLog_listV.setRefreshTime("刚刚" + date);
    }

}
