/*
 * Lists feedback entries as rows of lesson_feedback_item, each showing the EvaName text and a lock
 * or unlock icon chosen from ProfileID. It renders a list owned by the caller, who calls
 * notifyDataSetChanged after changing it. Row views are recycled with a ViewWrapper stored in the
 * view tag.
 */
package com.evsara.education.course.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsara.education.R;

import java.util.List;
import java.util.Map;

public class LessonFeedbakAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    private List<Map<String, String>> mListAll;
    private Map<String, String> mMap;

    public LessonFeedbakAdapter(Context context, List<Map<String, String>> mListAll)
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewWrapper viewWrapper;
        if (view == null)
        {
            layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.lesson_feedback_item, null);
            viewWrapper = new ViewWrapper(view);
            view.setTag(viewWrapper);
        }
        else
            viewWrapper = (ViewWrapper) view.getTag();

        // mMap is only a scratch field that each getView call overwrites.
        mMap = mListAll.get(position);
        viewWrapper.getTv_evaName().setText(mMap.get("EvaName"));

        // Only the exact string "0" shows the lock icon, and any other string, such as "12", shows
        // the unlock icon. Both branches set the image, so a recycled row is always updated.
        if(mMap.get("ProfileID").equals("0"))
            viewWrapper.getIv_lockStatus().setImageResource(R.mipmap.icon_info_lock);
        else
            viewWrapper.getIv_lockStatus().setImageResource(R.mipmap.icon_info_unlock);

        return view;
    }

    /**
     * Looks up each child view by id on first use and reuses that reference afterward.
     */
    class ViewWrapper
    {
        private View view;
        private TextView tv_evaName;
        private ImageView iv_lockStatus;

        public ViewWrapper(View view)
        {
            this.view = view;
        }

        public TextView getTv_evaName()
        {
            if(tv_evaName==null)
                tv_evaName=(TextView)view.findViewById(R.id.tv_evaName);
            return tv_evaName;
        }

        public ImageView getIv_lockStatus()
        {
            if(iv_lockStatus==null)
                iv_lockStatus=(ImageView)view.findViewById(R.id.iv_lockStatus);
            return iv_lockStatus;
        }
    }
}
