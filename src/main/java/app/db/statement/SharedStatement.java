/*
 * Shares one lazily compiled statement among callers. The first caller to find it free gets the
 * cached statement. While it is held, any other caller gets a newly compiled statement instead.
 * release frees the cached one. Subclasses provide the SQL through createQuery.
 */
package app.db.statement;

import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.RoomDatabase;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SharedStatement {
    private volatile SupportSQLiteStatement statement;
    private final AtomicBoolean inUse;
    private final RoomDatabase database;

    protected abstract String createQuery();

    public SharedStatement(RoomDatabase db) {
        inUse = new AtomicBoolean(false);
        database = db;
    }

    private SupportSQLiteStatement createStatement() {
        String query = createQuery();
        return database.compileStatement(query);
    }

    private SupportSQLiteStatement getStatement(boolean canUseCached) {
        SupportSQLiteStatement stmt;
        if (canUseCached) {
            if (statement == null) {
                statement = createStatement();
            }
            stmt = statement;
        } else {
            stmt = createStatement();
        }

        return stmt;
    }

    // Hands out the cached statement unless another caller already holds it
    public SupportSQLiteStatement acquire() {
        assertNotMainThread();
        // Only the caller that flips the flag from false to true gets the cached statement; a
        // concurrent second caller gets false and a fresh compile.
        return getStatement(inUse.compareAndSet(false, true));
    }

    protected void assertNotMainThread() {
        database.assertNotMainThread();
    }

    public void release(SupportSQLiteStatement stmt) {
        // Releasing a freshly compiled statement leaves the flag untouched.
        if (stmt == statement) {
            inUse.set(false);
        }
    }
}
