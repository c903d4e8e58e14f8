/*
 * Feeds a ListView with one row per map in the supplied list, filling a coor_list_item layout from
 * the string values CoordinateName, CoordinateStatus, UserOpinion, ExecuteUserName, AddTime,
 * ACount and Caption. getView reuses a recycled row when one is passed in, and a ViewWrapper kept
 * in the row's tag caches its TextViews, so each lookup by id happens at most once per inflated
 * row. The adapter keeps the caller's list by reference, so changes to it appear after the owner
 * calls notifyDataSetChanged.
 */
package com.evsara.education.coor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evsara.education.R;

import java.util.List;
import java.util.Map;

public class CoorListAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, String>> mListAll;
	private LayoutInflater layoutInflater;

	public CoorListAdapter(Context context, List<Map<String, String>> mListAll) {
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
		// The row index is also the id, so ids stay stable only while the list order does not
		// change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewWrapper viewWrapper;
		// Only a fresh inflate creates a wrapper; a recycled view already carries one in its tag
		// from an earlier call.
		if (view == null) {
			layoutInflater = LayoutInflater.from(context);
			view = layoutInflater.inflate(R.layout.coor_list_item, null);
			viewWrapper = new ViewWrapper(view);
			view.setTag(viewWrapper);
		} else {
			viewWrapper = (ViewWrapper) view.getTag();
		}

		Map<String, String> mMap = mListAll.get(position);
		viewWrapper.getTv_coor_title().setText(mMap.get("CoordinateName"));
		viewWrapper.getTv_coor_state().setText(mMap.get("CoordinateStatus"));
		// The opinion value chooses the suffix after the executor's name: missing means waiting,
		// "0" means disagree and "1" means agree. For example, a name N with "1" shows "N:同意".
		if(mMap.get("UserOpinion")==null){
			viewWrapper.getTv_coor_content().setText(mMap.get("ExecuteUserName")+":等待处理");
		}else if(mMap.get("UserOpinion").equals("0")){
			viewWrapper.getTv_coor_content().setText(mMap.get("ExecuteUserName")+":不同意");
	    }
		else if(mMap.get("UserOpinion").equals("1")){
			viewWrapper.getTv_coor_content().setText(mMap.get("ExecuteUserName")+":同意");
		}
		viewWrapper.getTv_coor_time().setText(mMap.get("AddTime"));
		viewWrapper.getTv_attach_num().setText(mMap.get("ACount"));
		// The caption gets a fixed "来自：" prefix; a missing Caption prints as "null", because
		// string concatenation renders null that way.
		viewWrapper.getTv_coor_from().setText("来自："+mMap.get("Caption"));
		return view;
	}

	/**
	 * Caches one row's child views; each getter looks its view up by id on first use and returns
	 * the stored reference afterwards.
	 */
	class ViewWrapper {
		private View view;
		private TextView tv_coor_title;
		private TextView tv_attach_num;
		private TextView tv_coor_content;
		private TextView tv_coor_time;
		private TextView tv_coor_state;
		private TextView tv_coor_from;

		public ViewWrapper(View view) {
			this.view = view;
		}

		public TextView getTv_coor_title() {
			if (tv_coor_title == null) {
				tv_coor_title = (TextView) view.findViewById(R.id.tv_coor_title);
			}
			return tv_coor_title;
		}

		public TextView getTv_attach_num() {
			if (tv_attach_num == null) {
				tv_attach_num = (TextView) view.findViewById(R.id.tv_attach_num);
			}
			return tv_attach_num;
		}

		public TextView getTv_coor_content() {
			if (tv_coor_content == null) {
				tv_coor_content = (TextView) view.findViewById(R.id.tv_coor_content);
			}
			return tv_coor_content;
		}

		public TextView getTv_coor_time() {
			if (tv_coor_time == null) {
				tv_coor_time = (TextView) view.findViewById(R.id.tv_coor_time);
			}
			return tv_coor_time;
		}

		public TextView getTv_coor_state() {
			if (tv_coor_state == null) {
				tv_coor_state = (TextView) view.findViewById(R.id.tv_coor_state);
			}
			return tv_coor_state;
		}
		
		public TextView getTv_coor_from() {
			if (tv_coor_from == null) {
				tv_coor_from = (TextView) view.findViewById(R.id.tv_coor_from);
			}
			return tv_coor_from;
		}
	}
}
