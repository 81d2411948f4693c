/*
 * Holds one static copy of a generated string id, kept apart from the res package's string ids.
 */
package resources;

import xp.print.printserviceneutral.R;

/**
 * The app's string ids under the names the printer code reads them by.
 */
public final class StringIds {
    public static final int printError = R.string.printError;

    private StringIds() {
    }
}
