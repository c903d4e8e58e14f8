/*
 * Feeds a ViewPager with zoomable image pages, one per map in the list. instantiateItem inflates a
 * new page for a position, sets the PhotoView scale type and tap handler, starts a Glide load
 * chosen by showMode, and adds the page to the container. The page view itself is the key that
 * isViewFromObject and destroyItem match. setPrimaryItem records the page on screen so
 * getPrimaryItem can hand it out.
 */
package com.evsara.education.common.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.evsara.education.R;

import java.util.List;
import java.util.Map;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class GalleryPagerAdapter extends PagerAdapter {

    private Context context;
    private List<Map<String, String>> mList; // 数据集合
    /**
     * Set by setPrimaryItem; null until the ViewPager first calls it.
     */
    private View mCurrentView;

    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY; // 默认为填充全屏
    /**
     * Target size given to Glide's override, used in preview mode only.
     */
    private int w = 0, h = 0; // 宽度和高度，用于显示截图
    private int showMode = 0; // 0--显示预览图，1--显示原图

    /**
     * Leaves showMode at 0, so pages show the preview_url image.
     */
    public GalleryPagerAdapter(Context context, List<Map<String,String>> mList, int w, int h, ImageView.ScaleType scaleType)
    {
        this.context = context;
        this.mList = mList;
        this.w = w;
        this.h = h;
        this.scaleType = scaleType;
    }

    public GalleryPagerAdapter(Context context, List<Map<String,String>> mList, int w, int h, ImageView.ScaleType scaleType, int showMode)
    {
        this.context = context;
        this.mList = mList;
        this.w = w;
        this.h = h;
        this.scaleType = scaleType;
        this.showMode = showMode;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the pager shows no pages rather than failing.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The ViewPager passes back the object instantiateItem returned, which here is the page
        // view, so the cast holds.
        mCurrentView = (View) object;
    }

    /**
     * 获取当前的 View.
     */
    public View getPrimaryItem() {
        return mCurrentView;
    }

    @Override
    public View instantiateItem(ViewGroup container, final int position) {

        // Every call inflates a fresh page and tags it with its wrapper.
        ViewWrapper viewWrapper = null;
        View view = null;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.gallery_item, null);
            viewWrapper = new ViewWrapper(view);
            view.setTag(viewWrapper);
        } else {
            viewWrapper = (ViewWrapper) view.getTag();
        }

        // 设置图片显示模式
        PhotoView photoView = viewWrapper.getPhotoView();
        photoView.setScaleType(scaleType);

        // The listener field is read on each tap, so one set later still applies; the tap reports
        // this page's position.
        photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {

                onItemClickListener listener = mListener;
                if (listener != null)
                {
                    listener.onItemClick(view, position);
                }
            }
        });

        Map<String, String> mMap = mList.get(position);

        // Mode 0 loads preview_url resized to w by h and center-cropped; mode 1 loads full_url at
        // its own size with a 5000 ms cross-fade; any other mode starts no load. The literal text
        // "null" in either field is first swapped for an empty string.
        if (showMode == 0) // 低清晰度模式
        {
            String photoURL = "null".equals(mMap.get("preview_url")) ? "" : mMap.get("preview_url");
            Glide.with(context).load(photoURL).override(w, h).centerCrop().crossFade().into(photoView);
        }
        else if (showMode == 1) // 高清晰度原图
        {
            String url = "null".equals(mMap.get("full_url")) ? "" : mMap.get("full_url");

            Glide.with(context)
                    .load(url)
                    .crossFade(5000)
                    .into(photoView);
        }

        // The page appears only once it is added to the container, and destroyItem later removes
        // this same view.
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Finds child views once; getPhotoView also makes the photo focusable in touch mode on that
     * first lookup.
     */
    class ViewWrapper {

        private View view;
        private ProgressBar process;
        private PhotoView photo_view;

        public ViewWrapper(View view) {
            this.view = view;
        }

        public ProgressBar getProgressBar() {
            if (process == null) {
                process = (ProgressBar) view.findViewById(R.id.progressBar);
            }

            return process;
        }

        public PhotoView getPhotoView() {

            if (photo_view == null) {
                photo_view = (PhotoView) view.findViewById(R.id.photo_view);
                photo_view.setFocusableInTouchMode(true);
            }

            return photo_view;
        }
    }

    private onItemClickListener mListener = null;

    public void setOnItemClickListener(onItemClickListener listener)
    {
        this.mListener = listener;
    }

    public interface onItemClickListener
    {
        void onItemClick(View v, int position);
    }
}
