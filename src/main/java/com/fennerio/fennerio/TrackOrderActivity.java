/*
 * Shows one order's details, passed in as intent extras, and offers actions that depend on the
 * order's status. onCreate first binds every view through setDeclaration, then fills the text
 * views from the extras. It then picks, from the status text, the status colour and which of the
 * cancel row, driver-tracking row and invoice/payment button appear. Click handlers wired in
 * setDeclaration lead to cancelOrder, sendInvoice, makeOnlinePayment and driverLocation. Each of
 * these builds name/value pairs, hands them to Webservices with a URL joined from two string
 * resources, and acts only when the JSON reply's boolean "status" is true. All four share tripId,
 * which is set in onCreate.
 */
package com.fennerio.fennerio;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.fennerio.utils.AnalyticsHelper;
import com.evbevex.AsyncListner;
import com.evbevex.Webservices;
import com.evbevex.WebservicesArrayList;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackOrderActivity extends AppCompatActivity implements OnMapReadyCallback
{
    GoogleMap map;
    /**
     * These view fields stay null until setDeclaration assigns them, so any code touching them
     * must run after that call.
     */
    TextView textViewVehicle, textViewTripID, textViewStatus, lblPickUp, lblDrop, lblFloor, lblHelper, lblCancel, textViewDate, textViewTime, textViewPickUp, textViewDrop, textViewHelper, textViewFloor;
    ImageView ImageViewVehicleName;
    LinearLayout btnBack, llCancelOrder, llCancel, l1TrackDriver;
    Button buttonInvoice;
    /**
     * tripId comes from the "trip_id" extra and is the key for every request: it is sent as
     * "order_id" for cancel and payment and as "track_id" for invoice and driver tracking.
     */
    String tripId, pickLat, pickLon, dropLat, dropLon;
    /**
     * Reassigned at the start of each request method from the package-named private preferences;
     * mobile and email are read from it under keys taken from string resources.
     */
    SharedPreferences prefs;
    /**
     * Holds the layout inflated for the most recent cancel dialog; the cancel-confirm handler
     * looks up the checked radio button inside it.
     */
    View view;
    /**
     * Points at the same Dialog as the local final variable in the cancel click handler, so
     * cancelOrder's reply handler can dismiss it after a successful cancellation.
     */
    Dialog cancelDialog;
    RadioGroup radioGroup;
    RadioButton selectedRadioButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_order_details);
        // Must come right after setContentView and before any setText below, because it looks up
        // the views in the inflated layout and assigns the fields these calls use.
        setDeclaration();
        Intent i = getIntent();
        Bundle bundle = i.getExtras();
        // Upper-cased for display; the image choice at the end of onCreate lower-cases it again,
        // so matching ignores case.
        String vehicle = bundle.getString("vehicle").toUpperCase();
        tripId = bundle.getString("trip_id");
        String date = bundle.getString("date");
        pickLat = bundle.getString("pic_lat");
        pickLon = bundle.getString("pic_lon");
        dropLat = bundle.getString("drop_lat");
        dropLon = bundle.getString("drop_lon");
        String drop = bundle.getString("drop_add");
        String pickp = bundle.getString("pic_add");
        String floor = bundle.getString("floor");
        String helper = bundle.getString("helpers");
        String status = bundle.getString("status");
        String driver_assigned = bundle.getString("driver_assigned");


        textViewVehicle.setText(vehicle);
        textViewVehicle.setTypeface(Fonts.setFont(this));
        textViewTripID.setText(tripId);
        textViewTripID.setTypeface(Fonts.setFont(this));

        textViewDate.setText(date);
        // time part of the date string
        String time = date.substring(11);

        textViewDate.setTypeface(Fonts.setFont(this));
        // textViewTime gets everything from index 11 of the date extra onward, while textViewDate
        // keeps the whole string.
        textViewTime.setText(time);
        textViewTime.setTypeface(Fonts.setFont(this));
        textViewStatus.setText(status);
        textViewStatus.setTypeface(Fonts.setFont(this));
        textViewPickUp.setText(pickp);
        textViewPickUp.setTypeface(Fonts.setFont(this));
        textViewDrop.setText(drop);
        textViewDrop.setTypeface(Fonts.setFont(this));
        textViewFloor.setText(floor);
        textViewFloor.setTypeface(Fonts.setFont(this));
        textViewHelper.setText(helper);
        textViewHelper.setTypeface(Fonts.setFont(this));

        lblDrop.setTypeface(Fonts.setFont(this));
        lblFloor.setTypeface(Fonts.setFont(this));
        lblHelper.setTypeface(Fonts.setFont(this));
        lblPickUp.setTypeface(Fonts.setFont(this));
        lblCancel.setTypeface(Fonts.setFont(this));

        TextView lblTitleOrder = (TextView) findViewById(R.id.lblOrderDetails);
        lblTitleOrder.setTypeface(Fonts.setFontMedium(this));

        // Branches are tested in order and the first match wins. Most use contains on the
        // lower-cased status, but "confirmed" and "unconfirmed" need an exact match. For example,
        // "Unconfirmed" fails the contains checks above it, fails equals("confirmed"), and lands
        // in the unconfirmed branch with the red colour.
        if (status.toLowerCase().contains("active"))
        {
            textViewStatus.setTextColor(Color.parseColor("#7db321"));
            llCancelOrder.setVisibility(View.VISIBLE);
            // The track-driver row shows for any driver_assigned value except exactly
            // "not_confirmed"; the confirmed and unconfirmed branches below use the same rule.
            if (!driver_assigned.equals("not_confirmed"))
            {
                l1TrackDriver.setVisibility(View.VISIBLE);
            } else
            {
                l1TrackDriver.setVisibility(View.GONE);
            }
        } else if (status.toLowerCase().contains("completed"))
        {
            textViewStatus.setTextColor(Color.parseColor("#8B008B"));
            // The label is left as the layout sets it here. The click handler sends the invoice
            // only if that label contains "Invoice".
            buttonInvoice.setVisibility(View.VISIBLE);
            llCancelOrder.setVisibility(View.GONE);
        } else if (status.toLowerCase().contains("scheduled"))
        {
            textViewStatus.setTextColor(Color.parseColor("#000000"));
            llCancelOrder.setVisibility(View.VISIBLE);
        } else if (status.toLowerCase().equals("confirmed"))
        {
            textViewStatus.setTextColor(Color.parseColor("#7db321"));
            llCancelOrder.setVisibility(View.VISIBLE);

            if (driver_assigned.equals("not_confirmed"))
            {
                l1TrackDriver.setVisibility(View.GONE);
            } else
            {
                l1TrackDriver.setVisibility(View.VISIBLE);
            }
        } else if (status.toLowerCase().equals("unconfirmed"))
        {
            textViewStatus.setTextColor(Color.parseColor("#CD5C5C"));
            llCancelOrder.setVisibility(View.VISIBLE);

            if (driver_assigned.equals("not_confirmed"))
            {
                l1TrackDriver.setVisibility(View.GONE);
            } else
            {
                l1TrackDriver.setVisibility(View.VISIBLE);
            }
        } else if (status.toLowerCase().contains("cancelled"))
        {
            textViewStatus.setTextColor(Color.parseColor("#CD5C5C"));
            llCancelOrder.setVisibility(View.GONE);
        } else if (status.toLowerCase().contains("closed"))
        {
            textViewStatus.setTextColor(Color.parseColor("#CD5C5C"));
            llCancelOrder.setVisibility(View.GONE);
        } else if (status.toLowerCase().contains("processing"))
        {
            // Relabelling to "Online Payment" makes the button's click handler take the
            // makeOnlinePayment path, because the label no longer contains "Invoice". The cancel
            // row's visibility is not touched in this branch.
            buttonInvoice.setVisibility(View.VISIBLE);
            buttonInvoice.setText("Online Payment");
            Drawable img = getApplicationContext().getResources().getDrawable(R.drawable.paytm1);
            // Puts the drawable left of the text at its intrinsic size, with no drawables on the
            // other three sides.
            buttonInvoice.setCompoundDrawablesWithIntrinsicBounds(img,null,null,null);
            buttonInvoice.setGravity(Gravity.CENTER);
            textViewStatus.setTextColor(Color.parseColor("#7db321"));
        } else
        {
            // Any status that matches no branch only gets this label; the button's visibility and
            // the status colour stay as the layout sets them.
            buttonInvoice.setText("Send Invoice");
        }

        // The vehicle picture is chosen by keywords in the lower-cased vehicle name. If none
        // matches, the image view keeps its layout background.
        if (vehicle.toLowerCase().contains("tata ace"))
        {
            ImageViewVehicleName.setBackgroundResource(R.drawable.mini_hover1);
        } else if (vehicle.toLowerCase().contains("tata 407"))
        {
            ImageViewVehicleName.setBackgroundResource(R.drawable.maxi_hover1);
        } else if (vehicle.toLowerCase().contains("eicher") || vehicle.toLowerCase().contains("canter"))
        {
            ImageViewVehicleName.setBackgroundResource(R.drawable.mega_hover1);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {

    }

    /**
     * Looks up each view field from the current content view and attaches every click listener, so
     * it only works after setContentView has run.
     */
    public void setDeclaration()
    {
        textViewVehicle = (TextView) findViewById(R.id.textViewVehicle);
        textViewTripID = (TextView) findViewById(R.id.textViewTripID);
        textViewDate = (TextView) findViewById(R.id.textViewDate);
        textViewTime = (TextView) findViewById(R.id.textViewTime);
        textViewStatus = (TextView) findViewById(R.id.textViewStatus);
        lblPickUp = (TextView) findViewById(R.id.lblPickUp);
        textViewPickUp = (TextView) findViewById(R.id.textViewPickUp);
        lblDrop = (TextView) findViewById(R.id.lblDrop);
        textViewDrop = (TextView) findViewById(R.id.textViewDrop);
        lblFloor = (TextView) findViewById(R.id.lblFloor);
        textViewFloor = (TextView) findViewById(R.id.textViewFloor);
        lblHelper = (TextView) findViewById(R.id.lblHelpers);
        textViewHelper = (TextView) findViewById(R.id.textViewHelper);
        lblCancel = (TextView) findViewById(R.id.lblCancel);
        // Kept local, because it is only styled here; clicks go to its parent row, l1TrackDriver.
        TextView lbltrackdriver = (TextView) findViewById(R.id.lbltrackdriver);
        lbltrackdriver.setTypeface(Fonts.setFont(this));


        ImageViewVehicleName = (ImageView) findViewById(R.id.imageViewVehicle);
        llCancelOrder = (LinearLayout) findViewById(R.id.llCancelOrder);
        llCancel = (LinearLayout) findViewById(R.id.llCancel);
        l1TrackDriver = (LinearLayout) findViewById(R.id.linearTrackDriver);

        // Each tap builds a new Dialog and inflates a fresh cancel layout, replacing the
        // cancelDialog, view and radioGroup fields from any earlier tap.
        llCancel.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The local final copy lets the dismiss handler below reach the dialog; the field
                // copy lets cancelOrder's reply handler dismiss it later.
                final Dialog dialog = cancelDialog = new Dialog(TrackOrderActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Inflated with a null parent; the view is attached when it is passed to
                // setContentView before show.
                view = LayoutInflater.from(TrackOrderActivity.this).inflate(R.layout.cancel_order, null);

                radioGroup = (RadioGroup) view.findViewById(R.id.radiogroup);

                RadioButton radio_postpone = (RadioButton) view.findViewById(R.id.radio_postpone);
                radio_postpone.setTypeface(Fonts.setFont(TrackOrderActivity.this));

                RadioButton radio_others = (RadioButton) view.findViewById(R.id.radio_others);
                radio_others.setTypeface(Fonts.setFont(TrackOrderActivity.this));

                RadioButton radio_own = (RadioButton) view.findViewById(R.id.radio_own);
                radio_own.setTypeface(Fonts.setFont(TrackOrderActivity.this));

                RadioButton radio_vehicle = (RadioButton) view.findViewById(R.id.radio_vehicle);
                radio_vehicle.setTypeface(Fonts.setFont(TrackOrderActivity.this));

                RadioButton radio_prices = (RadioButton) view.findViewById(R.id.radio_prices);
                radio_prices.setTypeface(Fonts.setFont(TrackOrderActivity.this));

                TextView labelCancel = (TextView) view.findViewById(R.id.labelCancel);
                labelCancel.setTypeface(Fonts.setFont(TrackOrderActivity.this));

                Button btnCancel = (Button) view.findViewById(R.id.btnDontCancel);
                btnCancel.setTypeface(Fonts.setFont(TrackOrderActivity.this));
                btnCancel.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        // Closes the dialog without sending any request, so the order is
                        // unchanged.
                        dialog.dismiss();
                    }
                });


                Button btnCancelOrder = (Button) view.findViewById(R.id.btnCancelOrder);
                btnCancelOrder.setTypeface(Fonts.setFont(TrackOrderActivity.this));
                btnCancelOrder.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        // RadioGroup returns -1 when no button is checked; the user gets a toast
                        // and no request is sent.
                        if (radioGroup.getCheckedRadioButtonId() == -1)
                        {
                            Toast.makeText(getApplicationContext(), "Please select the reason for cancellation", Toast.LENGTH_SHORT).show();
                        } else
                        {
                            int selectedId = radioGroup.getCheckedRadioButtonId();

                            // The checked button is found inside the inflated dialog layout, and
                            // its visible text is sent as the reason, so the server receives the
                            // wording shown to the user.
                            selectedRadioButton = (RadioButton) view.findViewById(selectedId);
                            // The dialog stays open while the request runs; it is dismissed only
                            // when the reply reports success.
                            cancelOrder(tripId, selectedRadioButton.getText().toString());

                        }

                    }
                });

                dialog.setContentView(view);
                dialog.show();
            }
        });


        btnBack = (LinearLayout) findViewById(R.id.buttonBack);

        buttonInvoice = (Button) findViewById(R.id.buttonInvoice);
        buttonInvoice.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // the button label decides between sending the invoice and paying online
                if(buttonInvoice.getText().toString().contains("Invoice"))
                {
                    // "Send Invoice" (set for unmatched statuses in onCreate) reaches this path;
                    // "Online Payment", or any other label without "Invoice", goes to the else
                    // branch.
                    sendInvoice(tripId);
                }
                else
                {
                    makeOnlinePayment(tripId);
                }
            }
        });


        btnBack.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Closes this screen and returns to whatever activity launched it.
                finish();
            }
        });

        l1TrackDriver.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                driverLocation();
            }
        });

    }

    /**
     * Sends mobile, email and order_id, with missing preferences sent as empty strings. On a true
     * status it opens OnlinePaymentActivity with the reply's "insta_link" and its "trip_id" as
     * "order_id", then closes this screen. A false status shows nothing to the user.
     */
    public void makeOnlinePayment(String tripId)
    {
        prefs = getSharedPreferences(getPackageName(),
                MODE_PRIVATE);

        ArrayList<WebservicesArrayList> nameValuePairs = new ArrayList<WebservicesArrayList>();

        WebservicesArrayList mobileObj = new WebservicesArrayList();
        mobileObj.setName("mobile");
        mobileObj.setValue(prefs.getString(
                getResources().getString(R.string.mobile), ""));
        nameValuePairs.add(mobileObj);

        WebservicesArrayList emailObj = new WebservicesArrayList();
        emailObj.setName("email");
        emailObj.setValue(prefs.getString(
                getResources().getString(R.string.Email), ""));
        nameValuePairs.add(emailObj);

        WebservicesArrayList orderIdObj = new WebservicesArrayList();
        orderIdObj.setName("order_id");
        orderIdObj.setValue(tripId);
        nameValuePairs.add(orderIdObj);

        // The endpoint is the base URL resource joined directly with the payment path resource;
        // the last two constructor arguments are passed as null.
        Webservices wb = new Webservices(this,nameValuePairs,getResources().getString(R.string.URL) + getResources().getString(R.string.ONLINE_PAYMENT), null, null);
        wb.setListener(new AsyncListner()
        {
            @Override
            @SuppressLint("NewApi")
            public void onComplete(String data)
            {
                try
                {
                    JSONObject onlineObj = new JSONObject(data);

                    // getBoolean throws a JSONException if "status" is missing or not a boolean;
                    // the catch below logs it.
                    Boolean status = onlineObj.getBoolean("status");

                    if (status)
                    {
                        Intent i = new Intent(getApplicationContext(),OnlinePaymentActivity.class);
                        JSONObject jData = onlineObj.getJSONObject("data");
                        i.putExtra("insta_link",jData.getString("insta_link"));
                        i.putExtra("order_id",jData.getString("trip_id"));
                        startActivity(i);
                        finish();
                    }
                } catch (Exception e)
                {
                    AnalyticsHelper.logError(TrackOrderActivity.class.getSimpleName(), e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Sends only track_id (the trip id) and reads no preferences. On a true status it opens
     * TrackDriver with the driver's details and this order's addresses.
     */
    public void driverLocation()
    {
        ArrayList<WebservicesArrayList> nameValuePairs = new ArrayList<WebservicesArrayList>();

        WebservicesArrayList trackIdObj = new WebservicesArrayList();
        trackIdObj.setName("track_id");
        trackIdObj.setValue(tripId);
        nameValuePairs.add(trackIdObj);

        Webservices wb = new Webservices(this, nameValuePairs, getResources().getString(R.string.URL) + getResources().getString(R.string.TRACK_DRIVER), null, null);
        wb.setListener(new AsyncListner()
        {
            @Override
            @SuppressLint("NewApi")
            public void onComplete(String data)
            {
                try
                {
                    JSONObject jStatus = new JSONObject(data);
                    Boolean status = jStatus.getBoolean("status");

                    if (status)
                    {
                        // All five driver fields must be present in "data"; if any is missing,
                        // getString throws, the catch prints the trace, and no screen opens.
                        JSONObject json = jStatus.getJSONObject("data");

                        Bundle b = new Bundle();
                        // The vehicle is read back from the TextView, so TrackDriver gets the
                        // upper-cased form set in onCreate.
                        b.putString("vehicle", textViewVehicle.getText().toString());
                        b.putString("trip_id", tripId);
                        // The reply's driver_vehicle_id is passed on under the "driver_assigned"
                        // key.
                        b.putString("driver_assigned", json.getString("driver_vehicle_id"));
                        b.putString("driver_lat", json.getString("driver_lat"));
                        b.putString("driver_lon", json.getString("driver_lon"));
                        b.putString("driver_name", json.getString("driver_name"));
                        b.putString("driver_mobile", json.getString("driver_mobile"));
                        b.putString("drop_add", textViewDrop.getText().toString());
                        b.putString("pic_add", textViewPickUp.getText().toString());

                        Intent i = new Intent(getApplicationContext(), TrackDriver.class);
                        i.putExtras(b);
                        // This activity is not finished here, so going back from TrackDriver
                        // returns to these order details.
                        startActivity(i);
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends mobile, email, order_id and the chosen reason. It is called only from the cancel
     * dialog's confirm button, so cancelDialog is already set when the reply arrives.
     */
    public void cancelOrder(String tripId, String reason)
    {
        prefs = getSharedPreferences(getPackageName(),
                MODE_PRIVATE);

        ArrayList<WebservicesArrayList> nameValuePairs = new ArrayList<WebservicesArrayList>();

        WebservicesArrayList mobileObj = new WebservicesArrayList();
        mobileObj.setName("mobile");
        mobileObj.setValue(prefs.getString(
                getResources().getString(R.string.mobile), ""));
        nameValuePairs.add(mobileObj);

        WebservicesArrayList emailObj = new WebservicesArrayList();
        emailObj.setName("email");
        emailObj.setValue(prefs.getString(
                getResources().getString(R.string.Email), ""));
        nameValuePairs.add(emailObj);

        WebservicesArrayList orderIdObj = new WebservicesArrayList();
        orderIdObj.setName("order_id");
        orderIdObj.setValue(tripId);
        nameValuePairs.add(orderIdObj);

        WebservicesArrayList reasonObj = new WebservicesArrayList();
        reasonObj.setName("reason");
        reasonObj.setValue(reason);
        nameValuePairs.add(reasonObj);

        Webservices wb = new Webservices(this, nameValuePairs, getResources().getString(R.string.URL) + getResources().getString(R.string.CANCEL_ORDER), null, null);
        wb.setListener(new AsyncListner()
        {
            @Override
            @SuppressLint("NewApi")
            public void onComplete(String data)
            {
                try
                {
                    JSONObject response = new JSONObject(data);

                    Boolean status = response.getBoolean("status");

                    if (status)
                    {
                        // The message is shown before this activity finishes and moves on to the
                        // dashboard.
                        CommonFunctions.showMessage(TrackOrderActivity.this, null, "Your order has been cancelled");
                        cancelDialog.dismiss();
                        // The status text and colour are updated even though finish follows in the
                        // same block.
                        textViewStatus.setText("Cancelled");
                        textViewStatus.setTextColor(Color.parseColor("#CD5C5C"));

                        Intent i = new Intent(TrackOrderActivity.this, DashboardActivity.class);
                        // If a DashboardActivity is already in the task, CLEAR_TOP removes the
                        // activities above it and brings it forward, instead of stacking a new
                        // copy on top.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                    }
                } catch (Exception e)
                {
                    // On any parsing or UI failure the error is logged and printed, and the dialog
                    // stays open so the user can try again.
                    AnalyticsHelper.logError(TrackOrderActivity.class.getSimpleName(), e.getMessage(), e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the stored email and the trip id as "track_id"; unlike the other requests, it does not
     * include the mobile number.
     */
    public void sendInvoice(String tripId)
    {
        prefs = getSharedPreferences(getPackageName(),
                MODE_PRIVATE);

        ArrayList<WebservicesArrayList> nameValuePairs = new ArrayList<WebservicesArrayList>();

        WebservicesArrayList emailObj = new WebservicesArrayList();
        emailObj.setName("email");
        emailObj.setValue(prefs.getString(
                getResources().getString(R.string.Email), ""));
        nameValuePairs.add(emailObj);

        WebservicesArrayList trackIdObj = new WebservicesArrayList();
        trackIdObj.setName("track_id");
        trackIdObj.setValue(tripId);
        nameValuePairs.add(trackIdObj);

        Webservices wb = new Webservices(this, nameValuePairs, getResources().getString(R.string.URL) + getResources().getString(R.string.SEND_INVOICE), null, null);
        wb.setListener(new AsyncListner()
        {
            @Override
            @SuppressLint("NewApi")
            public void onComplete(String data)
            {
                try
                {
                    JSONObject response = new JSONObject(data);

                    Boolean status = response.getBoolean("status");

                    if (status)
                    {
                        // A true status shows a titled confirmation popup and leaves this screen
                        // open.
                        CommonFunctions.showPopupTilte(TrackOrderActivity.this, null, "Invoice has been sent to your email", "HaulPoint");
                    } else
                    {
                        // Every false status shows this connection message, whatever the server's
                        // reason.
                        CommonFunctions.showPopup1(TrackOrderActivity.this, null,
                                "Please check the internet connection");
                    }
                } catch (JSONException e)
                {
                    // Only JSONException is caught here, and it is logged without telling the
                    // user.
                    AnalyticsHelper.logError(TrackOrderActivity.class.getSimpleName(), e.getMessage(), e);
                }
            }
        });
    }
}
