/*
 * Runs the app's main screen, which has three parts: a navigation drawer with a user header, a
 * bottom tab host of four fragments, and a background loop that keeps the account state in step
 * with the server. onCreate reads the user id from the account preferences before initView,
 * because the drawer header builds the avatar URL from it. It then starts systemHandler, which
 * every 30 seconds posts the user state to the server and may run an app-update check.
 * checkUserStateTask writes notice, unread and openid values into CUR_ACCOUNT_MANAGEMENT_XML.
 * setNavViewInfo and the startup notice check read those values back, so the screen shows the
 * results of the previous check. A state other than 1 forces a logout, and pressing back twice
 * within five seconds in portrait exits the app.
 */
package com.evsara.education;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.contact.ContactFragment;
import com.evsara.education.docs.DocListActivity;
import com.evsara.education.letter.LetterListFragment;
import com.evsara.education.main.MainFragment;
import com.evsara.education.message.LiveListActivity;
import com.evsara.education.pay.OrderListActivity;
import com.evsara.education.profile.ProfileFragment;
import com.evsara.education.system.SystemSettingActivity;
import com.evsara.education.user.LoginActivity;
import com.evsara.education.user.UserFavorActivity;
import com.evsara.education.user.UserInfoSetActivity;
import com.evsara.education.utility.DateUtils;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.ServiceUtils;
import com.evsara.education.widget.RoundImageView;
import com.evsara.education.widget.StateTabHost;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Read once in onCreate and falls back to an empty string when no account is stored; it is
     * used in the avatar URL, the state-check request and the update check.
     */
    private String uid;
    private String orgID;
    private Toolbar toolbar;
    /**
     * Only carries the delayed reset of the back-to-exit flag; it is created in onCreate, so
     * onKeyDown relies on onCreate having run.
     */
    private Handler handler;
    private StateTabHost mTabHost;
    /**
     * Unread badge inside the action view of the nav_live drawer item; it stays hidden until
     * setNavViewInfo finds a stored urLive other than "0".
     */
    private TextView urCount;
    /**
     * This array, fragmentArray and mTextViewArray are parallel and indexed by tab position, so
     * they must keep the same length and order.
     */
    private int[] mImageViewArray;
    private MenuItem menu_message;
    private Class fragmentArray[];
    private CoordinatorLayout rootView;
    private PopupWindow popWindow;
    /**
     * True during the five seconds after the first back press; a second press while it is set
     * exits the app.
     */
    private boolean isClose = false;
    private RoundImageView avatarView;
    private NavigationView navigationView;
    private TextView user_caption, user_account;
    private String mTextViewArray[];
    private String profileID;
    /**
     * Kept so that later state checks can see a dialog that is already showing and not stack a
     * second one on top of it.
     */
    private AlertDialog stateDialog;
    /**
     * Public static flag set outside this class; onResume only reads it, and reloads the drawer
     * header when it equals 1.
     */
    public static int intRefresh = 0;
    /**
     * Message code for the polling loop, so onDestroy can remove exactly the pending poll.
     */
    private static final int CHECK_STATE = -1;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending poll stops the loop from rescheduling itself, which would otherwise
        // keep calling the server after the activity is gone.
        systemHandler.removeMessages(CHECK_STATE);
    }

    /**
     * Each CHECK_STATE message runs a state check and, if enabled, an update check, then posts the
     * next message 30 seconds later, so the loop runs until onDestroy clears it.
     */
    private Handler systemHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            checkUserStateTask();
            //开启自动检查时，距上次检查超过一小时则检查更新
            if ("1".equals(getPrivateXml(ParameterUtil.SYS_SETTING_XML, "auto_check", "1"))) {
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    // When last_check is missing, a date from DateUtils.previous(1) is used
                    // instead; both dates go through the same pattern, so they are compared at
                    // whole-second precision.
                    Date lastCheckDate = fmt.parse(getPrivateXml(ParameterUtil.SYS_SETTING_XML,
                            "last_check",
                            DateUtils.formatDateTime(DateUtils.previous(1), "yyyy-MM-dd HH:mm:ss")));
                    Date curDate = fmt.parse(DateUtils.formatDateTime(new Date(), "yyyy-MM-dd HH:mm:ss"));
                    // The update check runs only when DateUtils reports a difference of at least 1
                    // in its "h" unit; a smaller result waits for a later tick.
                    long result = DateUtils.dateDiffer(curDate, lastCheckDate, "h");
                    if (result >= 1) {
                        //在未登录情况下不做校验
                        if (checkLoginState()) {
                            // last_check is written only when the login check passes, so while
                            // logged out the comparison keeps passing and the check is retried on
                            // later ticks.
                            ServiceUtils.checkAppUpdate(MainActivity.this, uid, false);
                            //更新最后一次时间校验时间
                            setPrivateXml(ParameterUtil.SYS_SETTING_XML, "last_check", DateUtils.formatDateTime(new Date(), "yyyy-MM-dd HH:mm:ss"));
                        }
                    }
                } catch (Exception ex) {
                    // Parse errors are only printed; the reschedule sits outside the try block, so
                    // the loop keeps going.
                    ex.printStackTrace();
                }
            }
            // 30000 ms gives a poll every 30 seconds.
            systemHandler.sendEmptyMessageDelayed(CHECK_STATE, 30000);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSwipeBackEnable(false);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //用户ID
        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
        orgID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgID", "");
        //加载界面信息
        initView();
        handler = new Handler();
        // The first poll waits 30 seconds; onResume already runs one state check right away, so
        // the screen does not wait for the poll.
        systemHandler.sendEmptyMessageDelayed(CHECK_STATE, 30000);
    }

    //加载界面元素
    public void initView() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the drawer to the toolbar's navigation icon, and syncState sets the icon
        // to match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.getMenu().getItem(0).setTitleCondensed("2");

        menu_message = navigationView.getMenu().findItem(R.id.nav_live);
        // The badge is found inside the menu item's action view, not in the activity layout.
        urCount = (TextView) menu_message.getActionView().findViewById(R.id.urCount);
        urCount.setVisibility(View.GONE);

        View headerView = navigationView.getHeaderView(0);
        avatarView = (RoundImageView) headerView.findViewById(R.id.iv_avatar);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, UserInfoSetActivity.class);
                startActivity(intent);
            }
        });
        user_caption = (TextView) headerView.findViewById(R.id.tv_caption);
        user_account = (TextView) headerView.findViewById(R.id.tv_account);
        //设置头像信息
        setNavViewInfo();
        //显示通知等 Activity窗口
        rootView = (CoordinatorLayout) findViewById(R.id.root_view);

        // showNotice was stored by an earlier checkUserStateTask response. The post delays the
        // popup until rootView is attached to a window, which showAtLocation needs.
        if (getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "showNotice", "0").equals("1"))
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    showNoticeSummary(); //执行弹出窗口
                }
            });

        mTabHost = (StateTabHost) findViewById(R.id.tab_host);
        // setup binds the host to the fragment manager and the tab_content container, and it must
        // run before any addTab.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.tab_content);
        //底部导航建立
        Class fragments[] = {LetterListFragment.class, ContactFragment.class,
                MainFragment.class, ProfileFragment.class};
        fragmentArray = fragments;
        final int size = fragmentArray.length;
        int drawable[] = {R.drawable.tab_message_btn, R.drawable.tab_contact_btn,
                R.drawable.tab_app_btn, R.drawable.tab_profile_btn};
        mImageViewArray = drawable;

        //导航标题初始化
        String tabtext[] = {getString(R.string.tab_letter_la), getString(R.string.tab_contact_la),
                getString(R.string.tab_app_la), getString(R.string.tab_profile_la)};
        mTextViewArray = tabtext;
        //清除已有的TAB
        mTabHost.clearAllTabs();
        // Each tab is tagged by its label text and shows the view from getTabItemView(i); the host
        // creates the matching fragment class when the tab is selected.
        for (int i = 0; i < size; i++) {
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mTextViewArray[i])
                    .setIndicator(getTabItemView(i));
            mTabHost.addTab(tabSpec, fragmentArray[i], null);
        }
        // Opens on the first tab, the letter list.
        mTabHost.setCurrentTab(0);
    }

    //显示头像以及显示帐号信息
    private void setNavViewInfo() {
        //设置头像
        Glide.with(this)
                .load(ParameterUtil.resourceDownloadUrl + uid + "/avatar/header.jpg?" + getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "avatarTS", "null"))
                .centerCrop()
                .placeholder(R.mipmap.cts_user_d_avatar)
                .crossFade()
                .into(avatarView);
        //显示用户账号等设置
        user_caption.setText("用户：" + getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "caption", ""));
        user_account.setText("账号：" + getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "account", ""));
        //是否设置为显示计数
        if (getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "urLive", "0").equals("0")) {
            // A stored urLive of "0" or a missing one hides the badge. Any other string is shown
            // as it is, so "5" shows 5.
            urCount.setVisibility(View.GONE);
        } else {
            urCount.setVisibility(View.VISIBLE);
            urCount.setText(getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "urLive", "0"));
        }
    }

    /**
     * 当个人头像在设置页修改后在此处自动更新
     */
    @Override
    public void onResume() {
        // The header also refreshes when a later state check returns state 1, so this only makes
        // the update immediate.
        if (intRefresh == 1) {
            setNavViewInfo();
        }
        checkUserStateTask();
        super.onResume();
    }

    /**
     * 给Tab按钮设置图标和文字
     */
    private View getTabItemView(int index) {
        // The layout must contain a tabContainer LinearLayout whose first child is an ImageView
        // and whose second is a TextView, or the casts below fail.
        View view = LayoutInflater.from(this).inflate(R.layout.tab_item_view, null);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.tabContainer);
        ImageView imageView = (ImageView) linearLayout.getChildAt(0);
        imageView.setImageResource(mImageViewArray[index]);
        TextView textView = (TextView) linearLayout.getChildAt(1);
        textView.setText(mTextViewArray[index]);
        return view;
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer takes the back press first; only a closed drawer lets the activity handle
        // it.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    //加载Toolbar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //为导航栏加载内容
        toolbar.setTitle(R.string.title_bar_main);
        // The toolbar icon toggles the drawer in both directions; returning true keeps the menu,
        // although no items are added here.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                } else {
                    drawer.openDrawer(GravityCompat.START);
                }
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        //设 置
        if (id == R.id.nav_setting) {
            Intent intent = new Intent(MainActivity.this, SystemSettingActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_live) { //我的消息
            Intent intent = new Intent(MainActivity.this, LiveListActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_favor) { //我的文档收藏
            Intent intent = new Intent(MainActivity.this, UserFavorActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_info) { //帮助手册
            Intent intent = new Intent(MainActivity.this, DocListActivity.class);
            // DocListActivity receives the document id and the title to display.
            intent.putExtra("docID", "3");
            intent.putExtra("docName", "帮助手册");
            startActivity(intent);
            //订单列表
        } else if (id == R.id.nav_order) {
            Intent intent = new Intent(MainActivity.this, OrderListActivity.class);
            startActivity(intent);
        }

        // The drawer closes after any item, including ids that match no branch above.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    //显示弹窗公告
    public void showNoticeSummary() {
        View view = LayoutInflater.from(this).inflate(R.layout.main_notice_layout, null);
        // The popup is built once, as wide as the screen and as tall as the screen minus the
        // status bar. For example, a 1080x1920 display with frame.top 63 gives 1080x1857, and
        // later calls reuse that window.
        if (popWindow == null) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            Rect frame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            popWindow = new PopupWindow(view, width, height - frame.top);
        }
        //动画效果 从底部弹起
        popWindow.setAnimationStyle(R.style.AnimationTranslate);
        popWindow.setFocusable(true);
        popWindow.setOutsideTouchable(true);
        // A background drawable is needed for outside touches and the back key to dismiss the
        // popup; transparent keeps the notice layout's own look.
        popWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //显示位于最底部
        popWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        //关闭按钮
        ImageView iv_close = (ImageView) view.findViewById(R.id.iv_close);
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popWindow.dismiss();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only portrait back presses are intercepted; in landscape the key goes straight to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
            if (!isClose) {
                // A press at 0 s shows the hint and arms the flag, and a press at 3 s exits. If
                // the second press comes at 6 s, the runnable has already cleared the flag, so it
                // counts as a first press again.
                isClose = true;
                //首次按下返回键 提示再按一次退出
                makeSnake(mTabHost, getString(R.string.str_exit_app), R.mipmap.toast_alarm, Snackbar.LENGTH_LONG).show();
                handler.postDelayed(runnable, 5000);
                return true;
            }
            handler.removeCallbacks(runnable);
            // The pending reset is cancelled before the application-wide exit, and the event then
            // also goes to the default handling.
            DBContextApplication.getDBcApplication().exit();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clears the back-to-exit flag once the five-second window ends.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            isClose = false;
        }
    };

    //检测用户状态
    private void checkUserStateTask() {
        // Each call uses a fresh client and posts the user id and device unique id; with no stored
        // user, the user id is an empty string.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        params.put("uniqueID", ServiceUtils.getUniqueID());
        client.post(ParameterUtil.webServiceUrl + "system/CheckUserState", params,
                new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String response) {
                        int length = response.length();
                        try {
                            // A response of 10 characters or fewer is ignored. A longer one must
                            // be a JSON object with noticeUPT, openid, urLive, urMessage and
                            // state; a missing key throws, and the catch below skips the rest.
                            if (length > 10) {
                                JSONObject jo = new JSONObject(response);
                                //当显示与内部公告相同，则不在显示 否则就显示内部公告
                                if(getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "noticeUPT", "").equals(jo.getString("noticeUPT"))){
                                    setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "showNotice", "0");
                                }else{
                                    setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "showNotice", "1");
                                    setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "noticeUPT", jo.getString("noticeUPT"));
                                }
                                setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "openid", jo.getString("openid"));
                                setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "urLive", jo.getString("urLive"));
                                setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "urMessage", jo.getString("urMessage"));
                                // Any state other than 1 forces a non-cancelable dialog; while it
                                // shows, later checks add no other. Confirming it turns off
                                // auto-login, opens the login screen and exits the app.
                                if (jo.getInt("state") != 1) {
                                    if (stateDialog != null && stateDialog.isShowing()) return;
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                    builder.setTitle("提示");
                                    builder.setCancelable(false);
                                    builder.setMessage(jo.getString("msg"));
                                    stateDialog = builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            // 跳转到登陆界面
                                            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                            //禁止自动登陆
                                            setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "loginState", "0");
                                            startActivity(intent);
                                            DBContextApplication.getDBcApplication().exit();
                                        }
                                    }).show();
                                } else {
                                    //刷新头像等信息
                                    setNavViewInfo();
                                }
                            }
                        } catch (Exception ex) {
                            // Parse errors are only printed, and the next poll tries again.
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseBody, Throwable error) {
                        // Network failures are only logged; the polling loop reschedules on its
                        // own, so the next tick retries.
                        Log.e("ERROR:", error.toString());
                    }
                });
    }
}
