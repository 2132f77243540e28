/*
 * Immutable result holding a numeric code, a DataRecord, a log id and a message, with value
 * equality over all four fields. The checked constructor refuses null references, and the mask
 * constructor only swaps in an empty log id before delegating to it. As a result, every instance
 * holds non-null data, logId and message.
 */
package app.model;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class CheckResult {
    public final int code;
    public final DataRecord data;
    public final String logId;
    public final String message;

    public CheckResult(int code, DataRecord data, String logId, String message) {
        // Each check throws before any field is assigned, so equals and hashCode can call methods
        // on these three fields without null tests.
        Intrinsics.checkNotNullParameter(data, "data");
        Intrinsics.checkNotNullParameter(logId, "logId");
        Intrinsics.checkNotNullParameter(message, "message");
        this.code = code;
        this.data = data;
        this.logId = logId;
        this.message = message;
    }

    // Defaults constructor: bit 4 of mask selects the default logId.
    public CheckResult(int code, DataRecord data, String logId, String message, int mask, DefaultConstructorMarker marker) {
        // With mask 4, a call passing logId "abc" still stores ""; any mask without the 4 bit,
        // such as 0 or 3, keeps "abc".
        this(code, data, (mask & 4) != 0 ? "" : logId, message);
    }

    public final int getCode() {
        return code;
    }

    public final DataRecord getData() {
        return data;
    }

    public final String getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CheckResult)) {
            return false;
        }
        CheckResult other = (CheckResult) o;
        if (code != other.code) {
            return false;
        }
        if (!Intrinsics.areEqual(data, other.data)) {
            return false;
        }
        if (!Intrinsics.areEqual(logId, other.logId)) {
            return false;
        }
        if (!Intrinsics.areEqual(message, other.message)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return ((Integer.hashCode(code) * 31 + data.hashCode()) * 31 + logId.hashCode()) * 31 + message.hashCode();
    }

    @Override
    public String toString() {
        return "CheckEquityBean(code=" + code + ", data=" + data + ", logId=" + logId + ", message=" + message + ")";
    }
}
