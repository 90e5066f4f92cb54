/*
 * Logs out in the background by calling JsonLogout on the first given client, returning a new
 * Result when params or that client is null.
 */
package com.dalrenex.triofox;

import com.dalrenex.client.WcfClientLibStorage;

public class LogoutAsyncTask extends AdvancedAsyncTask<WcfClientLibStorage, Integer, Result> {

@Override
	protected Result doInBackground(WcfClientLibStorage... params) {
	
	
		Result result = new Result();
  	
		if (params == null)
			return result;
		WcfClientLibStorage client = params[0];
		if (client != null)
		{
			result = client.JsonLogout();
		}
		return result;
	}


@Override
protected void onBackgroundError(Exception ex) 
{
}

}
