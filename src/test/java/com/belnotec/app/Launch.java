/*
 * Runs the app in Robolectric as a session to watch rather than as an assertion. It launches
 * MainActivity as the launcher would, hands the token in through the page's interface object and
 * prints the loaded URL. It then builds the service from the intent the activity started and
 * delivers a start command. For a number of seconds it prints every new notification each half
 * second, with the order id when the notification opens one.
 */
package com.belnotec.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start command; the plain `mvn test` leaves it out. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        ((MainActivity) shadowOf(webView).getJavascriptInterface("BangBangApp")).setDeviceToken("device-1234");
        System.out.println("WebView loaded " + shadowOf(webView).getLastLoadedUrl());
        Robolectric.buildService(DispatchPollingService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        Set<Notification> printed = new HashSet<>();
        // Long.getLong reads the seconds system property, so -Dseconds=10 runs for 10 000 ms, and
        // without the property the run lasts 60 s.
        for (long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60); System.currentTimeMillis() < end; Thread.sleep(500)) {
            for (Notification notification : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
                if (printed.add(notification)) System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                        + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + (notification.contentIntent == null ? ""
                        : " | order " + shadowOf(notification.contentIntent).getSavedIntent().getLongExtra("bangbang_order_id", 0)));
            }
        }
    }
}
