/*
 * Singleton that provides a fixed pool of four threads for background work, plus a Handler bound
 * to the main looper. Tasks post AsyncTaskResult messages to that handler, and what == 2 makes it
 * call the task's onProgressUpdate with the data on the main thread. Messages with any other code
 * are ignored.
 */
package com.dalrenex.triofox;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncWorker {
    /**
     * The instance is created when the class initializes, and that creation builds the thread pool
     * and the handler.
     */
    private static final AsyncWorker instance = new AsyncWorker();

    private static final int NUMBER_OF_THREADS = 4;

    private ExecutorService executorService = Executors.newFixedThreadPool(NUMBER_OF_THREADS);

    protected InternalHandler iHandler;

    private AsyncWorker() {
        // Binding to the main looper makes handleMessage run on the UI thread, whichever thread
        // first loads this class.
        iHandler = new InternalHandler(Looper.getMainLooper());
    }

    public static AsyncWorker getInstance() {
        return instance;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public Handler getHandler() {
        return iHandler;
    }

    /**
     * Pairs a task with its varargs data so a single Message.obj carries both to the handler.
     */
    public static class AsyncTaskResult<Data> {
        final AdvancedAsyncTask mTask;
        final Data[] mData;

        // TaskResult holds the AsyncTask with the data it returns
        AsyncTaskResult(AdvancedAsyncTask task, Data... data) {
            mTask = task;
            mData = data;
        }
    }

    private static class InternalHandler extends Handler {
        public InternalHandler(Looper looper) {
            super(looper);
        }

        @SuppressWarnings("rawtypes")
        @Override
        public void handleMessage(Message msg) {
            // The raw cast assumes every message sent here carries an AsyncTaskResult in obj.
            AsyncTaskResult result = (AsyncTaskResult) msg.obj;
            switch (msg.what) {
                // progress update message
                case 2:
                    result.mTask.onProgressUpdate(result.mData);
                    break;
            }
        }
    }
}
