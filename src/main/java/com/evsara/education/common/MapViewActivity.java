package com.evsara.education.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evsara.education.BaseActivity;
import com.evsara.education.R;

/**
 * 地图位置: the address of the "txt_address" extra and its point "txt_point" ("lng,lat"); the system's map app
 * shows the point.
 */
public class MapViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_view_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("位置");
        setSupportActionBar(toolbar);

        final String address = getIntent().getStringExtra("txt_address");
        // A place opened before its coordinate has loaded shows no point.
        String coordinate = getIntent().getStringExtra("txt_point");
        String[] point = (coordinate != null && coordinate.contains(",") ? coordinate : ",").split(",", -1);
        final String latLng = point[1].trim() + "," + point[0].trim();
        ((TextView) findViewById(R.id.tv_address)).setText(address);
        ((TextView) findViewById(R.id.tv_point)).setText("经度 " + point[0].trim() + "  纬度 " + point[1].trim());
        findViewById(R.id.tv_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latLng + "?q=" + latLng + "(" + Uri.encode(address) + ")")));
            }
        });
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
}
