/*
 * Shows three server-backed WebViews (all comments, comments for the current channel, and
 * connected friends), which segmented buttons switch between, along with a text field and
 * Facebook/Twitter buttons for posting a comment. Pages come from URLs built by
 * WebSessionController. When certain pages finish loading, the WebViewClient injects JavaScript
 * calls. Their results come back through the JavaScript interface on a WebView background thread,
 * which only stores flags and counts and then posts messages to mHandler, so icons and the Friends
 * label change on the UI thread. Posting a comment sends an asynchronous HTTP request whose finish
 * or fail callback also goes through mHandler. onCreateView must run before the update methods,
 * setNewChannel and onClick, because they use the views and the handler it assigns.
 */
package com.calladex.calladex;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.calladex.calladex.WebSessionController.Http_Query_Types;

/**
 * Acts as the playback activity's social pane, the click listener for its own buttons, and the
 * listener for the comment-posting HTTP request.
 */
public class PlaybackSocialViewFragment extends Fragment implements PlaybackViewInterface,View.OnClickListener,HTTPRequestListener{
	
	/***
	 * callback:
	 * - SocialWebViewClient
	 * - mHandler	
	 */
	
	public static final int HTTP_REQUEST_UPDATE_SOCIAL = 0;
	/**
	 * Request-type codes passed to executeAsynchronous and echoed back to onHTTPRequestFinished
	 * and onHTTPRequestFailed. In this class only HTTP_REQUEST_POST_COMMENT is ever sent.
	 */
	public static final int HTTP_REQUEST_POST_COMMENT = 1;
    
    /**
     * Values for Message.what handled by mHandler. They start at 100, so they stay apart from the
     * request-type codes above.
     */
    public static final int UPDATE_SOCIAL_BUTTONS = 100;
    public static final int UPDATE_FROM_POST_COMMENT_FINISHED = 101;
    public static final int UPDATE_FROM_POST_COMMENT_FAILED = 102;
    public static final int UPDATE_NEW_MESSAGES = 103;
	
	/**
	 * Assigned in onCreateView only when the inflated layout contains the matching view id. The
	 * update methods and the handler use these without a null check.
	 */
	private WebView allCommentsLandscape ;
	private WebView channelCommentsLandscape ;
	private WebView friendsLandscape ;
	
	
	private Channel mCurrentChannel = null;
	
	/**
	 * Written by the JavaScript interface from a WebView thread and read on the UI thread; true
	 * only when the page reported exactly "1".
	 */
	private Boolean mFbConnected = false;
	private Boolean mTwConnected = false;
	
	/**
	 * Whether the user has chosen to post to each network. They decide the platform code sent with
	 * a comment and are reset to the connected state whenever the page reports stats.
	 */
	private Boolean mFbSet = false;
	private Boolean mTwSet = false;
	
	/**
	 * Unread-message count reported by the friends page; 0 means the Friends label shows no
	 * number.
	 */
	private Integer mNewMessages =0;
	
	final float alpha_on = 1.0f;
	final float alpha_off = 0.6f;
	
	private LinearLayout mWebViews ;
	private LinearLayout mPostCommentLandscape;
	
	private ImageButton mFacebookIButton = null;
	private ImageButton mTwitterIButton = null;
	private EditText mEditText = null;
	private SegmentedControlButton mFriendsSegmentedbutton = null;
	
	/**
	 * One instance shared by the all-comments and friends views, exposed to their pages under the
	 * name "sociallandscape".
	 */
	Object mJavaScriptInterface = null;
	/**
	 * Application context, used to build the social-login intent and to get the input method
	 * service.
	 */
	private Context mContext = null;
	
	/**
	 * Created inside onCreateView on the UI thread, so handleMessage runs there even when messages
	 * come from WebView or HTTP threads.
	 */
	private Handler mHandler = null;
	
	

	
    @Override
    public void onParentWindowFocusChanged(boolean hasFocus)
    {}
	
