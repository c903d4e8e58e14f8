/*
 * Lists the user's messages grouped by author, paged from the web service, with a swipe-out delete
 * action on each row. Startup fills the list from a per-user cached response, then requests page
 * 0. Each successful response rewrites the cache and replaces or extends the list shared with
 * MsgAdapter. Tapping a row opens that author's messages. The swipe action asks for confirmation,
 * then posts a delete for that author and removes the row on success. The static intRefresh flag,
 * read in onRestart, decides whether returning to this screen reloads the first page.
 */
package com.evsara.education.message;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.MainActivity;
import com.evsara.education.R;
import com.evsara.education.message.adapter.MsgAdapter;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.StringUtils;
import com.evsara.education.widget.swipexlistview.SwipeXListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class MessageActivity extends BaseActivity implements
		View.OnClickListener,
		SwipeXListView.IXListViewListener,
		MsgAdapter.onRightItemClickListener{

	/* local parameters */
	private String uid = "";
	private int pageSize = 10;
	private int pageIndex = 0;
	private int pageTotal = 0;
	/**
	 * Public and static, so any code can set it. Only the value 1 triggers a reload in onRestart,
	 * and this class only reads it.
	 */
	public static int intRefresh = 0;

	/* local parameters */
	private SwipeXListView msg_listV;
	private List<Map<String, String>> mListAll;
	private MsgAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.message_activity);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.title_bar_message);
		setSupportActionBar(toolbar);

		uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");

		initView();
		loadLocalData();
		getMessageList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getMenuInflater().inflate(R.menu.menu_message, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// An exact comparison: only when the launch flags equal FLAG_ACTIVITY_NEW_TASK
				// alone is MainActivity started before this screen finishes.
				if (getIntent().getFlags() == Intent.FLAG_ACTIVITY_NEW_TASK) {
					Intent intent = new Intent(this, MainActivity.class);
					startActivity(intent);
				}
				this.finish();
				break;
			case R.id.action_add:
				Intent intent = new Intent(this, MsgAddActivity.class);
				startActivity(intent);
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void initView() {
		msg_listV = (SwipeXListView) findViewById(R.id.msg_listV);
		// 设置右侧滑出菜单宽度
		msg_listV.setRightViewWidth(getResources().getDimensionPixelSize(R.dimen.swipe_menu_width));
		msg_listV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Here the offset is two, so position 2 maps to mListAll index 0.
				Map<String, String> mMap = mListAll.get(position - 2);

				Intent intent = new Intent(MessageActivity.this, AuthorMsgActivity.class);
				intent.putExtra("authorID", mMap.get("AuthorID"));
				intent.putExtra("authorName", mMap.get("Caption"));
				startActivity(intent);
			}
		});
		msg_listV.setXListViewListener(this);
		msg_listV.setPullRefreshEnable(true);
		msg_listV.setPullLoadEnable(false);
		msg_listV.setEmptyView(findViewById(R.id.empty_view)); // 设置空项

		mListAll = new ArrayList<>();
		adapter = new MsgAdapter(this, mListAll);
		msg_listV.setAdapter(adapter);
		// The adapter forwards swipe-menu clicks to onRightItemClick along with the row position.
		adapter.setOnRightItemClickListener(this);
	}

	private void loadLocalData() {
		// The dialog closes here only when the cache parses; otherwise the network callback
		// dismisses it.
		createDialog(getString(R.string.str_waiting_for_loading));

		// The key is uid + "_msgList". A value of 10 characters or fewer counts as no cache.
		String result = getPrivateXml(ParameterUtil.MSG_LIST_MANAGEMENT_XML, uid + "_msgList", "");
		if (result.length() > 10) {
			try {
				JSONObject jo = new JSONObject(result);

				mListAll.addAll(0, StringUtils.jsonStrToListMap(jo.getString("list")));

				adapter.notifyDataSetChanged();
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void getMessageList() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("userID", uid);
		params.put("pageIndex", pageIndex);
		params.put("pageSize", pageSize);
		client.get(ParameterUtil.webServiceUrl + "message/GetUserGroupingMessageList", params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				if ((dialog != null)) {
					dialog.dismiss();
				}
				if (response.length() > 10) {
					// The cache is written before parsing, so it always holds the latest raw body,
					// including later pages.
					setPrivateXml(ParameterUtil.MSG_LIST_MANAGEMENT_XML, uid + "_msgList", response);
					try {
						JSONObject jo = new JSONObject(response);
						pageTotal = jo.getInt("totalPage");
						List<Map<String, String>> mList = StringUtils.jsonStrToListMap(jo.getString("list"));

						// Example: with totalPage 2, pageIndex 1 gives 2 == 2 and turns load-more
						// off; pageIndex 0 turns it on.
						if (pageTotal == pageIndex + 1) {
							msg_listV.setPullLoadEnable(false);
						} else {
							msg_listV.setPullLoadEnable(true);
						}

						if (mList != null) {
							// Page 0 replaces every row, including cached ones; later pages append
							// to the end.
							if (pageIndex == 0)
								mListAll.clear();
							if (mListAll.isEmpty()) {
								mListAll.addAll(0, mList);
							} else {
								mListAll.addAll(mListAll.size(), mList);
							}
							adapter.notifyDataSetChanged();
						} else {
							makeToast(MessageActivity.this, getString(R.string.str_error_data), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
						}
						// A parse exception skips this call, and so do responses of 10 characters
						// or fewer.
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
		switch (v.getId()) {

		}
	}

	@Override
	public void onRightItemClick(View v, int position) {
		// The open swipe menu is closed before the dialog appears. Here position indexes mListAll
		// directly.
		msg_listV.hiddenRight();
		dialogShowDelete(mListAll.get(position));
	}

	@Override
	public void onRefresh() {
		pageIndex = 0;
		getMessageList();
	}

	@Override
	public void onLoadMore() {
		pageIndex = pageIndex + 1;
		getMessageList();
	}

	private void onLoad() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());
		msg_listV.stopRefresh();
		msg_listV.stopLoadMore();
		msg_listV.setRefreshTime("刚刚" + date);
	}

	@Override
	public void onRestart() {
		// A value of 1 reloads page 0, and a successful response then clears and refills the list.
		if (intRefresh == 1) {
			pageIndex = 0;
			getMessageList();
		}
		super.onRestart();
	}

	private void dialogShowDelete(final Map<String, String> mMap) {
		// This local dialog shadows the dialog field. The callbacks below, and those in
		// delMessage, call createDialog and dismiss the field's dialog, not this one.
		final Dialog dialog = new Dialog(this, R.style.dialog_translucent);

		Window window = dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// A slight transparency. The dialog is centered, and it closes when the user touches
		// outside it.
		params.alpha = 0.92f;
		window.setGravity(Gravity.CENTER);
		window.setAttributes(params);

		View more_pop_menu = LayoutInflater.from(this).inflate(R.layout.dialog_alert_delete, null);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(more_pop_menu);

		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Example: on a 1080-pixel-wide screen the width becomes 1050.
		params.width = dm.widthPixels - 30;

		dialog.show();

		/* 主要这里Dialog 实现了点击事件 */
		TextView delete_ok = (TextView) window.findViewById(R.id.delete_ok);
		// Confirming closes the prompt, shows the loading dialog, then posts the delete for this
		// row's author.
		delete_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
				createDialog(getString(R.string.str_waiting_for_loading));
				delMessage(mMap);
			}
		});

		TextView delete_cancel = (TextView) window.findViewById(R.id.delete_cancel);
		// Cancelling only closes the prompt, and the row stays in the list.
		delete_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
			}
		});

		TextView delete_tv = (TextView) window.findViewById(R.id.delete_tv);
		// A fixed confirmation text is set after show(), on the already inflated view.
		delete_tv.setText("确定删除此联系人消息?");
	}

	private void delMessage(final Map<String, String> mMap) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("userID", uid);
		params.put("authorID", mMap.get("AuthorID"));
		// Deletion is by author, not by single message, and matches the grouping of the rows.
		client.post(ParameterUtil.webServiceUrl + "message/DelMessageByUser", params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				if ((dialog != null)) {
					dialog.dismiss();
				}
				// The loading dialog closes first; responses of 10 characters or fewer then change
				// nothing.
				if (response.length() > 10) {
					try {
						JSONObject jo = new JSONObject(response);
						// The server's msg is shown in both cases, with the ok icon on success and
						// the alarm icon on failure.
						boolean result = jo.getBoolean("result");
						if (result) {
							makeSnake(msg_listV, jo.getString("msg"), R.mipmap.toast_ok, Snackbar.LENGTH_SHORT);
							// Removes the first entry equal to this map, which is the row's own
							// map object unless the list was reloaded meanwhile.
							mListAll.remove(mMap);
							adapter.notifyDataSetChanged();
						} else {
							makeSnake(msg_listV, jo.getString("msg"), R.mipmap.toast_alarm, Snackbar.LENGTH_SHORT);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				// On failure only the loading dialog closes, and the row stays.
				if ((dialog != null)) {
					dialog.dismiss();
				}
				System.out.println("ERROR:" + error);
			}
		});
	}
}
