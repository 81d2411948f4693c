/*
 * Turns an Android print job into a stream of printer payloads for a label printer. The
 * constructor reads copies, orientation and page ranges from the job and builds a settings header
 * in one of two command languages. preparePrintJob must then copy the job's document to a file.
 * After that, the Flowable from createRenderObservable renders each selected page to a bitmap,
 * reduces it to black and white, optionally trims blank margins, and emits each piece paired with
 * this task. A task built from raw bytes skips all of this and emits those bytes once, while
 * cancel, fail and finish delete the copied file and report the outcome to the job.
 */
package app.printer;

import printer3.PrinterSettings;

import pdf.PdfPageRenderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.printservice.PrintDocument;
import android.printservice.PrintJob;
import android.util.Log;

import kotlin.text.Charsets;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableEmitter;
import io.reactivex.rxjava3.core.Scheduler;

import kotlin.Pair;

import xp.print.printserviceneutral.App;

public final class LabelPrintTask {
   private final PrintJob printJob;
   private final PrinterSettings settings;
   private final String tag;
   private boolean debugEnabled;
   private int copies;
   private boolean portrait;
   /**
    * Inclusive zero-based page ranges; the default (0,0) selects only the first page.
    */
   private PageRange[] pageRanges;
   private int pageCount;
   /**
    * Settings header built once by the constructor and emitted before any page.
    */
   private byte[] commandBytes;
   /**
    * Overwritten for every rendered page with that page's size text.
    */
   private byte[] pageInfoBytes;
   private byte[] trailerBytes;
   private PrintDocument document;
   /**
    * Copy of the job's document written by preparePrintJob, read by renderPages, and deleted when
    * the job is cancelled, failed or finished.
    */
   private File outputFile;
   /**
    * Set only by the byte-array constructor; createRenderObservable emits it unchanged when there
    * is no print job.
    */
   private byte[] rawData;
   /**
    * Both flags come from the settings passed to createRenderObservable, not from the
    * constructor's settings.
    */
   private boolean dithering;
   private boolean inverted;
   /**
    * Written by setStopped and read by renderPages.
    */
   private boolean stopped;
   /**
    * Height in rows of the last trimmed page; it stays 0 unless a margin trim has run.
    */
   private int labelHeight;

   /**
    * Wraps ready-made printer data: with no job or settings the header is empty, copies is 1, and
    * createRenderObservable emits data as the only item.
    */
   public LabelPrintTask(byte[] data) {
      this((PrintJob)null, (PrinterSettings)null);
      this.rawData = data;
   }

