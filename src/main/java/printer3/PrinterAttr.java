/*
 * Holds one printer's media name and size, resolution, type, address and units as a row that
 * PrinterAttrDaoImpl writes and reads. Identity rests on the printer name alone: equals and
 * hashCode compare only that, and every other field can be changed through its setter after
 * construction.
 */
package printer3;

import kotlin.jvm.internal.Intrinsics;

public final class PrinterAttr {
	/**
	 * The only final field, and the sole input to equals and hashCode.
	 */
	private final String name;
	private String mediaName;
	private double mediaWidth;
	private double mediaHeight;
	private int dpi;
	private int type;
	private String address;
	private int units;

	/**
	 * Throws from the non-null checks if name, mediaName or address is null; the numbers are
	 * stored as given, with no range check.
	 */
	public PrinterAttr(String name, String mediaName, double mediaWidth, double mediaHeight, int dpi, int type, String address, int units) {
		Intrinsics.checkNotNullParameter(name, "name");
		Intrinsics.checkNotNullParameter(mediaName, "mediaName");
		Intrinsics.checkNotNullParameter(address, "address");
		this.name = name;
		this.mediaName = mediaName;
		this.mediaWidth = mediaWidth;
		this.mediaHeight = mediaHeight;
		this.dpi = dpi;
		this.type = type;
		this.address = address;
		this.units = units;
	}

	public final String getAddress() {
		return address;
	}

	public final int getDpi() {
		return dpi;
	}

	public final double getMediaHeight() {
		return mediaHeight;
	}

	public final String getMediaName() {
		return mediaName;
	}

	public final double getMediaWidth() {
		return mediaWidth;
	}

	// Two entries are equal when they name the same printer.
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PrinterAttr)) {
			return false;
		}
		// Example: two entries for the same printer name with widths 58.0 and 80.0 are equal, so a
		// HashSet keeps only the first one added.
		if (Intrinsics.areEqual(((PrinterAttr) o).name, name)) {
			return true;
		} else {
			return false;
		}
	}

	public final String getName() {
		return name;
	}

	public final int getType() {
		return type;
	}

	public final int getUnits() {
		return units;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	public final void setAddress(String address) {
		// Rejects null, as the constructor does, so address cannot become null through this
		// setter.
		Intrinsics.checkNotNullParameter(address, "<set-?>");
		this.address = address;
	}

	public final void setDpi(int dpi) {
		this.dpi = dpi;
	}

	public final void setMediaHeight(double mediaHeight) {
		this.mediaHeight = mediaHeight;
	}

	public final void setMediaName(String mediaName) {
		Intrinsics.checkNotNullParameter(mediaName, "<set-?>");
		this.mediaName = mediaName;
	}

	public final void setMediaWidth(double mediaWidth) {
		this.mediaWidth = mediaWidth;
	}

	public final void setType(int type) {
		this.type = type;
	}

	public final void setUnits(int units) {
		this.units = units;
	}

	@Override
	public String toString() {
		return "PrinterAttr(name=" + name + ", mediaName=" + mediaName + ", mediaWidth=" + mediaWidth + ", mediaHeight=" + mediaHeight + ", dpi=" + dpi + ", type=" + type + ", address=" + address + ", units=" + units + ")";
	}
}
