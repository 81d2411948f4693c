/*
 * Holds one printer's print settings, four on/off flags and eight integer parameters such as
 * density, speed, gap and delay, which PrinterSettingsDaoImpl stores as one row. Identity rests on
 * the printer name alone, which both equals and hashCode use.
 */
package printer3;

import kotlin.jvm.internal.Intrinsics;

public final class PrinterSettings {
	/**
	 * Final, and the only field that equals and hashCode read.
	 */
	private final String name;
	private boolean halftone;
	private boolean direction;
	private boolean mirror;
	private boolean negative;
	private int instruction;
	private int density;
	private int speed;
	private int method;
	private int papertype;
	private int gap;
	private int post;
	private int delay;

	/**
	 * Only name is checked for null; the integer values are kept as given, with no range check.
	 */
	public PrinterSettings(String name, boolean halftone, boolean direction, boolean mirror, boolean negative, int instruction, int density, int speed, int method, int papertype, int gap, int post, int delay) {
		Intrinsics.checkNotNullParameter(name, "name");
		this.name = name;
		this.halftone = halftone;
		this.direction = direction;
		this.mirror = mirror;
		this.negative = negative;
		this.instruction = instruction;
		this.density = density;
		this.speed = speed;
		this.method = method;
		this.papertype = papertype;
		this.gap = gap;
		this.post = post;
		this.delay = delay;
	}

	public final int getDelay() {
		return delay;
	}

	public final int getDensity() {
		return density;
	}

	public final boolean getDirection() {
		return direction;
	}

	public final int getGap() {
		return gap;
	}

	public final boolean getHalftone() {
		return halftone;
	}

	// Two entries are equal when they name the same printer.
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PrinterSettings)) {
			return false;
		}
		// Example: two settings for the same printer, one with density 5 and one with density 8,
		// compare equal and share one hash code.
		if (Intrinsics.areEqual(((PrinterSettings) o).name, name)) {
			return true;
		} else {
			return false;
		}
	}

	public final int getInstruction() {
		return instruction;
	}

	public final int getMethod() {
		return method;
	}

	public final boolean getMirror() {
		return mirror;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	public final String getName() {
		return name;
	}

	public final boolean getNegative() {
		return negative;
	}

	public final int getPapertype() {
		return papertype;
	}

	public final int getPost() {
		return post;
	}

	public final int getSpeed() {
		return speed;
	}

	@Override
	public String toString() {
		// Lists every field, whereas equality looks only at the name.
		return "PrinterSettings(name=" + name + ", halftone=" + halftone + ", direction=" + direction + ", mirror=" + mirror + ", negative=" + negative + ", instruction=" + instruction + ", density=" + density + ", speed=" + speed + ", method=" + method + ", papertype=" + papertype + ", gap=" + gap + ", post=" + post + ", delay=" + delay + ")";
	}
}
