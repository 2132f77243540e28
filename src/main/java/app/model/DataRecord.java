/*
 * Immutable value holding endTime, has, signature and timestamp, with equality and hashing over
 * all four. The mask constructor substitutes defaults for endTime, signature and timestamp before
 * delegating to the checked constructor, which only rejects a null signature.
 */
package app.model;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DataRecord {
    public final int endTime;
    public final int has;
    public final String signature;
    public final long timestamp;

    public DataRecord(int endTime, int has, String signature, long timestamp) {
        Intrinsics.checkNotNullParameter(signature, "signature");
        this.endTime = endTime;
        this.has = has;
        this.signature = signature;
        this.timestamp = timestamp;
    }

    // Defaults constructor: bits 1, 4 and 8 of mask select the defaults for endTime, signature and timestamp.
    public DataRecord(int endTime, int has, String signature, long timestamp, int mask, DefaultConstructorMarker marker) {
        // For mask 13 (1|4|8), endTime becomes 0, signature "" and timestamp 0L, while has keeps
        // its value; mask 2 changes nothing, since has has no default.
        this((mask & 1) != 0 ? 0 : endTime, has, (mask & 4) != 0 ? "" : signature, (mask & 8) != 0 ? 0L : timestamp);
    }

    public final int getHas() {
        return has;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DataRecord)) {
            return false;
        }
        DataRecord other = (DataRecord) o;
        if (endTime != other.endTime) {
            return false;
        }
        if (has != other.has) {
            return false;
        }
        if (!Intrinsics.areEqual(signature, other.signature)) {
            return false;
        }
        return timestamp == other.timestamp;
    }

    @Override
    public int hashCode() {
        // Long.hashCode folds the 64-bit timestamp into an int by xoring its high and low halves,
        // so a timestamp of 0 adds 0.
        return ((Integer.hashCode(endTime) * 31 + Integer.hashCode(has)) * 31 + signature.hashCode()) * 31 + Long.hashCode(timestamp);
    }

    @Override
    public String toString() {
        return "Data(endTime=" + endTime + ", has=" + has + ", signature=" + signature + ", timestamp=" + timestamp + ")";
    }
}
