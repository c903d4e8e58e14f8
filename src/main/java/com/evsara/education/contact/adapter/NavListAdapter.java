package com.evsara.education.contact.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsara.education.R;

import java.util.List;
import java.util.Map;

/**
 * Adapter over a list of maps, one row per map, with the caption taken from the "pathName" key.
 * The list is held, not copied, so callers must call notifyDataSetChanged after changing it.
 */
public class NavListAdapter extends BaseAdapter {
    private Context context;
    private List<Map<String, String>> mListAll;
    private LayoutInflater layoutInflater;

    private Map<String, String> mMap;
    private onNavClickListener mListener = null;

    public NavListAdapter(Context context, List<Map<String, String>> listAll) {
        this.context = context;
        this.mListAll = listAll;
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
        // Ids are plain positions, so they change whenever items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewWrapper viewWrapper;
        if (view == null) {
            layoutInflater = LayoutInflater.from(context);
            // Inflating with a null parent means the layout params on the XML root are not
            // applied.
            view = layoutInflater.inflate(R.layout.contact_nav_item, null);
            viewWrapper = new ViewWrapper(view);
            view.setTag(viewWrapper);
        } else {
            viewWrapper = (ViewWrapper) view.getTag();
        }

        mMap = mListAll.get(position);

        viewWrapper.getTv_caption().setText(mMap.get("pathName"));
        // Only the first row hides iv_more.
        viewWrapper.getIv_more().setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        return view;
    }

    /**
     * Holds one row's child views, looked up lazily on first use. It is stored in the row's tag,
     * so a recycled row skips findViewById.
     */
    class ViewWrapper {
        private View view;
        private TextView tv_caption;
        private ImageView iv_more;
        private LinearLayout root_view;

        public ViewWrapper(View view) {
            this.view = view;
        }

        public LinearLayout getRootView() {
            if (root_view == null)
                root_view = (LinearLayout) view.findViewById(R.id.root_view);
            return root_view;
        }

        public ImageView getIv_more() {
            if (iv_more == null)
                iv_more = (ImageView) view.findViewById(R.id.iv_more);
            return iv_more;
        }

        public TextView getTv_caption() {
            if (tv_caption == null)
                tv_caption = (TextView) view.findViewById(R.id.tv_caption);
            return tv_caption;
        }
    }

    public void setOnNavClickListener(onNavClickListener listener) {
        this.mListener = listener;
    }

    public interface onNavClickListener {
        void onNavClick(View view, int position);
    }
}
