/*
 * Room implementation of AppDatabase at schema version 1. createOpenHelper supplies a delegate
 * that creates, drops, and validates the PrinterAttr and PrinterSettings tables, each keyed by
 * printerName, and forwards lifecycle events to registered callbacks. The identity hash written
 * into room_master_table matches the one handed to RoomOpenHelper, which lets Room detect a schema
 * change on open. onOpen records the database and starts the invalidation tracker over the same
 * two tables. DAOs are created lazily and at most once per database, and clearAllTables empties
 * both tables in one transaction.
 */
package xp.print.printserviceneutral.model;

import printer3.PrinterAttrDao;
import printer3.PrinterAttrDaoImpl;
import printer3.PrinterSettingsDao;
import printer3.PrinterSettingsDaoImpl;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

public final class AppDatabase_Impl extends AppDatabase {
    /**
     * volatile so the unlocked null check in the getter sees a fully built DAO or null, never a
     * partial one.
     */
    private volatile PrinterAttrDao attrDao;
    private volatile PrinterSettingsDao settingsDao;

    @Override // androidx.room.RoomDatabase
    protected InvalidationTracker createInvalidationTracker() {
        // These two table names must match the tables created in createAllTables().
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "PrinterAttr", "PrinterSettings");
    }

    @Override // androidx.room.RoomDatabase
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Delegate(1) declares schema version 1; the two strings after the delegate are the
        // identity hash and the legacy hash that Room compares with the stored one.
        RoomOpenHelper openHelper = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override // androidx.room.RoomOpenHelper.Delegate
            public void createAllTables(SupportSQLiteDatabase db) {
                // One row per printer name; every column is NOT NULL, so DAO inserts must supply
                // all eight values.
                db.execSQL("CREATE TABLE IF NOT EXISTS `PrinterAttr` (`printerName` TEXT NOT NULL, `mediaName` TEXT NOT NULL, `mediaWidth` REAL NOT NULL, `mediaHeight` REAL NOT NULL, `resolutions` INTEGER NOT NULL, `type` INTEGER NOT NULL, `address` TEXT NOT NULL, `units` INTEGER NOT NULL, PRIMARY KEY(`printerName`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `PrinterSettings` (`printerName` TEXT NOT NULL, `halftone` INTEGER NOT NULL, `direction` INTEGER NOT NULL, `mirror` INTEGER NOT NULL, `negative` INTEGER NOT NULL, `instruction` INTEGER NOT NULL, `density` INTEGER NOT NULL, `speed` INTEGER NOT NULL, `method` INTEGER NOT NULL, `papertype` INTEGER NOT NULL, `gap` INTEGER NOT NULL, `post` INTEGER NOT NULL, `delay` INTEGER NOT NULL, PRIMARY KEY(`printerName`))");
                // room_master_table holds the schema's identity hash so that Room can check it on
                // later opens.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE keeps a single row however often the tables are created; the
                // hash must equal the identity hash given to RoomOpenHelper.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3ae5384cd9a76d1fe968a46cdaaeaaa7')");
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Used for destructive migration: both tables are dropped before any callback is
                // told.
                db.execSQL("DROP TABLE IF EXISTS `PrinterAttr`");
                db.execSQL("DROP TABLE IF EXISTS `PrinterSettings`");
                // mCallbacks is null when no callbacks were registered, so the loop is skipped.
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        AppDatabase_Impl.this.mCallbacks.get(i).onDestructiveMigration(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onCreate(SupportSQLiteDatabase db) {
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        AppDatabase_Impl.this.mCallbacks.get(i).onCreate(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onOpen(SupportSQLiteDatabase db) {
                // Stored before the tracker and callbacks run, so both work against the newly
                // opened database.
                AppDatabase_Impl.this.mDatabase = db;
                AppDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        AppDatabase_Impl.this.mCallbacks.get(i).onOpen(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPreMigrate(SupportSQLiteDatabase db) {
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPostMigrate(SupportSQLiteDatabase db) {
                // Runs after every migration, removing full-text-search sync triggers that Room
                // would otherwise leave behind.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // These column descriptions must mirror the CREATE TABLE in createAllTables(); any
                // difference makes the check below report a mismatch.
                HashMap hashMap = new HashMap(8);
                // Arguments are the column name, SQL type, not-null flag, position in the primary
                // key (1 for printerName, 0 for the other columns), and default value (none).
                hashMap.put("printerName", new TableInfo.Column("printerName", "TEXT", true, 1, null, 1));
                hashMap.put("mediaName", new TableInfo.Column("mediaName", "TEXT", true, 0, null, 1));
                hashMap.put("mediaWidth", new TableInfo.Column("mediaWidth", "REAL", true, 0, null, 1));
                hashMap.put("mediaHeight", new TableInfo.Column("mediaHeight", "REAL", true, 0, null, 1));
                hashMap.put("resolutions", new TableInfo.Column("resolutions", "INTEGER", true, 0, null, 1));
                hashMap.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
                hashMap.put("address", new TableInfo.Column("address", "TEXT", true, 0, null, 1));
                hashMap.put("units", new TableInfo.Column("units", "INTEGER", true, 0, null, 1));
                // The empty sets declare that the table has no foreign keys and no indices.
                TableInfo tableInfo = new TableInfo("PrinterAttr", hashMap, new HashSet(0), new HashSet(0));
                // Reads the table's actual schema from the open database so it can be compared
                // with the expected description.
                TableInfo foundAttr = TableInfo.read(db, "PrinterAttr");
                // The first mismatch returns at once, so PrinterSettings is not checked; the
                // message shows both the expected and the found description.
                if (!tableInfo.equals(foundAttr)) {
                    return new RoomOpenHelper.ValidationResult(false, "PrinterAttr(xp.print.printserviceneutral.model.data.PrinterAttr).\n Expected:\n" + tableInfo + "\n Found:\n" + foundAttr);
                }
                HashMap hashMap2 = new HashMap(13);
                hashMap2.put("printerName", new TableInfo.Column("printerName", "TEXT", true, 1, null, 1));
                hashMap2.put("halftone", new TableInfo.Column("halftone", "INTEGER", true, 0, null, 1));
                hashMap2.put("direction", new TableInfo.Column("direction", "INTEGER", true, 0, null, 1));
                hashMap2.put("mirror", new TableInfo.Column("mirror", "INTEGER", true, 0, null, 1));
                hashMap2.put("negative", new TableInfo.Column("negative", "INTEGER", true, 0, null, 1));
                hashMap2.put("instruction", new TableInfo.Column("instruction", "INTEGER", true, 0, null, 1));
                hashMap2.put("density", new TableInfo.Column("density", "INTEGER", true, 0, null, 1));
                hashMap2.put("speed", new TableInfo.Column("speed", "INTEGER", true, 0, null, 1));
                hashMap2.put("method", new TableInfo.Column("method", "INTEGER", true, 0, null, 1));
                hashMap2.put("papertype", new TableInfo.Column("papertype", "INTEGER", true, 0, null, 1));
                hashMap2.put("gap", new TableInfo.Column("gap", "INTEGER", true, 0, null, 1));
                hashMap2.put("post", new TableInfo.Column("post", "INTEGER", true, 0, null, 1));
                hashMap2.put("delay", new TableInfo.Column("delay", "INTEGER", true, 0, null, 1));
                TableInfo tableInfo2 = new TableInfo("PrinterSettings", hashMap2, new HashSet(0), new HashSet(0));
                TableInfo foundSettings = TableInfo.read(db, "PrinterSettings");
                // The result is valid only when both tables match their expected descriptions.
                if (tableInfo2.equals(foundSettings)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                return new RoomOpenHelper.ValidationResult(false, "PrinterSettings(xp.print.printserviceneutral.model.data.PrinterSettings).\n Expected:\n" + tableInfo2 + "\n Found:\n" + foundSettings);
            }
        }, "3ae5384cd9a76d1fe968a46cdaaeaaa7", "625bfa798bf03f149a7d20eda7aa4b49");
        // The database name comes from the Room configuration, and RoomOpenHelper is the callback,
        // so the delegate above runs on create, open, and migration.
        SupportSQLiteOpenHelper.Configuration configuration = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(openHelper).build();
        return config.sqliteOpenHelperFactory.create(configuration);
    }

    @Override // androidx.room.RoomDatabase
    public void clearAllTables() {
        // Room rejects this call on the main thread unless main-thread queries were allowed.
        assertNotMainThread();
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        try {
            // Both DELETEs run in one transaction, so either both tables are emptied or neither
            // is.
            beginTransaction();
            db.execSQL("DELETE FROM `PrinterAttr`");
            db.execSQL("DELETE FROM `PrinterSettings`");
            setTransactionSuccessful();
        } finally {
            // In finally: if a DELETE throws, success was never marked, so the transaction rolls
            // back.
            endTransaction();
        }
    }

    @Override // xp.print.printserviceneutral.model.AppDatabase
    public PrinterAttrDao printerAttrDao() {
        PrinterAttrDao printerAttrDao;
        // Fast path once the DAO exists; no lock is taken.
        if (this.attrDao != null) {
            return this.attrDao;
        }
        synchronized (this) {
            // Second check under the lock stops two racing threads from each building a DAO.
            if (this.attrDao == null) {
                this.attrDao = new PrinterAttrDaoImpl(this);
            }
            printerAttrDao = this.attrDao;
        }
        return printerAttrDao;
    }

    @Override // xp.print.printserviceneutral.model.AppDatabase
    public PrinterSettingsDao printerSettingsDao() {
        PrinterSettingsDao printerSettingsDao;
        // Same double-checked lazy creation as printerAttrDao.
        if (this.settingsDao != null) {
            return this.settingsDao;
        }
        synchronized (this) {
            if (this.settingsDao == null) {
                this.settingsDao = new PrinterSettingsDaoImpl(this);
            }
            printerSettingsDao = this.settingsDao;
        }
        return printerSettingsDao;
    }
}
