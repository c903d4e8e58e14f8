/*
 * Fills a grid with square application tiles from a list of string maps, and each tile's panel is
 * sized w by w pixels. getView reuses a recycled cell and the ViewWrapper stored in its tag, so
 * each child view is looked up once per cell. A tile whose AppID is "0" is blanked. Any other tile
 * shows DisplayName and loads its icon through Glide from resourceDownloadUrl plus ICON_URL, with
 * TimeStamp as the query string.
 */
package com.evsara.education.application.adapter;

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

public class AppItemAdapter extends BaseAdapter{
	private Context context;
	
	private LayoutInflater layoutInflater;
	private List<Map<String,String>> mListAll;
	/**
	 * Side length in pixels of each tile's panel, used for both its width and its height.
	 */
	private int w=0;
	
	public AppItemAdapter(Context context, List<Map<String,String>> mListAll, int w) {
		this.context=context;
		this.mListAll=mListAll;
		this.w=w;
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
		// The position doubles as the ID, so an ID does not follow its item when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view=convertView;
		ViewWrapper viewWrapper;
		if(view==null){
			layoutInflater= LayoutInflater.from(context);
			view=layoutInflater.inflate(R.layout.grid_item, null);
			viewWrapper=new ViewWrapper(view);
			view.setTag(viewWrapper);
		}else{
			viewWrapper=(ViewWrapper)view.getTag();
		}
		
		Map<String,String> mMap=mListAll.get(position);
		// Applied on every bind, to new and recycled cells alike: w = 200 gives a panel of 200 by
		// 200 px.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w ,w);  
		viewWrapper.getLl_panel().setLayoutParams(params);
		
		
		// Clears any background left on a recycled icon view.
		viewWrapper.getIv_icon().setBackgroundResource(0);
		
				//AppID为0的项不显示内容
				if(mMap.get("AppID").equals("0")){
					viewWrapper.getTv_name().setText("");
					viewWrapper.getIv_icon().setImageBitmap(null);
				}else{
					viewWrapper.getTv_name().setText(mMap.get("DisplayName"));
					// A new TimeStamp changes the URL, so Glide's URL-keyed cache fetches the icon
					// again.
					Glide.with(context)
			 			 .load(ParameterUtil.resourceDownloadUrl+mMap.get("ICON_URL")+"?"+mMap.get("TimeStamp"))
			 			 .placeholder(R.mipmap.placeholder_picture)
			 			 .into(viewWrapper.getIv_icon());
				}

		return view;
	}

	//为了viewList滑动的时候能快速展现，使用ViewWrapper类保存View，以便及时反馈到用户那里
	class ViewWrapper{
		private View view;
		private LinearLayout ll_panel;
		private ImageView iv_icon;
		private TextView tv_name;

		public ViewWrapper(View view) {
			this.view=view;
		}

		public LinearLayout getLl_panel (){
			// Found on the first call and kept, so later binds of this cell skip findViewById.
			if(ll_panel==null){
				ll_panel=(LinearLayout)view.findViewById(R.id.ll_panel);
			}
			return ll_panel;
		}
		
		public ImageView getIv_icon (){
			if(iv_icon==null){
				iv_icon=(ImageView)view.findViewById(R.id.iv_icon);
			}
			return iv_icon;
		}
		
		public TextView getTv_name(){
			if(tv_name==null){
				tv_name=(TextView)view.findViewById(R.id.tv_name);
			}
			return tv_name;
		}

	}

}
