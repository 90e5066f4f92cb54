/*
 * Asks the client in the background who holds the lock on the path in params[0] and gives the
 * Result to the listener. A thrown call yields a fresh Result marked failed, while a null reply
 * passes through unchanged.
 */
package com.dalrenex.triofox;

public class AsyncGetLockStatus extends AdvancedAsyncTask<String, Void, Result>
{
	public interface AsyncGetLockStatusListener
	{
		void setLockStatus (Result status);
	}
	private AsyncGetLockStatusListener listener;
	
	public AsyncGetLockStatus(AsyncGetLockStatusListener listener) {
		this.listener = listener;
	}
	@Override
	protected Result doInBackground(String... params) {
		Result statusRes = new Result();
		try {
			statusRes = AsyncDir.getClient().JsonWhoHasLockFile(params[0]);
			if(statusRes != null) {
				statusRes.isSuccess();
			}
		}catch (Exception e){
			statusRes.setSuccess(false);
		}
		return statusRes;
	}

	@Override
	protected void onBackgroundError(Exception e) {

	}

	@Override
	protected void onPostExecute(Result status) {
		listener.setLockStatus(status);
	}
	
}