    @Override
    public void onParentRestart()
    {}
	
	/**
	 * Reloads the all-comments and friends pages on every resume. The channel view is not reloaded
	 * here, so it keeps its last page until setNewChannel is called.
	 */
	@Override
    public void onResume()
    {
    	super.onResume();
    	
    	updateAllCommentsLandscape();
    	updateFriendsLandscape();
    }
	
 // Initial setup and creation interface
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			            Bundle savedInstanceState) 
    {
    	View v = null;
    	
    	// attachToRoot is false because the fragment manager adds the returned view to the
    	// container itself.
    	v = inflater.inflate(R.layout.playback_social_view_fragment_layout, container, false);
		

    	//----------------------------------------------
        //--------- START:  Landscape objects -------------
        
    	mJavaScriptInterface	= new SocialLandscapeJavaScriptInterface();
    	
        View tmpView; 
        
        tmpView = v.findViewById(R.id.AllCommentsWebView);
      	 // Comparing with the current field skips a second setup if the same view object is found
      	 // again. A fresh inflate always yields a new object, so the setup runs.
      	 if(tmpView != null && tmpView != allCommentsLandscape)
         {	 
        	 allCommentsLandscape = (WebView)tmpView;
        	 if(allCommentsLandscape != null)
  	   		 {
  	   			// JavaScript must be on for the injected "javascript:" calls in onPageFinished and
  	   			// for the page to reach the interface.
  	   			allCommentsLandscape.getSettings().setJavaScriptEnabled(true);
  	   			allCommentsLandscape.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
  	   			allCommentsLandscape.setWebChromeClient(new CallaDexUtilities.AlertHelperWebChromeClient(getActivity()));
  	   			allCommentsLandscape.setWebViewClient(new SocialWebViewClient());
  	   			allCommentsLandscape.setBackgroundColor(Color.BLACK);
  	   			// The interface is added to this view and to the friends view but not to the
  	   			// channel view, so only these two pages can call androidgetelementbyd or
  	   			// unreadmessages.
  	   			allCommentsLandscape.addJavascriptInterface(mJavaScriptInterface, "sociallandscape");
  	   			
        	 	updateAllCommentsLandscape();
  	   		 }
        }
         
        
        
       tmpView = v.findViewById(R.id.ChannelCommentsWebView);
      	 if(tmpView != null && tmpView != channelCommentsLandscape)
         {
      		channelCommentsLandscape = (WebView)tmpView;
           	 if(channelCommentsLandscape != null)
     	   		 {
     	   			channelCommentsLandscape.getSettings().setJavaScriptEnabled(true);
     	   			channelCommentsLandscape.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
     	   			channelCommentsLandscape.setWebChromeClient(new CallaDexUtilities.AlertHelperWebChromeClient(getActivity()));
     	   			channelCommentsLandscape.setWebViewClient(new SocialWebViewClient());
     	   			channelCommentsLandscape.setBackgroundColor(Color.BLACK);
     	   			
     	   			// May return without loading if neither a cached channel nor the activity's
     	   			// current channel exists yet.
     	   			updateChannelCommentsLandscape();
     	   			
     	   		 }
                        
        	 
         }
      
   
      	      	
      	  tmpView = v.findViewById(R.id.FriendsCommentsWebView);
      	  if(tmpView != null && tmpView != friendsLandscape)
         {	 
      		friendsLandscape = (WebView)tmpView;
      		if(friendsLandscape != null)
 	   		 {
 	   			friendsLandscape.getSettings().setJavaScriptEnabled(true);
 	   			friendsLandscape.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
 	   			friendsLandscape.setWebChromeClient(new CallaDexUtilities.AlertHelperWebChromeClient(getActivity()));
 	   			friendsLandscape.setWebViewClient(new SocialWebViewClient());
 	   			friendsLandscape.setBackgroundColor(Color.BLACK);
 	   			friendsLandscape.addJavascriptInterface(mJavaScriptInterface, "sociallandscape");
 	   			
      		updateFriendsLandscape();
 	   		 }
                 
      
       }
      	      	
      	 // The segmented buttons are wired only when this container exists. onClick later looks up
      	 // the three web views through it.
      	 mWebViews = (LinearLayout)v.findViewById(R.id.WebViews);
      	 if(mWebViews != null)
       {
      		 v.findViewById(R.id.AllSegmentedButton).setOnClickListener(this);
      		 v.findViewById(R.id.ChannelSegmentedButton).setOnClickListener(this);
      		 v.findViewById(R.id.FriendsSegmentedButton).setOnClickListener(this);
      		 // Kept so the UPDATE_NEW_MESSAGES handler can relabel it with the unread count.
      		 mFriendsSegmentedbutton =  (SegmentedControlButton)v.findViewById(R.id.FriendsSegmentedButton);
       }
      

      	 // The Facebook and Twitter buttons and the text field are looked up only when the
      	 // post-comment row is in the layout.
      	 mPostCommentLandscape = (LinearLayout)v.findViewById(R.id.PostCommentLandscape);
      if(mPostCommentLandscape != null)
      {
     	 mFacebookIButton = (ImageButton)v.findViewById(R.id.FacebookImageButton);
      	mTwitterIButton = (ImageButton)v.findViewById(R.id.TwitterImageButton);
      	
      	 mFacebookIButton.setOnClickListener(this);
      	mTwitterIButton.setOnClickListener(this);
      	 mEditText =  (EditText) mPostCommentLandscape.findViewById(R.id.PostCommentTextLandscape);
      	 v.findViewById(R.id.PostCommentButtonLandscape).setOnClickListener(this);
      
      
      }
      //-------------     END:   Landscape objects ----------------
      //----------------------------------------------
      
      mContext = getActivity().getApplicationContext();
              
      
     // Receives the requests to update the UI that the JavaScript interface and the HTTP callbacks
     // post, and applies them on the UI thread.
     mHandler = new Handler()
     {
    	  public void handleMessage(Message msg) 
		   {
			  switch(msg.what)
		      {
		      	// Repaints both network icons from the connected flags the page just reported,
		      	// which also resets the user's selection.
		      	case UPDATE_SOCIAL_BUTTONS:
		      	{
		      		if(mFacebookIButton!=null)
		      			setOpacityFacebookIButton();
		      		if(mTwitterIButton!=null)
		      			setOpacityTwitterIButton();
		      	
		      		break;
		      	}
		      	case UPDATE_FROM_POST_COMMENT_FINISHED:
		        {
		      		// reset EditText, refresh CommentsWebView
		      		mEditText.setText("");
		      		// Both comment views reload so the posted comment appears. The friends view is
		      		// left alone.
		      		allCommentsLandscape.reload();
		      		channelCommentsLandscape.reload();
		      
		      		break;
		        }
		      	case UPDATE_FROM_POST_COMMENT_FAILED:
		      	{
		      		// in the case of fail on posting comment, nothing to update except resetting the EditText
		      		mEditText.setText("");
		      		
		      		break;
		      	}
		      	case UPDATE_NEW_MESSAGES:
		      	{
		      		// For example, a count of 3 gives "Friends (3)" and a count of 0 gives plain
		      		// "Friends".
		      		if(mNewMessages!=null && mNewMessages!= 0)
		      			mFriendsSegmentedbutton.setText("Friends ("+String.valueOf(mNewMessages)+")");
		      		if(mNewMessages==0)
		      			mFriendsSegmentedbutton.setText("Friends");
		      		break;
		      	}
		      	
		      }

		   }
     };
     
      return v;
    }
    
    
    //============================ Calls passed on by the activity ======================
    public void onAddRemoveFavButtonResponse(boolean success, boolean adding, String message, int cid) {
		
	}
	/**
	 * These PlaybackViewInterface callbacks have empty bodies, so the activity's notifications
	 * change nothing in this pane.
	 */
	public void onPostCommentResponse(boolean success, String message) {
		
	}
	public void onSocialInfoServerResponse(boolean success, String message) {
		
	}
	public void onChannelStateUpdateResponse(boolean old_state, String new_state) {
		
	}
	public void onUpdatePlayingStatus(int pos, int duration) {
		
	}
	public void onPlayChannelFromFavs() {
		
	}
	public void onNotificationNewMessage(Message msg) {
		
	}
	public void onNotificationResize() {
		
	}
	public void onNotificationZappingListChanged() {
		
	}
	public void onNotificacionConnectionMessage(String mString) {
		
	}
	public void onNotificacionCheckMonitStats() {
		
	}
	public void onNotificationHideSlowConnection() {
		
	}
	public void onNotificationPlayChannelDelayed() {
		
	}
	public void onNotificacionSendPlaySuccess() {
		
	}
	public void onNotificacionRetryPlayBack() {
		
	}
	public void onNotificacionScreenUnlocked() {
		
	}
	// == notif ad ==
	public void onNotificationShowAd(Message msg) {
		
	}
	//==============================================================================

	//======================= JavaScriptInterface ===========================
	//
	/***
	 * this is a two-way interworking between the HTML-javascript side and the JAVA side
	 * javascript is tracking back to JAVA via androidgetelementbyd
	 * usually, HTML side is using it in onpageloaded like [ view.loadUrl("javascript:getfbtwitter_stats();");]
	 */
	final class SocialLandscapeJavaScriptInterface 
	{
	    /**
	     * The page calls this with "1" or another value for each network. Any value other than
	     * exactly "1" counts as not connected. It only sets the flags and posts
	     * UPDATE_SOCIAL_BUTTONS, because it runs off the UI thread.
	     */
	    public void androidgetelementbyd(String fb, String tw, String new_messages) 
	    {
	    	Log.i("devlog","coming back!!!");
	    	if(fb.equals("1"))
	    		mFbConnected = true;
	    	else
	    		mFbConnected = false;
	    	
	    	if(tw.equals("1"))
	    		mTwConnected = true;
	    	else
	    		mTwConnected = false;
	    	
	    	Message msg = new Message();
			msg.what =  UPDATE_SOCIAL_BUTTONS;
			mHandler.sendMessage(msg);
	    
	    }

	    /**
	     * Integer.parseInt reads a decimal string, for example "5" gives 5. A non-numeric string
	     * throws NumberFormatException before any message is posted.
	     */
	    public void unreadmessages(String number)
	    {
	    	Integer temp = Integer.parseInt(number);
	    	if(temp != null)
	    		mNewMessages = temp;
	    	
	    	Log.i("devlog","new MESSAGESS!!!");
	    	Message msg = new Message();
			msg.what =  UPDATE_NEW_MESSAGES;
			mHandler.sendMessage(msg);
	    }
	}
	

	/**
	 * Loads the comments URL with no cid, which onPageFinished recognises as the all-comments page
	 * and answers by requesting the Facebook/Twitter stats.
	 */
	private void updateAllCommentsLandscape()
	{
		String url;
  		url = WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_COMMENTS);
        allCommentsLandscape.loadUrl(url);
	}
	
	/**
	 * Loads the connected-users page, which onPageFinished follows with a request for the
	 * unread-message count.
	 */
	private void updateFriendsLandscape()
	{
		String url;
  		url = WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_CONNECTED_USERS);
        friendsLandscape.loadUrl(url);
	}
	
	private void updateChannelCommentsLandscape()
	{
		// Without a channel yet there is nothing to load; setNewChannel loads it later.
		if(mCurrentChannel == null)
		{
			mCurrentChannel = PlaybackViewActivity.getCurrentChannel();
		}
		
		if(mCurrentChannel == null)
		{
			Log.i("callaDex error", "app should not be here");
			return;
		}
		
		String url;
		url = WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_COMMENTS);
        // For example, channel id 42 gives the comments URL followed by "?cid=42". The "cid" in it
        // is what stops onPageFinished from asking this page for stats.
        url = url+"?cid="+mCurrentChannel.getID();
		channelCommentsLandscape.loadUrl(url);
	}
		
	 /**
	  * Shared by all three views. It keeps the server's pages inside the WebViews and sends other
	  * links to external apps.
	  */
	 private class SocialWebViewClient extends WebViewClient 
	 {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) 
	        {
	            // A non-server link is handed to whatever app handles ACTION_VIEW. If none exists,
	            // it is only logged. Returning true in both cases stops the WebView from loading
	            // it.
	            if(!isServerUrl(url))
	            {
	            	try
	            	{
	            		view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	            	}
	            	catch(ActivityNotFoundException e)
	            	{
	            		Log.i("devlog","no activity for url");
	            	}
	            	return true;
	            }
	            view.loadUrl(url);
	            // A server link to reload_friends.php also refreshes the friends view with the
	            // connected-users query, besides loading in its own view.
	            if(url.contains("reload_friends.php"))
	            {
	            	String new_url = WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_CONNECTED_USERS);
       	            friendsLandscape.loadUrl(new_url);
	            }
	         	return true;
	        }
	        
	        /**
	         * A URL counts as the server's only if its scheme is http or https and its host
	         * matches the comments query's host, ignoring case. A mailto link fails the scheme
	         * check, and an https link to another host fails the host check.
	         */
	        private boolean isServerUrl(String url)
	        {
	        	Uri target = Uri.parse(url);
	        	Uri base = Uri.parse(WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_COMMENTS));
	        	String scheme = target.getScheme();
	        	if(scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")))
	        		return false;
	        	return target.getHost() != null && target.getHost().equalsIgnoreCase(base.getHost());
	        }
	        
	        @Override
	        public void onPageFinished(WebView view, String url)
	        {
	        		// Only the all-comments page (i-comments.php without "cid") asks for stats.
	        		// The result comes back through androidgetelementbyd.
	        		if(url.contains("i-comments.php") && !url.contains("cid"))
	        		{
	        			view.loadUrl("javascript:getfbtwitter_stats();");
	        			Log.i("devlog","loading javascript, fb twitter stats!!");
	        		}
	        		
	        		if(url.contains("i-connected_users.php"))
	        		{
	        			// The connected-users page is asked for its unread count, which comes back
	        			// through unreadmessages.
	        			view.loadUrl("javascript:getnewmessages();");
	        			Log.i("devlog","loading javascript, new messages!!");
	        		}
	        }
	 }
	 
	 
	 //=======================================================
	 //=========== HTTPRequest watches here ==============
	 //=======================================================
	 
	public void onHTTPRequestFinished(int requestType,HTTPRequest request) 
    {
    	// UI work for a finished post is posted to mHandler rather than done in this callback.
    	switch(requestType)
    	{
    		case HTTP_REQUEST_UPDATE_SOCIAL:
    		{
    			
    			break;
    		}
    		case HTTP_REQUEST_POST_COMMENT:
    		{
    			Message msg = new Message();
				msg.what =  UPDATE_FROM_POST_COMMENT_FINISHED;
				mHandler.sendMessage(msg);
    			
    			break;
    		}
    	
    	}
    }
    
    /**
     * A failed post only clears the text field. The comment views are not reloaded.
     */
    public void onHTTPRequestFailed(int requestType,HTTPRequest request) 
    {
    	switch(requestType)
    	{
    		case HTTP_REQUEST_UPDATE_SOCIAL:
    		{
    						
    			break;
    		}
    		case HTTP_REQUEST_POST_COMMENT:
    		{
    			Message msg = new Message();
				msg.what =  UPDATE_FROM_POST_COMMENT_FAILED;
    			mHandler.sendMessage(msg);
    			
    			break;
    		}
    	}
    }
    
    /**
     * Flips the Facebook selection and its icon. onClick reaches this only when Facebook is
     * connected.
     */
    private void toggleFbIButtonState()
    {
    	if(mFbSet)
		{
			mFacebookIButton.setBackgroundResource(R.drawable.facebook_icon_trans);
			mFbSet = false;
		}
		else
		{
			mFacebookIButton.setBackgroundResource(R.drawable.facebook_icon);
			mFbSet = true;
		}
    }
    
    /**
     * Flips the Twitter selection and its icon. onClick reaches this only when Twitter is
     * connected.
     */
    private void toggleTwIButtonState()
    {
    	if(mTwSet)
		{
			mTwitterIButton.setBackgroundResource(R.drawable.twitter_icon_trans);
			mTwSet = false;
		}
		else
		{
			mTwitterIButton.setBackgroundResource(R.drawable.twitter_icon);
			mTwSet = true;
		}
    }
    
    /**
     * Makes the Facebook selection match the connected state, so each stats report overwrites any
     * toggle the user made.
     */
    private void setOpacityFacebookIButton()
    {
    	if(mFbConnected)
	    {
	    	mFacebookIButton.setBackgroundResource(R.drawable.facebook_icon);
	    	mFbSet = true;
	    }
	    else
	    {
	    	mFacebookIButton.setBackgroundResource(R.drawable.facebook_icon_trans);
	    	mFbSet = false;
	    }
    }
    
    /**
     * Same as the Facebook version, for the Twitter flags and icon.
     */
    private void setOpacityTwitterIButton()
    {
    	if(mTwConnected)
	    {
    		mTwitterIButton.setBackgroundResource(R.drawable.twitter_icon);
	    	mTwSet = true;
	    }
	    else
	    {
	    	mTwitterIButton.setBackgroundResource(R.drawable.twitter_icon_trans);
	    	mTwSet = false;
	    }
    }
	 
	/**
	 * Caches the channel for later posts and channel reloads, then loads its comments at once.
	 * This needs channelCommentsLandscape to have been assigned in onCreateView.
	 */
	public void setNewChannel(Channel chann)
	{
		mCurrentChannel = chann;
		String url;
  		url = WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_COMMENTS);
        url = url+"?cid="+mCurrentChannel.getID();
        channelCommentsLandscape.loadUrl(url);
	}
	
	/**
	 * Opens the social-login page in GenericWebViewActivity as a dialog without a title. It uses
	 * the fragment's startActivity, so the fragment must be attached.
	 */
	public void openSocialLoginsActivity()
	{
		Intent socialLoginsIntent = new Intent().setClass(mContext, GenericWebViewActivity.class);
		socialLoginsIntent.putExtra("WEBVIEW_SHOWTITLE", false);
		socialLoginsIntent.putExtra("WEBVIEW_TITLE", "Connect to...");
		socialLoginsIntent.putExtra("WEBVIEW_DIALOG_LAYOUT", true);
		socialLoginsIntent.putExtra("WEBVIEW_URL", WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_SOCIAL_LOGINS));
		startActivity(socialLoginsIntent);
		
	}
	
	 public void onClick(View v) 
	 {
		 switch(v.getId())
	     {
		 	 // Each segmented button shows one web view and hides the other two. The post row is
		 	 // visible for All and Channel.
		 	 case R.id.AllSegmentedButton:
		  	 {
		  		mWebViews.findViewById(R.id.AllCommentsWebView).setVisibility(View.VISIBLE);
      		    mWebViews.findViewById(R.id.ChannelCommentsWebView).setVisibility(View.GONE);
      		    mWebViews.findViewById(R.id.FriendsCommentsWebView).setVisibility(View.GONE);
      		    mPostCommentLandscape.findViewById(R.id.PostCommentLandscape).setVisibility(View.VISIBLE);
		  		break;
		  	 }
		  		
			 case R.id.ChannelSegmentedButton:
			 {
				mWebViews.findViewById(R.id.AllCommentsWebView).setVisibility(View.GONE);
	      		mWebViews.findViewById(R.id.ChannelCommentsWebView).setVisibility(View.VISIBLE);
	      		mWebViews.findViewById(R.id.FriendsCommentsWebView).setVisibility(View.GONE);
	      		mPostCommentLandscape.findViewById(R.id.PostCommentLandscape).setVisibility(View.VISIBLE);
		  		break;
		  	 }
				
	
			 case R.id.FriendsSegmentedButton:
			 {
				mWebViews.findViewById(R.id.AllCommentsWebView).setVisibility(View.GONE);
	      		mWebViews.findViewById(R.id.ChannelCommentsWebView).setVisibility(View.GONE);
	      		mWebViews.findViewById(R.id.FriendsCommentsWebView).setVisibility(View.VISIBLE);
	      		mPostCommentLandscape.findViewById(R.id.PostCommentLandscape).setVisibility(View.GONE);
	      		
	      		// we have to toggle off the keyboard, because it is now getting hidden
		  		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		    	// The window token comes from the text field so its keyboard is dismissed while
		    	// the post row is gone.
		    	imm.hideSoftInputFromWindow(mPostCommentLandscape.findViewById(R.id.PostCommentTextLandscape).getApplicationWindowToken(), 0);
		  		break;
		  	 }
			
			case R.id.FacebookImageButton:
			{
				// While not connected, a tap opens the login page instead of changing the
				// selection.
				if(mFbConnected)
				{
					toggleFbIButtonState();
			  	}
		  		else
		  		{
		  			openSocialLoginsActivity();
		  		}
		  		break;
		  	
			}	
			 case R.id.TwitterImageButton:
			{
				if(mTwConnected)
				{
					toggleTwIButtonState();
			  	}
			  	else
			  	{
			  		openSocialLoginsActivity();
			  	}
				break;
			}	
		  	 case R.id.PostCommentButtonLandscape:
		  	 {
		  		
		  		 // Only an exactly empty text is ignored. Whitespace-only text is still sent.
		  		 if(!mEditText.getText().toString().equals(""))
			  		 {
		  			 
		  				HTTPRequest request = HTTPLibrary.getInstance().createRequest();
		  				request.setUrl(WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_SOCIAL_COMMENT));
		   
		  				// Falls back to the playback screen's current channel.
		  				if(mCurrentChannel == null)
		  				{
		  			  		mCurrentChannel = PlaybackViewActivity.getCurrentChannel();
		  				}

		  				String platform;
		  				
		  				// Platform code from the selections: Twitter only gives "1", Facebook only
		  				// gives "2", both give "3", and neither gives "0".
		  				if(mTwSet)
				  		{
		  					platform = "1";
		  					if(mFbSet)
		  						platform = "3";
		  				}
		  				else if(mFbSet)
		  					platform = "2";
		  				else
		  				platform = "0";		 
		  
		  				request.addParam("platform", platform);
		  				request.addParam("cid", Integer.toString(mCurrentChannel.getID()));
		  				request.addParam("message", mEditText.getText().toString());
		  				request.addParam("uid", WebSessionController.userID);
		  				
		  				request.setMethod("GET");
		  
		  				request.addParam("cid", Integer.toString(mCurrentChannel.getID()));
		   
		  				// The request type comes back with the result, so onHTTPRequestFinished or
		  				// onHTTPRequestFailed picks the matching handler message. The text stays
		  				// in the field until then.
		  				request.executeAsynchronous(this, HTTP_REQUEST_POST_COMMENT);
		  
		  		 }
		  		 
		  		 break;
		  	 }
		  		
	     }
	 }

}
