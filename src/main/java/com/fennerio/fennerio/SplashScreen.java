/*
 * Runs the app's startup screen: it asks for location permission, confirms that location is
 * switched on, resolves the user's city and then routes the user to login or to the dashboard. On
 * Android M and above, onCreate requests fine and coarse location. Each start connects the Google
 * API client, whose onConnected asks the location settings API to check the high-accuracy request.
 * onResult, or onActivityResult after the system's resolution dialog, then checks the network and
 * calls getArea. getArea stores the city and, for a logged-in user, starts PreviousOrderServices
 * and downloads vehicle pricing into the local database before opening the dashboard. Denied
 * permissions are handled through two dialogs that report back to OnClicked or callBack, and a
 * missing network leads to a retry dialog that relaunches this activity.
 */
package com.fennerio.fennerio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.database.DBHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.fennerio.gps.GpsTracker;
import com.fennerio.utils.AnalyticsHelper;
import com.fennerio.utils.CallbackListener;
import com.fennerio.utils.ClickListener;
import com.fennerio.utils.PermissionUtil;
import com.evbevex.AsyncListner;
import com.evbevex.GetCurrentCity;
import com.evbevex.PreviousOrderServices;
import com.evbevex.Webservices;
import com.evbevex.WebservicesArrayList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own listener for permission results, both dialog callbacks, the API client's
 * connection events and the location settings result, so each step of the startup flow comes back
 * to a method of this class.
 */
