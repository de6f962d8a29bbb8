/*
 * Sends HTTP requests on background threads while a progress dialog is shown. The five-argument
 * constructor starts a multipart POST at once: it sends the name/value list as text parts, and an
 * optional file as "zip_file". The response text is then handed to the listener. The two-argument
 * constructor starts a plain GET through HttpURLConnection; that body is only checked for
 * emptiness to decide on a toast. Both tasks start inside the constructor, so setListener must be
 * called before the POST task's onPostExecute runs, for example on the main thread right after
 * construction.
 */
package com.evbevex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.fennerio.fennerio.Fonts;
import com.fennerio.fennerio.R;
import com.fennerio.fennerio.SplashScreen;
import com.fennerio.fennerio.Validations;
import com.fennerio.utils.AnalyticsHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Webservices {
	Context mContext;
	Activity mActivity;
	/**
	 * Defaults to an empty list, so the POST loop adds no text parts unless the five-argument
	 * constructor supplies a list.
	 */
	ArrayList<WebservicesArrayList> mArrayList = new ArrayList<WebservicesArrayList>();
	/**
	 * Receives the POST response text; only the POST task calls it.
	 */
	AsyncListner asyncListner;
	public static final String TAG = "Webservices";
	
	/**
	 * When non-null, POST attaches this file; when null, POST instead sets explicit connect and
	 * socket timeouts.
	 */
	String filePathString;
	public static final int TIME = 6000;

	/**
	 * mActivity stays null here, so the GET dialog label keeps its layout's default typeface.
	 */
	public Webservices(Context mContext, String requestURL) {
		this.mContext = mContext;
		HttpGetAsyncTask httpGetAsyncTask = new HttpGetAsyncTask();
		httpGetAsyncTask.execute(requestURL);

	}

	public Webservices(Context mContext,
			ArrayList<WebservicesArrayList> mArrayList, String requestURL,
			String filePathString, Activity mActivity) {
		this.mContext = mContext;
		this.mArrayList = mArrayList;
		this.mActivity = mActivity;
		this.filePathString = filePathString;

		HttpAsyncTask httpAsyncTask = new HttpAsyncTask();
		httpAsyncTask.execute(requestURL);
	}

	private class HttpAsyncTask extends AsyncTask<String, Void, String> {
		Dialog dialog;
	
		@Override
		protected void onPreExecute() {
			// Returning early when offline only skips the dialog; the POST itself was already
			// queued and still runs.
			if(mContext!=null){
				if(!Validations.isNetworkConnected(mContext)){
					Toast.makeText(mContext, "No Internet Connection. Please try later", Toast.LENGTH_SHORT).show();
					
					return;
				}
				Log.i(TAG,"Activity Name :"+mActivity);
				
				// On the splash screen no dialog is built, so dialog stays null and onPostExecute
				// skips the dismiss.
				if(!(mActivity instanceof SplashScreen)){
					dialog = new Dialog(mContext);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
					View dialogView = LayoutInflater.from(mContext).inflate(R.layout.customprogressdialog,null);
					if (mActivity != null) {
						TextView dialogTxt = (TextView) dialogView.findViewById(R.id.lblmessage);
						dialogTxt.setTypeface(Fonts.setFontSemiBold(mActivity));
					}
					dialog.setContentView(dialogView);
					dialog.show();
				}
			}
		}
		
		@Override
		protected String doInBackground(String... urls) {

			return POST(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			int size = result.length();
			// result is never null here, because POST returns "" when it fails. The listener is
			// called before the dialog is dismissed.
			asyncListner.onComplete(result);

			// Any exception thrown while dismissing is swallowed, so a dialog whose window has
			// already gone does not crash the callback.
			try {
				if (mContext != null) {
					if(dialog!=null){
						if(dialog.isShowing()){
							dialog.dismiss();
						}
					}
					
				
				}
			} catch (Exception e) {
				
			}

		}
	}

	private class HttpGetAsyncTask extends AsyncTask<String, Void, String> {
		Dialog dialog;
		@Override
		protected void onPreExecute() {
			// When offline, this shows a toast and skips the dialog, but the download still runs
			// in the background.
			if(!Validations.isNetworkConnected(mContext)){
				Toast.makeText(mContext, "No Internet Connection. Please try later", Toast.LENGTH_SHORT).show();
				return;
			}
			if(mContext!=null){
				
				dialog = new Dialog(mContext);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				View dialogView = LayoutInflater.from(mContext).inflate(R.layout.customprogressdialog,null);
				if (mActivity != null) {
					TextView dialogTxt = (TextView) dialogView.findViewById(R.id.lblmessage);
					dialogTxt.setTypeface(Fonts.setFontSemiBold(mActivity));
				}
				dialog.setContentView(dialogView);
				dialog.show();
			}
		}

		@Override
		protected String doInBackground(String... urls) {

			try {
				// downloadUrl returns null on connection errors; IOExceptions raised while reading
				// the body are caught here and also become null.
				return downloadUrl(urls[0]);
			} catch (IOException e) {
				AnalyticsHelper.logError(WebService.class.getSimpleName(), e.getMessage(), e);
				Log.d("Debug", "" + e.getStackTrace());
				Log.d("Debug", "dono");
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d("Debug", "onPost");
			// A null result (failure) gets no toast; only a successful request with an empty body
			// shows this message.
			if (result != null && result.length() == 0) {
				Toast.makeText(mContext, "No response from server. Please try later",
						Toast.LENGTH_SHORT).show();
			}

			if (mContext != null) {
				if(dialog!=null){
					if(dialog.isShowing()){
						dialog.dismiss();
					}
				}
			}

		}
	}

	/**
	 * Builds a multipart POST from filePathString and mArrayList and returns the body with its
	 * lines joined. It returns "" on any exception, including a response with no entity, and "Did
	 * not work!" if the content stream is null.
	 */
	private String POST(String requestURL) {
		InputStream inputStream = null;
		String result = "";
		try {
			HttpClient httpclient = new DefaultHttpClient();

			// Timeouts apply only without a file: 60000 ms means 60 s to connect and 120000 ms
			// means 2 min between reads. Uploads keep the client defaults.
			if (filePathString == null) {
				HttpParams httpParameters = httpclient.getParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						60000);
				HttpConnectionParams.setSoTimeout(httpParameters, 120000);
			}

			HttpPost httppost = new HttpPost(requestURL);
			
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			

			if(filePathString!=null){
				File file = new File(filePathString);
				Log.d("**** File path",file.getAbsolutePath()+"-->");
				FileBody filebody = new FileBody(file);
				reqEntity.addPart("zip_file", filebody);
			}
			
		
			// Each pair becomes one text part, in list order; repeated names are sent as separate
			// parts.
			for (int i = 0; i < mArrayList.size(); i++) {
				reqEntity.addPart(mArrayList.get(i).getName(),
						new StringBody(mArrayList.get(i).getValue()));
				Log.d(TAG,mArrayList.get(i).getName() + ":"
						+ mArrayList.get(i).getValue());
			}
			Log.d(TAG,reqEntity.toString());
			httppost.setEntity(reqEntity);

			Log.d(TAG,httppost + "--");

			HttpResponse httpResponse = httpclient.execute(httppost);
			Log.d(TAG,httpResponse + "--");
			inputStream = httpResponse.getEntity().getContent();

			Log.d(TAG,inputStream + "--");
			// convert inputstream to string
			if (inputStream != null) {
				result = convertInputStreamToString(inputStream);
				Log.d(TAG,"result " + result);
			} else {
				result = "Did not work!";
				Log.d(TAG,"else " + "Did not work!");
			}

		} catch (Exception e) {
			AnalyticsHelper.logError(WebService.class.getSimpleName(), e.getMessage(), e);
			Log.d(TAG,"" + e.getLocalizedMessage());
		}
		Log.d(TAG,result);
		return result;

	}

	/**
	 * Returns true only when an active network exists and reports connected; false when there is
	 * no active network.
	 */
	public boolean isConnected() {
		ConnectivityManager connMgr = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Must be called before the POST task completes, or onPostExecute has no listener to call.
	 */
	public void setListener(AsyncListner asyncListner) {
		this.asyncListner = asyncListner;
	}

	/**
	 * readLine strips line terminators, so a body of "a\nb" becomes "ab". Bytes are decoded with
	 * the platform default charset, and the stream is closed after reading.
	 */
	private static String convertInputStreamToString(InputStream inputStream)
			throws IOException {
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(inputStream));
		String line = "";
		String result = "";
		while ((line = bufferedReader.readLine()) != null)
			result += line;

		inputStream.close();
		return result;

	}

	/**
	 * Synchronous GET with no timeouts set, so it must run off the main thread. It returns "" if
	 * anything throws.
	 */
	public static String GET(String url) {
		InputStream inputStream = null;
		String result = "";
		try {

			// create HttpClient
			HttpClient httpclient = new DefaultHttpClient();

			// make GET request to the given URL
			HttpResponse httpResponse = httpclient.execute(new HttpGet(url));

			// receive response as inputStream
			inputStream = httpResponse.getEntity().getContent();

			// convert inputstream to string
			if (inputStream != null)
				result = convertInputStreamToString(inputStream);
			else
				result = "Did not work!";

		} catch (Exception e) {
			AnalyticsHelper.logError(WebService.class.getSimpleName(), e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Uses a 10 s read timeout and a 15 s connect timeout. Any failure up to obtaining the stream
	 * returns null; for HttpURLConnection this includes error statuses of 400 and above, where
	 * getInputStream throws.
	 */
	private String downloadUrl(String myurl) throws IOException {
		InputStream is = null;
		// Stays -1 in the failure log when the error happens before a status code is read.
		int response = -1;
		try {
			URL url = new URL(myurl);
			try {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000 /* milliseconds */);
			conn.setConnectTimeout(15000 /* milliseconds */);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			// Starts the query
			conn.connect();
			response = conn.getResponseCode();
			Log.d("Debug", "The response is: " + response);
			is = conn.getInputStream();
			} catch (Exception ex) {
				AnalyticsHelper.logError(WebService.class.getSimpleName(), ex.getMessage(), ex);
				Log.d("Debug", "exxxx " + response+"sas"+ex.getStackTrace().toString());
				return null;
			}
			// Convert the InputStream into a string
			String contentAsString = convertInputStreamToString(is);

			return contentAsString;

			// Makes sure that the InputStream is closed after the app is
			// finished using it.
		} finally {
			// Closes the stream on every exit path, including when the conversion throws partway
			// through reading.
			if (is != null) {
				is.close();
			}
		}
	}


}
