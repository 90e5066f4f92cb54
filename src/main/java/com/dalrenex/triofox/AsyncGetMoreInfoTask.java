/*
 * Fetches extra details for the file path in params[0] through the shared client off the main
 * thread, then passes the GetFileMoreInfoResult to the listener given at construction.
 */
package com.dalrenex.triofox;

class AsyncGetMoreInfoTask extends AdvancedAsyncTask<String, Void, GetFileMoreInfoResult> {

    public interface AsyncGetMoreInfoListener
    {
        void setMoreInfo (GetFileMoreInfoResult myInfo);
    }
    private AsyncGetMoreInfoListener listener;

    public AsyncGetMoreInfoTask(AsyncGetMoreInfoListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    protected GetFileMoreInfoResult doInBackground(String... params) {
        GetFileMoreInfoResult moreInfo = new GetFileMoreInfoResult();
        try {
            moreInfo = AsyncDir.getClient().JsonGetFileMoreInfo(params[0]);
        } catch (Exception e){
            // Reached only when the client call throws, so the listener still gets a non-null
            // result marked failed.
            moreInfo.setSuccess(false);
        }

        return moreInfo;
    }

    @Override
    protected void onPostExecute(GetFileMoreInfoResult result) {
        listener.setMoreInfo(result);
    }

    @Override
    protected void onBackgroundError(Exception e) {

    }

}
