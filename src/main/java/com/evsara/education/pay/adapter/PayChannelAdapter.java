/*
 * Shows the payment channels to choose from, one pay_channel row per string map, as a CheckBox
 * caption with a logo picked by channel code. getView sets the CheckBox's selected state from the
 * map's "isSelect" value. Taps go to the optional listener with the row position. The shown
 * selection follows only "isSelect", as read on the next bind.
 */
package com.evsara.education.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.evsara.education.R;

import java.util.List;
import java.util.Map;

public class PayChannelAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    private List<Map<String, String>> mListAll;
    private onCheckItemClickListener checkListener = null;

    public PayChannelAdapter(Context context, List<Map<String, String>> mListAll) {
        this.context = context;
        this.mListAll = mListAll;
    }

    public interface onCheckItemClickListener {
        public void onCheckItemClick(View v, int index);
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
            view = layoutInflater.inflate(R.layout.pay_channel, null);
            viewWrapper = new ViewWrapper(view);
            view.setTag(viewWrapper);
        } else {
            viewWrapper = (ViewWrapper) view.getTag();
        }
        final Map<String, String> mMap = mListAll.get(position);

        // Every row must carry "isSelect", because equals is called on the value directly; a
        // missing key throws a NullPointerException. Only "1" marks the row selected, and the
        // other branch clears a state a recycled view may still carry.
        if (mMap.get("isSelect").equals("1")) {
            viewWrapper.getTv_caption().setSelected(true);
        } else {
            viewWrapper.getTv_caption().setSelected(false);
        }

        // Only "AliPay" and "WXPay" have a logo. Any other code shows none, so a recycled row
        // drops its earlier logo.
        if ("AliPay".equals(mMap.get("Code"))) {
            viewWrapper.getIv_type().setImageResource(R.mipmap.alipay_logo);
        } else if ("WXPay".equals(mMap.get("Code"))) {
            viewWrapper.getIv_type().setImageResource(R.mipmap.wxpay_logo);
        } else {
            viewWrapper.getIv_type().setImageDrawable(null);
        }

        // The listener goes on the CheckBox itself and captures this bind's position, so a
        // recycled row reports the channel it now shows.
        viewWrapper.getTv_caption().setText(mMap.get("Caption"));
        viewWrapper.getTv_caption().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != checkListener) {
                    checkListener.onCheckItemClick(v, position);
                }
            }
        });
        return view;
    }

    /**
     * May be set before or after rows are bound, since each tap reads the field at that moment;
     * with none set, taps are ignored here.
     */
    public void setOnCheckItemClickListener(onCheckItemClickListener listener) {
        this.checkListener = listener;
    }

    /**
     * Caches the CheckBox and logo ImageView of one row after the first lookup.
     */
    class ViewWrapper {
        private View view;
        private ImageView iv_type;
        private CheckBox tv_caption;

        public ViewWrapper(View view) {
            this.view = view;
        }

        public CheckBox getTv_caption() {
            if (tv_caption == null) {
                tv_caption = (CheckBox) view.findViewById(R.id.tv_caption);
            }
            return tv_caption;
        }

        public ImageView getIv_type() {
            if (iv_type == null) {
                iv_type = (ImageView) view.findViewById(R.id.iv_type);
            }
            return iv_type;
        }

    }

}
