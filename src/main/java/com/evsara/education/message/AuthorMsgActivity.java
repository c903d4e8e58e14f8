/*
 * Shows the message thread between the current user and one author, named by the authorID and
 * authorName extras, and lets the user send, copy, open, delete and dictate messages. The list is
 * first filled from a cached server reply stored under authorID plus "_authorList", then replaced
 * by page 0 from the server. Pull-to-load asks for later pages, tracked by pageIndex and
 * pageTotal. Tapping a message opens an operations dialog and, at the same time, fetches the
 * message content, which marks it read. Each HTTP callback updates mListAll and the shared adapter
 * when it returns, and dictation results are joined into the input box.
 */
package com.evsara.education.message;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.MainActivity;
import com.evsara.education.R;
import com.evsara.education.activity.ActivityDetailActivity;
import com.evsara.education.coor.CoorDetailActivity;
import com.evsara.education.letter.LetterDetailActivity;
import com.evsara.education.message.adapter.AuthorMsgAdapter;
import com.evsara.education.news.NewsDetailActivity;
import com.evsara.education.topic.TopicDetailActivity;
import com.evsara.education.utility.JsonParser;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.StringUtils;
import com.evsara.education.widget.swipexlistview.RListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click handler for the send and voice buttons, as the list's load-more listener
 * and as the adapter's item-click listener, so all three routes end in methods of this class.
 */
public class AuthorMsgActivity extends BaseActivity implements View.OnClickListener, RListView.IRListViewListener, AuthorMsgAdapter.onMsgItemClickListener {

    /**
     * authorID and authorName come from the launching intent, and uid and orgID come from the
     * stored account settings. All four are sent as request parameters, and authorID also forms
     * the cache key.
     */
    private String authorID = "", authorName = "", uid = "", orgID = "";
    /**
     * Backing list shared with the adapter. It is changed in place and never replaced, so every
     * change must be followed by notifyDataSetChanged.
     */
    private List<Map<String, String>> mListAll;
    private RListView msg_author_listV;
    /**
     * pageIndex is zero-based and is the page last asked for; pageTotal is the server's totalPage
     * from the latest reply.
     */
    private int pageSize = 10, pageIndex = 0, pageTotal = 0;
    private AuthorMsgAdapter adapter;
    private EditText content_edt;
    private TextView tv_send;
    private ImageView btn_voice;
    private SpeechRecognizer mIat;
    private RecognizerDialog mIatDialog;
    /**
     * Partial dictation results keyed by their sn field. Insertion order is kept so the joined
     * text follows the order in which the parts arrived.
     */
    private HashMap<String, String> mIatResults = new LinkedHashMap<>();

