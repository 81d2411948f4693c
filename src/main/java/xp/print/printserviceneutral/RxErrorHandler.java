/*
 * Kotlin function object that logs each Throwable it receives under the RxJavaPlugins tag; App
 * installs INSTANCE as RxJava's global error handler.
 */
package xp.print.printserviceneutral;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import android.util.Log;

final class RxErrorHandler extends Lambda implements Function1 {
    public static final RxErrorHandler INSTANCE = new RxErrorHandler();

    RxErrorHandler() {
        super(1);
    }

    public final void logError(Throwable error) {
        // String.valueOf writes "null" for an error without a message.
        Log.e("RxJavaPlugins", String.valueOf(error.getMessage()));
    }

    @Override
    public Object invoke(Object obj) {
        logError((Throwable) obj);
        return Unit.INSTANCE;
    }
}
