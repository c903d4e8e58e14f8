/*
 * Shows the paged lesson list for one course, identified by the courseID extra of the hosting
 * activity's intent, for the account uid read from stored settings. On start it fills the list
 * from the last cached server response, then requests page pageIndex from course/GetLessonList.
 * Pull-to-refresh resets to page 0 and pull-to-load-more advances one page. mListAll is shared
 * with the adapter, so each change to it is followed by notifyDataSetChanged, and tapping a row
 * flips that row's isSelect flag.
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

public class LessonListFragment extends BaseFragment implements AdapterView.OnItemClickListener,XListView.IXListViewListener{

    private XListView lessonList_lv;
    private LessonListAdapter adapter;
    /**
     * This is the same list object the adapter renders, so refills must change it in place rather
     * than replace it.
     */
    private List<Map<String, String>> mListAll;//当前显示的课时列表
    private String uid="";
    private String courseID="";
    private int pageSize=10;
    /**
     * Zero-based page number sent as pageIndex: onRefresh sets it to 0, onLoadMore adds one, and a
     * failed request steps it back.
     */
    private int pageIndex=0;
    /**
     * Page count the server reports as totalPage, used to decide whether load-more stays enabled.
     */
    private int pageTotal =0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lesson_list_fragment,null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        uid=getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML,"uid","");
        courseID=getActivity().getIntent().getStringExtra("courseID");

        // initView must run first, because it creates mListAll and the adapter that loadLocalData
        // and the network callback fill.
        initView();
        loadLocalData();
        getLessonList();
    }

    private void initView()
    {
        lessonList_lv = (XListView)getView().findViewById(R.id.lessonList_lv);
        lessonList_lv.setOnItemClickListener(this);
        lessonList_lv.setXListViewListener(this);
        lessonList_lv.setPullRefreshEnable(true);
        // Load-more stays off until a server response shows that another page exists.
        lessonList_lv.setPullLoadEnable(false);
        lessonList_lv.setEmptyView(getView().findViewById(R.id.empty_view));

        mListAll = new ArrayList<Map<String, String>>();
        adapter = new LessonListAdapter(getActivity(), mListAll, 1);
        lessonList_lv.setAdapter(adapter);
    }

    private void loadLocalData()
    {
        // The waiting dialog opened here is dismissed by either callback of getLessonList.
        createDialog(getString(R.string.str_waiting_for_loading));
        String result = getPrivateXml(ParameterUtil.LESSON_LIST_MANAGEMENT_XML, courseID + "_lessonList_doc", "0");
        // The stored value defaults to "0", so with no cached entry this length test fails and
        // nothing is shown; only text longer than ten characters is parsed.
        if (result.length() > 10) {
            try {
                List<Map<String, String>> listMap = LessonBean.getListMap(new JSONObject(result).getString("list"),1);
                mListAll.addAll(0,listMap);
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void getLessonList()
    {
        AsyncHttpClient client =new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID",uid);
        params.put("courseID",courseID);
        params.put("pageIndex",pageIndex);
        params.put("pageSize",pageSize);
        client.get(ParameterUtil.webServiceUrl + "course/GetLessonList", params, new TextHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response)
            {
                if(dialog!=null)
                    dialog.dismiss();

                if(response.length()>10)
                {
                    // Each accepted response overwrites the single cached entry for this course,
                    // whichever page it holds.
                    setPrivateXml(ParameterUtil.LESSON_LIST_MANAGEMENT_XML,courseID+"_lessonList_doc",response);
                    try
                    {
                        JSONObject jo=new JSONObject(response);
                        pageTotal =jo.getInt("totalPage");
                        List<Map<String, String>> mList= LessonBean.getListMap(jo.getString("list"),1);

                        // Example: with totalPage 3, pages 0 and 1 leave load-more enabled and
                        // page 2 turns it off.
                        if(pageTotal ==pageIndex+1)
                            lessonList_lv.setPullLoadEnable(false);
                        else
                            lessonList_lv.setPullLoadEnable(true);

                        if(mList!=null)
                        {
                            // A first-page result replaces every row, including rows shown from
                            // the cache.
                            if(pageIndex==0)
                                mListAll.clear();

                            // Both branches append, because on an empty list index 0 is also the
                            // end.
                            if(mListAll.isEmpty())
                                mListAll.addAll(0,mList);
                            else
                                mListAll.addAll(mListAll.size(),mList);

                            adapter.notifyDataSetChanged();
                        }else
                            makeToast(getActivity(), getString(R.string.str_error_data), R.mipmap.toast_alarm,Toast.LENGTH_SHORT);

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
                // Stops the pull indicators even though no data arrived.
                onLoad();
                // A failed load-more is asked for again by the next one.
                if(pageIndex>0)
                    pageIndex--;
                System.out.println("ERROR:"+error);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // position is one greater than the row's index in mListAll, so position 1 is the first
        // lesson.
        Map<String,String> mMap=mListAll.get(position-1);
        // "1" becomes "0" and any other value becomes "1".
        mMap.put("isSelect", mMap.get("isSelect").equals("1") ? "0" : "1");
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh()
    {
        pageIndex=0;
        getLessonList();
    }

    @Override
    public void onLoadMore()
    {
        pageIndex+=1;
        getLessonList();
    }

    /**
     * Ends both the refresh and the load-more animations and stamps the header with the current
     * time after the prefix 刚刚.
     */
    private void onLoad()
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
        //获取当前时间
        Date date = new Date();
        String time = format.format(date);

        lessonList_lv.stopRefresh();
        lessonList_lv.stopLoadMore();
        lessonList_lv.setRefreshTime("刚刚"+time);
    }
}
