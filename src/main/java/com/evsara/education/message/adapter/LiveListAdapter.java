package com.evsara.education.message.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsara.education.R;
import com.evsara.education.utility.DateUtils;

import java.util.List;
import java.util.Map;

/**
 * 系统消息列表Adapter: title, time, content, and a dot while the message is unread.
 */
public class LiveListAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, String>> mListAll;

    public LiveListAdapter(Context context, List<Map<String, String>> mListAll) {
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
    public View getView(int position, View view, ViewGroup parent) {
        ViewWrapper viewWrapper;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.live_list_item, null);
            viewWrapper = new ViewWrapper(view);
            view.setTag(viewWrapper);
        } else
            viewWrapper = (ViewWrapper) view.getTag();

        Map<String, String> mMap = mListAll.get(position);
        viewWrapper.getTv_title().setText(mMap.get("Title"));
        viewWrapper.getTv_time().setText(DateUtils.getDayTime(mMap.get("AddTime")));
        viewWrapper.getTv_content().setText(mMap.get("Content"));
        viewWrapper.getIv_indicator().setVisibility("0".equals(mMap.get("ReadMark")) ? View.VISIBLE : View.GONE);
        return view;
    }

    class ViewWrapper {

        private View view;
        private ImageView iv_indicator;
        private TextView tv_title;
        private TextView tv_time;
        private TextView tv_content;

        public ViewWrapper(View view) {
            this.view = view;
        }

        public ImageView getIv_indicator() {
            if (iv_indicator == null) {
                iv_indicator = (ImageView) view.findViewById(R.id.iv_indicator);
            }
            return iv_indicator;
        }

        public TextView getTv_title() {
            if (tv_title == null) {
                tv_title = (TextView) view.findViewById(R.id.tv_title);
            }
            return tv_title;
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
    }
}