   public LabelPrintTask(PrintJob printJob, PrinterSettings settings) {
      this.printJob = printJob;
      this.settings = settings;
      this.tag = "PrintTask";
      this.copies = 1;
      this.portrait = true;
      // Defaults used when there is no job; the job branch overrides them.
      this.pageRanges = new PageRange[]{new PageRange(0, 0)};
      String cmd;
      if (printJob == null) {
         this.copies = 1;
         this.portrait = true;
      } else {
         PrintJobInfo info = printJob.getInfo();
         this.copies = info.getCopies();
         info = printJob.getInfo();
         PrintAttributes.MediaSize mediaSize = info.getAttributes().getMediaSize();
         // Orientation follows the job's media size and falls back to portrait when none is set.
         this.portrait = mediaSize != null ? mediaSize.isPortrait() : true;
         this.document = printJob.getDocument();
         info = printJob.getInfo();
         PageRange[] pages = info.getPages();
         // A job without a page selection is treated as selecting only page 0.
         if (pages == null) {
            pages = new PageRange[]{new PageRange(0, 0)};
         }

         this.pageRanges = pages;
      }

      // Each setting becomes null when settings is null, which leaves printerLanguage null and the
      // header empty. The byte casts keep only the low eight bits of each int.
      Integer density = settings != null ? settings.getDensity() : null;
      Integer maxSpeed = settings != null ? settings.getSpeed() : null;
      Byte mediaType = settings == null ? null : (byte)settings.getMethod();
      Byte paperType = settings == null ? null : (byte)settings.getPapertype();
      Byte paperGap = settings == null ? null : (byte)settings.getGap();
      Byte paperTearMode = settings == null ? null : (byte)settings.getPost();
      Boolean paperDirection = settings == null ? null : settings.getDirection();
      Boolean pairMirror = settings == null ? null : settings.getMirror();
      Integer printerLanguage = settings == null ? null : settings.getInstruction();
      String commands;
      // Instruction 0 builds a header of plain command lines, instruction 1 builds a
      // caret-prefixed block, and any other value gives an empty header; each line ends in CR LF.
      if (printerLanguage != null && printerLanguage == 0) {
         cmd = "";
         // Paper type 0 sends a fixed 2 mm gap, types 1 and 2 send the configured gap with
         // different commands, and types 3 and 4 share a zero gap. For example, gap 3 with type 2
         // gives "BLINE 3 mm,0 mm".
         if (paperType != null && paperType == 0) {
            cmd = cmd + "GAP 2mm,0 mm\r\n";
         } else if (paperType != null && paperType == 1) {
            cmd = "GAP " + paperGap + " mm,0 mm\r\n";
         } else if (paperType != null && paperType == 2) {
            cmd = "BLINE " + paperGap + " mm,0 mm\r\n";
         } else if (paperType != null && (paperType == 3 || paperType == 4)) {
            cmd = cmd + "GAP 0,0\r\n";
         }

         // The direction and mirror flags become the two digits of DIRECTION: direction true with
         // mirror false gives "DIRECTION 1,0".
         if (Objects.equals(paperDirection, true) && Objects.equals(pairMirror, true)) {
            cmd = cmd + "DIRECTION 1,1\r\n";
         } else if (!paperDirection && !pairMirror) {
            cmd = cmd + "DIRECTION 0,0\r\n";
         } else if (Objects.equals(paperDirection, true) && !pairMirror) {
            cmd = cmd + "DIRECTION 1,0\r\n";
         } else if (!paperDirection && Objects.equals(pairMirror, true)) {
            cmd = cmd + "DIRECTION 0,1\r\n";
         }

         // Density is sent only below 99, so a value of 99 or more sends no density line.
         if (density != null && density < 99) {
            cmd = cmd + "DENSITY " + density + "\r\n";
         }

         // The speed setting is sent one lower, so 3 becomes "SPEED 2"; 0 or less sends no speed
         // line.
         if (maxSpeed != null && maxSpeed > 0) {
            cmd = cmd + "SPEED " + (maxSpeed - 1) + "\r\n";
         }

         // Media types 1 and 2 switch the ribbon off and on; other values add nothing.
         if (mediaType != null && mediaType == 1) {
            cmd = cmd + "SET RIBBON OFF\r\n";
         } else if (mediaType != null && mediaType == 2) {
            cmd = cmd + "SET RIBBON ON\r\n";
         }

         // Tear modes 1 to 4 each add one mode line; 0 and any other value add none.
         if (paperTearMode != null && paperTearMode == 1) {
            cmd = cmd + "SET TEAR OFF\r\n";
         } else if (paperTearMode != null && paperTearMode == 2) {
            cmd = cmd + "SET TEAR ON\r\n";
         } else if (paperTearMode != null && paperTearMode == 3) {
            cmd = cmd + "SET PEEL ON\r\n";
         } else if (paperTearMode != null && paperTearMode == 4) {
            cmd = cmd + "SET CUTTER ON\r\n";
         }

         commands = cmd;
      } else if (printerLanguage != null && printerLanguage == 1) {
         // Every line of this branch sits between ^XA and ^XZ, and both are added even when no
         // setting adds a line.
         cmd = "";
         cmd = cmd + "^XA\r\n";
         cmd = cmd + "^LH0,0\r\n";
         // Unlike the other branch, paper type 0 adds no media line here.
         if (paperType != null && paperType == 1) {
            cmd = cmd + "^MNY\r\n";
         } else if (paperType != null && paperType == 2) {
            cmd = cmd + "^MNM,0\r\n";
         } else if (paperType != null && (paperType == 3 || paperType == 4)) {
            cmd = cmd + "^MNN\r\n";
         }

         // Direction picks ^PON or ^POI and mirror picks ^PMY or ^PMN.
         if (Objects.equals(paperDirection, true) && Objects.equals(pairMirror, true)) {
            cmd = cmd + "^PON\r\n";
            cmd = cmd + "^PMY\r\n";
         } else if (!paperDirection && !pairMirror) {
            cmd = cmd + "^POI\r\n";
            cmd = cmd + "^PMN\r\n";
         } else if (Objects.equals(paperDirection, true) && !pairMirror) {
            cmd = cmd + "^PON\r\n";
            cmd = cmd + "^PMN\r\n";
         } else if (!paperDirection && Objects.equals(pairMirror, true)) {
            cmd = cmd + "^POI\r\n";
            cmd = cmd + "^PMY\r\n";
         }

         if (density != null && density < 99) {
            cmd = cmd + "^MD" + density + "\r\n";
         }

         // Speed is again sent one lower, so 3 becomes ^PR2.
         if (maxSpeed != null && maxSpeed > 0) {
            cmd = cmd + "^PR" + (maxSpeed - 1) + "\r\n";
         }

         if (mediaType != null && mediaType == 1) {
            cmd = cmd + "^MTD\r\n";
         } else if (mediaType != null && mediaType == 2) {
            cmd = cmd + "^MTT\r\n";
         }

         if (paperTearMode != null && paperTearMode == 1) {
            cmd = cmd + "^MMK\r\n";
         } else if (paperTearMode != null && paperTearMode == 2) {
            cmd = cmd + "^MMT,N\r\n";
         } else if (paperTearMode != null && paperTearMode == 3) {
            cmd = cmd + "^MMP,Y\r\n";
         } else if (paperTearMode != null && paperTearMode == 4) {
            cmd = cmd + "^MMC,N\r\n";
         }

         cmd = cmd + "^XZ\r\n";
         commands = cmd;
      } else {
         cmd = "";
         commands = cmd;
      }

      // The array is never null: an empty header gives a zero-length array, which renderPages
      // still emits.
      this.commandBytes = commands.getBytes(Charsets.UTF_8);
   }

