/*
 * Runs the booking form for one trip. onCreate reads the route, schedule, vehicle, helpers and
 * floor from the launching intent's extras, wires the widgets, and at once asks the server for a
 * fare through calculateTravelFare. That asynchronous response fills grandTotalCost, the estimate
 * labels and lotOffId, and bookOrder later reads all three; applyCoupon can also set lotOffId and
 * applyCoupon. bookOrder validates the form and then either hands off to OrderDetail1 or posts the
 * order itself, in which case notifyDriver follows and the screen returns to DashboardActivity.
 * Contact picking goes through onActivityResult and onRequestPermissionsResult, and callBack and
 * OnClicked each dismiss a dialog field that must already have been created there.
 */
package com.fennerio.fennerio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.fennerio.gps.GpsTracker;
import com.fennerio.utils.AnalyticsHelper;
import com.fennerio.utils.CallbackListener;
import com.fennerio.utils.ClickListener;
import com.fennerio.utils.PermissionUtil;
import com.evbevex.AsyncListner;
import com.evbevex.Webservices;
import com.evbevex.WebservicesArrayList;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two listener interfaces are met by callBack(), OnClicked() and the empty callBack(String,
 * String) below, so this activity itself can be handed to the Webservices calls and the permission
 * dialogs.
 */
public class BookingActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, CallbackListener, ClickListener {
    /**
     * Request code for the contact picker; onActivityResult acts only on this code with RESULT_OK.
     */
    static final int PICK_CONTACT = 1;
    private static final String TAG = "BookingActivity";
    Button ButtonBook;
    Button buttonApplyCoupon;
    Button buttonBack;
    EditText mDropEditText;
    EditText mPickUpEditText;
    EditText mMovingThingEditText;
    EditText mCouponEditText;
    TextView textViewUserName;
    EditText mReciverMobileNo;
    ImageView mPickContacts;
    View goodsLine;
    View paymentLine;
    Spinner mGoodsSpinner;
    String vehicle;
    String picAdd;
    String dropAdd;
    String dateMonthYear;
    String time;
    /**
     * "none" is the sentinel that bookOrder rejects; the radio buttons' click listeners replace it
     * with "online" or "cod".
     */
    String payment_mode = "none";
    String noOfHelpersReq;
    String distance;
    String duration;
    /**
     * "0" means no offer. The fare response sets it to the first offer's id unless a coupon was
     * applied, and a successful coupon sets it to the server's "offid". Any other value sends
     * bookOrder through OrderDetail1.
     */
    String lotOffId = "0";
    /**
     * Mapped in calculateTravelFare as 0 to "none", 1 to "Ground" and 2 to "First"; any other
     * value becomes "" there and "none" in bookOrder.
     */
    int floorVal;
    /**
     * Becomes true only after the coupon service reports success. It then keeps a later fare
     * response from replacing lotOffId, and it is passed on to OrderDetail1.
     */
    boolean applyCoupon = false;
    LatLng mPickUpLatLng;
    LatLng mDropLatLng;
    /**
     * Index 0 is the placeholder that bookOrder rejects. Every other index is copied as the same
     * text into goodsValue by the spinner listener.
     */
    String[] Goods = {"Select Goods", "Agricultural Products", "Auto Parts", "Building Materials", "Cartoon Boxes", "Cement", "Chemicals", "Electronic Consumer Durables", "Fruits/Vegetables", "Furniture/Wooden products", "Household goods", "Industrial Equipments", "Iron sheets/bars", "Liquids/Oil", "Machinery", "Medical items", "Metals", "Packed food", "paper rolls", "Plastic pipes", "Printed Books", "Refrigirated Goods", "scrap", "Spices", "Textiles", "Vehicles","Others"};
    String[] floors = {"Select floor", "Ground Floor", "Ground-Upper/Upper-Ground"};
    SharedPreferences prefs;
    TextView priceEstimate;
    TextView timeEstimate;
    TextView distanceEstimate;
    RadioButton online;
    RadioButton cash;
    /**
     * Remains 0 until a fare response with a true status arrives; bookOrder reads 0 as "no fare
     * yet" and asks for it again instead of booking.
     */
    float grandTotalCost;
    private Context context;
    private String goodsValue;
    private GpsTracker gpsTracker;
    PermissionSettings permSettingDialog;
    PermissionDialog permissionDialog;
    public static final String LOG_TAG = BookingActivity.class.getSimpleName();
    private static final int REQUEST_PERMISSION_SETTING = 101;
    /**
     * Requested in requestContactsPermission under REQUEST_CONTACT, the code that
     * onRequestPermissionsResult handles.
     */
    private static String[] PERMISSIONS_CONTACT = {Manifest.permission.READ_CONTACTS};
    private static final int REQUEST_CONTACT = 0;


