/*
 * Fills rows of a picture and a title from a list of string maps. getView reuses a recycled row
 * and reads its ViewWrapper from the tag when one is offered, otherwise it inflates
 * R.layout.imginfo_list_item and tags it. Each bind sets the Title text and has Glide load the
 * AttachURL path, appended to ParameterUtil.resourceDownloadUrl, into a RoundImageView.
 */
package com.evsara.education.news.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evsara.education.R;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.widget.RoundImageView;

import java.util.List;
import java.util.Map;

public class ImgInfoListAdapter extends BaseAdapter {


    private List<Map<String, String>> mListAll;//数据集合
    /**
     * Map of the row last bound by getView, replaced on each call before any key is read.
     */
    private Map<String, String> mMap;

    private LayoutInflater layoutInflater;

    private Context context; //上下文

    public ImgInfoListAdapter(Context context, List<Map<String, String>> mListAll) {
        this.context = context;
        this.mListAll = mListAll;
    }

    @Override
    public int getCount() {
        return mListAll.size();
    }

    @Override
    public Object getItem(int position) {
        return mListAll.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewWrapper viewWrapper = null;

        if (convertView == null) {
            layoutInflater = LayoutInflater.from(context);
            convertView = layoutInflater.inflate(R.layout.imginfo_list_item, null);
            viewWrapper = new ViewWrapper(convertView);
            convertView.setTag(viewWrapper);
        } else {
            viewWrapper = (ViewWrapper) convertView.getTag();
        }
        // Glide shows the placeholder until the download finishes, then crops the picture to fill
        // the view and fades it in. Loading into a recycled view replaces that view's earlier
        // request, so the row does not end up with the previous row's picture.
        mMap = mListAll.get(position);
        //显示标题
        viewWrapper.getTv_title().setText(mMap.get("Title"));
        //显示图片
        Glide.with(context).load(ParameterUtil.resourceDownloadUrl + mMap.get("AttachURL"))
                .placeholder(R.mipmap.placeholder_picture)
                .centerCrop()
                .crossFade()
                .into(viewWrapper.getIv_img());

        return convertView;
    }

    /**
     * Finds the rounded image view and the title once per row view and keeps them for later binds.
     */
    class ViewWrapper {
        private RoundImageView iv_img;
        private TextView tv_title;

        private View view;

        public ViewWrapper(View view) {
            this.view = view;
        }

        public RoundImageView getIv_img() {
            if (iv_img == null) {
                iv_img = (RoundImageView) view.findViewById(R.id.iv_img);
            }
            return iv_img;
        }

        public TextView getTv_title() {
            if (tv_title == null) {
                tv_title = (TextView) view.findViewById(R.id.tv_title);
            }
            return tv_title;
        }
    }
}
