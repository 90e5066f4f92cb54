package com.dalrenex.triofox;

import android.content.Context;
import android.util.Log;

/**
 * Logs an uncaught exception of the service's process, then hands it to the handler that was the
 * default before.
 */
public class UnCaughtException implements Thread.UncaughtExceptionHandler {

    private final Context mContext;
    private final Thread.UncaughtExceptionHandler mDefaultHandler;

    public UnCaughtException(Context context) {
        mContext = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // onStartCommand sets a new handler each time; it must not wrap an earlier one.
        mDefaultHandler = current instanceof UnCaughtException ? ((UnCaughtException) current).mDefaultHandler : current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("GladProvider", "UnCaughtException in " + mContext.getPackageName() + ", thread " + thread.getName(), ex);
        // With no earlier handler, the exception is only logged.
        if (mDefaultHandler != null)
            mDefaultHandler.uncaughtException(thread, ex);
    }
}
