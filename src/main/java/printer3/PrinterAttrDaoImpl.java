/*
 * Maps PrinterAttr entries to the PrinterAttr table through a Room database. The constructor
 * prepares the statement holders once. insert and deleteByName each run their statement inside a
 * begin, setSuccessful and end transaction, so a failure rolls back. getAll builds an observable
 * that reruns its query whenever Room reports a change to the table. The dpi value travels through
 * the resolutions column in both directions.
 */
package printer3;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.rxjava3.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import app.db.statement.RoomQuery;
import app.db.statement.SharedBindStatement;
import app.db.statement.SharedQueryStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;

public final class PrinterAttrDaoImpl implements PrinterAttrDao {
	private final RoomDatabase database;
	private final SharedBindStatement insertionAdapter;
	private final SharedQueryStatement deletionAdapter;
	private final SharedQueryStatement deleteByNameAdapter;
	private final SharedQueryStatement deleteAllAdapter;

	public PrinterAttrDaoImpl(final RoomDatabase database) {
		this.database = database;
		// The column order in the query fixes the placeholder indexes 1 to 8 that bind uses below.
		this.insertionAdapter = new SharedBindStatement(database) {
			@Override
			public String createQuery() {
				// OR REPLACE makes a second insert that conflicts on a unique key overwrite the
				// existing row instead of failing.
				return "INSERT OR REPLACE INTO `PrinterAttr` (`printerName`,`mediaName`,`mediaWidth`,`mediaHeight`,`resolutions`,`type`,`address`,`units`) VALUES (?,?,?,?,?,?,?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement statement, Object entity) {
				bind(statement, (PrinterAttr) entity);
			}

			public void bind(final SupportSQLiteStatement statement, final PrinterAttr printerAttr) {
				if (printerAttr.getName() == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, printerAttr.getName());
				}
				if (printerAttr.getMediaName() == null) {
					statement.bindNull(2);
				} else {
					statement.bindString(2, printerAttr.getMediaName());
				}
				statement.bindDouble(3, printerAttr.getMediaWidth());
				statement.bindDouble(4, printerAttr.getMediaHeight());
				// The dpi value goes into the resolutions column, which getAll reads back into
				// dpi.
				statement.bindLong(5, (long) printerAttr.getDpi());
				statement.bindLong(6, (long) printerAttr.getType());
				if (printerAttr.getAddress() == null) {
					statement.bindNull(7);
				} else {
					statement.bindString(7, printerAttr.getAddress());
				}
				statement.bindLong(8, (long) printerAttr.getUnits());
			}
		};
		this.deletionAdapter = new SharedQueryStatement(database) {
			@Override
			public String createQuery() {
				return "DELETE FROM `PrinterAttr` WHERE `printerName` = ?";
			}
		};
		this.deleteByNameAdapter = new SharedQueryStatement(database) {
			@Override
			public String createQuery() {
				return "DELETE FROM PrinterAttr WHERE printerName = ?";
			}
		};
		this.deleteAllAdapter = new SharedQueryStatement(database) {
			@Override
			public String createQuery() {
				return "DELETE FROM PrinterAttr";
			}
		};
	}

	@Override
	public Completable insert(final PrinterAttr printerAttr) {
		// Nothing runs until the Completable is subscribed, and each subscription repeats the
		// insert; an exception from the statement reaches the subscriber as an error.
		return Completable.fromCallable(new Callable<Void>() {
			@Override
			public Void call() {
				PrinterAttrDaoImpl.this.database.beginTransaction();
				try {
					PrinterAttrDaoImpl.this.insertionAdapter.execute(printerAttr);
					PrinterAttrDaoImpl.this.database.setTransactionSuccessful();
				} finally {
					// The transaction commits only if setTransactionSuccessful was reached;
					// otherwise it rolls back.
					PrinterAttrDaoImpl.this.database.endTransaction();
				}
				return null;
			}
		});
	}

	@Override
	public int deleteByName(final String name) {
		// Runs at once on the calling thread, unlike insert; Room's check throws if this is called
		// from within a suspending transaction.
		this.database.assertNotSuspendingTransaction();
		final SupportSQLiteStatement acquire = this.deleteByNameAdapter.acquire();
		if (name == null) {
			acquire.bindNull(1);
		} else {
			acquire.bindString(1, name);
		}
		this.database.beginTransaction();
		int result;
		try {
			// Gives the number of rows deleted, so the result is 0 when no entry has that name.
			result = acquire.executeUpdateDelete();
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
			// Release sits in the finally block, so it runs even when the delete throws.
			this.deleteByNameAdapter.release(acquire);
		}
		return result;
	}

	@Override
	public Observable getAll() {
		// The query takes no arguments; it is prepared once and reused each time the observable
		// reruns the callable.
		final RoomQuery obtain = RoomQuery.obtain("SELECT * FROM PrinterAttr", 0);
		// false means the query is not run in a transaction; the table list tells Room which
		// changes should trigger a new emission.
		return RxRoom.createObservable(this.database, false, new String[]{"PrinterAttr"}, new Callable<List<PrinterAttr>>() {
			@Override
			public List<PrinterAttr> call() {
				final Cursor cursor = DBUtil.query(PrinterAttrDaoImpl.this.database, obtain, false, null);
				try {
					final int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "printerName");
					final int mediaNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mediaName");
					final int mediaWidthIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mediaWidth");
					final int mediaHeightIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mediaHeight");
					final int resolutionsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "resolutions");
					final int typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "type");
					final int addressIndex = CursorUtil.getColumnIndexOrThrow(cursor, "address");
					final int unitsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "units");
					// The list is sized from the row count, so an empty table yields an empty
					// list.
					final List<PrinterAttr> list = new ArrayList<>(cursor.getCount());
					while (cursor.moveToNext()) {
						// A NULL in printerName, mediaName or address makes the constructor's null
						// check throw, which fails the whole read.
						list.add(new PrinterAttr(cursor.getString(nameIndex), cursor.getString(mediaNameIndex), cursor.getDouble(mediaWidthIndex), cursor.getDouble(mediaHeightIndex), cursor.getInt(resolutionsIndex), cursor.getInt(typeIndex), cursor.getString(addressIndex), cursor.getInt(unitsIndex)));
					}
					return list;
				} finally {
					cursor.close();
				}
			}

			@Override
			protected void finalize() {
				obtain.release();
			}
		});
	}
}
