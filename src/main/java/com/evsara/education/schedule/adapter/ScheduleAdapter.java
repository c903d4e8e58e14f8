/*
 * RecyclerView adapter for schedule entries; each row shows Caption text tinted with a color
 * derived from its position, and an icon loaded from IconURL. The list is shared with the caller.
 * removeItem deletes from that list and reports a single-item removal, so the view takes out just
 * that row.
 */
package com.evsara.education.schedule.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evsara.education.R;
import com.evsara.education.utility.ParameterUtil;

import java.util.List;
import java.util.Map;

public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.MyViewHolder> {

	private Context context;
	/**
	 * Reassigned on each bind, so it only has meaning inside onBindViewHolder.
	 */
	private Map<String, String> mMap;
	private final List<Map<String, String>> mListAll;

	public ScheduleAdapter(Context context, List<Map<String, String>> mListAll) {
		this.context = context;
		this.mListAll = mListAll;
	}

	public void removeItem(int adapterPos) {
		// Removes from the list before notifying, so getItemCount already returns the new size; an
		// out-of-range position throws.
		mListAll.remove(adapterPos);
		notifyItemRemoved(adapterPos);
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		MyViewHolder holder = new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.schedule_list_item, parent, false));

		return holder;
	}

	private int getColor(int position) {
		// Turns the position into a fraction of the item count. The three channels follow sine
		// waves, with G and B shifted by a third and two thirds of a full turn, and are packed
		// under an alpha of 255 in the top byte. For position 0, R is 0 and G is
		// (int)(sin(2π/3)*255) = 220.
		float posHolder = ((float) position) / getItemCount();
		final double PI2 = Math.PI * 2;
		int R = (int) (Math.sin(posHolder) * 255);
		int G = (int) (Math.sin((0.33333334f + posHolder) * PI2) * 255);
		int B = (int) (Math.sin((0.6666667f + posHolder) * PI2) * 255);
		int A = 255;
		return (A << 24) | (B << 16) | (G << 8) | R;
	}

	@Override
	public void onBindViewHolder(MyViewHolder holder, int position) {

		mMap = mListAll.get(position);

		TextView tv = holder.tv_caption;
		tv.setText(mMap.get("Caption"));

		ImageView iv = holder.iv_photo;
		Glide.with(context).load(ParameterUtil.resourceDownloadUrl + mMap.get("IconURL")).placeholder(R.mipmap.placeholder_picture)
				.into(iv);

		// The color depends on getItemCount, so rows that are already bound keep their old color
		// after the count changes until they are bound again.
		int color = getColor(position);
		tv.setTextColor(color);
	}

	@Override
	public int getItemCount() {
		return mListAll.size();
	}

	class MyViewHolder extends RecyclerView.ViewHolder {

		public final TextView tv_caption;
		public final ImageView iv_photo;

		public MyViewHolder(View view) {
			super(view);

			tv_caption = (TextView) view.findViewById(R.id.tv_caption);
			iv_photo = (ImageView) view.findViewById(R.id.iv_photo);
		}
	}
}
