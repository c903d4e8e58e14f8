/*
 * Supplies a ViewPager with zoomable image pages, one per list map. Each instantiateItem call
 * inflates a page, sets the PhotoView scale type and tap forwarding, starts a Glide load picked by
 * showMode, and adds the page to the container. The returned page view serves as the key compared
 * in isViewFromObject and removed in destroyItem. setPrimaryItem keeps the visible page for
 * getPrimaryItem.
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

public class MyPagerAdapter extends PagerAdapter {

    private Context context;
    private List<Map<String, String>> mList; // 数据集合
    /**
     * Filled in by setPrimaryItem, and null before the ViewPager first calls it.
     */
    private View mCurrentView;

    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY; // 默认为填充全屏
    /**
     * Resize target for Glide's override, applied only when showMode is 0.
     */
    private int w = 0, h = 0; // 宽度和高度，用于显示截图
    private int showMode = 0; // 0--显示预览图，1--显示原图

    /**
     * showMode keeps its default of 0, so the preview_url image is shown.
     */
    public MyPagerAdapter(Context context, List<Map<String,String>> mList, int w, int h, ImageView.ScaleType scaleType)
    {
        this.context = context;
        this.mList = mList;
        this.w = w;
        this.h = h;
        this.scaleType = scaleType;
    }

    public MyPagerAdapter(Context context, List<Map<String,String>> mList, int w, int h, ImageView.ScaleType scaleType, int showMode)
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
        // With a null list the count is 0, so the pager is simply empty.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The object here is the page view returned from instantiateItem, so the cast is valid.
        mCurrentView = (View) object;
    }

    /**
     * 获取当前的 View.
     *
     */
    public View getPrimaryItem() {
        return mCurrentView;
    }

    @Override
    public View instantiateItem(ViewGroup container, final int position) {

        // Each call inflates a new page and stores its wrapper as the view tag.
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

        // mListener is read when the tap happens, so a listener set after this page was built
        // still receives it, along with this page's position.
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

        // Mode 0 loads preview_url scaled to w by h with centerCrop; mode 1 loads full_url
        // unscaled, fading in over 5000 ms; other values load nothing. A field holding the text
        // "null" is replaced by an empty string before loading.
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

        // Adding the page to the container is what shows it; destroyItem later removes the same
        // view.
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
     * Keeps child views after their first lookup; the PhotoView is also made focusable in touch
     * mode at that point.
     */
    class ViewWrapper {

        private View view;
        private ProgressBar processBar;
        private PhotoView photo_view;

        public ViewWrapper(View view) {
            this.view = view;
        }

        public ProgressBar getProgressBar() {
            if (processBar == null) {
                processBar = (ProgressBar) view.findViewById(R.id.progressBar);
            }

            return processBar;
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
