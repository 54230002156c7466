/*
 * Runs UrlUtils under Robolectric to check two things: the fixed addresses of the debug build, and
 * how buildApiUrlWithMap appends a map as a query string.
 */
package com.valtavik.gamemania.utils;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlUtilsTest {

    @Test
    public void debugBuildAddresses() {
        assertEquals("http://192.168.0.178/main/api/notification", UrlUtils.getNotificationUrl());
        assertEquals("http://192.168.0.178:920/appGame/index.html?isweb=false", UrlUtils.getGameUrl());
        assertEquals("http://192.168.0.178/main/api/report/android-crash", UrlUtils.getCrash());
        // buildApiUrl joins the given path onto the same base that the notification and crash
        // addresses use.
        assertEquals("http://192.168.0.178/main/api/user", UrlUtils.buildApiUrl("/api/user"));
    }

    @Test
    public void queryIsAppendedOnce() {
        // LinkedHashMap keeps insertion order, so each expected string can list its parameters in
        // a fixed order.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("page", 2);
        // A path with no ? gets one added before the first parameter.
        assertEquals("http://192.168.0.178/main/list?page=2", UrlUtils.buildApiUrlWithMap("/list", map));
        map.put("size", 10);
        // A path that already ends in ? gets no second one, and the later entries are joined with
        // &.
        assertEquals("http://192.168.0.178/main/list?page=2&size=10", UrlUtils.buildApiUrlWithMap("/list?", map));
        map.put("q", "a b&c=é");
        // The value is percent-encoded as UTF-8. A space becomes %20 rather than +, and & and =
        // are escaped so they cannot split the query. é becomes its two bytes, %C3%A9.
        assertEquals("http://192.168.0.178/main/list?page=2&size=10&q=a%20b%26c%3D%C3%A9", UrlUtils.buildApiUrlWithMap("/list", map));
    }
}
