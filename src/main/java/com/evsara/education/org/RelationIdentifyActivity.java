/*
 * Links the signed-in user to one organization as a student or teacher. The org id and name come
 * from the intent, and the user id comes from the account preferences. The user picks a role,
 * enters identification text and taps submit, which shows a waiting dialog and sends one GET
 * request. On a positive result, the user's locally saved Relation rows are replaced by the
 * server's list, and the entry for this organization is written into the account preferences as
 * the current one. It then sets MainFragment.intRefresh and closes; a negative result shows the
 * server's message and keeps the screen open.
 */
package com.evsara.education.org;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.R;
import com.evsara.education.db.model.Relation;
import com.evsara.education.main.MainFragment;
import com.evsara.education.utility.ParameterUtil;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * 机构关联认证界面
 *
 */
public class RelationIdentifyActivity extends BaseActivity implements View.OnClickListener {

    /**
     * txt_identify is refreshed from the input each time submit is tapped, and that value is what
     * gets sent.
     */
    private String orgID, orgName, uid, txt_identify = "";
    /**
     * Set to 1 by the student box and 2 by the teacher box, then sent unchanged as the profileType
     * parameter.
     */
    private int profileType = 1;//关联为学生

    private ImageView iv_orgLogo;
    private TextView tv_orgName, tv_identify;
    private CheckBox cb_student, cb_teacher;
    private EditText et_identify;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.relation_identify_activity);

        // 设置顶部导航工具栏
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_bar_relation));
        setSupportActionBar(toolbar);

        orgID = getIntent().getStringExtra("orgID");
        orgName = getIntent().getStringExtra("orgName");
        // Falls back to "" when no uid is stored, and that empty id is then used in the request
        // and the local delete.
        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");

        initView();
    }

    // 创建预览界面应用导航栏
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Replaces the up arrow with a close icon; tapping it finishes the screen.
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.actbar_close);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    // 处理预览界面应用导航栏event事件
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

    /**
     * 初始化界面
     */
    private void initView() {
        tv_orgName = (TextView) findViewById(R.id.tv_orgName);
        tv_orgName.setText(orgName);
        iv_orgLogo = (ImageView) findViewById(R.id.iv_orgLogo);
        // Unlike the info screen, no LogoTS follows the "?", so every version of the logo has the
        // same URL.
        Glide.with(this)
                .load(ParameterUtil.resourceDownloadUrl + orgID + "/logo/logo.png?")
                .placeholder(R.mipmap.default_org_logo)
                .into(iv_orgLogo);
        cb_student = (CheckBox) findViewById(R.id.cb_student);
        // The selected state marks the chosen role, and its default matches profileType = 1.
        cb_student.setSelected(true);
        cb_student.setOnClickListener(this);
        cb_teacher = (CheckBox) findViewById(R.id.cb_teacher);
        cb_teacher.setOnClickListener(this);
        cb_teacher.setChecked(true);
        et_identify = (EditText) findViewById(R.id.et_identify);
        tv_identify = (TextView) findViewById(R.id.tv_identify);
        tv_identify.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cb_student:
                // Each box clears the other's selected state, so exactly one role is marked after
                // any tap.
                cb_student.setSelected(true);
                cb_teacher.setSelected(false);
                profileType = 1;
                break;
            case R.id.cb_teacher:
                cb_student.setSelected(false);
                cb_teacher.setSelected(true);
                profileType = 2;
                break;
            case R.id.tv_identify:
                txt_identify = et_identify.getText().toString().trim();
                // Blank or whitespace-only input stops here with a toast, and no request is sent.
                if ("".equals(txt_identify)) {
                    makeToast(this, "请填写认证信息！", R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                    break;
                }
                // The dialog opened here is dismissed in both callbacks of relationIdentify.
                createDialog(getString(R.string.str_waiting_for_loading));
                relationIdentify();
                break;
            default:
                break;
        }
    }

    /**
     * 提交服务端进行认证
     */
    private void relationIdentify() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("orgID", orgID);
        params.put("userID", uid);
        // Sent as the number 1 or 2.
        params.put("profileType", profileType);
        params.put("identifyNo", txt_identify);
        client.get(ParameterUtil.webServiceUrl + "system/UserOrgRelationIdentify", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                // Dismissed first so the dialog closes on every success path, including the
                // short-body and exception paths.
                if (dialog != null) {
                    dialog.dismiss();
                }
                // A body of 10 characters or fewer is ignored without any message.
                if (response.length() > 10) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        // The "result" flag chooses between saving the list and showing the
                        // server's "msg".
                        if (jo.getBoolean("result")) {
                            JSONArray orgList = jo.getJSONArray("userOrgRelationList");
                            // 删除原有的关联信息列表
                            DataSupport.deleteAll(Relation.class, "UserID=?", uid);
                            for (int i = 0; i < orgList.length(); i++) {
                                Relation relation = new Relation();
                                JSONObject o = orgList.getJSONObject(i);
                                relation.setRelationID(o.getInt("RelationID"));
                                relation.setUserID(uid);
                                relation.setOrgID(o.getString("OrgID"));
                                relation.setOrgType(o.getString("OrgType"));
                                relation.setOrgName(o.getString("OrgName"));
                                relation.setLogoTS(o.getString("LogoTS"));
                                relation.setProfileID(o.getString("ProfileID"));
                                relation.setProfileName(o.getString("ProfileName"));
                                relation.setProfileType(o.getString("ProfileType"));
                                relation.setBlnPrimary(o.getInt("blnPrimary"));
                                relation.save();

                                // 更新当前账号信息
                                if (o.getString("OrgID").equals(orgID)) {
                                    setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgID", o.getString("OrgID"));
                                    setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgType", o.getString("OrgType"));
                                    setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "logoTS", o.getString("LogoTS"));
                                    setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgName", o.getString("OrgName"));
                                    setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "profileType", o.getString("ProfileType"));
                                    setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "profileID", o.getString("ProfileID"));
                                }
                            }
                            MainFragment.intRefresh = 1;//通知主界面刷新服务列表
                            // The screen closes only after the whole list has been saved.
                            finish();
                        } else {
                            makeToast(RelationIdentifyActivity.this, jo.getString("msg"), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                // On a network failure the dialog closes and the error is only printed, leaving
                // the form as it was.
                if (dialog != null) {
                    dialog.dismiss();
                }
                System.out.println("ERROR:" + error);
            }
        });
    }
}
