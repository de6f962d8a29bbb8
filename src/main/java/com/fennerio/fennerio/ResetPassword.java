/*
 * Lets a user set a new password for the mobile number passed in the starting Intent and, on
 * success, signs them in. onClick checks the two password fields and calls resetPassword only when
 * both are filled, the new one has at least six characters, and they are equal. resetPassword
 * posts the password and mobile to the reset endpoint. On a true status the callback marks the
 * user logged in, saves profile data from the response into the package-named preferences and
 * opens DashboardActivity; otherwise it shows a popup.
 */
package com.fennerio.fennerio;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fennerio.utils.AnalyticsHelper;
import com.evbevex.AsyncListner;
import com.evbevex.Webservices;
import com.evbevex.WebservicesArrayList;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPassword extends AppCompatActivity implements View.OnClickListener {
    EditText editTextNewpwd;
    EditText editTextConfirmpws;
    Button btnContinue;
    SharedPreferences prefs;
    String mobile;
    TextView lblMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password);
        editTextNewpwd = (EditText) findViewById(R.id.editTextNewpwd);
        editTextConfirmpws = (EditText) findViewById(R.id.editTextConfirmpwd);
        ((TextView) findViewById(R.id.lblmessage)).setTypeface(Fonts.setFont(ResetPassword.this));
        editTextConfirmpws.setTypeface(Fonts.setFont(ResetPassword.this));
        editTextNewpwd.setTypeface(Fonts.setFont(ResetPassword.this));
        btnContinue = (Button) findViewById(R.id.btn_resetpwd);
        btnContinue.setOnClickListener(this);
        // Taken from the "mobile" extra; it is null when the starting Intent lacks it, and is sent
        // to the server as is.
        mobile = getIntent().getStringExtra("mobile");

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_resetpwd) {
            if (editTextNewpwd.getText().length() == 0) {
                editTextNewpwd.setError("Please enter the password ");
            } else if (editTextNewpwd.getText().length() < 6) {
                editTextNewpwd.setError("Password atleast have 6 digits");
            } else if (editTextConfirmpws.getText().length() == 0) {
                editTextConfirmpws.setError("Please enter confirm password ");
            } else if (!editTextConfirmpws.getText().toString().equals(editTextNewpwd.getText().toString())) {
                CommonFunctions.showPopup(ResetPassword.this,null,"New password and confirm password should be match");
                editTextNewpwd.setText("");
                editTextNewpwd.setHint("New Password");
                editTextConfirmpws.setText("");
                editTextConfirmpws.setHint("Confirm Password");


            } else {
                resetPassword();
            }
        }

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

    public void resetPassword() {
        ArrayList<WebservicesArrayList> listdata = new ArrayList<>();
        // This first instance is replaced on the next line before it is used.
        WebservicesArrayList list = new WebservicesArrayList();

        list = new WebservicesArrayList();
        list.setName("password");
        // Sends the confirm field, which validation has already proved equal to the new password.
        list.setValue(editTextConfirmpws.getText().toString());
        listdata.add(list);

        list = new WebservicesArrayList();
        list.setName("mobile");
        list.setValue(mobile);
        listdata.add(list);

        Webservices webServices = new Webservices(ResetPassword.this, listdata, getResources().getString(R.string.URL) +
                getResources().getString(R.string.RESET_PASSWORD), null, ResetPassword.this);
        webServices.setListener(new AsyncListner() {

            @SuppressLint("NewApi")
            @Override
            public void onComplete(String output) {
                // prefs is assigned only here, in the callback, and points at the same
                // package-named file the other screens use.
                prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);


                try {
                    JSONObject jsonObject = new JSONObject(output);

                    boolean status = jsonObject.getBoolean("status");
                    if (status) {
                        // lotMoney is first reset to 0 and then overwritten below from the
                        // response or with 0 again.
                        prefs.edit().putBoolean(getResources().getString(R.string.loggedIn), true).apply();
                        prefs.edit().putInt(getResources().getString(R.string.lotMoney), 0).apply();
                        // "data" must contain "email" and "name", otherwise a JSONException
                        // reaches the catch after loggedIn and lotMoney have already been written.
                        // The email is stored lowercased.
                        prefs.edit().putString(getResources().getString(R.string.Email), jsonObject.getJSONObject("data").getString("email").toLowerCase()).apply();
                        prefs.edit().putString(getResources().getString(R.string.Name), jsonObject.getJSONObject("data").getString("name")).apply();
                        prefs.edit().putString(getResources().getString(R.string.mobile), mobile).apply();
                        // The referral code is stored only when present, so without it any
                        // previously saved code is kept.
                        if (jsonObject.getJSONObject("data").has("referral_code")) {
                            prefs.edit().putString(getResources().getString(R.string.referralCode), jsonObject.getJSONObject("data").getString("referral_code")).apply();
                        }
                        if (jsonObject.getJSONObject("data").has("lot_money")) {
                            // For example, "75" stores 75, and a missing lot_money stores 0.
                            prefs.edit().putInt(getResources().getString(R.string.lotMoney), Integer.parseInt(jsonObject.getJSONObject("data").getString("lot_money"))).apply();
                        } else {
                            prefs.edit().putInt(getResources().getString(R.string.lotMoney), 0).apply();
                        }


                        Intent intent = new Intent(ResetPassword.this, DashboardActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // Any false status gets this same fixed message, whatever the server
                        // reported.
                        CommonFunctions.showPopup(ResetPassword.this, null, "Please enter registered phone number");
                    }
                } catch (JSONException e) {
                    AnalyticsHelper.logError(ResetPassword.class.getSimpleName(), e.getMessage(), e);
                    CommonFunctions.showPopup(ResetPassword.this, null, "Something wrong! Please try again");
                }
            }
        });
    }
}
