/*
 * Static copies of generated R.id view ids, each under the same name as its resource, for
 * fragments, the toolbar, pager and tabs, and for lists and list-row views; the private
 * constructor permits no instances.
 */
package res;

import xp.print.printserviceneutral.R;

/**
 * The app's view ids under the names the screen code reads them by.
 */
public final class ViewIds {
    public static final int settingsFragment = R.id.settingsFragment;
    public static final int printerConfigFragment = R.id.printerConfigFragment;
    public static final int toolbar = R.id.toolbar;
    public static final int viewPager = R.id.viewPager;
    public static final int tabs = R.id.tabs;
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
