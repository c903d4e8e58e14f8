/*
 * Binds course maps from a caller-owned list to rows of course_list_item, showing a title, a type
 * caption, content text and a picture. Row views are recycled through convertView. A ViewWrapper
 * stored as the view tag means each child view is looked up at most once per row.
 */
package com.evsara.education.course.adapter;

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

public class CourseListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * This is the same list object the activity changes. getCount and getView read it live, so the
     * owner must call notifyDataSetChanged after each change.
     */
    private List<Map<String, String>> mListAll;
    private Map<String, String> mMap;

    public CourseListAdapter(Context context, List<Map<String, String>> mListAll)
    {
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
        // Ids are just positions, so they shift when rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewWrapper viewWrapper;
        // A new row gets a fresh ViewWrapper; a recycled row reuses the one saved in its tag.
        if (view == null)
        {
            layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.course_list_item, null);
            viewWrapper = new ViewWrapper(view);
            view.setTag(viewWrapper);
        }
        else
            viewWrapper = (ViewWrapper) view.getTag();
        mMap = mListAll.get(position);
        viewWrapper.getTv_title().setText(mMap.get("CourseName"));
        viewWrapper.getTv_info1().setText(mMap.get("CourseTypeCaption"));
        viewWrapper.getTv_info2().setText(mMap.get("Content"));
        // The image URL is resourceDownloadUrl followed by the row's AttachURL value. The
        // placeholder shows until the load completes and covers any image left on a recycled row.
        Glide.with(context).load(ParameterUtil.resourceDownloadUrl + mMap.get("AttachURL"))
                .placeholder(R.mipmap.placeholder_picture).into(viewWrapper.getIv_img());
        return view;
    }

    /**
     * Holds one row view and finds each child by id on first access, caching the result.
     */
    class ViewWrapper
    {
        private View view;
        private ImageView iv_img;
        private TextView tv_title;
        private TextView tv_info1;
        private TextView tv_info2;

        public ViewWrapper(View view)
        {
            this.view = view;
        }
        public ImageView getIv_img()
        {
            if(iv_img==null)
                iv_img=(ImageView)view.findViewById(R.id.iv_img);
            return iv_img;
        }

        public TextView getTv_title() {
            if(tv_title==null)
                tv_title=(TextView)view.findViewById(R.id.tv_title);
            return tv_title;
        }

        public TextView getTv_info1() {
            if(tv_info1==null)
                tv_info1=(TextView)view.findViewById(R.id.tv_info1);
            return tv_info1;
        }

        public TextView getTv_info2() {
            if(tv_info2==null)
                tv_info2=(TextView)view.findViewById(R.id.tv_info2);
            return tv_info2;
        }
    }
}
