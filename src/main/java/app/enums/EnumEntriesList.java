/*
 * Presents an enum constant array as an immutable list. Lookups use each constant's ordinal as its
 * position rather than scanning the array.
 */
package app.enums;

import kotlin.collections.AbstractList;
import kotlin.collections.ArraysKt;
import kotlin.enums.EnumEntries;
import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

final class EnumEntriesList extends AbstractList implements EnumEntries, Serializable {
    private final Enum[] entries;

    public EnumEntriesList(Enum[] entries) {
        super();
        Intrinsics.checkNotNullParameter(entries, "entries");
        this.entries = entries;
    }

    @Override
    public int getSize() {
        return this.entries.length;
    }

    public boolean contains(Enum element) {
        Intrinsics.checkNotNullParameter(element, "element");
        // Counts as contained only when ArraysKt.getOrNull, given the array and the element's ordinal,
        // yields this same instance.
        return ArraysKt.getOrNull(this.entries, element.ordinal()) == element;
    }

    @Override
    public final boolean contains(Object element) {
        // Any non-Enum argument, including null, is reported as absent.
        if (!(element instanceof Enum)) {
            return false;
        }
        return contains((Enum) element);
    }

    @Override
    public Enum get(int index) {
        // An index outside 0..size-1 throws IndexOutOfBoundsException.
        AbstractList.Companion.checkElementIndex$kotlin_stdlib(index, this.entries.length);
        return this.entries[index];
    }

    /**
     * Example: for a constant with ordinal 2, the result is 2 if entries[2] is that same instance.
     * Otherwise it is -1, including when 2 is beyond the array's end.
     */
    public int indexOf(Enum element) {
        Intrinsics.checkNotNullParameter(element, "element");
        int intIdx = element.ordinal();
        return ArraysKt.getOrNull(this.entries, intIdx) != element ? -1 : intIdx;
    }

    @Override
    public final int indexOf(Object element) {
        if (!(element instanceof Enum)) {
            return -1;
        }
        return indexOf((Enum) element);
    }

    /**
     * Checks only the ordinal position, the same as indexOf, so the first and last index are
     * always equal.
     */
    public int lastIndexOf(Enum element) {
        Intrinsics.checkNotNullParameter(element, "element");
        return indexOf(element);
    }

    @Override
    public final int lastIndexOf(Object element) {
        if (!(element instanceof Enum)) {
            return -1;
        }
        return lastIndexOf((Enum) element);
    }
}
