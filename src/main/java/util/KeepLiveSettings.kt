/*
 * Looks up the private "keepLive" preferences through App.appContext on every access. putBoolean
 * writes with apply, so the value is visible at once but reaches disk in the background.
 */
package util

import android.content.Context
import android.content.SharedPreferences
import xp.print.printserviceneutral.App

/**
 * The app's stored flags (keepLive, isFirstStart), in its own SharedPreferences.
 */
object KeepLiveSettings {
    private val preferences: SharedPreferences
        get() = App.appContext.getSharedPreferences("keepLive", Context.MODE_PRIVATE)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)

    fun putBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }
}
