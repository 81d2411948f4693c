package xp.print.printserviceneutral.model;

import printer3.PrinterAttrDao;

import printer3.PrinterSettingsDao;

import androidx.room.h_2;

/**
 * Room database with two DAOs, PrinterAttr and PrinterSettings; AppDatabase_Impl provides both.
 */
public abstract class AppDatabase extends h_2 {
    public abstract PrinterAttrDao printerAttrDao();

    public abstract PrinterSettingsDao printerSettingsDao();
}
