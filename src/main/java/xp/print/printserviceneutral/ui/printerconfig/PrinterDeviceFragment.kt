/*
 * Shows a dialog listing the attached USB devices that expose a printer-class interface, and
 * passes a tapped one to a registered listener. refreshDeviceList reads the device map from
 * UsbManager and fills the devices list held by DeviceAdapter. The adapter binds each entry to a
 * DeviceViewHolder. Tapping a row hands that row's UsbDevice to the OnDeviceClickListener stored
 * in callback and then dismisses the dialog. A scan runs once when the view is built and again on
 * each press of the refresh button, and the listener must be set before a tap for the selection to
 * be reported.
 */
package xp.print.printserviceneutral.ui.printerconfig

import res.BindingIds
import res.DrawableIds
import res.ViewIds

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import xp.print.printserviceneutral.App

/**
 * USB打印机设备碎片，负责显示可用的USB打印设备列表
 * 提供USB设备列表展示和选择功能
 */

class PrinterDeviceFragment : DialogFragment() {

    /**
     * Assigned in initViews, and refreshDeviceList writes to it, so a scan can only run after the
     * view has been created.
     */
    private lateinit var loadingIndicator: ProgressBar
    private var callback: OnDeviceClickListener? = null
    /**
     * Created with the fragment and reused by every scan, so its devices list is the one data
     * source the RecyclerView reads.
     */
    private val adapter = DeviceAdapter()
    /**
     * Obtained from the application context when the fragment is constructed, so it does not
     * depend on the fragment being attached.
     */
    private val usbManager =
        App.appContext.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * 碎片视图创建回调
     *
     * 设置碎片视图并初始化组件
     *
     * @param inflater 视图填充器
     * @param container 容器视图组
     * @param savedInstanceState 保存的实例状态
     * @return 碎片的根视图
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // dialog is null when the fragment is shown as a plain embedded fragment, and then this
        // step is skipped; the title feature has to be requested before the dialog's content is
        // set.
        dialog?.apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
        // attachToRoot is false because the fragment machinery adds the returned view itself.
        val view = inflater.inflate(BindingIds.usbDialog, container, false)//加载布局
        initViews(view)
        return view
    }

    /**
     * 初始化碎片中的视图组件
     *
     * 查找并配置进度条、设备列表和刷新按钮
     *
     * @param view 碎片的根视图
     */
    private fun initViews(view: View) {
        loadingIndicator = view.findViewById(ViewIds.loading)

        val deviceList = view.findViewById<RecyclerView>(ViewIds.deviceList)//查找设备列表循环视图
        deviceList.layoutManager = LinearLayoutManager(view.context)//设置设备列表循环视图布局管理器
        // 添加分隔线
        deviceList.addItemDecoration(DividerItemDecoration(view.context, DividerItemDecoration.VERTICAL))

        deviceList.adapter = adapter

        val autoSearchButton = view.findViewById<ImageView>(ViewIds.refreshButton)//查找自动搜索绘图视图
        autoSearchButton.setOnClickListener {
            refreshDeviceList()
        }

        // The initial scan fills the list as the dialog opens, without waiting for a refresh tap.
        refreshDeviceList()
    }

    /**
     * 刷新USB设备列表
     *
     * 扫描所有连接的USB设备，筛选出打印机类设备并更新列表
     */
    private fun refreshDeviceList() {
        loadingIndicator.visibility = View.VISIBLE
        // Clearing first makes a rescan replace the list rather than append to it, so an unplugged
        // device drops out; the notify keeps RecyclerView from holding positions past the new
        // size.
        adapter.devices.clear()

        adapter.notifyDataSetChanged()
        // 遍历所有USB设备，筛选打印机类设备
        usbManager.deviceList.values.forEach { device ->
            for (i in 0 until device.interfaceCount) {
                // The first printer-class interface lists the device; its others are not looked at.
                if (device.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_PRINTER) {
                    // For example, a device with a HID interface at index 0 and a printer
                    // interface at index 1 is added once, at i = 1, while a device with no
                    // printer-class interface is never added.
                    adapter.devices.add(device)
                    adapter.notifyDataSetChanged()
                    break
                }
            }
        }
        // The whole scan runs synchronously in this call, so the indicator is shown and hidden
        // within a single pass.
        loadingIndicator.visibility = View.INVISIBLE
    }

    /**
     * 获取设备点击监听器
     *
     * @return 当前的监听器对象，未设置时为null
     */
    fun getOnDeviceClickedListener(): OnDeviceClickListener? {
        // Each row's click handler reads this at click time, so a listener set after the rows were
        // bound is still used.
        return callback
    }

    /**
     * 设置设备点击监听器
     *
     * @param callback 要设置的监听器对象
     */
    fun setOnDeviceClickedListener(callback: OnDeviceClickListener){
        // Only one listener is held, and a later call replaces the earlier one.
        this.callback = callback
    }

    /**
     * USB设备列表适配器
     *
     * 负责将USB设备列表数据绑定到RecyclerView中
     */
    inner class DeviceAdapter : RecyclerView.Adapter<DeviceViewHolder>(){

        /**
         * Filled only by refreshDeviceList, in the iteration order of UsbManager's device map.
         */
        val devices = ArrayList<UsbDevice>()

        /**
         * 绑定设备数据到视图持有者
         *
         * @param holder 要绑定数据的视图持有者
         * @param itemPosition 项目在列表中的位置
         */
        fun bindDeviceToHolder(holder: DeviceViewHolder, itemPosition: Int){
            // RecyclerView supplies a position below getItemCount, so this index stays within the
            // list.
            val device = devices[itemPosition]
            holder.setDevice(device)
        }

        /**
         * 创建视图持有者
         *
         * 填充列表项布局并创建新的视图持有者
         *
         * @param parent 父视图组
         * @param viewType 视图类型
         * @return 新创建的视图持有者
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
            // Not attached to parent; RecyclerView adds the item view itself.
            return DeviceViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    BindingIds.usbDeviceItem,
                    parent,
                    false
                )
            )
        }
        override fun getItemCount(): Int {
            return devices.size
        }

        /**
         * 绑定视图持有者
         *
         * 将数据绑定到指定位置的视图持有者
         *
         * @param holder 要绑定数据的视图持有者
         * @param position 项目在列表中的位置
         */
        override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
            bindDeviceToHolder(holder, position)
        }
    }
    /**
     * USB设备视图持有者
     *
     * 负责显示USB设备信息的视图组件
     *
     * @property rootView 根视图
     */
    inner class DeviceViewHolder constructor(view: View) : RecyclerView.ViewHolder(view){

        private val rootView = view
        private val nameText = itemView.findViewById<TextView>(ViewIds.nameText)
        private val detailText = itemView.findViewById<TextView>(ViewIds.addressText)
        private var iconView = itemView.findViewById<ImageView>(ViewIds.iconImage)
        /**
         * Set on every bind, because holders are recycled and the click handler must see the
         * device currently shown.
         */
        private lateinit var device:UsbDevice
        /**
         * 构造函数
         *
         * 初始化视图组件并设置点击监听器
         *
         * @param view 视图对象
         */
        init {
            // Registered once per holder but reads the device field at click time, so a recycled
            // holder reports the device last bound to it.
            view.setOnClickListener {
                // With no listener set, nothing is notified, but the dialog is still dismissed.
                getOnDeviceClickedListener()?.onDeviceSelected(device)
               // dismiss() belongs to the enclosing fragment and is reachable because the holder
               // is an inner class.
               dismiss()
            }

        }
        /**
         * 设置USB设备
         *
         * 设置要显示的USB设备信息并更新视图
         *
         * @param item USB设备对象
         */
        fun setDevice(item: UsbDevice) {
            device = item
            nameText.text = item.deviceName
            // Both ids print in decimal with product first, so productId 514 and vendorId 1208
            // show as "514&1208".
            detailText.text = "${item.productId}&${item.vendorId}"
            iconView.setImageResource(DrawableIds.usbIcon)
        }
    }

    /**
     * USB设备点击监听器接口
     *
     * 定义USB设备被选择时的回调方法
     */
    interface OnDeviceClickListener {
        /**
         * 设备被选择时的回调方法
         *
         * @param item 被选择的USB设备对象
         */
        fun onDeviceSelected(item: UsbDevice)
    }
}
