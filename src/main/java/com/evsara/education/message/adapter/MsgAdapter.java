/*
 * Binds a list of string maps to rows of the msg_item layout, one map per row, reading the keys
 * Caption, Content, urCount, direction, AuthorID and AvatarTS. Recycled rows keep a ViewWrapper in
 * their tag, so each row's child views are looked up once. A tap on a row's right-side text is
 * passed on with the row position to the listener given to setOnRightItemClickListener, if one has
 * been set.
 */
package com.evsara.education.message.adapter;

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
import com.evsara.education.widget.RoundImageView;

import java.util.List;
import java.util.Map;

/**
 * 消息列表Adapter
 */
public class MsgAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * Held by reference from the constructor, so getCount and getView read whatever the caller's
     * list holds at that moment.
     */
    private List<Map<String, String>> mListAll;
    /**
     * Null until setOnRightItemClickListener is called; right-side taps do nothing while it is
     * null.
     */
    private onRightItemClickListener mListener = null;

    public MsgAdapter(Context context, List<Map<String, String>> listAll) {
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
        // The row id is the row's index, so a row's id changes when rows are inserted or removed
        // before it.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewWrapper viewWrapper;
        // A null view means there is no recycled row, so a new one is inflated and given a fresh
        // ViewWrapper; otherwise the wrapper stored in the tag is reused.
        if (view == null) {
            layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.msg_item, null);
            viewWrapper = new ViewWrapper(view);
            view.setTag(viewWrapper);
        } else
            viewWrapper = (ViewWrapper) view.getTag();

        Map<String, String> mMap = mListAll.get(position);

        viewWrapper.getTv_caption().setText(mMap.get("Caption"));
        viewWrapper.getTv_content().setText(mMap.get("Content"));

        // The badge is shown for any urCount except the exact string "0"; for example "3" shows a
        // badge reading 3, while "0" hides it and frees its space.
        if (!"0".equals(mMap.get("urCount"))) {
            viewWrapper.getTv_number().setVisibility(View.VISIBLE);
            viewWrapper.getTv_number().setText(mMap.get("urCount"));
        } else
            viewWrapper.getTv_number().setVisibility(View.GONE);

        // Only the exact value "send" picks the send icon; any other value, or a missing key,
        // picks the received icon.
        if ("send".equals(mMap.get("direction"))) {
            viewWrapper.getIv_direction().setImageResource(R.mipmap.icon_cts_send);
        } else {
            viewWrapper.getIv_direction().setImageResource(R.mipmap.icon_cts_revice);
        }

        // 头像异步加载
        Glide.with(context).load(ParameterUtil.resourceDownloadUrl + mMap.get("AuthorID") + "/avatar/header.jpg?"
                + mMap.get("AvatarTS")).placeholder(R.mipmap.cts_user_d_avatar).centerCrop().into(viewWrapper.getIv_avatar());

        // Each bind makes the right text visible and installs a new listener that captures this
        // call's position, so a recycled row reports the position it shows now, not the one it was
        // created for.
        viewWrapper.getItem_right_txt().setVisibility(View.VISIBLE);
        viewWrapper.getItem_right_txt().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 回调并传入item的位置
                if (mListener != null) {
                    mListener.onRightItemClick(v, position);
                }
            }
        });
        return view;
    }


    // 右侧按钮点击事件
    public void setOnRightItemClickListener(onRightItemClickListener listener) {
        mListener = listener;
    }

    public interface onRightItemClickListener {
        void onRightItemClick(View v, int position);
    }

    /**
     * Caches the child views of one row lazily: each getter runs findViewById only on its first
     * call and returns the stored view after that.
     */
    class ViewWrapper {

        private View view;
        private ImageView iv_direction;
        private RoundImageView iv_avatar;
        private TextView tv_caption;
        private TextView tv_content;
        private TextView tv_number;
        private TextView item_right_txt;

        public ViewWrapper(View view) {
            this.view = view;
        }

        public ImageView getIv_direction() {
            if (iv_direction == null) {
                iv_direction = (ImageView) view.findViewById(R.id.iv_direction);
            }
            return iv_direction;
        }

        public RoundImageView getIv_avatar() {
            if (iv_avatar == null) {
                iv_avatar = (RoundImageView) view.findViewById(R.id.iv_avatar);
            }
            return iv_avatar;
        }


        public TextView getTv_caption() {
            if (tv_caption == null) {
                tv_caption = (TextView) view.findViewById(R.id.tv_caption);
            }
            return tv_caption;
        }

        public TextView getTv_content() {
            if (tv_content == null) {
                tv_content = (TextView) view.findViewById(R.id.tv_content);
            }
            return tv_content;
        }

        public TextView getTv_number() {
            if (tv_number == null) {
                tv_number = (TextView) view.findViewById(R.id.tv_number);
            }
            return tv_number;
        }

        public TextView getItem_right_txt() {
            if (item_right_txt == null) {
                item_right_txt = (TextView) view.findViewById(R.id.item_right_txt);
            }
            return item_right_txt;
        }
    }
}
