package printer3;

import m0.b_2;
import m0.m_2;

/**
 * Stored per-printer settings, looked up and deleted by printer name.
 */
public abstract interface PrinterSettingsDao {
	public abstract b_2 insert(PrinterSettings printerSettings);

	public abstract int deleteByName(String name);

	public abstract m_2 getByName(String name);
}
