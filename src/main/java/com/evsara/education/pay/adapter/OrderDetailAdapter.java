/*
 * Binds the item lines of one order, each a string map, to the order_detail_item layout: name,
 * formatted price and quantity, and an image fetched with Glide. OrderAdapter builds one of these
 * per order row for its nested list.
 */
package com.evsara.education.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evsara.education.R;
import com.evsara.education.utility.ParameterUtil;

import java.util.List;
import java.util.Map;

public class OrderDetailAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    private List<Map<String, String>> mListAll;

    public OrderDetailAdapter(Context context, List<Map<String, String>> mListAll) {
        this.context = context;
        this.mListAll = mListAll;
    }

    public int getCount() {
        return mListAll.size();
    }

    public Object getItem(int pos) {
        return mListAll.get(pos);
    }

    public long getItemId(int pos) {
        return pos;
    }

    public View getView(final int position, View view, ViewGroup viewgroup) {
        ViewWrapper viewWrapper;
        if (view == null) {
            layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.order_detail_item, null);
            viewWrapper = new ViewWrapper(view);
            view.setTag(viewWrapper);
        } else {
            viewWrapper = (ViewWrapper) view.getTag();
        }
        final Map<String, String> mMap = mListAll.get(position);

        viewWrapper.getTv_caption().setText(mMap.get("ItemName"));
        // Price and quantity are passed as format arguments to the price_set and num_set string
        // resources, so the wording comes from resources and the map supplies only the value.
        viewWrapper.getTv_price().setText(context.getString(R.string.price_set, mMap.get("ItemPrice")));

        viewWrapper.getTv_number().setText(context.getString(R.string.num_set, mMap.get("ItemNum")));

        // The image address is ParameterUtil.resourceDownloadUrl followed by the row's
        // "AttachURL". The default_product image shows until loading finishes, and into() on a
        // recycled ImageView replaces the request it held for an earlier row.
        Glide.with(context)
                .load(ParameterUtil.resourceDownloadUrl + mMap.get("AttachURL"))
                .placeholder(R.mipmap.default_product)
                .into(viewWrapper.getIv_img());
        return view;
    }

    /**
     * Finds the four child views of one inflated row on first use and caches them; it is stored as
     * the view's tag, so recycled rows skip the lookups.
     */
    class ViewWrapper {
        private View view;
        private ImageView iv_img;
        private TextView tv_caption;
        private TextView tv_price;
        private TextView tv_number;

        public ViewWrapper(View view) {
            this.view = view;
        }

        public ImageView getIv_img() {
            if (iv_img == null) {
                iv_img = (ImageView) view.findViewById(R.id.iv_img);
            }
            return iv_img;
        }

        public TextView getTv_caption() {
            if (tv_caption == null) {
                tv_caption = (TextView) view.findViewById(R.id.tv_caption);
            }
            return tv_caption;
        }

        public TextView getTv_price() {
            if (tv_price == null) {
                tv_price = (TextView) view.findViewById(R.id.tv_price);
            }
            return tv_price;
        }

        public TextView getTv_number() {
            if (tv_number == null) {
                tv_number = (TextView) view.findViewById(R.id.tv_number);
            }
            return tv_number;
        }

    }

}
