// Stand-in for the LayaAir engine's runtime proxy interface (the engine is a host, not rebuilt here):
// just the methods that RuntimeProxy implements.
package layaair.game.IMarket;

import android.os.Bundle;
import android.webkit.ValueCallback;

import org.json.JSONObject;

public interface IPluginRuntimeProxy {
    Object laya_get_value(String key);

    boolean laya_set_value(String key, Object value);

    Object laya_invoke_Method(String key, Bundle param);

    void laya_stop_game_engine();

    void Login(JSONObject jsonObj, ValueCallback<JSONObject> callback);

    void Logout(JSONObject jsonObj, ValueCallback<JSONObject> callback);

    void Pay(JSONObject jsonObj, ValueCallback<JSONObject> callback);

    void PushIcon(JSONObject jsonObj, ValueCallback<JSONObject> callback);

    void Share(JSONObject jsonObj, ValueCallback<JSONObject> callback);

    void OpenBBS(JSONObject jsonObj, ValueCallback<JSONObject> callback);

    void GetFriendsList(JSONObject jsonObj, ValueCallback<JSONObject> callback);

    void SendMessageToPlatform(JSONObject jsonObj, ValueCallback<JSONObject> callback);
}
