/*
 * Runs a task in stages. onPreExecute runs on the thread that calls execute, and doInBackground
 * runs on the AsyncWorker executor. Then onPostExecute or onBackgroundError is posted to the
 * AsyncWorker handler. The returned Future is kept so callers can block on the result with get or
 * stop the task with cancel.
 */
package com.dalrenex.triofox;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public abstract class AdvancedAsyncTask<INPUT, PROGRESS, OUTPUT> {

    public static final int MESSAGE_POST_RESULT = 0x1;
    public static final int MESSAGE_POST_PROGRESS = 0x2;

    private Future<OUTPUT> outputFuture;
    private boolean cancelled = false;
    private OnCancelledListener onCancelledListener;

    /**
     * Passes a null input array, so a doInBackground reached this way must not index its input.
     */
    public AdvancedAsyncTask<INPUT, PROGRESS, OUTPUT> execute() {
        return this.execute(null);
    }

    @SafeVarargs
    public final AdvancedAsyncTask<INPUT, PROGRESS, OUTPUT> execute(final INPUT... input) {
        onPreExecute();

        // The future is assigned before execute returns, so get and cancel can be called right
        // after it.
        outputFuture = AsyncWorker.getInstance().getExecutorService().submit(() -> {
            try {
               OUTPUT result = doInBackground(input);
                        AsyncWorker.getInstance().getHandler().post(() -> {
                            onPostExecute(result);
                        });
                return result;
            } catch (final Exception e) {
                AsyncWorker.getInstance().getHandler().post(() -> {
                    onBackgroundError(e);
                });
                throw e;
            }
        });
        return this;
    }

    protected void onPreExecute() {}

    protected abstract OUTPUT doInBackground(INPUT... input) throws Exception;

    protected void onPostExecute(OUTPUT result) {}

    /**
     * Throws TaskNotExecutedException before execute has been called; otherwise blocks until the
     * background call ends.
     */
    public OUTPUT get() throws Exception {
        if (outputFuture == null) {
            throw new TaskNotExecutedException();
        }
        return outputFuture.get();
    }

    public OUTPUT get(long timeout, TimeUnit unit) throws Exception {
        if (outputFuture == null) {
            throw new TaskNotExecutedException();
        }
        return outputFuture.get(timeout, unit);
    }

    protected abstract void onBackgroundError(Exception e);

    @SafeVarargs
    protected final void onProgress(PROGRESS... values) {
    }

    protected void onProgressUpdate(PROGRESS... progress) {
    }

    @SafeVarargs
    protected final void publishProgress(final PROGRESS... progress) {
        // Sends a MESSAGE_POST_PROGRESS message carrying this task and the values to the
        // AsyncWorker handler.
        AsyncWorker.getInstance().getHandler().obtainMessage(MESSAGE_POST_PROGRESS, new AsyncWorker.AsyncTaskResult<PROGRESS>(this, progress)).sendToTarget();
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set first, and isCancelled reports this flag rather than the future's own
        // state.
        cancelled = true;
        return outputFuture.cancel(mayInterruptIfRunning);
    }

    protected boolean isCancelled() {
        return cancelled;
    }

    protected void onCancelled() {
        // The listener runs through the handler; with no listener set nothing happens.
        AsyncWorker.getInstance().getHandler().post(() -> {
            if (onCancelledListener != null) {
                onCancelledListener.onCancelled();
            }
        });
    }

    public void setOnCancelledListener(OnCancelledListener onCancelledListener) {
        this.onCancelledListener = onCancelledListener;
    }

    public interface OnCancelledListener {
        void onCancelled();
    }

}
