/*
 * Asks the user to pick one of four cities. Each button saves its city name and a selected flag
 * through setSharedPreferences, then opens DashboardActivity and finishes, so this screen is
 * removed from the back stack. Pressing Back also goes to the dashboard, but saves no city.
 */
package com.fennerio.fennerio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class CityActivity extends Activity {
	Button btncity1;
	Button btncity2;
	Button btncity3;
	Button btncity4;
	Typeface tf, tfb;
	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_activity);
		prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		tf = Typeface.createFromAsset(getAssets(), "fonts/roboto-regular.ttf");
		tfb = Typeface.createFromAsset(getAssets(), "fonts/roboto-regular.ttf");

		btncity1 = (Button) findViewById(R.id.btncity1);
		btncity2 = (Button) findViewById(R.id.btncity2);
		btncity3 = (Button) findViewById(R.id.btncity3);
		btncity4 = (Button) findViewById(R.id.btncity4);

		btncity1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSharedPreferences("Bangalore");

				Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
				startActivity(intent);
				finish();
			}

		});
		btncity2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSharedPreferences("Chennai");
				Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
				startActivity(intent);
				finish();
			}

		});
		btncity3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSharedPreferences("Hubli-Dharwad");
				Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
				startActivity(intent);
				finish();
			}

		});
		btncity4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSharedPreferences("Hyderabad");
				Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
				startActivity(intent);
				finish();
			}

		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Writes the city and the flag in two separate apply calls, both to the preferences file named
	 * after the package.
	 */
	public void setSharedPreferences(String city)
	{
		prefs.edit().putString(getResources().getString(R.string.cityName), city).apply();
		prefs.edit().putBoolean(getResources().getString(R.string.citySelected), true).apply();
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
		// CLEAR_TOP reuses a dashboard already in the task by closing the activities above it;
		// citySelected is left unchanged on this path.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

}
