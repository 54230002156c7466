/*
 * Hosts the game engine view with a web view layout over it in one screen, and reacts to app
 * broadcasts. onCreate builds the engine with a runtime proxy and the game URL, then adds its view
 * beneath the web view layout. It registers a receiver that only permitted senders can reach, and
 * opens a page if the launch intent asks for one. Later intents take the same page-opening path.
 * The receiver routes named actions to the web layout, a toast, finishing, or share and
 * image-picker choosers.
 */
package com.valtavik.gamemania;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valtavik.gamemania.utils.UrlUtils;

import layaair.game.Market.GameEngine;

public class MainActivity extends Activity {
    private WebViewLayout webViewLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameEngine engine = new GameEngine(this);
        engine.game_plugin_set_runtime_proxy(new RuntimeProxy(this));
        engine.game_plugin_set_option("gameUrl", UrlUtils.getGameUrl());
        engine.game_plugin_init();

        // setContentView must come first so findViewById can find the container. The engine view
        // is then inserted at index 0, below the web view layout that sits in the same container.
        setContentView(R.layout.activity_main);
        ((ViewGroup) findViewById(R.id.game_container)).addView(engine.game_plugin_get_view(), 0);
        webViewLayout = (WebViewLayout) findViewById(R.id.web_view_layout);
        webViewLayout.init();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"closeWeb", "pushSport", "toast_info", "exit_app", "shareDisplay", "Share", "choose_avatar"}) {
            filter.addAction(action);
        }
        // Only senders holding this permission can deliver these actions, so broadcasts from other
        // apps without it never reach the receiver.
        registerReceiver(receiver, filter, Manifest.permission.C2D_MESSAGE, null);
        openWeb(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openWeb(intent);
    }

    /**
     * Shows and loads the web layout only when the intent carries a webviewUrl extra; any other
     * intent leaves the layout as it is.
     */
    private void openWeb(Intent intent) {
        if (intent.getStringExtra("webviewUrl") != null) {
            webViewLayout.setVisibility(View.VISIBLE);
            webViewLayout.load(intent);
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "closeWeb":
                    webViewLayout.close();
                    break;
                case "pushSport":
                    webViewLayout.pushMessage(intent.getStringExtra("data"));
                    break;
                case "toast_info":
                    Toast.makeText(MainActivity.this, intent.getStringExtra("ToastStr"), Toast.LENGTH_SHORT).show();
                    break;
                case "exit_app":
                    finish();
                    break;
                case "shareDisplay":
                case "Share": {
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("text/plain");
                    send.putExtra(Intent.EXTRA_TEXT, intent.getStringExtra("content") + " " + intent.getStringExtra("url"));
                    startActivity(Intent.createChooser(send, null));
                    break;
                }
                case "choose_avatar": {
                    Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                    pick.setType("image/*");
                    startActivity(Intent.createChooser(pick, null));
                    break;
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
