/*
 * Shows a list of group maps as group_list_item rows, each titled by its Caption value, with a
 * delete button whose visibility follows the editable flag. Delete clicks are passed to a
 * registered listener with the row position. The adapter reads the caller's list directly, so the
 * caller changes it in place and then notifies the adapter.
 */
package com.evsara.education.contact.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsara.education.R;

import java.util.List;
import java.util.Map;

public class GroupListAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, String>> mListAll;

    private LayoutInflater layoutInflater;
    /**
     * Toggled by setEditable; a change takes effect on the next bind of each row.
     */
    private boolean blnEdit = false;
    public GroupListAdapter(Context context, List<Map<String, String>> mListAll) {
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

    public void setEditable(boolean edit) {
        this.blnEdit = edit;
    }

    public boolean getEditable() {
        return this.blnEdit;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewWrapper viewWrapper = null;
        View view = convertView;
        // A new row view stores its ViewWrapper as its tag, so recycled rows skip the view
        // lookups.
        if (view == null) {
            layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.group_list_item, null);
            viewWrapper = new ViewWrapper(view);
            view.setTag(viewWrapper);
        } else {
            viewWrapper = (ViewWrapper) view.getTag();
        }
        Map<String, String> mMap = mListAll.get(position);
        // The delete listener below is set on every bind so a recycled row reports its current
        // position, not the one it was first bound for.
        if (blnEdit) {
            viewWrapper.getBtn_delete().setVisibility(View.VISIBLE);
        } else {
            viewWrapper.getBtn_delete().setVisibility(View.GONE);
        }

        // 删除按钮
        viewWrapper.getBtn_delete().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dListener != null) {
                    dListener.onDelClick(v, position);
                }
            }
        });
        viewWrapper.getTv_title().setText(mMap.get("Caption"));

        return view;
    }

    public void setOnDelClickListener(onDelClickListener listener) {
        dListener = listener;
    }

    /**
     * Optional; while it is null, delete clicks do nothing.
     */
    private onDelClickListener dListener = null;

    public interface onDelClickListener {
        void onDelClick(View view, int position);
    }

    /**
     * Looks up each child view once, on first use, and keeps it for later binds of the same row
     * view.
     */
    class ViewWrapper {

        private View view;

        public ViewWrapper(View view) {
            this.view = view;
        }

        private ImageView iv_img;

        public ImageView getIv_img() {
            if (iv_img == null) {
                iv_img = (ImageView) view.findViewById(R.id.iv_img);
            }
            return iv_img;
        }


        private TextView tv_title;

        public TextView getTv_title() {
            if (tv_title == null) {
                tv_title = (TextView) view.findViewById(R.id.tv_title);
            }
            return tv_title;
        }

        private ImageView btn_delete;

        public ImageView getBtn_delete() {
            if (btn_delete == null) {
                btn_delete = (ImageView) view.findViewById(R.id.btn_delete);
            }
            return btn_delete;
        }
    }
}
