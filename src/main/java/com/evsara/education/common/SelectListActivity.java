package com.evsara.education.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.evsara.education.BaseActivity;
import com.evsara.education.R;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.StringUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 枚举选择: the values of the enumeration "masterID"; the current "detailID" is marked, a tap returns the chosen
 * "detailID".
 */
public class SelectListActivity extends BaseActivity {

    private ListView listView;
    private List<Map<String, String>> mList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_list_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("title"));
        setSupportActionBar(toolbar);

        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("detailID", Integer.parseInt(mList.get(position).get("DetailID")));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        getEnumList();
    }

    private void getEnumList() {
        createDialog(getString(R.string.str_waiting_for_loading));
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("masterID", getIntent().getIntExtra("masterID", 0));
        client.get(ParameterUtil.webServiceUrl + "system/GetEnumDetail", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                try {
                    mList = StringUtils.jsonStrToListMap(new JSONObject(response).getString("list"));
                    List<String> captions = new ArrayList<>();
                    int checked = -1;
                    for (Map<String, String> mMap : mList) {
                        if (mMap.get("DetailID").equals("" + getIntent().getIntExtra("detailID", 0))) {
                            checked = captions.size();
                        }
                        captions.add(mMap.get("Caption"));
                    }
                    listView.setAdapter(new ArrayAdapter<>(SelectListActivity.this,
                            android.R.layout.simple_list_item_single_choice, captions));
                    listView.setItemChecked(checked, true);
                } catch (Exception e) {
                    makeToast(SelectListActivity.this, getString(R.string.str_error_data), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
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
}
