package com.fennerio.fennerio;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Holds the analytics instance and the LOT money amount for the whole app. The amount is " " until
 * a server answer gives one.
 */
public class MyApplication extends Application {
    private static FirebaseAnalytics firebaseAnalytics;
    private static String lotAmount = " ";

    @Override
    public void onCreate() {
        super.onCreate();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    public static FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    public static String getLotAmount() {
        return lotAmount;
    }

    public static void setLotAmount(String amount) {
        lotAmount = amount;
    }
}
