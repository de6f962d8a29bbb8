/*
 * Static network helpers: isNetworkConnected reads the ConnectivityManager's active network, and
 * showNoInternet shows the shared popup with a fixed message, passing null as its second argument.
 */
package com.fennerio.fennerio;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Validations {

    /**
     * True only when an active network exists and reports connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, so this returns false.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void showNoInternet(Activity activity) {
        CommonFunctions.showPopup(activity, null, "No Internet Connection. Please try later");
    }
}
