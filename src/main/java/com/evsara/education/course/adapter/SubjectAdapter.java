/*
 * Fills a grid with subject cells, each a square panel of side w showing an icon and a name taken
 * from a string map. getView reuses cells through a ViewWrapper in the view tag, sizes the panel,
 * and then either blanks the cell or sets the subject name and loads its icon with Glide from the
 * resource download base URL.
 */
package com.evsara.education.course.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evsara.education.R;
import com.evsara.education.utility.ParameterUtil;

import java.util.List;
import java.util.Map;

/**
 * 科目网格适配器
 *
 */
public class SubjectAdapter extends BaseAdapter {
    private Context context;
    private List<Map<String, String>> mListAll;
    private LayoutInflater layoutInflater;
    /**
     * Side length in pixels used for both width and height of each cell's panel, given once in the
     * constructor.
     */
    private int w=0;
    public SubjectAdapter(Context context,List<Map<String, String>> mListAll,int w){
        this.context = context;
        this.mListAll = mListAll;
        this.w=w;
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
        if(convertView == null){
            layoutInflater=LayoutInflater.from(context);
            convertView = layoutInflater.inflate(R.layout.grid_item, null);
            viewWrapper =new ViewWrapper(convertView);
            convertView.setTag(viewWrapper);
        }else{
            viewWrapper=(ViewWrapper)convertView.getTag();
        }
        Map<String, String> mMap = mListAll.get(position);

        // Width and height both take w, so w = 200 gives a 200 by 200 panel.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, w);
        viewWrapper.getLl_panel().setLayoutParams(params);

        // Clears any background resource left on a recycled icon view.
        viewWrapper.getIv_icon().setBackgroundResource(0);

        // A SubjectID of "0" is drawn as an empty cell; text and image are cleared explicitly
        // because a recycled view may still show another subject.
        if (mMap.get("SubjectID").equals("0")){
            viewWrapper.getTv_name().setText("");
            viewWrapper.getIv_icon().setImageBitmap(null);
        }else{
            viewWrapper.getTv_name().setText(mMap.get("SubjectName"));
            // The icon URL is the download base and IconURL joined with no separator, so the
            // stored values must supply the slash between them; the default subject icon shows
            // until the image loads.
            Glide.with(context).load(ParameterUtil.resourceDownloadUrl + mMap.get("IconURL")).placeholder(R.mipmap.ic_subject_default).into(viewWrapper.getIv_icon());
        }
        return convertView;
    }

    /**
     * Looks up each child view once and caches it for the life of the inflated cell.
     */
    class ViewWrapper{
        private View view;

        private LinearLayout ll_panel;
        private ImageView iv_icon;
        private TextView tv_name;

        public ViewWrapper(View view){
            this.view = view;
        }

        public LinearLayout getLl_panel() {
            if(ll_panel==null){
                ll_panel = (LinearLayout) view.findViewById(R.id.ll_panel);
            }
            return ll_panel;
        }
        public ImageView getIv_icon() {
            if(iv_icon==null){
                iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
            }
            return iv_icon;
        }

        public TextView getTv_name() {
            if(tv_name==null){
                tv_name = (TextView) view.findViewById(R.id.tv_name);
            }
            return tv_name;
        }
    }
}
