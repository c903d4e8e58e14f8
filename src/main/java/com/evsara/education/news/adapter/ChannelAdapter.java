/*
 * Binds a list of string maps to grid cells, each a square panel holding an icon and a name.
 * getView inflates R.layout.grid_item only when no recycled view is offered, and keeps a
 * ViewWrapper in the view's tag so later binds reuse the cached child lookups. The keys ChannelID,
 * isSelect, ChannelName and IconURL drive each cell, and a ChannelID of "0" marks a blank cell
 * with no name or icon.
 */
package com.evsara.education.news.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evsara.education.R;
import com.evsara.education.utility.ParameterUtil;

import java.util.List;
import java.util.Map;

public class ChannelAdapter extends BaseAdapter {
    private List<Map<String, String>> mListAll;//数据集合
    private LayoutInflater layoutInflater;

    private Context context; //上下文
    /**
     * Side length in pixels given to every cell's panel, used for both width and height.
     */
    private int w = 0;

    public ChannelAdapter(Context context, List<Map<String, String>> mListAll, int w) {
        this.context = context;
        this.mListAll = mListAll;
        this.w = w;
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
            convertView = layoutInflater.inflate(R.layout.grid_item, null);
            viewWrapper = new ViewWrapper(convertView);
            convertView.setTag(viewWrapper);

        } else {
            viewWrapper = (ViewWrapper) convertView.getTag();
        }

        Map<String, String> mMap = mListAll.get(position);

        // Reapplied on every bind so each cell, new or recycled, is exactly w by w pixels; with w
        // = 200 the panel becomes 200 by 200.
        LinearLayout.LayoutParams laParams = new LinearLayout.LayoutParams(w, w);
        viewWrapper.getLl_panel().setLayoutParams(laParams);

        // Both branches set a colour, so a recycled cell never keeps the previous cell's
        // highlight. Only a non-blank channel whose isSelect is "1" turns gray. ChannelID and
        // isSelect must be present in every map, since equals is called on their values.
        if (!mMap.get("ChannelID").equals("0") && mMap.get("isSelect").equals("1")) {
            viewWrapper.getLl_panel().setBackgroundColor(context.getResources().getColor(R.color.evsara_light_gray));
        } else {
            viewWrapper.getLl_panel().setBackgroundColor(context.getResources().getColor(R.color.evsara_white));
        }

        if (mMap.get("ChannelID").equals("0")) {
            viewWrapper.getTv_name().setText("");
            // Cancels a pending load and clears any icon left on a recycled cell, since blank
            // cells load nothing.
            Glide.clear(viewWrapper.getIv_icon());
            viewWrapper.getIv_icon().setImageBitmap(null);
        } else {
            // A blank cell's recycled view may arrive with empty text and no image, so this branch
            // sets the name again and starts a fresh icon load, with the placeholder shown until
            // it finishes.
            viewWrapper.getTv_name().setText(mMap.get("ChannelName"));
            //显示图片
            Glide.with(context).load(ParameterUtil.resourceDownloadUrl + mMap.get("IconURL"))
                    .placeholder(R.mipmap.channel_icon)
                    .into(viewWrapper.getIv_icon());
        }
        return convertView;
    }

    /**
     * Holds one cell's root view and finds each child by id the first time it is asked for,
     * caching it for every later bind of the same recycled view.
     */
    class ViewWrapper {
        private LinearLayout ll_panel;
        private ImageView iv_icon;
        private TextView tv_name;

        private View view;

        public ViewWrapper(View view) {
            this.view = view;
        }

        public LinearLayout getLl_panel() {
            if (ll_panel == null) {
                ll_panel = (LinearLayout) view.findViewById(R.id.ll_panel);
            }
            return ll_panel;
        }

        public ImageView getIv_icon() {
            if (iv_icon == null) {
                iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
            }
            return iv_icon;
        }

        public TextView getTv_name() {
            if (tv_name == null) {
                tv_name = (TextView) view.findViewById(R.id.tv_name);
            }
            return tv_name;
        }
    }
}
