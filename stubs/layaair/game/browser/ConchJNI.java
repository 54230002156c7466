// Stand-in for the LayaAir engine's native bridge (a host, not rebuilt here): logs the script
// that the engine would run.
package layaair.game.browser;

import android.util.Log;

public class ConchJNI {
    public static void RunJS(String js) {
        Log.i("ConchJNI", "RunJS " + js);
    }
}
