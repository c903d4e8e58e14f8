/*
 * Shows a grid of subjects and a list of hot courses for the organization stored in the account
 * preferences, and opens a course's detail screen when a course is tapped. onCreate reads uid and
 * orgID, builds both adapters over shared list fields, fills them from cached JSON in private
 * preferences, then fires two asynchronous requests whose responses overwrite that cache and
 * replace the lists. initView must run before loadLocalData or either callback touches the lists.
 * The loading dialog opened in loadLocalData is dismissed early when cached courses parse,
 * otherwise by whichever network callback runs first.
 */
package com.evsara.education.course;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.R;
import com.evsara.education.course.adapter.CourseListAdapter;
import com.evsara.education.course.adapter.SubjectAdapter;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.StringUtils;
import com.evsara.education.widget.NoScrollGridView;
import com.evsara.education.widget.NoScrollListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class CourseListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private NoScrollGridView subject_list;
	private NoScrollListView courseList_lv;
	/**
	 * subjectID starts at "0", the same value fillBlankData gives padding cells; a tap on the grid
	 * overwrites it with the tapped entry's SubjectID.
	 */
	private String uid, subjectID = "0", orgID;

	private SubjectAdapter adapterSubject;
	private BaseAdapter adapterCourse;

	/**
	 * Both lists are owned here and shared by reference with their adapters, so they are mutated
	 * in place and followed by notifyDataSetChanged rather than being reassigned.
	 */
	private List<Map<String, String>> mListSubject, mListCourse;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.course_list_activity);

		uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
		orgID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML,
				"orgID", "");

		// Title Bar setting ......
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(this.getString(R.string.title_bar_course));
		setSupportActionBar(toolbar);

		// Must come before loadLocalData, which adds to mListSubject and mListCourse and notifies
		// their adapters, all created in initView.
		initView();

		loadLocalData();

		getSubjectList();
		getHotCourseList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
		}
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void initView() {
		subject_list = (NoScrollGridView) this.findViewById(R.id.grid_subject);
		mListSubject = new ArrayList<Map<String, String>>();
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Each grid cell gets a quarter of the screen width in pixels, matching the four columns
		// that fillBlankData pads to.
		adapterSubject = new SubjectAdapter(this, mListSubject,
				metric.widthPixels / 4);
		subject_list.setAdapter(adapterSubject);
		subject_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Map<String, String> mMap = mListSubject.get(position);
				subjectID = mMap.get("SubjectID");
			}
		});

		courseList_lv = (NoScrollListView) findViewById(R.id.courseList_lv);
		courseList_lv.setOnItemClickListener(this);
		mListCourse = new ArrayList<Map<String, String>>();
		adapterCourse = new CourseListAdapter(this, mListCourse);
		courseList_lv.setAdapter(adapterCourse);
	}

	/**
	 * Pads mList with placeholder maps whose SubjectID is "0" until its size is a multiple of
	 * columns, so the last grid row is full. Example: 6 subjects with 4 columns gives rows = 2, so
	 * 8 - 6 = 2 blanks are appended; 8 subjects add none. An empty list gives rows = 0 and stays
	 * empty. columns must not be zero, or the modulo throws.
	 */
	private void fillBlankData(List<Map<String, String>> mList, int columns) {
		int size = mList.size();
		int rows;

		if (size % columns == 0) {
			rows = size / columns;
		} else {
			rows = size / columns + 1;
		}

		for (int i = 0; i < rows * columns - size; i++) {
			Map<String, String> mMap = new HashMap<String, String>();
			mMap.put("SubjectID", "0");
			mList.add(mMap);
		}
	}

	private void loadLocalData() {
		createDialog(getString(R.string.str_waiting_for_loading));

		String result;
		// SubjectList
		result = getPrivateXml(ParameterUtil.SUBJECT_LIST_MANAGEMENT_XML,
				orgID + "_subjectList", "0");
		// A cached string of ten characters or fewer, including the "0" default, is treated as no
		// cache.
		if (result.length() > 10) {
			try {
				List<Map<String, String>> listMap = StringUtils
						.jsonStrToListMap(new JSONObject(result)
								.getString("list"));
				// A parse failure is only logged and leaves the subject list as it was.
				mListSubject.addAll(0, listMap);
				fillBlankData(mListSubject, 4);
				adapterSubject.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// CourseList
		result = getPrivateXml(ParameterUtil.COURSE_LIST_MANAGEMENT_XML,
				orgID + "_courseList", "0");
		if (result.length() > 10) {
			try {
				JSONObject jo = new JSONObject(result);
				mListCourse.addAll(0, StringUtils.jsonStrToListMap(jo
						.getString("list")));
				adapterCourse.notifyDataSetChanged();
				// The dialog is closed here only when cached courses parse; otherwise it stays up
				// until a network callback dismisses it.
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void getSubjectList() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("orgID", orgID);
		client.get(ParameterUtil.webServiceUrl + "course/GetSubjectList",
				params, new TextHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String response) {
						if (dialog != null) {
							dialog.dismiss();
						}

						// Same ten-character threshold as the cache; the raw response is stored
						// before parsing, so it is cached even if its "list" field then fails to
						// parse.
						if (response.length() > 10) {
							setPrivateXml(
									ParameterUtil.SUBJECT_LIST_MANAGEMENT_XML,
									orgID + "_subjectList", response);
							try {
								List<Map<String, String>> listMap = StringUtils
										.jsonStrToListMap(new JSONObject(
												response).getString("list"));
								// Clearing first drops the cached entries and their old padding
								// cells before the fresh list is padded again to whole rows; parse
								// exceptions here are swallowed without logging.
								mListSubject.clear();
								mListSubject.addAll(0, listMap);
								fillBlankData(mListSubject, 4);
								adapterSubject.notifyDataSetChanged();
							} catch (Exception e) {
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseBody, Throwable error) {
						if (dialog != null) {
							dialog.dismiss();
						}
						System.out.println("ERROR:" + error);
					}
				});
	}

	private void getHotCourseList() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("orgID", orgID);

		client.get(ParameterUtil.webServiceUrl + "course/GetHotCourseList",
				params, new TextHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String response) {
						if (dialog != null) {
							dialog.dismiss();
						}
						if (response.length() > 10) {
							setPrivateXml(
									ParameterUtil.COURSE_LIST_MANAGEMENT_XML,
									orgID + "_courseList", response);
							try {
								JSONObject jo = new JSONObject(response);
								List<Map<String, String>> mList = StringUtils
										.jsonStrToListMap(jo.getString("list"));
								// Replaces the cached courses wholesale; unlike subjects, courses
								// are not padded.
								mListCourse.clear();
								mListCourse.addAll(0, mList);
								adapterCourse.notifyDataSetChanged();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseBody, Throwable error) {
						if (dialog != null) {
							dialog.dismiss();
						}
						System.out.println("ERROR:" + error);
					}
				});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes mListCourse directly, and the row's CourseID is passed on as the
		// "courseID" extra.
		Map<String, String> mMap = mListCourse.get(position);
		Intent intent = new Intent(this, CourseDetailActivity.class);
		intent.putExtra("courseID", mMap.get("CourseID"));
		this.startActivity(intent);
	}

}
