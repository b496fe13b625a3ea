/*
 * Tests DispatchPollingService under Robolectric against a fresh in-memory DispatchServer on a
 * free local port. Each test publishes that address in the bangbang.api system property and stores
 * a device token before it starts. Tests post notices with dispatch, run one service lifetime with
 * poll, then check the alerts on the dispatch channel or the saved preferences. Preferences
 * persist between polls within a test, so the order of dispatch and poll calls decides which
 * notices count as known backlog and which count as new.
 */
package com.belnotec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class DispatchPollingServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences(DispatchPollingService.PREFS, Context.MODE_PRIVATE);
    private HttpServer server;
    private String api;

    @Before public void startServer() throws Exception {
        server = DispatchServer.start(0);
        api = "http://127.0.0.1:" + server.getAddress().getPort() + "/_api/notifications";
        System.setProperty("bangbang.api", api);
        // This is the same token that dispatch sends in its header, since the stub files notices
        // per token.
        prefs.edit().putString(DispatchPollingService.KEY_DEVICE, "device-1234").apply();
    }

    @After public void stopServer() { server.stop(0); }

    @Test public void newOrderRingsOnceTheBacklogIsRecorded() throws Exception {
        // The first poll only records the backlog, so notice 1 raises no alert, but notice 42,
        // posted after that poll, does.
        dispatch("title=old&orderId=1");
        poll();
        assertEquals(0, alerts().size());
        dispatch("title=新派单&body=空调维修&orderId=42");
        poll();
        assertEquals("新派单 空调维修", text(alerts().get(0)));
        Intent open = shadowOf(alerts().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(42, open.getLongExtra("bangbang_order_id", 0));
    }

    @Test public void readAndSeenNoticesNeverRingAndMissingTextsFallBack() throws Exception {
        poll();
        // Notice 5 is marked read and notice 6 has neither title nor body, so only 6 alerts, and
        // its alert carries the fallback texts.
        dispatch("title=done&orderId=5&read=true");
        dispatch("orderId=6");
        poll();
        assertEquals(1, alerts().size());
        assertEquals("帮帮新派单 请立即查看服务任务", text(alerts().get(0)));
        // After the shade is cleared, a further poll must not alert again for the already seen
        // notice 6.
        context.getSystemService(NotificationManager.class).cancelAll();
        poll();
        assertEquals(0, alerts().size());
    }

    @Test public void nothingIsSavedWithoutAValidTokenOrA200AnswerOrAfterDestroy() throws Exception {
        prefs.edit().putString(DispatchPollingService.KEY_DEVICE, "bad token").apply();
        poll();
        prefs.edit().putString(DispatchPollingService.KEY_DEVICE, "device-1234").apply();
        // A service destroyed right after create must not save anything, and the sleep gives any
        // poll it began time to try.
        Robolectric.buildService(DispatchPollingService.class).create().destroy();
        Thread.sleep(2000);
        // The stub has no context at this path, so HttpServer answers 404 and the poll gets a
        // non-200 reply.
        System.setProperty("bangbang.api", api.replace("notifications", "missing"));
        poll();
        assertFalse(prefs.contains("initialized") || prefs.contains("seen_ids"));
    }

    @Test public void moreThan40SeenIdsShrinkToEveryIdOfTheAnswer() throws Exception {
        // Stale plus 41 new ids makes 42 seen ids, which is past 40, so the saved set must end up
        // as exactly ids 1 to 41 from the answer.
        prefs.edit().putStringSet("seen_ids", Set.of("stale")).apply();
        Set<String> answer = new HashSet<>();
        for (int id = 1; id <= 41; id++) {
            dispatch("orderId=" + id);
            answer.add(String.valueOf(id));
        }
        poll();
        assertEquals(answer, prefs.getStringSet("seen_ids", null));
    }

    /** Starts the service as the app does, lets its first poll run, then destroys it. */
    private void poll() throws Exception {
        var service = Robolectric.buildService(DispatchPollingService.class).create();
        assertEquals("bangbang_provider_monitor", shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        Thread.sleep(2000);
        service.destroy();
    }

    /**
     * Keeps only the dispatch channel, which leaves out the foreground notification on
     * bangbang_provider_monitor.
     */
    private List<Notification> alerts() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(notification -> notification.getChannelId().equals("bangbang_dispatch_v2")).collect(Collectors.toList());
    }

    private static String text(Notification alert) {
        return alert.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + alert.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    private void dispatch(String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(api).openConnection();
        // setDoOutput makes HttpURLConnection send a POST, which the stub needs before it adds the
        // notice.
        connection.setDoOutput(true);
        connection.setRequestProperty("X-Device-Token", "device-1234");
        connection.getOutputStream().write(form.getBytes("UTF-8"));
        assertEquals(200, connection.getResponseCode());
    }
}
