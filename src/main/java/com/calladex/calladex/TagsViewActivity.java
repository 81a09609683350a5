/*
 * Shows a tags page in the inherited WebView and hands tag links to the channel list. A link
 * containing show_list opens TVListViewActivity in tags mode with the link's url parameter turned
 * into a full service URL, and a channel result from it is passed straight back to this activity's
 * caller.
 */
package com.calladex.calladex;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagsViewActivity extends GenericWebViewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		theWebView.setWebViewClient (new TagsWebViewClient());
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_CANCELED && data != null) {
			switch (requestCode) {
			case TVListViewActivity.TVLIST_TAGS:
				setResult(RESULT_OK, data);
				finish();
				break;
			default:
				break;
			}
		}
	}
	
	private class TagsWebViewClient extends WebViewClient {
		public boolean shouldOverrideUrlLoading (WebView view, String url) {
			if (view == theWebView && url.contains("show_list")) {
				// Captures the url parameter; m.start()+5 skips the five characters of "?url=" or
				// "&url=", so "show_list?url=abc&x=1" yields kWEBPREFIX + "abc&sid=" + sessionID,
				// not URL-decoded.
				Pattern p = Pattern.compile("[\\?&]url=([^&#]*)");
				Matcher m = p.matcher (url);
				boolean foundUrlToLoad = m.find();
				final Intent tvListWebIntent= new Intent(TagsViewActivity.this, TVListViewActivity.class);
				if (foundUrlToLoad) {
					// Skip the matched "?url=" / "&url=" prefix
					String toShowURL = WebSessionController.kWEBPREFIX + url.substring(m.start()+5, m.end()) + "&sid=" + WebSessionController.sessionID;
					tvListWebIntent.putExtra("WEBVIEW_URL", toShowURL);
				}
				// Without a url parameter the list is started with no WEBVIEW_URL.
				tvListWebIntent.putExtra("TVLISTVIEW_TYPE", TVListViewActivity.TVLIST_TAGS);
				startActivityForResult(tvListWebIntent, TVListViewActivity.TVLIST_TAGS);
			} else {
				// Other links load in this same view.
				view.loadUrl(url);
			}
			return true;
		}
		
		public void onPageFinished (WebView view, String url) {
			// The inherited progress dialog is closed after every page finishes.
			destroyProgressDialog();
		}
	}

}
