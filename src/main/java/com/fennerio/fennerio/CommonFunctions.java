/*
 * Static helpers that inflate custom layouts into title-less dialogs with transparent backgrounds,
 * plus small utilities for the app version, title casing and password hashing. The dialogs cover
 * alerts, confirmations, payment choice, news images, web notifications, update prompts and trip
 * rating. Dialogs that must call back into the screen check whether the passed activity implements
 * CallbackListener. The payment dialog can open the rating dialog, and the rating dialog calls
 * sendRating, so the heading text set in makePaymentDialog travels through as the order identifier
 * posted to the rating web service. A shared-preferences file named after the package holds the
 * email, the update flag and the notification link that these helpers read, write or clear.
 */
package com.fennerio.fennerio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.database.DBHelper;
import com.fennerio.dto.Global;
import com.fennerio.utils.CallbackListener;
import com.evbevex.AsyncListner;
import com.evbevex.Webservices;
import com.evbevex.WebservicesArrayList;

import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONObject;

public class CommonFunctions {
    /**
     * Log tag, which is the simple class name, used by showNotification's log lines.
     */
    public static final String TAG = CommonFunctions.class.getSimpleName();

    /**
     * Shows a one-button message dialog built from the show_alert layout. The message, heading and
     * button all use a font loaded from assets on every call. The heading text is never set here,
     * so it keeps whatever the layout holds, and the OK button only dismisses.
     */
    public static void showPopup(final Context context, final View view, String message) {
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-regular.ttf");
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater baseInflater = LayoutInflater.from(context);
        View layout = baseInflater.inflate(R.layout.show_alert,null);
        TextView text = (TextView) layout.findViewById(R.id.textmessage);
        text.setTypeface(myTypeface);

        TextView textHeading = (TextView) layout.findViewById(R.id.text);

        textHeading.setTypeface(myTypeface);
        Button dialogButton = (Button) layout.findViewById(R.id.dialogButtonOK);
        dialogButton.setTypeface(myTypeface);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        text.setText(message);
        dialog.setContentView(layout);
        dialog.show();
    }

    /**
     * Behaves the same as showPopup but inflates show_alert1, so only the look, which comes from
     * that layout, differs.
     */
    public static void showPopup1(final Context context,final View view, String message) {
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-regular.ttf");

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater baseInflater = LayoutInflater.from(context);
        View layout = baseInflater.inflate(R.layout.show_alert1,null);
        TextView text = (TextView) layout.findViewById(R.id.textmessage);
        text.setTypeface(myTypeface);

        TextView textHeading = (TextView) layout.findViewById(R.id.text);

        textHeading.setTypeface(myTypeface);
        Button dialogButton = (Button) layout.findViewById(R.id.dialogButtonOK);
        dialogButton.setTypeface(myTypeface);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        text.setText(message);
        dialog.setContentView(layout);
        dialog.show();
    }

    /**
     * Variant of showPopup1 that also replaces the heading text with the given title.
     */
    public static void showPopupTilte(final Context context,final View view, String message,String Title) {

        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto-regular.ttf");

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater baseInflater = LayoutInflater.from(context);
        View layout = baseInflater.inflate(R.layout.show_alert1,null);
        TextView text = (TextView) layout.findViewById(R.id.textmessage);
        text.setTypeface(myTypeface);

        TextView textHeading = (TextView) layout.findViewById(R.id.text);
        textHeading.setText(Title);

        textHeading.setTypeface(myTypeface);
        Button dialogButton = (Button) layout.findViewById(R.id.dialogButtonOK);
        dialogButton.setTypeface(myTypeface);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        text.setText(message);
        dialog.setContentView(layout);
        dialog.show();
    }

    /**
     * Two-button confirmation whose message, title and button labels are passed in. Fonts come
     * from Fonts.setFont(activity), so activity must be non-null even though context builds the
     * dialog.
     */
    public static void confirmationDialog(final Context context,  final Activity activity,String message
            ,String Title,
            String okText,String noText) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater baseInflater = LayoutInflater.from(context);
        View layout = baseInflater.inflate(R.layout.confirmation_dialog, null);
        TextView text = (TextView) layout.findViewById(R.id.textmessage);
        text.setTypeface(Fonts.setFont(activity));

        TextView textHeading = (TextView) layout.findViewById(R.id.text);
        textHeading.setText(Title);

        textHeading.setTypeface(Fonts.setFont(activity));
        Button dialogButtonOK = (Button) layout.findViewById(R.id.dialogButtonOK);
        dialogButtonOK.setTypeface(Fonts.setFont(activity));
        dialogButtonOK.setText(okText);

