/*
 * Backs the list of attachments being added, each row showing a name, a type image and a delete
 * button. getView binds a row map's name, type and path. Pictures load from path through Glide at
 * a fixed 90 by 90 pixel size, and other types get a fixed icon. A tap on the delete button is
 * passed, with the row's position, to the single listener set through setOnDelItemClickListener.
 * The adapter itself never changes the list.
 */
package com.evsara.education.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evsara.education.R;
import com.evsara.education.extend.FileType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

// 动态添加附件时候的列表适配器
public class AttachManageAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, String>> mListAll;
    private LayoutInflater layoutInflater;
    /**
     * Edge length in pixels passed to Glide's override, so each picture is decoded at 90 by 90
     * before centerCrop fills the icon.
     */
    private int imgWidth = 90;
    /**
     * Stays null until setOnDelItemClickListener is called, and delete taps do nothing until then.
     */
    private onDelItemClickListener delListener = null;

    public AttachManageAdapter(Context context, List<Map<String,String>> mListAll)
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
            view = layoutInflater.inflate(R.layout.attach_item_mini, null);
            viewWrapper = new ViewWrapper(view);
            view.setTag(viewWrapper);
        } else {
            viewWrapper = (ViewWrapper) view.getTag();
        }

        Map<String, String> mMap = mListAll.get(position);

        // Rows here use the lowercase keys name, type and path.
        viewWrapper.getTv_caption().setText(mMap.get("name"));

        String fileType = mMap.get("type");

        // Every type sets its image, and a picture load still pending for a recycled row is
        // cleared first, so the row never shows the previous attachment's image.
        Glide.clear(viewWrapper.getIv_type());
        if (Arrays.asList(FileType.audioFile).contains(fileType)) {
            viewWrapper.getIv_type().setImageResource(R.mipmap.file_audio);
        } else if (Arrays.asList(FileType.picFile).contains(fileType)) {
            // path is handed to Glide as it is, with no base URL prefixed.
            Glide.with(context).load(mMap.get("path")).placeholder(R.mipmap.placeholder_picture).override(imgWidth, imgWidth).centerCrop().into(viewWrapper.getIv_type());
        } else if (Arrays.asList(FileType.videoFile).contains(fileType)) {
            viewWrapper.getIv_type().setImageResource(R.mipmap.file_video);
        } else {
            viewWrapper.getIv_type().setImageResource(R.mipmap.file_unkonwn);
        }

        // A new listener is set on every bind because a recycled row's button would otherwise
        // report the position it was first bound to. The field is read at tap time, so a listener
        // set after the rows are drawn still receives taps.
        viewWrapper.getIv_delete().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDelItemClickListener listener = delListener;
                if (listener != null)
                {
                    listener.onDelItemClick(v, position);
                }
            }
        });

        return view;
    }

    class ViewWrapper {

        private View view;
        private ImageView iv_type;
        private TextView tv_caption;
        private ImageView iv_delete;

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

        public ImageView getIv_delete() {

            if (iv_delete == null) {
                iv_delete = (ImageView) view.findViewById(R.id.iv_delete);
            }

            return iv_delete;
        }
    }

    /**
     * Replaces any earlier listener; passing null turns delete taps off again.
     */
    public void setOnDelItemClickListener(onDelItemClickListener listener)
    {
        delListener = listener;
    }

    // 删除按钮回调事件
    public interface onDelItemClickListener
    {
        void onDelItemClick(View v, int position);
    }
}