   /**
    * Runs inside the Flowable created by createRenderObservable, on its scheduler, with the task
    * passed in explicitly. It needs the outputFile written by preparePrintJob. Items go out in
    * this order: header bytes, then for each selected page its size text and its bitmap, then
    * trailer bytes if set, then completion.
    */
   private static final void renderPages(LabelPrintTask this$0, int width, int height, int paperType, FlowableEmitter it) throws IOException {
      Context context = App.Companion.getAppContext();
      File file = this$0.outputFile;
      PdfPageRenderer renderer = new PdfPageRenderer(context, file);
      int pageCount = renderer.getPageCount();
      // The count grows by copies for each selected page and is added to any value set
      // earlier: 3 pages with 2 copies add 6. It is whole before the first bytes go out.
      for(int page = 0; page < pageCount; ++page) {
         if (this$0.isPageInRanges(this$0.pageRanges, page)) {
            this$0.pageCount += this$0.copies;
         }
      }

      if (this$0.commandBytes != null) {
         it.onNext(new Pair(this$0, this$0.commandBytes));
      }

      for(int page = 0; page < pageCount; ++page) {
         if (this$0.isPageInRanges(this$0.pageRanges, page)) {
            renderer.openPage(page);
            int pdfWidth = renderer.getPageWidth(page);
            int pdfHeight = renderer.getPageHeight(page);
            if (this$0.debugEnabled) {
               Log.i(this$0.tag, "start render page" + page + " : " + pdfWidth + "x" + pdfHeight + " to " + width + " x " + height + " in " + Thread.currentThread().getName());
            }

            // Reports the source size in points, the target size in dots, and the source size in
            // millimetres at 72 points per inch, with the portrait flag appended right after "mm".
            // A 288-point width gives 101.6 mm.
            String pageInfo = "page:" + pdfWidth + '*' + pdfHeight + "\r\n" + width + '*' + height + "\r\n" + (double)pdfWidth * 25.4D / 72 + "mm*" + (double)pdfHeight * 25.4D / (double)72 + "mm" + this$0.portrait + "\r\n";
            this$0.pageInfoBytes = pageInfo.getBytes(Charsets.UTF_8);
            if (this$0.pageInfoBytes != null) {
               it.onNext(new Pair(this$0, this$0.pageInfoBytes));
            }

            // The scale makes the edge that will run across the print head equal to width.
            // Portrait uses the page width; landscape uses the page height and rotates by 90
            // degrees. For width 384 and a 288x432 portrait page, the ratio is 4/3 and the bitmap
            // is 384x576.
            float ratio = 0.0F;
            Matrix matrix = new Matrix();
            if (!this$0.portrait) {
               ratio = (float)width / (float)pdfHeight;
               matrix.setRotate(90.0F);
            } else {
               ratio = (float)width / (float)pdfWidth;
            }

            // Sizes are truncated to whole pixels after scaling.
            Bitmap pageBitmap = Bitmap.createBitmap((int)((float)pdfWidth * ratio), (int)((float)pdfHeight * ratio), Bitmap.Config.ARGB_8888);
            renderer.renderPage(pageBitmap, page);
            if (this$0.debugEnabled) {
               Log.i(this$0.tag, "finish render page" + page + ", now start to dither");
            }

            Bitmap grayBitmap = Bitmap.createBitmap(pageBitmap, 0, 0, pageBitmap.getWidth(), pageBitmap.getHeight());
            // Applies the matrix; for portrait it is the identity, so size and orientation stay as
            // they are.
            Bitmap dstBmp = Bitmap.createBitmap(grayBitmap, 0, 0, grayBitmap.getWidth(), grayBitmap.getHeight(), matrix, false);
            // The page bitmap is recycled only when the rotated result is a different object, so a
            // bitmap still in use is not released.
            if (!Objects.equals(dstBmp, pageBitmap) && !pageBitmap.isRecycled()) {
               pageBitmap.recycle();
            }

            grayBitmap = dstBmp;
            // crop wider pages to the printable width, keeping the centre
            if (dstBmp.getWidth() > width) {
               // With a 400-pixel-wide bitmap and width 384, the crop starts at x 8. Narrower
               // bitmaps are kept as they are, not padded.
               grayBitmap = Bitmap.createBitmap(dstBmp, (dstBmp.getWidth() - width) / 2, 0, width, dstBmp.getHeight());
               if (!dstBmp.isRecycled()) {
                  dstBmp.recycle();
               }
            }

            // Stop is checked once per page, after cropping. Once it is set, the stream completes
            // here, the renderer is closed, and the remaining pages and the trailer are not emitted.
            if (this$0.stopped) {
               it.onComplete();
               renderer.close();
               return;
            }

            // With halftone, normal output uses ditherFloydSteinberg and negative output uses
            // ditherSimple. Without halftone every pixel is thresholded, and inverted swaps black
            // and white there.
            if (this$0.dithering) {
               if (!this$0.inverted) {
                  this$0.ditherFloydSteinberg(grayBitmap);
               } else {
                  this$0.ditherSimple(grayBitmap);
               }
            } else {
               this$0.thresholdBitmap(grayBitmap, this$0.inverted);
            }

            if (this$0.debugEnabled) {
               Log.e(this$0.tag, "generate bitmap : " + grayBitmap.getWidth() + "x" + grayBitmap.getHeight() + " in " + Thread.currentThread().getName());
            }

            Bitmap saveBitmap;
            // Only paper type 4 is trimmed. The background to trim is white unless the colours
            // were swapped, which only thresholdBitmap does when inverted is set. ditherSimple
            // does not swap, so inverted halftone pages are still trimmed as white.
            if (paperType == 4) {
               if (!this$0.inverted) {
                  saveBitmap = this$0.trimWhiteMargins(grayBitmap);
               } else if (this$0.inverted && this$0.dithering) {
                  saveBitmap = this$0.trimWhiteMargins(grayBitmap);
               } else {
                  saveBitmap = this$0.trimBlackMargins(grayBitmap);
               }
            } else {
               saveBitmap = grayBitmap;
            }

            // Each page bitmap is emitted once even when copies is above 1; copies only enter
            // pageCount.
            it.onNext(new Pair(this$0, saveBitmap));
         }
      }

      if (this$0.trailerBytes != null) {
         it.onNext(new Pair(this$0, this$0.trailerBytes));
      }

      it.onComplete();
      renderer.close();
   }

