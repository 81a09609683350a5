package com.calladex.calladex;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.calladex.audio.AndroidAudio;
import com.calladex.mplayerdroid.MPlayerController;
import com.calladex.mplayerdroid.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Process-wide state shared by all activities: the player, audio, connectivity flags, the current
 * UI handler and the user location. The fields are set from receivers, a background thread and the
 * location listener.
 */
public class CallaDexApplication extends Application {
	
	// Member Variables
	static final String VERSION_NUMBER = "2.81";
	static final String PREFS_NAME = "callaDexPrefs";
	
	// MPlayer, Audio, and connectivity stuff
	MPlayerController controller = null;
	
	boolean callaDexConnectionAvailability = false;
	boolean callaDexConnectionUnknown = true;
	NetworkInfo appNetworkConnectionInfo = null;
	
	// Audio player
	AndroidAudio audioPlayer = null;


	// Handler things
	private Handler	handler;
	public static final int HANDLER_NOTIFICATION_CONNECTION_ERROR = 32;
	public static final int HANDLER_NOTIFICATION_CONNECTION_SUCCESS = 33;
	
	// Global Broadcast Receivers
	private class ConnectionChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as connected, so the broadcast falls through to a full
			// connectivity check.
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			if (noConnectivity) {
				// notify the pieces of the app that have handlers
				if (handler != null) {
					Message msg = handler.obtainMessage(HANDLER_NOTIFICATION_CONNECTION_ERROR);
					msg.obj = getResources().getString(R.string.NoInternetNow);
					handler.sendMessage(msg);
				}
			}
			else {
				checkConnectivity();
			}
		}
	};
	
	private class PhoneChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (audioPlayer != null) {
				// Volume drops to 0 while ringing and returns to 100 at idle. Other states, such
				// as off-hook, leave it unchanged. Nothing happens until the audio player has been
				// created.
				if (extras.getString(TelephonyManager.EXTRA_STATE).compareToIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING) == 0) {
					audioPlayer.setVolume(	0);
				}
				else if (extras.getString(TelephonyManager.EXTRA_STATE).compareToIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE) == 0 ) {
					audioPlayer.setVolume(	100);
				}
			}						
		}
		
	};
	
	static final int APPID = 0;
	static final String PARAMS = "mplayer -gui android -ao android -vo android -hardframedrop -autosync 30 -lavdopts fast:skiploopfilter=all";

	// Keeping a global variable to the instance of the application
	static final float widthTantPercentDialogTablets = 0.666f;
	/**
	 * Set in onCreate, so this is null before the application object is created.
	 */
	private static CallaDexApplication instance;
	public static CallaDexApplication getInstance() {
		return instance;
	}
	
	// Other stuff that we need
	LocationManager locationManager;
	AppLocationListener locationListener;
	static Location userLocation = null;
	static boolean locationInfoSentAtLoginTime = false;
	static boolean usingLocation = false;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		controller = null;
		
		// Register the broadcast listener for the connection manager
		registerReceiver(new ConnectionChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		// this is for the audio
		registerReceiver(new PhoneChangeReceiver(), new IntentFilter(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		
		// initialise the location listener
	    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);//GPS, Geolocation;
	    // reset all location services things
	    userLocation = null;
	    locationInfoSentAtLoginTime = false;
	    usingLocation = false;
	    try // want to get for network stuff, when connectivity found
	    {
		    // Only the network provider is used. With minTime and minDistance of 0, updates arrive
		    // as often as the provider supplies them. If the provider is disabled at startup, no
		    // listener is created and locationListener stays null.
		    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		    {
		    	locationListener = new AppLocationListener();
		    	locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		    }
	    } catch (IllegalArgumentException iae) {
	    	
	    }
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		destroyPlayer();
		super.onTerminate();
	}
	
	/**
	 * The controller is cleared so that the next getter builds and starts a fresh one.
	 */
	private void destroyPlayer() {
		if (controller != null)
		controller.stopMPlayer();

		controller = null;
	}
	
	/**
	 * Both getters create both objects, so asking for either one also starts MPlayer.
	 * callMPlayerMain runs once per new controller.
	 */
	private void createMPlayerControllerAndAudio()
	{
		if (audioPlayer == null) {
			audioPlayer = new AndroidAudio();
		}
		if (controller == null) {
        	controller = new MPlayerController();
       	 	controller.callMPlayerMain(Utils.parseParams(PARAMS));
		}
	}
	
	public MPlayerController getMPlayerController() {
		createMPlayerControllerAndAudio();
		return controller;
	}
	
	public AndroidAudio getAudioPlayer() {
		createMPlayerControllerAndAudio();
		return audioPlayer;
	}
	
	/**
	 * This makes blocking network calls (DNS and a TCP connect to port 80), so it is only run from
	 * the thread in checkConnectivity. Any resolve or connect failure returns false.
	 */
	private boolean selfRequestRouteToHost(ConnectivityManager connManager, int networkType, String host)
	{
		boolean result = false;
		
		// For the mobile network we request a route to the host.
		// Otherwise, we just create a socket and try and connect to the site.
		if (networkType == ConnectivityManager.TYPE_MOBILE)
		{
			// lookupHost returns -1 when the name does not resolve.
			return connManager.requestRouteToHost(networkType, lookupHost(host));
		}
		else
		{
			// lets try and create a socket connection.
			try {
				Socket tmpSock = new Socket(host, 80);
				if (tmpSock.isConnected()) {
					tmpSock.close();
					result = true;
				}
				else {
					tmpSock.close();
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	private int lookupHost(String hostname) {
		int result = -1;
		InetAddress inetAddress;
		try {
			inetAddress = InetAddress.getByName(hostname);
		}
		catch(UnknownHostException e) {
			return result;
		}
		
		byte[] addrBytes;
		int addr;
		addrBytes = inetAddress.getAddress();
		addr=((addrBytes[3] & 0xff) << 24) | 
			 ((addrBytes[2] & 0xff) << 16) | 
			 ((addrBytes[1] & 0xff) << 8) | 
			 (addrBytes[0] & 0xff);
		result = addr;
		
		return result;
	}
	
	public void forceCheckConnectivity()
	{
		// makes sure that we go and update info regarding the connectivity.
		callaDexConnectionUnknown = true;
		// Resetting the flag first makes the next successful check post a success message again.
		checkConnectivity();
	}
	
	/**
	 * The lock only covers starting the thread. Each call runs its work on its own new thread, so
	 * checks can overlap.
	 */
	private synchronized void checkConnectivity()
	{
		// check that we have connectivity first, then use logic to see if we have callaDex connection
		// should probably run this in separate thread to not lock up, especially if sitting running in background.
		Thread tmpThread = new Thread() {
			
			public void run() {

				ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = connManager.getActiveNetworkInfo();
				if (info != null)
				{
					// need to set this as well. Something has changed.
					appNetworkConnectionInfo = info;
				}
				
				boolean noConnectivity = false;
				// Defaults to mobile. When no network is available, the probe still runs on the
				// mobile path and noConnectivity selects the error text.
				int typec = ConnectivityManager.TYPE_MOBILE;
				if (info != null)
				{
					typec = info.getType();
				}
				else if (connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
						&& connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable()) { // default to 3G if we have connectivity but no active network
					typec = ConnectivityManager.TYPE_MOBILE;
				}
				else if (connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
						&& connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isAvailable()){
					typec = ConnectivityManager.TYPE_WIFI;
				}
				else {
					noConnectivity = true;
				}
				callaDexConnectionAvailability = selfRequestRouteToHost(connManager, typec, WebSessionController.kSOCKETNAME);
				// A success message is posted only on the first check after the state was unknown.
				// Errors are posted on every failing check.
				if (callaDexConnectionUnknown) {
					sendConnectionSuccessToHandler();
				}
				callaDexConnectionUnknown = false;
				
				// if we dont have connectivity, or can't connect to callaDex, send something to the handler
				Handler handler = CallaDexApplication.this.handler;
				if (handler != null && (noConnectivity || callaDexConnectionAvailability == false)) {
					int errorMessageId = R.string.NoInternetNow;
					if (!noConnectivity)
					{
						errorMessageId = R.string.couldNotConnect;
					}
					
					// data connectivity has changed. send message to handler
					Message msg = handler.obtainMessage(HANDLER_NOTIFICATION_CONNECTION_ERROR);
					msg.obj = getResources().getString(errorMessageId);
					handler.sendMessage(msg);
				}
			}
		};
		tmpThread.start();
	}
	
	public String getInternetStatusString()
	{
		String texttoshow = "";
		// Returns an empty string until some check has seen an active network.
		if (appNetworkConnectionInfo != null) // should be the case at this point, theoretically
		{
			// The subtype name is preferred, and the type name is used when the subtype is null or
			// empty.
			if (appNetworkConnectionInfo.getSubtypeName() != null &&
					appNetworkConnectionInfo.getSubtypeName().compareToIgnoreCase("") != 0)
			{
				texttoshow = appNetworkConnectionInfo.getSubtypeName();
			}
			else
			{
				texttoshow = appNetworkConnectionInfo.getTypeName();
			}
		}
		return texttoshow;
	}
	
	/**
	 * Only the most recently set handler gets messages. Passing null stops all notifications.
	 */
	public void setHandler(Handler newHandler) {
		// change the handler to point to newhandler
		handler = newHandler;
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	private void sendConnectionSuccessToHandler()
	{
		Handler handler = this.handler;
		if (handler != null && callaDexConnectionAvailability == true)
		{
			Message msg = handler.obtainMessage(HANDLER_NOTIFICATION_CONNECTION_SUCCESS);
			handler.sendMessage(msg);
		}
	}
	
	/**
	 * Keeps the most accurate recent fix. Once the fix is within 100 m, it stops updates and
	 * reports the location once if the user is logged in.
	 */
	private class AppLocationListener implements LocationListener
    {
        public void onLocationChanged(Location location)
        {
			//sometimes the call of onLocationChanged to contain "old" Location objects (cached from an earlier session), 
            //even if the provider was using it's most up to date (with it's logic) procedure for location acquisition 
                         
        	// reject old locations
            if (System.currentTimeMillis() - location.getTime() > 1000 * 60 * 2) //2 minutes is the tollerance
            {
                Log.i("Location Services", "Got new location but it is outdated");
                return;
            }
                        
            // reject invalid locations
            if (!location.hasAccuracy())
            {
                Log.i("Location Services", "Got new location but it is invalid");
                return;
            }
            
            // check if it's a better location
            if ((userLocation == null) || (userLocation.getAccuracy() > location.getAccuracy()))
            {
                userLocation = location;
                Log.i("Location Services", "Found location at lat: " + location.getLatitude() + " and longitude: " + location.getLongitude());
                Log.i("Location Services", "New location accuracy " + location.getAccuracy());
                
                // Updates are requested only in onCreate, so after removal no further fixes arrive
                // for the life of the process.
                if (location.getAccuracy() <= 100.0f) // once location is accurate enough, remove the updates
                {
                	locationManager.removeUpdates(locationListener); // don't want to waste power checking location
                	// send the information to the server.
                	if (usingLocation == false)
                	{
                		// This guards the server report so it is sent at most once, until
                		// OUT_OF_SERVICE clears the flag.
                		usingLocation = true;
	                	// send the info when logged in and we haven't already sent it.
	        			if (WebSessionController.userIsLoggedIn == true && locationInfoSentAtLoginTime == false)
	        			{
	        				// sent the final location info to the server.
	        		        HTTPRequest req = HTTPLibrary.getInstance().createRequest();
	        		        req.setUrl(WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_UPDATE_LOCATION));
	        		        req.setMethod("GET");
	        		        req.addParam("lat", Double.toString(location.getLatitude()));
	        		        req.addParam("lon", Double.toString(location.getLongitude()));
	        		        req.addParam("sid", WebSessionController.sessionID);
	        		        req.executeAsynchronous(null, 0);
	        		        
	        		        Log.i("Location Services", "Final location sent to server: lat: " + location.getLatitude() + " and lon:"
	        		        							+ location.getLongitude());
	        			}
                	}
                }
            }
        }
       
        //**** Required Method Stubs (override)
        public void onProviderDisabled(String provider)
        {
               
        }
        public void onProviderEnabled(String provider)
        {
               
        }
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        	// if the location service stops working, we have to not send a location
        	if (status == LocationProvider.OUT_OF_SERVICE)
        	{
        		// remove the updates and set usingLocation to false
        		usingLocation = false;
        		// Clearing usingLocation here lets a later accurate fix report again, but only if
        		// updates are requested again.
        		locationManager.removeUpdates(locationListener);
        	}
        }
    }
}
