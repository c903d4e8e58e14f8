/*
 * Shows the list of entries for one form (formID from the launching intent) under three tabs: in
 * progress, processed and created. A fourth tab button opens CoorAddActivity. Each tab switch
 * clears the list, shows any cached JSON for that form and tab, then requests page 0 from the
 * matching coor web service. Each successful reply overwrites that cache and replaces or extends
 * mListCoor. Pull-to-refresh resets to page 0, while load-more advances pageIndex. Tapping a row
 * opens CoorDetailActivity with the entry's IDs and the tab it came from.
 */
package com.evsara.education.coor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.R;
import com.evsara.education.coor.adapter.CoorListAdapter;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.StringUtils;
import com.evsara.education.widget.swipexlistview.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * @descrition:表单列表页面
 */
public class CoorListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, XListView.IXListViewListener {
	private LinearLayout ll_coor_do, ll_coor_end, ll_coor_send, ll_coor_add;
	private String uid = "";
	private String orgID = "";
	private XListView coorList_lv;

	/**
	 * Ordered so that tabIndex - 1 picks the button of the current tab: index 0 is in progress, 1
	 * processed, 2 created, 3 add.
	 */
	private LinearLayout[] tabLinArray;
	private CoorListAdapter adapterCoor;
	private List<Map<String, String>> mListCoor;

