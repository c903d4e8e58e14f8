/*
 * Renames a contact group. The group's ID and current name come from the launching intent, and the
 * current name is shown in an editable field. On submit, the trimmed new name is posted to the
 * rename endpoint, but only after local checks rule out a blank or unchanged name. If the server's
 * result flag is true, the returned message is shown, RESULT_OK is set and the screen closes. If
 * the flag is false, the message is shown and the screen stays open.
 */
package com.evsara.education.contact;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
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

import org.apache.http.Header;
import org.json.JSONObject;

public class GroupModifyActivity extends BaseActivity implements View.OnClickListener {

    private String uid = "";
    private String orgID = "";
    private String groupName = "";
    private String contactGroupID = "";

    private EditText ev_content;
    private TextView tv_submit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.contact_group_set);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_bar_edit));
        setSupportActionBar(toolbar);

        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML,"uid","");
        orgID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML,"orgID", "");
        // Both extras come from the caller. groupName is later compared with the edited text, so
        // it must be the name currently stored for contactGroupID.
        contactGroupID = getIntent().getStringExtra("contactGroupID");
        groupName = getIntent().getStringExtra("groupName");

        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        ev_content = (EditText) findViewById(R.id.ev_content);
        // Prefilling the field with the current name is what lets onClick detect an unchanged
        // name.
        ev_content.setText(groupName);

        tv_submit = (TextView) findViewById(R.id.tv_submit);
        tv_submit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_submit:
                // Both checks use the trimmed text, so surrounding spaces count neither as content
                // nor as a change: "  Math " against an original "Math" is rejected as unmodified.
                if ("".equals(ev_content.getText().toString().trim())) {
                    makeSnake(toolbar, "组名称不能为空！", R.mipmap.toast_alarm, Snackbar.LENGTH_SHORT);
                } else if (groupName.equals(ev_content.getText().toString().trim())) {
                    makeSnake(toolbar, "组名称未修改！", R.mipmap.toast_alarm, Snackbar.LENGTH_LONG);
                } else {
                    // The loading dialog opened here is dismissed by either response callback of
                    // modifyUserGroup.
                    createDialog(getString(R.string.str_waiting_for_loading));
                    // 修改组名称
                    modifyUserGroup();
                }
                break;
        }
    }

    // 修改组名称
    public void modifyUserGroup(){
        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams params = new RequestParams();
        params.put("contactGroupID",contactGroupID);
        // The name is read from the field again at send time and trimmed the same way as in the
        // checks.
        params.put("groupName",ev_content.getText().toString().trim());

        client.post(ParameterUtil.webServiceUrl + "profile/RenameUserContactGroup", params,new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,String response) {
                if (dialog !=null) {
                    dialog.dismiss();
                }
                // Replies of ten characters or fewer are ignored without any message, and the
                // dialog has already been dismissed.
                if (response.length() > 10) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        if(jo.getBoolean("result")){
                            makeToast(GroupModifyActivity.this,jo.getString("msg"),R.mipmap.toast_ok,Toast.LENGTH_SHORT);

                            // The launching intent itself is returned as the result data, so the
                            // caller gets back the original extras, not the new name.
                            Intent intentCall = GroupModifyActivity.this.getIntent();
                            GroupModifyActivity.this.setResult(RESULT_OK, intentCall);
                            GroupModifyActivity.this.finish();
                        } else {
                            makeToast(GroupModifyActivity.this,jo.getString("msg"),R.mipmap.toast_alarm,Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        // A reply that is not JSON, or lacks result or msg, only prints a stack
                        // trace and the user sees nothing.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode,Header[] headers,String responseBody,Throwable error) {

                if (dialog!=null) {
                    dialog.dismiss();
                }
                // Network or HTTP failures are only logged, with no message to the user.
                Log.e("ERROR:",error.toString());
            }
        });
    }
}
