/*
 * Asks the server in the background to email a second-factor code, then reports the outcome to a
 * listener when the task completes. The client is built from the main activity, and an exception
 * becomes an unsuccessful Result.
 */
package com.dalrenex.triofox;

import com.dalrenex.client.WcfClientLibStorage;

public class AsyncSend2FCodeToEmail extends AdvancedAsyncTask<String, Void, Result> {
    private Send2FCodeToEmailListener listener;
    private String secondAuthCode;

    public interface Send2FCodeToEmailListener {
        void onSuccess(Result result);
        void onFail(Result result);
    }

    public AsyncSend2FCodeToEmail(Send2FCodeToEmailListener listener, String secondAuthCode) {
        this.listener = listener;
        this.secondAuthCode = secondAuthCode;
    }

    @Override
    protected Result doInBackground(String... strings) {
        Result result = new Result();
        try {
            WcfClientLibStorage wcfClientLibStorage = new WcfClientLibStorage(MainActivity.mThisActivity);
            result = wcfClientLibStorage.Send2FCodeToEmail(secondAuthCode);
        } catch (Exception e) {
            result.setSuccess(false);
        }

        return result;
    }

    @Override
    protected void onBackgroundError(Exception e) {

    }

    @Override
    protected void onPostExecute(Result result) {
        // A failure whose reason is empty is still reported as success, so only a failed Result
        // with a non-empty reason reaches onFail. For example, success=false with reason "" goes
        // to onSuccess.
        if(result.isSuccess() || (!result.isSuccess() && result.getReason().isEmpty())) {
            listener.onSuccess(result);
        } else {
            listener.onFail(result);
        }
    }
}
