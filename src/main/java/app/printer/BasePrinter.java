/*
 * Turns queued print jobs and raw byte arrays into printer commands and writes them to an output
 * stream that subclasses create. The enqueue methods add a task to the jobs list and push it into
 * a serialized publish processor. The pipeline then prepares each task on the main thread, renders
 * it on I/O threads one task at a time, and sendData writes each rendered page, as TSPL when the
 * instruction setting is 0 or as ZPL when it is 1. A subscriber on the main thread finishes tasks
 * whose page count reaches zero; when the pipeline errors or completes, it clears the current task
 * and subscribes again. acquireStream opens the stream lazily, and scheduleClose closes it after a
 * delay from the settings unless another acquire cancels that timer first.
 */
package app.printer;

import kotlin.Pair;
import kotlin.Unit;

import printer3.PrinterAttr;
import printer3.PrinterSettings;

import kotlin.jvm.functions.Function1;

import io.reactivex.rxjava3.processors.PublishProcessor;
import io.reactivex.rxjava3.processors.FlowableProcessor;

import io.reactivex.rxjava3.core.Flowable;

import codec.Base64Encoder;
import codec.Compressor;

import resources.StringIds;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.TypeIntrinsics;

import kotlin.text.Charsets;

import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import android.graphics.Bitmap;
import android.printservice.PrintJob;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import xp.print.printserviceneutral.App;

public abstract class BasePrinter {

   public static final BasePrinter.Companion Companion= new BasePrinter.Companion(null);
   private static final byte[] cutCommand = new byte[]{29, 86, 66, 1};
   private static final byte[] feedLinesCommand = new byte[]{27, 100, 5};
   private static final byte[] drawerKickPin2Command = new byte[]{27, 112, 0, 25, -1};
   private static final byte[] drawerKickPin5Command = new byte[]{27, 112, 1, 25, -1};
   private static final byte[] pageLengthCommand = new byte[]{27, 67, 4, 2, 3};
   private static final byte[] statusQueryCommand = new byte[]{31, 27, 31, 19, 20};
     /**
      * Filled once by the static initializer and read through Companion.getInitScript.
      */
     private static byte[] initScript;
   private PrinterAttr attributes;
   private final String printerName;
   private PrinterSettings settings;
   private final String logTag;
   private final String encodedInfo;
   private boolean debugEnabled;
   /**
    * Volatile so that the unsynchronized getter, setter and close see writes made under lock on
    * other threads.
    */
   private volatile OutputStream outputStream;
   /**
    * Guards creating, handing out and clearing outputStream in acquireStream and closeStream.
    */
   private final Object lock;
   private final Scheduler ioScheduler;
   /**
    * Serialized so tasks can be pushed from any thread; a publish processor drops items sent while
    * nothing is subscribed, which is why startPrinting is called before each push.
    */
   private final FlowableProcessor jobSubject;
    private Flowable printObservable;
   /**
    * Tasks not yet finished, failed or cancelled; handlePrintComplete pushes them through the
    * pipeline again after it ends.
    */
   private final ArrayList jobs;
   /**
    * Task whose data sendData is writing at the moment; the error handler charges failures to it.
    */
   private LabelPrintTask currentTask;
   /**
    * Printable width and height in dots, computed once in the constructor from the media size and
    * dpi.
    */
   private int paperWidth;
   private int printHeight;
   /**
    * Seconds scheduleClose waits before closing an idle stream.
    */
   private int timeoutSeconds;
   /**
    * Live subscription to the print pipeline; startPrinting subscribes only when this is null or
    * disposed.
    */
   private Disposable printSubscription;
   /**
    * Pending delayed close; disposed whenever the stream is acquired again or a newer close is
    * scheduled.
    */
   private Disposable closeSubscription;

    /**
     * Called under lock by acquireStream only when no stream is open; a null return makes sendData
     * fail with a connect error.
     */
    public abstract OutputStream createStream();

    public abstract void connect();

    public abstract void disconnect();

    public abstract boolean isConnected();

