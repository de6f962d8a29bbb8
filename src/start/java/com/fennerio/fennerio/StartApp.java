package com.fennerio.fennerio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendServer;

/**
 * The start command: runs the app in Robolectric as a phone would. It starts the server stand-in,
 * makes a device that granted the manifest's permissions, has location on with a GPS fix and a
 * network, launches the launcher activity, and follows the screens and services the app starts
 * until the screen settles; then prints that screen's visible texts and saves a PNG of it.
 * Run by ./start [latitude longitude] (a point in Bengaluru by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static BackendServer server;
    private static ActivityController<? extends Activity> current;

    @Test
    public void start() throws Exception {
        startServer();
        prepareDevice(Double.parseDouble(System.getProperty("start.lat", "12.9716")),
                Double.parseDouble(System.getProperty("start.lng", "77.5946")));
        Activity activity = launch();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView());
        }
        File png = new File("target/screen.png").getAbsoluteFile();
        save(activity, dialog, png);
        System.out.println("PNG: " + png);
    }

    /** Starts the server stand-in once, at the port of the app's URL string. */
    public static void startServer() throws Exception {
        if (server == null) {
            server = BackendServer.start(URI.create(RuntimeEnvironment.getApplication().getString(R.string.URL)).getPort());
        }
    }

    /** Grants the manifest's permissions, turns location on with a fix there, and keeps the network. */
    public static void prepareDevice(double latitude, double longitude) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        LocationManager manager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Launches the manifest's launcher activity and returns the screen it settles on. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Starts an activity of the app for this intent and returns the screen it settles on. */
    @SuppressWarnings("unchecked")
    public static Activity show(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> next = Robolectric.buildActivity(type, intent);
        if (current != null && current.get().getApplication() != RuntimeEnvironment.getApplication()) {
            current = null;
        }
        if (current != null && !current.get().isFinishing()) {
            current.pause();
        }
        next.setup();
        if (current != null) {
            if (current.get().isFinishing()) {
                current.pause().stop().destroy();
            } else {
                current.stop();
            }
        }
        current = next;
        return settle();
    }

    /**
     * Runs the main looper, with its clock moving as time passes, and the app's background work,
     * creating the services and opening the app's activities that it starts, until nothing has
     * happened for two seconds. Returns the activity on screen.
     */
    public static Activity settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int quiet = 0, rounds = 0; quiet < 20 && rounds < 600; rounds++) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                if (service.getComponent() == null || !service.getComponent().getPackageName().equals(app.getPackageName())) {
                    continue;
                }
                Service created = Robolectric.buildService(
                        Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service).create().get();
                created.onStartCommand(service, 0, 1);
            }
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent() != null
                    && started.getComponent().getPackageName().equals(app.getPackageName())) {
                return show(started);
            }
            quiet = busy || started != null ? 0 : quiet + 1;
        }
        return current.get();
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(Activity activity, Dialog dialog, File png) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
