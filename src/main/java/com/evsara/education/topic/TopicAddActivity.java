package com.evsara.education.topic;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.cloud.ErrorCode;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.R;
import com.evsara.education.common.adapter.AttachManageAdapter;
import com.evsara.education.common.adapter.PoiAdapter;
import com.evsara.education.utility.FileUtils;
import com.evsara.education.utility.JsonParser;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.widget.NoScrollListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

import permissions.dispatcher.PermissionRequest;

/**
 * Posts a new topic to the class: text (typed or dictated), pictures from the camera or the album
 * and a place chosen from the addresses near the current fix.
 */
public class TopicAddActivity extends BaseActivity implements View.OnClickListener {
    private static final int REQUEST_CAMERA_CODE = 1;
    private static final int REQUEST_ALBUM_CODE = 2;

    private EditText et_content;
    private TextView tv_location;
    private AttachManageAdapter adapterAttach;
    private PoiAdapter adapterPoi;
    private List<Map<String, String>> mAttachList = new ArrayList<>();
    private List<Map<String, Object>> mPoiList = new ArrayList<>();
    private String uid, orgID, classID, locationAddress = "";
    private SpeechRecognizer mIat;
    private RecognizerDialog mIatDialog;
    private LocationManager locationManager;
    Geocoder geocoder;

