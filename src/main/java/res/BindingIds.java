/*
 * Static copies of generated R.layout ids for the settings screen, its two pages, and the USB,
 * Bluetooth and printer dialogs with their list rows; the private constructor permits no
 * instances.
 */
package res;

import xp.print.printserviceneutral.R;

/**
 * The app's layout ids under the names the screen code reads them by.
 */
public final class BindingIds {
    public static final int activitySettings = R.layout.activity_settings;
    public static final int settingsPage = R.layout.page_settings;
    public static final int printerConfigPage = R.layout.page_printer_config;
    public static final int usbDialog = R.layout.dialog_usb;
    public static final int usbDeviceItem = R.layout.item_usb_device;
    public static final int bluetoothDialog = R.layout.dialog_bluetooth;
    public static final int deviceItem = R.layout.item_device;
    public static final int printerDialog = R.layout.dialog_printer;
    public static final int printerItem = R.layout.item_found_printer;

    private BindingIds() {
    }
}
