/*
 * Deflates the whole input in one call at the highest level: after finish, deflate fills a 4 KB
 * buffer until the deflater reports finished, and each chunk goes onto a growing stream.
 */
package codec;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * zlib compression of ZPL graphic data, the form that :Z64: expects before Base64.
 */
public final class Compressor {
    private Compressor() {
    }

    public static byte[] compress(byte[] data) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }
}
