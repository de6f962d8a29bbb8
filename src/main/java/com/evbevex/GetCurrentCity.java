/*
 * Works out which of three supported city names applies to the device's position and reports it
 * through an AsyncListner. The constructor asks a GpsTracker for a location and starts PlacesTask,
 * which on a background thread requests a reverse-geocode URL built from the coordinates. On the
 * main thread it matches the first result's address components against fixed name rules. The
 * listener gets exactly one onComplete call, and any failure or unmatched result gives
 * "Bangalore". setListener must be called before the task finishes, because onPostExecute calls
 * the listener without checking it.
 */
package com.evbevex;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.fennerio.fennerio.R;
import com.fennerio.gps.GpsTracker;
import com.fennerio.utils.AnalyticsHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCurrentCity {
    /**
     * Static, so every instance shares it; each construction replaces it, and PlacesTask reads
     * whichever tracker was set last.
     */
    public static GpsTracker gpsTracker;
    public Context context;
    AsyncListner asyncListner;

    public GetCurrentCity(Context context) {
        this.context = context;
        gpsTracker = new GpsTracker(context);
        gpsTracker.getLocation();
        // A latitude of exactly 0 is treated as no fix yet, so the task waits 5000 ms and then
        // runs anyway; the Handler binds to the calling thread, which needs a Looper.
        if (gpsTracker.getLatitude() == 0)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new PlacesTask().execute();
                }
            }, 5000);
        else
            new PlacesTask().execute();
    }

    public void setListener(AsyncListner asyncListner) {
        this.asyncListner = asyncListner;
    }

    /**
     * Lines are joined with no separators, which is enough for JSON. Any failure while connecting
     * or reading is logged and gives "", which onPostExecute turns into "Bangalore"; only the
     * close in finally can throw the declared IOException.
     */
    private String downloadUrl(String strUrl) throws IOException {
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            data = sb.toString();
            br.close();
        } catch (Exception e) {
            AnalyticsHelper.logError(GetCurrentCity.class.getSimpleName(), e.getMessage(), e);
        } finally {
            if (iStream != null) {
                iStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return data;
    }

    private class PlacesTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String data = "";
            Double lat = 0.0, lng = 0.0;
            // The fix is checked again here because it may have arrived during the delay; if it is
            // still 0, fixed fallback coordinates are used.
            if (gpsTracker.getLatitude() != 0) {
                lat = gpsTracker.getLatitude();
                lng = gpsTracker.getLongitude();
            } else {
                lat = 12.9665542;
                lng = 77.5789196;
            }


            // The query is appended to the resource string with no separator, e.g.
            // "latlng=13.0,80.2&sensor=true".
            String url = context.getString(R.string.GEOCODE_URL)
                    + "latlng=" + lat + "," + lng + "&" + "sensor=" + true;
            try {
                data = downloadUrl(url);

            } catch (Exception e) {
                Log.d("Background Task", e.toString());
                AnalyticsHelper.logError(GetCurrentCity.class.getSimpleName(), e.getMessage(), e);
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // An empty body, from a failed download, goes straight to the default city.
                if (result.length() > 0) {
                    JSONObject object = new JSONObject(result);
                    // Only the first result is examined; an empty results array makes
                    // getJSONObject(0) throw, which falls to the catch and the default.
                    JSONArray array = new JSONArray(object.getString("results"));
                    JSONObject object2 = array.getJSONObject(0);
                    JSONArray array1 = new JSONArray(object2.getString("address_components"));
                    boolean cityfound = false;
                    // Components are checked in order, and the first that matches any rule
                    // decides; for one component the Chennai rule wins over the others. For
                    // components [Bengaluru, Karnataka], the first one gives "Bangalore" and the
                    // loop stops.
                    for (int i = 0; i < array1.length(); i++) {
                        JSONObject object3 = array1.getJSONObject(i);
                        // Matching is case-sensitive substring matching, so any short_name
                        // containing "TN" counts as Chennai.
                        if ((object3.getString("long_name").contains("Chennai") || object3.getString("short_name").contains("Chennai")) || (object3.getString("long_name").contains("Tamil Nadu") || object3.getString("short_name").contains("TN"))) {
                            asyncListner.onComplete("Chennai");
                            cityfound = true;
                            break;
                        } else if ((object3.getString("long_name").contains("Bengaluru") || object3.getString("short_name").contains("Bengaluru")) || (object3.getString("long_name").contains("Bangalore") || object3.getString("short_name").contains("Bangalore"))) {
                            asyncListner.onComplete("Bangalore");
                            cityfound = true;
                            break;
                        } else if ((object3.getString("long_name").contains("Hubballi") || object3.getString("short_name").contains("Hubballi")) || (object3.getString("long_name").contains("Dharwad") || object3.getString("short_name").contains("Dharwad"))) {
                            asyncListner.onComplete("Hubli-Dharwad");
                            cityfound = true;
                            break;
                        }
                    }
                    if (!cityfound) {
                        asyncListner.onComplete("Bangalore");
                    }
                } else {
                    asyncListner.onComplete("Bangalore");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                AnalyticsHelper.logError(GetCurrentCity.class.getSimpleName(), e.getMessage(), e);
                asyncListner.onComplete("Bangalore");
            }
        }
    }
}
