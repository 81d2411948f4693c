/*
 * Maps PrinterSettings entries to the PrinterSettings table through a Room database. The
 * constructor prepares the statement holders once. insert and deleteByName wrap their statement in
 * a transaction that rolls back on failure. getByName binds the name into a one-argument query and
 * returns an observable that reruns it whenever Room reports a change to the table. The four flags
 * are stored as the integers 1 and 0.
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

import java.util.concurrent.Callable;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;

public final class PrinterSettingsDaoImpl implements PrinterSettingsDao {
	private final RoomDatabase database;
	private final SharedBindStatement insertionAdapter;
	private final SharedQueryStatement deletionAdapter;
	private final SharedQueryStatement deleteByNameAdapter;
	private final SharedQueryStatement deleteAllAdapter;

	public PrinterSettingsDaoImpl(final RoomDatabase database) {
		this.database = database;
		// The column order in the query fixes the placeholder indexes 1 to 13 that bind uses.
		this.insertionAdapter = new SharedBindStatement(database) {
			@Override
			public String createQuery() {
				// OR REPLACE lets a second save of the settings overwrite a row that conflicts on
				// a unique key rather than fail.
				return "INSERT OR REPLACE INTO `PrinterSettings` (`printerName`,`halftone`,`direction`,`mirror`,`negative`,`instruction`,`density`,`speed`,`method`,`papertype`,`gap`,`post`,`delay`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement statement, Object entity) {
				bind(statement, (PrinterSettings) entity);
			}

			public void bind(final SupportSQLiteStatement statement, final PrinterSettings printerSettings) {
				if (printerSettings.getName() == null) {
					statement.bindNull(1);
				} else {
					statement.bindString(1, printerSettings.getName());
				}
				// Flags are written as 1 for true and 0 for false; getByName turns any nonzero
				// value back into true.
				statement.bindLong(2, printerSettings.getHalftone() ? 1 : 0);
				statement.bindLong(3, printerSettings.getDirection() ? 1 : 0);
				statement.bindLong(4, printerSettings.getMirror() ? 1 : 0);
				statement.bindLong(5, printerSettings.getNegative() ? 1 : 0);
				statement.bindLong(6, (long) printerSettings.getInstruction());
				statement.bindLong(7, (long) printerSettings.getDensity());
				statement.bindLong(8, (long) printerSettings.getSpeed());
				statement.bindLong(9, (long) printerSettings.getMethod());
				statement.bindLong(10, (long) printerSettings.getPapertype());
				statement.bindLong(11, (long) printerSettings.getGap());
				statement.bindLong(12, (long) printerSettings.getPost());
				statement.bindLong(13, (long) printerSettings.getDelay());
			}
		};
		this.deletionAdapter = new SharedQueryStatement(database) {
			@Override
			public String createQuery() {
				return "DELETE FROM `PrinterSettings` WHERE `printerName` = ?";
			}
		};
		this.deleteByNameAdapter = new SharedQueryStatement(database) {
			@Override
			public String createQuery() {
				return "DELETE FROM PrinterSettings WHERE printerName = ?";
			}
		};
		this.deleteAllAdapter = new SharedQueryStatement(database) {
			@Override
			public String createQuery() {
				return "DELETE FROM PrinterSettings";
			}
		};
	}

	@Override
	public Completable insert(final PrinterSettings printerSettings) {
		// The insert waits until subscription and repeats on every subscription; a failing
		// statement surfaces as an error on the Completable.
		return Completable.fromCallable(new Callable<Void>() {
			@Override
			public Void call() {
				PrinterSettingsDaoImpl.this.database.beginTransaction();
				try {
					PrinterSettingsDaoImpl.this.insertionAdapter.execute(printerSettings);
					PrinterSettingsDaoImpl.this.database.setTransactionSuccessful();
				} finally {
					PrinterSettingsDaoImpl.this.database.endTransaction();
				}
				return null;
			}
		});
	}

	@Override
	public int deleteByName(final String name) {
		// Runs at once on the calling thread; Room's check throws if this is called inside a
		// suspending transaction.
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
			// Gives the count of rows removed; 0 means no settings were stored under that name.
			result = acquire.executeUpdateDelete();
			this.database.setTransactionSuccessful();
		} finally {
			this.database.endTransaction();
			// Placed in finally so the statement is handed back even when the delete throws.
			this.deleteByNameAdapter.release(acquire);
		}
		return result;
	}

	@Override
	public Observable getByName(final String key) {
		// The name is bound once here, so every rerun of the observable looks up the same printer.
		final RoomQuery obtain = RoomQuery.obtain("SELECT * FROM PrinterSettings WHERE printerName = ?", 1);
		if (key == null) {
			obtain.bindNull(1);
		} else {
			obtain.bindString(1, key);
		}
		// false runs the query outside a transaction; changes to the PrinterSettings table cause a
		// rerun.
		return RxRoom.createObservable(this.database, false, new String[]{"PrinterSettings"}, new Callable<PrinterSettings>() {
			@Override
			public PrinterSettings call() {
				final RoomDatabase database = PrinterSettingsDaoImpl.this.database;
				final RoomQuery query = obtain;
				final Cursor cursor = DBUtil.query(database, query, false, null);
				try {
					// getColumnIndexOrThrow throws if a column is missing from the result, so a
					// table that lacks any of these columns fails before any row is read.
					final int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "printerName");
					final int halftoneIndex = CursorUtil.getColumnIndexOrThrow(cursor, "halftone");
					final int directionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "direction");
					final int mirrorIndex = CursorUtil.getColumnIndexOrThrow(cursor, "mirror");
					final int negativeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "negative");
					final int instructionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "instruction");
					final int densityIndex = CursorUtil.getColumnIndexOrThrow(cursor, "density");
					final int speedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "speed");
					final int methodIndex = CursorUtil.getColumnIndexOrThrow(cursor, "method");
					final int papertypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "papertype");
					final int gapIndex = CursorUtil.getColumnIndexOrThrow(cursor, "gap");
					final int postIndex = CursorUtil.getColumnIndexOrThrow(cursor, "post");
					final int delayIndex = CursorUtil.getColumnIndexOrThrow(cursor, "delay");
					PrinterSettings printerSettings;
					// Only the first row is read; when no row matches, the callable returns null
					// instead of a settings object.
					if (cursor.moveToFirst()) {
						// Example: stored values 1, 0, 0 and 2 in halftone, direction, mirror and
						// negative become true, false, false and true.
						printerSettings = new PrinterSettings(cursor.getString(nameIndex), cursor.getInt(halftoneIndex) != 0, cursor.getInt(directionIndex) != 0, cursor.getInt(mirrorIndex) != 0, cursor.getInt(negativeIndex) != 0, cursor.getInt(instructionIndex), cursor.getInt(densityIndex), cursor.getInt(speedIndex), cursor.getInt(methodIndex), cursor.getInt(papertypeIndex), cursor.getInt(gapIndex), cursor.getInt(postIndex), cursor.getInt(delayIndex));
					} else {
						printerSettings = null;
					}
					return printerSettings;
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
