/*
 * Builds and shows an AlertDialog on the given activity; only the positive button writes
 * isFirstStart as false, so closing the dialog any other way leaves the flag as it was.
 */
package dialog

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import util.KeepLiveSettings
import xp.print.printserviceneutral.R

/**
 * Shown on the first start: tells where the print service is turned on; confirming it stores
 * isFirstStart as false.
 */
class FirstStartDialog(private val activity: Activity) {
    fun show() {
        AlertDialog.Builder(activity)
            .setTitle(R.string.first_start_title)
            .setMessage(R.string.first_start_message)
            .setPositiveButton(R.string.speak_out) { _, _ -> KeepLiveSettings.putBoolean("isFirstStart", false) }
            .show()
    }
}
