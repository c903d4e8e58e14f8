/*
 * Binds a list of letter records, each a string map, to letter_list_item rows. getView reuses a
 * recycled row when it gets one, reaches the row's child views through a ViewWrapper kept in the
 * row's tag, and fills them from the map at that position. A date header appears only on the first
 * row of each run of equal AddDate values, so rows are expected in date-grouped order. Glide loads
 * the avatar asynchronously from a URL built from UserID with AvatarTS as its query string, so a
 * new AvatarTS gives a new URL and a stale cached image is not reused.
 */
package com.evsara.education.letter.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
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
import com.evsara.education.widget.RoundImageView;

import java.util.List;
import java.util.Map;

public class LetterListAdapter extends BaseAdapter {
	/**
	 * Backing rows. The adapter holds the caller's list itself, so when the caller changes it,
	 * notifyDataSetChanged must be called.
	 */
	private List<Map<String,String>> mListAll;
	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Reference to the row being bound. It is overwritten on every getView call and means nothing
	 * between calls.
	 */
	private Map<String,String> mMap;
	
	public LetterListAdapter(Context context,List<Map<String,String>> mListAll) {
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
		// The position doubles as the id, so an id changes when rows are inserted or removed
		// before it.
		return position;
	}

	@SuppressLint("InflateParams")
	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		// A non-null convertView is an earlier row that still carries its ViewWrapper tag and its
		// old text and visibility, so every field below must be set on every call.
		View view = convertView;
		ViewWrapper viewWrapper;
		
		// view 还没有创建
		if (view == null) {
			layoutInflater = LayoutInflater.from(context);
			view = layoutInflater.inflate(R.layout.letter_list_item, null);

			// 通过包装的方式将子视图缓存在父视图中
			viewWrapper = new ViewWrapper(view);
			view.setTag(viewWrapper); // 利用tag属性缓存复杂控件
		} else {
			viewWrapper = (ViewWrapper) view.getTag();
		}

		mMap = mListAll.get(position);
		
		// ReadMark 为 0 时显示未读标记
		if ("0".equals(mMap.get("ReadMark")) ) {
			viewWrapper.getIv_indicator().setVisibility(View.VISIBLE);
		} else {
			viewWrapper.getIv_indicator().setVisibility(View.GONE);
		}
		
		String thisKey = mMap.get("AddDate");
		// Example: AddDate values A, A, B on rows 0 to 2 put headers on rows 0 and 2 only. Row 0
		// always gets one, and each later row compares with the previous row, whose AddDate must
		// be non-null.
		if (position == 0){
			viewWrapper.getLl_date().setVisibility(View.VISIBLE);
			viewWrapper.getTv_date().setText(mMap.get("AddDate"));
		} else {
			String lastKey = mListAll.get(position - 1).get("AddDate");
			
			if ( lastKey.equals(thisKey) ){
				viewWrapper.getLl_date().setVisibility(View.GONE);
			} else {
				viewWrapper.getLl_date().setVisibility(View.VISIBLE);
				viewWrapper.getTv_date().setText(mMap.get("AddDate"));
			}
		}

		viewWrapper.getTv_title().setText(mMap.get("LetterTitle"));
		viewWrapper.getTv_content().setText(mMap.get("LetterContent"));
		viewWrapper.getTv_attach_num().setText(mMap.get("ACount"));
		// ReadCount is turned into a string before formatting into read_set, so a missing value
		// would appear as the text null.
		viewWrapper.getTv_readCount().setText(context.getString(R.string.read_set,""+mMap.get("ReadCount")));
		viewWrapper.getTv_time().setText(mMap.get("AddTime"));
		viewWrapper.getTv_caption().setText(mMap.get("Caption"));
		// LetterColor must be a string Color.parseColor accepts, such as #RRGGBB. An unparseable
		// or missing value throws and stops this row from binding.
		viewWrapper.getIv_letterType().setBackgroundColor(Color.parseColor(mMap.get("LetterColor")));
		
		//显示用户头像
		Glide.with(context).load(ParameterUtil.resourceDownloadUrl +  mMap.get("UserID") + "/avatar/header.jpg?" +mMap.get("AvatarTS"))
		.placeholder(R.mipmap.cts_user_d_avatar).centerCrop().into(viewWrapper.getIv_avatar());

		return view;
	} 
	
	/**
	 * Holds one inflated row and caches each child view on its first request, so findViewById runs
	 * at most once per child per row. It is stored with setTag and read back for recycled rows.
	 */
	class ViewWrapper {
		/**
		 * Root of the row that the getters search.
		 */
		private View view;
		private TextView tv_title;
		private RoundImageView iv_avatar;
		private TextView tv_caption;
		private LinearLayout ll_date;
		private TextView tv_date;
		private TextView tv_content;
		private TextView tv_attach_num;
		private TextView tv_readCount;
	    private TextView tv_time;
		private ImageView iv_indicator;
		private ImageView iv_letterType;
		
		public ViewWrapper(View view) {
			this.view = view;
		}

		public TextView getTv_title() {
			if (tv_title == null)
				tv_title = (TextView) view.findViewById(R.id.tv_title);
			return tv_title;
		}
		
		public RoundImageView getIv_avatar() {
			if (iv_avatar == null)
				iv_avatar = (RoundImageView) view.findViewById(R.id.iv_avatar);
			return iv_avatar;
		}

		public TextView getTv_caption() {
			if (tv_caption == null)
				tv_caption = (TextView) view.findViewById(R.id.tv_caption);
			return tv_caption;
		}

		public LinearLayout getLl_date() {
			if (ll_date == null)
				ll_date = (LinearLayout) view.findViewById(R.id.ll_date);
			return ll_date;
		}

		public TextView getTv_date() {
			if (tv_date == null)
				tv_date = (TextView) view.findViewById(R.id.tv_date);
			return tv_date;
		}

		public TextView getTv_content() {
			if (tv_content == null)
				tv_content = (TextView) view.findViewById(R.id.tv_content);
			return tv_content;
		}

		public TextView getTv_attach_num() {
			if (tv_attach_num == null)
				tv_attach_num = (TextView) view.findViewById(R.id.tv_attach_num);
			return tv_attach_num;
		}
		
		public TextView getTv_readCount() {
			if (tv_readCount == null)
				tv_readCount = (TextView) view.findViewById(R.id.tv_readCount);
			return tv_readCount;
		}

		public TextView getTv_time() {
			if (tv_time == null)
				tv_time = (TextView) view.findViewById(R.id.tv_time);
			return tv_time;
		}

		public ImageView getIv_indicator() {
			if (iv_indicator == null)
				iv_indicator = (ImageView) view.findViewById(R.id.iv_indicator);
			return iv_indicator;
		}
		
		public ImageView getIv_letterType() {
			if (iv_letterType == null)
				iv_letterType = (ImageView) view.findViewById(R.id.iv_letterType);
			return iv_letterType;
		}

	}

}
