/*
 * Shows wall posts as a list whose rows alternate between a right-aligned layout on even positions
 * and a left-aligned one on odd positions, and each row is a map of string fields. getView fills a
 * cached ViewWrapper from the row's map. It sets a month header that appears only where the first
 * seven characters of AddTime change from the previous row, the post text, a label built from
 * Caption, and an attachment count and first thumbnail taken from the AttachList JSON. The list
 * passed to the constructor is read directly, so the caller must call notifyDataSetChanged after
 * changing it.
 */
package com.evsara.education.profile.adapter;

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

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class ClassWallAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Holds the row being bound; getView reassigns it on each call, so it only has meaning during
	 * that call.
	 */
	private Map<String, String> mMap;
	private List<Map<String, String>> mListAll;

	private LayoutInflater layoutInflater;

	public ClassWallAdapter(Context context, List<Map<String, String>> mListAll) {
		super();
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

	// Two row types, right (even) and left (odd), so a recycled row always has its position's layout.
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Must agree with the parity test in getView, so a recycled view always carries the layout
		// inflated for the same parity.
		return position % 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewWrapper viewWrapper;

		// Only new rows are inflated and given a ViewWrapper as their tag; recycled rows reuse the
		// child views cached in that tag.
		if (convertView == null) {
			this.layoutInflater = LayoutInflater.from(context);

			// 交替向左向右布局
			if (position % 2 == 0) {
				convertView = this.layoutInflater.inflate(R.layout.class_wall_right_item, null);
			} else {
				convertView = this.layoutInflater.inflate(R.layout.class_wall_left_item, null);
			}

			viewWrapper = new ViewWrapper(convertView);
			convertView.setTag(viewWrapper);
		} else {
			viewWrapper = (ViewWrapper) convertView.getTag();
		}

		mMap = mListAll.get(position);

		// 日期
		String key = mMap.get("AddTime").substring(0, 7);

		if (position == 0) {
			viewWrapper.getTv_date().setVisibility(View.VISIBLE);
			viewWrapper.getTv_date().setText(key);
		} else {
			// Compares against the previous row's key: for rows 0 to 2 with keys A, A, B, the
			// header shows on rows 0 and 2 and is hidden on row 1. The list must keep equal keys
			// together to get one header per group.
			String lastKey = mListAll.get(position - 1).get("AddTime").substring(0, 7);
			if (lastKey.equals(key)) {
				viewWrapper.getTv_date().setVisibility(View.GONE);
			} else {
				viewWrapper.getTv_date().setVisibility(View.VISIBLE);
				viewWrapper.getTv_date().setText(key);
			}
		}

		// 内容
		viewWrapper.getTv_content().setText(mMap.get("TopicContent"));
		// 标签
		viewWrapper.getTv_label().setText(context.getString(R.string.from_set, mMap.get("Caption")));

		try {
			// AttachList must be a JSON array string; if parsing fails, the error is printed and
			// the count and photo are not set for this row.
			JSONArray ja = new JSONArray(mMap.get("AttachList"));
			viewWrapper.getTv_image_num().setText(ja.length() + "");
			if (ja.length() > 0) {
				viewWrapper.getIv_photo().setVisibility(View.VISIBLE);
				// Only the first attachment's AttachURL is loaded, appended to the download base
				// URL and center-cropped.
				Glide.with(context).load(ParameterUtil.resourceDownloadUrl + ja.getJSONObject(0).get("AttachURL"))
						.placeholder(R.mipmap.placeholder_picture).centerCrop().into(viewWrapper.getIv_photo());
			} else {
				viewWrapper.getIv_photo().setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Looks up each child view on first request and keeps it, so findViewById runs at most once
	 * per child per inflated row.
	 */
	class ViewWrapper {

		private View view;
		private TextView tv_date;
		private TextView tv_content;
		private TextView tv_label;
		private TextView tv_image_num;
		private ImageView iv_photo;

		public ViewWrapper(View view) {
			super();
			this.view = view;
		}

		public TextView getTv_date() {
			if (tv_date == null) {
				tv_date = (TextView) view.findViewById(R.id.tv_date);
			}
			return this.tv_date;
		}

		public TextView getTv_content() {
			if (tv_content == null) {
				tv_content = (TextView) view.findViewById(R.id.tv_content);
			}
			return this.tv_content;
		}

		public TextView getTv_label() {
			if (tv_label == null) {
				tv_label = (TextView) view.findViewById(R.id.tv_label);
			}
			return this.tv_label;
		}

		public TextView getTv_image_num() {
			if (tv_image_num == null) {
				tv_image_num = (TextView) view.findViewById(R.id.tv_image_num);
			}
			return this.tv_image_num;
		}

		public ImageView getIv_photo() {
			if (iv_photo == null) {
				iv_photo = (ImageView) view.findViewById(R.id.iv_photo);
			}
			return this.iv_photo;
		}
	}
}
