/*
 * Drives the splash screen under Robolectric through each outcome it can reach: routing to login
 * or the dashboard from the stored prefs, a location settings request when location is off, the
 * rationale and app-settings dialogs after a denied permission, and a retry-or-exit dialog without
 * network. Before each test, setUp starts the backend and opens the app's private prefs file. Each
 * test then places the device with StartApp.prepareDevice and launches the splash. Results are
 * read from shadows, the prefs, the local database and the dialog last shown. press and
 * pressButton click dialog buttons, and press also runs the main-looper work the click posted.
 */
package com.fennerio.fennerio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.database.DBHelper;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendServer;

/** The splash screen: the city, the routing, and its permission, location and network branches. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * Fine then coarse location; assertArrayEquals checks this order against the splash's request,
     * and the denied-results array below follows it.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        StartApp.startServer();
        app = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE, and the file is named after the package; the tests read and
        // write city, mobile and login state here.
        prefs = app.getSharedPreferences(app.getPackageName(), 0);
    }

    @Test
    public void newUserInChennaiEndsOnTheLoginScreenWithTheCityStored() throws Exception {
        // Coordinates in Chennai, which the splash is expected to turn into the city name and
        // store before routing to login.
        StartApp.prepareDevice(13.0418, 80.2341);
        assertTrue(StartApp.launch() instanceof LoginActivity);
        assertEquals("Chennai", prefs.getString(app.getString(R.string.cityName), null));
    }

    @Test
    public void signedInUserGetsPricesAndOrdersAndTheDashboardWithNews() throws Exception {
        StartApp.prepareDevice(12.9716, 77.5946);
        String mobile = SignInTest.register("secret1");
        SignInTest.post("insert_order", "mobile", mobile, "vehicle", "Mini", "pick_add", "MG Road", "drop_add", "Hebbal");
        prefs.edit().putString(app.getString(R.string.mobile), mobile)
                .putString(app.getString(R.string.Email), mobile + "@mail.in").apply();
        // Mobile and email are stored but loggedIn is unset, so the splash still routes to login.
        assertTrue(StartApp.launch() instanceof LoginActivity);

        prefs.edit().putBoolean(app.getString(R.string.loggedIn), true).apply();
        // With loggedIn true the same launch reaches the dashboard, having filled the local
        // database with three pricing rows and the order posted above.
        Activity dashboard = StartApp.launch();
        assertTrue(dashboard instanceof DashboardActivity);
        assertTrue(dashboard.getIntent().getStringExtra("newsLink").endsWith("/news.png"));
        DBHelper db = new DBHelper(app);
        assertEquals(3, db.numberOfRows());
        // The row key is passed as a string; "0" is expected to be Mini, the first of the three
        // vehicles.
        Cursor mini = db.getData("0");
        mini.moveToFirst();
        assertEquals("Mini", mini.getString(mini.getColumnIndex(DBHelper.VEHICLE_NAME)));
        assertEquals(Arrays.asList("Mini", "Maxi", "Mega"), db.getAllPricingDetails());
        Cursor orders = db.getAllPreviousOrders();
        orders.moveToFirst();
        // Column 1 of an order row holds text that includes the pickup address.
        assertTrue(orders.getString(1).contains("MG Road"));

        // A pricing answer without its three prices still leads on to the dashboard.
        Field field = BackendServer.class.getDeclaredField("http");
        field.setAccessible(true);
        // start(8089) gives a BackendServer whose private http field is read by reflection so a
        // handler can be added to it.
        HttpServer http = (HttpServer) field.get(BackendServer.start(8089));
        // HttpServer sends a request to the context with the longest matching path prefix, so
        // pricing calls reach this handler until it is removed.
        http.createContext("/api/pricing", x -> {
            byte[] body = "{\"status\":true,\"data\":[]}".getBytes();
            // The body is ASCII, so its byte count is the exact length written.
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        try {
            assertTrue(StartApp.launch() instanceof DashboardActivity);
        } finally {
            // This runs even when the assertion fails, so later launches don't get the empty
            // pricing answer.
            http.removeContext("/api/pricing");
        }
    }

    @Test
    public void deniedPermissionIsAskedAgainOrSentToTheAppSettings() throws Exception {
        // With location denied, creating the splash is enough for it to request both permissions.
        shadowOf(app).denyPermissions(LOCATION);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).create().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(LOCATION, asked.requestedPermissions);
        // One result per requested permission, in the same order.
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

        // Only the fine permission's rationale flag is set; when it is true the splash is expected
        // to show PermissionDialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], true);
        splash.onRequestPermissionsResult(asked.requestCode, LOCATION, denied);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(PermissionDialog.class, dialog.getClass());
        pressButton(dialog);
        // A different request object proves the dialog's button asked again, rather than the first
        // request being read back.
        assertNotSame(asked, shadowOf(splash).getLastRequestedPermission());
        assertArrayEquals(LOCATION, shadowOf(splash).getLastRequestedPermission().requestedPermissions);

        // With the rationale flag false, the same denial shows PermissionSettings instead, whose
        // button opens this app's details page.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], false);
        splash.onRequestPermissionsResult(asked.requestCode, LOCATION, denied);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(PermissionSettings.class, dialog.getClass());
        pressButton(dialog);
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void locationLeftOffClosesTheSplash() throws Exception {
        StartApp.prepareDevice(12.9716, 77.5946);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are switched off as well, because the settings check succeeds when either
        // GPS or network is enabled; leaving one on would skip the resolution.
        shadowOf(manager).setLocationEnabled(false);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Activity splash = StartApp.launch();
        assertTrue(splash instanceof SplashScreen);
        ShadowActivity.IntentForResult resolution = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, resolution.intent.getAction());
        // Cancelling the settings screen finishes the splash instead of asking again.
        shadowOf(splash).receiveResult(resolution.intent, Activity.RESULT_CANCELED, null);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutNetworkItOffersRetryAndExit() throws Exception {
        StartApp.prepareDevice(12.9716, 77.5946);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The original NetworkInfo is kept so the second half can restore it.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity splash = StartApp.launch();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.l1message).getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please turn on Internet", shadowOf(dialog).getMessage().toString());
        // Retry while still offline gives a fresh dialog instead of moving on.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, again);
        press(again, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());

        // Second launch: the network returns before Retry is pressed, so the splash finishes and
        // settle yields the activity it started.
        splash = StartApp.launch();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(splash.isFinishing());
        assertTrue(StartApp.settle() instanceof LoginActivity);
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work the click posted, such as the next dialog or
        // finish, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pressButton(Dialog dialog) {
        // Takes the dialog's own layout under the content frame and clicks its second child, so
        // this depends on that layout's child order.
        ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        layout.getChildAt(1).performClick();
    }
}
