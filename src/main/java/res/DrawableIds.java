/*
 * Static copies of generated R.drawable ids for the back, USB, web and Bluetooth icons; the class
 * permits no instances.
 */
package res;

import xp.print.printserviceneutral.R;

/**
 * The app's drawable ids under the names the screen code reads them by.
 */
public final class DrawableIds {
    public static final int backIcon = R.drawable.ic_back;
    public static final int usbIcon = R.drawable.ic_usb;
    public static final int webIcon = R.drawable.ic_web;
    public static final int bluetoothIcon = R.drawable.ic_bluetooth;

    private DrawableIds() {
    }
}
