/*
 * Binds a list of sign records, each a map keyed by SignDate, Caption, SignTime and SignAddress,
 * to rows inflated from sign_item. getView reuses recycled rows through the ViewWrapper kept in
 * each row's tag. When date hints are on, a date header is shown only on the first row of each run
 * of equal dates. Grouping therefore works only if rows with the same date sit next to each other
 * in the list.
 */
package com.evsara.education.sign.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evsara.education.R;

import java.util.List;
import java.util.Map;

public class SignListAdapter extends BaseAdapter{
	private Context context;
	private List<Map<String,String>> mListAll;
	private LayoutInflater layoutInflater;
	/**
	 * Scratch holder for the record being bound; it is overwritten on each getView call.
	 */
	private Map<String,String> mMap;
	private boolean showDateHint = true;
	public SignListAdapter(Context context,List<Map<String,String>> mListAll,boolean showDateHint){
		this.context = context;
		this.mListAll = mListAll;
		this.showDateHint = showDateHint;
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
	public View getView(final int position, View contentView, ViewGroup parent) {
		View view = null;
		ViewWrapper viewWrapper = null;
		// A fresh row gets a ViewWrapper stored as its tag, and a recycled row brings its wrapper
		// back, so findViewById runs at most once per TextView per row.
		if (contentView == null) {
			layoutInflater = LayoutInflater.from(context);
			view = layoutInflater.inflate(R.layout.sign_item, null);
			viewWrapper = new ViewWrapper(view);
			view.setTag(viewWrapper);
		} else {
			view = contentView;
			viewWrapper = (ViewWrapper) view.getTag();
		}
		mMap = mListAll.get(position);
		//按照不同日期进行分组，加日期提示
		String mDate = mMap.get("SignDate");
		if(showDateHint){
			// Example: for dates A, A, B, headers appear on rows 0 and 2 and not on row 1, because
			// each row compares its date with the row just above it.
			if(position ==0){
				viewWrapper.getTv_date().setVisibility(View.VISIBLE);
				viewWrapper.getTv_date().setText(mMap.get("SignDate"));
			}else{
				String mLastDate = mListAll.get(position-1).get("SignDate");
				// The previous row must carry a SignDate, since equals is called on that value.
				if(mLastDate.equals(mDate)){
					// Visibility is set explicitly in every branch because a recycled row may
					// still show a header from its earlier position.
					viewWrapper.getTv_date().setVisibility(View.GONE);
				}else{
					viewWrapper.getTv_date().setVisibility(View.VISIBLE);
					viewWrapper.getTv_date().setText(mMap.get("SignDate"));
				}
			}
		}else{
			viewWrapper.getTv_date().setVisibility(View.GONE);
		}

		viewWrapper.getTv_caption().setText(mMap.get("Caption"));
		viewWrapper.getTv_time().setText(mMap.get("SignTime"));
		viewWrapper.getTv_address().setText(mMap.get("SignAddress"));
		return view;
	}
	/**
	 * Lazily looks up and caches the four TextViews of one row view.
	 */
	class ViewWrapper{
		private View view;
		private TextView tv_caption;
		private TextView tv_date;
		private TextView tv_time;
		private TextView tv_address;
		public ViewWrapper(View view) {
			this.view = view;
		}
		public TextView getTv_caption() {
			if (tv_caption == null) {
				tv_caption = (TextView)view.findViewById(R.id.tv_caption);
			}
			return tv_caption;
		}
		public TextView getTv_date() {
			if (tv_date == null) {
				tv_date = (TextView)view.findViewById(R.id.tv_date);
			}
			return tv_date;
		}
		public TextView getTv_time() {
			if (tv_time == null) {
				tv_time = (TextView)view.findViewById(R.id.tv_time);
			}
			return tv_time;
		}
		public TextView getTv_address() {
			if (tv_address == null) {
				tv_address = (TextView)view.findViewById(R.id.tv_address);
			}
			return tv_address;
		}
	}

}
