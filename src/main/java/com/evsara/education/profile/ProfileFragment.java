/*
 * Shows the signed-in profile: a QR code for it, the name and number, the organisation and current
 * class, and rows that open related screens. onActivityCreated reads uid, orgID, profileID and
 * profileType from the account preferences and builds the views. getClassInfo then fetches the
 * profile detail, replaces the locally stored Classs rows and calls setProfileInfo, which fills
 * the class label and sets currentClass. The topic, class wall and mate rows check currentClass
 * before opening. Changing the photo runs a chain through onActivityResult: camera or album, then
 * crop, then two JPEG writes, then uploadProfilePhoto, which reads the clipPath field set just
 * before it.
 */
package com.evsara.education.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import com.evsara.education.BaseFragment;
import com.evsara.education.R;
import com.evsara.education.course.StudyListActivity;
import com.evsara.education.db.model.Classs;
import com.evsara.education.org.OrgInfoActivity;
import com.evsara.education.org.RelationManageActivity;
import com.evsara.education.system.ShowQRCodeActivity;
import com.evsara.education.topic.TopicListActivity;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.ServiceUtils;
import com.evsara.education.utility.StringUtils;
import com.yalantis.phoenix.PullToRefreshView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Acts as the click listener for the views registered in initView, dispatching on the view id in
 * onClick.
 */
