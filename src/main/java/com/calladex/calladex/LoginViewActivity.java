/*
 * Runs the login screen. It either loads the server's index page into the web view, or, when
 * stored credentials and auto sign-in allow, posts them to the login endpoint on a background
 * thread and renders the reply. The page reports the outcome through the JavaScript interface. On
 * success it updates WebSessionController and preferences, copies cookies between the HTTP library
 * and the WebView, then goes through GUIHandler messages (welcome text, a three-second pause) to
 * onLoggedInCorrectly. That may wait up to seven seconds for an interstitial ad before
 * goToPlaybackView picks the next screen. Login starts when the handler gets the
 * connection-success message while loginDelayed is set, or after the debug-server prompt, which a
 * hidden two-corner touch opens.
 */
package com.calladex.calladex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.tapjoy.TapjoyConnect;

import java.util.List;
import java.util.Locale;

import org.apache.http.cookie.Cookie;

/**
 * Also the cancel listener for dialogs and the touch listener for the content area, where the
 * hidden debug-server gesture is detected.
 */
public class LoginViewActivity extends GenericWebViewActivity implements DialogInterface.OnCancelListener,View.OnTouchListener{
	
	/**
	 * Read from the manifest meta-data in onCreate, or empty when the package lookup fails; used
	 * when the interstitial ad is built.
	 */
	private String ADMOB_INTERSTITIAL_PUBLISHER_ID;
	/**
	 * Last seen channel id from preferences (0 when absent), sent as "cid" with both the login and
	 * the index request.
	 */
	int cid;
	/**
	 * Comes from preferences and defaults to 1. Only when it is 0 and last_close_controlled is
	 * also 0 are the last-crash fields added to a request.
	 */
	int first_run;
	private Context mContext;
	
	/**
	 * Interstitial ad support
	 */
	private InterstitialAd mInterstitialAd;
	
	//power management
	private PowerManager.WakeLock mWakeLock;
	
	/**
	 * Set once the welcome message is shown, so onPageFinished then leaves the progress dialog up
	 * during the hand-off to the next screen.
	 */
	public boolean navigatingOut;
	/**
	 * Random-channel preference, sent as "random" = "1" or "0".
	 */
	boolean rnd;
	
	/**
	 * Request code used for the forgot-password activity; onActivityResult matches on it.
	 */
	final int LOGIN_RESULT_SIGNUP = 0; 
	/**
	 * Set in onCreate. While it is set, a connection-success message runs performLogin, and the
	 * first connection loss shows the final no-connection dialog. Only showConnectionLostMessage
	 * clears it.
	 */
	private boolean loginDelayed = false;
	/**
	 * Depth of pages loaded below the index page, kept by onPageStarted and walked back by the
	 * back key.
	 */
	private int navigatedDown = 0;
	
	/**
	 * Stored credentials loaded by performLogin; both must be non-null, with autolog on, for the
	 * direct POST path.
	 */
	String user=null;
	String pwd=null;
	private boolean autolog=false;
	String culture="";
	String model="";
	double lat=0;
	double lon=0;
	/**
	 * Read once and removed from preferences in performLogin. A value of 0 means the last stop was
	 * not recorded, which enables the crash report fields.
	 */
	int last_close_controlled=0;

	//variables for debug server:
	boolean leftButtonDown = false;
	/**
	 * Each flag is set while a finger is down on its hidden corner button; both set together opens
	 * the debug-server dialog.
	 */
	boolean rightButtonDown = false;
	
	/**
	 * Defaults to true when no value is stored, so a fresh install never signs in automatically.
	 */
	boolean isDummy = false;
	
	/**
	 * Built only on the auto sign-in path of performLogin.
	 */
	private HTTPRequest loginRequest = null;

	// set once an interstitial ad has been requested
	 boolean intentAd = false;
	
	//Handles all GUI operations
	private GUIHandler guiThreadHandler = null;
	
	/**
	 * Message codes for GUIHandler; each must be distinct because handleMessage switches on them.
	 */
	private final int HANDLER_NOTIFICATION_MAKE_VISIBLE = 0;
	/**
	 * Connection codes handled like the others here; getBaseHandler hands this handler to the base
	 * class.
	 */
	private final int HANDLER_NOTIFICATION_CONNECTION_MESSAGE_ERR = 32;
	private final int HANDLER_NOTIFICATION_CONNECTION_MESSAGE_SUC = 33;
	private final int HANDLER_NOTIFICATION_LOW_BANDWIDTH = 2;
	private final int HANDLER_NOTIFICATION_DISMISS_MUSIC_AD = 3;
	private final int HANDLER_NOTIFICATION_LOGGED_IN = 4;
	private final int HANDLER_NOTIFICATION_ACCESS_APP = 5;
	/**
	 * Posted seven seconds after an ad is requested; ad listener callbacks remove it when they act
	 * first.
	 */
	private final int HANDLER_NOTIFICATION_INTERSTITIAL_TIMEOUT = 6;
	
	
	/**
	 * Mirrors whether the wake lock is held, so keepScreenOn acquires and releases it only in
	 * pairs.
	 */
	private boolean mKeepScreenOn = false;
	
