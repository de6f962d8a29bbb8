/*
 * Builds the navigation drawer from a fixed list of NavigationItems and turns a tapped row's
 * adapter position into a screen through displayView. Each screen is a fragment placed in
 * container_body; the City entry starts another activity instead. The activity implements
 * ClickListener and CallbackListener only to pass those calls, and permission results, on to
 * whichever fragment shown() finds in the container. An optional newsLink extra starts a
 * DownloadImages task as soon as the activity is created.
 */
package com.fennerio.fennerio;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evbevex.DownloadImages;
import com.fennerio.adapters.NavigationDrawerAdapter;
import com.fennerio.dto.NavigationItem;
import com.fennerio.utils.CallbackListener;
import com.fennerio.utils.ClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the drawer's screens in container_body, opening on the booking screen. Dialogs and
 * permission results that reach the activity are handed on to the screen on display.
 */
public class DashboardActivity extends AppCompatActivity implements ClickListener, CallbackListener {
    DrawerLayout drawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        findViewById(R.id.buttonMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing false opens the drawer at once, without the slide animation.
                drawerLayout.openDrawer(GravityCompat.START, false);
            }
        });

        // Positions 3 (City) and 6 (Wallet) and the version footer last are fixed by the adapter.
        List<NavigationItem> items = new ArrayList<>();
        items.add(new NavigationItem("Book a truck", R.drawable.truck_marker));
        items.add(new NavigationItem("My orders", R.drawable.history));
        items.add(new NavigationItem("Profile", android.R.drawable.ic_menu_myplaces));
        items.add(new NavigationItem("City", R.drawable.marker));
        items.add(new NavigationItem("Refer friends", R.drawable.whatsapp));
        items.add(new NavigationItem("Cashback", android.R.drawable.ic_menu_recent_history));
        items.add(new NavigationItem("Wallet", R.drawable.paytm1));
        items.add(new NavigationItem("Contact us", android.R.drawable.ic_menu_call));
        // The footer shows the app's version name and uses icon 0; its position, 8, matches no
        // case in displayView, so tapping it only closes the drawer.
        items.add(new NavigationItem(CommonFunctions.getAppVersionName(this), 0));
        final RecyclerView drawerList = (RecyclerView) findViewById(R.id.drawerList);
        drawerList.setLayoutManager(new LinearLayoutManager(this));
        drawerList.setAdapter(new NavigationDrawerAdapter(this, this, items));
        // Rows are created and recycled by the RecyclerView, so the click listener is attached
        // whenever a row is attached to the window, not once when the adapter is set.
        drawerList.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The adapter position, not the view, picks the screen, so the order of
                        // items above must match the cases in displayView.
                        displayView(drawerList.getChildAdapterPosition(v));
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });

        // Only on first creation: after a re-creation the fragment manager restores the fragment
        // that was showing, and replacing it here would reset that screen to booking.
        if (savedInstanceState == null) {
            displayView(0);
        }
        // When the launching intent carries a newsLink, a DownloadImages task is started with it.
        String newsLink = getIntent().getStringExtra("newsLink");
        if (newsLink != null) {
            new DownloadImages(newsLink, this).execute();
        }
    }

    /**
     * Shows the drawer item at this position and closes the drawer. City opens CityActivity,
     * which comes back to a new dashboard; the footer does nothing.
     */
    public void displayView(int position) {
        // Stays null for City and for any position that has no case, so no fragment transaction is
        // made for those.
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new MapFragmentActivity();
                break;
            case 1:
                fragment = new TrackOrderDetail1();
                break;
            case 2:
                fragment = new UserUpdateFragment();
                break;
            case 3:
                startActivity(new Intent(this, CityActivity.class));
                // Finishing here removes this dashboard; CityActivity starts a new one when it
                // returns.
                finish();
                break;
            case 4:
                fragment = new ReferalFriends1();
                break;
            case 5:
                fragment = new CashBackFragment();
                break;
            case 6:
                fragment = new WalletFragment();
                break;
            case 7:
                fragment = new ContactUsFragment();
                break;
        }
        if (fragment != null) {
            // replace drops the previous fragment, and since nothing is added to the back stack,
            // Back leaves the activity instead of going to the previous screen.
            getSupportFragmentManager().beginTransaction().replace(R.id.container_body, fragment).commit();
        }
        // Runs for every position, including City and the footer.
        drawerLayout.closeDrawer(GravityCompat.START, false);
    }

    /**
     * Looks the fragment up each time instead of keeping a field, so the result always follows the
     * latest transaction; it is null before the first commit has run.
     */
    private Fragment shown() {
        return getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    @Override
    public void OnClicked() {
        // Calls that arrive while the shown fragment does not implement the interface are dropped.
        if (shown() instanceof ClickListener) {
            ((ClickListener) shown()).OnClicked();
        }
    }

    @Override
    public void callBack() {
        if (shown() instanceof CallbackListener) {
            ((CallbackListener) shown()).callBack();
        }
    }

    @Override
    public void callBack(String first, String second) {
        if (shown() instanceof CallbackListener) {
            ((CallbackListener) shown()).callBack(first, second);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (shown() != null) {
            // Every result is passed on whatever its request code, so the shown fragment must
            // check the code itself.
            shown().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
