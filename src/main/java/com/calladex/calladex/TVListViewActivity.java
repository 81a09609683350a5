/*
 * Shows a channel list page from the service in a WebView and returns a chosen channel to the
 * calling activity as its result. onCreate reads the URL, title and list type from the launching
 * Intent, wires the JavaScript bridge and WebView client, and for the plain list type shows filter
 * buttons whose clicks load query URLs built by WebSessionController. The static lastLoadedUrl is
 * shared by the client, the button handlers and the HTTP callbacks, and the progress bar closes
 * only when a page finishes at that URL. A fetch with request id TVLIST_SEARCH caches its body in
 * the static searchListContent and renders it through mHandler, so a later search-type launch can
 * reuse it without reloading.
 */
package com.calladex.calladex;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.calladex.calladex.WebSessionController.Http_Query_Types;

public class TVListViewActivity extends BaseDialogActivity implements View.OnClickListener, DialogInterface.OnDismissListener, HTTPRequestListener, View.OnTouchListener{
	/**
	 * Name under which TVListJavaScriptInterface is exposed to page scripts as window.player; the
	 * debug probe script in onPageFinished builds its call with the same name.
	 */
	static final String JAVASCRIPT_INTERFACE_NAME = "player";
	
	private WebView tvListWebView;
	private TextView listTitle;
	protected CustomeProgressBar progressDialog = null;
	
	/**
	 * At most one outstanding request is kept: loadUrlToWebView cancels the previous one before
	 * replacing it, and onDestroy cancels whatever is left.
	 */
	private HTTPRequest theRequest;
	
	/**
	 * Bridge calls and HTTP callbacks hand their UI work to this handler, so it runs on the thread
	 * that created the activity.
	 */
	private Handler mHandler = new TVListHandler();
	/**
	 * Message codes for mHandler: LOAD_HTTP_REQUEST_FROM_TV_LIST renders the cached search HTML,
	 * SUCCESFULLY_GONE_TO_DEBUG relabels the filter buttons.
	 */
	final static int LOAD_HTTP_REQUEST_FROM_TV_LIST = 100;
	final static int PLAY_CHANNEL_FROM_TV_LIST = 101;
	final static int SUCCESFULLY_GONE_TO_DEBUG = 102;
	/**
	 * Press state of the A-Z and Category buttons, kept by onTouch; both true at once triggers
	 * debug mode.
	 */
	boolean azButtonDown = false;
	boolean catButtonDown = false;
	
	/**
	 * Request code for ChannelInfoViewActivity; onActivityResult forwards its result to this
	 * activity's caller.
	 */
	final static int LARGE_INFO = 10;
	
	/**
	 * Values of the TVLISTVIEW_TYPE extra; only TVLIST_LIST shows the filter buttons, and
	 * TVLIST_SEARCH also serves as the request id checked in the HTTP callbacks.
	 */
	final static int TVLIST_LIST = 1;
	final static int TVLIST_SEARCH = 2;
	final static int TVLIST_FAVS = 3;
	final static int TVLIST_TOPTV = 4;
	final static int TVLIST_TAGS = 5;
	
	int currentActivityType;
	
	// We need to keep hold of these to be able to reload a search result
	static String lastLoadedUrl;
	static AdView adMobTVListAd = null;
	static String searchListContent = null;
	
	/**
	 * Static, so it lasts across instances in the process; set by gotoDebugMode and reset when the
	 * role_permission probe does not report OK.
	 */
	private static boolean debugMode = false;
	
	Context mContext = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The default theme is applied unless both the dialog layout was requested and the device
		// is extra large, e.g. dialog=true on a normal phone still gets it; it must precede
		// super.onCreate to take effect.
		boolean dialog = getIntent().getBooleanExtra(
				"WEBVIEW_DIALOG_LAYOUT", false);
		boolean largeDevice = CallaDexUtilities.isXlargeDevice(this);
		if ( dialog == false || largeDevice == false) {
			super.setTheme(R.style.defaultTheme);
		}
		super.onCreate(savedInstanceState);
		mContext = this;
		
		String loadingURL = getIntent().getStringExtra ("WEBVIEW_URL");
		String loadingTitle = getIntent().getStringExtra ("WEBVIEW_TITLE");
		int listType = getIntent().getIntExtra("TVLISTVIEW_TYPE", TVLIST_LIST);
		
		setContentView (R.layout.tvlist_view_layout);
		
