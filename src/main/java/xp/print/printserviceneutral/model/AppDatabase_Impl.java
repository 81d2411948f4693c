package xp.print.printserviceneutral.model;

import printer3.PrinterAttrDao;
import printer3.PrinterAttrDaoImpl;
import printer3.PrinterSettingsDao;
import printer3.PrinterSettingsDaoImpl;

import androidx.room.e_2;
import androidx.room.i_2;

import java.util.HashMap;
import java.util.HashSet;

public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Volatile so that the lock-free first read in each getter sees a fully built DAO.
     */
    private volatile PrinterAttrDao attrDao;
    private volatile PrinterSettingsDao settingsDao;

    @Override // androidx.room.h_2
    protected e_2 e() {
        // These two table names must match the tables created in a().
        return new e_2(this, new HashMap(0), new HashMap(0), "PrinterAttr", "PrinterSettings");
    }

    @Override // androidx.room.h_2
    protected R.c_2 f(androidx.room.a_2 config) {
        i_2 openHelper = new i_2(config, new i_2.a_2(1) {
            @Override // androidx.room.i_2.a_2
            public void a(R.b_2 db) {
                // Every column is NOT NULL and printerName is the primary key, so each printer has
                // at most one row in each table.
                db.k("CREATE TABLE IF NOT EXISTS `PrinterAttr` (`printerName` TEXT NOT NULL, `mediaName` TEXT NOT NULL, `mediaWidth` REAL NOT NULL, `mediaHeight` REAL NOT NULL, `resolutions` INTEGER NOT NULL, `type` INTEGER NOT NULL, `address` TEXT NOT NULL, `units` INTEGER NOT NULL, PRIMARY KEY(`printerName`))");
                db.k("CREATE TABLE IF NOT EXISTS `PrinterSettings` (`printerName` TEXT NOT NULL, `halftone` INTEGER NOT NULL, `direction` INTEGER NOT NULL, `mirror` INTEGER NOT NULL, `negative` INTEGER NOT NULL, `instruction` INTEGER NOT NULL, `density` INTEGER NOT NULL, `speed` INTEGER NOT NULL, `method` INTEGER NOT NULL, `papertype` INTEGER NOT NULL, `gap` INTEGER NOT NULL, `post` INTEGER NOT NULL, `delay` INTEGER NOT NULL, PRIMARY KEY(`printerName`))");
                // Row 42 stores the identity hash; it must be the same string as the first hash
                // passed to the open helper below.
                db.k("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.k("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3ae5384cd9a76d1fe968a46cdaaeaaa7')");
            }

            @Override // androidx.room.i_2.a_2
            public void b(R.b_2 db) {
                // IF EXISTS makes the drop succeed even if a table was never created.
                db.k("DROP TABLE IF EXISTS `PrinterAttr`");
                db.k("DROP TABLE IF EXISTS `PrinterSettings`");
                if (AppDatabase_Impl.this.h != null) {
                    int size = AppDatabase_Impl.this.h.size();
                    if (size > 0) {
                        android.support.v4.media.session.b_2.a(AppDatabase_Impl.this.h.get(0));
                        throw null;
                    }
                }
            }

            @Override // androidx.room.i_2.a_2
            protected void c(R.b_2 db) {
                if (AppDatabase_Impl.this.h != null) {
                    int size = AppDatabase_Impl.this.h.size();
                    if (size > 0) {
                        android.support.v4.media.session.b_2.a(AppDatabase_Impl.this.h.get(0));
                        throw null;
                    }
                }
            }

            @Override // androidx.room.i_2.a_2
            public void d(R.b_2 db) {
                AppDatabase_Impl.this.a = db;
                AppDatabase_Impl.this.o(db);
                if (AppDatabase_Impl.this.h != null) {
                    int size = AppDatabase_Impl.this.h.size();
                    if (size > 0) {
                        android.support.v4.media.session.b_2.a(AppDatabase_Impl.this.h.get(0));
                        throw null;
                    }
                }
            }

            @Override // androidx.room.i_2.a_2
            public void e(R.b_2 db) {
            }

            @Override // androidx.room.i_2.a_2
            public void f(R.b_2 db) {
                P.c_2.a(db);
            }

            @Override // androidx.room.i_2.a_2
            protected i_2.b_2 g(R.b_2 db) {
                // These column descriptions must mirror the CREATE TABLE statement in a(); any
                // difference makes the check below report a mismatch.
                HashMap hashMap = new HashMap(8);
                hashMap.put("printerName", new P.e_2.a_2("printerName", "TEXT", true, 1, null, 1));
                hashMap.put("mediaName", new P.e_2.a_2("mediaName", "TEXT", true, 0, null, 1));
                hashMap.put("mediaWidth", new P.e_2.a_2("mediaWidth", "REAL", true, 0, null, 1));
                hashMap.put("mediaHeight", new P.e_2.a_2("mediaHeight", "REAL", true, 0, null, 1));
                hashMap.put("resolutions", new P.e_2.a_2("resolutions", "INTEGER", true, 0, null, 1));
                hashMap.put("type", new P.e_2.a_2("type", "INTEGER", true, 0, null, 1));
                hashMap.put("address", new P.e_2.a_2("address", "TEXT", true, 0, null, 1));
                hashMap.put("units", new P.e_2.a_2("units", "INTEGER", true, 0, null, 1));
                P.e_2 tableInfo = new P.e_2("PrinterAttr", hashMap, new HashSet(0), new HashSet(0));
                P.e_2 foundAttr = P.e_2.a(db, "PrinterAttr");
                // Validation stops at the first table that differs, and the message shows the
                // expected and the found layout.
                if (!tableInfo.equals(foundAttr)) {
                    return new i_2.b_2(false, "PrinterAttr(xp.print.printserviceneutral.model.data.PrinterAttr).\n Expected:\n" + tableInfo + "\n Found:\n" + foundAttr);
                }
                // Capacity 13 is the number of PrinterSettings columns.
                HashMap hashMap2 = new HashMap(13);
                hashMap2.put("printerName", new P.e_2.a_2("printerName", "TEXT", true, 1, null, 1));
                hashMap2.put("halftone", new P.e_2.a_2("halftone", "INTEGER", true, 0, null, 1));
                hashMap2.put("direction", new P.e_2.a_2("direction", "INTEGER", true, 0, null, 1));
                hashMap2.put("mirror", new P.e_2.a_2("mirror", "INTEGER", true, 0, null, 1));
                hashMap2.put("negative", new P.e_2.a_2("negative", "INTEGER", true, 0, null, 1));
                hashMap2.put("instruction", new P.e_2.a_2("instruction", "INTEGER", true, 0, null, 1));
                hashMap2.put("density", new P.e_2.a_2("density", "INTEGER", true, 0, null, 1));
                hashMap2.put("speed", new P.e_2.a_2("speed", "INTEGER", true, 0, null, 1));
                hashMap2.put("method", new P.e_2.a_2("method", "INTEGER", true, 0, null, 1));
                hashMap2.put("papertype", new P.e_2.a_2("papertype", "INTEGER", true, 0, null, 1));
                hashMap2.put("gap", new P.e_2.a_2("gap", "INTEGER", true, 0, null, 1));
                hashMap2.put("post", new P.e_2.a_2("post", "INTEGER", true, 0, null, 1));
                hashMap2.put("delay", new P.e_2.a_2("delay", "INTEGER", true, 0, null, 1));
                P.e_2 tableInfo2 = new P.e_2("PrinterSettings", hashMap2, new HashSet(0), new HashSet(0));
                P.e_2 foundSettings = P.e_2.a(db, "PrinterSettings");
                // Success is returned only when both tables match.
                if (tableInfo2.equals(foundSettings)) {
                    return new i_2.b_2(true, null);
                }
                return new i_2.b_2(false, "PrinterSettings(xp.print.printserviceneutral.model.data.PrinterSettings).\n Expected:\n" + tableInfo2 + "\n Found:\n" + foundSettings);
            }
        }, "3ae5384cd9a76d1fe968a46cdaaeaaa7", "625bfa798bf03f149a7d20eda7aa4b49");
        R.c_2.b_2 configuration = R.c_2.b_2.a(config.b).c(config.c).b(openHelper).a();
        return config.a.a(configuration);
    }

    @Override // xp.print.printserviceneutral.model.AppDatabase
    public PrinterAttrDao printerAttrDao() {
        PrinterAttrDao printerAttrDao;
        // Double-checked locking: the fast path skips the lock, and the re-check under the lock
        // ensures only one instance is ever created.
        if (this.attrDao != null) {
            return this.attrDao;
        }
        synchronized (this) {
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
        // Same double-checked pattern as printerAttrDao, guarded by the same lock on this.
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
