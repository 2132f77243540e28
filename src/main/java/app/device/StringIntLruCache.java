/*
 * An LRU cache from strings to integers whose size is measured by key length. Its maxSize
 * therefore bounds the total characters in the keys, not the number of entries.
 */
package app.device;

import android.util.LruCache;

public class StringIntLruCache extends LruCache<String, Integer> {
    public StringIntLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public void entryRemoved(boolean evicted, String key, Integer oldValue, Integer newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);
    }

    @Override
    public int sizeOf(String key, Integer value) {
        // For example, with maxSize 10, the keys "abcd" and "efghij" fill the cache, and adding
        // any further key evicts the least recently used one.
        return key.length();
    }
}
