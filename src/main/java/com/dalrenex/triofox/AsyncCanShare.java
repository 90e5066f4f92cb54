/*
 * Asks the server whether a path may be shared, in the background. It then gives the reply, the
 * path, the node and the requested share type to the listener.
 */
package com.dalrenex.triofox;

public class AsyncCanShare extends AdvancedAsyncTask<String, Void, Result> {

    private ShareableListener listener;
    private String path;
    private FileNode fn;
    private String shareType;

    public AsyncCanShare(ShareableListener listener, FileNode fn, String shareType) {
        this.listener = listener;
        this.fn = fn;
        this.shareType = shareType;
    }

    @Override
    protected Result doInBackground(String... strings) {
        path = strings[0];
        // Built in advance so that a thrown call still returns a result, marked unsuccessful.
        Result result = new Result();

        try {
            result = AsyncDir.getClient().JsonCanShare(path);
            // A null reply is passed through, so the listener can receive null.
            if (result == null)
                return result;
            result.isSuccess();
        } catch (Exception ex) {
            result.setSuccess(false);
        }

        return result;
    }

    @Override
    protected void onPostExecute(Result result) {
        // path was stored by doInBackground from the first execute argument.
        listener.canShare(result, path, fn, shareType);
    }

    @Override
    protected void onBackgroundError(Exception e) {
    }

    public interface ShareableListener {
        void canShare(Result result, String path,FileNode fn, String shareType);
    }
}
