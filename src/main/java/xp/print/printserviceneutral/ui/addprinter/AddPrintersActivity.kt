/*
 * Shows the printers known to PrinterService in a swipeable, draggable list and prepares the
 * printer the user taps. The add button then checks that the printer's transport is ready before
 * it looks up the printer's stream on an io thread and queues an init script for it. The inner
 * adapter is also a PrinterManager listener, so the manager's add, change and remove events edit
 * the activity's printers list directly. Drag and swipe gestures act on that same list. The list,
 * selectedPrinter and the selectedState label are shared by the activity, the adapter and its view
 * holders. setupViews must run after setContentView, and it registers the adapter as a listener,
 * which onDestroy undoes.
 */
package xp.print.printserviceneutral.ui.addprinter

import app.printer.BasePrinter
import app.printer.PrinterManager
import dialog.FirstStartDialog
import util.Haptics
import util.KeepLiveSettings
import data.PrinterService
import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.yanzhenjie.recyclerview.SwipeRecyclerView
import com.yanzhenjie.recyclerview.touch.OnItemMoveListener
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import org.koin.android.ext.android.inject
import xp.print.printserviceneutral.R
import xp.print.printserviceneutral.service.KeepLiveService
import xp.print.printserviceneutral.ui.settings.SettingsActivity
import java.util.Collections
import java.util.Locale

class AddPrintersActivity : AppCompatActivity(), Toolbar.OnMenuItemClickListener {

    /**
     * Holds the stream lookups started by openSettings; onDestroy disposes them all at once.
     */
    private val disposable = CompositeDisposable()
    /**
     * Gates the adapter's Log.e tracing of every add, change and remove event.
     */
    protected var debugMode = false
        private set
    private val activityTag = "AddPrintersActivity"
    private val adapterTag = "PrinterAdapter"
    /**
     * Request code passed with requiredPermissions in onCreate.
     */
    private val permissionRequestCode = 99
    private val enableRequestCode = 1
    var recyclerView: SwipeRecyclerView? = null
        private set
    /**
     * Set by a row tap and read by the add button and by bind to highlight the row. The delete
     * dialog clears it when the label shows the dismissed printer's name.
     */
    var selectedPrinter: BasePrinter? = null
    /**
     * Assigned in setupViews. updateSelectedState and the delete dialog write to it, so they must
     * not run before setupViews.
     */
    private lateinit var selectedState: TextView

