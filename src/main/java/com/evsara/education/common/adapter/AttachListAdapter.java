/*
 * Binds attachment maps to list rows showing a caption from AttachName, a time from AddTime and a
 * type icon chosen from AttachType. getView reuses a recycled row and its tagged ViewWrapper,
 * fills the two texts straight from the map, and sets one of four fixed icons. No image is fetched
 * over the network here.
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
import com.evsara.education.extend.FileType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AttachListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Each row map is read by the keys AttachName, AddTime and AttachType; the list is kept by
     * reference and its size is the row count.
     */
    private List<Map<String, String>> mListAll;
    private LayoutInflater layoutInflater;

    public AttachListAdapter(Context context, List<Map<String,String>> mListAll)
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
        // A null convertView means a new row: inflate it and store the wrapper in the tag so later
        // reuse finds it through getTag.
        if (view == null) {
            layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.attach_list_item, null);
            viewWrapper = new ViewWrapper(view);
            view.setTag(viewWrapper);
        } else {
            viewWrapper = (ViewWrapper) view.getTag();
        }

        Map<String, String> mMap = mListAll.get(position);

        // 有附件，进行处理
        viewWrapper.getTv_caption().setText(mMap.get("AttachName"));
        // AddTime is shown exactly as stored, with no date formatting.
        viewWrapper.getTv_time().setText(mMap.get("AddTime"));

        String fileExt = mMap.get("AttachType");

        // Video is tested first, then audio, then picture, and a type in none of the FileType
        // lists gets the unknown icon. Every branch sets an icon, so a recycled row never keeps
        // the previous row's icon.
        if (Arrays.asList(FileType.videoFile).contains(fileExt)) {
            viewWrapper.getIv_type().setImageResource(R.mipmap.file_video);
        } else if (Arrays.asList(FileType.audioFile).contains(fileExt)) {
            viewWrapper.getIv_type().setImageResource(R.mipmap.file_audio);
        } else if (Arrays.asList(FileType.picFile).contains(fileExt)) {
            viewWrapper.getIv_type().setImageResource(R.mipmap.file_pic);
        } else {
            viewWrapper.getIv_type().setImageResource(R.mipmap.file_unkonwn);
        }

        return view;
    }

    /**
     * Caches the caption, time and type views after their first findViewById.
     */
    class ViewWrapper {

        private View view;
        private TextView tv_caption;
        private ImageView iv_type;
        private TextView tv_time;

        public ViewWrapper(View view) {
            this.view = view;
        }

        public ImageView getIv_type() {

            if (iv_type == null) {
                iv_type = (ImageView) view.findViewById(R.id.iv_type);
            }

            return iv_type;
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
    }

}
