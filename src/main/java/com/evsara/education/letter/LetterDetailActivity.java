/*
 * Shows one letter fetched from the web service using the "letterID" intent extra, and lets the
 * user favor it, vote on it, sign it, comment on it and share it; the author can also delete the
 * letter or its attachments. onCreate reads uid from private preferences and binds the views in
 * initView. getLetterDetail then fills the views and the fields that later handlers read:
 * authorID, intState, favorID, voteID, upCount, mSignList, mAttachList and letterInfo. Each action
 * posts to ParameterUtil.webServiceUrl and updates the views from the JSON reply, and a successful
 * userSign reloads the whole detail. A static intRefresh flag makes onRestart reload, and deleting
 * the letter raises the same flag on the list screens.
 */
package com.evsara.education.letter;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.MainActivity;
import com.evsara.education.R;
import com.evsara.education.common.adapter.AttachItemAdapter;
import com.evsara.education.utility.DateUtils;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.ServiceUtils;
import com.evsara.education.utility.StringUtils;
import com.evsara.education.widget.HorizontalListView;
import com.evsara.education.widget.RoundImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 通知详情
 */
public class LetterDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static so another screen can set it to 1 before this one comes back to the front; onRestart
     * reloads the details whenever it equals 1, and nothing in this class sets it back to 0.
     */
    public static int intRefresh = 0;

    /**
     * Toolbar panels whose children are reached by index: for favor and vote, child 0 must be an
     * ImageView and child 1 a TextView, and for comment child 1 must be a TextView, or the casts
     * in the response handlers throw.
     */
    LinearLayout ll_favor;
    LinearLayout ll_comment;
    LinearLayout ll_vote;
    LinearLayout ll_share;

    private RoundImageView iv_avatar;
    private TextView tv_caption;
    private TextView tv_time;
    private TextView tv_title;
    private TextView tv_content;
    private ImageView iv_expand;
    private LinearLayout ll_attachPanel;
    private LinearLayout ll_signList;
    private LinearLayout ll_attachList;
    private HorizontalListView attachList_lv;
    private TextView tv_attach_num;

    /**
     * letterID comes from the launching intent and uid from preferences; authorID is filled from
     * the server and compared with uid to decide who may delete the letter or its attachments.
     */
    private String letterID = "";
    private String uid = "";
    private String authorID = "";
    /**
     * Letter state from the server; the value 2 disables comment and vote and keeps the sign panel
     * from being shown.
     */
    private int intState = 0;

    /**
     * signCount is rebuilt on every load from mSignList, while upCount is loaded once and then
     * moved by ±1 locally on each vote toggle.
     */
    private int signCount = 0;
    private int upCount = 0;
    /**
     * "0" means the user has not favored or voted; any other value is the server id of that record
     * and switches the next click to the remove endpoint.
     */
    private String favorID = "0", voteID = "0";
    /**
     * mSignList is replaced wholesale on each load, but mAttachList must stay the same instance
     * the adapter holds, so it is only cleared and refilled after initView.
     */
    private List<Map<String, String>> mSignList = new ArrayList<Map<String, String>>();
    private List<Map<String, String>> mAttachList = new ArrayList<Map<String, String>>();

    private AttachItemAdapter adapterAttach;

    /**
     * uid and letterID must be read before initView and getLetterDetail, because the first request
     * sends both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.letter_detail_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);    //将ToolBar显示到界面
        toolbar.setTitle(getString(R.string.title_bar_detail));
        setSupportActionBar(toolbar);   //用Toolbar来替换ActionBar

        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
        letterID = getIntent().getStringExtra("letterID");

        initView();
        getLetterDetail();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shows the up arrow that onOptionsItemSelected handles as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getMenuInflater().inflate(R.menu.menu_letter, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case android.R.id.home:
                // A launch carrying FLAG_ACTIVITY_NEW_TASK, with or without other flags, opens
                // MainActivity before closing.
                if ( (getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 ){
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                }
                finish();
                break;
            // Reached only by the author, since onPrepareOptionsMenu hides this item for everyone
            // else.
            case R.id.action_del :
                delLetter();
                break;
            default:break;
        }
        return super.onOptionsItemSelected(item);
    }
    //动态改变选项菜单：非作者隐藏删除项
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Runs again after invalidateOptionsMenu in getLetterDetail, so the comparison uses the
        // authorID returned by the server rather than its initial value.
        if (!uid.equals(authorID))
            menu.findItem(R.id.action_del).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    public void initView() {
        iv_avatar = (RoundImageView) findViewById(R.id.iv_avatar);
        tv_caption = (TextView) findViewById(R.id.tv_caption);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_content = (TextView) findViewById(R.id.tv_content);
        ll_signList = (LinearLayout) findViewById(R.id.ll_signList);
        ll_signList.setOnClickListener(this);
        attachList_lv = (HorizontalListView) findViewById(R.id.attachList_lv);
        // The author gets a dialog offering delete or view for the tapped attachment; other users
        // go straight to the preview.
        attachList_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Map<String,String> mMap  = mAttachList.get(i);
                if ( authorID.equals(uid) ){
                    dialogAttachClick(mMap);
                }else{
                    ServiceUtils.previewFile(mMap,LetterDetailActivity.this);
                }
            }
        });
        // The adapter keeps this exact list; later loads clear and refill it in place, so
        // assigning a new list here or elsewhere after this point would leave the adapter showing
        // stale data.
        mAttachList = new ArrayList<Map<String, String>>();
        adapterAttach = new AttachItemAdapter(this, mAttachList);
        attachList_lv.setAdapter(adapterAttach);
        iv_expand = (ImageView) findViewById(R.id.iv_expand);
        ll_attachPanel = (LinearLayout) findViewById(R.id.ll_attachPanel);
        ll_attachList = (LinearLayout) findViewById(R.id.ll_attachList);
        ll_attachList.setOnClickListener(this);
        tv_attach_num = (TextView) findViewById(R.id.tv_attach_num);
        ll_comment = (LinearLayout) findViewById(R.id.ll_comment);
        ll_comment.setOnClickListener(this);
        ll_share = (LinearLayout) findViewById(R.id.ll_share);
        ll_share.setOnClickListener(this);
        ll_vote = (LinearLayout) findViewById(R.id.ll_vote);
        ll_vote.setOnClickListener(this);
        ll_favor = (LinearLayout) findViewById(R.id.ll_favor);
        ll_favor.setOnClickListener(this);
    }

    /**
     * 取详细信息
     */
    JSONObject letterInfo;
    /**
     * Loads the letter and fills every view. It also stores the letterInfo object, which showShare
     * reads later; until this succeeds, letterInfo is null and the share call fails inside its own
     * catch without showing a sheet.
     */
    private void getLetterDetail() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("letterID", letterID);
        params.put("userID", uid);
        client.get(ParameterUtil.webServiceUrl + "letter/GetLetterInfo", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if ( dialog != null ) dialog.dismiss();
                // A reply of 10 characters or fewer is skipped without parsing, and the screen
                // stays as it was.
                if (response.length() > 10) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        // A false result shows the server message and closes the screen.
                        if (jo.getBoolean("result")) {
                            letterInfo = jo.getJSONObject("letterInfo");

                            authorID = letterInfo.getString("UserID");
                            intState = letterInfo.getInt("intState");
                            // Must follow the authorID assignment, because onPrepareOptionsMenu
                            // reads authorID to hide or keep the delete item.
                            invalidateOptionsMenu();

                            // The AvatarTS value is appended as a query string, so a new timestamp
                            // produces a new URL and Glide fetches the image again instead of
                            // reusing the one cached under the old URL.
                            Glide.with(LetterDetailActivity.this)
                                    .load(ParameterUtil.resourceDownloadUrl +authorID + "/avatar/header.jpg?" + letterInfo.getString("AvatarTS"))
                                    .placeholder(R.mipmap.cts_user_d_avatar)
                                    .centerCrop()
                                    .into(iv_avatar);
                            tv_caption.setText(letterInfo.getString("Caption"));
                            tv_time.setText(DateUtils.getDayTime(letterInfo.getString("AddTime")));
                            // isNull is true both when the key is missing and when it holds JSON
                            // null, and either case falls back to the "无标题" text.
                            if ( !letterInfo.isNull("LetterTitle") ){
                                tv_title.setText(letterInfo.getString("LetterTitle"));
                            }else{
                                tv_title.setText("无标题");
                            }
                            tv_content.setText(letterInfo.getString("LetterContent"));

                            // The favor icon and label are chosen from favorID exactly as in
                            // userAddFavor, so both paths show the same state.
                            favorID = letterInfo.getString("FavorID");
                            if ("0".equals(favorID)) {
                                ((ImageView) ll_favor.getChildAt(0)).setImageResource(R.mipmap.toolbar_fav_icon_nor);
                                ((TextView) ll_favor.getChildAt(1)).setText("收藏");
                            } else {
                                ((ImageView) ll_favor.getChildAt(0)).setImageResource(R.mipmap.toolbar_fav_icon_res);
                                ((TextView) ll_favor.getChildAt(1)).setText("已收藏");
                            }

                            ((TextView) ll_comment.getChildAt(1)).setText(getString(R.string.comment_set, letterInfo.get("CCount")));
                            if ( (2 == intState) || ("0".equals(letterInfo.getString("blnComment"))) )//状态为2或不允许评论时禁用评论
                                ll_comment.setEnabled(false);

                            // Reset before counting because userSign calls this method again;
                            // without it, each reload would add to the old total. With 5 entries
                            // of which 3 have MarkSignTime, count_set receives "3" and "5".
                            signCount = 0;
                            // The reply is parsed again to read signList as a string, which
                            // jsonStrToListMap then turns into a list of maps.
                            mSignList = StringUtils.jsonStrToListMap(new JSONObject(response).getString("signList"));
                            for ( Map<String,String> map : mSignList ){
                                if ( map.get("MarkSignTime") != null ){
                                    signCount++;
                                }
                            }
                            ((TextView) ll_signList.getChildAt(0)).setText(getString(R.string.count_set,signCount+"",mSignList.size()+""));
                            // The sign panel is made visible only when the state is not 2 and
                            // blnSign is not "0".
                            if ( (2 != intState) && !("0".equals(letterInfo.getString("blnSign"))) ) {
                                ll_signList.setVisibility(View.VISIBLE);
                                // JSONObject.NULL.equals(null) is true, so the prompt appears when
                                // the server sent a JSON null MarkSignTime for this user and the
                                // user appears in the sign list; a missing key throws and lands in
                                // the catch below.
                                if ( letterInfo.get("MarkSignTime").equals(null) && checkSignList() ) {
                                    showSignDialog();
                                }
                            }

                            if (2 == intState) ll_vote.setEnabled(false);
                            // The vote count comes from the server only here; userAddVote then
                            // adjusts it locally.
                            upCount = letterInfo.getInt("UpCount"); //点赞用户数
                            ((TextView) ll_vote.getChildAt(1)).setText(getString(R.string.vote_set, upCount + ""));
                            voteID = letterInfo.getString("VoteID");
                            if ("0".equals(voteID)) {
                                ((ImageView) ll_vote.getChildAt(0)).setImageResource(R.mipmap.toolbar_like_icon_nor);
                            } else {
                                ((ImageView) ll_vote.getChildAt(0)).setImageResource(R.mipmap.toolbar_like_icon_res);
                            }

                            // Attachments arrive as a string field of the reply and are parsed
                            // like signList.
                            List<Map<String, String>> aList = StringUtils.jsonStrToListMap(new JSONObject(response).getString("letterAttach"));
                            tv_attach_num.setText(getString(R.string.number_set, aList.size() + ""));
                            // Once hidden, the panel is never made visible again by this method.
                            if (aList.size() == 0) ll_attachPanel.setVisibility(View.GONE);//没有附件时隐藏附件面板

                            // Clearing and refilling in place keeps the adapter's list reference
                            // valid, and notifyDataSetChanged redraws the horizontal list.
                            mAttachList.clear();
                            mAttachList.addAll(0, aList);
                            adapterAttach.notifyDataSetChanged();
                         }else{
                            makeToast(LetterDetailActivity.this, jo.getString("msg"), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                            finish();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if ( dialog != null ) dialog.dismiss();
                System.out.println("ERROR:" + error);
            }
        });
    }

    /**
     * 判断当前用户是否在签名列表中
     * @return
     */
    private boolean checkSignList() {
        // Scans the sign list and stops at the first entry whose UserID equals uid.
        boolean r = false;
        for (Map<String, String> map : mSignList) {
            if ( map.get("UserID").equals(uid) ) {
                r = true;
                break;
            }
        }
        return r;
    }

    /**
     * 显示确认签名提示对话框
     */
    private void showSignDialog() {
        // Semi-transparent, centered prompt that cannot be closed by tapping outside; the sign
        // button calls userSign, which reloads the detail once it succeeds.
        final Dialog dialog = new Dialog(LetterDetailActivity.this,R.style.dialog_translucent);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = 0.82f;//设置透明度
        window.setGravity(Gravity.CENTER);
        window.setAttributes(params);

        View pop_window = LayoutInflater.from(this).inflate(R.layout.pop_sign_layout, null);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(pop_window);

        try {
            // Looked up in the inflated layout, so pop_sign_layout must contain btn_close and
            // btn_sign as ImageViews; a wrong cast is caught and printed, and the dialog still
            // shows.
            ImageView op_cancel = (ImageView)pop_window.findViewById(R.id.btn_close);
            op_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            ImageView op_do = (ImageView)pop_window.findViewById(R.id.btn_sign);
            op_do.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    userSign();
                    dialog.dismiss();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

        //设置 对话框 的大小
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.show();
    }
    /**
     * 显示选中项对话框
     */
    private void dialogAttachClick(final Map<String,String> map) {
        // Bottom-anchored menu used only for the author: the first button deletes the attachment
        // and the second previews it.
        final Dialog attachDialog = new Dialog(LetterDetailActivity.this,R.style.dialog_translucent);
        Window window = attachDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = 0.92f;
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);//此处可以设置dialog显示的位置
        window.setAttributes(params);

        View more_pop_menu = LayoutInflater.from(this).inflate(R.layout.dialog_list_operation_2, null);
        attachDialog.setCanceledOnTouchOutside(true);
        attachDialog.setContentView(more_pop_menu);

        try {
            Button op_1 = (Button)more_pop_menu.findViewById(R.id.op_start);
            op_1.setText("删除");
            op_1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    delLetterAttach(map);
                    attachDialog.dismiss();
                }
            });
            Button op_2 = (Button)more_pop_menu.findViewById(R.id.op_end);
            op_2.setText("查看");
            op_2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ServiceUtils.previewFile(map,LetterDetailActivity.this);
                    attachDialog.dismiss();
                }
            });
            Button op_cancel = (Button)more_pop_menu.findViewById(R.id.op_close);
            op_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attachDialog.dismiss();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

        // 设置 对话框 的大小
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Width is the display width in pixels minus 30.
        params.width = getWindowManager().getDefaultDisplay().getWidth() - 30;
        attachDialog.show();
    }
    /**
     * Sends the attachment's AttachID. On success, the same map object is removed from mAttachList
     * and the adapter redraws; on any other reply, the list is left unchanged.
     */
    private void delLetterAttach(final Map<String, String> map) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("attachID", map.get("AttachID"));
        client.post(ParameterUtil.webServiceUrl + "letter/DelLetterAttach", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if ( dialog != null ) dialog.dismiss();
                if (response.length() > 10) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        if (jo.getBoolean("result")) {
                            makeSnake(toolbar, jo.getString("msg"), R.mipmap.toast_ok,Snackbar.LENGTH_SHORT);
                            mAttachList.remove(map);
                            adapterAttach.notifyDataSetChanged();
                        } else {
                            makeSnake(toolbar, jo.getString("msg"), R.mipmap.toast_alarm,Snackbar.LENGTH_SHORT);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if ( dialog != null ) dialog.dismiss();
                Log.e("ERROR:", error.toString());
            }
        });
    }

    /**
     * 删除当前通知
     */
    private void delLetter() {
        // Builds a delete confirmation dialog from dialog_alert_delete whose width is the screen
        // width minus 30 pixels.
        final Dialog dialog = new Dialog(this,R.style.dialog_translucent);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.alpha = 0.92f;
        window.setGravity(Gravity.CENTER);//此处可以设置dialog显示的位置
        window.setAttributes(params);

        View more_pop_menu = LayoutInflater.from(this).inflate(R.layout.dialog_alert_delete, null);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(more_pop_menu);

        // 设置 对话框 的大小
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        params.width = dm.widthPixels - 30;
        dialog.show();

        // The buttons are looked up through the dialog's window, so they must exist in
        // dialog_alert_delete.
        TextView delete_ok = (TextView) window.findViewById(R.id.delete_ok);
        delete_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is cancelled before the request is sent. Inside the callbacks below,
                // dialog refers to this local dialog, so their dismiss calls act on a dialog that
                // is already closed.
                dialog.cancel();

                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                params.put("userID", uid);
                params.put("letterID", letterID);
                client.post(ParameterUtil.webServiceUrl + "letter/DelLetter", params, new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String response) {
                        if ( dialog != null ) dialog.dismiss();
                        if (response.length() > 10) {
                            try {
                                JSONObject jo = new JSONObject(response);
                                if (jo.getBoolean("result")) {
                                    // After a successful delete, the screen closes and both list
                                    // screens get intRefresh set to 1 so they reload.
                                    finish();
                                    LetterListFragment.intRefresh = 1;
                                    OwnListActivity.intRefresh = 1;
                                    makeToast(LetterDetailActivity.this, jo.getString("msg"), R.mipmap.toast_ok,Toast.LENGTH_SHORT);
                                } else {
                                    makeToast(LetterDetailActivity.this, jo.getString("msg"),R.mipmap.toast_alarm,Toast.LENGTH_SHORT);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                        if ( dialog != null ) dialog.dismiss();
                        Log.e("ERROR:", error.toString());
                    }
                });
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
        delete_tv.setText(getString(R.string.delete_confirm_tips));

    }

    @Override
    public void onClick(View v) {
        // Dispatches clicks from every view that registered this activity in initView.
        switch (v.getId()) {
            case R.id.ll_favor:
                userAddFavor();
                break;
            case R.id.ll_vote:
                userAddVote();
                break;
            case R.id.ll_signList:
                Intent intent = new Intent(this, SignListActivity.class);
                // Passes the sign list whole to SignListActivity, which relies on the list's
                // runtime type being serializable.
                intent.putExtra("signList", (Serializable) mSignList);
                startActivity(intent);
                break;
            case R.id.ll_attachList:
                // Toggles the horizontal list: collapsing shows the up arrow and expanding shows
                // the down arrow; any visibility other than VISIBLE or GONE is left alone.
                if (attachList_lv.getVisibility() == View.VISIBLE){
                    attachList_lv.setVisibility(View.GONE);
                    iv_expand.setImageResource(R.mipmap.bar_open_arrowup);
                }else if(attachList_lv.getVisibility() == View.GONE){
                    attachList_lv.setVisibility(View.VISIBLE);
                    iv_expand.setImageResource(R.mipmap.bar_open_arrowdown);
                }
                break;
            // The panel is disabled by getLetterDetail when the state is 2 or comments are not
            // allowed, so this case is only reached for letters open to comments.
            case R.id.ll_comment:
                Intent intent_c = new Intent(this, LetterCommentActivity.class);
                intent_c.putExtra("letterID", letterID);
                startActivity(intent_c);
                break;
            case R.id.ll_share:
                showShare();
                break;
            case R.id.btn_sign:
                userSign();
                break;
            default:
                break;
        }
    }

    /**
     * 收藏
     */
    private void userAddFavor() {
        // The current favorID picks add or remove. The reply's FavorID then becomes the new state,
        // and "0" means the favor is gone.
        String s = "0".equals(favorID) ? "/AddUserFavor" : "/RemoveUserFavor";
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        params.put("letterID", letterID);
        client.post(ParameterUtil.webServiceUrl + "letter"+s, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if ( dialog != null ) dialog.dismiss();

                int length = response.length();
                try {
                    if ( length > 10 ) {
                        JSONObject jo = new JSONObject(response);
                        if (jo.getBoolean("result")) {
                            favorID = jo.getString("FavorID");
                            if ( "0".equals(favorID) ) {
                                ((ImageView) ll_favor.getChildAt(0)).setImageResource(R.mipmap.toolbar_fav_icon_nor);
                                ((TextView) ll_favor.getChildAt(1)).setText("收藏");
                            } else {
                                ((ImageView) ll_favor.getChildAt(0)).setImageResource(R.mipmap.toolbar_fav_icon_res);
                                ((TextView) ll_favor.getChildAt(1)).setText("已收藏");
                            }
                            makeSnake(ll_favor, jo.getString("msg"),R.mipmap.toast_ok,Snackbar.LENGTH_SHORT);
                        } else {
                            makeSnake(ll_favor, jo.getString("msg"),R.mipmap.toast_alarm,Snackbar.LENGTH_SHORT);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if ( dialog != null ) dialog.dismiss();
                Log.e("ERROR:", error.toString());
            }
        });
    }

    /**
     * 点赞
     */
    private void userAddVote() {
        // The current voteID picks add or remove. For example, with upCount 4 and voteID "0",
        // AddLetterVote returns a non-zero VoteID, so upCount becomes 5 and the filled icon is
        // shown; removing it takes the count back to 4.
        String s = "0".equals(voteID) ? "/AddLetterVote" : "/RemoveLetterVote";
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        params.put("letterID", letterID);
        client.post(ParameterUtil.webServiceUrl + "letter"+s, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if ( dialog != null ) dialog.dismiss();

                int length = response.length();
                try {
                    if ( length > 10 ) {
                        JSONObject jo = new JSONObject(response);
                        if (jo.getBoolean("result")) {
                            voteID = jo.getString("VoteID");
                            if ( "0".equals(voteID) ) {
                                upCount--;
                                ((TextView) ll_vote.getChildAt(1)).setText(getString(R.string.vote_set, upCount + ""));
                                ((ImageView) ll_vote.getChildAt(0)).setImageResource(R.mipmap.toolbar_like_icon_nor);
                            } else {
                                upCount++;
                                ((TextView) ll_vote.getChildAt(1)).setText(getString(R.string.vote_set, upCount + ""));
                                ((ImageView) ll_vote.getChildAt(0)).setImageResource(R.mipmap.toolbar_like_icon_res);
                            }
                            makeSnake(ll_vote, jo.getString("msg"),R.mipmap.toast_ok,Snackbar.LENGTH_SHORT);
                        } else {
                            makeSnake(ll_vote, jo.getString("msg"),R.mipmap.toast_alarm,Snackbar.LENGTH_SHORT);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if ( dialog != null ) dialog.dismiss();
                Log.e("ERROR:", error.toString());
            }
        });
    }

    /**
     * 签名
     */
    private void userSign() {
        // A successful sign triggers a full getLetterDetail, so the sign count, the sign list and
        // the MarkSignTime check all reflect the new signature.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        params.put("letterID", letterID);
        client.post(ParameterUtil.webServiceUrl + "letter/UserSign", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if ( dialog != null ) dialog.dismiss();
                if ( response.length() > 10 ) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        if (jo.getBoolean("result")) {
                            getLetterDetail();
                            makeSnake(toolbar, jo.getString("msg"),R.mipmap.toast_ok,Snackbar.LENGTH_SHORT);
                        } else {
                            makeSnake(toolbar, jo.getString("msg"),R.mipmap.toast_alarm,Snackbar.LENGTH_SHORT);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if ( dialog != null ) dialog.dismiss();
                Log.e("ERROR:", error.toString());
            }
        });
    }

    @Override
    protected void onRestart() {
        // The reload is started before super.onRestart, and it happens whenever the static flag
        // equals 1.
        if (intRefresh == 1)
            getLetterDetail();
        super.onRestart();
    }

    /**
     * 分享对话框
     */
    private void showShare() {
        // Builds the share sheet from letterInfo. SSO is off and the SMS platform is hidden, and
        // both title and link point to the web detail page for this LetterID. Any exception,
        // including a null letterInfo before the first load, is caught and no sheet is shown.
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();
        oks.addHiddenPlatform(ShortMessage.NAME);

        try {
            oks.setTitle(letterInfo.getString("LetterTitle"));
            oks.setTitleUrl(ParameterUtil.url + "/wx/letter/GetLetterDetail?letterID=" + letterInfo.getString("LetterID"));
            oks.setText(letterInfo.getString("LetterContent"));
            oks.setUrl(ParameterUtil.url + "/wx/letter/GetLetterDetail?letterID=" + letterInfo.getString("LetterID"));
            oks.setSite(letterInfo.getString("LetterTitle"));
            oks.setSiteUrl(ParameterUtil.url);
            //设置分享内容定制回调
            oks.setShareContentCustomizeCallback(new contentCustomizeCallback());
            oks.show(this);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * 分享内容的定制回调函数
     */
    class contentCustomizeCallback implements ShareContentCustomizeCallback {
        /**
         * For both WeChat targets, the share type is forced to a web page so the link is sent; all
         * other platforms keep their default parameters.
         */
        @Override
        public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
            //通过判断分享平台要分享平台的名称来定制分享的内容
            if (Wechat.NAME.equals(platform.getName())) {
                paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
            }else if (WechatMoments.NAME.equals(platform.getName())) {
                paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
            }
        }
    }

}
