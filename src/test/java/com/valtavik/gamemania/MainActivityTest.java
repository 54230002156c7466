/*
 * Starts MainActivity and checks the startup wiring. The engine singleton holds a RuntimeProxy,
 * the engine view is the container's first child, and the web view layout is second and invisible.
 * The engine's first log line carries the game URL.
 */
package com.valtavik.gamemania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.valtavik.gamemania.utils.UrlUtils;

import layaair.game.Market.GameEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsGameViewWithHiddenWebViewOverIt() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertTrue(GameEngine.getInstance().game_plugin_get_runtime_proxy() instanceof RuntimeProxy);
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.game_container);
        assertEquals(GameEngine.getInstance().game_plugin_get_view(), container.getChildAt(0));
        View web = activity.findViewById(R.id.web_view_layout);
        assertEquals(web, container.getChildAt(1));
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertTrue(ShadowLog.getLogsForTag("GameEngine").get(0).msg.contains("gameUrl=" + UrlUtils.getGameUrl()));
        // These prints only show the log line and child views for diagnosis; they assert nothing.
        System.out.println(ShadowLog.getLogsForTag("GameEngine").get(0).msg);
        for (int i = 0; i < container.getChildCount(); i++) System.out.println("shown: " + container.getChildAt(i));
    }
}
