/*
 * Shows the current user's letters in a paged pull-to-refresh list, first from a locally cached
 * response and then from the letter/GetLetterList web service. The filter fields (letterType,
 * startDate, endDate) and the paging fields (pageIndex, pageTotal) are shared state: the date
 * pickers, the label chooser, pull-to-refresh, load-more and onResume set them and then call
 * getLetterList, which copies them into the request. A parsed response replaces the list when
 * pageIndex is 0 and appends to it otherwise. It also turns load-more on unless the last page
 * arrived, and it becomes the new cache. onLoad stops the list's indicators after a handled or
 * failed request.
 */
package com.evsara.education.letter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseFragment;
import com.evsara.education.R;
import com.evsara.education.common.CalSelectActivity;
import com.evsara.education.common.SelectListActivity;
import com.evsara.education.letter.adapter.LetterListAdapter;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.StringUtils;
import com.evsara.education.widget.swipexlistview.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Serves as its own click, row-click and refresh/load-more listener, so every UI event from the
 * list, the date labels and the floating buttons lands in a method of this class.
 */
public class LetterListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, XListView.IXListViewListener {

    private String uid;
    private String orgID;
    /**
     * Request code for the label chooser and also the masterID handed to it; it differs from
     * REQUESTCODE_BD (1) and REQUESTCODE_ED (2), so onActivityResult can tell the three results
     * apart.
     */
    public static final int m_enumMasterID = 14;
    /**
     * Static, so one value is shared by every instance; onResume reloads the first page whenever
     * it equals 1, and this class only reads it.
     */
    public static int intRefresh=0;

    private XListView letterList_lv;
    private BaseAdapter adapter;
    /**
     * Backing list of the adapter; it is created once in initView and afterwards only changed in
     * place, so the adapter keeps reading the same instance.
     */
    private List<Map<String, String>> mListAll;

    //控制浮动菜单
    private FloatingActionsMenu action_menu;
    private FloatingActionButton btn_cal;
    private FloatingActionButton btn_label;
    private FloatingActionButton btn_add;
    private TextView tv_begin;
    private TextView tv_end;
    /**
     * Read from the account store in onActivityCreated, defaulting to "0"; only "2" keeps the add
     * button visible.
     */
    private String profileType;
    /**
     * 0 means no label filter and is sent as null; any other value is the detailID returned by the
     * label chooser.
     */
    private int letterType = 0;
    private LinearLayout ll_cal_bar;
    /**
     * 0 hides the date bar and 1 shows it; btn_cal flips between the two.
     */
    private int showCalBar = 0;

    private int REQUESTCODE_BD = 1;
    private int REQUESTCODE_ED = 2;
    /**
     * Empty means no lower bound and is sent as null; otherwise it holds the picked date formatted
     * as yyyy-MM-dd, the same as endDate.
     */
    private String startDate = "";
    private String endDate = "";

