package com.calladex.calladex;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Class associated to the view that stores the personal information and
 * settings about the user experience
 * 
 *
 */
public class ProfileViewActivity extends GenericWebViewActivity
{
	/**
	 * Set when the user navigated from the profile page to the legal page
	 */
	static boolean hasNavigatedDown = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Add a WebViewClient to keep profile pages from launching another activity
        theWebView.setWebViewClient(new ProfileWebViewClient());
        
        // Enable JavaScript support
        theWebView.getSettings().setJavaScriptEnabled(true);
        theWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        
        // Bind the Java interface
        theWebView.addJavascriptInterface(new ProfileJavaScriptInterface(), "profile");
    }
	
    final class ProfileJavaScriptInterface 
    {
        /** Store the profile settings sent by the web page */
        public void profileResponse(String type,
        							String username,
        							String email,
        							String remember,
        							String random,
        							String password)
        {
            SharedPreferences settings = ProfileViewActivity.this.getSharedPreferences(CallaDexApplication.PREFS_NAME,
                     MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            
            // Put the appropriate strings in the preferences
            WebSessionController.userName = username;
            WebSessionController.email = email;
            WebSessionController.rememberCredentials =
            	remember.matches("1");
            WebSessionController.randomChannel =
            	random.matches("1");
            
            WebSessionController.userPassword = password;
            
            // Set the random channel preference
            editor.putBoolean("callaDexUserRandom",
     				random.matches("1"));
            
            // Either we put the password or we remove it based on the
            // remember flag
            if(WebSessionController.rememberCredentials)
            {
         		editor.putString("callaDexUserName",
         				username);
         		editor.putString("callaDexUserPassword",
         				password);
         		editor.putBoolean("callaDex_auto_sign_in",
         				true);  
     			
            }
            else
            {
         		editor.remove("callaDexUserName");
         		editor.remove("callaDexUserPassword");
         		editor.putBoolean("callaDex_auto_sign_in",
         				false);  
     			
            }
            
            // Apply the changes to the preferences
            editor.commit();
        }  
        
		public void twitterStatus(String twitterUserName, String twitterPassword)
		{
      
            SharedPreferences settings = ProfileViewActivity.this.
            							getSharedPreferences(CallaDexApplication.PREFS_NAME,
            							MODE_PRIVATE);

            SharedPreferences.Editor editor = settings.edit();

            if (twitterUserName == null ||
            		twitterPassword == null ||
            			twitterUserName.length() == 0 ||
            				twitterPassword.length() == 0)
            {
            	 editor.remove("callaDexTwitterUsername");
            	 editor.remove("callaDexTwitterPassword");
            }
            else
            {            	
		         editor.putString("callaDexTwitterUsername",
		                    twitterUserName);
		         editor.putString("callaDexTwitterPassword",
		        		 	twitterPassword);
            }
		         
         // Apply the changes to the preferences
         editor.commit();
		}
		
		public void fbStatus(String fbID)
		{
		      	 SharedPreferences settings = ProfileViewActivity.this.
		         								getSharedPreferences(CallaDexApplication.PREFS_NAME,
		         								MODE_PRIVATE);

		         SharedPreferences.Editor editor = settings.edit();
		         
		         if (fbID == null || fbID.length() == 0)
		         {
		        	 editor.remove("callaDexFacebookID");
		         }
		         else
		         {
		        	 editor.putString("callaDexFacebookID", fbID);
		         }
		         
		         // Apply the changes to the preferences
		         editor.commit();
		}
    }
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		boolean usedKey = true;
		
		switch (keyCode)
  	    {
  	    	case KeyEvent.KEYCODE_BACK:
  	    		// Go back to the main profile page
  	    		if (hasNavigatedDown)
  	    		{
  	    			theWebView.loadUrl(viewURLAddress);
  	    			hasNavigatedDown = false;
  	    		}
  	    		else
  	    		{
  	    			usedKey = super.onKeyDown(keyCode, msg);
  	    		}
	    			break;
  	    	default:
  	    		usedKey = super.onKeyDown(keyCode, msg);
  	    }
		return usedKey;
	}
	
	private class ProfileWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)  
		{
			// Check if the intercepted url is the TOS
			if(!isProfileSiteUrl(url))
			{
				// Pages outside the profile site open in the browser
				try
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				catch (ActivityNotFoundException e)
				{
					// No application can handle this link
				}
				return true;
			}
			if(url.contains("i-legal.php"))
			{
				hasNavigatedDown = true;
			}
			view.loadUrl(url);
			return true;
		}
		
		private boolean isProfileSiteUrl(String url)
		{
			if(url == null || viewURLAddress == null)
				return false;
			Uri target = Uri.parse(url);
			Uri base = Uri.parse(viewURLAddress);
			String targetHost = target.getHost();
			String baseHost = base.getHost();
			String targetScheme = target.getScheme();
			return targetHost != null && baseHost != null
					&& targetHost.equalsIgnoreCase(baseHost)
					&& ("http".equalsIgnoreCase(targetScheme)
						|| "https".equalsIgnoreCase(targetScheme));
		}
		
		@Override
		public void onPageFinished(WebView view, String url) 
		{
			ProfileViewActivity.this.destroyProgressDialog();
		}
	}
}
