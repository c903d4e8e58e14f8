/*
 * Shows one course's caption, enrollment count and a video thumbnail above a two-tab pager holding
 * the lesson list and lesson feedback fragments. The course ID arrives as the "courseID" intent
 * extra and, with the stored uid, is sent to the course info endpoint; the response fills the
 * caption and info text and keeps the course name and video URL in fields. Tapping the thumbnail
 * hands those two fields to VideoActivity; until the response arrives both are null. The tabTitles
 * array drives both the pager's page count and its titles.
 */
package com.evsara.education.course;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.R;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.widget.PagerSlidingTabStrip;

import org.apache.http.Header;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.activity.VideoActivity;

public class CourseStudyActivity extends BaseActivity implements
		View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.course_study_activity);

		// Title Bar setting ......
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(this.getString(R.string.title_bar_study));
		setSupportActionBar(toolbar);

		uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
		// The fragments in the pager read this same "courseID" extra from the activity's intent.
		courseID = getIntent().getStringExtra("courseID");

		// Runs before getCourseDetail because the response callback writes into tv_caption,
		// tv_info and iv_video.
		initView();

		getCourseDetail();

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

	private TextView tv_caption, tv_info;
	private ImageView iv_video;

	private PagerSlidingTabStrip tabs;
	private DisplayMetrics dm;
	private String[] tabTitles;

	private String uid, courseID, courseName, videoURL;

	public void initView() {
		tv_caption = (TextView) this.findViewById(R.id.tv_caption);
		tv_info = (TextView) this.findViewById(R.id.tv_info);
		iv_video = (ImageView) this.findViewById(R.id.iv_video);
		// Clicks are routed to onClick, which dispatches on the view id.
		iv_video.setOnClickListener(this);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		dm = getResources().getDisplayMetrics();
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		tabTitles = new String[] {
				this.getString(R.string.tab_lesson_list),
				this.getString(R.string.tab_lesson_feedback), };
		// The adapter is set before setViewPager so the strip can read page titles and the count
		// from it.
		pager.setAdapter(new MyPagerAdapter(this.getSupportFragmentManager()));
		tabs.setViewPager(pager);
		setTabsValue();
	}

	private void getCourseDetail() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("userID", uid);
		params.put("courseID", courseID);

		client.get(ParameterUtil.webServiceUrl + "course/GetCourseInfo",
				params, new TextHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							String response) {
						if (dialog != null) {
							dialog.dismiss();
						}

						if (response.length() > 10) {
							try {
								JSONObject jo = new JSONObject(response)
										.getJSONObject("courseInfo");
								courseName = jo.getString("CourseName");
								videoURL = jo.getString("VideoURL");
								tv_caption.setText(courseName);
								// The EnrollCount value is formatted into the course_enroll string
								// resource.
								tv_info.setText(getString(R.string.course_enroll,
										jo.getString("EnrollCount")));

								if (videoURL.equals(null)
										|| videoURL.equals("")) {
									// With an empty video URL the thumbnail is hidden and its
									// listener removed, so onClick can no longer launch the
									// player.
									iv_video.setVisibility(View.INVISIBLE);
									iv_video.setOnClickListener(null);
								}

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
						Log.e("ERROR:", error.toString());
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_video:
			// Uses the URL and name stored by the latest course info response.
			VideoActivity.intentTo(CourseStudyActivity.this, videoURL,
					courseName);
			break;

		default:
			break;
		}
	}

	/**
	 * applyDimension turns dp and sp values into pixels with the screen metrics; for example, at
	 * density 2.0 the 1dp underline becomes 2 px and the 4dp indicator 8 px.
	 */
	private void setTabsValue() {
		// Set the tab layout expand.
		tabs.setShouldExpand(true);

		// Set the divider color.
		tabs.setDividerColor(Color.TRANSPARENT);

		// Set the underline height.
		tabs.setUnderlineHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1, dm));

		// Set the height of the Indicator.
		tabs.setIndicatorHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, dm));

		// Set the font size of the tab layout.
		tabs.setTextSize((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 16, dm));

		// Set the color of Indicator.
		tabs.setIndicatorColor(getResources().getColor(R.color.evsara_orange));

		// set the selected font color.
		tabs.setSelectedTextColor(getResources().getColor(R.color.evsara_orange));

		// set the background of the tab layout
		tabs.setTabBackground(Color.TRANSPARENT);

	}

	/**
	 * Supplies the fragment for each tab, creating it on first request and keeping it in a field
	 * so later getItem calls for that position return the same instance.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter {

		private LessonListFragment lessonList;
		private LessonListFeedbackFragment feedbackList;

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}

		@Override
		public int getCount() {
			return tabTitles.length;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;

			// Position 0 is the lesson list and 1 the feedback list; any other position returns
			// null, which getCount only allows if tabTitles grows past two entries.
			switch (position) {
			case 0: {
				if (null == lessonList) {
					lessonList = new LessonListFragment();
				}

				fragment = lessonList;
			}
				break;
			case 1: {
				if (null == feedbackList) {
					feedbackList = new LessonListFeedbackFragment();
				}

				fragment = feedbackList;
			}
				break;
			default:
				break;
			}

			return fragment;
		}

	}

}
