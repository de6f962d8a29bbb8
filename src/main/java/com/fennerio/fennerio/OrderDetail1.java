/*
 * Shows a booking estimate in a dialog and, on confirm, places the order and then asks the backend
 * to notify a driver. The constructor turns null or "null" inputs into defaults, inflates the
 * dialog, binds and fills its views and shows it at once. Pressing confirm runs bookVehicle. It
 * builds name/value pairs from the stored fields, shared preferences and the current GPS fix,
 * dismisses the dialog and posts them. A successful reply gives a trip id, which notifyDriver
 * sends in a second request before the app returns to the dashboard after a one-second delay.
 */
package com.fennerio.fennerio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.fennerio.gps.GpsTracker;
import com.fennerio.utils.AnalyticsHelper;
import com.evbevex.AsyncListner;
import com.evbevex.Webservices;
import com.evbevex.WebservicesArrayList;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Each instance serves one booking: its fields are filled during construction and read later by
 * the confirm click and the two network callbacks.
 */
public class OrderDetail1 {
	Button mConfirmButton;
	TextView mGrandTotalCostTextView;
	CheckBox checkBoxLOTMoney;
	TextView mTextViewEstimateHeading;
	TextView mLblDistance;
	TextView mTextViewDistance;
	TextView mLblTravelTime;
	TextView mTextViewTravelTime;
	TextView mlblHelpers;
	TextView mTextViewHelper;
	TextView mlblestimate;
	TextView lblMessage;
	TextView lblNote;

	SharedPreferences prefs;
	/**
	 * Stays 0 when the constructor gets a null or "null" total; sent in full as the amount but
	 * shown truncated to whole rupees.
	 */
	float mTotalCost;
	/**
	 * Helper count times per-helper price, e.g. helpers "2" and helpersCost "150" give 300.0.
	 */
	float mHelperCost;
	/**
	 * These strings are parsed later: disance is in metres and duration in seconds, and both must
	 * parse as floats or setData throws NumberFormatException.
	 */
	String pick, drop, date, time, timeCost, vehicleType, helpers, helpersCost, disance;
	/**
	 * Encoded in the order request as 1 to Ground, 2 to First and any other value to none.
	 */
	int floor;
	String goodsMoving;
	Activity activity;
	String baseCost, kmCost;
	String duration;
	LatLng mPickUpLatLng, mDropLatLng;
	String startPoint, endPoint;
	/**
	 * lotOfferId is sent as offid only when LOT money or a coupon applies.
	 */
	String receiverNum, lotOfferId, paymentMode;

	Dialog dialog;
	View mView;

	/**
	 * When true, the token and offer id are sent whatever the checkbox says, and the stored LOT
	 * money balance is not reduced after booking.
	 */
	boolean applyCoupon;

