/*
 * Shows a course's lesson feedback as a pull-to-refresh list with paging. Once the activity exists
 * it reads uid and profileID from preferences and courseID from the host intent, shows the cached
 * response, then requests page pageIndex from the feedback endpoint. Refresh resets pageIndex to 0
 * and replaces the list, while load-more increments it and appends; each response longer than ten
 * characters overwrites the single per-course cache entry and decides from totalPage whether
 * another page can be loaded. onLoad stops both list indicators and stamps the refresh time.
 */
package com.evsara.education.course;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseFragment;
import com.evsara.education.R;
import com.evsara.education.course.adapter.LessonListAdapter;
import com.evsara.education.course.bean.LessonBean;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.widget.swipexlistview.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class LessonListFeedbackFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, XListView.IXListViewListener {

	private XListView lessonList_lv;
	private List<Map<String, String>> mListAll;

	private LessonListAdapter adapter;

	private String uid = "", courseID = "", profileID = "";
	/**
	 * pageIndex is zero-based and pageSize rows are asked for per page; pageTotal is taken from
	 * the server's totalPage.
	 */
	private int pageSize = 10, pageIndex = 0, pageTotal = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.lesson_list_fragment, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
		profileID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "profileID", "0");
		courseID = getActivity().getIntent().getStringExtra("courseID");

		initView();
		loadLocalData();
		getLessonList();
	}

	private void initView() {
		lessonList_lv = (XListView) getView().findViewById(R.id.lessonList_lv);
		lessonList_lv.setOnItemClickListener(this);
		lessonList_lv.setXListViewListener(this);
		lessonList_lv.setPullRefreshEnable(true);
		// Load-more starts off and is switched on only when a response reports pages beyond the
		// current one.
		lessonList_lv.setPullLoadEnable(false);
		lessonList_lv.setEmptyView(getView().findViewById(R.id.empty_view));

		mListAll = new ArrayList<Map<String, String>>();
		adapter = new LessonListAdapter(getActivity(), mListAll, 2);
		lessonList_lv.setAdapter(adapter);
	}

	private void loadLocalData() {
		createDialog(getString(R.string.str_waiting_for_loading));

		String result;
		// Lesson feedback list
		result = getPrivateXml(ParameterUtil.LESSON_LIST_MANAGEMENT_XML, courseID + "_lessonList_feed", "0");
		// A cached string of ten characters or fewer, including the "0" default, counts as no
		// cache.
		if (result.length() > 10) {
			try {
				List<Map<String, String>> listMap = LessonBean.getListMap(new JSONObject(result).getString("list"), 2);
				mListAll.addAll(0, listMap);
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @desc obtain lesson feedback list.
	 */
	public void getLessonList() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("userID", uid);
		params.put("profileID", profileID);
		params.put("courseID", courseID);
		params.put("pageIndex", pageIndex);
		params.put("pageSize", pageSize);

		client.get(ParameterUtil.webServiceUrl + "course/GetUserLessonFeedback", params, new TextHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				if (dialog != null) {
					dialog.dismiss();
				}

				if (response.length() > 10) {
					// Every page, not only the first, is cached under the same key, so after a
					// load-more the cache holds that later page, which loadLocalData shows alone
					// next time.
					setPrivateXml(ParameterUtil.LESSON_LIST_MANAGEMENT_XML, courseID + "_lessonList_feed", response);
					try {
						JSONObject jo = new JSONObject(response);

						pageTotal = jo.getInt("totalPage");
						List<Map<String, String>> mList = LessonBean.getListMap(jo.getString("list"), 2);

						// Example: with totalPage 3, pageIndex 2 equals 3 - 1, so load-more is
						// disabled; at pageIndex 0 or 1 it stays enabled.
						if (pageTotal == pageIndex + 1) {
							lessonList_lv.setPullLoadEnable(false);
						} else {
							lessonList_lv.setPullLoadEnable(true);
						}

						if (mList != null) {
							// Page 0 replaces the list, cached rows included; later pages are
							// appended at the end.
							if (pageIndex == 0) {
								mListAll.clear();
							}

							if (mListAll.isEmpty()) {
								mListAll.addAll(0, mList);
							} else {
								mListAll.addAll(mListAll.size(), mList);
							}
							adapter.notifyDataSetChanged();
						} else {
							makeToast(getActivity(), getString(R.string.str_error_data), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
						}

						// Reached only when the response parses; the failure callback calls onLoad
						// on its own.
						onLoad();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				if (dialog != null) {
					dialog.dismiss();
				}
				onLoad();
				// A failed load-more is asked for again by the next one.
				if (pageIndex > 0) {
					pageIndex--;
				}
				System.out.println("ERROR:" + error);
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list position is one ahead of the matching index in mListAll, so it is lowered by
		// one; the row's "isSelect" flag then flips, with "1" becoming "0" and any other value
		// becoming "1".
		Map<String, String> mMap = mListAll.get(position - 1);
		mMap.put("isSelect", mMap.get("isSelect").equals("1") ? "0" : "1");
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onRefresh() {
		// Restarting at page 0 makes the success callback clear the list before adding the fresh
		// rows.
		pageIndex = 0;
		getLessonList();
	}

	@Override
	public void onLoadMore() {
		// Incremented before the request so the callback sees the page it asked for.
		pageIndex++;
		getLessonList();
	}

	private void onLoad() {
		// Stamps the current local time, in a fixed pattern and after a fixed label, as the list's
		// last refresh time.
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());
		lessonList_lv.stopRefresh();
		lessonList_lv.stopLoadMore();
		lessonList_lv.setRefreshTime("刚刚" + date);
	}

}
