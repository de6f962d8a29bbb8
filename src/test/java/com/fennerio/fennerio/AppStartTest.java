/*
 * Robolectric tests for four small pieces of the app, each built directly rather than reached
 * through a screen: GpsTracker, the SatelliteMenu widget, the network check in Validations, and
 * Global.cancelNotification. Each test sets the state of a shadowed system service, calls the
 * code, and then checks the result. Robolectric gives every test a fresh application, so no test
 * sees state left by another.
 */
package com.fennerio.fennerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;

import com.example.dell.satellitemenu.SatelliteMenu;
import com.example.dell.satellitemenu.SatelliteMenuItem;
import com.fennerio.dto.Global;
import com.fennerio.gps.GpsTracker;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void gpsTrackerNeedsAProviderAndFallsBackToTheNetworkFix() {
        Context context = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, canGetLocation must be false, whatever locations are stored.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(new GpsTracker(context).canGetLocation());

        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Only the network provider has a last known location. The GPS lookup in GpsTracker's
        // constructor finds nothing, so it falls back to this one and stores 13.08 and 80.27.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(13.08);
        fix.setLongitude(80.27);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        GpsTracker tracker = new GpsTracker(context);
        assertTrue(tracker.canGetLocation());
        // A delta of 0 holds because the tracker copies the doubles from the Location unchanged.
        assertEquals(13.08, tracker.getLatitude(), 0);
        assertEquals(80.27, tracker.getLongitude(), 0);
    }

    @Test
    public void satelliteMenuOpensReportsTheTappedItemAndCloses() {
        // A plain activity is enough here because the menu is built directly, not inflated from a
        // layout.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SatelliteMenu menu = new SatelliteMenu(activity, null);
        menu.addItems(Arrays.asList(new SatelliteMenuItem(1, R.drawable.whatsapp), new SatelliteMenuItem(4, R.drawable.facebook)));
        final int[] tapped = {0};
        menu.setOnItemClickedListener(new SatelliteMenu.SateliteClickedListener() {
            @Override
            public void eventOccured(int id) {
                tapped[0] = id;
            }
        });
        // The test takes child 2 as the view of the item with id 4, which is hidden while the menu
        // is closed.
        View facebook = ((ViewGroup) menu).getChildAt(2);
        assertEquals(View.GONE, facebook.getVisibility());
        menu.onClick();
        assertEquals(View.VISIBLE, facebook.getVisibility());
        // Opening shows the item and moves it upward with a negative translation.
        assertTrue(facebook.getTranslationY() < 0);
        facebook.performClick();
        assertEquals(4, tapped[0]);
        // A tap reports the item's id, 4, to the listener and closes the menu, which hides the
        // item again.
        assertEquals(View.GONE, facebook.getVisibility());
    }

    @Test
    public void noNetworkIsReported() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's default device reports a connected network, so the check starts out true.
        assertTrue(Validations.isNetworkConnected(context));
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(Validations.isNetworkConnected(context));
    }

    @Test
    public void notificationsAreCancelledByTitleOrAllAtOnce() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both notifications use id 0 but different tags, so the manager keeps two entries. The
        // test expects cancelling by a tag to remove only that entry and null to remove all of
        // them.
        Notification notification = new Notification.Builder(context, "orders").setSmallIcon(R.drawable.truck_marker).build();
        manager.notify("T1001", 0, notification);
        manager.notify("T1002", 0, notification);
        Global.cancelNotification("T1001", context);
        assertEquals(1, shadowOf(manager).size());
        Global.cancelNotification(null, context);
        assertEquals(0, shadowOf(manager).size());
    }
}
