package com.evsara.education.profile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsara.education.R;
import com.evsara.education.db.model.Classs;

import java.util.List;

/**
 * 班级选择适配器: each stored class with its member count; the current one is ticked.
 */
public class ClassSelectAdapter extends BaseAdapter {

    private Context mContext;
    private List<Classs> mList;

    public ClassSelectAdapter(Context context, List<Classs> mList) {
        this.mContext = context;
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
            convertView = LayoutInflater.from(mContext).inflate(R.layout.class_select_item, null);
            viewWrapper = new ViewWrapper(convertView);
            convertView.setTag(viewWrapper);
        } else {
            viewWrapper = (ViewWrapper) convertView.getTag();
        }
        Classs classs = mList.get(position);
        viewWrapper.getTv_caption().setText(classs.getClassCaption());
        viewWrapper.getTv_count().setText(classs.getMemberCount() + "人");
        viewWrapper.getIv_selector().setVisibility(classs.getBlnCurrent() == 1 ? View.VISIBLE : View.GONE);
        return convertView;
    }

    class ViewWrapper {
        private View view;
        private TextView tv_caption;
        private TextView tv_count;
        private ImageView iv_selector;

        public ViewWrapper(View view) {
            this.view = view;
        }

        public TextView getTv_caption() {
            if (tv_caption == null) {
                tv_caption = (TextView) view.findViewById(R.id.tv_caption);
            }
            return tv_caption;
        }

        public TextView getTv_count() {
            if (tv_count == null) {
                tv_count = (TextView) view.findViewById(R.id.tv_count);
            }
            return tv_count;
        }

        public ImageView getIv_selector() {
            if (iv_selector == null) {
                iv_selector = (ImageView) view.findViewById(R.id.iv_selector);
            }
            return iv_selector;
        }
    }
}
