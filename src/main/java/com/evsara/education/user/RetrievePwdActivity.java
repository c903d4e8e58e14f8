/*
 * Sends a password-retrieval request for a mobile number. attemptSubmit validates the number
 * locally, and only a value that passes reaches retrievePwd, which posts it to the web service.
 * The server's msg is shown as a toast either way, and the screen closes only when result is true.
 */
package com.evsara.education.user;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.R;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class RetrievePwdActivity extends BaseActivity implements View.OnClickListener {
    private EditText txt_account;
    private TextView tv_do;
    /**
     * Holds the untrimmed field text captured at submit time. retrievePwd sends this stored value,
     * not the live field.
     */
    private String accountStr = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_pwd_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_bar_find_pwd);
        setSupportActionBar(toolbar);
        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Turns on the Up arrow, which onOptionsItemSelected handles by closing the screen.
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
        txt_account = (EditText) findViewById(R.id.txt_account);
        tv_do = (TextView) findViewById(R.id.tv_do);
        // The submit control is a TextView with a click listener.
        tv_do.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_do:
                attemptSubmit();
                break;
        }
    }

    /**
     * Validates the mobile number entered in the form. If it is missing or invalid, the error is
     * shown and no request is made; otherwise a password retrieval request is sent.
     */
    private void attemptSubmit() {

        // Reset errors.
        txt_account.setError(null);

        // Store values at the time of the submit attempt.
        accountStr = txt_account.getText().toString();

        // Both checks below always run. If both fail, the mobile-number message set second
        // replaces the required-field message, and focus goes to the same field either way.
        boolean cancel = false;
        View focusView = null;

        // Check that an account was entered.
        if (TextUtils.isEmpty(accountStr)) {
            txt_account.setError(getString(R.string.error_account_required));
            focusView = txt_account;
            cancel = true;
        }

        // The text is not trimmed, so whether leading or trailing spaces pass depends only on
        // StringUtils.checkMobileNumber.
        if (!StringUtils.checkMobileNumber(accountStr)) {
            txt_account.setError(getString(R.string.error_tel_required));
            focusView = txt_account;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't submit and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress dialog and send the retrieval request.
            createDialog(getString(R.string.str_waiting_for_loading));
            // Runs only after the loading dialog exists; both callbacks in retrievePwd dismiss it.
            retrievePwd();
        }
    }

    /**
     * 找回密码
     */
    private void retrievePwd() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // The number is sent under the key mobilePhone, exactly as captured in attemptSubmit.
        params.put("mobilePhone", accountStr);

        client.post(ParameterUtil.webServiceUrl + "system/RetrievePassword", params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // A response of ten characters or fewer is dropped silently. A longer one must be
                // JSON with a boolean result and a msg string, or the exception is only printed.
                if (response.length() > 10) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        if (jo.getBoolean("result")) {
                            makeToast(RetrievePwdActivity.this, jo.getString("msg"), R.mipmap.toast_ok, Toast.LENGTH_SHORT);
                            // The screen closes only on a true result. On false the user stays and
                            // can correct the number.
                            finish();
                        } else {
                            makeToast(RetrievePwdActivity.this, jo.getString("msg"), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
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
                // On failure the dialog closes and the error is only logged, so the user gets no
                // message.
                Log.e("ERROR:", error.toString());
            }
        });
    }

}
