/*
 * Decides whether a scheduled stats upload should run. It keeps no state, so it writes nothing to
 * the parcel and unparceling simply builds a new instance.
 */
package app.stats;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Due when the upload was asked by an event (screen on, network; flush type != 0) or when the
 * last successful one is at least an hour old.
 */
public class StatsRequestImpl extends StatsRequest {
    public static final long INTERVAL = 3600000L;

    public StatsRequestImpl() {
    }

    @Override
    public boolean matches(long sinceLastUpload, int flushType, int networkType) {
        // A negative gap, such as after the clock is set back, also counts as due. Otherwise, with
        // flush type 0, a gap of 1800000 ms is not due and 3600000 ms is.
        return flushType != 0 || sinceLastUpload < 0 || sinceLastUpload >= INTERVAL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<StatsRequestImpl> CREATOR = new Parcelable.Creator<StatsRequestImpl>() {
        @Override
        public StatsRequestImpl createFromParcel(Parcel in) {
            return new StatsRequestImpl();
        }

        @Override
        public StatsRequestImpl[] newArray(int size) {
            return new StatsRequestImpl[size];
        }
    };
}
