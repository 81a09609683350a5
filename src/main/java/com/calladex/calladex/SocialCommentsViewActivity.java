/*
 * Hosts the social comments page and intercepts two kinds of link. A social-comment link is sent
 * as a GET request on a background thread, after which the page reloads. A contactform.php link
 * has its type and cid parameters copied onto the contact form URL, which opens in a new
 * GenericWebViewActivity. JavaScript alerts appear as native dialogs.
 */
package com.calladex.calladex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calladex.calladex.WebSessionController.Http_Query_Types;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SocialCommentsViewActivity extends GenericWebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    theWebView.setWebViewClient(new SocialCommentsWebViewClient());

	    // This chrome client replaces the WebView's default alert, so the message shows in a
	    // native dialog titled "Note".
	    theWebView.setWebChromeClient(new WebChromeClient() {
	        @Override
	        public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
	        {
	            new AlertDialog.Builder(SocialCommentsViewActivity.this)
	            .setMessage(message)
	            .setTitle("Note")
	            .setCancelable(true)
	            .setPositiveButton(android.R.string.ok,
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int id) {
	                        	// The page's script waits until the JsResult is confirmed or
	                        	// cancelled, so both OK and cancelling the dialog must resolve it.
	                        	result.confirm();
	                        }
	                    })
	            .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                        public void onCancel(DialogInterface dialog) {
	                        	result.cancel();
	                        }
	                    })
	            .create()
	            .show();

	            // Returning true tells the WebView the alert is handled and it must not show its
	            // own.
	            return true;
	        }
	    });
    } 
    
    private class SocialCommentsWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	if (url.contains("social-comment")) {
        		final HTTPRequest req = HTTPLibrary.getInstance().createRequest();
        		req.setUrl(url);
        		req.setMethod("GET");
        		// The comment is sent on its own thread, and the page reloads on the UI thread.
        		new Thread() {
        			public void run() {
        				// executeSynchronous blocks, hence the separate thread; the reload below
        				// runs whether or not the request succeeded.
        				if (req.executeSynchronous()) {
        					String html = req.getResult();
        					System.out.println(html);
        				}
        				runOnUiThread(new Runnable() {
        					public void run() {
        						theWebView.reload();
        					}
        				});
        			}
        		}.start();
        	} else
        	if (url.contains("contactform.php")) {
    	        String type = null;
    	        String cid = null;

    	        Pattern pat = Pattern.compile("[\\?&]type=([^&#]*)");
    	        Matcher mat = pat.matcher(url);

    	        Pattern pat2 = Pattern.compile("[\\?&]cid=([^&#]*)");
    	        Matcher mat2 = pat2.matcher(url);

    			Intent genericWebIntent = new Intent(SocialCommentsViewActivity.this, GenericWebViewActivity.class);
    			String toOpenURL = WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_CONTACT_FORM);
    			boolean typeFound = mat.find();
    			if (typeFound)
    				type = url.substring(mat.start()+6, mat.end());
    			boolean cidFound = mat2.find();
    			if (cidFound)
    				cid = url.substring(mat2.start()+5, mat2.end());
    			toOpenURL += "&type="+type+"&cid="+cid;
    			genericWebIntent.putExtra("WEBVIEW_URL", toOpenURL);
    			SocialCommentsViewActivity.this.startActivity(genericWebIntent);
    		} else 
        		view.loadUrl(url);
            // Every link is reported as handled, including ones loaded into the view explicitly.
            return true;
        }
        
        @Override
        public void onPageFinished (WebView view, String url) {
            SocialCommentsViewActivity.this.destroyProgressDialog();
        }
    }    
}
