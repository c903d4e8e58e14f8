/*
 * Binds each row map of a shared list to an inflated row showing time, title, an optional
 * description and a remotely loaded picture. The adapter reads the caller's list directly, so it
 * reflects whatever the owning screen adds or clears once notifyDataSetChanged is called. getView
 * reuses recycled row views and keeps their child views in a ViewWrapper stored as the view's tag,
 * which looks each child up at most once.
 */
package com.evsara.education.activity.adapter;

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

public class ActivityListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * The same list object the caller passed in, not a copy.
     */
    private List<Map<String, String>> mListAll;

    public ActivityListAdapter(Context context, List<Map<String, String>> mArray) {
        this.context = context;
        this.mListAll = mArray;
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
        // Ids are just positions, so a row's id changes whenever rows are inserted or removed
        // before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewWrapper viewWrapper = null;
        // A newly inflated row gets its wrapper attached as a tag; a recycled one already carries
        // it.
        if (view == null) {
            layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.activity_list_item, null);

            viewWrapper = new ViewWrapper(view);
            view.setTag(viewWrapper);
        } else {
            viewWrapper = (ViewWrapper) view.getTag();
        }

        Map<String, String> mMap = mListAll.get(position);
        viewWrapper.getTv_time().setText(mMap.get("TimeInfo"));
        viewWrapper.getTv_caption().setText(mMap.get("ActivityName"));
        // Visibility is set in both branches because a recycled row may still be hidden from an
        // earlier item that had no description.
        if (mMap.get("Desc") == null){
            viewWrapper.getTv_desc().setVisibility(View.GONE);
        }
        else {
            viewWrapper.getTv_desc().setVisibility(View.VISIBLE);
            viewWrapper.getTv_desc().setText(mMap.get("Desc"));
        }
        // The picture address is resourceDownloadUrl followed by the row's AttachURL; the
        // placeholder shows until Glide finishes loading.
        Glide.with(context).load(ParameterUtil.resourceDownloadUrl + mMap.get("AttachURL")).placeholder(R.mipmap.placeholder_picture).into(viewWrapper.getIv_photo());
        return view;
    }

    class ViewWrapper {
        private View view;
        private TextView tv_time;
        private ImageView iv_photo;
        private TextView tv_caption;
        private TextView tv_desc;

        public ViewWrapper(View base) {
            this.view = base;
        }

        public ImageView getIv_photo() {
            // Each getter finds its child view on first use and caches it, so later binds of this
            // row skip findViewById.
            if (iv_photo == null) {
                iv_photo = (ImageView) view.findViewById(R.id.iv_photo);
            }
            return iv_photo;
        }

        public TextView getTv_time() {
            if (tv_time == null) {
                tv_time = (TextView) view.findViewById(R.id.tv_time);
            }
            return tv_time;
        }

        public TextView getTv_caption() {
            if (tv_caption == null) {
                tv_caption = (TextView) view.findViewById(R.id.tv_caption);
            }
            return tv_caption;
        }

        public TextView getTv_desc() {
            if (tv_desc == null) {
                tv_desc = (TextView) view.findViewById(R.id.tv_desc);
            }
            return tv_desc;
        }
    }
}
