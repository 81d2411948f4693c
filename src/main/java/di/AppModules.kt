/*
 * Builds one Koin module of singletons, each created on first request: a Room database file, a
 * PrinterManager over that database's two DAOs, and a PrinterService over that same manager.
 */
package di

import androidx.room.Room
import app.printer.PrinterManager
import data.PrinterService
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module
import xp.print.printserviceneutral.model.AppDatabase

/**
 * The app's Koin modules: the Room database, one PrinterManager over its two DAOs and the screens'
 * PrinterService.
 */
object AppModules {
    @JvmStatic
    fun getModules(): List<Module> = listOf(module {
        single { Room.databaseBuilder(androidContext(), AppDatabase::class.java, "printers.db").build() }
        single { PrinterManager(get<AppDatabase>().printerAttrDao(), get<AppDatabase>().printerSettingsDao()) }
        single { PrinterService(get()) }
    })
}
