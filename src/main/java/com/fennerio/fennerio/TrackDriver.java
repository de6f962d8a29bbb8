/*
 * Shows a live tracking screen for a booked trip: trip and driver details come from the launching
 * Intent's extras into text views, and a map shows the user's GPS position next to the driver's
 * position. When the map is ready, onMapReady adds both markers and starts a Handler loop. That
 * loop's runnable reposts itself every 50 seconds and calls driverLocation, which asks the
 * tracking endpoint for the driver's position, moves the driver marker and refreshes the driver
 * details. The call button asks for CALL_PHONE before dialling the shown number. The cancel button
 * opens a reason dialog, sends the cancellation and returns to the dashboard on success; pending
 * polls are removed on back and on destroy.
 */
package com.fennerio.fennerio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fennerio.gps.GpsTracker;
import com.fennerio.utils.AnalyticsHelper;
import com.fennerio.utils.CallbackListener;
import com.fennerio.utils.ClickListener;
import com.fennerio.utils.PermissionUtil;
import com.evbevex.AsyncListner;
import com.evbevex.Webservices;
import com.evbevex.WebservicesArrayList;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives permission results, map readiness and the button callbacks of the permission dialogs it
 * opens.
 */
public class TrackDriver extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, CallbackListener, ClickListener, OnMapReadyCallback {

    LinearLayout buttonBack;

    Button buttonCallDriver, buttonCancelTrip;

    TextView textViewVehicle, textViewPickup, textViewDrop, textViewVehicleNo, textViewMobileNo, textViewName;

    RadioGroup radioGroup;

    RadioButton selectedRadioButton;

    View view;

    /**
     * Intent extras, read in onCreate and again by driverLocation, cancelOrderPopUp and
     * onMapReady. They must carry vehicle, driver_assigned, drop_add, pic_add, driver_mobile,
     * driver_name, trip_id, driver_lat and driver_lon.
     */
    Bundle bundle;

    SharedPreferences prefs;

    GoogleMap map;

    MapView mapView;

    GpsTracker gpsTracker;

    /**
     * driverMarker stays null until onMapReady; driverLocation moves it, which is why polling is
     * started only from onMapReady.
     */
    Marker currentMarker, driverMarker;

    /**
     * Replaced in onMapReady; the runnable reposts to whatever handler this field holds when it
     * runs.
     */
    Handler mHandler = new Handler();

    boolean flag = true;

    /**
     * Request code matched in onRequestPermissionsResult; any other code is passed to the
     * superclass.
     */
    private static final int REQUEST_CALL = 0;

    private static String[] PERMISSIONS_CALL = {Manifest.permission.CALL_PHONE};

    /**
     * Assigned only in the settings branch of onRequestPermissionsResult; callBack() dismisses it,
     * so callBack depends on that dialog having been shown first.
     */
    PermissionSettings permSettingDialog;

    /**
     * Holds the most recent cancel dialog so the asynchronous cancel response can dismiss the one
     * on screen.
     */
    Dialog cancelDialog;

