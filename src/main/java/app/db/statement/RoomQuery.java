/*
 * Pools reusable query objects that record SQL text and typed bind values, then replay them onto a
 * real statement. obtain takes the pooled query with the smallest capacity that fits the requested
 * bind count, or builds a new one. The bind methods record a type code and a value for each
 * 1-based index, and bindTo replays them in index order. release returns the object to the pool
 * under its capacity and trims the pool when it grows. The shared TreeMap is guarded by
 * synchronizing on the map itself.
 */
package app.db.statement;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

public class RoomQuery implements SupportSQLiteQuery, SupportSQLiteProgram {
    /**
     * Pool keyed by capacity. It is sorted, so ceilingEntry finds the smallest query that fits. It
     * holds one query per capacity, because put replaces any earlier entry under the same key.
     */
    static final TreeMap CACHE;
    static {
        CACHE = new TreeMap();
    }

    /**
     * Fixed at construction. It is the key release stores this query under, and it can be larger
     * than argCount.
     */
    final int capacity;
    // Bind type per index: 1 null, 2 long, 3 double, 4 string, 5 blob
    private final int[] bindTypes;
    /**
     * Each value array is indexed by bind position, and bindTo reads only the array named by that
     * position's type code.
     */
    final long[] longBindings;
    final double[] doubleBindings;
    final java.lang.String[] stringBindings;
    final byte[][] blobBindings;
    private volatile java.lang.String sql;
    /**
     * Number of positions bindTo walks. init sets it to the requested count, not to the capacity.
     */
    int argCount;

    public static RoomQuery obtain(java.lang.String sql, int maxBindCount) {
        synchronized (CACHE) {
            // Example: if the pool holds capacities 5 and 12 and 7 is requested, the 12 entry is
            // taken; if 13 is requested, the result is null and a new query is built.
            Map.Entry<Integer, RoomQuery> entry = CACHE.ceilingEntry(maxBindCount);
            if (entry != null) {
                // The query leaves the pool before it is handed out, so two callers never get the
                // same object.
                CACHE.remove(entry.getKey());
                RoomQuery query = entry.getValue();
                query.init(sql, maxBindCount);
                return query;
            }
        }
        RoomQuery query = new RoomQuery(maxBindCount);
        query.init(sql, maxBindCount);
        return query;
    }

    // Once the pool holds more than 15 queries, drop the largest ones down to 10
    private static void trimCache() {
        // Example: with 16 entries, discardSize is 6, and the post-decrement loop runs exactly 6
        // times, leaving 10 entries.
        if (CACHE.size() > 15) {
            int discardSize = CACHE.size() - 10;
            // Walks keys from the largest down, so the biggest capacities are removed first.
            Iterator<Integer> iterator = CACHE.descendingKeySet().iterator();
            while (true) {
                if (discardSize-- <= 0) {
                    break;
                }
                iterator.next();
                iterator.remove();
            }
        }
    }

    private RoomQuery(int maxBindCount) {
        capacity = maxBindCount;
        // One extra slot because bind indexes start at 1; slot 0 is never read by bindTo.
        int length = maxBindCount + 1;
        bindTypes = new int[length];
        longBindings = new long[length];
        doubleBindings = new double[length];
        stringBindings = new java.lang.String[length];
        blobBindings = new byte[length][];
    }

    @Override
    public java.lang.String getSql() {
        return sql;
    }

    @Override
    public void bindTo(SupportSQLiteProgram statement) {
        // A position with type code 0, never bound or reset by clearBindings, matches no case and
        // is skipped.
        for (int index = 1; index <= argCount; index++) {
            switch (bindTypes[index]) {
                case 1: {
                    statement.bindNull(index);
                    break;
                }
                case 2: {
                    statement.bindLong(index, longBindings[index]);
                    break;
                }
                case 3: {
                    statement.bindDouble(index, doubleBindings[index]);
                    break;
                }
                case 4: {
                    statement.bindString(index, stringBindings[index]);
                    break;
                }
                case 5: {
                    statement.bindBlob(index, blobBindings[index]);
                    break;
                }
            }
        }
    }

    @Override
    public int getArgCount() {
        return argCount;
    }

    @Override
    public void close() {
    }

    @Override
    public void clearBindings() {
        // Resets only the type codes; stored values stay in the arrays but bindTo ignores them.
        java.util.Arrays.fill(bindTypes, 0);
    }

    /**
     * Replaces only the SQL and argCount; earlier bindings are left as they are.
     */
    void init(java.lang.String supportSQL, int count) {
        sql = supportSQL;
        argCount = count;
    }

    /**
     * The object goes back into the shared pool, so the caller must not keep using it afterwards.
     */
    public void release() {
        synchronized (CACHE) {
            CACHE.put(capacity, this);
            trimCache();
        }
    }

    @Override
    public void bindNull(int index) {
        // Each bind method sets the type code first and then the value. An index outside
        // 0..capacity throws ArrayIndexOutOfBoundsException.
        bindTypes[index] = 1;
    }

    @Override
    public void bindLong(int index, long value) {
        bindTypes[index] = 2;
        longBindings[index] = value;
    }

    @Override
    public void bindDouble(int index, double value) {
        bindTypes[index] = 3;
        doubleBindings[index] = value;
    }

    @Override
    public void bindString(int index, java.lang.String value) {
        bindTypes[index] = 4;
        stringBindings[index] = value;
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        bindTypes[index] = 5;
        blobBindings[index] = value;
    }
}