public class SplashScreen extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback,
        ClickListener, CallbackListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<LocationSettingsResult> {
    /**
     * Message layout that is made visible whenever the network check fails; checkGps hides it
     * again before it re-checks.
     */
    LinearLayout l1message;
    /**
     * Created only when a denial can still be explained to the user; OnClicked dismisses it, so
     * that callback depends on this field having been set first.
     */
    PermissionDialog permissionDialog;
    /**
     * Created only when the system will no longer show a rationale; callBack dismisses it before
     * it opens the app's settings screen.
     */
    PermissionSettings permSettingDialog;
    /**
     * Private preferences file named after the package; it holds the mobile number, the logged-in
     * flag, the city, the email and the lot money amount read in this class.
     */
    SharedPreferences prefs;

    ImageView spalshImg, vehicle;
    AlertDialog.Builder alertDialog;
    private static final String TAG = SplashScreen.class.getSimpleName();
    /**
     * Request code for the app details settings screen. Its result makes onActivityResult check
     * the location permissions again.
     */
    private static final int REQUEST_PERMISSION_SETTING = 101;
    private static final int REQUEST_LOCATION = 0;
    private static final int REQUEST_GPS = 102;
    private static final int REQUEST_INTERNET = 88;
    private static String[] PERMISSIONS_LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Static and public, assigned in onCreate; checkGps asks it whether location can be obtained.
     */
    public static GpsTracker gpsTracker;
    /**
     * Request code passed to startResolutionForResult. In onActivityResult, RESULT_OK continues
     * the flow and any other result closes the activity.
     */
    int REQUEST_CHECK_SETTINGS = 100;

    protected LocationRequest locationRequest;
    protected GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash_screen);
        spalshImg = (ImageView) findViewById(R.id.splash_img);
        // High accuracy with a 30 s interval and a 5 s fastest interval. Here the request serves
        // only as the input to the location settings check in onConnected.
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        // The client reports to this activity through onConnected, onConnectionSuspended and
        // onConnectionFailed. It is connected in onStart and onRestart and disconnected in onStop.
        mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        gpsTracker = new GpsTracker(this);
        l1message = (LinearLayout) findViewById(R.id.l1message);
        TextView message = (TextView) findViewById(R.id.message);
        message.setTypeface(Fonts.setFont(SplashScreen.this));
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        // Below Android M, permissions are granted at install time, so no runtime request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            getLocationPermission();

        fadingAnimation(spalshImg);

    }

    public void fadingAnimation(View view) {
        Animation animFadein = AnimationUtils.loadAnimation(SplashScreen.this,
                R.anim.fadein);
        view.startAnimation(animFadein);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A successful connection calls onConnected, so the location settings check runs again
        // every time the activity becomes visible, for example after the user returns from a
        // settings screen.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();
    }

    /**
     * Both branches make the same request for the two location permissions under REQUEST_LOCATION.
     * The answer arrives in onRequestPermissionsResult.
     */
    public void requestLocationPermission() {
        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // Provide an additional rationale to the user if the permission was not granted
            ActivityCompat.requestPermissions(this, PERMISSIONS_LOCATION, REQUEST_LOCATION);
        } else {
            // Location permissions have not been granted yet. Request them directly.
            ActivityCompat.requestPermissions(this, PERMISSIONS_LOCATION, REQUEST_LOCATION);
        }

    }

    public void getLocationPermission() {
        // Both permissions must already be granted to skip the request. If either is missing, both
        // are requested.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
            // Location permissions are already available.
            Log.i(TAG, "Location permissions have already been granted.");
        } else {
            // Location permissions has not been granted.
            Log.i(TAG, "Location permissions has NOT been granted. Requesting permissions.");
            requestLocationPermission();

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only REQUEST_LOCATION is handled here. When the permissions are granted, nothing more is
        // done in this method, because the rest of the flow is driven by the location settings
        // check.
        if (requestCode == REQUEST_LOCATION) {
            Log.i("LOT", "Received response for Location permissions request.");
            // We have requested multiple permissions for Location, so all of them need to be
            // checked.
            if (!PermissionUtil.verifyPermissions(grantResults)) {
                // A rationale is shown only after a plain denial. When it is false, the user has
                // chosen not to be asked again, so the only way forward is through the settings
                // screen.
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);
                Log.i("LOT", "Location permissions were NOT granted.");
                if (showRationale) {
                    permissionDialog = new PermissionDialog(SplashScreen.this, "FenneRio app will not work unless you accept the permission.");
                    // Neither dialog can be cancelled, so the user can only go on through the
                    // dialog's button, which leads to OnClicked or callBack.
                    permissionDialog.setCancelable(false);
                    permissionDialog.setCanceledOnTouchOutside(false);
                    permissionDialog.show();

                } else {
                    permSettingDialog = new PermissionSettings(SplashScreen.this, "Please provide permission to fetch location from setting to use the FenneRio");
                    permSettingDialog.setCancelable(false);
                    permSettingDialog.setCanceledOnTouchOutside(false);
                    permSettingDialog.show();


                }

            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The listener receives the resolved city name, stores it, and then chooses where to go: login
     * when no mobile number is saved, login when the logged-in flag is false, and otherwise the
     * order service plus the pricing download.
     */
    public void getArea() {
        GetCurrentCity latLongListner = new GetCurrentCity(SplashScreen.this);
        latLongListner.setListener(new AsyncListner() {
            @SuppressLint("NewApi")
            @Override
            public void onComplete(String result) {
                Log.d(TAG, "testin111111");
                setCitySharedpreference(result);
                // The default "0" stands for a mobile number that was never saved. For example, a
                // fresh install has no stored number and goes straight to LoginActivity.
                String mobile = prefs.getString(getResources().getString(R.string.mobile), "0");
                if (mobile.equals("0")) {
                    Log.d(TAG, "testin222222");
                    startActivity(new Intent(SplashScreen.this, LoginActivity.class));
                    finish();
                } else {
                    boolean isLoggedIn = prefs.getBoolean(getResources().getString(R.string.loggedIn), false);
                    if (!isLoggedIn) {
                        Log.d(TAG, "testin33333");
                        startActivity(new Intent(SplashScreen.this, LoginActivity.class));
                        finish();
                    } else {
                        Log.d(TAG, "testin44444");
                        Intent intent = new Intent(getApplicationContext(), PreviousOrderServices.class);
                        startService(intent);
                        downloadVehiclePrice();
                    }
                }
            }
        });
    }

    /**
     * Sends city, email and app version to the PRICING endpoint. A city that was never saved is
     * sent as "Bangalore", and a missing email is sent as an empty string. The response is written
     * to the pricing table and then the dashboard is opened.
     */
    public void downloadVehiclePrice() {
        ArrayList<WebservicesArrayList> pairs = new ArrayList<>();
        WebservicesArrayList keyValue = new WebservicesArrayList();
        keyValue.setName("city");
        keyValue.setValue(prefs.getString(getResources().getString(R.string.cityName), "Bangalore"));
        pairs.add(keyValue);
        keyValue = new WebservicesArrayList();
        keyValue.setName("email");
        keyValue.setValue(prefs.getString(getResources().getString(R.string.Email), ""));
        pairs.add(keyValue);
        keyValue = new WebservicesArrayList();
        keyValue.setName("version");
        // The version from CommonFunctions is joined with an empty string so that it can be sent
        // as a text value.
        keyValue.setValue(CommonFunctions.getAppVersion(this) + "");
        pairs.add(keyValue);
        Webservices webservices = new Webservices(SplashScreen.this, pairs, getResources().getString(R.string.URL) +
                getResources().getString(R.string.PRICING), null, this);
        webservices.setListener(new AsyncListner() {
            @SuppressLint("NewApi")
            @Override
            public void onComplete(String result) {
                Log.d(TAG, "Pricing Details" + result);
                try {
                    String newsLink = null;
                    // An empty result skips all parsing and opens the dashboard without a
                    // newsLink. A null result throws here instead, and the catch opens the
                    // dashboard.
                    if (result.length() > 0) {
                        JSONObject jObject = new JSONObject(result);
                        // A response without a boolean status field throws into the catch below. A
                        // false status skips the pricing update but still reaches the dashboard.
                        Boolean isSuccess = jObject.getBoolean("status");
                        if (isSuccess) {
                            JSONArray jsonArray = jObject.optJSONArray("data");
                            DBHelper helper = new DBHelper(SplashScreen.this);
                            // Exactly entries 0, 1 and 2 are read. The row key is the index as a
                            // string ("0", "1", "2"), so a row is inserted the first time and
                            // updated afterwards. Fewer than three entries, or a missing data
                            // array, throws into the catch below, which still opens the dashboard.
                            for (int i = 0; i < 3; i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                // The cursor is used only to count the existing rows for this key,
                                // and it is closed before the insert or update writes to the
                                // database.
                                Cursor row = helper.getData(i + "");
                                int rows = row.getCount();
                                row.close();
                                if (rows <= 0) {
                                    helper.insertPricingDetails(i + "", object.optString("vehicle_name"),
                                            object.optString("base_fare"), object.optString("base_fare_limit"),
                                            object.optString("per_km_fare"), object.optString("ride_time_fare"));
                                } else {
                                    helper.updatePricingDetails(i + "", object.optString("vehicle_name"),
                                            object.optString("base_fare"), object.optString("base_fare_limit"),
                                            object.optString("per_km_fare"), object.optString("ride_time_fare"));
                                }

                            }
                            // lotmoney must parse as an integer. Anything else throws into the
                            // catch, which opens the dashboard without a newsLink. When the key is
                            // absent, the stored amount is reset to 0.
                            if (jObject.has("lotmoney")) {
                                // For example, "lotmoney":"150" stores 150 in preferences and sets
                                // the application's lot amount to "150". The value is parsed once
                                // for each of the three uses.
                                prefs.edit().putInt(getResources().getString(R.string.lotMoney), Integer.parseInt(jObject.getString("lotmoney"))).apply();
                                MyApplication.setLotAmount("" + Integer.parseInt(jObject.getString("lotmoney")));
                                Log.i(TAG, "lotAMt frm pricing page" + Integer.parseInt(jObject.getString("lotmoney")));

                            } else
                                prefs.edit().putInt(getResources().getString(R.string.lotMoney), 0).apply();
                            // The optional "file" value is passed on to the dashboard as the
                            // newsLink extra.
                            if (jObject.has("file")) {
                                newsLink = jObject.getString("file");
                            }
                            AnalyticsHelper.logEvent("PricingDetailsDownloaded", "Price details downloaded sucessfully");
                        }
                    }
                    // Reached after a successful status, a false status or an empty result. Only
                    // the successful path can carry a newsLink.
                    Intent in = new Intent(SplashScreen.this, DashboardActivity.class);
                    if (newsLink != null) {
                        in.putExtra("newsLink", newsLink);
                    }
                    startActivity(in);
                    finish();
                } catch (Exception e) {
                    AnalyticsHelper.logError(SplashScreen.class.getSimpleName(), e.getMessage(), e);
                    e.printStackTrace();
                    startActivity(new Intent(SplashScreen.this, DashboardActivity.class));
                    finish();
                }
            }
        });
    }

    /**
     * Called from the rationale dialog's button. It asks for the permissions again, and the answer
     * returns to onRequestPermissionsResult.
     */
    @Override
    public void OnClicked() {
        permissionDialog.dismiss();
        requestLocationPermission();
    }

    /**
     * Opens this package's app details page in system settings. Coming back triggers the
     * REQUEST_PERMISSION_SETTING branch of onActivityResult.
     */
    @Override
    public void callBack() {
        permSettingDialog.dismiss();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PERMISSION_SETTING) {
            getLocationPermission();
        } else if (requestCode == REQUEST_CHECK_SETTINGS) {
            // RESULT_OK means the user accepted turning location on in the resolution dialog, and
            // the flow goes on exactly as a SUCCESS in onResult does. Any other result closes the
            // splash.
            switch (resultCode) {
                case Activity.RESULT_OK:
                    Log.i(TAG, "Result ok");
                    if (Validations.isNetworkConnected(getApplicationContext())) {
                        getArea();
                    } else {
                        l1message.setVisibility(View.VISIBLE);
                        refresh();
                    }
                    break;
                default:
                    Log.i(TAG, "result not ok");
                    try {
                        finish();
                    } catch (Exception ex) {
                        Log.i(TAG, "GPS Disabled : Finish Activity " + ex.toString());
                    }
                    break;
            }

        }
    }

    /**
     * Hides the no-network message and then checks again: a tracker that cannot get a location
     * leads to the GPS alert. Unlike onResult, a missing network here only shows the message, with
     * no retry dialog.
     */
    public void checkGps() {
        l1message.setVisibility(View.GONE);
        if (!gpsTracker.canGetLocation()) {
//Show popup GPS is disabled
            showSettingsAlert();

        } else {
//if GPS enable check for internet connectivity
            if (Validations.isNetworkConnected(getApplicationContext())) {
                getArea();
            } else {
                l1message.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The alert cannot be cancelled. OK opens the system location settings under REQUEST_GPS.
     */
    public void showSettingsAlert() {
        // Setting Dialog Title
        alertDialog = new AlertDialog.Builder(SplashScreen.this);
        alertDialog.setTitle("Your GPS is disabled!");
        // Setting Dialog Message
        alertDialog.setMessage("Please enable GPS to use our services.");
        alertDialog.setCancelable(false);
        // On pressing OK button open the location settings
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, REQUEST_GPS);
            }
        });

        alertDialog.show();
    }

    /**
     * Android calls onStart right after this method, and onStart connects the client as well.
     */
    protected void onRestart() {
        Log.i(TAG, "onRestart () ");
        super.onRestart();
        mGoogleApiClient.connect();


    }

    /**
     * Overwrites the stored city with each result. downloadVehiclePrice later reads this value as
     * the city parameter.
     */
    public void setCitySharedpreference(String cityName) {
        prefs.edit().putString(getResources().getString(R.string.cityName), cityName).apply();
    }

    /**
     * Builds a settings check from locationRequest. The result is delivered to onResult because
     * this activity is registered as the callback.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i(TAG, "OnConnected");
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(this);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.i(TAG, "onConnection Suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.i(TAG, "onConnectionFailed");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The dialog cannot be cancelled. Retry either relaunches the splash with its original intent,
     * so the whole startup flow runs again, or, while still offline, shows this dialog again. Exit
     * closes the activity.
     */
    private void refresh() {
        Log.i(TAG, "refresh() ");
        AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(SplashScreen.this);

        alertDialog1.setCancelable(false)
                .setTitle("No Internet")
                .setMessage("Please turn on Internet")
                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        if (Validations.isNetworkConnected(getApplicationContext())) {
                            Log.i(TAG, "Network Connected");
                            // Finishing first and then starting the same intent replaces this
                            // instance with a fresh one instead of stacking a second splash on top
                            // of it.
                            finish();
                            startActivity(getIntent());
                        } else {
                            refresh();
                        }

                    }
                });

        alertDialog1.setNegativeButton("Exit", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        alertDialog1.show();


    }

    /**
     * SUCCESS means location is already on, so the flow continues to the network check and
     * getArea. RESOLUTION_REQUIRED shows the system dialog, whose answer comes back to
     * onActivityResult under REQUEST_CHECK_SETTINGS. Other status codes match no case and leave
     * the splash on screen.
     */
    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
        Log.i(TAG, "OnResult ()" + locationSettingsResult);
        final Status status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                Log.i(TAG, "Location ON SUCCESS");
                if (Validations.isNetworkConnected(getApplicationContext())) {
                    getArea();
                } else {
                    l1message.setVisibility(View.VISIBLE);
                    refresh();
                }
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                Log.i(TAG, "Location OFF Failed");
                try {
                    Log.i(TAG, "Location OFF : FAILURE");
                    status.startResolutionForResult(SplashScreen.this, REQUEST_CHECK_SETTINGS);
                } catch (IntentSender.SendIntentException e) {
                    // If the resolution intent cannot be sent, the user is only shown a popup
                    // asking to turn on GPS, and the flow does not continue from here.
                    CommonFunctions.showPopup(getBaseContext(), null, "Please turn on GPS");
                }

                break;
        }
    }

    /**
     * The two-string callback takes no action in this activity.
     */
    @Override
    public void callBack(String s, String s1) {

    }
}