    private int pageSize = 10;
    /**
     * Zero-based page to request next; 0 makes the response replace the list, larger values append
     * to it.
     */
    private int pageIndex = 0;
    /**
     * totalPage from the last parsed response, compared with pageIndex + 1 to decide whether
     * load-more stays on.
     */
    private int pageTotal = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.letter_list_activity, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // uid must be read before loadLocalData because the cache key is uid plus "_letterList";
        // initView must run before both loads because it creates mListAll and the adapter they
        // fill.
        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
        orgID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgID", "");
        profileType = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "profileType", "0");
        initView();
        loadLocalData();
        // Requests page 0, which on success clears the cached rows just shown and puts the fresh
        // ones in their place.
        getLetterList();
    }

    /**
     * 设置ToolBar
     *
     * @param menu
     * @param inflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        toolbar.setTitle(R.string.tab_letter_la);
        toolbar.setVisibility(View.VISIBLE);
        // Item id 1 is the value onOptionsItemSelected switches on to open OwnListActivity.
        MenuItem own = menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.menu_own));
        own.setIcon(R.mipmap.actbar_own);
        own.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * ToolBar应用事件
     *
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                Intent intent = new Intent(getActivity(), OwnListActivity.class);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    //--------------------------------------------------------------------

    private void initView() {
        letterList_lv = (XListView) getView().findViewById(R.id.letterList_lv);
        letterList_lv.setOnItemClickListener(this);
        letterList_lv.setXListViewListener(this);
        //是否可以下拉刷新
        letterList_lv.setPullRefreshEnable(true);
        //是否可以加载更多
        letterList_lv.setPullLoadEnable(false);
        //空List显示图层
        letterList_lv.setEmptyView(getView().findViewById(R.id.empty_view));

        tv_begin = (TextView) getView().findViewById(R.id.tv_begin);
        tv_begin.setOnClickListener(this);
        tv_end = (TextView) getView().findViewById(R.id.tv_end);
        tv_end.setOnClickListener(this);
        ll_cal_bar = (LinearLayout) getView().findViewById(R.id.ll_cal_bar);
        //浮动菜单
        action_menu = (FloatingActionsMenu) getView().findViewById(R.id.action_menu);
        btn_cal = (FloatingActionButton) getView().findViewById(R.id.btn_cal);
        btn_cal.setOnClickListener(this);
        btn_label = (FloatingActionButton) getView().findViewById(R.id.btn_label);
        btn_label.setOnClickListener(this);
        btn_add = (FloatingActionButton) getView().findViewById(R.id.btn_add);
        btn_add.setOnClickListener(this);
        // Any profileType other than "2", including the default "0", hides the add button.
        if (!"2".equals(profileType)) {
            btn_add.setVisibility(View.GONE);
        }
        mListAll = new ArrayList<>();
        adapter = new LetterListAdapter(getActivity(), mListAll);
        letterList_lv.setAdapter(adapter);
    }

    /**
     * 显示本地缓存
     */
    private void loadLocalData(){
        // The dialog is dismissed here only when the cache parses; otherwise it stays up until
        // getLetterList's response or failure handler dismisses it.
        createDialog(getString(R.string.str_waiting_for_loading));
        String result = getPrivateXml(ParameterUtil.LETTER_LIST_MANAGEMENT_XML, uid + "_letterList", "");
        // Cached strings of 10 characters or fewer, including the empty default, count as no
        // cache.
        if (result.length() > 10) {
            try {
                JSONObject jo = new JSONObject(result);
                // The cached JSON's "list" field is converted into one map per letter and put
                // ahead of any existing rows.
                mListAll.addAll(0, StringUtils.jsonStrToListMap(jo.getString("list")));
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取信件列表
     */
    private void getLetterList() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        params.put("orgID", orgID);
        // 0 and empty strings mean "no filter", so those parameters are put as null instead of a
        // value.
        params.put("letterType", letterType == 0 ? null : letterType);
        params.put("startDate", startDate.equals("") ? null : startDate);
        params.put("endDate", endDate.equals("") ? null : endDate);
        params.put("pageIndex", pageIndex);
        params.put("pageSize", pageSize);
        client.get(ParameterUtil.webServiceUrl + "letter/GetLetterList", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog != null) dialog.dismiss();
                if (response.length() > 10) {
                    // Overwrites the cached copy with this response before parsing it, so
                    // loadLocalData shows it on the next start.
                    setPrivateXml(ParameterUtil.LETTER_LIST_MANAGEMENT_XML, uid + "_letterList", response);
                    try {
                        JSONObject jo = new JSONObject(response);
                        pageTotal = jo.getInt("totalPage");
                        List<Map<String, String>> mList = StringUtils.jsonStrToListMap(jo.getString("list"));

                        // Example: totalPage 3 with pageIndex 2 gives 3 == 3, so load-more is
                        // switched off; at pageIndex 0 it compares 3 with 1 and stays on.
                        if (pageTotal == pageIndex + 1) {
                            letterList_lv.setPullLoadEnable(false);
                        } else {
                            letterList_lv.setPullLoadEnable(true);
                        }
                        if (mList != null) {
                            // A refresh or filter change arrives with pageIndex 0 and drops the
                            // old rows first, while load-more pages keep them; in both branches
                            // the new rows end up after any existing ones.
                            if (pageIndex == 0) mListAll.clear();
                            if (mListAll.isEmpty()) {
                                mListAll.addAll(0, mList);
                            } else {
                                mListAll.addAll(mListAll.size(), mList);
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            // A response whose list cannot be converted leaves the rows as they
                            // are and only shows an error toast.
                            makeToast(getActivity(), getString(R.string.str_error_data), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                        }
                        // Stops the pull and load indicators once this page has been handled.
                        onLoad();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if (dialog != null) dialog.dismiss();
                // A failed load-more steps back, so the next one asks for the same page again.
                if (pageIndex > 0) pageIndex--;
                onLoad();
                System.out.println("ERROR:" + error);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_begin:
                Intent intent = new Intent(getActivity(), CalSelectActivity.class);
                // Passes the current label text as the picker's initial date; request code
                // REQUESTCODE_BD routes the result to the start-date branch of onActivityResult.
                intent.putExtra("initDate", tv_begin.getText());
                startActivityForResult(intent, REQUESTCODE_BD);
                break;
            case R.id.tv_end:
                Intent intent1 = new Intent(getActivity(), CalSelectActivity.class);
                intent1.putExtra("initDate", tv_end.getText());
                startActivityForResult(intent1, REQUESTCODE_ED);
                break;

            case R.id.btn_add:
                // Each floating button collapses the expanded menu before acting, so the menu is
                // closed when the user returns.
                if (action_menu.isExpanded()) action_menu.collapse();
                Intent intent2 = new Intent(getActivity(), LetterAddActivity.class);
                startActivity(intent2);
                break;

            case R.id.btn_label:
                if (action_menu.isExpanded()) action_menu.collapse();
                Intent intent3 = new Intent(getActivity(), SelectListActivity.class);
                // The chooser gets 14 as masterID and the current letterType as detailID, the same
                // key its result is read from in onActivityResult.
                intent3.putExtra("masterID", m_enumMasterID);
                intent3.putExtra("title", "标签类型选择");
                intent3.putExtra("detailID", letterType);
                startActivityForResult(intent3, m_enumMasterID);
                break;

            case R.id.btn_cal:
                if (action_menu.isExpanded()) action_menu.collapse();

                // Flips 0 to 1 and 1 to 0, so each tap alternates between showing and hiding the
                // date bar.
                showCalBar = showCalBar == 0 ? 1 : 0;
                if (showCalBar == 0) {
                    ll_cal_bar.setVisibility(View.GONE);
                } else if (showCalBar == 1) {
                    ll_cal_bar.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * 选择日期或标签类型传回
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUESTCODE_BD) {
            if (Activity.RESULT_OK == resultCode) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Calendar gc = Calendar.getInstance();
                // selDate is read as milliseconds since the epoch; a missing extra yields 0, the
                // epoch start itself.
                gc.setTime(new Date(data.getLongExtra("selDate", 0)));
                tv_begin.setText(sdf.format(gc.getTime()));
                startDate = sdf.format(gc.getTime());
            } else{
                tv_begin.setText(getString(R.string.select_start_time));
                startDate = "";
            }
            // Any change to a date bound restarts at page 0, so the list is replaced rather than
            // appended to.
            pageIndex = 0;
            getLetterList();
        } else if (requestCode == REQUESTCODE_ED) {
            if (Activity.RESULT_OK == resultCode) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Calendar gc = Calendar.getInstance();
                gc.setTime(new Date(data.getLongExtra("selDate", 0)));
                tv_end.setText(sdf.format(gc.getTime()));
                endDate = sdf.format(gc.getTime());
            }else{
                tv_end.setText(getString(R.string.select_end_time));
                endDate = "";
            }
            pageIndex = 0;
            getLetterList();
        } else if (requestCode == m_enumMasterID) {
            // Unlike the date branches, a cancelled label pick leaves letterType and the list
            // unchanged.
            if (Activity.RESULT_OK == resultCode) {
                letterType = data.getIntExtra("detailID", 0);
                pageIndex = 0;
                getLetterList();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions run one ahead of mListAll, so position 1 maps to index 0.
        Map<String, String> mMap = mListAll.get(position - 1);
        // Marks the row as read in memory so the adapter redraws it before the detail screen
        // opens; nothing here sends the mark to the server.
        mMap.put("ReadMark", "1");
        adapter.notifyDataSetChanged();
        Intent intent = new Intent(getActivity(), LetterDetailActivity.class);
        intent.putExtra("letterID", mMap.get("LetterID"));
        startActivity(intent);
    }

    @Override
    public void onResume() {
        // Reloads from page 0 on every resume while the shared flag is 1.
        if(intRefresh==1) {
            pageIndex = 0;
            getLetterList();
        }
        super.onResume();
    }

    //----------------刷新和加载更多--------------------------
    @Override
    public void onRefresh() {
        pageIndex = 0;
        getLetterList();
    }

    @Override
    public void onLoadMore() {
        // Moves to the next page before fetching; for example, after pages 0 and 1 are shown this
        // requests page 2, whose rows are appended.
        pageIndex++;
        getLetterList();
    }

    /**
     * Stops both the refresh and load-more indicators and stamps the refresh time. A parsed
     * response or a failed request reaches it.
     */
    private void onLoad() {
        // The pattern gives year, month, day, hour and minute with Chinese unit labels, shown
        // after the 刚刚 prefix.
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
        String date = format.format(new Date());
        letterList_lv.stopRefresh();
        letterList_lv.stopLoadMore();
        letterList_lv.setRefreshTime("刚刚" + date);
    }
}
