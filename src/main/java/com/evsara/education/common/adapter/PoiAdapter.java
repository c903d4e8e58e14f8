/*
 * Lists places as selectable rows, each with a name line, an address line and a marker shown when
 * the row is selected. getView reuses recycled rows with their tagged ViewWrapper and reads name,
 * address and isSelect from the row map.
 */
package com.evsara.education.common.adapter;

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

public class PoiAdapter extends BaseAdapter {

    private Context context;
    /**
     * Values are Objects; name and address are shown through toString, so both must be present and
     * non-null in every map.
     */
    private List<Map<String, Object>> mListAll;
    private LayoutInflater layoutInflater;
    /**
     * Holds the map of the row bound most recently; each getView call overwrites it.
     */
    private Map<String, Object> mMap;

    public PoiAdapter(Context context, List<Map<String,Object>> mListAll)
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
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewWrapper viewWrapper = null;
        View view = convertView;
        if (view == null) {
            layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.list_item_selector, null);
            viewWrapper = new ViewWrapper(view);
            view.setTag(viewWrapper);
        } else {
            viewWrapper = (ViewWrapper) view.getTag();
        }

        mMap = mListAll.get(position);

        viewWrapper.getTv_info1().setText(mMap.get("name").toString()); // 位置
        viewWrapper.getTv_info2().setText(mMap.get("address").toString());  // 地址
        // Only the String "0" hides the marker, and INVISIBLE keeps its space so the texts do not
        // shift; any other value, null included, shows it. Both branches set visibility, so a
        // recycled row never keeps its old state.
        if ("0".equals(mMap.get("isSelect")))
        {
            viewWrapper.getIv_selector().setVisibility(View.INVISIBLE);
        }
        else {
            viewWrapper.getIv_selector().setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Caches the two text views and the marker after their first lookup.
     */
    class ViewWrapper {

        private View view;
        private TextView tv_info1;
        private TextView tv_info2;
        private ImageView iv_selector;

        public ViewWrapper(View view) {
            this.view = view;
        }

        public TextView getTv_info1() {
            if (tv_info1 == null) {
                tv_info1 = (TextView) view.findViewById(R.id.tv_info1);
            }

            return tv_info1;
        }

        public TextView getTv_info2() {
            if (tv_info2 == null) {
                tv_info2 = (TextView) view.findViewById(R.id.tv_info2);
            }

            return tv_info2;
        }

        public ImageView getIv_selector() {
            if (iv_selector == null) {
                iv_selector = (ImageView) view.findViewById(R.id.iv_selector);
            }

            return iv_selector;
        }
    }

}
