package app.cache;

import java.io.Serializable;

/**
 * An entry of the simplify cache files (CacheFiles.readLegacyCache / writeLegacyCache).
 */
public abstract class LegacyCacheEntry implements Serializable {
    private static final long serialVersionUID = 1L;
}
