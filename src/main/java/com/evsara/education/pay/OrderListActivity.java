/*
 * Shows the signed-in user's orders in a paged, pull-to-refresh list, where each row can open its
 * log, go to payment or be cancelled. On start it fills the list from the last server response
 * stored under the user's id, then requests page 0 from pay/GetUserOrderList. pageIndex is shared
 * state: onRefresh, onRestart and a successful cancel reset it to 0, and onLoadMore advances it.
 * The response handler either replaces mListAll (page 0) or appends to it. The adapter holds the
 * same mListAll instance, so each change is followed by notifyDataSetChanged.
 */
package com.evsara.education.pay;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.R;
import com.evsara.education.pay.adapter.OrderAdapter;
import com.evsara.education.pay.bean.OrderBean;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.StringUtils;
import com.evsara.education.widget.swipexlistview.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OrderListActivity extends BaseActivity implements AdapterView.OnItemClickListener,XListView.IXListViewListener,OrderAdapter.onLogClickListener,OrderAdapter.onCancelClickListener,OrderAdapter.onPaymentClickListener {
    private XListView orderList_lv;
    private OrderAdapter adapter;
    /**
     * Backing list shared with the adapter by reference; it is only assigned in initView and is
     * mutated in place afterwards, so the adapter always sees the current rows.
     */
    private List<Map<String, String>> mListAll;
    private String uid="";

    /**
     * Public static flag that this class only reads, in onRestart: when it is 1, coming back to
     * this screen reloads page 0; nothing in this class resets it.
     */
    public static int intRefresh=0;//刷新标志0不刷新，1刷新

    /**
     * pageIndex is zero-based and names the page requested next; pageTotal holds totalPage from
     * the latest parsed reply; pageSize is sent unchanged with every request.
     */
    private int pageSize=10,pageIndex=0,pageTotal=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_list_activity);

        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML,"uid","");
        //初始化标题栏
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_bar_orderList));
        setSupportActionBar(toolbar);

        // initView must run before either load, since it creates mListAll and the adapter that
        // both loads write into.
        initView();

        // 加载数据
        loadLocalData();
        // Rows shown from the cache are replaced when the network page 0 arrives, because a page-0
        // reply clears mListAll before adding.
        getOrderList();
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
        orderList_lv = (XListView) findViewById(R.id.orderList_lv);
        orderList_lv.setOnItemClickListener(this);
        orderList_lv.setXListViewListener(this);
        orderList_lv.setPullRefreshEnable(true);
        orderList_lv.setPullLoadEnable(false);
        orderList_lv.setEmptyView(findViewById(R.id.empty_view));

        mListAll = new ArrayList<Map<String, String>>();
        adapter = new OrderAdapter(OrderListActivity.this, mListAll);
        adapter.setOnLogClickListener(this);
        adapter.setOnCancelClickListener(this);
        adapter.setOnPaymentClickListener(this);
        orderList_lv.setAdapter(adapter);
    }

    /**
     * 加载本地存储数据
     */
    private void loadLocalData() {
        // The dialog field is dismissed below only after cached rows parse; otherwise only the
        // network callbacks dismiss it, and only when it is non-null.
        createDialog(getString(R.string.str_waiting_for_loading));

        // Falls back to "0" when nothing is cached; that one-character default, like any stored
        // body of ten characters or fewer, fails the length check and skips parsing.
        String result = getPrivateXml(ParameterUtil.ORDER_LIST_MANAGEMENT_XML, uid+"orderList", "0");
        if(result.length()>10){
            try {
                JSONObject jo = new JSONObject(result);

                // mListAll is still empty here because initView has just created it and the
                // network request has not been sent yet, so index 0 is the start of the list.
                mListAll.addAll(0,OrderBean.getListMap(jo.getString("list")));
                adapter.notifyDataSetChanged();

                dialog.dismiss();
            }
            catch (Exception e){
                // A malformed cache entry is only logged, and the list stays empty until the
                // network reply.
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取订单列表
     */
    public void getOrderList()
    {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid );
        params.put("pageIndex", pageIndex);
        params.put("pageSize", pageSize);

        // The handler runs asynchronously, so pageIndex and uid are read when the reply arrives,
        // not when the request was built.
        client.get(ParameterUtil.webServiceUrl + "pay/GetUserOrderList", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, String response) {
                if(dialog != null){
                    dialog.dismiss();
                }
                if(response.length()>10)
                {
                    // 将返回数据本地存储
                    setPrivateXml(ParameterUtil.ORDER_LIST_MANAGEMENT_XML,uid+"orderList", response);

                    try {
                        JSONObject jo =  new JSONObject(response);
                        // getInt throws if totalPage is missing, which sends control to the catch
                        // and skips the row and indicator updates below.
                        pageTotal = jo.getInt("totalPage");

                        // 将JSONObject对象 装换成 list<map>对象
                        List<Map<String, String>> mList = OrderBean.getListMap(jo.getString("list"));

                        // pageIndex is zero-based, so with totalPage 3 load-more is turned off
                        // once page index 2 has arrived; for every other combination it is turned
                        // on.
                        if(pageTotal==pageIndex +1){
                            orderList_lv.setPullLoadEnable(false);
                        }
                        else{
                            orderList_lv.setPullLoadEnable(true);
                        }
                        if(mList!=null)
                        {
                            // A page-0 reply from the first load, a refresh, a restart or a
                            // post-cancel reload replaces all rows, including cached ones; later
                            // pages are appended.
                            if(pageIndex ==0)
                            {
                                mListAll.clear();
                            }
                            // Both branches put the new rows after the existing ones, since on an
                            // empty list index 0 equals the size.
                            if(mListAll.isEmpty()){
                                mListAll.addAll(0,mList);
                            }
                            else{
                                mListAll.addAll(mListAll.size(),mList);
                            }
                            adapter.notifyDataSetChanged();
                        }
                        else{
                            // A null list leaves the rows unchanged and shows an error toast.
                            makeToast(OrderListActivity.this, getString(R.string.str_error_operate), R.mipmap.toast_alarm,Toast.LENGTH_SHORT);
                        }

                        // Runs for null and non-null lists alike, stopping both pull indicators.
                        onLoad();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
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

    /**
     * 项目点击事件
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions from the list view are shifted by one before indexing mListAll, while the
        // adapter callbacks below index it directly.
        Map<String,String >  map = mListAll.get(position-1);

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLogClick(View v, final int position) {
        // Only OrderID is forwarded, and OrderLogActivity reads it back as its orderID extra.
        final Map<String,String > mMap = mListAll.get(position);
        // 跳转到订单日志页面
        Intent intent = new Intent(OrderListActivity.this, OrderLogActivity.class );
        intent.putExtra("orderID", mMap.get("OrderID")  );
        startActivity(intent);
    }

    @Override
    public void onPaymentClick(View v, int position) {
        final Map<String,String > mMap = mListAll.get(position);

        // 跳转到支付页面
        Intent intent = new Intent(OrderListActivity.this, PaymentActivity.class );
        intent.putExtra("orderCode", mMap.get("OrderCode")  );
        // OrderSource must hold a decimal integer and OrderDetail must parse to at least one
        // entry; only the first entry's ID, name, price and count are forwarded, all as strings.
        intent.putExtra("orderSource", Integer.parseInt(mMap.get("OrderSource"))  );
        List<Map<String,String >>  mListDetail =  StringUtils.jsonStrToListMap(mMap.get("OrderDetail"));
        intent.putExtra("item_id", mListDetail.get(0).get("ItemID")  );
        intent.putExtra("item_name", mListDetail.get(0).get("ItemName")  );
        intent.putExtra("item_price", mListDetail.get(0).get("ItemPrice")  );
        intent.putExtra("item_num", mListDetail.get(0).get("ItemNum")  );
        startActivity(intent);
    }

    /**
     * 取消订单
     */
    @Override
    public void onCancelClick(View v,int position) {
        final Map<String,String > mMap = mListAll.get(position);

        // This local dialog shadows the inherited dialog field, so every dialog reference in the
        // listeners below, including the dismiss calls in the HTTP callbacks, targets this
        // confirmation dialog.
        final Dialog dialog = new Dialog(this, R.style.dialog_translucent);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha=0.92f;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(params);
        View more_pop_menu = LayoutInflater.from(this).inflate(R.layout.dialog_alert_delete, null);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(more_pop_menu);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Width is the screen width in pixels minus 30, so a 1080-pixel screen gives 1050; height
        // and width are written into the params object after setAttributes was already called with
        // it.
        params.width = dm.widthPixels-30 ;
        dialog.show();

        TextView delete_ok = (TextView) window.findViewById(R.id.delete_ok);
        delete_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes before the request is sent; success or a server refusal is
                // reported through a snackbar on the toolbar, while a transport failure is only
                // logged.
                dialog.cancel();

                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                params.put("userID",uid);
                params.put("orderID",mMap.get("OrderID"));
                client.post(ParameterUtil.webServiceUrl + "pay/UserCancelOrder", params, new TextHttpResponseHandler()
                {

                    @Override
                    public void onSuccess(int statusCode, org.apache.http.Header[] headers, String response) {
                        if(dialog != null){
                            dialog.dismiss();
                        }

                        if(response.length() > 10) {
                           try {
                               JSONObject jo =  new JSONObject(response);

                                // On success the list reloads from page 0, so the cancelled
                                // order's new state replaces its old row; on refusal the server's
                                // msg is shown and nothing reloads.
                                if (jo.getBoolean("result")) {
                                    makeSnake(toolbar, jo.getString("msg"), R.mipmap.toast_ok, Snackbar.LENGTH_SHORT);

                                    //刷新
                                    pageIndex = 0;
                                    getOrderList();
                                } else {
                                    makeSnake(toolbar, jo.getString("msg"), R.mipmap.toast_alarm, Snackbar.LENGTH_SHORT);
                                }
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseBody, Throwable error) {
                        if(dialog != null){
                            dialog.dismiss();
                        }
                        Log.e("ERROR:", error.toString());
                    }
                });
            }
        });
        TextView delete_cancel = (TextView) window.findViewById(R.id.delete_cancel);
        delete_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        TextView delete_tv  = (TextView) window.findViewById(R.id.delete_tv);
        delete_tv.setText(getString(R.string.delete_confirm_tips));
    }

    @Override
    public void onRefresh() {
        // Refresh always restarts at page 0, and mListAll is cleared only when that reply arrives.
        pageIndex = 0;
        getOrderList();
    }

    @Override
    public void onLoadMore() {
        // The index advances before the request so getOrderList sends the next page number; from
        // page 0 it asks for page 1.
        pageIndex++;
        getOrderList();
    }

    @Override
    public void onRestart() {
        // Reloads only when the static flag is 1; the reload starts at page 0 and replaces the
        // rows.
        if(intRefresh ==1){
            pageIndex =0;
            getOrderList();
        }
        super.onRestart();
    }

    private void onLoad() {
        // The label is "刚刚" (just now) followed by the current local time as year, month, day,
        // hour and minute.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
        String date = formatter.format(new Date());

        // Both indicators are stopped because the same completion path serves refresh and
        // load-more.
        orderList_lv.stopRefresh();
        orderList_lv.stopLoadMore();
        orderList_lv.setRefreshTime("刚刚" + date);
    }
}
