package res;

import xp.print.printserviceneutral.R;

/**
 * The app's view ids under the names the screen code reads them by.
 */
public final class ViewIds {
    public static final int j = R.id.j;
    public static final int i = R.id.i;
    public static final int E = R.id.E;
    public static final int I = R.id.I;
    public static final int A = R.id.A;
    public static final int p = R.id.p;
    public static final int H = R.id.H;
    public static final int x = R.id.x;
    public static final int u = R.id.u;
    public static final int d = R.id.d;
    public static final int m = R.id.m;
    public static final int loading = R.id.loading;
    public static final int deviceList = R.id.deviceList;
    public static final int printerList = R.id.printerList;
    public static final int refreshButton = R.id.refreshButton;
    public static final int nameText = R.id.nameText;
    public static final int addressText = R.id.addressText;
    public static final int iconImage = R.id.iconImage;
    public static final int actionButton = R.id.actionButton;

    private ViewIds() {
    }
}
