package com.evsara.education.profile.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Placeholder: lists the rows as text until its area's issue finishes it.
 */
public class ProfileItemAdapter extends BaseAdapter {

    private Context context;
    private List<Map<String, String>> mList;

    public ProfileItemAdapter(Context context, List<Map<String, String>> mList) {
        this.context = context;
        this.mList = mList;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = new TextView(context);
        view.setText(String.valueOf(mList.get(position)));
        return view;
    }
}
