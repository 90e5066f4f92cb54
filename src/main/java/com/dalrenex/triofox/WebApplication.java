/*
 * Hosts a WebView with JavaScript enabled and, when Start is called, asks the storage client for a
 * raw web app ticket for the activity's web application URL. On success the ticket's context value
 * is appended to a portal page address derived from the client's user endpoint. That address is
 * opened with an ACTION_VIEW intent, not in this fragment's WebView.
 */
package com.dalrenex.triofox;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class WebApplication extends Fragment {

	WebView mWebView;
	FragmentActivity mMainActivity = null;
	String startUrl = "";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.web_app, container, false);
		
		startUrl = MainActivity.mThisActivity.GetWebApplicationUrl();
		mWebView = v.findViewById(R.id.webView1);
		if (mWebView != null) {
			mWebView.setWebViewClient(new WebViewClient(){
			    @Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {
			      // Returning false lets the WebView load every link itself.
			      return false;
			    }
				@Override
			    public void onPageStarted(WebView view, String url, Bitmap favicon) {

			    }
				
				@Override
			    public void onPageFinished(WebView view, String url) {

			    }
			    
			});
			 
			
			WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
	        }
		
		return v;
	}
	
	public void Start()
	{
		// The URL is read again here so the ticket is requested for the activity's current web
		// application URL.
		startUrl = MainActivity.mThisActivity.GetWebApplicationUrl();
		RawWebAppTicketAsyncTask ticketAsync = new RawWebAppTicketAsyncTask();
		ticketAsync.execute(this);
	}
	
	public class RawWebAppTicketAsyncTask extends AdvancedAsyncTask<WebApplication, Integer, Result>
	{
			WebApplication mTU;

			@Override
			protected void onPreExecute() 
			{
			}	
		
			@Override
			protected Result doInBackground(WebApplication... params0) 
			{
				Result resError = new Result();
			
				mTU = params0[0];
				
				Result res = MainActivity.mThisActivity.getMainAppcalition().getClient().GetRawWebAppTicket(mTU.startUrl);
				return res;
			}
		
			@Override
			protected void onBackgroundError(Exception e) 
			{
			
			}
		
			@Override
			protected void onProgressUpdate(Integer... progress) 
			{
			}
		
			@Override
			protected void onPostExecute(Result result) 
			{
				// A null or unsuccessful result ends here; a null one throws inside the try and is
				// only logged.
				try
				{
					if(result.isSuccess() == false)
					{
						return;
					}
	
					String nskey = result.getContext();
					// The endpoint's /namespace/n.svc/ segment is replaced by
					// /portal/RawWebAppPage.aspx?t= and the ticket context is appended, so the
					// portal page receives the ticket as its t parameter.
					String redirectUrl = MainActivity.mThisActivity.getMainAppcalition().getClient().UserEndPoint.replace("/namespace/n.svc/", "/portal/RawWebAppPage.aspx?t=") + nskey;
				    mTU.mWebView.getSettings().setJavaScriptEnabled(true);
				    mTU.mWebView.clearCache(true);
				    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
					startActivity(intent);
				}
				catch(Exception e)
				{
					Log.e("GladProvider", "WebApplication, onPostExecute: " + e.getMessage());
				}
			}
	}

	/**
	 * Shows each message it is given as a short toast, using the wrapped WebView's context.
	 */
	public class JSInterface {
		private WebView mAppView;
		public JSInterface(WebView appView) {
		    this.mAppView = appView;
		}    
		public void echo(String msg) {
		    Toast.makeText(mAppView.getContext(), msg, Toast.LENGTH_SHORT).show();
		}
	}
}
