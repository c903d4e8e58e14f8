/*
 * Shows a paged comment list for the course named by the courseID intent extra, and lets the user
 * post a comment or reply to one. Startup first fills the list from the response cached in private
 * settings under that course, then asks the server for the current page. Refresh, load-more,
 * posting and replying all share pageIndex: setting it to 0 before getCommentListAsync makes the
 * next response replace the list, and a higher value appends to it. Each successful list response
 * also overwrites the cache, so the cache holds the latest page fetched, whichever page that was.
 * Touches outside a focused text box clear its focus and hide the keyboard.
 */
package com.evsara.education.course;

import android.app.Dialog;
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

public class CourseCommentActivity extends BaseActivity implements AdapterView.OnItemClickListener, XListView.IXListViewListener {

    private EditText content_edt;
    private TextView tv_send;
    private XListView commentList_lv;
    private CommentListAdapter adapterComment;
    /**
     * Sent as courseID on every request and used as the prefix of the cache key.
     */
    private String courseID = "";
    /**
     * Read once in onCreate from private settings and sent as userID when posting.
     */
    private String uid = "";
    /**
     * The same list object is handed to the adapter, and the code only changes it in place (clear,
     * addAll) followed by notifyDataSetChanged.
     */
    private List<Map<String, String>> listComment;
    private int pageSize = 10; //每页记录数
    /**
     * Zero-based page number for the next request; page 0 clears the list before adding results.
     */
    private int pageIndex = 0; //当前页
    /**
     * Taken from the response's totalPage. With a value of 3, loading page 2 gives 2 + 1 == 3, so
     * load-more is switched off.
     */
    private int pageTotal = 0; //总页数

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.comment_list_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_bar_comment);
        setSupportActionBar(toolbar);
        //读取本地保存的用户ID
        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");

        Intent intent = getIntent();
        courseID = intent.getStringExtra("courseID");

        // initView must run before loadLocalData, which fills listComment and notifies the adapter
        // created there. The progress dialog opened by loadLocalData is closed by the list
        // request's callback if the cache could not be used.
        initView();
        loadLocalData();
        getCommentListAsync();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 初始化界面
     */
    public void initView() {
        content_edt = (EditText) findViewById(R.id.content_edt);
        content_edt.setSingleLine(false);  //行数自适应
        content_edt.setMaxLines(3);
        content_edt.setHorizontallyScrolling(false);//换行

        tv_send = (TextView) findViewById(R.id.tv_send);
        tv_send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Blank or whitespace-only text is not sent from a tap; the Enter key path calls
                // sendComment without this check.
                if (!content_edt.getText().toString().trim().equals("")) {
                    sendComment();
                }
            }
        });

        commentList_lv = (XListView) findViewById(R.id.commentList_lv);
        commentList_lv.setOnItemClickListener(this);
        commentList_lv.setXListViewListener(this);
        // Load-more stays off until a response shows whether more pages exist.
        commentList_lv.setPullRefreshEnable(true);
        commentList_lv.setPullLoadEnable(false);
        commentList_lv.setEmptyView(findViewById(R.id.empty_view));

        listComment = new ArrayList<>();
        adapterComment = new CommentListAdapter(this, listComment);
        commentList_lv.setAdapter(adapterComment);
    }

    /**
     * 本地数据加载
     */
    private void loadLocalData() {
        createDialog(getString(R.string.str_waiting_for_loading));
        // The default "0" is one character long, so a missing cache entry fails the length check
        // below and nothing is loaded.
        String result = getPrivateXml(ParameterUtil.COMMENT_LIST_MANAGEMENT_XML, courseID + "_course_commentList", "0");
        if (result.length() > 10) {
            try {
                JSONObject jo = new JSONObject(result);

                // Cached items go to the front of the list, which is empty at this point in
                // startup.
                listComment.addAll(0, StringUtils.jsonStrToListMap(jo.getString("list")));
                adapterComment.notifyDataSetChanged();
                // 关闭进度条
                dialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Fires on Enter key-down and consumes the key, keeping newlines out of the input box.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                && (event.getAction() != KeyEvent.ACTION_UP)) {
            sendComment();
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Posts the text box content as a new comment with referID 0, whereas replies send the chosen
     * comment's CommentID. On success it clears the box and reloads from page 0 so the new comment
     * appears.
     */
    private void sendComment() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("courseID", courseID);
        params.put("referID", 0);
        params.put("userID", uid);
        params.put("comment", content_edt.getText().toString().trim());

        client.post(ParameterUtil.webServiceUrl + "course/AddCourseComment", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                // Closes any progress dialog still open from startup or a reply; dialog may be
                // null if none was ever created.
                if (dialog != null) dialog.dismiss();
                // Responses of ten characters or fewer are ignored with no message.
                if (s.length() > 10) {
                    try {
                        JSONObject jo = new JSONObject(s);

                        if (jo.getBoolean("result")) {
                            // Sets the static flag on CourseDetailActivity to 1 after a successful
                            // post.
                            CourseDetailActivity.intRefresh = 1;
                            pageIndex = 0;
                            getCommentListAsync();
                            content_edt.setText("");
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
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                if (dialog != null) dialog.dismiss();
                System.out.println("ERROR:" + throwable);
            }
        });
    }

    /**
     * 让输入框失去焦点,需要重写Activity的dispatchTouchEvent方法,添加如下代码
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the initial touch-down is checked, so drags and lifts never hide the keyboard.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                //隐藏键盘
                hideKeyboard(v.getWindowToken());
            }
        }
        // The event is always passed on, so hiding the keyboard never swallows the touch.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 定义Edittext在屏幕中的位置
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        boolean boo = false;
        if ((v != null) && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            int left = l[0], top = l[1],
                    bottom = top + v.getHeight(), right = left + v.getWidth();
            // Bounds are strict, so for a box from x 0 to 300 a touch at x 150 is inside, while a
            // touch at exactly x 300 counts as outside and hides the keyboard.
            if (!((event.getX() > left) && (event.getX() < right)
                    && (event.getY() > top) && (event.getY() < bottom))) {
                //隐藏下键盘的焦点，不然的话，界面还使输入框有焦点，影响用户体验
                v.clearFocus();
                boo = true;
            }
        }
        return boo;
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard(IBinder token) {
        // A null token, from a view that is not attached to a window, skips hiding.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(android.app.Activity.INPUT_METHOD_SERVICE);
            if (im.isActive()) {
                im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * 获取课程评论列表
     */
    private void getCommentListAsync() {
        // Fetches page pageIndex of pageSize comments, caches the raw response, toggles load-more,
        // then either replaces (page 0) or extends the list.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("courseID", courseID);
        // pageIndex is read when the request is built, so later changes don't alter a request
        // already in flight.
        params.put("pageIndex", pageIndex);
        params.put("pageSize", pageSize);

        client.get(ParameterUtil.webServiceUrl + "course/GetCourseComment", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                // 关闭进度条
                if (dialog != null) dialog.dismiss();

                int length = s.length();
                try {
                    // An empty body skips everything, including onLoad, so the pull indicators are
                    // left running.
                    if (length > 0) {
                        JSONObject jo = new JSONObject(s);
                        // A missing totalPage throws here, before the cache or the list is
                        // touched.
                        pageTotal = jo.getInt("totalPage");
                        if (jo != null) {
                            // The whole response is stored under the course's key, overwriting
                            // whatever page was cached before.
                            setPrivateXml(ParameterUtil.COMMENT_LIST_MANAGEMENT_XML, courseID + "_course_commentList", jo.toString());
                        }
                        List<Map<String, String>> mList = StringUtils.jsonStrToListMap(jo.getString("list"));
                        if (pageTotal == (pageIndex + 1)) {
                            commentList_lv.setPullLoadEnable(false);
                        } else {
                            commentList_lv.setPullLoadEnable(true);
                        }

                        if (mList != null) {
                            if (pageIndex == 0) {
                                listComment.clear();
                            }
                            // Both branches append mList after any existing items; on an empty
                            // list, index 0 is the same as the end.
                            if (listComment.isEmpty()) {
                                listComment.addAll(0, mList);
                            } else {
                                listComment.addAll(listComment.size(), mList);
                            }
                            adapterComment.notifyDataSetChanged();
                        } else {
                            // A list that can't be converted leaves the current items unchanged
                            // and shows a data error toast.
                            makeToast(CourseCommentActivity.this, getString(R.string.str_error_data), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                        }
                        onLoad();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                // 关闭进度条
                if (dialog != null) dialog.dismiss();
                onLoad();
                // A failed load-more is asked for again by the next one.
                if (pageIndex > 0) {
                    pageIndex--;
                }

                System.out.println("ERROR:" + throwable);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Positions are one ahead of listComment indexes: position 1 is the first comment.
        Map<String, String> mMap = listComment.get(i - 1);
        dialogReplyShow(mMap);
    }

    /**
     * 显示Dialog
     */
    private void dialogReplyShow(final Map<String, String> map) {
        // Inside this method the name dialog refers to this reply dialog, hiding the activity's
        // progress dialog field. The callbacks below close both.
        final Dialog dialog = new Dialog(this, R.style.dialog_reply);
        final Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = (float) 0.92; //透明度
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        window.setAttributes(lp);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_reply, null);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(view);

        try {
            // 显示对谁回复
            TextView reply_title = (TextView) window.findViewById(R.id.reply_title);
            // Appends the comment's Caption to the title text already in the layout.
            reply_title.setText(reply_title.getText() + map.get("Caption"));

            // 取消按钮
            ImageView btn_cancel = (ImageView) window.findViewById(R.id.btn_cancel);
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            final ImageView btn_ok = (ImageView) window.findViewById(R.id.btn_ok);
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String txt_reply = ((EditText) window.findViewById(R.id.reply_content)).getText().toString().trim();
                    // An empty reply only shows a message and leaves the dialog open for editing.
                    if ("".equals(txt_reply)) {
                        makeSnake(btn_ok, "请输入回复内容！", R.mipmap.toast_alarm, Snackbar.LENGTH_SHORT);
                    } else {
                        // Opens the activity's progress dialog, which both callbacks below close
                        // through CourseCommentActivity.this.dialog.
                        createDialog(getString(R.string.str_waiting_for_loading));

                        AsyncHttpClient client = new AsyncHttpClient();
                        RequestParams params = new RequestParams();
                        params.put("courseID", courseID);
                        params.put("referID", map.get("CommentID"));
                        params.put("userID", uid);
                        params.put("comment", txt_reply);

                        client.post(ParameterUtil.webServiceUrl + "course/AddCourseComment", params, new TextHttpResponseHandler() {
                            @Override
                            public void onSuccess(int i, Header[] headers, String s) {
                                if (dialog != null) dialog.dismiss();
                                CourseCommentActivity.this.dialog.dismiss();

                                // Unlike sendComment, any non-empty response is parsed here.
                                if (s.length() > 0) {
                                    try {
                                        JSONObject jo = new JSONObject(s);
                                        if (jo.getBoolean("result")) {
                                            CourseDetailActivity.intRefresh = 1;
                                            // Goes back to page 0 so the reload replaces the list
                                            // and the reply appears.
                                            pageIndex = 0;
                                            getCommentListAsync();
                                            makeToast(CourseCommentActivity.this, jo.getString("msg"), R.mipmap.toast_ok, Toast.LENGTH_SHORT);
                                        } else {
                                            makeToast(CourseCommentActivity.this, jo.getString("msg"), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                                if (dialog != null) dialog.dismiss();
                                CourseCommentActivity.this.dialog.dismiss();
                                System.out.println("ERROR:" + throwable);
                            }
                        });
                    }
                }
            });

        } catch (Exception ex) {
            // A failure while wiring the views is only logged, and the dialog is still shown
            // below.
            ex.printStackTrace();
        }

        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Width is the display width minus 30 pixels.
        lp.width = this.getWindowManager().getDefaultDisplay().getWidth() - 30;
        dialog.show();
    }

    public void onRefresh() {
        // Pull-to-refresh always starts again from the first page, replacing the list.
        pageIndex = 0;
        getCommentListAsync();
    }

    @Override
    public void onLoadMore() {
        // The page is advanced before the request, and a failed request steps it back.
        pageIndex += 1;
        getCommentListAsync();
    }

    /**
     * Stops both pull indicators whichever action started them, and stamps the refresh label with
     * the current time in the format shown.
     */
    private void onLoad() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
        String date = dateFormat.format(new Date());

        commentList_lv.stopRefresh();
        commentList_lv.stopLoadMore();
        commentList_lv.setRefreshTime("刚刚" + date);
    }

}
