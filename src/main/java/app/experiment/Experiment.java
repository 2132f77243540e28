package app.experiment;

import android.content.ContentValues;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Set;

/**
 * Identity is the flow, layer and variant ids alone, so the mutable fields can change while the
 * experiment sits in a HashSet.
 */
public final class Experiment {
    public final String flowId;

    public final String layerId;

    public final String variantId;

    public Set<String> params;

    public long expireTime;

    public boolean active;

    public boolean begun;

    public final byte type;

    public Experiment(String flowId, String layerId, String variantId, Set<String> params, long expireTime, boolean active, boolean begun, byte type) {
        this.flowId = flowId;
        this.layerId = layerId;
        this.variantId = variantId;
        this.params = params;
        this.expireTime = expireTime;
        this.active = active;
        this.begun = begun;
        this.type = type;
    }

    /**
     * Neither active nor type is written. begun is stored as 1 or 0.
     */
    public final ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put("fid", flowId);
        values.put("lid", layerId);
        values.put("vid", variantId);
        values.put("et", expireTime);
        values.put("wo", begun ? 1 : 0);
        // Params are stored as a single comma-joined string.
        values.put("cfg", CollectionsKt.joinToString(params, ",", "", "", -1, "...", null));

        return values;
    }

    /**
     * Copies only expireTime and params from other. Returns true if either one differed.
     */
    public final boolean mergeFrom(Experiment other) {
        boolean changed = false;
        if (expireTime != other.expireTime) {
            expireTime = other.expireTime;
            changed = true;
        }

        if (!Intrinsics.areEqual(params, other.params)) {
            params = other.params;
            changed = true;
        }
        return changed;
    }

    @Override
    public final boolean equals(Object other) {
        boolean matches = false;
        if (other instanceof Experiment) {
            Experiment another = (Experiment) other;
            if (Intrinsics.areEqual(flowId, another.flowId) &&
                    Intrinsics.areEqual(layerId, another.layerId) &&
                    Intrinsics.areEqual(variantId, another.variantId)) {
                matches = true;
            }
        }
        return matches;
    }

    @Override
    public final int hashCode() {
        // For example, ids "a", "b" and "c" hash as "a_b_c". Ids that contain '_' can share a hash
        // but still compare unequal.
        String key = flowId + '_' + layerId + '_' + variantId;
        return key.hashCode();
    }

    @Override
    public final String toString() {
        return super.toString();
    }
}
