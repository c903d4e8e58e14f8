/*
 * Binds sign-off records (string maps with Caption, MarkSignTime, UserID and AvatarTS) to
 * letter_sign_item rows. Rows are recycled through a ViewWrapper kept in each row's tag. The
 * signed or unsigned status depends only on whether MarkSignTime is present. Glide loads the
 * avatar from a URL built from UserID, with AvatarTS as the query string.
 */
package com.evsara.education.letter.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evsara.education.R;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.widget.RoundImageView;

import java.util.List;
import java.util.Map;

public class LetterSignAdapter extends BaseAdapter {
	private List<Map<String,String>> mListAll;
	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Row being bound in the current getView call. It is replaced on each call.
	 */
	private Map<String,String> mMap;
	
	public LetterSignAdapter(Context context,List<Map<String,String>> mListAll) {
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
		// The position serves as the row id.
		return position;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View view = convertView;
		ViewWrapper viewWrapper;

		if (view == null) {
			layoutInflater = LayoutInflater.from(context);
			view = layoutInflater.inflate(R.layout.letter_sign_item, null);

			viewWrapper = new ViewWrapper(view);
			view.setTag(viewWrapper);
		} else {
			// A recycled row keeps its previous text, which is why both branches below overwrite
			// the info and time fields.
			viewWrapper = (ViewWrapper) view.getTag();
		}

		mMap = mListAll.get(position);

		viewWrapper.getTv_caption().setText(mMap.get("Caption"));
		String MarkSignTime = mMap.get("MarkSignTime");
		// Only null counts as unsigned. An empty MarkSignTime string is treated as signed and
		// shows a blank time.
		if( MarkSignTime!=null ){
			viewWrapper.getTv_info().setText("已签收");
			viewWrapper.getTv_time().setText(MarkSignTime);
		} else {
			viewWrapper.getTv_info().setText("未签收");
			// Cleared so a recycled row does not keep another record's sign time.
			viewWrapper.getTv_time().setText("");
		}
		
		
		//显示用户头像
		Glide.with(context).load(ParameterUtil.resourceDownloadUrl +  mMap.get("UserID") + "/avatar/header.jpg?" +mMap.get("AvatarTS"))
		.placeholder(R.mipmap.cts_user_d_avatar).centerCrop().into(viewWrapper.getIv_avatar());

		return view;
	}
	
	/**
	 * Caches the row's four child views and looks each one up only on its first getter call.
	 */
	class ViewWrapper {
		private View view;
		private TextView tv_caption;
		private TextView tv_info;
		private TextView tv_time;
		private RoundImageView iv_avatar;

		public ViewWrapper(View view) {
			this.view = view;
		}

		public TextView getTv_caption() {
			if (tv_caption == null)
				tv_caption = (TextView) view.findViewById(R.id.tv_caption);
			return tv_caption;
		}

		public TextView getTv_info() {
			if (tv_info == null)
				tv_info = (TextView) view.findViewById(R.id.tv_info);
			return tv_info;
		}

		public TextView getTv_time() {
			if (tv_time == null)
				tv_time = (TextView) view.findViewById(R.id.tv_time);
			return tv_time;
		}

		public RoundImageView getIv_avatar() {
			if (iv_avatar == null)
				iv_avatar = (RoundImageView) view.findViewById(R.id.iv_avatar);
			return iv_avatar;
		}
	}
}
