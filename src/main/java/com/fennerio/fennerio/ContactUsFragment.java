/*
 * Contact screen fragment that shows a map with a fixed camera position and marker. It also has
 * rows that open the terms page, compose a feedback email and place a phone call. The call row
 * first checks CALL_PHONE and requests it if it is missing. onRequestPermissionsResult answers a
 * refusal with a rationale dialog, whose button comes back through OnClicked to ask again, or with
 * a settings dialog, whose button comes back through callBack() to open the app's system settings.
 * A granted result places no call, so the user must tap the row again.
 */
package com.fennerio.fennerio;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fennerio.utils.CallbackListener;
import com.fennerio.utils.ClickListener;
import com.fennerio.utils.PermissionUtil;

public class ContactUsFragment extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback,CallbackListener, ClickListener, OnMapReadyCallback{

    /**
     * Root view inflated in onCreateView.
     */
    View mView;
    LinearLayout linearTermsandPolicy;
    /**
     * Created only when a refusal arrives without a rationale. callBack() dismisses it, so it must
     * be set before that callback runs.
     */
    PermissionSettings permSettingDialog;

    /**
     * Single-permission array passed to every request made for the call row.
     */
    private static String[] PERMISSIONS_CALL = {
            Manifest.permission.CALL_PHONE};

    private static final int REQUEST_CALL = 0;
    GoogleMap map;
    /**
     * Request code for the settings screen launched from callBack().
     */
    private static final int REQUEST_PERMISSION_SETTING = 101;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.contact_us, container, false);
        MapView mapView = (MapView) mView.findViewById(R.id.map);
        // A MapView's lifecycle must be driven by hand: onCreate with the saved state, then
        // onResume so the map renders at once.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        // Initializing the maps library before getMapAsync lets the camera and marker factories be
        // used in onMapReady.
        MapsInitializer.initialize(getActivity());

        mapView.getMapAsync(ContactUsFragment.this);


        TextView lblAddr = (TextView) mView.findViewById(R.id.lblAddr);
        lblAddr.setTypeface(Fonts.setFont(getActivity()));
        TextView lblCall = (TextView) mView.findViewById(R.id.textCall);
        lblCall.setTypeface(Fonts.setFont(getActivity()));
        TextView lblName = (TextView) mView.findViewById(R.id.lblName);
        lblName.setTypeface(Fonts.setFont(getActivity()));



        LinearLayout linearContactNum= (LinearLayout) mView.findViewById(R.id.fennerio_contactNum);
        LinearLayout linearFeedback= (LinearLayout) mView.findViewById(R.id.feedback);
        linearTermsandPolicy= (LinearLayout) mView.findViewById(R.id.linearTermsandPolicy);

        linearTermsandPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/terms-conditions"));
                startActivity(intent);
            }
        });

        linearFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                String aEmailList[] = { "feedback@company.example" };
                emailIntent.setType("text/html");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, aEmailList);
                // A chooser lets the user pick which mail app sends the message to the fixed
                // feedback address.
                startActivity(Intent.createChooser(emailIntent, "Send email"));

            }
        });


        linearContactNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The call goes through only once CALL_PHONE is granted, because ACTION_CALL dials
                // without asking the user to confirm.
                int checkCallPhonePermission = ActivityCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CALL_PHONE);
                if (checkCallPhonePermission != PackageManager.PERMISSION_GRANTED) {
                    requestCallPermission();
                } else {
                    makeCall();
                }
            }
        });
        return mView;
    }


    /**
     * Dials the fixed support number directly, so callers must hold CALL_PHONE first.
     */
    public void makeCall() {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + "5550100100"));
        startActivity(callIntent);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CALL) {

            Log.i("LOT", "Received response for Location permissions request.");
            // Only a refusal is handled here; when the permission is granted, nothing happens in
            // this method.
            if (!PermissionUtil.verifyPermissions(grantResults)) {
                boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                        Manifest.permission.CALL_PHONE);
                Log.i("LOT", "Location permissions were NOT granted.");

                // A true rationale flag means the user refused but can still be asked again. False
                // after a refusal means further requests will not be shown, so the settings screen
                // is the only route.
                if(showRationale){
                    PermissionDialog permissionDialog = new PermissionDialog(getActivity(), "You can't make call unless you accept the permission.");
                    permissionDialog.setCancelable(false);
                    permissionDialog.setCanceledOnTouchOutside(false);
                    permissionDialog.show();
                }
                else{
                    permSettingDialog = new PermissionSettings(getActivity(), "Please provide permission to make call from setting to use the FenneRio");
                    permSettingDialog.setCancelable(false);
                    permSettingDialog.setCanceledOnTouchOutside(false);
                    permSettingDialog.show();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Both branches make the same request under REQUEST_CALL, so the result is matched in
     * onRequestPermissionsResult. The method always returns true.
     */
    public boolean requestCallPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.CALL_PHONE)) {

            ActivityCompat.requestPermissions(getActivity(), PERMISSIONS_CALL, REQUEST_CALL);
        } else {
            ActivityCompat.requestPermissions(getActivity(), PERMISSIONS_CALL, REQUEST_CALL);

        }
        return true;
    }


    @Override
    public void callBack() {
        permSettingDialog.dismiss();
        // Opens this app's details page in system settings, addressed by a package: URI, so the
        // user can grant the permission there.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
    }

    /**
     * Called from PermissionDialog's button: asks for the call permission again.
     */
    @Override
    public void OnClicked() {
        requestCallPermission();
    }

    @Override
    public void callBack(String link, String titleText) {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // The camera animates to one fixed point at zoom 16, and a titled marker is placed at a
        // second fixed point nearby.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(12.9332293, 77.5802878)).zoom(16).build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        map.addMarker(new MarkerOptions()
                .position(new LatLng(12.9330556, 77.5799557))
                .title("Sample Freight Pvt ltd."));
    }
}
