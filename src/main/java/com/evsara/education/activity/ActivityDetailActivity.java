/*
 * Shows one activity's details fetched from a web service: an auto-rolling image carousel with dot
 * indicators, text fields, a two-comment preview and a detail web page, plus follow and enroll
 * actions. onCreate reads the user id from private storage and the activity id from the launching
 * intent, builds every view in initView, then starts two asynchronous GET requests whose handlers
 * fill the shared lists and widgets. A Handler posts itself every 5 seconds to advance the pager
 * until onDestroy removes its messages. The favorID and enrollID fields start as "0" and are
 * replaced from server responses; the follow button reads favorID to choose between adding and
 * removing, and enrolling asks for confirmation, posts, then opens payment when the price is above
 * zero.
 */
package com.evsara.education.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.MainActivity;
import com.evsara.education.R;
import com.evsara.education.common.ImageViewerActivity;
import com.evsara.education.common.adapter.CommentListAdapter;
import com.evsara.education.common.adapter.MyPagerAdapter;
import com.evsara.education.pay.PaymentActivity;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.StringUtils;
import com.evsara.education.widget.NoScrollListView;
import com.evsara.education.widget.slidedraglayout.SlideDragLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/*ACTIVITY 显示*/
public class ActivityDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Two-part drag layout; when it reports child index 1, the first tab is selected and the
     * detail page is loaded.
     */
    private SlideDragLayout mDrayLayout;
    /**
     * Each tab header keeps its label TextView at child 0 and an underline view at child 1, which
     * tabSwitch relies on; btn_follow likewise holds an ImageView at child 0 and a TextView at
     * child 1.
     */
    private LinearLayout dtl_con, dtl_pic, btn_follow;
    private TextView tv_caption, tv_desc, tv_time, tv_price, tv_limit,tv_contact, tv_address, btn_enroll;
    private WebView detail_webView;
    /**
     * Carousel images as maps with keys attachID, preview_url and full_url; the pager adapter, the
     * dot indicators and the image viewer intent all use this same list instance, so it is
     * refilled in place rather than replaced.
     */
    private List<Map<String, String>> mListImg;

    private ViewPager viewPager;
    private MyPagerAdapter adapterImg;
    private LinearLayout viewGroup;
    /**
     * One dot per image, rebuilt by loadTopImgIndicator and indexed by onPageSelected.
     */
    private ImageView[] tips;
    /**
     * Static flag read by onRestart to decide whether to refetch.
     */
    public static int intRefresh = 0;

    private TextView tv_comment_num;
    private LinearLayout ll_comment;
    private NoScrollListView listV_comment;
    /**
     * Holds at most two comments, the preview shown on this screen.
     */
    private List<Map<String, String>> listComment;
    private CommentListAdapter adapterComment;

    private String uid = "";
    private String orgID = "";
    /**
     * favorID and enrollID use "0" for not followed and not enrolled. price keeps the server's
     * string for display and the payment intent, while dbl_activityPrice holds the same value as a
     * number for the confirmation text and the paid-or-free choice.
     */
    private String activityID, favorID = "0", enrollID = "0",price,activityName;
    private double dbl_activityPrice = 0;

    /**
     * The only message code the rolling handler sends and removes.
     */
    private static final int PAGE_ROLLING = 0;
    /**
     * Each message advances the pager one page with wrap-around, then reposts itself after 5000
     * ms, so the loop runs until onDestroy removes pending messages. With 3 pages on page 2, (2 +
     * 1) % 3 = 0 returns to the first page; with 0 or 1 page it does not move but keeps
     * rescheduling.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            int count = viewPager.getAdapter().getCount();
            if(count > 1){
                int index  = viewPager.getCurrentItem();
                index = (index+1)%count;
                viewPager.setCurrentItem(index, true);
            }
            handler.sendEmptyMessageDelayed(PAGE_ROLLING, 5000);
        };
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending message breaks the self-reposting chain so no further page changes
        // are posted.
        handler.removeMessages(PAGE_ROLLING);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_bar_detail);
        setSupportActionBar(toolbar);

        // Both values come from the private account XML with an empty-string default; uid is sent
        // as userID in the detail, enroll and favor requests.
        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
        orgID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgID", "");

        // Sent with every request and appended to the detail page URL.
        activityID = getIntent().getStringExtra("activityID");

        // initView must run first because the response handlers write into the views and lists it
        // creates.
        initView();
        getActivityDetail();
        getCommentList();
        handler.sendEmptyMessageDelayed(PAGE_ROLLING, 5000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // A launch as a new task, whatever other flags it carries, opens the main screen
                // before finishing, so going up lands inside the app.
                if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0){
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                }
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void initView() {
        mDrayLayout = (SlideDragLayout) findViewById(R.id.mDrayLayout);
        // Only index 1 triggers a tab switch; other indexes leave the tabs as they are.
        mDrayLayout.setOnChildViewChangeListener(new SlideDragLayout.OnChildViewChangeListener() {
            @Override
            public void onChildViewChanged(int viewIndex) {
                if (viewIndex == 1){
                    tabSwitch(1);
                }
            }
        });
        //top content
        View topView = LayoutInflater.from(this).inflate(R.layout.activity_top_content, null);
        ((FrameLayout) findViewById(R.id.top_view)).addView(topView);

        viewGroup = (LinearLayout) topView.findViewById(R.id.view_group);
        viewPager = (ViewPager) topView.findViewById(R.id.view_pager);
        // The adapter receives this list by reference, so the later clear, addAll and notify
        // update the pages.
        mListImg = new ArrayList<>();
        adapterImg = new MyPagerAdapter(this, mListImg, 600, 376, ImageView.ScaleType.CENTER_CROP);
        adapterImg.setOnItemClickListener(new MyPagerAdapter.onItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                Map map = mListImg.get(position);
                // The viewer gets the tapped position and the whole image list, which can be
                // passed as Serializable because it is an ArrayList of HashMaps.
                Intent intent = new Intent(ActivityDetailActivity.this, ImageViewerActivity.class);
                intent.putExtra("index", position);
                intent.putExtra("listData", (Serializable)mListImg);
                startActivity(intent);
            }
        });
        viewPager.setAdapter(adapterImg);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The position is reduced modulo the image count, then the matching dot is set
                // focused and every other dot unfocused.
                int selectItems = position % mListImg.size();

                for(int i=0; i<tips.length; i++) {
                    if(i == selectItems){
                        tips[i].setBackgroundResource(R.mipmap.page_indicator_focused);
                    } else {
                        tips[i].setBackgroundResource(R.mipmap.page_indicator_unfocused);
                    }
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        tv_caption = (TextView) topView.findViewById(R.id.tv_caption);
        tv_desc = (TextView) topView.findViewById(R.id.tv_desc);
        tv_time = (TextView) topView.findViewById(R.id.tv_time);
        tv_price = (TextView) topView.findViewById(R.id.tv_price);
        tv_limit = (TextView) topView.findViewById(R.id.tv_limit);
        tv_address = (TextView) topView.findViewById(R.id.tv_address);
        tv_contact = (TextView) topView.findViewById(R.id.tv_contact);

        // Comment preview section; tapping the section opens the full comment screen through
        // onClick.
        tv_comment_num = (TextView) topView.findViewById(R.id.tv_comment_num);
        ll_comment = (LinearLayout) topView.findViewById(R.id.ll_commentList);
        ll_comment.setOnClickListener(this);
        listV_comment = (NoScrollListView) topView.findViewById(R.id.listV_comment);
        listComment = new ArrayList<>();
        adapterComment = new CommentListAdapter(this, listComment);
        listV_comment.setAdapter(adapterComment);

        //bottom content
        View bottomView = LayoutInflater.from(this).inflate(R.layout.activity_bottom_content, null);
        ((FrameLayout) findViewById(R.id.bottom_view)).addView(bottomView);
        // The tab headers are looked up from the activity's whole view tree rather than from
        // bottomView.
        dtl_con = (LinearLayout) findViewById(R.id.dtl_con);
        dtl_con.setOnClickListener(this);
        dtl_pic = (LinearLayout) findViewById(R.id.dtl_pic);
        dtl_pic.setOnClickListener(this);
        detail_webView = (WebView) bottomView.findViewById(R.id.detail_webView);
        // JavaScript is enabled for the detail page that tabSwitch loads into this WebView.
        detail_webView.getSettings().setJavaScriptEnabled(true);
        detail_webView.getSettings().setSupportZoom(true);   //是否可以支持缩放
        detail_webView.getSettings().setBuiltInZoomControls(false);   //是否出现缩放工具

        btn_enroll = (TextView) findViewById(R.id.btn_enroll);
        btn_enroll.setOnClickListener(this);
        btn_follow = (LinearLayout) findViewById(R.id.btn_follow);
        btn_follow.setOnClickListener(this);
    }

    /**
     * Rebuilds the dots to match mListImg, so it must be called after the list is refilled; the
     * first dot starts focused to match the first page, and each dot gets 6-pixel side margins and
     * 2-pixel top and bottom margins.
     */
    public void loadTopImgIndicator() {
        viewGroup.removeAllViews();
        tips = new ImageView[mListImg.size()];
        for (int i = 0; i < tips.length; i++) {
            ImageView imageView = new ImageView(this);
            if (i == 0) {
                imageView.setBackgroundResource(R.mipmap.page_indicator_focused);
            } else {
                imageView.setBackgroundResource(R.mipmap.page_indicator_unfocused);
            }
            tips[i] = imageView;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = 6;
            layoutParams.rightMargin = 6;
            layoutParams.bottomMargin = 2;
            layoutParams.topMargin = 2;
            viewGroup.addView(imageView, layoutParams);
        }
    }

    /**
     * Fetches the activity info and its attachments, then fills the carousel, text fields, follow
     * state and enroll state.
     */
    private void getActivityDetail(){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("activityID", activityID);
        params.put("userID", uid);
        client.get(ParameterUtil.webServiceUrl + "activity/GetActivityInfo", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                // Any loading dialog held in the dialog field is dismissed whether or not the
                // response is usable.
                if (dialog != null) {
                    dialog.dismiss();
                }
                int length = response.length();
                try {
                    // Responses of 10 characters or fewer are ignored; longer ones that fail to
                    // parse, or lack a field, throw into the catch below, leaving the views filled
                    // only up to that point.
                    if (length > 10) {
                        JSONObject jo = new JSONObject(response);
                        if (jo.getBoolean("result")) {
                            JSONArray ja = jo.getJSONArray("activityAttach");
                            List<Map<String, String>> imgList = new ArrayList<>();
                            String preview_url, full_url;
                            for (int i = 0; i < ja.length(); i++) {
                                // The preview URL is the download base plus AttachURL, and the
                                // full-size URL replaces every "/s/" with "/o/", so ".../s/a.jpg"
                                // becomes ".../o/a.jpg".
                                preview_url = ParameterUtil.resourceDownloadUrl + ja.getJSONObject(i).getString("AttachURL");
                                full_url = preview_url.replace("/s/", "/o/");
                                Map<String, String> map = new HashMap<>();
                                map.put("attachID", ja.getJSONObject(i).getString("AttachID"));
                                map.put("preview_url", preview_url);
                                map.put("full_url", full_url);
                                imgList.add(map);
                            }
                            // The list is refilled in place so the adapter keeps the same
                            // reference, then the pages and dots are refreshed.
                            mListImg.clear();
                            mListImg.addAll(0,imgList);
                            adapterImg.notifyDataSetChanged();
                            loadTopImgIndicator();

                            JSONObject baseInfo = jo.getJSONObject("activityInfo");
                            activityName = baseInfo.getString("ActivityName");
                            tv_caption.setText(activityName);
                            tv_desc.setText(baseInfo.getString("Desc"));
                            // Price is read twice: as a string for display and the payment intent,
                            // and as a double for the confirmation text and the paid check; if it
                            // is not numeric, getDouble throws and the later fields are not
                            // filled.
                            price = baseInfo.getString("Price");
                            tv_price.setText(price);
                            dbl_activityPrice = baseInfo.getDouble("Price");
                            // Shown as enrolled over limit, for example "12/30".
                            tv_limit.setText(baseInfo.getString("EnrollCount") + "/" + baseInfo.getString("LimitNum"));
                            tv_time.setText(baseInfo.getString("TimeInfo"));
                            tv_address.setText(baseInfo.getString("AddressInfo"));
                            tv_contact.setText(baseInfo.getString("ContactInfo"));
                            // "0" means not followed; the stored value also decides which endpoint
                            // userAddFavor calls next.
                            favorID = baseInfo.getString("FavorID");
                            if ("0".equals(favorID)){
                                ((ImageView)btn_follow.getChildAt(0)).setImageResource(R.mipmap.toolbar_fav_icon_nor);
                                ((TextView)btn_follow.getChildAt(1)).setText("关注");
                            } else {
                                ((ImageView)btn_follow.getChildAt(0)).setImageResource(R.mipmap.toolbar_fav_icon_res);
                                ((TextView)btn_follow.getChildAt(1)).setText("已关注");
                            }
                            // Any EnrollID other than "0" disables the enroll button and relabels
                            // it as enrolled.
                            enrollID = baseInfo.getString("EnrollID");
                            if ("0".equals(enrollID)){
                                btn_enroll.setEnabled(true);
                            } else {
                                btn_enroll.setEnabled(false);
                                btn_enroll.setText("已报名");
                            }
                        } else {
                            // When result is false the server message is shown and the screen
                            // closes.
                            makeToast(ActivityDetailActivity.this, jo.getString("msg"), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                            finish();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Network failures only dismiss the dialog and print the error; the views keep
                // their current content.
                System.out.println("ERROR:" + throwable);
            }
        });
    }

    /**
     * Fetches all comments; the label shows the full count while only the first two are kept for
     * the preview, so 5 comments show "5" with two rows.
     */
    private void getCommentList() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("activityID", activityID);
        client.get(ParameterUtil.webServiceUrl + "activity/GetActivityComment", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (s.length() > 10) {
                    try {
                        JSONObject jo = new JSONObject(s);
                        // The "list" field is a JSON string that StringUtils converts into a list
                        // of maps for the adapter.
                        List mList = StringUtils.jsonStrToListMap(jo.getString("list"));
                        tv_comment_num.setText(getString(R.string.comment_set, "" + mList.size()));
                        listComment.clear();
                        listComment.addAll(0,mList.size()>=2?mList.subList(0,2):mList);
                        adapterComment.notifyDataSetChanged();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                System.out.println("ERROR:" + throwable);
            }
        });
    }

    /**
     * key must be 1 or 2 because it indexes the two-element tab array; both tabs are reset to grey
     * underline and black text, then the selected one gets a red underline and red text. Key 1
     * shows the WebView and reloads the detail page on every call; key 2 hides it.
     */
    private void tabSwitch(int key) {
        // History is cleared before a new load, so back navigation inside the WebView does not
        // return to earlier pages.
        detail_webView.clearHistory();
        int tabBackgroundColor = Color.parseColor("#EAEAEA");
        int selTabBackgroundColor = Color.parseColor("#f15353");
        LinearLayout[] tabTextArray = {dtl_con, dtl_pic};

        for (int i = 0; i < tabTextArray.length; i++) {
            tabTextArray[i].getChildAt(1).setBackgroundColor(tabBackgroundColor);
            ((TextView) tabTextArray[i].getChildAt(0)).setTextColor(Color.BLACK);
        }
        tabTextArray[key - 1].getChildAt(1).setBackgroundColor(selTabBackgroundColor);
        ((TextView) tabTextArray[key - 1].getChildAt(0)).setTextColor(selTabBackgroundColor);

        switch (key) {
            case 1:
                detail_webView.setVisibility(View.VISIBLE);
                detail_webView.loadUrl(ParameterUtil.webServiceUrl + "activity/GetActivityDetail?activityID=" + activityID);
                break;
            case 2:
                detail_webView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Dispatches taps on the two tabs, follow, enroll and the comment section.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dtl_con:
                tabSwitch(1);
                break;
            case R.id.dtl_pic:
                tabSwitch(2);
                break;
            case R.id.btn_follow:
                userAddFavor();
                break;
            case R.id.btn_enroll:
                dialogShowEnroll(activityID);
                break;
            case R.id.ll_commentList:
                Intent intent = new Intent(this, ActivityCommentActivity.class);
                intent.putExtra("activityID",activityID);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    private void dialogShowEnroll(String activityID) {
        // Confirmation dialog with a translucent style, 0.92 alpha, centred, dismissible by
        // touching outside.
        final Dialog dialog = new Dialog(ActivityDetailActivity.this, R.style.dialog_translucent);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = 0.92f;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(params);
        View more_pop_menu = LayoutInflater.from(ActivityDetailActivity.this).inflate(R.layout.dialog_alert_delete, null);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(more_pop_menu);
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Width is screen width minus 30 pixels, for example 1080 becomes 1050.
        params.width = dm.widthPixels - 30;
        dialog.show();
        TextView delete_ok = (TextView) window.findViewById(R.id.delete_ok);
        delete_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming closes this dialog, calls createDialog with a loading message, then
                // posts the enrollment; the response handlers dismiss the dialog field when it is
                // set.
                dialog.cancel();
                createDialog("加载中...");
                addUserEnroll();
            }
        });
        TextView delete_cancel = (TextView) window.findViewById(R.id.delete_cancel);
        delete_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        TextView delete_tv = (TextView) window.findViewById(R.id.delete_tv);
        // The price appears as the double's default text, for example 50 shows as "50.0".
        delete_tv.setText("此活动将产生费用" + dbl_activityPrice + "元，确定报名?");
    }

    /**
     * Posts the enrollment; on success it stores the new EnrollID and disables the button so the
     * user cannot enroll twice from this screen.
     */
    private void addUserEnroll(){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        params.put("activityID", activityID);
        client.post(ParameterUtil.webServiceUrl + "activity/AddUserEnroll", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (response.length() > 10) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        if (jo.getBoolean("result")) {
                            enrollID = jo.getString("EnrollID");
                            btn_enroll.setEnabled(false);
                            btn_enroll.setText("已报名");
                            // A paid activity opens PaymentActivity with orderSource 2, the
                            // activity id and name, the price string and a quantity of "1"; a free
                            // one only shows the server message.
                            if (dbl_activityPrice > 0){
                                Intent intent = new Intent(ActivityDetailActivity.this,PaymentActivity.class);
                                intent.putExtra("orderSource",2);
                                intent.putExtra("item_id", activityID);
                                intent.putExtra("item_name", activityName);
                                intent.putExtra("item_price", price);
                                intent.putExtra("item_num", "1");
                                startActivity(intent);
                            } else{
                                makeSnake(btn_enroll, jo.getString("msg"), R.mipmap.toast_ok,Snackbar.LENGTH_SHORT);
                            }
                        } else {
                            // A false result shows the server message as a warning and leaves the
                            // button enabled.
                            makeSnake(btn_enroll, jo.getString("msg"), R.mipmap.toast_alarm,Snackbar.LENGTH_SHORT);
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
                // Failures log the error and leave the enroll button as it was.
                Log.e("ERROR:", error.toString());
            }
        });
    }

    /**
     * Chooses the endpoint from the current favorID: "0" calls AddUserFavor, any other value calls
     * RemoveUserFavor. The returned FavorID replaces the field and the button is redrawn, so the
     * next tap calls the opposite endpoint.
     */
    private void userAddFavor() {
        String url = "0".equals(favorID) ? "/AddUserFavor" : "/RemoveUserFavor";
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        params.put("activityID", activityID);
        client.post(ParameterUtil.webServiceUrl + "activity" + url, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                int length = response.length();
                try {
                    if (length > 10) {
                        JSONObject jo = new JSONObject(response);
                        if (jo.getBoolean("result")) {
                            favorID = jo.getString("FavorID");
                            if ("0".equals(favorID)){
                                ((ImageView)btn_follow.getChildAt(0)).setImageResource(R.mipmap.toolbar_fav_icon_nor);
                                ((TextView)btn_follow.getChildAt(1)).setText("关注");
                            } else {
                                ((ImageView)btn_follow.getChildAt(0)).setImageResource(R.mipmap.toolbar_fav_icon_res);
                                ((TextView)btn_follow.getChildAt(1)).setText("已关注");
                            }
                            makeSnake(btn_follow, jo.getString("msg"), R.mipmap.toast_ok,Snackbar.LENGTH_SHORT);
                        } else {
                            // A false result keeps favorID and the button unchanged and shows the
                            // server message for longer.
                            makeSnake(btn_follow, jo.getString("msg"), R.mipmap.toast_alarm, Snackbar.LENGTH_LONG);
                        }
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
                // Failures log the error and leave favorID and the button unchanged.
                Log.e("ERROR:", error.toString());
            }
        });
    }

    @Override
    protected void onRestart() {
        // The detail and its comments are fetched again on restart only when the static intRefresh
        // is 1. This class never changes that flag.
        if (intRefresh == 1) {
            getActivityDetail();
            getCommentList();
        }
        super.onRestart();
    }
}
