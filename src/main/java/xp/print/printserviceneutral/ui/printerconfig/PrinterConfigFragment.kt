/*
 * Edits one printer on a preference screen. onCreatePreferences reads the printer id extra, fills
 * the fields from the stored attributes or from defaults, and wires the search entry. showSearch
 * opens a picker that matches the connection type and writes the picked device's address back. The
 * save item converts the shown sizes to inches and stores the attributes. For a new printer only,
 * it also adds a settings row from the default shared preferences. It then finishes the activity
 * with RESULT_OK.
 */
package xp.print.printserviceneutral.ui.printerconfig

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.hardware.usb.UsbDevice
import android.os.Bundle
import android.view.MenuItem
import androidx.preference.DropDownPreference
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import app.printer.PrinterManager
import org.koin.android.ext.android.inject
import printer.PrinterInfo
import printer3.PrinterAttr
import printer3.PrinterSettings
import xp.print.printserviceneutral.R
import java.util.Locale

/**
 * The printer-config tab: the name, connection, address and media of the printer named by the
 * activity's extra, or of a new one. Save stores it through PrinterManager; a new printer also gets
 * the settings that the settings tab shows.
 */
class PrinterConfigFragment : PreferenceFragmentCompat() {

    private val manager: PrinterManager by inject()
    private var printerId: String? = null
    private lateinit var name: EditTextPreference
    private lateinit var type: DropDownPreference
    private lateinit var address: EditTextPreference
    private lateinit var units: DropDownPreference
    private lateinit var width: EditTextPreference
    private lateinit var height: EditTextPreference
    private lateinit var dpi: EditTextPreference

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // A missing extra leaves printerId null, which marks a new printer both here and on save.
        printerId = requireActivity().intent.getStringExtra("xp.print.printservice.EXTRA_PRINTER_ID")
        addPreferencesFromResource(R.xml.printer_config)
        name = findPreference("config_name")!!
        type = findPreference("config_type")!!
        address = findPreference("config_address")!!
        units = findPreference("config_units")!!
        width = findPreference("config_width")!!
        height = findPreference("config_height")!!
        dpi = findPreference("config_dpi")!!
        // attr is null for a new printer, or when the manager knows no printer under that id;
        // every field then takes its default.
        val attr = printerId?.let { manager.getPrinter(it) }?.attributes
        name.text = attr?.name ?: ""
        // An existing printer's name is locked, since stored rows are found and replaced by name.
        name.isEnabled = attr == null
        type.value = (attr?.type ?: 0).toString()
        address.text = attr?.address ?: ""
        units.value = (attr?.units ?: 0).toString()
        width.text = attr?.let { fromMils(it.mediaWidth, it.units) } ?: ""
        height.text = attr?.let { fromMils(it.mediaHeight, it.units) } ?: ""
        // A new printer starts at 203 dpi.
        dpi.text = (attr?.dpi ?: 203).toString()
        findPreference<Preference>("config_search")!!.setOnPreferenceClickListener {
            showSearch()
            true
        }
    }

    // Media sizes are stored in thousandths of an inch and shown in the printer's units (0 mm, 1 inch).
    private fun fromMils(mils: Double, units: Int) =
        String.format(Locale.ENGLISH, "%.2f", if (units == 0) mils / 1000 * 25.4 else mils / 1000)

    /**
     * Reverses fromMils up to inches: with units 0, "50.80" gives 50.80 / 25.4 = 2.0; with units 1
     * the number is already inches; text that is null or not a number gives null.
     */
    private fun toInches(text: String?, units: Int) = text?.toDoubleOrNull()?.let { if (units == 0) it / 25.4 else it }

    private fun showSearch() {
        // Type "0" opens the Bluetooth picker and takes its MAC address, "1" opens the network
        // list and takes the IP with port 9100, and anything else opens the USB picker.
        when (type.value) {
            "0" -> PrinterSearchFragment().apply {
                setOnDeviceSelectedListener(object : PrinterSearchFragment.OnDeviceSelectedListener {
                    override fun onDeviceSelected(printerInfo: BluetoothDevice) {
                        address.text = printerInfo.address
                    }
                })
            }.show(childFragmentManager, "search")
            "1" -> PrinterListFragment().apply {
                setOnDeviceSelectedListener(object : PrinterListFragment.OnPrinterSelectedListener {
                    override fun onPrinterSelected(printerInfo: PrinterInfo) {
                        address.text = "${printerInfo.ip()}:9100"
                    }
                })
            }.show(childFragmentManager, "search")
            else -> PrinterDeviceFragment().apply {
                setOnDeviceClickedListener(object : PrinterDeviceFragment.OnDeviceClickListener {
                    override fun onDeviceSelected(item: UsbDevice) {
                        // A USB printer's address is stored as productId&vendorId, for example
                        // "8211&1155".
                        address.text = "${item.productId}&${item.vendorId}"
                    }
                })
            }.show(childFragmentManager, "search")
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Other items return false, so the activity or other fragments can handle them.
        if (item.itemId != R.id.save) return false
        val units = this.units.value.toInt()
        val widthInches = toInches(width.text, units)
        val heightInches = toInches(height.text, units)
        val dpi = this.dpi.text?.toIntOrNull()
        val name = this.name.text.orEmpty()
        // Nothing is saved while the name or a size is missing.
        if (name.isEmpty() || widthInches == null || heightInches == null || dpi == null) return true
        // Sizes are stored in thousandths of an inch, and the media name is the width in inches as
        // text, so a 50.80 mm width gives "2.0" and 2000.0.
        manager.addPrinter(PrinterAttr(name, widthInches.toString(), widthInches * 1000, heightInches * 1000, dpi, type.value.toInt(), address.text.orEmpty(), units))
        // Only a new printer gets a settings row; an existing one keeps its stored settings.
        if (printerId == null) {
            val shown = PreferenceManager.getDefaultSharedPreferences(requireContext())
            // List values are stored as strings, so each is read with a default and parsed; stored
            // text that is not a whole number throws.
            fun number(key: String, default: String) = (shown.getString(key, default) ?: default).toInt()
            manager.addSettingsPrinter(PrinterSettings(name, shown.getBoolean("halftone", false),
                shown.getBoolean("direction", false), shown.getBoolean("printerMirror", false),
                shown.getBoolean("printerNegative", false), number("printer_instruction", "0"),
                number("print_density", "99"), number("printer_speed", "0"), number("method_value", "0"),
                number("paper_type", "0"), number("gap_height", "2"), number("printer_post", "0"),
                number("disconnectDelay", "60")))
        }
        // The calling activity sees RESULT_OK only after a complete save.
        requireActivity().setResult(Activity.RESULT_OK)
        requireActivity().finish()
        return true
    }
}