    /**
     * 初始化监听器。
     */
    private InitListener mInitListener = new InitListener() {

        // Shared by the recognizer and the dictation dialog; only a non-success init code is
        // reported, as a toast carrying that code.
        @Override
        public void onInit(int code) {
            if (code != ErrorCode.SUCCESS) {
                makeToast(AuthorMsgActivity.this, getString(R.string.init_error, "" + code), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_author_activity);
        // Both extras can be null if the launching intent omits them; authorID is then used as the
        // string "null" in the cache key.
        authorID = getIntent().getStringExtra("authorID");
        authorName = getIntent().getStringExtra("authorName");
        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
        orgID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgID", "");
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(authorName);
        setSupportActionBar(toolbar);
        // initView must run before loadLocalData, because the cached rows are added to mListAll
        // and the adapter that it creates.
        initView();
        // Shows the waiting dialog first; the list request below dismisses it when it answers,
        // whether or not the cache had data.
        loadLocalData();
        getAuthorMsgList();
        // Recognition the user sees is driven by mIatDialog in onClick; this recognizer gets its
        // domain, language and accent here and is cancelled and destroyed in onDestroy.
        mIat = SpeechRecognizer.createRecognizer(AuthorMsgActivity.this, mInitListener);
        mIat.setParameter(SpeechConstant.DOMAIN, "iat");
        mIat.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
        mIat.setParameter(SpeechConstant.ACCENT, "mandarin ");
        mIatDialog = new RecognizerDialog(AuthorMsgActivity.this, mInitListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Turns on the up arrow, whose press arrives as android.R.id.home and closes the screen.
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
        content_edt = (EditText) findViewById(R.id.content_edt);
        // Lets the input wrap over up to three lines instead of scrolling sideways.
        content_edt.setSingleLine(false);
        content_edt.setMaxLines(3);
        content_edt.setHorizontallyScrolling(false);
        btn_voice = (ImageView) findViewById(R.id.btn_voice);
        btn_voice.setOnClickListener(this);
        tv_send = (TextView) findViewById(R.id.tv_send);
        tv_send.setOnClickListener(this);
        msg_author_listV = (RListView) findViewById(R.id.msg_author_listV);
        msg_author_listV.setRListViewListener(this);
        // Load-more stays off until a server reply reports more pages than have been loaded.
        msg_author_listV.setPullLoadEnable(false);
        mListAll = new ArrayList<>();
        adapter = new AuthorMsgAdapter(this, mListAll);
        adapter.setOnMsgItemClickListener(this);
        msg_author_listV.setAdapter(adapter);
    }

    private void loadLocalData() {
        createDialog(getString(R.string.str_waiting_for_loading));
        // The cache holds the raw text of the last list reply saved by getAuthorMsgList. A value
        // of 10 characters or fewer counts as empty, and the parse below then leaves the list
        // untouched.
        String result = getPrivateXml(ParameterUtil.MSG_LIST_MANAGEMENT_XML, authorID + "_authorList", "");
        if (result.length() > 10) {
            try {
                List<Map<String, String>> mList = StringUtils.jsonStrToListMap(new JSONObject(result).getString("list"));
                // The cached rows go in as stored, without the reversal applied to server pages. A
                // parse failure is only printed, and the list stays empty until the server
                // answers.
                mListAll.addAll(0, mList);
                adapter.notifyDataSetChanged();
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void getAuthorMsgList() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        params.put("authorID", authorID);
        // pageIndex is read when the request is built, so onLoadMore and sendMessage set it before
        // calling.
        params.put("pageIndex", pageIndex);
        params.put("pageSize", pageSize);
        client.get(ParameterUtil.webServiceUrl + "message/GetUserMessageList", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Only replies longer than 10 characters are treated as data; anything shorter is
                // handled like a failure below.
                if (response.length() > 10) {
                    // The raw reply is cached before it is parsed, so loadLocalData next time gets
                    // whatever page was loaded last.
                    setPrivateXml(ParameterUtil.MSG_LIST_MANAGEMENT_XML, authorID + "_authorList", response);
                    try {
                        JSONObject jo = new JSONObject(response);
                        pageTotal = jo.getInt("totalPage");
                        List<Map<String, String>> mList = StringUtils.jsonStrToListMap(jo.getString("list"));
                        Collections.reverse(mList);
                        // Load-more is disabled on the last page. For example, totalPage 3 with
                        // pageIndex 2 gives 3 == 3, so it turns off; with pageIndex 1 it stays on.
                        if (pageTotal == pageIndex + 1) {
                            msg_author_listV.setPullLoadEnable(false);
                        } else {
                            msg_author_listV.setPullLoadEnable(true);
                        }
                        if (mList != null) {
                            // Page 0 replaces everything, including the cached rows from
                            // loadLocalData; later pages are added to what is already shown.
                            if (pageIndex == 0) {
                                mListAll.clear();
                            }
                            // Each page is reversed and then inserted ahead of the rows already
                            // shown. For example, page 0 [a,b,c] gives [c,b,a], and page 1 [d,e]
                            // then gives [e,d,c,b,a].
                            mListAll.addAll(0, mList);
                            adapter.notifyDataSetChanged();
                        } else {
                            makeToast(AuthorMsgActivity.this, getString(R.string.str_error_data), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                        }
                        // Ends the load-more indicator. A short or unreadable page and a failed
                        // request end it too, and step pageIndex back so that page is asked again.
                        msg_author_listV.stopLoadMore();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // A page that cannot be parsed is given back by stepping pageIndex down,
                        // but never below 0, so the next pull asks for the same page.
                        if (pageIndex > 0) {
                            pageIndex--;
                        }
                        msg_author_listV.stopLoadMore();
                    }
                } else {
                    if (pageIndex > 0) {
                        pageIndex--;
                    }
                    msg_author_listV.stopLoadMore();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // A failed list request leaves the list as it was, ends the load-more indicator
                // and steps pageIndex back.
                if (pageIndex > 0) {
                    pageIndex--;
                }
                msg_author_listV.stopLoadMore();
                System.out.println("ERROR:" + error);
            }
        });
    }

    @Override
    public void onMsgItemClick(View v, int position) {
        // position indexes mListAll directly, so it must match the adapter's row order, which uses
        // this same list.
        Map<String, String> mMap = mListAll.get(position);
        // The operations dialog and the read-mark request start together; both hold the same row
        // map, so changes made by either show up in the list.
        dialogShowOperate(mMap);
        getMessageDetail(mMap);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_send:
                // Blank or whitespace-only input is ignored; the text sent is trimmed in
                // sendMessage.
                if (!content_edt.getText().toString().trim().equals("")) {
                    sendMessage();
                }
                break;
            case R.id.btn_voice:
                // Clearing both the box and the stored parts starts a new dictation; otherwise old
                // parts would be joined into the new text.
                content_edt.setText(null);// 清空显示内容
                mIatResults.clear();
                // 显示听写对话框
                mIatDialog.setListener(mRecognizerDialogListener);
                mIatDialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * 听写UI监听器
     */
    private RecognizerDialogListener mRecognizerDialogListener = new RecognizerDialogListener() {
        // Every partial result is shown as it arrives; isLast is not used because printResult
        // rebuilds the whole text each time.
        public void onResult(RecognizerResult results, boolean isLast) {
            printResult(results);
        }

        /**
         * 识别回调错误.
         */
        public void onError(SpeechError error) {
            makeToast(AuthorMsgActivity.this, error.getPlainDescription(true), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);

        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = true;
        // Enter is consumed on key-down and repeats, so the EditText never inserts a newline, but
        // only the first key-down sends. Key-up and other keys go to the normal dispatch.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() != KeyEvent.ACTION_UP) {
            if (event.getRepeatCount() == 0 && !content_edt.getText().toString().trim().equals("")) {
                sendMessage();
            }
        } else ret = super.dispatchKeyEvent(event);
        return ret;
    }

    private void sendMessage() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        params.put("orgID", orgID);
        // The text is read again here, trimmed, at the time the request is built.
        params.put("content", content_edt.getText().toString().trim());
        // Receivers go as a JSON array holding one entry: a user-type receiver whose ID is this
        // screen's author.
        JSONArray receivers = new JSONArray();
        try {
            JSONObject receiver = new JSONObject();
            receiver.put("Type", "user");
            receiver.put("ID", authorID);
            receivers.put(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("indexData", receivers);
        client.post(ParameterUtil.webServiceUrl + "message/SendMessage", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                // An empty reply gives an operation-error snackbar; otherwise the server's result
                // flag chooses between a success and an alarm snackbar, each showing the server's
                // msg.
                if (response.length() > 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getBoolean("result")) {
                            makeSnake(tv_send, jsonObject.getString("msg"), R.mipmap.toast_ok, Snackbar.LENGTH_SHORT);
                            content_edt.setText("");
                            // After a successful send, the list reloads from page 0, and the
                            // input keyboard is hidden.
                            pageIndex = 0;
                            getAuthorMsgList();
                            hideKeyboard(getCurrentFocus().getWindowToken());
                        } else {
                            makeSnake(tv_send, jsonObject.getString("msg"), R.mipmap.toast_alarm, Snackbar.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    makeSnake(tv_send, getString(R.string.str_error_operate), R.mipmap.toast_alarm, Snackbar.LENGTH_SHORT);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                // A failed send only prints the error; the typed text stays in the box so it can
                // be sent again.
                System.out.println("ERROR:" + error);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Checked only on finger-down, so drags and lifts do not close the keyboard.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            // The keyboard is hidden when a touch lands outside the focused EditText; the event is
            // then still passed on as usual.
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true, and clears focus, only when the focused view is an EditText and the touch
     * falls outside its window rectangle. The bounds are strict, so a touch exactly on an edge
     * counts as outside.
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        boolean ret = false;
        if (v != null && v instanceof EditText) {
            int[] location = {0, 0};
            v.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
            } else {
                v.clearFocus();
                ret = true;
            }
        }
        return ret;
    }

    private void hideKeyboard(IBinder token) {
        // A null token, for example with nothing focused, is skipped; the keyboard is hidden only
        // when the input method manager reports it is active.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im.isActive()) {
                im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    @Override
    public void onLoadMore() {
        // The page index advances before the request and is stepped back if the request fails.
        pageIndex++;
        getAuthorMsgList();
    }

    /**
     * Asking for the content of a message also tells the server that it was read. The reply's
     * ReceiveTime, if not the text "null", is taken as proof of that.
     */
    private void getMessageDetail(final Map<String, String> mMap) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        params.put("messageID", mMap.get("MessageID"));
        client.get(ParameterUtil.webServiceUrl + "message/GetMessageContent", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (response.length() > 0) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        if (!"null".equals(jo.getString("ReceiveTime"))) {
                            // Changes the shared row map in place, so the adapter shows it as read
                            // after the refresh without reloading the list.
                            mMap.put("ReadMark", "1");
                            adapter.notifyDataSetChanged();
                            // Both static flags are raised so that the message list and the main
                            // screen know to refresh their counts.
                            MessageActivity.intRefresh = 1;
                            MainActivity.intRefresh = 1;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    makeToast(AuthorMsgActivity.this, getString(R.string.str_error_data), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                System.out.println("ERROR:" + error);
            }
        });
    }

    public void dialogShowOperate(final Map<String, String> mMap) {
        // A new dialog is built for each tap; the local dialog here hides the activity's own
        // waiting dialog field inside these handlers.
        final Dialog dialog = new Dialog(this, R.style.dialog_translucent);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Slightly translucent and anchored to the bottom centre of the screen.
        params.alpha = 0.92f;
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        window.setAttributes(params);
        View more_pop_menu = LayoutInflater.from(this).inflate(R.layout.dialog_list_operation_3, null);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(more_pop_menu);
        try {
            Button op_copy = (Button) more_pop_menu.findViewById(R.id.op_start);
            op_copy.setText("复制");
            op_copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // Copies the message's Content value from the row map.
                    clipboard.setText(mMap.get("Content"));
                    makeToast(AuthorMsgActivity.this, "内容已复制到剪贴板", R.mipmap.toast_ok, Toast.LENGTH_SHORT);
                    dialog.dismiss();
                }
            });
            Button op_detail = (Button) more_pop_menu.findViewById(R.id.op_middle);
            op_detail.setText("查看详情");
            // The details button is shown only when the row has a Params value whose DataSource is
            // not "message"; rows without Params never get it.
            if (mMap.get("Params") != null) {
                if (StringUtils.jsonStrToMap(mMap.get("Params")).get("DataSource").equals("message")) {
                    op_detail.setVisibility(View.GONE);
                } else {
                    op_detail.setVisibility(View.VISIBLE);
                    op_detail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = null;
                            try {
                                // Routed on Params' DataSource as in LiveListActivity.
                                Map<String, String> source = StringUtils.jsonStrToMap(mMap.get("Params"));
                                switch (source.get("DataSource")) {
                                    case "info":
                                        intent = new Intent(AuthorMsgActivity.this, NewsDetailActivity.class);
                                        intent.putExtra("infoID", source.get("DataID"));
                                        break;
                                    case "topic":
                                        intent = new Intent(AuthorMsgActivity.this, TopicDetailActivity.class);
                                        intent.putExtra("topicID", source.get("DataID"));
                                        break;
                                    case "letter":
                                        intent = new Intent(AuthorMsgActivity.this, LetterDetailActivity.class);
                                        intent.putExtra("letterID", source.get("DataID"));
                                        break;
                                    case "activity":
                                        intent = new Intent(AuthorMsgActivity.this, ActivityDetailActivity.class);
                                        intent.putExtra("activityID", source.get("DataID"));
                                        break;
                                    // Collaboration items need two IDs, DataID1 and DataID2, and a
                                    // sourceType of "1"; every other case passes a single DataID
                                    // under its own key.
                                    case "coor":
                                        intent = new Intent(AuthorMsgActivity.this, CoorDetailActivity.class);
                                        intent.putExtra("coorID", source.get("DataID1"));
                                        intent.putExtra("nodeID", source.get("DataID2"));
                                        intent.putExtra("sourceType", "1");
                                        break;
                                }
                                startActivity(intent);
                                dialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } else {
                op_detail.setVisibility(View.GONE);
            }
            Button op_delete = (Button) more_pop_menu.findViewById(R.id.op_end);
            op_delete.setText("删除");
            op_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The activity's waiting dialog is shown here and dismissed by either callback
                    // of delMessage.
                    createDialog(getString(R.string.str_waiting_for_loading));
                    delMessage(mMap);
                    dialog.dismiss();
                }
            });
            Button op_cancel = (Button) more_pop_menu.findViewById(R.id.op_close);
            op_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Width and height are set after the content is built, on the attributes object fetched
        // above: wrap height, and the display width less 30 pixels.
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = getWindowManager().getDefaultDisplay().getWidth() - 30;
        dialog.show();
    }

    private void delMessage(final Map<String, String> mMap) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        params.put("authorID", authorID);
        params.put("messageID", mMap.get("MessageID"));
        client.post(ParameterUtil.webServiceUrl + "message/DelMessage", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Replies of 10 characters or fewer only dismiss the waiting dialog, and the row
                // stays in the list.
                if (response.length() > 10) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        if (jo.getBoolean("result")) {
                            makeSnake(tv_send, jo.getString("msg"), R.mipmap.toast_ok, Snackbar.LENGTH_SHORT);
                            // List.remove(Object) matches by equals, and map equality compares
                            // entries, so the first row with the same contents is removed.
                            mListAll.remove(mMap);
                            adapter.notifyDataSetChanged();
                            // Only the message list is flagged here; getMessageDetail also flags
                            // the main screen.
                            MessageActivity.intRefresh = 1;
                        } else {
                            makeSnake(tv_send, jo.getString("msg"), R.mipmap.toast_alarm, Snackbar.LENGTH_LONG);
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

    private void printResult(RecognizerResult results) {
        String text = JsonParser.parseIatResult(results.getResultString());
        // sn stays null if the result is not valid JSON. The LinkedHashMap accepts that null key,
        // so such parts still show, in the slot of the first null-keyed part.
        String sn = null;
        // 读取json结果中的sn字段
        try {
            JSONObject resultJson = new JSONObject(results.getResultString());
            sn = resultJson.optString("sn");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A repeated sn replaces the earlier text but keeps its first position, so a corrected
        // partial result rewrites its own part of the sentence in place.
        mIatResults.put(sn, text);
        StringBuffer resultBuffer = new StringBuffer();
        for (String key : mIatResults.keySet()) {
            resultBuffer.append(mIatResults.get(key));
        }
        content_edt.setText(resultBuffer.toString());
        // Puts the cursor after the joined text so further typing continues at the end.
        content_edt.setSelection(content_edt.length());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 退出时释放识别器
        mIat.cancel();
        mIat.destroy();
    }
}