    private static final int REQUEST_PERMISSION_SETTING = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.track_driver);
        // Must run before bindData, because bindData writes into the views that setDeclaration
        // looks up.
        setDeclaration();
        prefs = getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
        // getExtras returns null when the Intent has no extras, so this screen must be started
        // with the trip fields attached.
        bundle = getIntent().getExtras();
        bindData(bundle.getString("vehicle"), bundle.getString("driver_assigned"), bundle.getString("drop_add"), bundle.getString("pic_add"), bundle.getString("driver_mobile"), bundle.getString("driver_name"));
        gpsTracker = new GpsTracker(this);
        mapView = (MapView) findViewById(R.id.map);
        // The MapView needs its lifecycle forwarded by hand; onResume is called at once so the map
        // draws, and onDestroy is forwarded in this activity's onDestroy.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        MapsInitializer.initialize(this);
        // Map setup continues in onMapReady once the map is available; markers and polling start
        // only from there.
        mapView.getMapAsync(this);
        TextView lblPickupAriving = (TextView) findViewById(R.id.lblPickupAriving);
        lblPickupAriving.setTypeface(Fonts.setFontMedium(this));
    }

    // Polls the driver's position, rescheduling itself every 50 seconds
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Rescheduling before the request keeps the 50000 ms cadence independent of the
            // network reply. The first run is posted with zero delay from onMapReady.
            mHandler.postDelayed(runnable, 50000);
            driverLocation();
        }

    };

    /**
     * Sends trip_id as order_id to the tracking endpoint. The reply needs a boolean status and a
     * data object holding driver_lat and driver_lon as numeric strings, plus driver_assigned,
     * driver_mobile and driver_name.
     */
    public void driverLocation() {
        ArrayList<WebservicesArrayList> params = new ArrayList<>();
        WebservicesArrayList orderObj = new WebservicesArrayList();
        orderObj.setName("order_id");
        orderObj.setValue(bundle.getString("trip_id"));
        params.add(orderObj);
        Webservices ws = new Webservices(null, params, getResources().getString(R.string.URL) + getResources().getString(R.string.TRACK_DRIVER), null, null);
        ws.setListener(new AsyncListner() {
            @SuppressLint("NewApi")
            @Override
            public void onComplete(String jsonString) {
                try {
                    JSONObject obj = new JSONObject(jsonString);
                    // When status is false, the marker and texts keep their last values. Only
                    // JSONException is caught, so a malformed body or a missing key is printed and
                    // the screen is left as it was.
                    if (obj.getBoolean("status")) {
                        JSONObject dataObj = obj.getJSONObject("data");
                        driverMarker.setPosition(new LatLng(Double.parseDouble(dataObj.getString("driver_lat")), Double.parseDouble(dataObj.getString("driver_lon"))));
                        // Vehicle, pickup and drop stay as they came from the extras. Only the
                        // vehicle number, mobile and name come from the server, and the refreshed
                        // mobile is what the call button dials next.
                        bindData(bundle.getString("vehicle"), dataObj.getString("driver_assigned"), bundle.getString("drop_add"), bundle.getString("pic_add"), dataObj.getString("driver_mobile"), dataObj.getString("driver_name"));

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Stops the pending poll so it cannot fire after the activity has finished.
        mHandler.removeCallbacks(runnable);
        mHandler.removeCallbacks(null);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(runnable);
        mHandler.removeCallbacks(null);
        // Pairs with the mapView.onCreate call in onCreate.
        mapView.onDestroy();
        super.onDestroy();
    }

    /**
     * Looks up the views, applies fonts and wires the call, back and cancel buttons.
     */
    public void setDeclaration() {
        buttonBack = (LinearLayout) findViewById(R.id.buttonBack);
        textViewVehicle = (TextView) findViewById(R.id.textViewVehicle);
        textViewVehicle.setTypeface(Fonts.setFont(this));
        textViewDrop = (TextView) findViewById(R.id.textViewDrop);
        textViewDrop.setTypeface(Fonts.setFont(this));
        textViewVehicleNo = (TextView) findViewById(R.id.textViewVehicleNo);
        textViewVehicleNo.setTypeface(Fonts.setFont(this));
        textViewMobileNo = (TextView) findViewById(R.id.textViewMobileNo);
        textViewMobileNo.setTypeface(Fonts.setFont(this));
        textViewName = (TextView) findViewById(R.id.textViewName);
        textViewName.setTypeface(Fonts.setFont(this));
        textViewPickup = (TextView) findViewById(R.id.textViewPickup);
        textViewPickup.setTypeface(Fonts.setFont(this));
        buttonCallDriver = (Button) findViewById(R.id.buttonCallDriver);
        buttonCancelTrip = (Button) findViewById(R.id.buttonCancelTrip);

        buttonCallDriver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The permission is checked on each tap. If it is missing, only a request is made;
                // a grant does not dial, so the user taps again.
                if (ActivityCompat.checkSelfPermission(TrackDriver.this, Manifest.permission.CALL_PHONE)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestCallPermission();
                } else {
                    // Dials whatever the mobile view shows at the moment, which is the extras
                    // value until the first successful poll replaces it.
                    makeCall(textViewMobileNo.getText().toString().trim());
                }
            }
        });
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes directly rather than through onBackPressed; onDestroy still removes the
                // pending poll.
                finish();
            }
        });
        buttonCancelTrip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelOrderPopUp();
            }
        });
    }

    /**
     * Argument order matters: the second argument, driver_assigned, goes into the vehicle-number
     * view, and the pickup address comes after the drop address.
     */
    public void bindData(String vehicle, String driverAssigned, String dropAdd, String pickAdd, String driverMobile, String driverName) {
        textViewVehicle.setText(vehicle);
        textViewDrop.setText(dropAdd);
        textViewVehicleNo.setText(driverAssigned);
        textViewPickup.setText(pickAdd);
        textViewName.setText(driverName);
        textViewMobileNo.setText(driverMobile);
    }

    public void cancelOrderPopUp() {
        // Each tap builds a new dialog and stores it in cancelDialog, so the cancel response
        // closes the dialog currently shown.
        final Dialog alert = cancelDialog = new Dialog(this);
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The inflated layout is kept in the view field so the cancel click can find the checked
        // radio button in it later.
        view = LayoutInflater.from(this).inflate(
                R.layout.cancel_order, null);

        radioGroup = (RadioGroup) view.findViewById(R.id.radiogroup);
        RadioButton radioPostpone = (RadioButton) view.findViewById(R.id.radio_postpone);
        radioPostpone.setTypeface(Fonts.setFont(this));
        RadioButton radioOthers = (RadioButton) view.findViewById(R.id.radio_others);
        radioOthers.setTypeface(Fonts.setFont(this));
        RadioButton radioOwn = (RadioButton) view.findViewById(R.id.radio_own);
        radioOwn.setTypeface(Fonts.setFont(this));
        RadioButton radioVehicle = (RadioButton) view.findViewById(R.id.radio_vehicle);
        radioVehicle.setTypeface(Fonts.setFont(this));
        RadioButton radioPrices = (RadioButton) view.findViewById(R.id.radio_prices);
        radioPrices.setTypeface(Fonts.setFont(this));
        TextView labelcancel = (TextView) view
                .findViewById(R.id.labelCancel);
        labelcancel.setTypeface(Fonts.setFont(this));
        Button buttonDontCancel = (Button) view.findViewById(R.id.btnDontCancel);
        buttonDontCancel.setTypeface(Fonts.setFont(this));
        buttonDontCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        Button buttonCancelOrder = (Button) view.findViewById(R.id.btnCancelOrder);
        buttonCancelOrder.setTypeface(Fonts.setFont(this));
        buttonCancelOrder.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A value of -1 means no reason is checked; the toast appears and the dialog stays
                // open.
                if (radioGroup.getCheckedRadioButtonId() == -1) {
                    Toast.makeText(getApplicationContext(),
                            "Please select the reason for cancellation",
                            Toast.LENGTH_SHORT).show();
                } else {
                    int selectedId = radioGroup.getCheckedRadioButtonId();
                    selectedRadioButton = (RadioButton) view.findViewById(selectedId);
                    // The reason sent is the checked button's visible label text, not its id.
                    cancelOrder(bundle.getString("trip_id"), selectedRadioButton.getText().toString());
                }
            }
        });
        alert.setContentView(view);
        alert.show();
    }

    public void cancelOrder(String orderid, String reason) {
        // Mobile and email are read from the app's private preferences, under keys taken from
        // string resources, with "" when absent.
        prefs = getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
        ArrayList<WebservicesArrayList> params = new ArrayList<>();

        WebservicesArrayList mobileObj = new WebservicesArrayList();
        mobileObj.setName("mobile");
        mobileObj.setValue(prefs.getString(getResources().getString(R.string.mobile), ""));
        params.add(mobileObj);

        WebservicesArrayList emailObj = new WebservicesArrayList();
        emailObj.setName("email");
        emailObj.setValue(prefs.getString(getResources().getString(R.string.Email), ""));
        params.add(emailObj);

        WebservicesArrayList orderidObj = new WebservicesArrayList();
        orderidObj.setName("order_id");
        orderidObj.setValue(orderid);
        params.add(orderidObj);

        WebservicesArrayList reasonObj = new WebservicesArrayList();
        reasonObj.setName("reason");
        reasonObj.setValue(reason);
        params.add(reasonObj);

        // The endpoint is the base URL resource followed by the cancel path resource. This call
        // passes the activity as context, where driverLocation passes null.
        Webservices ws = new Webservices(this, params, getResources().getString(R.string.URL) + getResources().getString(R.string.CANCEL_ORDER), null, null);
        ws.setListener(new AsyncListner() {
            @SuppressLint("NewApi")
            @Override
            public void onComplete(String jsonString) {
                try {
                    JSONObject obj = new JSONObject(jsonString);
                    // On success, shows a message, closes the dialog, opens the dashboard and
                    // finishes this screen. When status is false, nothing happens and the dialog
                    // stays open; here any Exception is caught and logged.
                    if (obj.getBoolean("status")) {
                        CommonFunctions.showMessage(TrackDriver.this, null, "Your order has been cancelled");
                        cancelDialog.dismiss();
                        Intent mainActivity = new Intent(TrackDriver.this, DashboardActivity.class);
                        // If the dashboard is already in the back stack, the activities above it,
                        // this one included, are cleared.
                        mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainActivity);
                        finish();
                    }
                } catch (Exception e) {
                    AnalyticsHelper.logError(TrackOrderActivity.class.getSimpleName(), e.getMessage(), e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds a tel: URI; for example, mobile "12345" becomes "tel:12345". ACTION_CALL places the
     * call directly, which needs CALL_PHONE, so the permission is checked again before starting
     * it.
     */
    public void makeCall(String mobile) {
        String phoneNo = "tel:" + mobile;
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse(phoneNo));

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getApplicationContext(), "Please give the permission through setting to make call", Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(callIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only denial is handled. When the permission is granted, nothing further happens here.
        if (requestCode == REQUEST_CALL) {
            Log.i("LOT", "Received response for Location permissions request.");
            if (!PermissionUtil.verifyPermissions(grantResults)) {
                // A true rationale means the user denied but can still be asked, so
                // PermissionDialog offers to ask again via OnClicked. Otherwise the system will
                // not show the prompt, so the settings dialog is used.
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE);
                Log.i("LOT", "Location permissions were NOT granted.");
                if (showRationale) {
                    final PermissionDialog dialog = new PermissionDialog(this, "You can't make call unless you accept the permission.");
                    // Both dialogs are made non-cancelable, so they close only through their own
                    // buttons.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                } else {
                    PermissionSettings settings = permSettingDialog = new PermissionSettings(this, "Please provide permission to make call from setting to use the RoadCarry");
                    settings.setCancelable(false);
                    settings.setCanceledOnTouchOutside(false);
                    settings.show();
                }
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Requests CALL_PHONE under REQUEST_CALL; the answer arrives in onRequestPermissionsResult.
     * Called by the call button and by OnClicked.
     */
    public boolean requestCallPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CALL_PHONE)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_CALL, REQUEST_CALL);
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONS_CALL, REQUEST_CALL);
        }
        return true;
    }

    @Override
    public void callBack() {
        // permSettingDialog must already exist here, since it is only set when the settings dialog
        // was shown.
        permSettingDialog.dismiss();
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package: URI naming this app opens this app's details page in system settings, where
        // the user can grant the permission.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
    }

    /**
     * Called from PermissionDialog's button: asks for the call permission again.
     */
    @Override
    public void OnClicked() {
        requestCallPermission();
    }

    /**
     * Left empty: this two-argument callback has no effect on this screen.
     */
    @Override
    public void callBack(String cbVal, String cbKey) {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude())).zoom(16).build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        MarkerOptions marker = new MarkerOptions().position(new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude())).icon(BitmapDescriptorFactory
                .fromResource(R.drawable.marker_pickup));
        currentMarker = map.addMarker(marker);
        currentMarker.setPosition(new LatLng(gpsTracker.getLatitude(), gpsTracker.getLongitude()));

        // The driver's start position comes from the string extras driver_lat and driver_lon,
        // which must parse as doubles.
        MarkerOptions marker1 = new MarkerOptions().position(new LatLng(Double.parseDouble(bundle.getString("driver_lat")), Double.parseDouble(bundle.getString("driver_lon")))).icon(BitmapDescriptorFactory
                .fromResource(R.drawable.truck_marker));
        driverMarker = map.addMarker(marker1);
        driverMarker.setPosition(new LatLng(Double.parseDouble(bundle.getString("driver_lat")), Double.parseDouble(bundle.getString("driver_lon"))));

        // A fresh handler is created, and the runnable is posted with zero delay. The first poll
        // therefore runs on the next pass of the main loop, and then every 50 seconds.
        mHandler = new Handler();
        mHandler.postDelayed(runnable, 0);

    }

}
