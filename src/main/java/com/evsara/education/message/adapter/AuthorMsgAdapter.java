package com.evsara.education.message.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evsara.education.R;
import com.evsara.education.utility.DateUtils;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.widget.RoundImageView;

import java.util.List;
import java.util.Map;

/**
 * 对话消息Adapter: the author's messages on the left, mine ("direction" send) on the right; a dot marks an
 * unread message; a tap on a message calls back with its index.
 */
public class AuthorMsgAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, String>> mListAll;
    private onMsgItemClickListener mListener = null;

    public AuthorMsgAdapter(Context context, List<Map<String, String>> mListAll) {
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
    public View getView(final int position, View view, ViewGroup parent) {
        ViewWrapper viewWrapper;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.msg_author_item, null);
            viewWrapper = new ViewWrapper(view);
            view.setTag(viewWrapper);
        } else
            viewWrapper = (ViewWrapper) view.getTag();

        Map<String, String> mMap = mListAll.get(position);
        boolean send = "send".equals(mMap.get("direction"));
        viewWrapper.getTv_time().setText(DateUtils.getDayTime(mMap.get("AddTime")));
        viewWrapper.getTv_content().setText(mMap.get("Content"));
        viewWrapper.getTv_content().setBackgroundResource(send ? R.drawable.msg_bubble_send : R.drawable.profile_bubble);
        viewWrapper.getLl_bubble().setGravity((send ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        viewWrapper.getIv_indicator().setVisibility(!send && "0".equals(mMap.get("ReadMark")) ? View.VISIBLE : View.GONE);
        RoundImageView avatar = send ? viewWrapper.getIv_avatar_right() : viewWrapper.getIv_avatar_left();
        viewWrapper.getIv_avatar_right().setVisibility(send ? View.VISIBLE : View.INVISIBLE);
        viewWrapper.getIv_avatar_left().setVisibility(send ? View.INVISIBLE : View.VISIBLE);
        Glide.with(context).load(ParameterUtil.resourceDownloadUrl + mMap.get("UserID") + "/avatar/header.jpg?"
                + mMap.get("AvatarTS")).placeholder(R.mipmap.cts_user_d_avatar).centerCrop().into(avatar);

        viewWrapper.getTv_content().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onMsgItemClick(v, position);
                }
            }
        });
        return view;
    }

    public void setOnMsgItemClickListener(onMsgItemClickListener listener) {
        mListener = listener;
    }

    public interface onMsgItemClickListener {
        void onMsgItemClick(View v, int position);
    }

    class ViewWrapper {

        private View view;
        private TextView tv_time;
        private TextView tv_content;
        private LinearLayout ll_bubble;
        private ImageView iv_indicator;
        private RoundImageView iv_avatar_left;
        private RoundImageView iv_avatar_right;

        public ViewWrapper(View view) {
            this.view = view;
        }

        public TextView getTv_time() {
            if (tv_time == null) {
                tv_time = (TextView) view.findViewById(R.id.tv_time);
            }
            return tv_time;
        }

        public TextView getTv_content() {
            if (tv_content == null) {
                tv_content = (TextView) view.findViewById(R.id.tv_content);
            }
            return tv_content;
        }

        public LinearLayout getLl_bubble() {
            if (ll_bubble == null) {
                ll_bubble = (LinearLayout) view.findViewById(R.id.ll_bubble);
            }
            return ll_bubble;
        }

        public ImageView getIv_indicator() {
            if (iv_indicator == null) {
                iv_indicator = (ImageView) view.findViewById(R.id.iv_indicator);
            }
            return iv_indicator;
        }

        public RoundImageView getIv_avatar_left() {
            if (iv_avatar_left == null) {
                iv_avatar_left = (RoundImageView) view.findViewById(R.id.iv_avatar_left);
            }
            return iv_avatar_left;
        }

        public RoundImageView getIv_avatar_right() {
            if (iv_avatar_right == null) {
                iv_avatar_right = (RoundImageView) view.findViewById(R.id.iv_avatar_right);
            }
            return iv_avatar_right;
        }
    }
}
