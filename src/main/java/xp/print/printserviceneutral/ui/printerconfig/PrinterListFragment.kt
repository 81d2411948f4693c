/*
 * Shows a dialog that lists printers found by PrinterDiscovery and reports the tapped one to the
 * listener. Results arrive as messages on ReceiveHandler. It appends each PrinterInfo both to the
 * adapter and to the fragment's own printerInfos list. refreshList only empties the adapter and
 * shows the progress bar, so callers pair it with registering and starting a search. The refresh
 * button stops, re-registers and restarts the search, and onDestroy stops it. Each row's action
 * button opens that printer's IP in a browser.
 */
package xp.print.printserviceneutral.ui.printerconfig

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import discovery.PrinterDiscovery
import printer.PrinterInfo
import res.BindingIds
import res.DrawableIds
import res.ViewIds

class PrinterListFragment : DialogFragment() {

    /**
     * Text summary of the most recently received printer; each one is also appended to
     * printerNames.
     */
    private var statusText: String? = null
    /**
     * Assigned in bindViews, which must run before refreshList reads it.
     */
    private lateinit var progressBar: ProgressBar
    /**
     * Set only through setOnDeviceSelectedListener; while it is null, a row tap just dismisses the
     * dialog.
     */
    var selectionListener: OnPrinterSelectedListener? = null
        private set
    val adapter = PrinterListAdapter()

    /**
     * Bound to the main looper, so discovery messages update the adapter on the UI thread.
     */
    private val receiveHandler = ReceiveHandler()
    private val printerInfos: ArrayList<PrinterInfo> = arrayListOf()
    private val printerNames: ArrayList<String> = arrayListOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = inflater.inflate(BindingIds.printerDialog, container, false)
        bindViews(view)
        // Only printerInfos is cleared here; the adapter is emptied by refreshList below.
        printerInfos.clear()
        PrinterDiscovery.register(context, receiveHandler)
        PrinterDiscovery.startSearch()
        refreshList()
        return view
    }

    private fun bindViews(v: View) {
        progressBar = v.findViewById<ProgressBar>(ViewIds.loading)
        val recyclerView =
            v.findViewById<RecyclerView>(ViewIds.printerList)
        recyclerView.layoutManager = LinearLayoutManager(v.context)
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                v.context,
                DividerItemDecoration.VERTICAL
            )
        )
        recyclerView.adapter = adapter
        v.findViewById<ImageView>(ViewIds.refreshButton)
            .setOnClickListener {
                // Follows the same register, clear, start and refresh order as onCreateView, but
                // first stops the running search.
                PrinterDiscovery.stopSearch()
                PrinterDiscovery.register(context, receiveHandler)
                printerInfos.clear()
                PrinterDiscovery.startSearch()
                refreshList()
            }
    }

    /**
     * Leaves printerInfos and printerNames untouched, and only ever shows the progress bar.
     */
    private fun refreshList() {
        progressBar.visibility = View.VISIBLE
        adapter.items.clear()
        adapter.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        PrinterDiscovery.stopSearch()
    }

    fun setOnDeviceSelectedListener(callback: OnPrinterSelectedListener) {
        this.selectionListener = callback
    }

    interface OnPrinterSelectedListener {
        fun onPrinterSelected(printerInfo: PrinterInfo)
    }


    inner class ReceiveHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            val bundle = msg.data
            // Each message must carry a serializable PrinterInfo under the key "PrinterInfo"; a
            // missing entry makes this cast throw.
            val printerInfo: PrinterInfo = bundle.getSerializable("PrinterInfo") as PrinterInfo
            Log.e("ReceiveHandler", printerInfo.model())
            printerInfos.add(printerInfo)
            statusText =
                "IP:" + printerInfo.ip() + ";mac: " + printerInfo.mac() + ";Model:  " + printerInfo.model() + ";Name:  " + printerInfo.name() + ";Status:  " + printerInfo.status()

            // Neither onCreateView nor the refresh button clears printerNames, so it keeps growing
            // across refreshes.
            printerNames.add(statusText!!)
            adapter.items.add(printerInfo)
            adapter.notifyDataSetChanged()
        }
    }

    inner class PrinterListAdapter : RecyclerView.Adapter<PrinterViewHolder>() {

        /**
         * Rows on screen; ReceiveHandler appends to it and refreshList empties it.
         */
        val items: ArrayList<PrinterInfo>

        init {
            items = ArrayList<PrinterInfo>()
        }


        override fun onCreateViewHolder(
            viewGroup: ViewGroup,
            i: Int
        ): PrinterViewHolder {
            return PrinterViewHolder(
                LayoutInflater.from(viewGroup.context)
                    .inflate(BindingIds.printerItem, viewGroup, false)
            )
        }

        override fun onBindViewHolder(
            printerViewHolder: PrinterViewHolder,
            i: Int
        ) {
            val item = items.get(i)
            printerViewHolder.bind(item)
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    inner class PrinterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val rootView: View
        private val nameView: TextView
        private val ipView: TextView
        private val actionButton: ImageButton
        /**
         * Assigned by bind, which runs before a row is shown and can be clicked.
         */
        private lateinit var printerInfo: PrinterInfo

        init {
            rootView = view
            nameView = itemView.findViewById<TextView>(ViewIds.nameText)
            ipView = itemView.findViewById<TextView>(ViewIds.addressText)
            actionButton = itemView.findViewById<ImageButton>(ViewIds.actionButton)

            // The listener runs before dismiss, so it receives the printer while the dialog is
            // still attached.
            rootView.setOnClickListener {
                selectionListener?.onPrinterSelected(printerInfo)
                dismiss()
            }
        }

        fun bind(printerInfo: PrinterInfo) {
            this.printerInfo = printerInfo
            nameView.text = printerInfo.name()
            ipView.text = printerInfo.ip()
            actionButton.setImageResource(DrawableIds.webIcon)
            actionButton.setOnClickListener {
                // Finds the printer in printerInfos by equality. If no match exists, indexOf
                // returns -1 and the indexing on the next line throws.
                val index = printerInfos.indexOf(printerInfo)
                val printerInfo = printerInfos[index]
                val target = printerInfo.ip()
                val intent = Intent()
                intent.setAction(Intent.ACTION_VIEW)
                // The IP is used as the host of a plain http URL, opened by whichever app handles
                // ACTION_VIEW for it.
                val content_url = Uri.parse("http://$target")
                intent.setData(content_url)
                this@PrinterListFragment.startActivity(intent)
            }
        }
    }
}
