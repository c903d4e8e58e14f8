/*
 * Shows one organization's profile, identified by the "orgID" intent extra. onCreate binds the
 * views and draws a QR image for the organization's link, then starts an asynchronous request
 * whose response fills the name, logo, address, website, summary and a gallery of photo tiles. The
 * response also stores the phone, coordinate, address and website in fields that onClick reads
 * later to open the dialer, map screen or web viewer. Until that response arrives those fields
 * keep their initial values. The join button hands the shown name and the id to
 * RelationIdentifyActivity.
 */
package com.evsara.education.org;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.evsara.education.common.HtmlViewerActivity;
import com.evsara.education.common.ImageViewerActivity;
import com.evsara.education.common.MapViewActivity;
import com.evsara.education.system.ShowQRCodeActivity;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.ServiceUtils;
import com.evsara.education.widget.FlowLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 机构信息界面
 *
 */
public class OrgInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Overwritten in onCreate by getStringExtra, which returns null when the extra is absent, so
     * the empty default does not carry over.
     */
    private String orgID = "";
    /**
     * Screen width in pixels, set in initView. The response handler divides it to size the gallery
     * tiles, so initView has to run before getOrgInfo.
     */
    private int w = 0;
    // The phone stays "" until the info request sets it, so the dialer opens empty before then.
    private String txt_phone = "", txt_point, txt_url, txt_address;

    /**
     * Width and height passed to ServiceUtils.createQRImage for the small QR shown on this screen;
     * the full QR opens in ShowQRCodeActivity.
     */
    private static final int QR_WIDTH = 200;
    private static final int QR_HEIGHT = 200;
    private ImageView iv_orgLogo, iv_qrCode;
    private TextView btn_do, tv_caption, tv_address, tv_webSite, tv_desc;
    private LinearLayout ll_orgName, ll_orgLocation, ll_orgWebSite;
    private FlowLayout fl_gallery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.org_info_activity);

        // 设置顶部导航工具栏
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_bar_detail));
        setSupportActionBar(toolbar);

        // The id must be read before initView, because the QR content built there includes it.
        orgID = getIntent().getStringExtra("orgID");
        initView();
        getOrgInfo();
    }

    // 创建预览界面应用导航栏
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only shows the up arrow; onOptionsItemSelected handles its tap.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    // 处理预览界面应用导航栏event事件
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Closes the screen, then still lets the base class see the item.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 初始化界面
     */
    public void initView() {
        iv_qrCode = (ImageView) findViewById(R.id.iv_qrCode);
        iv_qrCode.setOnClickListener(this);
        // The QR encodes ParameterUtil.url plus "/wx/org/OrgQR?orgID=" and the id, so its content
        // depends on the extra read just before.
        iv_qrCode.setImageBitmap(ServiceUtils.createQRImage(ParameterUtil.url + "/wx/org/OrgQR?orgID=" + orgID, QR_WIDTH, QR_HEIGHT));
        iv_orgLogo = (ImageView) findViewById(R.id.iv_orgLogo);
        tv_caption = (TextView) findViewById(R.id.tv_orgName);
        ll_orgName = (LinearLayout) findViewById(R.id.ll_orgName);
        ll_orgName.setOnClickListener(this);
        tv_address = (TextView) findViewById(R.id.tv_orgAddress);
        ll_orgLocation = (LinearLayout) findViewById(R.id.ll_orgLocation);
        ll_orgLocation.setOnClickListener(this);
        tv_webSite = (TextView) findViewById(R.id.tv_webSite);
        ll_orgWebSite = (LinearLayout) findViewById(R.id.ll_orgWebSite);
        ll_orgWebSite.setOnClickListener(this);
        tv_desc = (TextView) findViewById(R.id.tv_orgDesc);
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        // The full display width is used, not the width of the gallery view.
        w = metric.widthPixels;
        fl_gallery = (FlowLayout) findViewById(R.id.fl_gallery);
        btn_do = (TextView) findViewById(R.id.btn_do);
        btn_do.setOnClickListener(this);
    }

    /**
     * 从服务端读取机构信息
     */
    private void getOrgInfo() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("orgID", orgID);
        // GET to webServiceUrl + "system/GetOrgInfo" with orgID; the views are filled from the
        // callback when it returns.
        client.get(ParameterUtil.webServiceUrl + "system/GetOrgInfo", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                // A body of 10 characters or fewer counts as no data and gives a toast. Longer
                // bodies are parsed for an "orgInfo" object and an "orgGallery" array.
                if (response.length() > 10) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONObject baseInfo = jsonObject.getJSONObject("orgInfo");
                        // LogoTS is appended as the query string, so a new timestamp makes a new
                        // URL and Glide does not reuse the cached old logo.
                        Glide.with(OrgInfoActivity.this)
                                .load(ParameterUtil.resourceDownloadUrl + baseInfo.get("OrgID") + "/logo/logo.png?" + baseInfo.get("LogoTS"))
                                .placeholder(R.mipmap.default_org_logo)
                                .into(iv_orgLogo);
                        tv_caption.setText(baseInfo.getString("OrgName"));
                        // Joined with single spaces, e.g. "CityA", "DistrictB", "Road 1" gives
                        // "CityA DistrictB Road 1".
                        txt_address = baseInfo.getString("CityName") + " " + baseInfo.getString("DistrictName") + " " + baseInfo.getString("Address");
                        tv_address.setText(txt_address);
                        txt_point = baseInfo.getString("Coordinate");
                        txt_phone = baseInfo.getString("Tel");
                        txt_url = baseInfo.getString("WebSite");
                        tv_webSite.setText(txt_url);
                        tv_desc.setText(baseInfo.getString("Summary"));
                        // 添加资源图片
                        int imageSize = new Double(w * 0.9 / 4).intValue();
                        JSONArray ja = jsonObject.getJSONArray("orgGallery");
                        // The gallery is cleared only when photos came back; an empty array leaves
                        // the layout as it was.
                        if (ja.length() > 0) {
                            fl_gallery.removeAllViews();
                            // One LayoutParams object is shared by every tile added below.
                            FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(imageSize, imageSize);
                            params.setMargins(5, 2, 5, 2);
                            // A single list shared by every tile's listener. It is complete by the
                            // time any tile can be tapped, so each click passes all photos plus
                            // its own index.
                            final List<Map<String, String>> imgList = new ArrayList<Map<String, String>>();
                            for (int i = 0; i < ja.length(); i++) {
                                // Copied to a final local so the anonymous listener captures this
                                // loop's position.
                                final int index = i;
                                final String pre_url = ParameterUtil.resourceDownloadUrl + ja.getJSONObject(i).getString("PhotoURL");
                                // The original-size URL is the preview URL with every "/s/"
                                // replaced by "/o/", e.g. ".../s/a.jpg" becomes ".../o/a.jpg".
                                final String full_url = pre_url.replace("/s/", "/o/");
                                final Map<String, String> map = new HashMap<String, String>();
                                map.put("PhotoID", ja.getJSONObject(i).getString("PhotoID"));
                                map.put("preview_url", pre_url);
                                map.put("full_url", full_url);
                                imgList.add(map);
                                ImageView img = new ImageView(OrgInfoActivity.this);
                                Glide.with(OrgInfoActivity.this)
                                        .load(map.get("preview_url"))
                                        .placeholder(R.mipmap.placeholder_picture)
                                        .override(imageSize, imageSize)
                                        .centerCrop()
                                        .into(img);
                                img.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // 读取全部照片
                                        Intent intent = new Intent(OrgInfoActivity.this, ImageViewerActivity.class);
                                        intent.putExtra("index", index);
                                        // The cast compiles and works because ArrayList and
                                        // HashMap are both Serializable.
                                        intent.putExtra("listData", (Serializable) imgList);
                                        startActivity(intent);
                                    }
                                });
                                fl_gallery.addView(img, params);
                            }
                        }
                    } catch (Exception e) {
                        // Any JSON error, such as a missing key, only prints the trace. Views and
                        // fields set before the failing read keep their new values.
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(OrgInfoActivity.this, getString(R.string.str_error_data), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                // Network failures are only printed, and the user sees no message.
                System.out.println("ERROR:" + error);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_do:
                // 在机构和个人之间建立关联关系
                Intent intent = new Intent(this, RelationIdentifyActivity.class);
                intent.putExtra("orgID", orgID);
                // Whatever the caption shows at tap time is sent; before the info loads, that is
                // the layout's own text.
                intent.putExtra("orgName", tv_caption.getText());
                startActivity(intent);
                break;
            case R.id.iv_qrCode:
                // 查看二维码原图
                intent = new Intent(this, ShowQRCodeActivity.class);
                // The type "org" together with dataID tells the QR screen which kind of code to
                // build.
                intent.putExtra("qrType", "org");
                intent.putExtra("dataID", orgID);
                startActivity(intent);
                break;
            case R.id.ll_orgName:
                // 拨打机构电话号码
                Intent intent_phone = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + txt_phone.toString().trim()));
                intent_phone.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent_phone);
                break;
            case R.id.ll_orgLocation:
                // 打开地图预览机构在地图上的位置
                Intent map_intent = new Intent(OrgInfoActivity.this, MapViewActivity.class);
                // Address and coordinate are passed as stored. Both stay null if the load failed
                // before they were read, and the map shows no point then.
                map_intent.putExtra("txt_address", txt_address);
                map_intent.putExtra("txt_point", txt_point);
                startActivity(map_intent);
                break;
            case R.id.ll_orgWebSite:
                // 预览机构网站地址
                Intent web_intent = new Intent(this, HtmlViewerActivity.class);
                // Fixed Chinese title meaning "official website".
                web_intent.putExtra("title", "官方网站");
                // Null until the info response has been parsed.
                web_intent.putExtra("url", txt_url);
                startActivity(web_intent);
                break;
            default:
                break;
        }
    }
}
