package com.calladex.calladex;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Main Activity representing the playback screen which includes the player area
 * and the social area. This is the one managing the entire player screen.
 * 
 * This activity includes two different fragments that must be kept isolated and
 * have their own life cycles. THey are the PlaybackViewFragment represented by
 * the mPlaybackFragment attribute, and the PlaybackSocialViewFragment
 * represented by the mSocialFragment attribute.
 * 
 */
public class PlaybackViewActivity extends BaseActivity 
{	
	/**
	 * Represents a message from the inner channels thread to the player
	 * window telling the state has been updated and UI should be updated
	 */
	public static final int HANDLER_NOTIFICATION_PLAYER_STATE         = 5;
	
	/**
	 * Represents a message telling the player that the list of channels for
	 * zapping has changed (either because it was loaded for the first time
	 * or because someone added or removed a channel from the list
	 */
	public static final int HANDLER_NOTIFICATION_ZAPPING_LIST_CHANGED = 9;
	
	// Notification from another thread 
	/**
	 * Message telling the Playback view it should redraw the screen
	 */
	public static final int HANDLER_NOTIFICATION_REDRAW 			  = 100;
	
	// Server responses
	public static final int HTTP_REQUEST_ADD_FAV                 	  = 2;
	public static final int HTTP_REQUEST_REMOVE_FAV                   = 3;
	public static final int HTTP_REQUEST_BEHAVIOR                 	  = 4;
	public static final int HTTP_REQUEST_POST_COMMENT                 = 8;
	public static final int HTTP_REQUEST_SOCIAL_INFO                  = 10;
	public static final int HTTP_REQUEST_CHANNEL_STATE 				  = 12;
	
	// Notification to restart from sub activity (i.e Private Chat)
	/**
	 * Message from subactivity to restart play because it was stopped in
	 * onStop. This normally happens after coming back from the usermenu
	 * or the private chat
	 */
	public static final int HANDLER_NOTIFICATION_CALL_PLAY_FAVORITE    = 6;
	
	/**
	 * Message from subactivity to give a new message of a private chat
	 * from the server
	 */
	public static final int HANDLER_NOTIFICATION_NEW_MESSAGE           = 7;
	
	public static final int HANDLER_NOTIFICATION_RESIZE                = 101;
	
	public static final int HANDLER_NOTIFICATION_CHECK_MONIT_STATUS    = 11;
	public static final int HANDLER_NOTIFICATION_HIDE_SLOW_CONNECTION   = 13;
	public static final int HANDLER_NOTIFICATION_PLAY_CHANNEL_DELAYED   = 14;
	public static final int HANDLER_NOTIFICATION_SHOW_AD                = 15;
	public static final int HANDLER_NOTIFICATION_SEND_PLAY_SUCCESS      = 16;
	public static final int HANDLER_NOTIFICATION_RETRY_PLAYBACK 		= 17;

	public static final int HANDLER_NOTIFICATION_SCREEN_UNLOCKED        = 18;

	public static final int HANDLER_NOTIFICATION_CONNECTION_MESSAGE 	= 32;

	public static final int HANDLER_NOTIFICATION_FULL_SCREEN = 19;
	
	/** 
	 * Playback fragment
	 */
	private static PlaybackViewFragment mPlaybackFragment = null;
	
	/** 
	 * Social fragment
	 */
	private static PlaybackSocialViewFragment mSocialFragment = null;
	
	/** 
	 * Indeed, this is the Handler which will receive the updates on the UI
	 */
	private Handler mRedrawHandler = null;
	
	/**
	 * The context, this might be necessary for ShowPopUpAddShortcut
	 */
	private Context mContext = null;
	
	public void onStop()
	{	
		ReceiverC2DM.isAppRunning = false;
		
		// Call the parent
		super.onStop();
	}
	
