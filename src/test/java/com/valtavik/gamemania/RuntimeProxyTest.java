/*
 * Drives the RuntimeProxy that MainActivity gives the engine, sending JSON messages keyed by a
 * numeric action. Each test checks the effect its action has: web layout visibility, device-info
 * replies, script URLs loaded into the page, the stored token, toasts, chooser intents, log lines
 * or finishing. Replies come back through a callback into results, and every test starts from a
 * fresh activity.
 */
package com.valtavik.gamemania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.valtavik.gamemania.net.RequestBuilder;
import com.valtavik.gamemania.notification.PushService;

import layaair.game.IMarket.IPluginRuntimeProxy;
import layaair.game.Market.GameEngine;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RuntimeProxyTest {
    private MainActivity activity;
    private IPluginRuntimeProxy proxy;
    private WebViewLayout web;
    private final List<JSONObject> results = new ArrayList<JSONObject>();

    @Before
    public void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        proxy = GameEngine.getInstance().game_plugin_get_runtime_proxy();
        web = (WebViewLayout) activity.findViewById(R.id.web_view_layout);
    }

    /**
     * Passes results::add as the reply callback, then idles the main looper so work posted to the
     * main thread, and any broadcasts, have run before the test asserts.
     */
    private void send(String json) throws Exception {
        proxy.SendMessageToPlatform(new JSONObject(json), results::add);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * onNewIntent with a webviewUrl extra makes the web layout visible and loads that URL, as
     * MainActivity.openWeb does.
     */
    private void openWeb() {
        activity.onNewIntent(new Intent().putExtra("webviewUrl", "http://game.test/sports"));
    }

    /**
     * Returns the last URL loaded into the inner WebView, including javascript: URLs used to call
     * page functions.
     */
    private String lastUrl() {
        return shadowOf((WebView) activity.findViewById(R.id.webViewUI)).getLastLoadedUrl();
    }

    /**
     * Takes the next started activity, requires it to be a chooser and returns the intent wrapped
     * inside it. Each call consumes one started activity.
     */
    private Intent chosen() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void engineAsksForValues() {
        // The expected value is the cache dir's parent plus a slash: for /data/data/app/cache it
        // would be /data/data/app/.
        String cache = activity.getCacheDir().getParent() + "/";
        assertEquals(cache, proxy.laya_get_value("CacheDir"));
        assertEquals("", proxy.laya_get_value("ExpansionMainPath"));
        assertEquals("", proxy.laya_get_value("expansionpatchpath"));
        assertNull(proxy.laya_get_value("Other"));
    }

    @Test
    public void closeWebHidesWebView() throws Exception {
        openWeb();
        assertEquals(View.VISIBLE, web.getVisibility());
        send("{\"action\":10000}");
        assertEquals(View.INVISIBLE, web.getVisibility());
    }

    @Test
    public void deviceInfoKeepsItsId() throws Exception {
        send("{\"action\":10001}");
        send("{\"action\":10001}");
        JSONObject info = results.get(0);
        assertEquals("com.valtavik.gamemania", info.getString("pkName"));
        assertEquals("1.0", info.getString("versionName"));
        assertEquals(1, info.getInt("versionCode"));
        assertTrue(info.has("model") && info.has("carrier"));
        // 36 is the length of a UUID's text form, with hyphens.
        assertEquals(36, info.getString("imei").length());
        assertEquals(info.getString("imei"), results.get(1).getString("imei"));
    }

    @Test
    public void backHomeCheckOnlyReachesVisibleWebView() throws Exception {
        openWeb();
        send("{\"action\":10002}");
        assertEquals("javascript:IsBackHome()", lastUrl());
        send("{\"action\":10000}");
        send("{\"action\":10002}");
        // Once the layout is hidden, the back-home check does not reach it, so the last URL is the
        // local asset page rather than the script.
        assertEquals("file:///android_asset/test.html", lastUrl());
    }

    @Test
    public void changeAvatarKeepsTokenAndOpensImageChooser() throws Exception {
        send("{\"action\":10004,\"value\":\"tok-1\"}");
        assertEquals("tok-1", RequestBuilder.token);
        Intent pick = chosen();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
    }

    @Test
    public void toastShowsValue() throws Exception {
        send("{\"action\":10005,\"value\":\"Saved\"}");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void apiUrlReachesLoadedPage() throws Exception {
        send("{\"action\":10006,\"data\":\"http://api.test/a\"}");
        // An API URL sent before any page is open is not kept.
        assertNull(web.getApiUrl());
        openWeb();
        send("{\"action\":10006,\"data\":\"http://api.test/b\"}");
        assertEquals("http://api.test/b", web.getApiUrl());
    }

    @Test
    public void broadcastsFromOtherAppsAreIgnored() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.app";
        shadowOf(activity.getPackageManager()).installPackage(other);
        // A context for another installed package, which holds no permissions, sends broadcasts
        // aimed at PushService and MainActivity; none of them may take effect.
        Context sender = activity.createPackageContext("com.other.app", 0);
        Robolectric.buildService(PushService.class).create();
        openWeb();
        // Sets a known API URL first, so any change made by the foreign broadcast would show.
        send("{\"action\":10006,\"data\":\"http://api.test/b\"}");

        sender.sendBroadcast(new Intent("setApiUrl").putExtra("data", "http://other.test/"));
        sender.sendBroadcast(new Intent("sendNotification").putExtra("title", "Other").putExtra("open", "{}"));
        sender.sendBroadcast(new Intent("exit_app"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://api.test/b", web.getApiUrl());
        assertEquals(0, shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void exitFinishesActivity() throws Exception {
        send("{\"action\":10008}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sportDataIsEscapedIntoPage() throws Exception {
        send("{\"action\":10009,\"data\":\"{\\\"odd\\\":\\\"it's\\\"}\"}");
        // The JSON text's quotes and apostrophe come out backslash-escaped inside revampOdd's
        // single-quoted argument.
        assertEquals("javascript:revampOdd('{\\\"odd\\\":\\\"it\\'s\\\"}')", lastUrl());
    }

    @Test
    public void debugInfoIsLogged() throws Exception {
        send("{\"action\":10010,\"data\":\"fps 60\"}");
        // The Debug helper logs under the tag Debug.
        assertEquals("fps 60", ShadowLog.getLogsForTag("Debug").get(0).msg);
    }

    @Test
    public void unknownActionAndMissingActionAreOnlyLogged() throws Exception {
        send("{\"action\":42}");
        // A message with no action field is also just dropped, so neither message adds a reply or
        // starts anything.
        send("{\"value\":1}");
        assertTrue(ShadowLog.getLogsForTag("RuntimeProxy").stream().anyMatch(l -> l.msg.equals("not find [42]")));
        assertTrue(results.isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareFromGameAndPageOpensShareChooser() throws Exception {
        // The game side passes url and content as JSON. The shared text is content, a space, then
        // url, as in MainActivity's Share case.
        proxy.Share(new JSONObject("{\"url\":\"http://g.test/r\",\"content\":\"Play\"}"), results::add);
        shadowOf(Looper.getMainLooper()).idle();
        Intent first = chosen();
        assertEquals(Intent.ACTION_SEND, first.getAction());
        assertEquals("text/plain", first.getType());
        assertEquals("Play http://g.test/r", first.getStringExtra(Intent.EXTRA_TEXT));
        // The page side takes url, then content, after the first argument, and yields the same
        // text layout.
        web.share(1, "http://g.test/p", "Look");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Look http://g.test/p", chosen().getStringExtra(Intent.EXTRA_TEXT));
    }
}
