/*
 * Immutable, serializable result pairing a numeric code with an arbitrary data object, a log id
 * and a message. Equality and hashing cover all four fields. The mask constructor supplies an
 * empty log id and delegates to the checked constructor, so no field is ever null.
 */
package app.model;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class CodeResult implements Serializable {
    public final int code;
    public final Object data;
    public final String logId;
    public final String message;

    public CodeResult(int code, Object data, String logId, String message) {
        // These checks reject null before assignment; hashCode relies on that when it calls
        // data.hashCode() and the string hash codes.
        Intrinsics.checkNotNullParameter(data, "data");
        Intrinsics.checkNotNullParameter(logId, "logId");
        Intrinsics.checkNotNullParameter(message, "message");
        this.code = code;
        this.data = data;
        this.logId = logId;
        this.message = message;
    }

    // Defaults constructor: bit 4 of mask selects the default logId.
    public CodeResult(int code, Object data, String logId, String message, int mask, DefaultConstructorMarker marker) {
        this(code, data, (mask & 4) != 0 ? "" : logId, message);
    }

    public final int getCode() {
        return code;
    }

    public final Object getData() {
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
        if (!(o instanceof CodeResult)) {
            return false;
        }
        CodeResult other = (CodeResult) o;
        if (code != other.code) {
            return false;
        }
        // Since data may be any object, whether two results match depends on that object's own
        // equals.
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
        // Integer.hashCode(code) is code itself, so code 1 with all three other hash codes 0 gives
        // ((31)*31)*31 = 29791.
        return ((Integer.hashCode(code) * 31 + data.hashCode()) * 31 + logId.hashCode()) * 31 + message.hashCode();
    }

    @Override
    public String toString() {
        return "RedeemCodeBean(code=" + code + ", data=" + data + ", logId=" + logId + ", message=" + message + ")";
    }
}
