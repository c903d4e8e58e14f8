/*
 * Shows the comment list for the news item whose infoID comes in the launching intent, and lets
 * the user post a comment or a reply to one. The screen first fills from the JSON last saved for
 * this infoID, then requests page pageIndex of pageSize comments from the web service; each
 * successful response is saved again, page 0 replaces the list and later pages are appended.
 * Pull-to-refresh, load-more and each successful post all go through getCommentListAsync and share
 * the pageIndex field, which they reset or advance before calling it. A touch outside a focused
 * input clears its focus and hides the soft keyboard.
 */
package com.evsara.education.news;

import android.app.Dialog;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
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
 * 资讯评论列表
 */
public class NewsCommentActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        XListView.IXListViewListener {

    /**
     * Set from the intent in onCreate; it keys the cache entry and is sent with every request.
     */
    private String infoID = "";
    /**
     * The current account's uid, read from private storage with an empty default; sent as userID
     * with each comment.
     */
    private String uid = "";

    private TextView tv_send;
    private EditText content_edt;

    private XListView commentList_lv;
    private CommentListAdapter adapterComment;
    private List<Map<String, String>> listComment;

    // 数据初始化
    private int pageSize = 10;
    /**
     * Zero-based page of the current request; page 0 means the list is rebuilt from scratch.
     */
    private int pageIndex = 0;
    /**
     * Page count the server reports as totalPage; compared with pageIndex + 1 to decide whether
     * load-more stays on.
     */
    private int pageTotal = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment_list_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_bar_comment);
        setSupportActionBar(toolbar);

        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
        infoID = getIntent().getStringExtra("infoID");

        // initView must run before loadLocalData, because it creates listComment and the adapter
        // that the cached data is added to.
        initView();

        // 加载上一次存储的数据
        loadLocalData();
        // 异步加载评论列表数据
        getCommentListAsync();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        ActionBar actionBar = getSupportActionBar();
        // Shows the up arrow; its home item is handled in onOptionsItemSelected, which finishes
        // the activity.
        actionBar.setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void initView() {

        content_edt = (EditText) findViewById(R.id.content_edt);
        // Together these let the input wrap onto new lines, showing up to three, instead of
        // scrolling sideways.
        content_edt.setSingleLine(false);
        content_edt.setMaxLines(3);
        content_edt.setHorizontallyScrolling(false);

        tv_send = (TextView) findViewById(R.id.tv_send);
        tv_send.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Whitespace-only input is ignored; sendComment posts the trimmed text.
                if (!content_edt.getText().toString().trim().equals(""))
                    sendComment();
            }
        });

        commentList_lv = (XListView) findViewById(R.id.commentList_lv);
        commentList_lv.setOnItemClickListener(this); // Item点击事件
        commentList_lv.setXListViewListener(this);
        commentList_lv.setPullRefreshEnable(true);
        // Load-more stays off until a server response shows there is a page after the current one.
        commentList_lv.setPullLoadEnable(false);
        commentList_lv.setEmptyView(findViewById(R.id.empty_view));

        listComment = new ArrayList<Map<String, String>>();
        adapterComment = new CommentListAdapter(this, listComment);
        commentList_lv.setAdapter(adapterComment);
    }

    // 加载本地的评论列表
    private void loadLocalData() {

        // The loading dialog is dismissed here only when the cache parses; otherwise it stays up
        // until a getCommentListAsync callback dismisses it.
        createDialog(getString(R.string.str_waiting_for_loading));
        String  str = getPrivateXml(ParameterUtil.COMMENT_LIST_MANAGEMENT_XML, infoID + "_info_commentList", "0");
        // The default "0", like any string of ten characters or fewer, counts as no cache. The
        // cached string is a whole response saved by getCommentListAsync, and its list array is
        // put at the front of listComment.
        if (str.length() > 10) {

            try {
                JSONObject jo = new JSONObject(str);
                listComment.addAll(0, StringUtils.jsonStrToListMap(jo.getString("list")));
                adapterComment.notifyDataSetChanged();

                dialog.dismiss();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 监听回车事件
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean dispatch_key_event = true;
        // Enter is consumed on every action except ACTION_UP, so the EditText never receives it.
        // Only its first key-down posts, and only with text, as the send button does. Key-up
        // events and all other keys go to the normal dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() != KeyEvent.ACTION_UP) {
            if (event.getRepeatCount() == 0 && !content_edt.getText().toString().trim().equals(""))
                sendComment();
        } else
            dispatch_key_event = super.dispatchKeyEvent(event);

        return dispatch_key_event;
    }

    // 评论信息发送
    private void sendComment() {

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        params.put("infoID", infoID);
        // referID 0 marks a top-level comment; replies from dialogReplyShow send the chosen
        // comment's CommentID instead.
        params.put("referID", 0);
        params.put("userID", uid);
        params.put("comment", content_edt.getText().toString().trim());

        client.post(ParameterUtil.webServiceUrl + "info/AddInfoComment", params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                if (null != dialog)
                    dialog.dismiss();

                // A response of ten characters or fewer is ignored without a message.
                if (responseBody.length() > 10) {

                    try {
                        JSONObject jo = new JSONObject(responseBody);
                        if (jo.getBoolean("result")) {

                            // Sets the static flag on NewsDetailActivity to 1, reloads from page 0
                            // so the list includes the new comment, and clears the input.
                            NewsDetailActivity.intRefresh = 1;
                            pageIndex = 0;
                            getCommentListAsync();
                            content_edt.setText("");

                            makeSnake(tv_send, jo.getString("msg"), R.mipmap.toast_ok, Snackbar.LENGTH_SHORT);
                        } else
                            makeSnake(tv_send, jo.getString("msg"), R.mipmap.toast_alarm, Snackbar.LENGTH_SHORT);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if (null != dialog)
                    dialog.dismiss();

                System.out.println("ERROR:" + error);
            }

        });
    }

    // 隐藏虚拟键盘
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Only the first touch of a gesture is checked, and the event is always passed on
        // afterwards, so the touched view still receives it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {

            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }

        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true, after clearing focus, only when the focused view is an EditText and the touch
     * lies outside its bounds in window coordinates.
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {

        boolean isHide = false;
        if (v != null && (v instanceof EditText)) {

            int[] leftTop = {0, 0};
            // 获取输入框当前的location位置
            v.getLocationInWindow(leftTop);

            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();

            // The bounds are strict: with left 0 and width 300, a touch at x 300 counts as outside
            // and hides the keyboard.
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击的是输入框位置，保留当前焦点
            } else {
                // 点击位置不是输入框，清除焦点
                v.clearFocus();
                isHide = true;
            }
        }
        return isHide;
    }

    private void hideKeyboard(IBinder token) {

        if (token != null) {

            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
            if (im.isActive())
                im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);

        }
    }

    // 加载信息评论列表
    private void getCommentListAsync() {

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        params.put("infoID", infoID);
        params.put("pageIndex", pageIndex);
        params.put("pageSize", pageSize);

        client.get(ParameterUtil.webServiceUrl + "info/GetInfoCommentList", params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                if (null != dialog)
                    dialog.dismiss();

                // An empty body skips all processing, including onLoad.
                int length = responseBody.length();
                try {

                    if (length > 0) {

                        JSONObject jo = new JSONObject(responseBody);

                        // getInt throws if totalPage is missing, and the catch then skips
                        // everything below, including onLoad.
                        pageTotal = jo.getInt("totalPage");
                        // The whole response, whichever page it is, is stored under the key that
                        // loadLocalData reads when the screen is next created.
                        if (jo != null) // XML存储
                            setPrivateXml(ParameterUtil.COMMENT_LIST_MANAGEMENT_XML, infoID + "_info_commentList", jo.toString());

                        List<Map<String, String>> mList = StringUtils.jsonStrToListMap(jo.getString("list"));
                        // Load-more is turned off only when the page just loaded is the last: with
                        // totalPage 3 it goes off at pageIndex 2 and stays on at 0 and 1.
                        if (pageTotal == pageIndex + 1)
                            commentList_lv.setPullLoadEnable(false);
                        else
                            commentList_lv.setPullLoadEnable(true);

                        if (mList != null) {

                            // Page 0 (first load, refresh, after a post) replaces the list; later
                            // pages are added at its end.
                            if (pageIndex == 0)
                                listComment.clear();

                            if (listComment.isEmpty())
                                listComment.addAll(0, mList);
                            else
                                listComment.addAll(listComment.size(), mList);

                            adapterComment.notifyDataSetChanged();

                        } else {
                            // A missing or unparsable list leaves the current rows untouched and
                            // only shows an error toast.
                            makeToast(NewsCommentActivity.this, getString(R.string.str_error_data), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                        }

                        onLoad();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if (null != dialog)
                    dialog.dismiss();
                // A failed load-more steps back, so the next one asks for the same page again.
                if (pageIndex > 0)
                    pageIndex--;
                // Called on failure too, so the refresh or load-more indicator that started this
                // request is stopped.
                onLoad();

                System.out.println("ERROR:" + error);
            }

        });

    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position runs one ahead of listComment, so position 1 maps to the first
        // comment.
        Map<String, String> mMap = listComment.get(position - 1);
        dialogReplyShow(mMap);
    }

    private void dialogReplyShow(final Map<String, String> map) {

        // This local dialog shadows the activity's dialog field. The reply callbacks close both
        // this reply dialog and the loading dialog.
        final Dialog dialog = new Dialog(this, R.style.dialog_reply);
        final Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = 0.92f; // 设置透明度
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL); // 底部居中显示
        window.setAttributes(params);
        View more_pop_menu = LayoutInflater.from(this).inflate(R.layout.dialog_reply, null);
        dialog.setCanceledOnTouchOutside(true); // Touch外面消失
        dialog.setContentView(more_pop_menu);

        try {

            TextView reply_title = (TextView) window.findViewById(R.id.reply_title);
            // The comment's Caption is appended to whatever title text the layout already holds.
            reply_title.setText(reply_title.getText() + map.get("Caption"));

            ImageView btn_cancel = (ImageView) window.findViewById(R.id.btn_cancel);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            final ImageView btn_ok = (ImageView) window.findViewById(R.id.btn_ok);
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String txt_reply = ((EditText) window.findViewById(R.id.reply_content)).getText().toString().trim();
                    if ("".equals(txt_reply))
                        makeSnake(btn_ok, "请输入回复内容！", R.mipmap.toast_alarm, Snackbar.LENGTH_SHORT);
                    else {

                        createDialog(getString(R.string.str_waiting_for_loading));

                        AsyncHttpClient client = new AsyncHttpClient();
                        RequestParams params = new RequestParams();

                        params.put("infoID", infoID);
                        // The tapped comment's CommentID as referID makes this a reply rather than
                        // a top-level comment.
                        params.put("referID", map.get("CommentID"));
                        params.put("userID", uid);
                        params.put("comment", txt_reply);

                        client.post(ParameterUtil.webServiceUrl + "info/AddInfoComment", params, new TextHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                                if (null != dialog)
                                    dialog.dismiss();
                                NewsCommentActivity.this.dialog.dismiss();

                                // Unlike sendComment, this parses any non-empty body.
                                if (responseBody.length() > 0) {

                                    try {
                                        JSONObject jo = new JSONObject(responseBody);
                                        if (jo.getBoolean("result")) {

                                            NewsDetailActivity.intRefresh = 1;
                                            pageIndex = 0;
                                            getCommentListAsync();

                                            makeToast(NewsCommentActivity.this, jo.getString("msg"), R.mipmap.toast_ok, Toast.LENGTH_SHORT);
                                        } else
                                            makeToast(NewsCommentActivity.this, jo.getString("msg"), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                                if (null != dialog)
                                    dialog.dismiss();
                                NewsCommentActivity.this.dialog.dismiss();

                                System.out.println("ERROR:" + error);
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sets wrap-content height and a width 30 pixels less than the display width on the params
        // object read above, right before the dialog is shown.
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = getWindowManager().getDefaultDisplay().getWidth() - 30;
        dialog.show();
    }

    // XListView触发刷新
    public void onRefresh() {
        // Restarts from page 0, so the response replaces the whole list.
        pageIndex = 0;
        getCommentListAsync();
    }

    // XListView向下拉加载更多
    public void onLoadMore() {
        // Asks for the next page; if that request fails, onFailure steps pageIndex back.
        pageIndex++;
        getCommentListAsync();
    }

    private void onLoad() {
        // Formats the local time of this load as year, month, day, hours and minutes for the
        // header's refresh-time text.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
        String date = formatter.format(new Date());
        // Both indicators are stopped because this runs after refresh and load-more alike.
        commentList_lv.stopRefresh();
        commentList_lv.stopLoadMore();
        commentList_lv.setRefreshTime("刚刚" + date);
    }

}
