// Stand-in for the LayaAir engine's configuration (a host, not rebuilt here): answers from the
// JVM's system properties, so a run can set e.g. -DUpdateDownloadPath=/some/folder.
package layaair.game.config;

public class config {
    private static final config instance = new config();

    public static config GetInstance() {
        return instance;
    }

    public String getProperty(String key) {
        return System.getProperty(key);
    }
}
