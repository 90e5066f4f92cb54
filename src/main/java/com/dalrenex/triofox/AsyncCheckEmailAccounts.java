/*
 * Checks a set of email accounts against a parent path on the server while a loading dialog is
 * shown. CheckEmails runs the task and waits for its result.
 */
package com.dalrenex.triofox;

import android.util.Log;

public class AsyncCheckEmailAccounts extends AdvancedAsyncTask<String, Integer, Result> {

    /**
     * Must be set before execute; doInBackground sends it along with the first argument.
     */
    public String mEmails;
    DialogLoading dialogLoading;

    public AsyncCheckEmailAccounts() {
    }

    @Override
    protected void onPreExecute() {
        dialogLoading = new DialogLoading.Builder(MainActivity.mThisActivity)
                .setMessage("Checking...")
                .create();

        dialogLoading.show();
    }

    @Override
    protected Result doInBackground(String... params) {
        Result result = null;
        try {
            // Any failure is turned into a Result with success false, so get() receives that
            // instead of an exception.
            result = AsyncDir.getClient().JsonCheckEmailAccounts(params[0], mEmails);
        } catch (Exception ex) {
            Log.e("GladProvider", "AsyncCheckEmailAccounts, doInBackground: " + ex.getMessage());
            result = new Result();
            result.setSuccess(false);
            return result;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Result result) {
        // Only closes the dialog; callers read the result through get().
        if (dialogLoading.isShowing())
            dialogLoading.dismiss();
    }

    @Override
    protected void onBackgroundError(Exception e) {
    }

    /**
     * Blocks the calling thread in get() until the check finishes. Returns null only when starting
     * or waiting throws.
     */
    public static Result CheckEmails(String parentPath, String emails) {

        try {
            AsyncCheckEmailAccounts task = new AsyncCheckEmailAccounts();
            task.mEmails = emails;
            task.execute(parentPath);

            return task.get();
        } catch (Exception ex) {
            Log.e("GladProvider", "AsyncCheckEmailAccounts, CheckEmails: " + ex.getMessage());
        }

        return null;
    }
}
