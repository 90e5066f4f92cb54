/*
 * Clears the offline file cache in the background, then notifies an optional listener.
 */
package com.dalrenex.triofox;

import com.dalrenex.client.OfflineManager;

public class AsyncDeleteFileCache extends AdvancedAsyncTask<Void, Void, Void> {

    private DeleteFileCacheListener listener;

    public AsyncDeleteFileCache(DeleteFileCacheListener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) throws Exception {
        OfflineManager.clearFileCache();
        return null;
    }

    /**
     * Runs only when clearing returned normally. A thrown exception goes to onBackgroundError,
     * which does nothing, so the listener is not called.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        if (listener != null) {
            listener.onFileCacheDelete();
        }
    }

    @Override
    protected void onBackgroundError(Exception e) {

    }

    public interface DeleteFileCacheListener {
        void onFileCacheDelete();
    }
}
