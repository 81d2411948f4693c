/*
 * Stand-in for android.graphics.pdf.PdfRenderer under Robolectric, for tests and runs only: the
 * framework class cannot open a document there, so these shadows read and render the real PDF
 * pages with PDFBox. Page sizes are in points, and render fills the whole bitmap with the page.
 */
package shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject
    private PdfRenderer realRenderer;
    private PDDocument document;
    private ParcelFileDescriptor input;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // The framework throws on an out-of-range index or while another page is still open; this
        // shadow checks neither.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
        input.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer owner;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.owner = Shadow.extract(renderer);
            this.index = index;
        }

        private PDRectangle box() {
            return owner.document.getPage(index).getMediaBox();
        }

        @Implementation
        protected int getWidth() {
            return (int) box().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) box().getHeight();
        }

        @Implementation
        protected void render(Bitmap bitmap, Rect destClip, Matrix transform, int renderMode) throws IOException {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            // like the framework, the page paints no background: what it leaves blank stays transparent
            graphics.setBackground(new Color(0, 0, 0, 0));
            PDFRenderer renderer = new PDFRenderer(owner.document);
            renderer.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF));
            renderer.renderPageToGraphics(index, graphics, width / box().getWidth(), height / box().getHeight());
            graphics.dispose();
            // This overwrites every pixel and loses any background filled in beforehand, unlike
            // the framework, which draws over it; destClip, transform and renderMode are ignored.
            bitmap.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
        }

        /**
         * This body is empty, unlike the framework, where a closed page can no longer be used.
         */
        @Implementation
        protected void close() {
        }
    }
}
