/*
 * Runs a login off the UI thread and applies its outcome to the main activity. onPreExecute shows
 * login progress. doInBackground builds a storage client, optionally switches its endpoint, logs
 * in, and on success stores the branding product name in settings. onPostExecute hides progress
 * and sends a failure to two-factor setup, an auto-login logout or an alert. On success it hands
 * the client to the application, and it then hides the keyboard and clears the activity's
 * autoLogin flag. The firstlogin string passed as the fourth parameter decides which failure and
 * success path runs.
 */
package com.dalrenex.triofox;

import android.content.Context;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.dalrenex.client.WcfClientLibStorage;

public class LoginAsyncTask extends AdvancedAsyncTask<String, Integer, LoginResult>{
	/**
	 * Fourth execute argument; the value "false" selects the auto-login paths in onPostExecute,
	 * while "true" leads to OnLoginSuccess on success.
	 */
	String firstlogin;
	String username = null;
	String password = null;
	String accessp = null;
	
	/**
	 * Created in doInBackground and handed to MainApplication only when the login succeeds.
	 */
	WcfClientLibStorage client;
	

    @Override
    protected void onPreExecute() {
	//Running on the UI thread here so we can show the login progress
		MainActivity.mThisActivity.showLoginProgress();
    }
    

    @Override
	protected LoginResult doInBackground(String... params)
	{
		LoginResult result = new LoginResult();
		result.setSuccess(false);
		
		try
		{
    		client = new WcfClientLibStorage(MainActivity.mThisActivity);
	
    		 // Expects at least four parameters, in this order: user name, password, access point,
    		 // firstlogin flag.
    		 username = params[0];
    		 password = params[1];
    		 accessp  = params[2];
    		 firstlogin = params[3];
    		 
    		 // A null or empty access point keeps the client's current endpoint.
    		 if (accessp!=null && accessp.length()>0)
    			 client.updateUserEndPoint(accessp);
			// JsonLogin may return null; the null check below, showAlert and onPostExecute
			// handle that.
			result = client.JsonLogin(username, password);
		}
		catch(Exception ex)
		{
		    Log.e("GladProvider", "MainActivity, LoginAsyncTask doInBackground 2: " + ex.getMessage());
    		// Because result was created before the try, a thrown exception still yields a
    		// non-null failed result whose reason is the exception message.
    		result.setSuccess(false);
    		result.setReason(ex.getLocalizedMessage());
		}
		
		//store the custom product name from a successful login result

		if (result != null && result.isSuccess())
		{
			GladSettings settings = new GladSettings();
			// Example: a reply without BrandingProductName keeps the LoginResult placeholder, so
			// the app's productname string is stored; a reply holding the literal text "null"
			// stores nothing.
			if (result.BrandingProductName != null && !result.BrandingProductName.equalsIgnoreCase("null"))
			{
				if (result.BrandingProductName.length() == 0 || result.BrandingProductName.equals("CloudName_Place_Holder"))
					result.BrandingProductName = MainActivity.mThisActivity.getString(R.string.productname);
				settings.SetSettings("ProductName", result.BrandingProductName);
			}
			settings.Close();
		}
		
		return result;
	}
    /**
     * Shows a failure message. A null result becomes the login_failed_null text, and NOT_FOUND or
     * AUTH_FAILED reasons, matched case-insensitively, become the user/password message; a null
     * reason shows nothing.
     */
    void showAlert(Result result)
    {
    	
		if (result == null)
		{
			result = new Result();
			String resource = MainActivity.mThisActivity.getResources().getString(R.string.login_failed_null);
			result.setReason(resource);
		}
		if (result.getReason()!=null)
		{
			if(MainActivity.mThisActivity!=null)
			{
				String message = result.getReason();
				
				if (result.getReason().equalsIgnoreCase("NOT_FOUND") 
						|| result.getReason().equalsIgnoreCase("AUTH_FAILED"))
				{
					message =  MainActivity.mThisActivity.getResources().getString(R.string.login_failed_user_pass);
				}
    			
				MainActivity.mThisActivity.msbox("", message);
			}
			else
			{
				Toast.makeText(MainActivity.mThisActivity.getBaseContext(), result.getReason(), Toast.LENGTH_LONG).show();
			}
		}    	
    }
    
