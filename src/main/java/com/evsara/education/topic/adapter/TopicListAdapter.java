/*
 * Binds each topic map in a list to a row of the topic list layout: poster avatar, caption,
 * organisation, time, text, a gallery of attachment thumbnails, location and up, down and comment
 * counts. Rows are recycled, and a ViewWrapper kept in each row's tag finds the row's child views
 * once and caches them. Thumbnail size comes from the width given to the constructor and the
 * number of attachments. Clicks on the three count areas go, with the row position, to listeners
 * set through the three setters; each click reads the listener field at that moment, so a setter
 * may be called at any time.
 */
package com.evsara.education.topic.adapter;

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
import com.evsara.education.utility.DateUtils;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.widget.FlowLayout;
import com.evsara.education.widget.RoundImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class TopicListAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private Context context;
    /**
     * Holds the list the caller passed, not a copy, and getCount, getItem and getView read it on
     * every call, so changes the caller makes are seen on the next of those calls.
     */
    private List<Map<String, String>> mListAll;

    /**
     * Width basis for thumbnail sizing, in the pixel units layout params use; a thumbnail row uses
     * 80% of it, split by the attachment count.
     */
    private int w;
    /**
     * Stays null until set; the click handlers check for null, so a click with no listener set
     * does nothing.
     */
    private onUpClickListener upListener = null;
    public interface onUpClickListener {
        public void onUpClick(View view,int position);
    }
    public void setOnUpClickListener(onUpClickListener listener) {
        this.upListener = listener;
    }

    private onDownClickListener downListener = null;
    public interface onDownClickListener {
        public void onDownClick(View view,int position);
    }
    public void setOnDownClickListener(onDownClickListener listener) {
        this.downListener = listener;
    }

    private onCommentClickListener commentListener = null;
    public interface onCommentClickListener {
        public void onCommentClick(View view,int position);
    }
    public void setOnCommentClickListener(onCommentClickListener listener) {
        this.commentListener = listener;
    }


    public TopicListAdapter(Context context, List<Map<String, String>> mlist,int pw) {
        this.context = context;
        this.mListAll = mlist;

        w = pw;
    }

    @Override
    public int getCount() {
        return this.mListAll.size();
    }

    @Override
    public Object getItem(int pos) {
        return this.mListAll.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The id is just the position, so it only matches an item while the list keeps its order.
        return pos;
    }

    @Override
    public View getView(final int position, View contentView, ViewGroup parent) {
        ViewWrapper viewWrapper;

        // A new row is inflated once and its wrapper stored in the tag; a recycled row reuses that
        // wrapper, so every value bound below must be set again for each position or the previous
        // topic's values would show.
        if (contentView == null) {
            layoutInflater = LayoutInflater.from(context);
            contentView = layoutInflater.inflate(R.layout.topic_list_item, null);
            viewWrapper = new ViewWrapper(contentView);
            contentView.setTag(viewWrapper);
        } else {
            viewWrapper = (ViewWrapper)contentView.getTag();
        }

        Map<String, String> mMap = mListAll.get(position);

        // The avatar URL is the download base plus UserID plus "/avatar/header.jpg?" plus AvatarTS
        // as the query, so a new timestamp gives a new URL and Glide fetches the new picture
        // instead of a cached one; the default avatar shows while loading.
        Glide.with(context).load(ParameterUtil.resourceDownloadUrl + mMap.get("UserID") + "/avatar/header.jpg?" + mMap.get("AvatarTS")).placeholder(R.mipmap.cts_user_d_avatar).centerCrop().into(viewWrapper.getIv_avatar());
        viewWrapper.getIv_avatar().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        viewWrapper.getTv_caption().setText(mMap.get("Caption"));
        viewWrapper.getTv_orgName().setText(mMap.get("OrgName"));
        viewWrapper.getTv_time().setText(DateUtils.getDayTime(mMap.get("AddTime")));
        viewWrapper.getTv_content().setText(mMap.get("TopicContent"));

        try {
            // AttachList holds a JSON array as text; if it is missing or cannot be parsed, control
            // jumps to the catch block, which hides the gallery.
            JSONArray ja = new JSONArray(mMap.get("AttachList"));

            int imageWidth = 0;
            int imageHeight = 0;
            FlowLayout ll_gallery = viewWrapper.getLl_gallery();

            // Size chosen by count, traced for w = 1000: 3 or 6 images give 266 x 266 (800 / 3,
            // truncated); 2 or 4 give 400 x 400; 1 or 5 give 800 x 400. A count of 0 also takes
            // the first branch, but the gallery is then hidden.
            if (ja.length() % 3 == 0) {
                imageWidth = new Double(w * 0.8 / 3).intValue();
                imageHeight = new Double(w * 0.8 / 3).intValue();
            } else if (ja.length() % 2 == 0) {
                imageWidth = new Double(w * 0.8 / 2).intValue();
                imageHeight = new Double(w * 0.8 / 2).intValue();
            } else {
                imageWidth = new Double(w * 0.8).intValue();
                imageHeight = new Double(w * 0.8 / 2).intValue();
            }

            if(ja.length()>0){
                ll_gallery.setVisibility(View.VISIBLE);

                // Clears thumbnails left by the topic this recycled row showed before, so images
                // never pile up across rebinds.
                ll_gallery.removeAllViews();

                // One params object with 2 px margins on each side is shared by every thumbnail of
                // the row.
                FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(imageWidth, imageHeight);
                params.setMargins(2, 2, 2, 2);
                //此处可以设置外边框等
                String pre_url = null;
                String full_url = null;
                // Collects each attachment's ID, preview URL and full URL, in array order.
                List<Map<String, String>> listAttach = new ArrayList<Map<String, String>>();

                for (int i = 0; i < ja.length(); i++) {
                    pre_url = ParameterUtil.resourceDownloadUrl + ja.getJSONObject(i).getString("AttachURL");
                    // The full-size URL is the preview URL with every "/s/" segment replaced by
                    // "/o/".
                    full_url = pre_url.replace("/s/","/o/");

                    Map<String, String> map = new HashMap<String, String>();
                    map.put("attachID", ja.getJSONObject(i).getString("AttachID"));
                    map.put("preview_url", pre_url);
                    map.put("full_url", full_url);
                    listAttach.add(map);

                    ImageView img = new ImageView(context);
                    // override makes Glide decode at exactly the thumbnail size, and centerCrop
                    // fills the cell without stretching.
                    Glide.with(context).load(map.get("preview_url")).placeholder(R.mipmap.placeholder_picture).override(imageWidth, imageHeight).centerCrop().into(img);

                    ll_gallery.addView(img, params);
                }
            }else{
                ll_gallery.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // A recycled row must not keep the previous topic's images.
            viewWrapper.getLl_gallery().setVisibility(View.GONE);
        }

        // Only the literal text "null" hides the location row; any other value, an empty string
        // included, is shown, and a recycled row is made visible again.
        if ("null".equals(mMap.get("LocationAddress"))) {
            viewWrapper.getTv_location().setVisibility(View.GONE);
        } else {
            viewWrapper.getTv_location().setVisibility(View.VISIBLE);
            viewWrapper.getTv_location().setText(mMap.get("LocationAddress"));
        }

        viewWrapper.getUpCountView().setText(mMap.get("UpCount"));
        viewWrapper.getDownCountView().setText(mMap.get("DownCount"));
        viewWrapper.getCCountView().setText(mMap.get("CCount"));

        // Listeners are replaced on every bind and capture the final position, so a recycled row
        // reports the position it shows now, not the one it was created for.
        viewWrapper.getLLUpCount().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (upListener != null) {
                    upListener.onUpClick(v, position);
                }
            }
        });

        viewWrapper.getLLDownCount().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (downListener != null) {
                    downListener.onDownClick(v, position);
                }
            }
        });

        viewWrapper.getLLCommentCount().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (commentListener != null) {
                    commentListener.onCommentClick(v, position);
                }
            }
        });

        return contentView;
    }

    /**
     * Per-row holder kept in the row view's tag; each getter calls findViewById on the first call
     * only and caches the result, so a recycled row searches for each child at most once.
     */
    class ViewWrapper {
        private View view;

        private LinearLayout ll_content;
        private RoundImageView iv_avatar;
        private TextView tv_caption;
        private TextView tv_time;
        private TextView tv_orgName;
        private TextView tv_content;
        private FlowLayout ll_gallery;
        private TextView tv_location;
        private TextView tv_UpCount;
        private TextView tv_DownCount;
        private TextView tv_CCount;

        private LinearLayout ll_upCount;
        private LinearLayout ll_downCount;
        private LinearLayout ll_commentCount;

        public ViewWrapper(View base) {
            this.view = base;
        }

        public LinearLayout getLl_content() {
            // A lookup that finds nothing leaves the field null, so the search is tried again on
            // the next call.
            if (ll_content == null) {
                ll_content = (LinearLayout) view.findViewById(R.id.ll_content);
            }
            return ll_content;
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

        public TextView getTv_time() {
            if (tv_time == null) {
                tv_time = (TextView) view.findViewById(R.id.tv_time);
            }
            return tv_time;
        }

        public TextView getTv_orgName() {
            if (tv_orgName == null) {
                tv_orgName = (TextView) view.findViewById(R.id.tv_orgName);
            }
            return tv_orgName;
        }

        public TextView getTv_content() {
            if (tv_content == null) {
                tv_content = (TextView) view.findViewById(R.id.tv_content);
            }
            return tv_content;
        }

        public FlowLayout getLl_gallery() {
            if (ll_gallery == null) {
                ll_gallery = (FlowLayout) view.findViewById(R.id.ll_gallery);
            }
            return ll_gallery;
        }

        public TextView getTv_location() {
            if (tv_location == null) {
                tv_location = (TextView) view.findViewById(R.id.tv_location);
            }
            return tv_location;
        }

        public TextView getUpCountView(){
            if (tv_UpCount == null) {
                tv_UpCount = (TextView) view.findViewById(R.id.tv_UpCount);
            }
            return tv_UpCount;
        }

        public TextView getDownCountView(){
            if (tv_DownCount == null) {
                tv_DownCount = (TextView) view.findViewById(R.id.tv_DownCount);
            }
            return tv_DownCount;
        }

        public TextView getCCountView(){
            if (tv_CCount == null) {
                tv_CCount = (TextView) view.findViewById(R.id.tv_CCount);
            }
            return tv_CCount;
        }

        public LinearLayout getLLUpCount() {
            if (ll_upCount == null) {
                ll_upCount = (LinearLayout) view.findViewById(R.id.ll_upCount);
            }
            return ll_upCount;
        }

        public LinearLayout getLLDownCount() {
            if (ll_downCount == null) {
                ll_downCount = (LinearLayout) view.findViewById(R.id.ll_downCount);
            }
            return ll_downCount;
        }

        public LinearLayout getLLCommentCount() {
            if (ll_commentCount == null) {
                ll_commentCount = (LinearLayout) view.findViewById(R.id.ll_commentCount);
            }
            return ll_commentCount;
        }
    }
}
