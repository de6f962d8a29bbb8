/*
 * Profile screen that shows the saved email, mobile number and name, and lets the user edit the
 * name and send it to a web service. onCreateView loads the values from the app's private
 * preferences, applies fonts and wires the click handlers. The password row opens ChangePassword,
 * and the save button calls updateUserInfo. updateUserInfo checks the name and posts mobile, email
 * and name. When the server confirms, it writes the new name back to preferences.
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

public class UserUpdateFragment extends Fragment {


    TextView textViewEmail;
    TextView textViewMobileNo;
    TextView textViewPassword;
    EditText edittextName;
    LinearLayout layoutPasswordChange, layoutNamechange;
    Button buttonSaveInfo;
    View mView;
    /**
     * Set in onCreateView and later read inside the update listener, so updateUserInfo works only
     * after the view has been created.
     */
    SharedPreferences prefs;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.user_update, container, false);
        textViewEmail = (TextView) mView.findViewById(R.id.textviewEmailId);
        buttonSaveInfo = (Button) mView.findViewById(R.id.buttonSave);
        prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        // set custom fonts
        ((TextView) mView.findViewById(R.id.labelEmailId)).setTypeface(Fonts.setFont(getActivity()));
        ((TextView) mView.findViewById(R.id.labelMobileNo)).setTypeface(Fonts.setFont(getActivity()));
        ((TextView) mView.findViewById(R.id.labelName)).setTypeface(Fonts.setFont(getActivity()));
        ((TextView) mView.findViewById(R.id.labelPassword)).setTypeface(Fonts.setFont(getActivity()));

        textViewEmail = (TextView) mView.findViewById(R.id.textviewEmailId);
        textViewMobileNo = (TextView) mView.findViewById(R.id.textviewMobileNo);
        textViewPassword = (TextView) mView.findViewById(R.id.textviewPassword);
        edittextName = (EditText) mView.findViewById(R.id.textviewName);
        layoutPasswordChange = (LinearLayout) mView.findViewById(R.id.layoutPasswordChange);
        layoutNamechange = (LinearLayout) mView.findViewById(R.id.layoutNamechange);

        // A missing email shows as blank text.
        textViewEmail.setText(prefs.getString(getActivity().getResources().getString(R.string.Email),""));

        textViewEmail.setTypeface(Fonts.setFont(getActivity()));
        textViewMobileNo.setTypeface(Fonts.setFont(getActivity()));
        textViewMobileNo.setText(prefs.getString(getActivity().getResources().getString(R.string.mobile),""));

        textViewPassword.setTypeface(Fonts.setFont(getActivity()));
        // The row shows the fixed word "password", not a stored value; tapping the row opens a
        // separate screen.
        textViewPassword.setText("password");
        edittextName.setTypeface(Fonts.setFont(getActivity()));
        // Falls back to "User" when no name has been saved.
        edittextName.setText(prefs.getString(getActivity().getResources().getString(R.string.Name), "User"));

        layoutPasswordChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity().getApplicationContext(),ChangePassword.class));

            }
        });
        layoutNamechange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


            }
        });

        buttonSaveInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateUserInfo();
            }
        });

        return mView;
    }

    /**
     * This function is used for updating the user info
     */

    public void updateUserInfo() {
        // Only empty text is rejected. A name made of spaces, such as "  " with length 2, passes
        // and is sent.
        if (edittextName.getText().length() == 0) {
            edittextName.setError("Name shouldn't be blank");
        } else {
            ArrayList<WebservicesArrayList> p = new ArrayList<WebservicesArrayList>();

            WebservicesArrayList mobile = new WebservicesArrayList();
            mobile.setName("mobile");
            // The mobile number is taken from the displayed text, which holds the preference value
            // set in onCreateView, while the email is read from preferences directly.
            mobile.setValue(textViewMobileNo.getText().toString());
            p.add(mobile);

            WebservicesArrayList email = new WebservicesArrayList();
            email.setName("email");
            email.setValue(prefs.getString(getResources().getString(R.string.Email),""));
            p.add(email);

            WebservicesArrayList name = new WebservicesArrayList();
            name.setName("name");
            name.setValue(edittextName.getText().toString());
            p.add(name);

            // The endpoint is the URL resource with UPDATE_USERINFO appended, and the reply
            // arrives in onComplete.
            new Webservices(getActivity(), p, getResources().getString(R.string.URL)
                    + getActivity().getResources().getString(R.string.UPDATE_USERINFO), null, getActivity())
                    .setListener(new AsyncListner() {

                        @Override
                        @SuppressLint("NewApi")
                        public void onComplete(String Result) {
                            JSONObject jObj;
                            try {
                                jObj = new JSONObject(Result);
                                boolean statusCode = jObj.getBoolean("status");
                                // A false status shows the server's message instead of saving
                                // anything.
                                if (statusCode) {

                                    CommonFunctions.showPopup(getActivity(), null, "Your profile details have been sucessfully updated");

                                    // The name is saved only after the server confirms it. It is
                                    // read from the field again at that moment, so an edit made
                                    // while the request was pending is what gets stored. apply
                                    // writes the preference in the background.
                                    prefs.edit().putString(getResources().getString(R.string.Name),
                                            edittextName.getText().toString()).apply();

                                } else {
                                    // The server's "msg" is shown as is. If it is missing,
                                    // getString throws into the catch below.
                                    String error = jObj.getString("msg");
                                    CommonFunctions.showPopup(getActivity(), null, error);

                                }

                            } catch (Exception e) {
                                // Bad JSON, a missing status or a missing message ends here with a
                                // generic popup.
                                AnalyticsHelper.logError(UserUpdateFragment.class.getSimpleName(), "Json Exception", e);
                                CommonFunctions.showPopup(getActivity(), null, "Something wrong! Please try again");

                            }
                        }
                    });

        }


    }

}