   /**
    * Works in place on the bitmap's pixels, scanning rows top to bottom and left to right. The
    * error buffer is indexed as b[x + 2][y], giving two padding columns on each side so x+0 to x+4
    * stay in bounds, and one extra row for y+1.
    */
   private final Bitmap ditherFloydSteinberg(Bitmap bitmap) {
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      int size = width * height;
      int[] pixels = new int[size];
      double[][] b = new double[width + 4][];

      for(int column = 0; column < width + 4; ++column) {
         b[column] = new double[height + 1];
      }

      bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

      for(int y = 0; y < height; ++y) {
         for(int x = 0; x < width; ++x) {
            int i = y * width + x;
            double old = luminance(pixels[i]);
            double value = old + b[x + 2][y];
            double quant_error;
            // Values up to 127 become opaque black (0xFF000000) and the rest opaque white (-1). A
            // negative value and a value above 255 both give error 0. For value 100 the pixel is
            // black with error 100, so the right neighbour gets 4 x 6.25 = 25.
            if (value <= (double)127) {
               quant_error = value < 0.0D ? 0.0D : value;
               pixels[i] = -16777216;
            } else {
               quant_error = value > (double)255 ? 0.0D : value - (double)255;
               pixels[i] = -1;
            }

            // spread the error over the neighbouring pixels in sixteenths
            double err16 = quant_error / (double)16;
            // The weights 4 and 3 on this row and 3, 2, 2, 1 and 1 on the next add up to 16, so
            // the whole error is passed on.
            b[x + 3][y] += (double)4 * err16;
            b[x + 4][y] += (double)3 * err16;
            b[x + 2][y + 1] += (double)3 * err16;
            b[x + 3][y + 1] += (double)2 * err16;
            b[x + 1][y + 1] += (double)2 * err16;
            b[x + 0][y + 1] += (double)1 * err16;
            b[x + 4][y + 1] += (double)1 * err16;
         }
      }

      bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
      return bitmap;
   }

