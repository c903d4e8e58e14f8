/*
 * Fills a grid of profile cells from a list of string maps; each cell is a square panel of side w
 * holding a photo and a name. A ProfileID of "0" marks an empty slot, which is drawn blank. Other
 * entries show ProfileName and load PhotoURL, with a profile placeholder shown until it arrives.
 * Cells are recycled through a tagged ViewWrapper that caches child lookups.
 */
package com.evsara.education.profile.adapter;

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
import com.evsara.education.utility.ParameterUtil;

import java.util.List;
import java.util.Map;

public class MateItemAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, String>> mListAll;

	private LayoutInflater layoutInflater;

	/**
	 * Side length passed to LinearLayout.LayoutParams for both width and height, so it is in
	 * pixels; a value of 0 collapses the panel.
	 */
	private int w = 0;

	public MateItemAdapter(Context context, List<Map<String, String>> mListAll, int w) {
		super();
		this.context = context;
		this.mListAll = mListAll;

		this.w = w;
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
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewWrapper viewWrapper;

		if (convertView == null) {
			this.layoutInflater = LayoutInflater.from(context);
			convertView = this.layoutInflater.inflate(R.layout.profile_item, null);

			viewWrapper = new ViewWrapper(convertView);
			convertView.setTag(viewWrapper);
		} else {
			viewWrapper = (ViewWrapper) convertView.getTag();
		}

		Map<String, String> mMap = mListAll.get(position);

		// 设置宽度
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, w);
		viewWrapper.getLl_panel().setLayoutParams(params);

		// Resource id 0 removes any background left on a recycled photo view.
		viewWrapper.getIv_photo().setBackgroundResource(0);

		// 空位
		if (mMap.get("ProfileID").equals("0")) {
			viewWrapper.getTv_name().setText("");
			viewWrapper.getIv_photo().setImageBitmap(null);
		} else {
			viewWrapper.getTv_name().setText(mMap.get("ProfileName"));

			Glide.with(context).load(ParameterUtil.resourceDownloadUrl + mMap.get("PhotoURL"))
					.placeholder(R.mipmap.profile_photo).into(viewWrapper.getIv_photo());
		}
		return convertView;
	}

	class ViewWrapper {

		private View view;
		private LinearLayout ll_panel;
		private ImageView iv_photo;
		private TextView tv_name;

		public ViewWrapper(View view) {
			super();
			this.view = view;
		}

		public LinearLayout getLl_panel() {
			if (ll_panel == null) {
				ll_panel = (LinearLayout) view.findViewById(R.id.ll_panel);
			}
			return this.ll_panel;
		}

		public ImageView getIv_photo() {
			if (iv_photo == null) {
				iv_photo = (ImageView) view.findViewById(R.id.iv_photo);
			}
			return this.iv_photo;
		}

		public TextView getTv_name() {
			if (tv_name == null) {
				tv_name = (TextView) view.findViewById(R.id.tv_name);
			}
			return this.tv_name;
		}
	}
}
