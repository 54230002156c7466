/*
 * Tests WebViewLayout inside a running MainActivity, opening pages through onNewIntent extras. It
 * checks the title, headers, toolbar, loading and error overlays, offline retry, link routing and
 * calls from the page to the engine. Engine calls are read from GameEngine log lines shaped as
 * runJS, a code and an argument list. Entry 0 is the startup log, so tests look from index 1.
 */
package com.valtavik.gamemania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.valtavik.gamemania.entity.SerializableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewLayoutTest {
    private MainActivity activity;
    private WebViewLayout web;
    private WebView webView;
    private ShadowWebView page;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        web = (WebViewLayout) activity.findViewById(R.id.web_view_layout);
        webView = (WebView) activity.findViewById(R.id.webViewUI);
        page = shadowOf(webView);
    }

    /**
     * Puts the title, URL, optional headers and toolbar visibility into one intent; headers may be
     * null.
     */
    private void open(SerializableMap headers, boolean headVisible) {
        activity.onNewIntent(new Intent().putExtra("webviewTitle", "Sports").putExtra("webviewUrl", "http://game.test/s")
                .putExtra("webviewHeaders", headers).putExtra("webHeadVisibility", headVisible));
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Collects every GameEngine log message in order, startup log included.
     */
    private List<String> engineCalls() {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameEngine")) calls.add(item.msg);
        return calls;
    }

    @Test
    public void openingPageAsksApiShowsTitleAndLoadsWithHeaders() {
        SerializableMap headers = new SerializableMap();
        headers.setMap(Collections.singletonMap("token", "t1"));
        open(headers, true);
        assertEquals(View.VISIBLE, web.getVisibility());
        // Opening a page first sends code 10006 to the engine with no arguments.
        assertEquals("runJS 10006 []", engineCalls().get(1));
        assertEquals("Sports", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("http://game.test/s", page.getLastLoadedUrl());
        assertEquals("t1", page.getLastAdditionalHttpHeaders().get("token"));
        assertEquals(View.VISIBLE, visibility(R.id.toolbar));
        assertEquals(View.GONE, visibility(R.id.loadLayout));
        assertEquals(View.GONE, visibility(R.id.network_error));
    }

    @Test
    public void emptyHeadersAndHiddenHeadShowLoadingPictureUntilLoaded() {
        SerializableMap headers = new SerializableMap();
        headers.setMap(new HashMap<String, String>());
        open(headers, false);
        // An empty header map loads without extra headers, so the shadow records none.
        assertNull(page.getLastAdditionalHttpHeaders());
        assertEquals(View.GONE, visibility(R.id.toolbar));
        assertEquals(View.VISIBLE, visibility(R.id.loadLayout));
        // The loading picture stays until progress reaches 100, which hides both it and the
        // progress bar.
        page.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, visibility(R.id.loadLayout));
        assertEquals(View.GONE, visibility(R.id.web_progress));
    }

    @Test
    public void offlineShowsErrorThatRetriesOnTapOrConnectivity() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so the online state can be restored later in the test.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // No active network means offline to NetStateHelper.
        shadowOf(cm).setActiveNetworkInfo(null);
        open(null, true);
        assertEquals(View.VISIBLE, visibility(R.id.network_error));
        // Loading about:blank first lets the next check prove that the tap reloaded the page.
        webView.loadUrl("about:blank");
        activity.findViewById(R.id.network_error).performClick();
        assertEquals("http://game.test/s", page.getLastLoadedUrl());
        // Still offline, so the retry shows the error again.
        assertEquals(View.VISIBLE, visibility(R.id.network_error));

        shadowOf(cm).setActiveNetworkInfo(online);
        webView.loadUrl("about:blank");
        // The connectivity broadcast triggers a reload; idling delivers it before the checks.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://game.test/s", page.getLastLoadedUrl());
        assertEquals(View.GONE, visibility(R.id.network_error));
    }

    @Test
    public void linkToOtherHostOpensInBrowserNotInPage() {
        open(null, true);
        WebViewClient client = page.getWebViewClient();
        // A link to the same host stays in the WebView. A link to another host returns true and
        // goes to an ACTION_VIEW intent instead.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://game.test/next"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://other.test/pay"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://other.test/pay", browser.getDataString());
    }

    @Test
    public void backArrowAndPageCallsReachEngine() {
        activity.findViewById(R.id.btn_homes_up).performClick();
        web.closeSports();
        web.changePage(3);
        web.changeSportsMoney(100, 20);
        web.transferCallback(5, 95, 1);
        web.login();
        web.sendEvent("{\"e\":\"it's\"}");
        List<String> calls = engineCalls();
        // Expected order: three close calls from the back arrow and closeSports, then 10001 with
        // the page number and 10002 and 10003 with their numbers. Then come login's close and
        // 10004, and sendEvent's 10005 with a quoted, escaped string. Numbers stay bare and
        // strings are single-quoted.
        assertEquals("[runJS 1 ['close'], runJS 1 ['close'], runJS 1 ['close'], runJS 10001 [3], runJS 10002 [100, 20], "
                + "runJS 10003 [5, 95, 1], runJS 1 ['close'], runJS 10004 [], runJS 10005 ['{\\\"e\\\":\\\"it\\'s\\\"}']]",
                calls.subList(1, calls.size()).toString());
    }
}
