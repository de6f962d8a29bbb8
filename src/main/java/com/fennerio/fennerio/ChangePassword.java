/*
 * Lets the user replace their password. onCreate wires a back button that closes the screen and a
 * save button that runs changePassword. That method validates the three masked fields, then sends
 * mobile, email, old and new password to the user-info update endpoint. On a true status the new
 * password's hash is stored in the preferences file named after the package; otherwise the
 * server's msg is shown in a popup.
 */
package com.fennerio.fennerio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennerio.utils.AnalyticsHelper;
import com.evbevex.AsyncListner;
import com.evbevex.Webservices;
import com.evbevex.WebservicesArrayList;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChangePassword extends Activity {

    LinearLayout btnBack;
    Button buttonChangePassword;
    EditText editTextCurrentPassword, editTextNewPassword, editTextConfirmPassword;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_password);

        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        btnBack = (LinearLayout) findViewById(R.id.buttonBack);
        buttonChangePassword = (Button) findViewById(R.id.buttonSave);

        editTextCurrentPassword = (EditText) findViewById(R.id.editTextCurrentPassword);
        editTextNewPassword = (EditText) findViewById(R.id.editTextNewPassword);
        editTextConfirmPassword = (EditText) findViewById(R.id.editTextconfirmPassword);

        // Masks all three fields as dots while typing.
        editTextCurrentPassword.setTransformationMethod(new PasswordTransformationMethod());
        editTextNewPassword.setTransformationMethod(new PasswordTransformationMethod());
        editTextConfirmPassword.setTransformationMethod(new PasswordTransformationMethod());

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        buttonChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                changePassword();

            }
        });

        TextView lableTitle = (TextView)findViewById(R.id.labelTitle);
        lableTitle.setTypeface(Fonts.setFontMedium(this));



    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one error appears per
     * tap: empty current, then empty new, then empty confirm, then mismatch.
     */
    private void changePassword()
    {

        if(editTextCurrentPassword.getText().length()==0){
            editTextCurrentPassword.setError("please enter current password");
            return;
        }

        if(editTextNewPassword.getText().length()==0){
            editTextNewPassword.setError("please enter New password");
            return;
        }

        if(editTextConfirmPassword.getText().length()==0){
            editTextConfirmPassword.setError("please enter confirm password");
            return;
        }

        // Comparison is exact, with no trimming, so "abc" and "abc " count as different and the
        // popup is shown.
        if(!editTextConfirmPassword.getText().toString().equals(editTextNewPassword.getText().toString()))
        {
            CommonFunctions.showPopup(ChangePassword.this,null,"Please make sure passwords match");
            return;
        }

        ArrayList<WebservicesArrayList> params = new ArrayList<>();
        WebservicesArrayList mobile = new WebservicesArrayList();
        mobile.setName("mobile");
        // Identifies the account by the mobile and email saved in preferences; missing values are
        // sent as empty strings.
        mobile.setValue(prefs.getString(getResources().getString(R.string.mobile), ""));
        params.add(mobile);

        WebservicesArrayList mail = new WebservicesArrayList();
        mail.setName("email");
        mail.setValue(prefs.getString(getResources().getString(R.string.Email), ""));
        params.add(mail);

        WebservicesArrayList newpassword = new WebservicesArrayList();
        newpassword.setName("newpassword");
        // Taken from the confirm field, which equals the new-password field once the match check
        // above has passed.
        newpassword.setValue(editTextConfirmPassword.getText().toString());
        params.add(newpassword);

        WebservicesArrayList oldpassword = new WebservicesArrayList();
        oldpassword.setName("oldpassword");
        oldpassword.setValue(editTextCurrentPassword.getText().toString());
        params.add(oldpassword);

        Webservices webservices = new Webservices(ChangePassword.this, params, getResources().getString(R.string.URL) + getResources().getString(R.string.UPDATE_USERINFO), null, ChangePassword.this);
        webservices.setListener(new AsyncListner() {
            @SuppressLint("NewApi")
            @Override
            public void onComplete(String result) {
                try {
                    JSONObject profile = new JSONObject(result);
                    if (profile.getBoolean("status")) {
                        CommonFunctions.showPopup(ChangePassword.this,null,"Password changed sucessfully");
                        // Keeps the stored hash in step with the new password, computed from the
                        // saved mobile and the confirm field's text; it is written only after the
                        // server reports success.
                        prefs.edit().putString(getResources().getString(R.string.Password), CommonFunctions.hashPassword(prefs.getString(getResources().getString(R.string.mobile), ""), editTextConfirmPassword.getText().toString())).apply();
                    }
                else{
                        // A false status shows the server's msg text; if that key is missing, the
                        // exception path shows the generic popup instead.
                        CommonFunctions.showPopup(ChangePassword.this,null,profile.getString("msg"));
                    }


                } catch (Exception e) {
                    // Covers malformed JSON and a missing status key alike.
                    AnalyticsHelper.logError(ChangePassword.class.getSimpleName(), "Json Exception", e);
                    CommonFunctions.showPopup(ChangePassword.this, null, "Something wrong! Please try again");
                }

            }
        });

    }
}
