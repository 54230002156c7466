/*
 * Tests PushService's polling and notifications against a MockWebServer reached through the JVM
 * HTTP proxy settings, so the service's absolute URL lands on the mock. It covers starting the
 * service from the game with action 10007 and the POST body of ids already shown today. It also
 * covers posting each returned item as a notification, pruning older ids, and stopping the poll
 * thread on destroy. The last test sends a local notification with action 10003 that opens the
 * game when tapped.
 */
package com.valtavik.gamemania.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.valtavik.gamemania.MainActivity;

import layaair.game.Market.GameEngine;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    /**
     * Formatted with id, title number and page: format(ITEM, 5, 5, 1) gives id 5, title Bonus 5
     * and open page 1.
     */
    private static final String ITEM = "{\"id\":%d,\"title\":\"Bonus %d\",\"text\":\"Spin\",\"ticker\":\"New\",\"subText\":\"Daily\",\"open\":{\"page\":%d}}";
    private final MockWebServer server = new MockWebServer();
    private MainActivity activity;
    private NotificationManager notifications;

    @Before
    public void start() throws Exception {
        server.start();
        // With a proxy set, the request line carries the full URL, which is why request-line
        // checks use contains. Both properties are cleared after each test.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        activity = Robolectric.setupActivity(MainActivity.class);
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void stop() throws Exception {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    private void platform(String json) throws Exception {
        // Idling runs the main-thread work the message causes, such as starting the service.
        GameEngine.getInstance().game_plugin_get_runtime_proxy().SendMessageToPlatform(new JSONObject(json), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PushService startFromGame() throws Exception {
        platform("{\"action\":10007}");
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(PushService.ACTION, started.getAction());
        // Builds the service from the started intent and runs startCommand with flags 0 and start
        // id 1.
        return Robolectric.buildService(PushService.class, started).create().startCommand(0, 1).get();
    }

    private Notification shown(int id) {
        return shadowOf(notifications).getNotification(id);
    }

    @Test
    public void startFromGamePollsServerAndPostsEachNotification() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"data\":[" + String.format(ITEM, 5, 5, 1) + "," + String.format(ITEM, 6, 6, 2) + "]}"));
        PushService service = startFromGame();
        // Polling runs on a background thread, so the test waits up to 10 s for the request.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertTrue(request.getRequestLine(), request.getRequestLine().contains("http://192.168.0.178/main/api/notification"));
        // No ids are stored yet, so the id list is empty.
        assertEquals("id=", request.getBody().readUtf8());
        for (int i = 0; i < 100 && shadowOf(notifications).size() < 2; i++) Thread.sleep(50);
        assertEquals("Bonus 6", shadowOf(shown(6)).getContentTitle());
        // Each notification is posted under its item id.
        assertEquals("Spin", shadowOf(shown(5)).getContentText());

        // Reads the private poll thread so the test can check that onDestroy lets it end within 5
        // s.
        Field poller = PushService.class.getDeclaredField("thread");
        poller.setAccessible(true);
        Thread thread = (Thread) poller.get(service);
        service.onDestroy();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void postSendsTodaysIdsAndDropsOlderDays() throws Exception {
        SharedPreferences sp = activity.getSharedPreferences("notification", 0);
        long now = System.currentTimeMillis();
        // Stores one id shown now and one from two days ago, each as JSON with an id and a timer.
        sp.edit().putStringSet("rendData", new HashSet<String>(Arrays.asList("{\"id\":\"7\",\"timer\":" + now + "}",
                "{\"id\":\"3\",\"timer\":" + (now - TimeUnit.DAYS.toMillis(2)) + "}"))).commit();
        server.enqueue(new MockResponse().setBody("{\"data\":[" + String.format(ITEM, 9, 9, 3) + "]}"));
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"data\":[" + String.format(ITEM, 4, 4, 3) + "]}"));
        PushService service = Robolectric.buildService(PushService.class).create().get();

        // Called directly on the test thread. Only today's id 7 is sent, id 3 is dropped, and
        // reply item 9 is added to the stored set.
        service.post();
        assertEquals("id=7", server.takeRequest().getBody().readUtf8());
        Set<String> kept = new HashSet<String>();
        for (String s : sp.getStringSet("rendData", null)) kept.add(new JSONObject(s).getString("id"));
        assertEquals(new HashSet<String>(Arrays.asList("7", "9")), kept);

        service.post();
        // The ids are joined by a comma, encoded as %2C; set order is not fixed, so either order
        // passes. The 500 reply's item is not posted, which leaves one notification.
        assertTrue(Arrays.asList("id=7%2C9", "id=9%2C7").contains(server.takeRequest().getBody().readUtf8()));
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void localNotificationOpensGameWhenTapped() throws Exception {
        // An empty list means the started service posts nothing of its own.
        server.enqueue(new MockResponse().setBody("{\"data\":[]}"));
        startFromGame();
        platform("{\"action\":10003,\"data\":{\"title\":\"Match\",\"text\":\"Kick-off\",\"ticker\":\"Now\",\"subText\":\"Live\",\"open\":{\"page\":4}}}");
        // The local notification is posted under id 1.
        Notification notification = shown(1);
        assertEquals("Match", shadowOf(notification).getContentTitle());
        assertEquals("Kick-off", shadowOf(notification).getContentText());
        assertEquals("Now", notification.tickerText);
        assertEquals("Live", notification.extras.getString(Notification.EXTRA_SUB_TEXT));

        // Firing the tap intent is expected to start MainActivity with the open object, as JSON
        // text, in the open extra.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("{\"page\":4}", opened.getStringExtra("open"));
    }
}
