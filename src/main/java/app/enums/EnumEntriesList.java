package app.enums;

import java.io.Serializable;

import kotlin.collections.AbstractList;
import kotlin.collections.ArraysKt;
import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;

/**
 * List over an enum array in ordinal order. It keeps the caller's array, so later changes to that
 * array show through.
 */
public final class EnumEntriesList extends AbstractList implements EnumEntries, Serializable {
    public final Enum[] entries;

    public EnumEntriesList(Enum[] entries) {
        Intrinsics.checkNotNullParameter(entries, "entries");
        this.entries = entries;
    }

    @Override
    public final boolean contains(Object obj) {
        if (!(obj instanceof Enum)) {
            return false;
        }
        return containsEntry((Enum) obj);
    }

    @Override
    public int getSize() {
        return this.entries.length;
    }

    /**
     * Membership compares by identity with what ArraysKt.getOrNull gives for the element's ordinal, so a
     * constant of another enum type with the same ordinal is not a member.
     */
    public boolean containsEntry(Enum anEnum) {
        Intrinsics.checkNotNullParameter(anEnum, "element");
        return ArraysKt.getOrNull(this.entries, anEnum.ordinal()) == anEnum;
    }

    @Override
    public Enum get(int i) {
        AbstractList.Companion.checkElementIndex$kotlin_stdlib(i, this.entries.length);
        return this.entries[i];
    }

    /**
     * Returns the ordinal when the identity check passes, otherwise -1.
     */
    public int indexOfEntry(Enum anEnum) {
        Intrinsics.checkNotNullParameter(anEnum, "element");
        int ordinal = anEnum.ordinal();
        return ArraysKt.getOrNull(this.entries, ordinal) == anEnum ? ordinal : -1;
    }

    @Override
    public final int indexOf(Object obj) {
        if (!(obj instanceof Enum)) {
            return -1;
        }
        return indexOfEntry((Enum) obj);
    }

    public int indexOfElement(Enum anEnum) {
        Intrinsics.checkNotNullParameter(anEnum, "element");
        return indexOf(anEnum);
    }

    /**
     * Enum entries are distinct instances, so the last index is the same as the first.
     */
    @Override
    public final int lastIndexOf(Object obj) {
        if (!(obj instanceof Enum)) {
            return -1;
        }
        return indexOfElement((Enum) obj);
    }
}
