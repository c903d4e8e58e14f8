package com.evsara.education.contact;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.R;
import com.evsara.education.common.adapter.SearchHisAdapter;
import com.evsara.education.contact.adapter.ContactListAdapter;
import com.evsara.education.db.model.SearchHis;
import com.evsara.education.utility.DateUtils;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.StringUtils;
import com.evsara.education.widget.MySearchView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Searches the organisation's contacts by name or number; earlier searches are kept in SearchHis
 * and listed until a new search shows its results.
 */
public class ContactSearchActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        MySearchView.OnSearchClickListener, SearchHisAdapter.onRemoveClickListener {

    private String uid, orgID;
    private MySearchView search_view;
    private LinearLayout ll_his;
    private ListView his_lv, search_result_lv;
    private List<Map<String, Object>> mListHis = new ArrayList<>();
    private List<Map<String, String>> mListResult = new ArrayList<>();
    private SearchHisAdapter adapterHis;
    private ContactListAdapter adapterResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_search_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_bar_contact_search);
        setSupportActionBar(toolbar);
        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
        orgID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgID", "");
        initView();
        loadSearchHis();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        search_view = (MySearchView) findViewById(R.id.search_view);
        search_view.setOnSearchClickListener(this);
        // Clearing the box brings the history back.
        search_view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) showHis(true);
            }
        });
        ll_his = (LinearLayout) findViewById(R.id.ll_his);
        his_lv = (ListView) findViewById(R.id.his_lv);
        his_lv.setOnItemClickListener(this);
        adapterHis = new SearchHisAdapter(this, mListHis);
        adapterHis.setOnRemoveItemClickListener(this);
        his_lv.setAdapter(adapterHis);
        search_result_lv = (ListView) findViewById(R.id.search_result_lv);
        search_result_lv.setOnItemClickListener(this);
        adapterResult = new ContactListAdapter(this, mListResult);
        search_result_lv.setAdapter(adapterResult);
    }

    private void showHis(boolean his) {
        ll_his.setVisibility(his ? View.VISIBLE : View.GONE);
        search_result_lv.setVisibility(his ? View.GONE : View.VISIBLE);
    }

    /** The user's contact searches, newest first. */
    private void loadSearchHis() {
        mListHis.clear();
        for (SearchHis his : DataSupport.where("UserID = ? and Module = ?", uid, "contact").find(SearchHis.class)) {
            Map<String, Object> map = new HashMap<>();
            map.put("ID", his.getID());
            map.put("SearchKey", his.getSearchKey());
            mListHis.add(0, map);
        }
        adapterHis.notifyDataSetChanged();
    }

    @Override
    public void onSearchClick(View view, String searchText) {
        if (TextUtils.isEmpty(searchText.trim())) return;
        searchText = searchText.trim();
        createDialog(getString(R.string.str_waiting_for_loading));
        doSearch(searchText);
        if (DataSupport.where("UserID = ? and Module = ? and SearchKey = ?", uid, "contact", searchText).find(SearchHis.class).size() == 0) {
            SearchHis searchHis = new SearchHis();
            searchHis.setUserID(uid);
            searchHis.setModule("contact");
            searchHis.setSearchKey(searchText);
            searchHis.setAddTime(DateUtils.formatDateTimeSs(new Date()));
            searchHis.save();
            loadSearchHis();
        }
    }

    private void doSearch(String searchText) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("orgID", orgID);
        params.put("profileType", getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "profileType", "0"));
        params.put("queryKey", searchText);
        client.post(ParameterUtil.webServiceUrl + "profile/SearchProfiles", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog != null) dialog.dismiss();
                if (response.length() > 10) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        List<Map<String, String>> mList = StringUtils.jsonStrToListMap(jo.getString("list"));
                        mListResult.clear();
                        mListResult.addAll(mList);
                        adapterResult.notifyDataSetChanged();
                        showHis(false);
                        if (mList.size() == 0) {
                            makeToast(ContactSearchActivity.this, getString(R.string.search_none), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if (dialog != null) dialog.dismiss();
                System.out.println("ERROR:" + error);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == his_lv) {
            String key = mListHis.get(position).get("SearchKey").toString();
            search_view.setText(key);
            search_view.setSelection(key.length());
            onSearchClick(search_view, key);
        } else {
            Intent intent = new Intent(this, ContactDetailActivity.class);
            intent.putExtra("profileID", mListResult.get(position).get("ID"));
            startActivity(intent);
        }
    }

    @Override
    public void onRemoveItemClick(View v, int position) {
        DataSupport.deleteAll(SearchHis.class, "id = ?", mListHis.get(position).get("ID").toString());
        loadSearchHis();
    }
}
