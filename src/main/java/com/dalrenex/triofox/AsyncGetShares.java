/*
 * Retrieves the share entries for one path through the shared client and routes the outcome to the
 * listener's onSuccess or onFail by its success flag. An exception yields an empty result marked
 * failed, which goes to onFail.
 */
package com.dalrenex.triofox;

public class AsyncGetShares extends AdvancedAsyncTask<String, Void, PeerACLResult> {

    public interface GetSharesListener{
        void onSuccess(PeerACLResult result);
        void onFail(PeerACLResult result);
    }

    private GetSharesListener listener;
    /**
     * The path comes from the constructor and doInBackground ignores its params, so execute can be
     * called with none.
     */
    private String path;

    public AsyncGetShares(GetSharesListener mListener, String path) {
        this.listener = mListener;
        this.path = path;
    }

    @Override
    protected PeerACLResult doInBackground(String... params) {
        PeerACLResult sharesRes = new PeerACLResult();
        try {
            sharesRes = AsyncDir.getClient().getShares(path);
        } catch (Exception e){
            sharesRes.setSuccess(false);
        }

        return sharesRes;
    }

    @Override
    protected void onBackgroundError(Exception e) {

    }

    @Override
    protected void onPostExecute(PeerACLResult result) {
        if(result.isSuccess()) listener.onSuccess(result);
        else listener.onFail(result);
    }
}
