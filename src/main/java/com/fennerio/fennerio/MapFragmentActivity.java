/*
 * Pickup and drop are chosen in two steps. Focusing a field, or tapping its find button, fills the
 * shared places list and records in placesFor which field the list is for. Tapping a row then
 * calls choosePlace, which sets that side's LatLng and marker and, once both sides are known,
 * shows the distance and travel time. The vehicle index, the when Calendar and the two spinner
 * positions are kept in fields until book checks them and packs everything into the
 * BookingActivity intent. Map markers are drawn only after onMapReady has stored the map.
 */
package com.fennerio.fennerio;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.database.DBHelper;
import com.evbevex.Webservices;
import com.fennerio.adapters.PlacesAdapter;
import com.fennerio.dto.orderList;
import com.fennerio.utils.AnalyticsHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The route screen, the dashboard's first: pickup and drop are found through the geocoding
 * service or chosen from the recent places (the previous orders that PreviousOrderServices cached),
 * and marked on the map; the vehicle comes from the PRICING rows the splash stored (rows 0, 1, 2
 * are mini, maxi, mega); then date, time, helpers and floor. Book opens BookingActivity with the
 * route once pickup, drop and vehicle are chosen.
 */
public class MapFragmentActivity extends Fragment implements OnMapReadyCallback {
    /** Average speed in km/h at which the travel time is reckoned from the straight-line distance. */
    public static final float AVERAGE_SPEED_KMPH = 25;
    /** Sent as the date and time of the order; the server reads d-M-y and h:m a. */
    static final String DATE_FORMAT = "dd-MM-yyyy";
    static final String TIME_FORMAT = "hh:mm a";
    /**
     * Indexed by the vehicle field; the chosen name goes to BookingActivity as vehicleString.
     */
    static final String[] VEHICLES = {"mini", "maxi", "mega"};
    /**
     * Parallel to VEHICLE_IMAGES_CHOSEN and vehicleImages: index i is the same vehicle in all
     * three arrays and in the PRICING row keyed i.
     */
    static final int[] VEHICLE_IMAGES = {R.drawable.mini, R.drawable.maxi, R.drawable.mega};
    static final int[] VEHICLE_IMAGES_CHOSEN = {R.drawable.mini_hover1, R.drawable.maxi_hover1, R.drawable.mega_hover1};
    // The position in each list is the value sent: helpers as a count, floor as 0 none, 1 ground, 2 first.
    String[] helpers = {"No helper", "1 helper", "2 helpers", "3 helpers"};
    String[] floors = {"No floor", "Ground floor", "First floor"};

