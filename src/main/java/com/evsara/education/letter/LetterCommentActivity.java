/*
 * Shows the comments on one letter in a pull-to-refresh list, posts new top-level comments, and
 * posts replies to a tapped comment. On creation it wires the views, shows the last cached server
 * response from private preferences, and then requests page 0 from the web service. Each page
 * response is cached under the letter's key and fills the shared listComment through the adapter.
 * A successful post or reply resets pageIndex to 0 and reloads the list. Touches outside a focused
 * EditText hide the soft keyboard.
 */
package com.evsara.education.letter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.R;
import com.evsara.education.common.adapter.CommentListAdapter;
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

/**
 * Receives taps on list rows, which open the reply popup, and the XListView pull-down and pull-up
 * callbacks, which drive paging through pageIndex.
 */
public class LetterCommentActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, XListView.IXListViewListener {
    /**
     * Set from the "letterID" intent extra; it forms the cache key and is sent with every list,
     * comment and reply request.
     */
    private String letterID = "";
    /**
     * Read from the account preferences with "" as the default, and sent as userID when posting.
     */
    private String uid = "";
    private XListView commentList_lv;
    private CommentListAdapter adapterComment;
    /**
     * The adapter is built on this same list instance, so the code changes it in place and then
     * calls notifyDataSetChanged rather than replacing it.
     */
    private List<Map<String, String>> listComment;
    private EditText content_edt;
    private TextView tv_send;
    private int pageSize = 10;
    /**
     * Zero-based page to request next; onRefresh, onLoadMore and successful posts change it before
     * calling getCommentListAsync.
     */
    private int pageIndex = 0;
    /**
     * Total page count reported by the server; it is compared with pageIndex + 1 to decide whether
     * load-more stays enabled.
     */
    private int pageTotal = 0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.comment_list_activity);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.toolbar.setTitle(R.string.title_bar_comment);
        this.setSupportActionBar(this.toolbar);

        this.uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
        Intent intent = getIntent();
        this.letterID = intent.getStringExtra("letterID");

        //INIT VIEW
        initView();
        // Must run after initView because it fills listComment and notifies adapterComment. The
        // cached rows show at once, and the page-0 server response that follows clears and
        // replaces them.
        loadLocalData();

        //GET DATA FROM SERVER
        getCommentListAsync();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The up arrow is enabled here, and its taps arrive in onOptionsItemSelected as
        // android.R.id.home.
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

    public void initView() {
        content_edt = (EditText) findViewById(R.id.content_edt);
        // Lets the input wrap onto up to three visible lines instead of scrolling sideways.
        content_edt.setSingleLine(false);
        content_edt.setMaxLines(3);
        content_edt.setHorizontallyScrolling(false);

        tv_send = (TextView) findViewById(R.id.tv_send);
        tv_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whitespace-only input is ignored; the same trimmed text is what sendComment
                // posts.
                if (!content_edt.getText().toString().trim().equals("")) {
                    sendComment();
                }
            }
        });

        commentList_lv = (XListView) findViewById(R.id.commentList_lv);
        commentList_lv.setOnItemClickListener(this);
        commentList_lv.setXListViewListener(this);
        commentList_lv.setPullRefreshEnable(true);
        // Load-more starts off and is turned on only when a server page reports more pages than
        // the one fetched.
        commentList_lv.setPullLoadEnable(false);
        commentList_lv.setEmptyView(findViewById(R.id.empty_view));
        listComment = new ArrayList<>();
        adapterComment = new CommentListAdapter(this, listComment);
        commentList_lv.setAdapter(adapterComment);
    }

    private void loadLocalData() {
        // get local data
        this.createDialog(this.getString(R.string.str_waiting_for_loading));

        // The default "0" has length 1, so the length > 10 test skips parsing when nothing is
        // cached. The loading dialog created above is dismissed here only if parsing succeeds;
        // otherwise it stays until a server callback dismisses it.
        String result = getPrivateXml(ParameterUtil.COMMENT_LIST_MANAGEMENT_XML, this.letterID + "_letter_commentList", "0");
        if (result.length() > 10) {
            try {
                JSONObject jo = new JSONObject(result);
                // set data to list
                listComment.addAll(0, StringUtils.jsonStrToListMap(jo.getString("list")));
                // change list
                adapterComment.notifyDataSetChanged();
                // dismiss progress dialog
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        // enter key (other than key up) sends the comment
        boolean flag = true;
        // Enter's first key-down posts the comment, and only with text, as the send button does;
        // key repeats post nothing. Returning true without calling super consumes every Enter
        // except key-up, so Enter never reaches the EditText as a newline.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() != KeyEvent.ACTION_UP) {
            if (event.getRepeatCount() == 0 && !content_edt.getText().toString().trim().equals("")) {
                sendComment();
            }
        } else {
            flag = super.dispatchKeyEvent(event);
        }
        return flag;
    }

    /**
     * No loading dialog is created for this request, so the callbacks only dismiss the inherited
     * dialog if one is still set.
     */
    private void sendComment() {
        // post the comment
        AsyncHttpClient client = new AsyncHttpClient();
        // pass the letterID as parameter
        RequestParams params = new RequestParams();
        params.put("letterID", this.letterID);
        // A referID of 0 posts a top-level comment; the reply popup instead sends the CommentID of
        // the tapped comment.
        params.put("referID", 0);
        params.put("userID", this.uid);
        params.put("comment", this.content_edt.getText().toString().trim());
        // access the webService and get result
        client.post(ParameterUtil.webServiceUrl + "letter/AddLetterComment", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Responses of 10 characters or fewer are dropped without any message to the user.
                if (response.length() > 10) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        // On success, page 0 is fetched again, and its response clears the list
                        // and refills it. The input box is emptied only in this branch, so the
                        // text survives a rejected post.
                        if (jo.getBoolean("result")) {
                            // notify letter detail to refresh
                            LetterDetailActivity.intRefresh = 1;
                            // reset pageIndex
                            pageIndex = 0;
                            // get letterComment listData
                            getCommentListAsync();
                            // Clear content
                            content_edt.setText("");
                            // show message
                            makeSnake(tv_send, jo.getString("msg"), R.mipmap.toast_ok, Snackbar.LENGTH_SHORT);
                        } else {
                            makeSnake(tv_send, jo.getString("msg"), R.mipmap.toast_alarm, Snackbar.LENGTH_SHORT);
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
                System.out.println("ERROR:" + error);
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked. super is always called, so the touch still reaches the
        // views after the keyboard is hidden.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    // 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时则不能隐藏
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        // For example, take a focused EditText at window position (20, 1500) that is 600 by 100. A
        // tap at (300, 1550) falls inside and keeps the keyboard. A tap at (300, 1400) falls
        // outside and returns true. The comparisons are strict, so a tap exactly on an edge counts
        // as outside.
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0];
            int top = l[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击EditText的事件，忽略它。
                return false;
            } else {
                // Focus is cleared here, as a side effect, before the caller hides the keyboard.
                v.clearFocus();
                return true;
            }
        }
        return false;
    }

    // 获取InputMethodManager，隐藏软键盘
    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im.isActive())
            //隐藏软键盘
            {
                // HIDE_NOT_ALWAYS asks the input method to hide the keyboard unless it was opened
                // explicitly.
                im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Sends whatever pageIndex holds at call time, so each caller sets pageIndex first.
     */
    private void getCommentListAsync() {
        AsyncHttpClient client = new AsyncHttpClient();
        // set pageIndex and pageSize as parameter
        RequestParams params = new RequestParams();
        params.put("letterID", letterID);
        params.put("pageIndex", pageIndex);
        params.put("pageSize", pageSize);
        // access the webService and get result
        client.get(ParameterUtil.webServiceUrl + "letter/GetLetterComment", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                int length = response.length();
                try {
                    if (length == 0) {
                    } else {
                        JSONObject jo = new JSONObject(response);
                        // get totalPage
                        pageTotal = jo.getInt("totalPage");
                        // The key is the same for every page, so each response replaces the
                        // previous one as the cached copy read by loadLocalData.
                        if (jo != null)
                            setPrivateXml(ParameterUtil.COMMENT_LIST_MANAGEMENT_XML, letterID + "_letter_commentList", jo.toString());
                        // convert the jsonString to list
                        List<Map<String, String>> mList = StringUtils.jsonStrToListMap(jo.getString("list"));
                        // hide the load more on the last page
                        if (pageTotal == (pageIndex + 1))
                            commentList_lv.setPullLoadEnable(false);
                        else
                            commentList_lv.setPullLoadEnable(true);
                        // set data to list
                        if (mList != null) {
                            // Page 0 replaces all rows, including cached ones. Later pages are
                            // appended after the existing rows, and both addAll branches add at
                            // the end.
                            if (pageIndex == 0)
                                listComment.clear();
                            if (listComment.isEmpty())
                                listComment.addAll(0, mList);
                            else
                                listComment.addAll(listComment.size(), mList);
                            // refresh data
                            adapterComment.notifyDataSetChanged();
                        } else {
                            // A null page list leaves the current rows untouched and shows the
                            // error toast.
                            makeToast(LetterCommentActivity.this, LetterCommentActivity.this.getString(R.string.str_error_data), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                        }
                        // Stops the pull indicators once a non-empty response has been parsed;
                        // onFailure stops them too.
                        onLoad();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // A failed load-more steps back, so the next one asks for the same page again.
                if (pageIndex > 0) {
                    pageIndex--;
                }
                onLoad();
                System.out.println("ERROR:" + error);
            }
        });
    }

    /**
     * The row position is shifted down by one before indexing listComment, so list position 1 maps
     * to the first comment.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map<String, String> mMap = listComment.get(position - 1);
        dialogReplyShow(mMap);
    }

    /**
     * Each call inflates a fresh layout, so appending Caption to the title always starts from the
     * layout's own text. Inside this method, dialog is the local reply popup; the handlers below
     * dismiss it and the activity's loading dialog.
     */
    private void dialogReplyShow(final Map<String, String> map) {
        final Dialog dialog = new Dialog(this, R.style.dialog_reply);
        final Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Makes the popup window slightly transparent; together with the gravity below, it sits at
        // the bottom of the screen, centred.
        params.alpha = 0.92f;
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        window.setAttributes(params);
        View more_pop_menu = LayoutInflater.from(this)
                .inflate(R.layout.dialog_reply, null);
        //点击除了弹出框，外面使 取消
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(more_pop_menu);
        try {
            //设置回复标题
            TextView reply_title = (TextView) window.findViewById(R.id.reply_title);
            reply_title.setText(reply_title.getText() + map.get("Caption"));
            //取消操作
            ImageView btn_cancel = (ImageView) window.findViewById(R.id.btn_cancel);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            //定义ok按钮事件
            final ImageView btn_ok = (ImageView) window.findViewById(R.id.btn_ok);
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String txt_reply = ((EditText) window.findViewById(R.id.reply_content)).getText().toString().trim();
                    if ("".equals(txt_reply)) {
                        // An empty reply shows a warning under the OK button and sends nothing.
                        makeSnake(btn_ok, "请输入回复内容！", R.mipmap.toast_alarm, Snackbar.LENGTH_SHORT);
                    } else {
                        //回复loading
                        createDialog(getString(R.string.str_waiting_for_loading));

                        // post the reply
                        AsyncHttpClient client = new AsyncHttpClient();
                        // pass the letterID as parameter
                        RequestParams params = new RequestParams();
                        params.put("letterID", letterID);
                        // Ties the reply to the tapped comment through its CommentID, where a
                        // top-level comment sends 0.
                        params.put("referID", map.get("CommentID"));
                        params.put("userID", uid);
                        params.put("comment", txt_reply);
                        // access the webService and get result
                        client.post(ParameterUtil.webServiceUrl + "letter/AddLetterComment", params, new TextHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String response) {
                                // This dialog is the final local popup and is never null, so both
                                // it and the activity's loading dialog are dismissed.
                                if (dialog != null) {
                                    dialog.dismiss();
                                    LetterCommentActivity.this.dialog.dismiss();
                                }
                                // Unlike sendComment, any non-empty response is parsed; text that
                                // is not JSON ends in the catch below with no message.
                                if (response.length() > 0) {
                                    try {
                                        JSONObject jo = new JSONObject(response);
                                        // On success, page 0 is reloaded; the reply text lived in
                                        // the dismissed popup, so no input needs clearing here.
                                        if (jo.getBoolean("result")) {
                                            // notify letter detail to refresh
                                            LetterDetailActivity.intRefresh = 1;
                                            // reset pageIndex
                                            pageIndex = 0;
                                            // get commentList ListData
                                            getCommentListAsync();
                                            // show message
                                            makeToast(LetterCommentActivity.this, jo.getString("msg"), R.mipmap.toast_ok, Toast.LENGTH_SHORT);

                                        } else {
                                            makeToast(LetterCommentActivity.this, jo.getString("msg"), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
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
                                    LetterCommentActivity.this.dialog.dismiss();
                                }
                                System.out.println("ERROR:" + error);
                            }
                        });
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        //设置参数
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Width is the display width in pixels minus 30; on a 1080-pixel display the popup is 1050
        // wide.
        params.width = getWindowManager().getDefaultDisplay().getWidth() - 30;
        dialog.show();
    }

    @Override
    public void onRefresh() {
        // Pull-down always restarts at the first page, and its response clears the list before
        // refilling it.
        this.pageIndex = 0;
        getCommentListAsync();
    }

    @Override
    public void onLoadMore() {
        // The page number advances before the request; onFailure steps it back, so the same page
        // is asked for again next time.
        this.pageIndex++;
        getCommentListAsync();
    }

    private void onLoad() {
        // Ends both pull indicators and labels the refresh time with a fixed prefix and the
        // current local time, formatted as year, month, day, hour and minute.
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
        String date = format.format(new java.util.Date());
        commentList_lv.stopRefresh();
        commentList_lv.stopLoadMore();
        commentList_lv.setRefreshTime("刚刚" + date);
    }
}
