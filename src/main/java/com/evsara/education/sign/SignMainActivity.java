package com.evsara.education.sign;

import android.Manifest;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.evsara.education.BaseActivity;
import com.evsara.education.R;
import com.evsara.education.sign.adapter.SignListAdapter;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;
import permissions.dispatcher.RuntimePermissions;

/**
 * Attendance sign-in: shows where the user is (LocationManager's fix, Geocoder's address), signs
 * in there, and lists the user's sign-ins, newest first.
 */
@RuntimePermissions
public class SignMainActivity extends BaseActivity implements View.OnClickListener, LocationListener {

    private String uid, orgID;
    private TextView tv_address;
    private ListView sign_lv;
    private SignListAdapter adapter;
    private List<Map<String, String>> mListSign = new ArrayList<>();
    private LocationManager locationManager;
    Geocoder geocoder;
    private Location location;
    private String address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_main_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_bar_sign);
        setSupportActionBar(toolbar);
        uid = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "uid", "");
        orgID = getPrivateXml(ParameterUtil.CUR_ACCOUNT_MANAGEMENT_XML, "orgID", "");

        tv_address = (TextView) findViewById(R.id.tv_address);
        findViewById(R.id.btn_sign).setOnClickListener(this);
        sign_lv = (ListView) findViewById(R.id.sign_lv);
        sign_lv.setEmptyView(findViewById(R.id.empty_view));
        adapter = new SignListAdapter(this, mListSign, true);
        sign_lv.setAdapter(adapter);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        geocoder = new Geocoder(this, Locale.CHINA);

        getSignList();
        SignMainActivityPermissionsDispatcher.initMapServiceWithCheck(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings({"MissingPermission", "deprecation"})
    @NeedsPermission({Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    void initMapService() {
        tv_address.setText(R.string.sign_locating);
        String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        Location last = locationManager.getLastKnownLocation(provider);
        if (last != null) onLocationChanged(last);
        locationManager.requestSingleUpdate(provider, this, null);
    }

    @OnShowRationale({Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION})
    void showRationaleForLocation(PermissionRequest request) {
        showRationaleDialog(getString(R.string.sign_rationale), request);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SignMainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
        if (!PermissionUtils.verifyPermissions(grantResults)) {
            tv_address.setText(R.string.sign_no_permission);
        }
    }

    @Override
    public void onLocationChanged(Location loc) {
        location = loc;
        address = String.format(Locale.CHINA, "%.5f, %.5f", loc.getLatitude(), loc.getLongitude());
        try {
            List<Address> list = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
            if (list != null && !list.isEmpty() && list.get(0).getAddressLine(0) != null) {
                address = list.get(0).getAddressLine(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        tv_address.setText(address);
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

    @Override
    protected void onDestroy() {
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (address == null) {
            makeSnake(toolbar, getString(R.string.sign_no_location), R.mipmap.toast_alarm, Snackbar.LENGTH_LONG);
            SignMainActivityPermissionsDispatcher.initMapServiceWithCheck(this);
        } else {
            createDialog(getString(R.string.str_waiting_for_loading));
            userSign();
        }
    }

    private void getSignList() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        params.put("orgID", orgID);
        client.get(ParameterUtil.webServiceUrl + "sign/GetUserSignList", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (response.length() > 10) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        mListSign.clear();
                        mListSign.addAll(StringUtils.jsonStrToListMap(jo.getString("list")));
                        adapter.notifyDataSetChanged();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                System.out.println("ERROR:" + error);
            }
        });
    }

    private void userSign() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", uid);
        params.put("orgID", orgID);
        params.put("signAddress", address);
        params.put("longitude", String.valueOf(location.getLongitude()));
        params.put("latitude", String.valueOf(location.getLatitude()));
        client.post(ParameterUtil.webServiceUrl + "sign/UserSign", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                if (dialog != null) dialog.dismiss();
                if (response.length() > 10) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        makeToast(SignMainActivity.this, jo.getString("msg"),
                                jo.getBoolean("result") ? R.mipmap.toast_ok : R.mipmap.toast_alarm, Toast.LENGTH_SHORT);
                        if (jo.getBoolean("result")) getSignList();
                    } catch (Exception e) {
                        e.printStackTrace();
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
}