	private String formID = "";
	/**
	 * tabIndex is 1 to 3; pageIndex is zero-based; pageTotal is the totalPage of the last reply
	 * and decides whether load-more stays enabled.
	 */
	private int tabIndex = 1, pageIndex = 0, pageSize = 10, pageTotal = 0;
	/**
	 * Public static, so it is shared by every instance; onRestart requests page 0 first when it
	 * equals 1.
	 */
	public static int intRefresh = 0; // 判断是否加载表单列表数据

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coor_list_activity);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The title is the formName extra followed by a suffix.
		toolbar.setTitle(getIntent().getStringExtra("formName") + "列表");
		setSupportActionBar(toolbar);
		initContent();
	}

	/**
	 * @Description 初始化toolbar
	 */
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
		orgID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgID", "");
		uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
		// formID must be read before tabSwitch(1), because it is part of both the cache key and
		// the request.
		formID = getIntent().getStringExtra("formID");
		initView();
		tabSwitch(1);
	}

	/**
	 * @Description 初始化element
	 */
	private void initView() {

		ll_coor_do = (LinearLayout) findViewById(R.id.ll_coor_do);
		ll_coor_do.setOnClickListener(this);
		ll_coor_end = (LinearLayout) findViewById(R.id.ll_coor_end);
		ll_coor_end.setOnClickListener(this);
		ll_coor_send = (LinearLayout) findViewById(R.id.ll_coor_send);
		ll_coor_send.setOnClickListener(this);
		ll_coor_add = (LinearLayout) findViewById(R.id.ll_coor_add);
		ll_coor_add.setOnClickListener(this);
		tabLinArray = new LinearLayout[]{ll_coor_do, ll_coor_end, ll_coor_send, ll_coor_add};

		coorList_lv = (XListView) findViewById(R.id.coorList_lv);
		coorList_lv.setOnItemClickListener(this);

		coorList_lv.setXListViewListener(this);
		coorList_lv.setPullRefreshEnable(true);
		// Load-more starts off and is enabled only once a reply shows that more pages remain.
		coorList_lv.setPullLoadEnable(false);
		coorList_lv.setEmptyView(findViewById(R.id.empty_view));
		mListCoor = new ArrayList<Map<String, String>>();
		adapterCoor = new CoorListAdapter(this, mListCoor);
		coorList_lv.setAdapter(adapterCoor);
	}

	private void tabSwitch(int key) {
		mListCoor.clear();
		pageIndex = 0;
		tabIndex = key;
		for (int i = 0; i < tabLinArray.length; i++) {
			tabLinArray[i].setSelected(false);
		}
		// Only key 1 to 4 is valid here; any other value is outside the array.
		tabLinArray[key - 1].setSelected(true);
		loadLocalData();
		// Load-more is disabled until the new tab's first reply arrives, so a stale pagination
		// state cannot trigger a page request for the wrong tab.
		coorList_lv.setPullLoadEnable(false);
		getCoorList();
	}

	/**
	 * @Description 加载本地缓存列表数据
	 */
	private void loadLocalData() {
		// The loading dialog is dismissed here only when cached data parses; otherwise it stays up
		// until getCoorList's callback dismisses it.
		createDialog(getString(R.string.str_waiting_for_loading));
		// The key combines form and tab, for example formID "7" on tab 2 gives "7_2_coorList". The
		// default "0" is only one character long, so a missing cache returns early.
		String result = getPrivateXml(ParameterUtil.COOR_LIST_MANAGEMENT_XML, formID + "_" + tabIndex + "_coorList", "0");
		if (!(result.length() > 10)) {
			return;
		}
		try {
			List<Map<String, String>> mList = StringUtils.jsonStrToListMap(new JSONObject(result).getString("list"));
			for (Map<String, String> map : mList) {
				// Each cached row is tagged with the current tab so that onItemClick can pass it
				// on as sourceType.
				map.put("SourceType", String.valueOf(tabIndex));
			}
			mListCoor.addAll(0, mList);
			adapterCoor.notifyDataSetChanged();
			dialog.dismiss();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// 获取表单列表数据
	public void getCoorList() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		String serviceName;
		// Tab 3 and any unexpected value fall back to the in-progress service.
		switch (tabIndex) {
			case 1:
				serviceName = "/GetProcessingList";
				break;
			case 2:
				serviceName = "/GetProcessedList";
				break;
			case 3:
				serviceName = "/GetCreatedList";
				break;
			default:
				serviceName = "/GetProcessingList";
				break;
		}
		params.put("userID", uid);
		params.put("orgID", orgID);
		params.put("formID", formID);
		params.put("pageIndex", pageIndex);
		params.put("pageSize", pageSize);
		// The tab is captured at request time so the callback can tell whether the user has since
		// switched tabs.
		final int tab = tabIndex;

		client.get(ParameterUtil.webServiceUrl + "coor" + serviceName, params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				if (dialog != null) dialog.dismiss();
				// A late reply for a tab left since is neither cached nor shown under the current tab.
				if (!(response.length() > 10) || tab != tabIndex) {
					return;
				}

				// The raw reply is cached under the current tab, so loadLocalData shows it the
				// next time this tab opens. When a later page is loaded, this replaces the cache
				// with that page only.
				setPrivateXml(ParameterUtil.COOR_LIST_MANAGEMENT_XML, formID + "_" + tabIndex + "_coorList", response);
				try {
					JSONObject jo = new JSONObject(response);
					pageTotal = jo.getInt("totalPage");
					List<Map<String, String>> mList = StringUtils.jsonStrToListMap(jo.getString("list"));
					for (Map<String, String> map : mList) {
						map.put("SourceType", String.valueOf(tabIndex));
					}
					// For example, totalPage 3 with pageIndex 2 is the last page, so load-more is
					// disabled; any other combination leaves it enabled.
					if (pageTotal == pageIndex + 1) {
						coorList_lv.setPullLoadEnable(false);
					} else {
						coorList_lv.setPullLoadEnable(true);
					}
					if (mList != null) {
						// A page-0 reply replaces everything, including the cached rows
						// loadLocalData inserted; later pages are appended at the end.
						if (pageIndex == 0) {
							mListCoor.clear();
						}
						if (mListCoor.isEmpty()) {
							mListCoor.addAll(0, mList);
						} else {
							mListCoor.addAll(mListCoor.size(), mList);
						}
						adapterCoor.notifyDataSetChanged();
					} else {
						makeToast(CoorListActivity.this, getString(R.string.str_error_data), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
					}
					// Stops both the refresh and the load-more indicators and stamps the refresh
					// time.
					onLoad();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  String responseBody, Throwable error) {
				if (dialog != null) dialog.dismiss();
				// A failed load stops both indicators; a failed load-more steps back to the page shown.
				onLoad();
				if (pageIndex > 0) pageIndex--;
				System.out.println("ERROR:" + error);
			}
		});
	}

	/**
	 * @实现XlistView.IXListViewListener接口的方法
	 */
	@Override
	public void onRefresh() {
		pageIndex = 0;
		getCoorList();
	}

	@Override
	public void onLoadMore() {
		// Advanced before the request; onFailure steps it back so a retry asks for the same page.
		pageIndex++;
		getCoorList();
	}


	private void onLoad() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());
		coorList_lv.stopRefresh();
		coorList_lv.stopLoadMore();
		coorList_lv.setRefreshTime("刚刚" + date);
	}


	/**
	 * @Description:view点击事件监听
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_coor_do:
				tabSwitch(1);
				break;
			case R.id.ll_coor_end:
				tabSwitch(2);
				break;
			case R.id.ll_coor_send:
				tabSwitch(3);
				break;
			case R.id.ll_coor_add:
				Intent intent = new Intent(this, CoorAddActivity.class);
				intent.putExtra("formID", formID);
				startActivity(intent);
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Click positions are offset by one from mListCoor, so entry 0 is tapped at position 1.
		Map<String, String> mMap = mListCoor.get(position - 1);
		Intent intent = new Intent(this, CoorDetailActivity.class);
		intent.putExtra("coorID", mMap.get("CoordinateID"));
		intent.putExtra("nodeID", mMap.get("NodeID"));
		// SourceType is the tab number ("1" to "3") that was stored on the row when it was loaded.
		intent.putExtra("sourceType", mMap.get("SourceType"));
		startActivity(intent);
	}

	@Override
	protected void onRestart() {
		if (intRefresh == 1) {
			pageIndex = 0;
			getCoorList();
		}
		// tabSwitch runs in every case, clearing the list and reloading the current tab from cache
		// and server.
		tabSwitch(tabIndex);
		super.onRestart();
	}
}
