/*
 * Runs an insert through a shared compiled statement. Subclasses supply the SQL and a bind step,
 * and execute acquires the statement, binds it, runs the insert and always releases it, even when
 * binding or the insert throws.
 */
package app.db.statement;

import androidx.sqlite.db.SupportSQLiteStatement;

import androidx.room.RoomDatabase;

public abstract class SharedBindStatement extends app.db.statement.SharedStatement {

    public SharedBindStatement(RoomDatabase db) {
        super(db);
    }

    protected abstract void bind(SupportSQLiteStatement stmt, Object data);

    public final void execute(Object data) {
        SupportSQLiteStatement stmt = acquire();

        try {
            bind(stmt, data);
            stmt.executeInsert();
        } finally {
            release(stmt);
        }
    }
}
