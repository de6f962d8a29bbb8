package com.evbevex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.fennerio.fennerio.CommonFunctions;
import com.fennerio.utils.AnalyticsHelper;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches the image at requestUrl on a background thread into the bitmap field, then shows it as
 * the news dialog.
 */
public class DownloadImages extends AsyncTask<Object, Object, Object> {
    Activity mActivity;
    private FileOutputStream fos;
    private String imagename_;
    private String requestUrl;
    private Bitmap bitmap;

    public DownloadImages(String url, Activity context) {
        this.requestUrl = url;
        this.mActivity = context;
    }

    @Override
    protected Object doInBackground(Object... objects) {
        // On failure the error is logged and bitmap stays null. decodeStream also returns null for
        // data it cannot decode. The stream is closed either way.
        try (InputStream in = new URL(this.requestUrl).openConnection().getInputStream()) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            AnalyticsHelper.logError(mActivity.getLocalClassName(), "bitmap error", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        if (bitmap != null) {
            CommonFunctions.showNews(mActivity, mActivity, null, bitmap);
        }
    }
}