    @Override
	protected void onProgressUpdate(Integer... progress)
	{
	// not applicable for this task
	}
    @Override
	protected void onPostExecute(LoginResult result)
	{	
    	if(MainActivity.mThisActivity.dialog!=null && MainActivity.mThisActivity.dialog.isShowing())
    	{
    		try 
    		{
				// Keeps the dialog up two more seconds before dismissing it.
				Thread.sleep(2000);
			}
    		catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
    		MainActivity.mThisActivity.dialog.dismiss();
    	}
    	
    	try
    	{
    		MainActivity.mThisActivity.hideLoginProgress();
    		MainActivity.mThisActivity.enableLoginAgain(); //enable the login button again
    	}
    	catch(Exception ex)
    	{
    	    Log.e("GladProvider", "MainActivity, LoginAsyncTask onPostExecute 1: " + ex.getMessage());
    	}
	
		// A null JsonLogin reply is handled as a failed login.
		if (result == null || !result.isSuccess())
		{
			String add_ctx = (result != null) ? result.getContext() : null;
			if ((add_ctx!=null) && !add_ctx.isEmpty())
			{
				// A two-factor challenge saves the second context and token, opens the two-factor
				// UI and returns early, so the keyboard hiding and the autoLogin reset below do
				// not run.
				if (add_ctx.compareToIgnoreCase("AUTH_CODE_NEEDED") == 0)
				{
					MainActivity.mThisActivity.mSecondContext = result.getContext1();
					MainActivity.secondauthtoken = result.SecondAuthToken;
					MainActivity.mThisActivity.ShowTwoFactorUI(firstlogin);
					return;
				}
			}
			
			
			// An auto-login failure shows the reason, or the token-expired text when there is
			// none, then logs the user out.
			if(firstlogin.equals("false")) 
			{
				if (result != null && result.getReason()!=null)
				{
					String message = result.getReason();
					if (result.getReason().equalsIgnoreCase("NOT_FOUND") 
							|| result.getReason().equalsIgnoreCase("AUTH_FAILED"))
					{
						message =  MainActivity.mThisActivity.getResources().getString(R.string.login_failed_user_pass);
					}
					MainActivity.mThisActivity.msbox(MainActivity.mThisActivity.getString(R.string.auto_login_failed), message);
				}
				else
				{
					MainActivity.mThisActivity.msbox(MainActivity.mThisActivity.getString(R.string.token_expired),MainActivity.mThisActivity.getString(R.string.auto_login_failed));
				}
				
				MainActivity.mThisActivity.ExitIntentLogout();
			}
			else
				showAlert(result);//if manual login, display the right reasons of failure
		}
		else
		{
        	try
        	{
        		// Stores the logged-in client on MainApplication.
        		if(MainActivity.mThisActivity.getApplicationContext()!=null)      
        			((MainApplication)MainActivity.mThisActivity.getApplicationContext()).setClient(client);
        	}
        	catch(Exception ex)
        	{
        	    Log.e("GladProvider", "MainActivity, LoginAsyncTask onPostExecute 2: " + ex.getMessage());
        	}
        	 	
        	
        	try {
        		// mDone is set before either success path runs.
        		MainActivity.mThisActivity.mDone = true;
        		if(firstlogin.equals("true")) 
        			MainActivity.mThisActivity.OnLoginSuccess();
       			else
       			{
       				MainActivity.mThisActivity.refreshCurrentFragment();
       				Toast.makeText(MainActivity.mThisActivity,MainActivity.mThisActivity.getString(R.string.auto_login_success) , Toast.LENGTH_LONG).show();
       			}
			} 
        	catch (Exception ex) 
        	{
				Log.e("GladProvider", "MainActivity, LoginAsyncTask onPostExecute 31: " + ex.getMessage());
			}
        	
		}

    	try 
    	{
    		//Always close soft input after trying to login
        	InputMethodManager imm = (InputMethodManager)
        	MainActivity.mThisActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        	if(imm!=null)
        		imm.hideSoftInputFromWindow(MainActivity.mThisActivity.getCurrentFocus().getWindowToken(), 0);
		} catch (Exception ex) 
		{
		    Log.e("GladProvider", "MainActivity, LoginAsyncTask onPostExecute 4: " + ex.getMessage());	
		}
        
    	MainActivity.mThisActivity.autoLogin = false; //disable autologin after a login attempt
	}
    
    
    @Override
	protected void onBackgroundError(Exception ex)
	{
	}

}
