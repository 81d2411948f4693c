/*
 * Shows a dialog listing Bluetooth devices of the IMAGING major class, taken both from bonded
 * devices and from a live discovery scan, and hands the tapped device to the listener.
 * onGetLayoutInflater runs first. It asks for any missing storage and location permissions and
 * registers discoveryReceiver for found, discovery-finished and state-changed broadcasts.
 * onCreateView then binds the list and calls startDiscovery. That method clears the adapter, then
 * either asks the user to turn Bluetooth on or lists bonded printers and starts the scan. When the
 * adapter later reports STATE_ON, the receiver starts discovery again. On API 31 and up, each
 * Bluetooth step first checks BLUETOOTH_CONNECT and shows a toast if it is missing.
 */
package xp.print.printserviceneutral.ui.printerconfig

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import res.BindingIds
import res.DrawableIds
import res.StringIds
import res.ViewIds
import xp.print.printserviceneutral.App

class PrinterSearchFragment : DialogFragment() {

    /**
     * Assigned in bindViews. The receiver shows it for each found device and hides it when
     * discovery finishes.
     */
    lateinit var progressBar: ProgressBar
    val deviceAdapter = DeviceAdapter()
    /**
     * Set only through setOnDeviceSelectedListener; while it is null, a row tap just dismisses the
     * dialog.
     */
    var selectionListener: OnDeviceSelectedListener? = null
        private set

    private val requiredPermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the fragment is created. The result map goes to onPermissionsResult.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { onPermissionsResult(it) }

