/*
 * Shows the user's referral code and LOT money balance, and lets them send a prepared invitation
 * through one of four share channels. onCreateView reads the stored name and referral code from
 * the app's private preferences and builds the invitation text once. It also wires a satellite
 * menu; the item id passed to eventOccured selects the channel. getCashbackDetails posts the
 * stored mobile and email to the cashback endpoint. On a true status it writes the returned amount
 * to preferences, to MyApplication and to the lotMoney label, so prefs and lotMoney must be
 * assigned before it is called.
 */
package com.fennerio.fennerio;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.example.dell.satellitemenu.SatelliteMenu;
import com.example.dell.satellitemenu.SatelliteMenuItem;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.fennerio.utils.AnalyticsHelper;
import com.evbevex.AsyncListner;
import com.evbevex.Webservices;
import com.evbevex.WebservicesArrayList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ReferalFriends1 extends Fragment {
    private static final String TAG = "ReferFriends";
    /**
     * Appended as the last line of the invitation message built in onCreateView.
     */
    String Applink = "http://app.example/refer/";
    Button inviteButton;
    String name;
    /**
     * Read from preferences in onCreateView; when nothing is saved it is the empty string, so the
     * label and the message show no code.
     */
    String referralCode;
    SharedPreferences prefs;
    String message;
    TextView referralCodeTextview;
    TextView lotMoney;
    Bundle savedInstanceState;
    private CallbackManager callbackManager;
    View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final
    Bundle savedInstanceState) {
        // The preferences file is named after the package, which is the same file RegisterActivity
        // and ResetPassword write the name, email, referral code and LOT money into.
        prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), getActivity().MODE_PRIVATE);

        mView = inflater.inflate(R.layout.refer_friends, container, false);
        inviteButton = (Button) mView.findViewById(R.id.inviteButton);
        TextView label2 = (TextView) mView.findViewById(R.id.lbl2);
        label2.setTypeface(Fonts.setFont(getActivity()));

        TextView label3 = (TextView) mView.findViewById(R.id.lbl3);
        label3.setTypeface(Fonts.setFont(getActivity()));

        TextView label4 = (TextView) mView.findViewById(R.id.lbl4);
        label4.setTypeface(Fonts.setFont(getActivity()));
        referralCodeTextview = (TextView) mView.findViewById(R.id.textViewCode);
        lotMoney = (TextView) mView.findViewById(R.id.textViewLotMoney);
        referralCodeTextview.setTypeface(Fonts.setFont(getActivity()));
        // Must run after prefs (above) and lotMoney are assigned, because the request reads prefs
        // and the response callback writes to lotMoney.
        getCashbackDetails();
        lotMoney.setTypeface(Fonts.setFont(getActivity()));
        FacebookSdk.sdkInitialize(getContext());
        callbackManager = CallbackManager.Factory.create();
        // These keys come from string resources and must match the keys the registration and
        // reset-password screens store under; a missing key yields "".
        name = prefs.getString(getResources().getString(R.string.Name), "");
        referralCode = prefs.getString(getResources().getString(R.string.referralCode), "");
        referralCodeTextview.setText(referralCode);


        // Built once per view creation, so later preference changes are not seen until the view is
        // recreated. For example, name N and code C1 give "N has referred you ... Please apply
        // this code C1", a tab, "while registering and get LOT money", a newline, then Applink.
        message = name + " has referred you to download Fennerio Android application." +
                "Please apply this code " + referralCode +
                "\twhile registering and get LOT money\n" + Applink;

        this.savedInstanceState = savedInstanceState;
        final SatelliteMenu menu = (SatelliteMenu) mView.findViewById(R.id.menu);
        List<SatelliteMenuItem> menuItems = new ArrayList<SatelliteMenuItem>();
        // These ids 1 to 4 are the values eventOccured compares against, so reordering or
        // renumbering items here needs the matching branches changed.
        menuItems.add(new SatelliteMenuItem(1, R.drawable.whatsapp));
        menuItems.add(new SatelliteMenuItem(2, R.drawable.sms));
        menuItems.add(new SatelliteMenuItem(3, R.drawable.email));
        menuItems.add(new SatelliteMenuItem(4, R.drawable.facebook));
        menu.addItems(menuItems);
        menu.setOnItemClickedListener(new SatelliteMenu.SateliteClickedListener() {
            @Override
            public void eventOccured(int id) {
                Uri uri = Uri.parse(
                        "android.resource://" + getActivity().getPackageName()
                                + "/drawable/" + "ic_drawer");
                // setPackage restricts the send to that one app; when it is not installed
                // startActivity throws ActivityNotFoundException, which is logged and turned into
                // a toast.
                if (id == 1) {
                    Intent whatsappIntent = new Intent();
                    whatsappIntent.setAction(Intent.ACTION_SEND);
                    whatsappIntent.setPackage("com.whatsapp");
                    whatsappIntent.putExtra(Intent.EXTRA_TEXT, message);
                    whatsappIntent.setType("text/plain");
                    whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        startActivity(whatsappIntent);
                    } catch (ActivityNotFoundException ex) {
                        AnalyticsHelper.logError(ReferalFriends1.class.getSimpleName(), ex.getMessage(), ex);
                        Toast.makeText(getActivity().getApplicationContext(), "Whatsapp have not been installed.", Toast.LENGTH_SHORT).show();
                    }
                } else if (id == 2) {
                    // An smsto: URI with no number lets the user choose the recipient in the SMS
                    // app, and the message goes in through the "sms_body" extra.
                    Uri sms_uri = Uri.parse("smsto:");
                    Intent sms = new Intent(Intent.ACTION_SENDTO, sms_uri);
                    sms.putExtra("sms_body", message);
                    try {
                        startActivity(sms);
                    } catch (ActivityNotFoundException ex) {
                        AnalyticsHelper.logError(ReferalFriends1.class.getSimpleName(), ex.getMessage(), ex);
                        Toast.makeText(getActivity().getApplicationContext(), "No SMS app is installed.", Toast.LENGTH_SHORT).show();
                    }

                } else if (id == 3) {
                    // Passes a single empty address, so the user fills in the recipient in the
                    // mail app.
                    composeEmail(new String[]{""}, "Fennerio");

                } else if (id == 4) {

                    // With the app present, the SDK ShareDialog shares only a fixed page URL, not
                    // the message text. Otherwise the same page is opened through the web sharer
                    // URL in whatever handles ACTION_VIEW.
                    if (appInstalledOrNot("com.facebook.katana")) {
                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse("http://app.example/mobile_app/facebook.html"))
                                .build();
                        ShareDialog.show(getActivity(), content);
                    } else {
                        Intent sendIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.facebook.com/sharer/sharer.php?u=https://app.example/mobile_app/facebook.html"));
                        startActivity(sendIntent);
                    }
                }
            }
        });
        // The invite button just forwards the tap to the menu's own click handling, so both
        // controls reach the same four items.
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.onClick();
            }
        });
        return mView;
    }

    /**
     * Sends the shared message field as the mail body, so it must be built first. The mailto: data
     * limits resolution to mail apps, and when resolveActivity finds none the method silently does
     * nothing.
     */
    public void composeEmail(String[] addresses, String subject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Returns true when the package manager knows the package name. A missing package surfaces as
     * NameNotFoundException, which yields false and is also logged on every such check.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getActivity().getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            AnalyticsHelper.logError(ReferalFriends1.class.getSimpleName(), e.getMessage(), e);
            app_installed = false;
        }
        return app_installed;
    }


    /**
     * Sends the mobile and email saved in preferences as name/value pairs; either is the empty
     * string when not saved.
     */
    public void getCashbackDetails() {
        ArrayList<WebservicesArrayList> listdata = new ArrayList<>();
        WebservicesArrayList list;

        list = new WebservicesArrayList();
        list.setName("mobile");
        list.setValue(prefs.getString(getResources().getString(R.string.mobile), ""));
        listdata.add(list);

        list = new WebservicesArrayList();
        list.setName("email");
        list.setValue(prefs.getString(getResources().getString(R.string.Email), ""));
        listdata.add(list);

        // The endpoint is the base URL resource followed by the cashback path resource.
        Webservices webServices = new Webservices(getActivity(), listdata, getResources().getString(R.string.URL) +
                getResources().getString(R.string.CASHBACK), null, getActivity());
        webServices.setListener(new AsyncListner() {
            @SuppressLint("NewApi")
            @Override
            public void onComplete(String output) {
                try {
                    JSONObject jsonObject = new JSONObject(output);
                    // The result is not kept, but this still requires "data" to be a JSON array;
                    // if it is missing or another type, an exception jumps to the catch and the
                    // balance is not updated.
                    jsonObject.getJSONArray("data");
                    boolean status;
                    status = jsonObject.getBoolean("status");

                    if (status) {
                        Log.i(TAG, "True Status");
                        // lot_money is read as a string and parsed. For example, "250" stores 250,
                        // sets MyApplication to "250" and shows "250/-". A non-integer such as
                        // "250.5" throws before anything is written and is caught below.
                        prefs.edit().putInt(getResources().getString(R.string.lotMoney), Integer.parseInt(jsonObject.getString("lot_money"))).apply();
                        MyApplication.setLotAmount("" + Integer.parseInt(jsonObject.getString("lot_money")));
                        lotMoney.setText(Integer.parseInt(jsonObject.getString("lot_money")) + "/-");
                        Log.i(TAG, "LOTMoney :" + jsonObject.getString("lot_money"));
                    }
                } catch (Exception e) {
                     AnalyticsHelper.logError(TrackOrderActivity.class.getSimpleName(), e.getMessage(), e);
                }
            }
        });
    }

}
