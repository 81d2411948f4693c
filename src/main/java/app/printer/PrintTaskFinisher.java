/*
 * Wraps LabelPrintTask.preparePrintJob as one shared Kotlin function, which the printer pipeline
 * calls on each queued task on the main thread before rendering.
 */
package app.printer;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class PrintTaskFinisher extends Lambda implements Function1 {
   public static final PrintTaskFinisher INSTANCE = new PrintTaskFinisher();

   PrintTaskFinisher() {
      super(1);
   }

   public final void finish(LabelPrintTask it) {
      // The task prepares its job before the pipeline renders it.
      it.preparePrintJob();
   }

   @Override
   public Object invoke(Object value) {
      this.finish((LabelPrintTask)value);
      return Unit.INSTANCE;
   }
}
