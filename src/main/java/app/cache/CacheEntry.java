package app.cache;

import java.io.Serializable;

/**
 * An entry of the event-log cache files (CacheFiles.readCache / writeCache).
 */
public abstract class CacheEntry implements Serializable {
    private static final long serialVersionUID = 1L;
}
