/*
 * Shows the search-history entries from a list of maps in a list view, one row per map, with the
 * row text taken from each map's "SearchKey" value. Each row has a remove icon whose click is
 * passed to a listener set by the owning screen together with the row position, and the adapter
 * itself never changes the list. Rows are recycled by keeping a ViewWrapper in the row view's tag,
 * so view lookups happen at most once per inflated row.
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

public class SearchHisAdapter extends BaseAdapter {
    /**
     * The list is kept by reference, so changes made by the caller show up after the adapter is
     * told its data changed.
     */
    private List<Map<String, Object>> mListAll;
    private Context context;
    private LayoutInflater layoutInflater;
    private onRemoveClickListener removeListener = null;
    public SearchHisAdapter(Context _con , List<Map<String,Object>> _MapListAll){
    	context = _con;
        mListAll = _MapListAll;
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
        View view = convertView;
        ViewWrapper viewWrapper;
        if (view == null) {
            layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.search_his_item, null);
            viewWrapper = new ViewWrapper(view);
            view.setTag(viewWrapper);
        } else {
            viewWrapper = (ViewWrapper) view.getTag();
        }
        Map<String, Object> mMap = mListAll.get(position);
        // Each map must hold a non-null "SearchKey", since toString is called on it directly.
        viewWrapper.getTv_caption().setText(mMap.get("SearchKey").toString());
        // The click listener is set again on every bind, so a recycled row reports its current
        // position rather than the one it was first built for.
        viewWrapper.getIv_remove().setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Without a registered listener, taps on the remove icon do nothing.
                if(removeListener != null){
                    removeListener.onRemoveItemClick(view,position);
                }
            }
        });
        return view;
    }

    public void setOnRemoveItemClickListener(onRemoveClickListener _listener){
        removeListener = _listener;
    }

    public interface onRemoveClickListener {
        void onRemoveItemClick(View v,int position);
    }

    /**
     * Caches the caption and remove views of one row, finding each on first access and returning
     * the stored reference after that.
     */
    class ViewWrapper {
        private View view;
        private TextView tv_caption;
        private ImageView iv_remove;

        public ViewWrapper(View view) {
            this.view = view;
        }
        public TextView getTv_caption(){
            if (tv_caption == null) {
                tv_caption = (TextView) view.findViewById(R.id.tv_caption);
            }
            return tv_caption;
        }
        public ImageView getIv_remove(){
            if (iv_remove == null) {
                iv_remove = (ImageView) view.findViewById(R.id.iv_remove);
            }
            return iv_remove;
        }

    }
}