public class ProfileFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Static flag read in onResume: only the value 1 makes the fragment re-read the organisation
     * and class labels on resume. It starts at 0, and this class never assigns it.
     */
    public static int intRefresh = 0;
    private PullToRefreshView mPullToRefreshView;
    /**
     * Size in pixels passed to ServiceUtils.createQRImage, giving a 200 by 200 QR bitmap.
     */
    private static final int QR_WIDTH = 200;
    private static final int QR_HEIGHT = 200;
    private ImageView iv_qrCode;
    private ImageView iv_photo;
    private ImageView iv_modify;
    private LinearLayout ll_org;
    private LinearLayout ll_class;
    private LinearLayout ll_topic;
    private LinearLayout ll_schedule;
    private LinearLayout ll_mate;
    private LinearLayout ll_file;
    private LinearLayout ll_course;
    private TextView tv_profileName;
    private TextView tv_profileNo;
    private TextView tv_orgName;
    private TextView tv_className;
    private ImageView btn_switch;
    private ImageView btn_change;
    private String uid;
    private String orgID;
    private String profileID;
    private String profileType;
    /**
     * Absolute path of the re-encoded crop that uploadProfilePhoto sends. It stays empty until a
     * crop result is saved, and it is assigned in onActivityResult just before the upload starts.
     */
    private String clipPath="";
    /**
     * Path of the source image; after a camera shot it is temp.jpg in external storage, which is
     * deleted once the crop is saved.
     */
    private String realPath;
    private Bitmap bitmap;
    /**
     * Row flagged current in the local Classs table, or null when there is none; the topic, class
     * wall and mate rows refuse to open while it is null.
     */
    private Classs currentClass;
    /**
     * Set by the picker dialog: true for the camera, false for the album. Only when it is true is
     * the source file at realPath deleted after cropping.
     */
    private boolean isRealImg;
    /**
     * Request codes that route onActivityResult to the step that started each activity: capture,
     * album pick, then crop.
     */
    private static final int REQUEST_CAMERA_CODE = 1;
    private static final int REQUEST_ALBUM_CODE = 2;
    private static final int REQUEST_SAVE_CODE = 3;
    /**
     * Lock value from the profile detail response; 1 hides the photo edit icon, so the photo
     * picker cannot be opened.
     */
    private int blnLock=0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_n, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The preference values must be read before initView, because the QR code built there
        // embeds profileID. profileID and profileType default to "0", and a profileID of "0" makes
        // getClassInfo skip the request.
        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
        orgID=getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgID", "");
        profileID=getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "profileID", "0");
        profileType=getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "profileType", "0");
        initView();
        // Runs after initView because the response handler writes into the views found there.
        getClassInfo();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        toolbar.setTitle(R.string.tab_profile_la);
        inflater.inflate(R.menu.menu_profile, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_fresh:
                // The refresh action reloads the profile and shows the spinner for 1.5 s.
                mPullToRefreshView.setRefreshing(true);
                getClassInfo();
                mPullToRefreshView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPullToRefreshView.setRefreshing(false);
                    }
                }, 1500);
                break;
        }
        // The result of super is returned for every item, the refresh action included.
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        // Relies on getView(), so it can only run once onCreateView has returned the layout, which
        // holds by onActivityCreated.
        mPullToRefreshView = (PullToRefreshView) getView().findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling to refresh likewise reloads and hides the spinner after 1500 ms.
                getClassInfo();
                mPullToRefreshView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPullToRefreshView.setRefreshing(false);
                    }
                }, 1500);
            }
        });
        iv_qrCode = (ImageView) getView().findViewById(R.id.iv_qrCode);
        iv_qrCode.setOnClickListener(this);
        // The QR content is the server URL for this profile followed by profileID; with the
        // default "0" it still draws a code for profileID=0.
        iv_qrCode.setImageBitmap(ServiceUtils.createQRImage(ParameterUtil.url + "/wx/profile/ProfileQR?profileID=" + profileID, QR_WIDTH, QR_HEIGHT));
        ImageView ivBackground = (ImageView) getView().findViewById(R.id.iv_background);
        tv_profileName =(TextView) getView().findViewById(R.id.tv_profileName);
        tv_profileNo =(TextView) getView().findViewById(R.id.tv_profileNo);
        iv_photo =(ImageView) getView().findViewById(R.id.iv_photo);
        iv_modify =(ImageView) getView().findViewById(R.id.iv_modify);
        iv_modify.setOnClickListener(this);
        tv_className=(TextView) getView().findViewById(R.id.tv_className);
        tv_orgName=(TextView) getView().findViewById(R.id.tv_orgName);
        ll_org = (LinearLayout) getView().findViewById(R.id.ll_org);
        ll_org.setOnClickListener(this);
        ll_class = (LinearLayout) getView().findViewById(R.id.ll_class);
        ll_class.setOnClickListener(this);
        ll_topic = (LinearLayout) getView().findViewById(R.id.ll_topic);
        ll_topic.setOnClickListener(this);
        ll_schedule = (LinearLayout) getView().findViewById(R.id.ll_schedule);
        ll_schedule.setOnClickListener(this);
        ll_mate = (LinearLayout) getView().findViewById(R.id.ll_mate);
        ll_mate.setOnClickListener(this);
        ll_file = (LinearLayout) getView().findViewById(R.id.ll_forum);
        ll_file.setOnClickListener(this);
        ll_course = (LinearLayout) getView().findViewById(R.id.ll_course);
        ll_course.setOnClickListener(this);
        btn_change = (ImageView) getView().findViewById(R.id.btn_change);
        btn_change.setOnClickListener(this);
        btn_switch = (ImageView) getView().findViewById(R.id.btn_switch);
        btn_switch.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Class-dependent rows show an alarm toast instead of opening while currentClass is null,
        // as before the first successful load or when the profile has no classes.
        switch (v.getId()) {
            case R.id.ll_topic:
                if (currentClass!=null){
                    intent = new Intent(getActivity(), TopicListActivity.class);
                    startActivity(intent);
                } else{
                    makeToast(getContext(), "无关联班级！", R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                }
                break;
            case R.id.iv_modify:
                picDialogShow();
                break;
            case R.id.iv_qrCode:
                intent = new Intent(getActivity(), ShowQRCodeActivity.class);
                // ShowQRCodeActivity receives the QR kind and the id to encode as extras.
                intent.putExtra("qrType","profile");
                intent.putExtra("dataID", profileID);
                startActivity(intent);
                break;
            case R.id.ll_class:
                if (currentClass!=null) {
                    Intent it = new Intent(getActivity(), ClassWallActivity.class);
                    startActivity(it);
                }else{
                    makeToast(getContext(), "无关联班级！", R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                }
                break;
            case R.id.btn_switch:
                intent = new Intent(getActivity(), ClassSelectActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_org:
                intent = new Intent(getActivity(), OrgInfoActivity.class);
                // Passes the orgID read in onActivityCreated, which is an empty string if none was
                // stored.
                intent.putExtra("orgID",orgID);
                startActivity(intent);
                break;
            case R.id.btn_change:
                intent = new Intent(getActivity(), RelationManageActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_mate:
                if (currentClass!=null) {
                    intent = new Intent(getActivity(), MateActivity.class);
                    startActivity(intent);
                }else{
                    makeToast(getContext(), "无关联班级！", R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                }
                break;
            case R.id.ll_schedule:
                makeToast(getContext(), getString(R.string.coming_soon), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                break;
            case R.id.ll_course:
                intent = new Intent(getActivity(), StudyListActivity.class);
                startActivity(intent);
                break;
        }
    }
    /**
     * Clears the class_select_item preference first. Then, unless profileID is "0", it sends an
     * asynchronous GET with profileID and profileType. The handler runs later and fills the views,
     * so the labels have not changed yet when this method returns.
     */
    public void  getClassInfo(){
        setPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML,"class_select_item","");
        if (!"0".equals(profileID)){
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("profileID", profileID);
            params.put("profileType", profileType);
            client.get(ParameterUtil.webServiceUrl + "profile/GetProfileDetail", params, new TextHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, String response) {
                    // Closes any dialog held in the dialog field before the body is examined,
                    // whether or not the body is usable.
                    if(dialog!=null){
                        dialog.dismiss();
                    }
                    // Bodies of ten characters or fewer are ignored without a message, so the
                    // previous views and stored classes stay as they were.
                    if(response.length()>10){
                        try{
                            JSONObject jo = new JSONObject(response);
                            // The "data" object carries the profile fields; the top-level "list"
                            // string holds the classes, which StringUtils turns into a list of
                            // maps.
                            JSONObject profile=new JSONObject(response).getJSONObject("data");
                            // PhotoURL is appended to the download base URL; the placeholder shows
                            // while Glide loads.
                            Glide.with(getActivity())
                                    .load(ParameterUtil.resourceDownloadUrl + profile.get("PhotoURL"))
                                    .placeholder(R.mipmap.profile_photo)
                                    .into(iv_photo);
                            blnLock=profile.getInt("blnLock");
                            if (blnLock==1){
                                iv_modify.setVisibility(View.GONE);
                            }
                            // Both labels put the server values into string resources that take
                            // one format argument.
                            tv_profileName.setText(getString(R.string.profile_name,profile.getString("ProfileName")));
                            tv_profileNo.setText(getString(R.string.profile_no,profile.getString("ProfileNo")));
                            List<Map<String, String>> listClass =  StringUtils.jsonStrToListMap(jo.getString("list"));
                            // Replace the locally stored classes; the first one becomes current
                            DataSupport.deleteAll(Classs.class);
                            for (int i=0;i<listClass.size();i++){
                                Classs classs =new Classs();
                                Map<String, String> o = listClass.get(i);
                                // A ClassID that is not an integer throws here and ends the work
                                // in the catch, so later classes are not saved and setProfileInfo
                                // is not called.
                                classs.setClassID(Integer.parseInt(o.get("ClassID")));
                                classs.setClassCaption(o.get("ClassName"));
                                // The MC value is stored as a string through setMemberCount.
                                classs.setMemberCount(o.get("MC"));
                                // Only index 0 is flagged: with three classes the flags are 1, 0,
                                // 0, and setProfileInfo later selects the row where blnCurrent =
                                // 1.
                                classs.setBlnCurrent(i==0?1:0);
                                classs.save();
                            }
                            // Runs only after every row is saved, since it queries the table for
                            // the current class.
                            setProfileInfo();
                        }catch (Exception ex){
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                    if(dialog!=null){
                        dialog.dismiss();
                    }
                    // A failed request only closes the dialog and prints the error; the views keep
                    // their previous content.
                    System.out.println("ERROR:" + error);

                }
            });
        }
    }

    /**
     * Builds a bottom-anchored dialog with three buttons. The camera and album buttons set
     * isRealImg and start the matching activity for a result, and the third button only closes the
     * dialog.
     */
    public void picDialogShow() {
        final Dialog dialog = new Dialog(getActivity(), R.style.dialog_translucent);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.alpha = 0.92F;
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        window.setAttributes(wl);
        View popMenuView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_list_operation_2, null);
        // Touching outside the dialog also closes it, which starts no activity.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(popMenuView);
        try {
            Button opCamera = (Button) popMenuView.findViewById(R.id.op_start);
            opCamera.setText("相机");
            opCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isRealImg = true;
                    Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes its photo to temp.jpg in external storage.
                    // onActivityResult rebuilds the same path to crop it, so the two names must
                    // match.
                    takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
                    startActivityForResult(takePhotoIntent, REQUEST_CAMERA_CODE);
                    dialog.dismiss();
                }
            });
            Button opAlbum = (Button) popMenuView.findViewById(R.id.op_end);
            opAlbum.setText("相册");
            opAlbum.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isRealImg = false;
                    Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    // Any image MIME type is accepted from the content picker.
                    innerIntent.setType("image/*");
                    startActivityForResult(innerIntent, REQUEST_ALBUM_CODE);
                    dialog.dismiss();
                }
            });
            Button opCancel = (Button) popMenuView.findViewById(R.id.op_close);
            opCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The width is the display width minus 30 pixels, for example 1080 gives 1050.
        wl.width = getActivity().getWindowManager().getDefaultDisplay().getWidth() - 30;
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each step starts the next with startActivityForResult: a capture or pick leads to a crop
        // request under REQUEST_SAVE_CODE, and the crop result is saved and uploaded. A result
        // other than RESULT_OK at any step ends the chain with no message.
        if (requestCode == REQUEST_CAMERA_CODE) {
            if(resultCode == Activity.RESULT_OK) {
                File f = new File(Environment.getExternalStorageDirectory() + "/temp.jpg");
                realPath = f.getAbsolutePath();
                Uri uri = Uri.fromFile(f);
                // The crop request asks for a 10:10, that is square, region scaled to 210 by 210
                // pixels. Because return-data is true, the crop comes back as a bitmap in the
                // "data" extra.
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(uri, "image/*");
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", 10);
                intent.putExtra("aspectY", 10);
                intent.putExtra("outputX", 210);
                intent.putExtra("outputY", 210);
                intent.putExtra("return-data", true);
                startActivityForResult(intent, REQUEST_SAVE_CODE);
            }
        } else if (requestCode == REQUEST_ALBUM_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                if (uri != null && !uri.equals("")) {
                    // realPath holds the file path that ServiceUtils resolves for the content uri;
                    // it is not deleted later because isRealImg is false here.
                    realPath = ServiceUtils.getRealPathFromURI(getActivity(), data.getData());
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    intent.setDataAndType(uri, "image/*");
                    intent.putExtra("crop", "true");
                    // The album branch also turns off face detection, which the camera branch does
                    // not set.
                    intent.putExtra("noFaceDetection", true);
                    intent.putExtra("aspectX", 10);
                    intent.putExtra("aspectY", 10);
                    intent.putExtra("outputX", 210);
                    intent.putExtra("outputY", 210);
                    intent.putExtra("return-data", true);
                    startActivityForResult(intent, REQUEST_SAVE_CODE);
                } else {
                    // Without a uri no crop is started and realPath is cleared.
                    realPath = "";
                }
            }
        } else if (requestCode == REQUEST_SAVE_CODE) {
            if(resultCode == Activity.RESULT_OK) {

                Bundle extras = data.getExtras();
                bitmap = extras.getParcelable("data");
                // The random part is added to the milliseconds as a number before the text is
                // joined, so 1000 ms plus 42 gives "1042.jpg", not "100042.jpg".
                String imageName = System.currentTimeMillis() + (int) (Math.random() * 10000) + ".jpg";
                File f = new File(ParameterUtil.saveAttachTempPath);
                // The directory is created if missing, so the FileOutputStream below can open a
                // file in it.
                if (!f.exists()) {
                    f.mkdirs();
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The first write keeps the full JPEG quality of 100.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                byte[] array = out.toByteArray();
                File ff = new File(ParameterUtil.saveAttachTempPath + imageName);
                try {
                    FileOutputStream outStream = new FileOutputStream(ff);
                    outStream.write(array);
                    outStream.flush();
                    outStream.close();
                } catch (FileNotFoundException e) {
                    // Without the intermediate file there is nothing to re-encode or upload.
                    e.printStackTrace();
                    makeToast(getContext(), getString(R.string.str_error_operate), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    makeToast(getContext(), getString(R.string.str_error_operate), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                    return;
                }
                // Only a camera source is removed; realPath then names temp.jpg. Album files stay
                // in place.
                if (isRealImg) {
                    File file = new File(realPath);
                    if (file.exists()) {
                        file.delete();
                    }
                }

                // Re-encode the cropped image at quality 95 into the file that gets uploaded
                String imageNameJpeg = System.currentTimeMillis() + (int) (Math.random() * 10000) + ".jpg";
                // The file just written is decoded again so it can be compressed at 95 for the
                // upload copy.
                Bitmap bitmapJpeg = BitmapFactory.decodeFile(ParameterUtil.saveAttachTempPath + imageName);
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                bitmapJpeg.compress(Bitmap.CompressFormat.JPEG, 95, byteOut);
                byte[] byteArray = byteOut.toByteArray();
                File fJpeg = new File(ParameterUtil.saveAttachTempPath + imageNameJpeg);
                // clipPath is set before the write, so it names this file even when the write
                // below fails. In that case only a stack trace is printed and the upload still
                // starts.
                clipPath = fJpeg.getAbsolutePath();
                try {
                    FileOutputStream outStreamJpeg = new FileOutputStream(fJpeg);
                    outStreamJpeg.write(byteArray);
                    outStreamJpeg.flush();
                    outStreamJpeg.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The quality-100 file is removed once the upload copy exists, so only the
                // clipPath file stays in the folder until an upload succeeds.
                File file = new File(ParameterUtil.saveAttachTempPath + imageName);
                if (file.exists()) {
                    file.delete();
                }
                try {
                    // The upload handlers dismiss the dialog field when the request finishes, on
                    // success or failure.
                    createDialog("正在上传照片...");
                    uploadProfilePhoto();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts profileID and the file at clipPath as the photoFile field to the UpdatePhoto endpoint.
     * clipPath must already name the re-encoded crop when this is called.
     */
    private void uploadProfilePhoto() throws Exception {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("profileID", profileID);
        File picFile = new File(clipPath);
        if (picFile != null) {
            params.put("photoFile", picFile);
        }
        client.post(ParameterUtil.webServiceUrl + "profile/UpdatePhoto", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if(dialog!=null){
                    dialog.dismiss();
                }
                if(response.length()>10){
                    try {
                        JSONObject jo = new JSONObject(response);
                        // On a true result the local upload copy is deleted and the new photo is
                        // loaded from the returned photoURL. In both cases the server's msg is
                        // shown in a snackbar with the ok or alarm icon.
                        if (jo.getBoolean("result")) {
                            picFile.delete();
                            Glide.with(getActivity())
                                    .load(ParameterUtil.resourceDownloadUrl + jo.getString("photoURL"))
                                    .placeholder(R.mipmap.profile_photo)
                                    .into(iv_photo);
                            makeSnake(toolbar, jo.getString("msg"), R.mipmap.toast_ok, Snackbar.LENGTH_SHORT);
                        } else {
                            makeSnake(toolbar, jo.getString("msg"), R.mipmap.toast_alarm, Snackbar.LENGTH_SHORT);
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(int statusCode,Header[] headers,String responseBody,Throwable error){
                if(dialog!=null){
                    dialog.dismiss();
                }
                // A failed request keeps the file at clipPath and only logs the error.
                Log.e("ERROR:", error.toString());
            }
        });
    }
    /**
     * Fills the organisation label from preferences and the class label from the Classs row
     * flagged current. It also sets currentClass, which onClick checks, so it has to run after the
     * rows are saved.
     */
    public void setProfileInfo(){
        tv_orgName.setText(getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgName", ""));
        currentClass = DataSupport.where("blnCurrent = 1").findFirst(Classs.class);
        if (currentClass!=null) {
            tv_className.setText(currentClass.getClassCaption());
        }else{
            // Fallback text when no row is flagged current, for example after an empty class list.
            tv_className.setText("无关联班级");
        }
    }



    @Override
    public void onResume() {
        // setProfileInfo only reads preferences and the local table, so a resume with intRefresh
        // at 1 updates the labels without a network request.
        if(intRefresh==1){
            setProfileInfo();
        }
        super.onResume();
    }
}
