/*
 * Supplies ListView rows for a list of orderList entries using the BaseAdapter recycling pattern.
 * getView inflates trackorder_list_row only when no recycled view is offered, stores the looked-up
 * views in a ViewHolder tag, and otherwise reuses that holder. It then writes the date, vehicle,
 * pickup address and status, colours the status by keywords it contains, and picks a vehicle image
 * by exact name. getCount follows the size of the list passed in.
 */
package com.fennerio.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennerio.dto.orderList;
import com.fennerio.fennerio.Fonts;
import com.fennerio.fennerio.R;

import java.util.ArrayList;

public class TrackOrderAdapter extends BaseAdapter {
	private Activity mContext;
	private ArrayList<orderList> list;
	

	/**
	 * Keeps the caller's list, so later changes to it appear only after the adapter is told the
	 * data changed.
	 */
	public TrackOrderAdapter(Activity context, ArrayList<orderList> data) {
		super();
		this.list = data;
		this.mContext = context;
		
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids move when entries are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflating with a null parent means the layout_ attributes on the row's root are not
			// applied against the list.
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.trackorder_list_row, null);
			holder.imageViewVehicle = (ImageView) convertView
					.findViewById(R.id.imageViewVehicle);

			holder.dateTextView = (TextView) convertView
					.findViewById(R.id.textViewDate);
			holder.vehicleTextView = (TextView) convertView
					.findViewById(R.id.textViewVehicle);

			holder.addressTextView = (TextView) convertView
					.findViewById(R.id.textViewAddress);
			
			holder.textViewStatus = (TextView) convertView.findViewById(R.id.textViewStatus);

			// The tag lets a recycled row take the else branch and skip every findViewById call.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.dateTextView.setText(list.get(position).getOrderDate());
		holder.vehicleTextView.setText(list.get(position).getVehicle());
		holder.addressTextView.setText(list.get(position).getPickAdd());
		holder.textViewStatus.setText(list.get(position).getStatus());

		// Tests run in order on the lower-cased status, and the first match wins. Most use
		// contains, so "Order Completed" becomes "order completed", fails the first test and takes
		// the completed colour. "confirmed" and "unconfirmed" must match the whole string. Each
		// branch sets a colour, so a recycled row never keeps an old one, and unmatched statuses
		// fall to the last colour.
		if(list.get(position).getStatus().toLowerCase().contains("active") || list.get(position).getStatus().toLowerCase().contains("processing")){
			holder.textViewStatus.setTextColor(Color.parseColor("#7db321"));
		}else if(list.get(position).getStatus().toLowerCase().contains("completed")){
			holder.textViewStatus.setTextColor(Color.parseColor("#8B008B"));
		}
		else if(list.get(position).getStatus().toLowerCase().contains("scheduled")){
			holder.textViewStatus.setTextColor(Color.parseColor("#000000"));
			
		}else if(list.get(position).getStatus().toLowerCase().contains("cancelled")){
			holder.textViewStatus.setTextColor(Color.parseColor("#CD5C5C"));
			
		}else if(list.get(position).getStatus().toLowerCase().equals("confirmed")){
			holder.textViewStatus.setTextColor(Color.parseColor("#7db321"));
		}else if(list.get(position).getStatus().toLowerCase().contains("closed")){
			holder.textViewStatus.setTextColor(Color.parseColor("#CD5C5C"));	
		}
		else if(list.get(position).getStatus().toLowerCase().equals("unconfirmed")){
			holder.textViewStatus.setTextColor(Color.parseColor("#CD5C5C"));
		}
		else{
			holder.textViewStatus.setTextColor(Color.parseColor("#999999"));
		}


		// Names are compared exactly, ignoring case. Any other vehicle shows no image.
		if (list.get(position).getVehicle().toLowerCase().equals("tata ace")) {
			holder.imageViewVehicle.setImageResource(R.drawable.mini);
		} else if (list.get(position).getVehicle().toLowerCase()
				.equals("tata 407")) {
			holder.imageViewVehicle.setImageResource(R.drawable.maxi);
		} else if (list.get(position).getVehicle().toLowerCase()
				.equals("eicher")
				|| list.get(position).getVehicle().toLowerCase()
						.equals("canter")) {
			holder.imageViewVehicle.setImageResource(R.drawable.mega);
		} else {
			// Clearing the drawable stops a recycled row from keeping the previous vehicle's
			// image.
			holder.imageViewVehicle.setImageDrawable(null);
		}

		// Fonts are set on every bind, whether or not the row was recycled.
		holder.dateTextView.setTypeface(Fonts.setFont(mContext));
		holder.vehicleTextView.setTypeface(Fonts.setFont(mContext));
		holder.addressTextView.setTypeface(Fonts.setFont(mContext));
		holder.textViewStatus.setTypeface(Fonts.setFont(mContext));
		return convertView;
	}

	/**
	 * Stored as the row view's tag; its fields are filled once, when the row is first inflated.
	 */
	public class ViewHolder {
		TextView dateTextView, vehicleTextView, addressTextView,textViewStatus;
		ImageView imageViewVehicle;
	}
	
}
