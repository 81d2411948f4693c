package printer3;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.j_2;

import R.f_2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import m0.b_2;
import m0.m_2;

/**
 * Access to the PrinterAttr table. Column names differ from field names: name maps to printerName
 * and dpi to resolutions.
 */
public final class PrinterAttrDaoImpl implements PrinterAttrDao {
	private final RoomDatabase database;
	private final O.b_2 insertionAdapter;
	private final O.a_2 deletionAdapter;
	private final O.e_2 deleteByNameAdapter;
	private final O.e_2 deleteAllAdapter;

	public PrinterAttrDaoImpl(final RoomDatabase database) {
		this.database = database;
		this.insertionAdapter = new O.b_2(database) {
			@Override
			public String d() {
				// With OR REPLACE, a row that conflicts on a unique key is replaced rather than
				// making the insert fail.
				return "INSERT OR REPLACE INTO `PrinterAttr` (`printerName`,`mediaName`,`mediaWidth`,`mediaHeight`,`resolutions`,`type`,`address`,`units`) VALUES (?,?,?,?,?,?,?,?)";
			}

			@Override
			public void g(f_2 statement, Object entity) {
				bind(statement, (PrinterAttr) entity);
			}

			// Placeholders are 1-based and follow the column list in the INSERT. Reordering either
			// side writes values into the wrong columns.
			public void bind(final f_2 statement, final PrinterAttr printerAttr) {
				if (printerAttr.getName() == null) {
					statement.x(1);
				} else {
					statement.l(1, printerAttr.getName());
				}
				if (printerAttr.getMediaName() == null) {
					statement.x(2);
				} else {
					statement.l(2, printerAttr.getMediaName());
				}
				statement.z(3, printerAttr.getMediaWidth());
				statement.z(4, printerAttr.getMediaHeight());
				statement.m(5, (long) printerAttr.getDpi());
				statement.m(6, (long) printerAttr.getType());
				if (printerAttr.getAddress() == null) {
					statement.x(7);
				} else {
					statement.l(7, printerAttr.getAddress());
				}
				statement.m(8, (long) printerAttr.getUnits());
			}
		};
		this.deletionAdapter = new O.a_2(database) {
			@Override
			public String d() {
				return "DELETE FROM `PrinterAttr` WHERE `printerName` = ?";
			}
		};
		this.deleteByNameAdapter = new O.e_2(database) {
			@Override
			public String d() {
				return "DELETE FROM PrinterAttr WHERE printerName = ?";
			}
		};
		this.deleteAllAdapter = new O.e_2(database) {
			@Override
			public String d() {
				return "DELETE FROM PrinterAttr";
			}
		};
	}

	@Override
	public b_2 insert(final PrinterAttr printerAttr) {
		return b_2.b(new Callable<Void>() {
			@Override
			public Void call() {
				// The finally always makes the closing call, even when the insert throws.
				PrinterAttrDaoImpl.this.database.c();
				try {
					PrinterAttrDaoImpl.this.insertionAdapter.h(printerAttr);
					PrinterAttrDaoImpl.this.database.t();
				} finally {
					PrinterAttrDaoImpl.this.database.g();
				}
				return null;
			}
		});
	}

	@Override
	public int deleteByName(final String name) {
		// Unlike insert and getAll, this runs on the calling thread instead of inside a Callable.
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
			// Runs even when the delete throws, so the statement always goes back to the adapter
			// it came from.
			this.database.g();
			this.deleteByNameAdapter.f(acquire);
		}
		return result;
	}

	@Override
	public m_2 getAll() {
		// The query has no placeholders, so the argument count is 0.
		final O.d_2 obtain = O.d_2.c("SELECT * FROM PrinterAttr", 0);
		return j_2.a(this.database, false, new String[]{"PrinterAttr"}, new Callable<List<PrinterAttr>>() {
			@Override
			public List<PrinterAttr> call() {
				final Cursor cursor = P.c_2.b(PrinterAttrDaoImpl.this.database, obtain, false, null);
				try {
					// Columns are found by name, so the column order of SELECT * does not matter.
					final int nameIndex = P.b_2.b(cursor, "printerName");
					final int mediaNameIndex = P.b_2.b(cursor, "mediaName");
					final int mediaWidthIndex = P.b_2.b(cursor, "mediaWidth");
					final int mediaHeightIndex = P.b_2.b(cursor, "mediaHeight");
					final int resolutionsIndex = P.b_2.b(cursor, "resolutions");
					final int typeIndex = P.b_2.b(cursor, "type");
					final int addressIndex = P.b_2.b(cursor, "address");
					final int unitsIndex = P.b_2.b(cursor, "units");
					// An empty table gives an empty list, never null.
					final List<PrinterAttr> list = new ArrayList<>(cursor.getCount());
					while (cursor.moveToNext()) {
						list.add(new PrinterAttr(cursor.getString(nameIndex), cursor.getString(mediaNameIndex), cursor.getDouble(mediaWidthIndex), cursor.getDouble(mediaHeightIndex), cursor.getInt(resolutionsIndex), cursor.getInt(typeIndex), cursor.getString(addressIndex), cursor.getInt(unitsIndex)));
					}
					return list;
				} finally {
					// Closed even when a row fails to convert.
					cursor.close();
				}
			}

			@Override
			protected void finalize() {
				// The query is released only when this Callable is collected, not at the end of
				// call(). Every run of call() reuses the same query.
				obtain.j();
			}
		});
	}
}
