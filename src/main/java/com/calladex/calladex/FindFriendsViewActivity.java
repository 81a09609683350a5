/*
 * Shows the find-friends web page and intercepts certain links to start fetching Facebook friends
 * or Twitter followers through the SocialManager singleton. The activity registers as an Observer
 * of SocialManager in onCreate and onRestart and unregisters in onStop, so it listens only between
 * those calls. Any notification from SocialManager closes it. A static flag records whether the
 * user followed a link into the friend search page, so that Back reloads the start URL instead of
 * leaving.
 */
package com.calladex.calladex;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Observable;
import java.util.Observer;

public class FindFriendsViewActivity extends GenericWebViewActivity implements
		Observer {
	/**
	 * Static, so it is shared by all instances and keeps its value between launches of the
	 * activity.
	 */
	static boolean hasNavigatedDown = false;
	
	final int REQUEST_FB_GETFRIENDS = 1;
	final int REQUEST_TW_GETFRIENDS = 2;
	final int FB_FRIENDS = 0;
	final int TW_FRIENDS = 1;
	final Observable friends = new Observable();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Applied before super.onCreate so the theme is in place when the base class creates its
		// views.
		if (CallaDexUtilities.isXlargeDevice(this))
			setTheme(R.style.TransparentDialog2);
		super.onCreate(savedInstanceState);
		
		theWebView.setWebViewClient(new FindFriendsWebViewClient());
		theWebView.setBackgroundColor(Color.TRANSPARENT);
		
		SocialManager.getInstance().addObserver(this);
	}
	
	@Override
	protected void onStop() {
		SocialManager.getInstance().countObservers();
		SocialManager.getInstance().deleteObserver(this);
		SocialManager.getInstance().countObservers();
		super.onStop();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		SocialManager.getInstance().addObserver(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back from a sub page returns to the start page instead of closing
			if (hasNavigatedDown) {
				theWebView.loadUrl(viewURLAddress);
				hasNavigatedDown = false;
				handled = true;
				break;
			}
		// Reached directly for other keys and, by falling through, for Back when no sub page was
		// opened.
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	@Override
	public void update(Observable observable, Object data) {
		if (observable instanceof SocialManager) {
			finish();
		}
	}

	private class FindFriendsWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			// Matching links start a fetch and are not loaded; the friend search page loads
			// normally but sets the flag; any other URL is loaded explicitly in the same view.
			if (view == theWebView) {
				if (url.contains("get_fb_friends")) {
					SocialManager.getInstance().getFacebookFriends();
					return true;
				} else if (url.contains("get_followers.php")) {
			    	SocialManager.getInstance().getTwitterFollowers();
			    	return true;
			    } else if (url.contains("i-find_friends.php")) {
			    	hasNavigatedDown = true;
			    	return false;
			    }
				
			}
			view.loadUrl(url);
			return true;
		}
		
		@Override
	    public void onPageFinished(WebView view, String url) {
			destroyProgressDialog();
	    }
	}

}
