/*
 * Binds a list of attachment maps to icon-only tiles for an AdapterView. getView reuses a recycled
 * tile when one is given, reading its cached ViewWrapper from the view tag, then picks the icon
 * from the row's AttachType. Video, audio and unknown types get fixed icons, while pictures are
 * downloaded by Glide from resourceDownloadUrl joined with AttachURL.
 */
package com.evsara.education.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.evsara.education.R;
import com.evsara.education.extend.FileType;
import com.evsara.education.utility.ParameterUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AttachItemAdapter extends BaseAdapter {

    private Context context;
    /**
     * Kept by reference, so getCount follows the list's current size; each map is read by the keys
     * AttachType and AttachURL.
     */
    private List<Map<String, String>> mListAll;
    private LayoutInflater layoutInflater;

    public AttachItemAdapter(Context context, List<Map<String,String>> mListAll)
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
        // The id is just the position, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewWrapper viewWrapper = null;
        View view = convertView;
        // Only a fresh tile is inflated and given a wrapper; a recycled tile already carries its
        // wrapper as its tag, which the cast below depends on.
        if (view == null) {
            layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.attach_item, null);
            viewWrapper = new ViewWrapper(view);
            view.setTag(viewWrapper);
        } else {
            viewWrapper = (ViewWrapper) view.getTag();
        }

        Map<String, String> mMap = mListAll.get(position);

        // 有附件，进行处理
        String fileExt = mMap.get("AttachType");

        // Every type sets its icon, and a picture load still pending for a recycled tile is cleared
        // first, so it cannot overwrite the new icon.
        Glide.clear(viewWrapper.getIv_icon());
        // Video is tested first, then audio, then picture, so a type listed in more than one
        // FileType list takes the first match; contains compares with String equals, so case must
        // match.
        if (Arrays.asList(FileType.videoFile).contains(fileExt)) {
            viewWrapper.getIv_icon().setImageResource(R.mipmap.file_video);
        } else if (Arrays.asList(FileType.audioFile).contains(fileExt)) {
            viewWrapper.getIv_icon().setImageResource(R.mipmap.file_audio);
        } else if (Arrays.asList(FileType.picFile).contains(fileExt)) {
            Glide.with(context).load(ParameterUtil.resourceDownloadUrl + mMap.get("AttachURL")).placeholder(R.mipmap.placeholder_picture).centerCrop().into(viewWrapper.getIv_icon());
        } else {
            viewWrapper.getIv_icon().setImageResource(R.mipmap.file_unkonwn);
        }

        return view;
    }

    /**
     * Looks each child view up on first request and keeps it, so rebinding a recycled tile skips
     * findViewById.
     */
    class ViewWrapper {

        private View view;
        private LinearLayout ll_panel;
        private ImageView iv_icon;

        public ViewWrapper(View view) {
            this.view = view;
        }

        public LinearLayout getLl_panel() {

            if (ll_panel == null) {
                ll_panel = (LinearLayout) view.findViewById(R.id.ll_panel);
            }

            return ll_panel;
        }

        public ImageView getIv_icon() {
            if (iv_icon == null) {
                iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
            }

            return iv_icon;
        }
    }

}
