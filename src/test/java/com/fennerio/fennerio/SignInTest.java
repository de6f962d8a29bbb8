/*
 * These tests drive the sign-in, sign-up, OTP and password-reset screens against the backend
 * server over HTTP. They also provide static helpers, and OrdersTest builds its server calls on
 * post. setUp tees the server's console output into a shared buffer once per process. sms reads
 * the last OTP text the gateway printed for a mobile from that buffer, and receiveSms delivers
 * such text to the app as a system SMS broadcast. Screens are driven by setting EditText text and
 * clicking views. Results are read from the activity settle returns, field errors, popup messages,
 * preferences and a fresh server login.
 */
package com.fennerio.fennerio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendServer;

/** Sign-in, sign-up, OTP and password reset, from the screens a user starts them on. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Collects all server console output for the whole process and is never cleared, so sms keeps
     * the last match.
     */
    static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * Makes sure the console is wrapped only once, however many tests run setUp.
     */
    static boolean listening;
    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        StartApp.startServer();
        StartApp.prepareDevice(12.9716, 77.5946);
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getPackageName(), 0);
        if (!listening) {
            // The SMS gateway prints on the server's console; read what it sends as well.
            BackendServer server = BackendServer.start(URI.create(app.getString(R.string.URL)).getPort());
            // Swaps the server's private PrintStream field for one that writes each byte to both
            // the shared buffer and the original stream. Autoflush is on.
            Field out = BackendServer.class.getDeclaredField("out");
            out.setAccessible(true);
            final PrintStream shown = (PrintStream) out.get(server);
            out.set(server, new PrintStream(new OutputStream() {
                @Override
                public void write(int b) {
                    console.write(b);
                    shown.write(b);
                }
            }, true));
            listening = true;
        }
    }

    @Test
    public void newUserSignsUpFromTheLoginScreenAndTheOtpSmsSignsThemIn() throws Exception {
        // A signed-out launch lands on LoginActivity, and the register link leads on from there.
        Activity login = StartApp.launch();
        assertTrue(login instanceof LoginActivity);
        Activity register = tap(login, R.id.txtRegister);
        String mobile = newMobile();
        type(register, R.id.editTextName, "Asha Rao", R.id.editTextEmail, mobile + "@mail.in",
                R.id.editTextMobile, mobile, R.id.editTextPassword, "secret1");
        Activity otp = tap(register, R.id.btn_register);
        assertTrue(otp instanceof OtpActivity);
        // The OTP screen asks for RECEIVE_SMS then READ_SMS, in that order.
        assertArrayEquals(new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS},
                shadowOf(otp).getLastRequestedPermission().requestedPermissions);

        // Delivers the gateway's whole SMS text, so the app has to find the code in it itself.
        receiveSms(sms(mobile));
        assertTrue(StartApp.settle() instanceof DashboardActivity);
        assertEquals(mobile, prefs.getString(app.getString(R.string.mobile), null));
        // The stored password is hashPassword(mobile, password), not the typed text.
        assertEquals(CommonFunctions.hashPassword(mobile, "secret1"), prefs.getString(app.getString(R.string.Password), null));
        assertEquals(mobile + "@mail.in", prefs.getString(app.getString(R.string.Email), null));
        assertTrue(prefs.getBoolean(app.getString(R.string.loggedIn), false));
        // A fresh login on the server confirms the account and password were created there.
        assertTrue(post("login", "mobile", mobile, "password", "secret1").contains("\"status\":true"));
    }

    @Test
    public void registeredUserSignsInWithPasswordAndTheTypedOtp() throws Exception {
        String mobile = register("secret1");
        // A lot amount left over from an earlier user. Password login is expected to reset it to
        // "0".
        MyApplication.setLotAmount("60"); // an earlier user's, in the same process
        Activity login = StartApp.show(new Intent(app, LoginActivity.class));
        type(login, R.id.editTextMobile, mobile, R.id.editTextPassword, "secret1");
        Activity otp = tap(login, R.id.btn_login);
        assertTrue(otp instanceof OtpActivity);
        assertEquals("login", otp.getIntent().getStringExtra("key"));
        assertEquals(mobile + "@mail.in", prefs.getString(app.getString(R.string.Email), null));
        assertEquals("Ravi Nair", prefs.getString(app.getString(R.string.Name), null));
        assertEquals(mobile, prefs.getString(app.getString(R.string.mobile), null));
        assertTrue(prefs.getString(app.getString(R.string.referralCode), "").startsWith("RAVI"));
        // After the password step, and before the OTP, the user is still not marked as logged in.
        assertFalse(prefs.getBoolean(app.getString(R.string.loggedIn), false));
        assertEquals("0", MyApplication.getLotAmount());

        // The first four characters of the SMS are the code. Typing them is enough to verify; no
        // button is pressed.
        type(otp, R.id.txtotp, sms(mobile).substring(0, 4));
        assertTrue(StartApp.settle() instanceof DashboardActivity);
        assertTrue(prefs.getBoolean(app.getString(R.string.loggedIn), false));
    }

    @Test
    public void loginChecksItsFieldsShowsTheServersRefusalAndLeadsToRegisterAndReset() throws Exception {
        Activity login = StartApp.show(new Intent(app, LoginActivity.class));
        String mobile = newMobile();
        // The checks run in order: empty mobile, short mobile, then empty password. Each sets its
        // message as the field's error.
        expectError(login, R.id.btn_login, R.id.editTextMobile, "Please enter mobile no");
        type(login, R.id.editTextMobile, "98450");
        expectError(login, R.id.btn_login, R.id.editTextMobile, "Please enter 10 digit mobile number");
        type(login, R.id.editTextMobile, mobile);
        expectError(login, R.id.btn_login, R.id.editTextPassword, "Please enter the password");
        type(login, R.id.editTextPassword, "guess");
        // Wrong credentials keep the user on LoginActivity, with the server's message in a popup.
        assertTrue(tap(login, R.id.btn_login) instanceof LoginActivity);
        assertEquals("Invalid mobile number or password", popup());

        login.findViewById(R.id.txtRegister).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        login.findViewById(R.id.txtForgotPassword).performClick();
        Intent reset = shadowOf(app).getNextStartedActivity();
        assertEquals(ResetPassword.class.getName(), reset.getComponent().getClassName());
        // The forgot-password link passes the typed mobile on to ResetPassword.
        assertEquals(mobile, reset.getStringExtra("mobile"));
    }

    @Test
    public void registerChecksItsFieldsAndShowsTheServersRefusal() throws Exception {
        Activity register = StartApp.show(new Intent(app, RegisterActivity.class));
        String taken = register("secret1");
        // Each row gives the name, email and mobile to type, then the field and message expected.
        // Fields before the failing one are valid, so the rows also pin down the order of the
        // checks.
        Object[][] cases = {
                {"", "a@b.in", taken, R.id.editTextName, "Please enter your name"},
                {"Ravi", "", taken, R.id.editTextEmail, "Please enter email"},
                {"Ravi", "ravi@", taken, R.id.editTextEmail, "Please enter proper email address"},
                {"Ravi", "a@b.in", "", R.id.editTextMobile, "Please enter mobile no"},
                {"Ravi", "a@b.in", "984500", R.id.editTextMobile, "Please enter 10 digit mobile number"}};
        for (Object[] c : cases) {
            type(register, R.id.editTextName, c[0], R.id.editTextEmail, c[1], R.id.editTextMobile, c[2]);
            expectError(register, R.id.btn_register, (Integer) c[3], (String) c[4]);
        }
        // The name from the last row stays. With a fresh email and the taken mobile, only the
        // server's duplicate check can refuse.
        type(register, R.id.editTextEmail, newMobile() + "@mail.in", R.id.editTextMobile, taken);
        assertTrue(tap(register, R.id.btn_register) instanceof RegisterActivity);
        assertEquals("This mobile number is already registered", popup());
    }

    @Test
    public void otpScreenRefusesAWrongCodeIgnoresOtherSmsAndResends() throws Exception {
        String mobile = register("secret1");
        // The code is read from the server's SMS before the screen opens, so the resend check can
        // compare against it.
        String code = sms(mobile).substring(0, 4);
        Activity otp = StartApp.show(new Intent(app, OtpActivity.class).putExtra("key", "register")
                .putExtra("mobile", mobile).putExtra("password", "secret1"));
        // An SMS that carries no code must leave the OTP field empty.
        receiveSms("Your trip T1001 is confirmed for 10:30");
        assertEquals("", ((EditText) otp.findViewById(R.id.txtotp)).getText().toString());

        // A guaranteed wrong code: the real code plus one, modulo 10000, padded to four digits.
        // For example, "0420" becomes "0421" and "9999" becomes "0000".
        type(otp, R.id.txtotp, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        assertTrue(StartApp.settle() instanceof OtpActivity);
        assertEquals("Verification failed !.Please try again.", popup());
        assertEquals(View.VISIBLE, otp.findViewById(R.id.RRLprogress_bar).getVisibility());
        assertFalse(prefs.getBoolean(app.getString(R.string.loggedIn), false));

        tap(otp, R.id.btn_resend);
        assertEquals("OTP sent successfully", popup());
        // Resending makes the gateway send a different code to the same mobile.
        assertNotEquals(code, sms(mobile).substring(0, 4));
    }

    @Test
    public void forgottenPasswordIsResetFromTheLoginScreen() throws Exception {
        String mobile = register("secret1");
        Activity login = StartApp.show(new Intent(app, LoginActivity.class));
        type(login, R.id.editTextMobile, mobile);
        // The mobile typed on the login screen carries over to the reset screen.
        Activity reset = tap(login, R.id.txtForgotPassword);
        type(reset, R.id.editTextNewpwd, "newsecret", R.id.editTextConfirmpwd, "newsecret");
        assertTrue(tap(reset, R.id.btn_resetpwd) instanceof DashboardActivity);
        assertTrue(prefs.getBoolean(app.getString(R.string.loggedIn), false));
        assertEquals(mobile, prefs.getString(app.getString(R.string.mobile), null));
        assertEquals("Ravi Nair", prefs.getString(app.getString(R.string.Name), null));
        // Logging in with the new password confirms the reset reached the server.
        assertTrue(post("login", "mobile", mobile, "password", "newsecret").contains("\"status\":true"));
    }

    @Test
    public void resetChecksItsFieldsAndRefusesAnUnregisteredMobile() throws Exception {
        Activity reset = StartApp.show(new Intent(app, ResetPassword.class).putExtra("mobile", newMobile()));
        // Messages are matched exactly, including their trailing spaces.
        expectError(reset, R.id.btn_resetpwd, R.id.editTextNewpwd, "Please enter the password ");
        type(reset, R.id.editTextNewpwd, "abc");
        expectError(reset, R.id.btn_resetpwd, R.id.editTextNewpwd, "Password atleast have 6 digits");
        type(reset, R.id.editTextNewpwd, "newsecret");
        expectError(reset, R.id.btn_resetpwd, R.id.editTextConfirmpwd, "Please enter confirm password ");
        // The confirmation differs only by case. The test expects a mismatch popup and a cleared
        // new-password field.
        type(reset, R.id.editTextConfirmpwd, "newsecreT");
        tap(reset, R.id.btn_resetpwd);
        assertEquals("New password and confirm password should be match", popup());
        assertEquals("", ((EditText) reset.findViewById(R.id.editTextNewpwd)).getText().toString());

        type(reset, R.id.editTextNewpwd, "newsecret", R.id.editTextConfirmpwd, "newsecret");
        // Matching, valid passwords are still refused, because this mobile was never registered.
        assertTrue(tap(reset, R.id.btn_resetpwd) instanceof ResetPassword);
        assertEquals("Please enter registered phone number", popup());
        assertFalse(prefs.getBoolean(app.getString(R.string.loggedIn), false));
    }

    static String newMobile() {
        // "9" plus a number between 100000000 and 999999999, so the result always has ten digits.
        // Being random, collisions are unlikely but possible.
        return "9" + (100000000 + new Random().nextInt(900000000));
    }

    /** A user "Ravi Nair" registered on the server with this password; returns the mobile. */
    static String register(String password) throws Exception {
        String mobile = newMobile();
        // The register response is not checked. Later login or OTP steps would fail if it had been
        // refused.
        post("register", "name", "Ravi Nair", "email", mobile + "@mail.in", "mobile", mobile, "password", password);
        return mobile;
    }

    static String post(String endpoint, String... kv) throws Exception {
        // The endpoint name is appended directly to the app's base URL resource.
        HttpURLConnection c = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication().getString(R.string.URL) + endpoint).openConnection();
        // Enabling output makes HttpURLConnection send a POST.
        c.setDoOutput(true);
        StringBuilder body = new StringBuilder();
        // kv alternates keys and values. Keys go in raw and values are URL-encoded. For example,
        // ("mobile","9","reason","Other x") gives "mobile=9&reason=Other+x". An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        // The "\A" delimiter reads the whole stream as one token. An empty body makes next() throw
        // NoSuchElementException.
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** The text of the last SMS the gateway sent to this mobile. */
    static String sms(String mobile) {
        // Walks every match in the accumulated console text and keeps the last. Returns null if
        // this mobile was never sent an SMS.
        Matcher m = Pattern.compile("SMS to " + mobile + ": (.*)").matcher(console.toString());
        String text = null;
        while (m.find()) {
            text = m.group(1);
        }
        return text;
    }

    /** Delivers an SMS as the system does: an SMS_RECEIVED broadcast with a 3GPP SMS-DELIVER PDU. */
    void receiveSms(String text) throws Exception {
        // The header bytes are written first, then the text packed seven bits per character.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // no SMSC; SMS-DELIVER from 8089; PID, DCS 7-bit; time stamp; length in septets
        for (int b : new int[]{0, 4, 4, 0x81, 0x08, 0x98, 0, 0, 0x42, 0x30, 0x10, 0x90, 0, 0, 0, text.length()}) {
            pdu.write(b);
        }
        // packed holds bits not yet written, low bits first, and bits counts them. Each char is
        // shifted in above them, and whole bytes are written out. For example, "hi" (0x68, 0x69):
        // after 'h' there are 7 bits and nothing is written; after 'i' packed is 0x34E8, so 0xE8
        // is written, leaving 0x34 with 6 bits.
        int bits = 0, packed = 0;
        for (char c : text.toCharArray()) {
            packed |= c << bits;
            for (bits += 7; bits >= 8; bits -= 8, packed >>>= 8) {
                pdu.write(packed);
            }
        }
        // Flushes the remaining bits as a final, partly filled byte.
        if (bits > 0) {
            pdu.write(packed);
        }
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // The pdus array and format extras are what the platform SMS parsing reads from an
        // SMS_RECEIVED intent.
        intent.putExtra("pdus", new Object[]{pdu.toByteArray()});
        intent.putExtra("format", SmsMessage.FORMAT_3GPP);
        app.sendBroadcast(intent);
        StartApp.settle();
    }

    /**
     * Takes (view id, text) pairs. Each text must be a String, since the cast fails otherwise.
     */
    static void type(Activity screen, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) screen.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    static Activity tap(Activity screen, int id) throws Exception {
        // Returns the activity settle reports after the click, which may be a newly started
        // screen.
        screen.findViewById(id).performClick();
        return StartApp.settle();
    }

    static void expectError(Activity screen, int button, int field, String error) {
        screen.findViewById(button).performClick();
        // String.valueOf turns a missing error into "null", so the assertion fails with a readable
        // message instead of a NullPointerException.
        assertEquals(error, String.valueOf(((EditText) screen.findViewById(field)).getError()));
    }

    static String popup() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must still be showing. Its message is then read from R.id.textmessage.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.textmessage)).getText().toString();
    }
}
