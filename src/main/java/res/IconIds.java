/*
 * Holds one static copy of a generated drawable id.
 */
package res;

import xp.print.printserviceneutral.R;

/**
 * The notification's icon id.
 */
public final class IconIds {
    public static final int notificationIcon = R.drawable.ic_notification;

    private IconIds() {
    }
}
