/*
 * Base for shared statements that add nothing to acquire and release.
 */
package app.db.statement;

import androidx.room.RoomDatabase;

public abstract class SharedQueryStatement extends app.db.statement.SharedStatement {
    public SharedQueryStatement(RoomDatabase db) {
        super(db);
    }
}
