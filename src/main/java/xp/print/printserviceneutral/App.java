/*
 * Android Application that prepares process-wide services before any component runs. MultiDex is
 * installed on attachment. onCreate then stores this instance as the shared context, sends
 * otherwise unhandled RxJava errors to RxErrorHandler for logging, starts Bugly crash reporting,
 * and starts Koin with the AppModules module list. The companion exposes the stored context, and
 * reading it before onCreate has run throws.
 */
package xp.print.printserviceneutral;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import di.AppModules;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.tencent.bugly.crashreport.CrashReport;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import org.koin.android.java.KoinAndroidApplication;
import org.koin.core.context.GlobalContext;

public final class App extends Application {
    public static final AppCompanion Companion = new AppCompanion(null);
    /**
     * Holds null until onCreate sets it; read it through the companion so an early read fails
     * loudly.
     */
    public static Context appContext;

    public static final class AppCompanion {
        private AppCompanion() {
        }

        public AppCompanion(DefaultConstructorMarker marker) {
            this();
        }

        public final Context getAppContext() {
            Context context = App.appContext;
            if (context != null) {
                return context;
            }
            // Kotlin's helper always throws here, so the null return below is never reached.
            Intrinsics.throwUninitializedPropertyAccessException("appcontext");
            return null;
        }

        public final void setAppContext(Context context) {
            Intrinsics.checkNotNullParameter(context, "<set-?>");
            App.appContext = context;
        }
    }

    /**
     * Adapts the Kotlin function to the callback RxJavaPlugins expects, passing each error through
     * unchanged.
     */
    private static final void forwardError(Function1 function, Object obj) {
        Intrinsics.checkNotNullParameter(function, "$tmp0");
        function.invoke(obj);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can be
        // loaded by everything that follows.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Companion.setAppContext(this);
        RxErrorHandler rxErrorHandler = RxErrorHandler.INSTANCE;
        RxJavaPlugins.setErrorHandler(obj -> forwardError(rxErrorHandler, obj));
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
        GlobalContext.INSTANCE.startKoin(KoinAndroidApplication.create(this).modules(AppModules.getModules()));
    }
}
