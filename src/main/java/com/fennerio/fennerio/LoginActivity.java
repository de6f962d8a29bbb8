/*
 * Checks the mobile number and password locally, then posts them as the form fields "mobile" and
 * "password" to the URL + LOGIN address through Webservices. When the JSON reply has status true,
 * it saves email, name, mobile, referral code and lot money to the app's private SharedPreferences
 * and moves on to OtpActivity, finishing this screen. When status is false, the server's msg is
 * shown in a popup. The register and forgot-password links only start their activities.
 */
package com.fennerio.fennerio;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fennerio.utils.AnalyticsHelper;
import com.evbevex.AsyncListner;
import com.evbevex.Webservices;
import com.evbevex.WebservicesArrayList;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * One onClick serves the login button and both text links, telling them apart by view id.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    EditText mMobileEditText;
    EditText mPasswordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        mMobileEditText = (EditText) findViewById(R.id.editTextMobile);
        mPasswordEditText = (EditText) findViewById(R.id.editTextPassword);
        ((TextView) findViewById(R.id.lblmessage)).setTypeface(Fonts.setFont(LoginActivity.this));
        mMobileEditText.setTypeface(Fonts.setFont(LoginActivity.this));
        mPasswordEditText.setTypeface(Fonts.setFont(LoginActivity.this));

        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.txtRegister).setOnClickListener(this);
        findViewById(R.id.txtForgotPassword).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_login) {
            // The checks run in order and only the first failure is shown: an empty number, then
            // any length other than 10 (a 9-digit entry gets the 10-digit message), then an empty
            // password.
            if (mMobileEditText.getText().length() == 0) {
                mMobileEditText.setError("Please enter mobile no");
            } else if (mMobileEditText.getText().length() != 10) {
                mMobileEditText.setError("Please enter 10 digit mobile number");
            } else if (mPasswordEditText.getText().length() == 0) {
                mPasswordEditText.setError("Please enter the password");
            } else {
                loginUser();
            }
        } else if (v.getId() == R.id.txtRegister) {
            startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
        } else if (v.getId() == R.id.txtForgotPassword) {
            Intent intent = new Intent(LoginActivity.this, ResetPassword.class);
            // Whatever is typed, even nothing, is handed on so ResetPassword can fill in the
            // number.
            intent.putExtra("mobile", mMobileEditText.getText().toString());
            startActivity(intent);
        }
    }

    private void loginUser() {
        ArrayList<WebservicesArrayList> listdata = new ArrayList<>();
        WebservicesArrayList list;

        list = new WebservicesArrayList();
        list.setName("mobile");
        list.setValue(mMobileEditText.getText().toString());
        listdata.add(list);

        list = new WebservicesArrayList();
        list.setName("password");
        list.setValue(mPasswordEditText.getText().toString());
        listdata.add(list);

        // The address is the R.string.URL base followed by the R.string.LOGIN path, and the form
        // fields are sent in the order they were added.
        Webservices webServices = new Webservices(LoginActivity.this, listdata, getResources().getString(R.string.URL) +
                getResources().getString(R.string.LOGIN), null, LoginActivity.this);
        webServices.setListener(new AsyncListner() {
            @SuppressLint("NewApi")
            @Override
            public void onComplete(String output) {
                // The preferences file is named after the package and opened in private mode.
                SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                try {
                    JSONObject jsonObject = new JSONObject(output);
                    // A reply without a boolean status makes getBoolean throw; the catch below
                    // logs it and the user sees nothing.
                    if (jsonObject.getBoolean("status")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        // The email is stored lower-cased, while the name is stored as it came.
                        prefs.edit().putString(getResources().getString(R.string.Email), data.getString("email").toLowerCase()).apply();
                        prefs.edit().putString(getResources().getString(R.string.Name), data.getString("name")).apply();
                        // The mobile number is read from the field when the reply arrives, not
                        // taken from the reply itself.
                        prefs.edit().putString(getResources().getString(R.string.mobile), mMobileEditText.getText().toString()).apply();
                        // referral_code is written only when the server sends it, so when it is
                        // missing, any code saved earlier stays.
                        if (data.has("referral_code")) {
                            prefs.edit().putString(getResources().getString(R.string.referralCode), data.getString("referral_code")).apply();
                        }
                        if (data.has("lot_money")) {
                            // lot_money comes as text and is parsed, so "150" stores 150 and sets
                            // "150" in MyApplication. A value that is not a number throws after
                            // email, name and mobile are already saved, and the screen stays open.
                            prefs.edit().putInt(getResources().getString(R.string.lotMoney), Integer.parseInt(data.getString("lot_money"))).apply();
                            MyApplication.setLotAmount("" + Integer.parseInt(data.getString("lot_money")));
                        } else {
                            // With no lot_money in the reply, both the stored value and
                            // MyApplication's amount are reset to 0.
                            prefs.edit().putInt(getResources().getString(R.string.lotMoney), 0).apply();
                            MyApplication.setLotAmount("0");
                        }
                        Intent intent = new Intent(LoginActivity.this, OtpActivity.class);
                        // The "login" key and the mobile number tell OtpActivity which flow it is
                        // completing and for which number.
                        intent.putExtra("key", "login");
                        intent.putExtra("mobile", mMobileEditText.getText().toString());
                        startActivity(intent);
                        // Finishing means Back from the OTP screen does not return to the login
                        // form.
                        finish();
                    } else {
                        CommonFunctions.showPopup(LoginActivity.this, null, jsonObject.getString("msg"));
                    }
                } catch (Exception e) {
                    // Every failure here, whether a parse error, a missing key or a bad number, is
                    // only logged; no message is shown.
                    AnalyticsHelper.logError(LoginActivity.class.getSimpleName(), e.getMessage(), e);
                }
            }
        });
    }
}
