/*
 * Shows a web page in a frameless dialog with a title, a progress container, and next and back
 * buttons. manage stores the title and URL, shows the dialog and starts RawWebAppTicketAsyncTask,
 * whose result builds a portal address from the client's user endpoint and loads it in the WebView
 * set up by onCreateView. The WebViewClient swaps the WebView and the progress container as pages
 * start and finish, and closes the dialog when a page ending in /closewin.htm finishes loading.
 * Page script reaches the app through an object named android that shows toasts.
 */
package com.dalrenex.triofox;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class WebPageUI extends DialogFragment {
	WebView mWebView;
	String startUrl;
	
    /**
     * True while the WebView is visible; the page callbacks check it so setListShown, which has no
     * guard of its own, runs only on a real change.
     */
    boolean mListShown = true;
    View mProgressContainer;
    public TextView mTitleText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setStyle(DialogFragment.STYLE_NO_FRAME, 0);  //first paramter is style,  second is theme,
	}
	
	public void setText(String newText)
	{
		mTitleText.setText(newText);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.webpage, container);
		// The root view gets its minimum size from the visible window before any child is looked
		// up.
		this.SetWindowMinimumSize(view);
        
		mProgressContainer = view.findViewById(R.id.progressContainer);
		mTitleText = view.findViewById(R.id.titleText);
		// mTitle was set by manage before show, so the title is already available here.
		setText(mTitle);
        
		mWebView = view.findViewById(R.id.webView1);
		if (mWebView != null) 
		{
			mWebView.setWebViewClient(new WebViewClient()
			{
			    @Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url) 
			    {
			    	return false;
			    }
				@Override
			    public void onPageStarted(WebView view, String url, Bitmap favicon) 
				{
					if(mListShown)
						setListShown(false, true);
				}
				
				@Override
			    public void onPageFinished(WebView view, String url) 
				{
					// The match ignores case, so a page ending in /CloseWin.htm also closes the
					// dialog.
					if(url != null && url.toLowerCase().endsWith("/closewin.htm"))
						dismiss();
					
					// Recording the first finished load keeps a later onCreateView from hiding the
					// WebView again.
					mFirstPageLoaded = true;	
					if(mListShown == false)
						setListShown(true, true);
				
				}
			});
			WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			// Registered as android so page script, including the next button's catch block, can
			// call echo.
			JSInterface androidApp =new JSInterface(mWebView); 
			mWebView.addJavascriptInterface(androidApp, "android");
        }
		
		
		try
        {
			Button nextBtn =view.findViewById(R.id.menu_next);
			nextBtn.setOnClickListener(new View.OnClickListener()
        	{
        		@Override
        		public void onClick(View v) 
    			{
        			MainActivity.mThisActivity.runOnUiThread(new Runnable() 
        			{
        			     public void run() {
        			    	 try
        			    	 {
        			    		 // Calls the page's mobileActionAndroidClicked function; if it is
        			    		 // missing or throws, the error message is shown as a toast
        			    		 // through android.echo.
        			    		 mWebView.loadUrl("javascript: try {mobileActionAndroidClicked();} catch (err) {android.echo(err.message);}"); 
        			    	 }
        			    	 catch(Exception e)
        			    	 { 
        			    		 Log.e("GladProvider", "WebPageUI, onCreateView nextBtn 1: " + e.getMessage());
        			    	 }
        			    }
        			});
    			}	
        	}); 
        }
	    catch(Exception e)
	    {
	       	Log.e("GladProvider", "WebPageUI, onCreateView nextBtn 2: " + e.getMessage());
	    }
		
		// back button
		try
        {
			Button backBtn = view.findViewById(R.id.menu_back);
			backBtn.setOnClickListener(v ->
        	{
    			if(mWebView == null)
    				return;
    			
        		// Back walks the WebView history first and closes the dialog only when there is
        		// nothing left to go back to.
        		if(mWebView.canGoBack())
        		{
        			mWebView.goBack();
        		}
        		else
        		{
        			dismiss();
        		}
    		}); 
        }
	    catch(Exception e)
	    {
	       	Log.e("GladProvider", "WebPageUI, onCreateView backBtn: " + e.getMessage());
	    }
		
		// Until a page has finished loading, the WebView starts hidden behind the progress
		// container.
		if(mFirstPageLoaded == false)
			setListShown(false, false);
        
		return view;
	}
	
	/**
	 * Unlike the list fragment's version, this also fades the WebView opposite the progress
	 * container, and hides it with INVISIBLE so it keeps its layout space.
	 */
	public void setListShown(boolean shown, boolean animate) {
        mListShown = shown;
        if (shown) {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
                mWebView.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
            }
            mProgressContainer.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_in));
                mWebView.startAnimation(AnimationUtils.loadAnimation(
                        getActivity(), android.R.anim.fade_out));
            }
            mProgressContainer.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.INVISIBLE);
        }
    }
	
	private void SetWindowMinimumSize(View view)
	{
	    Rect displayRectangle = new Rect();
	    Window window = getActivity().getWindow();
	    window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
	    // The minimum size is 80% of the visible height and 90% of the width: a 1000 by 2000 frame
	    // gives a minimum of 900 wide and 1600 high.
	    int height = (int)(displayRectangle.height() * 0.8);
	    int width = (int)(displayRectangle.width() * 0.9);
	    view.setMinimumHeight(height);
	    view.setMinimumWidth(width);
	}
	
	public class JSInterface {

		private WebView mAppView;
		public JSInterface(WebView appView) {
		    this.mAppView = appView;
		}    
		public void echo(String msg) {
		    Toast.makeText(mAppView.getContext(), msg, Toast.LENGTH_SHORT).show();
		}
		}

	String mTitle = "";
	boolean mFirstPageLoaded = false;
	
	FragmentActivity mMainActivity = null;
	
	public void manage(FragmentManager fragmentManager, FragmentActivity mainActivity, String Title, String url)
	{
		mTitle = Title;
		startUrl = url;
		this.mMainActivity = mainActivity;
		
		// The dialog is shown before the ticket task starts; onPostExecute relies on mTU.mWebView,
		// which is set in onCreateView.
		show(fragmentManager, "webpageui");
		
		RawWebAppTicketAsyncTask ticketAsync = new RawWebAppTicketAsyncTask();
		ticketAsync.execute(this);
	}
	
	public class RawWebAppTicketAsyncTask extends AdvancedAsyncTask<WebPageUI, Integer, Result>
	{
			WebPageUI mTU;

			@Override
			protected void onPreExecute() 
			{
			}	
		
			@Override
			protected Result doInBackground(WebPageUI... params0) 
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
				try
				{
					// On a failed ticket nothing is loaded, so the dialog keeps showing its
					// progress container.
					if(result.isSuccess() == false)
					{
						return;
					}
	
					String nskey = result.getContext();
					// Same address rule as WebApplication: /namespace/n.svc/ in the user endpoint
					// becomes /portal/RawWebAppPage.aspx?t= followed by the ticket context, and
					// the page loads in this dialog's WebView after its cache is cleared.
					String redirectUrl = MainActivity.mThisActivity.getMainAppcalition().getClient().UserEndPoint.replace("/namespace/n.svc/", "/portal/RawWebAppPage.aspx?t=") + nskey;
				    mTU.mWebView.getSettings().setJavaScriptEnabled(true);
				    mTU.mWebView.clearCache(true);
					mTU.mWebView.loadUrl(redirectUrl);
				}
				catch(Exception e)
				{
					Log.e("GladProvider", "WebPageUI, onPostExecute: " + e.getMessage());
				}
			}
	}
}
