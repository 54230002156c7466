// Stand-in for the LayaAir engine (a host, not rebuilt here: no renderer, no script VM).
// It keeps the runtime proxy and options it is handed, shows a plain view, and logs each
// call that it would hand on to the game's script.
package layaair.game.Market;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import layaair.game.IMarket.IPluginRuntimeProxy;

public class GameEngine {
    private static final String TAG = "GameEngine";
    private static GameEngine instance;

    private final Context context;
    private final Map<String, String> options = new HashMap<String, String>();
    private IPluginRuntimeProxy runtimeProxy;
    private View view;

    public GameEngine(Context context) {
        this.context = context;
        instance = this;
    }

    public static GameEngine getInstance() {
        return instance;
    }

    public void game_plugin_set_runtime_proxy(IPluginRuntimeProxy proxy) {
        runtimeProxy = proxy;
    }

    public IPluginRuntimeProxy game_plugin_get_runtime_proxy() {
        return runtimeProxy;
    }

    public void game_plugin_set_option(String key, String value) {
        options.put(key, value);
    }

    public void game_plugin_init() {
        Log.i(TAG, "init gameUrl=" + options.get("gameUrl"));
        view = new View(context);
    }

    public View game_plugin_get_view() {
        return view;
    }

    public void runJS(int code, Object... args) {
        Log.i(TAG, "runJS " + code + " " + Arrays.toString(args));
    }
}
