/*
 * Enables or disables a public share link through the client in the background, then hands the
 * resulting PeerACLResult to a listener once the task completes.
 */
package com.dalrenex.triofox;

import com.dalrenex.client.WcfClientLibStorage;

public class AsyncTogglePublicLink extends AdvancedAsyncTask<Object, Void, PeerACLResult> {
    public interface TogglePublicLink {
        void setPublicLinkResult(PeerACLResult result);
    }

    private TogglePublicLink listener;

    public AsyncTogglePublicLink(TogglePublicLink listener) {
        this.listener = listener;
    }

    protected PeerACLResult doInBackground(Object... objects) {
        WcfClientLibStorage client = AsyncDir.getClient();
        PeerACLResult aclResult = new PeerACLResult();

        try {
            // The arguments must be a String followed by two Booleans, in this order. A wrong type
            // or a missing element throws, which the catch below turns into an unsuccessful
            // result.
            aclResult = client.PeerEnableDisableSharePublicLink((String) objects[0], (boolean) objects[1], (boolean) objects[2]);
        } catch (Exception e) {
            aclResult.setSuccess(false);
        }

        return aclResult;
    }

    @Override
    protected void onPostExecute(PeerACLResult result) {
        listener.setPublicLinkResult(result);
    }

    @Override
    protected void onBackgroundError(Exception e) {

    }
}
