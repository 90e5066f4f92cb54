/*
 * Clears the preview and icon cache through OfflineManager on a background thread, then calls the
 * optional listener when it is done.
 */
package com.dalrenex.triofox;

import android.content.Context;

import com.dalrenex.client.OfflineManager;

public class AsyncDeletePreviewCache extends AdvancedAsyncTask<Void, Void, Void> {

    public interface DeletePreviewCacheListener {
        void onPreviewCacheDelete();
    }

    private DeletePreviewCacheListener listener;
    private Context context;

    public AsyncDeletePreviewCache(DeletePreviewCacheListener listener, Context context) {
        this.listener = listener;
        // Keeps the application context, not the one passed in, for use on the worker thread.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) throws Exception {
        OfflineManager.clearPreviewAndIconCache(context);
        return null;
    }

    @Override
    protected void onBackgroundError(Exception e) {

    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // A null listener is allowed; completion is then silent.
        if (listener != null) {
            listener.onPreviewCacheDelete();
        }
    }
}