	public OrderDetail1(Activity activity, String pick, String drop, String date, String time, 
			String vehicleType, String helpers, int floor, String goodsMoving, String disance,
			String duration, String baseCost, String kmCost, String helpersCost,
			LatLng mPickUpLatLng, LatLng mDropLatLng, String startPoint, String endPoint, String timeCost,
			String totalCost, String receiverNum, String lotOfferId, boolean applyCoupon, String paymentMode) {

		// A missing total, or the literal text "null", leaves mTotalCost at 0 instead of making
		// parseFloat throw.
		if (totalCost != null && !totalCost.equals("null")) {
			mTotalCost = Float.parseFloat(totalCost);
		}

		this.pick = pick;
		this.drop = drop;
		this.date = date;
		this.time = time;
		this.timeCost = timeCost;
		this.vehicleType = vehicleType;
		this.helpers = helpers;

		// Null or "null" becomes "0" so the parseFloat below cannot fail on it.
		this.helpersCost = (helpersCost==null || helpersCost.equals("null")) ? "0" : helpersCost;
		this.disance = disance;
		this.floor = floor;
		this.goodsMoving = goodsMoving;
		this.activity = activity;
		this.baseCost = baseCost;
		this.kmCost = kmCost;
		this.duration = duration;
		this.mPickUpLatLng = mPickUpLatLng;
		this.mDropLatLng = mDropLatLng;
		this.startPoint = startPoint;
		this.endPoint = endPoint;
		this.receiverNum = receiverNum;
		this.lotOfferId = lotOfferId;
		this.applyCoupon = applyCoupon; 
		this.paymentMode = paymentMode;

		// Same defaulting for helpers, so no helpers gives 0 × price = 0; any other value must be
		// an integer string, since "2.0" would make parseInt throw.
		if(this.helpers == null || this.helpers.equals("null")){
			this.helpers = "0";
		}
		float price = Float.parseFloat(this.helpersCost);
		mHelperCost = Integer.parseInt(this.helpers) * price;

		// The view has to be inflated and set as content before getComponent, because every view
		// lookup goes through mView.
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = LayoutInflater.from(activity);
		mView = inflater.inflate(R.layout.order_detail_estimate, null);
		mView.setLayoutParams(new ViewGroup.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
		dialog.setContentView(mView);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

		// Order matters: getComponent binds the views that setData and setFont write to, and
		// setData also loads prefs, which bookVehicle later reads.
		getComponent();
		setData(activity);
		setFont();

		// Created before the confirm listener is attached, so bookVehicle can query a location fix
		// when pressed.
		gpsTracker = new GpsTracker(activity);

		mConfirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bookVehicle();
			}
		});

		dialog.show();
	}

	/**
	 * Applies regular, medium and semi-bold typefaces from Fonts; lblMessage and lblNote are
	 * looked up into locals here because getComponent does not bind them.
	 */
	private void setFont() {
		mTextViewDistance.setTypeface(Fonts.setFont(activity));
		mTextViewEstimateHeading.setTypeface(Fonts.setFont(activity));

		mLblDistance.setTypeface(Fonts.setFont(activity));
		mLblTravelTime.setTypeface(Fonts.setFont(activity));
		mTextViewTravelTime.setTypeface(Fonts.setFont(activity));

		mGrandTotalCostTextView.setTypeface(Fonts.setFontMedium(activity));

		mlblHelpers.setTypeface(Fonts.setFont(activity));
		mlblestimate.setTypeface(Fonts.setFont(activity));
		mTextViewHelper.setTypeface(Fonts.setFont(activity));

		checkBoxLOTMoney.setTypeface(Fonts.setFont(activity));
		TextView lblMessage = (TextView)mView.findViewById(R.id.lblMessage);
		lblMessage.setTypeface(Fonts.setFont(activity));
		TextView lblNote = (TextView)mView.findViewById(R.id.lblNote);
		lblNote.setTypeface(Fonts.setFontSemiBold(activity));

	}

	/**
	 * Fills distance, helper count, travel time and total from the constructor's values, and loads
	 * the shared preferences used by bookVehicle.
	 */
	private void setData(Activity activity) {
		// Locale.ENGLISH forces a dot as decimal separator, so the formatted text can be fed back
		// into Float.parseFloat.
		DecimalFormat decimalFormat = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

		int totalCostJ = (int)mTotalCost;
		prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		
		// Metres to kilometres: disance "5000" gives 5.0, formats to "5", parses back to 5.0 and
		// shows "5.0Km"; "12340" shows "12.34Km".
		float dis = Float.parseFloat(disance)/1000;

		String disKM = decimalFormat.format(dis);
		mTextViewDistance.setText(Float.parseFloat(disKM)+"Km");
		mTextViewHelper.setText(helpers);

		// Duration is in seconds; shown as whole minutes
		float duraSec = Float.parseFloat(duration);
		// Rounds the seconds to an int, then integer division drops the remainder: 1590 s shows
		// "26mins" and 59 s shows "0mins".
		String duraMin = Math.round(duraSec)/60+"mins";
		mTextViewTravelTime.setText(duraMin);

		// The cast truncates, so a total of 499.9 shows as the rupee sign followed by "499/-",
		// while bookVehicle still sends 499.9.
		mGrandTotalCostTextView.setText("\u20B9"+totalCostJ+"/-");
	}

	/**
	 * Must run before setData, setFont and the click listener, which all use these fields; the ids
	 * must exist in order_detail_estimate.
	 */
	private void getComponent() {
		mConfirmButton = (Button) mView.findViewById(R.id.buttonConfirm);
		mGrandTotalCostTextView = (TextView) mView.findViewById(R.id.textViewGrandTotalCost);
		checkBoxLOTMoney = (CheckBox) mView.findViewById(R.id.checkBoxLotMoney);

		mTextViewEstimateHeading = (TextView) mView.findViewById(R.id.textViewEstimateHeading);

		mLblDistance = (TextView) mView.findViewById(R.id.lblDistance);
		mTextViewDistance = (TextView) mView.findViewById(R.id.textViewDistance);

		mLblTravelTime = (TextView) mView.findViewById(R.id.lblTravelTime);
		mTextViewTravelTime = (TextView) mView.findViewById(R.id.textViewTravelTime);

		mlblHelpers = (TextView) mView.findViewById(R.id.lblHelpers);
		mTextViewHelper = (TextView) mView.findViewById(R.id.textViewHelper);

		mlblestimate = (TextView) mView.findViewById(R.id.lblestimate);

	}

	/**
	 * Collects the order as ordered name/value pairs, closes the dialog, then posts them to the
	 * URL plus INSERT_ORDER; the reply drives the LOT money update and notifyDriver.
	 */
	private void bookVehicle() {

		ArrayList<WebservicesArrayList> value = new ArrayList<WebservicesArrayList>();
		WebservicesArrayList webservicesArrayList;

		//Order Details

		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("pick_add");
		webservicesArrayList.setValue(pick);
		value.add(webservicesArrayList);
		
		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("drop_add");
		webservicesArrayList.setValue(drop);
		value.add(webservicesArrayList);
		
		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("start_point");
		webservicesArrayList.setValue(startPoint);
		value.add(webservicesArrayList);
		
		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("end_point");
		webservicesArrayList.setValue(endPoint);
		value.add(webservicesArrayList);

		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("email");
		// Email and mobile come from preferences and default to empty strings when not stored.
		webservicesArrayList.setValue(prefs.getString(activity.getResources().getString(R.string.Email), ""));
		value.add(webservicesArrayList);

		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("mobile");
		webservicesArrayList.setValue(prefs.getString(activity.getResources().getString(R.string.mobile), ""));
		value.add(webservicesArrayList);

		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("order_travel_time");
		// Same rounding and integer division as setData, so the minutes sent match the minutes
		// shown.
		webservicesArrayList.setValue(Math.round(Float.parseFloat(duration)) / 60 + "");
		value.add(webservicesArrayList);

		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("order_distance");
		// Kilometres straight from float division, not the two-decimal text shown in setData.
		webservicesArrayList.setValue(Float.parseFloat(disance) / 1000 + "");
		value.add(webservicesArrayList);

		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("date");
		webservicesArrayList.setValue(date);
		value.add(webservicesArrayList);

		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("time");
		webservicesArrayList.setValue(time);
		value.add(webservicesArrayList);

		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("vehicle");
		webservicesArrayList.setValue(vehicleType);
		value.add(webservicesArrayList);

		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("helpers");
		webservicesArrayList.setValue(helpers);
		value.add(webservicesArrayList);

		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("amount");
		// The full float total, not the truncated value on screen.
		webservicesArrayList.setValue(mTotalCost+"");
		value.add(webservicesArrayList);

		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("ordered_as");
		// With no stored name the value is "guest_mobile".
		webservicesArrayList.setValue(prefs.getString(activity.getResources().getString(R.string.Name), "guest") + "_mobile");
		value.add(webservicesArrayList);

		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("floor");
		if(floor == 1){
			webservicesArrayList.setValue("Ground");
		}else if(floor == 2){
			webservicesArrayList.setValue("First");
		}else{
			webservicesArrayList.setValue("none");
		}
		value.add(webservicesArrayList);
		
		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("goods");
		webservicesArrayList.setValue(goodsMoving);
		value.add(webservicesArrayList);

		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("payment_mode");
		webservicesArrayList.setValue(paymentMode);
		value.add(webservicesArrayList);
		
		// The token and offer id go out when the LOT money box is ticked or a coupon is applied.
		if(checkBoxLOTMoney.isChecked() || applyCoupon){

			webservicesArrayList = new WebservicesArrayList();
			webservicesArrayList.setName("token");
			webservicesArrayList.setValue("lotmoney");
			value.add(webservicesArrayList);

			webservicesArrayList = new WebservicesArrayList();
			webservicesArrayList.setName("offid");
			webservicesArrayList.setValue(lotOfferId);
			value.add(webservicesArrayList);

		}

		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("floor");
		if(floor == 1){
			webservicesArrayList.setValue("Ground");
		}else if(floor == 2){
			webservicesArrayList.setValue("First");
		}else{
			webservicesArrayList.setValue("none");
		}
		value.add(webservicesArrayList);

		// Without a location fix the placeholder "0.00,0.00" is sent instead of coordinates.
		String location = gpsTracker.canGetLocation() ?
				gpsTracker.getLatitude() + "," + gpsTracker.getLongitude() : "0.00,0.00";

				webservicesArrayList = new WebservicesArrayList();
				webservicesArrayList.setName("location");
				webservicesArrayList.setValue(location);
				value.add(webservicesArrayList);

				webservicesArrayList = new WebservicesArrayList();
				webservicesArrayList.setName("order_city");
				webservicesArrayList.setValue(
						prefs.getString(activity.getResources().getString(R.string.cityName), "Bengaluru"));
				value.add(webservicesArrayList);

				webservicesArrayList = new WebservicesArrayList();
				webservicesArrayList.setName("pick_lat");
				// Coordinates are sent as Double strings; both LatLng fields must be non-null here
				// and again in notifyDriver.
				webservicesArrayList.setValue(mPickUpLatLng.latitude+"");
				value.add(webservicesArrayList);

				webservicesArrayList = new WebservicesArrayList();
				webservicesArrayList.setName("pick_lon");
				webservicesArrayList.setValue(mPickUpLatLng.longitude+"");
				value.add(webservicesArrayList);

				webservicesArrayList = new WebservicesArrayList();
				webservicesArrayList.setName("drop_lat");
				webservicesArrayList.setValue(mDropLatLng.latitude+"");
				value.add(webservicesArrayList);

				webservicesArrayList = new WebservicesArrayList();
				webservicesArrayList.setName("drop_lon");
				webservicesArrayList.setValue(mDropLatLng.longitude+"");
				value.add(webservicesArrayList);

				//Closing Dialog
				dialog.dismiss();

				//Book Vehicle
				Webservices webservices = new Webservices(activity, value, 
						activity.getResources().getString(R.string.URL)+
						activity.getResources().getString(R.string.INSERT_ORDER), null, activity);

				// The dialog is already dismissed when the reply arrives, so results are reported
				// with popups on the activity.
				webservices.setListener(new AsyncListner() {
					@SuppressLint("NewApi")
					@Override
					public void onComplete(String output) {
						 try {
							 JSONObject jObj = new JSONObject(output);
							 // A false status shows the server's msg; non-JSON output or a missing
							 // key lands in the catch below.
							 if(jObj.getBoolean("status")) {

								 JSONObject data = jObj.getJSONObject("data");
								 String tripId = data.getString("trip_id");
								 // The LOT money is spent once the order is placed.
								 if(checkBoxLOTMoney.isChecked() && !applyCoupon){
									 // Deducts 100 only when the box was ticked and no coupon
									 // applied, e.g. a stored balance of 250 becomes 150.
									 int lotMoney = prefs.getInt(activity.getResources().getString(R.string.lotMoney),0);
									 prefs.edit().putInt(activity.getResources().getString(R.string.lotMoney), lotMoney - 100).apply();
								 }
							 // The driver is notified only once the order has a trip id.
							 notifyDriver(tripId);
						 } else {
							 CommonFunctions.showPopup(activity, null, jObj.getString("msg"));
						 }
						}

					 catch(Exception e){
						// Parse or key errors are logged and the user gets a generic retry popup;
						// no order follow-up runs.
						AnalyticsHelper.logError(OrderDetail1.class.getSimpleName(), e.getMessage(), e);
						CommonFunctions.showPopup(activity, null, "Something wrong! Please try again");
					}

					}
				});

	}

	/**
	 * Posts the trip id with pickup, drop, contact, schedule and vehicle details to the URL plus
	 * NOTIFY_DRIVER.
	 */
	private void notifyDriver(String tripId) {

		// Reads the same preference file that setData opened.
		SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
		ArrayList<WebservicesArrayList> value = new ArrayList<WebservicesArrayList>();
		WebservicesArrayList webservicesArrayList;

		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("phone");
		webservicesArrayList.setValue(prefs.getString(activity.getResources().getString(R.string.mobile), ""));
		value.add(webservicesArrayList);

		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("pick_add");
		webservicesArrayList.setValue(pick);
		value.add(webservicesArrayList);

		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("pick_point");
		webservicesArrayList.setValue(startPoint);
		value.add(webservicesArrayList);

		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("drop_add");
		webservicesArrayList.setValue(drop);
		value.add(webservicesArrayList);

		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("pick_lat");
		webservicesArrayList.setValue(mPickUpLatLng.latitude+"");
		value.add(webservicesArrayList);

		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("pick_lon");
		webservicesArrayList.setValue(mPickUpLatLng.longitude+"");
		value.add(webservicesArrayList);

		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("drop_lat");
		webservicesArrayList.setValue(mDropLatLng.latitude+"");
		value.add(webservicesArrayList);

		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("drop_lon");
		webservicesArrayList.setValue(mDropLatLng.longitude+"");
		value.add(webservicesArrayList);

		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("order_id");
		webservicesArrayList.setValue(tripId);
		value.add(webservicesArrayList);

		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("helpers");
		webservicesArrayList.setValue(helpers);
		value.add(webservicesArrayList);

		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("order_flag");
		// order_flag is always sent as "0".
		webservicesArrayList.setValue("0");
		value.add(webservicesArrayList);

		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("receiver_number");
		webservicesArrayList.setValue(receiverNum);
		value.add(webservicesArrayList);

		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("date");
		webservicesArrayList.setValue(date);
		value.add(webservicesArrayList);

		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("time");
		webservicesArrayList.setValue(time);
		value.add(webservicesArrayList);

		webservicesArrayList = new WebservicesArrayList();
		webservicesArrayList.setName("vehicle");
		webservicesArrayList.setValue(vehicleType);
		value.add(webservicesArrayList);

		//Notify Driver
		Webservices webservices = new Webservices(activity, value, 
				activity.getResources().getString(R.string.URL)+
				activity.getResources().getString(R.string.NOTIFY_DRIVER), null, activity);

		// The output is not read: each completion shows the success popup, then after 1000 ms
		// opens DashboardActivity with CLEAR_TOP and finishes the host activity.
		webservices.setListener(new AsyncListner() {
			@SuppressLint("NewApi")
			@Override
			public void onComplete(String output) {
				CommonFunctions.showPopup(activity, null, "Congratulations! Vehicle booked successfully");
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(activity.getApplicationContext(), DashboardActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						activity.startActivity(intent);
						activity.finish();
						dialog.dismiss();
					}
				}, 1000);
			}

		});

	}

	/**
	 * Assigned in the constructor; the shown code reads it only in bookVehicle.
	 */
	public GpsTracker gpsTracker;

}
