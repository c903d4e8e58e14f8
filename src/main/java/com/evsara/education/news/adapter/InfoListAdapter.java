/*
 * Renders news rows from string maps: a title, a summary, a time passed through
 * DateUtils.getDayTime, and an optional picture. getView reuses a recycled row and its tagged
 * ViewWrapper when one is offered, otherwise it inflates R.layout.info_list_item. Because rows are
 * recycled, each bind sets every text field and both visibility states again, so no value from an
 * earlier row survives.
 */
package com.evsara.education.news.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evsara.education.R;
import com.evsara.education.utility.DateUtils;
import com.evsara.education.utility.ParameterUtil;

import java.util.List;
import java.util.Map;

public class InfoListAdapter extends BaseAdapter {

    private List<Map<String, String>> mListAll;//数据集合
    /**
     * Map of the row being bound; getView reassigns it before reading any key.
     */
    private Map<String, String> mMap;

    private LayoutInflater layoutInflater;

    private Context context; //上下文

    public InfoListAdapter(Context context, List<Map<String, String>> mListAll) {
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
            convertView = layoutInflater.inflate(R.layout.info_list_item, null);
            viewWrapper = new ViewWrapper(convertView);
            convertView.setTag(viewWrapper);
        } else {
            viewWrapper = (ViewWrapper) convertView.getTag();
        }
        mMap = mListAll.get(position);
        //显示标题
        viewWrapper.getTv_title().setText(mMap.get("Title"));
        viewWrapper.getTv_content().setText(mMap.get("Summary"));
        // The raw AddTime string from the map goes to getDayTime, and its result is shown as it
        // comes back.
        viewWrapper.getTv_time().setText(DateUtils.getDayTime(mMap.get("AddTime")));
        // tv_def is hidden on every bind, so it never shows in this list.
        viewWrapper.getTv_def().setVisibility(View.GONE);
        //显示图片
        if (mMap.get("AttachURL") == null) {
            // A row whose map has no AttachURL, or a null one, collapses the picture with GONE so
            // the text takes its space. The else branch sets VISIBLE again because a recycled row
            // may have been hidden.
            viewWrapper.getIv_img().setVisibility(View.GONE);
        } else {
            viewWrapper.getIv_img().setVisibility(View.VISIBLE);
            // Loads the base URL plus AttachURL, showing the placeholder meanwhile, then crops the
            // picture to fill the view and fades it in.
            Glide.with(context).load(ParameterUtil.resourceDownloadUrl + mMap.get("AttachURL"))
                    .placeholder(R.mipmap.placeholder_picture)
                    .centerCrop()
                    .crossFade()
                    .into(viewWrapper.getIv_img());
        }
        return convertView;
    }

    /**
     * Caches the five child views of one row after their first lookup by id.
     */
    class ViewWrapper {
        private ImageView iv_img;
        private TextView tv_title;
        private TextView tv_content;
        private TextView tv_time;
        private TextView tv_def;

        private View view;

        public ViewWrapper(View view) {
            this.view = view;
        }

        public ImageView getIv_img() {
            if (iv_img == null) {
                iv_img = (ImageView) view.findViewById(R.id.iv_img);
            }
            return iv_img;
        }

        public TextView getTv_title() {
            if (tv_title == null) {
                tv_title = (TextView) view.findViewById(R.id.tv_title);
            }
            return tv_title;
        }

        public TextView getTv_content() {
            if (tv_content == null) {
                tv_content = (TextView) view.findViewById(R.id.tv_content);
            }
            return tv_content;
        }

        public TextView getTv_time() {
            if (tv_time == null) {
                tv_time = (TextView) view.findViewById(R.id.tv_time);
            }
            return tv_time;
        }

        public TextView getTv_def() {
            if (tv_def == null) {
                tv_def = (TextView) view.findViewById(R.id.tv_def);
            }
            return tv_def;
        }
    }

}