   /**
    * Maps each pixel to opaque black or white at the 127 cut-off in place. Inverted swaps the two
    * results, so a luminance of 200 gives black instead of white.
    */
   private final Bitmap thresholdBitmap(Bitmap bitmap, boolean inverted) {
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      int size = width * height;
      int[] pixels = new int[size];
      bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

      for(int y = 0; y < height; ++y) {
         for(int x = 0; x < width; ++x) {
            int i = y * width + x;
            double bright = luminance(pixels[i]);
            if (inverted) {
               if (bright <= (double)127) {
                  pixels[i] = -1;
               } else {
                  pixels[i] = -16777216;
               }
            } else if (bright > (double)127) {
               pixels[i] = -1;
            } else {
               pixels[i] = -16777216;
            }
         }
      }

      bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
      return bitmap;
   }

   /**
    * In-place error diffusion with integer errors. b has two padding columns on each side and two
    * extra rows, because the error reaches y+2.
    */
   private final Bitmap ditherSimple(Bitmap bitmap) {
      int width = bitmap.getWidth();
      int height = bitmap.getHeight();
      int size = width * height;
      int[] pixels = new int[size];
      int[][] b = new int[width + 4][];

      for(int column = 0; column < width + 4; ++column) {
         b[column] = new int[height + 2];
      }

      bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

      for(int y = 0; y < height; ++y) {
         for(int x = 0; x < width; ++x) {
            int i = y * width + x;
            int old = (int)this.luminance(pixels[i]);
            int value = old + b[x + 2][y];
            // Black pixels carry their whole value forward as error, and white pixels carry value
            // minus 255; the error is not clamped here.
            if (value <= 127) {
               pixels[i] = -16777216;
            } else {
               value -= 255;
               pixels[i] = -1;
            }

            // an eighth of the error goes to each of six neighbours
            int err8 = value >> 3;
            // Six neighbours get an eighth each, so a quarter of the error is dropped. The shift
            // rounds down: value -55 gives -7 per neighbour and value 100 gives 12.
            b[x + 3][y] += err8;
            b[x + 4][y] += err8;
            b[x + 2][y + 1] += err8;
            b[x + 3][y + 1] += err8;
            b[x + 1][y + 1] += err8;
            b[x + 2][y + 2] += err8;
         }
      }

      bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
      return bitmap;
   }

