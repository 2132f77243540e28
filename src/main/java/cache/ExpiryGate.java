/*
 * Decides whether data stored under a subclass key is stale by comparing a stored timestamp with a
 * maximum age. Subclasses supply the key, the age limit, the enabled check and the deliver step.
 */
package cache;

import app.experiment.ExperimentPrefs;
import app.experiment.SyncRequest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import app.prefs.PreferencesFactory;

/**
 * Base tracker for time-based data
 */
@SuppressLint("LongLogTag")
public abstract class ExpiryGate {
    public final Context context;
    public boolean disabled;

    public ExpiryGate(Context context) {
        this.context = context;
    }

    public String getTag() {
        return null;
    }

    public abstract String getKey();

    public abstract long getMaxAgeMillis();

    public abstract void deliver(SyncRequest request);

    public abstract boolean isEnabled();

    public final boolean isExpired() {
        if (disabled) {
            return false;
        }
        String key = getKey();
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        // A negative maximum age means the data never expires.
        long maxAge = getMaxAgeMillis();
        if (maxAge < 0) {
            return false;
        }
        // A missing timestamp reads as 0, so with maxAge 3600000 and now 5000000 the data counts
        // as expired.
        long lastTime = ExperimentPrefs.getLong2(context, key, 0L);
        long now = System.currentTimeMillis();
        // invalid clock or exceeded max age
        return now < lastTime || now - lastTime > maxAge;
    }

    public void resetTimestamp() {
        String key = getKey();
        PreferencesFactory.getPreferences(context, ExperimentPrefs.PREFS_NAME)
                .edit().putLong(key, 0L).commit();
    }
}
