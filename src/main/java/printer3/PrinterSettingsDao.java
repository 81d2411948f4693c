/*
 * Declares storage of per-printer settings: a deferred insert, a synchronous delete by name, and
 * an observable lookup by name.
 */
package printer3;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;

public abstract interface PrinterSettingsDao {
	public abstract Completable insert(PrinterSettings printerSettings);

	public abstract int deleteByName(String name);

	public abstract Observable getByName(String name);
}
