/*
 * A started service that fetches the user's previous orders once and caches the raw response. On
 * creation it builds mobile, email and search=all parameters from shared preferences, hands them
 * to Webservices with the previous-order URL, and handles the reply in an AsyncListner callback. A
 * reply whose "status" is true is stored whole in DBHelper, by insert when no row exists or by
 * update otherwise. The callback then stops the service, whatever the outcome.
 */
package com.evbevex;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;

import com.database.DBHelper;
import com.fennerio.fennerio.R;
import com.fennerio.fennerio.TrackOrderDetail1;
import com.fennerio.utils.AnalyticsHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class PreviousOrderServices extends Service {
    final Context l_Context = this;
    Handler mHandler;
    static boolean isGpsEnabled;
    int timer = 0;
    int value = 0;

    @Override
    public void onCreate() {
        // The request is started before super.onCreate; the service lives on until the callback
        // calls stopSelf.
        previousOrders();
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void previousOrders() {
        // The preferences file is named after the package; missing keys send empty mobile or email
        // values.
        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        ArrayList<WebservicesArrayList> param = new ArrayList<>();
        WebservicesArrayList mobile = new WebservicesArrayList();
        mobile.setName("mobile");
        mobile.setValue(sharedPreferences.getString(getResources().getString(R.string.mobile), ""));
        param.add(mobile);

        WebservicesArrayList email = new WebservicesArrayList();
        email.setName("email");
        email.setValue(sharedPreferences.getString(getResources().getString(R.string.Email), ""));
        param.add(email);
        WebservicesArrayList search = new WebservicesArrayList();
        search.setName("search");
        search.setValue("all");
        param.add(search);

        new Webservices(null, param, getResources().getString(R.string.URL)
                + getResources().getString(R.string.PREVIOUS_ORDER), null, null).setListener(new AsyncListner() {
            @Override
            @SuppressLint("NewApi")
            public void onComplete(String data) {
                try {
                    JSONObject l_Jobj = new JSONObject(data);
                    // Only a successful reply is cached, and it is stored as the full JSON string,
                    // not a parsed subset.
                    if (l_Jobj.getBoolean("status")) {
                        DBHelper l_DBHelper = new DBHelper(PreviousOrderServices.this);
                        Cursor trackDetValues = l_DBHelper.getAllPreviousOrders();
                        trackDetValues.moveToFirst();
                        // The row count chooses insert or update, which keeps a single cached copy
                        // instead of adding a row on each run.
                        if (trackDetValues.getCount() == 0) {
                            l_DBHelper.insertPreviousOrders(data);
                        } else {
                            l_DBHelper.updatePreviousOrders(data);
                        }
                        trackDetValues.close();
                        l_DBHelper.close();
                    }
                } catch (Exception e) {
                    AnalyticsHelper.logError(TrackOrderDetail1.class.getSimpleName(), e.getMessage(), e);
                }
                // Runs after both success and any caught exception, such as a non-JSON reply, so
                // each start makes exactly one attempt.
                stopSelf();
            }
        });
    }
}