   // Cuts empty (white or transparent) rows from top and bottom; the result is turned by 180 degrees twice.
   private final Bitmap trimWhiteMargins(Bitmap bitmap) {
      // Works on a copy. Rows are scanned from the top for the first row with any pixel that is
      // neither opaque white (-1) nor fully transparent (0), and the rows above it are dropped.
      // The bitmap is then turned upside down so the same top scan finds the bottom margin, and
      // the second crop turns it back.
      Bitmap trimmed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
      int height = trimmed.getHeight();
      int width = trimmed.getWidth();
      Matrix matrix = new Matrix();
      int topGap = 0;
      boolean blank = false;

      findTop:
      while(true) {
         // Running past the last row means no row holds ink, so the page is marked blank. The
         // crops then keep the full height until the blank result replaces them.
         if (topGap >= height) {
            topGap = 0;
            blank = true;
            break;
         }

         for(int x = 0; x < width; ++x) {
            if (trimmed.getPixel(x, topGap) != -1 && trimmed.getPixel(x, topGap) != 0) {
               break findTop;
            }
         }

         ++topGap;
      }

      matrix.postRotate(180.0F);
      // labelHeight holds the running height and is what getLabelHeight later reports.
      this.labelHeight = trimmed.getHeight() - topGap;
      trimmed = Bitmap.createBitmap(trimmed, 0, topGap, trimmed.getWidth(), this.labelHeight, matrix, false);
      int rotatedHeight = trimmed.getHeight();
      int rotatedWidth = trimmed.getWidth();
      int bottomGap = 0;

      findBottom:
      for(int y = 0; y < rotatedHeight; ++y) {
         for (int x = 0; x < rotatedWidth; ++x) {
            if (trimmed.getPixel(x, y) != -1 && trimmed.getPixel(x, y) != 0) {
               bottomGap = y;
               break findBottom;
            }
         }
      }
      // Take 100 rows with rows 0-9 and 90-99 empty. topGap 10 leaves 90 rows, and the turned copy
      // starts with the ten old bottom rows, so bottomGap is 10 and labelHeight 80, keeping rows
      // 10 to 89.
      this.labelHeight -= bottomGap;
      Log.e(this.tag, "bitmapHeight" + this.labelHeight);
      Log.e(this.tag, "BottomGap" + bottomGap);
      Log.e(this.tag, "TopGap" + topGap);
      trimmed = Bitmap.createBitmap(trimmed, 0, bottomGap, trimmed.getWidth(), this.labelHeight, matrix, false);
      // An all-blank page becomes its first row only, and labelHeight becomes 1.
      if (blank) {
         this.labelHeight = 1;
         trimmed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), 1);
      }

      return trimmed;
   }

   // Cuts empty (black or transparent) rows from top and bottom; the result is turned by 180 degrees twice.
   private final Bitmap trimBlackMargins(Bitmap bitmap) {
      // Same steps as trimWhiteMargins, but an empty pixel here is opaque black (0xFF000000) or
      // fully transparent, matching pages whose colours thresholdBitmap swapped.
      Bitmap trimmed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
      int height = trimmed.getHeight();
      int width = trimmed.getWidth();
      Matrix matrix = new Matrix();
      int topGap = 0;
      boolean blank = false;

      findTop:
      while(true) {
         if (topGap >= height) {
            topGap = 0;
            blank = true;
            break;
         }

         for(int x = 0; x < width; ++x) {
            if (trimmed.getPixel(x, topGap) != -16777216 && trimmed.getPixel(x, topGap) != 0) {
               break findTop;
            }
         }

         ++topGap;
      }

      matrix.postRotate(180.0F);
      this.labelHeight = trimmed.getHeight() - topGap;
      trimmed = Bitmap.createBitmap(trimmed, 0, topGap, trimmed.getWidth(), this.labelHeight, matrix, false);
      int rotatedHeight = trimmed.getHeight();
      int rotatedWidth = trimmed.getWidth();
      int bottomGap = 0;

      findBottom:
      for(int y = 0; y < rotatedHeight; ++y) {
         for (int x = 0; x < rotatedWidth; ++x) {
            if (trimmed.getPixel(x, y) != -16777216 && trimmed.getPixel(x, y) != 0) {
               bottomGap = y;
               break findBottom;
            }
         }
      }
      this.labelHeight -= bottomGap;
      Log.e(this.tag, "bitmapHeight" + this.labelHeight);
      Log.e(this.tag, "BottomGap" + bottomGap);
      Log.e(this.tag, "TopGap" + topGap);
      trimmed = Bitmap.createBitmap(trimmed, 0, bottomGap, trimmed.getWidth(), this.labelHeight, matrix, false);
      // As for white margins, an all-blank page gives a one-row result.
      if (blank) {
         this.labelHeight = 1;
         trimmed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), 1);
      }

      return trimmed;
   }

   /**
    * Fully transparent pixels count as full white, 255, whatever their colour bits. Any other
    * alpha is ignored, and the weighted sum uses 0.299, 0.587 and 0.114, so opaque pure red gives
    * about 76 and is quantised to black.
    */
   private final double luminance(int color) {
      int r = color >> 16 & '\u00ff';
      int g = color >> 8 & '\u00ff';
      int b = color & '\u00ff';
      int a = color >> 24 & '\u00ff';
      if (a == 0) {
         return (double)255;
      } else {
         return (double)r * 0.299D + (double)g * 0.587D + (double)b * 0.114D;
      }
   }

   /**
    * Ranges are inclusive at both ends and checked in order; a null array selects nothing.
    */
   private final boolean isPageInRanges(PageRange[] ranges, int page) {
      if (ranges == null) {
         return false;
      } else {
         int count = ranges.length;

         for(int index = 0; index < count; ++index) {
            PageRange range = ranges[index];
            if (page >= range.getStart() && page <= range.getEnd()) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Called from preparePrintJob after the document copy is written; a raw-data task has no job to
    * start.
    */
   private final void startPrintJob() {
      if (this.debugEnabled) {
         Log.e(this.tag, "startPrintJob in " + Thread.currentThread().getName());
      }

      if (this.printJob != null) {
         this.printJob.start();
      }

   }

   /**
    * Deletes the copied document before cancelling the job; without a job, only the file is
    * handled.
    */
   public final void cancelPrintJob() {
      if (this.debugEnabled) {
         Log.e(this.tag, "cancelPrintJob in " + Thread.currentThread().getName());
      }

      File file = this.outputFile;
      if (file != null) {
         file.delete();
      }

      if (this.printJob != null) {
         this.printJob.cancel();
      }

   }

   /**
    * The settings given here supply paper type, halftone and negative for rendering, while the
    * constructor's settings only shaped the header. With a job, nothing runs until subscription,
    * and the work then runs on scheduler. LATEST keeps only the newest undelivered item when the
    * subscriber has not requested more.
    */
   public final Flowable createRenderObservable(Scheduler scheduler, int width, int height, PrinterSettings settings) {
      int paperType = settings.getPapertype();
      this.dithering = settings.getHalftone();
      this.inverted = settings.getNegative();
      Flowable flowable;
      if (this.printJob != null) {
         flowable = Flowable.create(emitter -> renderPages(this, width, height, paperType, emitter), BackpressureStrategy.LATEST).subscribeOn(scheduler);
         return flowable;
      } else {
         flowable = Flowable.just(new Pair(this, this.rawData));
         return flowable;
      }
   }

   @Override
   public boolean equals(Object obj) {
      PrintJob job = this.printJob;
      // Tasks with a job are equal when they wrap equal jobs; tasks without one are equal only to
      // themselves.
      return job != null ? obj instanceof LabelPrintTask && Objects.equals(job, ((LabelPrintTask)obj).printJob) : this == obj;
   }

   @Override
   public int hashCode() {
      PrintJob job = this.printJob;
      // A hash of 0 for job-less tasks stays consistent with identity equality, since equal
      // job-less tasks are the same object.
      return job != null ? job.hashCode() : 0;
   }

   /**
    * Passes msg to the job as the failure reason after deleting the copied document.
    */
   public final void failPrintJob(String msg) {
      if (this.debugEnabled) {
         Log.e(this.tag, "failPrintJob in " + Thread.currentThread().getName());
      }

      File file = this.outputFile;
      if (file != null) {
         file.delete();
      }

      if (this.printJob != null) {
         this.printJob.fail(msg);
      }

   }

   public final void finishPrintJob() {
      if (this.debugEnabled) {
         Log.e(this.tag, "finishPrintJob in " + Thread.currentThread().getName());
      }

      File file = this.outputFile;
      if (file != null) {
         file.delete();
      }

      if (this.printJob != null) {
         this.printJob.complete();
      }

   }

   /**
    * 0 until a trim runs, then the height of the most recently trimmed page, or 1 for a blank one.
    */
   public final int getLabelHeight() {
      return this.labelHeight;
   }

   public final int getCopies() {
      return this.copies;
   }

   public final PrintJob getPrintJob() {
      return this.printJob;
   }

   /**
    * Stays 0 for a raw-data task unless setPageCount is used.
    */
   public final int getPageCount() {
      return this.pageCount;
   }

   /**
    * Must run before subscribing to the render Flowable, since renderPages reads the file written
    * here.
    */
   public final void preparePrintJob() {
      try {
         if (this.debugEnabled) {
            Log.e(this.tag, "preparePrintJob, copy=" + this.copies + ",portrait=" + this.portrait + ",totalpage=" + this.pageCount + " in " + Thread.currentThread().getName());
         }

         if (this.printJob != null) {
            PrintDocument doc = this.document;
            ParcelFileDescriptor.AutoCloseInputStream fis = new ParcelFileDescriptor.AutoCloseInputStream(doc != null ? doc.getData() : null);
            // The file goes in the app's external pictures directory and is named by the current
            // System.nanoTime value.
            this.outputFile = new File(App.Companion.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), String.valueOf(System.nanoTime()));
            FileOutputStream fos = new FileOutputStream(this.outputFile);
            byte[] buf = new byte[4096];

            // Copies in 4096-byte chunks; a read of 0 or -1 ends the loop.
            for(int read = fis.read(buf); read > 0; read = fis.read(buf)) {
               fos.write(buf, 0, read);
            }

            fos.close();
            this.startPrintJob();
         }
      } catch (Throwable thrown) {
         // Any checked failure, such as an IOException, leaves the method unchecked through
         // sneakyThrow. The throw keyword only ends the flow, because sneakyThrow never returns
         // normally.
         throw sneakyThrow(thrown);
      }

   }

   /**
    * Takes effect at the next per-page check in renderPages; pages already emitted stay emitted.
    */
   public final void setStopped(boolean stopped) {
      this.stopped = stopped;
   }

   public final void setPageCount(int pageCount) {
      this.pageCount = pageCount;
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
