/*
 * Shows a paged list of system messages for the current account and organization. Startup fills
 * the list from a cached JSON response stored under a per-user key, then requests page 0 from the
 * web service. Each successful response overwrites that cache and either replaces or extends the
 * shared list that the adapter renders. Pull-to-refresh resets pageIndex to 0 and load-more
 * advances it. Tapping a row marks it read through a separate request and opens a detail screen
 * chosen by the row's data source.
 */
package com.evsara.education.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.R;
import com.evsara.education.activity.ActivityDetailActivity;
import com.evsara.education.coor.CoorDetailActivity;
import com.evsara.education.letter.LetterDetailActivity;
import com.evsara.education.message.adapter.LiveListAdapter;
import com.evsara.education.news.NewsDetailActivity;
import com.evsara.education.topic.TopicDetailActivity;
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

public class LiveListActivity extends BaseActivity implements
		View.OnClickListener,
		AdapterView.OnItemClickListener,
		XListView.IXListViewListener{

	/* local parameters */
	private String uid = "";
	private String orgID = "";
	/**
	 * pageIndex is zero-based; pageTotal holds the server's totalPage from the last successful
	 * response.
	 */
	private int pageSize = 10;
	private int pageIndex = 0;
	private int pageTotal = 0;

	/* local parameters */
	private XListView liveList_lv;
	/**
	 * Shared with the adapter by reference, so it is changed in place and each change is followed
	 * by notifyDataSetChanged instead of being replaced.
	 */
	private List<Map<String, String>> mListAll;
	private BaseAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.live_list_activity);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(getString(R.string.title_bar_live));
		setSupportActionBar(toolbar);

		// Both ids fall back to an empty string when not stored and are sent to the server as they
		// are.
		orgID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgID", "");
		uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");

		// Order matters: initView creates mListAll and the adapter, which loadLocalData and the
		// response handler both write to.
		initView();
		loadLocalData();
		getLiveList();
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
				this.finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void initView() {
		liveList_lv = (XListView) findViewById(R.id.liveList_lv);
		liveList_lv.setOnItemClickListener(this);
		liveList_lv.setXListViewListener(this);
		liveList_lv.setPullRefreshEnable(true);
		// Load-more stays off until a server response shows that more pages exist.
		liveList_lv.setPullLoadEnable(false);
		liveList_lv.setEmptyView(findViewById(R.id.empty_view)); // 设置空项

		mListAll = new ArrayList<>();
		adapter = new LiveListAdapter(this, mListAll);
		liveList_lv.setAdapter(adapter);
	}

	private void loadLocalData() {
		// The dialog is dismissed here only when cached data parses; otherwise it stays open until
		// the network callback closes it.
		createDialog(getString(R.string.str_waiting_for_loading));

		String result = getPrivateXml(ParameterUtil.LIVE_LIST_MANAGEMENT_XML, uid + "_liveList", "");
		// Anything of 10 characters or fewer, including the empty default, counts as no cache.
		if (result.length() > 10) {
			try {
				JSONObject jo = new JSONObject(result);

				// The cached rows are only a placeholder, because a page-0 response clears the
				// list before adding fresh rows.
				mListAll.addAll(0, StringUtils.jsonStrToListMap(jo.getString("list")));

				adapter.notifyDataSetChanged();
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void getLiveList() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("userID", uid);
		params.put("orgID", orgID);
		params.put("pageIndex", pageIndex);
		params.put("pageSize", pageSize);
		client.get(ParameterUtil.webServiceUrl + "message/GetSystemMessageList", params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				if ((dialog != null)) {
					dialog.dismiss();
				}
				// Responses of 10 characters or fewer are ignored entirely: the cache, the list
				// and the pull states are left unchanged.
				if (response.length() > 10) {
					// The cache is written before parsing, so it stores the raw body of the latest
					// response, whichever page it was.
					setPrivateXml(ParameterUtil.LIVE_LIST_MANAGEMENT_XML, uid + "_liveList", response);
					try {
						JSONObject jo = new JSONObject(response);
						pageTotal = jo.getInt("totalPage");
						List<Map<String, String>> mList = StringUtils.jsonStrToListMap(jo.getString("list"));

						// Example: with totalPage 3, pageIndex 2 gives 3 == 3 and disables
						// load-more, while pageIndex 0 gives 1 != 3 and enables it.
						if (pageTotal == pageIndex + 1) {
							liveList_lv.setPullLoadEnable(false);
						} else {
							liveList_lv.setPullLoadEnable(true);
						}

						if (mList != null) {
							// Page 0 (first load or refresh) drops the cached or older rows; later
							// pages are appended after them.
							if (pageIndex == 0)
								mListAll.clear();
							if (mListAll.isEmpty()) {
								mListAll.addAll(0, mList);
							} else {
								mListAll.addAll(mListAll.size(), mList);
							}
							adapter.notifyDataSetChanged();
						} else {
							makeToast(LiveListActivity.this, getString(R.string.str_error_data), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
						}
						// Ends the pull animations; a parse exception skips this call.
						onLoad();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				if ((dialog != null)) {
					dialog.dismiss();
				}
				// A failed load-more steps back, so the next one asks for the same page again.
				if (pageIndex > 0) {
					pageIndex = pageIndex - 1;
				}
				onLoad();
				System.out.println("ERROR:" + error);
			}
		});
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list position is offset by one, so position 1 maps to mListAll index 0.
		Map<String, String> mMap = mListAll.get(position - 1);

		Intent intent = null;
		// Runs as its own asynchronous request; navigation below does not wait for it.
		getMessageDetail(mMap);

		try {
			// Params holds a JSON string. A missing Params or DataSource throws (a switch on a
			// null String throws NullPointerException) and is caught below, and an unmatched
			// source leaves intent null, so nothing opens.
			Map<String, String> source = StringUtils.jsonStrToMap(mMap.get("Params"));
			switch (source.get("DataSource")) {
				case "info":
					intent = new Intent(this, NewsDetailActivity.class);
					intent.putExtra("infoID", source.get("DataID"));
					break;
				case "topic":
					intent = new Intent(this, TopicDetailActivity.class);
					intent.putExtra("topicID", source.get("DataID"));
					break;
				case "letter":
					intent = new Intent(this, LetterDetailActivity.class);
					intent.putExtra("letterID", source.get("DataID"));
					break;
				case "activity":
					intent = new Intent(this, ActivityDetailActivity.class);
					intent.putExtra("activityID", source.get("DataID"));
					break;
				// This case alone needs two ids and passes a fixed sourceType of "1".
				case "coor":
					intent = new Intent(this, CoorDetailActivity.class);
					intent.putExtra("coorID", source.get("DataID1"));
					intent.putExtra("nodeID", source.get("DataID2"));
					intent.putExtra("sourceType", "1");
					break;
			}

			if (intent != null) {
				startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getMessageDetail(final Map<String, String> mMap) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("userID", uid);
		params.put("messageID", mMap.get("MessageID"));
		client.get(ParameterUtil.webServiceUrl + "message/GetMessageContent", params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				if (response.length() > 0) {
					try {
						JSONObject jo = new JSONObject(response);

						// The literal text "null" means no receive time. Any other value marks the
						// row read in the same map object held by mListAll, so the adapter shows
						// the change.
						if (!"null".equals(jo.getString("ReceiveTime"))) {
							mMap.put("ReadMark", "1");
							adapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					makeToast(LiveListActivity.this, getString(R.string.str_error_data), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				System.out.println("ERROR:" + error);
			}
		});
	}

	@Override
	public void onRefresh() {
		// Page 0 makes the response handler clear the list before adding rows.
		pageIndex = 0;
		getLiveList();
	}

	@Override
	public void onLoadMore() {
		// pageIndex advances before the request, and a failed request steps it back.
		pageIndex = pageIndex + 1;
		getLiveList();
	}

	/**
	 * Stamps the pull header with the current time in a fixed pattern and label, and stops both
	 * the refresh and the load-more indicators.
	 */
	private void onLoad() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());
		liveList_lv.stopRefresh();
		liveList_lv.stopLoadMore();
		liveList_lv.setRefreshTime("刚刚" + date);
	}

}
