/*
 * Shows one course's details, lets the signed-in user enroll in it, favourite or unfavourite it,
 * vote for it, and opens its comment and study screens. onCreate reads the user id and course id,
 * binds the views and calls getCourseDetail, which fills the header, texts, favourite and enroll
 * state and teacher list from one GET. Clicks dispatch through onClick to POST helpers whose
 * callbacks update the shared favorID and enrollID fields and the matching widgets. onClick reads
 * those two fields to decide what each tap does, and onResume reloads the details when the static
 * intRefresh flag is 1.
 */
package com.evsara.education.course;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.MainActivity;
import com.evsara.education.R;
import com.evsara.education.contact.ContactDetailActivity;
import com.evsara.education.profile.adapter.ProfileItemAdapter;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.StringUtils;
import com.evsara.education.widget.NoScrollListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class CourseDetailActivity extends BaseActivity implements View.OnClickListener {
    private String orgID;
    private String uid;
    /**
     * Replaced in onCreate by the "courseID" intent extra, which is null rather than "" if the
     * extra is absent, and sent as-is in every request.
     */
    private String courseID = "";
    /**
     * "0" means the course is not a favourite; any other value is the server's favourite id, and
     * it selects the add or remove endpoint in userAddFavor.
     */
    private String favorID = "0";
    /**
     * "0" means not enrolled, so the enroll button asks for confirmation; any other value makes it
     * open the study screen. It stays "0" until a detail or enroll response sets it.
     */
    private String enrollID = "0";
    /**
     * Public and static so other screens can ask for a reload. Only onResume reads it here, and
     * nothing in this class changes it.
     */
    public static int intRefresh = 0;

    private LinearLayout ll_top;
    private TextView tv_caption;
    private TextView tv_info1;
    private TextView tv_content;
    private TextView tv_desc;
    private LinearLayout ll_favor;
    private LinearLayout ll_vote;
    private TextView btn_enroll;
    private TextView btn_comment;

    private NoScrollListView courseTeacher_lv;
    private List<Map<String, String>> listContact;
    private ProfileItemAdapter adapterTeacher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.course_detail_activity);
        // Falls back to an empty string when no account is stored, and that empty id is then sent
        // as userID.
        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
        courseID = getIntent().getStringExtra("courseID");
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_bar_course_info));
        setSupportActionBar(toolbar);
        // Views and the teacher adapter must exist before getCourseDetail runs, because its
        // callback writes into them.
        initView();
        getCourseDetail();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // 返回按钮
            case android.R.id.home:
                // 以新任务启动时回到主页
                if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                } else {
                    finish();
                }
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        ll_top = (LinearLayout) findViewById(R.id.ll_top);

        btn_enroll =(TextView) findViewById(R.id.btn_enroll);
        btn_enroll.setOnClickListener(this);
        ll_favor = (LinearLayout) findViewById(R.id.ll_favor);
        ll_favor.setOnClickListener(this);
        ll_vote = (LinearLayout) findViewById(R.id.ll_vote);
        ll_vote.setOnClickListener(this);
        btn_comment = (TextView) findViewById(R.id.btn_comment);
        btn_comment.setOnClickListener(this);

        tv_caption = (TextView) findViewById(R.id.tv_caption);
        tv_info1 = (TextView) findViewById(R.id.tv_info1);
        tv_content =(TextView) findViewById(R.id.tv_content);
        tv_desc =(TextView) findViewById(R.id.tv_desc);

        courseTeacher_lv = (NoScrollListView) findViewById(R.id.courseTeacher_lv);
        courseTeacher_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Each teacher entry's ProfileID is handed to the contact screen as its profileID
                // extra.
                Map<String, String> mMap = listContact.get(position);
                Intent intent = new Intent(CourseDetailActivity.this, ContactDetailActivity.class);
                intent.putExtra("profileID", mMap.get("ProfileID"));
                startActivity(intent);
            }
        });
        // The adapter keeps this same list instance, so later loads clear and refill it in place
        // rather than replacing it.
        listContact = new ArrayList<Map<String, String>>();

        //添加并且显示
        adapterTeacher = new ProfileItemAdapter(CourseDetailActivity.this, listContact);
        courseTeacher_lv.setAdapter(adapterTeacher);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_enroll:
                // Until a detail or enroll response arrives, enrollID is still "0", so an early
                // tap always shows the enroll confirmation.
                if (enrollID.equals("0")) {
                    userEnroll();
                } else {
                    Intent courseStudyIntent = new Intent(CourseDetailActivity.this, CourseStudyActivity.class);
                    courseStudyIntent.putExtra("courseID", courseID);
                    startActivity(courseStudyIntent);
                }
                break;
            case R.id.ll_favor:
                // One handler serves both directions; userAddFavor picks add or remove from the
                // current favorID.
                userAddFavor();
                break;
            case R.id.ll_vote:
                userVote();
                break;
            case R.id.btn_comment:
                Intent courseCommentIntent = new Intent(CourseDetailActivity.this, CourseCommentActivity.class);
                courseCommentIntent.putExtra("courseID", courseID);
                startActivity(courseCommentIntent);
                break;
        }
    }

    /**
     * Sends userID and courseID as query parameters and, on a reply longer than 10 characters,
     * fills every detail widget. Any JSON or cast error is caught and printed, and the widget
     * updates after the failing step are skipped.
     */
    private void getCourseDetail() {
        AsyncHttpClient client = new AsyncHttpClient();
        // 实例化请求参数对象
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        params.put("courseID", courseID);
        client.get(ParameterUtil.webServiceUrl+ "course/GetCourseInfo", params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                // This is the dialog field inherited from BaseActivity; it is dismissed only if
                // set.
                if(dialog != null){
                    dialog.dismiss();
                }

                int length = response.length();
                try {
                    // Short replies are ignored without any message; for example "{}" has length 2
                    // and leaves every widget as it was.
                    if(length > 10){
                        JSONObject jo = new JSONObject(response);
                        jo = jo.getJSONObject("courseInfo");
                        // The image path from AttachURL is appended to the download base URL, then
                        // decoded and centre-cropped to a 640 by 320 bitmap.
                        Glide.with(CourseDetailActivity.this).load(ParameterUtil.resourceDownloadUrl + jo.get("AttachURL")).asBitmap().centerCrop().into(new SimpleTarget<Bitmap>(640, 320) {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                Drawable drawable = new BitmapDrawable(resource);
                                // View.setBackground exists only from API 16, so older devices
                                // keep the default header background.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    ll_top.setBackground(drawable);
                                }
                            }
                        });
                        tv_caption.setText(jo.getString("CourseName"));
                        tv_info1.setText(jo.getString("CourseTypeCaption"));
                        tv_content.setText(jo.getString("Content"));
                        tv_desc.setText(jo.getString("Desc"));

                        // getString throws if FavorID is missing, which jumps to the catch and
                        // leaves the favourite and enroll state unchanged.
                        favorID = jo.getString("FavorID");
                        if("0".equals(favorID)) {
                            ((ImageView) ll_favor.getChildAt(0)).setImageResource(R.mipmap.toolbar_fav_icon_nor);
                            ((TextView) ll_favor.getChildAt(1)).setText("收藏");
                        }else {
                            ((ImageView) ll_favor.getChildAt(0)).setImageResource(R.mipmap.toolbar_fav_icon_res);
                            ((TextView) ll_favor.getChildAt(1)).setText("已收藏");
                        }

                        enrollID = jo.getString("EnrollID");
                        // An orange button with the enroll prompt means not enrolled; blue with
                        // "continue studying" means enrolled.
                        if("0".equals(enrollID)) {
                            btn_enroll.setBackgroundResource(R.drawable.button_bg_select_orange);
                            btn_enroll.setText("立刻报名");
                        }else {
                            btn_enroll.setBackgroundResource(R.drawable.button_bg_select_blue);
                            btn_enroll.setText("已报名，继续学习");
                        }

                        //课程主讲
                        listContact.clear();
                        List<Map<String, String>> mList;
                        // The response is parsed again because jo now points at courseInfo, while
                        // courseTeacher sits at the top level of the reply.
                        jo = new JSONObject(response);
                        mList = StringUtils.jsonStrToListMap(jo.getString("courseTeacher"));
                        listContact.addAll(mList);
                        adapterTeacher.notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if(dialog != null){
                    dialog.dismiss();
                }
                Log.e("ERROR:", error.toString());
            }
        });
    }

    //课程点赞
    private void userVote() {
        // Always posts vote=1. Only a snackbar reports the outcome, green or alarm icon by the
        // result flag, and no field or widget changes.
        AsyncHttpClient client = new AsyncHttpClient();
        // 实例化请求参数对象
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        params.put("courseID", courseID);
        params.put("vote", 1);
        client.post(ParameterUtil.webServiceUrl + "course/CourseVote", params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if(dialog != null){
                    dialog.dismiss();
                }
                // Replies of 10 characters or fewer produce no snackbar.
                if (response.length() > 10) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        if (jo.getBoolean("result")) {
                            makeSnake(toolbar, jo.getString("msg"), R.mipmap.toast_ok, Snackbar.LENGTH_SHORT);
                        } else {
                            makeSnake(toolbar, jo.getString("msg"), R.mipmap.toast_alarm, Snackbar.LENGTH_SHORT);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if(dialog != null){
                    dialog.dismiss();
                }
                Log.e("ERROR:", error.toString());
            }
        });
    }

    //报名
    private void userEnroll() {
        // Builds a centred, slightly transparent confirmation dialog. The request is sent only
        // after the OK view is tapped, and cancelling or tapping outside sends nothing.
        final Dialog dialog = new Dialog(CourseDetailActivity.this, R.style.dialog_translucent);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 0.92f;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        View more_pop_menu = LayoutInflater.from(CourseDetailActivity.this).inflate(R.layout.dialog_alert_delete, null);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(more_pop_menu);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Aims for the full screen width less 30 pixels.
        lp.width = dm.widthPixels - 30;
        dialog.show();

        TextView delete_ok = (TextView) window.findViewById(R.id.delete_ok);
        delete_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the request goes out, so the user gets no waiting
                // indicator from it.
                dialog.cancel();

                AsyncHttpClient client = new AsyncHttpClient();
                // 实例化请求参数对象
                RequestParams params = new RequestParams();
                params.put("userID", uid);
                params.put("courseID", courseID);
                client.post(ParameterUtil.webServiceUrl + "course/UserEnroll", params, new TextHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String response) {
                        // Here dialog is the local confirmation dialog captured above, not the
                        // inherited field.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        if (response.length() > 10) {
                            try {
                                JSONObject jo = new JSONObject(response);
                                if (jo.getBoolean("result")) {
                                    makeToast(CourseDetailActivity.this, jo.getString("msg"), R.mipmap.toast_ok, Toast.LENGTH_SHORT);
                                    // Storing the returned EnrollID makes the next tap on the
                                    // button open the study screen instead of this dialog.
                                    enrollID = jo.getString("EnrollID");
                                    btn_enroll.setBackgroundResource(R.drawable.button_bg_select_blue);
                                    btn_enroll.setText("已报名，继续学习");
                                } else {
                                    makeToast(CourseDetailActivity.this, jo.getString("msg"), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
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
        });

        TextView delete_cancel = (TextView) window.findViewById(R.id.delete_cancel);
        delete_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        TextView delete_tv = (TextView) window.findViewById(R.id.delete_tv);
        // The shared confirmation layout is reused, with its message replaced by the submit
        // confirmation text.
        delete_tv.setText(getString(R.string.submit_confirm_tips));
    }

    //课程收藏
    private void userAddFavor() {
        // The endpoint follows the current state, for example favorID "0" posts to
        // course/AddUserFavor and favorID "57" posts to course/RemoveUserFavor.
        String action = "0".equals(favorID) ? "/AddUserFavor" : "/RemoveUserFavor";
        AsyncHttpClient client = new AsyncHttpClient();
        // 实例化请求参数对象
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        params.put("courseID", courseID);
        client.post(ParameterUtil.webServiceUrl+ "course"+ action, params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if(dialog != null){
                    dialog.dismiss();
                }

                int length = response.length();
                try {
                    if(length > 10){
                        JSONObject jo = new JSONObject(response);
                        if (jo.getBoolean("result")) {
                            // The reply's FavorID becomes the new state, so the icon and label
                            // follow the server rather than simply flipping locally.
                            favorID = jo.getString("FavorID");
                            if("0".equals(favorID)) {
                                ((ImageView) ll_favor.getChildAt(0)).setImageResource(R.mipmap.toolbar_fav_icon_nor);
                                ((TextView) ll_favor.getChildAt(1)).setText("收藏");
                            }else {
                                ((ImageView) ll_favor.getChildAt(0)).setImageResource(R.mipmap.toolbar_fav_icon_res);
                                ((TextView) ll_favor.getChildAt(1)).setText("已收藏");
                            }

                            // Only the result flag chooses the icon; the message text comes from
                            // the server in both cases.
                            makeSnake(toolbar, jo.getString("msg"), R.mipmap.toast_ok, Snackbar.LENGTH_SHORT);
                        } else {
                            makeSnake(toolbar, jo.getString("msg"), R.mipmap.toast_alarm, Snackbar.LENGTH_SHORT);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if(dialog != null){
                    dialog.dismiss();
                }
                Log.e("ERROR:", error.toString());
            }
        });
    }

    @Override
    public void onResume() {
        // Reloads only when another screen has set the flag to 1. The first load comes from
        // onCreate, not from here.
        if(intRefresh == 1) {
            getCourseDetail();
        }
        super.onResume();
    }
}
