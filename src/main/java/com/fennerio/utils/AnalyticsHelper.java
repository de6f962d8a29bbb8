/*
 * Static wrappers that put strings into a Bundle and log them as Firebase Analytics events named
 * "Errors", "CustomEventInfo" and "Booking_Estimates", through the instance held by MyApplication.
 */
package com.fennerio.utils;

import android.os.Bundle;

import com.fennerio.fennerio.MyApplication;

public class AnalyticsHelper {
    /**
     * e must not be null, because e.toString() is called; exceptionMsg may be null, as from
     * getMessage().
     */
    public static void logError(String className, String exceptionMsg, Exception e) {
        Bundle bundle = new Bundle();
        bundle.putString("ClassName", className);
        bundle.putString("ExceptionErrorMessage", exceptionMsg);
        bundle.putString("Exception", e.toString());
        MyApplication.getFirebaseAnalytics().logEvent("Errors", bundle);
    }

    public static void logEvent(String eventName, String eventInfo) {
        Bundle bundle = new Bundle();
        bundle.putString("EventsName", eventName);
        bundle.putString("EventInfo", eventInfo);
        MyApplication.getFirebaseAnalytics().logEvent("CustomEventInfo", bundle);
    }

    public static void logEstimateValue(String estimateValue) {
        Bundle bundle = new Bundle();
        bundle.putString("Estimated_Price_Value", estimateValue);
        MyApplication.getFirebaseAnalytics().logEvent("Booking_Estimates", bundle);
    }
}