		if ( CallaDexUtilities.isXlargeDevice(this) ) {
			CallaDexUtilities.forceDialogTantPercent(this);
		}
		
		listTitle = (TextView) findViewById (R.id.TVListNameText);
		listTitle.setText (loadingTitle);
		
		tvListWebView = (WebView) findViewById (R.id.TvListWebView);
		tvListWebView.setVerticalScrollbarOverlay(true);
		// The bridge is registered and JavaScript enabled before any page loads, so the first page
		// can already call window.player methods.
		tvListWebView.addJavascriptInterface(new TVListJavaScriptInterface(), JAVASCRIPT_INTERFACE_NAME);
		tvListWebView.getSettings().setJavaScriptEnabled(true);
		tvListWebView.setBackgroundColor(Color.BLACK);
		tvListWebView.setWebViewClient (new TVListWebViewClient());
		
		/*
		 * AdMobs (Show only if enabled)
		 */
		if ((WebSessionController.adsDisplay & WebSessionController.ADS_TVLISTS) != 0) {
			// adsDisplay is treated as a bit set; the ad is requested only when the ADS_TVLISTS
			// bit is on.
			adMobTVListAd = (AdView) findViewById(R.id.adMobTVListAd);
			adMobTVListAd.setAdListener(new TVListAdMobListener());
			AdRequest adRequest = new AdRequest();
			adMobTVListAd.loadAd(adRequest);
		}
		
		currentActivityType = listType;
		// A search-type launch with cached HTML renders it with lastLoadedUrl as base so relative
		// links resolve as before, and shows no progress bar; with neither cache nor URL the
		// WebView stays empty.
		if (currentActivityType ==  TVLIST_SEARCH && searchListContent != null ) {
			// Just load the old content
			tvListWebView.loadDataWithBaseURL (lastLoadedUrl, searchListContent, "text/html", "", "");
		} else if (loadingURL != null){
			tvListWebView.loadUrl (loadingURL);
			lastLoadedUrl = loadingURL;
			// Show-or-reuse pattern repeated in the client and onClick: an existing bar gets its
			// message reset and is reshown, otherwise a new one is created.
			if (progressDialog != null) {
				progressDialog.setMessage("Loading. Please wait...");
				if (progressDialog.isShowing() == false)
					progressDialog.show();
			} else {
				progressDialog = new CustomeProgressBar(this);
				progressDialog.show("Loading. Please wait...");
			}
		}
		HorizontalScrollView buttonsScrollView = (HorizontalScrollView) findViewById (R.id.HorizontalScrollView01);
		// Filter buttons exist only for the plain list; A-Z and Category also get the touch
		// listener because they form the two-button debug gesture.
		if (listType != TVLIST_LIST) {
			buttonsScrollView.setVisibility(View.GONE);
		} else {
			/*
			 * Button callbacks
			 */
			Button azButton = (Button) findViewById(R.id.TVList_AzButton);
			azButton.setOnClickListener(this);
			azButton.setOnTouchListener(this);
			
			Button topTvButton = (Button) findViewById(R.id.TVList_TopTVButton);
			topTvButton.setOnClickListener(this);
			
			Button countryButton = (Button) findViewById(R.id.TVList_CountryButton);
			countryButton.setOnClickListener(this);
			
			Button languageButton = (Button) findViewById(R.id.TVList_LanguageButton);
			languageButton.setOnClickListener(this);
			
			Button favButton = (Button) findViewById(R.id.TVList_FavButton);
			favButton.setOnClickListener(this);
			
			Button categoryButton = (Button) findViewById(R.id.TVList_CategoryButton);
			categoryButton.setOnClickListener(this);
			categoryButton.setOnTouchListener(this);
			
			// Show buttons
			buttonsScrollView.setVisibility(View.VISIBLE);
			buttonsScrollView.setFillViewport(true);
			
			// Language is highlighted first, though the page shown is whatever WEBVIEW_URL
			// supplied.
			setAllButtonsDeselected();
			(findViewById(R.id.TVList_LanguageButton)).setSelected(true); 
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the outstanding request by its id.
		if (theRequest != null) {
			theRequest.cancelRequest(theRequest.requestId);
		}
		if (adMobTVListAd != null) {
			adMobTVListAd.destroy();
			adMobTVListAd = null;
		}
	}
	
