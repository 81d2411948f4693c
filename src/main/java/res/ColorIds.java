package res;

import xp.print.printserviceneutral.R;

/**
 * The app's drawable ids under the names the screen code reads them by.
 */
public final class ColorIds {
    public static final int a = R.drawable.a;
    public static final int c = R.drawable.c;
    public static final int webIcon = R.drawable.ic_web;
    public static final int bluetoothIcon = R.drawable.ic_bluetooth;

    private ColorIds() {
    }
}
