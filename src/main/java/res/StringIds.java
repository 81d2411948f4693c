package res;

import xp.print.printserviceneutral.R;

/**
 * The app's string ids under the names the service and screen code reads them by.
 */
public final class StringIds {
    public static final int messageRes = R.string.printer_chosen;
    public static final int suffixRes = R.string.connect_error;
    public static final int notificationContent = R.string.notificationContent;
    public static final int noBluetoothPermission = R.string.noBluetoothPermission;
    public static final int d = R.string.d;
    public static final int l = R.string.l;

    private StringIds() {
    }
}
