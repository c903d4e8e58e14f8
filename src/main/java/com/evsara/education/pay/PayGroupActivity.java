/*
 * Shows one pay group, with its name and description in two text views and its payable items in a
 * list, fetched once from pay/GetPayGroupInfo with the payGroupID intent extra; the toolbar title
 * comes from the payGroupName extra. Pull-to-refresh and load-more are both disabled, so that
 * single request is the only thing that fills the list. Tapping an item's action parses its
 * PayCode, a JSON string whose method field picks the route. "sms" opens the SMS composer with a
 * preset recipient and body, "mobile" asks the user to confirm the amount and then opens
 * PaymentActivity for one unit, and any other method does nothing.
 */
package com.evsara.education.pay;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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
import com.evsara.education.pay.adapter.PayItemAdapter;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.StringUtils;
import com.evsara.education.widget.swipexlistview.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PayGroupActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener,XListView.IXListViewListener,PayItemAdapter.onDoItemClickListener{

    private String uid,orgID,payGroupID;
    private TextView tv_groupName,tv_groupDesc;
    private XListView payItemList_lv;
    private PayItemAdapter adapterItem;
    /**
     * Shared by reference with adapterItem and replaced as a whole on each parsed reply.
     */
    private List<Map<String, String>> mItemList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pgroup_detail_activity);

        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML,"uid","");
        orgID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML,"orgID","");
        payGroupID = getIntent().getStringExtra("payGroupID");
        //初始化标题栏
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("payGroupName"));
        setSupportActionBar(toolbar);

        // initView must run first because the reply writes into the text views and the mItemList
        // that initView sets up.
        initView();

        // 加载数据
        getProductGroupInfo();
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
        tv_groupName = (TextView)findViewById(R.id.tv_groupName);
        tv_groupDesc = (TextView)findViewById(R.id.tv_groupDesc);
        payItemList_lv = (XListView)findViewById(R.id.payItemList_lv);
        payItemList_lv.setOnItemClickListener(this);
        payItemList_lv.setXListViewListener(this);
        // Both pull actions are off, which is why onRefresh and onLoadMore have empty bodies.
        payItemList_lv.setPullRefreshEnable(false);
        payItemList_lv.setPullLoadEnable(false);

        mItemList = new ArrayList<Map<String, String>>();
        adapterItem = new PayItemAdapter(PayGroupActivity.this, mItemList);
        adapterItem.setOnDoItemClickListener(this);
        payItemList_lv.setAdapter(adapterItem);
    }

    /**
     * 获取支付分组详情
     */
    private void getProductGroupInfo(){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("payGroupID",payGroupID);

        client.get(ParameterUtil.webServiceUrl + "pay/GetPayGroupInfo", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, String response) {
                if(dialog != null){
                    dialog.dismiss();
                }

                if (response.length() > 10) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        // The reply nests the group header under data and the items under list; a
                        // missing key makes getJSONObject or getString throw, and the catch skips
                        // the rest of the update.
                        JSONObject base =  jo.getJSONObject("data");
                        tv_groupName.setText(base.getString("GroupName"));
                        tv_groupDesc.setText(base.getString("GroupDesc"));

                        List<Map<String, String>> mList = StringUtils.jsonStrToListMap(jo.getString("list"));
                        if (mList != null) {
                            // Clearing before adding replaces the rows, so a repeated call does
                            // not duplicate items.
                            mItemList.clear();
                            mItemList.addAll(0,mList);
                            adapterItem.notifyDataSetChanged();
                        } else {
                            makeToast(PayGroupActivity.this, getString(R.string.str_error_data), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    /**
     * 支付项目选择
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // List-view positions are shifted by one before indexing mItemList, unlike onDoItemClick,
        // which indexes it directly.
        Map<String,String >  mMap = mItemList.get(position-1);
    }

    @Override
    public void onDoItemClick(View v, final int position) {
        final Map<String,String > mMap = mItemList.get(position);
        final String payItemID  = mMap.get("PayItemID");
        final String payItem  = mMap.get("ItemName");

        // PayCode must be a JSON object string; a null or malformed value makes the JSONObject
        // constructor throw, and the catch at the end of the method logs it.
        String payCode  = mMap.get("PayCode");

        try {
            JSONObject jo = new JSONObject(payCode);
            // method is compared exactly and case-sensitively, and only sms and mobile have
            // branches.
            if (jo.getString("method").equals("sms")) {
                // The smsto: URI carries the recipient from to, and the sms_body extra fills in
                // the message from code.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + jo.getString("to")));
                intent.putExtra("sms_body", jo.getString("code"));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            } else if (jo.getString("method").equals("mobile")) {
                // value stays a string and is passed through untouched, both as the amount shown
                // and as item_price.
                final String value  = jo.getString("value");

                // 确认支付金额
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
                // Width is the screen width in pixels minus 30, so a 1080-pixel screen gives 1050.
                params.width = dm.widthPixels-30 ;
                dialog.show();

                TextView delete_ok = (TextView) window.findViewById(R.id.delete_ok);
                delete_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog closes before PaymentActivity starts, so coming back shows
                        // the list without it.
                        dialog.cancel();

                        // 跳转到支付页面
                        Intent intent = new Intent(PayGroupActivity.this, PaymentActivity.class);
                        intent.putExtra("item_id", payItemID  );
                        intent.putExtra("item_name", payItem );
                        intent.putExtra("item_price", value);
                        // A purchase from a group is always one unit, and its price comes from the
                        // PayCode value rather than from an item field.
                        intent.putExtra("item_num", "1" );
                        startActivity(intent);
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
                // The prompt asks the user to confirm paying value yuan, so a value of 50 shows
                // 确定支付50元?.
                delete_tv.setText("确定支付" + value +"元?");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Left empty because pull-to-refresh is disabled in initView.
     */
    @Override
    public void onRefresh() {

    }

    /**
     * Left empty because load-more is disabled in initView.
     */
    @Override
    public void onLoadMore() {

    }
}
