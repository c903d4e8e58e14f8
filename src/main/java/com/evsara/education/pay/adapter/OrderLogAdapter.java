/*
 * Lists the log entries of one order, each a string map, in the order_log_item layout, showing the
 * state caption, content and time as given. Rows only display data and attach no click handling.
 */
package com.evsara.education.pay.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evsara.education.R;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderLogAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    private List<Map<String, String>> mListAll;
    /**
     * Points at the map of the row bound most recently by getView; each call replaces it.
     */
    private Map<String, String> mMap;
    public Map<String, SoftReference<Drawable>> imageCache;

    public OrderLogAdapter(Context context, List<Map<String, String>> mListAll) {
        this.context = context;
        this.mListAll = mListAll;
        imageCache = new HashMap<String, SoftReference<Drawable>>();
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

    /**
     * Reuses the passed row view and its tagged ViewWrapper when present, inflating only when
     * there is none to recycle. All three texts are overwritten on every bind.
     */
    public View getView(final int position, View view, ViewGroup viewgroup) {
        ViewWrapper viewWrapper;
        if (view == null) {
            layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.order_log_item, null);
            viewWrapper = new ViewWrapper(view);
            view.setTag(viewWrapper);
        } else {
            viewWrapper = (ViewWrapper) view.getTag();
        }
        mMap = mListAll.get(position);

        // The keys "StateCaption", "LogContent" and "AddTime" fill the three texts in order. A
        // missing key yields null, which a TextView shows as empty text.
        viewWrapper.getIv_title().setText(mMap.get("StateCaption"));
        viewWrapper.getIv_content().setText(mMap.get("LogContent"));
        viewWrapper.getIv_time().setText(mMap.get("AddTime"));

        return view;
    }

    /**
     * Finds each of the three TextViews on first request and keeps it for later binds of the same
     * view.
     */
    class ViewWrapper {
        private View view;
        private TextView iv_title;
        private TextView iv_content;
        private TextView iv_time;

        public ViewWrapper(View view) {
            this.view = view;
        }

        public TextView getIv_title() {
            if (iv_title == null) {
                iv_title = (TextView) view.findViewById(R.id.iv_title);
            }
            return iv_title;
        }

        public TextView getIv_content() {
            if (iv_content == null) {
                iv_content = (TextView) view.findViewById(R.id.iv_content);
            }
            return iv_content;
        }

        public TextView getIv_time() {
            if (iv_time == null) {
                iv_time = (TextView) view.findViewById(R.id.iv_time);
            }
            return iv_time;
        }

    }

}
