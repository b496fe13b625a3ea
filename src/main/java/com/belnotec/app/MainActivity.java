/*
 * Shows the dispatch web page in a WebView, lets the page save a device token into the preferences
 * DispatchPollingService reads, and starts that service in the foreground. The launching intent
 * and any later one from onNewIntent both go through open, so an order id extra reloads the page
 * on that order.
 */
package com.belnotec.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

public class MainActivity extends Activity {
    // The host of DispatchPollingService.API.
    private static final String HOME = "https://dispatch-service.example/";
    private WebView webView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ProgressBar progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
                // Progress runs from 0 to 100: at 60 the bar is shown at 60, at 100 it is hidden,
                // and a later load that reports less shows it again.
                progressBar.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);
            }
        });
        webView.addJavascriptInterface(this, "BangBangApp");
        ContextCompat.startForegroundService(this, new Intent(this, DispatchPollingService.class));
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions skip
        // the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        open(getIntent());
    }

    // Alerts open with CLEAR_TOP | SINGLE_TOP, so a running activity gets their order here.
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); open(intent); }

    // Called by the page; the service checks the token before each poll.
    @JavascriptInterface public void setDeviceToken(String token) {
        getSharedPreferences(DispatchPollingService.PREFS, MODE_PRIVATE).edit().putString(DispatchPollingService.KEY_DEVICE, token).apply();
    }

    private void open(Intent intent) {
        // A missing extra reads as 0, so an id of 0 or below loads the home page, while 42 gives
        // HOME?orderId=42.
        long orderId = intent.getLongExtra("bangbang_order_id", 0);
        webView.loadUrl(orderId > 0 ? HOME + "?orderId=" + orderId : HOME);
    }
}
