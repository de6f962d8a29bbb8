/*
 * Holds a private static helper that sends a form-encoded HTTP POST and reports whether the server
 * answered with status 200. Network errors are logged and reported as false, and the connection is
 * disconnected on every path.
 */
package com.evbevex;

import android.content.Context;
import android.util.Log;

import com.fennerio.utils.AnalyticsHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public class WebService {
    public static final String TAG = "Debug";

    private static boolean post(String strUrl, Map<String, String> args, Context context) throws IOException {
        URL url = null;
        HttpURLConnection urlConnection = null;
        try {
            // A malformed URL leaves url null; openConnection then throws inside the later try,
            // and the method returns false.
            url = new URL(strUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        StringBuilder bodyBuilder = new StringBuilder();
        // Keys and values are appended as given, in the map's iteration order; {a=1, b=2} gives
        // "a=1&b=2", and an empty map gives an empty body.
        Iterator<Map.Entry<String, String>> iterator = args.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            bodyBuilder.append(param.getKey()).append('=')
                    .append(param.getValue());
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        // The byte count, not the character count, sets the fixed streaming length, and it has to
        // match exactly what is written.
        byte[] bytes = body.getBytes();
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setFixedLengthStreamingMode(bytes.length);
            Log.d(WebService.TAG, "body : " + url + "?" + body);
            urlConnection.setRequestMethod("POST");
            Log.d(WebService.TAG, "11111");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            OutputStream out = urlConnection.getOutputStream();
            out.write(bytes);
            out.close();
            // For error statuses getInputStream throws, so those end in the catch; the status
            // check covers replies that do not throw, such as other 2xx codes.
            urlConnection.getInputStream();
            int l_Status = urlConnection.getResponseCode();
            if (l_Status != HttpURLConnection.HTTP_OK) {
                Log.d(WebService.TAG, "Server Registration failed " + l_Status);
                return false;
            } else {
                Log.d(WebService.TAG, "Server Registration Successful " + l_Status);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsHelper.logError(WebService.class.getSimpleName(), e.getMessage(), e);
            return false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
