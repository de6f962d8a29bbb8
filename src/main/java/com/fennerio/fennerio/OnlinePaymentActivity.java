package com.fennerio.fennerio;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the payment page of the insta_link extra under the order_id extra as the title. Back
 * closes it.
 */
public class OnlinePaymentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_payment);
        setTitle(getIntent().getStringExtra("order_id"));
        WebView webView = (WebView) findViewById(R.id.webView);
        // The gateway's pages and redirects stay in this view instead of opening a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("insta_link"));
    }
}
