/*
 * Lists addresses from orderList entries in places_row rows, controlled by two int switches fixed
 * at construction. flag picks the row icon: the marker drawable when 0, the history drawable
 * otherwise. value picks which address is shown: getPickAdd when 0, getDropAdd otherwise.
 */
package com.fennerio.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennerio.dto.orderList;
import com.fennerio.fennerio.Fonts;
import com.fennerio.fennerio.R;

import java.util.Collections;
import java.util.List;

public class PlacesAdapter extends
		RecyclerView.Adapter<PlacesAdapter.MyViewHolder> {

	List<orderList> data = Collections.emptyList();
	private LayoutInflater inflater;
	private Context context;
	Activity mActivity;
	/**
	 * Each switch treats 0 as one case and any other value as the other; neither changes after
	 * construction.
	 */
	int value, flag;

	public PlacesAdapter(Context context, Activity mActivity,
			List<orderList> data, int value, int flag) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.data = data;
		this.mActivity = mActivity;
		this.value = value;
		this.flag = flag;
	}

	/**
	 * Removes the entry and notifies only that row; the position must be in range, and the
	 * supplied list must support remove.
	 */
	public void delete(int position) {
		data.remove(position);
		notifyItemRemoved(position);
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.places_row, parent, false);
		MyViewHolder holder = new MyViewHolder(view);
		return holder;
	}

	@Override
	public void onBindViewHolder(MyViewHolder holder, int position) {

		// The text colour is reset on every bind so that recycled rows look the same.
		holder.textViewPlaces.setTextColor(Color.parseColor("#4A4A4A"));

		if (flag == 0) {
			holder.imageViewIcon.setImageResource(R.drawable.marker);
		} else {
			holder.imageViewIcon.setImageResource(R.drawable.history);
		}
		if (value == 0) {
			holder.textViewPlaces.setText(data.get(position).getPickAdd());
			holder.textViewPlaces.setTypeface(Fonts.setFont(mActivity));
		} else {
			holder.textViewPlaces.setText(data.get(position).getDropAdd());
			holder.textViewPlaces.setTypeface(Fonts.setFont(mActivity));
		}

	}

	@Override
	public int getItemCount() {
		return data.size();
	}

	class MyViewHolder extends RecyclerView.ViewHolder {
		TextView textViewPlaces;
		ImageView imageViewIcon;

		public MyViewHolder(View itemView) {
			super(itemView);
			textViewPlaces = (TextView) itemView
					.findViewById(R.id.textViewPlaces);
			imageViewIcon = (ImageView) itemView
					.findViewById(R.id.imageViewIcon);
		}
	}
}
