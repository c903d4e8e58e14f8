package com.evsara.education.notice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evsara.education.R;

import java.util.List;
import java.util.Map;

/**
 * 通知列表适配器: the title, the notice date and the days left.
 */
public class NoticeItemAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, String>> mList;

    public NoticeItemAdapter(Context context, List<Map<String, String>> mList) {
        this.context = context;
        this.mList = mList;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewWrapper viewWrapper;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.notice_list_item, null);
            viewWrapper = new ViewWrapper(convertView);
            convertView.setTag(viewWrapper);
        } else {
            viewWrapper = (ViewWrapper) convertView.getTag();
        }
        Map<String, String> mMap = mList.get(position);
        viewWrapper.getTv_title().setText(mMap.get("NoticeTitle"));
        viewWrapper.getTv_date().setText(mMap.get("NoticeDate"));
        viewWrapper.getTv_day().setText(context.getString(R.string.day_set, mMap.get("DiffDay")));
        return convertView;
    }

    class ViewWrapper {
        private View view;
        private TextView tv_title, tv_date, tv_day;

        public ViewWrapper(View view) {
            this.view = view;
        }

        public TextView getTv_title() {
            if (tv_title == null) {
                tv_title = (TextView) view.findViewById(R.id.tv_title);
            }
            return tv_title;
        }

        public TextView getTv_date() {
            if (tv_date == null) {
                tv_date = (TextView) view.findViewById(R.id.tv_date);
            }
            return tv_date;
        }

        public TextView getTv_day() {
            if (tv_day == null) {
                tv_day = (TextView) view.findViewById(R.id.tv_day);
            }
            return tv_day;
        }
    }
}
