/*
 * install puts a CrashHandler in front of the previous default handler. On a crash the handler
 * records the time, then either hands the throwable to the previous handler, when it follows the
 * last crash within three seconds, or starts DefaultErrorActivity with the config, a trimmed stack
 * trace and the crash time and kills the process. The error screen reads those extras back through
 * getConfigFromIntent and getAllErrorDetailsFromIntent and ends with restartApplication or
 * closeApplication.
 */
package com.obnovan.mouse.crash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 崩溃处理：未捕获的异常打开错误页（DefaultErrorActivity），带上配置和堆栈，然后结束进程。
 */
public final class CustomActivityOnCrash {

    private static final String TAG = "CustomActivityOnCrash";
    private static final String EXTRA_CONFIG = "caoc_config";
    private static final String EXTRA_STACK_TRACE = "caoc_stack_trace";
    private static final String EXTRA_CRASH_TIME = "caoc_crash_time";
    private static final String PREFS = "custom_activity_on_crash";
    private static final String KEY_LAST_CRASH = "last_crash_time";
    /** A second crash this soon after the last one goes to the system handler (no error-screen loop). */
    private static final long MIN_CRASH_INTERVAL = 3000;
    /** Keeps the intent well under the binder transaction limit. */
    private static final int MAX_STACK_TRACE = 128 * 1024;

    /**
     * Only static helpers; no instances.
     */
    private CustomActivityOnCrash() {
    }

    /** Sets the default uncaught-exception handler; the restart screen is the launcher activity. */
    public static void install(Context context) {
        final Context app = context.getApplicationContext();
        // If a CrashHandler is already installed, its own previous handler is reused, so calling
        // install twice replaces the handler instead of wrapping one CrashHandler in another.
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        final Thread.UncaughtExceptionHandler previous = current instanceof CrashHandler
                ? ((CrashHandler) current).previous : current;
        // Restart button and details on, no custom drawable; the launcher class is resolved once
        // here, not at crash time.
        final CaocConfig config = new CaocConfig(true, true, null, launcherActivity(app));
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(app, config, previous));
    }

    private static final class CrashHandler implements Thread.UncaughtExceptionHandler {
        final Context app;
        final CaocConfig config;
        /**
         * The default handler from before install; it receives crashes that the interval check
         * passes on, and may be null.
         */
        final Thread.UncaughtExceptionHandler previous;

        CrashHandler(Context app, CaocConfig config, Thread.UncaughtExceptionHandler previous) {
            this.app = app;
            this.config = config;
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            Log.e(TAG, "App crashed, showing the error screen", throwable);
            // The time is written with commit, which writes synchronously, because the process is
            // killed moments later and an asynchronous write could be lost; it is written before
            // the check so every crash updates it.
            SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            long last = prefs.getLong(KEY_LAST_CRASH, 0);
            prefs.edit().putLong(KEY_LAST_CRASH, now).commit();
            // Example: a crash at 10 000 ms after one at 8 500 ms gives 1 500 < 3 000, so the
            // previous handler runs; the first crash ever reads 0 and opens the error screen.
            if (now - last < MIN_CRASH_INTERVAL) {
                // With no previous handler the method just returns, and the thread ends with no
                // error screen.
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
                return;
            }
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            String stackTrace = trace.toString();
            // A 200 000-character trace keeps its first 131 072 characters plus a marker line.
            if (stackTrace.length() > MAX_STACK_TRACE) {
                stackTrace = stackTrace.substring(0, MAX_STACK_TRACE) + "\n...";
            }
            // NEW_TASK is needed to start an activity from the application context; CLEAR_TASK
            // removes the crashed app's activities from that task so the error screen is its only
            // one.
            Intent intent = new Intent(app, DefaultErrorActivity.class)
                    .putExtra(EXTRA_CONFIG, config)
                    .putExtra(EXTRA_STACK_TRACE, stackTrace)
                    .putExtra(EXTRA_CRASH_TIME, now)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            app.startActivity(intent);
            // The start request has already gone to the system before the process is ended.
            killCurrentProcess();
        }
    }

    /** The config the crash intent carries, or null when the screen was not opened by a crash. */
    public static CaocConfig getConfigFromIntent(Intent intent) {
        // The cast relies on the extra having been written by the crash handler under this key.
        return (CaocConfig) intent.getSerializableExtra(EXTRA_CONFIG);
    }

    /** App version, device, time of the crash and the stack trace, as one text. */
    public static String getAllErrorDetailsFromIntent(Context context, Intent intent) {
        // Stays "?" when the package lookup fails, so the report is still built.
        String version = "?";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, e);
        }
        // A new formatter on each call, since SimpleDateFormat is not thread-safe and is not
        // shared.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        // Falls back to the current time when the intent lacks the crash time.
        long time = intent.getLongExtra(EXTRA_CRASH_TIME, System.currentTimeMillis());
        return "应用版本: " + version + "\n"
                + "崩溃时间: " + format.format(new Date(time)) + "\n"
                + "设备: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "系统版本: Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n\n"
                + "堆栈信息:\n" + intent.getStringExtra(EXTRA_STACK_TRACE);
    }

    /** Opens the restart screen in a new task and ends this process; closes when there is none. */
    public static void restartApplication(Activity activity, CaocConfig config) {
        Class<? extends Activity> restart = config.getRestartActivityClass();
        if (restart == null) {
            closeApplication(activity, config);
            return;
        }
        // NEW_TASK with CLEAR_TASK starts the restart screen in a fresh task; the error activity
        // is finished first, and the process is killed only after the start request is sent.
        Intent intent = new Intent(activity, restart)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.finish();
        activity.startActivity(intent);
        killCurrentProcess();
    }

    public static void closeApplication(Activity activity, CaocConfig config) {
        activity.finish();
        killCurrentProcess();
    }

    /** The manifest's launcher activity, or null. */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> launcherActivity(Context context) {
        // getLaunchIntentForPackage returns null when no activity is marked as launcher; a null
        // component is treated the same way.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null || launch.getComponent() == null) {
            return null;
        }
        try {
            // The unchecked cast is why the method suppresses warnings; a class that cannot be
            // loaded is logged and yields null.
            return (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            Log.w(TAG, e);
            return null;
        }
    }

    private static void killCurrentProcess() {
        // Killing its own pid ends the process at once, so nothing after a call to this runs.
        Process.killProcess(Process.myPid());
    }
}