	private class TVListWebViewClient extends WebViewClient implements DialogInterface.OnDismissListener {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Pages off the service open outside, away from the player interface
			if (!url.startsWith(WebSessionController.kWEBPREFIX)) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					// No application can handle this link
				}
				return true;
			}
			if (progressDialog != null) {
				progressDialog.setMessage("Loading. Please wait...");
				if (progressDialog.isShowing() == false)
					progressDialog.show();
			} else {
				progressDialog = new CustomeProgressBar(mContext);
				progressDialog.show("Loading. Please wait...");
			}
			// Service links load in place and become lastLoadedUrl, which onPageFinished matches
			// to close the progress bar.
			view.loadUrl (url);
			lastLoadedUrl = url;
			return true;
		}
		
		public void onPageFinished (WebView view, String url) {
			String title = view.getTitle();
			if (title != null) {
				listTitle.setText(title);
			}
			// Only a finish at exactly lastLoadedUrl closes the bar: with lastLoadedUrl "A", a
			// page finishing as "B" leaves it showing.
			if (progressDialog != null && lastLoadedUrl != null) {
				if (url.compareTo(lastLoadedUrl) == 0) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
			// In debug mode every finished page runs a script passing the innerHTML of element
			// role_permission to AndroidGetElementById, which confirms or cancels debug mode.
			if (debugMode) {
				String elementToTest = "role_permission";
			    view.loadUrl("javascript:(function() { " +
		        		"window."+ JAVASCRIPT_INTERFACE_NAME + ".AndroidGetElementById('" + elementToTest + "',document.getElementById('" + elementToTest + "').innerHTML" +
		        		");})()");
			}
		}
		
		/**
		 * Load errors appear as an alert with code and description; the progress bar is left as it
		 * is.
		 */
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
			AlertDialog.Builder alert = new AlertDialog.Builder(TVListViewActivity.this);
			alert.setTitle("ReceivedError");
			alert.setMessage(errorCode + ": " + description);
			alert.show();
		}
		
		public void onDismiss(DialogInterface dialog) {
			progressDialog = null;
		}
	}
	
	/**
	 * Fetches url outside the WebView; the body arrives in onHTTPRequestFinished or
	 * onHTTPRequestFailed under requestID, and lastLoadedUrl is set so rendering uses it as base
	 * URL.
	 */
	private void loadUrlToWebView (String url, int requestID) {
		if (theRequest != null) {
			// Cancel the request
			theRequest.cancelRequest(theRequest.requestId);
		}
		theRequest = HTTPLibrary.getInstance().createRequest();
		theRequest.setUrl(url);
		theRequest.setMethod("GET");
		theRequest.executeAsynchronous(this, requestID);
		lastLoadedUrl = url;
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult (requestCode, resultCode, data);
		// Cancelled or dataless results are ignored; a LARGE_INFO result is passed unchanged to
		// this activity's caller and the list closes, so a choice made in the info view reaches
		// the original launcher.
		if (resultCode != RESULT_CANCELED && data != null) {
			switch (requestCode) {
			case LARGE_INFO:
				// We are just going to finish and return when large info is finished
				setResult(RESULT_OK, data);
				finish();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Packs the channel into result extras under fixed keys, then detaches the WebView from its
	 * parent before finishing.
	 */
	private void playChannel(Channel chan) {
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
		final RelativeLayout webViewParent = (RelativeLayout) findViewById(R.id.WebViewParent);
		webViewParent.removeView(tvListWebView);
		finish();
	}
	
	private void setAllButtonsDeselected() {
		// Deselect all buttons before we select one
		Button azButton = (Button) findViewById(R.id.TVList_AzButton);
		azButton.setSelected(false);
		
		Button topTvButton = (Button) findViewById(R.id.TVList_TopTVButton);
		topTvButton.setSelected(false);
		
		Button countryButton = (Button) findViewById(R.id.TVList_CountryButton);
		countryButton.setSelected(false);
		
		Button languageButton = (Button) findViewById(R.id.TVList_LanguageButton);
		languageButton.setSelected(false);
		
		Button favButton = (Button) findViewById(R.id.TVList_FavButton);
		favButton.setSelected(false);
		
		Button categoryButton = (Button) findViewById(R.id.TVList_CategoryButton);
		categoryButton.setSelected(false);
	}

	/**
	 * Cast below requires v to be a Button; only the six filter buttons register this listener.
	 */
	public void onClick(View v) {
		// This is just a way to cancel a web page reload...
		switch (v.getId()) {
		case R.id.TVList_AzButton:
		case R.id.TVList_TopTVButton:
		case R.id.TVList_CountryButton:
		case R.id.TVList_LanguageButton:
		case R.id.TVList_FavButton:
		case R.id.TVList_CategoryButton:
			// These all need to cancel any existing operations on the web view first
			tvListWebView.stopLoading();
			if (progressDialog != null) {
				progressDialog.setMessage("Loading. Please wait...");
				if (progressDialog.isShowing() == false)
					progressDialog.show();
			} else {
				progressDialog = new CustomeProgressBar(mContext);
				progressDialog.show("Loading. Please wait...");
			}
			break;
		default:
			break;	
		}
		
		// Keeps exactly one filter button highlighted.
		Button selectedButton = (Button) v;
		setAllButtonsDeselected();
		selectedButton.setSelected(true); 
		
		switch (v.getId()) {
		case R.id.TVList_AzButton:
			// In debug mode A-Z, Top TV and Country load the NEW, ERROR and INACTIVE queries,
			// matching the labels set by TVListHandler.
			if (debugMode == false)
				lastLoadedUrl = WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_TVLIST_BY_AZ);
			else
				lastLoadedUrl = WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_TVLIST_BY_NEW);
			tvListWebView.loadUrl (lastLoadedUrl);
			break;
		case R.id.TVList_TopTVButton:
			if (debugMode == false)
				lastLoadedUrl = WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_TVLIST_BY_TOPTV);
			else
				lastLoadedUrl = WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_TVLIST_BY_ERROR);
			tvListWebView.loadUrl (lastLoadedUrl);
			break;
		case R.id.TVList_CountryButton:
			if (debugMode == false)
				lastLoadedUrl = WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_TVLIST_BY_COUNTRY);
			else
				lastLoadedUrl = WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_TVLIST_BY_INACTIVE);
			tvListWebView.loadUrl (lastLoadedUrl);
			break;
		case R.id.TVList_LanguageButton:
			lastLoadedUrl = WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_TVLIST_BY_LANGUAGE);
			tvListWebView.loadUrl (lastLoadedUrl);
			break;
		case R.id.TVList_FavButton:
			lastLoadedUrl = WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_TVLIST_BY_FAVS);
			tvListWebView.loadUrl (lastLoadedUrl);
			break;
		case R.id.TVList_CategoryButton:
			lastLoadedUrl = WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_TVLIST_BY_CATEGORY);
			tvListWebView.loadUrl (lastLoadedUrl);
			break;
		default:
			break;
		}
	}

	final class TVListJavaScriptInterface {
		/**
		 * Page scripts call this off the UI thread, so playChannel is posted to mHandler;
		 * channelID must parse as an int, and the fav flag is true only when the whole string is
		 * "1" ("10" gives false).
		 */
		public void PlayChannelAndroid(final String videoURL, final String channelID, 
									   final String smallInfoURL, final String largeInfoURL, 
									   final String cName, final String channelIsFav) {
			mHandler.post(new Runnable() {
				public void run() {
					playChannel (new Channel(videoURL, Integer.parseInt(channelID), smallInfoURL, largeInfoURL, cName, channelIsFav.matches("1")));		
				}
			});
		}
		/**
		 * Started with LARGE_INFO so onActivityResult can forward the info view's result.
		 */
		public void ShowChannelInfo (final String infoURL) {
			final Intent mIntent = new Intent(TVListViewActivity.this, ChannelInfoViewActivity.class);
			mIntent.putExtra("WEBVIEW_URL", infoURL);
			startActivityForResult(mIntent, LARGE_INFO);	
		}
		/**
		 * Only element role_permission matters: content containing "OK" posts one
		 * SUCCESFULLY_GONE_TO_DEBUG (pending duplicates removed) to relabel buttons on the UI
		 * thread, otherwise debugMode is reset so buttons load normal queries.
		 */
		public void AndroidGetElementById(String elementName, final String content) {
			System.out.println("From Javascript: elementName:" + elementName + " content:" + content);
			String elementToTest = "role_permission";
			if (elementName.compareToIgnoreCase(elementToTest) == 0) {
				if (content.contains("OK") == false) {
					System.out.println("Error going to debug mode");
					debugMode = false;
				} else {
					mHandler.removeMessages(SUCCESFULLY_GONE_TO_DEBUG);
					Message message = mHandler.obtainMessage(SUCCESFULLY_GONE_TO_DEBUG);
					mHandler.sendMessage(message);
				}
			}
		}
	}
	
	class TVListHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_HTTP_REQUEST_FROM_TV_LIST:
				// Renders the cached search HTML with lastLoadedUrl as base, as onCreate does for
				// a relaunch.
				tvListWebView.loadDataWithBaseURL (lastLoadedUrl, searchListContent, "text/html", "", "");
				break;
			case SUCCESFULLY_GONE_TO_DEBUG:
				// Relabels to match the debug queries onClick loads.
				Button azButton = (Button) TVListViewActivity.this.findViewById(R.id.TVList_AzButton);
				azButton.setText("NEW");
				Button topTvButton = (Button) TVListViewActivity.this.findViewById(R.id.TVList_TopTVButton);
				topTvButton.setText("ERROR");
				Button countryButton = (Button) TVListViewActivity.this.findViewById(R.id.TVList_CountryButton);
				countryButton.setText("INACTIVE");
			default:
				break;
			}
		}
	}
	
	/**
	 * Event handler for Orientation Change
	 */
	public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
	}

	/**
	 * Clears the reference so the next load creates a fresh bar.
	 */
	public void onDismiss(DialogInterface dialog) {
		progressDialog = null;
	}

	public void onHTTPRequestFinished(int requestId, HTTPRequest req) {
		// Only the TVLIST_SEARCH id is handled; the body is cached statically and rendering goes
		// through mHandler, with removeMessages keeping at most one render pending.
		if (requestId == TVLIST_SEARCH) {
			searchListContent = req.getResult();
			mHandler.removeMessages(LOAD_HTTP_REQUEST_FROM_TV_LIST);
			Message message = mHandler.obtainMessage(LOAD_HTTP_REQUEST_FROM_TV_LIST);
			mHandler.sendMessage(message);
		}
	}

	public void onHTTPRequestFailed(int requestId, HTTPRequest req) {
		// Clearing the cache makes a later search launch load from its URL; the progress bar stays
		// up with a failure message.
		if (requestId == TVLIST_SEARCH) {
			searchListContent = null;
			if (progressDialog != null) {
				progressDialog.setMessage("Could not retrieve list from the internet");
			}
		}
	}
	
	/**
	 * Only logs ad lifecycle events.
	 */
	private class TVListAdMobListener implements AdListener {

		public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode arg1) {
			android.util.Log.i("AdMobSDK", "Failed to receive tv list ad");
		}

		public void onReceiveAd(Ad arg0) {
			android.util.Log.i("AdMobSDK", "Received tv list ad");
		}

		public void onDismissScreen(Ad arg0) {
			android.util.Log.i("AdMobSDK", "Ad dismissed");
		}

		public void onLeaveApplication(Ad arg0) {
			android.util.Log.i("AdMobSDK", "App left");
		}

		public void onPresentScreen(Ad arg0) {
			android.util.Log.i("AdMobSDK", "Ad presented");
		}
	}

	/**
	 * Down and up on A-Z or Category set and clear their flags; both held together calls
	 * gotoDebugMode, and the flags are reset so one press triggers it once.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN
			|| event.getAction() == MotionEvent.ACTION_POINTER_DOWN
			|| event.getAction() == MotionEvent.ACTION_UP
			|| event.getAction() == MotionEvent.ACTION_POINTER_UP) {
			System.out.println("Received action " + event.getAction() + " on id " + v.getId());
		}
		if (v.getId() == R.id.TVList_AzButton) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
		        azButtonDown = true;
		    } else if (event.getAction() == MotionEvent.ACTION_UP) {
		    	azButtonDown = false;
		    }
		} else if (v.getId() == R.id.TVList_CategoryButton) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
		        catButtonDown = true;
		    } else if (event.getAction() == MotionEvent.ACTION_UP) {
		    	catButtonDown = false;
		    }
		}
		// Holding both buttons at once switches to debug mode
		if (azButtonDown == true && catButtonDown == true) {
			gotoDebugMode();
			catButtonDown = false;
			azButtonDown = false;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Sets the static flag and loads the NEW query; when that page finishes, onPageFinished runs
	 * the role_permission probe.
	 */
	private void gotoDebugMode() {
		debugMode = true;
		lastLoadedUrl = WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_TVLIST_BY_NEW);
		tvListWebView.loadUrl (lastLoadedUrl);
	}

}
