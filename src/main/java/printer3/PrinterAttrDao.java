package printer3;

import m0.b_2;
import m0.m_2;

/**
 * Stored printer media entries. Deletion is keyed by printer name.
 */
public abstract interface PrinterAttrDao {
	public abstract b_2 insert(PrinterAttr printerAttr);

	public abstract int deleteByName(String name);

	public abstract m_2 getAll();
}