        Button dialogButtonno = (Button) layout.findViewById(R.id.dialogButtonNo);
        dialogButtonno.setTypeface(Fonts.setFont(activity));
        dialogButtonno.setText(noText);

        dialogButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed only inside this check. If the activity does not
                // implement CallbackListener, OK does nothing and the dialog stays open until the
                // other button is pressed.
                if (activity instanceof CallbackListener) {
                    ((CallbackListener) activity).callBack();
                    dialog.dismiss();
                }
            }
        });
        dialogButtonno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        text.setText(message);
        dialog.setContentView(layout);
        dialog.show();
    }

    /**
     * Uses a stock AlertDialog with a fixed title. setCancelable(false) means the back key cannot
     * close it, so OK is the only way out.
     */
    public static void showMessage(final Context context, final View view, String message) {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
        alertbox.setCancelable(false);
        alertbox.setMessage(message);
        alertbox.setTitle("Lot Trucks");
        alertbox.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // With a null view, OK only closes the box. Otherwise context is cast to
                        // FragmentActivity, so callers passing a view must pass a
                        // FragmentActivity, and the main container is swapped for a fresh
                        // MapFragmentActivity.
                        if (view != null) {
                            view.requestFocus();
                            ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.container_body, new MapFragmentActivity()).commit();
                        }
                    }
                });

        alertbox.show();
    }

    /**
     * Payment-choice dialog for one order. Title is shown as the heading, and that heading text is
     * later used to cancel the order's notification, delete its temporary database row and open
     * the rating dialog, so Title must be the order identifier.
     */
    public static void makePaymentDialog(final Context context, final Activity activity,View view,String message,String Title,
                                        final String link) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater baseInflater = LayoutInflater.from(context);
        View layout = baseInflater.inflate(R.layout.make_payment, null);
        TextView text = (TextView) layout.findViewById(R.id.textmessage);
        text.setTypeface(Fonts.setFont(activity));

        final TextView textHeading = (TextView) layout.findViewById(R.id.text);
        textHeading.setText(Title);
        textHeading.setTypeface(Fonts.setFont(activity));
        Button dialogButtonOK = (Button) layout.findViewById(R.id.dialogButtonOnline);

        // Patterns.WEB_URL decides whether online payment is offered: when link is not a web
        // address, the online button is hidden and only cash and close remain.
        if(!Patterns.WEB_URL.matcher(link).matches()){
            dialogButtonOK.setVisibility(View.GONE);
        }
        dialogButtonOK.setTypeface(Fonts.setFont(activity));

        dialogButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The online path cancels the notification and hands the link and order heading to
                // the activity. Unlike the cash and close paths, it leaves the temporary record in
                // place.
                Global.cancelNotification(textHeading.getText().toString(),context);
                dialog.dismiss();
                if (activity instanceof CallbackListener) {
                    ((CallbackListener) activity).callBack(link,textHeading.getText().toString());
                }

            }
        });

        Button dialogButtonnCash = (Button) layout.findViewById(R.id.dialogButtonCash);
        dialogButtonnCash.setTypeface(Fonts.setFont(activity));
        dialogButtonnCash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cash path clears the notification and the temporary record, then opens
                // customerRating for the same order, with activity serving as both context and
                // activity.
                Global.cancelNotification(textHeading.getText().toString(),context);
                new DBHelper(context).deleteTempRecord(textHeading.getText().toString());
                CommonFunctions.customerRating(activity,activity,null,textHeading.getText().toString() );
                dialog.dismiss();
            }
        });

        // Close does the same cleanup as cash but skips the rating prompt.
        ImageView close = (ImageView)layout.findViewById(R.id.imageViewClose);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.cancelNotification(textHeading.getText().toString(),context);
                new DBHelper(context).deleteTempRecord(textHeading.getText().toString());
                dialog.dismiss();
            }
        });

        text.setText(message);
        dialog.setContentView(layout);
        // Neither outside touches nor the back key can dismiss this dialog, so one of its three
        // controls must be used.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Shows the bitmap as the background of the news image view inside a dialog that only the
     * close icon dismisses.
     */
    public static void showNews(final Context context, final Activity activity,View view,Bitmap bmp) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater baseInflater = LayoutInflater.from(context);
        View layout = baseInflater.inflate(R.layout.shownews, null);

        // Wrapping the bitmap with the context's Resources gives the drawable the screen's
        // density.
        BitmapDrawable bd = new BitmapDrawable(context.getResources(),bmp);

        ImageView ivNews = (ImageView) layout.findViewById(R.id.imageViewNews);
        ivNews.setBackground(bd);

        final ImageView close = (ImageView) layout.findViewById(R.id.imageViewClose);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }
    /**
     * Returns the installed package's integer versionCode, looked up through the package manager
     * with no flags.
     */
    public static int getAppVersion(Activity activity){
        PackageManager pm = activity.getPackageManager();
        PackageInfo pInfo = null;

        try {
            pInfo = pm.getPackageInfo(activity.getPackageName(), 0);

        } catch (Exception e) {
        }
        return pInfo.versionCode;
    }
    /**
     * Same lookup as getAppVersion, but returns the display versionName string.
     */
    public static String getAppVersionName(Activity activity){
        PackageManager pm = activity.getPackageManager();
        PackageInfo pInfo = null;

        try {
            pInfo = pm.getPackageInfo(activity.getPackageName(), 0);

        } catch (Exception e) {
        }
        return pInfo.versionName;
    }
    /**
     * Loads the page at link into a web view inside a dialog that cannot be cancelled, with
     * JavaScript and script-opened windows enabled.
     */
    public static void showNotification(final Context context, final Activity activity, String link) {
        // Passes null rather than an order heading, unlike the payment dialog's calls to the same
        // method.
        Global.cancelNotification(null,context);
        Log.i(TAG,"showNotifications : Enter "+link);
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater baseInflater = LayoutInflater.from(context);
        View layout = baseInflater.inflate(R.layout.notificationwebview, null);

        WebView browser = (WebView) layout.findViewById(R.id.webView);
        browser.loadUrl(link);
        browser.clearCache(true);
        browser.clearHistory();
        WebSettings settings = browser.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        ImageView close = (ImageView) layout.findViewById(R.id.imageViewClose);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Closing removes the stored notification link from the package-named preferences.
                // commit writes the removal synchronously before returning.
                SharedPreferences prefs = activity.getSharedPreferences(
                        activity.getPackageName(), Context.MODE_PRIVATE);

                prefs.edit().remove(activity.getResources().getString(R.string.lotNotificationLink)).commit();
            }
        });

        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        Log.i(TAG,"Dialog display success");
        dialog.show();
    }

    /**
     * Update prompt with a single button. The dialog cannot be cancelled, so the only way out is
     * the button that opens the app's store listing.
     */
    public static void updateApp(final Context context, final Activity activity,View view,String message,String Title) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater baseInflater = LayoutInflater.from(context);
        View layout = baseInflater.inflate(R.layout.app_update_alert, null);
        TextView text = (TextView) layout.findViewById(R.id.textmessage);
        text.setTypeface(Fonts.setFont(activity));

        TextView textHeading = (TextView) layout.findViewById(R.id.text);
        textHeading.setTypeface(Fonts.setFont(activity));
        textHeading.setText(Title);

        Button dialogButtonOK = (Button) layout.findViewById(R.id.dialogButtonOK);
        dialogButtonOK.setTypeface(Fonts.setFont(activity));

        dialogButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = context.getSharedPreferences(
                        context.getPackageName(), Context.MODE_PRIVATE);
                dialog.dismiss();
                // The appUpdate flag is cleared before the store page is launched, so it stays
                // false even if the launch below fails.
                prefs.edit().putBoolean(activity.getResources().getString(R.string.appUpdate),false).apply();

                // If no app can handle the store URL, startActivity throws; the exception is
                // caught here and reported with a toast.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.fennerio.fennerio&hl=en"));
                    context.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(context, "Unable to Connect Try Again...",
                            Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });

        text.setText(message);
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }
    /**
     * Converts to title case the first character of the string and the first character after each
     * run of spaces, leaving every other character untouched; for example, "hello wORLD" becomes
     * "Hello WORLD". A null str throws from toCharArray.
     */
    public static String toTitleCase(String str) {

        StringBuilder s= new StringBuilder();
        boolean nextTitleCase = true;

        for(char c: str.toCharArray()){

            // isSpaceChar counts only Unicode space separators, so a tab does not start a new
            // word: "a\tb" gives "A\tb".
            if(Character.isSpaceChar(c)){
                nextTitleCase = true;
            }else if(nextTitleCase){
                c = Character.toTitleCase(c);
                nextTitleCase = false;
            }
            s.append(c);
        }
        return s.toString();
    }

    /**
     * The form in which a password is kept in the preferences: a SHA-256 hex digest of the mobile
     * number, a colon and the password, so the password itself is never stored.
     */
    public static String hashPassword(String mobile, String password) {
        try {
            // The mobile number is joined ahead of the password, so "m" and "pw" digest the UTF-8
            // bytes of "m:pw". Checked exceptions from the algorithm lookup or the encoding are
            // rethrown unchecked.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((mobile + ":" + password).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x on a byte prints its unsigned value as two lowercase digits, so -1 becomes
                // "ff" and 10 becomes "0a"; the 32-byte digest therefore yields 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Posts one order's trip and driver ratings, plus the review text, to the rate-trip endpoint
     * as name/value pairs. Ratings arrive as float strings such as "4.0".
     */
    public static void  sendRating(String tripRating, String driverRating, String tripId , String review,
                                        final Activity mActivity){
        SharedPreferences prefs = mActivity.getSharedPreferences(
                mActivity.getPackageName(), Context.MODE_PRIVATE);

        ArrayList<WebservicesArrayList> thingsPropertyList = new ArrayList<WebservicesArrayList>();

        WebservicesArrayList js = new WebservicesArrayList();
        js.setName("email");
        // The email comes from the package-named preferences and falls back to "" when none is
        // stored.
        js.setValue(prefs.getString(mActivity.getResources().getString(R.string.Email) , ""));
        thingsPropertyList.add(js);
        WebservicesArrayList js3 = new WebservicesArrayList();
        js3.setName("trating");
        js3.setValue(tripRating);
        thingsPropertyList.add(js3);

        WebservicesArrayList js1 = new WebservicesArrayList();
        js1.setName("trip_id");
        js1.setValue(tripId);
        thingsPropertyList.add(js1);

        js3 = new WebservicesArrayList();
        js3.setName("drating");
        js3.setValue(driverRating);
        thingsPropertyList.add(js3);

        js3 = new WebservicesArrayList();
        js3.setName("review");
        js3.setValue(review);
        thingsPropertyList.add(js3);



        // The endpoint is the base URL resource followed by the RATE_TRIP path resource.
        Webservices webservices = new Webservices(mActivity, thingsPropertyList
                , mActivity.getResources().getString(R.string.URL) + mActivity.getResources().getString(R.string.RATE_TRIP), null, mActivity);
        webservices.setListener(new AsyncListner() {

            @Override
            @SuppressLint("NewApi")
            public void onComplete(String result) {
                try {
                    // Only a non-empty reply is parsed. A JSON reply whose status is false
                    // produces a toast, and a true status needs no action.
                    if(result.length()>0){
                        JSONObject obj = new JSONObject(result);
                        boolean status = obj.getBoolean("status");
                        if(!status){
                            Toast.makeText(mActivity.getApplicationContext(), "Only completed orders can be reviewed", Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (Exception e) {
                }

            }
        });
    }

    /**
     * Rating dialog for orderId with two star bars and a comment box. Submit sends through
     * sendRating, and cancel just closes the dialog.
     */
    public static void customerRating(final Context context, final Activity activity,View view,String orderId) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LayoutInflater baseInflater = LayoutInflater.from(context);
        View layout = baseInflater.inflate(R.layout.rating, null);
        final TextView textViewOrderId = (TextView) layout.findViewById(R.id.textviewOrderId);
        final RatingBar tripRating = (RatingBar) layout.findViewById(R.id.tripRating);
        final RatingBar driverRating = (RatingBar) layout.findViewById(R.id.driverRating);
        final EditText editTextReview = (EditText) layout.findViewById(R.id.editTextComment);
        // Final copy of orderId so the submit listener can read it.
        final String order = orderId;

        textViewOrderId.setTypeface(Fonts.setFont(activity));
        textViewOrderId.setText(orderId);

        editTextReview.setTypeface(Fonts.setFont(activity));
        Button dialogButtonOK = (Button) layout.findViewById(R.id.btnSubmit);
        TextView textServiceRating = (TextView) layout.findViewById(R.id.textviewService);
        textServiceRating.setTypeface(Fonts.setFont(activity));
        TextView textDriverRating = (TextView) layout.findViewById(R.id.textviewDriver);
        textDriverRating.setTypeface(Fonts.setFont(activity));

        dialogButtonOK.setTypeface(Fonts.setFont(activity));

        dialogButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submission is refused only when both bars are zero. Rating just one, for example
                // trip 3 and driver 0, sends "3.0" and "0.0".
                if(!(tripRating.getRating() > 0.0f) && !(driverRating.getRating() > 0.0f)){
                    Toast.makeText(context, "Rating is mandatory", Toast.LENGTH_LONG).show();
                }else{
                    sendRating(String.valueOf(tripRating.getRating()),String.valueOf(driverRating.getRating()),order,editTextReview.getText().toString(),activity);

                    dialog.dismiss();
                }
            }
        });

        Button dialogButtonCancel = (Button) layout.findViewById(R.id.btnCancel);
        dialogButtonCancel.setTypeface(Fonts.setFont(activity));
        dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(layout);
        // The dialog cannot be cancelled, so submit or cancel must be pressed.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }


}
