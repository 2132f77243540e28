/*
 * Turns a list or array of values into FlatBuffers string offsets, one BufferEncoder.encodeString
 * per element in input order. A caller can then pass the offsets to a vector of strings. Under
 * FlatBuffers rules, these calls must run before the caller starts the vector or table that refers
 * to them.
 */
package flat;

import com.google.flatbuffers.FlatBufferBuilder;

import java.util.List;

import codec.BufferEncoder;

/**
 * String offsets for a FlatBuffers vector: one createString per entry (null entries as ""),
 * in order; null for a null or empty input. writeOffsets and createOffsets are writeEntries
 * under the names other callers use.
 */
public abstract class IntVectorWriter {

    /**
     * Each non-null entry goes in through toString, so any element type is accepted. A null or
     * empty list gives null rather than an empty array, and callers must check for that.
     */
    public static int[] writeEntries(FlatBufferBuilder builder, List entries) {
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        int[] offsets = new int[entries.size()];
        for (int i = 0; i < offsets.length; i++) {
            Object entry = entries.get(i);
            offsets[i] = BufferEncoder.encodeString(builder, entry == null ? null : entry.toString());
        }
        return offsets;
    }

    public static int[] writeOffsets(FlatBufferBuilder builder, List entries) {
        return writeEntries(builder, entries);
    }

    public static int[] createOffsets(FlatBufferBuilder builder, List entries) {
        return writeEntries(builder, entries);
    }

    /**
     * Unlike writeEntries, this passes array elements through unchanged, null included, and it
     * also returns null for a null or zero-length array.
     */
    public static int[] writeStrings(FlatBufferBuilder builder, String[] entries) {
        if (entries == null || entries.length == 0) {
            return null;
        }
        int[] offsets = new int[entries.length];
        for (int i = 0; i < entries.length; i++) {
            offsets[i] = BufferEncoder.encodeString(builder, entries[i]);
        }
        return offsets;
    }
}
