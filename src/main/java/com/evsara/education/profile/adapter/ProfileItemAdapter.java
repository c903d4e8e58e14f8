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

/**
 * 身份列表: a row per profile with its photo, name and organisation.
 */
public class ProfileItemAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, String>> mListAll;
	private LayoutInflater layoutInflater;

	public ProfileItemAdapter(Context context, List<Map<String, String>> mListAll) {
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewWrapper viewWrapper;
		if (convertView == null) {
			layoutInflater = LayoutInflater.from(context);
			convertView = layoutInflater.inflate(R.layout.profile_list_item, null);
			viewWrapper = new ViewWrapper(convertView);
			convertView.setTag(viewWrapper);
		} else {
			viewWrapper = (ViewWrapper) convertView.getTag();
		}

		Map<String, String> mMap = mListAll.get(position);
		viewWrapper.getTv_name().setText(mMap.get("ProfileName"));
		viewWrapper.getTv_info().setText(mMap.get("OrgName"));
		Glide.with(context).load(ParameterUtil.resourceDownloadUrl + mMap.get("PhotoURL"))
				.placeholder(R.mipmap.profile_photo).centerCrop().into(viewWrapper.getIv_photo());
		return convertView;
	}

	class ViewWrapper {

		private View view;
		private ImageView iv_photo;
		private TextView tv_name;
		private TextView tv_info;

		public ViewWrapper(View view) {
			this.view = view;
		}

		public ImageView getIv_photo() {
			if (iv_photo == null) {
				iv_photo = (ImageView) view.findViewById(R.id.iv_photo);
			}
			return iv_photo;
		}

		public TextView getTv_name() {
			if (tv_name == null) {
				tv_name = (TextView) view.findViewById(R.id.tv_name);
			}
			return tv_name;
		}

		public TextView getTv_info() {
			if (tv_info == null) {
				tv_info = (TextView) view.findViewById(R.id.tv_info);
			}
			return tv_info;
		}
	}
}
