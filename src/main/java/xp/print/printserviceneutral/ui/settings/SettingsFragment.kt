/*
 * Edits the print settings of one printer, chosen by an id taken from the hosting activity's
 * intent. onCreatePreferences loads the preference XML, binds every widget and fills it either
 * with fixed defaults (no id) or from the stored printer. It then wires the keep-alive checkbox to
 * a foreground service and calls bindPreferenceListeners, which has to run after the widgets are
 * filled because it reads their current summaries. The paper-type and instruction listeners share
 * two captured locals and use updateGapState to show, hide or lock the gap height. The save menu
 * item builds a PrinterSettings from the widget values, hands it to the repository and closes the
 * activity.
 */
package xp.print.printserviceneutral.ui.settings

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.MenuItem
import androidx.core.app.NotificationManagerCompat
import androidx.preference.CheckBoxPreference
import androidx.preference.DropDownPreference
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import printer3.PrinterSettings
import app.printer.PrinterManager
import org.koin.android.ext.android.inject
import util.KeepLiveSettings
import xp.print.printserviceneutral.R
import xp.print.printserviceneutral.service.KeepLiveService

class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * Stays null when the intent carries no printer id, which selects the defaults branch below.
     */
    private var printerId: String? = null
    private lateinit var printerName: EditTextPreference
    private lateinit var halftone: SwitchPreference
    private lateinit var direction: SwitchPreference
    private lateinit var mirror: SwitchPreference
    private lateinit var negative: SwitchPreference
    private lateinit var paperType: DropDownPreference
    private lateinit var gapHeight: DropDownPreference
    private lateinit var instruction: DropDownPreference
    private lateinit var density: DropDownPreference
    private lateinit var speed: DropDownPreference
    private lateinit var method: DropDownPreference
    private lateinit var post: DropDownPreference
    private lateinit var delay: DropDownPreference
    private lateinit var keepLiveCb: CheckBoxPreference
    /**
     * Resolved through Koin on first use.
     */
    private val repository: PrinterManager by inject()
    /**
     * Lazy, so the context is read only when the keep-alive listener first fires, while the
     * fragment is attached.
     */
    private val keepLiveIntent: Intent by lazy { Intent(context, KeepLiveService::class.java) }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val activity = requireActivity()
        printerId = activity.intent.getStringExtra("xp.print.printservice.EXTRA_PRINTER_ID")
        addPreferencesFromResource(R.xml.preferences)
        // This entry is made visible unconditionally.
        findPreference<Preference>("connectManager")!!.isVisible =
            true
        printerName = findPreference<EditTextPreference>("settings_printerName")!!
        halftone = findPreference<SwitchPreference>("halftone")!!
        direction = findPreference<SwitchPreference>("direction")!!
        mirror = findPreference<SwitchPreference>("printerMirror")!!
        negative = findPreference<SwitchPreference>("printerNegative")!!
        paperType = findPreference<DropDownPreference>("paper_type")!!
        gapHeight = findPreference<DropDownPreference>("gap_height")!!
        instruction = findPreference<DropDownPreference>("printer_instruction")!!
        density = findPreference<DropDownPreference>("print_density")!!
        speed = findPreference<DropDownPreference>("printer_speed")!!
        method = findPreference<DropDownPreference>("method_value")!!
        post = findPreference<DropDownPreference>("printer_post")!!
        delay = findPreference<DropDownPreference>("disconnectDelay")!!

        keepLiveCb = findPreference<CheckBoxPreference>("keepLiveCb")!!
        Log.e("printerid", printerId.toString())
        // With no printer, the widgets get fixed defaults and the name is hidden and blanked.
        if (printerId == null) {
            printerName.isVisible = false
            printerName.text = ""
            halftone.isChecked = false
            direction.isChecked = false
            mirror.isChecked = false
            negative.isChecked = false
            paperType.value = "0"
            gapHeight.value = "2"
            instruction.value = "0"
            density.value = "99"
            speed.value = "0"
            method.value = "0"
            post.value = "0"
            delay.value = "60"
        } else {
            // If the repository has no printer for this id, the widgets are left as loaded from
            // the XML.
            val printer = repository.getPrinter(printerId!!)
            if (printer != null) {
                printerName.isVisible = true
                printerName.isEnabled = false
                printerName.text = printer.settings.name
                halftone.isChecked = printer.settings.halftone
                direction.isChecked = printer.settings.direction
                mirror.isChecked = printer.settings.mirror
                negative.isChecked = printer.settings.negative
                // Drop-down values are strings, so each numeric setting is stored as its decimal
                // text; save turns them back with toInt.
                paperType.value = printer.settings.papertype.toString()
                gapHeight.value = printer.settings.gap.toString()
                instruction.value = printer.settings.instruction.toString()
                density.value = printer.settings.density.toString()
                speed.value = printer.settings.speed.toString()
                method.value = printer.settings.method.toString()
                post.value = printer.settings.post.toString()
                delay.value = printer.settings.delay.toString()
            }
        }

        // The checkbox mirrors the stored keep-alive flag, false when it is unset.
        keepLiveCb.isChecked = KeepLiveSettings.getBoolean(
            "keepLive",
            false
        )
        // startForegroundService needs API 26, so below that the checkbox is hidden and gets no
        // listener.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            findPreference<Preference>("keepLiveCb")!!.isVisible =
                false
        } else {
            keepLiveCb.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, value ->
                    val notificationManagerCompat =
                        NotificationManagerCompat.from(requireActivity())
                    val areNotificationsEnabled = notificationManagerCompat.areNotificationsEnabled()
                    // With notifications off, the app's notification settings screen opens and the
                    // listener returns false. The checkbox then stays as it was, and neither the
                    // flag nor the service changes.
                    if (!areNotificationsEnabled) {
                        val intent2 = Intent()
                        intent2.action =
                            Settings.ACTION_APP_NOTIFICATION_SETTINGS
                        intent2.putExtra(
                            Settings.EXTRA_APP_PACKAGE,
                            requireActivity().packageName
                        )
                        // NEW_TASK is set on the intent that opens the notification settings.
                        intent2.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent2)
                        return@OnPreferenceChangeListener false
                    } else {
                        // value is the checkbox's new state; unchecking clears the flag and stops
                        // the service.
                        if ((value as Boolean).not()) {
                            KeepLiveSettings.putBoolean(
                                "keepLive",
                                false
                            )
                            requireActivity().stopService(keepLiveIntent)
                        } else {
                            KeepLiveSettings.putBoolean(
                                "keepLive",
                                true
                            )
                            // Checking stores the flag and starts the service in the foreground.
                            requireActivity().startForegroundService(keepLiveIntent)
                        }
                    }
                    // Returning true lets the checkbox take the new state.
                    true
                }
        }
        bindPreferenceListeners()

    }

    private fun bindPreferenceListeners() {
        val paperTypes = resources.getStringArray(R.array.paperTypes)
        // The current paper type and instruction are recovered from the summary text the widgets
        // show, not from their values.
        val paperTypeValue = paperType.summary.toString()
        val instructionValue = this.instruction.summary.toString()
        // These locals shadow the fields and are captured by both listeners, so each listener sees
        // the other's latest choice.
        var paperType = 0

        var instruction = 0
        // Index of the shown paper type, or the entry count when none matches
        for (i in paperTypes.indices) {
            // For example, if the summary equals the third entry of paperTypes, the loop stops
            // with paperType at 2.
            if (paperTypes[i] == paperTypeValue) {
                break
            }
            paperType++
        }
        // Only the exact strings "TSPL" and "ZPL" are recognised; any other summary leaves
        // instruction at 0 and the gap height untouched.
        if (instructionValue == "TSPL") {
            updateGapState(paperType)
            instruction = 0
        } else if (instructionValue == "ZPL") {
            instruction = 1
            gapHeight.isVisible = false
        }
        // The new value is parsed with toInt, so the paper-type entry values must be integer
        // strings.
        this.paperType.setOnPreferenceChangeListener { _, newValue ->
            paperType = newValue.toString().toInt()
            // Gap height only applies to instruction 0 (TSPL); for 1 (ZPL) it stays hidden.
            if (instruction == 0) {
                updateGapState(paperType)
            } else if (instruction == 1) {
                this.gapHeight.isVisible = false
            }
            true
        }
        // Switching back to 0 re-runs updateGapState with the last paper type, so a gap height
        // hidden under ZPL can reappear.
        this.instruction.setOnPreferenceChangeListener { _, newValue ->
            instruction = newValue.toString().toInt()
            when (instruction) {
                0 -> {
                    updateGapState(paperType)
                    true
                }

                1 -> {
                    gapHeight.setVisible(false)
                    true
                }

                else -> true
            }
        }
    }

    // Shows, hides or locks the gap height depending on the selected paper type
    private fun updateGapState(gapState: Int) {
        // 0 pins the shown summary to "2" and disables editing; 1 or 2 lets the user pick; 3 or 4
        // hides it. Any other index changes nothing, so the widget keeps its earlier state.
        when (gapState) {
            0 -> {
                this.gapHeight.summary = "2"
                this.gapHeight.setEnabled(false)
                this.gapHeight.setVisible(true)
            }

            1, 2 -> {
                // A "%s" summary makes the drop-down show the selected entry's label.
                this.gapHeight.summary = "%s"
                this.gapHeight.setEnabled(true)
                this.gapHeight.setVisible(true)
            }

            3, 4 -> {
                this.gapHeight.setVisible(false)
            }
        }
    }

    /**
     * Returns true whenever the save item is tapped, saved or not, and false for other items so
     * they go to other handlers.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == R.id.save) {
            // Nothing is saved while the name is empty or unset. With no printer id, the name is
            // hidden and blanked, so save does nothing there.
            if (!printerName.text.isNullOrEmpty()
            ) {
                // Argument order is name, four switches, then instruction, density, speed, method,
                // paper type, gap, post and delay; each drop-down value is parsed with toInt.
                val settings = PrinterSettings(
                    printerName.text.toString(),
                    halftone.isChecked,
                    direction.isChecked,
                    mirror.isChecked,
                    negative.isChecked,
                    this.instruction.value.toInt(),
                    this.density.value.toInt(),
                    this.speed.value.toInt(),
                    this.method.value.toInt(),
                    this.paperType.value.toInt(),
                    this.gapHeight.value.toInt(),
                    this.post.value.toInt(),
                    this.delay.value.toInt()
                )
                // The activity is closed only after the settings have been handed to the
                // repository.
                repository.addSettingsPrinter(settings)
                requireActivity().finish()
            }
            true
        } else false
    }
}