    /**
     * Registered on the context in onGetLayoutInflater and unregistered in onDestroy.
     */
    private val discoveryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val action = intent?.getAction()
            // Without BLUETOOTH_CONNECT on API 31 and up, every broadcast stops here after the
            // toast, including discovery finished, so the progress bar stays as it was.
            if (ContextCompat.checkSelfPermission(
                    App.appContext,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ) {
                Toast.makeText(App.appContext, StringIds.noBluetoothPermission, Toast.LENGTH_LONG)
                    .show()
                return
            }
            if (BluetoothDevice.ACTION_FOUND == action) {
                //发现设备
                progressBar.setVisibility(View.VISIBLE)
                val device = intent?.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                // pos is the index the device would take if it is appended below.
                val pos = deviceAdapter.devices.size
                if (device != null) {
                    // BluetoothDevice equality compares hardware addresses, so a device reported
                    // twice is listed once.
                    if (!deviceAdapter.devices.contains(device)) {

                        // The IMAGING major class covers printers as well as scanners, cameras and
                        // displays; devices of any other class are not listed.
                        if (device.getBluetoothClass().getMajorDeviceClass() ==
                            BluetoothClass.Device.Major.IMAGING
                        ) {
                            deviceAdapter.devices.add(device)
                        }
                    }
                }
                deviceAdapter.notifyItemInserted(pos)
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                // A missing state extra falls back to STATE_OFF, which leaves the scan alone.
                val blueState = intent?.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.STATE_OFF
                )
                when (blueState) {
                    // This branch fires when the user accepts the enable prompt from
                    // startDiscovery, so bonded devices and the scan follow once Bluetooth is on.
                    BluetoothAdapter.STATE_ON -> startDiscovery()
                }
            } else {
                // Among the registered actions, only ACTION_DISCOVERY_FINISHED arrives here.
                progressBar.setVisibility(View.INVISIBLE)
            }
        }
    }

    private fun onPermissionsResult(map: Map<String, Boolean>) {
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = inflater.inflate(
            BindingIds.bluetoothDialog,
            container, false
        )
        bindViews(view)
        // startDiscovery uses progressBar, so bindViews must have run first.
        startDiscovery()
        return view
    }


    private fun bindViews(v: View) {
        progressBar = v.findViewById<ProgressBar>(ViewIds.loading)
        val recyclerView = v.findViewById<RecyclerView>(ViewIds.deviceList)
        recyclerView.layoutManager = LinearLayoutManager(v.context)
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                v.context,
                DividerItemDecoration.VERTICAL
            )
        )
        recyclerView.adapter = deviceAdapter

        v.findViewById<ImageView>(ViewIds.refreshButton)
            .setOnClickListener {
                if (ContextCompat.checkSelfPermission(
                        App.appContext,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ) {
                    Toast.makeText(App.appContext, StringIds.noBluetoothPermission, Toast.LENGTH_LONG)
                        .show()
                    return@setOnClickListener
                }
                // Any running scan is cancelled before startDiscovery clears the list and starts a
                // new one.
                val bluetoothAdapter = (App.appContext
                    .getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).getAdapter()
                bluetoothAdapter?.cancelDiscovery()
                startDiscovery()
            }
    }

    private fun startDiscovery() {

        progressBar.setVisibility(View.VISIBLE)

        // The list is cleared before the permission check, so it is already empty when a missing
        // permission dismisses the dialog.
        deviceAdapter.devices.clear()
        deviceAdapter.notifyDataSetChanged()

        if (ContextCompat.checkSelfPermission(
                App.appContext,Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ) {
            Toast.makeText(App.appContext, StringIds.noBluetoothPermission, Toast.LENGTH_LONG)
                .show()
            dismiss()
            return
        }
        val bluetoothAdapter =
            (App.appContext.getSystemService(Context.BLUETOOTH_SERVICE)
                    as BluetoothManager).getAdapter()

        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            //判断蓝牙是否开启,蓝牙未开启则弹出确认框
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // With context null (fragment detached) no prompt is shown. Otherwise listing waits
            // for the receiver's STATE_ON branch.
            context?.startActivity(enableBtIntent)
        } else if (bluetoothAdapter != null) {
            // Bonded printers appear at once, filtered to the IMAGING major class just like found
            // devices. A device without Bluetooth lists nothing.
            val pair = bluetoothAdapter.getBondedDevices() as Set<BluetoothDevice>
            for (device in pair) {
                if (device.getBluetoothClass().getMajorDeviceClass() ==
                    BluetoothClass.Device.Major.IMAGING
                ) {
                    deviceAdapter.devices.add(device)
                }
            }
            deviceAdapter.notifyDataSetChanged()
            // Discovery runs asynchronously; each device it finds comes back to the receiver as
            // ACTION_FOUND.
            bluetoothAdapter.startDiscovery()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (ContextCompat.checkSelfPermission(
                App.appContext,
                Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ) {
            Toast.makeText(App.appContext, StringIds.noBluetoothPermission, Toast.LENGTH_LONG)
                .show()
            context?.unregisterReceiver(discoveryReceiver)
            return
        }
        // Only cancelling the scan is skipped when BLUETOOTH_CONNECT is not granted on API 31 and
        // up, as no scan was started then.
        context?.unregisterReceiver(discoveryReceiver)

        val bluetoothAdapter =
            (App.appContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).getAdapter()

        // Discovery is system-wide and keeps running after the dialog closes unless it is
        // cancelled here.
        bluetoothAdapter?.cancelDiscovery()
    }


    /**
     * Runs before onCreateView, so the receiver is registered before startDiscovery first runs and
     * can catch the scan's broadcasts.
     */
    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        for (permission in requiredPermissions) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                TODO("VERSION.SDK_INT < M")
            }
            if (requireContext().checkSelfPermission(
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Launches inside the loop once for each missing entry; with the single entry in
                // requiredPermissions, that is at most one launch.
                permissionLauncher.launch(requiredPermissions)
            }
        }
        // If either location permission is missing, both are requested. Before API 31, Bluetooth
        // discovery needs location permission to report devices.
        if (PermissionChecker.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || PermissionChecker.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            permissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            )
        }
        val intent = IntentFilter(BluetoothDevice.ACTION_FOUND)
        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED) //搜索结束
        intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED) //状态改变
        context?.registerReceiver(discoveryReceiver, intent)
        android.util.Log.e("bluetooth devcise size", "${deviceAdapter.devices.size}")
        return super.onGetLayoutInflater(savedInstanceState)
    }

    fun setOnDeviceSelectedListener(callback: OnDeviceSelectedListener) {
        this.selectionListener = callback
    }

    inner class DeviceAdapter : RecyclerView.Adapter<DeviceViewHolder>() {
        /**
         * Rows on screen. startDiscovery empties it, then fills it from bonded devices, and the
         * receiver appends found devices.
         */
        val devices: ArrayList<BluetoothDevice>

        init {
            devices = ArrayList<BluetoothDevice>()
        }

        override fun onCreateViewHolder(
            viewGroup: ViewGroup,
            i: Int
        ): DeviceViewHolder {
            return DeviceViewHolder(
                LayoutInflater.from(viewGroup.context)
                    .inflate(BindingIds.deviceItem, viewGroup, false)
            )
        }

        override fun onBindViewHolder(
            deviceViewHolder: DeviceViewHolder,
            i: Int
        ) {
            deviceViewHolder.bind(devices.get(i))
        }

        override fun getItemCount(): Int {
            return devices.size
        }
    }

    inner class DeviceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val rootView: View
        private val nameView: TextView
        private val addressView: TextView
        private var iconView: ImageView

        /**
         * Assigned in bind only after the permission check passes; the row click handler reads it.
         */
        private lateinit var device: BluetoothDevice

        init {
            rootView = view
            nameView = itemView.findViewById<TextView>(ViewIds.nameText)
            addressView = itemView.findViewById<TextView>(ViewIds.addressText)
            iconView = itemView.findViewById<ImageView>(ViewIds.iconImage)

            rootView.setOnClickListener {
                // The listener is called before dismiss, so it gets the device while the dialog is
                // still attached.
                selectionListener?.onDeviceSelected(device)
                dismiss()

            }
        }

        /**
         * Without BLUETOOTH_CONNECT on API 31 and up, no getter is called and the row keeps the
         * text it was created with.
         */
        fun bind(item: BluetoothDevice) {
            if (ContextCompat.checkSelfPermission(
                    App.appContext,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ) {
                Toast.makeText(App.appContext, StringIds.noBluetoothPermission, Toast.LENGTH_LONG)
                    .show()
                return
            }
            this.device = item
            // getName can be null for a device whose name is not known, and the row then shows
            // empty text.
            nameView.text = item.getName()
            addressView.text = item.getAddress()
            iconView.setImageResource(DrawableIds.bluetoothIcon)
        }
    }

    interface OnDeviceSelectedListener {
        fun onDeviceSelected(printerInfo: BluetoothDevice)
    }
}
