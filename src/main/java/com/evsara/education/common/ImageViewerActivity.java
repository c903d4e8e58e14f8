package com.evsara.education.common;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.evsara.education.BaseActivity;
import com.evsara.education.R;
import com.evsara.education.common.adapter.GalleryPagerAdapter;

import java.util.List;
import java.util.Map;

/**
 * 图片浏览: the pictures of the "listData" extra full screen, starting at "index"; a tap closes it.
 */
public class ImageViewerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer_activity);

        List<Map<String, String>> listData = (List<Map<String, String>>) getIntent().getSerializableExtra("listData");
        GalleryPagerAdapter adapter = new GalleryPagerAdapter(this, listData, 0, 0, ImageView.ScaleType.FIT_CENTER, 1);
        adapter.setOnItemClickListener(new GalleryPagerAdapter.onItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                finish();
            }
        });
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        pager.setCurrentItem(getIntent().getIntExtra("index", 0));
    }
}
