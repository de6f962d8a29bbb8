/*
 * These tests drive the order list, order detail, tracking and payment screens and the shared
 * CommonFunctions dialogs under Robolectric, against the backend server reached over HTTP. signIn
 * runs before every test. It registers a fresh mobile on the server and writes the signed-in
 * fields into the app's shared preferences, so the screens behave as they would for a logged-in
 * user. Orders are booked straight through the server with order(), using a time offset from now,
 * a payment mode and an optional driver assignment; the tests rely on these to get each status.
 * They reach the orders through myOrders and open, then assert on views, dialogs, toasts, started
 * intents and the status the server reports back. The driver and booked fields carry the latest
 * booking's driver data and time into later assertions.
 */
package com.fennerio.fennerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.database.DBHelper;
import com.fennerio.utils.CallbackListener;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    /**
     * Every order is sent with these two addresses, and the tests expect them back verbatim on
     * list rows, the detail screen and the tracking screen.
     */
    private static final String PICK = "MG Road, Bengaluru", DROP = "Koramangala, Bengaluru";
    private Application app;
    private String mobile, email;
    /**
     * The data object from the last successful notify_driver call. Tests read driver_assigned,
     * driver_name and driver_mobile from it. Each order() with notify set overwrites it, so it
     * only matches the driver of the most recently assigned order.
     */
    private JSONObject driver;
    /**
     * Set by every order() call, so it holds the time of the most recent booking, not of any
     * particular order.
     */
    private LocalDateTime booked;

    /** A host screen for CommonFunctions' dialogs that records the callbacks it gets. */
    public static class Host extends Activity implements CallbackListener {
        /**
         * link and title keep only the arguments of the last two-argument callBack. calls counts
         * the no-argument callbacks, which lets the confirmation dialog test tell OK apart from
         * No.
         */
        String link, title;
        int calls;

        public void callBack() {
            calls++;
        }

        public void callBack(String link, String title) {
            this.link = link;
            this.title = title;
        }
    }

    @Before
    public void signIn() throws Exception {
        StartApp.startServer();
        StartApp.prepareDevice(12.9716, 77.5946);
        app = RuntimeEnvironment.getApplication();
        // A ten-digit mobile: "9" followed by nine digits taken from the microsecond clock modulo
        // 10^9, with %09d zero-padding. For example, nanoTime 123456789012345 gives 123456789012
        // microseconds, then 456789012, so the mobile is "9456789012". Successive runs therefore
        // register different numbers.
        mobile = "9" + String.format("%09d", System.nanoTime() / 1000 % 1000000000L);
        email = "u" + mobile + "@example.com";
        // Checking status here stops the test at a failed registration instead of at some later
        // server call.
        assertTrue(post("register", "name", "Asha Rao", "email", email, "mobile", mobile, "password", "secret1").getBoolean("status"));
        // commit() writes synchronously, so the preferences are in place before any activity reads
        // them.
        prefs().edit().putString(app.getString(R.string.mobile), mobile).putString(app.getString(R.string.Email), email)
                .putString(app.getString(R.string.Name), "Asha Rao").putBoolean(app.getString(R.string.loggedIn), true).commit();
    }

    @Test
    public void myOrdersListsTheOrdersAndATapOpensOne() throws Exception {
        // An order one hour ahead with no driver is expected to show as Unconfirmed. One two hours
        // in the past with a driver is expected to show as Completed. That gives exactly two rows.
        order("canter", 60, 30, "cod", false);
        String done = order("tata ace", -120, 30, "cod", true);
        ListView list = myOrders();
        assertEquals(2, list.getAdapter().getCount());
        // Rows are found by their status text, so the adapter's row order does not matter.
        View row = shadowOf(list).findItemContainingText("Completed");
        assertEquals(Color.parseColor("#8B008B"), ((TextView) row.findViewById(R.id.textViewStatus)).getCurrentTextColor());
        // As asserted here and below, a "tata ace" row shows the mini drawable and a "canter" row
        // shows the mega drawable.
        assertEquals(R.drawable.mini, shadowOf(((ImageView) row.findViewById(R.id.imageViewVehicle)).getDrawable()).getCreatedFromResId());
        assertEquals(PICK, ((TextView) row.findViewById(R.id.textViewAddress)).getText().toString());
        row = shadowOf(list).findItemContainingText("Unconfirmed");
        assertEquals(Color.parseColor("#CD5C5C"), ((TextView) row.findViewById(R.id.textViewStatus)).getCurrentTextColor());
        assertEquals(R.drawable.mega, shadowOf(((ImageView) row.findViewById(R.id.imageViewVehicle)).getDrawable()).getCreatedFromResId());

        // The Completed order was booked last, so booked still holds its time for the textViewTime
        // check.
        Activity detail = open(list, "Completed");
        assertTrue(detail instanceof TrackOrderActivity);
        assertEquals(done, text(detail, R.id.textViewTripID));
        assertEquals("TATA ACE", text(detail, R.id.textViewVehicle));
        assertEquals(PICK, text(detail, R.id.textViewPickUp));
        assertEquals(DROP, text(detail, R.id.textViewDrop));
        assertEquals(booked.format(DateTimeFormatter.ofPattern("HH:mm:ss")), text(detail, R.id.textViewTime));
    }

    @Test
    public void noOrdersShowsTheErrorLabel() throws Exception {
        // No order has been booked for this new mobile. The error label is visible and no adapter
        // is set at all (null), rather than an empty adapter.
        ListView list = myOrders();
        assertEquals(View.VISIBLE, ((View) list.getParent()).findViewById(R.id.lblErrorMessage).getVisibility());
        assertEquals(null, list.getAdapter());
    }

    @Test
    public void eachStatusShowsItsRowsOnTheDetail() throws Exception {
        // confirmed and active are kept so both can be cancelled on the server at the end. A "tata
        // 407" booked 5 minutes ago with 60 minutes of travel is expected to be Active.
        String confirmed = order("canter", 60, 30, "cod", true), active = order("tata 407", -5, 60, "cod", true);
        order("tata ace", 90, 30, "cod", false);
        order("tata ace", -120, 30, "cod", true);
        // An online-payment order in the past is expected to show as Processing, not Completed.
        order("tata ace", -180, 30, "online", true);
        // This order is cancelled on the server before the list is loaded, so the list shows a
        // Cancelled row.
        post("cancel_order", "mobile", mobile, "order_id", order("tata ace", 30, 30, "cod", false), "reason", "Other");
        ListView list = myOrders();
        // status: cancel row, track-driver row, invoice button text ("" when hidden)
        String[][] expected = {{"Unconfirmed", "1", "0", ""}, {"Confirmed", "1", "1", ""}, {"Active", "1", "1", ""},
                {"Completed", "0", "0", "Send Invoice"}, {"Processing", "0", "0", "Online Payment"}, {"Cancelled", "0", "0", ""}};
        // Each detail is opened from the same list, by clicking the row that contains the status
        // text.
        for (String[] e : expected) {
            Activity detail = open(list, e[0]);
            assertEquals(e[0], text(detail, R.id.textViewStatus));
            // The status is passed as the assertion message, so a failure names the row that
            // broke.
            assertEquals(e[0], e[1].equals("1"), detail.findViewById(R.id.llCancelOrder).isShown());
            assertEquals(e[0], e[2].equals("1"), detail.findViewById(R.id.linearTrackDriver).isShown());
            // A hidden invoice button is compared as "". One assertion then covers both the
            // button's text and its absence.
            assertEquals(e[0], e[3], detail.findViewById(R.id.buttonInvoice).isShown() ? text(detail, R.id.buttonInvoice) : "");
        }
        // These two orders are left cancelled on the server when the test ends.
        post("cancel_order", "mobile", mobile, "order_id", confirmed, "reason", "Other");
        post("cancel_order", "mobile", mobile, "order_id", active, "reason", "Other");
    }

    @Test
    public void cancelNeedsAReasonThenCancelsAndGoesToTheDashboard() throws Exception {
        // An order one hour ahead with a driver assigned, which the list shows as Confirmed.
        String trip = order("canter", 60, 30, "cod", true);
        Activity detail = open(myOrders(), "Confirmed");
        // llCancel opens the reason dialog that cancelWithAReason then drives.
        detail.findViewById(R.id.llCancel).performClick();
        cancelWithAReason();
        assertTrue(StartApp.settle() instanceof DashboardActivity);
        assertEquals("Your order has been cancelled", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Reading the status back from the server proves the cancellation reached it, not just the
        // screen.
        assertEquals("Cancelled", status(trip));
    }

    @Test
    public void invoiceIsSentForACompletedOrderOnly() throws Exception {
        order("tata ace", -120, 30, "cod", true);
        Activity detail = open(myOrders(), "Completed");
        detail.findViewById(R.id.buttonInvoice).performClick();
        StartApp.settle();
        // Like every custom dialog here, the invoice dialog shows its title in R.id.text and its
        // message in R.id.textmessage.
        assertEquals("HaulPoint", dialogText(R.id.text));
        assertEquals("Invoice has been sent to your email", dialogText(R.id.textmessage));

        // The same screen for an order that is not done yet.
        Intent notDone = new Intent(detail.getIntent()).putExtra("trip_id", order("tata ace", 90, 30, "cod", false));
        StartApp.show(notDone).findViewById(R.id.buttonInvoice).performClick();
        StartApp.settle();
        assertEquals("Please check the internet connection", dialogText(R.id.textmessage));
    }

    @Test
    public void processingOrderIsPaidOnlineOnThePaymentPage() throws Exception {
        // A past online order shows as Processing, and its buttonInvoice reads "Online Payment".
        String trip = order("tata ace", -120, 30, "online", true);
        Activity detail = open(myOrders(), "Processing");
        detail.findViewById(R.id.buttonInvoice).performClick();
        Activity pay = StartApp.settle();
        assertTrue(pay instanceof OnlinePaymentActivity);
        assertTrue(detail.isFinishing());
        assertEquals(trip, pay.getTitle().toString());
        assertEquals(app.getString(R.string.URL).replace("/api/", "/pay?order_id=") + trip,
                shadowOf((WebView) pay.findViewById(R.id.webView)).getLastLoadedUrl());
        pay.onBackPressed();
        assertTrue(pay.isFinishing());
    }

    @Test
    public void trackingShowsTheDriverMovesHimCallsHimAndCancels() throws Exception {
        // Ten minutes ahead with a driver, so the list shows the order as Confirmed.
        String trip = order("tata ace", 10, 30, "cod", true);
        open(myOrders(), "Confirmed").findViewById(R.id.linearTrackDriver).performClick();
        TrackDriver track = (TrackDriver) StartApp.settle();
        assertEquals(PICK, text(track, R.id.textViewPickup));
        assertEquals(DROP, text(track, R.id.textViewDrop));
        assertEquals(driver.getString("driver_assigned"), text(track, R.id.textViewVehicleNo));
        assertEquals(driver.getString("driver_name"), text(track, R.id.textViewName));
        // The user's marker sits at the latitude given to prepareDevice, within 1e-9.
        assertEquals(12.9716, track.currentMarker.getPosition().latitude, 1e-9);
        LatLng before = track.driverMarker.getPosition();
        // Moves the main looper clock on 50 seconds so the screen's timed driver refresh runs.
        // settle then lets its response land before the marker position is compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        StartApp.settle();
        assertNotEquals(before.latitude, track.driverMarker.getPosition().latitude, 1e-9);

        track.findViewById(R.id.buttonCallDriver).performClick();
        // With CALL_PHONE not denied, the call button starts an ACTION_CALL intent to the driver's
        // mobile from the notify_driver data.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + driver.getString("driver_mobile"), call.getDataString());

        track.findViewById(R.id.buttonCancelTrip).performClick();
        cancelWithAReason();
        assertTrue(StartApp.settle() instanceof DashboardActivity);
        assertEquals("Cancelled", status(trip));
    }

    @Test
    public void pollRefreshesTheDriverAndADeniedCallShowsTheDialogs() throws Exception {
        String trip = order("tata ace", 15, 30, "cod", true);
        // Launch extras with empty driver fields and fixed coordinates. Any driver name, number or
        // mobile that shows on screen must therefore come from polling the server.
        Intent stale = new Intent(app, TrackDriver.class).putExtra("trip_id", trip).putExtra("vehicle", "TATA ACE")
                .putExtra("driver_assigned", "").putExtra("driver_name", "").putExtra("driver_mobile", "")
                .putExtra("driver_lat", "12.99").putExtra("driver_lon", "77.62").putExtra("pic_add", PICK).putExtra("drop_add", DROP);
        // Back before the map has loaded closes the screen.
        TrackDriver early = Robolectric.buildActivity(TrackDriver.class, stale).create().get();
        // The activity has only been created, so back is pressed before the map is ready.
        early.onBackPressed();
        assertTrue(early.isFinishing());
        // The driver texts asserted next come from the poll, since the intent carried empty
        // strings.
        TrackDriver track = (TrackDriver) StartApp.show(stale);
        assertEquals(driver.getString("driver_assigned"), text(track, R.id.textViewVehicleNo));
        assertEquals(driver.getString("driver_name"), text(track, R.id.textViewName));
        assertEquals(driver.getString("driver_mobile"), text(track, R.id.textViewMobileNo));

        // With CALL_PHONE denied, the click must not start a call. asked records the permission
        // request it made instead.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        track.findViewById(R.id.buttonCallDriver).performClick();
        assertNotEquals(Intent.ACTION_CALL, shadowOf(app).getNextStartedActivity().getAction());
        Object asked = shadowOf(track).getLastRequestedPermission();
        // When a rationale should be shown, a denial brings up PermissionDialog. Its button asks
        // for the permission again, so the last request object changes.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        deny(track);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PermissionDialog);
        pressDialogButton();
        assertNotEquals(asked, shadowOf(track).getLastRequestedPermission());

        // Without a rationale, a denial brings up PermissionSettings. Its button opens the app's
        // details page in system settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, false);
        deny(track);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PermissionSettings);
        pressDialogButton();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        post("cancel_order", "mobile", mobile, "order_id", trip, "reason", "Other");
    }

    @Test
    public void paymentDialogPaysOnlineOrInCashOrCloses() throws Exception {
        // setup() takes the Host through create, start and resume, so it can own dialogs and
        // receive the callbacks.
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        String link = "http://127.0.0.1:8089/pay?order_id=T9", trip = "T9";
        DBHelper db = new DBHelper(app);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String[] buttons = {"online", "cash", "close"};
        // Each pass re-inserts the payment row and re-posts the notification, because an earlier
        // pass may have removed them.
        for (String button : buttons) {
            db.insertPaymentInfo(trip, "Pay Rs 640", link, "640");
            notifications.notify(trip, 0, new Notification.Builder(app, "orders").setSmallIcon(R.drawable.truck_marker).build());
            // The "close" pass gives a value that is not a link, and the online button is then
            // expected to be hidden.
            CommonFunctions.makePaymentDialog(host, host, null, "Pay Rs 640", trip, button.equals("close") ? "not a link" : link);
            Dialog payment = ShadowDialog.getLatestDialog();
            assertEquals(trip, dialogText(R.id.text));
            assertEquals("Pay Rs 640", dialogText(R.id.textmessage));
            assertEquals(!button.equals("close"), payment.findViewById(R.id.dialogButtonOnline).isShown());
            // Clicks the button this pass is named after: online, cash, or the close image.
            payment.findViewById(button.equals("online") ? R.id.dialogButtonOnline
                    : button.equals("cash") ? R.id.dialogButtonCash : R.id.imageViewClose).performClick();
            assertFalse(payment.isShowing());
            // Every button is expected to clear the notification. Only the online button keeps the
            // stored payment row, and only the cash button opens the rating dialog next.
            assertEquals(0, shadowOf(notifications).size());
            assertEquals(button.equals("online") ? 1 : 0, db.getPaymentInfo(trip).getCount());
            assertEquals(button.equals("cash"), ShadowDialog.getLatestDialog() != payment
                    && ShadowDialog.getLatestDialog().findViewById(R.id.tripRating) != null);
        }
        // After the loop, Host holds the link, with the trip id as title, from the dialog's
        // two-argument callback.
        assertEquals(link, host.link);
        assertEquals(trip, host.title);
    }

    @Test
    public void ratingNeedsOneStarAndIsSentForCompletedOrdersOnly() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // A completed order, which is the only kind the server accepts a rating for.
        String done = order("tata ace", -120, 30, "cod", true);
        CommonFunctions.customerRating(host, host, null, done);
        Dialog rating = ShadowDialog.getLatestDialog();
        assertEquals(done, dialogText(R.id.textviewOrderId));
        // Submitting with no stars shows a toast and leaves the dialog open.
        rating.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Rating is mandatory", ShadowToast.getTextOfLatestToast());
        assertTrue(rating.isShowing());
        ((RatingBar) rating.findViewById(R.id.tripRating)).setRating(4);
        rating.findViewById(R.id.btnSubmit).performClick();
        assertFalse(rating.isShowing());
        StartApp.settle();
        assertEquals("Rating is mandatory", ShadowToast.getTextOfLatestToast());

        // An Unconfirmed order. Rating its driver gets the server's refusal as a toast.
        CommonFunctions.customerRating(host, host, null, order("tata ace", 90, 30, "cod", false));
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.driverRating)).setRating(3);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSubmit).performClick();
        StartApp.settle();
        assertEquals("Only completed orders can be reviewed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOtherDialogsDoWhatTheirButtonsSay() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify("T1", 0, new Notification.Builder(app, "orders").setSmallIcon(R.drawable.truck_marker).build());
        // The stored notification link is expected to be removed once the dialog is closed.
        prefs().edit().putString(app.getString(R.string.lotNotificationLink), "http://127.0.0.1:8089/news.png").commit();
        // Showing the notification dialog is expected to clear the posted notification and load
        // the link in the dialog's WebView.
        CommonFunctions.showNotification(host, host, "http://127.0.0.1:8089/news.png");
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("http://127.0.0.1:8089/news.png", shadowOf((WebView) dialogView(R.id.webView)).getLastLoadedUrl());
        assertClosedBy(R.id.imageViewClose);
        assertFalse(prefs().contains(app.getString(R.string.lotNotificationLink)));

        // Pressing OK on the update dialog turns appUpdate off and starts an intent whose data
        // carries the app's package id.
        CommonFunctions.updateApp(host, host, null, "A new version is out", "Update");
        assertEquals("Update", dialogText(R.id.text));
        assertClosedBy(R.id.dialogButtonOK);
        assertFalse(prefs().getBoolean(app.getString(R.string.appUpdate), true));
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().contains("id=com.fennerio.fennerio"));

        // OK fires the no-argument callback once. No leaves the count unchanged.
        CommonFunctions.confirmationDialog(host, host, "Cancel the booking?", "Sure?", "Yes", "No");
        assertEquals("Yes", dialogText(R.id.dialogButtonOK));
        assertClosedBy(R.id.dialogButtonOK);
        assertEquals(1, host.calls);
        CommonFunctions.confirmationDialog(host, host, "Cancel the booking?", "Sure?", "Yes", "No");
        assertEquals("No", dialogText(R.id.dialogButtonNo));
        assertClosedBy(R.id.dialogButtonNo);
        assertEquals(1, host.calls);

        CommonFunctions.showPopup1(host, null, "Saved");
        assertEquals("Saved", dialogText(R.id.textmessage));
        assertClosedBy(R.id.dialogButtonOK);
        CommonFunctions.showPopupTilte(host, null, "Sent", "HaulPoint");
        assertEquals("HaulPoint", dialogText(R.id.text));
        assertClosedBy(R.id.dialogButtonOK);

        // displayView(1) puts TrackOrderDetail1 in container_body. The two showMessage calls below
        // differ only in the view passed.
        DashboardActivity dash = (DashboardActivity) StartApp.show(new Intent(app, DashboardActivity.class));
        dash.displayView(1);
        // With a null view, pressing OK leaves TrackOrderDetail1 in place. With container_body
        // passed, OK swaps in MapFragmentActivity.
        CommonFunctions.showMessage(dash, null, "Done");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Lot Trucks", shadowOf(alert).getTitle().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        assertFalse(alert.isShowing());
        assertTrue(dash.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof TrackOrderDetail1);
        CommonFunctions.showMessage(dash, dash.findViewById(R.id.container_body), "Done");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        assertTrue(dash.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof MapFragmentActivity);
    }

    private SharedPreferences prefs() {
        // This is the private preferences file named after the package, the same one signIn writes
        // and the screens read.
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    /** Posts a form to the server stand-in's endpoint, as the app's Webservices would. */
    private JSONObject post(String endpoint, String... kv) throws Exception {
        // Parses the response body as JSON, so a body that is not JSON throws and fails the test.
        return new JSONObject(SignInTest.post(endpoint, kv));
    }

    /** Books an order as the booking screen does, at minutes from now, and has a driver assigned if asked. */
    private String order(String vehicle, int minutes, int travel, String payment, boolean notify) throws Exception {
        // Also records the booking time in booked, as a side effect.
        LocalDateTime at = booked = LocalDateTime.now().plusMinutes(minutes);
        // The server returns the new order under data.trip_id, and that id is what the tests
        // track.
        String trip = post("insert_order", "mobile", mobile, "email", email, "pick_add", PICK, "drop_add", DROP,
                "pick_lat", "12.9756", "pick_lon", "77.6050", "drop_lat", "12.9352", "drop_lon", "77.6245",
                "date", at.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")), "time", at.format(DateTimeFormatter.ofPattern("HH:mm:ss")),
                "vehicle", vehicle, "helpers", "1", "floor", "Ground", "amount", "640", "order_travel_time", "" + travel,
                "payment_mode", payment).getJSONObject("data").getString("trip_id");
        if (notify) {
            // The whole answer becomes the failure message if the driver assignment is refused.
            JSONObject answer = post("notify_driver", "order_id", trip);
            assertTrue(answer.toString(), answer.getBoolean("status"));
            driver = answer.getJSONObject("data");
        }
        return trip;
    }

    private String status(String trip) throws Exception {
        // Scans the user's order list on the server for this trip. Returns null if the trip is not
        // in it.
        JSONArray orders = post("track_order", "mobile", mobile).getJSONArray("data");
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).getString("trip_id").equals(trip)) {
                return orders.getJSONObject(i).getString("status");
            }
        }
        return null;
    }

    /** The dashboard, its drawer opened and My orders tapped: the list once downloaded. */
    private ListView myOrders() throws Exception {
        Activity dash = StartApp.show(new Intent(app, DashboardActivity.class));
        // The menu button opens the drawer, and the child at index 1 of drawerList is tapped.
        dash.findViewById(R.id.buttonMenu).performClick();
        ((ViewGroup) dash.findViewById(R.id.drawerList)).getChildAt(1).performClick();
        StartApp.settle();
        ListView list = (ListView) dash.findViewById(R.id.track_list);
        // populateItems makes the adapter's rows into views, so the shadow can search and click
        // them by text.
        shadowOf(list).populateItems();
        return list;
    }

    private Activity open(ListView list, String status) throws Exception {
        // Returns whatever activity settle reports once the row click has been handled.
        shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText(status));
        return StartApp.settle();
    }

    /** In the cancel dialog: no reason gives the toast, then a reason sends it. */
    private void cancelWithAReason() {
        // Uses the latest dialog, so this must run right after the click that opened the reason
        // dialog.
        Dialog reasons = ShadowDialog.getLatestDialog();
        reasons.findViewById(R.id.btnCancelOrder).performClick();
        assertEquals("Please select the reason for cancellation", ShadowToast.getTextOfLatestToast());
        ((RadioButton) reasons.findViewById(R.id.radio_vehicle)).setChecked(true);
        reasons.findViewById(R.id.btnCancelOrder).performClick();
    }

    private void deny(TrackDriver track) {
        // Feeds a denied CALL_PHONE result straight into the activity's callback, as if the system
        // prompt had been refused.
        track.onRequestPermissionsResult(0, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
    }

    private void pressDialogButton() {
        // Takes the first child of the dialog's content frame and clicks that child's second view.
        // This depends on the button being second in both permission dialogs' layouts.
        ViewGroup content = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        content.getChildAt(1).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static String dialogText(int id) {
        return ((TextView) dialogView(id)).getText().toString();
    }

    private static void assertClosedBy(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Checking that the dialog is showing before the click keeps a dialog that was already
        // closed from passing.
        assertTrue(dialog.isShowing());
        dialog.findViewById(button).performClick();
        assertFalse(dialog.isShowing());
    }
}