    TextInputLayout dropAddrTextInputLayout, pickupAddrTxtInputLayout, goodsInfoTxtInputLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_order);
        this.context = this;

        // The same private preferences file, named after the package, that notifyDriver reopens.
        // The keys come from string resources (Name, Email, mobile, cityName, lotMoney).
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        mDropEditText = (EditText) findViewById(R.id.drop_addr);
        priceEstimate = (TextView) findViewById(R.id.estimatedPrice);
        distanceEstimate = (TextView) findViewById(R.id.estimatedDistance);
        timeEstimate = (TextView) findViewById(R.id.estimatedTime);
        online = (RadioButton) findViewById(R.id.onlineMode);
        cash = (RadioButton) findViewById(R.id.cashMode);
        paymentLine = findViewById(R.id.paymentLine);
        goodsLine = findViewById(R.id.goodsLine);
        pickupAddrTxtInputLayout = (TextInputLayout) findViewById(R.id.textInputPickupAddrLayout);
        dropAddrTextInputLayout = (TextInputLayout) findViewById(R.id.textInputdropAddrLayout);
        textViewUserName = (TextView) findViewById(R.id.textViewUserName);
        // Shows the stored name in title case, or "User" when no name is stored.
        textViewUserName.setText(CommonFunctions.toTitleCase(prefs.getString(getResources().getString(R.string.Name), "User")));
        gpsTracker = new GpsTracker(context);

        // Any touch on the drop field clears the error that bookOrder put on its layout.
        mDropEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dropAddrTextInputLayout.setError(null);

                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    dropAddrTextInputLayout.setError(null);
                // Returning false leaves the event to the EditText, so focusing and cursor
                // placement still work after the error is cleared.
                return false;
            }
        });
        mDropEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dropAddrTextInputLayout.setError(null);
            }
        });
        mPickUpEditText = (EditText) findViewById(R.id.pick_up_addr);
        // Clears the pickup error on a click as well as on a touch, as the drop field does.
        mPickUpEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickupAddrTxtInputLayout.setError(null);
            }
        });
        mPickUpEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                pickupAddrTxtInputLayout.setError(null);
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    pickupAddrTxtInputLayout.setError(null);

                return false;
            }
        });
        mGoodsSpinner = (Spinner) findViewById(R.id.spn_goods);
        mCouponEditText = (EditText) findViewById(R.id.edit_coupon);
        // The extras must be present: getExtras() returns null for an intent with no extras, and
        // the reads below would then fail.
        Bundle extras = getIntent().getExtras();

        double pickUpLat = extras.getDouble("pickUpLat");
        double pickUpLng = extras.getDouble("pickUpLng");
        double dropLat = extras.getDouble("dropLat");
        double dropLng = extras.getDouble("dropLng");
        // The code treats distance as metres and duration as seconds: the estimate and order code
        // divide them by 1000 and by 60.
        this.distance = extras.getString("distanceInKm");
        this.duration = extras.getString("duration");
        this.picAdd = extras.getString("picAdd");
        this.dropAdd = extras.getString("dropAdd");
        this.dateMonthYear = extras.getString("dateMonthYear");
        this.time = extras.getString("time");
        this.vehicle = extras.getString("vehicleString");
        this.noOfHelpersReq = extras.getString("helper");
        this.floorVal = extras.getInt("floor");
        this.mPickUpLatLng = new LatLng(pickUpLat, pickUpLng);
        this.mDropLatLng = new LatLng(dropLat, dropLng);
        // Maps the vehicle name to the server's name by its case-insensitive suffix, for example
        // "Fenner Mini" to "tata ace". Names with any other ending are sent unchanged. vehicle
        // must not be null.
        if (this.vehicle.toLowerCase().endsWith("mini")) {
            this.vehicle = "tata ace";
        } else if (this.vehicle.toLowerCase().endsWith("maxi")) {
            this.vehicle = "tata 407";
        } else if (this.vehicle.toLowerCase().endsWith("mega")) {
            this.vehicle = "canter";
        }
        // The adapter shows the Goods array, so a spinner position is also an index into Goods.
        SpinnerAdapter goodsAdapter = new SpinnerAdapter(this.Goods, this);
        this.mGoodsSpinner.setAdapter(goodsAdapter);
        this.mGoodsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.i(TAG, "Goods Selected");
                // Every selection, the placeholder included, turns the goods line back to grey.
                removeErrorView(goodsLine);
                // Sets goodsValue to the same text as Goods[position], for example position 5 to
                // "Cement". Position 0 leaves goodsValue as it was, which is null if nothing was
                // chosen before.
                switch (mGoodsSpinner.getSelectedItemPosition()) {
                    case 1:
                        goodsValue = "Agricultural Products";
                        return;
                    case 2:
                        goodsValue = "Auto Parts";
                        return;
                    case 3:
                        goodsValue = "Building Materials";
                        return;
                    case 4:
                        goodsValue = "Cartoon Boxes";
                        return;
                    case 5:
                        goodsValue = "Cement";
                        return;
                    case 6:
                        goodsValue = "Chemicals";
                        return;
                    case 7:
                        goodsValue = "Electronic Consumer Durables";
                        return;
                    case 8:
                        goodsValue = "Fruits/Vegetables";
                        return;
                    case 9:
                        goodsValue = "Furniture/Wooden products";
                        return;
                    case 10:
                        goodsValue = "Household goods";
                        return;
                    case 11:
                        goodsValue = "Industrial Equipments";
                        return;
                    case 12:
                        goodsValue = "Iron sheets/bars";
                        return;
                    case 13:
                        goodsValue = "Liquids/Oil";
                        return;
                    case 14:
                        goodsValue = "Machinery";
                        return;
                    case 15:
                        goodsValue = "Medical items";
                        return;
                    case 16:
                        goodsValue = "Metals";
                        return;
                    case 17:
                        goodsValue = "Packed food";
                        return;
                    case 18:
                        goodsValue = "paper rolls";
                        return;
                    case 19:
                        goodsValue = "Plastic pipes";
                        return;
                    case 20:
                        goodsValue = "Printed Books";
                        return;
                    case 21:
                        goodsValue = "Refrigirated Goods";
                        return;
                    case 22:
                        goodsValue = "scrap";
                        return;
                    case 23:
                        goodsValue = "Spices";
                        return;
                    case 24:
                        goodsValue = "Textiles";
                        return;
                    case 25:
                        goodsValue = "Vehicles";
                        return;
                    case 26:
                        goodsValue = "Others";
                        return;
                    default:
                        return;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                Log.i(TAG, "Goods Not Selected");
            }
        });

        this.ButtonBook = (Button) findViewById(R.id.btn_book_order);
        this.buttonApplyCoupon = (Button) findViewById(R.id.btn_applyCoupon);
        this.buttonBack = (Button) findViewById(R.id.cancel_booking);
        this.mDropEditText.setTypeface(Fonts.setFont(this));
        this.mPickUpEditText.setTypeface(Fonts.setFont(this));
        this.mReciverMobileNo = (EditText) findViewById(R.id.edit_mobile_number);
        this.mPickContacts = (ImageView) findViewById(R.id.pick_contacts);
        this.mReciverMobileNo.setTypeface(Fonts.setFont(this));
        this.mReciverMobileNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        this.mCouponEditText.setTypeface(Fonts.setFont(this));
        this.mCouponEditText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        // The fare is requested as soon as the extras are parsed. Its answer arrives later through
        // the listener and fills the estimate labels.
        calculateTravelFare();
        this.buttonApplyCoupon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty coupon field only shows a field error, and no request is sent.
                if (BookingActivity.this.mCouponEditText.getText().length() <= 0) {
                    BookingActivity.this.mCouponEditText.setError("Enter coupon value");
                } else {
                    BookingActivity.this.applyCoupon();
                }
            }
        });
        this.buttonApplyCoupon.setTypeface(Fonts.setFontSemiBold(this));
        this.ButtonBook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("item_id", "BookOrder_ButtonClicks");
                bundle.putString("item_name", "BookingActivity");
                bundle.putString("content_type", "Button");
                // The analytics event is logged on every tap, before bookOrder validates anything.
                MyApplication.getFirebaseAnalytics().logEvent("select_content", bundle);
                BookingActivity.this.bookOrder();
            }
        });
        this.ButtonBook.setTypeface(Fonts.setFontSemiBold(this));
        this.buttonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(BookingActivity.this.context.getApplicationContext(), DashboardActivity.class);
                // An existing dashboard instance is brought forward and the activities above it are
                // cleared.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                BookingActivity.this.context.startActivity(i);
                BookingActivity.this.finish();
            }
        });
        // The picker is opened only when READ_CONTACTS is granted.
        this.mPickContacts.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When READ_CONTACTS is not granted, only the permission is requested and the
                // picker is not opened; the user must tap again once it is granted.
                if (ActivityCompat.checkSelfPermission(BookingActivity.this, "android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED) {
                    BookingActivity.this.requestContactsPermission();
                    return;
                }
                // The chosen contact's URI comes back in onActivityResult under PICK_CONTACT.
                Intent contactPickerIntent = new Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI);
                BookingActivity.this.startActivityForResult(contactPickerIntent, PICK_CONTACT);
            }
        });
        this.online.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(TAG, "Online mode selected");
                removeErrorView(paymentLine);
                payment_mode = "online";
            }
        });
        this.cash.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i(TAG, "Cash mode selected");
                removeErrorView(paymentLine);
                payment_mode = "cod";
            }
        });
    }

    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // A cancelled pick or another request code is ignored.
        if (reqCode == PICK_CONTACT && resultCode == RESULT_OK) {
            // Reads the first row of the picked contact for its "_id" and "has_phone_number"
            // columns. managedQuery ties this cursor to the activity's lifecycle, so only the
            // phones cursor is closed here.
            Cursor cursor = managedQuery(data.getData(), null, null, null, null);
            if (cursor.moveToFirst()) {
                String contactId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                String hasPhone = cursor.getString(cursor.getColumnIndex("has_phone_number"));
                // "1" means the contact has a number. The phone table is then queried by
                // contact_id, and the "data1" value of the first row fills the receiver field, so
                // a contact with several numbers gives only the first.
                if (hasPhone.equalsIgnoreCase("1")) {
                    Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id = ?", new String[]{contactId}, null);
                    phones.moveToFirst();
                    this.mReciverMobileNo.setText(phones.getString(phones.getColumnIndex("data1")));
                    phones.close();
                }
            }
        }
    }

    /**
     * Closes permSettingDialog, which must already exist, and opens this app's details page in
     * system settings so that the user can grant the permission there.
     */
    public void callBack() {
        this.permSettingDialog.dismiss();
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, REQUEST_PERMISSION_SETTING);
    }

    /**
     * Posts the stored email and the coupon text to the APPLY_COUPON service. On success it stores
     * "offid" in lotOffId and sets applyCoupon, which sends the next bookOrder call to
     * OrderDetail1. The server says the discount applies only to the final amount.
     */
    private void applyCoupon() {
        ArrayList<WebservicesArrayList> details = new ArrayList<>();
        WebservicesArrayList webservicesArrayList = new WebservicesArrayList();
        webservicesArrayList.setName("email");
        webservicesArrayList.setValue(this.prefs.getString(this.context.getResources().getString(R.string.Email), ""));
        details.add(webservicesArrayList);
        webservicesArrayList = new WebservicesArrayList();
        webservicesArrayList.setName("coupon");
        webservicesArrayList.setValue(this.mCouponEditText.getText().toString());
        details.add(webservicesArrayList);
        new Webservices(this, details, getResources().getString(R.string.URL) + getResources().getString(R.string.APPLY_COUPON), null, this).setListener(new AsyncListner() {
            @SuppressLint("NewApi")
            public void onComplete(String response) {
                try {
                    // An empty response shows a generic popup. A non-JSON body or a missing key
                    // ends in the catch, which logs the error and shows the same popup.
                    if (response.length() > 0) {
                        JSONObject jsonObj = new JSONObject(response);
                        if (jsonObj.getBoolean("status")) {
                            BookingActivity.this.lotOffId = jsonObj.getString("offid");
                            BookingActivity.this.applyCoupon = true;
                            CommonFunctions.showPopup(BookingActivity.this, null, "You have applied coupon code successfully.\nThe discount will be applicable on the final amount once the trip is done.");

                        } else {
                            CommonFunctions.showPopup(BookingActivity.this, null, jsonObj.getString("msg"));
                        }
                    } else {
                        CommonFunctions.showPopup(BookingActivity.this, null, "Something went wrong! Please try again");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AnalyticsHelper.logError(LOG_TAG, "" + e.getMessage(), e);
                    CommonFunctions.showPopup(BookingActivity.this, null, "Something went wrong! Please try again");
                }
            }
        });
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Without a network connection it only shows the no-internet notice, and grandTotalCost keeps
     * its value.
     */
    private void calculateTravelFare() {
        Log.i(TAG, "placeOrder Enter :");
        if (Validations.isNetworkConnected(this)) {
            ArrayList<WebservicesArrayList> webarray = new ArrayList<>();
            WebservicesArrayList webservicesArrayList = new WebservicesArrayList();
            webservicesArrayList.setName("distance");
            // The distance string is sent as a float, for example "12340" becomes "12340.0". A
            // non-numeric distance throws here, before any request is made.
            webservicesArrayList.setValue("" + Float.parseFloat(this.distance));
            webarray.add(webservicesArrayList);
            webservicesArrayList = new WebservicesArrayList();
            webservicesArrayList.setName("floor");
            // floor stays "" for any floorVal other than 0, 1 or 2.
            String floor = "";
            if (this.floorVal == 1) {
                floor = "Ground";
            } else if (this.floorVal == 2) {
                floor = "First";
            } else if (this.floorVal == 0) {
                floor = "none";
            }
            webservicesArrayList.setValue(floor);
            webarray.add(webservicesArrayList);
            WebservicesArrayList webArray = new WebservicesArrayList();
            webArray.setName("helpers");
            webArray.setValue(this.noOfHelpersReq);
            webarray.add(webArray);
            webArray = new WebservicesArrayList();
            webArray.setName("vehicle");
            webArray.setValue(this.vehicle);
            webarray.add(webArray);
            webArray = new WebservicesArrayList();
            webArray.setName("email");
            webArray.setValue(this.prefs.getString(getResources().getString(R.string.Email), ""));
            webarray.add(webArray);
            webArray = new WebservicesArrayList();
            webArray.setName("city");
            // The city falls back to a fixed default when no city is stored.
            webArray.setValue(this.prefs.getString(getResources().getString(R.string.cityName), "Bangalore"));
            webarray.add(webArray);
            webArray = new WebservicesArrayList();
            webArray.setName("travel_time");
            webArray.setValue(this.duration);
            webarray.add(webArray);
            new Webservices(this, webarray, getResources().getString(R.string.URL) + getResources().getString(R.string.CALCULATE_FARE), null, this).setListener(new AsyncListner() {
                @SuppressLint("NewApi")
                public void onComplete(String response) {
                    Log.i(TAG, "CALCULATE_FARE webservice info received");
                    try {
                        if (response.length() > 0) {
                            JSONObject jsonObj = new JSONObject(response);
                            if (jsonObj.getBoolean("status")) {
                                // Only the first offer in data.offers is used.
                                JSONArray offerArray = jsonObj.getJSONObject("data").getJSONArray("offers");
                                if (offerArray.length() > 0) {
                                    JSONObject offerObj = offerArray.getJSONObject(0);
                                    // A coupon that was applied before this response arrived keeps
                                    // its id, so the coupon wins over the automatic offer.
                                    if (!BookingActivity.this.applyCoupon) {
                                        BookingActivity.this.lotOffId = offerObj.optString("id");
                                    }
                                    // lot_money is stored both in preferences under lotMoney and
                                    // in MyApplication. With no offers, only the preference is
                                    // set, to 0.
                                    BookingActivity.this.prefs.edit().putInt(BookingActivity.this.getResources().getString(R.string.lotMoney), Integer.parseInt(jsonObj.getJSONObject("data").getString("lot_money"))).apply();
                                    MyApplication.setLotAmount(Integer.parseInt(jsonObj.getJSONObject("data").getString("lot_money")) + "");
                                } else {
                                    BookingActivity.this.prefs.edit().putInt(BookingActivity.this.getResources().getString(R.string.lotMoney), 0).apply();
                                }
                                AnalyticsHelper.logEvent("CustomerMobileNumber", BookingActivity.this.prefs.getString(BookingActivity.this.getResources().getString(R.string.mobile), "guest") + "has filled all the booking details");
                                // total_charge becomes grandTotalCost, which unblocks bookOrder.
                                // For example "450" is shown as "₹450.0/-", because a float prints
                                // with ".0".
                                String grandtotal = jsonObj.getJSONObject("data").getString("total_charge");
                                BookingActivity.this.grandTotalCost = Float.parseFloat(grandtotal);
                                BookingActivity.this.priceEstimate.setText("\u20b9" + BookingActivity.this.grandTotalCost + "/-");
                                AnalyticsHelper.logEstimateValue(BookingActivity.this.grandTotalCost + "");
                                Log.i(TAG, "TotalCost :" + BookingActivity.this.grandTotalCost);
                                // The seconds are rounded and then divided by 60 as integers, for
                                // example "1835.6" gives 1836, which gives "30mins".
                                float totaltime = Float.parseFloat(BookingActivity.this.duration);
                                int totTime = Math.round(totaltime);
                                BookingActivity.this.timeEstimate.setText((totTime / 60) + "mins");
                                Log.i(TAG, "TotalTime :" + totaltime);
                                // The metres are converted to km and cut to two decimals, with
                                // English symbols so that the separator is always "." and
                                // parseFloat can read it back. For example "12340" gives 12.34,
                                // shown as "12.34Km".
                                float totdistance = Float.parseFloat(new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(Float.parseFloat(BookingActivity.this.distance) / 1000.0f));
                                BookingActivity.this.distanceEstimate.setText(totdistance + "Km");
                                Log.i(TAG, "TotalDistance :" + totdistance);
                                return;
                            }
                            // A false status shows a popup and leaves grandTotalCost unchanged.
                            // The line after this one handles an empty response in the same way.
                            CommonFunctions.showPopup(BookingActivity.this, null, "Something wrong! Please try again");
                            return;
                        }
                        CommonFunctions.showPopup(BookingActivity.this, null, "Something wrong! Please try again");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        CommonFunctions.showPopup(BookingActivity.this, null, "Something wrong! Please try again");
                    }
                }
            });
        } else {
            Validations.showNoInternet(this);
        }
    }

    /**
     * Paints the thin line view red to mark a missing goods or payment choice; removeErrorView
     * paints it grey again.
     */
    public void setErrorView(View view) {
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(2.0f);
        gd.setColor(Color.parseColor("#f41128"));
        view.setBackground(gd);
    }

    public void removeErrorView(View view) {
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(2.0f);
        gd.setColor(Color.parseColor("#E5E5E5"));
        view.setBackground(gd);
    }

    /**
     * Back asks for confirmation first. The dialog cannot be cancelled, so only "Yes" leaves the
     * screen, through the superclass behaviour.
     */
    public void onBackPressed() {
        // setup the alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(false)
                .setTitle("Exit !!! ")
                .setMessage("Are you sure , you want to exit")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        BookingActivity.super.onBackPressed();
                        Log.i(TAG, "Booking page exit clicked");
                    }
                });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.show();
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Sent by requestContactsPermission. When granted nothing else happens; the user taps
            // the contact icon again to pick.
            case REQUEST_CONTACT:
                Log.i("LOT", "Received response for Location permissions request.");
                if (PermissionUtil.verifyPermissions(grantResults)) {
                    return;
                } else {
                    // After a denial, a true rationale shows PermissionDialog, whose path through
                    // OnClicked asks again. A false rationale, which Android gives once the user
                    // has chosen not to be asked again, shows PermissionSettings, whose path
                    // through callBack opens system settings.
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS);
                    Log.i("LOT", "Location permissions were NOT granted.");
                    if (showRationale) {
                        this.permissionDialog = new PermissionDialog(this, "You can't choose the contacts unless you accept the permission.");
                        this.permissionDialog.setCancelable(false);
                        this.permissionDialog.setCanceledOnTouchOutside(false);
                        this.permissionDialog.show();
                        return;
                    }
                    this.permSettingDialog = new PermissionSettings(this, "Please provide permission to choose the contact");
                    this.permSettingDialog.setCancelable(false);
                    this.permSettingDialog.setCanceledOnTouchOutside(false);
                    this.permSettingDialog.show();
                    return;
                }
            // Request codes not used here are passed to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    /**
     * Always requests READ_CONTACTS with request code REQUEST_CONTACT. Both branches make the same
     * call, so the returned true does not reflect the outcome.
     */
    public boolean requestContactsPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CALL_PHONE")) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_CONTACT, REQUEST_CONTACT);
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONS_CONTACT, REQUEST_CONTACT);
        }
        return true;
    }

    /**
     * Requests the permission again and closes permissionDialog. That dialog is only created in
     * the rationale branch of onRequestPermissionsResult, so this must not run before it.
     */
    public void OnClicked() {
        requestContactsPermission();
        this.permissionDialog.dismiss();
    }

    /**
     * Gives the layout a red stroke border on a translucent white fill; setBoarder below uses the
     * same fill with a purple stroke.
     */
    public void setError(LinearLayout linearLayout) {
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(2.0f);
        gd.setColor(Color.parseColor("#99FFFFFF"));
        gd.setStroke(2, Color.parseColor("#FF0000"));
        linearLayout.setBackground(gd);
    }

    public void setBoarder(LinearLayout linearLayout) {
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(2.0f);
        gd.setColor(Color.parseColor("#99FFFFFF"));
        gd.setStroke(2, Color.parseColor("#764d98"));
        linearLayout.setBackground(gd);
    }

    /**
     * Validates the form in order and reports only the first failure: pickup address, drop
     * address, goods, payment mode. When all pass it sends the order and, on success, notifies a
     * driver; with an offer or a coupon the estimate dialog (OrderDetail1) does both on confirm.
     */
    public void bookOrder() {
        // The checks run as an else-if chain, so each tap reports at most one problem. The address
        // errors are cleared by the fields' touch and click listeners.
        if (TextUtils.isEmpty(BookingActivity.this.mPickUpEditText.getText().toString().trim())) {
            pickupAddrTxtInputLayout.setError("Enter pickup address");
        } else if (TextUtils.isEmpty(mDropEditText.getText().toString().trim())) {
            dropAddrTextInputLayout.setError("Enter drop address");
        } else if (this.mGoodsSpinner.getSelectedItemPosition() == 0) {
            setErrorView(this.goodsLine);
            CommonFunctions.showPopup(this.context, null, "Please Select Goods");
        } else if (payment_mode.equals("none")) {
            setErrorView(this.paymentLine);
            CommonFunctions.showPopup(this.context, null, "Please select mode of payment");
        } else if (this.grandTotalCost == 0.0f) {
            // No fare yet, as it has not arrived or has failed: ask for it again instead of
            // booking with an amount of 0.
            calculateTravelFare();
        } else if (!this.lotOffId.equals("0")) {
            // With an offer from the fare or an applied coupon, the estimate dialog books the
            // order, with its LOT money box, the offer id and the payment mode.
            new OrderDetail1(this, this.mPickUpEditText.getText().toString(), this.mDropEditText.getText().toString(),
                    this.dateMonthYear, this.time, this.vehicle, this.noOfHelpersReq, this.floorVal, this.goodsValue,
                    this.distance, this.duration, null, null, null, this.mPickUpLatLng, this.mDropLatLng, this.picAdd,
                    this.dropAdd, null, "" + this.grandTotalCost, this.mReciverMobileNo.getText().toString().trim(),
                    this.lotOffId, this.applyCoupon, this.payment_mode);
        } else {
            // Direct booking path with no offer and no coupon. It posts every order field to
            // INSERT_ORDER itself.
            ArrayList<WebservicesArrayList> orderField = new ArrayList<>();
            WebservicesArrayList webArray = new WebservicesArrayList();
            webArray.setName("pick_add");
            webArray.setValue(this.mPickUpEditText.getText().toString());
            orderField.add(webArray);
            webArray = new WebservicesArrayList();
            webArray.setName("drop_add");
            webArray.setValue(this.mDropEditText.getText().toString());
            orderField.add(webArray);
            webArray = new WebservicesArrayList();
            webArray.setName("start_point");
            webArray.setValue(this.picAdd);
            orderField.add(webArray);
            webArray = new WebservicesArrayList();
            webArray.setName("end_point");
            webArray.setValue(this.dropAdd);
            orderField.add(webArray);
            webArray = new WebservicesArrayList();
            webArray.setName("email");
            webArray.setValue(this.prefs.getString(getResources().getString(R.string.Email), ""));
            orderField.add(webArray);
            webArray = new WebservicesArrayList();
            webArray.setName("mobile");
            webArray.setValue(this.prefs.getString(getResources().getString(R.string.mobile), ""));
            orderField.add(webArray);
            WebservicesArrayList webservicesArrayList = new WebservicesArrayList();
            webservicesArrayList.setName("receiver_mobile");
            // An empty receiver number is sent as "none"; notifyDriver does the same.
            if (TextUtils.isEmpty(this.mReciverMobileNo.getText().toString().trim())) {
                webservicesArrayList.setValue("none");
            } else {
                webservicesArrayList.setValue(this.mReciverMobileNo.getText().toString().trim());
            }
            orderField.add(webservicesArrayList);
            // Minutes are computed as in the estimate, for example "1835.6" seconds gives 30. The
            // distance below is in km and not rounded, for example "12345" gives "12.345".
            float totaltime = Float.parseFloat(this.duration);
            int totTime = Math.round(totaltime);
            totTime /= 60;
            webArray = new WebservicesArrayList();
            webArray.setName("order_travel_time");
            webArray.setValue("" + totTime);
            orderField.add(webArray);
            webArray = new WebservicesArrayList();
            webArray.setName("order_distance");
            webArray.setValue("" + (Float.parseFloat(this.distance) / 1000.0f));
            orderField.add(webArray);
            webArray = new WebservicesArrayList();
            webArray.setName("date");
            webArray.setValue(this.dateMonthYear);
            orderField.add(webArray);
            webArray = new WebservicesArrayList();
            webArray.setName("time");
            webArray.setValue(this.time);
            orderField.add(webArray);
            webArray = new WebservicesArrayList();
            webArray.setName("vehicle");
            webArray.setValue(this.vehicle);
            orderField.add(webArray);
            webArray = new WebservicesArrayList();
            webArray.setName("helpers");
            webArray.setValue(this.noOfHelpersReq);
            orderField.add(webArray);
            webArray = new WebservicesArrayList();
            webArray.setName("amount");
            // This is the fare from calculateTravelFare; bookOrder gets here only once it is set.
            webArray.setValue("" + this.grandTotalCost);
            orderField.add(webArray);
            webArray = new WebservicesArrayList();
            webArray.setName("ordered_as");
            // Sent as the stored name plus "_mobile", for example "guest_mobile" when no name is
            // stored.
            webArray.setValue(this.prefs.getString(this.context.getResources().getString(R.string.Name), "guest") + "_mobile");
            orderField.add(webArray);

            webArray = new WebservicesArrayList();
            webArray.setName("floor");
            // This mapping matches calculateTravelFare except that any unknown floorVal is sent as
            // "none" instead of "".
            if (this.floorVal == 1) {
                webArray.setValue("Ground");
            } else if (this.floorVal == 2) {
                webArray.setValue("First");
            } else if (this.floorVal == 0) {
                webArray.setValue("none");
            } else {
                webArray.setValue("none");
            }
            orderField.add(webArray);

            webArray = new WebservicesArrayList();
            webArray.setName("payment_mode");
            webArray.setValue(this.payment_mode);
            orderField.add(webArray);
            webArray = new WebservicesArrayList();
            webArray.setName("goods");
            webArray.setValue(this.goodsValue);
            orderField.add(webArray);
            // The device's current position is sent when gpsTracker can provide one, and
            // "0.00,0.00" otherwise.
            String location = "0.00,0.00";
            if (gpsTracker.canGetLocation()) {
                location = gpsTracker.getLatitude() + "," + gpsTracker.getLongitude();
            }
            webArray = new WebservicesArrayList();
            webArray.setName("location");
            webArray.setValue(location);
            orderField.add(webArray);
            webArray = new WebservicesArrayList();
            webArray.setName("order_city");
            // The city falls back to a fixed default when none is stored.
            webArray.setValue(prefs.getString(context.getResources().getString(R.string.cityName), "Bengaluru"));
            orderField.add(webArray);
            webArray = new WebservicesArrayList();
            webArray.setName("pick_lat");
            webArray.setValue(mPickUpLatLng.latitude + "");
            orderField.add(webArray);
            webArray = new WebservicesArrayList();
            webArray.setName("pick_lon");
            webArray.setValue(mPickUpLatLng.longitude + "");
            orderField.add(webArray);
            webArray = new WebservicesArrayList();
            webArray.setName("drop_lat");
            webArray.setValue(mDropLatLng.latitude + "");
            orderField.add(webArray);
            webArray = new WebservicesArrayList();
            webArray.setName("drop_lon");
            webArray.setValue(mDropLatLng.longitude + "");
            orderField.add(webArray);
            new Webservices(this,
                    orderField, context.getResources().getString(R.string.URL) + context.getResources().getString(R.string.INSERT_ORDER), null, this).setListener(new AsyncListner() {
                @SuppressLint("NewApi")
                public void onComplete(String response) {
                    try {
                        // A response that is not JSON, or lacks status, data, trip_id or msg, ends
                        // in the catch below.
                        JSONObject jsonObj = new JSONObject(response);
                        boolean status = jsonObj.getBoolean("status");
                        // Only a true status continues to notifyDriver with the returned trip_id.
                        // A false status shows the server's "msg", and a parse failure a popup.
                        if (status) {
                            AnalyticsHelper.logEvent("ConfirmedOrders", prefs.getString(context.getResources().getString(R.string.mobile), "guest") + "has placed order sucessfully");
                            notifyDriver(jsonObj.getJSONObject("data").getString("trip_id"));
                        } else {
                            CommonFunctions.showPopup(context, null, jsonObj.getString("msg"));
                        }
                    } catch (Exception e) {
                        AnalyticsHelper.logError(OrderDetail1.class.getSimpleName(), e.getMessage(), e);
                        CommonFunctions.showPopup(context, null, "Something wrong! Please try again");
                    }
                }
            });
        }
    }

    /**
     * Sends the trip id returned by INSERT_ORDER as order_id, together with the route,
     * coordinates, helpers, receiver, schedule and vehicle, to NOTIFY_DRIVER. order_flag is always
     * "0".
     */
    private void notifyDriver(String tripId) {
        // Opens the same preferences file as the prefs field, because this local variable hides
        // the field.
        SharedPreferences prefs = this.context.getSharedPreferences(this.context.getPackageName(), Context.MODE_PRIVATE);
        ArrayList<WebservicesArrayList> bookingDetailsField = new ArrayList<>();
        WebservicesArrayList webArray = new WebservicesArrayList();
        webArray.setName("phone");
        webArray.setValue(prefs.getString(this.context.getResources().getString(R.string.mobile), ""));
        bookingDetailsField.add(webArray);
        webArray = new WebservicesArrayList();
        webArray.setName("pick_add");
        webArray.setValue(this.mPickUpEditText.getText().toString());
        bookingDetailsField.add(webArray);
        webArray = new WebservicesArrayList();
        webArray.setName("pick_point");
        // pick_add is the typed pickup text and pick_point the pickup string from the extras;
        // drop_add takes the drop string from the extras.
        webArray.setValue(this.picAdd);
        bookingDetailsField.add(webArray);
        webArray = new WebservicesArrayList();
        webArray.setName("drop_add");
        webArray.setValue(this.dropAdd);
        bookingDetailsField.add(webArray);
        webArray = new WebservicesArrayList();
        webArray.setName("pick_lat");
        webArray.setValue(mPickUpLatLng.latitude + "");
        bookingDetailsField.add(webArray);
        webArray = new WebservicesArrayList();
        webArray.setName("pick_lon");
        webArray.setValue(mPickUpLatLng.longitude + "");
        bookingDetailsField.add(webArray);
        webArray = new WebservicesArrayList();
        webArray.setName("drop_lat");
        webArray.setValue(mDropLatLng.latitude + "");
        bookingDetailsField.add(webArray);
        webArray = new WebservicesArrayList();
        webArray.setName("drop_lon");
        webArray.setValue(mDropLatLng.longitude + "");
        bookingDetailsField.add(webArray);
        webArray = new WebservicesArrayList();
        webArray.setName("order_id");
        webArray.setValue(tripId);
        bookingDetailsField.add(webArray);
        webArray = new WebservicesArrayList();
        webArray.setName("helpers");
        webArray.setValue(this.noOfHelpersReq);
        bookingDetailsField.add(webArray);
        webArray = new WebservicesArrayList();
        webArray.setName("order_flag");
        webArray.setValue("0");
        bookingDetailsField.add(webArray);
        webArray = new WebservicesArrayList();
        webArray.setName("receiver_number");
        if (TextUtils.isEmpty(this.mReciverMobileNo.getText().toString().trim())) {
            webArray.setValue("none");
        } else {
            webArray.setValue(this.mReciverMobileNo.getText().toString().trim());
        }
        bookingDetailsField.add(webArray);
        webArray = new WebservicesArrayList();
        webArray.setName("date");
        webArray.setValue(this.dateMonthYear);
        bookingDetailsField.add(webArray);
        webArray = new WebservicesArrayList();
        webArray.setName("time");
        webArray.setValue(this.time);
        bookingDetailsField.add(webArray);
        webArray = new WebservicesArrayList();
        webArray.setName("vehicle");
        webArray.setValue(this.vehicle);
        bookingDetailsField.add(webArray);
        new Webservices(this.context, bookingDetailsField, context.getResources().getString(R.string.URL) + context.getResources().getString(R.string.NOTIFY_DRIVER), null, this).setListener(new AsyncListner() {
            @SuppressLint("NewApi")
            public void onComplete(String response) {
                // The success popup is shown whatever the response text contains, because
                // onComplete does not read it.
                CommonFunctions.showPopup(BookingActivity.this.context, null, "Congratulations! Vehicle booked successfully");
                // After 1000 ms the dashboard is brought forward with the activities above it
                // cleared and this screen finishes, which leaves the popup time to be seen.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Intent i = new Intent(BookingActivity.this.context.getApplicationContext(), DashboardActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        BookingActivity.this.context.startActivity(i);
                        BookingActivity.this.finish();
                    }
                }, 1000);
            }
        });
    }

    /**
     * Second CallbackListener method; it does nothing here.
     */
    @Override
    public void callBack(String s, String s1) {
    }
}
