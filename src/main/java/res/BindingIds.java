package res;

import xp.print.printserviceneutral.R;

/**
 * The app's layout ids under the names the screen code reads them by.
 */
public final class BindingIds {
    public static final int i = R.layout.i;
    public static final int c = R.layout.c;
    public static final int e = R.layout.e;
    public static final int o = R.layout.o;
    public static final int k = R.layout.k;
    public static final int bluetoothDialog = R.layout.dialog_bluetooth;
    public static final int deviceItem = R.layout.item_device;
    public static final int printerDialog = R.layout.dialog_printer;
    public static final int printerItem = R.layout.item_found_printer;

    private BindingIds() {
    }
}