    /**
     * Computes page dimensions and builds the print pipeline but does not subscribe to it, so
     * nothing is sent until startPrinting runs.
     */
    public BasePrinter(String mName, PrinterAttr mAttr, PrinterSettings settings) {

        super();
        Intrinsics.checkNotNullParameter(mName, "mName");
        Intrinsics.checkNotNullParameter(mAttr, "mAttr");
        Intrinsics.checkNotNullParameter(settings, "settings");

        this.printerName = mName;
        this.attributes = mAttr;
        this.settings = settings;
        this.logTag = "Printer";
        this.encodedInfo = "MFT:28 43 29 32 30 32 32 20 43 6F 70 79 72 69 67 68 74 2C 20 58 70 72 69 6E 74 65 72 20 54 65 63 68 2E 2C 4C 74 64 2E 0D 0A 58 70 72 69 6E 74 65 72 28 52 29 D0 BE EC C7";
        this.lock = new Object();
        // Scheduler handed to each task for its rendering work.
        this.ioScheduler = PrinterManager.Companion.getScheduler();
        FlowableProcessor subject = PublishProcessor.create().toSerialized();
        Intrinsics.checkNotNullExpressionValue(subject, "toSerialized(...)");
        this.jobSubject = subject;
        this.jobs = new ArrayList();
        this.timeoutSeconds = settings.getDelay();
        double length = (float)this.attributes.getMediaHeight();
        double length2 = this.attributes.getDpi();
        // The media size is divided by 1000, multiplied by dpi and truncated; for example, 3000 at
        // 203 dpi gives 609 dots.
        this.printHeight = (int)(length / 1000.0 * length2);
        Log.e("Printer", "mPrintHeight" + this.printHeight);
        double wid = (float)this.attributes.getMediaWidth();
        double widd = this.attributes.getDpi();
        this.paperWidth = (int)(wid / 1000.0 * widd);

        // Buffers up to 10 tasks while later stages are busy; overflowing that signals an error,
        // and true delays the error until the buffered tasks have been delivered.
        Flowable printObservable = this.jobSubject.onBackpressureBuffer(10, true).observeOn(AndroidSchedulers.mainThread());
        Function1 prepareTask = PrintTaskFinisher.INSTANCE;
        // Each task is prepared on the main thread before any rendering starts.
        Flowable preparedObservable = printObservable.doOnNext(value -> applyVoid(prepareTask, value));
        Flowable plannedObservable = preparedObservable.observeOn(Schedulers.io());

        Function1 buildPlan = new Function1() {
            public final Flowable map(LabelPrintTask it) {
               Intrinsics.checkNotNullParameter(it, "it");
               // Each task renders into a stream of pairs holding the task and one page's data,
               // sized by the printer's width, height and settings.
               return it.createRenderObservable(BasePrinter.access$getIoScheduler$p(BasePrinter.this), BasePrinter.access$getPaperWidth$p(BasePrinter.this), BasePrinter.access$getPrintHeight$p(BasePrinter.this), BasePrinter.this.getSettings());
            }

            @Override
            public Object invoke(Object value) {
               return this.map((LabelPrintTask)value);
            }
        };
        // concatMap renders one task completely before the next one starts, so pages of different
        // tasks never interleave on the stream.
        Flowable tailEntryObservable = plannedObservable.concatMap(value -> mapToPlan(buildPlan, value));

        Function1 sendMapper = new Function1() {
            public final LabelPrintTask map(Pair it) {
               Intrinsics.checkNotNullParameter(it, "it");
               // Writes each page and passes its task on to the subscriber.
               return BasePrinter.access$sendData(BasePrinter.this, (LabelPrintTask)it.getFirst(), it.getSecond());
            }

            @Override
            public Object invoke(Object value) {
               return this.map((Pair)value);
            }
        };
       // Subscriber callbacks run on the main thread, where the jobs list is updated.
       Flowable observed = tailEntryObservable.map(value -> mapToTask(sendMapper, value))
         .observeOn(AndroidSchedulers.mainThread());
        Intrinsics.checkNotNullExpressionValue(observed, "observeOn(...)");

        this.printObservable = observed;

    }

