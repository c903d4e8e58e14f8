/*
 * Renders a list of orders, each row a map of string fields, into the order_item layout. getView
 * fills the header texts from the row map and parses the row's "OrderDetail" string into rows for
 * a fresh OrderDetailAdapter on the nested NoScrollListView. It shows the payment and cancel
 * actions only for one order state. Clicks on the log icon, payment and cancel views go to three
 * optional listeners with the row position, so callers look the order up in their own list.
 */
package com.evsara.education.pay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsara.education.R;
import com.evsara.education.utility.StringUtils;
import com.evsara.education.widget.NoScrollListView;

import java.util.List;
import java.util.Map;

public class OrderAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Backing rows, held by reference: getCount, getItem and getView read this list directly, so
     * changes the caller makes to it appear on the next bind.
     */
    private List<Map<String, String>> mListAll;

    /**
     * Each listener stays null until its setter is called; every click handler checks for null, so
     * a tap with no listener set does nothing.
     */
    private onLogClickListener logListener = null;
    private onPaymentClickListener paymentListener = null;
    private onCancelClickListener cancelListener = null;

    public OrderAdapter(Context context, List<Map<String, String>> mListAll) {
        this.context = context;
        this.mListAll = mListAll;
    }

    public interface onLogClickListener {
        public void onLogClick(View v, int index);
    }

    public interface onPaymentClickListener {
        public void onPaymentClick(View v, int index);
    }

    public interface onCancelClickListener {
        public void onCancelClick(View v, int index);
    }

    public int getCount() {
        return mListAll.size();
    }

    public Object getItem(int pos) {
        return mListAll.get(pos);
    }

    /**
     * The row index serves as the id, so ids shift when rows are added or removed ahead of an
     * item.
     */
    public long getItemId(int pos) {
        return pos;
    }

    /**
     * A recycled row keeps its ViewWrapper as tag, so only a new inflation pays for the child
     * lookups. The listeners attached here capture this call's position, so a tap on a recycled
     * row reports the order it now shows.
     */
    public View getView(final int position, View view, ViewGroup viewgroup) {
        ViewWrapper viewWrapper;
        if (view == null) {
            layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.order_item, null);
            viewWrapper = new ViewWrapper(view);
            view.setTag(viewWrapper);
        } else {
            viewWrapper = (ViewWrapper) view.getTag();
        }
        final Map<String, String> mMap = mListAll.get(position);

        viewWrapper.getTv_orgName().setText(mMap.get("OrgName"));
        viewWrapper.getTv_orderState().setText(mMap.get("StateCaption"));
        viewWrapper.getTv_orderCode().setText(mMap.get("OrderCode"));
        viewWrapper.getIv_orderLog().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != logListener) {
                    logListener.onLogClick(v, position);
                }
            }
        });

        NoScrollListView orderDetail_lv = viewWrapper.getOrderDetail_lv();
        // The order's item lines arrive as one string under "OrderDetail" and become row maps for
        // the nested list; a new OrderDetailAdapter is built on every bind.
        List<Map<String, String>> mListDetail = StringUtils.jsonStrToListMap(mMap.get("OrderDetail"));

        OrderDetailAdapter orderDetailAdapter = new OrderDetailAdapter(context, mListDetail);
        orderDetail_lv.setAdapter(orderDetailAdapter);

        // Totals are shown exactly as the strings stored under "TotalNum" and "TotalPrice", with
        // no formatting here.
        viewWrapper.getTv_info1().setText(mMap.get("TotalNum"));
        viewWrapper.getTv_info2().setText(mMap.get("TotalPrice"));

        // Only orders in state 1001 offer payment and cancellation
        if ("1001".equals(mMap.get("OrderState"))) {
            viewWrapper.getOpPayment().setVisibility(View.VISIBLE);
            viewWrapper.getOpPayment().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != paymentListener) {
                        paymentListener.onPaymentClick(v, position);
                    }
                }
            });

            viewWrapper.getOpCancel().setVisibility(View.VISIBLE);
            viewWrapper.getOpCancel().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != cancelListener) {
                        cancelListener.onCancelClick(v, position);
                    }
                }
            });
        } else {
            // Outside that state both actions are hidden. Their earlier listeners stay attached,
            // but a GONE view takes no clicks.
            viewWrapper.getOpCancel().setVisibility(View.GONE);
            viewWrapper.getOpPayment().setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Setters can be called at any time, since the handlers read the field on each click; a
     * listener set after rows are drawn still receives taps.
     */
    public void setOnLogClickListener(onLogClickListener listener) {
        this.logListener = listener;
    }

    public void setOnPaymentClickListener(onPaymentClickListener listener) {
        this.paymentListener = listener;
    }

    public void setOnCancelClickListener(onCancelClickListener listener) {
        this.cancelListener = listener;

    }

    /**
     * Holds one row view and finds each child on first request, keeping it so later binds of the
     * same recycled view skip findViewById.
     */
    class ViewWrapper {
        private View view;
        private TextView tv_orgName;
        private TextView tv_orderState;
        private TextView tv_orderCode;
        private TextView tv_info1;
        private TextView tv_info2;
        private TextView opCancel;
        private TextView opPayment;
        private ImageView iv_orderLog;
        private NoScrollListView orderDetail_lv;

        public ViewWrapper(View view) {
            this.view = view;
        }

        public TextView getTv_orgName() {
            if (tv_orgName == null) {
                tv_orgName = (TextView) view.findViewById(R.id.tv_orgName);
            }
            return tv_orgName;
        }

        public TextView getTv_orderState() {
            if (tv_orderState == null) {
                tv_orderState = (TextView) view.findViewById(R.id.tv_orderState);
            }
            return tv_orderState;
        }

        public ImageView getIv_orderLog() {
            if (iv_orderLog == null) {
                iv_orderLog = (ImageView) view.findViewById(R.id.iv_orderLog);
            }
            return iv_orderLog;
        }

        public TextView getTv_orderCode() {
            if (tv_orderCode == null) {
                tv_orderCode = (TextView) view.findViewById(R.id.tv_orderCode);
            }
            return tv_orderCode;
        }

        public TextView getTv_info1() {
            if (tv_info1 == null) {
                tv_info1 = (TextView) view.findViewById(R.id.tv_info1);
            }
            return tv_info1;
        }

        public NoScrollListView getOrderDetail_lv() {
            if (orderDetail_lv == null) {
                orderDetail_lv = (NoScrollListView) view.findViewById(R.id.orderDetail_lv);
            }
            return orderDetail_lv;
        }

        public TextView getTv_info2() {
            if (tv_info2 == null) {
                tv_info2 = (TextView) view.findViewById(R.id.tv_info2);
            }
            return tv_info2;
        }

        public TextView getOpPayment() {
            if (opPayment == null) {
                opPayment = (TextView) view.findViewById(R.id.op_payment);
            }
            return opPayment;
        }

        public TextView getOpCancel() {
            if (opCancel == null) {
                opCancel = (TextView) view.findViewById(R.id.op_cancel);
            }
            return opCancel;
        }

    }

}
