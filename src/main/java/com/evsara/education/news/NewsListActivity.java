/*
 * Lists the news articles of the user's organisation: a horizontal strip of channels sits as the
 * header of a pull-to-refresh XListView of articles. On creation it reads uid and orgID from
 * preferences, reads cached channel and article JSON from preferences, then requests
 * GetOrgChannelList, whose reply selects the first channel, builds the article adapter for its
 * DisplayMode and requests page 0 of GetInfoList. Choosing a channel or pulling to refresh resets
 * pageIndex to 0 and replaces the articles; loading more increments pageIndex and appends,
 * stepping back when the request fails. Each reply longer than 10 characters is cached under an
 * org- or channel-keyed entry, and tapping an article opens NewsDetailActivity with its InfoID.
 */
package com.evsara.education.news;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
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
import com.evsara.education.news.adapter.ChannelAdapter;
import com.evsara.education.news.adapter.ImgInfoListAdapter;
import com.evsara.education.news.adapter.InfoListAdapter;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.StringUtils;
import com.evsara.education.widget.HorizontalListView;
import com.evsara.education.widget.swipexlistview.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 新闻资讯
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class NewsListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        XListView.IXListViewListener {
    // 频道列表
    private HorizontalListView channel_list;
    // 列表数据适配器
    private BaseAdapter adapterInfo;
    // 频道适配器
    private ChannelAdapter adapterChannel;
    // 文章列表
    private XListView infoList_lv;
    // 声明列表集合
    private List<Map<String, String>> mListInfo, mListChannel;
    // 声明偏好设置相关变量
    private String uid = "", orgID = "", channelID = "0", displayMode = "1";
    // 声明分页信息变量
    private int pageSize = 10, pageIndex = 0, pageTotal = 0;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_list_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_bar_news);
        setSupportActionBar(toolbar);

        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML,
                "uid", "");
        orgID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML,
                "orgID", "");
        // initView must run before initData, which fills mListChannel and notifies adapterChannel,
        // both created in initView.
        initView();
        initData();
        //获取频道列表
        getChannelList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * 初始化控件
     */
    @SuppressWarnings("unchecked")
    private void initView() {
        // Inflated without a parent and then added as a list header, so the channel strip scrolls
        // together with the articles.
        View topView = LayoutInflater.from(this).inflate(R.layout.channel_list, null);
        channel_list = (HorizontalListView) topView.findViewById(R.id.nav_chanel);
        mListChannel = new ArrayList<Map<String, String>>();
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        // Each channel cell is a quarter of the screen width, e.g. 1080 px gives 270 px cells, so
        // four channels show at once.
        adapterChannel = new ChannelAdapter(this, mListChannel, metric.widthPixels / 4);
        channel_list.setAdapter(adapterChannel);
        channel_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Exactly one channel carries isSelect "1": every entry is reset to "0" before the
                // tapped one is marked, and the adapter redraws the highlight.
                Map<String, String> mMap = mListChannel.get(position);
                for (Map selectMap : mListChannel) {
                    selectMap.put("isSelect", "0");
                }
                mMap.put("isSelect", "1");
                adapterChannel.notifyDataSetChanged();
                channelID = mMap.get("ChannelID");
                displayMode = mMap.get("DisplayMode");
                createDialog(getString(R.string.str_waiting_for_loading));
                // A fresh adapter and pageIndex 0 are set before the request, so the new channel's
                // first page fills an empty list rather than adding to the old one.
                initInfoView();
                pageIndex = 0;
                //获取频道下列表
                getInfoList();
            }
        });
        infoList_lv = (XListView) findViewById(R.id.infoList_lv);
        // Passing false for isSelectable keeps the channel header from being clickable as a list
        // row.
        infoList_lv.addHeaderView(topView, null, false);
        // 添加点击侦听器
        infoList_lv.setOnItemClickListener(this);
        infoList_lv.setXListViewListener(this);
        infoList_lv.setPullRefreshEnable(true);
        // Load-more stays off until a GetInfoList reply shows further pages.
        infoList_lv.setPullLoadEnable(false);

    }

    // Creates a fresh article list on each call; DisplayMode "1" gives the text adapter and "2"
    // the image adapter, while channel "0" or any other mode builds no new adapter and sets the
    // existing adapterInfo again.
    public void initInfoView() {
        mListInfo = new ArrayList<Map<String, String>>();
        if (!channelID.equals("0") && displayMode.equals("1")) {
            adapterInfo = new InfoListAdapter(this, mListInfo);
        } else if (!channelID.equals("0") && displayMode.equals("2")) {
            adapterInfo = new ImgInfoListAdapter(this, mListInfo);
        }
        infoList_lv.setAdapter(adapterInfo);
    }

    // Pads the list with ChannelID "0" placeholders up to a whole number of rows, e.g. 5 entries
    // with 4 columns gives 2 rows and adds 3 placeholders, while 8 entries add none.
    private void fillBlankData(List<Map<String, String>> mList, int columns) {
        int size = mList.size(), rows;
        if (size % columns == 0) {
            rows = size / columns;
        } else {
            rows = size / columns + 1;
        }
        for (int i = 0; i < rows * columns - size; i++) {
            Map<String, String> mMap = new HashMap<String, String>();
            mMap.put("ChannelID", "0");
            mList.add(mMap);
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        //等待动画
        createDialog(getString(R.string.str_waiting_for_loading));
        //获取本地缓存
        String result = getPrivateXml(ParameterUtil.CHANNEL_LIST_MANAGEMENT_XML, orgID + "_channelList", "0");
        // The default "0" has length 1, so a missing cache entry fails the length check and is
        // skipped.
        if (result.length() > 10) {
            try {
                JSONObject jo = new JSONObject(result);
                List<Map<String, String>> listMap = StringUtils.jsonStrToListMap(jo.getString("list"));
                for (int i = 0; i < listMap.size(); i++) {
                    Map<String, String> map = listMap.get(i);
                    // The first cached channel starts out selected, matching the choice made when
                    // GetOrgChannelList answers.
                    if (i == 0)
                        map.put("isSelect", "1");
                    else
                        map.put("isSelect", "0");
                }
                mListChannel.addAll(0, listMap);
                adapterChannel.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // At this point channelID still holds its initial "0", so the key read is "0_infoList".
        result = getPrivateXml(ParameterUtil.INFO_LIST_MANAGEMENT_XML, channelID + "_infoList", "0");
        if (result.length() > 10) {
            try {
                JSONObject jo = new JSONObject(result);
                List<Map<String, String>> listMap = StringUtils.jsonStrToListMap(jo.getString("list"));
                mListInfo.addAll(0, listMap);
                adapterInfo.notifyDataSetChanged();
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 获取组织频道
     */
    private void getChannelList() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("orgID", orgID);
        client.get(ParameterUtil.webServiceUrl + "info/GetOrgChannelList", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (dialog != null) dialog.dismiss();
                if (responseString.length() > 10) {
                    // The raw reply is cached before parsing, under the key orgID + "_channelList"
                    // read by initData on the next start.
                    setPrivateXml(ParameterUtil.CHANNEL_LIST_MANAGEMENT_XML, orgID + "_channelList", responseString);
                    try {
                        JSONObject jo = new JSONObject(responseString);
                        List<Map<String, String>> listMap = StringUtils.jsonStrToListMap(jo.getString("list"));
                        for (int i = 0; i < listMap.size(); i++) {
                            Map<String, String> map = listMap.get(i);
                            if (i == 0) {
                                map.put("isSelect", "1");
                                // The first channel becomes current; initInfoView and getInfoList
                                // below use its channelID and displayMode.
                                channelID = map.get("ChannelID");
                                displayMode = map.get("DisplayMode");
                            } else
                                map.put("isSelect", "0");
                        }
                        // Clearing first replaces any channels shown from the cache instead of
                        // listing them twice.
                        mListChannel.clear();
                        mListChannel.addAll(0, listMap);
                        adapterChannel.notifyDataSetChanged();
                        initInfoView();
                        getInfoList();
                    } catch (Exception ex) {
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String res, Throwable e) {
                if (dialog != null) dialog.dismiss();
                System.out.println("ERROR:" + e);
            }
        });
    }

    /**
     * 获取资讯列表数据
     */
    private void getInfoList() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        params.put("channelID", channelID);
        // pageIndex is zero-based and goes to the server with pageSize 10.
        params.put("pageIndex", pageIndex);
        params.put("pageSize", pageSize);
        client.get(ParameterUtil.webServiceUrl + "info/GetInfoList", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (dialog != null) dialog.dismiss();
                if (responseString.length() > 10) {
                    // Every page overwrites the same per-channel entry, so the cache holds the
                    // most recently fetched page.
                    setPrivateXml(ParameterUtil.INFO_LIST_MANAGEMENT_XML, channelID + "_infoList", responseString);
                    try {
                        JSONObject jo = new JSONObject(responseString);
                        pageTotal = jo.getInt("totalPage");
                        List<Map<String, String>> mList = StringUtils.jsonStrToListMap(jo.getString("list"));
                        // The last page is the one where totalPage equals pageIndex + 1, e.g.
                        // totalPage 3 with pageIndex 2 turns load-more off, while pageIndex 1
                        // keeps it on.
                        if (pageTotal == pageIndex + 1) {
                            infoList_lv.setPullLoadEnable(false);
                        } else {
                            infoList_lv.setPullLoadEnable(true);
                        }
                        if (mList != null) {
                            // An empty page also turns load-more off, whatever totalPage said.
                            if (mList.size() == 0) infoList_lv.setPullLoadEnable(false);
                            // Page 0 comes from a refresh or a channel change and replaces the
                            // list; later pages are appended at its end.
                            if (pageIndex == 0) mListInfo.clear();
                            if (mListInfo.isEmpty()) {
                                mListInfo.addAll(0, mList);
                            } else {
                                mListInfo.addAll(mListInfo.size(), mList);
                            }
                            adapterInfo.notifyDataSetChanged();
                        } else {
                            makeToast(NewsListActivity.this, getString(R.string.str_error_data), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                        }
                        // onLoad stops the pull indicators here; short responses, parse errors and
                        // failures stop them too, and step a failed load-more back.
                        onLoad();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Stepping back means the next load-more asks for the same page again,
                        // e.g. a failed page 2 returns pageIndex to 1, and the next onLoadMore
                        // requests 2.
                        if (pageIndex > 0) pageIndex--;
                        onLoad();
                    }
                } else {
                    if (pageIndex > 0) pageIndex--;
                    onLoad();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String res, Throwable e) {
                if (dialog != null) dialog.dismiss();
                if (pageIndex > 0) pageIndex--;
                onLoad();
                System.out.println("ERROR:" + e);
            }
        });
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        // List positions include the header rows ahead of the articles, so the position is shifted
        // back by 2 before indexing mListInfo.
        Map<String, String> mMap = mListInfo.get(position - 2);
        Intent intent = new Intent(this, NewsDetailActivity.class);
        intent.putExtra("infoID", mMap.get("InfoID"));
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        // Page 0 makes the reply replace the list rather than append to it.
        pageIndex = 0;
        getInfoList();
    }

    @Override
    public void onLoadMore() {
        // The index is raised before the request; each failure path lowers it again.
        pageIndex++;
        getInfoList();
    }

    private void onLoad() {
        // The label shows "刚刚" followed by the current time in the device's default time zone, and
        // it is updated after every request, failed ones included.
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
        String date = format.format(new Date());
        infoList_lv.stopRefresh();
        infoList_lv.stopLoadMore();
        infoList_lv.setRefreshTime("刚刚" + date);
    }
}
