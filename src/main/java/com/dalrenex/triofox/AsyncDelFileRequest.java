/*
 * Deletes a file-request share for a path in the background. Then it calls the listener's
 * onSuccess or onFail depending on the result's success flag.
 */
package com.dalrenex.triofox;

public class AsyncDelFileRequest extends AdvancedAsyncTask<String, Void, PeerACLResult> {

    private DelFileRequestListener listener;
    private String path;


    public AsyncDelFileRequest(DelFileRequestListener listener, String path) {
        this.listener = listener;
        this.path = path;
    }

    @Override
    protected PeerACLResult doInBackground(String... params) {
        PeerACLResult result = new PeerACLResult();
        try {
            // Sends the first execute argument with the path given at construction. An exception
            // leaves a result with success false, which onPostExecute routes to onFail.
            result = AsyncDir.getClient().delSharesFileRequestResult(path, params[0]);
        } catch (Exception ex) {
            result.setSuccess(false);
        }

        return result;
    }

    @Override
    protected void onPostExecute(PeerACLResult result) {
        if (result.isSuccess()) {
            listener.onSuccess(result);
        } else {
            listener.onFail(result);
        }

    }

    @Override
    protected void onBackgroundError(Exception e) {

    }

    public interface DelFileRequestListener {
        void onSuccess(PeerACLResult result);

        void onFail(PeerACLResult result);
    }
}
