/*
 * Picks the crash-report, game, notification and API base URLs for the current build type, and
 * builds API URLs with encoded query parameters. Release and stage builds get their own URLs, and
 * every other build type gets the debug set.
 */
package com.valtavik.gamemania.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.valtavik.gamemania.BuildConfig;

import java.util.Map;

public class UrlUtils {


    /**
     * Compared against BuildConfig.BUILD_TYPE by every getter below.
     */
    private static final String BUILD_TYPE_DEBUG = "debug";

    private static final String BUILD_TYPE_RELEASE = "release";

    private static final String BUILD_TYPE_STAGE = "stage";


    private static final String BASE_URL_DEBUG = "http://192.168.0.178/main";


    private static final String BASE_URL_STAGE = "https://api.stage.example/main";

    private static final String BASE_URL_RELEASE = "https://api.release.example/main";

    //Crash信息
    private static final String CRASH_URL_DEBUG = BASE_URL_DEBUG +"/api/report/android-crash";

    private static final String CRASH_URL_STAGE = BASE_URL_STAGE +"/api/report/android-crash";

    private static final String CRASH_URL_RELEASE = BASE_URL_RELEASE +"/api/report/android-crash";

    // 推送地址
    private static final String NOTIFICATION_URL_DEBUG = BASE_URL_DEBUG + "/api/notification";

    private static final String NOTIFICATION_URL_RELEASE = BASE_URL_RELEASE + "/api/notification";

    private static final String NOTIFICATION_URL_STAGE = BASE_URL_STAGE + "/api/notification";

    // 游戏地址

    private static final String GAME_URL_DEBUG = "http://192.168.0.178:920/appGame/index.html?isweb=false";

    private static final String GAME_URL_STAGE = "https://staging-bucket.oss-eu-central-1.aliyuncs.com/appGame/index.html?isweb=false";

    private static final String GAME_URL_RELEASE = "https://production-bucket.oss-eu-central-1.aliyuncs.com/appGame/index.html?isweb=false";



    /**
     * Any build type other than "release" or "stage" falls through to the debug URL.
     */
    public static String getCrash() {
        return (TextUtils.equals(BuildConfig.BUILD_TYPE,BUILD_TYPE_RELEASE) ? CRASH_URL_RELEASE :
                TextUtils.equals(BuildConfig.BUILD_TYPE,BUILD_TYPE_STAGE) ? CRASH_URL_STAGE :
                        CRASH_URL_DEBUG);
    }

    public static String getGameUrl() {
        return (TextUtils.equals(BuildConfig.BUILD_TYPE,BUILD_TYPE_RELEASE) ? GAME_URL_RELEASE :
                TextUtils.equals(BuildConfig.BUILD_TYPE,BUILD_TYPE_STAGE) ? GAME_URL_STAGE :
                        GAME_URL_DEBUG);
    }

    public static String getNotificationUrl() {
        return  (TextUtils.equals(BuildConfig.BUILD_TYPE,BUILD_TYPE_RELEASE) ? NOTIFICATION_URL_RELEASE :
                TextUtils.equals(BuildConfig.BUILD_TYPE,BUILD_TYPE_STAGE) ? NOTIFICATION_URL_STAGE :
                        NOTIFICATION_URL_DEBUG);
    }

    /**
     * Uses String.equals rather than TextUtils.equals; the result is the same because the
     * constants are never null.
     */
    public static String getApiBaseUrl() {
        return (BUILD_TYPE_RELEASE.equals(BuildConfig.BUILD_TYPE) ? BASE_URL_RELEASE :
                 BUILD_TYPE_STAGE.equals(BuildConfig.BUILD_TYPE) ? BASE_URL_STAGE :
                         BASE_URL_DEBUG);
    }

    public static String buildApiUrl(String url) {
        return buildApiUrlWithMap(url, null);
    }

    /**
     * The path is appended to the base unchanged, so it needs its own leading slash. Example: "/a"
     * with {k: "v w"} gives "/a?k=v%20w", and "/a?x=1" with the same map gives "/a?x=1&k=v%20w".
     */
    public static String buildApiUrlWithMap(String url, Map<String, Object> map) {
        String root = getApiBaseUrl();
        String path = root + url;
        if (map != null) {
            // No separator is added when the path already ends in '?'. Otherwise it adds '?' when
            // the path has no query yet, else '&'.
            if(path.charAt(path.length() - 1) !='?') {
                path += path.indexOf('?') < 0 ? "?" : "&";
            }

            StringBuilder sb = new StringBuilder(path);
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                sb.append(Uri.encode(entry.getKey()))
                        .append('=')
                        .append(Uri.encode(String.valueOf(entry.getValue())))
                        .append('&');
            }

            path = sb.toString();

            // Drops the trailing '&'. With an empty map it drops the separator just added, or the
            // path's own final '?', so "/a" stays "/a".
            path = path.substring(0, path.length() - 1);
        }

        return path;
    }

}