	@Override public void onCreate(Bundle savedInstanceState) {
		// Must be set before super.onCreate so the base class leaves the layout to this activity.
		childWillSetLayout = true;
		// Called before super.onCreate, so the base class sets up without its dialog behaviour.
		super.disableDialogBehavior();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_view_layout);
		initializeWebView();
		initializeProgressDialog();
		navigatingOut = false;
		try {
			// Gets the ad unit id from the application meta-data; a missing package leaves an
			// empty id.
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getComponentName().getPackageName(), PackageManager.GET_META_DATA);
		  	ADMOB_INTERSTITIAL_PUBLISHER_ID  = (String) ai.metaData.get("ADMOB_INTERSTITIAL_PUBLISHER_ID");
		} catch (PackageManager.NameNotFoundException e) {
			ADMOB_INTERSTITIAL_PUBLISHER_ID ="";
		}

		mContext = this;
		// Connect tapjoy
		TapjoyConnect.getTapjoyConnectInstance(getApplicationContext());
		
		View backgroundView = findViewById(R.id.GenericWebViewRoot);
		backgroundView.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.loginscreenpatched));

		// The page can call back through the object named "login" (for example loginResponse or
		// AndroidGetElementById), which needs JavaScript enabled.
		theWebView.setWebViewClient(new LoginWebViewClient());
		theWebView.getSettings().setJavaScriptEnabled(true);
		theWebView.addJavascriptInterface(new LoginJavaScriptInterface(), "login");
		
		// Transparent so the login background drawable set on the root view shows through the
		// page.
		theWebView.setBackgroundColor(Color.TRANSPARENT);
		
		if (genericWebViewTitle != null) genericWebViewTitle.setVisibility(View.GONE);

		if (guiThreadHandler == null) {
			guiThreadHandler = new GUIHandler();
		} 
		// The touch listener for the hidden debug buttons is attached only when the base class has
		// already created a progress dialog.
		if (progressDialog != null) findViewById(R.id.GenericWebViewContent).setOnTouchListener(this);
		
		//Check connectivity unless its state is unknown
		CallaDexApplication app = (CallaDexApplication)getApplication();
		// Forces a fresh connectivity check unless the application flags its state as unknown.
		if (!app.callaDexConnectionUnknown) {
			app.forceCheckConnectivity();
		}
		
		// Login is deferred: performLogin runs only when the connection-success message arrives
		// while this is set.
		loginDelayed = true;
		if(progressDialog != null) {
			progressDialog.setMessage(getResources().getString(R.string.connecting));
		} else {
			progressDialog = new CustomeProgressBar(LoginViewActivity.this);
			progressDialog.show(getResources().getString(R.string.connecting));
			progressDialog.setCancelable(false);
		}
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Created here but not acquired; keepScreenOn acquires it from onResume while the progress
        // dialog shows.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "callaDexPM");
		Log.i("calladex", "running"+WebSessionController.isAppRunning);
		// The earlier value is logged before it is set to true for the running app.
		WebSessionController.isAppRunning = true;
	}	
	
	/**
	 * Loads stored state, fills WebSessionController with device details, then takes one of two
	 * paths. Without full auto sign-in it loads the index page in the web view. Otherwise it POSTs
	 * the credentials to i-login.php off the UI thread and renders the reply page, whose script
	 * reports the result through the JavaScript interface.
	 */
	private void performLogin() {
		CallaDexApplication app = (CallaDexApplication)getApplication();
		SharedPreferences settings = getSharedPreferences(CallaDexApplication.PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("callaDex_version_number", CallaDexApplication.VERSION_NUMBER);
		// Read and removed in the same commit, so the flag counts for one login only.
		last_close_controlled = settings.getInt("callaDexLastStopControlled", 0);
		editor.remove("callaDexLastStopControlled");
		editor.commit();
		
		autolog=settings.getBoolean("callaDex_auto_sign_in", false);
		user=settings.getString("callaDexUserName", null);
		pwd=settings.getString("callaDexUserPassword", null);
		
		rnd=settings.getBoolean("callaDexUserRandom", false);
		
		// A dummy account forces autolog off below, whatever the auto sign-in preference says.
		isDummy =settings.getBoolean("isDummy", true);
		
		cid=settings.getInt("callaDexLastSeenChannelID", 0);
		first_run=settings.getInt("callaDexFirstRun", 1);
		// Optional debug server override
		String debugServer = settings.getString("debugServerName", null);
		if (debugServer!=null) {
			WebSessionController.kSOCKETNAME = debugServer;			
			if(debugServer.length()>0&&(debugServer.substring(debugServer.length()-1).compareTo("/")!=0))
			{
				debugServer = debugServer +"/";
			}
			WebSessionController.kWEBPREFIX = "http://" + debugServer;			
			((TextView)findViewById(R.id.loginServerText)).setText(WebSessionController.kWEBPREFIX);
		}
		
		culture = Locale.getDefault().getLanguage();
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Both coordinates are 0 when location is not in use.
		lat = CallaDexApplication.usingLocation ? CallaDexApplication.userLocation.getLatitude() : 0 ;
		lon = CallaDexApplication.usingLocation ? CallaDexApplication.userLocation.getLongitude() : 0 ;
		// Marks location as already sent, so onLoggedInCorrectly does not send it a second time.
		if(CallaDexApplication.usingLocation) {
			CallaDexApplication.locationInfoSentAtLoginTime = true;
			Log.w("Location Services", "Location sent at login: lat: " +CallaDexApplication.userLocation.getLatitude()+ " and lon:"+CallaDexApplication.userLocation.getLongitude());
		}
		String size = this.getSize();
		
		WebSessionController.uDid = tm.getDeviceId();
		WebSessionController.model = android.os.Build.MANUFACTURER+" "+ android.os.Build.MODEL;
		WebSessionController.platform = "Android";
		WebSessionController.xlarge =  CallaDexUtilities.isXlargeDevice(LoginViewActivity.this);
		
		if (isDummy)
		{
			autolog = false;
		}
		
		// Any missing credential, or auto sign-in off, shows the index page so the user can sign
		// in on it.
		if (user == null || pwd == null || autolog == false ) {
			HTTPRequest request = constructIndexRequest();
			String toLoadURL = request.convertHTTPRequestURLToString();
			
			// After 15 seconds without a finished page, the dialog switches to the low-bandwidth
			// text. onPageFinished removes the message.
			Message tmp = guiThreadHandler.obtainMessage(HANDLER_NOTIFICATION_LOW_BANDWIDTH, null);
			guiThreadHandler.sendMessageDelayed(tmp, 15000);
			theWebView.loadUrl(toLoadURL);
			theWebView.setVisibility(View.VISIBLE);
		}
		else {
			// Credentials are marked as remembered here, so loginResponse keeps these rather than
			// copying them from the page.
			WebSessionController.userName = user;
			WebSessionController.userPassword = pwd;
			WebSessionController.rememberCredentials = true;
			WebSessionController.randomChannel = rnd;
			loginRequest = HTTPLibrary.getInstance().createRequest();
			loginRequest.setUrl(WebSessionController.kWEBPREFIX + "i-login.php");
			loginRequest.setMethod("POST");
				
			loginRequest.addParam("username", user);
			loginRequest.addParam("password", pwd);
			loginRequest.addParam("remember", "2");								
			
			loginRequest.addParam("random", rnd ? "1" : "0");
			loginRequest.addParam("cid", Integer.toString(cid));
			loginRequest.addParam("first_run",String.valueOf(first_run));
			loginRequest.addParam("model",android.os.Build.MANUFACTURER+" "+ android.os.Build.MODEL);
			loginRequest.addParam("platform","Android");
			loginRequest.addParam("platform_version", Integer.toString(android.os.Build.VERSION.SDK_INT));
			loginRequest.addParam("network", app.getInternetStatusString());
			loginRequest.addParam("size",size);
			
			String theVersion="error";
			try {
				PackageManager pm = getPackageManager();
				PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
				theVersion = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {}
			loginRequest.addParam("version",theVersion);
			loginRequest.addParam("ch_culture", culture);
			loginRequest.addParam("udid", tm.getDeviceId());
			loginRequest.addParam("lon", Double.toString(lon));
			
			loginRequest.addParam("lat", Double.toString(lat));
			
			// Same crash-report rule as constructIndexRequest: the last stop was not recorded and
			// this is not the first run. The defaults -1 and "" are sent when nothing was stored.
			if ((last_close_controlled==0)&&(first_run==0))
			{
				int lastPlayedChannelID = settings.getInt("callaDexLastPlayedChannelID", -1);
				String lastPlayedChannelURL = settings.getString("callaDexLastPlayedChannelURL", "");
				
				loginRequest.addParam("last_crash_cid", String.valueOf(lastPlayedChannelID));
				loginRequest.addParam("last_crash_url",lastPlayedChannelURL);
			}
			loginRequest.addParam("appid", String.valueOf(CallaDexApplication.APPID));

						
			if (progressDialog != null)
			{
				progressDialog.setMessage(getResources().getString(R.string.Logging));
			}
			else	
			{				
				progressDialog = new CustomeProgressBar(LoginViewActivity.this);				
				progressDialog.show(getResources().getString(R.string.Logging));
				progressDialog.setCancelable(false);	
			}
			
			// Same 15-second low-bandwidth warning as the index path, removed when the reply is
			// handled.
			Message tmp = guiThreadHandler.obtainMessage(HANDLER_NOTIFICATION_LOW_BANDWIDTH, null);
			guiThreadHandler.sendMessageDelayed(tmp, 15000);

			// The request runs on its own thread, and its answer is shown on the UI thread.
			final HTTPRequest request = loginRequest;
			// executeSynchronous blocks, so it runs on a new thread. The result is posted back to
			// guiThreadHandler because the WebView and dialog may only be touched on the UI
			// thread.
			new Thread() {
				public void run() {
					final boolean loggedIn = request.executeSynchronous();
					guiThreadHandler.post(new Runnable() {
						public void run() {
							if(loggedIn){
								// The reply page stays hidden while it loads. With kWEBPREFIX as
								// base URL, its relative links resolve against the server.
								theWebView.setVisibility(View.INVISIBLE);
								String message=request.getResult();
								theWebView.loadDataWithBaseURL(WebSessionController.kWEBPREFIX, message, "text/html", "utf-8","www.google.com");
							}		
			
							else	
							{
								// A failed request only dismisses the dialog; nothing else is
								// shown here.
								progressDialog.dismiss();		
							}				
							guiThreadHandler.removeMessages(HANDLER_NOTIFICATION_LOW_BANDWIDTH);				
						}
					});
				}
			}.start();
		}		
	}			
	
	/**
	 * Returns "xlarge" for extra-large screens and "normal" otherwise. It is sent as the "size"
	 * parameter.
	 */
	private String getSize(){
		String size = "normal";
		if(CallaDexUtilities.isXlargeDevice(mContext)){
			size="xlarge";		
		}
		return size;
	}
	
	/**
	 * Shows the terminal no-connection dialog. The message depends on whether the application has
	 * any network info, and OK finishes the activity.
	 */
	private void showNoConnectionMessage() {
		destroyProgressDialog();
		hideConnectionLostMessage();
		// Inherited flag; it is set so the base class knows a network error is already on screen.
		alreadyShowingNetworkError = true;
		CallaDexApplication app = (CallaDexApplication)getApplication();
		String msg;		
		if(app.appNetworkConnectionInfo==null){
			msg = getResources().getString(R.string.NoInternetNow);
		}
		else 
		{
			msg = getResources().getString(R.string.couldNotConnect);
		}				
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
		.setTitle(getResources().getString(R.string.note))
		.setCancelable(true)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				finish();
			}
		});
		AlertDialog alert = builder.create();		
		alert.show();
	}
	/**
	 * Acquires or releases the wake lock when the flag changes.
	 *
	 * @param keepScreenOn
	 */
	void keepScreenOn(boolean keepScreenOn) {
		// Acts only when the flag changes, so repeated calls neither acquire twice nor release a
		// lock that is not held.
		if (mKeepScreenOn != keepScreenOn) {
			mKeepScreenOn = keepScreenOn;
			if (keepScreenOn)
           		mWakeLock.acquire();
			else
				mWakeLock.release();
		}
	}
	
	@Override protected void onResume() {
		super.onResume();
		//keep screen ON
		if((progressDialog != null)&&(progressDialog.isShowing()))
		{
			keepScreenOn(true);
		}
		
	}
	
	@Override protected void onPause() {
		super.onPause();
		//Screen OFF
		keepScreenOn(false);
	}
	
	@Override protected void onDestroy() {
		destroyProgressDialog(); 
		// Detached so page callbacks no longer reach this finished activity.
		if(theWebView != null) theWebView.setWebViewClient(null);
		TapjoyConnect.getTapjoyConnectInstance(getApplicationContext()).finalize();
		if (mInterstitialAd != null)
		{
			mInterstitialAd.setAdListener(null);
		}
		// A pending ad timeout would otherwise call goToPlaybackView after destroy.
		guiThreadHandler.removeMessages(HANDLER_NOTIFICATION_INTERSTITIAL_TIMEOUT);
		super.onDestroy();
	}
	
	/**
	 * Back walks down navigatedDown. For example, at 1 it drops to 0 and reloads a freshly built
	 * index request. At 3 it goes to 2, calls goBack, and ends at 1. At 0 the case has no break,
	 * so control falls through to the default branch.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (navigatedDown != 0) {
					navigatedDown--; 
					if (navigatedDown == 0) {						
						HTTPRequest request = constructIndexRequest();
						String toLoadURL = request.convertHTTPRequestURLToString();
						Message tmp = guiThreadHandler.obtainMessage(HANDLER_NOTIFICATION_LOW_BANDWIDTH, null);
						guiThreadHandler.sendMessageDelayed(tmp, 15000);
						theWebView.loadUrl(toLoadURL);
					}
					else {
						theWebView.goBack();
						navigatedDown--;
					}
					returnValue = true;
					break;
				}
				
			// Reached by other keys and by back at depth 0; the base class decides.
			default: returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}
	
	/**
	 * Builds the GET for the index page with the same device, version, locale and location
	 * parameters as the login POST, but no credentials. It uses culture, lat, lon, cid and the
	 * other fields as performLogin last set them.
	 */
	private HTTPRequest constructIndexRequest() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		CallaDexApplication app = (CallaDexApplication)getApplication();
		SharedPreferences settings = getSharedPreferences(CallaDexApplication.PREFS_NAME, MODE_PRIVATE);			
		HTTPRequest request = HTTPLibrary.getInstance().createRequest();
		request.setUrl(WebSessionController.kIndexURL);
		request.setMethod("GET");
		request.addParam("random", rnd ? "1" : "0");
		request.addParam("cid", Integer.toString(cid));
		request.addParam("first_run", String.valueOf(first_run));
		
		request.addParam("model", android.os.Build.MANUFACTURER+" "+ android.os.Build.MODEL);
		request.addParam("platform", "Android");
		request.addParam("platform_version", Integer.toString(android.os.Build.VERSION.SDK_INT));
		request.addParam("network", app.getInternetStatusString());
		request.addParam("size", this.getSize());	
		String theVersion="error";
		try {
			PackageManager pm = getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
			theVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		request.addParam("version",theVersion);
		
		request.addParam("appid", String.valueOf(CallaDexApplication.APPID));
		
		request.addParam("ch_culture", culture);
		request.addParam("udid", tm.getDeviceId());
		request.addParam("lon", Double.toString(lon));
		request.addParam("lat", Double.toString(lat));
		if((last_close_controlled==0)&&(first_run==0))
		{
			int lastPlayedChannelID = settings.getInt("callaDexLastPlayedChannelID", -1);
			String lastPlayedChannelURL = settings.getString("callaDexLastPlayedChannelURL", "");
			request.addParam("last_crash_cid", String.valueOf(lastPlayedChannelID));
			request.addParam("last_crash_url",lastPlayedChannelURL);
		}
		return request;
	}
	
	/**
	 * Only a non-cancelled result with data from the forgot-password request is used. With
	 * RESULT_OK, its WEBVIEW_URL extra replaces the inherited viewURLAddress and is loaded.
	 * Without that extra, the previous address is reloaded.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_CANCELED && data != null) {
			Bundle extras = data.getExtras();
			switch(requestCode) {
				case LOGIN_RESULT_SIGNUP:
					if (resultCode == Activity.RESULT_OK) {
						//Load the returned URL into theWebView
						if (extras.getString("WEBVIEW_URL") != null) viewURLAddress = extras.getString("WEBVIEW_URL");
						if (viewURLAddress != null) theWebView.loadUrl(viewURLAddress);
					}
					break;
			}
		}
	}
	
	/**
	 * Runs three seconds after the welcome message. It sends the location if it was not sent at
	 * login, then requests an interstitial ad or goes straight on.
	 */
	private void onLoggedInCorrectly() {
		destroyProgressDialog(); 
		
		if(CallaDexApplication.usingLocation && !(CallaDexApplication.locationInfoSentAtLoginTime)) {
			Location location = CallaDexApplication.userLocation;
				
			HTTPRequest req = HTTPLibrary.getInstance().createRequest();
			req.setUrl(WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_UPDATE_LOCATION));
			req.setMethod("GET");
			req.addParam("lat", Double.toString(location.getLatitude()));
			req.addParam("lon", Double.toString(location.getLongitude()));
			req.addParam("sid", WebSessionController.sessionID);
			// Fire-and-forget: no callback is given, so the result is not checked.
			req.executeAsynchronous(null, 0);
			Log.w("Location Services", "Final location sent to server: lat: " +location.getLatitude()+ " and lon:"+location.getLongitude());
			CallaDexApplication.locationInfoSentAtLoginTime = true;
		}
		if (!isFinishing()){
			// The ad is requested only with the ADS_LAUNCH bit set and an even count other than 2.
			// For example, times 4 and 6 qualify, while 1, 2 and 3 do not.
			if(((WebSessionController.adsDisplay & WebSessionController.ADS_LAUNCH) != 0)&&((WebSessionController.times%2)==0)&&(WebSessionController.times!=2))
			{
				mInterstitialAd = new InterstitialAd(this, ADMOB_INTERSTITIAL_PUBLISHER_ID);
				AdRequest tr = new AdRequest();
				tr.addTestDevice("D554E0FDEA32CC764366731D463CE8F6"); // test ads

				mInterstitialAd.loadAd(tr);
				mInterstitialAd.setAdListener(new LoginInterstitialAdMobListener());
				Message tmp = guiThreadHandler.obtainMessage(HANDLER_NOTIFICATION_INTERSTITIAL_TIMEOUT, null);
				// If no ad callback arrives within seven seconds, the timeout message continues
				// without the ad.
				guiThreadHandler.sendMessageDelayed(tmp, 7000);
				// Marks that an ad flow started, so goToPlaybackView does not also open the tips
				// screen.
				intentAd = true;
			}
			else
			{		
				goToPlaybackView(false);
			}
		}
	}

	/**
	 * Starts playback and finishes this activity, then may start one more screen on top. On the
	 * first counted login that is the friends wizard; with an even count and a loaded ad, the ad
	 * is shown; with no ad flow, the tips screen opens. Once finish has run, isFinishing is true,
	 * so later calls from the timeout or ad callbacks do nothing.
	 */
	protected void goToPlaybackView(boolean adAvailable) {
		
		if (!isFinishing())
		{
			Intent playbackIntent = new Intent(this, PlaybackViewActivity.class);
			Log.i("LoginViewActivity", "Starting video activity");
			startActivity(playbackIntent);
			finish();
			
			if (WebSessionController.times==1)
			{
				Intent mIntent = new Intent(this, WizardFriendsViewActivity.class);
				mIntent.putExtra("WEBVIEW_DIALOG_LAYOUT", true);
				mIntent.putExtra("WEBVIEW_SHOWTITLE", true);
				// The extras ask the wizard for dialog layout with a "Social" title.
				mIntent.putExtra("WEBVIEW_TITLE", "Social");
				startActivity(mIntent);
				finish();
			}
			else if(((WebSessionController.times%2)==0)&&(adAvailable)){
				mInterstitialAd.show();
			}
			else if(!intentAd)
			{
				Log.w("calladex", "times ="+WebSessionController.times);
				Intent mintent = new Intent(this,BeforePlaybackViewActivity.class);
				String sUrl = WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_TUTORIAL_TIPS);
				Log.w("calladex", sUrl);
				// The tips screen gets the tutorial-tips query URL as its "URL" extra.
				mintent.putExtra("URL",WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_TUTORIAL_TIPS));
				
				startActivity(mintent);
				finish();
			}
		}
	}
	@Override
	protected void destroyProgressDialog() {
		// The wake lock is released with the dialog, since it is only held while a dialog shows.
		keepScreenOn(false);
		super.destroyProgressDialog();
	}
	
	@Override
	protected void showConnectionLostMessage(String str) {
		// The first connection loss while login is pending ends in the final dialog; later losses
		// use the base class's message.
		if (loginDelayed) {
			loginDelayed = false;
			showNoConnectionMessage();
		} else {
			super.showConnectionLostMessage(str);
		}
	};
	
	/**
	 * The base class works with this handler and its message codes.
	 */
	@Override protected Handler getBaseHandler(){
		return guiThreadHandler;
	}
	
	/**
	 * Created in onCreate on the UI thread, so every message it handles runs there and may touch
	 * views.
	 */
	private class GUIHandler extends Handler {
		@Override 
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HANDLER_NOTIFICATION_CONNECTION_MESSAGE_ERR:
					showConnectionLostMessage((String)msg.obj);
					break;
				case HANDLER_NOTIFICATION_CONNECTION_MESSAGE_SUC:
					if (loginDelayed) {
						performLogin();
					}
					break;
				case HANDLER_NOTIFICATION_LOW_BANDWIDTH:
					// Shown after the 15-second wait when no page or reply has finished.
					if(progressDialog != null)	progressDialog.setMessage(getResources().getString(R.string.LowBandwidth));							
					break;	
				// Goes straight to playback and closes the login screen.
				case HANDLER_NOTIFICATION_DISMISS_MUSIC_AD:
					Intent playbackIntent = new Intent(LoginViewActivity.this, PlaybackViewActivity.class);
					Log.w("LoginViewActivity", "Starting video activity");
					startActivity(playbackIntent);
					finish();
					break;
				case HANDLER_NOTIFICATION_LOGGED_IN:
					// Shows the welcome text, reopening the dialog if it was closed.
					if(progressDialog != null) {
						progressDialog.setMessage(getResources().getString(R.string.callaDexWelcome));
						if(!progressDialog.isShowing()){
							progressDialog.show();
						}
					}	
					navigatingOut = true;
					Message tmp = guiThreadHandler.obtainMessage(HANDLER_NOTIFICATION_ACCESS_APP, null);
					// The three-second pause keeps the welcome text visible before
					// onLoggedInCorrectly runs.
					guiThreadHandler.sendMessageDelayed(tmp, 3000);
					break;
				case HANDLER_NOTIFICATION_ACCESS_APP:					 
					onLoggedInCorrectly();
					break;
				case HANDLER_NOTIFICATION_INTERSTITIAL_TIMEOUT:
					goToPlaybackView(false);
					break;
				case HANDLER_NOTIFICATION_MAKE_VISIBLE:
					// Sent after a failed login so the form is usable again.
					destroyProgressDialog();
					theWebView.setVisibility(View.VISIBLE);
					break;
			}
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		
	}

	/**
	 * A tap inside a corner button sets and then clears its flag. Both flags must be set at once:
	 * the two buttons held together, or a finger lifted outside a button so its flag stays set.
	 * The coordinates come from the newest pointer, so the second finger of a two-finger press is
	 * tested.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		v.getId();
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) {
			float touchX = event.getX(event.getPointerCount()-1);	//The most recent (activated) pointer
			float touchY = event.getY(event.getPointerCount()-1);	//The most recent (activated) pointer
			Rect hr = new Rect();
			findViewById(R.id.leftLoginHiddenButton).getHitRect(hr);
			if (hr != null && hr.contains((int)touchX, (int)touchY)) leftButtonDown = true;
			findViewById(R.id.rightLoginHiddenButton).getHitRect(hr);
			if (hr != null && hr.contains((int)touchX, (int)touchY)) rightButtonDown = true;
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_2_UP) {
			float touchX = event.getX(event.getPointerCount()-1);	//The most recent (activated) pointer
			float touchY = event.getY(event.getPointerCount()-1);	//The most recent (activated) pointer
			Rect hr = new Rect();
			findViewById(R.id.leftLoginHiddenButton).getHitRect(hr);
			if (hr != null && hr.contains((int)touchX, (int)touchY)) leftButtonDown = false;
			findViewById(R.id.rightLoginHiddenButton).getHitRect(hr);
			if (hr != null && hr.contains((int)touchX, (int)touchY)) rightButtonDown = false;			
		}
		// Both flags are cleared before the dialog opens, so it opens once per gesture.
		if (leftButtonDown && rightButtonDown) {
			leftButtonDown = false;
			rightButtonDown = false;
			createInputDialog();
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * Asks for a debug server address. OK stores it and Cancel restores the defaults, and both
	 * re-run performLogin with the new server.
	 */
	private void createInputDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Debug server");
		alert.setMessage("Insert debug server address, or cancel for default");

		final EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  String value = input.getText().toString();	
		  if(value.toLowerCase().indexOf("http://")==0)
			{
			  value = value.substring(7);				  
			}
		  WebSessionController.kWEBPREFIX = "http://" + value;			
		  WebSessionController.kSOCKETNAME = value;
		  ((TextView)LoginViewActivity.this.findViewById(R.id.loginServerText)).setText(WebSessionController.kWEBPREFIX);
			SharedPreferences settings = getSharedPreferences(CallaDexApplication.PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("debugServerName", value);
			editor.commit();
			performLogin();
		  }
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
		  WebSessionController.kWEBPREFIX = WebSessionController.kDefaultWEBPREFIX;			
		  WebSessionController.kSOCKETNAME = WebSessionController.kDefaultSOCKETNAME;
		  ((TextView)LoginViewActivity.this.findViewById(R.id.loginServerText)).setText("");
			SharedPreferences settings = getSharedPreferences(CallaDexApplication.PREFS_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.remove("debugServerName");
			editor.commit();
			performLogin();
		  }
		});

		alert.show();		
	}
	
	/**
	 * Keeps navigation inside the service, tracks page depth for the back key, and drives the
	 * progress dialog around page loads.
	 */
	private class LoginWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading (WebView view, String url) {
			// The forgot-password page opens in its own activity; its result comes back through
			// onActivityResult.
			if (view == theWebView && url.contains("i-forgot_pswd")) {
				Intent genericWebIntent = new Intent(LoginViewActivity.this, ForgotPasswordViewActivity.class);
				genericWebIntent.putExtra("WEBVIEW_URL", url);
				startActivityForResult(genericWebIntent, LOGIN_RESULT_SIGNUP);
			} else if (!url.startsWith(WebSessionController.kWEBPREFIX) && !url.startsWith(WebSessionController.kDefaultWEBPREFIX)) {
				// Pages off the service (its server, and the default one that serves the index
				// page) open outside, away from the login interface
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					// No application can handle this link
				}
			} else {
				view.loadUrl(url);
			}
			// Always true: this method decides every link, so the WebView never loads one by
			// itself.
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (view == theWebView) {
				// The login reply page is hidden while it loads.
				if (url.contains("i-login.php")) {
					view.setVisibility(View.INVISIBLE);
				} else if(url.contains(WebSessionController.kIndexURL)) {
					// Reaching the index page resets the depth, so back from there goes to the
					// base class.
					navigatedDown = 0;
				} else if (url.contains(WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_RECOVER_PASSWORD)) || 
							((url.contains(WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_SUBMIT_SIGNUP)) &&
							 (theWebView.getUrl().contains("i-signup.php") ||
							  theWebView.getUrl().contains(WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_SUBMIT_SIGNUP)))))) {
					// Password recovery and a signup resubmitted from the signup form count as one
					// level below the index.
					navigatedDown = 1;
				} else if (url.contains(WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_SUBMIT_SIGNUP))) {
					navigatedDown++;
				} else {
					navigatedDown++;
				}
			
				// Every page start shows the loading message, creating the dialog if none exists.
				if (progressDialog != null) {
					progressDialog.setMessage(getResources().getString(R.string.loadingPleaseWait));
				} else {
					progressDialog = new CustomeProgressBar(LoginViewActivity.this.mContext);

					progressDialog.show(getResources().getString(R.string.loadingPleaseWait));
					progressDialog.setCancelable(false);
				}				
				System.out.println("empezando a cargar: " + url);
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Clears the low-bandwidth warning for this load.
			guiThreadHandler.removeMessages(HANDLER_NOTIFICATION_LOW_BANDWIDTH);	
			view.setVisibility(View.VISIBLE);
			// During the hand-off after login the dialog stays up with the welcome text.
			if(!(navigatingOut)){
				 destroyProgressDialog();
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
			// Shows the WebView error code and description in a dialog with no buttons.
			AlertDialog.Builder alert = new AlertDialog.Builder(LoginViewActivity.this);

			alert.setTitle("ReceivedError");
			alert.setMessage(errorCode +  ": " + description);
			alert.show();
		}
	}
	
	/**
	 * Methods the page calls through the "login" object. They do not run on the UI thread, so all
	 * view changes go through guiThreadHandler messages.
	 */
	final class LoginJavaScriptInterface {
		/**
		 * On "OK" (any case) it stores the session and preferences, copies cookies, and queues the
		 * welcome step. Any other status clears stored credentials and shows the form again. The
		 * remember and adsDisplay values must be decimal integers; otherwise parseInt throws
		 * before anything is committed.
		 */
		public void loginResponse(String status,String timeStamp, String sessionID, String userName, String email, String remember, String userID, String password,String adsDisplay, String isDummy){
			if (status.equalsIgnoreCase("OK")) {
				WebSessionController.sessionTimeStamp = timeStamp;
				WebSessionController.sessionID = sessionID;
				WebSessionController.userID = userID;
				WebSessionController.email = email;				
				// The page supplies credentials only when none are remembered; on the auto sign-in
				// path the stored ones stay.
				if (!WebSessionController.rememberCredentials) {
					WebSessionController.userName = userName;
					WebSessionController.userPassword = password;
					WebSessionController.rememberCredentials = (Integer.parseInt(remember) == 1);
					WebSessionController.randomChannel = false;
				}
				WebSessionController.userIsLoggedIn = true;
				WebSessionController.adsDisplay =Integer.parseInt(adsDisplay);
				WebSessionController.userIsDummy = isDummy.contentEquals("1");
				SharedPreferences settings = getSharedPreferences(CallaDexApplication.PREFS_NAME, MODE_PRIVATE);			
				SharedPreferences.Editor editor = settings.edit();
				
				// Unless the stored lastUser counts as this user, the stored login count is
				// reloaded, incremented and saved, and first run is cleared. Otherwise only the
				// in-memory count goes up and is not saved.
				if (!((settings.getString("lastUser", "0") != "0") &&( settings.getString("lastUser", "0")==WebSessionController.userID)))
				{	
					editor.putString("lastUser",WebSessionController.userID);
					WebSessionController.times = settings.getInt("times", 0);					
					WebSessionController.times ++;				
					editor.putInt("times", WebSessionController.times);
					editor.putInt("callaDexFirstRun", 0);
				}
				else
				{
					WebSessionController.times ++;				
				}
				editor.putBoolean("isDummy", WebSessionController.userIsDummy);
				// Remembered credentials turn auto sign-in on; otherwise they are removed and auto
				// sign-in is turned off.
				if (WebSessionController.rememberCredentials) {
					editor.putString("callaDexUserName", WebSessionController.userName);
					editor.putString("callaDexUserPassword", WebSessionController.userPassword);							
					editor.putBoolean("callaDex_auto_sign_in", true);
				} else {
					editor.remove("callaDexUserName");
					editor.remove("callaDexUserPassword");
					editor.putBoolean("callaDex_auto_sign_in", false);
				}
				editor.commit();
				
				// After a direct POST the session cookies live in the HTTP library, so they are
				// copied into the WebView. After a login inside the page they live in the WebView,
				// so they are copied the other way.
				if (autolog){
					List<Cookie> cookiesList =  HTTPLibrary.getInstance().cookieStore.getCookies();
					for(int i = 0; i < cookiesList.size(); i++){
						Cookie cookie = cookiesList.get(i);
						System.out.println("cookie number:" + i + " has name:"+ cookie.getName() + "and domain: "+ cookie.getDomain());
						CookieManager.getInstance().setCookie(WebSessionController.kWEBPREFIX, cookie.getName()+ "=" + cookie.getValue());
					}
				}
				else{
					String cookieFromServer = CookieManager.getInstance().getCookie(WebSessionController.kWEBPREFIX);
					if(cookieFromServer != null){
						// The cookie header is split on "; ". For example, "a=1; b=2" yields (a,
						// 1) and (b, 2). Each part must contain "=", since the index is used to
						// cut the name and value.
						String[] cookiesFromServer = cookieFromServer.split("; ");
						for(int i = 0; i < cookiesFromServer.length; i++){
							String cookieName = cookiesFromServer[i].substring(0, cookiesFromServer[i].indexOf("=") );
							String cookieValue = cookiesFromServer[i].substring(cookiesFromServer[i].indexOf("=")+1, cookiesFromServer[i].length() );
							HTTPLibrary.getInstance().setNewCookie(cookieName, cookieValue);
						}
					}
				}
				
				Message tmp = guiThreadHandler.obtainMessage(HANDLER_NOTIFICATION_LOGGED_IN, null);
				guiThreadHandler.sendMessage(tmp);
			} else {
				// Clears auto sign-in, the remembered credentials and the login count, so the next
				// start shows the form.
				SharedPreferences settings = getSharedPreferences(CallaDexApplication.PREFS_NAME, MODE_PRIVATE);			
				SharedPreferences.Editor editor = settings.edit();
				editor.remove("callaDexUserName");
				editor.remove("callaDexUserPassword");							
				editor.putBoolean("callaDex_auto_sign_in", false);
				editor.putInt("times", 0);
				editor.putString("lastUser","0");
				editor.commit();
				autolog = false;
				WebSessionController.userName = null;
				WebSessionController.userPassword = null;
				WebSessionController.rememberCredentials = false;
				WebSessionController.randomChannel = false;
				// The form is made visible again on the UI thread.
				Message tmp = guiThreadHandler.obtainMessage(HANDLER_NOTIFICATION_MAKE_VISIBLE, null);
				guiThreadHandler.sendMessage(tmp);
			}
		}		
		/**
		 * A channel id that is not an integer is ignored. The info URLs are relative to
		 * kWEBPREFIX, and the favourite flag is true only for exactly "1".
		 */
		public void playChannel(String play_chan_url_stream,String play_chan_url_small_info,String play_chan_url_info,String play_chan_favs,String play_chan_name, String play_chan_cid) {
			int cid;
			try {
				cid = Integer.parseInt(play_chan_cid);
			} catch (NumberFormatException e) {
				return;
			}
			PlaybackViewActivity.setNewChannel(play_chan_url_stream,WebSessionController.kWEBPREFIX+play_chan_url_small_info,WebSessionController.kWEBPREFIX+play_chan_url_info, play_chan_name, play_chan_favs.matches("1"), cid, false);
		}
		public void AndroidGetElementById(String elementName, String content) { 
			System.out.println("From Javascript: elementName:"+ elementName);
			if (elementName.compareToIgnoreCase("login_response") == 0) {
				// "[|]" splits on a literal pipe. The fields are, in order: status, timestamp,
				// session id, user name, email, remember, user id, password, ads display and
				// dummy. Java drops trailing empty fields, so an empty last field gives fewer than
				// ten parts and the call is ignored.
				String[] params = content.split("[|]"); 
				if (params.length >= 10) {
					loginResponse(params[0],params[1], params[2], params[3], params[4], params[5],params[6],params[7],params[8],params[9]);
				}
			}
		}
	}
	
	/**
	 * Ends the ad wait. Whichever callback fires first removes the timeout and moves on, and later
	 * calls do nothing once the activity is finishing.
	 */
	private class LoginInterstitialAdMobListener implements AdListener {
		
		@Override
		public void onReceiveAd(Ad arg0) {
			// Only this screen's own ad counts as available; any other ad goes on without it.
			if(arg0 == mInterstitialAd) {
				guiThreadHandler.removeMessages(HANDLER_NOTIFICATION_INTERSTITIAL_TIMEOUT);
				goToPlaybackView(true);
			}
			else
			{
				goToPlaybackView(false);				
			}
		}

		@Override
		public void onDismissScreen(Ad arg0) {
			guiThreadHandler.removeMessages(HANDLER_NOTIFICATION_INTERSTITIAL_TIMEOUT);
			goToPlaybackView(false);
		}

		@Override
		public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
			guiThreadHandler.removeMessages(HANDLER_NOTIFICATION_INTERSTITIAL_TIMEOUT);
			goToPlaybackView(false);
		}

		@Override
		public void onLeaveApplication(Ad arg0) {
			// Leaving the app cancels the timeout without moving on.
			guiThreadHandler.removeMessages(HANDLER_NOTIFICATION_INTERSTITIAL_TIMEOUT);
		}

		@Override
		public void onPresentScreen(Ad arg0) {
			System.out.println("onPresentScreen");	
		}
	}
}