    private InitListener mInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            if (code != ErrorCode.SUCCESS) {
                makeToast(TopicAddActivity.this, getString(R.string.init_error, "" + code), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_add_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_bar_topic_add);
        setSupportActionBar(toolbar);

        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
        orgID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgID", "");
        classID = getIntent().getStringExtra("classID");

        et_content = (EditText) findViewById(R.id.et_content);
        findViewById(R.id.tv_voice).setOnClickListener(this);
        findViewById(R.id.tv_image).setOnClickListener(this);
        tv_location = (TextView) findViewById(R.id.tv_location);
        tv_location.setOnClickListener(this);

        adapterAttach = new AttachManageAdapter(this, mAttachList);
        adapterAttach.setOnDelItemClickListener(new AttachManageAdapter.onDelItemClickListener() {
            @Override
            public void onDelItemClick(View v, int position) {
                new File(mAttachList.remove(position).get("path")).delete();
                adapterAttach.notifyDataSetChanged();
            }
        });
        ((NoScrollListView) findViewById(R.id.lv_attach)).setAdapter(adapterAttach);

        NoScrollListView lv_poi = (NoScrollListView) findViewById(R.id.lv_poi);
        adapterPoi = new PoiAdapter(this, mPoiList);
        lv_poi.setAdapter(adapterPoi);
        // A tap picks the place, a second tap on it drops it.
        lv_poi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                boolean select = "0".equals(mPoiList.get(position).get("isSelect"));
                for (Map<String, Object> map : mPoiList) {
                    map.put("isSelect", "0");
                }
                mPoiList.get(position).put("isSelect", select ? "1" : "0");
                locationAddress = select ? mPoiList.get(position).get("address").toString() : "";
                tv_location.setText(locationAddress);
                adapterPoi.notifyDataSetChanged();
            }
        });

        mIat = SpeechRecognizer.createRecognizer(this, mInitListener);
        mIat.setParameter(SpeechConstant.DOMAIN, "iat");
        mIat.setParameter(SpeechConstant.LANGUAGE, "zh_cn");
        mIat.setParameter(SpeechConstant.ACCENT, "mandarin ");
        mIatDialog = new RecognizerDialog(this, mInitListener);
        geocoder = new Geocoder(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        menu.add(0, 1, 0, getString(R.string.menu_publish)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                addTopic();
                break;
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_voice:
                TopicAddActivityPermissionsDispatcher.getVoiceWithCheck(this);
                break;
            case R.id.tv_image:
                TopicAddActivityPermissionsDispatcher.dialogImgAddClickWithCheck(this);
                break;
            case R.id.tv_location:
                TopicAddActivityPermissionsDispatcher.getLocationWithCheck(this);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        TopicAddActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * 当前位置: the last fix of an enabled provider, or the next one, gives the nearby addresses.
     */
    void getLocation() {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        for (String provider : providers) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                showPoi(location);
                return;
            }
        }
        if (providers.isEmpty()) {
            makeSnake(tv_location, "请打开定位服务", R.mipmap.toast_alarm, Snackbar.LENGTH_SHORT);
            return;
        }
        locationManager.requestLocationUpdates(providers.get(0), 0, 0, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                locationManager.removeUpdates(this);
                showPoi(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        });
    }

    private void showPoi(Location location) {
        mPoiList.clear();
        try {
            for (Address address : geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 10)) {
                Map<String, Object> map = new HashMap<>();
                map.put("name", address.getFeatureName() == null ? "" : address.getFeatureName());
                map.put("address", address.getAddressLine(0) == null ? "" : address.getAddressLine(0));
                map.put("isSelect", "0");
                mPoiList.add(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mPoiList.isEmpty()) {
            makeSnake(tv_location, "未找到附近的位置", R.mipmap.toast_alarm, Snackbar.LENGTH_SHORT);
        }
        adapterPoi.notifyDataSetChanged();
    }

    /**
     * 语音听写: the words are added at the end of the text.
     */
    void getVoice() {
        mIatDialog.setListener(new RecognizerDialogListener() {
            public void onResult(RecognizerResult results, boolean isLast) {
                et_content.append(JsonParser.parseIatResult(results.getResultString()));
                et_content.setSelection(et_content.length());
            }

            public void onError(SpeechError error) {
                makeToast(TopicAddActivity.this, error.getPlainDescription(true), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
            }
        });
        mIatDialog.show();
    }

    /**
     * 添加图片: camera or album.
     */
    void dialogImgAddClick() {
        final Dialog dialog = new Dialog(this, R.style.dialog_translucent);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 0.92f;
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        window.setAttributes(lp);
        View more_pop_menu = LayoutInflater.from(this).inflate(R.layout.dialog_list_operation_2, null);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(more_pop_menu);

        Button op_1 = (Button) more_pop_menu.findViewById(R.id.op_start);
        op_1.setText("相机");
        op_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
                startActivityForResult(intent, REQUEST_CAMERA_CODE);
                dialog.dismiss();
            }
        });
        Button op_2 = (Button) more_pop_menu.findViewById(R.id.op_end);
        op_2.setText("相册");
        op_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                innerIntent.setType("image/*");
                startActivityForResult(innerIntent, REQUEST_ALBUM_CODE);
                dialog.dismiss();
            }
        });
        more_pop_menu.findViewById(R.id.op_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = getWindowManager().getDefaultDisplay().getWidth() - 30;
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CAMERA_CODE) {
            addPicture(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
        } else if (requestCode == REQUEST_ALBUM_CODE && data != null && data.getData() != null) {
            addPicture(data.getData());
        }
    }

    /**
     * Scales the picture to at most 1920 px, saves it as a jpg in the temp folder and lists it.
     */
    private void addPicture(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(getContentResolver().openInputStream(uri), null, options);
            options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 1920);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri), null, options);
            File file = new File(ParameterUtil.saveAttachTempPath, System.currentTimeMillis() + ".jpg");
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();

            Map<String, String> map = new HashMap<>();
            map.put("name", file.getName());
            map.put("type", "jpg");
            map.put("path", file.getAbsolutePath());
            mAttachList.add(map);
            adapterAttach.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            makeToast(this, getString(R.string.str_error_data), R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
        }
    }

    private void addTopic() {
        String content = et_content.getText().toString().trim();
        if ("".equals(content) && mAttachList.isEmpty()) {
            makeSnake(et_content, "请填写话题内容！", R.mipmap.toast_alarm, Snackbar.LENGTH_SHORT);
            return;
        }
        createDialog(getString(R.string.str_waiting_for_loading));
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        params.put("orgID", orgID);
        params.put("classID", classID);
        params.put("topicContent", content);
        params.put("locationAddress", locationAddress);
        try {
            for (int i = 0; i < mAttachList.size(); i++) {
                params.put("attachFile" + i, new File(mAttachList.get(i).get("path")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        client.post(ParameterUtil.webServiceUrl + "topic/AddTopic", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog != null) dialog.dismiss();
                if (response.length() > 10) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        if (jo.getBoolean("result")) {
                            FileUtils.del(ParameterUtil.saveAttachTempPath);
                            TopicListActivity.intRefresh = 1;
                            makeToast(TopicAddActivity.this, jo.getString("msg"), R.mipmap.toast_ok, Toast.LENGTH_SHORT);
                            finish();
                        } else {
                            makeSnake(et_content, jo.getString("msg"), R.mipmap.toast_alarm, Snackbar.LENGTH_SHORT);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                if (dialog != null) dialog.dismiss();
                Log.e("ERROR:", error.toString());
            }
        });
    }

    void showRationaleForLocation(PermissionRequest request) {
        showRationaleDialog("获取当前位置需授予定位权限", request);
    }

    void showRationaleForAudio(PermissionRequest request) {
        showRationaleDialog("语音输入需授予录音权限", request);
    }

    void showRationaleForCamera(PermissionRequest request) {
        showRationaleDialog("拍照需授予相机权限", request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mIat.cancel();
        mIat.destroy();
    }
}
