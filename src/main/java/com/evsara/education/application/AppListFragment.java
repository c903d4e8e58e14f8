/*
 * Shows the applications of one catalog as a paged, pull-to-refresh list and opens an app when its
 * row is tapped. newInstance stores the catalog id and name as arguments; onCreateView reads them
 * back, and onActivityCreated then loads account settings, builds the list, shows the last cached
 * server response for the catalog and requests page zero. Each response long enough to parse is
 * stored as the new cache before it is shown. mListApp is shared with AppListAdapter and changed
 * in place; pageIndex tracks the zero-based page that a pull-up adds.
 */
package com.evsara.education.application;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseFragment;
import com.evsara.education.R;
import com.evsara.education.application.adapter.AppListAdapter;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.ServiceUtils;
import com.evsara.education.utility.StringUtils;
import com.evsara.education.widget.swipexlistview.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class AppListFragment extends BaseFragment implements AdapterView.OnItemClickListener, XListView.IXListViewListener, AppListAdapter.onInfoItemClickListener {

    /**
     * Argument keys written by newInstance and read back in onCreateView.
     */
    public static final String BUNDLE_ID = "catalogID";

    public static final String BUNDLE_CN = "catalogName";

    private String uid;
    private String orgID;
    private String profileType;

    private XListView appList_lv;
    private List<Map<String, String>> mListApp;
    private AppListAdapter adapterApp;

    /**
     * Filled from the arguments in onCreateView; catalogID is both the request filter and part of
     * the cache key.
     */
    private String catalogID = "";
    private String catalogName = "";

    /**
     * Ten rows per request; pageIndex is zero-based and pageTotal comes from the latest successful
     * response.
     */
    private int pageSize = 10;
    private int pageIndex = 0;
    private int pageTotal = 0;

    /**
     * Use this factory rather than the constructor, since onCreateView reads both values from the
     * arguments bundle it sets.
     */
    public static AppListFragment newInstance(String catalogID, String catalogName) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_ID, catalogID);
        bundle.putString(BUNDLE_CN, catalogName);

        AppListFragment fragment = new AppListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // toolbar is inherited from BaseFragment; the title is set each time the options menu is
        // created.
        toolbar.setTitle(getString(R.string.title_bar_application));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        catalogID = getArguments().getString(BUNDLE_ID);
        catalogName = getArguments().getString(BUNDLE_CN);
        return inflater.inflate(R.layout.app_list_fragment, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Work that calls getView() waits until here, after onCreateView has returned the layout.
        super.onActivityCreated(savedInstanceState);
        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
        orgID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgID", "");
        // profileType falls back to "0" when nothing is stored; uid and orgID fall back to an
        // empty string.
        profileType = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "profileType", "0");

        initView();
        loadLocalData();    // 从本地加载数据。
        getAppList();   //从服务器刷新数据。
    }

    private void initView() {
        appList_lv = (XListView) getView().findViewById(R.id.appList_lv);
        appList_lv.setOnItemClickListener(this);
        appList_lv.setXListViewListener(this);
        appList_lv.setPullRefreshEnable(true);
        appList_lv.setPullLoadEnable(false);
        appList_lv.setEmptyView(getView().findViewById(R.id.empty_view));

        mListApp = new ArrayList<>();
        adapterApp = new AppListAdapter(getActivity(), mListApp);
        adapterApp.setOnInfoItemClickListener(this);
        appList_lv.setAdapter(adapterApp);
    }

    /* 从本地加载数据 */
    private void loadLocalData() {
        createDialog(getString(R.string.str_waiting_for_loading));

        // The default "0" is one character, so a catalog with no cache skips parsing, as does any
        // stored value of ten characters or fewer.
        String result = getPrivateXml(ParameterUtil.APP_LIST_MANAGEMENT_XML, catalogID + "_appList", "0");
        if (result.length() > 10) {
            try {
                JSONObject jo = new JSONObject(result);
                mListApp.addAll(0, StringUtils.jsonStrToListMap(jo.getString("list")));
                adapterApp.notifyDataSetChanged();
                // When the cache parses, the dialog closes here; otherwise it stays until a
                // network callback closes it.
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void getAppList() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("orgID", orgID);
        params.put("catalogID", catalogID);
        params.put("pageIndex", pageIndex);
        params.put("profileType", profileType);
        params.put("pageSize", pageSize);

        client.get(ParameterUtil.webServiceUrl + "application/GetAuthAppList", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog != null) {
                    dialog.dismiss();
                }

                if (response.length() > 10) {
                    // The cache key has no page number, so after a pull-up it holds that later
                    // page rather than page zero.
                    setPrivateXml(ParameterUtil.APP_LIST_MANAGEMENT_XML, catalogID + "_appList", response);

                    try {
                        JSONObject jo = new JSONObject(response);
                        pageTotal = jo.getInt("totalPage");
                        List<Map<String, String>> mList = StringUtils.jsonStrToListMap(jo.getString("list"));
                        // Pull-up is disabled once the page just fetched is the last: totalPage 2
                        // with pageIndex 1 gives 2 == 1 + 1.
                        if (pageTotal == pageIndex + 1) {
                            appList_lv.setPullLoadEnable(false);
                        } else {
                            appList_lv.setPullLoadEnable(true);
                        }

                        if (null != mList) {
                            // Page zero replaces every row, including those shown from the cache;
                            // later pages are appended.
                            if (pageIndex == 0) {
                                mListApp.clear();
                            }
                            // Both branches append, since index 0 equals size() on an empty list.
                            if (mListApp.isEmpty()) {
                                mListApp.addAll(0, mList);
                            } else {
                                mListApp.addAll(mListApp.size(), mList);
                            }

                            adapterApp.notifyDataSetChanged();
                        } else {
                            makeToast(getActivity(), getString(R.string.str_error_data), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                        }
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
                System.out.println("ERROR:" + error);
                // A failed load-more fetches the same page next time.
                if (pageIndex > 0) {
                    pageIndex--;
                }
                onLoad();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List view positions are one ahead of mListApp, so position 1 opens element 0.
        Map<String, String> mMap = mListApp.get(position - 1);

        ServiceUtils.openApp(mMap, getActivity());
    }

    @Override
    public void onInfoItemClick(View v, int position) {
        // The adapter's position indexes mListApp directly; only a fixed snackbar message is
        // shown.
        Map<String, String> map = mListApp.get(position);
        makeSnake(v, "应用详情页面", R.mipmap.toast_ok, Snackbar.LENGTH_SHORT);
    }

    @Override
    public void onRefresh() {
        // Zero makes the success handler clear the list before adding the fresh first page.
        pageIndex = 0;

        getAppList();
    }

    @Override
    public void onLoadMore() {
        // Advanced before the request; onFailure steps it back if the fetch fails.
        pageIndex++;
        getAppList();
    }

    /**
     * Stops both pull indicators and stamps the refresh time. It is called after a response parsed
     * without error and after a failed request.
     */
    private void onLoad() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
        String date = format.format(new Date());
        appList_lv.stopRefresh();
        appList_lv.stopLoadMore();
        appList_lv.setRefreshTime("刚刚"+date);
    }
}
