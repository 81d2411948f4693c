package binding;

import xp.print.printserviceneutral.R;

/**
 * The layouts that DataBinderMapperImpl numbers: the three device search dialogs and their rows.
 */
public final class BindingIds {
    public static final int first = R.layout.dialog_bluetooth;
    public static final int second = R.layout.item_device;
    public static final int third = R.layout.dialog_printer;
    public static final int fourth = R.layout.item_found_printer;
    public static final int fifth = R.layout.dialog_usb;
    public static final int sixth = R.layout.item_usb_device;

    private BindingIds() {
    }
}
