/*
 * Parcelable condition that decides, from the time since the last upload, the flush type and the
 * network type, whether it matches.
 */
package rule;

import android.os.Parcelable;

/**
 * A parcelable condition (app.stats.StatsRequest is one) that ParcelHolder carries between
 * threads.
 */
public interface Rule extends Parcelable {
    boolean matches(long sinceLastUpload, int flushType, int networkType);
}
