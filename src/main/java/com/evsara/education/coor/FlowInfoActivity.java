/*
 * Fetches the workflow steps of one entry (the coorID extra) from coor/GetWorkFlowInfo and shows
 * them in a list. The reply's "list" field is converted by FlowInfoBean.getListMap into rows.
 * Those rows replace the contents of mNodeList, which is the same list the adapter holds, and the
 * adapter is then notified. The request is made once, when the activity is created.
 */
package com.evsara.education.coor;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.R;
import com.evsara.education.coor.adapter.FlowInfoAdapter;
import com.evsara.education.coor.bean.FlowInfoBean;
import com.evsara.education.utility.ParameterUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * @descrition:流程信息页面
 */
public class FlowInfoActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private String coorID;
	private LinearLayout root_view;

	private ListView nodeList_lv;
	private FlowInfoAdapter adapterFlow;
	/**
	 * Reassigned in initView before the adapter is built; the callback later fills this same
	 * instance in place, so the adapter sees the new rows.
	 */
	private List<Map<String, String>> mNodeList = new ArrayList<Map<String, String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.workflow_info_activity);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(getString(R.string.title_bar_flow));
		setSupportActionBar(toolbar);
		initContent();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Replaces the default up arrow with a close icon; tapping it finishes the activity.
		getSupportActionBar().setHomeAsUpIndicator(R.mipmap.actbar_close);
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
		coorID = getIntent().getStringExtra("coorID");
		// The views must exist before initFlow, because its callback writes into the adapter
		// created there.
		initView();
		initFlow();
	}

	/**
	 * @Description 初始化element
	 */
	private void initView() {
		root_view = (LinearLayout) findViewById(R.id.root_view);

		nodeList_lv = (ListView) findViewById(R.id.nodeList_lv);
		nodeList_lv.setOnItemClickListener(this);
		mNodeList = new ArrayList<Map<String, String>>();
		adapterFlow = new FlowInfoAdapter(this, mNodeList);
		nodeList_lv.setAdapter(adapterFlow);
	}

	private void initFlow() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("coordinateID", coorID);

		client.get(ParameterUtil.webServiceUrl + "coor/GetWorkFlowInfo", params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				if (dialog != null) dialog.dismiss();
				// A reply of ten characters or fewer is ignored, leaving the list unchanged.
				if (!(response.length() > 10)) {
					return;
				}
				try {
					List<Map<String, String>> mList = FlowInfoBean.getListMap(new JSONObject(response).getString("list"));
					// The contents are cleared and refilled rather than the list being replaced,
					// keeping the adapter bound to the same object.
					mNodeList.clear();
					mNodeList.addAll(0, mList);
					adapterFlow.notifyDataSetChanged();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  String responseBody, Throwable error) {
				if (dialog != null) dialog.dismiss();
				System.out.println("ERROR:" + error);
			}
		});
	}

	/**
	 * @Description:view点击事件监听
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Map<String, String> map = mNodeList.get(position);
	}
}
