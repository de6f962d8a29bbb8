/*
 * Checks a one-time code for a login or registration flow, using the mobile, password and key
 * extras of the intent. While the activity is started, a handler polls the code field every 500 ms
 * and submits it once it holds four or more characters; the verify button submits it on demand.
 * The static field and recivedSms let received SMS text be put into the field from outside the
 * activity. A successful check marks the user logged in, and registration also stores the mobile
 * number and a hashed password; both paths then clear the task and open the dashboard. Resend asks
 * the server for a new code.
 */
package com.fennerio.fennerio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennerio.utils.AnalyticsHelper;
import com.fennerio.utils.Log;
import com.fennerio.utils.PermissionUtil;
import com.evbevex.AsyncListner;
import com.evbevex.Webservices;
import com.evbevex.WebservicesArrayList;

import java.util.ArrayList;

import org.json.JSONObject;

public class OtpActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static so recivedSms can reach the field of the running activity; each onCreate rebinds it
     * to the new view.
     */
    static EditText OtpNumber;
    SharedPreferences prefs;
    Button btnVerify, btnResend;
    EditText editTextMobile;
    String mobile, key, password;
    /**
     * Created with the activity, so timerRunnable runs on the main thread and may touch views.
     */
    Handler mHandler = new Handler();
    RelativeLayout Rll;
    final private static String TAG = "OtpActivity";
    private static final int REQUEST_SMS = 0;
    private static String[] PERMISSIONS_SMS = {Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS};

    /**
     * Reschedules itself before checking, so polling goes on until verifyOTP or onStop removes it;
     * typing "123" keeps waiting and a fourth character triggers verification.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.postDelayed(timerRunnable, 500);
            if (OtpNumber.getText().length() >= 4) {
                verifyOTP();

            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "OTPActivity Enter");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otp);

        prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        OtpNumber = (EditText) findViewById(R.id.txtotp);
        btnVerify = (Button) findViewById(R.id.btn_verify);
        btnResend = (Button) findViewById(R.id.btn_resend);

        TextView lblmessage = (TextView) findViewById(R.id.lblmessage);
        lblmessage.setTypeface(Fonts.setFont(this));
        TextView lblprogress = (TextView) findViewById(R.id.myTextProgress);
        lblprogress.setTypeface(Fonts.setFont(this));
        OtpNumber.setTypeface(Fonts.setFont(this));

        // progress bar
        Rll = (RelativeLayout) findViewById(R.id.RRLprogress_bar);

        // key must be non-null, since verifyOTP and its callback call contains on it.
        mobile = getIntent().getStringExtra("mobile");

        password = getIntent().getStringExtra("password");

        // get the login type
        key = getIntent().getStringExtra("key");
        btnVerify.setOnClickListener(this);
        btnResend.setOnClickListener(this);
        // The result is not awaited; if refused, the code can still be typed and verified.
        requestSmsPermission();

    }

    /**
     * Requests the SMS permissions; the request is made whether or not a rationale should be shown.
     */
    public boolean requestSmsPermission() {
        // Both branches make the same request, so the answer always arrives in
        // onRequestPermissionsResult and true is always returned.
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_SMS);

        if (shouldProvideRationale) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_SMS, REQUEST_SMS);
            return true;
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONS_SMS, REQUEST_SMS);
        }
        return true;
    }




    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only REQUEST_SMS is handled here; a refusal is logged and nothing else changes.
        if (requestCode == REQUEST_SMS) {
            android.util.Log.i("LOT", "Received response for Location permissions request.");

            if (!PermissionUtil.verifyPermissions(grantResults)) {
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS);
                android.util.Log.i("LOT", "Location permissions were NOT granted.");
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Static so code outside the activity can push received text into the code field; any
     * exception from setText is caught and ignored, and the polling timer then submits the text.
     */
    public static void recivedSms(String message) {
        try {
            //Update UI after receiving OTP
            OtpNumber.setText(message);


        } catch (Exception e) {

        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Polling starts each time the activity becomes visible and stops in onStop, so no verify
        // runs while it is hidden.
        mHandler.post(timerRunnable);
    }


    @Override
    protected void onStop() {
        super.onStop();
        mHandler.removeCallbacks(timerRunnable);
    }

    /**
     * Back is ignored so the user cannot leave the code screen this way.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View v) {
        // Separate checks, so a view with either id triggers only its own request.
        if (v.getId() == R.id.btn_verify) {
            verifyOTP();
        }
        if (v.getId() == R.id.btn_resend) {
            reSendOTP();
        }

    }

    // to verify the OTP
    public void verifyOTP() {
        Log.i(TAG, "Verify OTP Enter");
        // Polling stops first so the next tick cannot post a second request; it resumes only on
        // the next onStart.
        mHandler.removeCallbacks(timerRunnable);
        // The RRLprogress_bar layout is hidden while the request runs and made visible again on
        // failure or exception.
        Rll.setVisibility(View.GONE);
        ArrayList<WebservicesArrayList> value = new ArrayList<>();
        WebservicesArrayList webservicesArrayList = new WebservicesArrayList();
        webservicesArrayList = new WebservicesArrayList();
        webservicesArrayList.setName("otp");
        webservicesArrayList.setValue(OtpNumber.getText().toString());
        value.add(webservicesArrayList);
        // otp_for=register is sent only for registration keys; a login sends just otp and mobile.
        if (key.contains("register")) {
            webservicesArrayList = new WebservicesArrayList();
            webservicesArrayList.setName("otp_for");
            webservicesArrayList.setValue("register");
            value.add(webservicesArrayList);

        }
        webservicesArrayList = new WebservicesArrayList();
        webservicesArrayList.setName("mobile");
        webservicesArrayList.setValue(mobile);
        value.add(webservicesArrayList);
        Log.i(TAG, "mobile num" + mobile);

        Webservices webservices = new Webservices(OtpActivity.this, value,
                getResources().getString(R.string.URL)
                        + getResources().getString(R.string.VERIFY_OTP),
                null, OtpActivity.this);

        webservices.setListener(new AsyncListner() {
            @SuppressLint("NewApi")
            @Override
            public void onComplete(String output) {
                Log.i(TAG, "verify otp called ");
                try {
                    JSONObject jObj = new JSONObject(output);
                    if (jObj.getBoolean("status")) {
                        // login is checked before register, so a key holding both follows the
                        // login path; a key holding neither does nothing on success.
                        if (key.contains("login")) {
                            prefs.edit()
                                    .putBoolean(getResources().getString(R.string.loggedIn), true).apply();
                            // go to mainActivity
                            Intent intent = new Intent(OtpActivity.this,
                                    DashboardActivity.class);
                            intent.putExtra("mobile", mobile);
                            // NEW_TASK with CLEAR_TASK drops this screen and everything under it
                            // from the back stack.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();

                        } else if (key.contains("register")) {

                            //Store the credentials
                            SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                            prefs.edit().putString(getResources().getString(R.string.mobile), mobile).apply();
                            // The password is stored as CommonFunctions.hashPassword of mobile and
                            // password, using the password from the intent.
                            prefs.edit().putString(getResources().getString(R.string.Password), CommonFunctions.hashPassword(mobile, password)).apply();
                            prefs.edit().putBoolean(getResources().getString(R.string.loggedIn), true).apply();
                            Intent intent = new Intent(OtpActivity.this,
                                    DashboardActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();

                        }

                    } else {
                        Log.i(TAG, "Verify failed");
                        CommonFunctions
                                .showPopup(
                                        OtpActivity.this,
                                        null,
                                        "Verification failed !.Please try again.");
                        Rll.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // A malformed reply is logged and the progress layout shown again; no popup is
                    // shown.
                    Log.i(TAG, "Response exception" + e.toString());
                    AnalyticsHelper.logError(OtpActivity.class.getSimpleName(), e.getMessage(), e);
                    Rll.setVisibility(View.VISIBLE);
                }
            }

        });
    }

    //to resend the OTP
    public void reSendOTP() {
        // Posts only the mobile number to the FORGOT_PASSWORD endpoint; a popup appears only when
        // status is true, so a false status gives the user no feedback.
        ArrayList<WebservicesArrayList> value = new ArrayList<>();
        WebservicesArrayList webservicesArrayList;
        webservicesArrayList = new WebservicesArrayList();
        webservicesArrayList.setName("mobile");
        webservicesArrayList.setValue(mobile);
        value.add(webservicesArrayList);
        Webservices webservices = new Webservices(this, value,
                getResources().getString(R.string.URL)
                        + getResources().getString(R.string.FORGOT_PASSWORD),
                null, this);
        webservices.setListener(new AsyncListner() {
            @SuppressLint("NewApi")
            @Override
            public void onComplete(String output) {
                try {
                    JSONObject jObj = new JSONObject(output);
                    if (jObj.getBoolean("status")) {
                        CommonFunctions.showPopup(OtpActivity.this, null, "OTP sent successfully");
                    }
                } catch (Exception e) {
                    AnalyticsHelper.logError(OtpActivity.class.getSimpleName(), e.getMessage(), e);
                }
            }

        });
    }
}
