/*
 * Settings screen for the signed-in account. It holds switches for automatic attendance and
 * reminders, persisted as "1" or "0" in the settings XML, plus WeChat binding status, the app
 * version and update check, image-cache size and clearing, an about page and logout. onCreate
 * loads uid, orgID and openid from the account XML before initView, which reads openid to label
 * the binding row and wires each clickable row to onClick. onClick then dispatches by view id.
 * testWXBind posts the user and org ids to the server and reports the returned message in a
 * snackbar.
 */
package com.evsara.education.system;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.DBContextApplication;
import com.evsara.education.R;
import com.evsara.education.common.HtmlViewerActivity;
import com.evsara.education.user.LoginActivity;
import com.evsara.education.utility.DateUtils;
import com.evsara.education.utility.GlideCacheUtils;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.ServiceUtils;

import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

public class SystemSettingActivity extends BaseActivity implements View.OnClickListener {
    private SwitchButton auto_check, auto_alarm;
    private String versionName;
    private LinearLayout ll_version_check,ll_clear_cache,ll_bindWX,ll_about;
    private TextView btn_exit;
    /**
     * Read once in onCreate, so changes made elsewhere while this screen is open are not seen by
     * the label or the click handler.
     */
    private String uid,orgID,openid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_bar_setting);
        setSupportActionBar(toolbar);
        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
        orgID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgID", "");
        openid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "openid", "");
        initView();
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
        auto_check = (SwitchButton) findViewById(R.id.auto_check);
        //自动考勤
        if ("1".equals(getPrivateXml(ParameterUtil.SYS_SETTING_XML, "auto_check", "1"))) {
            auto_check.setChecked(true);
        } else {
            auto_check.setChecked(false);
        }
        // The listener is attached after setChecked, so loading the initial state does not write
        // back to the settings.
        auto_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setPrivateXml(ParameterUtil.SYS_SETTING_XML, "auto_check", "1");
                } else {
                    setPrivateXml(ParameterUtil.SYS_SETTING_XML, "auto_check", "0");
                }
            }
        });
        //自动提醒
        auto_alarm = (SwitchButton) findViewById(R.id.auto_alarm);
        if ("1".equals(getPrivateXml(ParameterUtil.SYS_SETTING_XML, "auto_alarm", "1"))) {
            auto_alarm.setChecked(true);
        } else {
            auto_alarm.setChecked(false);
        }
        auto_alarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setPrivateXml(ParameterUtil.SYS_SETTING_XML, "auto_alarm", "1");
                } else {
                    setPrivateXml(ParameterUtil.SYS_SETTING_XML, "auto_alarm", "0");
                }
            }
        });
        //微信绑定
        TextView tv_bindWX = (TextView) findViewById(R.id.tv_bindWX);
        // The openid cached in onCreate decides the label, and the same value later decides what
        // the binding row does when clicked.
        if(openid.equals("")) {
            tv_bindWX.setText("未绑定");
        }else{
            tv_bindWX.setText("已绑定");
        }
        ll_bindWX=(LinearLayout)findViewById(R.id.ll_bindWX);
        ll_bindWX.setOnClickListener(this);
        //版本更新
        versionName = ServiceUtils.getCurVersionName(getApplication());
        TextView tv_version = (TextView) findViewById(R.id.tv_version);
        tv_version.setText("【" + versionName + "】");
        ll_version_check = (LinearLayout) findViewById(R.id.ll_version_check);
        ll_version_check.setOnClickListener(this);
        //清除缓存
        TextView tv_cacheSize = (TextView) findViewById(R.id.tv_cacheSize);
        // The size text is computed from the Glide cache for this context when the screen is
        // built.
        tv_cacheSize.setText(GlideCacheUtils.getInstance().getCacheSize(this));
        ll_clear_cache=(LinearLayout)findViewById(R.id.ll_clear_cache);
        ll_clear_cache.setOnClickListener(this);
        //关于
        ll_about=(LinearLayout)findViewById(R.id.ll_about);
        ll_about.setOnClickListener(this);
        btn_exit=(TextView)findViewById(R.id.btn_exit);
        btn_exit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_bindWX:
                // Unbound users are sent to a help article in the HTML viewer; bound users instead
                // run a server-side test of the existing binding.
                if(openid.equals("")){
                    //引导用户微信绑定
                    Intent intent1 = new Intent(this, HtmlViewerActivity.class);
                    intent1.putExtra("url", ParameterUtil.webServiceUrl + "docs/GetArticleContent?articleID=336");
                    startActivity(intent1);
                }else{
                    //测试绑定过程
                    testWXBind();
                }
                break;
            case R.id.ll_version_check:
                // The true flag is passed straight through to checkAppUpdate. The last_check time
                // is stored right after that call in yyyy-MM-dd HH:mm:ss form, whatever the update
                // check finds.
                ServiceUtils.checkAppUpdate(this, uid,true);
                setPrivateXml(ParameterUtil.SYS_SETTING_XML, "last_check", DateUtils.formatDateTime(new Date(), "yyyy-MM-dd HH:mm:ss"));
                break;
            case R.id.ll_clear_cache:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("确认清除应用缓存?");
                builder.setTitle(getResources().getString(R.string.dialog_alert_tip));
                // Clearing happens only on confirm; the negative button just closes the dialog.
                builder.setPositiveButton(getResources().getString(R.string.dialog_alert_ok), new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        GlideCacheUtils.getInstance().clearImageAllCache(SystemSettingActivity.this);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.dialog_alert_cancel), new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            case R.id.ll_about:
                Intent intent1 = new Intent(this, AboutActivity.class);
                startActivity(intent1);
                break;
            case R.id.btn_exit:
                // loginState is written as "0" first, then the login screen is started, and only
                // after that is the application-wide exit called.
                setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "loginState", "0");
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                DBContextApplication.getDBcApplication().exit();
                break;
        }
    }
    /**
     * Sends userID and orgID as POST parameters to system/TestWXBind. Both callbacks dismiss the
     * inherited dialog if one exists, and only the success path shows the user anything.
     */
    public void testWXBind() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        params.put("orgID", orgID);
        client.post(ParameterUtil.webServiceUrl + "system/TestWXBind", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Responses of 10 characters or fewer are dropped without feedback. Longer ones
                // are parsed as a JSON object with a boolean result and a string msg, and msg is
                // shown with an ok or alarm icon.
                if (response.length() > 10) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        if (jo.getBoolean("result")) {
                            makeSnake(toolbar, jo.getString("msg"), R.mipmap.toast_ok, Snackbar.LENGTH_SHORT);
                        } else {
                            makeSnake(toolbar, jo.getString("msg"), R.mipmap.toast_alarm, Snackbar.LENGTH_SHORT);
                        }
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
                // Network or HTTP failures are logged only; no message reaches the screen.
                Log.e("ERROR:", error.toString());
            }
        });
    }

}
