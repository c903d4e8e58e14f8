/*
 * Turns the list of string maps shared with DocListActivity into rows of the docs_item layout,
 * each showing an article title and, when it starts a new catalog, a catalog header. It keeps the
 * caller's list itself rather than a copy, so rows the activity adds appear after
 * notifyDataSetChanged. Each row view carries a ViewWrapper in its tag, which finds the row's
 * child views once and reuses them when the view is recycled.
 */
package com.evsara.education.docs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsara.education.R;

import java.util.List;
import java.util.Map;

public class DocListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    private List<Map<String, String>> mListAll;
    /**
     * Scratch field overwritten on every getView call with the map of the row being bound.
     */
    private Map<String, String> mMap;

    public DocListAdapter(Context context, List<Map<String, String>> mListAll) {
        super();
        this.context = context;
        this.mListAll = mListAll;
    }

    public int getCount() {
        return mListAll.size();
    }

    public Object getItem(int item) {
        return mListAll.get(item);

    }

    /**
     * Item ids are simply positions.
     */
    public long getItemId(int id) {
        return id;

    }

    /**
     * Shared field reassigned on each getView call to the wrapper of the row being bound.
     */
    ViewWrapper viewWrapper = null;

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {
            layoutInflater = LayoutInflater.from(context);
            // A recycled convertView skips this branch and reuses the wrapper stored in its tag.
            view = layoutInflater.inflate(R.layout.docs_item, null);
            viewWrapper = new ViewWrapper(view);
            view.setTag(viewWrapper);
        } else {
            viewWrapper = (ViewWrapper) view.getTag();
        }

        mMap = mListAll.get(index);

        // 同一目录下的连续条目只在第一条显示目录标题
        String catalogID = mMap.get("CatalogID");
        // For CatalogIDs A, A, B the header shows on rows 0 and 2 and is hidden on row 1; each
        // branch sets visibility explicitly because a recycled view may still have its header
        // hidden or shown from an earlier row.
        if (index == 0) {
            viewWrapper.getLl_catalog().setVisibility(View.VISIBLE);
            viewWrapper.getTv_catalog().setText(mMap.get("CatalogName"));
        } else {
            String lastCatalogID = mListAll.get(index - 1).get("CatalogID");
            if (lastCatalogID.equals(catalogID)) {
                viewWrapper.getLl_catalog().setVisibility(View.GONE);
            } else {
                viewWrapper.getLl_catalog().setVisibility(View.VISIBLE);
                viewWrapper.getTv_catalog().setText(mMap.get("CatalogName"));
            }
        }
        viewWrapper.getTv_article().setText(mMap.get("Title"));

        return view;
    }

    /**
     * Each getter looks up its view in the row on first use and returns the cached reference
     * afterwards.
     */
    class ViewWrapper {
        private View view;

        private TextView tv_catalog;
        private TextView tv_article;
        private LinearLayout ll_catalog;

        public ViewWrapper(View view) {
            super();
            this.view = view;
        }

        public LinearLayout getLl_catalog() {
            if (ll_catalog == null)
                ll_catalog = (LinearLayout) view.findViewById(R.id.ll_catalog);
            return ll_catalog;
        }

        public TextView getTv_catalog() {
            if (tv_catalog == null)
                tv_catalog = (TextView) view.findViewById(R.id.tv_catalog);
            return tv_catalog;
        }

        public TextView getTv_article() {
            if (tv_article == null)
                tv_article = (TextView) view.findViewById(R.id.tv_article);
            return tv_article;
        }

    }

}
