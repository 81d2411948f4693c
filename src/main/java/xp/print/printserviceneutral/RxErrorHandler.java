package xp.print.printserviceneutral;

import J0.t_2;

import U0.l_2;

import V0.j_2;

import android.util.Log;

final class RxErrorHandler extends j_2 implements l_2 {
    public static final RxErrorHandler INSTANCE = new RxErrorHandler();

    RxErrorHandler() {
        super(1);
    }

    /**
     * Only the message is logged, not the stack trace; a null message is logged as the text
     * "null".
     */
    public final void logError(Throwable error) {
        Log.e("RxJavaPlugins", String.valueOf(error.getMessage()));
    }

    /**
     * The argument is cast to Throwable, so any other type throws ClassCastException.
     */
    @Override
    public Object i(Object obj) {
        logError((Throwable) obj);
        return t_2.a;
    }
}
