/*
 * Caches Properties by string key, evicting the least recently used once their combined entry
 * count exceeds 500.
 */
package app.experiment;

import android.util.LruCache;

import java.util.Properties;

public final class PropertiesLruCache extends LruCache<String, Properties> {

    public PropertiesLruCache() {
        super(500);
    }

    @Override
    public final int sizeOf(String key, Properties value) {
        return value.size();
    }
}
