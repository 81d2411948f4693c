package app.state;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Entries, tags and order are held in plain HashMap and ArrayList fields, none of them
 * synchronized.
 */
public final class ResourceCache {
    private final HashMap entriesById = new HashMap();
    private final HashMap tagsById = new HashMap();
    private final ArrayList order = new ArrayList();

    public final CacheEntry findEntry(String id) {
        Intrinsics.checkParameterIsNotNull(id, "id");
        // the stored value is handed back as an entry, or null when none is stored under the id
        return (CacheEntry) entriesById.get(id);
    }
}
