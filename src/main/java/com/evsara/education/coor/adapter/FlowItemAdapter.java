/*
 * Shows a configured workflow as numbered rows, each holding a wrapping FlowLayout of chips for
 * the executors assigned to that step. Each map's "executors" value is expected to be a List of
 * string maps. Each entry is inflated from contact_item_mini, labelled with its Caption and given
 * an avatar chosen by its Type. Row views and their ViewWrapper are recycled, while the chips are
 * rebuilt on every getView call.
 */
package com.evsara.education.coor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evsara.education.R;
import com.evsara.education.utility.ParameterUtil;
import com.evsara.education.widget.FlowLayout;
import com.evsara.education.widget.RoundImageView;

import java.util.List;
import java.util.Map;

public class FlowItemAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> mListAll;
	private LayoutInflater layoutInflater;

	public FlowItemAdapter(Context context, List<Map<String, Object>> mListAll) {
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
		View view = convertView;
		ViewWrapper viewWrapper;
		if (view == null) {
			layoutInflater = LayoutInflater.from(context);
			view = layoutInflater.inflate(R.layout.workflow_set_item, null);
			viewWrapper = new ViewWrapper(view);
			view.setTag(viewWrapper);
		} else {
			viewWrapper = (ViewWrapper) view.getTag();
		}

		Map<String, Object> mMap = mListAll.get(position);
		// Steps are numbered from 1: position 0 shows "1".
		viewWrapper.getTv_node().setText("" + (position + 1));
		try {
			// 此处是添加多个成员
			List<Map<String, String>> mChooseList = (List<Map<String, String>>) mMap.get("executors");
			LayoutInflater mInflater = LayoutInflater.from(context);
			FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// Shared by all chips, giving 8 px horizontal and 2 px vertical margins around each
			// one.
			params.setMargins(8, 2, 8, 2);

			FlowLayout ll_executors = viewWrapper.getLl_executors();
			ll_executors.removeAllViews();
			for (Map<String, String> data : mChooseList) {
				View cts = mInflater.inflate(R.layout.contact_item_mini, null);
				LinearLayout layout = (LinearLayout) cts.findViewById(R.id.root_view);
				TextView tv_caption = (TextView) cts.findViewById(R.id.tv_caption);
				tv_caption.setText(data.get("Caption"));
				
				RoundImageView iv_avatar = (RoundImageView) cts.findViewById(R.id.iv_avatar);
				// Types other than these four leave the avatar untouched.
				if ("dept".equals(data.get("Type"))) {
					iv_avatar.setImageResource(R.mipmap.icon_org_contact);
				} else if ("class".equals(data.get("Type"))) {
					iv_avatar.setImageResource(R.mipmap.icon_org_group_contact);
				}else if ("group".equals(data.get("Type"))) {
					iv_avatar.setImageResource(R.mipmap.icon_user_group_contact);
				} else if ("profile".equals(data.get("Type"))) {
					// A profile without a UserID gets a fixed no-user icon instead of a network
					// load.
					if (data.get("UserID") == null) {
						iv_avatar.setImageResource(R.mipmap.cts_user_none);
					} else {
						// The URL is the download base plus UserID and a fixed avatar path, with
						// AvatarTS as the query string. For example, UserID 42 and AvatarTS 7 give
						// base + "42/avatar/header.jpg?7". A new timestamp changes the URL, so
						// Glide does not return the old cached image. The placeholder shows until
						// the load completes.
						Glide.with(context)
								.load(ParameterUtil.resourceDownloadUrl + data.get("UserID") + "/avatar/header.jpg?" + data.get("AvatarTS")).placeholder(R.mipmap.cts_user_d_avatar)
								.centerCrop().into(iv_avatar);
					}
				}

				ll_executors.addView(cts, params);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return view;
	}

	/**
	 * Holds one row's step label and executor container, each found by id once and reused while
	 * the row is recycled.
	 */
	class ViewWrapper {
		private View view;
		private TextView tv_node;
		private FlowLayout ll_executors;

		public ViewWrapper(View view) {
			this.view = view;
		}

		public TextView getTv_node() {
			if (tv_node == null) {
				tv_node = (TextView) view.findViewById(R.id.tv_node);
			}
			return tv_node;
		}

		public FlowLayout getLl_executors() {
			if (ll_executors == null) {
				ll_executors = (FlowLayout) view.findViewById(R.id.ll_executors);
			}
			return ll_executors;
		}
	}
}
