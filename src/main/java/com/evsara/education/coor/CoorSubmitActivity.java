/*
 * Lets the user submit a decision (approve or reject, plus free text) on one node of an entry. The
 * entry is identified by the coorID and nodeID extras of the launching intent. A switch turns on
 * an optional recipient selection, which is made in CtsSelectActivity and returned through
 * onActivityResult. The submission posts to coor/UserSubmit. When the server reports a true
 * "result", this screen returns RESULT_OK to its caller and closes.
 */
package com.evsara.education.coor;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.kyleduo.switchbutton.SwitchButton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.R;
import com.evsara.education.contact.CtsSelectActivity;
import com.evsara.education.utility.ParameterUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * @descrition:表单提交页面
 */
public class CoorSubmitActivity extends BaseActivity implements View.OnClickListener {
	private TextView btn_submit, tv_userList;
	private RadioButton radio_ok, radio_no;
	private SwitchButton adjust_Set;
	private LinearLayout ll_cts_select;
	private EditText editContent;
	private String uid = "";
	/**
	 * Mirrors the adjust switch: 1 when it is on, 0 when it is off; submission is blocked while it
	 * is 1 and no recipients are chosen.
	 */
	private int blnAdjust = 0;
	/**
	 * The request code sent to CtsSelectActivity and matched in onActivityResult.
	 */
	public static final int REQUESTCODE = 0;
	/**
	 * The recipients returned by CtsSelectActivity, serialized with Gson as indexData on submit;
	 * it stays empty while the switch is off.
	 */
	private List<Map<String, String>> mChooseList = new ArrayList<Map<String, String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coor_submit_activity);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(getString(R.string.title_bar_submit));
		setSupportActionBar(toolbar);
		initContent();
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
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initContent() {
		uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
		initView();
	}

	/**
	 * @Description 初始化element
	 */
	private void initView() {
		radio_ok = (RadioButton) findViewById(R.id.radio_ok);
		// Approve is preselected, so userOpinion is sent as 1 unless the user picks the other
		// option.
		radio_ok.setChecked(true);
		radio_no = (RadioButton) findViewById(R.id.radio_no);

		btn_submit = (TextView) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);
		editContent = (EditText) findViewById(R.id.edit);

		adjust_Set = (SwitchButton) findViewById(R.id.adjust_Set);
		adjust_Set.setChecked(false);
		adjust_Set.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					ll_cts_select.setVisibility(View.VISIBLE);
					blnAdjust = 1;
				} else {
					ll_cts_select.setVisibility(View.GONE);
					blnAdjust = 0;
					// Turning the switch off discards the earlier selection, so indexData is sent
					// as an empty JSON array.
					mChooseList.clear();
				}
			}
		});
		tv_userList = (TextView) findViewById(R.id.tv_userList);
		ll_cts_select = (LinearLayout) findViewById(R.id.ll_cts_select);
		ll_cts_select.setOnClickListener(this);
	}

	/**
	 * @Description:view点击事件监听
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_cts_select:
				Intent intent = new Intent(this, CtsSelectActivity.class);
				// The current selection is passed in so that the chooser can start from it.
				intent.putExtra("mChooseList", (Serializable) mChooseList);
				intent.putExtra("selectMode", 2);
				startActivityForResult(intent, REQUESTCODE);
				break;
			case R.id.btn_submit:
				// With the switch on, at least one recipient is required before anything is sent.
				if (blnAdjust == 1 && mChooseList.size() == 0) {
					makeSnake(toolbar, "请输入处理意见！", R.mipmap.toast_alarm, Snackbar.LENGTH_SHORT);
				} else {
					createDialog(getString(R.string.str_waiting_for_loading));
					userSubmit();
				}
				break;
		}
	}

	private void initChooseInfo() {
		// Shows only the number of chosen recipients, formatted through the chooser_set string.
		tv_userList.setText(getString(R.string.chooser_set, mChooseList.size() + ""));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUESTCODE) {
			if (RESULT_OK == resultCode) {
				mChooseList.clear();
				// The returned list replaces the field, and the new list is what later submissions
				// serialize.
				mChooseList = (List<Map<String, String>>) data.getSerializableExtra("mChooseList");
				initChooseInfo();
			}
		}
	}

	/**
	 * 用户提交表单
	 */
	public void userSubmit() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("userID", uid);
		params.put("coordinateID", getIntent().getStringExtra("coorID"));
		params.put("nodeID", getIntent().getStringExtra("nodeID"));
		// Sent as 1 for approve and 0 for reject.
		params.put("userOpinion", radio_ok.isChecked() ? 1 : 0);
		params.put("userRuntimeContent", editContent.getText().toString().trim());
		Gson g = new Gson();
		params.put("indexData", g.toJson(mChooseList));
		client.post(ParameterUtil.webServiceUrl + "coor/UserSubmit", params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				if (dialog != null) dialog.dismiss();
				// A reply of ten characters or fewer is ignored: the dialog closes and the screen
				// stays open.
				if (!(response.length() > 10)) {
					return;
				}
				try {
					JSONObject jo = new JSONObject(response);
					if (jo.getBoolean("result")) {
						Intent intentCall = getIntent();
						// The caller receives RESULT_OK with the same intent that started this
						// screen.
						setResult(RESULT_OK, intentCall);
						finish();
						makeToast(CoorSubmitActivity.this, jo.getString("msg"), R.mipmap.toast_ok, Toast.LENGTH_SHORT);
					} else {
						makeToast(CoorSubmitActivity.this, jo.getString("msg"), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  String responseBody, Throwable error) {
				if (dialog != null) dialog.dismiss();
				Log.e("ERROR:", error.toString());
			}
		});
	}
}
