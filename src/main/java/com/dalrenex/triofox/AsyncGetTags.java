/*
 * Fetches the tags of the file path in params[0] through the shared client in the background and
 * passes the TagResult to the listener. When the call throws, an empty result flagged as failed is
 * delivered instead.
 */
package com.dalrenex.triofox;

public class AsyncGetTags extends AdvancedAsyncTask<String, Void, TagResult> {
	public interface AsyncGetTagsListener
	{
		void setTags(TagResult tags);
	}
	private AsyncGetTagsListener listener;
	
	public AsyncGetTags (AsyncGetTagsListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	protected TagResult doInBackground(String... params) {
		TagResult tagRes = new TagResult();
		try {
			tagRes = AsyncDir.getClient().JsonGetFileTags(params[0]);
		}
		catch (Exception e)
		{
			tagRes.setSuccess(false);
		}
		return tagRes;
	}

	@Override
	protected void onBackgroundError(Exception e) {
		
	}

	@Override
	protected void onPostExecute(TagResult tags) {
		listener.setTags(tags);
	}
}