    // Packs a slice of the bitmap into a TSPL BITMAP command; non-black pixels set their bit.
    private final byte[] toTsplBitmap(Bitmap bitmap, int startY, int height) {
        int width = bitmap.getWidth();
        // Pixels past a multiple of 8 are dropped; a width of 390 gives 48 bytes per row, which
        // covers 384 pixels.
        int bytesPerRow = width / 8;
        byte[] header = ("BITMAP 0," + startY + "," + bytesPerRow + "," + height + ",0,").getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(header, "getBytes(...)");
        int totalSize = header.length + bytesPerRow * height;
        // Header, then the packed rows, then CR LF; a width of 384 and a height of 500 give the
        // header plus 24000 data bytes plus 2.
        byte[] result = new byte[totalSize + 2];
        int[] pixels = new int[width * height];
        // Reads only the requested band, so row 0 of pixels is bitmap row startY.
        bitmap.getPixels(pixels, 0, width, 0, startY, width, height);
        int index = 0;

        for(int headerLength = header.length; index < headerLength; ++index) {
            result[index] = header[index];
        }

        // The new array starts zeroed; only the terminator is written here, and the loops below
        // fill every data byte.
        result[totalSize] = 13;
        result[totalSize + 1] = 10;
        int dataOffset = header.length;

        for(int row = 0; row < height; ++row) {
            for(int column = 0; column < bytesPerRow; ++column) {
                for(int bit = 0; bit < 8; ++bit) {
                    // Only the exact opaque-black ARGB value counts as black; pixel column*8+bit
                    // maps to bit 7-bit, so the leftmost pixel of a byte is its high bit.
                    if (pixels[row * width + column * 8 + bit] != -16777216) {
                        result[bytesPerRow * row + column + dataOffset] = (byte)(result[bytesPerRow * row + column + dataOffset] | 1 << 7 - bit);
                    } else {
                        result[bytesPerRow * row + column + dataOffset] = (byte)(result[bytesPerRow * row + column + dataOffset] & ~(1 << 7 - bit));
                    }
                }
            }
        }

        return result;
    }

    // Packs a slice of the bitmap into a compressed ZPL ^GFA graphic; black pixels set their bit.
    private final byte[] toZplGraphic(Bitmap bitmap, int startY, int height) {
        int width = bitmap.getWidth();
        int bytesPerRow = width / 8;
        // Places the field at the slice's top row, so successive slices stack down the label.
        String header = "^FO0," + startY + "\r\n";
        byte[] rawData = new byte[bytesPerRow * height];
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, startY, width, height);

        int row;
        rows:
        for(row = 0; row < height; ++row) {
            int column = 0;

            while(true) {
                if (column >= bytesPerRow) {
                    // Row complete; continue with the next row of the outer loop.
                    continue rows;
                }

                for(int bit = 0; bit < 8; ++bit) {
                    if (pixels[row * width + column * 8 + bit] == -16777216) {
                        rawData[bytesPerRow * row + column] = (byte)(rawData[bytesPerRow * row + column] | 1 << 7 - bit);
                    } else {
                        rawData[bytesPerRow * row + column] = (byte)(rawData[bytesPerRow * row + column] & ~(1 << 7 - bit));
                    }
                }

                ++column;
            }
        }

