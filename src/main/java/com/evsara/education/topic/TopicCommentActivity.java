/*
 * Screen for posting a comment on a topic. It reads the topic and refer IDs from the launching
 * intent and the user id from stored account settings. On send it checks the text and posts all
 * four values to the AddTopicComment service. A true result returns RESULT_OK with the launching
 * intent and closes the screen, which lets the caller refresh. A false result shows the server's
 * message and keeps the screen open.
 */
package com.evsara.education.topic;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.R;
import com.evsara.education.utility.ParameterUtil;

import org.apache.http.Header;
import org.json.JSONObject;

public class TopicCommentActivity extends BaseActivity implements View.OnClickListener {
    // VIEW
    private EditText comment_content;
    private TextView btn_send;
    // DATA
    private String topicID, referID;
    private String txt_comment;
    private String uid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_bar_comment);
        setSupportActionBar(toolbar);

        topicID = this.getIntent().getStringExtra("topicID");
        // The topic list passes "0" here; the value is forwarded to the server unchanged.
        referID = this.getIntent().getStringExtra("referID");

        // Read once on creation and sent as userID with the comment.
        uid = this.getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");

        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The Up arrow is handled in onOptionsItemSelected, which finishes without setting a
        // result, so the caller receives RESULT_CANCELED and does not refresh.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Add Comment界面初期设定
     */
    private void initView() {
        comment_content = (EditText) findViewById(R.id.comment_content);
        btn_send = (TextView) findViewById(R.id.btn_send);
        btn_send.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send: {
                // The text is trimmed so a comment of only spaces counts as empty and is refused
                // with a snackbar before any request is sent.
                txt_comment = comment_content.getText().toString().trim();
                if ("".equals(txt_comment)) {
                    this.makeSnake(btn_send, "请填写回复内容！", R.mipmap.toast_alarm, Snackbar.LENGTH_SHORT);
                    break;
                }
                // The loading dialog opened here is dismissed in both the success and the failure
                // callback.
                this.createDialog(this.getString(R.string.str_waiting_for_loading));
                addComment();
            }
            break;
            default:
                break;
        }
    }

    /**
     * 评论Tip
     */
    private void addComment() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("topicID", topicID);
        params.put("referID", referID);
        params.put("userID", uid);
        params.put("comment", txt_comment);
        client.post(ParameterUtil.webServiceUrl + "topic/AddTopicComment", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog != null) dialog.dismiss();
                // A body of ten characters or fewer is skipped without parsing or any message.
                if (response.length() > 10) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        if (jo.getBoolean("result")) {
                            Intent intentCall = TopicCommentActivity.this.getIntent();
                            // Returning RESULT_OK is what makes TopicListActivity reload its first
                            // page in onActivityResult.
                            TopicCommentActivity.this.setResult(RESULT_OK, intentCall);
                            TopicCommentActivity.this.finish();
                            TopicCommentActivity.this.makeToast(TopicCommentActivity.this, jo.getString("msg"), R.mipmap.toast_ok, Toast.LENGTH_SHORT);
                        } else {
                            // On a false result the server's msg is shown and the screen stays
                            // open, so the user can edit the text and send again.
                            TopicCommentActivity.this.makeToast(TopicCommentActivity.this, jo.getString("msg"), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception ex) {
                        // A malformed body or a missing result or msg key is only logged, and the
                        // screen stays open.
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if (dialog != null) dialog.dismiss();
                // A network or HTTP failure is only printed; the user sees the dialog close with
                // no message.
                System.out.println("ERROR:" + error);
            }
        });
    }
}
