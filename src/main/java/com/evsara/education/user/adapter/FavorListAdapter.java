/*
 * Shows a list of favourites, each a string map, as rows built from favor_list_item. getView
 * inflates a row only when none is offered for reuse, keeps its child views in a ViewWrapper
 * stored as the row's tag, and fills the title, the content and an image that Glide loads from the
 * map. A tap on the row's right-hand text is passed, with the row position, to the listener last
 * set through setOnRightItemClickListener; if none is set, the tap does nothing.
 */
package com.evsara.education.user.adapter;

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

public class FavorListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * The caller's list is held by reference, and each map is read for the keys Title, Content and
     * AttachURL.
     */
    private List<Map<String,String>> mListAll;
    private onRightItemClickListener mListener = null;

    public FavorListAdapter(Context context, List<Map<String, String>> mListAll) {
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
        // Ids are just positions, so a row's id changes whenever items are inserted or removed
        // before it.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
        View view;
        ViewWrapper viewWrapper;
        // A null convertView means no recycled row is offered, so a new row is inflated and its
        // wrapper attached as the tag. A recycled row reuses the wrapper it received when it was
        // first built.
        if (convertView == null) {
            layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.favor_list_item, null);
            viewWrapper = new ViewWrapper(view);
            view.setTag(viewWrapper);
        } else {
            view = convertView;
            viewWrapper = (ViewWrapper) view.getTag();
        }
        Map<String, String> mMap = mListAll.get(position);
        viewWrapper.getTv_title().setText(mMap.get("Title"));
        viewWrapper.getTv_content().setText(mMap.get("Content"));
        viewWrapper.getRightTxt().setVisibility(View.VISIBLE);

        // A new listener is set on every bind because a recycled row may now show a different
        // position. The final position captured here is the one reported to the listener.
        viewWrapper.getRightTxt().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onRightItemClick(v, position);
                }
            }
        });

        // The image URL is ParameterUtil.resourceDownloadUrl followed by the row's AttachURL
        // value, and the placeholder shows until loading finishes.
        Glide.with(context)
                .load(ParameterUtil.resourceDownloadUrl + mMap.get("AttachURL"))
                .placeholder(R.mipmap.placeholder_picture)
                .crossFade()
                .into(viewWrapper.getIv_img());
        return view;
    }

    /**
     * 创建一个回调接口
     */
    public interface onRightItemClickListener {
        void onRightItemClick(View v, int position);
    }

    /**
     * 在activity中设置监听的方法
     */
    public void setOnRightItemClickListener(onRightItemClickListener listener){
        mListener = listener;
    }

    /**
     * Each getter looks up its view by id on the first call only and returns the cached reference
     * afterwards, so a row is searched at most once per child view.
     */
    class ViewWrapper {
        private View view;
        private ImageView iv_img;
        private TextView tv_title;
        private TextView item_right_txt;
        private TextView tv_content;

        public ViewWrapper(View view) {
            this.view = view;
        }

        public ImageView getIv_img() {
            if (iv_img == null) {
                iv_img = (ImageView) view.findViewById(R.id.iv_img);
            }
            return iv_img;
        }

        public TextView getTv_title() {
            if (tv_title == null) {
                tv_title = (TextView) view.findViewById(R.id.tv_title);
            }
            return tv_title;
        }

        public TextView getTv_content() {
            if (tv_content == null) {
                tv_content = (TextView) view.findViewById(R.id.tv_content);
            }
            return tv_content;
        }

        public TextView getRightTxt() {
            if (item_right_txt == null) {
                item_right_txt = (TextView) view.findViewById(R.id.item_right_txt);
            }
            return item_right_txt;
        }
    }
}
