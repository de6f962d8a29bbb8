/*
 * Shows the user's past orders in a list that is fetched from a web service as soon as the view is
 * built. onCreateView inflates the layout and starts the request. The response listener parses the
 * JSON into the orderList field and binds it through a TrackOrderAdapter. A row tap copies that
 * order's fields into a Bundle for TrackOrderActivity. The tap handler reads orderList by
 * position, so it relies on the adapter holding that same list in the same order.
 */
package com.fennerio.fennerio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennerio.adapters.TrackOrderAdapter;
import com.fennerio.dto.orderList;
import com.fennerio.utils.AnalyticsHelper;
import com.evbevex.AsyncListner;
import com.evbevex.Webservices;
import com.evbevex.WebservicesArrayList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackOrderDetail1 extends Fragment {
	View mView;
	TrackOrderAdapter adapter;
	TextView lblErrorMessage;
	/**
	 * Filled only by the response listener and passed as the same instance to the adapter and the
	 * row click handler. It lives as long as the fragment, not the view.
	 */
	ArrayList<orderList> orderList = new ArrayList<orderList>();
	ListView tracklist;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.trackorder_list, container, false);
		tracklist = (ListView) mView.findViewById(R.id.track_list);
		// The label must be found before the request starts, because the listener shows it when
		// the server reports a false status.
		lblErrorMessage = (TextView) mView.findViewById(R.id.lblErrorMessage);
		lblErrorMessage.setTypeface(Fonts.setFont(getActivity()));
		downloadOrderHistory();
		return mView;
	}

	/**
	 * Sends the saved mobile and email, read from the app's private preferences file named after
	 * the package, to URL plus TRACK_ORDER1. A value that was never saved is sent as an empty
	 * string.
	 */
	private void downloadOrderHistory() {
		SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
		ArrayList<WebservicesArrayList> p = new ArrayList<WebservicesArrayList>();
		WebservicesArrayList param = new WebservicesArrayList();

		WebservicesArrayList mobile = new WebservicesArrayList();
		mobile.setName("mobile");
		mobile.setValue(prefs.getString(getResources().getString(R.string.mobile), ""));
		p.add(mobile);

		WebservicesArrayList email = new WebservicesArrayList();
		email.setName("email");
		email.setValue(prefs.getString(getResources().getString(R.string.Email), ""));
		p.add(email);

		// The server's reply reaches onComplete as a raw string, and that method parses and acts
		// on it.
		new Webservices(getActivity(), p,
				getResources().getString(R.string.URL) + getResources().getString(R.string.TRACK_ORDER1), null, getActivity())
				.setListener(new AsyncListner() {

					@Override
					@SuppressLint("NewApi")
					public void onComplete(String Result) {
						JSONObject jObj;
						try {
							jObj = new JSONObject(Result);
							boolean status = jObj.getBoolean("status");
							if (status == true) {
								JSONArray jsonArray = jObj.getJSONArray("data");
								// The list outlives the view, so a rebuilt view would otherwise
								// append a second copy of every order.
								orderList.clear();
								for (int i = 0; i < jsonArray.length(); i++) {
									// jObj is reused for each array element because the outer
									// response object is no longer needed once "data" has been
									// taken.
									jObj = jsonArray.getJSONObject(i);
									orderList olist = new orderList();
									// getString throws when a key is absent. The catch below then
									// skips setting the adapter, so the list keeps only the rows
									// parsed so far and is not shown, and a popup tells the user.
									olist.setPickAdd(jObj.getString("pick_add"));
									olist.setDropAdd(jObj.getString("drop_add"));
									olist.setOrderDate(jObj.getString("date"));
									olist.setDropLat(jObj.getString("drop_lat"));
									olist.setDropLon(jObj.getString("drop_lon"));
									olist.setFloor(jObj.getString("floor"));
									olist.setTripId(jObj.getString("trip_id"));
									olist.setPickLat(jObj.getString("pick_lat"));
									olist.setPickLon(jObj.getString("pick_lon"));
									olist.setHelpers(jObj.getString("helpers"));
									olist.setVehicle(jObj.getString("vehicle"));
									olist.setStatus(jObj.getString("status"));
									// An empty driver id is replaced by the marker
									// "not_confirmed", so for example "" becomes "not_confirmed"
									// while "42" stays "42".
									if (jObj.getString("driver_assigned").length() > 0) {
										olist.setDriverAssigned(jObj.getString("driver_assigned"));
									} else {
										olist.setDriverAssigned("not_confirmed");
									}
									orderList.add(olist);
								}
								// Built only after the loop, so the adapter sees every parsed
								// order.
								TrackOrderAdapter adapter = new TrackOrderAdapter(getActivity(), orderList);
								tracklist.setAdapter(adapter);

								tracklist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(AdapterView<?> parent, View view,
									                        int position, long id) {
										Intent i = new Intent(getActivity(), TrackOrderActivity.class);
										Bundle bundle = new Bundle();
										// Bundle keys use "pic_" where the JSON uses "pick_", and
										// TrackOrderActivity must read these keys. Addresses and
										// floor are passed untrimmed; the other values are
										// trimmed.
										bundle.putString("vehicle", orderList.get(position).getVehicle().trim());
										bundle.putString("trip_id", orderList.get(position).getTripId().trim());
										bundle.putString("date", orderList.get(position).getOrderDate().trim());
										bundle.putString("pic_lat", orderList.get(position).getPickLat().trim());
										bundle.putString("pic_lon", orderList.get(position).getPickLon().trim());
										bundle.putString("drop_lat", orderList.get(position).getDropLat().trim());
										bundle.putString("drop_lon", orderList.get(position).getDropLon().trim());
										bundle.putString("drop_add", orderList.get(position).getDropAdd());
										bundle.putString("pic_add", orderList.get(position).getPickAdd());
										bundle.putString("floor", orderList.get(position).getFloor());
										bundle.putString("status", orderList.get(position).getStatus().trim());
										bundle.putString("helpers", orderList.get(position).getHelpers().trim());
										bundle.putString("driver_assigned", orderList.get(position).getDriverAssigned().trim());
										i.putExtras(bundle);
										startActivity(i);

									}
								});
							} else if (status == false) {
								// With a false status the list gets no adapter, so only the error
								// label is visible.
								lblErrorMessage.setVisibility(View.VISIBLE);
							} else {
								CommonFunctions.showPopup(getActivity().getApplicationContext(), null, "Please check the internet connection");
							}
						} catch (Exception e) {
							e.printStackTrace();
							// Missing keys, a non-boolean status or bad JSON all end here: the
							// error is logged and then a popup is shown.
							AnalyticsHelper.logError(TrackOrderDetail1.class.getSimpleName(),e.getMessage(),e );
							CommonFunctions.showPopup(getActivity(), null, "Something wrong! Please try again");

						}
					}
				});
	}

}
