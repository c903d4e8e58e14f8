/*
 * Shows one contact's profile, fetched by the "profileID" intent extra from the
 * profile/GetProfileDetail web service, and offers dial, SMS, in-app message and add-to-group
 * actions. onCreate reads the current uid and orgID from stored account settings, binds the views,
 * then starts the request; the response fills the shared cts map, phoneNumber and the label and
 * topic flow layouts. Dial and SMS depend on that response, since they use phoneNumber and then
 * record the contact through handleCommonContact, which inserts or updates a local CommonContact
 * row and raises the ContactFragment.intRefresh flag.
 */
package com.evsara.education.contact;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.R;
import com.evsara.education.db.model.CommonContact;
import com.evsara.education.message.MsgAddActivity;
import com.evsara.education.topic.TopicDetailActivity;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.StringUtils;
import com.evsara.education.widget.FlowLayout;
import com.evsara.education.widget.RoundImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class ContactDetailActivity extends BaseActivity implements View.OnClickListener{
    private ImageView iv_close;
    private ImageView iv_more;

    private TextView tv_caption;
    private TextView tv_profileInfo;
    private RoundImageView iv_avatar;
    private ImageView btn_phone;
    private ImageView btn_sms;
    private ImageView btn_message;
    private ImageView btn_alarm;

    private FlowLayout fl_label;
    private LinearLayout ll_topic;
    private FlowLayout fl_topic;
    private TextView btn_do;

    private String uid;
    private String orgID;
    private String profileID;
    private String profileType;

    /**
     * Holds the loaded profile fields keyed by the local names ID, Caption and Info1 after the key
     * renaming in getCtsDetail; it stays empty until the request succeeds.
     */
    private Map<String,String> cts = new HashMap<>();
    /**
     * Filled from the Info1 value once the detail loads; before that the dial and SMS intents get
     * an empty number.
     */
    private String phoneNumber = "";
    private String caption = "";

    /**
     * Screen width in pixels, measured in initView and used to size topic thumbnails.
     */
    private int w = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cts_detail_activity);
        //get cur user info
        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
        orgID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgID", "");
        profileID = this.getIntent().getStringExtra("profileID");
        initView();
        // initView runs first because the request callback writes into the views it binds and
        // reads the width w it measures.
        getCtsDetail();
    }

    private void initView(){
        iv_close = (ImageView)findViewById(R.id.iv_close);
        iv_close.setOnClickListener(this);
        iv_more = (ImageView)findViewById(R.id.iv_more);
        iv_more.setOnClickListener(this);
        tv_caption = (TextView)findViewById(R.id.tv_caption);
        tv_profileInfo = (TextView)findViewById(R.id.tv_profileInfo);
        iv_avatar = (RoundImageView) findViewById(R.id.iv_avatar);

        btn_phone = (ImageView)findViewById(R.id.btn_phone);
        btn_phone.setOnClickListener(this);
        btn_sms = (ImageView)findViewById(R.id.btn_sms);
        btn_sms.setOnClickListener(this);
        btn_message = (ImageView)findViewById(R.id.btn_message);
        btn_message.setOnClickListener(this);
        btn_alarm = (ImageView)findViewById(R.id.btn_alarm);
        btn_alarm.setOnClickListener(this);
        fl_label = (FlowLayout)findViewById(R.id.fl_label);
        ll_topic = (LinearLayout)findViewById(R.id.ll_topic);
        ll_topic.setOnClickListener(this);
        //get screen width
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        w = metric.widthPixels;

        fl_topic = (FlowLayout)findViewById(R.id.fl_topic);
        btn_do = (TextView)findViewById(R.id.btn_do);
        btn_do.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_more:
                dialogCts();
                break;
            case R.id.btn_phone:
                // ACTION_DIAL only opens the dialer with the number filled in, so no call starts
                // without the user.
                Intent intentPhone = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
                intentPhone.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentPhone);
                // Each dial or SMS tap counts as one use of the contact in the local
                // common-contact table.
                handleCommonContact(cts);
                break;
            case R.id.btn_sms:
                Intent intentSMS = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
                intentSMS.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentSMS);
                handleCommonContact(cts);
                break;
            case R.id.btn_message:
                Intent intent = new Intent(this, MsgAddActivity.class);
                // The whole profile map is passed to the message screen as its user list.
                intent.putExtra("mUserList", (Serializable) cts);
                startActivity(intent);
                break;
            case R.id.btn_alarm:
                makeSnake(btn_alarm, getString(R.string.coming_soon), R.mipmap.toast_alarm,
                        Snackbar.LENGTH_SHORT);
                break;
            case R.id.iv_close:
                finish();
                break;
        }
    }

    /**
     * Opens a translucent bottom sheet with two buttons: one opens GroupSelectActivity for this
     * profileID and the other closes the sheet; touching outside also closes it.
     */
    public void dialogCts(){
        final Dialog dialog = new Dialog(this, R.style.dialog_translucent);
        //get window
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        //set background transparency
        params.alpha = 0.92f;
        //show at bottom
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        //apply attributes
        window.setAttributes(params);
        View more_pop_menu = LayoutInflater.from(this).inflate(R.layout.dialog_list_operation_1,null);
        dialog.setCanceledOnTouchOutside(true); // click at outside to close
        dialog.setContentView(more_pop_menu);
        // Errors from finding or setting up the buttons are only printed, and the dialog is still
        // shown.
        try
        {
            Button op_1 = (Button)more_pop_menu.findViewById(R.id.op_start);
            op_1.setText("添加到自定义组");
            op_1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ContactDetailActivity.this,GroupSelectActivity.class);
                    intent.putExtra("profileID", profileID);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });

            Button op_cancel = (Button)more_pop_menu.findViewById(R.id.op_close);
            op_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
        params.height =  ViewGroup.LayoutParams.WRAP_CONTENT;
        // For example, on a 1080 px wide screen this width is 1050 px.
        params.width =  getWindowManager().getDefaultDisplay().getWidth() - 30;
        dialog.show();
    }
    /**
     * get contact detail info
     */
    private void getCtsDetail(){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("profileID", profileID);
        params.put("profileType", profileType);

        client.get(ParameterUtil.webServiceUrl + "profile/GetProfileDetail", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String res) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Responses of ten characters or fewer are treated as bad data and only raise a
                // toast.
                if (res.length() > 10) {
                    //map server keys to the local contact keys
                    res = res.replace("\"ProfileID\"", "\"ID\"");
                    res = res.replace("\"ProfileName\"", "\"Caption\"");
                    res = res.replace("\"TelNo\"", "\"Info1\"");
                    JSONObject jo;
                    try {
                        //get data
                        jo = new JSONObject(res);
                        //cts info
                        cts = StringUtils.jsonStrToMap(jo.getString("data"));
                        tv_caption.setText(cts.get("Caption"));
                        // ProfileType picks the subtitle: "1" shows ClassName, "2" shows DeptName,
                        // "3" shows the phone value; any other type leaves the subtitle unchanged.
                        profileType = cts.get("ProfileType");
                        if("1".equals(profileType)){
                            tv_profileInfo.setText(cts.get("ClassName"));
                        }else if("2".equals(profileType)){
                            tv_profileInfo.setText(cts.get("DeptName"));
                        }else if("3".equals(profileType)){
                            tv_profileInfo.setText(cts.get("Info1"));
                        }
                        phoneNumber = cts.get("Info1");

                        // Only a UserID whose text is "null" falls back to the no-user image;
                        // otherwise the avatar URL is built from UserID, and AvatarTS is added as
                        // a query string so a new timestamp gives Glide a new URL to load.
                        if(!"null".equals(cts.get("UserID"))) {
                            Glide.with(ContactDetailActivity.this).load(ParameterUtil.resourceDownloadUrl + cts.get("UserID") + "/avatar/header.jpg?" + cts.get("AvatarTS")).placeholder(R.mipmap.cts_user_d_avatar).centerCrop().into(iv_avatar);
                        }else{
                            iv_avatar.setImageResource(R.mipmap.cts_user_none);
                        }

                        String groupStr = jo.getString("groupList");
                        List<Map<String,String>> labelList =StringUtils.jsonStrToListMap(groupStr);

                        //refresh view
                        fl_label.removeAllViews();
                        LayoutInflater mInflater = LayoutInflater.from(ContactDetailActivity.this);
                        FlowLayout.LayoutParams fp = new FlowLayout.LayoutParams(
                                FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
                        fp.setMargins(getResources().getDimensionPixelSize(R.dimen.label_padding_h),
                                getResources().getDimensionPixelSize(R.dimen.label_padding_v),
                                getResources().getDimensionPixelSize(R.dimen.label_padding_h),
                                getResources().getDimensionPixelSize(R.dimen.label_padding_v));
                        for(int i=0;i<labelList.size();i++) {
                            final Map<String, String> label = labelList.get(i);
                            View cts = mInflater.inflate(R.layout.label_item_mini, null);
                            LinearLayout rootView = (LinearLayout) cts.findViewById(R.id.root_view);
                            // Tapping a label opens ContactListActivity filtered to that group,
                            // passing "label" as the path type with the group's ID and name.
                            rootView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent(ContactDetailActivity.this, ContactListActivity.class);
                                    intent.putExtra("pathType", "label");
                                    intent.putExtra("pathID", label.get("GroupID"));
                                    intent.putExtra("pathName", label.get("GroupName"));
                                    startActivity(intent);
                                }
                            });
                            TextView tv_caption = (TextView) cts.findViewById(R.id.tv_caption);
                            tv_caption.setText(label.get("GroupName"));
                            fl_label.addView(cts, fp);
                        }
                        // Four thumbnails fill about 90% of the screen width; for w = 1080 this
                        // gives 1080 * 0.9 / 4 = 243 px per side.
                        int imageSize = new Double(w*0.9/4).intValue();
                        jo=new JSONObject(res);
                        JSONArray ja = jo.getJSONArray("topicList");
                        fl_topic.removeAllViews();
                        if(ja.length()>0) {
                            FlowLayout.LayoutParams tp = new FlowLayout.LayoutParams(imageSize,imageSize);
                            tp.setMargins(5, 2, 5, 2);
                            List<Map<String,String>> imgList = new ArrayList<>();
                            // Each topic builds a map with the attachment ID, the preview URL and
                            // a full URL made by swapping "/s/" for "/o/" in the path; only the
                            // preview URL is loaded here, and imgList is filled but not passed on.
                            for (int i = 0; i < ja.length(); i++) {
                                final String topicID = ja.getJSONObject(i).getString("TopicID");
                                String pre_url = ParameterUtil.resourceDownloadUrl +
                                        ja.getJSONObject(i).getString("AttachURL");
                                String full_url = pre_url.replace("/s/","/o/");
                                Map<String, String> map = new HashMap<>();
                                map.put("attachID", ja.getJSONObject(i).getString("AttachID"));
                                map.put("preview_url", pre_url);
                                map.put("full_url", full_url);
                                imgList.add(map);
                                ImageView img = new ImageView(ContactDetailActivity.this);
                                // The override makes Glide decode at thumbnail size,
                                // center-cropped to the square cell.
                                Glide.with(ContactDetailActivity.this).load(map.get("preview_url")).placeholder(R.mipmap.placeholder_picture).override(imageSize, imageSize).centerCrop().into(img);
                                // topicID is final per iteration, so each thumbnail opens its own
                                // topic.
                                img.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(ContactDetailActivity.this, TopicDetailActivity.class);
                                        intent.putExtra("topicID", topicID);
                                        startActivity(intent);
                                    }
                                });
                                fl_topic.addView(img, tp);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    makeToast(ContactDetailActivity.this, getString(R.string.str_error_data), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                // A failed request is only logged; the screen keeps its empty values.
                Log.e("ERROR:", t.toString());
            }
        });
    }

    private void handleCommonContact(Map<String,String> cts){
        //check if it already exists in common contact (nothing to record before the detail has loaded)
        if(cts.get("ID")==null) return;
        List<CommonContact> ctsList = DataSupport.where("PID = ?",cts.get("ID")).find(CommonContact.class);
        if(ctsList.size()==0) {
            CommonContact ctsDB = new CommonContact();
            ctsDB.setPID(cts.get("ID"));
            ctsDB.setProfileType(cts.get("ProfileType"));
            ctsDB.setPUserID(cts.get("UserID"));
            ctsDB.setUserID(uid);
            ctsDB.setOrgID(orgID);
            ctsDB.setType(cts.get("Type"));
            ctsDB.setAvatarTS(cts.get("AvatarTS"));
            ctsDB.setCaption(cts.get("Caption"));
            ctsDB.setInfo1(cts.get("Info1"));
            ctsDB.setInfo2(cts.get("Info2"));
            ctsDB.setHitHz(1);
            ctsDB.save();
        }else{
            CommonContact selContact = ctsList.get(0);
            // A new object holding only the changed fields is passed to update with the stored
            // row's ID, so PID, owner and type stay as saved while the hit count goes up by one,
            // for example 4 to 5.
            CommonContact ctsDB = new CommonContact();
            ctsDB.setHitHz(selContact.getHitHz()+1);
            ctsDB.setPUserID(cts.get("UserID"));
            ctsDB.setCaption(cts.get("Caption"));
            ctsDB.setInfo1(cts.get("Info1"));
            ctsDB.setInfo2(cts.get("Info2"));
            ctsDB.setAvatarTS(cts.get("AvatarTS"));
            ctsDB.update(selContact.getID());
        }
        // Set after either branch, so every recorded dial or SMS tap raises the flag.
        ContactFragment.intRefresh = 1;
    }
}
