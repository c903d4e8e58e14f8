package com.evsara.education.pay;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.R;
import com.evsara.education.pay.adapter.PayChannelAdapter;
import com.evsara.education.utility.ParameterUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import billing.BillingService;

/**
 * 订单支付: the item, price times number and the total; the chosen channel pays the order, which is first
 * created when the caller gives no orderCode.
 */
public class PaymentActivity extends BaseActivity implements PayChannelAdapter.onCheckItemClickListener {
    private String uid = "", orgID = "", orderCode, itemID, itemName, itemPrice, itemNum;
    private int orderSource;
    private double dbl_total = 0;
    private List<Map<String, String>> mListChannel;
    private PayChannelAdapter adapterChannel;
    private TextView tv_result, btn_pay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_activity);

        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
        orgID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgID", "");
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_bar_payment));
        setSupportActionBar(toolbar);

        // 支付项目 (orderSource 1 缴费项目, 2 校园活动; the pay group passes none)
        orderCode = getIntent().getStringExtra("orderCode");
        orderSource = getIntent().getIntExtra("orderSource", 1);
        itemID = getIntent().getStringExtra("item_id");
        itemName = getIntent().getStringExtra("item_name");
        itemPrice = getIntent().getStringExtra("item_price");
        itemNum = getIntent().getStringExtra("item_num");

        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        ((TextView) findViewById(R.id.tv_itemName)).setText(itemName);
        ((TextView) findViewById(R.id.tv_price)).setText(getString(R.string.price_set, itemPrice) + "  " + getString(R.string.num_set, itemNum));
        try {
            dbl_total = Double.parseDouble(itemPrice) * Integer.parseInt(itemNum);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ((TextView) findViewById(R.id.tv_total)).setText(getString(R.string.price_set, dbl_total + ""));

        // 支付渠道, the first one chosen
        mListChannel = new ArrayList<Map<String, String>>();
        String[][] channels = {{"AliPay", "支付宝"}, {"WXPay", "微信支付"}};
        for (String[] channel : channels) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("Code", channel[0]);
            map.put("Caption", channel[1]);
            map.put("isSelect", mListChannel.isEmpty() ? "1" : "0");
            mListChannel.add(map);
        }
        adapterChannel = new PayChannelAdapter(this, mListChannel);
        adapterChannel.setOnCheckItemClickListener(this);
        ((ListView) findViewById(R.id.channel_lv)).setAdapter(adapterChannel);

        tv_result = (TextView) findViewById(R.id.tv_result);
        btn_pay = (TextView) findViewById(R.id.btn_pay);
        btn_pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (orderCode == null) {
                    addUserOrder();
                } else {
                    payOrder();
                }
            }
        });
    }

    @Override
    public void onCheckItemClick(View v, int index) {
        for (int i = 0; i < mListChannel.size(); i++) {
            mListChannel.get(i).put("isSelect", i == index ? "1" : "0");
        }
        adapterChannel.notifyDataSetChanged();
    }

    /**
     * 提交订单
     */
    private void addUserOrder() {
        createDialog(getString(R.string.str_waiting_for_loading));
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        params.put("orgID", orgID);
        params.put("orderSource", orderSource);
        params.put("itemID", itemID);
        params.put("itemName", itemName);
        params.put("itemPrice", itemPrice);
        params.put("itemNum", itemNum);
        client.post(ParameterUtil.webServiceUrl + "pay/AddUserOrder", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, String response) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (response.length() > 10) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        if (jo.getBoolean("result")) {
                            orderCode = jo.getString("OrderCode");
                            OrderListActivity.intRefresh = 1;
                            payOrder();
                        } else {
                            makeSnake(btn_pay, jo.getString("msg"), R.mipmap.toast_alarm, Snackbar.LENGTH_SHORT);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, String responseBody, Throwable error) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                Log.e("ERROR:", error.toString());
            }
        });
    }

    /**
     * 支付订单: the billing service answers whether the payment went through; the order stays unpaid otherwise.
     */
    private void payOrder() {
        String channel = "";
        for (Map<String, String> map : mListChannel) {
            if ("1".equals(map.get("isSelect"))) channel = map.get("Code");
        }
        OrderListActivity.intRefresh = 1;
        tv_result.setVisibility(View.VISIBLE);
        if (BillingService.pay(channel, orderCode, dbl_total)) {
            tv_result.setText("支付成功");
            btn_pay.setEnabled(false);
        } else {
            tv_result.setText("支付未成功，订单尚未支付");
        }
    }
}
