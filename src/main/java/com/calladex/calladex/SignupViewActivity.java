/*
 * Runs the signup pages in a WebView. Legal links open in a separate GenericWebViewActivity, and
 * reaching an i-index page ends signup by handing that URL back to the caller as the activity
 * result. Each finished page's title is copied into the header.
 */
package com.calladex.calladex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SignupViewActivity extends GenericWebViewActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    theWebView.setWebViewClient(new SignupWebViewClient());
	    theWebView.setBackgroundColor(Color.TRANSPARENT);
    }
    
    private class SignupWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	if (view == theWebView) {
        		if (url.contains("i-legal.php")) {
		            Intent mIntent = new Intent(SignupViewActivity.this, GenericWebViewActivity.class);
		            mIntent.putExtra("WEBVIEW_URL",url);
		            startActivity(mIntent);
                    return true;
        		} else if (url.contains("i-index")) {
                    Bundle data = new Bundle();
                    data.putString("WEBVIEW_URL",url);
                    Intent mIntent=new Intent();
                    mIntent.putExtras(data);
	    	        setResult(Activity.RESULT_OK, mIntent);
	    	        finish();
	                return true;
	        	}
            }
            view.loadUrl(url);
            return true;
        }
        
        @Override
        public void onPageFinished (WebView view, String url) {
        	String title = view.getTitle();
        	// getTitle can be null before the page has a title; the header then keeps its previous
        	// text.
        	if (title != null) SignupViewActivity.this.genericWebViewTitle.setText(title);
        	SignupViewActivity.this.destroyProgressDialog();
        }
    }    
}
