/*
 * Lets a signed-in user change their password. onCreate reads the uid and the saved password from
 * the account preferences. onClick then checks the entered old password against that saved value
 * and validates the new one, all before any network call. updateUserPassword posts the change to
 * the web service. Only when the response reports success does the screen overwrite the saved
 * password with the new one and close; any other outcome leaves the saved value as it was.
 */
package com.evsara.education.user;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.R;
import com.evsara.education.utility.MD5;
import com.evsara.education.utility.ParameterUtil;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 修改密码
 *
 */
public class PasswordSetActivity extends BaseActivity implements View.OnClickListener {

    private EditText tv_old, tv_new, tv_confirm;
    private TextView btn_do;
    private LinearLayout sets_pwd_root;
    /**
     * Both are loaded in onCreate and default to empty strings. txt_oldPwd holds the password as
     * typed, because onClick compares it with the raw field text.
     */
    private String uid = "";
    private String txt_oldPwd = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_set_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_bar_password);
        setSupportActionBar(toolbar);
        // These are read before initView so that onClick has them. With no saved account both stay
        // empty, and then the old-password check passes only when that field is blank or
        // whitespace.
        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
        txt_oldPwd = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "pwd", "");
        initView();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Turns on the Up arrow, whose click reaches onOptionsItemSelected as android.R.id.home.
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

    /**
     * 从布局对象获取试图对象
     */
    private void initView() {
        // The submit control is a TextView with a click listener.
        btn_do = (TextView) findViewById(R.id.tv_submit);
        btn_do.setOnClickListener(this);
        tv_old = (EditText) findViewById(R.id.tv_old);
        tv_new = (EditText) findViewById(R.id.tv_new);
        tv_confirm = (EditText) findViewById(R.id.tv_confirm);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_submit:
                boolean cancel = false;
                View focusView = null;
                // The checks run in order and stop at the first failure, so only one message
                // appears and focusView names that field. Every comparison uses trimmed text.
                if (!tv_old.getText().toString().trim().equals(txt_oldPwd)) {
                    makeSnake(btn_do, "旧密码错误,请重新输入！", R.mipmap.toast_alarm, Snackbar.LENGTH_SHORT);
                    cancel = true;
                    focusView = tv_old;
                } else {
                    if ("".equals(tv_new.getText().toString().trim())) {
                        makeSnake(btn_do, "新密码不能为空！", R.mipmap.toast_alarm, Snackbar.LENGTH_SHORT);
                        cancel = true;
                        focusView = tv_new;
                    } else if (!tv_new.getText().toString().trim().equals(tv_confirm.getText().toString().trim())) {
                        makeSnake(btn_do, "两次输入新密码不一致！", R.mipmap.toast_alarm, Snackbar.LENGTH_SHORT);
                        cancel = true;
                        focusView = tv_confirm;
                    } else if (tv_new.getText().toString().trim().equals(txt_oldPwd)) {
                        makeSnake(btn_do, "新密码不能与旧密码相同！", R.mipmap.toast_alarm, Snackbar.LENGTH_SHORT);
                        cancel = true;
                        focusView = tv_new;
                    }

                }
                if (cancel) {
                    // There was an error; don't attempt update and focus the
                    // first
                    // form field with an error.
                    focusView.requestFocus();
                } else {
                    // Both callbacks in updateUserPassword dismiss the loading dialog opened here.
                    createDialog(getString(R.string.str_waiting_for_loading));
                    updateUserPassword();
                }
                break;
        }
    }

    /**
     * 修改密码
     */
    private void updateUserPassword() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        // The old password is sent as an MD5 digest of the trimmed input, while the new password
        // is sent as trimmed text.
        params.put("oldPwd", MD5.Md5(tv_old.getText().toString().trim()));
        params.put("newPwd", tv_new.getText().toString().trim());
        client.post(ParameterUtil.webServiceUrl + "system/ChangePassword", params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // A response of ten characters or fewer is ignored once the dialog closes. A
                // longer one must be a JSON object with a boolean result and a msg string; a parse
                // error is only printed.
                if (response.length() > 10) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        if (jo.getBoolean("result")) {
                            makeToast(PasswordSetActivity.this, jo.getString("msg"), R.mipmap.toast_ok, Toast.LENGTH_SHORT);
                            // Saving the new value keeps later old-password checks in step after a
                            // successful change. It is read from the field again, so it is
                            // whatever the field shows when the response arrives.
                            setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "pwd", tv_new.getText().toString().trim());
                            finish();
                        } else {
                            makeToast(PasswordSetActivity.this, jo.getString("msg"), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                        }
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

                // On failure the dialog closes and the error is only logged. The user sees no
                // message and stays on the screen.
                Log.e("ERROR:", error.toString());
            }
        });
    }
}
