/*
 * Renders the steps of a workflow as list rows, choosing the row's background and its runtime
 * entries from the integer in NodeType: 0 for a start node, 1 for an ordinary node and 3 for the
 * finish node. For start nodes and active ordinary nodes, the UserRuntimeList string is parsed as
 * a JSON array, and each element becomes an inflated user_runtime_item appended to the row's
 * ll_runtime container. The finish node gets a single entry built from its own SubmitTime. Each
 * branch calls removeAllViews on ll_runtime before appending, because a recycled row still holds
 * the entries of the node it showed last.
 */
package com.evsara.education.coor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsara.education.R;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FlowInfoAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, String>> mListAll;
	private LayoutInflater layoutInflater;

	public FlowInfoAdapter(Context context, List<Map<String, String>> mListAll) {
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
			view = layoutInflater.inflate(R.layout.workflow_info_item, null);
			viewWrapper = new ViewWrapper(view);
			view.setTag(viewWrapper);
		} else {
			viewWrapper = (ViewWrapper) view.getTag();
		}

		Map<String, String> mMap = mListAll.get(position);
		// NodeType must be present and numeric: toString on a missing value, or parseInt on
		// non-digit text, throws here, outside any try block.
		int nodeType = Integer.parseInt(mMap.get("NodeType").toString());

		LinearLayout ll_runtime = viewWrapper.getLl_runtime();
		// One params object is shared by every entry added below; margins are in pixels, 5 on the
		// left and right and 3 on the top and bottom.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(5, 3, 5, 3);
		// NodeType values without a case, such as 2, make no change to the row.
		switch (nodeType) {
			case 0 :
				viewWrapper.getLl_nodeType().setBackgroundResource(R.drawable.btn_workflow_start);
				try {
					JSONArray ja = new JSONArray(mMap.get("UserRuntimeList"));
					ll_runtime.removeAllViews();
					for (int i = 0; i < ja.length(); i++) {
						LayoutInflater mInflater = LayoutInflater.from(context);
						View uri = mInflater.inflate(R.layout.user_runtime_item, null);
						TextView tv_caption = (TextView) uri.findViewById(R.id.tv_caption);
						TextView tv_time = (TextView) uri.findViewById(R.id.tv_time);
						TextView tv_opinion = (TextView) uri.findViewById(R.id.tv_opinion);
						TextView tv_content = (TextView) uri.findViewById(R.id.tv_content);
	
						JSONObject data = ja.getJSONObject(i);
						tv_caption.setText(data.getString("ExecuteUserName"));
						// get throws if SubmitTime is absent, which the catch turns into an early
						// end of the loop with the earlier entries kept; a JSON null prints as
						// "null".
						tv_time.setText(data.get("SubmitTime").toString());
						// Start-node entries show only the name and submit time.
						tv_opinion.setVisibility(View.GONE);
						tv_content.setVisibility(View.GONE);
						ll_runtime.addView(uri, params);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case 1 :
				viewWrapper.getLl_nodeType().setBackgroundResource(R.drawable.btn_workflow_normal);
				// Shows the raw position, not position + 1: if the start node sits at position 0,
				// the first ordinary node at position 1 shows "1".
				viewWrapper.getTv_node().setText(position + "");
				// ActiveTime must be present. Its literal text "null" marks a node not yet
				// activated, which gets one 未激活 entry in place of the runtime list.
				if (mMap.get("ActiveTime").equals("null")) {
					LayoutInflater mInflater = LayoutInflater.from(context);
					View uri = mInflater.inflate(R.layout.user_runtime_item, null);
					TextView tv_caption = (TextView) uri.findViewById(R.id.tv_caption);
					TextView tv_time = (TextView) uri.findViewById(R.id.tv_time);
					TextView tv_opinion = (TextView) uri.findViewById(R.id.tv_opinion);
					TextView tv_content = (TextView) uri.findViewById(R.id.tv_content);
	
					tv_caption.setText("未激活");
					tv_time.setVisibility(View.GONE);
					tv_opinion.setVisibility(View.GONE);
					tv_content.setVisibility(View.GONE);
					ll_runtime.removeAllViews();
					ll_runtime.addView(uri, params);
				} else {
					try {
						JSONArray ja = new JSONArray(mMap.get("UserRuntimeList"));
						ll_runtime.removeAllViews();
						for (int i = 0; i < ja.length(); i++) {
							LayoutInflater mInflater = LayoutInflater.from(context);
							View uri = mInflater.inflate(R.layout.user_runtime_item, null);
							TextView tv_caption = (TextView) uri.findViewById(R.id.tv_caption);
							TextView tv_time = (TextView) uri.findViewById(R.id.tv_time);
							TextView tv_opinion = (TextView) uri.findViewById(R.id.tv_opinion);
							TextView tv_content = (TextView) uri.findViewById(R.id.tv_content);
	
							JSONObject data = ja.getJSONObject(i);
							tv_caption.setText(data.getString("ExecuteUserName"));
	
							// In org.json a JSON null is the JSONObject.NULL sentinel, whose
							// equals(null) returns true, so this branch catches an unset opinion.
							// A waiting entry hides both time and content.
							if (data.get("UserOpinion").equals(null)) {
								tv_opinion.setText("[等待处理]");
								tv_content.setVisibility(View.GONE);
								tv_time.setVisibility(View.GONE);
							} else if (data.get("UserOpinion").equals(0)) {
								tv_time.setVisibility(View.VISIBLE);
								tv_time.setText(data.get("SubmitTime").toString());
								tv_opinion.setText("[不同意]");
								tv_content.setVisibility(View.VISIBLE);
								tv_content.setText(data.get("UserRuntimeContent").toString());
							} else if (data.get("UserOpinion").equals(1)) {
								tv_time.setVisibility(View.VISIBLE);
								tv_time.setText(data.get("SubmitTime").toString());
								tv_opinion.setText("[同意]");
								tv_content.setVisibility(View.VISIBLE);
								tv_content.setText(data.get("UserRuntimeContent").toString());
							}
							ll_runtime.addView(uri, params);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				break;

			case 3 :
				viewWrapper.getLl_nodeType().setBackgroundResource(R.drawable.btn_workflow_finish);
				LayoutInflater mInflater = LayoutInflater.from(context);
				View uri = mInflater.inflate(R.layout.user_runtime_item, null);
				TextView tv_caption = (TextView) uri.findViewById(R.id.tv_caption);
				TextView tv_time = (TextView) uri.findViewById(R.id.tv_time);
				TextView tv_opinion = (TextView) uri.findViewById(R.id.tv_opinion);
				TextView tv_content = (TextView) uri.findViewById(R.id.tv_content);

				// Here SubmitTime is read from the node map itself, not from a runtime entry; the
				// text "null" means the flow has not finished.
				if (mMap.get("SubmitTime").equals("null")) {
					tv_caption.setText("未结束");
					tv_time.setVisibility(View.GONE);
				}else {
					tv_caption.setText("结束时间");
					tv_time.setText(mMap.get("SubmitTime"));
				}
				tv_opinion.setVisibility(View.GONE);
				tv_content.setVisibility(View.GONE);
				ll_runtime.removeAllViews();
				ll_runtime.addView(uri, params);
				break;
		}

		return view;
	}

	/**
	 * Caches the row's node label and its two containers, each looked up by id once on first use.
	 */
	class ViewWrapper {
		private View view;
		private TextView tv_node;
		private LinearLayout ll_runtime;
		private LinearLayout ll_nodeType;

		public ViewWrapper(View view) {
			this.view = view;
		}

		public TextView getTv_node() {
			if (tv_node == null) {
				tv_node = (TextView) view.findViewById(R.id.tv_node);
			}
			return tv_node;
		}

		public LinearLayout getLl_runtime() {
			if (ll_runtime == null) {
				ll_runtime = (LinearLayout) view.findViewById(R.id.ll_runtime);
			}
			return ll_runtime;
		}

		public LinearLayout getLl_nodeType() {
			if (ll_nodeType == null) {
				ll_nodeType = (LinearLayout) view.findViewById(R.id.ll_nodeType);
			}
			return ll_nodeType;
		}
	}
}
