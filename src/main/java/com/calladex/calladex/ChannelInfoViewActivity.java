/*
 * Shows a channel's info page in the inherited web view and intercepts the page's navigation.
 * Comment-posting links go to SocialCommentsViewActivity, "show_url" and contact-form links open
 * GenericWebViewActivity, and other links load in place. JavaScript alerts become native dialogs.
 * A JavaScript object named "player" lets the page pick a channel, which is handed back to the
 * calling activity as its result before this one finishes.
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChannelInfoViewActivity extends GenericWebViewActivity {
	
	private class ChannelInfoWebViewClient extends WebViewClient
	{
		@Override 
		public boolean shouldOverrideUrlLoading(WebView view, String url) { 
			// Passes the whole URL on, forcing the dialog layout and a fixed title.
			if(url.contains("i-post_comment"))
			{
			  Intent socialCommentsIntent = new Intent(ChannelInfoViewActivity.this, SocialCommentsViewActivity.class);
		      socialCommentsIntent.putExtra("WEBVIEW_URL", url);
		      socialCommentsIntent.putExtra("WEBVIEW_TITLE", "Share your opinion");
		      socialCommentsIntent.putExtra("WEBVIEW_DIALOG_LAYOUT", true);
		      ChannelInfoViewActivity.this.startActivity(socialCommentsIntent);
			  // If show link, show in a WebView
			}
			else if (url.contains("show_url")) {
				Intent genericWebIntent = null;
				// split the params from the url (should be just one: &url=SOMETHING)
				Pattern p = Pattern.compile("[\\?&]url=([^&#]*)");
			    Matcher m = p.matcher(url);
			    if(m.find())
			    {
			    	genericWebIntent = new Intent(ChannelInfoViewActivity.this, GenericWebViewActivity.class);
			    	// Adding 5 skips the five characters "?url=" or "&url=" at the match start, so
			    	// "show_url?url=abc&x=1" yields "abc"; no percent-decoding is done, and with
			    	// no match nothing opens.
			    	String toShowURL = url.substring(m.start()+5,m.end());
					genericWebIntent.putExtra("WEBVIEW_URL", toShowURL);
					startActivity(genericWebIntent);
			    }
			}
			else if(url.contains("contactform.php")) {
				String type = null, cid = null;
				Matcher mat, mat2;
				Pattern pat, pat2;
				Intent genericWebIntent = new Intent(ChannelInfoViewActivity.this, GenericWebViewActivity.class);
				String toOpenURL = WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_CONTACT_FORM);
				pat = Pattern.compile("[\\?&]type=([^&#]*)");
				mat =  pat.matcher(url);
				pat2 = Pattern.compile("[\\?&]cid=([^&#]*)");
				mat2 =  pat2.matcher(url);
				// The offsets 6 and 5 skip "?type=" / "&type=" and "?cid=" / "&cid=". A missing
				// parameter stays null and is appended as the text "null".
				if(mat.find()) type = url.substring(mat.start()+6,mat.end());
				if(mat2.find()) cid = url.substring(mat2.start()+5,mat2.end());
				// The type value becomes a parameter name, e.g. type=bug and cid=7 append
				// "&bug=1&cid=7" to the contact-form query.
				toOpenURL += "&" + type + "=1" + "&cid=" + cid;
				genericWebIntent.putExtra("WEBVIEW_URL", toOpenURL);
				genericWebIntent.putExtra("WEBVIEW_DIALOG_LAYOUT", true);
				startActivity(genericWebIntent);
			}
			else
			{
			// Just load the url on the web view
				view.loadUrl(url);
			}
			// Returning true stops the WebView from navigating by itself, so links are only
			// followed through the explicit loadUrl in the last branch.
			return true; 
		} 
		
		 public void onPageFinished(WebView view, String url) 
		 {	
			 destroyProgressDialog();
		 }	 
	}
	
	private class ChannelInfoWebChromeClient extends WebChromeClient {
		
		/**
		 * Returning true claims the alert, so every path must settle the JsResult once: OK
		 * confirms and then dismisses (dismiss does not fire the cancel listener), while back or
		 * cancel calls result.cancel().
		 */
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
	    {
			AlertDialog.Builder builder = new AlertDialog.Builder(ChannelInfoViewActivity.this);
			builder.setMessage(message)
				.setTitle("Note")
				.setCancelable(true)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                    result.confirm();
		                    dialog.dismiss();
		               }
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
		               public void onCancel(DialogInterface dialog) {
		                    result.cancel();
		               }
				});			
		    	builder.show();
		    	return true;
		    } 
		 }
	
	final class ChannelInfoJavaScriptInterface {
		  /** Called from the web page to play the given channel */
		  public void PlayChannelAndroid(String videoURL, String channelID, String smallInfoURL, String 
				  largeInfoURL, String cName, String channelIsFav) {
		    // The id must parse as an int or NumberFormatException is thrown, and the favourite
		    // flag is true only for the exact string "1". The small info URL must contain "&tag1"
		    // for the Channel constructor to succeed.
		    ChannelInfoViewActivity.this.playChannel(new Channel(videoURL, Integer.parseInt(channelID), smallInfoURL, largeInfoURL,
		    								cName, channelIsFav.matches("1")));
		  }
		}
	
	// Return the chosen channel to the calling activity and close this one
	private void playChannel(Channel chan) 
	{
		// The caller reads these keys from the result; the channel's derived parameters and status
		// are not sent back.
		Bundle data = new Bundle();
		data.putString("SMALL_INFO_URL", chan.getSmallInfoUrl());
		data.putString("LARGE_INFO_URL", chan.getLargeInfoUrl());
		data.putString("VIDEO_URL", chan.getVideoUrl());
		data.putBoolean("CHANNEL_IS_FAV", chan.isFav());
		data.putString("CHANNEL_NAME", chan.getName());
		data.putInt("CHANNEL_ID", chan.getID());
		Intent mIntent = new Intent();
		mIntent.putExtras(data);
		setResult(RESULT_OK, mIntent);
		finish();
   }

    @Override 
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        theWebView.setWebViewClient(new ChannelInfoWebViewClient()); 
        theWebView.setWebChromeClient(new ChannelInfoWebChromeClient());
        // The page reaches the bridge as player.PlayChannelAndroid(...).
        theWebView.addJavascriptInterface(new ChannelInfoJavaScriptInterface(), "player");
        // On extra-large screens the window gets the dialog sizing from CallaDexUtilities.
        if(CallaDexUtilities.isXlargeDevice(this))
        {
        	CallaDexUtilities.forceDialogTantPercent(this);
    	}
        
    }
    

}
