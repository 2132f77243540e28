package app.enums;

import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;

public abstract class EnumEntriesFactory {
    /**
     * Wraps the given array as is, without a copy; a null array is rejected.
     */
    public static final EnumEntries enumEntriesOf(Enum[] entries) {
        Intrinsics.checkNotNullParameter(entries, "entries");
        return new EnumEntriesList(entries);
    }
}
