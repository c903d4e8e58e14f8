/*
 * Shows the courses of the signed-in user within their organisation, with uid and orgID taken from
 * stored account settings. The layout and toolbar are set up first. The list is then filled from
 * the cached response under uid+"_courseList" and refreshed from course/GetMyCourseList, which
 * returns the whole list in one response. Pull-to-refresh repeats that request and replaces the
 * list; there is no paging. Tapping a course opens CourseStudyActivity with its CourseID, and a
 * toolbar action opens CourseListActivity.
 */
package com.evsara.education.course;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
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

public class StudyListActivity extends BaseActivity implements AdapterView.OnItemClickListener,XListView.IXListViewListener{

    private XListView courseList_lv;
    private BaseAdapter adapterCourse;
    /**
     * Shared by reference with adapterCourse; it is cleared and refilled in place so the adapter
     * sees the changes.
     */
    private List<Map<String,String>> mListCourse;
    private String uid;
    private String orgID;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.study_list_activity);
        uid=getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML,"uid","");
        orgID=getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML,"orgID","");

        // toolbar is a field inherited from BaseActivity. It must be set as the support action bar
        // before onCreateOptionsMenu calls getSupportActionBar.
        toolbar=(Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_bar_study_list));
        setSupportActionBar(toolbar);

        initView();
        loadLocalData();
        getMyCourseList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Enables the up arrow, whose click arrives as android.R.id.home and closes this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Item id 1 is the id onOptionsItemSelected matches to open CourseListActivity.
        menu.add(0,1,0,getString(R.string.menu_course)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch(item.getItemId())
        {
            case 1:
                intent=new Intent(this,CourseListActivity.class);
                startActivity(intent);
                break;
            case android.R.id.home:
                finish();
                break;
        }
        // Handled items are still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    private void initView()
    {
        courseList_lv = (XListView)findViewById(R.id.courseList_lv);
        courseList_lv.setOnItemClickListener(this);
        courseList_lv.setXListViewListener(this);
        courseList_lv.setPullRefreshEnable(true);
        // Each request returns the full list, so load-more is never enabled.
        courseList_lv.setPullLoadEnable(false);
        courseList_lv.setEmptyView(findViewById(R.id.empty_view));

        mListCourse=new ArrayList<Map<String,String>>();
        adapterCourse=new CourseListAdapter(this,mListCourse);
        courseList_lv.setAdapter(adapterCourse);
    }

    private void loadLocalData()
    {
        // The dialog is closed here only when the cache parses; otherwise it stays open until a
        // getMyCourseList callback closes it.
        createDialog(getString(R.string.str_waiting_for_loading));
        String result = getPrivateXml(ParameterUtil.COURSE_LIST_MANAGEMENT_XML, uid + "_courseList", "0");
        // With no cached entry the default "0" fails this length test, which leaves an empty list
        // for the network response to fill.
        if (result.length() > 10) {
            try {
                JSONObject jo=new JSONObject(result);
                mListCourse.addAll(0, StringUtils.jsonStrToListMap(jo.getString("list")));
                adapterCourse.notifyDataSetChanged();
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void getMyCourseList()
    {
        AsyncHttpClient client =new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("orgID",orgID);
        params.put("userID",uid);
        client.get(ParameterUtil.webServiceUrl + "course/GetMyCourseList", params, new TextHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response)
            {
                if(dialog!=null)
                    dialog.dismiss();

                if(response.length()>10) {
                    // The raw response is cached before parsing, so a body that then fails to
                    // parse is still stored for the next start.
                    setPrivateXml(ParameterUtil.COURSE_LIST_MANAGEMENT_XML, uid + "_courseList", response);
                    try
                    {
                        JSONObject jo=new JSONObject(response);

                        List<Map<String,String>> mList=StringUtils.jsonStrToListMap(jo.getString("list"));

                        // A successful response replaces every row, including rows loaded from the
                        // cache.
                        mListCourse.clear();
                        mListCourse.addAll(0,mList);
                        adapterCourse.notifyDataSetChanged();
                        onLoad();
                    }catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error)
            {
                if(dialog!=null)
                    dialog.dismiss();
                onLoad();
                System.out.println("ERROR:"+error);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Row position is offset by one from the list index, so position 1 is the first entry of
        // mListCourse.
        Map<String,String> mMap=mListCourse.get(position-1);
        Intent intent=new Intent(this,CourseStudyActivity.class);
        // The key courseID matches the extra LessonListFragment reads from its activity's intent.
        intent.putExtra("courseID",mMap.get("CourseID"));
        startActivity(intent);
    }

    @Override
    public void onRefresh()
    {
        getMyCourseList();
    }

    /**
     * Left empty because load-more is disabled in initView.
     */
    @Override
    public void onLoadMore()
    {

    }

    /**
     * Stops both pull indicators and shows the current time, prefixed by 刚刚, as the last refresh
     * time.
     */
    private void onLoad()
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
        //获取当前时间
        Date date = new Date();
        String time = format.format(date);

        courseList_lv.stopRefresh();
        courseList_lv.stopLoadMore();
        courseList_lv.setRefreshTime("刚刚"+time);
    }
}
