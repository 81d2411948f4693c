/*
 * Static helpers for :Z64: data: encode gives Base64 with no line breaks, and checksum runs a
 * bit-by-bit CRC over the bytes, most significant bit first.
 */
package codec;

import android.util.Base64;

import java.util.Locale;

/**
 * Base64 text and the CRC-16 check of ZPL's :Z64: graphic data.
 */
public final class Base64Encoder {
    private Base64Encoder() {
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** CRC-16/CCITT (polynomial 0x1021, start 0) as four hex digits. */
    public static String checksum(byte[] data) {
        int crc = 0;
        for (byte value : data) {
            crc ^= (value & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                // Bits above 16 pile up in the int but never reach bit 15, so masking once at the
                // end is enough.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return String.format(Locale.ENGLISH, "%04X", crc & 0xFFFF);
    }
}
