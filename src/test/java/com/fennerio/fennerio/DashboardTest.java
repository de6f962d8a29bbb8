/*
 * Robolectric tests that drive the dashboard and its drawer screens against the local server that
 * StartApp starts before each test. Each test first registers a new user through signIn, which
 * posts to the server and writes the signed-in session into the app's shared preferences. It then
 * launches or shows DashboardActivity and taps drawer rows by their position. After each click,
 * StartApp.settle lets queued work run and returns an activity, which the tests cast to the screen
 * they expect next. Assertions check the visible UI and also the side effects in the server, the
 * preferences and the local database.
 */
package com.fennerio.fennerio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.database.DBHelper;
import com.evbevex.PreviousOrderServices;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Seed for unique mobile numbers, kept in the range 0..999999 by the modulo. It is static, so
     * it keeps counting across the fresh test instances JUnit creates, and the time-based start
     * makes the numbers differ between runs.
     */
    private static int next = (int) (System.nanoTime() / 1000 % 1000000);
    /**
     * Reset in setUp for every test; mobile and email hold the most recent signIn user and are
     * read by order and by the assertions.
     */
    private Application app;
    private SharedPreferences prefs;
    private String mobile, email;

    @Before
    public void setUp() throws Exception {
        // The server and device are prepared before the application is fetched, so the app's first
        // request already reaches them.
        StartApp.startServer();
        StartApp.prepareDevice(12.9716, 77.5946);
        app = RuntimeEnvironment.getApplication();
        // This is the preferences file the app reads (named after the package, private mode), so
        // writing to it here acts as the app's own session.
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    @Test
    public void launcherOpensTheDashboardWithNewsAndADrawerThatOpensEveryScreen() throws Exception {
        // Registers two users and passes the first one's referral code into the second
        // registration, so the signed-in user is the referred second user.
        signIn(signIn("").getString("refferal_code"));
        DashboardActivity dash = (DashboardActivity) StartApp.launch();
        // The news popup is found among the showing dialogs by its image view rather than as the
        // latest dialog.
        Dialog news = dialogWith(R.id.imageViewNews);
        assertEquals(480, ((BitmapDrawable) news.findViewById(R.id.imageViewNews).getBackground()).getBitmap().getWidth());
        news.findViewById(R.id.imageViewClose).performClick();
        assertFalse(news.isShowing());

        // The dashboard opens on the map fragment before any drawer row is tapped.
        assertTrue(shown(dash) instanceof MapFragmentActivity);
        DrawerLayout drawer = (DrawerLayout) dash.findViewById(R.id.drawer_layout);
        dash.findViewById(R.id.buttonMenu).performClick();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Drawer rows are addressed by adapter position: 3 is the city row, 6 the wallet amount
        // and 8 the version line.
        assertEquals("Bangalore", rowText(dash, 3, R.id.textViewCity));
        assertEquals("\u20B9100", rowText(dash, 6, R.id.textViewLotMoney));
        assertTrue(row(dash, 6).findViewById(R.id.textViewLotMoney).isShown());
        assertEquals("Version 1.0", rowText(dash, 8, R.id.textViewCity));
        // A recycled row shows what its new position needs: the wallet amount, the version, a menu item.
        RecyclerView list = (RecyclerView) dash.findViewById(R.id.drawerList);
        // One holder of view type 0 is bound to positions 0, 6, 8 and 0 in turn, so each bind must
        // undo the visibility changes the previous position made.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, 0);
        list.getAdapter().bindViewHolder(holder, 6);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.textViewLotMoney).getVisibility());
        list.getAdapter().bindViewHolder(holder, 8);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.textViewCity).getVisibility());
        list.getAdapter().bindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.txt_spinner).getVisibility());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.menu_icon).getVisibility());
        // Indexed by drawer position. The null entry skips position 3, because that row opens
        // CityActivity instead of a fragment. Position 8, the version row, is never tapped.
        Class<?>[] screens = {MapFragmentActivity.class, TrackOrderDetail1.class, UserUpdateFragment.class, null,
                ReferalFriends1.class, CashBackFragment.class, WalletFragment.class, ContactUsFragment.class};
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] != null) {
                tapDrawer(dash, i);
                assertEquals(screens[i], shown(dash).getClass());
                assertFalse(drawer.isDrawerOpen(GravityCompat.START));
            }
            // Checked after tapping position 6, so the wallet fragment is the one in the
            // container; its first child view is the title.
            if (i == 6) {
                assertEquals("Wallet", ((TextView) ((ViewGroup) shown(dash).getView()).getChildAt(0)).getText().toString());
            }
        }
    }

    @Test
    public void cityButtonsStoreTheCityAndReopenTheDashboardAsDoesBack() throws Exception {
        signIn("");
        DashboardActivity dash = dashboard();
        // Tapping the city row finishes the dashboard and starts CityActivity, so the old dash
        // reference cannot be reused afterwards.
        Activity city = tapDrawer(dash, 3);
        assertTrue(city instanceof CityActivity);
        assertTrue(dash.isFinishing());
        // This city button stores the name and the selected flag and then starts a fresh
        // dashboard, which is why dash is reassigned from settle.
        city.findViewById(R.id.btncity2).performClick();
        dash = (DashboardActivity) StartApp.settle();
        assertEquals("Chennai", prefs.getString(key(R.string.cityName), ""));
        assertTrue(prefs.getBoolean(key(R.string.citySelected), false));
        assertEquals("Chennai", rowText(dash, 3, R.id.textViewCity));

        // Back from the city screen also reopens the dashboard, and the city chosen before stays
        // in place.
        tapDrawer(dash, 3).onBackPressed();
        dash = (DashboardActivity) StartApp.settle();
        assertEquals("Chennai", rowText(dash, 3, R.id.textViewCity));
    }

    @Test
    public void profileShowsTheUserAndStoresANewNameOnlyWhenTheServerTakesIt() throws Exception {
        signIn("");
        DashboardActivity dash = dashboard();
        tapDrawer(dash, 2);
        View profile = shown(dash).getView();
        assertEquals(email, text(profile, R.id.textviewEmailId));
        assertEquals(mobile, text(profile, R.id.textviewMobileNo));
        EditText name = (EditText) profile.findViewById(R.id.textviewName);
        assertEquals("Asha Rao", name.getText().toString());
        name.setText("");
        // The dialog count is taken first, so the blank-name check can prove that no popup, and so
        // no server round trip, followed.
        int dialogs = ShadowDialog.getShownDialogs().size();
        profile.findViewById(R.id.buttonSave).performClick();
        assertEquals("Name shouldn't be blank", name.getError().toString());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        name.setText("Asha R");
        profile.findViewById(R.id.buttonSave).performClick();
        // Saving goes through the server, so the popup and the stored name appear only after
        // settle.
        StartApp.settle();
        assertEquals("Your profile details have been sucessfully updated", popup());
        assertEquals("Asha R", prefs.getString(key(R.string.Name), ""));
        // Logging in again reads the name back from the server, proving it was stored there and
        // not only in the preferences.
        assertEquals("Asha R", post("login", "mobile", mobile, "password", "secret1").getJSONObject("data").getString("name"));

        // Replaces the session's mobile and email with ones the server does not know, so the next
        // save is rejected and the stored name must stay unchanged.
        prefs.edit().putString(key(R.string.mobile), "1234").putString(key(R.string.Email), "nobody@mail.example").commit();
        // The profile is reopened so that the new fragment reads the altered session.
        tapDrawer(dash, 2);
        profile = shown(dash).getView();
        ((EditText) profile.findViewById(R.id.textviewName)).setText("Someone");
        profile.findViewById(R.id.buttonSave).performClick();
        StartApp.settle();
        assertEquals("Unknown user", popup());
        assertEquals("Asha R", prefs.getString(key(R.string.Name), ""));
    }

    @Test
    public void changePasswordChecksItsFieldsThenPostsTheOldAndNewPassword() throws Exception {
        signIn("");
        DashboardActivity dash = dashboard();
        tapDrawer(dash, 2);
        shown(dash).getView().findViewById(R.id.layoutPasswordChange).performClick();
        Activity change = StartApp.settle();
        assertTrue(change instanceof ChangePassword);
        EditText current = (EditText) change.findViewById(R.id.editTextCurrentPassword);
        EditText fresh = (EditText) change.findViewById(R.id.editTextNewPassword);
        EditText confirm = (EditText) change.findViewById(R.id.editTextconfirmPassword);
        View save = change.findViewById(R.id.buttonSave);
        // The fields are checked in order: current, then new, then confirm, then whether new and
        // confirm match. Each click stops at the first failure, and all of these checks happen
        // before any request is sent.
        save.performClick();
        assertEquals("please enter current password", current.getError().toString());
        current.setText("wrong");
        save.performClick();
        assertEquals("please enter New password", fresh.getError().toString());
        fresh.setText("secret2");
        save.performClick();
        assertEquals("please enter confirm password", confirm.getError().toString());
        confirm.setText("secret3");
        save.performClick();
        assertEquals("Please make sure passwords match", popup());

        confirm.setText("secret2");
        save.performClick();
        // The server rejects the wrong current password; the stored hash still matches the
        // original password afterwards.
        StartApp.settle();
        assertEquals("Current password is incorrect", popup());
        // The session keeps a hash of mobile and password from CommonFunctions.hashPassword, not
        // the password itself.
        assertEquals(CommonFunctions.hashPassword(mobile, "secret1"), prefs.getString(key(R.string.Password), ""));

        current.setText("secret1");
        save.performClick();
        StartApp.settle();
        assertEquals("Password changed sucessfully", popup());
        assertEquals(CommonFunctions.hashPassword(mobile, "secret2"), prefs.getString(key(R.string.Password), ""));
        // A login with the new password proves that the server stored the change.
        assertTrue(post("login", "mobile", mobile, "password", "secret2").getBoolean("status"));
        change.findViewById(R.id.buttonBack).performClick();
        assertTrue(change.isFinishing());
    }

    @Test
    public void cashbackListsTheEntriesWithTheirDatesAndExpiryOrTheInfoText() throws Exception {
        signIn("");
        DashboardActivity dash = dashboard();
        tapDrawer(dash, 5);
        // With no orders yet, the cashback screen shows its info text instead of a list.
        assertEquals(View.VISIBLE, shown(dash).getView().findViewById(R.id.textViewInfo).getVisibility());

        LocalDate recent = LocalDate.now().minusDays(5), old = LocalDate.now().minusDays(200);
        // The orders are placed after the first visit, so the screen is opened again at 214 to
        // fetch them.
        String first = order(recent.toString()), second = order(old.toString());
        tapDrawer(dash, 5);
        View screen = shown(dash).getView();
        assertEquals(View.GONE, screen.findViewById(R.id.textViewInfo).getVisibility());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerCashBack);
        assertEquals(2, list.getAdapter().getItemCount());
        // US locale pins the month names, for example the ISO date 2024-03-07 renders as "07 Mar
        // 2024".
        DateTimeFormatter shown = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US);
        // Row 0 is the recent order, so entries are listed newest first.
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(first, text(row, R.id.textViewTrackID));
        assertEquals(shown.format(recent), text(row, R.id.textViewEarnDate));
        // Expiry is the earn date plus 90 days. The order from 5 days ago has not expired, so its
        // expired icon is invisible, while the one from 200 days ago is past 90 days and shows it.
        assertEquals(shown.format(recent.plusDays(90)), text(row, R.id.textViewExpireDate));
        assertEquals("\u20B950", text(row, R.id.textViewAmount));
        assertEquals("\u20B90", text(row, R.id.textViewUsed));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.imageViewExpired).getVisibility());
        row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(second, text(row, R.id.textViewTrackID));
        assertEquals(shown.format(old), text(row, R.id.textViewEarnDate));
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageViewExpired).getVisibility());

        screen.findViewById(R.id.linearTermsForCashback).performClick();
        // Robolectric records started intents, so the terms link is checked through the next
        // started activity instead of a real browser.
        Intent terms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://app.example/cashback_termsandconditions.php", terms.getDataString());
    }

    @Test
    public void referFriendsShowsCodeAndLotMoneyAndSendsTheInviteEachWay() throws Exception {
        // The inner signIn registers a referrer and the outer one registers the referred user. The
        // code expected on screen is that second user's own referral code.
        String code = signIn(signIn("").getString("refferal_code")).getString("refferal_code");
        DashboardActivity dash = dashboard();
        tapDrawer(dash, 4);
        View screen = shown(dash).getView();
        assertEquals(code, text(screen, R.id.textViewCode));
        assertEquals("100/-", text(screen, R.id.textViewLotMoney));
        assertEquals("100", MyApplication.getLotAmount());

        ViewGroup menu = (ViewGroup) screen.findViewById(R.id.menu);
        // Menu child 1 stays hidden until the invite button opens the menu.
        assertEquals(View.GONE, menu.getChildAt(1).getVisibility());
        // With checkActivities on, startActivity throws when no activity resolves the intent,
        // which triggers the app's "not installed" toasts. Turning it off at 255 lets intents be
        // recorded again.
        shadowOf(app).checkActivities(true);
        invite(screen, 1);
        assertEquals("Whatsapp have not been installed.", ShadowToast.getTextOfLatestToast());
        invite(screen, 2);
        assertEquals("No SMS app is installed.", ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);

        invite(screen, 1);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.whatsapp", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Please apply this code " + code));
        invite(screen, 2);
        sent = shadowOf(app).getNextStartedActivity();
        assertEquals("smsto:", sent.getDataString());
        assertTrue(sent.getStringExtra("sms_body").contains(code));
        // Item 3 starts nothing while no app resolves a mailto SENDTO intent. Registering the
        // resolve info below makes the same tap send the mail intent.
        invite(screen, 3);
        assertNull(shadowOf(app).getNextStartedActivity());
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        invite(screen, 3);
        sent = shadowOf(app).getNextStartedActivity();
        assertEquals("mailto:", sent.getDataString());
        assertEquals("Fennerio", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(code));
        // Without the sharing app's package installed, item 4 opens a web sharer link. After
        // installPackage, the same tap targets that app's activity component instead.
        invite(screen, 4);
        assertEquals("https://www.facebook.com/sharer/sharer.php?u=https://app.example/mobile_app/facebook.html",
                shadowOf(app).getNextStartedActivity().getDataString());
        PackageInfo facebookApp = new PackageInfo();
        facebookApp.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebookApp);
        invite(screen, 4);
        assertEquals("com.facebook.FacebookActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void contactUsShowsTheMarkerAndOpensTermsFeedbackAndTheCall() throws Exception {
        signIn("");
        DashboardActivity dash = dashboard();
        tapDrawer(dash, 7);
        ContactUsFragment contact = (ContactUsFragment) shown(dash);
        // The map's marker list is private, so it is read by reflection through field.
        List<?> markers = (List<?>) field(contact.map, "markers");
        assertEquals(1, markers.size());
        assertEquals("Sample Freight Pvt ltd.", field(markers.get(0), "title"));

        View screen = contact.getView();
        screen.findViewById(R.id.linearTermsandPolicy).performClick();
        assertEquals("https://company.example/terms-conditions", shadowOf(app).getNextStartedActivity().getDataString());
        screen.findViewById(R.id.feedback).performClick();
        // Feedback opens a chooser whose wrapped EXTRA_INTENT carries the mail with exactly one
        // recipient.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"feedback@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        screen.findViewById(R.id.fennerio_contactNum).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550100100", call.getDataString());
    }

    @Test
    public void aDeniedCallAsksAgainOrLeadsToTheAppSettings() throws Exception {
        signIn("");
        DashboardActivity dash = dashboard();
        tapDrawer(dash, 7);
        // With CALL_PHONE denied, tapping the number requests the permission instead of placing
        // the call.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        shown(dash).getView().findViewById(R.id.fennerio_contactNum).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(dash).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, asked.requestedPermissions);
        assertNotEquals(Intent.ACTION_CALL, shadowOf(app).getNextStartedActivity().getAction());

        // When a rationale should be shown, the denied result brings up PermissionDialog, and its
        // button asks again; a new request object proves a second request was made.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        dash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PermissionDialog && dialog.isShowing());
        dialogButton(dialog).performClick();
        assertFalse(dialog.isShowing());
        assertNotSame(asked, shadowOf(dash).getLastRequestedPermission());

        // With no rationale (a permanent denial), PermissionSettings is shown instead, and its
        // button opens the app's system details page.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, false);
        dash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PermissionSettings && dialog.isShowing());
        // Earlier started intents are cleared, so the next one read comes from the dialog button.
        shadowOf(app).clearNextStartedActivities();
        dialogButton(dialog).performClick();
        assertFalse(dialog.isShowing());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    @Test
    public void previousOrdersAreCachedInsertedFirstThenUpdated() throws Exception {
        signIn("");
        String first = order("2025-01-10");
        StartApp.launch();
        // Launching the app fills the cache from the order placed before launch; column 1 of the
        // single row holds the order data.
        assertEquals(1, cached().getCount());
        assertTrue(cached().getString(1).contains(first));

        String second = order("2025-01-11");
        app.startService(new Intent(app, PreviousOrderServices.class));
        StartApp.settle();
        // A second service run replaces the cached row instead of adding one: the count stays 1
        // and the row now holds the newer order.
        assertEquals(1, cached().getCount());
        assertTrue(cached().getString(1).contains(second));

        // With a session the server does not know, a further service run leaves the cached orders
        // untouched.
        prefs.edit().putString(key(R.string.mobile), "1234").putString(key(R.string.Email), "nobody@mail.example").commit();
        app.startService(new Intent(app, PreviousOrderServices.class));
        StartApp.settle();
        assertTrue(cached().getString(1).contains(second));
    }

    // ---- helpers ----

    /** Registers a fresh user on the server (referred by the code, if any) and stores it as signed in. */
    private JSONObject signIn(String referral) throws Exception {
        // Builds a ten-digit number: "97" plus the counter padded to 8 digits, so next = 4321
        // gives "9700004321". The increment gives every call in a run its own user.
        mobile = "97" + String.format("%08d", next++);
        email = "u" + mobile + "@mail.example";
        // The request field is spelled "referral_code", while the response field read below is
        // "refferal_code"; both spellings are used exactly as they stand here.
        JSONObject data = post("register", "name", "Asha Rao", "email", email, "mobile", mobile, "password", "secret1",
                "referral_code", referral).getJSONObject("data");
        // Writes every session key the app reads, with the password hashed the same way the app
        // hashes it. commit is synchronous, so the screens opened next already see the session.
        prefs.edit().putString(key(R.string.mobile), mobile).putString(key(R.string.Email), email)
                .putString(key(R.string.Name), "Asha Rao").putString(key(R.string.Password), CommonFunctions.hashPassword(mobile, "secret1"))
                .putString(key(R.string.referralCode), data.getString("refferal_code"))
                .putBoolean(key(R.string.loggedIn), true).commit();
        return data;
    }

    /** Places a Mini order for the signed-in user on that date, with a driver, and returns its trip id. */
    private String order(String date) throws Exception {
        String trip = post("insert_order", "mobile", mobile, "email", email, "vehicle", "Mini", "date", date, "time", "10:00",
                "pick_add", "MG Road", "drop_add", "Hebbal", "amount", "1000", "order_travel_time", "60")
                .getJSONObject("data").getString("trip_id");
        // The trip id returned by insert_order is sent on to notify_driver before it is returned.
        post("notify_driver", "order_id", trip);
        return trip;
    }

    private JSONObject post(String path, String... kv) throws Exception {
        // kv alternates key and value; SignInTest.post sends the request, and its response body is
        // parsed as JSON.
        return new JSONObject(SignInTest.post(path, kv));
    }

    private String key(int id) {
        // Preference keys come from string resources, so the tests use the same keys the app uses.
        return app.getString(id);
    }

    private DashboardActivity dashboard() throws Exception {
        // Opens the dashboard directly with an explicit intent instead of going through the
        // launcher as StartApp.launch does.
        return (DashboardActivity) StartApp.show(new Intent(app, DashboardActivity.class));
    }

    private Cursor cached() {
        Cursor c = new DBHelper(app).getAllPreviousOrders();
        // Positions the cursor on its first row so callers can read column 1 directly. On an empty
        // table the read would fail, so the tests check the count first.
        c.moveToFirst();
        return c;
    }

    private static void invite(View screen, int item) {
        // The menu is opened anew for each item, and the item must be visible before it is
        // clicked, so a hidden entry fails the test instead of being clicked silently.
        screen.findViewById(R.id.inviteButton).performClick();
        View view = ((ViewGroup) screen.findViewById(R.id.menu)).getChildAt(item);
        assertEquals(View.VISIBLE, view.getVisibility());
        view.performClick();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The message of the latest popup. */
    private static String popup() {
        // Reads the message of the latest showing dialog that has a textmessage view, skipping
        // dismissed and unrelated dialogs.
        return ((TextView) dialogWith(R.id.textmessage).findViewById(R.id.textmessage)).getText().toString();
    }

    private static View dialogButton(Dialog dialog) {
        // Relies on this layout: the content frame's first child is the dialog's layout, and that
        // layout's second child is its button.
        ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        return layout.getChildAt(1);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not at its superclasses, and
        // throws NoSuchFieldException when the name is absent.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static Fragment shown(DashboardActivity dash) {
        // The fragment that a drawer tap placed in the dashboard's content container.
        return dash.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    private static View row(DashboardActivity dash, int position) {
        RecyclerView list = (RecyclerView) dash.findViewById(R.id.drawerList);
        // Scrolling and then idling the main looper runs the layout pass. Without it, a row off
        // screen has no view holder and the lookup returns null.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(DashboardActivity dash, int position, int id) {
        return ((TextView) row(dash, position).findViewById(id)).getText().toString();
    }

    private static Activity tapDrawer(DashboardActivity dash, int position) throws Exception {
        // The drawer is opened first, so the row is tapped the way a user would tap it. settle
        // then returns whatever activity the tap leads to.
        dash.findViewById(R.id.buttonMenu).performClick();
        row(dash, position).performClick();
        return StartApp.settle();
    }

    /** The latest showing dialog that holds a view with this id. */
    private static Dialog dialogWith(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searches from the newest dialog backwards and skips dismissed ones, so an older popup
        // holding the same view id is never matched. When no dialog matches, it fails with the id
        // in the message.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null) {
                return dialogs.get(i);
            }
        }
        throw new AssertionError("no dialog with " + id);
    }
}
