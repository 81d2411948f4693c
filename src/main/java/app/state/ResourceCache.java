package app.state;

import V0.i_2;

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
        i_2.g(id, "id");
        // the stored value is only type-checked; no entry is handed back
        android.support.v4.media.session.b_2.a(entriesById.get(id));
        return null;
    }
}
