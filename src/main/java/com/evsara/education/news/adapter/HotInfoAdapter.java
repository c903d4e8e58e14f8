/*
 * Shows a text-only list in which each row is a string map supplying a title, an added time and a
 * keyword. getView inflates R.layout.hotinfo_list_item only when no recycled row is given and
 * stores a ViewWrapper in the row's tag. On every call it overwrites all three text views from the
 * map at that position, so nothing from a recycled row's earlier content remains.
 */
package com.evsara.education.news.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evsara.education.R;

import java.util.List;
import java.util.Map;

public class HotInfoAdapter extends BaseAdapter {

    private List<Map<String, String>> mListAll;//数据集合
    /**
     * Holds the map of the row most recently bound by getView; it is reassigned on every call.
     */
    private Map<String, String> mMap;

    private LayoutInflater layoutInflater;

    private Context context; //上下文

    public HotInfoAdapter(Context context, List<Map<String, String>> mListAll) {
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
            convertView = layoutInflater.inflate(R.layout.hotinfo_list_item, null);
            viewWrapper = new ViewWrapper(convertView);
            convertView.setTag(viewWrapper);
        } else {
            viewWrapper = (ViewWrapper) convertView.getTag();
        }

        // getView indexes the list directly, so position must lie between 0 and getCount() - 1,
        // which is mListAll.size() - 1.
        mMap = mListAll.get(position);

        //显示标题
        viewWrapper.getMainTitle().setText(mMap.get("Title"));
        viewWrapper.getMain_time().setText(mMap.get("AddTime"));
        viewWrapper.getMainKeyword().setText(mMap.get("Keyword"));

        return convertView;
    }

    /**
     * Caches the three text views of one row, each found by id the first time its getter runs.
     */
    class ViewWrapper {
        private TextView main_title;
        private TextView main_time;
        private TextView main_keyword;

        private View view;

        public ViewWrapper(View view) {
            this.view = view;
        }

        public TextView getMainTitle() {
            if (main_title == null) {
                main_title = (TextView) view.findViewById(R.id.main_title);
            }
            return main_title;
        }

        public TextView getMain_time() {
            if (main_time == null) {
                main_time = (TextView) view.findViewById(R.id.main_time);
            }
            return main_time;
        }

        public TextView getMainKeyword() {
            if (main_keyword == null) {
                main_keyword = (TextView) view.findViewById(R.id.main_keyword);
            }
            return main_keyword;
        }
    }
}