    /**
     * Resolved lazily by Koin on first use, which is the printers initializer during construction.
     */
    val printerService: PrinterService by inject()
    val printerListAdapter by lazy { PrinterListAdapter() }
    /**
     * Chosen once per instance by SDK level. Android 12 and later add the three newer Bluetooth
     * permissions to the six shared ones.
     */
    private val requiredPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            // Android 12+
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
        )
    } else {
        arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
    }



    /**
     * A new mutable list holding the service's printers at construction. It is the adapter's
     * backing list. Drag swaps and listener events reorder or resize only this list and not the
     * one the service returns.
     */
    private val printers: MutableList<BasePrinter> = printerService.printers().toMutableList()

    /**
     * Registered as a property so it exists before the activity starts, as the result API
     * requires. The result is ignored, and the next add tap checks location again.
     */
    private val locationLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {}

    private val wifiLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {}

    /**
     * Used by each row's more button. On RESULT_OK every row is rebound, so changes made in
     * SettingsActivity show up.
     */
    private val settingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            recyclerView?.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Assigned in setupViews. It serves as the anchor view for haptic ticks.
     */
    lateinit var mainLayout: LinearLayout

    /**
     * True only when the Bluetooth adapter is switched on. It does not check whether any
     * permission has been granted.
     */
    private fun hasBluetooth(): Boolean{

        val bluetoothManager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager

        return bluetoothManager.adapter.isEnabled
    }

    /**
     * True when either the GPS or the network provider is enabled. One of the two is enough.
     */
    private fun hasLocation(): Boolean{
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager

        val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        return gpsEnabled || networkEnabled
    }

    /**
     * Checks only whether the Wi-Fi radio is on, not whether it is connected.
     */
    private fun hasWifi():Boolean{
        val wifiManager = applicationContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wifiManager.isWifiEnabled
    }

    /**
     * Looks views up by id, so it depends on setContentView having already run in onCreate.
     */
    private fun setupViews() {
        val settingsButton = findViewById<ImageView>(R.id.settings)
        mainLayout = findViewById<LinearLayout>(R.id.main_layout)
        settingsButton.alpha = 0.3F

        val toolbar = findViewById<Toolbar>(R.id.topAppBar)
        toolbar.setTitle(R.string.title_printers)
        toolbar.inflateMenu(R.menu.menu_add_printer)
        toolbar.setOnMenuItemClickListener(this)
        // The settings item is hidden, so only menu_item_select_fragment can be reached from the
        // toolbar, although onMenuItemClick handles both ids.
        toolbar.getMenu().findItem(R.id.action_settings).setVisible(false)

        recyclerView = findViewById<SwipeRecyclerView>(R.id.printerRecyclerView)
        recyclerView?.isItemViewSwipeEnabled = true
        recyclerView?.setLongPressDragEnabled(true)
        // moveListener is a property initialised during construction, so it is already set here
        // even though it is declared further down.
        recyclerView?.setOnItemMoveListener(moveListener)

        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerView?.layoutManager = layoutManager
        recyclerView?.addItemDecoration(DividerItemDecoration(this, layoutManager.orientation))
        val animator = DefaultItemAnimator()
        // Without change animations, the notifyItemChanged calls from selectPrinter rebind the row
        // in place without a cross-fade.
        animator.supportsChangeAnimations = false
        recyclerView?.itemAnimator = animator

        recyclerView?.adapter = printerListAdapter
        // Registered here and removed in onDestroy. Until then, manager events edit printers
        // through the adapter.
        printerService.printerManager().addListener(printerListAdapter)
        selectedState = findViewById<TextView>(R.id.selectedState)
        // Order of checks: with no selection, a toast is shown. Type 0 needs Bluetooth, then
        // location. Type 1 needs Wi-Fi. Any other type goes straight to openSettings. For example,
        // a type 0 printer with Bluetooth on and location off shows the location dialog below
        // Android 12.
        findViewById<ImageButton>(R.id.addBtn).setOnClickListener { _ ->
            if (selectedPrinter == null) {
                Toast.makeText(
                    this@AddPrintersActivity,
                    R.string.add_printers_message,
                    Toast.LENGTH_SHORT
                ).show()
                Haptics().tick(mainLayout, this, 200)
            } else if (selectedPrinter!!.attributes.type == 0) {
                if (!hasBluetooth()) {
                    val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    // Asks for location and BLUETOOTH_CONNECT with request code 200 whenever
                    // BLUETOOTH_CONNECT is not granted.
                    if (ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.BLUETOOTH_CONNECT
                        ) != PackageManager.PERMISSION_GRANTED
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ) {
                        requestPermissions(
                            arrayOf(
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.BLUETOOTH_CONNECT
                            ), 200
                        )
                    }
                    // From Android 12 the enable request needs BLUETOOTH_CONNECT; until it is granted
                    // the tap only asks for it.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.BLUETOOTH_CONNECT
                        ) == PackageManager.PERMISSION_GRANTED
                    )
                        startActivity(enableBtIntent)

                } else if (!hasLocation()) {
                    // From Android 12 on, this branch does nothing when location is off, so the
                    // tap produces no dialog.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                        showLocationDialog(mainLayout)
                } else
                    openSettings()

            } else if (selectedPrinter!!.attributes.type == 1) {
                // Type 1 only needs the Wi-Fi radio. Location and Bluetooth are not checked.
                if (!hasWifi()) {
                    showWifiDialog(mainLayout)
                } else
                    openSettings()
            } else
                openSettings()
        }

        // The keepLive flag is forced off while notifications are blocked. Otherwise, if the flag
        // is on, the keep-alive service is started in the foreground. startForegroundService
        // exists only from Android O, hence the version guard.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            KeepLiveSettings.putBoolean("keepLive", false)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            KeepLiveSettings.getBoolean("keepLive", false)) {
            startForegroundService(Intent(this, KeepLiveService::class.java))
        }
    }

    /**
     * Handles the long-press drag and swipe gestures enabled in setupViews. Both callbacks act on
     * printers by adapter position.
     */
    private var moveListener: OnItemMoveListener = object: OnItemMoveListener{
        override fun onItemMove(srcHolder: RecyclerView.ViewHolder, targetHolder: RecyclerView.ViewHolder): Boolean {
            val fromPos = srcHolder.adapterPosition
            val toPos = targetHolder.adapterPosition

            // Swaps only the two positions given and tells the adapter about the move, so the list
            // and the screen stay in the same order.
            Collections.swap(printers, fromPos, toPos)
            recyclerView?.adapter?.notifyItemMoved(fromPos, toPos)

            Haptics().pulse(this@AddPrintersActivity, 30)
            return true
        }

        // A swipe does not remove the printer from printers. It only asks for confirmation and
        // then hands the printer's name and type to the service.
        override fun onItemDismiss(srcHolder: RecyclerView.ViewHolder) {
            val position = srcHolder.adapterPosition
            val printer = printers[position]

            val context = this@AddPrintersActivity

            Haptics().pulse(context, 60)
            AlertDialog.Builder(context)
                .setTitle("${context.getText(R.string.diax_printer_delete)} \"${printer.printerName}\" ${context.getText(R.string.printer_chosen)}")
                .setPositiveButton(R.string.speak_out){
                        _, _ -> printerService.setSelectedName(printer.printerName)
                    printerService.setSelectedType(printer.attributes.type)
                    // Clears the selection only when the label's text equals the dismissed
                    // printer's name. The label is then set to fullscreen_hide instead of the
                    // "null" that updateSelectedState would write.
                    if (selectedState.text == printer.printerName){
                        selectedPrinter = null
                        selectedState.text = getText(R.string.fullscreen_hide).toString()
                    }
                }
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show()
            // Setting the same adapter again rebinds every row, so the swiped-away row is drawn
            // again because the list still holds that printer.
            recyclerView?.adapter = printerListAdapter
        }
    }

    /**
     * Does not open a settings screen. It finds the selected printer's stream off the main thread
     * and, on success, queues the init script for that printer. It needs selectedPrinter to be
     * non-null, which the add button guarantees before calling it.
     */
    private fun openSettings() {
        val context = this@AddPrintersActivity
        // The printer is snapshotted at the tap so that the lookup and both callbacks report the
        // printer tapped, even if the selection changes meanwhile.
        val pendingPrinter = selectedPrinter

        val printerList = Single.fromCallable {
            // This runs on the io thread.
            // The match is by printerName only, and the first match wins. A null result, whether
            // from no match or from borrowStream, goes to the error toast rather than the error
            // callback.
            printerService.printers()
                .firstOrNull { it.printerName == pendingPrinter!!.printerName }
                ?.borrowStream()
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ clientStream ->
                //ошибка не критична, мы просто не передаем поток
                if (clientStream == null) {
                    // A null stream and a thrown error both end in the same haptic tick and a long
                    // toast naming the printer.
                    Haptics().tick(mainLayout, this@AddPrintersActivity, 200)
                    Toast.makeText(
                        context,
                        "\"${pendingPrinter!!.printerName}\" ${getText(R.string.printer_chosen)}" +
                                "${getText(R.string.connect_error)}",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    // Only the printer name and the script go to enqueueLabel. The borrowed stream
                    // is used only to tell success from failure.
                    printerService.printerManager()
                        .enqueueLabel(BasePrinter.Companion(null).initScript, pendingPrinter!!.printerName)
                }
            }, { _ ->
                Haptics().tick(mainLayout, this@AddPrintersActivity, 200)
                // The error path builds the same message as the null-stream path, so the user
                // cannot tell them apart.
                Toast.makeText(
                    context,
                    "\"${pendingPrinter!!.printerName}\" ${getText(R.string.printer_chosen)}" +
                            "${getText(R.string.connect_error)}",
                    Toast.LENGTH_LONG
                ).show()
            })

          // This is kept only so onDestroy can dispose the lookups that are still running.
          disposable.add(printerList)
    }

    /**
     * Checks location again, so the dialog appears only if location is still off when it is
     * called. Confirming opens the location source settings through locationLauncher.
     */
    private fun showLocationDialog(view: View){
        if (!hasLocation()) {
            Haptics().tick(view, this, 200)
            val dialog = AlertDialog.Builder(this)
                .setTitle(R.string.location)
                .setMessage(R.string.location_rationale)
                .setIcon(R.drawable.ic_info)
                .setPositiveButton(R.string.speak_out) { _, _ ->
                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    locationLauncher.launch(intent)
                }
                .setNegativeButton(R.string.cancel, null)
                .create()

            dialog.show()
        }
    }

    /**
     * Unlike the location dialog, this one shows without checking again. The add button has
     * already seen Wi-Fi off.
     */
    private fun showWifiDialog(view: View){
        Haptics().tick(view, this, 200)
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.wifi)
            .setMessage(R.string.wifi_rationale)
            .setIcon(R.drawable.ic_info)
            .setPositiveButton(R.string.speak_out) { _, _ ->
                val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                wifiLauncher.launch(intent)
            }
            .setNegativeButton(R.string.cancel, null)
            .create()

        dialog.show()
    }

    /**
     * setContentView must come before setupViews because setupViews finds views by id. Permissions
     * are requested on every creation, including after rotation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_printer)
        setupViews()
        ActivityCompat.requestPermissions(this, requiredPermissions, permissionRequestCode)

        if (KeepLiveSettings.getBoolean("isFirstStart", true)) {
            // Shown on every creation while the isFirstStart flag reads true, with true as the
            // default when the flag is unset.
            FirstStartDialog(this).show()
        }
    }


    override fun onDestroy() {
        // Removing the listener first stops manager events from reaching an adapter whose activity
        // is finishing.
        printerService.printerManager().removeListener(printerListAdapter)

        // Lookups that have already ended are disposed again, which does nothing.
        disposable.dispose()

        super.onDestroy()
    }

    /**
     * Both ids start SettingsActivity with startActivity and no printer extra. Unlike the more
     * button, returning from there does not refresh the list.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        return when (item.getItemId()) {
            R.id.menu_item_select_fragment ->{
                val intent = Intent(this@AddPrintersActivity, SettingsActivity::class.java)
                startActivity(intent)
                true
            }
            R.id.action_settings -> {
                // Handle settings click
                val intent = Intent(this@AddPrintersActivity, SettingsActivity::class.java)
                startActivity(intent)
                true
            }
            else -> false
        }
    }

    /**
     * Writes the literal text "null" when nothing is selected, otherwise the selected printer's
     * name.
     */
    fun updateSelectedState(){
        if (selectedPrinter == null)
            selectedState.text = "null"
        else
            selectedState.text = selectedPrinter!!.printerName
    }

    /**
     * Inner class, so it reads and edits the activity's printers list and debugMode. getItemCount
     * and onBindViewHolder use that same list.
     */
    inner class PrinterListAdapter : RecyclerView.Adapter<PrinterViewHolder>(), PrinterManager.PrinterListener {

        /**
         * Only rebinds the row of the printer given, which is found by equals. The click handler
         * passes the previous selection here so that row loses its highlight. Nothing happens if
         * the printer is not in the list.
         */
        fun selectPrinter(printer: BasePrinter) {
            val oldIndex = printers.indexOfFirst { it == printer }
            if (oldIndex >= 0) notifyItemChanged(oldIndex)
        }

        override fun onPrinterAdded(printer: BasePrinter) {
            // Read before the add, so index equals the old size. For example, with 3 printers the
            // new one is inserted at position 3, at the end.
            val index = itemCount
            if (debugMode) Log.e(
                adapterTag,
                "onPrinterAdd ${printer.printerName} at $index, total size = ${printers.size}"
            )
            printers.add(printer)
            notifyItemInserted(index)
        }

        override fun onPrinterChanged(printer: BasePrinter) {
            // Matches by equals. A printer that is not in the list is ignored, with index -1.
            val index = printers.indexOf(printer)
            if (debugMode) Log.e(
                adapterTag,
                "onPrinterUpdate ${printer.printerName} at $index, total size = ${printers.size}"
            )
            if (index >= 0) {
                // Copies the attribute fields onto the stored instance instead of replacing it, so
                // its position and printerName stay as they were.
                printers[index].attributes.mediaName = printer.attributes.mediaName
                printers[index].attributes.mediaWidth = printer.attributes.mediaWidth
                printers[index].attributes.dpi = printer.attributes.dpi
                printers[index].attributes.address = printer.attributes.address
                printers[index].attributes.mediaHeight = printer.attributes.mediaHeight
                printers[index].attributes.units = printer.attributes.units
                // The type is copied only for 0, 1 and 2. For example, an incoming type of 5
                // leaves the stored type unchanged.
                when (printer.attributes.type) {
                    0 -> {
                        printers[index].attributes.type =
                            printer.attributes.type
                    }

                    1 -> {
                        printers[index].attributes.type =
                            printer.attributes.type
                    }

                    2 -> {
                        printers[index].attributes.type =
                            printer.attributes.type
                    }
                }

                // Rebinds every row, not only the one at index.
                notifyDataSetChanged()
            }

        }

        override fun onPrinterRemoved(printer: BasePrinter) {
            val index = printers.indexOf(printer)
            if (debugMode) Log.e(
                adapterTag,
                "onPrinterRemove ${printer.printerName} at $index, total size = ${printers.size}"
            )
            if (index >= 0) {
                // Removes from the list before notifying, so the adapter's count already matches
                // when RecyclerView asks for it.
                printers.removeAt(index)
                notifyItemRemoved(index)
            }
        }

        override fun getItemCount() = printers.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PrinterViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.item_printer, parent, false)
            return PrinterViewHolder(view)
        }

        override fun onBindViewHolder(holder: PrinterViewHolder, position: Int) {
            holder.bind(printers[position])
        }
    }

    /**
     * Inner class, so its listeners read and set the activity's selectedPrinter and launch its
     * settingsLauncher.
     */
    inner class PrinterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val nameView: TextView = itemView.findViewById(R.id.printerName)
        private val typeView: TextView = itemView.findViewById(R.id.connectionType)
        private val addressView: TextView = itemView.findViewById(R.id.address)
        private val sizeView: TextView = itemView.findViewById(R.id.paperSize)
        private val moreButton: View = itemView.findViewById(R.id.more)
        private val deleteButton: View = itemView.findViewById(R.id.delete)

        /**
         * Set by bind. The listeners set up in init read it at click time, so they always act on
         * the printer most recently bound to this recycled row.
         */
        private lateinit var item: BasePrinter

        init {
            // Always hidden. Printers are dismissed by swiping instead.
            deleteButton.visibility = View.GONE

            // Passes the printer's name as an extra through settingsLauncher, so a RESULT_OK
            // return rebinds the list.
            moreButton.setOnClickListener { _ ->
                settingsLauncher.launch(
                    Intent(this@AddPrintersActivity, SettingsActivity::class.java)
                    .putExtra("xp.print.printservice.EXTRA_PRINTER_ID", item.printerName)
                )
            }
            // The previous selection's row is rebound first to drop its highlight. This row is
            // then marked directly, and bind applies the same flag the next time it runs.
            itemView.setOnClickListener { _ ->
                selectedPrinter?.let { printerListAdapter.selectPrinter(it) }
                selectedPrinter = item
                updateSelectedState()
                itemView.isSelected = true
            }
            // Both long-press listeners return true, so the press is consumed after a haptic
            // pulse.
            itemView.setOnLongClickListener { _ ->
                Haptics().pulse(this@AddPrintersActivity, 60)
                true
            }
            moreButton.setOnLongClickListener { _ ->
                Haptics().pulse(this@AddPrintersActivity, 60)
                true
            }
        }

        fun bind(item: BasePrinter) {
            this.item = item

            when (this.item.attributes.units) {
                0 -> sizeView.apply {
                    val mmStringArray = this@AddPrintersActivity.resources.getStringArray(R.array.paper_format)
                    // With units 0, the media name is taken as inches and converted to millimetres.
                    // For example, 2.0 becomes "50.80" followed by the first paper_format entry.
                    text = "${String.format(Locale.ENGLISH, "%.2f", item.attributes.mediaName.toDouble() * 25.4)}${mmStringArray[0]}"
                }
                1 -> sizeView.apply {
                    val inchStringArray = this@AddPrintersActivity.resources.getStringArray(R.array.paper_format)
                    // For example, a media name of 4 is shown as "4.00" followed by the second
                    // paper_format entry, with no conversion.
                    text = "${String.format(Locale.ENGLISH, "%.2f", item.attributes.mediaName.toDouble())}${inchStringArray[1]}"
                }
                else -> {}
            }
            nameView.text = item.printerName
            // These labels give the meaning the add button's type checks rely on: 0 Bluetooth, 1
            // Wi-Fi (shown as Internet), 2 USB.
            typeView.text = when (item.attributes.type) {
                0 -> "Bluetooth"
                1 -> "Internet"
                2 -> "Usb"
                else -> "Unknown"
            }
            addressView.text = item.attributes.address
            // Set on every bind because recycled rows would otherwise keep the selected flag from
            // a previous printer.
            itemView.isSelected = item == selectedPrinter
        }
    }

}
