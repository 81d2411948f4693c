/*
 * Declares storage of printer attribute entries: a deferred insert, a synchronous delete by name,
 * and an observable of all entries.
 */
package printer3;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;

public abstract interface PrinterAttrDao {
	public abstract Completable insert(PrinterAttr printerAttr);

	public abstract int deleteByName(String name);

	public abstract Observable getAll();
}
