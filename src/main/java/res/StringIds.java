/*
 * Static copies of generated R.string ids. Some names differ from their resources: printer stands
 * for printer_chosen and settingsTab for tab_settings. The private constructor permits no
 * instances.
 */
package res;

import xp.print.printserviceneutral.R;

/**
 * The app's string ids under the names the service and screen code reads them by.
 */
public final class StringIds {
    public static final int printer = R.string.printer_chosen;
    public static final int connectError = R.string.connect_error;
    public static final int notificationContent = R.string.notificationContent;
    public static final int noBluetoothPermission = R.string.noBluetoothPermission;
    public static final int settingsTab = R.string.tab_settings;
    public static final int printerConfigTab = R.string.tab_printer_config;

    private StringIds() {
    }
}
