/*
 * Room database exposing a DAO for printer attributes and one for printer settings;
 * AppDatabase_Impl supplies both.
 */
package xp.print.printserviceneutral.model;

import printer3.PrinterAttrDao;

import printer3.PrinterSettingsDao;

import androidx.room.RoomDatabase;

public abstract class AppDatabase extends RoomDatabase {
    public abstract PrinterAttrDao printerAttrDao();

    public abstract PrinterSettingsDao printerSettingsDao();
}