    View mView;
    DBHelper dbHelper;
    GoogleMap map;
    EditText mPickUpEditText;
    EditText mDropEditText;
    RecyclerView placesList;
    TextView textViewRoute;
    Button buttonDate;
    Button buttonTime;
    Spinner helperSpinner;
    Spinner floorSpinner;
    ImageView[] vehicleImages = new ImageView[3];
    /**
     * The list the places adapter currently shows; choosePlace indexes it by adapter position, so
     * it is replaced only together with the adapter.
     */
    List<orderList> places = new ArrayList<orderList>();
    // 0 when the listed places are for the pickup, 1 for the drop (PlacesAdapter's value).
    int placesFor;
    String picAdd;
    String dropAdd;
    LatLng mPickUpLatLng;
    LatLng mDropLatLng;
    Marker pickUpMarker;
    Marker dropMarker;
    /**
     * -1 until a vehicle image is tapped; book refuses to continue while it is negative.
     */
    int vehicle = -1;
    /**
     * Starts at the moment the fragment is created; the date and time pickers each change only
     * their own fields of it.
     */
    Calendar when = Calendar.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.map_fragment, container, false);
        MapView mapView = (MapView) mView.findViewById(R.id.map);
        // The MapView's lifecycle is driven by hand here: created with the saved state and resumed
        // at once, then the map is delivered later to onMapReady.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        // Initialises the Maps SDK so that BitmapDescriptorFactory can build marker icons in
        // showMarker.
        MapsInitializer.initialize(getActivity());
        mapView.getMapAsync(this);

        mPickUpEditText = (EditText) mView.findViewById(R.id.editTextPickup);
        mDropEditText = (EditText) mView.findViewById(R.id.editTextDrop);
        mPickUpEditText.setTypeface(Fonts.setFont(getActivity()));
        mDropEditText.setTypeface(Fonts.setFont(getActivity()));
        // Entering a field lists the recent places for it.
        mPickUpEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showRecentPlaces(0);
                }
            }
        });
        mDropEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showRecentPlaces(1);
                }
            }
        });
        mView.findViewById(R.id.buttonFindPickup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field's raw text is sent; findPlaces trims and encodes it.
                findPlaces(0, mPickUpEditText.getText().toString());
            }
        });
        mView.findViewById(R.id.buttonFindDrop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findPlaces(1, mDropEditText.getText().toString());
            }
        });
        placesList = (RecyclerView) mView.findViewById(R.id.recyclerPlaces);
        placesList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // As in the drawer, the click listener is attached whenever a row is attached, and the
        // tapped row's adapter position picks the place.
        placesList.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        choosePlace(placesList.getChildAdapterPosition(v));
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
        textViewRoute = (TextView) mView.findViewById(R.id.textViewRoute);

        vehicleImages[0] = (ImageView) mView.findViewById(R.id.imageViewMini);
        vehicleImages[1] = (ImageView) mView.findViewById(R.id.imageViewMaxi);
        vehicleImages[2] = (ImageView) mView.findViewById(R.id.imageViewMega);
        TextView[] fares = {(TextView) mView.findViewById(R.id.textViewMini),
                (TextView) mView.findViewById(R.id.textViewMaxi), (TextView) mView.findViewById(R.id.textViewMega)};
        // Created before the loop because each vehicle's fare row is read from it.
        dbHelper = new DBHelper(getActivity());
        for (int i = 0; i < 3; i++) {
            final int index = i;
            vehicleImages[i].setImageResource(VEHICLE_IMAGES[i]);
            vehicleImages[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseVehicle(index);
                }
            });
            // PRICING rows are looked up by the vehicle index as text: "0", "1" and "2".
            Cursor row = dbHelper.getData(i + "");
            // With no row, the fare label keeps whatever the layout gives it.
            if (row.moveToFirst()) {
                // The label has four lines: the name with the base fare and the distance it
                // covers, then the per-kilometre fare, then the per-minute fare, each amount in
                // rupees.
                fares[i].setText(row.getString(row.getColumnIndex(DBHelper.VEHICLE_NAME))
                        + "\n\u20b9" + row.getString(row.getColumnIndex(DBHelper.BASE_FARE))
                        + " upto " + row.getString(row.getColumnIndex(DBHelper.BASE_FARE_LIMIT)) + "Km"
                        + "\n\u20b9" + row.getString(row.getColumnIndex(DBHelper.PER_KM_FARE)) + "/Km"
                        + "\n\u20b9" + row.getString(row.getColumnIndex(DBHelper.RIDE_TIME_FARE)) + "/min");
            }
            row.close();
        }

        buttonDate = (Button) mView.findViewById(R.id.buttonDate);
        buttonTime = (Button) mView.findViewById(R.id.buttonTime);
        // Called before the listeners are set so both buttons show the starting date and time at
        // once.
        showWhen();
        buttonDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Only year, month and day change, so a time picked earlier is kept; the
                        // picker's month is 0-based like Calendar's.
                        when.set(year, month, dayOfMonth);
                        showWhen();
                    }
                }, when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        buttonTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // The dialog shows a 12-hour clock (false), but the picker reports 0–23,
                        // which suits HOUR_OF_DAY; seconds keep their value from creation.
                        when.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        when.set(Calendar.MINUTE, minute);
                        showWhen();
                    }
                }, when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE), false).show();
            }
        });
        helperSpinner = (Spinner) mView.findViewById(R.id.spinnerHelpers);
        // The selected position is sent as the helper count, so the order of helpers must not
        // change.
        helperSpinner.setAdapter(new SpinnerAdapter(helpers, getActivity()));
        floorSpinner = (Spinner) mView.findViewById(R.id.spinnerFloor);
        floorSpinner.setAdapter(new SpinnerAdapter(floors, getActivity()));

        mView.findViewById(R.id.buttonBook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                book();
            }
        });
        return mView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Markers chosen before this point were skipped by showMarker, so only later choices
        // appear on the map.
        map = googleMap;
    }

    /**
     * Lists the pickup (value 0) or drop (1) addresses of the previous orders cached in the
     * database, with the history icon.
     */
    void showRecentPlaces(int value) {
        // A new list, not a cleared one, so the adapter that shows the previous list is left
        // intact until showPlaces replaces it.
        places = new ArrayList<orderList>();
        // Only the first row is read; its LOCATIONS column holds a JSON object whose "data" array
        // lists the orders.
        Cursor cursor = dbHelper.getAllPreviousOrders();
        if (cursor.moveToFirst()) {
            try {
                // getString throws on a missing key, which ends the loop: orders read before that
                // one stay listed and the rest are dropped.
                JSONArray data = new JSONObject(cursor.getString(cursor.getColumnIndex(DBHelper.LOCATIONS))).getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject order = data.getJSONObject(i);
                    orderList place = new orderList();
                    place.setPickAdd(order.getString("pick_add"));
                    place.setPickLat(order.getString("pick_lat"));
                    place.setPickLon(order.getString("pick_lon"));
                    place.setDropAdd(order.getString("drop_add"));
                    place.setDropLat(order.getString("drop_lat"));
                    place.setDropLon(order.getString("drop_lon"));
                    places.add(place);
                }
            } catch (JSONException e) {
                AnalyticsHelper.logError(MapFragmentActivity.class.getSimpleName(), e.getMessage(), e);
            }
        }
        cursor.close();
        // Flag 1 is the history icon; findPlaces passes 0 for the marker icon.
        showPlaces(value, 1);
    }

    /**
     * Looks the address up with the geocoding service and lists what it finds, with the marker
     * icon, for the pickup (value 0) or the drop (1).
     */
    void findPlaces(final int value, String address) {
        // The trimmed text is percent-encoded, so "MG Road, Pune" is sent as
        // address=MG%20Road%2C%20Pune.
        final String url = getResources().getString(R.string.GEOCODE_URL) + "address=" + Uri.encode(address.trim());
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Runs off the main thread; the parsing below runs back on the main thread.
                return Webservices.GET(url);
            }

            @Override
            protected void onPostExecute(String result) {
                // The fragment may have been removed while the request ran; without it attached,
                // getActivity and the views must not be used.
                if (!isAdded()) {
                    return;
                }
                places = new ArrayList<orderList>();
                try {
                    // A bad reply ends parsing with the places found so far kept, and an empty
                    // list then leads to the popup below.
                    JSONArray results = new JSONObject(result).getJSONArray("results");
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject found = results.getJSONObject(i);
                        JSONObject location = found.getJSONObject("geometry").getJSONObject("location");
                        orderList place = new orderList();
                        // Both sides get the same result, so the list works whichever field it is
                        // shown for.
                        place.setPickAdd(found.getString("formatted_address"));
                        place.setDropAdd(found.getString("formatted_address"));
                        place.setPickLat(location.getString("lat"));
                        place.setDropLat(location.getString("lat"));
                        place.setPickLon(location.getString("lng"));
                        place.setDropLon(location.getString("lng"));
                        places.add(place);
                    }
                } catch (JSONException e) {
                    AnalyticsHelper.logError(MapFragmentActivity.class.getSimpleName(), e.getMessage(), e);
                }
                if (places.isEmpty()) {
                    CommonFunctions.showPopup(getActivity(), null, "No place found. Please try another address");
                }
                // Runs even when nothing was found, so the empty list replaces any rows listed
                // before.
                showPlaces(value, 0);
            }
        }.execute();
    }

    void showPlaces(int value, int flag) {
        // Remembered so that choosePlace knows which field a tapped row belongs to.
        placesFor = value;
        placesList.setAdapter(new PlacesAdapter(getActivity(), getActivity(), places, value, flag));
    }

    /** Takes the listed place as the pickup or the drop, marks it on the map and clears the list. */
    void choosePlace(int position) {
        orderList place = places.get(position);
        // placesFor 0 means the list was opened from the pickup field; anything else is treated as
        // the drop.
        if (placesFor == 0) {
            picAdd = place.getPickAdd();
            mPickUpLatLng = new LatLng(Double.parseDouble(place.getPickLat()), Double.parseDouble(place.getPickLon()));
            mPickUpEditText.setText(picAdd);
            // showMarker may create the marker, so its return value is kept for moving it next
            // time.
            pickUpMarker = showMarker(pickUpMarker, mPickUpLatLng, "Pickup", R.drawable.marker_pickup);
        } else {
            dropAdd = place.getDropAdd();
            mDropLatLng = new LatLng(Double.parseDouble(place.getDropLat()), Double.parseDouble(place.getDropLon()));
            mDropEditText.setText(dropAdd);
            dropMarker = showMarker(dropMarker, mDropLatLng, "Drop", R.drawable.marker);
        }
        // The list and adapter are cleared together so that a stale row cannot index the wrong
        // list.
        places = new ArrayList<orderList>();
        placesList.setAdapter(null);
        if (mPickUpLatLng != null && mDropLatLng != null) {
            float distance = distance();
            // A distance of 12340 m shows as "12.34Km"; duration gives about 1777 s, which integer
            // division by 60 turns into "29mins".
            textViewRoute.setText(new DecimalFormat("#.##").format(distance / 1000) + "Km, "
                    + Math.round(duration(distance)) / 60 + "mins");
        }
    }

    Marker showMarker(Marker marker, LatLng position, String title, int icon) {
        if (map == null) {
            // Before the map is ready nothing is drawn, and the marker passed in (null at first)
            // is returned unchanged.
            return marker;
        }
        if (marker == null) {
            marker = map.addMarker(new MarkerOptions().position(position).title(title)
                    .icon(BitmapDescriptorFactory.fromResource(icon)));
        } else {
            // An existing marker is moved instead of being re-added, so each side has at most one
            // marker.
            marker.setPosition(position);
        }
        // The camera centres on every chosen point at zoom 13.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(position).zoom(13).build()));
        return marker;
    }

    void chooseVehicle(int index) {
        vehicle = index;
        for (int i = 0; i < 3; i++) {
            // Only the chosen index gets the highlighted image; the other two are reset.
            vehicleImages[i].setImageResource(i == index ? VEHICLE_IMAGES_CHOSEN[i] : VEHICLE_IMAGES[i]);
        }
    }

    void showWhen() {
        // Locale.ENGLISH keeps the digits and the AM/PM text in the form the server reads,
        // whatever the device language.
        buttonDate.setText(new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(when.getTime()));
        buttonTime.setText(new SimpleDateFormat(TIME_FORMAT, Locale.ENGLISH).format(when.getTime()));
    }

    /** The straight-line distance from pickup to drop, in metres. */
    float distance() {
        float[] results = new float[1];
        // The result in metres is written to results[0]; both LatLngs must be set, which
        // choosePlace and book check before calling.
        Location.distanceBetween(mPickUpLatLng.latitude, mPickUpLatLng.longitude,
                mDropLatLng.latitude, mDropLatLng.longitude, results);
        return results[0];
    }

    /** Seconds to cover the distance (metres) at the average speed. */
    static float duration(float distance) {
        // 25 km/h is about 6.94 m/s, so 1000 m takes about 144 seconds.
        return distance / (AVERAGE_SPEED_KMPH * 1000 / 3600);
    }

    void book() {
        // The checks run in order and only the first missing choice is reported.
        if (mPickUpLatLng == null) {
            CommonFunctions.showPopup(getActivity(), null, "Please choose the pickup location");
        } else if (mDropLatLng == null) {
            CommonFunctions.showPopup(getActivity(), null, "Please choose the drop location");
        } else if (vehicle < 0) {
            CommonFunctions.showPopup(getActivity(), null, "Please choose a vehicle");
        } else {
            float distance = distance();
            Intent intent = new Intent(getActivity(), BookingActivity.class);
            intent.putExtra("pickUpLat", mPickUpLatLng.latitude);
            intent.putExtra("pickUpLng", mPickUpLatLng.longitude);
            intent.putExtra("dropLat", mDropLatLng.latitude);
            intent.putExtra("dropLng", mDropLatLng.longitude);
            // In metres and seconds, as BookingActivity reads them.
            intent.putExtra("distanceInKm", "" + distance);
            // Both values go as text, computed from the same straight-line distance.
            intent.putExtra("duration", "" + duration(distance));
            intent.putExtra("picAdd", picAdd);
            intent.putExtra("dropAdd", dropAdd);
            intent.putExtra("dateMonthYear", new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(when.getTime()));
            intent.putExtra("time", new SimpleDateFormat(TIME_FORMAT, Locale.ENGLISH).format(when.getTime()));
            intent.putExtra("vehicleString", VEHICLES[vehicle]);
            // The helper count goes as text but the floor as an int, so BookingActivity has to
            // read each one with the matching getter.
            intent.putExtra("helper", "" + helperSpinner.getSelectedItemPosition());
            intent.putExtra("floor", floorSpinner.getSelectedItemPosition());
            startActivity(intent);
        }
    }
}
