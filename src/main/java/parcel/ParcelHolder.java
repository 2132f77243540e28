/*
 * Wraps one Rule so it can travel in a Parcel and forwards readiness checks to it. The Rule is
 * written as a nested Parcelable and read back with Rule's class loader. isReady passes its three
 * arguments straight to Rule.matches, so it needs a non-null payload.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

import rule.Rule;

public class ParcelHolder implements Parcelable {

    public Rule payload;

    public static ParcelHolder of(Rule payload) {
        return new ParcelHolder(payload);
    }

    public ParcelHolder(Rule payload) {
        this.payload = payload;
    }

    public boolean isReady(long sinceLastUpload, int flushType, int networkType) {
        return payload.matches(sinceLastUpload, flushType, networkType);
    }

    public ParcelHolder(Parcel in) {
        payload = in.readParcelable(Rule.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(payload, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by Android to rebuild holders through the Parcel constructor and to size typed arrays.
     */
    public static final Parcelable.Creator<ParcelHolder> CREATOR = new Parcelable.Creator<ParcelHolder>() {

        @Override
        public ParcelHolder createFromParcel(Parcel in) {
            return new ParcelHolder(in);
        }

        @Override
        public ParcelHolder[] newArray(int size) {
            return new ParcelHolder[size];
        }
    };
}
