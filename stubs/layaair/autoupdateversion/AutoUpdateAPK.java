// Stand-in for the LayaAir engine's APK updater (a host, not rebuilt here): only its name is used.
package layaair.autoupdateversion;

public class AutoUpdateAPK {
}
