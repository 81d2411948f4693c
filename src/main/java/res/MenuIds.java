/*
 * Holds one static copy of a generated menu resource id.
 */
package res;

import xp.print.printserviceneutral.R;

/**
 * The settings screen's menu id.
 */
public final class MenuIds {
    public static final int settingsMenu = R.menu.menu_settings;

    private MenuIds() {
    }
}
