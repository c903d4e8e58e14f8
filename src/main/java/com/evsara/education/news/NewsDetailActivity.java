/*
 * Shows one news item: its body is loaded into a WebView from the GetInfoDetail page built from
 * infoID and uid, while a separate GetInfo request fills the toolbar title and subtitle, the
 * favourite state and the comment count, and keeps the returned data in newsInfo for sharing. The
 * bottom bar opens the comment screen, the share menu, or toggles the favourite through
 * AddUserFavor or RemoveUserFavor, chosen by favorID and redrawn from the server's reply. Vertical
 * swipes on the WebView hide or show the toolbar and bottom bar after a 300 ms delay. When the
 * static intRefresh is 1, returning to the screen fetches GetInfo again.
 */
package com.evsara.education.news;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.MainActivity;
import com.evsara.education.R;
import com.evsara.education.utility.ParameterUtil;

import org.apache.http.Header;
import org.json.JSONObject;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

/**
 * 资讯详情
 */
public class NewsDetailActivity extends BaseActivity
        implements View.OnClickListener {
    //webView组件
    private WebView detail_webView;
    /**
     * Static, so one value is shared by every instance; onRestart refetches GetInfo only when it
     * equals 1, and nothing in this class assigns it.
     */
    public static int intRefresh = 0;
    /**
     * favorID "0" means not favourited; it picks both the favourite icon and text and the Add or
     * Remove endpoint, and is replaced by the server's FavorID after GetInfo and after each
     * successful toggle.
     */
    private String uid = "", infoID = "", favorID = "0";
    private LinearLayout bottomBar;
    /**
     * Holds the "data" object of the GetInfo reply and stays null until that reply parses;
     * showShare reads Title and Summary from it.
     */
    private JSONObject newsInfo;
    LinearLayout ll_comment, ll_share, ll_favor;

    private static final int UI_ANIMATION_DELAY = 300;
    /**
     * Handler() binds to the looper of the thread that creates it, which is the main thread for an
     * activity, so the posted runnables may touch views.
     */
    private final Handler mHideHandler = new Handler();
    private boolean mVisible = true;
    /**
     * This runs UI_ANIMATION_DELAY (300 ms) after show(). mVisible changes when show() or hide()
     * posts, so it holds the latest request, and again here and in mHideRunnable.
     */
    private final Runnable mShowRunnable = new Runnable() {
        @Override
        public void run() {
            // Delayed display of UI elements
            toolbar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            mVisible = true;
        }
    };
    /**
     * GONE takes the bars out of the layout, so the WebView gets their space while they are
     * hidden.
     */
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            toolbar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            mVisible = false;
        }
    };

    /**
     * Cancelling a pending show first lets only the latest direction win, e.g. a down swipe
     * followed within 300 ms by an up swipe leaves the bars hidden.
     */
    private void hide() {
        // Hide UI first
        mHideHandler.removeCallbacks(mShowRunnable);
        mHideHandler.postDelayed(mHideRunnable, UI_ANIMATION_DELAY);
        mVisible = false;
    }

    /**
     * Mirror of hide(): a pending hide is cancelled so a quick up then down swipe ends with the
     * bars visible.
     */
    private void show() {
        // Show UI first
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mShowRunnable, UI_ANIMATION_DELAY);
        mVisible = true;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_detail_activity);

        //顶部导航条
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The list screen passes only infoID, so coming from there the title first appears when
        // GetInfo answers and sets the server's Title.
        toolbar.setTitle(getIntent().getStringExtra("infoTitle"));
        setSupportActionBar(toolbar);

        // uid and infoID must be read before initView, which builds the detail URL from them, and
        // before getNewsInfo, which sends them as parameters.
        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML,
                "uid", "");
        infoID = getIntent().getStringExtra("infoID");

        //初始化webView控件
        initView();
        //获取资讯信息
        getNewsInfo();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Turning on the up arrow makes its taps arrive in onOptionsItemSelected as
        // android.R.id.home.
        super.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getMenuInflater().inflate(R.menu.menu_info, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A launch as a new task, whatever other flags it carries, gets MainActivity started
            // before finishing, so leaving this screen still lands on the main screen.
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
                Intent intent = new Intent(NewsDetailActivity.this,
                        MainActivity.class);
                startActivity(intent);
            }
            finish();
        } else if (item.getItemId() == R.id.action_accu) {
            // The action_accu item is consumed here with no further action.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 初始化全部控件
     */
    public void initView() {
        detail_webView = (WebView) findViewById(R.id.detail_webView);
        detail_webView.getSettings().setJavaScriptEnabled(true);
        detail_webView.getSettings().setSupportZoom(false);
        detail_webView.getSettings().setBuiltInZoomControls(false);
        // Both values are appended unencoded, e.g. infoID 42 and uid 7 give webServiceUrl +
        // "info/GetInfoDetail?infoID=42&userID=7".
        String url = ParameterUtil.webServiceUrl + "info/GetInfoDetail?infoID=" + infoID + "&userID=" + uid;
        detail_webView.loadUrl(url);

        bottomBar = (LinearLayout) findViewById(R.id.bottomBar);
        //评论
        ll_comment = (LinearLayout) findViewById(R.id.ll_comment);
        ll_comment.setOnClickListener(this);
        //分享
        ll_share = (LinearLayout) findViewById(R.id.ll_share);
        ll_share.setOnClickListener(this);
        //收藏
        ll_favor = (LinearLayout) findViewById(R.id.ll_favor);
        ll_favor.setOnClickListener(this);

        // Each page load opens the waiting dialog in onPageStarted, and either onPageFinished or
        // onReceivedError closes it.
        detail_webView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                createDialog(getString(R.string.str_waiting_for_loading));
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                dialog.dismiss();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                dialog.dismiss();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link in this same view and returning true keeps navigation inside
                // this WebView instead of handing the URL to another app.
                view.loadUrl(url);
                return true;
            }
        });

        // Only vertical movement is read; the direction is measured against the ACTION_DOWN
        // position, not the previous move event.
        detail_webView.setOnTouchListener(new View.OnTouchListener() {
            float lastY = 0;
            float lastX;
            boolean isUpSlide = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        lastY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moves under 5 px from the touch-down point are ignored, e.g. down at
                        // y=400 then a move to 396 (−4) does nothing, while a move to 394 (−6)
                        // counts as an up slide and hides the bars.
                        float disY = event.getY() - lastY;
                        if (Math.abs(disY) >= 5) {
                            isUpSlide = disY < 0 ? true : false;
                        } else {
                            break;
                        }
                        // Moving the finger up (negative disY) hides the bars, and moving it down
                        // shows them. Each flip posts once, since show() and hide() set mVisible
                        // when they post.
                        if (isUpSlide) {
                            if (mVisible)
                                hide();
                        } else {
                            if (!mVisible)
                                show();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }
                // Returning false leaves the event unconsumed, so the WebView still scrolls and
                // handles taps itself.
                return false;
            }
        });
    }

    /**
     * Runs independently of the WebView load; the two requests may finish in either order.
     */
    public void getNewsInfo() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        params.put("infoID", infoID);

        client.get(ParameterUtil.webServiceUrl + "info/GetInfo", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (dialog != null) dialog.dismiss();
                int iLen = responseString.length();
                try {
                    // Replies of 10 characters or fewer are treated as empty and leave the screen
                    // unchanged.
                    if (iLen > 10) {
                        JSONObject report = new JSONObject(responseString);
                        JSONObject infoObject = report.getJSONObject("data");
                        newsInfo = infoObject;
                        toolbar.setTitle(infoObject.getString("Title"));
                        toolbar.setSubtitle(infoObject.getString("Caption") + "     " +
                                infoObject.getString("AddTime"));
                        favorID = infoObject.getString("FavorID");
                        // ll_favor is expected to hold an ImageView at child 0 and a TextView at
                        // child 1; the same two states are drawn again in userAddFavor.
                        if ("0".equals(favorID)) {
                            ((ImageView) ll_favor.getChildAt(0)).setImageResource(R.mipmap.toolbar_fav_icon_nor);
                            ((TextView) ll_favor.getChildAt(1)).setText("收藏");
                        } else {
                            ((ImageView) ll_favor.getChildAt(0)).setImageResource(R.mipmap.toolbar_fav_icon_res);
                            ((TextView) ll_favor.getChildAt(1)).setText("已收藏");

                        }
                        ((TextView) ll_comment.getChildAt(1)).setText(getString(R.string.comment_set, infoObject.get("CCount")));

                    }
                } catch (Exception ex) {
                    // A missing field stops the update at that point, e.g. a reply without AddTime
                    // still sets the title but leaves the favourite state and comment count as
                    // they were.
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String res, Throwable e) {
                if (dialog != null) dialog.dismiss();
                Log.e("ERROR:", e.toString());
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_favor:
                userAddFavor();
                break;
            case R.id.ll_comment:
                // The comment screen receives only infoID; it is a separate activity, so returning
                // from it goes through onRestart.
                Intent intent = new Intent(this, NewsCommentActivity.class);
                intent.putExtra("infoID", infoID);
                startActivity(intent);
                break;
            case R.id.ll_share:
                showShare();
                break;
        }
    }

    private void showShare() {
        OnekeyShare oks = new OnekeyShare();
        oks.disableSSOWhenAuthorize();
        // The SMS platform is left out of the share menu.
        oks.addHiddenPlatform(ShortMessage.NAME);
        // Before GetInfo has answered newsInfo is null; the exception is caught and nothing opens.
        try {
            oks.setTitle(newsInfo.getString("Title"));
            // Shared links are built on ParameterUtil.url with a "/wx/info" path, unlike the
            // webServiceUrl used for the in-app WebView.
            oks.setTitleUrl(ParameterUtil.url + "/wx/info/GetInfoDetail?infoID=" + infoID);
            oks.setText(newsInfo.getString("Summary"));
            oks.setUrl(ParameterUtil.url + "/wx/info/GetInfoDetail?infoID=" + infoID);
            oks.setSite(newsInfo.getString("Title"));
            oks.setSiteUrl(ParameterUtil.url);
            // Only the two WeChat platforms are switched to webpage sharing; every other platform
            // keeps OnekeyShare's default content type.
            oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
                @Override
                public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
                    // 微信好友和朋友圈以网页形式分享
                    if (Wechat.NAME.equals(platform.getName()) || WechatMoments.NAME.equals(platform.getName()))
                        paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
                }
            });
            oks.show(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void userAddFavor() {
        // The endpoint follows the current state, e.g. favorID "0" posts to info/AddUserFavor, and
        // any other value such as "15" posts to info/RemoveUserFavor.
        String url = "0".equals(favorID) ? "/AddUserFavor" : "/RemoveUserFavor";
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        params.put("infoID", infoID);
        client.post(ParameterUtil.webServiceUrl + "info" + url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (dialog != null) dialog.dismiss();
                int iLen = responseString.length();
                try {
                    if (iLen > 10) {
                        JSONObject report = new JSONObject(responseString);
                        // The icon and text change only after the server confirms with result
                        // true; a false result shows its msg with the alarm icon for a long
                        // Snackbar and keeps the old state.
                        if (report.getBoolean("result")) {
                            // Storing the returned FavorID makes the next tap choose the opposite
                            // endpoint.
                            favorID = report.getString("FavorID");
                            if ("0".equals(favorID)) {
                                ((ImageView) ll_favor.getChildAt(0)).setImageResource(R.mipmap.toolbar_fav_icon_nor);
                                ((TextView) ll_favor.getChildAt(1)).setText("收藏");
                            } else {
                                ((ImageView) ll_favor.getChildAt(0)).setImageResource(R.mipmap.toolbar_fav_icon_res);
                                ((TextView) ll_favor.getChildAt(1)).setText("已收藏");

                            }
                            makeSnake(ll_favor,
                                    report.getString("msg"), R.mipmap.toast_ok, Snackbar.LENGTH_SHORT);
                        } else {
                            makeSnake(ll_favor,
                                    report.getString("msg"), R.mipmap.toast_alarm, Snackbar.LENGTH_LONG);
                        }

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String res, Throwable e) {
                if (dialog != null) dialog.dismiss();
                Log.e("ERROR:", e.toString());
            }
        });
    }

    protected void onRestart() {
        // Returning from another screen, such as comments, refreshes the comment count and
        // favourite state when intRefresh is 1.
        if (intRefresh == 1)
            getNewsInfo();
        super.onRestart();
    }

}
