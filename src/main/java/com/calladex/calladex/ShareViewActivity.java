/*
 * Shows the share page in a transparent WebView and turns some of its links into native actions:
 * an SMS link opens the messaging app, a mail link opens an email chooser, and two social share
 * links load in place. The static flag hasNavigatedDown tells onKeyDown whether Back should first
 * return to the start page viewURLAddress.
 */
package com.calladex.calladex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ShareViewActivity extends GenericWebViewActivity {
    /**
     * Static, so every instance shares it; it is true only while a Facebook or Twitter share page
     * is showing.
     */
    static boolean hasNavigatedDown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    theWebView.setWebViewClient(new ShareWebViewClient());
	    theWebView.setBackgroundColor(Color.TRANSPARENT);
    } 
    
    private class ShareWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// Links from any other WebView skip the special cases and are loaded into that view
        	// below.
        	if (view == theWebView) {
        		if (url.contains("i-sms.php")) {
                    // Without telephony, as on a tablet, no SMS app can take the intent, so an
                    // alert is shown instead.
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)==true) {
                    	// The resource string is a format template, and the user name fills its
                    	// placeholder.
                    	String smsBody = String.format(getString(R.string.smsShareBody), WebSessionController.userName);
                    	Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                    	smsIntent.putExtra("sms_body",smsBody);
                    	smsIntent.setType("vnd.android-dir/mms-sms");
                        startActivity(smsIntent);
                    } else {
                    	AlertDialog.Builder builder = new AlertDialog.Builder(ShareViewActivity.this);
                    	builder.setMessage(getString(R.string.smsErrorBody))
                    	       .setTitle(getString(R.string.smsErrorTitle))
                    	       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    	           public void onClick(DialogInterface dialog, int id) {
                    	                dialog.cancel();
                    	           }
                    	       });
                    	builder.show();
                    }
                    // Returning true in both branches keeps the WebView from loading i-sms.php
                    // itself.
                    return true;
                } else if (url.contains("i-mail.php")) {
                    String bodyText = String.format(getString(R.string.emailShareBody), WebSessionController.userName);
                	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                	emailIntent.setType("message/rfc822");
                	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.emailShareSubject));
                	// Html.fromHtml turns the HTML template into styled text for the mail body.
                	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(bodyText));
                	startActivity(Intent.createChooser(emailIntent, getString(R.string.shareTitle)));
                    return true;
                } else if ((url.contains("i-share_fb.php"))||(url.contains("i-share_tw.php"))) {
                	// Returning false lets the WebView load the page itself, and the flag makes
                	// the next Back reload the share start page.
                	hasNavigatedDown = true;
                    return false;
                } else if (url.contains("i-share.php")) {
                	hasNavigatedDown = false;
                	return false;
                }
            }
            // Every other URL is loaded explicitly and reported as handled.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished (WebView view, String url) {
            ShareViewActivity.this.destroyProgressDialog();
        }
    }    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
	    case KeyEvent.KEYCODE_BACK:
	        // Back is consumed only when a social page is showing; otherwise the case falls
	        // through into default, so the superclass handles Back as usual.
	        if (hasNavigatedDown) {
		        theWebView.loadUrl(viewURLAddress);
		        hasNavigatedDown = false;
                result = true;
		        break;
	        }
	    default:
	        result = super.onKeyDown(keyCode, event);
	        break;
        }
        return result;
    }    
}
