/*
 * Binds a list of CashBackDetails into rows of the cash_back_row layout for a RecyclerView.
 * onCreateViewHolder inflates a row, and MyViewHolder looks up its text and image views once.
 * onBindViewHolder then fills those views from the entry at the bound position. It passes the
 * start and expiry dates through changeDateFormat, and it shows the expiry marker only for entries
 * flagged "1". The adapter keeps a reference to the caller's list, so getItemCount follows
 * whatever that list holds.
 */
package com.fennerio.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennerio.dto.CashBackDetails;
import com.fennerio.fennerio.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CashBackAdapter extends
		RecyclerView.Adapter<CashBackAdapter.MyViewHolder> {

	/**
	 * Shared with the caller; each position passed to onBindViewHolder indexes straight into this
	 * list.
	 */
	private ArrayList<CashBackDetails> dataSet;
	Activity mActivity;

	/**
	 * Holds the row's views so that each bind skips repeated findViewById lookups.
	 */
	public static class MyViewHolder extends RecyclerView.ViewHolder {

		TextView textViewAmount, utilizedAmount,textViewExpireDate, textViewEarnedDate,
				textViewStatus, textViewTrackID;

		ImageView imageViewExpire;

		public MyViewHolder(View itemView) {
			super(itemView);

			this.textViewTrackID = (TextView) itemView
					.findViewById(R.id.textViewTrackID);
			this.textViewEarnedDate = (TextView) itemView
					.findViewById(R.id.textViewEarnDate);
			this.textViewExpireDate = (TextView) itemView
					.findViewById(R.id.textViewExpireDate);
			this.textViewStatus = (TextView) itemView
					.findViewById(R.id.textViewStatus);

			this.textViewAmount = (TextView) itemView
					.findViewById(R.id.textViewAmount);
			
			this.utilizedAmount = (TextView) itemView
					.findViewById(R.id.textViewUsed);

			this.imageViewExpire = (ImageView) itemView
					.findViewById(R.id.imageViewExpired);

		}
	}

	public CashBackAdapter(ArrayList<CashBackDetails> data, Activity activity) {
		this.dataSet = data;
		this.mActivity = activity;
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView adds the row itself; parent is still
		// passed so the layout's params are resolved against it.
		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.cash_back_row, parent, false);

		MyViewHolder myViewHolder = new MyViewHolder(view);
		return myViewHolder;
	}

	@Override
	public void onBindViewHolder(MyViewHolder holder, int listPosition) {
		TextView textViewTrackID = holder.textViewTrackID;
		TextView textViewEarnedDate = holder.textViewEarnedDate;
		TextView textViewExpireDate = holder.textViewExpireDate;
		TextView textViewStatus = holder.textViewStatus;
		TextView textViewAmount = holder.textViewAmount;
		ImageView imageViewExpire = holder.imageViewExpire;
		TextView utilizedAmount = holder.utilizedAmount;

		textViewAmount.setText(dataSet.get(listPosition).getAmount());
		utilizedAmount.setText(dataSet.get(listPosition).getUsedAmount());
		textViewTrackID.setText(dataSet.get(listPosition).getOrderID());

		// On a parse failure both views show the dates as they came.
		try {
			textViewEarnedDate.setText(changeDateFormat(dataSet.get(listPosition).getStartDate()));
			textViewExpireDate.setText(changeDateFormat(dataSet.get(listPosition).getExpireDate()));
		} catch (ParseException e) {
			e.printStackTrace();
			textViewEarnedDate.setText(dataSet.get(listPosition).getStartDate());
			textViewExpireDate.setText(dataSet.get(listPosition).getExpireDate());
		}

		// Calling equals on the literal means a null flag hides the marker instead of throwing.
		// INVISIBLE rather than GONE keeps the icon's space, so rows line up.
		if ("1".equals(dataSet.get(listPosition).getIsExpired())) {
			imageViewExpire.setVisibility(View.VISIBLE);
		} else {
			imageViewExpire.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Parses a year-month-day string and rewrites it as a two-digit day, short month name and
	 * four-digit year, using the device's default locale. Single-letter fields accept any digit
	 * count, and parsing is lenient, so out-of-range values roll over. Trailing text after the
	 * date is ignored. Input that does not start with a matching date throws ParseException, which
	 * onBindViewHolder catches.
	 */
	public String changeDateFormat(String dtStart) throws ParseException{
		// Create a new SimpleDateFormat instance using y-M-d format.  
		String dateString = dtStart;  

		SimpleDateFormat sdf = new SimpleDateFormat("y-M-d");  
		Date dt = sdf.parse(dateString);  

		// Create a new SimpleDateFormat instance using dd MMM yyyy format.  
		SimpleDateFormat sdf1 = new SimpleDateFormat("dd MMM yyyy");  

		String dateInString = sdf1.format(dt);  

		return dateInString;  


	}
	@Override
	public int getItemCount() {
		// Reads the shared list's current size, so the caller must notify the adapter after
		// changing that list.
		return dataSet.size();
	}
}
