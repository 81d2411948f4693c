/*
 * Keeps one PdfRenderer over a read-only descriptor of the file and at most one open page.
 * openPage closes the previous page before it opens the next. The size and render calls ignore
 * their index and use that page, so openPage must come first. close releases the page, then the
 * renderer.
 */
package pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * Renders the pages of a PDF file one at a time through android.graphics.pdf.PdfRenderer; the
 * size and render calls act on the page that openPage opened last.
 */
public final class PdfPageRenderer {
    private final PdfRenderer renderer;
    private PdfRenderer.Page page;

    public PdfPageRenderer(Context context, File file) throws IOException {
        this.renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
    }

    public int getPageCount() {
        return renderer.getPageCount();
    }

    public void openPage(int index) {
        if (page != null) {
            // PdfRenderer allows only one open page at a time, so the previous one must be closed
            // first.
            page.close();
        }
        page = renderer.openPage(index);
    }

    public int getPageWidth(int index) {
        return page.getWidth();
    }

    public int getPageHeight(int index) {
        return page.getHeight();
    }

    /** Draws the page scaled to fill the bitmap. */
    public void renderPage(Bitmap bitmap, int index) {
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
    }

    public void close() {
        if (page != null) {
            page.close();
            page = null;
        }
        renderer.close();
    }
}
