/*
 * Shows a QR code for either a profile or an organization. The intent's qrType picks which server
 * QR endpoint URL to build, with dataID as its id parameter. That URL is rendered into a 960 by
 * 960 bitmap and shown in the image view with a matching caption. onCreate must read qrType and
 * run initView before initData, since initData uses both.
 */
package com.evsara.education.system;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsara.education.BaseActivity;
import com.evsara.education.R;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.utility.ServiceUtils;

public class ShowQRCodeActivity extends BaseActivity {
    private static final int QR_WIDTH = 960; // 二维码宽 960
    private static final int QR_HEIGHT = 960; // 二维码高 960
    private ImageView iv_qrCode;
    private TextView tv_qrType;
    String qrType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_qrcode_activity);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.title_bar_qrCode);
        setSupportActionBar(toolbar);
        qrType = getIntent().getStringExtra("qrType");
        initView();
        initData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The home-as-up arrow is enabled here, and choosing the home item finishes the activity
        // in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        iv_qrCode = (ImageView) findViewById(R.id.iv_qrCode);
        tv_qrType = (TextView) findViewById(R.id.tv_qrType);
        LinearLayout ll_root = (LinearLayout) findViewById(R.id.sets_info_root);

    }

    public void initData() {
        String url = "";
        // Only the values profile and org set a URL and a caption; any other qrType, including
        // none, leaves the caption as laid out and encodes the initial url value.
        if ("profile".equals(qrType)) {
            url = ParameterUtil.url + "/wx/profile/ProfileQR?profileID="+ getIntent().getStringExtra("dataID");
            tv_qrType.setText(getString(R.string.profile_QR));
        } else if ("org".equals(qrType)) {
            url = ParameterUtil.url + "/wx/org/OrgQR?orgID="+ getIntent().getStringExtra("dataID");
            tv_qrType.setText(getString(R.string.org_QR));
        }
        // dataID is appended to the query string as given, without URL encoding.
        iv_qrCode.setImageBitmap(ServiceUtils.createQRImage(url, QR_WIDTH, QR_HEIGHT));
    }

}
