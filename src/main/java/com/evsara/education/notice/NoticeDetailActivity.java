/*
 * Shows one notice, passed in as the serializable "notice" extra, and lets the user turn its alarm
 * on or off. onCreate reads the user id from private storage, takes the notice map and titles the
 * toolbar, and initView fills in the date, day count and content. Toggling the switch posts the
 * new state through setNotice. A successful server result sets NoticeListActivity.intRefresh to 1,
 * which makes the list screen reload when it resumes.
 */
package com.evsara.education.notice;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.R;
import com.evsara.education.letter.adapter.LetterSignAdapter;
import com.evsara.education.utility.ParameterUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class NoticeDetailActivity extends BaseActivity {

    private TextView tv_date;
    private TextView tv_day;
    private TextView tv_content;
    private LetterSignAdapter mAdapter;
    private SwitchButton alarm_check;

    /**
     * Replaced in onCreate by the map from the intent; its keys NoticeTitle, NoticeDate, DiffDay,
     * NoticeContent, blnAlarm and NoticeID are read here.
     */
    private Map<String, String> mNotice = new HashMap<>();
    private String uid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_detail_activity);

        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");

        mNotice = (HashMap) getIntent().getSerializableExtra("notice");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(mNotice.get("NoticeTitle"));
        setSupportActionBar(toolbar);

        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows the up arrow, whose android.R.id.home click finishes this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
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

    private void initView() {
        tv_date = (TextView) findViewById(R.id.tv_date);
        // Keeps characters 5 to 9 of NoticeDate, so a value shaped like yyyy-MM-dd yields its
        // MM-dd part. NoticeDate must have at least 10 characters or substring throws.
        tv_date.setText(mNotice.get("NoticeDate").substring(5, 10));
        tv_day = (TextView) findViewById(R.id.tv_day);
        tv_day.setText(getString(R.string.day_set, mNotice.get("DiffDay")));
        tv_content = (TextView) findViewById(R.id.tv_content);
        tv_content.setText(mNotice.get("NoticeContent"));
        alarm_check = (SwitchButton) findViewById(R.id.alarm_check);
        // The starting state is set before the listener is attached, so opening the screen sends
        // no request; only a user toggle does.
        if ("1".equals(mNotice.get("blnAlarm"))) {
            alarm_check.setChecked(true);
        } else {
            alarm_check.setChecked(false);
        }
        alarm_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turns the checked state into the server flag: checked sends 1, unchecked sends
                // 0.
                int i = 0;
                if (b) {
                    i = 1;
                } else {
                    i = 0;
                }
                setNotice(i);
            }
        });
    }

    private void setNotice(final int blnAlarm) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        params.put("noticeID", mNotice.get("NoticeID"));
        params.put("blnAlarm", blnAlarm);
        // Posts userID, noticeID and blnAlarm as form parameters. Both outcomes dismiss the
        // waiting dialog when one exists.
        client.post(ParameterUtil.webServiceUrl + "notice/SetUserNotice", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Responses of 10 characters or fewer are ignored. Otherwise the JSON result flag
                // picks the ok or alarm icon for a snackbar carrying the server's msg.
                if (response.length() > 10) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        if (jo.getBoolean("result")) {
                            // Marks the list screen so its onResume fetches page 0 again and shows
                            // the changed alarm.
                            NoticeListActivity.intRefresh = 1;
                            makeSnake(toolbar, jo.getString("msg"), R.mipmap.toast_ok, Snackbar.LENGTH_SHORT);
                        } else {
                            makeSnake(toolbar, jo.getString("msg"), R.mipmap.toast_alarm, Snackbar.LENGTH_SHORT);
                        }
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
                Log.e("ERROR:", error.toString());
            }
        });
    }
}
