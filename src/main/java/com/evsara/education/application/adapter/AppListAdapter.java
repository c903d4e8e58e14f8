/*
 * Binds rows of an application list from a list of string maps, each row with an icon, a title, a
 * description and an info button. getView reuses recycled rows through a ViewWrapper kept in the
 * row's tag, which finds each child view only once. Taps on the info button are passed, along with
 * the row position, to the listener given to setOnInfoItemClickListener. The icon is loaded
 * through Glide from resourceDownloadUrl plus ICON_URL, with TimeStamp as the query string.
 */
package com.evsara.education.application.adapter;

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

public class AppListAdapter extends BaseAdapter{
	/**
	 * Null until setOnInfoItemClickListener is called; taps are ignored while it is null.
	 */
	private onInfoItemClickListener infoListener=null;
    
	
	public interface onInfoItemClickListener {
		/**
		 * v is the tapped info button and p is the row's position in mListAll.
		 */
		void onInfoItemClick(View v, int p);
	}
	
	private Context context;
	
	private LayoutInflater layoutInflater;
	private List<Map<String,String>> mListAll;
	
	
	public AppListAdapter(Context context, List<Map<String,String>> mListAll) {
		this.context=context;
		this.mListAll=mListAll;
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
			view=layoutInflater.inflate(R.layout.app_list_item, null);
			viewWrapper=new ViewWrapper(view);
			view.setTag(viewWrapper);
		}else{
			viewWrapper=(ViewWrapper)view.getTag();
		}
		
		Map<String,String> mMap=mListAll.get(position);
		viewWrapper.getTv_title().setText(mMap.get("AppName"));
		// The text "null" and the empty string both leave the description blank.
		if("null".equals(mMap.get("Desc"))|| "".equals(mMap.get("Desc"))){
			viewWrapper.getTv_content().setText("");
		}else{
			viewWrapper.getTv_content().setText(mMap.get("Desc"));
		}
		
		// A new listener is set on each bind, so a recycled row reports the position it shows now,
		// not the one it was created for.
		viewWrapper.getIv_info().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//点击按钮后的动作,查看app信息
				if (infoListener != null) {
					// The field is read at tap time, so a listener set after the rows are bound
					// still receives taps.
					infoListener.onInfoItemClick(v, position);//通过回调接口传出去
				}
			}
		});
		
		// A changed TimeStamp changes the URL, so Glide's URL-keyed cache loads the icon again.
		Glide.with(context)
	        	.load(ParameterUtil.resourceDownloadUrl+mMap.get("ICON_URL")+"?"+mMap.get("TimeStamp"))
	        	.placeholder(R.mipmap.placeholder_picture)
	        	.into(viewWrapper.getIv_icon());
		return view;
	}

	//为了viewList滑动的时候能快速展现，使用ViewWrapper类保存View，以便及时反馈到用户那里
	class ViewWrapper{
		private View view;
		private ImageView iv_icon;
		private TextView tv_title;
		private TextView tv_content;
		private ImageView iv_info;

		public ViewWrapper(View view) {
			this.view=view;
		}
		
		
		public ImageView getIv_icon(){
			// Found on the first call and reused for later binds of this row.
			if(iv_icon==null){
				iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
			}
			return iv_icon;
		}

		public TextView getTv_title(){
			if(tv_title==null){
				tv_title = (TextView) view.findViewById(R.id.tv_title);
			}
			return tv_title;
		}
		
		public TextView getTv_content(){
			if(tv_content==null){
				tv_content = (TextView) view.findViewById(R.id.tv_content);
			}
			return tv_content;
		}
		
		public ImageView getIv_info(){
			if(iv_info==null){
				iv_info = (ImageView) view.findViewById(R.id.iv_info);
			}
			return iv_info;
		}

	}
	
	/**
	 * 设置信息按钮监听事件
	 * @param listener
	 */
	public void setOnInfoItemClickListener(onInfoItemClickListener listener){
		// Replaces any earlier listener; passing null stops taps from being forwarded.
		this.infoListener = listener;
	}
}