        // The packed rows are compressed and base64-encoded into the Z64 payload, while both byte
        // counts in ^GFA are the uncompressed size bytesPerRow*height.
        byte[] compressed = Compressor.compress(rawData);
        Base64Encoder.checksum(compressed);
        // The integer division runs before ceil, so this equals bytesPerRow.
        int widthBytes = (int)Math.ceil(bitmap.getWidth() / 8);
        String format = "^GFA,%d,%d,%d,:Z64:%s\n";
        Object[] formatArgs = new Object[]{bytesPerRow * height, bytesPerRow * height, widthBytes, Base64Encoder.encode(compressed)};
        String graphic = String.format(format, Arrays.copyOf(formatArgs, formatArgs.length));
        Intrinsics.checkNotNullExpressionValue(graphic, "format(...)");
        byte[] result = (header + graphic).getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(result, "getBytes(...)");
        return result;
    }

    /**
     * Writes one rendered page or raw byte array and returns the same task; any failure, including
     * a missing stream, is rethrown unchecked so the pipeline's error path handles it.
     */
    private final LabelPrintTask sendData(LabelPrintTask printTask, Object data) {
        try {
            int mode = this.settings.getInstruction();
            int pageSize = this.settings.getPapertype();
            // Set before any write, so the error handler knows which task failed.
            this.currentTask = printTask;
            if (data instanceof Bitmap) {
                OutputStream localStream = this.acquireStream();
                if (localStream == null) {
                    throw new Throwable("IOException: cannot connect to Printer");
                } else {
                    try {
                        if (this.debugEnabled) {
                            Log.e(this.logTag, "sendData2 " + ((Bitmap)data).getWidth() + "x" + ((Bitmap)data).getHeight() + ",copy:" + printTask.getCopies() + " in " + Thread.currentThread().getName());
                        }

                        // Mode 0 opens a TSPL page; for pageSize 4 the height comes from the
                        // task's label height instead of printHeight; dots are divided by 8, so
                        // 384 gives SIZE 48 mm.
                        if (mode == 0) {
                            byte[] sizeBytes;
                            if (pageSize == 4) {
                                sizeBytes = ("SIZE " + this.paperWidth / 8 + " mm," + printTask.getLabelHeight() / 8 + " mm\r\nCLS\r\n").getBytes(Charsets.UTF_8);
                                Intrinsics.checkNotNullExpressionValue(sizeBytes, "getBytes(...)");
                                localStream.write(sizeBytes);
                            } else {
                                sizeBytes = ("SIZE " + this.paperWidth / 8 + " mm," + this.printHeight / 8 + " mm\r\nCLS\r\n").getBytes(Charsets.UTF_8);
                                Intrinsics.checkNotNullExpressionValue(sizeBytes, "getBytes(...)");
                                localStream.write(sizeBytes);
                            }
                        } else if (mode == 1) {
                            byte[] labelBytes;
                            if (pageSize == 4) {
                                labelBytes = ("^XA\n^PW" + this.paperWidth + "\r\n^LL" + printTask.getLabelHeight() + "\r\n").getBytes(Charsets.UTF_8);
                                Intrinsics.checkNotNullExpressionValue(labelBytes, "getBytes(...)");
                                localStream.write(labelBytes);
                            } else {
                                labelBytes = ("^XA\n^PW" + this.paperWidth + "\r\n^LL" + this.printHeight + "\r\n").getBytes(Charsets.UTF_8);
                                Intrinsics.checkNotNullExpressionValue(labelBytes, "getBytes(...)");
                                localStream.write(labelBytes);
                            }
                        }

                        int remaining = ((Bitmap)data).getHeight();
                        int offset = 0;
                        // Slices are half this limit: 500 rows for type 0 and 1000 otherwise.
                        int chunkLimit = this.attributes.getType() == 0 ? 1000 : 2000;

                        int chunkHeight;
                        // A 1200-row bitmap of type 0 writes rows 0-499 and 500-999, leaving 200,
                        // which is at most 500 and so stops the loop; a 500-row bitmap skips the
                        // loop entirely.
                        for(chunkHeight = chunkLimit / 2; remaining > chunkHeight; offset += chunkHeight) {
                            if (mode == 0) {
                                localStream.write(this.toTsplBitmap((Bitmap)data, offset, chunkHeight));
                            } else if (mode == 1) {
                                localStream.write(this.toZplGraphic((Bitmap)data, offset, chunkHeight));
                            }

                            remaining -= chunkHeight;
                        }

                        byte[] commandBytes;
                        // The last partial slice, here 200 rows at offset 1000; a 0-row bitmap
                        // writes no graphic at all.
                        if (remaining > 0) {
                            if (mode == 0) {
                                localStream.write(this.toTsplBitmap((Bitmap)data, offset, remaining));
                            } else if (mode == 1) {
                                localStream.write(this.toZplGraphic((Bitmap)data, offset, remaining));
                            }
                        }

                        if (this.debugEnabled) {
                            Log.i(this.logTag, "sendData2 finish in " + Thread.currentThread().getName());
                        }

                        // The copy count goes to the printer in one command, not as repeated page
                        // data.
                        if (mode == 0) {
                            commandBytes = ("PRINT " + printTask.getCopies() + "\r\n").getBytes(Charsets.UTF_8);
                            Intrinsics.checkNotNullExpressionValue(commandBytes, "getBytes(...)");
                            localStream.write(commandBytes);
                        } else if (mode == 1) {
                            commandBytes = ("^PQ" + printTask.getCopies() + ",0,1,N\r\n").getBytes(Charsets.UTF_8);
                            Intrinsics.checkNotNullExpressionValue(commandBytes, "getBytes(...)");
                            localStream.write(commandBytes);
                            commandBytes = "^XZ\r\n".getBytes(Charsets.UTF_8);
                            Intrinsics.checkNotNullExpressionValue(commandBytes, "getBytes(...)");
                            localStream.write(commandBytes);
                        }

                        // Each copy lowers the page count by one, so 3 pages with 2 copies leave
                        // 1; the subscriber finishes the task once the count is zero or below.
                        int copyCount = printTask.getCopies();

                        for(int copy = 0; copy < copyCount; ++copy) {
                            printTask.setPageCount(printTask.getPageCount() - 1);
                        }

                        // Recycled once written, so this bitmap cannot be drawn again.
                        if (!((Bitmap)data).isRecycled()) {
                            ((Bitmap)data).recycle();
                        }

                        Log.e("printTask.totalPage", String.valueOf(printTask.getPageCount()));
                        // Continuous paper: after the last page send a short trailing label
                        if (pageSize == 4 && printTask.getPageCount() == 0) {
                            if (mode == 0) {
                                // A 3 mm TSPL page, printed as many times as the task's copy
                                // count.
                                String sizeCommand = "SIZE " + this.paperWidth / 8 + " mm,3 mm\r\nCLS\r\n";
                                Charset charset = Charsets.UTF_8;
                                commandBytes = sizeCommand.getBytes(charset);
                                Intrinsics.checkNotNullExpressionValue(commandBytes, "getBytes(...)");
                                localStream.write(commandBytes);
                                commandBytes = ("PRINT " + printTask.getCopies() + "\r\n").getBytes(charset);
                                Intrinsics.checkNotNullExpressionValue(commandBytes, "getBytes(...)");
                                localStream.write(commandBytes);
                            } else if (mode == 1) {
                                commandBytes = ("^XA\n^LL24\r\n^PQ" + printTask.getCopies() + ",0,1,N\r\n").getBytes(Charsets.UTF_8);
                                Intrinsics.checkNotNullExpressionValue(commandBytes, "getBytes(...)");
                                localStream.write(commandBytes);
                                // ZPL form of the short trailing label: a 24-dot label length,
                                // with its copy count inside the format.
                                commandBytes = "^XZ\r\n".getBytes(Charsets.UTF_8);
                                Intrinsics.checkNotNullExpressionValue(commandBytes, "getBytes(...)");
                                localStream.write(commandBytes);
                            }
                        }

                        if (this.debugEnabled) {
                            Log.i(this.logTag, "sendData2 finish in " + Thread.currentThread().getName());
                        }

                        // The stream stays open here; closing waits for the subscriber's
                        // scheduleClose.
                        return printTask;
                    } catch (IOException exception) {
                        // Wrapped with a message so the outer catch rethrows it unchecked.
                        throw new Throwable("Printer IOException: " + exception.getMessage());
                    }
                }
            } else if (data instanceof byte[]) {
                // Raw bytes are written unchanged and leave the page count alone.
                OutputStream actualStream = this.acquireStream();
                if (actualStream == null) {
                    throw new Throwable("IOException: cannot connect to Printer");
                } else {
                    try {
                        if (this.debugEnabled) {
                            Log.e(this.logTag, "sendData2 " + ((byte[])data).length + " in " + Thread.currentThread().getName());
                        }

                        actualStream.write((byte[])data);
                        return printTask;
                    } catch (IOException exception) {
                        throw new Throwable("Printer IOException: " + exception.getMessage());
                    }
                }
            } else {
                // Other data types pass through with nothing written.
                return printTask;
            }
        } catch (Throwable throwable) {
            // sneakyThrow never returns; the throw only satisfies the compiler.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Subscribes only when no subscription is live, so repeated enqueues never start parallel
     * pipelines.
     */
    private final void startPrinting() {
        if (this.printSubscription == null || this.printSubscription != null && this.printSubscription.isDisposed()) {
            Flowable printingObservable = this.printObservable;
           Function1 taskNext = new Function1() {
               public final void handle(LabelPrintTask printTask) {
                  if (isDebugEnabled()) {
                     Log.i(BasePrinter.access$getLogTag$p(BasePrinter.this), "print -> onNext:" + printTask.getPageCount());
                  }

                  // A task emits once per page; only when its count falls to zero is the job
                  // finished, removed and the idle close timer started.
                  if (printTask.getPageCount() <= 0) {
                     printTask.finishPrintJob();
                     BasePrinter.access$getJobs$p(BasePrinter.this).remove(printTask);
                     BasePrinter.access$setCurrentTask$p(BasePrinter.this, null);
                     scheduleClose();
                  }

               }

               @Override
               public Object invoke(Object value) {
                  this.handle((LabelPrintTask)value);
                  return Unit.INSTANCE;
               }
            };
           Consumer onNext = value -> dispatchNext(taskNext, value);
           Function1 error = new Function1() {
               public final void handle(Throwable it) {
                  if (isDebugEnabled()) {
                     Log.i(BasePrinter.access$getLogTag$p(BasePrinter.this), "print -> onError:" + it.getMessage());
                  }

                  // Any failure is charged to the task being sent at the time; other queued tasks
                  // are sent again below.
                  LabelPrintTask task = BasePrinter.access$getCurrentTask$p(BasePrinter.this);
                  if (task != null) {
                     // The job is failed with a localized error message.
                     task.failPrintJob(App.Companion.getAppContext().getString(StringIds.printError));
                  }

                  // Removing null when no task was current leaves the list unchanged.
                  TypeIntrinsics.asMutableCollection(BasePrinter.access$getJobs$p(BasePrinter.this)).remove(BasePrinter.access$getCurrentTask$p(BasePrinter.this));
                  BasePrinter.access$setCurrentTask$p(BasePrinter.this, null);
                  // The stream is dropped so that the next send reconnects through createStream.
                  closeStream();
                  // The error ended the pipeline: once the failed task is out of the list, the
                  // remaining jobs go through again, as on completion.
                  if (task != null) {
                     handlePrintComplete(BasePrinter.this);
                  }
               }

               @Override
               public Object invoke(Object value) {
                  this.handle((Throwable)value);
                  return Unit.INSTANCE;
               }
            };
           Consumer onError = value -> dispatchError(error, value);
           BasePrinter printer = this;
            // Completion takes the same restart path that the error handler uses.
            this.printSubscription = printingObservable.subscribe(onNext, onError, () -> {
               handlePrintComplete(printer);
            });
        }
    }

    /**
     * Bridges a Kotlin function to an Rx callback; the other static helpers below do the same for
     * their own stages.
     */
    private static final void dispatchNext(Function1 function, Object value) {
        Intrinsics.checkNotNullParameter(function, "$tmp0");
        function.invoke(value);
    }

    private static final void dispatchError(Function1 function, Object value) {
        Intrinsics.checkNotNullParameter(function, "$tmp0");
        function.invoke(value);
    }

    /**
     * Runs after the pipeline ends: a task still in progress is cancelled and removed, the stream
     * close is scheduled, and the pipeline is resubscribed before pending jobs are pushed again.
     */
    private static final void handlePrintComplete(BasePrinter printer) {
        Intrinsics.checkNotNullParameter(printer, "this$0");
        if (printer.debugEnabled) {
            Log.i(printer.logTag, "print -> onComplete");
        }

        LabelPrintTask task = printer.currentTask;
        if (task != null) {
            task.cancelPrintJob();
        }

        TypeIntrinsics.asMutableCollection(printer.jobs).remove(printer.currentTask);
        printer.currentTask = null;
        printer.scheduleClose();
        // The ended subscription already reports itself disposed, so this subscribes afresh; it
        // must precede the pushes below, which would otherwise be dropped.
        printer.startPrinting();
        Iterator iterator = printer.jobs.iterator();

        // Re-queue the jobs that are still pending
        while(iterator.hasNext()) {
            LabelPrintTask job = (LabelPrintTask)iterator.next();
            printer.jobSubject.onNext(job);
        }

    }

    private static final void applyVoid(Function1 function, Object value) {
        Intrinsics.checkNotNullParameter(function, "$tmp0");
        function.invoke(value);
    }

    private static final Flowable mapToPlan(Function1 function, Object value) {
        Intrinsics.checkNotNullParameter(function, "$tmp0");
        return (Flowable)function.invoke(value);
    }

    private static final LabelPrintTask mapToTask(Function1 function, Object value) {
        Intrinsics.checkNotNullParameter(function, "$tmp0");
        return (LabelPrintTask)function.invoke(value);
    }
    /**
     * startPrinting runs first so a subscriber exists before the push; the task joins jobs only if
     * no equal task is there, by LabelPrintTask's equals, but it is pushed either way.
     */
    public final void enqueueJob(PrintJob job) {
        Intrinsics.checkNotNullParameter(job, "job");
        this.startPrinting();
        LabelPrintTask task = new LabelPrintTask(job, this.settings);
        if (!this.jobs.contains(task)) {
            this.jobs.add(task);
        }

        if (this.debugEnabled) {
            Log.e(this.logTag, "printer enqueue print job " + job.getInfo());
        }

        this.jobSubject.onNext(task);
    }

    /**
     * Same path as enqueueJob, with a task that wraps raw bytes that sendData writes as they are.
     */
    public final void enqueueBytes(byte[] job) {
        Intrinsics.checkNotNullParameter(job, "job");
        this.startPrinting();
        LabelPrintTask task = new LabelPrintTask(job);
        if (!this.jobs.contains(task)) {
            this.jobs.add(task);
        }

        if (this.debugEnabled) {
            Log.e(this.logTag, "printer enqueue byte array " + job.length);
        }

        this.jobSubject.onNext(task);
    }

    protected final boolean isDebugEnabled() {
        return this.debugEnabled;
    }

    public final PrinterAttr getAttributes() {
        return this.attributes;
    }

    public final String getPrinterName() {
        return this.printerName;
    }

    public final OutputStream getOutputStream() {
        return this.outputStream;
    }

    /**
     * Cancels any pending delayed close, so an idle timer cannot close a stream in use, then opens
     * a stream if none is open; returns null when createStream does.
     */
    public final OutputStream acquireStream() {
        OutputStream stream;
        synchronized(this.lock) {
            if (this.closeSubscription != null && this.closeSubscription != null && !this.closeSubscription.isDisposed()) {
                Disposable disposable = this.closeSubscription;
                if (disposable != null) {
                    disposable.dispose();
                }
            }

            if (this.outputStream == null) {
                this.outputStream = this.createStream();
            }

            stream = this.outputStream;
        }

        return stream;
    }

    public final PrinterSettings getSettings() {
        return this.settings;
    }

    /**
     * Stops the close timer and the pipeline, forgets queued jobs and closes the stream, ignoring
     * errors; a later enqueue subscribes again because the subscription is then disposed.
     */
    public void close() {
        if (this.closeSubscription != null && this.closeSubscription != null && !this.closeSubscription.isDisposed()) {
            Disposable disposable = this.closeSubscription;
            if (disposable != null) {
                disposable.dispose();
            }
        }

        if (this.printSubscription != null) {
            this.printSubscription.dispose();
        }

        this.jobs.clear();

        try {
            if (this.debugEnabled) {
                Log.e(this.logTag, "printer close");
            }

            if (this.outputStream != null) {
                OutputStream stream = this.outputStream;
                stream.close();
            }
        } catch (Exception exception) {
        }

        this.outputStream = null;
    }

    public final void setOutputStream(OutputStream output) {
        this.outputStream = output;
    }

    @Override
    public boolean equals(Object other) {
        // Printers with the same name are equal, which matches hashCode.
        return other instanceof BasePrinter && Intrinsics.areEqual(((BasePrinter)other).printerName, this.printerName);
    }

    @Override
    public int hashCode() {
        return this.printerName.hashCode();
    }

    /**
     * Marks the first task for this print job as stopped; the task stays in jobs, and nothing
     * happens when no task matches.
     */
    public final void cancelJob(PrintJob job) {
        Intrinsics.checkNotNullParameter(job, "job");
        Iterator iterator = this.jobs.iterator();

        Object element;
        do {
            if (!iterator.hasNext()) {
                element = null;
                break;
            }

            element = iterator.next();
        } while(!Intrinsics.areEqual(((LabelPrintTask)element).getPrintJob(), job));

        LabelPrintTask task = (LabelPrintTask)element;
        if (task != null) {
            task.setStopped(true);
        }
    }

    /**
     * The stream comes back with a close already scheduled, so it closes after the delay unless it
     * is acquired again.
     */
    public final OutputStream borrowStream() {
        OutputStream stream = this.acquireStream();
        if (stream != null) {
            this.scheduleClose();
        }

        return stream;
    }

    /**
     * Clearing the field makes the next acquireStream create a new stream; errors from close are
     * ignored.
     */
    protected final synchronized void closeStream() {
        try {
            synchronized(this.lock) {
                // The field is cleared before the stream is closed, all under lock, so
                // acquireStream never hands out a stream that is being closed.
                OutputStream stream = this.outputStream;
                this.outputStream = null;
                if (stream != null) {
                    stream.close();
                }
            }
        } catch (Throwable throwable) {
            // A stream that fails to close is dropped all the same, as in close.
        }
    }

    /**
     * Restarts the idle timer: an earlier pending close is disposed so only the latest one fires,
     * timeoutSeconds after this call; a delay of 0 closes almost at once.
     */
    public final void scheduleClose() {
        if (this.closeSubscription != null && this.closeSubscription != null && !this.closeSubscription.isDisposed()) {
            Disposable disposable = this.closeSubscription;
            if (disposable != null) {
                disposable.dispose();
            }
        }

        Single delaySingle = Single.just(1).delay((long)this.timeoutSeconds, TimeUnit.SECONDS);
        Scheduler scheduler = Schedulers.io();
        Single scheduledSingle = delaySingle.observeOn(scheduler);
        Function1 delayLogic = new Function1() {
            public final void handle(Integer it) {
                BasePrinter.this.closeStream();
                if (BasePrinter.this.isDebugEnabled()) {
                    Log.e(BasePrinter.access$getLogTag$p(BasePrinter.this), "printer close delay success");
                }
            }

            @Override
            public Object invoke(Object value) {
                this.handle((Integer)value);
                return Unit.INSTANCE;
            }
        };
        Consumer onSuccess = value -> dispatchTick(delayLogic, value);
        Function1 errorHandler = new Function1() {
            public final void handle(Throwable it) {
                // Failures of the timer are only logged; the stream stays open.
                Log.e(BasePrinter.access$getLogTag$p(BasePrinter.this), "printer close delay error");
            }

            @Override
            public Object invoke(Object value) {
                this.handle((Throwable)value);
                return Unit.INSTANCE;
            }
        };
        this.closeSubscription = scheduledSingle.subscribe(onSuccess, value -> dispatchTickError(errorHandler, value));
    }

    private static final void dispatchTick(Function1 function, Object value) {
        Intrinsics.checkNotNullParameter(function, "$tmp0");
        function.invoke(value);
    }

    private static final void dispatchTickError(Function1 function, Object value) {
        Intrinsics.checkNotNullParameter(function, "$tmp0");
        function.invoke(value);
    }

    /**
     * Static accessors let the anonymous function classes above read and write private state.
     */
    public static final String access$getLogTag$p(BasePrinter $this) {
        return $this.logTag;
    }

    public static final void access$setCurrentTask$p(BasePrinter $this, LabelPrintTask task) {
        $this.currentTask = task;
    }

    public static final int access$getPrintHeight$p(BasePrinter $this) {
        return $this.printHeight;
    }

    public static final int access$getPaperWidth$p(BasePrinter $this) {
        return $this.paperWidth;
    }

    public static final LabelPrintTask access$getCurrentTask$p(BasePrinter $this) {
        return $this.currentTask;
    }

    public static final ArrayList access$getJobs$p(BasePrinter $this) {
        return $this.jobs;
    }

    public static final Scheduler access$getIoScheduler$p(BasePrinter $this) {
        return $this.ioScheduler;
    }

    public static final byte[] access$getInitScript$cp() {
        return initScript;
    }

    public static final LabelPrintTask access$sendData(BasePrinter $this, LabelPrintTask printTask, Object data) {
        return $this.sendData(printTask, data);
    }

    // Rethrows any throwable without declaring it as a checked exception.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the throwable passes on unchanged; the declared
        // RuntimeException return lets callers write throw.
        throw (T) thrown;
    }

   /**
    * Gives static access to the shared init script.
    */
   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

       public final byte[] getInitScript() {
           return BasePrinter.access$getInitScript$cp();
       }
   }


   static {
       // Built once when the class loads; the script text is stored as UTF-8 bytes and returned
       // unchanged by Companion.getInitScript.
       byte[] bytes = "CLS\nx = VAL(GETSETTING$(\"CONFIG\", \"TSPL\", \"PAPER WIDTH\"))/ 406 - 0.1\ny = VAL(GETSETTING$(\"CONFIG\", \"TSPL\", \"PAPER SIZE\"))/ 203 - 0.2\nBAR 23 * x,10 * y, 406 * x, 2 * y\nBAR 23 * x,10 * y, 2 * x, 203 * y\nBAR 23 * x,213 * y, 406 * x, 2 * y\nBAR 429 * x,10 * y, 2 * x, 203 * y\nBAR 28 * x,15 * y, 394 * x, 2 * y\nBAR 28 * x,15 * y, 2 * x, 191 * y\nBAR 28 * x,206 * y, 394 * x, 2 * y\nBAR 422 * x,15 * y, 2 * x, 191 * y\nBAR 40 * x,40 * y, 82 * x, 10 * y\nBAR 76 * x,40 * y, 10 * x, 121 * y\nBAR 150 * x,40 * y, 71 * x, 10 * y\nBAR 150 * x,95 * y, 61 * x, 10 * y\nBAR 150 * x,151 * y, 71 * x, 10 * y\nBAR 140 * x,40 * y, 10 * x, 121 * y\nBAR 240 * x,40 * y, 71 * x, 10 * y\nBAR 240 * x,95 * y, 71 * x, 11 * y\nBAR 240 * x,151 * y, 71 * x, 10 * y\nBAR 240 * x,40 * y, 10 * x, 55 * y+\nBAR 301 * x,95 * y, 10 * x, 60 * y\nBAR 320 * x,40 * y, 81 * x, 10 * y\nBAR 360 * x,40 * y, 10 * x, 121 * y\nPRINT 1,1\nSOUND 5,500\n"
               .getBytes(Charsets.UTF_8);
       Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
       initScript = bytes;
   }
}
