/*
 * Checks MainActivity under Robolectric. A launch loads the home URL, starts the polling service,
 * requests the notification permission and drives the progress bar. The page interface saves the
 * token where the service looks for it, and an order id extra opens that order both at creation
 * and through a new intent.
 */
package com.belnotec.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Must match MainActivity's private HOME, which this copies.
     */
    private static final String HOME = "https://dispatch-service.example/";

    @Test public void launchLoadsHomeStartsTheServiceAndFollowsProgress() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        ProgressBar progressBar = activity.findViewById(R.id.progressBar);
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
        assertEquals(DispatchPollingService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // Holds only when Robolectric runs at API 33 or later, because the activity skips the
        // request below that level.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Calling the chrome client directly simulates page loading: 60 keeps the bar visible and
        // 100 hides it.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 60);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(60, progressBar.getProgress());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progressBar.getVisibility());
    }

    @Test public void pageHandsTheDeviceTokenToTheService() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((MainActivity) shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("BangBangApp")).setDeviceToken("device-1234");
        assertEquals("device-1234", activity.getSharedPreferences(DispatchPollingService.PREFS, Context.MODE_PRIVATE).getString(DispatchPollingService.KEY_DEVICE, null));
    }

    @Test public void orderIdOpensThatOrder() {
        // The extra must be a long, because getLongExtra returns its default 0 for an int value,
        // which would load the home page.
        Intent order = new Intent().putExtra("bangbang_order_id", 42L);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, order).setup();
        WebView webView = controller.get().findViewById(R.id.webview);
        assertEquals(HOME + "?orderId=42", shadowOf(webView).getLastLoadedUrl());
        // The same intent with a replaced extra, delivered through onNewIntent, reloads the
        // existing WebView.
        controller.newIntent(order.putExtra("bangbang_order_id", 7L));
        assertEquals(HOME + "?orderId=7", shadowOf(webView).getLastLoadedUrl());
    }
}
