/*
 * Signs a user in. Saved account and password fill the form; the login button or the password
 * field's editor action checks both fields, shows a progress dialog and posts the credentials with
 * device details to the login service. A good reply is stored in the private account XML and in
 * the local Relation table, and then the main screen opens; a rejected reply shows the service's
 * message in a snackbar. An intent extra directLogin of 1 skips the form and sends the saved
 * credentials straight from onCreate.
 */
package com.evsara.education.user;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.MainActivity;
import com.evsara.education.R;
import com.evsara.education.db.model.Relation;
import com.evsara.education.utility.MD5;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.ServiceUtils;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * 界面：登录页面
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private TextView tv_login;
	private TextView tv_register;
	private TextView tv_findPwd;

	private EditText txt_account;
	private EditText txt_pwd;

	private String accountStr = "";
	private String pwdStr = "";

	/**
	 * 1 means log in at once with the saved credentials; any other value, including a missing
	 * extra (0), waits for the user.
	 */
	private int directLogin = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_login_activity);

		setSwipeBackEnable(false);

		// Blank defaults leave both fields empty when no account was saved.
		accountStr = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "account", "");
		pwdStr = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "pwd", "");

		initView();

		directLogin = getIntent().getIntExtra("directLogin", 0);
		// This path uses the saved strings with no empty check and no progress dialog, so empty
		// saved values are still sent.
		if (directLogin == 1) {
			accountLogin();
		}
	}

	private void initView() {
		txt_account = (EditText) findViewById(R.id.txt_account);
		txt_account.setText(accountStr);

		txt_pwd = (EditText) findViewById(R.id.txt_pwd);
		txt_pwd.setText(pwdStr);
		txt_pwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// Fires on the IME action set as login or on IME_NULL, which is sent when Enter is
				// pressed; any other action is left to the system.
				if (id == R.id.login || id == EditorInfo.IME_NULL) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});

		tv_login = (TextView) findViewById(R.id.tv_login);
		tv_login.setOnClickListener(this);

		tv_register = (TextView) findViewById(R.id.tv_register);
		tv_register.setOnClickListener(this);

		tv_findPwd = (TextView) findViewById(R.id.tv_findPwd);
		tv_findPwd.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_login:
				attemptLogin();
				break;
			case R.id.tv_findPwd:
				Intent intent = new Intent(this,RetrievePwdActivity.class);
				startActivity(intent);
				break;
			default:
				break;
		}
	}

	private void attemptLogin() {
		// Reset errors.
		txt_account.setError(null);
		txt_pwd.setError(null);

		accountStr = txt_account.getText().toString();
		pwdStr = txt_pwd.getText().toString();

		boolean cancel = false;
		View focusView = null;

		// Password is checked before account, so if both are empty, focus ends on the account
		// field, the first field on the form.
		if (TextUtils.isEmpty(pwdStr)) {
			txt_pwd.setError(getString(R.string.error_invalid_password));
			focusView = txt_pwd;
			cancel = true;
		}
		if (TextUtils.isEmpty(accountStr)) {
			txt_account.setError(getString(R.string.error_account_required));
			focusView = txt_account;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			// 显示进度条
			createDialog("登录系统,请稍后...");
			// 事件触发登录
			accountLogin();
		}
	}

	private void accountLogin() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// The account is sent Base64-encoded and the password as its MD5 hash, never as typed
		// text.
		params.put("userName", new String(Base64.encode(accountStr.getBytes(), Base64.DEFAULT)));
		params.put("password", MD5.Md5(pwdStr));

		JSONObject deviceInfo = new JSONObject();

		// If a put throws, the keys after it are left out, but the partial object is still sent.
		try {
			deviceInfo.put("UniqueID", ServiceUtils.getUniqueID());
			deviceInfo.put("DeviceToken", JPushInterface.getUdid(getApplicationContext()));
			deviceInfo.put("OSType", "Android");
			deviceInfo.put("OSVersion", Build.VERSION.RELEASE);
		}catch(Exception ex){
			ex.printStackTrace();
		}

		params.put("deviceInfo", deviceInfo.toString());

		client.post(ParameterUtil.webServiceUrl + "system/v2/UserLoginIdentify", params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String responseString) {
				// Dismisses the progress dialog only if one exists.
				if (dialog != null) {
					dialog.dismiss();
				}

				// A reply of 10 characters or fewer is dropped with no message to the user.
				if (responseString.length() > 10) {
					try {
						JSONObject jo = new JSONObject(responseString);

						if (jo.getBoolean("result")) {
							JSONObject userInfo = jo.getJSONObject("userInfo");

							// Credentials and profile are saved and loginState set to 1 before the
							// organisation list is read; the branch below sets it back to 0 when
							// the list is empty.
							setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "account", accountStr);
							setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "pwd", pwdStr);
							setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", userInfo.getString("UserID"));
							setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "avatarTS", userInfo.getString("AvatarTS"));
							setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "caption", userInfo.getString("Caption"));
							setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "signText", userInfo.getString("SignText"));
							setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "email", userInfo.getString("Email"));
							setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "mobilePhone", userInfo.getString("MobilePhone"));
							setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "loginState", "1");

							JSONArray orgList = jo.getJSONArray("userOrgRelationList");

							Intent intent = null;

							if (orgList.length() > 0) {
								// Deletes this user's saved relations before saving the new ones,
								// so logging in again replaces them and does not add duplicate
								// rows.
								DataSupport.deleteAll(Relation.class, "UserID = ?", userInfo.getString("UserID"));

								for (int i = 0; i < orgList.length(); i++) {
									Relation relation = new Relation();
									JSONObject o = orgList.getJSONObject(i);
									relation.setRelationID(o.getInt("RelationID"));
									relation.setUserID(userInfo.getString("UserID"));
									relation.setOrgID(o.getString("OrgID"));
									relation.setOrgType(o.getString("OrgType"));
									relation.setOrgName(o.getString("OrgName"));
									relation.setLogoTS(o.getString("LogoTS"));
									relation.setProfileID(o.getString("ProfileID"));
									relation.setProfileName(o.getString("ProfileName"));
									relation.setProfileType(o.getString("ProfileType"));
									relation.setBlnPrimary(o.getInt("blnPrimary"));
									relation.save();

									// The relation with blnPrimary 1 becomes the current
									// organisation; if more than one is marked, the last in the
									// list wins.
									if (o.getInt("blnPrimary") == 1) {
										setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgID", o.getString("OrgID"));
										setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgType", o.getString("OrgType"));
										setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "logoTS", o.getString("LogoTS"));
										setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgName", o.getString("OrgName"));
										setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "profileType", o.getString("ProfileType"));

										setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "profileID", o.getString("ProfileID"));
									}
								}

								intent = new Intent(LoginActivity.this, MainActivity.class);
							} else {
								// Without an organisation there is no main screen to open, so the login does not hold.
								setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "loginState", "0");
								makeSnake(tv_login, "该账号未关联任何机构！", R.mipmap.toast_alarm, Snackbar.LENGTH_SHORT);
								return;
							}

							// Reached only when at least one organisation was saved, so intent is
							// never null here.
							startActivity(intent);
							overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						} else {
							makeSnake(tv_login,jo.getString("msg"),R.mipmap.toast_alarm, Snackbar.LENGTH_SHORT);
						}
					} catch (Exception ex) {
						// A parse error stops at the step where it happens, keeps whatever values
						// were saved before it and shows nothing to the user.
						ex.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				if (dialog != null) {
					dialog.dismiss();
				}

				// A network or HTTP failure is only printed; the form stays as it was and the user
				// sees no message.
				System.out.println("ERROR:" + error);
			}
		});
	}
}
