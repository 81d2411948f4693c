package res;

import xp.print.printserviceneutral.R;

/**
 * The settings screen's menu id.
 */
public final class MenuIds {
    public static final int a = R.menu.a;

    private MenuIds() {
    }
}
