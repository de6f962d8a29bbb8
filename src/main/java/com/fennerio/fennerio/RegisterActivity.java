/*
 * Collects name, email, mobile and password, checks them locally, and posts them to the register
 * endpoint. onClick checks connectivity first, then the fields in a fixed order, stopping at the
 * first failure with an error on that field; registerUser runs only when all pass. On a true
 * status, the referral code and LOT money from the response, plus the typed name and email, go
 * into the package-named preferences that the referral screen reads. The user then moves to
 * OtpActivity with the mobile and password. A false status shows the server's msg, and any
 * exception in handling shows a generic popup.
 */
package com.fennerio.fennerio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennerio.utils.AnalyticsHelper;
import com.fennerio.utils.PermissionUtil;
import com.evbevex.AsyncListner;
import com.evbevex.Webservices;
import com.evbevex.WebservicesArrayList;

import java.util.ArrayList;

import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener,
        ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = RegisterActivity.class.getSimpleName();
    EditText mNameEditText;
    EditText mEmailEditText;
    EditText mMobileEditText;
    EditText mPasswordEditText;
    EditText mReferCodeEditText;
    LinearLayout mRegisterButton;
    TextView lblmessage;
    /**
     * Request code that onRequestPermissionsResult compares against to decide whether a permission
     * result belongs to this screen.
     */
    private static final int REQUEST_SMS = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        mNameEditText = (EditText) findViewById(R.id.editTextName);
        mEmailEditText = (EditText) findViewById(R.id.editTextEmail);
        mMobileEditText = (EditText) findViewById(R.id.editTextMobile);
        mPasswordEditText = (EditText) findViewById(R.id.editTextPassword);
        lblmessage = (TextView) findViewById(R.id.lblmessage);
        lblmessage.setTypeface(Fonts.setFont(RegisterActivity.this));
        mNameEditText.setTypeface(Fonts.setFont(RegisterActivity.this));
        mMobileEditText.setTypeface(Fonts.setFont(RegisterActivity.this));
        mEmailEditText.setTypeface(Fonts.setFont(RegisterActivity.this));
        mPasswordEditText.setTypeface(Fonts.setFont(RegisterActivity.this));

        // The register button is routed to this activity's onClick, which dispatches on the view
        // id.
        findViewById(R.id.btn_register).setOnClickListener(this);

    }

    /**
     * Builds the request from the text in the fields at the moment of the call, as six name/value
     * pairs sent in this order.
     */
    private void registerUser() {
        ArrayList<WebservicesArrayList> listdata = new ArrayList<>();
        WebservicesArrayList list;

        list = new WebservicesArrayList();
        list.setName("name");
        list.setValue(mNameEditText.getText().toString());
        listdata.add(list);

        list = new WebservicesArrayList();
        list.setName("email");
        list.setValue(mEmailEditText.getText().toString());
        listdata.add(list);

        list = new WebservicesArrayList();
        list.setName("mobile");
        list.setValue(mMobileEditText.getText().toString());
        listdata.add(list);

        list = new WebservicesArrayList();
        list.setName("password");
        list.setValue(mPasswordEditText.getText().toString());
        listdata.add(list);

        list = new WebservicesArrayList();
        list.setName("referral_code");
        // referral_code and imei are fixed literals here rather than values taken from the form.
        list.setValue("");
        listdata.add(list);

        list = new WebservicesArrayList();
        list.setName("imei");
        list.setValue("123");
        listdata.add(list);

        Webservices webServices = new Webservices(RegisterActivity.this, listdata, getResources().getString(R.string.URL) +
                getResources().getString(R.string.REGISTER), null, RegisterActivity.this);
        webServices.setListener(new AsyncListner() {
            @SuppressLint("NewApi")
            @Override
            public void onComplete(String output) {
                // Same package-named preferences file that the referral and reset-password screens
                // use.
                SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);

                try {
                    JSONObject jsonObject = new JSONObject(output);

                    boolean status = jsonObject.getBoolean("status");
                    if (status) {
                        // The code is read from the key "refferal_code" nested under "data"; if
                        // that object or key is absent, a JSONException sends control to the
                        // generic popup.
                        String refferalCode = jsonObject.getJSONObject("data").getString("refferal_code");
                        // Each put is applied on its own. If parsing lot_money below throws, the
                        // referral code, name and email are already stored, yet the catch shows
                        // the generic popup and no navigation happens.
                        preferences.edit().putString(getResources().getString(R.string.referralCode), refferalCode).apply();
                        preferences.edit().putString(getResources().getString(R.string.Name), mNameEditText.getText().toString()).apply();
                        preferences.edit().putString(getResources().getString(R.string.Email), mEmailEditText.getText().toString()).apply();
                        // lot_money is read from the top level of the response, not from "data";
                        // for example, "100" stores 100 and sets MyApplication to "100".
                        preferences.edit().putInt(getResources().getString(R.string.lotMoney), Integer.parseInt(jsonObject.getString("lot_money"))).apply();
                        MyApplication.setLotAmount("" + Integer.parseInt(jsonObject.getString("lot_money")));
                        finish();
                        // Passes key "register" plus the typed mobile and password as extras to
                        // OtpActivity.
                        Intent intent = new Intent(RegisterActivity.this, OtpActivity.class);
                        intent.putExtra("key", "register");
                        intent.putExtra("mobile", mMobileEditText.getText().toString());
                        intent.putExtra("password", mPasswordEditText.getText().toString());
                        startActivity(intent);
                        finish();
                        AnalyticsHelper.logEvent("UserRegistered", mMobileEditText.getText() + "user has registered");
                    } else {
                        // If the response has no "msg", getString throws and the catch shows the
                        // generic popup instead.
                        CommonFunctions.showPopup(RegisterActivity.this, null, jsonObject.getString("msg"));
                    }
                } catch (Exception e) {
                    AnalyticsHelper.logError(RegisterActivity.class.getSimpleName(), e.getMessage(), e);
                    CommonFunctions.showPopup(RegisterActivity.this, null, "Something wrong! Please try again");
                }


            }
        });

    }


    @SuppressLint("NewApi")
    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_register) {


            // Connectivity is checked before any field; when offline only the no-internet notice
            // appears and no field errors are set.
            if (!Validations.isNetworkConnected(RegisterActivity.this)) {
                Validations.showNoInternet(RegisterActivity.this);
            } else {
                mNameEditText = (EditText) findViewById(R.id.editTextName);
                mEmailEditText = (EditText) findViewById(R.id.editTextEmail);
                mMobileEditText = (EditText) findViewById(R.id.editTextMobile);
                mPasswordEditText = (EditText) findViewById(R.id.editTextPassword);


                // Checks run in order, and only the first failing field gets an error. The email
                // is trimmed only for the pattern match, while registerUser sends it as typed.
                if (mNameEditText.getText().length() == 0) {
                    mNameEditText.setError("Please enter your name");
                } else if (mEmailEditText.getText().length() == 0) {
                    mEmailEditText.setError("Please enter email");
                } else if (!Patterns.EMAIL_ADDRESS.matcher(mEmailEditText.getText().toString().trim()).matches()) {
                    Log.i(TAG, "Email pattern mathcher  :  " + mEmailEditText.getText().toString().trim());
                    mEmailEditText.setError("Please enter proper email address");
                } else if (mMobileEditText.getText().length() == 0) {
                    mMobileEditText.setError("Please enter mobile no");
                } else if (mMobileEditText.getText().length() != 10) {
                    mMobileEditText.setError("Please enter 10 digit mobile number");
                } else {
                    registerUser();
                }

            }


        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only results for REQUEST_SMS are handled here; any other request code goes to the
        // superclass.
        if (requestCode == REQUEST_SMS) {
            Log.i("LOT", "Received response for Location permissions request.");
            // A granted permission leads straight to registerUser.
            if (PermissionUtil.verifyPermissions(grantResults)) {
                registerUser();


            } else {

                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS);
                Log.i("LOT", "Location permissions were NOT granted.");
                // Registration proceeds whether or not the permission was granted
                if (showRationale) {
                    registerUser();
                } else {
                    registerUser();
                }
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }


}
