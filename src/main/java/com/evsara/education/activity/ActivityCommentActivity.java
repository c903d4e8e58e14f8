/*
 * Shows the comment list for one activity and lets the logged-in user post a top-level comment or
 * reply to a listed one. On create, comments cached for this activity are shown first, then page 0
 * is requested from the web service. Each successful fetch overwrites the cache and either
 * replaces the list (page 0) or appends to it. Pull-to-refresh resets pageIndex to 0 and load-more
 * increments it; both go through getCommentListAsync, whose callbacks call onLoad to stop the
 * list's indicators. A successful post or reply resets to page 0 and reloads, and a touch outside
 * the focused EditText hides the soft keyboard.
 */
package com.evsara.education.activity;

import android.app.Dialog;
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
 * Acts as its own item-click and XListView listener, so taps, pull-to-refresh and load-more all
 * land in methods of this class that share the paging fields below.
 */
public class ActivityCommentActivity extends BaseActivity  implements AdapterView.OnItemClickListener,XListView.IXListViewListener {

    private XListView commentList_lv;
    private TextView tv_send;
    private EditText content_edt;
    /**
     * Backing list handed to adapterComment; every change to it is followed by
     * notifyDataSetChanged so the view matches.
     */
    private List<Map<String,String>> listComment;
    private CommentListAdapter adapterComment;
    /**
     * Overwritten in onCreate from the "activityID" intent extra, which is null when the extra is
     * absent; it is sent with every request and forms the cache key.
     */
    private String activityID = "";//活动ID
    private String uid = "";//登录人ID
    private int pageSize = 10;//每页显示数量
    /**
     * Zero-based; 0 means "replace the list" in the fetch callback, any higher value means
     * "append".
     */
    private int pageIndex = 0;//当前页码
    /**
     * Filled from the response's totalPage; for example totalPage 3 with pageIndex 2 gives 3 == 2
     * + 1, so load-more is turned off.
     */
    private int pageTotal = 0;//总页数

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment_list_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_bar_comment);
        setSupportActionBar(toolbar);
        // Read before any request is built, since sendComment and replies send it as userID.
        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML,"uid","");
        activityID = getIntent().getStringExtra("activityID");//活动ID
        // initView must run first: loadLocalData and the fetch callbacks write into listComment
        // and the adapter it creates.
        initView();
        // Creates the loading dialog that either the cache parse or the network callback
        // dismisses.
        loadLocalData();//读取缓存数据
        getCommentListAsync();//加载网络数据
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {// getItemId是获取菜单项的Id
            case android.R.id.home:
                // Up arrow (enabled in onCreateOptionsMenu) closes the screen; super is still
                // called afterwards.
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void initView() {

        content_edt = (EditText) findViewById(R.id.content_edt);
        // Long comments wrap into up to three visible lines instead of scrolling sideways.
        content_edt.setSingleLine(false);
        content_edt.setMaxLines(3);
        content_edt.setHorizontallyScrolling(false);

        tv_send = (TextView) findViewById(R.id.tv_send);
        tv_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input is ignored; sendComment trims the text again before
                // posting it.
                if(!content_edt.getText().toString().trim().equals("")){
                    sendComment();
                }
            }
        });

        commentList_lv = (XListView) findViewById(R.id.commentList_lv);
        commentList_lv.setOnItemClickListener(this);
        commentList_lv.setXListViewListener(this);
        commentList_lv.setPullRefreshEnable(true);
        // Load-more stays off until a fetch shows that further pages exist.
        commentList_lv.setPullLoadEnable(false);
        commentList_lv.setEmptyView(findViewById(R.id.empty_view));

        // Created before the adapter and never replaced, so the adapter and all callbacks work on
        // this one list.
        listComment = new ArrayList<Map<String,String>>();
        adapterComment = new CommentListAdapter(this, listComment);
        commentList_lv.setAdapter(adapterComment);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean flag = true;
        // Every Enter event except key-up is consumed here; only the first press, not its repeats,
        // sends the comment, and only text the send button would send. Enter never reaches the
        // EditText, so it never inserts a line break despite setSingleLine(false).
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() != KeyEvent.ACTION_UP) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0
                    && !content_edt.getText().toString().trim().equals("")) {
                sendComment();
            }
        } else {
            // Every other key goes through normal dispatch and its result is returned.
            flag = super.dispatchKeyEvent(event);
        }
        return flag;
    }

    /**
     * 发送评论
     */
    private void sendComment(){
        // No loading dialog is created here; both callbacks dismiss whatever the activity's dialog
        // field currently holds, if anything.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("activityID", activityID);
        // Zero marks a top-level comment; replies send the tapped comment's CommentID instead.
        params.put("referID", 0);
        params.put("userID", uid);
        params.put("comment", content_edt.getText().toString().trim());

        client.post(ParameterUtil.webServiceUrl + "activity/AddActivityComment", params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog != null) {
                    dialog.dismiss();
                }

                // Bodies of 10 characters or fewer are dropped without any message, and JSON
                // errors are only printed.
                if (response.length() > 10) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        if (jo.getBoolean("result") == true) {//操作成功
                            ActivityDetailActivity.intRefresh = 1;
                            // Resetting to page 0 makes the reload replace the list instead of
                            // appending, so the new comment shows in context.
                            pageIndex = 0;//重置当前页码
                            getCommentListAsync();
                            // Cleared only on success, so a rejected comment stays in the box for
                            // editing.
                            content_edt.setText("");//清空输入内容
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

    //region 点击空白处关闭键盘
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Checked only when a touch starts; super is always called, so the touch still reaches its
        // target.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                // v is non-null here because isShouldHideKeyboard returns false for a null view.
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * True only when the focused view is an EditText and the touch falls outside its window
     * bounds; it also clears that view's focus as a side effect.
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        boolean result = false;
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0],
                    top = l[1],
                    bottom = top + v.getHeight(),
                    right = left + v.getWidth();
            // Touch and view position are both in window coordinates and the test is strict, so a
            // touch on the edge counts as outside. E.g. a field at left 0, top 1000, 720 by 100: y
            // = 950 is outside, y = 1050 inside.
            if (!(event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom)) {
                result = true;
                v.clearFocus();
            }
        }
        return result;
    }

    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) this.getSystemService(this.INPUT_METHOD_SERVICE);
            if (im.isActive()) {
                // HIDE_NOT_ALWAYS leaves the keyboard up if the user forced it open.
                im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
    //endregion

    private void loadLocalData() {
        // If no cache is parsed, this dialog stays up until getCommentListAsync's callback
        // dismisses it.
        createDialog(this.getString(R.string.str_waiting_for_loading));
        //缓存数据key规则：活动ID+"_activity_commentList"
        String result =getPrivateXml(ParameterUtil.COMMENT_LIST_MANAGEMENT_XML, activityID + "_activity_commentList", "0");
        // The default "0" has length 1, so a missing cache entry fails this test and nothing is
        // shown from cache.
        if (result.length() > 10) {
            //本地有缓存记录，进行解析
            try {
                JSONObject jo = new JSONObject(result);

                //获取并加载评论列表
                listComment.addAll(0, StringUtils.jsonStrToListMap(jo.getString("list")));
                adapterComment.notifyDataSetChanged();

                dialog.dismiss();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * 加载评论列表，并与本地缓存创建一份本地数据。
     */
    private void getCommentListAsync() {

        // A new client per call; the callbacks run when the response arrives, so pageIndex is read
        // again there and may have changed since the request.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("activityID", activityID);
        params.put("pageIndex", pageIndex);
        params.put("pageSize", pageSize);

        client.get(ParameterUtil.webServiceUrl + "activity/GetActivityComment", params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog != null) {
                    dialog.dismiss();
                }

                // An empty body skips parsing, caching and onLoad entirely.
                int length = response.length();

                try {
                    if (length > 0) {
                        JSONObject jo = new JSONObject(response);
                        pageTotal = jo.getInt("totalPage");
                        if (jo != null) {
                            //缓存数据
                            setPrivateXml(ParameterUtil.COMMENT_LIST_MANAGEMENT_XML, activityID + "_activity_commentList", jo.toString());
                        }
                        //获取评论列表并加载
                        List<Map<String,String>> mList = StringUtils.jsonStrToListMap(jo.getString("list"));

                        //region xlistview控制
                        if (pageTotal == pageIndex + 1) {
                            commentList_lv.setPullLoadEnable(false);
                        } else {
                            commentList_lv.setPullLoadEnable(true);
                        }
                        //endregion

                        if (mList != null) {
                            //不是加载更多，清空原有数据
                            if (pageIndex == 0) {
                                listComment.clear();
                            }

                            // Either branch places the new page after existing rows, keeping pages
                            // in order.
                            if (listComment.isEmpty()) {
                                listComment.addAll(0, mList);
                            } else {
                                listComment.addAll(listComment.size(), mList);
                            }
                            adapterComment.notifyDataSetChanged();
                        } else {
                            // Shown when the parser yields null; the list is left as it was.
                            makeToast(ActivityCommentActivity.this, ActivityCommentActivity.this.getString(R.string.str_error_data),R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                        }

                        //region xlistview控制
                        onLoad();//刷新
                        //endregion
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
                // A failed load stops both indicators; a failed load-more steps back to the page shown.
                onLoad();
                if (pageIndex > 0) {
                    pageIndex--;
                }
                System.out.println("ERROR:" + error);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is shifted by one before indexing listComment, so the first data row is
        // expected at position 1.
        Map<String,String> mMap = listComment.get(position-1);
        dialogReplyShow(mMap);
    }

    private void dialogReplyShow(Map<String,String> map){
        // This local dialog shadows the activity's dialog field; inside the callbacks below, the
        // loading dialog must be reached as ActivityCommentActivity.this.dialog.
        final Dialog dialog = new Dialog(ActivityCommentActivity.this,R.style.dialog_reply);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Slightly translucent popup anchored to the bottom centre of the screen.
        params.alpha = 0.92f;

        //定义显示位置
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        window.setAttributes(params);

        //region 设置对话框显示内容
        View more_pop_menu = LayoutInflater.from(ActivityCommentActivity.this).inflate(R.layout.dialog_reply, null);
        // Tapping outside the popup cancels it without sending anything.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(more_pop_menu);

        try
        {
            //根据ID取
            TextView reply_title = (TextView)window.findViewById(R.id.reply_title);
            // Appends the tapped comment's Caption to the title text already set by the layout.
            reply_title.setText(reply_title.getText() + map.get("Caption"));

            ImageView btn_cancel = (ImageView)window.findViewById(R.id.btn_cancel);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
               @Override
                public void onClick(View btn_cancel){

                   dialog.dismiss();
               }
            });

            final ImageView btn_ok = (ImageView)window.findViewById(R.id.btn_ok);
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View btn_ok){
                    // Read when OK is pressed, from the EditText inside the popup's own window.
                    String txt_reply = (((EditText)window.findViewById(R.id.reply_content)).getText().toString()).trim();

                    // Empty replies show a snackbar and send nothing; the loading dialog is only
                    // created once the input passes.
                    if("".equals(txt_reply)){
                        makeSnake(btn_ok,"请输入回复内容！",R.mipmap.toast_alarm,Snackbar.LENGTH_SHORT);
                        return;
                    }
                    else{
                        createDialog(ActivityCommentActivity.this.getString(R.string.str_waiting_for_loading));
                    }

                    AsyncHttpClient client = new AsyncHttpClient();
                    RequestParams params = new RequestParams();
                    params.put("activityID", activityID);
                    // Links the reply to the tapped comment, unlike the 0 sent for a top-level
                    // comment.
                    params.put("referID", map.get("CommentID"));
                    params.put("userID", uid);
                    params.put("comment", txt_reply);//回复内容

                    client.post(ParameterUtil.webServiceUrl + "activity/AddActivityComment", params, new TextHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String response) {
                            // This dialog is the reply popup declared in dialogReplyShow; success
                            // or failure closes it and the activity's loading dialog.
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            ActivityCommentActivity.this.dialog.dismiss();

                            // Unlike sendComment's 10-character threshold, any non-empty body is
                            // parsed here.
                            if (response.length() > 0) {
                                try {
                                    JSONObject jo = new JSONObject(response);
                                    if (jo.getBoolean("result") == true) {
                                        ActivityDetailActivity.intRefresh = 1;
                                        // Same reload as after a top-level comment: page 0
                                        // replaces the whole list.
                                        pageIndex = 0;
                                        getCommentListAsync();//重新读取评论列表
                                        makeToast(ActivityCommentActivity.this, jo.getString("msg"),R.mipmap.toast_ok, Toast.LENGTH_SHORT);
                                    } else {
                                        makeToast(ActivityCommentActivity.this, jo.getString("msg"),R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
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
                            ActivityCommentActivity.this.dialog.dismiss();
                            System.out.println("ERROR:" + error);
                        }
                    });
                }
            });

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }


        //endregion

        //窗口宽高定义
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Popup is 30 pixels narrower than the default display, e.g. 1080 gives 1050; height
        // follows its content.
        params.width = getWindowManager().getDefaultDisplay().getWidth() - 30;

        dialog.show();
    }

    //region 实现XListViewListener方法
    @Override
    public void onRefresh() {
        //下拉刷新，重置当前页码
        pageIndex = 0;
        // Page 0 makes the fetch callback clear the list before adding results.
        getCommentListAsync();//加载网络数据
    }

    @Override
    public void onLoadMore() {
        // Incremented before the request; the failure callback decrements it again so a retry asks
        // for the same page.
        pageIndex++;
        getCommentListAsync();
    }

    private void onLoad() {
        // Refresh time label is "刚刚" followed by the current local time in this pattern.
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
        String date = format.format(new Date());
        commentList_lv.stopRefresh();
        commentList_lv.stopLoadMore();
        commentList_lv.setRefreshTime("刚刚" + date);
    }

    //endregion

}
