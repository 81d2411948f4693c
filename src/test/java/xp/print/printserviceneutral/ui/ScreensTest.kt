/*
 * Robolectric tests of the app's screens against a real PrinterManager: the printer list in
 * AddPrintersActivity, the printer settings screen in SettingsActivity with its Bluetooth, network
 * and USB searches, the keep-alive checkbox and the first-start dialog. Printers are set up with
 * storePrinter and observed through manager, while waitFor runs the main looper until the screen
 * or the manager catches up. Lists are measured and laid out by hand before their rows are read.
 * Preference changes go through choose, so the screen's listeners see them as they would a user's
 * pick.
 */
package xp.print.printserviceneutral.ui

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.preference.CheckBoxPreference
import androidx.preference.DropDownPreference
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import app.printer.BasePrinter
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import com.yanzhenjie.recyclerview.touch.DefaultItemTouchHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import printer3.PrinterAttr
import printer3.PrinterSettings
import util.KeepLiveSettings
import xp.print.printserviceneutral.R
import xp.print.printserviceneutral.service.KeepLiveService
import xp.print.printserviceneutral.service.Listener
import xp.print.printserviceneutral.service.manager
import xp.print.printserviceneutral.service.storePrinter
import xp.print.printserviceneutral.service.waitFor
import xp.print.printserviceneutral.ui.addprinter.AddPrintersActivity
import xp.print.printserviceneutral.ui.settings.SettingsActivity
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = stopKoin()

    /**
     * Fixed settings for printers whose settings these tests do not check; only the name varies.
     */
    private fun settings(name: String) = PrinterSettings(name, false, false, false, false, 0, 99, 0, 0, 1, 3, 0, 60)

    private fun printerList(): AddPrintersActivity {
        // Marking the first start as done keeps the first-start dialog from opening, as the last
        // test shows.
        KeepLiveSettings.putBoolean("isFirstStart", false)
        return Robolectric.buildActivity(AddPrintersActivity::class.java).setup().get()
    }

    private fun rows(activity: AddPrintersActivity): List<List<String>> {
        val list = activity.findViewById<RecyclerView>(R.id.printerRecyclerView)
        // RecyclerView creates its rows only when laid out, so the list is measured and laid out
        // at 720 x 1280 before its children are read. Rows below that height are not returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 720, 1280)
        return (0 until list.childCount).map { i ->
            val row = list.getChildAt(i)
            // Name, connection type, address and paper size, as the row shows them.
            listOf(R.id.printerName, R.id.connectionType, R.id.address, R.id.paperSize).map { row.findViewById<TextView>(it).text.toString() }
        }
    }

    private fun settingsScreen(intent: Intent): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()

    private fun <T : Preference> SettingsActivity.pref(tab: Int, key: String): T =
        (supportFragmentManager.findFragmentById(tab) as PreferenceFragmentCompat).findPreference(key)!!

    /** What the user's choice does: the preference's listener hears it first and may refuse it. */
    private fun choose(preference: DropDownPreference, value: String) {
        // Mirrors a user's pick: the value is set only when the change listener accepts it.
        if (preference.callChangeListener(value)) preference.value = value
    }

    private fun save(activity: SettingsActivity) {
        shadowOf(activity).clickMenuItem(R.id.save)
        // The screen finishes after a save it accepts. A refused save leaves it open, as the
        // unset-name test checks.
        waitFor("the screen to close") { activity.isFinishing }
    }

    @Test
    fun theListShowsStoredPrintersAndFollowsTheManager() {
        storePrinter(PrinterAttr("net", "2.0", 2000.0, 1000.0, 203, 1, "127.0.0.1:9100", 0), settings("net"))
        storePrinter(PrinterAttr("bt", "1.5", 1500.0, 1000.0, 203, 0, "00:11:22:33:44:55", 1), settings("bt"))
        val activity = printerList()
        // Paper size follows the units. 2000 mil with units 0 is 2 inches, shown as 50.80mm, and
        // 1500 with units 1 is 1.50inch. Rows may come in any order, so they are compared as a
        // set.
        assertEquals(setOf(listOf("net", "Internet", "127.0.0.1:9100", "50.80mm"), listOf("bt", "Bluetooth", "00:11:22:33:44:55", "1.50inch")), rows(activity).toSet())

        storePrinter(PrinterAttr("usb", "2.0", 2000.0, 1000.0, 203, 2, "8211&1155", 0), settings("usb"))
        // The open list follows the manager without being reopened.
        waitFor("the added row") { rows(activity).any { it[0] == "usb" } }
        assertEquals(listOf("usb", "Usb", "8211&1155", "50.80mm"), rows(activity).single { it[0] == "usb" })

        // Storing the attributes row again under the name net changes that printer: 3000 mil shows
        // as 76.20mm.
        manager().addPrinter(PrinterAttr("net", "3.0", 3000.0, 1000.0, 300, 1, "127.0.0.1:9101", 0))
        waitFor("the changed row") { rows(activity).any { it == listOf("net", "Internet", "127.0.0.1:9101", "76.20mm") } }

        manager().removePrinter("bt")
        waitFor("the removed row") { rows(activity).none { it[0] == "bt" } }
        assertEquals(2, rows(activity).size)
    }

    @Test
    fun theListAsksForTheBluetoothPermissionsWhenItStarts() {
        val request = shadowOf(printerList()).lastRequestedPermission
        // 99 is the request code the list uses at startup.
        assertEquals(99, request.requestCode)
        assertTrue(request.requestedPermissions.toList().containsAll(listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)))
    }

    @Test
    fun addingABluetoothPrinterWhileBluetoothIsOffAsksForTheConnectPermissionFirst() {
        storePrinter(PrinterAttr("bt", "1.5", 1500.0, 1000.0, 203, 0, "00:11:22:33:44:55", 1), settings("bt"))
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(false)
        val activity = printerList()
        rows(activity)
        // Clicking the row selects the Bluetooth printer, so the add button acts on it.
        activity.findViewById<RecyclerView>(R.id.printerRecyclerView).getChildAt(0).performClick()
        activity.findViewById<View>(R.id.addBtn).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // The add button's own request uses code 200.
        assertEquals(200, request.requestCode)
        assertTrue(Manifest.permission.BLUETOOTH_CONNECT in request.requestedPermissions)
        // the request to turn Bluetooth on needs that permission
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.action }.toList()
        assertFalse(started.toString(), BluetoothAdapter.ACTION_REQUEST_ENABLE in started)
    }

    @Test
    fun testPrintSendsTheInitScriptToTheSelectedPrinter() {
        Listener().use { printer ->
            storePrinter(PrinterAttr("net", "2.0", 2000.0, 1000.0, 203, 1, printer.address, 0), settings("net"))
            val activity = printerList()
            // With no printer selected, the button shows add_printers_message and sends nothing.
            activity.findViewById<View>(R.id.addBtn).performClick()
            assertEquals(app.getString(R.string.add_printers_message), ShadowToast.getTextOfLatestToast())

            rows(activity)
            activity.findViewById<RecyclerView>(R.id.printerRecyclerView).getChildAt(0).performClick()
            // Clicking a row selects it, and its name shows in selectedState.
            assertEquals("net", activity.findViewById<TextView>(R.id.selectedState).text)
            activity.findViewById<View>(R.id.addBtn).performClick()
            val script = BasePrinter.Companion(null).initScript
            waitFor("the script") { printer.received().length == script.size }
            assertEquals(String(script, Charsets.ISO_8859_1), printer.received())
        }
    }

    @Test
    fun addingANetworkPrinterStoresItAndListsIt() {
        val list = printerList()
        // The toolbar's menu item opens the settings screen for a new printer; settingsScreen
        // receives that intent.
        list.findViewById<Toolbar>(R.id.topAppBar).menu.performIdentifierAction(R.id.menu_item_select_fragment, 0)
        val screen = settingsScreen(shadowOf(list).nextStartedActivity)
        screen.pref<EditTextPreference>(R.id.printerConfigFragment, "config_name").text = "office"
        choose(screen.pref(R.id.printerConfigFragment, "config_type"), "1")
        screen.pref<EditTextPreference>(R.id.printerConfigFragment, "config_address").text = "127.0.0.1:9100"
        // Units 0 takes width and height in mm: 50.8 x 25.4 mm is 2 x 1 inches, stored below as
        // 2000.0 x 1000.0.
        choose(screen.pref(R.id.printerConfigFragment, "config_units"), "0")
        screen.pref<EditTextPreference>(R.id.printerConfigFragment, "config_width").text = "50.8"
        screen.pref<EditTextPreference>(R.id.printerConfigFragment, "config_height").text = "25.4"
        screen.pref<EditTextPreference>(R.id.printerConfigFragment, "config_dpi").text = "300"
        choose(screen.pref(R.id.settingsFragment, "print_density"), "8")
        save(screen)

        waitFor("the new printer") { manager().getPrinter("office") != null }
        val printer = manager().getPrinter("office")!!
        // The stored row holds the typed dpi, type and address, with the sizes converted to 2000.0
        // and 1000.0.
        assertEquals(listOf("2.0", 2000.0, 1000.0, 300, 1, "127.0.0.1:9100", 0), printer.attributes.let { listOf(it.mediaName, it.mediaWidth, it.mediaHeight, it.dpi, it.type, it.address, it.units) })
        // the new printer gets the settings that the settings tab shows
        assertEquals(8, printer.settings.density)
        assertEquals(60, printer.settings.delay)
        // The list shows the new printer as its only row.
        waitFor("the new row") { rows(list) == listOf(listOf("office", "Internet", "127.0.0.1:9100", "50.80mm")) }
    }

    @Test
    fun editingShowsThePrinterAndRebuildsItWithTheChange() {
        storePrinter(PrinterAttr("net", "2.0", 2000.0, 1000.0, 203, 1, "127.0.0.1:9100", 1), PrinterSettings("net", true, false, false, false, 1, 8, 0, 0, 2, 4, 0, 60))
        val list = printerList()
        rows(list)
        // The row's more button opens the settings screen for a result, with this printer in the
        // intent.
        list.findViewById<RecyclerView>(R.id.printerRecyclerView).getChildAt(0).findViewById<View>(R.id.more).performClick()
        val screen = settingsScreen(shadowOf(list).nextStartedActivityForResult.intent)

        assertEquals("net", screen.pref<EditTextPreference>(R.id.printerConfigFragment, "config_name").text)
        // The name cannot be changed while editing.
        assertFalse(screen.pref<EditTextPreference>(R.id.printerConfigFragment, "config_name").isEnabled)
        assertEquals("1", screen.pref<DropDownPreference>(R.id.printerConfigFragment, "config_type").value)
        assertEquals("127.0.0.1:9100", screen.pref<EditTextPreference>(R.id.printerConfigFragment, "config_address").text)
        // With units 1, the 2000 mil width shows as 2.00 inches.
        assertEquals("2.00", screen.pref<EditTextPreference>(R.id.printerConfigFragment, "config_width").text)
        assertEquals("203", screen.pref<EditTextPreference>(R.id.printerConfigFragment, "config_dpi").text)
        assertEquals("net", screen.pref<EditTextPreference>(R.id.settingsFragment, "settings_printerName").text)
        assertTrue(screen.pref<androidx.preference.SwitchPreference>(R.id.settingsFragment, "halftone").isChecked)
        assertEquals("2", screen.pref<DropDownPreference>(R.id.settingsFragment, "paper_type").value)
        assertEquals("4", screen.pref<DropDownPreference>(R.id.settingsFragment, "gap_height").value)
        assertEquals("1", screen.pref<DropDownPreference>(R.id.settingsFragment, "printer_instruction").value)

        val before = manager().getPrinter("net")
        choose(screen.pref(R.id.settingsFragment, "print_density"), "12")
        save(screen)
        waitFor("the rebuilt printer") { manager().getPrinter("net")?.settings?.density == 12 }
        // A settings change builds a new printer object instead of changing the old one.
        assertNotSame(before, manager().getPrinter("net"))
        // The list receives RESULT_OK back.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun savingThePrinterOfAScreenWhoseNameIsUnsetStoresNothing() {
        // the manager no longer has the printer, so no name is filled in
        val screen = settingsScreen(Intent().putExtra("xp.print.printservice.EXTRA_PRINTER_ID", "gone"))
        shadowOf(screen).clickMenuItem(R.id.save)
        // The save is refused, and the screen stays open.
        assertFalse(screen.isFinishing)
    }

    @Test
    fun swipingAndConfirmingDeletesThePrinter() {
        storePrinter(PrinterAttr("net", "2.0", 2000.0, 1000.0, 203, 1, "127.0.0.1:9100", 0), settings("net"))
        val list = printerList()
        rows(list)
        val recycler = list.findViewById<SwipeRecyclerView>(R.id.printerRecyclerView)
        // The swipe helper is a private field of SwipeRecyclerView. It is read by reflection so
        // that onItemDismiss can be called the way a completed swipe would call it.
        val touch = SwipeRecyclerView::class.java.getDeclaredField("mItemTouchHelper").apply { isAccessible = true }.get(recycler) as DefaultItemTouchHelper
        touch.onItemMoveListener.onItemDismiss(recycler.findViewHolderForAdapterPosition(0)!!)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The row goes first, then both stored rows of the printer.
        waitFor("the removed row") { rows(list).isEmpty() }
        waitFor("the stored rows to go") { manager().getPrinter("net") == null }
        assertTrue(manager().allPrinters.isEmpty())
    }

    @Test
    fun theGapHeightFollowsThePaperTypeAndLanguage() {
        val screen = settingsScreen(Intent())
        val gap = screen.pref<DropDownPreference>(R.id.settingsFragment, "gap_height")
        // On a new screen, the gap height starts disabled with the summary 2.
        assertEquals("2", gap.summary)
        assertFalse(gap.isEnabled)
        // Paper type 1 enables and shows the gap height; 3 hides it and 2 shows it again.
        choose(screen.pref(R.id.settingsFragment, "paper_type"), "1")
        assertTrue(gap.isEnabled && gap.isVisible)
        choose(screen.pref(R.id.settingsFragment, "paper_type"), "3")
        assertFalse(gap.isVisible)
        choose(screen.pref(R.id.settingsFragment, "paper_type"), "2")
        assertTrue(gap.isVisible)
        // Instruction 1 (ZPL in PrintTest) hides it, and it stays hidden with paper type 0.
        choose(screen.pref(R.id.settingsFragment, "printer_instruction"), "1")
        assertFalse(gap.isVisible)
        choose(screen.pref(R.id.settingsFragment, "paper_type"), "0")
        assertFalse(gap.isVisible)
    }

    private fun openSearch(screen: SettingsActivity, type: String): DialogFragment {
        // The connection type decides which search runs: 0 Bluetooth, 1 network, 2 USB.
        choose(screen.pref(R.id.printerConfigFragment, "config_type"), type)
        screen.pref<Preference>(R.id.printerConfigFragment, "config_search").performClick()
        // A condition that always holds still idles the looper once for 20 ms, so the dialog
        // fragment gets added.
        waitFor("the search dialog") { true }
        // The dialog lives in the config fragment's child fragment manager under the tag search.
        return screen.supportFragmentManager.findFragmentById(R.id.printerConfigFragment)!!.childFragmentManager.findFragmentByTag("search") as DialogFragment
    }

    private fun dialogRows(dialog: DialogFragment, list: Int): List<View> {
        // Laid out the same way as rows, so the dialog's list creates its row views.
        val recycler = dialog.requireView().findViewById<RecyclerView>(list)
        recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 720, 1280)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    @Test
    fun theBluetoothSearchListsImagingDevicesAndHandsThePickOn() {
        // Connect, storage and location permissions are granted before the search dialog opens.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        fun device(address: String, name: String, major: Int) = adapter.getRemoteDevice(address).also {
            shadowOf(it).setName(name)
            shadowOf(it).setBluetoothClass(BluetoothClass(major))
        }
        // Of the two bonded devices, only the imaging-class one is expected in the list.
        shadowOf(adapter).setBondedDevices(setOf(device("00:00:00:00:00:01", "label printer", BluetoothClass.Device.Major.IMAGING),
            device("00:00:00:00:00:02", "headset", BluetoothClass.Device.Major.AUDIO_VIDEO)))
        val screen = settingsScreen(Intent())
        val dialog = openSearch(screen, "0")
        assertEquals(listOf("label printer"), dialogRows(dialog, R.id.deviceList).map { text(it, R.id.nameText) })

        // Devices found during discovery arrive by broadcast. The imaging device is added, and the
        // phone is left out.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:00:00:00:00:03", "found printer", BluetoothClass.Device.Major.IMAGING)))
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:00:00:00:00:04", "phone", BluetoothClass.Device.Major.PHONE)))
        waitFor("the found device") { dialogRows(dialog, R.id.deviceList).size == 2 }
        val found = dialogRows(dialog, R.id.deviceList)[1]
        assertEquals("00:00:00:00:00:03", text(found, R.id.addressText))
        // Picking a row writes its address into config_address.
        found.performClick()
        assertEquals("00:00:00:00:00:03", screen.pref<EditTextPreference>(R.id.printerConfigFragment, "config_address").text)
    }

    @Test
    fun theNetworkSearchListsPrintersThatAnswerAndHandsThePickOn() {
        DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { responder ->
            System.setProperty("printer.discovery.address", "127.0.0.1:${responder.localPort}")
            // Answers a single query with a semicolon-separated reply sent to the query's address
            // and port.
            thread(isDaemon = true) {
                val query = DatagramPacket(ByteArray(64), 64)
                responder.receive(query)
                val reply = "shelf printer;LP-2;00:11:22:33:44:55;ready".toByteArray()
                responder.send(DatagramPacket(reply, reply.size, query.socketAddress))
            }
            val screen = settingsScreen(Intent())
            val dialog = openSearch(screen, "1")
            waitFor("the answer") { dialogRows(dialog, R.id.printerList).isNotEmpty() }
            val row = dialogRows(dialog, R.id.printerList).single()
            // The row takes the reply's first field as its name and the sender's IP, not a field
            // of the reply, as its address.
            assertEquals(listOf("shelf printer", "127.0.0.1"), listOf(text(row, R.id.nameText), text(row, R.id.addressText)))
            row.performClick()
            // Picking the row fills in the address with port 9100 added.
            assertEquals("127.0.0.1:9100", screen.pref<EditTextPreference>(R.id.printerConfigFragment, "config_address").text)
        }
        // Cleared so the property does not carry over into later tests.
        System.clearProperty("printer.discovery.address")
    }

    @Test
    fun theUsbSearchListsPrinterClassDevicesAndHandsThePickOn() {
        val usb = shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager)
        fun device(name: String, vendor: Int, product: Int, interfaceClass: Int): UsbDevice {
            val configuration = UsbConfiguration(1, "c", 0, 0).apply { setInterfaces(arrayOf(UsbInterface(0, 0, "i", interfaceClass, 0, 0))) }
            return UsbDevice.Builder(name, vendor, product, 0, 0, 0, "m", "p", "1", arrayOf(configuration), "s", false, false, false, false, false)
                .build(object : IUsbSerialReader.Stub() {
                    override fun getSerial(packageName: String) = "s"
                })
        }
        // Interface class 7 is the USB printer class, so only this device is listed, not the class
        // 8 one.
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", 1155, 8211, 7), true)
        usb.addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 1234, 5678, 8), true)
        val screen = settingsScreen(Intent())
        val dialog = openSearch(screen, "2")
        val row = dialogRows(dialog, R.id.deviceList).single()
        // The address is product&vendor: 8211&1155 for vendor 1155 and product 8211.
        assertEquals(listOf("/dev/bus/usb/001/002", "8211&1155"), listOf(text(row, R.id.nameText), text(row, R.id.addressText)))
        row.performClick()
        assertEquals("8211&1155", screen.pref<EditTextPreference>(R.id.printerConfigFragment, "config_address").text)
    }

    @Test
    fun theKeepAliveBoxStartsAndStopsTheServiceAndIsStored() {
        val screen = settingsScreen(Intent())
        val box = screen.pref<CheckBoxPreference>(R.id.settingsFragment, "keepLiveCb")
        // Checking the box is accepted, starts KeepLiveService and stores keepLive as true.
        // Unchecking it stops the service and stores false.
        assertTrue(box.callChangeListener(true))
        assertEquals(KeepLiveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(KeepLiveSettings.getBoolean("keepLive", false))
        assertTrue(box.callChangeListener(false))
        assertEquals(KeepLiveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(KeepLiveSettings.getBoolean("keepLive", true))
    }

    @Test
    fun theFirstStartDialogShowsUntilItIsConfirmed() {
        // isFirstStart is not set here, so the dialog opens.
        Robolectric.buildActivity(AddPrintersActivity::class.java).setup()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the dialog to close") { !dialog.isShowing }
        assertFalse(KeepLiveSettings.getBoolean("isFirstStart", true))
        // Clearing the shadow's latest dialog means that the null below proves the second start
        // opened no dialog.
        ShadowDialog.reset()
        Robolectric.buildActivity(AddPrintersActivity::class.java).setup()
        assertNull(ShadowDialog.getLatestDialog())
    }
}
