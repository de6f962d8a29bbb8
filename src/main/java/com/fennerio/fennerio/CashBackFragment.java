/*
 * Shows the signed-in user's cashback entries in a vertical list. onCreateView builds the list and
 * a terms link, then calls getCashbackDetails. That method posts the mobile and email stored in
 * the preferences file named after the package to the cashback endpoint. The response listener
 * turns each item of the JSON data array into a CashBackDetails and hands the filled list to
 * CashBackAdapter. An empty array or any parsing failure reveals textViewInfo instead.
 */
package com.fennerio.fennerio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennerio.adapters.CashBackAdapter;
import com.fennerio.dto.CashBackDetails;
import com.fennerio.utils.AnalyticsHelper;
import com.evbevex.AsyncListner;
import com.evbevex.Webservices;
import com.evbevex.WebservicesArrayList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CashBackFragment extends Fragment {

    private static final String TAG = "CashBackFragment";

    private RecyclerView.LayoutManager layoutManager;
    RecyclerView recyclerCashBack;
    RecyclerView.Adapter adapter;
    View mView;
    SharedPreferences prefs;
    String name;
    /**
     * Rebuilt on each getCashbackDetails call, so a repeated call starts from an empty list rather
     * than appending to the old one.
     */
    ArrayList<CashBackDetails> cashBackArray;
    Bundle savedInstanceState;
    TextView textViewInfo;
    private LinearLayout linearTermsCashback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before getCashbackDetails runs at the end of this method, since that call
        // reads mobile and email from it.
        prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        mView = inflater.inflate(R.layout.cash_back, container, false);

        recyclerCashBack = (RecyclerView) mView.findViewById(R.id.recyclerCashBack);
        textViewInfo = (TextView) mView.findViewById(R.id.textViewInfo);

        recyclerCashBack.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerCashBack.setLayoutManager(layoutManager);
        recyclerCashBack.setItemAnimator(new DefaultItemAnimator());
        linearTermsCashback = (LinearLayout) mView.findViewById(R.id.linearTermsForCashback);

        linearTermsCashback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the terms page in whichever app handles viewing a web address.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/cashback_termsandconditions.php"));
                startActivity(intent);
            }
        });
        // Requested every time the view is created, so coming back to this fragment fetches the
        // list again.
        getCashbackDetails();
        return mView;
    }


    public void getCashbackDetails() {

        Log.i(TAG, "getCashbackDetails() : Enter ");

        cashBackArray = new ArrayList<>();
        final ArrayList<WebservicesArrayList> nameValuePairs = new ArrayList<>();

        WebservicesArrayList mobile = new WebservicesArrayList();
        mobile.setName("mobile");
        // Falls back to an empty string when no mobile was saved, so the request still goes out,
        // with an empty value.
        mobile.setValue(prefs.getString(getResources().getString(R.string.mobile), ""));
        nameValuePairs.add(mobile);

        WebservicesArrayList mail = new WebservicesArrayList();
        mail.setName("email");
        mail.setValue(prefs.getString(getResources().getString(R.string.Email), ""));
        nameValuePairs.add(mail);

        // The target address is the base URL string resource joined with the cashback path
        // resource; the response string arrives in the listener's onComplete below.
        Webservices webservices = new Webservices(getActivity(), nameValuePairs, getResources().getString(R.string.URL) + getResources().getString(R.string.CASHBACK), null, getActivity());
        webservices.setListener(new AsyncListner() {
            @SuppressLint("NewApi")
            @Override
            public void onComplete(String result) {

                try {
                    Log.i(TAG, " cashback response received ");
                    JSONObject profileRes = new JSONObject(result);
                    // Read before the status check, so a response without a data array throws and
                    // lands in the catch, which shows the info text.
                    JSONArray cashbackInfos = profileRes.getJSONArray("data");

                    if (profileRes.getBoolean("status")) {

                        Log.i(TAG, "true status : cashback arraylist received ");

                        if (cashbackInfos.length() > 0) {

                                for (int i = 0; i < cashbackInfos.length(); i++) {
                                    Log.i(TAG, "Setting cashback values for display ");

                                    CashBackDetails cashBackDetails = new CashBackDetails();

                                    // The amount gets the rupee sign in front, so an amount of
                                    // "50" displays as "₹50"; the used amount below is formatted
                                    // the same way.
                                    cashBackDetails.setOfferAmount("\u20B9" + cashbackInfos.getJSONObject(i).getString("amount"));
                                    cashBackDetails.setExpireDate(cashbackInfos.getJSONObject(i).getString("expiry"));
                                    cashBackDetails.setOrderID(cashbackInfos.getJSONObject(i).getString("track_id"));
                                    cashBackDetails.setStartDate(cashbackInfos.getJSONObject(i).getString("order_date"));
                                    // is_active arrives as a string and is parsed to int; a
                                    // non-numeric value throws NumberFormatException, which
                                    // abandons the loop before the adapter is set.
                                    cashBackDetails.setIsActive(Integer.parseInt(cashbackInfos.getJSONObject(i).getString("is_active")));
                                    cashBackDetails.setUsedAmount("\u20B9" + cashbackInfos.getJSONObject(i).getString("used"));
                                    cashBackDetails.setIsExpired(cashbackInfos.getJSONObject(i).getString("is_expiry"));

                                    cashBackArray.add(cashBackDetails);
                                }

                                // The adapter is created only after every row has parsed, so the
                                // list shows either all entries or none.
                                adapter = new CashBackAdapter(cashBackArray, getActivity());
                                recyclerCashBack.setAdapter(adapter);
                        }
                        else {
                            // Reached when status is true but the data array is empty.
                            textViewInfo.setVisibility(View.VISIBLE);
                            Log.i(TAG, "No Cashback Available : ");
                        }

                    }

                } catch (Exception exception) {
                    Log.i(TAG, "cashback exception : " + exception.toString());
                    AnalyticsHelper.logError(TrackOrderActivity.class.getSimpleName(), exception.getMessage(), exception);
                    // Any failure, from malformed JSON to a missing key, shows the same info text
                    // as an empty list.
                    textViewInfo.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