	public void onDestroy()
	{
		ReceiverC2DM.isAppRunning = false;
		
		// Call the parent
		super.onDestroy();
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		/**
		 * Call the parent class
		 */
		super.onCreate(savedInstanceState);
		
		/**
		 * Instantiate the basic content view for this activity
		 */
        setContentView(R.layout.playback_view_activity);
	
        // Get a reference to the playback fragment
        FragmentManager fm = getSupportFragmentManager();
        mPlaybackFragment = (PlaybackViewFragment) fm.
        		findFragmentById(R.id.playbackview_fragment);
        
        // Get a reference to the social fragment
        mSocialFragment = (PlaybackSocialViewFragment) fm.
        		findFragmentById(R.id.socialview_fragment);
        
        /**
         * Customize the fragments based on the orientation of the device
         */
        checkOrientation();
        
        /**
         * Initialize the playback fragment controller
         */
        mPlaybackFragment.onActivityCreated(savedInstanceState);
        
        /**
         * Register Playback as a mPlayer listener
         */
        mPlaybackFragment.registerAsMPlayerListener();
        
        /**
         * Let's enable c2dm if and only if the user is not dummy
         */
        if(!WebSessionController.userIsDummy)
        {
        	ReceiverC2DM.checkC2dmToken(this);
        }
        else
        {
        	ReceiverC2DM.deleteC2dmToken(this);
        }
        
        /**
         * Tell the application that we are running now
         */
        ReceiverC2DM.isAppRunning = true;
        
        /**
         * Keep a reference to the context
         */
        mContext = this;
        if(WebSessionController.times == 3)
        {
        	showPopUpAddShortcutDialog(this);
        }
	}
/**
 * Ask user if he wants to create an icon in homepage
 */	
	public void showPopUpAddShortcutDialog(Context context)
	{		
		// Create the dialog
		final CustomDialogPopUp dialog = new CustomDialogPopUp(context,true,true,
				getString(R.string.popUpAdsShortcut).toString());
		dialog.setCanceledOnTouchOutside(true);
		
		// on OK call Add Shortcut
		dialog.getOkButton().setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					
					String MYAPP = getApplicationContext().getPackageName();
					final String MYLAUNCH = MYAPP + ".LoginViewActivity";
					
					Resources appR = mContext.getResources();
					CharSequence AppName = appR.getText(appR.getIdentifier("app_name", "string", mContext.getPackageName()));
					
					Intent shortcutIntent = new Intent();
					shortcutIntent.setClassName(MYAPP, MYLAUNCH);
					shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Intent addIntent = new Intent();
					addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
					addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, AppName);
					addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(mContext, R.drawable.calladex_icon));
					addIntent.putExtra("duplicate", false);
					addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
					
					mContext.sendBroadcast(addIntent);
				}
		});
		dialog.getCancelButton().setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		dialog.show();
	}
		
	/**
	 * We will override this method because we want a special handling of
	 * when is the Playback window focused
	 */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	super.onWindowFocusChanged(hasFocus);
    	mPlaybackFragment.onParentWindowFocusChanged(hasFocus);
    	
    	// Let's see if it has social fragment
    	if(mSocialFragment != null)
    		mSocialFragment.onParentWindowFocusChanged(hasFocus);
    }
        
    public static void setNewChannel(String streamURL,String smallInfoAddress,
			String largeInfoAddress,String channelName,
			boolean isFavorite,int channelID,boolean reset)
    {
    	// Set the new channel to the mPlayBackFragment
    	mCurrentChannel = PlaybackViewFragment.setNewChannel(streamURL, smallInfoAddress, largeInfoAddress, channelName, isFavorite, channelID, reset);
    	
    	// Check if we will need to update the social fragment
    	if(mSocialFragment != null)
    		mSocialFragment.setNewChannel(mCurrentChannel);
    }
    
    // Current channel to be displayed
    private static Channel mCurrentChannel;
    public static Channel getCurrentChannel()
    {
    	return mCurrentChannel;
    }
    
    /*
     * Handles restart
     */
    public void onRestart()
    {
    	super.onRestart();
    	ReceiverC2DM.isAppRunning = true;
    	
        mPlaybackFragment.onParentRestart();
        
    	// Check if we will need to restart the social fragment
    	if(mSocialFragment != null)
    		mSocialFragment.onParentRestart();
    }
    
    /**
     * Forward the resume to both fragments
     */
    @Override
    public void onResume()
    {
        // Call super class
        super.onResume();
        
        mPlaybackFragment.onResume();
        
    	// Check if we will need to resume the social fragment
    	if(mSocialFragment != null)
    		mSocialFragment.onResume();
    }
        
    /**
     * This is how we will respond to update UI
     * @return the handler receiving the UI updates
     */
    protected Handler getBaseHandler()
    {
    	if(mRedrawHandler == null)
    		mRedrawHandler = new RefreshHandler();
    	
    	return mRedrawHandler;
    }
        
    /**
     * Defines what to do with key events
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
    	boolean handledKey = false;
    	
    	/**
    	 * Delegate the key stroke to the Playback window
    	 */
	    switch (keyCode)
  	    {
	    	case KeyEvent.KEYCODE_MENU:
	    		handledKey = mPlaybackFragment.onKeyMenu();
	    		break;
	    	case KeyEvent.KEYCODE_BACK:
	    		handledKey = mPlaybackFragment.onKeyBack();
	    		break;
	    	case KeyEvent.KEYCODE_SEARCH:
	    		handledKey = mPlaybackFragment.onKeySearch();
	    		break;
  	    }
	    
	    // Let's pass the key events to the super class if the key was
	    // not handled, so that key volume up and volume down gets
	    // processed
	    if(handledKey)
	    	return true;
	    else
	    	return super.onKeyDown(keyCode, event);
	}
    
    @SuppressWarnings("static-access")
	class RefreshHandler extends Handler
	{
        @Override
        public void handleMessage(Message msg)
        {        	
        	switch (msg.what)
        	{
        	// Response from sending behavior information to the server, nothing to do
			case HTTP_REQUEST_BEHAVIOR:
	        	break;
        	case HTTP_REQUEST_ADD_FAV:
        		onAddRemoveFavButtonResponse(msg.arg1 == 1, true, (String) msg.obj,msg.arg2);
        		break;
        	case HTTP_REQUEST_REMOVE_FAV:
        		onAddRemoveFavButtonResponse(msg.arg1 == 1, false, (String) msg.obj,msg.arg2);
        		break;
        	case HTTP_REQUEST_POST_COMMENT:
        		onPostCommentResponse(msg.arg1 == 1, (String) msg.obj);
        		break;
        	case HANDLER_NOTIFICATION_PLAYER_STATE:
        		onUpdatePlayingStatus(msg.arg1,msg.arg2);
        		break;
        	case HANDLER_NOTIFICATION_CALL_PLAY_FAVORITE:
        		onPlayChannelFromFavs();
        		break;
        	case HANDLER_NOTIFICATION_NEW_MESSAGE:
        		onNotificationNewMessage(msg);
        		break;
        	case HANDLER_NOTIFICATION_ZAPPING_LIST_CHANGED:
        		onNotificationZappingListChanged();
        		break;
        	case HTTP_REQUEST_SOCIAL_INFO:
        		onSocialInfoServerResponse(msg.arg1 == 1, (String) msg.obj);
        		break;
        	case HANDLER_NOTIFICATION_RESIZE:
        		onNotificationResize();
        		break;
        	case HANDLER_NOTIFICATION_CONNECTION_MESSAGE:
        		onNotificacionConnectionMessage((String) msg.obj);
        		break;
        	case HANDLER_NOTIFICATION_CHECK_MONIT_STATUS:
        		onNotificacionCheckMonitStats();
        		break;
        	case HTTP_REQUEST_CHANNEL_STATE:
        		onChannelStateUpdateResponse(msg.arg1 == 1, (String) msg.obj);  
        		break;
        	case HANDLER_NOTIFICATION_SEND_PLAY_SUCCESS:
        		onNotificacionSendPlaySuccess();
        		break;
        	case HANDLER_NOTIFICATION_PLAY_CHANNEL_DELAYED:
        		onNotificationPlayChannelDelayed();
        		break;
        	case HANDLER_NOTIFICATION_SHOW_AD:
        		onNotificationShowAd(msg);
        		break;
        	case HANDLER_NOTIFICATION_HIDE_SLOW_CONNECTION:
        		onNotificationHideSlowConnection();
        		break;
        	case HANDLER_NOTIFICATION_RETRY_PLAYBACK:
        		onNotificacionRetryPlayBack();
        		break;
        	case HANDLER_NOTIFICATION_SCREEN_UNLOCKED:
        		onNotificacionScreenUnlocked();
        		break;
        	default:
        	}	        	
        }
    }
    
	/**
	 * Whenever we receive a response about a fav we will let the 
	 * other fragments know about this change
	 * @param adding
	 */
    private void onAddRemoveFavButtonResponse(boolean success,
    		boolean adding, String message,int cid)
    {
    	mPlaybackFragment.onAddRemoveFavButtonResponse(success,
    			adding,message,cid);
    	if(mSocialFragment != null)
    		mSocialFragment.onAddRemoveFavButtonResponse(success,
    				adding, message,cid);
    }
    
    /**
     * Tells the fragments that they have to respond to the user's post comment
     * @param success
     * @param message
     */
    private void onPostCommentResponse(boolean success, String message)
    {
    	mPlaybackFragment.onPostCommentResponse(success, message);
    	if(mSocialFragment != null)
    		mSocialFragment.onPostCommentResponse(success, message);
    }
    
    /**
     * Whenever the player state changes we need to tell the socialView to
     * update the new state
     * @param newState
     */
    private void onUpdatePlayingStatus(int newState,int oldState)
    {
    	mPlaybackFragment.onUpdatePlayingStatus(newState,oldState);
    	if(mSocialFragment != null)
    		mSocialFragment.onUpdatePlayingStatus(newState,oldState);
    }
    
    /**
     * Whenever PlayFavorite button was pressed in the social view, we have
     * to let it know
     */
    private void onPlayChannelFromFavs()
    {
    	mPlaybackFragment.onPlayChannelFromFavs();
    	if(mSocialFragment != null)
    		mSocialFragment.onPlayChannelFromFavs();
    }
    
    /**
     * Notify the mPlaybackFragment that we have a new message from a
     * Private Chat
     * @param msg
     */
    private void onNotificationNewMessage(Message msg)
    {
    	mPlaybackFragment.onNotificationNewMessage(msg);
    	if(mSocialFragment != null)
    		mSocialFragment.onNotificationNewMessage(msg);
    }
    
    /**
     * Notification hat the unity of the player changed and we
     * also need to change the scale on the social as well
     */
    private void onNotificationResize()
    {
    	mPlaybackFragment.onNotificationResize();
    	if(mSocialFragment != null)
    		mSocialFragment.onNotificationResize();
    }
    
    private void onNotificationZappingListChanged()
    {
    	mPlaybackFragment.onNotificationZappingListChanged();
    	if(mSocialFragment != null)
    		mSocialFragment.onNotificationZappingListChanged();
    }
    
    private void onNotificacionConnectionMessage(String message)
    {
    	mPlaybackFragment.onNotificacionConnectionMessage(message);
    	if(mSocialFragment != null)
    		mSocialFragment.onNotificacionConnectionMessage(message);
    }
    
    private void onNotificacionCheckMonitStats()
    {
    	mPlaybackFragment.onNotificacionCheckMonitStats();
    	if(mSocialFragment != null)
    		mSocialFragment.onNotificacionCheckMonitStats();
    }

	public void onNotificationHideSlowConnection() 
	{
		mPlaybackFragment.onNotificacionCheckMonitStats();
    	if(mSocialFragment != null)
    		mSocialFragment.onNotificacionCheckMonitStats();
	}
	
	public void onNotificationPlayChannelDelayed()
	{
		mPlaybackFragment.onNotificationPlayChannelDelayed();
    	if(mSocialFragment != null)
    		mSocialFragment.onNotificationPlayChannelDelayed();
	}

	public void onNotificationShowAd(Message msg) 
	{
		mPlaybackFragment.onNotificationShowAd(msg);
    	if(mSocialFragment != null)
    		mSocialFragment.onNotificationShowAd(msg);
	}
	
	public void onNotificacionSendPlaySuccess()
	{
		mPlaybackFragment.onNotificacionSendPlaySuccess();
    	if(mSocialFragment != null)
    		mSocialFragment.onNotificacionSendPlaySuccess();
	}

	public void onNotificacionRetryPlayBack()
	{
		mPlaybackFragment.onNotificacionRetryPlayBack();
    	if(mSocialFragment != null)
    		mSocialFragment.onNotificacionRetryPlayBack();
	}
	
	public void onNotificacionScreenUnlocked()
	{
		mPlaybackFragment.onNotificacionScreenUnlocked();
    	if(mSocialFragment != null)
    		mSocialFragment.onNotificacionScreenUnlocked();
	}

    private void onSocialInfoServerResponse(boolean success,String response)
    {
    	mPlaybackFragment.onSocialInfoServerResponse(success, response);
    }
    
    /**
     * Prints the response of the channel state check
     * @param isSignedIn
     * @param message
     */
    private void onChannelStateUpdateResponse(boolean isSignedIn, String message)
    {
    	System.out.println("This is the monit response: " + message);
    }
    
    /**
     * Only assign proportional weights between fragments 
     * if this is on a large device
     */
    private void checkOrientation()
    {
    	Configuration configuration = getResources().getConfiguration();
    	updateVisibilitiesUsingOrientation(configuration);   	
    }
    
    private void updateVisibilitiesUsingOrientation(Configuration configuration)
    {
    	boolean isXlarge = CallaDexUtilities.isXlargeDevice(this);
    	boolean isLandscape = configuration.orientation == 
    							Configuration.ORIENTATION_LANDSCAPE;
    	View socialView = mSocialFragment.getView();
    	if(isLandscape && isXlarge)
    		socialView.setLayoutParams(new LinearLayout.
    				LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 3));
    	else
    		socialView.setLayoutParams(new LinearLayout.
    			LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0));
    }
    
    /**
     * Forward configuration changes and update the fragment weights
     */
    public void onConfigurationChanged(android.content.res.Configuration newConfig)
    {
    	mPlaybackFragment.onConfigurationChanged(newConfig);
    	super.onConfigurationChanged(newConfig);
    	updateVisibilitiesUsingOrientation(newConfig);
    }
    
}
