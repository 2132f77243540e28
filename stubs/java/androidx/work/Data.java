// Stand-in for androidx.work.Data (androidx.work is not served): an immutable key/value bag built
// through Data.Builder; only the long and string members the app calls.
package androidx.work;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Data {
    private final Map<String, Object> values;

    Data(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(new HashMap<>(values));
    }

    public long getLong(String key, long defaultValue) {
        Object value = values.get(key);
        return value instanceof Long ? (Long) value : defaultValue;
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public static final class Builder {
        private final Map<String, Object> values = new HashMap<>();

        public Builder putLong(String key, long value) {
            values.put(key, value);
            return this;
        }

        public Builder putString(String key, String value) {
            values.put(key, value);
            return this;
        }

        /**
         * No size check; androidx's build throws when the serialized data exceeds its 10 KB limit.
         */
        public Data build() {
            return new Data(values);
        }
    }
}
