package printer3;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.j_2;

import R.f_2;

import java.util.concurrent.Callable;

import m0.b_2;
import m0.m_2;

/**
 * Access to the PrinterSettings table. The name field is stored in column printerName.
 */
public final class PrinterSettingsDaoImpl implements PrinterSettingsDao {
	private final RoomDatabase database;
	private final O.b_2 insertionAdapter;
	private final O.a_2 deletionAdapter;
	private final O.e_2 deleteByNameAdapter;
	private final O.e_2 deleteAllAdapter;

	public PrinterSettingsDaoImpl(final RoomDatabase database) {
		this.database = database;
		this.insertionAdapter = new O.b_2(database) {
			@Override
			public String d() {
				// With OR REPLACE, saving settings whose key matches an existing row replaces that
				// row instead of failing.
				return "INSERT OR REPLACE INTO `PrinterSettings` (`printerName`,`halftone`,`direction`,`mirror`,`negative`,`instruction`,`density`,`speed`,`method`,`papertype`,`gap`,`post`,`delay`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
			}

			@Override
			public void g(f_2 statement, Object entity) {
				bind(statement, (PrinterSettings) entity);
			}

			// Placeholders are 1-based and follow the column list in the INSERT. Booleans are
			// written as 1 for true and 0 for false; getByName reverses this by testing for
			// nonzero.
			public void bind(final f_2 statement, final PrinterSettings printerSettings) {
				if (printerSettings.getName() == null) {
					statement.x(1);
				} else {
					statement.l(1, printerSettings.getName());
				}
				statement.m(2, printerSettings.getHalftone() ? 1 : 0);
				statement.m(3, printerSettings.getDirection() ? 1 : 0);
				statement.m(4, printerSettings.getMirror() ? 1 : 0);
				statement.m(5, printerSettings.getNegative() ? 1 : 0);
				statement.m(6, (long) printerSettings.getInstruction());
				statement.m(7, (long) printerSettings.getDensity());
				statement.m(8, (long) printerSettings.getSpeed());
				statement.m(9, (long) printerSettings.getMethod());
				statement.m(10, (long) printerSettings.getPapertype());
				statement.m(11, (long) printerSettings.getGap());
				statement.m(12, (long) printerSettings.getPost());
				statement.m(13, (long) printerSettings.getDelay());
			}
		};
		this.deletionAdapter = new O.a_2(database) {
			@Override
			public String d() {
				return "DELETE FROM `PrinterSettings` WHERE `printerName` = ?";
			}
		};
		this.deleteByNameAdapter = new O.e_2(database) {
			@Override
			public String d() {
				return "DELETE FROM PrinterSettings WHERE printerName = ?";
			}
		};
		this.deleteAllAdapter = new O.e_2(database) {
			@Override
			public String d() {
				return "DELETE FROM PrinterSettings";
			}
		};
	}

	@Override
	public b_2 insert(final PrinterSettings printerSettings) {
		return b_2.b(new Callable<Void>() {
			@Override
			public Void call() {
				// The finally always makes the closing call, even when the insert throws.
				PrinterSettingsDaoImpl.this.database.c();
				try {
					PrinterSettingsDaoImpl.this.insertionAdapter.h(printerSettings);
					PrinterSettingsDaoImpl.this.database.t();
				} finally {
					PrinterSettingsDaoImpl.this.database.g();
				}
				return null;
			}
		});
	}

	@Override
	public int deleteByName(final String name) {
		// This runs on the calling thread, unlike insert and getByName.
		this.database.b();
		final f_2 acquire = this.deleteByNameAdapter.a();
		if (name == null) {
			acquire.x(1);
		} else {
			acquire.l(1, name);
		}
		this.database.c();
		int result;
		try {
			result = acquire.s();
			this.database.t();
		} finally {
			// Runs even when the delete throws, so the statement always goes back to its adapter.
			this.database.g();
			this.deleteByNameAdapter.f(acquire);
		}
		return result;
	}

	@Override
	public m_2 getByName(final String key) {
		// The query has one placeholder, so the argument count is 1. The key is bound here,
		// outside call(), so every run of the Callable looks up the same name.
		final O.d_2 obtain = O.d_2.c("SELECT * FROM PrinterSettings WHERE printerName = ?", 1);
		if (key == null) {
			obtain.x(1);
		} else {
			obtain.l(1, key);
		}
		return j_2.a(this.database, false, new String[]{"PrinterSettings"}, new Callable<PrinterSettings>() {
			@Override
			public PrinterSettings call() {
				final RoomDatabase database = PrinterSettingsDaoImpl.this.database;
				final O.d_2 query = obtain;
				final Cursor cursor = P.c_2.b(database, query, false, null);
				try {
					final int nameIndex = P.b_2.b(cursor, "printerName");
					final int halftoneIndex = P.b_2.b(cursor, "halftone");
					final int directionIndex = P.b_2.b(cursor, "direction");
					final int mirrorIndex = P.b_2.b(cursor, "mirror");
					final int negativeIndex = P.b_2.b(cursor, "negative");
					final int instructionIndex = P.b_2.b(cursor, "instruction");
					final int densityIndex = P.b_2.b(cursor, "density");
					final int speedIndex = P.b_2.b(cursor, "speed");
					final int methodIndex = P.b_2.b(cursor, "method");
					final int papertypeIndex = P.b_2.b(cursor, "papertype");
					final int gapIndex = P.b_2.b(cursor, "gap");
					final int postIndex = P.b_2.b(cursor, "post");
					final int delayIndex = P.b_2.b(cursor, "delay");
					PrinterSettings printerSettings;
					// Only the first row is read and any others are ignored. When nothing matches,
					// the result is null rather than an exception.
					if (cursor.moveToFirst()) {
						// Any nonzero stored value reads as true; a stored 2, for example, becomes
						// true.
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
				// The query is released only when this Callable is collected. Each run of call()
				// reuses the bound query.
				obtain.j();
			}
		});
	}
}
