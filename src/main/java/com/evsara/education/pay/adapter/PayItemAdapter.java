/*
 * Lists payable items from string maps in the pay_item layout: name, price text, content, an
 * optional time, and an action button labelled from the item's pay code. Button taps go to the
 * single optional listener with the row position.
 */
package com.evsara.education.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evsara.education.R;

import java.util.List;
import java.util.Map;

public class PayItemAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    private List<Map<String, String>> mListAll;
    private onDoItemClickListener doListener = null;

    public PayItemAdapter(Context context, List<Map<String, String>> mListAll) {
        this.context = context;
        this.mListAll = mListAll;
    }

    public interface onDoItemClickListener {
        public void onDoItemClick(View v, int index);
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
            view = layoutInflater.inflate(R.layout.pay_item, null);
            viewWrapper = new ViewWrapper(view);
            view.setTag(viewWrapper);
        } else {
            viewWrapper = (ViewWrapper) view.getTag();
        }
        final Map<String, String> mMap = mListAll.get(position);

        viewWrapper.getTv_caption().setText(mMap.get("ItemName"));
        viewWrapper.getTv_price().setText(mMap.get("PriceInfo"));

        viewWrapper.getTv_content().setText(mMap.get("Content"));

        // A missing "TimeInfo" hides the time with INVISIBLE, which keeps its space so the row
        // layout does not shift. A present value makes the time visible again on a recycled row.
        if (mMap.get("TimeInfo") == null) {
            viewWrapper.getTv_time().setVisibility(View.INVISIBLE);
        } else {
            viewWrapper.getTv_time().setVisibility(View.VISIBLE);
            viewWrapper.getTv_time().setText(mMap.get("TimeInfo"));
        }
        // Every row must have a "PayCode", since contains is called on it directly. The checks are
        // substring matches in order, so a code containing both "sms" and "mobile" gets the
        // pay_sms label, and a code with neither hides the button.
        if (mMap.get("PayCode").contains("sms")) {
            viewWrapper.getBtn_do().setVisibility(View.VISIBLE);
            viewWrapper.getBtn_do().setText(context.getString(R.string.pay_sms));
        } else if (mMap.get("PayCode").contains("mobile")) {
            viewWrapper.getBtn_do().setVisibility(View.VISIBLE);
            viewWrapper.getBtn_do().setText(context.getString(R.string.pay_mobile));
        } else {
            viewWrapper.getBtn_do().setVisibility(View.GONE);
        }


        // Attached on every bind, even when the button is GONE, so whenever the button shows it
        // reports the current position; a GONE view receives no clicks.
        viewWrapper.getBtn_do().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != doListener) {
                    doListener.onDoItemClick(v, position);
                }
            }
        });
        return view;
    }

    /**
     * Replaces any earlier listener. Handlers read the field when clicked, so setting it after the
     * list is drawn still takes effect.
     */
    public void setOnDoItemClickListener(onDoItemClickListener listener) {
        this.doListener = listener;
    }

    /**
     * Looks up each of the five child views on first use and keeps it, so a recycled row view
     * resolves them only once.
     */
    class ViewWrapper {
        private View view;
        private TextView tv_price;
        private TextView tv_caption;
        private TextView tv_time;
        private TextView tv_content;
        private TextView btn_do;

        public ViewWrapper(View view) {
            this.view = view;
        }

        public TextView getTv_price() {
            if (tv_price == null) {
                tv_price = (TextView) view.findViewById(R.id.tv_price);
            }
            return tv_price;
        }

        public TextView getTv_caption() {
            if (tv_caption == null) {
                tv_caption = (TextView) view.findViewById(R.id.tv_caption);
            }
            return tv_caption;
        }

        public TextView getTv_time() {
            if (tv_time == null) {
                tv_time = (TextView) view.findViewById(R.id.tv_time);
            }
            return tv_time;
        }

        public TextView getTv_content() {
            if (tv_content == null) {
                tv_content = (TextView) view.findViewById(R.id.tv_content);
            }
            return tv_content;
        }

        public TextView getBtn_do() {
            if (btn_do == null) {
                btn_do = (TextView) view.findViewById(R.id.btn_do);
            }
            return btn_do;
        }

    }

}
