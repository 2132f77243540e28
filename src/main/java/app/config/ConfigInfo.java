package app.config;

/** Settings of the keyword sync: the sync server's address (empty: not set, the fetch fails). */
public class ConfigInfo {
    public volatile String url = "";

    public String getUrl() {
        return url;
    }
}
