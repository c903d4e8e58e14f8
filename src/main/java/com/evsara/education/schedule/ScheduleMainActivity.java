/*
 * Screen that lists schedule entries in a snapping, swipeable RecyclerView and removes an entry
 * when it is swiped away. onCreate sets up the toolbar, builds the view and then requests the
 * list. The request's callback fills the same list object that ScheduleAdapter holds and notifies
 * the adapter. Swipes come back through onSwipe, which removes the entry from that list through
 * the adapter.
 */
package com.evsara.education.schedule;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.R;
import com.evsara.education.schedule.adapter.ScheduleAdapter;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.StringUtils;
import com.evsara.education.widget.snappyrecyclerview.SnappingSwipingViewBuilder;
import com.evsara.education.widget.snappyrecyclerview.SwipeGestureHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class ScheduleMainActivity extends BaseActivity implements SwipeGestureHelper.OnSwipeListener {

	/**
	 * Sent as the masterID request parameter to GetEnumDetail.
	 */
	private int masterID = 39;

	private String uid;

	private List<Map<String, String>> mListAll;

	private ScheduleAdapter mAdapter;

	private LinearLayout sets_root;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schedule_main_activity);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.act_bar_schedule);
		setSupportActionBar(toolbar);

		// 获取需要传入的参数
		uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");

		// 初始化界面
		initView();

		// 获取月份列表
		getMonthList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// 打开上导航栏返回按钮
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// 返回上级页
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

		LinearLayout ll_root = (LinearLayout) this.findViewById(R.id.sets_root);

		mListAll = new ArrayList<Map<String, String>>();
		mAdapter = new ScheduleAdapter(this, mListAll);

		// This activity is the swipe listener and items snap to the center. Margins are in dp: 20
		// at the head and tail, and 8 and 20 around each item.
		RecyclerView recyclerView = new SnappingSwipingViewBuilder(ScheduleMainActivity.this).setAdapter(mAdapter)
				.setHeadTailExtraMarginDp(20).setItemMarginDp(8, 20, 8, 20).setOnSwipeListener(this)
				.setSnapMethod(SnappingSwipingViewBuilder.SNAP_CENTER).build();

		// If the layout has no sets_root view, the RecyclerView is built but never attached.
		if (ll_root != null) {
			final ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			recyclerView.setLayoutParams(params);
			ll_root.addView(recyclerView);
		}
	}

	/**
	 * 获取月份列表
	 */
	private void getMonthList() {

		AsyncHttpClient client = new AsyncHttpClient();

		RequestParams params = new RequestParams();

		params.put("masterID", masterID);

		client.get(ParameterUtil.webServiceUrl + "system/GetEnumDetail", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				// Dismisses the dialog inherited from BaseActivity when one exists, on both
				// success and failure.
				if (dialog != null)
					dialog.dismiss();
				// Responses of ten characters or fewer are ignored without any message.
				if (response.length() > 10) {
					try {
						JSONObject jo = new JSONObject(response);

						// The body must be a JSON object whose "list" field converts to row maps.
						// A null result shows an error toast and leaves the current rows in place.
						List<Map<String, String>> mList = StringUtils.jsonStrToListMap(jo.getString("list"));

						if (mList != null) {
							// Clears and refills the existing list instead of replacing it,
							// because the adapter keeps a reference to this exact instance.
							mListAll.clear();
							mListAll.addAll(0, mList);
							mAdapter.notifyDataSetChanged();
						} else {
							// 出错
							makeToast(ScheduleMainActivity.this, getString(R.string.str_error_data), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				if (dialog != null)
					dialog.dismiss();
				// Failures are only printed, and the list stays as it was.
				System.out.println("ERROR:" + error);
			}
		});
	}

	@Override
	public void onSwipe(RecyclerView rv, int adapterPosition, float dy) {

		// 移除对应位置的item
		mAdapter.removeItem(adapterPosition);

		// Forces item decorations to be recomputed, since every item after the removed one moves
		// up one position.
		rv.invalidateItemDecorations();
	}
}
