/*
 * Runs the password-recovery page in a transparent web view. When the page navigates to the index
 * page, the activity ends with RESULT_OK and passes that URL back under WEBVIEW_URL. Every other
 * link is loaded in the same view.
 */
package com.calladex.calladex;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ForgotPasswordViewActivity extends GenericWebViewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		theWebView.setWebViewClient(new SignupWebViewClient());
		theWebView.setBackgroundColor(Color.TRANSPARENT);
	}
	
	private class SignupWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){

			// Reaching the index page ends the flow and hands the URL back to the caller
			if ((view == theWebView) && (url.contains("i-index"))) {
				Bundle data = new Bundle();
				data.putString("WEBVIEW_URL", url);

		        Intent mIntent = new Intent();
		        mIntent.putExtras(data);
		        
		        setResult(RESULT_OK, mIntent);

		        finish();
			}else {
				view.loadUrl(url);
			}
			return true;
		}
		
		@Override
	    public void onPageFinished(WebView view, String url) {
			// Calls the base class's destroyProgressDialog each time a page finishes loading.
			destroyProgressDialog();
	    }
	}
}
