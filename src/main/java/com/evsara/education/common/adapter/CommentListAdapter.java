/*
 * Shows comment rows with an avatar, the commenter's caption, a formatted time and the comment
 * text. getView builds the text as coloured HTML, choosing a plain form or a reply form by
 * ReferID. It loads the avatar from a server path built from UserID, with AvatarTS as the query
 * string, so a new AvatarTS gives a new URL and Glide fetches the picture afresh.
 */
package com.evsara.education.common.adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evsara.education.R;
import com.evsara.education.utility.DateUtils;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.widget.RoundImageView;

import java.util.List;
import java.util.Map;

public class CommentListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Row maps are read by Caption, AddTime, ReferID, ReferCaption, Comment, UserID and AvatarTS.
     */
    private List<Map<String, String>> mListAll;
    private LayoutInflater layoutInflater;

    public CommentListAdapter(Context context, List<Map<String,String>> mListAll)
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
            view = layoutInflater.inflate(R.layout.comment_list_item, null);
            viewWrapper = new ViewWrapper(view);
            view.setTag(viewWrapper);
        } else {
            viewWrapper = (ViewWrapper) view.getTag();
        }

        Map<String, String> mMap = mListAll.get(position);

        viewWrapper.getUserTitle().setText(mMap.get("Caption"));
        // AddTime is shown only after DateUtils.getDayTime converts it.
        viewWrapper.getCommentTime().setText(DateUtils.getDayTime(mMap.get("AddTime")));

        Spanned commentContent;

        // Only the exact string "0" marks a top-level comment; any other ReferID, null included,
        // takes the reply form. For example, ReferID "0" with Comment "ok" shows 说：ok in dark
        // grey, while ReferID "5" with ReferCaption "A" shows 回复 A：ok, with A in a lighter
        // blue-grey.
        if ("0".equals(mMap.get("ReferID"))) // 直接说的，不是回复
        {
            commentContent = Html.fromHtml("<font color='#494949'>说：" + mMap.get("Comment") + "</font>");
        }
        else // 回复，高亮ReferCaption
        {
            // &nbsp puts a non-breaking space between the reply word and the highlighted name.
            commentContent = Html.fromHtml("<font color='#494949'>回复</font>&nbsp<font color='#afb8ca'>" + mMap.get("ReferCaption") + "</font>：<font color='#494949'>" + mMap.get("Comment") + "</font>");
        }
        viewWrapper.getCommentContent().setText(commentContent);

        // 用户头像,userID是静态头像，同一个人头像可以不变，avatarTS是动态头像
        Glide.with(context).load(ParameterUtil.resourceDownloadUrl + mMap.get("UserID") + "/avatar/header.jpg?" + mMap.get("AvatarTS"))
                .placeholder(R.mipmap.cts_user_d_avatar)
                .centerCrop()
                .into(viewWrapper.getUserImg());

        return view;
    }

    /**
     * Holds the four row views after their first lookup; the avatar is a RoundImageView that Glide
     * loads into.
     */
    class ViewWrapper {

        private View view;
        private RoundImageView user_img;
        private TextView user_title;
        private TextView comment_content;
        private TextView comment_time;

        public ViewWrapper(View view) {
            this.view = view;
        }

        public RoundImageView getUserImg() {

            if (user_img == null) {
                user_img = (RoundImageView) view.findViewById(R.id.user_img);
            }

            return user_img;
        }

        public TextView getUserTitle() {
            if (user_title == null) {
                user_title = (TextView) view.findViewById(R.id.user_title);
            }

            return user_title;
        }

        public TextView getCommentContent() {
            if (comment_content == null) {
                comment_content = (TextView) view.findViewById(R.id.comment_content);
            }

            return comment_content;
        }

        public TextView getCommentTime() {
            if (comment_time == null) {
                comment_time = (TextView) view.findViewById(R.id.comment_time);
            }

            return comment_time;
        }

    }

}
