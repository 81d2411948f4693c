package xp.print.printserviceneutral;

import U0.l_2;

import V0.g_2;
import V0.i_2;

import di.AppModules;

import android.app.Application;
import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

public final class App extends Application {
    public static final AppCompanion Companion = new AppCompanion(null);
    public static Context appContext;

    public static final class AppCompanion {
        private AppCompanion() {
        }

        public AppCompanion(g_2 marker) {
            this();
        }

        /**
         * Returns the context that onCreate stores; until onCreate has run, the field is still
         * null and the null branch is taken.
         */
        public final Context getAppContext() {
            Context context = App.appContext;
            if (context != null) {
                return context;
            }
            i_2.r("appcontext");
            return null;
        }

        public final void setAppContext(Context context) {
            i_2.f(context, "<set-?>");
            App.appContext = context;
        }
    }

    private static final void forwardError(l_2 function, Object obj) {
        i_2.f(function, "$tmp0");
        function.i(obj);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        M.a_2.k(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The context is stored first, so anything started later in onCreate can already read it
        // through the companion.
        Companion.setAppContext(this);
        RxErrorHandler rxErrorHandler = RxErrorHandler.INSTANCE;
        // Every value passed to this callback is handed to RxErrorHandler, which only logs it.
        G0.a_2.x(obj -> forwardError(rxErrorHandler, obj));
        // The final true turns on the Bugly debug mode for crash reporting.
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
        // mask 28: the last three arguments take their defaults
        n1.a_2.c(this, this, AppModules.getModules(), null, false, null, 28, null);
    }
}
