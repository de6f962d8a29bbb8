/*
 * Robolectric tests that drive the booking flow through the app's screens against the backend
 * server started by StartApp. They cover route choice on the map screen, the booking form's checks
 * and coupons, placing orders, contact picking, the contacts permission dialogs, and spending LOT
 * money. Each test registers a fresh user through the server and writes it into the preferences as
 * signed in. After every action that posts work, the test waits with StartApp.settle. Afterwards,
 * each of that user's orders is cancelled through the server's API.
 */
package com.fennerio.fennerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BookingTest {
    /**
     * Static, so the count carries across test instances. It is added to the time-based number, so
     * two sign-ins in the same microsecond still get different mobiles.
     */
    private static long users;
    /**
     * The application Robolectric makes for this test; prefs() and the permission shadows act on
     * it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // startServer starts the server only while none exists, so later tests reuse the running
        // one.
        StartApp.startServer();
    }

    /** Cancels the test's orders, so that their drivers are free for the other tests. */
    @After
    public void cancelOrders() throws Exception {
        // Resets the default locale, which the LOT money test sets to Germany, so the following
        // code formats numbers with a decimal point.
        Locale.setDefault(Locale.US);
        String mobile = prefs().getString("mobile", "");
        // optJSONArray gives null when the answer has no data array, as for a user with no orders,
        // and the loop's null check then does nothing.
        JSONArray orders = new JSONObject(post("track_order", "mobile", mobile)).optJSONArray("data");
        for (int i = 0; orders != null && i < orders.length(); i++) {
            post("cancel_order", "mobile", mobile, "order_id", orders.getJSONObject(i).getString("trip_id"), "reason", "test over");
        }
    }

    @Test
    public void routeScreenOpensBookingWithTheRouteAndTheFare() throws Exception {
        // An empty referral code signs up a user with no referrer.
        signIn("");
        // Puts a GPS last known location at central Bengaluru and grants the manifest's
        // permissions before launching.
        StartApp.prepareDevice(12.9716, 77.5946);
        // The launcher settles on the dashboard, whose container_body holds the route fragment.
        MapFragmentActivity route = routeScreen(StartApp.launch());
        TextView maxi = (TextView) route.getView().findViewById(R.id.textViewMaxi);
        // The Maxi label must begin with its Bangalore rates on separate lines: the base price up
        // to 3 km, then the price per km.
        assertTrue(maxi.getText().toString(), maxi.getText().toString().startsWith("Maxi\n\u20b9450 upto 3Km\n\u20b918/Km"));

        search(route, R.id.editTextPickup, R.id.buttonFindPickup, "Koramangala");
        // Search results carry the plain marker icon, while recent places carry the history icon.
        assertEquals(R.drawable.marker, icon(row(route, 0)));
        row(route, 0).performClick();
        search(route, R.id.editTextDrop, R.id.buttonFindDrop, "MG Road");
        row(route, 0).performClick();
        // Picking the first MG Road result moves the drop marker there; the latitude is read by
        // reflection.
        assertEquals("Drop marker", 12.9756, markerLatitude(route.dropMarker), 1e-9);
        ImageView maxiImage = (ImageView) route.getView().findViewById(R.id.imageViewMaxi);
        maxiImage.performClick();
        // Tapping the vehicle swaps its image to the highlighted drawable.
        assertEquals(R.drawable.maxi_hover1, shadowOf(maxiImage.getDrawable()).getCreatedFromResId());
        ((Spinner) route.getView().findViewById(R.id.spinnerHelpers)).setSelection(1);
        ((Spinner) route.getView().findViewById(R.id.spinnerFloor)).setSelection(2);
        route.getView().findViewById(R.id.buttonBook).performClick();
        // Book starts BookingActivity, and settle follows that intent and returns the new screen.
        Activity booking = StartApp.settle();

        assertTrue(booking instanceof BookingActivity);
        Intent intent = booking.getIntent();
        float[] metres = new float[1];
        // The expected length is the straight-line distance between the two places. The expected
        // time divides it by the average speed in m/s, where km/h / 3.6 = m/s, for example 36 km/h
        // is 10 m/s.
        Location.distanceBetween(12.9352, 77.6245, 12.9756, 77.6050, metres);
        float seconds = metres[0] / (MapFragmentActivity.AVERAGE_SPEED_KMPH / 3.6f);
        assertEquals("Koramangala, Bengaluru, Karnataka, India", intent.getStringExtra("picAdd"));
        assertEquals("MG Road, Bengaluru, Karnataka, India", intent.getStringExtra("dropAdd"));
        assertEquals(12.9352, intent.getDoubleExtra("pickUpLat", 0), 1e-9);
        assertEquals(77.6050, intent.getDoubleExtra("dropLng", 0), 1e-9);
        // The distanceInKm extra is compared with metres, and the duration extra with seconds.
        assertEquals(metres[0], Float.parseFloat(intent.getStringExtra("distanceInKm")), 0.01);
        assertEquals(seconds, Float.parseFloat(intent.getStringExtra("duration")), 0.01);
        assertEquals("maxi", intent.getStringExtra("vehicleString"));
        assertEquals("1", intent.getStringExtra("helper"));
        // helper travels as the string of spinner position 1, and floor as the int of position 2.
        assertEquals(2, intent.getIntExtra("floor", -1));
        assertEquals(today("dd-MM-yyyy"), intent.getStringExtra("dateMonthYear"));
        // Maxi in Bangalore: 450 base for 3 km, 18 a km beyond, 1.5 a minute, 200 a helper, 100 a floor.
        long fare = Math.round(450 + (metres[0] / 1000 - 3) * 18 + seconds / 60 * 1.5 + 200 + 2 * 100);
        // The rounded fare is cast to float, so 513 shows as ₹513.0/-.
        assertEquals("\u20b9" + (float) fare + "/-", text(booking, R.id.estimatedPrice));
        // Metres become km with two decimals: 5678 / 10 = 567.8, which rounds to 568, and 568 /
        // 100 gives 5.68Km.
        assertEquals(Math.round(metres[0] / 10) / 100f + "Km", text(booking, R.id.estimatedDistance));
        // Rounded seconds are divided as integers: 1830.6 rounds to 1831, and 1831 / 60 gives
        // 30mins.
        assertEquals(Math.round(seconds) / 60 + "mins", text(booking, R.id.estimatedTime));
    }

    @Test
    public void routeScreenListsRecentPlacesAndRefusesAMissingChoice() throws Exception {
        signIn("");
        // An earlier order placed straight through the API gives the route screen its pickup and
        // drop addresses as recent places.
        post("insert_order", "mobile", prefs().getString("mobile", ""), "vehicle", "tata ace", "pick_add", "12 Church Street",
                "drop_add", "Gate 3, Whitefield", "pick_lat", "12.975", "pick_lon", "77.606", "drop_lat", "12.9698", "drop_lon", "77.75");
        StartApp.prepareDevice(12.9716, 77.5946);
        MapFragmentActivity route = routeScreen(StartApp.launch());
        View screen = route.getView();

        // With nothing chosen, Book stops at the first missing choice, the pickup.
        screen.findViewById(R.id.buttonBook).performClick();
        assertEquals("Please choose the pickup location", popup());
        search(route, R.id.editTextDrop, R.id.buttonFindDrop, "Atlantis");
        assertEquals("No place found. Please try another address", popup());
        // A search the server finds nothing for shows a popup and leaves the list empty.
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.recyclerPlaces)).getAdapter().getItemCount());

        // Focusing the empty pickup field lists recent places once settle has run.
        screen.findViewById(R.id.editTextPickup).requestFocus();
        StartApp.settle();
        assertEquals("12 Church Street", ((TextView) row(route, 0).findViewById(R.id.textViewPlaces)).getText().toString());
        assertEquals(R.drawable.history, icon(row(route, 0)));
        row(route, 0).performClick();
        // A recent place puts the pickup marker at the stored order's coordinates, 12.975.
        assertEquals(12.975, markerLatitude(route.pickUpMarker), 1e-9);
        screen.findViewById(R.id.buttonBook).performClick();
        assertEquals("Please choose the drop location", popup());

        screen.findViewById(R.id.editTextDrop).requestFocus();
        StartApp.settle();
        assertEquals("Gate 3, Whitefield", ((TextView) row(route, 0).findViewById(R.id.textViewPlaces)).getText().toString());
        row(route, 0).performClick();
        screen.findViewById(R.id.buttonBook).performClick();
        assertEquals("Please choose a vehicle", popup());
        // Without a vehicle, Book only shows the popup and starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The route text ends with whole minutes: duration over the screen's distance, rounded and
        // then divided by 60 as integers.
        assertTrue(text(route.getActivity(), R.id.textViewRoute).endsWith("Km, " + Math.round(MapFragmentActivity.duration(route.distance())) / 60 + "mins"));
    }

    @Test
    public void bookingPlacesTheOrderThatMyOrdersThenLists() throws Exception {
        signIn("");
        // Mini vehicle, floor 0, goods at spinner position 3.
        Activity booking = fillBooking(showBooking(0, "mini"), 3);
        booking.findViewById(R.id.cashMode).performClick();
        booking.findViewById(R.id.btn_book_order).performClick();
        Activity dashboard = StartApp.settle();

        assertEquals("Congratulations! Vehicle booked successfully", popup());
        assertTrue(dashboard instanceof DashboardActivity);
        ((DashboardActivity) dashboard).displayView(1);
        StartApp.settle();
        assertEquals(1, ((ListView) dashboard.findViewById(R.id.track_list)).getAdapter().getCount());
    }

    @Test
    public void bookingRefusesEachMissingFieldAndAppliesCoupons() throws Exception {
        signIn("");
        Activity booking = showBooking(1, "mega");
        Button book = (Button) booking.findViewById(R.id.btn_book_order);
        book.performClick();
        // Each press of Book stops at the next empty field in turn: pickup address, drop address,
        // goods, then payment mode.
        assertEquals("Enter pickup address", ((TextInputLayout) booking.findViewById(R.id.textInputPickupAddrLayout)).getError());
        ((EditText) booking.findViewById(R.id.pick_up_addr)).setText("4th floor, Plot 9");
        book.performClick();
        assertEquals("Enter drop address", ((TextInputLayout) booking.findViewById(R.id.textInputdropAddrLayout)).getError());
        ((EditText) booking.findViewById(R.id.drop_addr)).setText("Shop 2");
        book.performClick();
        assertEquals("Please Select Goods", popup());
        ((Spinner) booking.findViewById(R.id.spn_goods)).setSelection(5);
        // Lets the work started by the goods selection finish before the next press.
        StartApp.settle();
        book.performClick();
        assertEquals("Please select mode of payment", popup());

        Button apply = (Button) booking.findViewById(R.id.btn_applyCoupon);
        EditText coupon = (EditText) booking.findViewById(R.id.edit_coupon);
        apply.performClick();
        // An empty coupon sets an error on the field itself instead of showing a popup.
        assertEquals("Enter coupon value", coupon.getError());
        coupon.setText("NOSUCH");
        apply.performClick();
        StartApp.settle();
        assertEquals("Invalid coupon code", popup());
        // FIRST50 is accepted, and its popup starts with the success sentence.
        coupon.setText("FIRST50");
        apply.performClick();
        StartApp.settle();
        assertTrue(popup().startsWith("You have applied coupon code successfully."));
        // With the coupon applied, Book goes through the estimate dialog, which sends its offer and
        // the payment mode: booked two hours back, the trip is over and waits for its online payment.
        Date earlier = new Date(System.currentTimeMillis() - 2 * 3600 * 1000);
        ((BookingActivity) booking).dateMonthYear = new SimpleDateFormat(MapFragmentActivity.DATE_FORMAT, Locale.ENGLISH).format(earlier);
        ((BookingActivity) booking).time = new SimpleDateFormat(MapFragmentActivity.TIME_FORMAT, Locale.ENGLISH).format(earlier);
        booking.findViewById(R.id.onlineMode).performClick();
        book.performClick();
        // The latest dialog is the estimate dialog that Book has just opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonConfirm).performClick();
        assertTrue(StartApp.settle() instanceof DashboardActivity);
        JSONObject orders = new JSONObject(post("track_order", "mobile", prefs().getString("mobile", "")));
        assertEquals(1, orders.getJSONArray("data").length());
        // The order dated two hours back is listed with the status Processing.
        assertEquals("Processing", orders.getJSONArray("data").getJSONObject(0).getString("status"));
    }

    @Test
    public void bookingWithoutAFareOrRefusedByTheServerSaysSoAndBooksNothing() throws Exception {
        signIn("");
        // The form is expected to have no fare for Mysuru: filling it shows the error popup,
        // booking shows it again, and no order is stored.
        prefs().edit().putString("cityName", "Mysuru").commit();
        Activity booking = fillBooking(showBooking(0, "mini"), 2);
        assertEquals("Something wrong! Please try again", popup());
        booking.findViewById(R.id.cashMode).performClick();
        booking.findViewById(R.id.btn_book_order).performClick();
        StartApp.settle();
        assertEquals("Something wrong! Please try again", popup());
        // The server's message for a user with no orders shows that nothing was booked.
        assertEquals("No orders yet", new JSONObject(post("track_order", "mobile", prefs().getString("mobile", ""))).getString("msg"));

        prefs().edit().putString("cityName", "Bangalore").commit();
        booking = fillBooking(showBooking(0, "mini"), 2);
        ((BookingActivity) booking).dateMonthYear = "someday";
        booking.findViewById(R.id.cashMode).performClick();
        booking.findViewById(R.id.btn_book_order).performClick();
        StartApp.settle();
        assertEquals("Invalid date or time", popup());
    }

    @Test
    public void receiverIsPickedFromContactsOnceAllowed() throws Exception {
        signIn("");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Activity booking = showBooking(0, "mini");
        // Registers Contacts under the contacts authority, so the app's contact queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Id 7 is the id the provider answers phone lookups for.
        Uri contact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");

        booking.findViewById(R.id.pick_contacts).performClick();
        // The pick intent the app started for a result. Answering it with contact 7's URI leads
        // the app to query that contact's number.
        Intent pick = shadowOf(booking).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(booking).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        assertEquals("9845012345", text(booking, R.id.edit_mobile_number));
    }

    @Test
    public void deniedContactsPermissionAsksAgainThenPointsToSettings() throws Exception {
        signIn("");
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        Activity booking = showBooking(0, "mini");
        // With the rationale on, the first denial brings up PermissionDialog, whose button asks
        // again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);

        booking.findViewById(R.id.pick_contacts).performClick();
        denyContacts(booking);
        clickButton(ShadowDialog.getLatestDialog());
        // With the rationale off, the second denial is treated as never ask again, so
        // PermissionSettings appears.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, false);
        denyContacts(booking);
        Dialog settings = ShadowDialog.getLatestDialog();
        clickButton(settings);
        assertTrue(!settings.isShowing());
        // The settings button dismisses the dialog and starts the app-details settings screen for
        // a result.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(booking).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void estimateDialogBooksAndSpendsLotMoneyOnlyWhenTicked() throws Exception {
        // Registers a referrer with a unique email and mobile; the user who signs in with its code
        // is expected to hold 100 in LOT money.
        String code = new JSONObject(post("register", "name", "Ravi", "email", "ref" + System.nanoTime() + "@mail.test",
                "mobile", "6" + System.nanoTime() % 1000000000L, "password", "x")).getJSONObject("data").getString("refferal_code");
        signIn(code);
        // Under a locale with a decimal comma.
        Locale.setDefault(Locale.GERMANY);
        // Unticked first, so the 100 is still there, then ticked, which spends it; the order of
        // the two matters.
        for (boolean tick : new boolean[]{false, true}) {
            Activity booking = fillBooking(showBooking(0, "mini"), 2);
            booking.findViewById(R.id.cashMode).performClick();
            booking.findViewById(R.id.btn_book_order).performClick();
            Dialog estimate = ShadowDialog.getLatestDialog();
            // 5678 metres shows with a decimal point even though the default locale writes a
            // comma.
            assertEquals("5.68Km", ((TextView) estimate.findViewById(R.id.textViewDistance)).getText().toString());
            // 1830.6 seconds rounds to 1831, and 1831 / 60 gives 30 minutes.
            assertEquals("30mins", ((TextView) estimate.findViewById(R.id.textViewTravelTime)).getText().toString());
            assertEquals("1", ((TextView) estimate.findViewById(R.id.textViewHelper)).getText().toString());
            // Mini: 250 for 3 km, 12 a km beyond, 1 a minute, 200 a helper: 250 + 32.136 + 30.5 + 200.
            assertEquals("\u20b9513/-", ((TextView) estimate.findViewById(R.id.textViewGrandTotalCost)).getText().toString());
            ((CheckBox) estimate.findViewById(R.id.checkBoxLotMoney)).setChecked(tick);
            estimate.findViewById(R.id.buttonConfirm).performClick();
            assertTrue(StartApp.settle() instanceof DashboardActivity);
            assertEquals("Congratulations! Vehicle booked successfully", popup());
            // Reads the user's LOT money from the server's pricing answer for Bangalore.
            String lot = new JSONObject(post("pricing", "city", "Bangalore", "email", prefs().getString("Email", ""))).getString("lotmoney");
            assertEquals(tick ? "0" : "100", lot);
            // The app also keeps the amount in the preferences under lotMoney.
            assertEquals(tick ? 0 : 100, prefs().getInt("lotMoney", -1));
        }
    }

    // ---- helpers ----

    /** One contact, id 7, with one phone number. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A phone query whose first argument is 7 returns the number. Any other query returns
            // one contact row, using the URI's last segment as _id and marking that it has a phone
            // number.
            boolean phones = uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) && args[0].equals("7");
            MatrixCursor cursor = new MatrixCursor(phones ? new String[]{"data1"} : new String[]{"_id", "has_phone_number"});
            cursor.addRow(phones ? new Object[]{"9845012345"} : new Object[]{uri.getLastPathSegment(), "1"});
            return cursor;
        }

        /**
         * Returning true reports that the provider loaded.
         */
        public boolean onCreate() {
            return true;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Registers a new user on the server and stores it in the preferences as signed in. */
    private void signIn(String referral) throws Exception {
        // Gives 7 followed by nine digits: 100000000 plus a remainder below 900000000. A remainder
        // of 5, for example, gives 7100000005.
        String mobile = "7" + (100000000L + (System.nanoTime() / 1000 + users++) % 900000000L);
        post("register", "name", "asha rao", "email", mobile + "@mail.test", "mobile", mobile, "password", "secret1", "referral_code", referral);
        // Writes the keys the app reads for a signed-in user, with the city set to Bangalore so
        // that fares can be found.
        prefs().edit().putString("mobile", mobile).putString("Email", mobile + "@mail.test").putString("Name", "asha rao")
                .putBoolean("loggedIn", true).putString("cityName", "Bangalore").commit();
    }

    private SharedPreferences prefs() {
        // The app's preferences file, named after its package; mode 0 is private.
        return app.getSharedPreferences(app.getPackageName(), 0);
    }

    private String post(String path, String... pairs) throws Exception {
        // Uses SignInTest's helper to post the key-value pairs to the server path and return the
        // reply text.
        return SignInTest.post(path, pairs);
    }

    private static MapFragmentActivity routeScreen(Activity dashboard) {
        assertTrue(dashboard instanceof DashboardActivity);
        // The route screen is the fragment held in the dashboard's container_body.
        return (MapFragmentActivity) ((DashboardActivity) dashboard).getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    private static void search(MapFragmentActivity route, int field, int button, String address) throws Exception {
        // The field is focused before typing, as a user would do.
        route.getView().findViewById(field).requestFocus();
        ((EditText) route.getView().findViewById(field)).setText(address);
        route.getView().findViewById(button).performClick();
        StartApp.settle();
    }

    private static View row(MapFragmentActivity route, int position) {
        // getChildAt counts only the rows laid out on screen, so position is a visible row.
        return ((RecyclerView) route.getView().findViewById(R.id.recyclerPlaces)).getChildAt(position);
    }

    private static int icon(View row) {
        // The resource id the icon was created from tells a marker row from a history row.
        return shadowOf(((ImageView) row.findViewById(R.id.imageViewIcon)).getDrawable()).getCreatedFromResId();
    }

    private static double markerLatitude(Object marker) throws Exception {
        // Reads the marker's private position field to get its LatLng.
        java.lang.reflect.Field position = marker.getClass().getDeclaredField("position");
        position.setAccessible(true);
        return ((com.google.android.gms.maps.model.LatLng) position.get(marker)).latitude;
    }

    /** A booking screen as the route screen opens it: Koramangala to MG Road, today, one helper. */
    private static Activity showBooking(int floor, String vehicle) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookingActivity.class);
        intent.putExtra("pickUpLat", 12.9352).putExtra("pickUpLng", 77.6245).putExtra("dropLat", 12.9756).putExtra("dropLng", 77.6050);
        // 5678 metres and 1830.6 seconds give the 5.68Km and 30mins that the estimate dialog
        // shows.
        intent.putExtra("distanceInKm", "5678").putExtra("duration", "1830.6").putExtra("vehicleString", vehicle);
        intent.putExtra("picAdd", "Koramangala, Bengaluru, Karnataka, India").putExtra("dropAdd", "MG Road, Bengaluru, Karnataka, India");
        intent.putExtra("dateMonthYear", today(MapFragmentActivity.DATE_FORMAT)).putExtra("time", today(MapFragmentActivity.TIME_FORMAT));
        intent.putExtra("helper", "1").putExtra("floor", floor);
        return StartApp.show(intent);
    }

    private static Activity fillBooking(Activity booking, int goods) throws Exception {
        ((EditText) booking.findViewById(R.id.pick_up_addr)).setText("4th floor, Plot 9");
        ((EditText) booking.findViewById(R.id.drop_addr)).setText("Shop 2");
        ((Spinner) booking.findViewById(R.id.spn_goods)).setSelection(goods);
        // Lets the work started by the goods selection, such as the fare request, finish.
        StartApp.settle();
        return booking;
    }

    private static String today(String format) {
        // The English locale keeps the dates the same even when a test changes the default locale.
        return new SimpleDateFormat(format, Locale.ENGLISH).format(new Date());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String popup() {
        // The latest dialog must be the app's popup, whose textmessage view holds the text.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textmessage)).getText().toString();
    }

    /** The system's request for the contacts permission, answered with a denial. */
    private static void denyContacts(Activity activity) {
        // Robolectric sends the permission request as an activity started for a result; it must
        // ask for contacts.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] contacts = {Manifest.permission.READ_CONTACTS};
        assertEquals(contacts[0], request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        // Answers the request as if the user had denied contacts.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                contacts).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
    }

    private static void clickButton(Dialog dialog) {
        // PermissionDialog's LinearLayout is the first child of the content frame, and its Button
        // is clicked.
        ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof Button) {
                layout.getChildAt(i).performClick();
            }
        }
    }
}
