/*
 * Fills the navigation drawer's item_menu rows from a list of NavigationItem entries. Each bind
 * first chooses by position between two layouts. The last entry becomes a version line built from
 * its label, with icon, title and divider hidden, while every other entry shows its label and
 * icon. Fixed positions then add extras: position 3 shows a city name from resources or shared
 * preferences, and position 6 shows an amount from MyApplication. Because rows are recycled, each
 * branch sets the visibility of the views it touches explicitly, so a row does not keep the layout
 * of its previous position.
 */
package com.fennerio.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennerio.dto.NavigationItem;
import com.fennerio.fennerio.Fonts;
import com.fennerio.fennerio.MyApplication;
import com.fennerio.fennerio.R;

import java.util.Collections;
import java.util.List;

public class NavigationDrawerAdapter extends
		RecyclerView.Adapter<NavigationDrawerAdapter.MyViewHolder> {

	/**
	 * Starts as an immutable empty list; the constructor replaces it, and delete needs the
	 * supplied list to support remove.
	 */
	List<NavigationItem> data = Collections.emptyList();
	private LayoutInflater inflater;
	private Context context;
	Activity mActivity;
	SharedPreferences prefs;

	public NavigationDrawerAdapter(Context context, Activity mActivity,
			List<NavigationItem> data) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.data = data;
		this.mActivity = mActivity;
	}

	/**
	 * Removes one entry and tells the RecyclerView only that row went away, so it can animate the
	 * change. An out-of-range position makes remove throw.
	 */
	public void delete(int position) {
		data.remove(position);
		notifyItemRemoved(position);
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.item_menu, parent, false);
		MyViewHolder holder = new MyViewHolder(view);
		return holder;
	}

	@Override
	public void onBindViewHolder(MyViewHolder holder, int position) {

		Log.i("LOT", "Retreive LOTMOney");

		prefs = context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE);
		// The last entry is treated as the version footer, so the order of the supplied list
		// decides which label becomes the version line.
		if(position==data.size()-1){
			holder.textViewCity.setTypeface(Fonts.setFont(mActivity));
			holder.title.setTypeface(Fonts.setFontHelvatica(mActivity));
			holder.textViewCity.setText("Version "+data.get(position).getLabel());
			holder.textViewCity.setTextColor(Color.WHITE);
			holder.imgNavIcon.setVisibility(View.INVISIBLE);
			holder.title.setVisibility(View.GONE);
			holder.devider.setVisibility(View.INVISIBLE);
		
		}else{
			holder.title.setText(data.get(position).getLabel());
			holder.imgNavIcon.setImageResource(data.get(position).getResID());
			holder.imgNavIcon.setVisibility(View.VISIBLE);
			holder.title.setVisibility(View.VISIBLE);
			holder.devider.setVisibility(View.VISIBLE);
		}
		
		// set city name here
		if (position == 3) {
			if (context.getResources().getString(R.string.cityName).contains("Hubballi")) {
				holder.textViewCity.setText("Hubli-Dharwad");
			} else {
				holder.textViewCity.setText(prefs.getString(context.getResources().getString(R.string.cityName),
								"Bengaluru"));
			}
			holder.textViewCity.setVisibility(View.VISIBLE);
		}else if(position==data.size()-1){ 	
			holder.textViewCity.setVisibility(View.VISIBLE);
		}
		else {
			holder.textViewCity.setVisibility(View.GONE);
		}
		if (position == 6) {

			// A single space means no amount is available, and the view then keeps whatever text
			// it already had. Otherwise the amount is prefixed with the rupee sign.
			if (!MyApplication.getLotAmount().equals(" ")) {
				holder.textViewLotMoney.setText("\u20B9"+ MyApplication.getLotAmount());
			}
			
			holder.textViewLotMoney.setTextColor(Color.parseColor("#AE80FF"));
			holder.textViewLotMoney.setVisibility(View.VISIBLE);
		} else {
			holder.textViewLotMoney.setVisibility(View.GONE);
		}

		// These calls run after every branch, so they override the typeface set on the footer
		// title.
		holder.title.setTypeface(Fonts.setFont(mActivity));
		holder.textViewCity.setTypeface(Fonts.setFont(mActivity));
		holder.textViewLotMoney.setTypeface(Fonts.setFont(mActivity));
	}

	@Override
	public int getItemCount() {
		return data.size();
	}

	/**
	 * devider is a plain View, shown on menu rows and hidden on the footer.
	 */
	class MyViewHolder extends RecyclerView.ViewHolder {
		TextView title, textViewCity, textViewLotMoney;
		ImageView imgNavIcon;
		View devider;

		public MyViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.txt_spinner);
			imgNavIcon = (ImageView) itemView.findViewById(R.id.menu_icon);

			textViewCity = (TextView) itemView.findViewById(R.id.textViewCity);
			textViewLotMoney = (TextView) itemView
					.findViewById(R.id.textViewLotMoney);
			devider = itemView.findViewById(R.id.view1);

		}
	}
}
