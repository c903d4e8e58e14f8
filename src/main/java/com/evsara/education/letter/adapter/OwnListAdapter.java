/*
 * Binds the user's own letters, as string maps, to letter_own_item rows. It uses the same tag-held
 * ViewWrapper recycling as the other letter adapters. The AddTime text is cut at fixed positions
 * into a day part and a year-month part, and no avatar or read status is shown.
 */
package com.evsara.education.letter.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evsara.education.R;

import java.util.List;
import java.util.Map;

public class OwnListAdapter extends BaseAdapter {
	private List<Map<String,String>> mListAll;
	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Row bound by the latest getView call.
	 */
	private Map<String,String> mMap;
	
	public OwnListAdapter(Context context,List<Map<String,String>> mListAll) {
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

	@SuppressWarnings("deprecation")
	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View view = convertView;
		ViewWrapper viewWrapper;

		if (view == null) {
			layoutInflater = LayoutInflater.from(context);
			view = layoutInflater.inflate(R.layout.letter_own_item, null);

			viewWrapper = new ViewWrapper(view);
			view.setTag(viewWrapper);
		} else {
			viewWrapper = (ViewWrapper) view.getTag();
		}

		mMap = mListAll.get(position);

		// AddTime must be non-null and at least 10 characters long, laid out as YYYY-MM-DD. A
		// shorter value makes substring throw.
		String addTime = mMap.get("AddTime");
		// Characters 8 and 9 give the day, so YYYY-MM-DD shows DD with any leading zero kept.
		// Characters 0 to 6 give YYYY-MM.
		viewWrapper.getTv_day().setText(addTime.substring(8, 10));
		viewWrapper.getTv_yearMonth().setText(addTime.substring(0, 7));
		viewWrapper.getTv_title().setText(mMap.get("LetterTitle"));
		viewWrapper.getTv_content().setText(mMap.get("LetterContent"));
		viewWrapper.getTv_label().setText(mMap.get("LetterType"));
		
		return view;
	}
	
	/**
	 * Looks up each of the five child views once and caches it for later binds of the same row.
	 */
	class ViewWrapper {
		private View view;
		private TextView tv_day;
		private TextView tv_yearMonth;
		private TextView tv_title;
		private TextView tv_content;
		private TextView tv_label;

		public ViewWrapper(View view) {
			this.view = view;
		}

		public TextView getTv_title() {
			if (tv_title == null)
				tv_title = (TextView) view.findViewById(R.id.tv_title);
			return tv_title;
		}

		public TextView getTv_content() {
			if (tv_content == null)
				tv_content = (TextView) view.findViewById(R.id.tv_content);
			return tv_content;
		}

		public TextView getTv_day() {
			if (tv_day == null)
				tv_day = (TextView) view.findViewById(R.id.tv_day);
			return tv_day;
		}

		public TextView getTv_yearMonth() {
			if (tv_yearMonth == null)
				tv_yearMonth = (TextView) view.findViewById(R.id.tv_yearMonth);
			return tv_yearMonth;
		}

		public TextView getTv_label() {
			if (tv_label == null)
				tv_label = (TextView) view.findViewById(R.id.tv_label);
			return tv_label;
		}
	}
}
