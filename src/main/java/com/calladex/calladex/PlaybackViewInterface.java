package com.calladex.calladex;

import android.os.Message;

/**
 * Interface that the PlaybackViewFragment will implement, the purpose of this
 * will be that it will be able to respond to commands from both the Activity and
 * Fragment containers. Most of the response in the  PlaybackViewFragment will
 * be described in this interface
 * 
 *
 */
public interface PlaybackViewInterface 
{
	/**
	 * Called when the parent activity is restarted
	 */
	public void onParentRestart();
	
	/**
	 * Called when the parent window gains or loses focus
	 * @param hasFocus
	 */
	public void onParentWindowFocusChanged(boolean hasFocus);
		
	/**
	 * @see PlaybackViewActivity#onResume
	 */
	public void onResume();	
	
	public void onAddRemoveFavButtonResponse(boolean success,
    		boolean adding,String message,int cid);
	
	/**
	 * This might handle when the user puts a new comment in the text view...
	 * @param success
	 * @param message
	 */
	public void onPostCommentResponse(boolean success,String message);
	
	/**
	 * Reset the buffering timer and the state in case it was set to ON_PAUSE
	 * because of a lost of focus
	 * View this better so that we only reset the timer to prevent the CPU of
	 * the device to lower down the performance
	 * @param stateNew
	 */
	public void onUpdatePlayingStatus(int stateNew,int stateOld);
	
	/**
	 * Response when the user clicked on a channel within the favorites
	 */
	public void onPlayChannelFromFavs();
	
	/**
	 * Displays a message coming from private chat
	 * @param msg
	 */
	public void onNotificationNewMessage(Message msg);
	
	/**
	 * Notification of channel starting or ending
	 */
	public void onNotificationResize();
	
	/**
	 * Our channel has change data in zapping, then we only need to reset the list
	 */
	public void onNotificationZappingListChanged();
	
	/**
	 * Our system has detected an error in the network, we need to display a message
	 * to the user, the parameter is the message that we should display.
	 */
	public void onNotificacionConnectionMessage(String errorMessage);
	
	public void onNotificacionCheckMonitStats();

	void onNotificationHideSlowConnection();

	void onNotificationPlayChannelDelayed();

	void onNotificationShowAd(Message msg);
	
	/**
	 * Response from the server with the social information
	 * @param success
	 * @param message
	 */
	void onSocialInfoServerResponse(boolean success, String message);
	
	public void onNotificacionSendPlaySuccess();
	
	public void onNotificacionRetryPlayBack();
	
	void onChannelStateUpdateResponse(boolean success, String message);
	
	void onNotificacionScreenUnlocked();
}
