/*
 * Runs the channel playback screen: it drives an MPlayerController through numbered GUI events,
 * tracks the player in a small state machine that allows up to three automatic start attempts, and
 * reports select, play, stop, success and error events to the web service through asynchronous
 * HTTPRequests. Channel choice flows through static state shared by all instances
 * (zappingChannelsList, currentChannel, playingState), filled by setNewChannel and by an
 * off-screen WebView whose JavaScript bridge delivers the zapping list. Work from player
 * callbacks, JavaScript bridges and HTTP callbacks is posted as messages on the activity's
 * handler, and the interface methods further down carry out the matching UI work. The navigation,
 * favourites and comments overlays are plain views switched between VISIBLE and INVISIBLE, and
 * they are rebuilt on each orientation change.
 */
package com.calladex.calladex;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.calladex.audio.AndroidAudio;
import com.calladex.mplayerdroid.IMPlayerAndroidInterfaceListener;
import com.calladex.mplayerdroid.MPlayerController;
import com.calladex.mplayerdroid.Utils;
import com.calladex.opengl.GLSurfaceView;
import com.calladex.calladex.WebSessionController.Http_Query_Types;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;

/**
 * Serves as the click listener for the navigation and header buttons, as the player's message
 * listener, as the listener for its own favourite, comment and channel-state requests, and as the
 * PlaybackViewInterface implementation.
 */
public class PlaybackViewFragment extends Fragment implements 
View.OnClickListener, 
IMPlayerAndroidInterfaceListener.IMPlayerAndroidMessageListener, 
HTTPRequestListener, 
PlaybackViewInterface {

	/**
	 * Playback states held in playingState. The *_CALLED values mark a request sent to the
	 * controller whose outcome has not arrived yet, and setUIPlayerState logs transitions that do
	 * not follow the expected order.
	 */
	static final int NOT_PLAYING = 3;
	static final int PLAY_CALLED = 1;
	static final int PAUSE_CALLED = 4;
	static final int PAUSED = 5;
	static final int PLAYING = 2;
	static final int INITIAL_STATE = 0;
	static final int STOP_CALLED = 6;

	static final int TVLIST_FAVORITES = 2;
	static final int TVLIST_SEARCH = 1;
	
	/**
	 * Chooses whether the controller and audio output come from the application object (true) or
	 * are created here and started with an init string; onDestroy stops the player only in the
	 * second case.
	 */
	static boolean useCallaDexApplication = true;
	private static final boolean STOP_WHEN_BACKGROUND = true;

	private PowerManager.WakeLock mWakeLock;

	/**
	 * Counts onCreate calls since the last controlled shutdown. Because it is static, a recreated
	 * fragment sees a value above one, which keeps haveDefaultChannel false. onPause or onDestroy
	 * reset it to zero when shutting down, so the shutdown steps run once.
	 */
	private static int _instance_index=0;

	/**
	 * Static zapping state that outlives any single fragment. The list starts with index 0 plus
	 * the favourites, which setZappingChannels inserts at position 1, and other channels follow.
	 * zappingListIndex is the unbounded index moved by next and previous, and
	 * zappingPositionInList is that index mapped into the list by calculateZappingPositionInList.
	 * nFavs counts the favourites in the head.
	 */
	private static Vector<Channel> zappingChannelsList=null;
	private static int zappingListIndex=0;
	private static int zappingPositionInList=0;
	private static int nFavs=0;

	/**
	 * currentChannel is the channel shown and played. playingChannelID is the ID last reported as
	 * playing, or 0 when nothing is, so each channel's play event goes to the server once.
	 * toPlayChannel carries a favourite picked in the favourites page from the JavaScript thread
	 * to playChannelFromFavs.
	 */
	private static Channel currentChannel=null;
	private static int playingChannelID=0;
	private static int playingState=INITIAL_STATE;
	private static Channel toPlayChannel=null;
	
	private AdView adMobVideoAd;

	/**
	 * haveDefaultChannel makes the next onResume start currentChannel directly; when
	 * activityRestartedWithNewChannel is true, onParentRestart skips event 1.
	 */
	boolean haveDefaultChannel = false;
	boolean activityRestartedWithNewChannel = false;

	private MPlayerController controller = null;
	AndroidAudio audioPlayer=null;
	GLSurfaceView surfaceView=null;
	private Handler mRedrawHandler=null;	
	private HTTPRequest addRemoveFavoriteRequest;
	private HTTPRequest behaviorRequest;
	private HTTPRequest postCommentRequest;

	private TextView playerMessages;
	private WebView infoWebView;
	private WebView infoWebViewLandscape;
	public WebView zappingWebView;
	private ImageButton callaDexButton;
	private ImageButton favoritesButton;
	private ImageButton fullScreenButton;
	private TextView channelTitle;
	private LinearLayout favoritesView;
	private LinearLayout navigationControlsView;
	private LinearLayout webCommentsView;
	private LinearLayout monitView;
	
	/**
	 * Auto-monitor bookkeeping shared by startAutoMonit and checkAutoMonitStatus: position in the
	 * channel list, channels counted good this pass, retries of the current channel, its status (1
	 * counts as good), and the number of finished passes, which picks the next list category.
	 */
	int currentCheckedChannelIndex= 0;
	int totalGoodCheckedChannelStatus = 0;
	int currentCheckedChannelRetryCount = 0;
	int currentCheckedChannelStatus = 0;
	int monitScanCounter = 0;
	boolean autoMonitStarted = false;
	boolean autoMonitPaused = false;
	String currentCheckedURL = null;

	/**
	 * videoAdEnabled follows the ad listener and gates the ad shown on a channel change;
	 * indexZapping and numberChannelsZapping count channels received from the zapping page against
	 * the total it announced.
	 */
	private boolean videoAdEnabled=false;
	private int indexZapping=0;
	private int numberChannelsZapping=0;
	public boolean zappingListIsLoaded=false;
	private boolean isFullScreen=false;
	private Button mButtonFullScreen=null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Ads are requested only when adsDisplay has the ADS_VIDEO bit; otherwise adMobVideoAd
		// stays null and no listener ever sets videoAdEnabled.
		View v = inflater.inflate(R.layout.playback_view_fragment_layout, container, false);
		ImageView bandwidthIcon = (ImageView)v.findViewById(R.id.BandwidthAnimationView);
		// The antenna animation runs while a start is pending and is stopped by setUIPlayerState
		// once PLAYING arrives or the attempts run out.
		bandwidthIcon.setImageResource( R.drawable.antenna_animation );
		if ( (WebSessionController.adsDisplay & WebSessionController.ADS_VIDEO) != 0 ) {
			adMobVideoAd = (AdView)v.findViewById(R.id.adMobVideoAd); // Look up the AdView 
			adMobVideoAd.setAdListener(new PlaybackViewAdMobListener());
			adMobVideoAd.loadAd(new AdRequest() );
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// Views are bound before checkOrientation because it rebuilds navigationControlsView and
		// sets visibilities on the cached views.
		updateMembersFromLayout();
		checkOrientation();

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onParentWindowFocusChanged(boolean hasFocus) {
		// Restarts the pending-start animation when the window regains focus while a start is
		// still outstanding (PLAY_CALLED).
		if ( hasFocus ) {
			if (playingState == PLAY_CALLED ) {
				ImageView bandwidthIcon = (ImageView)this.getView().findViewById(R.id.BandwidthAnimationView);
				AnimationDrawable frameAnimation = (AnimationDrawable)bandwidthIcon.getDrawable();
				bandwidthIcon.setVisibility(View.VISIBLE);
				frameAnimation.start();
			}
		} else  {
			Log.i("focusdebug", "Saliendo del focus?¿");
		}
	}

	@Override
	public void onParentRestart() {
		// Marks the GUI visible again and, unless a new channel was chosen meanwhile, sends event
		// 1; the flag is cleared on every call.
		controller.guiIsVisible( 1 );
		if (!activityRestartedWithNewChannel) {
			controller.guiSetEvent( 1 );
		}
		activityRestartedWithNewChannel = false ;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Static counter: only the first creation after a reset can set haveDefaultChannel below.
		_instance_index++;

		addRemoveFavoriteRequest = null;
		behaviorRequest = null;

		// Zapping vector
		if (zappingChannelsList == null ) {
			zappingChannelsList = new Vector<Channel>();
		}

		// A channel with a non-zero ID that was set before the first instance existed, for example
		// through setNewChannel, is started by onResume.
		if ( currentChannel != null && currentChannel.getID() != 0 && _instance_index <= 1 ) {
			haveDefaultChannel = true;
		}

		// Fetch mPlayer controller and backend
		if ( mRedrawHandler == null ) {
			// Requires the host activity to be a PlaybackViewActivity; every later message posted
			// by this fragment goes through this handler.
			mRedrawHandler = ((PlaybackViewActivity) this.getActivity()).getBaseHandler();
		}

		// Makes the hardware volume keys adjust the music stream used for playback.
		this.getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Get a new controller
		if (controller == null) {
			boolean useapp = false;
			// The application's controller and audio output are used only when its class name
			// contains "CallaDex"; otherwise a private controller and AndroidAudio are built.
			if (useCallaDexApplication) {
				Application app = this.getActivity().getApplication();
				if (app.getClass().getName().indexOf("CallaDex") != -1)
					useapp = true;
			}

			if ( useapp ) {
				CallaDexApplication app = (CallaDexApplication) this.getActivity().getApplication();
				controller = app.getMPlayerController();
				audioPlayer = app.getAudioPlayer();
			} else {
				controller = new MPlayerController();
				audioPlayer = new AndroidAudio();
			}
		}

		mRedrawHandler.sendMessage( mRedrawHandler.obtainMessage(PlaybackViewActivity.HANDLER_NOTIFICATION_REDRAW) );

		if (!useCallaDexApplication) {
			// Init mplayer library
			String mplayerInitString = "mplayer -gui android -ao android -vo android -hardframedrop -autosync 30 "+
			"-lavdopts fast:skiploopfilter=all" ;
			// Without the shared application player, MPlayer is started here with the options
			// string split by Utils.parseParams.
			controller.callMPlayerMain(Utils.parseParams(mplayerInitString));
		} else {
			// An already playing shared controller is told GL is disabled while this new fragment
			// has no surface yet.
			if (controller.isPlaying()) {
				controller.glIsDisabled( 1 );
				// The video view is only found in onActivityCreated, so a new fragment has none yet
				if (surfaceView != null)
					surfaceView.containingActivityToBackground();
			}
		}

		// Register us as mplayer message listener
		registerAsMPlayerListener();

		// Wakelock
		mWakeLock = ((PowerManager)getActivity().getSystemService(Context.POWER_SERVICE)).newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "callaDexPM");

		// Get list of channels from server
		zappingChannelsGetList();

		mRedrawHandler.sendMessage( mRedrawHandler.obtainMessage(PlaybackViewActivity.HANDLER_NOTIFICATION_REDRAW) );

		// Screen-off and user-present broadcasts keep screenOff up to date and trigger a restart
		// after unlock; onDestroy unregisters the receiver.
		IntentFilter tmpfilter = new IntentFilter (Intent.ACTION_USER_PRESENT);
		tmpfilter.addAction(Intent.ACTION_SCREEN_OFF);
		lockScreenReceiver = new LockScreenChangeReceiver();
		this.getActivity().registerReceiver(lockScreenReceiver,tmpfilter);
	}

	/**
	 * Hands the controller the current surface (still null before onActivityCreated), the audio
	 * output and this fragment as message listener.
	 */
	public void registerAsMPlayerListener() {
		controller.guiIsVisible( 1 );
		controller.setMPlayerListeners(surfaceView, audioPlayer, this);
	}

	public void setIsFullScreen(boolean state) {
		isFullScreen=state;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Shows the surface, takes the wake lock and falls back to non-GL mode when the surface
		// has no GL environment.
		controller.guiIsVisible( 1 );
		surfaceView.setSurfaceVisibility(true);
		keepScreenOn(true);

		if (!surfaceView.hasGLEnvironment() ) {
			controller.glIsDisabled( 1 );
		}

		System.out.println("on resume");
		mRedrawHandler.sendMessage( mRedrawHandler.obtainMessage(PlaybackViewActivity.HANDLER_NOTIFICATION_REDRAW) );


		// First resume after a default channel was set: wait one second, give the controller the
		// stream URL, then start with a fresh attempt count.
		if ( haveDefaultChannel ) {
			try {
				Thread.sleep(1000);
				controller.mplSetFilename( currentChannel.getVideoUrl() );

				// Begin playback but if not started, try several times
				playbackTry = 0;
				retryPlayback();
				System.out.println("on resume - playingState: "+ playingState);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			updateFavStatus();
		} else {
			// Restart only if needed (i.e. not playing due to change from screen off to on)
			if ( playingState == NOT_PLAYING && currentChannel != null && !screenOff ) {
				// Otherwise the player is restarted only when it reported NOT_PLAYING and the
				// screen is on. With the screen off, the restart waits for the unlock broadcast
				// handled by onNotificacionScreenUnlocked.
				playbackTry = 0;
				retryPlayback();
			}
		}
		// Cleared so that later resumes use the restart rule above.
		haveDefaultChannel = false;
	}

	/**
	 * Stores a flag in the shared preferences marking that the app stopped through its own
	 * shutdown path; commit writes it synchronously.
	 */
	private void saveControlledShutdown() {
		SharedPreferences settings=this.getActivity().getSharedPreferences(CallaDexApplication.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("callaDexLastStopControlled", 1);  
		editor.commit();
	}

	@Override
	public void onPause() {

		// Playback stops whenever the fragment pauses. The GUI is marked invisible and the state
		// becomes STOP_CALLED, so a following NOT_PLAYING neither retries nor reports an error,
		// and then event 2 is sent.
		controller.guiIsVisible( 0 );

		setUIPlayerState( STOP_CALLED );

		controller.guiSetEvent( 2 );

		// Send play success if we were or are playing and we stop
		if ( !playbackSuccessSent ) {
			// Sends the success report now instead of waiting for the 20-second timer, which is
			// removed so it cannot send a second report.
			if( playingState == PLAYING ) {
				mRedrawHandler.removeMessages(PlaybackViewActivity.HANDLER_NOTIFICATION_SEND_PLAY_SUCCESS);
				sendPlaybackSuccess();
				playbackSuccessSent=true;
			}
		}

		// Exit event
		if ( this.getActivity().isFinishing() ) {
			// When the activity is finishing, the shutdown steps run here and _instance_index is
			// zeroed, so onDestroy does not run them again.
			saveControlledShutdown();
			logoutFromServer();
			WebSessionController.isAppRunning = false;
			_instance_index=0;
		}

		surfaceView.setSurfaceVisibility(false);

		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();

		// Same stop sequence as onPause, then keepScreenOn(false) releases the wake lock taken in
		// onResume.
		controller.guiIsVisible( 0 );

		setUIPlayerState(STOP_CALLED);
		controller.guiSetEvent( 2 );

		keepScreenOn(false);
	}

	@Override
	public void onDestroy() {
		// Detaches the surface and this listener from the controller before the fragment goes
		// away.
		controller.setMPlayerListeners(null, audioPlayer, null);
		// A non-zero count means onPause did not already run the shutdown steps for a finishing
		// activity.
		if ( _instance_index != 0 ) {
			saveControlledShutdown();
			logoutFromServer();
			WebSessionController.isAppRunning = false;
			setUIPlayerState(STOP_CALLED);
			controller.guiSetEvent( 2 );
			_instance_index=0 ;
		}

		if (!useCallaDexApplication) {
			controller.stopMPlayer();
		}

		if ( addRemoveFavoriteRequest != null ) {
			addRemoveFavoriteRequest.endRequestForgettingListener();
		}

		if ( behaviorRequest != null ) {
			behaviorRequest.endRequestForgettingListener();
		}
		Log.i("PlaybackViewActivity", "disappearing playbackviewactivity");

		// unregisterReceiver throws for a receiver that is not registered, so the field is nulled
		// afterwards and checked first.
		if (lockScreenReceiver!=null) {
			this.getActivity().unregisterReceiver(lockScreenReceiver);
		}
		lockScreenReceiver=null;
		super.onDestroy();
	}

	/**
	 * Plays the favourite that the favourites page stored in toPlayChannel. setNewChannel with
	 * reset=true locates or replaces it in the zapping list, then the favourites overlay closes
	 * and its header button returns to the neutral drawable. toPlayChannel must be non-null and is
	 * cleared after use.
	 */
	private void playChannelFromFavs() {
		// New Channel
		boolean channelIsFav=true;
		Channel chan=toPlayChannel;
		PlaybackViewActivity.setNewChannel(chan.getVideoUrl(), chan.getSmallInfoUrl(), chan.getLargeInfoUrl(),
				chan.getName(), channelIsFav, chan.getID(), true);

		// Close favorites view + fav status + play
		setViewAlpha(0, false, favoritesView);
		favoritesButton.setBackgroundDrawable( this.getResources().getDrawable(R.drawable.favoritesheaderselector) );
		playNewChannel();
		toPlayChannel=null;
		
	}

	/**
	 * In landscape, sets the window fullscreen flag and shows the fullscreen button; extra-large
	 * screens start with isFullScreen false so the side views stay, and other screens enter
	 * fullscreen. Portrait undoes both and, if fullscreen was on, first restores the hidden views.
	 * In both cases the navigation menu and the per-orientation visibilities are rebuilt.
	 */
	private void checkOrientation() {

		Configuration tmp = this.getResources().getConfiguration();
		if (tmp != null) {
			if (tmp.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				WindowManager.LayoutParams attrs = this.getActivity().getWindow().getAttributes();
				attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				this.getActivity().getWindow().setAttributes(attrs);
				ImageButton tmpButton = (ImageButton) this.getActivity().findViewById(R.id.FullScreenHeaderButton);
				if (tmpButton != null)
					tmpButton.setVisibility(View.VISIBLE);
				if ( CallaDexUtilities.isXlargeDevice(this.getActivity()) ) {
					isFullScreen=false;
				} else {
					if (!isFullScreen) {
						isFullScreen=true;
					}
				}
			} else {
				if ( isFullScreen ) {
					isFullScreen = false;
					setFullScreenVisibility(View.VISIBLE);
				}
				ImageButton tmpButton = (ImageButton) this.getActivity().findViewById(R.id.FullScreenHeaderButton);
				if (tmpButton != null)
					tmpButton.setVisibility(View.GONE);
				WindowManager.LayoutParams attrs = this.getActivity().getWindow().getAttributes();
				attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
				this.getActivity().getWindow().setAttributes(attrs);
			}

			createAppropriateNavigationMenu(tmp.orientation);
			updateVisibilitiesUsingOrientation(tmp);

		}
	}

	private void createAppropriateNavigationMenu(int orientation) {

		Configuration tmp = this.getResources().getConfiguration();
		if (navigationControlsView != null) {
			// Old buttons are removed before inflating, so repeated orientation changes do not
			// stack menus.
			navigationControlsView.removeAllViews();

			LayoutInflater mInflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
			
			int screenSize = (tmp.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
			// Small and normal screens in landscape get a compact menu with only previous,
			// play/pause, favourite and next; every other case gets the full menu with all buttons
			// wired to onClick.
			if (orientation==Configuration.ORIENTATION_LANDSCAPE && !CallaDexUtilities.isXlargeDevice(this.getActivity())) {
				mInflater.inflate(R.layout.navigation_landscape_dialog, navigationControlsView, true);
				(navigationControlsView.findViewById(R.id.PrevChannelButton)).setOnClickListener(this);
				(navigationControlsView.findViewById(R.id.PlayPauseButton)).setOnClickListener(this);
				(navigationControlsView.findViewById(R.id.AddRemoveFavoriteButton)).setOnClickListener(this);
				(navigationControlsView.findViewById(R.id.NextChannelButton)).setOnClickListener(this);
			} else {
				mInflater.inflate(R.layout.navigation_dialog, navigationControlsView, true);
				(navigationControlsView.findViewById(R.id.AddRemoveFavoriteButton)).setOnClickListener(this);
				(navigationControlsView.findViewById(R.id.ChannelInfoButton)).setOnClickListener(this);
				(navigationControlsView.findViewById(R.id.FavoritesButton)).setOnClickListener(this);
				(navigationControlsView.findViewById(R.id.PlayPauseButton)).setOnClickListener(this);
				(navigationControlsView.findViewById(R.id.SearchButton)).setOnClickListener(this);
				(navigationControlsView.findViewById(R.id.ProfileButton)).setOnClickListener(this);
				(navigationControlsView.findViewById(R.id.callaDexButton)).setOnClickListener(this);
				(navigationControlsView.findViewById(R.id.TagsButton)).setOnClickListener(this);
				(navigationControlsView.findViewById(R.id.TOPTVButton)).setOnClickListener(this);
				(navigationControlsView.findViewById(R.id.TVListButton)).setOnClickListener(this);
				(navigationControlsView.findViewById(R.id.NextChannelButton)).setOnClickListener(this);
				(navigationControlsView.findViewById(R.id.PrevChannelButton)).setOnClickListener(this);
			}
		}
	}

	private void updateMembersFromLayout() {

		// Each block binds a view only when the layout returns an instance different from the
		// cached field. Calling this again after a configuration change therefore configures only
		// new views and leaves already bound ones untouched.
		View root = this.getView();
		if (root != null) {
			LayoutInflater mInflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Main views
			{
				View tmp = root.findViewById(R.id.MonitControlsView);
				// The monitor controls start hidden.
				if (tmp != null && tmp != monitView) {
					monitView = (LinearLayout) tmp;
					if ( monitView != null ) {
						monitView.setVisibility(View.GONE);
					}					
				}

			}
			{
				View tmp = root.findViewById(R.id.InfoWebView);
				if (tmp != null && tmp != infoWebView) {
					infoWebView = (WebView) tmp;
					if (infoWebView != null) {
						infoWebView.getSettings().setJavaScriptEnabled(true);
						infoWebView.getSettings().setDomStorageEnabled(true);
						infoWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
						infoWebView.getSettings().setUseWideViewPort(true);
						infoWebView.requestFocus(View.FOCUS_DOWN);
						// A tap gives the view focus so it can take keyboard input; returning
						// false lets the WebView still handle the event.
						infoWebView.setOnTouchListener(new View.OnTouchListener() {
							public boolean onTouch(View v, MotionEvent event) {
								switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
								case MotionEvent.ACTION_UP:
									if (!v.hasFocus()) {
										v.requestFocus();
									}
									break;
								}
								return false;
							}
						});
						infoWebView.setWebChromeClient( new CallaDexUtilities.AlertHelperWebChromeClient(this.getActivity()) );
						infoWebView.setWebViewClient( new InfoWebViewClient() );
						if (currentChannel != null) {
							infoWebView.loadUrl( (currentChannel.getSmallInfoUrl2() != null) ? currentChannel.getSmallInfoUrl2() : "http://www.webtv.example" );
						}
						infoWebView.setBackgroundColor(Color.BLACK);
					}
				}
			}
			{
				View tmp = root.findViewById(R.id.InfoWebViewLandscape);
				if (tmp != null && tmp != infoWebViewLandscape ) {
					infoWebViewLandscape = (WebView) tmp;
					if (infoWebViewLandscape != null) {
						infoWebViewLandscape.getSettings().setJavaScriptEnabled(true);
						infoWebViewLandscape.getSettings().setDomStorageEnabled(true);
						infoWebViewLandscape.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
						infoWebViewLandscape.setWebChromeClient( new CallaDexUtilities.AlertHelperWebChromeClient(this.getActivity()) );
						infoWebViewLandscape.setWebViewClient( new InfoWebViewClient() );
						if (currentChannel != null) {
							// The tablet info URL is the HTTP_QUERY_INFO_TABLET query plus
							// "?cid=<id>" and the channel's parameter string, the same form
							// playNewChannel uses.
							String url = WebSessionController.constructHTTPQuery( WebSessionController.Http_Query_Types.HTTP_QUERY_INFO_TABLET )+
							"?cid="+currentChannel.getID() + currentChannel.getParameters();
							infoWebViewLandscape.loadUrl(url);
						}
						infoWebViewLandscape.setBackgroundColor(Color.BLACK);
					}
				}
			}
			{					
				View tmp = root.findViewById(R.id.NavigationControlsView);
				if (tmp != null && tmp != navigationControlsView) {
					navigationControlsView = (LinearLayout) tmp;
					// Navigation starts hidden; setViewAlpha keeps its space in the layout.
					setViewAlpha(0, false, navigationControlsView);
				}
			}
			{
				View tmp = root.findViewById(R.id.FavoritesView);
				if (tmp != null && tmp != favoritesView) {
					favoritesView = (LinearLayout) tmp;
					if (favoritesView != null) {
						// The favourites page runs in an inflated generic web layout whose title
						// is hidden. It gets the "player" JavaScript bridge, so a tap in the page
						// can call PlayChannelAndroid.
						mInflater.inflate(R.layout.generic_web_layout_favs, favoritesView, true);
						TextView favsTextView = (TextView) favoritesView.findViewById(R.id.GenericWebViewTitle);
						favsTextView.setVisibility(View.GONE);
						WebView theWebView = (WebView) favoritesView.findViewById(R.id.GenericWebViewContent);
						theWebView.getSettings().setJavaScriptEnabled(true);
						theWebView.addJavascriptInterface( new favsWebViewJavaScriptInterface(), "player");
						theWebView.loadUrl(WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_SMALL_FAVS));
						theWebView.setBackgroundColor(0x0000ff00);
					}
				}
			}
			{
				View tmp = root.findViewById(R.id.WebCommentsView);
				if (tmp != null && tmp != webCommentsView) {
					webCommentsView = (LinearLayout) tmp;
					if (webCommentsView != null) {
						// The comments view gets PostCommentWebViewClient, so comment submissions
						// are sent by HTTPRequest instead of by navigation.
						mInflater.inflate(R.layout.generic_web_layout, webCommentsView, true);
						TextView favsTextView = (TextView) webCommentsView.findViewById(R.id.GenericWebViewTitle);
						favsTextView.setVisibility(View.GONE);
						WebView theWebView = (WebView) webCommentsView.findViewById(R.id.GenericWebViewContent);
						theWebView.getSettings().setJavaScriptEnabled(true);
						theWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
						theWebView.setWebChromeClient( new CallaDexUtilities.AlertHelperWebChromeClient(this.getActivity()) );
						theWebView.setWebViewClient( new PostCommentWebViewClient() );
						theWebView.setBackgroundColor(Color.TRANSPARENT);
					}
				}
			}
			{
				View tmp = root.findViewById(R.id.ChannelNameText);
				if (tmp != null && tmp != channelTitle) {
					channelTitle = (TextView) tmp;
				}
				// The title is refreshed on every call, even when the view is already bound; a
				// null channel name shows the default title.
				if (channelTitle != null) {
					if (currentChannel != null) {
						channelTitle.setText( (currentChannel.getName()!=null) ? currentChannel.getName() : "E-Music Television");
					}
				}
			}
			{
				View tmp = root.findViewById(R.id.callaDexHeaderButton);
				if (tmp != null && tmp != callaDexButton) {
					callaDexButton = (ImageButton) tmp;
					if (callaDexButton != null) {
						// The header button also carries a context menu.
						registerForContextMenu( callaDexButton );
						callaDexButton.setOnClickListener(this);
					}
				}
			}
			{
				View tmp = root.findViewById(R.id.FavoritesHeaderButton);
				if (tmp != null && tmp != favoritesButton) {
					favoritesButton = (ImageButton) tmp;
					if (favoritesButton != null) {
						favoritesButton.setOnClickListener(this);
					}
				}
			}
			{
				View tmp = root.findViewById(R.id.FullScreenHeaderButton);
				if (tmp != null && tmp != fullScreenButton ) {
					fullScreenButton = (ImageButton) tmp;
					if (fullScreenButton != null) {
						fullScreenButton.setOnClickListener(this);
					}
				}
			}
			{
				View tmp = root.findViewById(R.id.PlayerMessages);
				if (tmp != null && tmp != playerMessages) {
					playerMessages = (TextView) tmp;
				}
			}
			{
				GLSurfaceView tmp = (GLSurfaceView) root.findViewById(R.id.ChannelPlaybackView);
				// The surface receives the handler, the tap listener that toggles the overlays,
				// and auto reset.
				if (tmp != null && tmp != surfaceView) {
					surfaceView = tmp;
					surfaceView.setHandler( mRedrawHandler );
					if (surfaceView != null) {
						surfaceView.setOnClickListener(this);
					}
					surfaceView.enableAutoReset( true );
				}
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled list activity restarts the channel that stopBecauseGoingToTVList stopped,
		// with a fresh attempt count.
		if ( resultCode != Activity.RESULT_CANCELED ) {
			// If has a result bundle
			if ( data != null) {
				Bundle extras = data.getExtras();
				switch(requestCode) { 
				// Every list type returns the same extras, and its info paths are relative, so
				// kWEBPREFIX is added. RESULT_OK without data, or any other request code, leaves
				// playback stopped.
				case TVListViewActivity.TVLIST_LIST:
				case TVListViewActivity.TVLIST_SEARCH:
				case TVListViewActivity.TVLIST_FAVS:
				case TVListViewActivity.TVLIST_TOPTV: 
				case TVListViewActivity.TVLIST_TAGS: {
					if ( resultCode == Activity.RESULT_OK ) {
						// Create full info urls
						PlaybackViewActivity.setNewChannel( extras.getString("VIDEO_URL"),
								WebSessionController.kWEBPREFIX + extras.getString("SMALL_INFO_URL"),
								WebSessionController.kWEBPREFIX + extras.getString("LARGE_INFO_URL"),
								extras.getString("CHANNEL_NAME"),
								extras.getBoolean("CHANNEL_IS_FAV"),
								extras.getInt("CHANNEL_ID"), true);
						// Play!
						playNewChannel();
					}
					break;
				}
				default: 
					break;					
				}
			}
		} else {
			playbackTry=0;
			retryPlayback();
		}
	}

	@Override
	public void onClick(View v) {

		// Buttons that open another screen hide the navigation overlay first; next, previous and
		// favourite toggling leave it open.
		switch(v.getId()) {
		case R.id.StartMonitButton:
			startAutoMonit();
			break;
		case R.id.callaDexButton: 
			setViewAlpha(0, true, navigationControlsView);
			launchWebInfo();
			break;
		case R.id.ProfileButton:
			setViewAlpha(0, true, navigationControlsView);
			launchProfile();
			break;
		case R.id.SearchButton:
			setViewAlpha(0, true, navigationControlsView);
			launchTVList( TVListViewActivity.TVLIST_SEARCH );
			break;
		case R.id.AddRemoveFavoriteButton:
			addRemoveFavButtonPressed();
			break;
		case R.id.PlayPauseButton:
			setViewAlpha(0, true, navigationControlsView);
			playPauseButtonPressed();
			break;
		case R.id.ChannelInfoButton:
			setViewAlpha(0, true, navigationControlsView);
			launchChannelInfo();
			break;
		case R.id.NextChannelButton:
			nextChannelButtonPressed();
			break;
		case R.id.PrevChannelButton:
			prevChannelButtonPressed();
			break;
		case R.id.TagsButton:
			setViewAlpha(0, true, navigationControlsView);
			launchTags();
			break;
		case R.id.TVListButton:
			setViewAlpha(0, true, navigationControlsView);
			launchTVList( TVListViewActivity.TVLIST_LIST );
			break;
		case R.id.TOPTVButton:
			setViewAlpha(0, true, navigationControlsView);
			launchTVList( TVListViewActivity.TVLIST_TOPTV );
			break;
		case R.id.FavoritesHeaderButton:
		case R.id.FavoritesButton: 
			// The first press opens favourites, closing navigation or comments (restoring the info
			// view) and switching the header button to remove or add for the current channel. A
			// press while favourites are open adds or removes the current channel.
			if ( !favoritesView.isShown() ) {
				if (navigationControlsView.isShown()) {
					setViewAlpha(0, true, navigationControlsView);
				} else {
					if (webCommentsView != null && webCommentsView.isShown() ) {
						setViewAlpha(0, false, webCommentsView);
						setViewAlpha(1, false, infoWebView);
					}
				}
				setViewAlpha(1, true, favoritesView);
				if (currentChannel != null ) {
					if (currentChannel.isFav())
						favoritesButton.setBackgroundDrawable( this.getResources().getDrawable(R.drawable.favoritesheaderremoveselector) );
					else
						favoritesButton.setBackgroundDrawable( this.getResources().getDrawable(R.drawable.favoritesheaderaddselector) );
				}
			} else {
				addRemoveFavButtonPressed();
			}
			break;

		case R.id.callaDexHeaderButton:
			// The header button closes the topmost overlay in the order navigation, comments,
			// favourites, and opens navigation when none is shown.
			if (navigationControlsView.isShown()) {
				setViewAlpha(0, true, navigationControlsView);
			} else {
				if (webCommentsView != null && webCommentsView.isShown()) {
					setViewAlpha(0, true, webCommentsView);
					setViewAlpha(1, true, infoWebView);
				} else { 
					if (favoritesView.isShown()) {
						setViewAlpha(0, true, favoritesView);
						favoritesButton.setBackgroundDrawable( this.getResources().getDrawable(R.drawable.favoritesheaderselector) );
					} else {
						setViewAlpha(1, true, navigationControlsView);
					}
				}
			}
			break;

		case R.id.ChannelPlaybackView:
			// Tapping the video closes navigation (and the fullscreen header) when it is open, or
			// closes comments. Otherwise it shows navigation, together with the header in
			// fullscreen; in fullscreen with the header already visible, it only hides the header.
			if (navigationControlsView.isShown()) {
				setViewAlpha(0, true, navigationControlsView);
				if (isFullScreen) {
					setHeaderVisiblity(View.GONE);
				}
			} else {
				if (webCommentsView != null && webCommentsView.isShown()) {
					setViewAlpha(0, true, webCommentsView);
					setViewAlpha(1, true, infoWebView);
				} else {
					if ( getActivity().findViewById(R.id.PlaybackHeader).getVisibility() == View.GONE  ) {
						setViewAlpha(1, true, navigationControlsView);
						if (isFullScreen) {
							setHeaderVisiblity(View.VISIBLE);
						}
					} else {
						if (isFullScreen) {
							setHeaderVisiblity(View.GONE);
						} else {
							setViewAlpha(1, true, navigationControlsView);
						}
					}
				}
			}
			break;

		case R.id.FullScreenHeaderButton: 
			toggleFullScreenXLarge();
			break;
		}
	}

	/**
	 * Entering fullscreen hides the landscape info view, social fragment, header and separator;
	 * leaving shows them again and closes navigation.
	 */
	private void toggleFullScreenXLarge() {
		if (!isFullScreen) {
			isFullScreen=true;
			setFullScreenVisibility(View.GONE);
		} else {
			isFullScreen=false;
			setFullScreenVisibility(View.VISIBLE);
			setViewAlpha(0, true, navigationControlsView);
		}
	}

	private void setHeaderVisiblity(int visibility) {
		getActivity().findViewById(R.id.PlaybackHeader).setVisibility(visibility);
		getActivity().findViewById(R.id.SeparatorLineView).setVisibility(visibility);
	}
	private void setFullScreenVisibility(int visibility) {
		if (infoWebViewLandscape!=null)
			infoWebViewLandscape.setVisibility(visibility);
		getActivity().findViewById(R.id.socialview_fragment).setVisibility(visibility);
		getActivity().findViewById(R.id.PlaybackHeader).setVisibility(visibility);
		getActivity().findViewById(R.id.SeparatorLineView).setVisibility(visibility);
	}

	/**
	 * Maps an unbounded zapping index onto a list position. Indices within ±nFavs cycle over the
	 * head (positions 0..nFavs), others wrap over the whole list, and the double modulo keeps
	 * negatives in range. With nFavs=2 and 10 channels, -1 gives ((-1%3)+3)%3 = 2, -3 gives
	 * ((-3%10)+10)%10 = 7, and 12 gives 2. The list must be non-empty when |zindex| exceeds nFavs.
	 */
	static int calculateZappingPositionInList( int zindex ) {
		int nf = nFavs+1;
		int nc = zappingChannelsList.size() ;
		int ret ;
		if (  Math.abs(zindex) <= nFavs ) {
			ret = ((zindex % nf) + nf) % nf ;
		} else {
			ret = ((zindex % nc) + nc) % nc  ;
		}
		return ret ;
	}

	/**
	 * Needs at least three channels, the same limit next and previous use; the previous and next
	 * positions come from the same mapping as calculateZappingPositionInList, applied to index-1
	 * and index+1.
	 */
	private void updateNextPreviousLabels() {
		if (zappingChannelsList.size() < 3) 
			return ;

		// Check if views are initialized
		if (navigationControlsView != null) {
			int prevChannelPositionInList;
			int nextChannelPositionInList;
			int prevChannelZapIndex=zappingListIndex-1;
			int nextChannelZapIndex=zappingListIndex+1;

			int nc = zappingChannelsList.size();
			int nf = nFavs+1;
			if ( Math.abs(prevChannelZapIndex) <= nFavs ) {
				prevChannelPositionInList = ((prevChannelZapIndex % nf) + nf) % (nf);
			} else {
				prevChannelPositionInList = ((prevChannelZapIndex % nc) + nc) % (nc);
			}
			if ( Math.abs(nextChannelZapIndex) <= nFavs ) {
				nextChannelPositionInList = ((nextChannelZapIndex % nf) + nf) % (nf);
			} else {
				nextChannelPositionInList = ((nextChannelZapIndex % nc) + nc) % (nc);
			}

			Channel prevChannel = zappingChannelsList.elementAt(prevChannelPositionInList);
			Channel nextChannel = zappingChannelsList.elementAt(nextChannelPositionInList);
			if (navigationControlsView!=null) {
				((TextView) navigationControlsView.findViewById(R.id.NextChannelLabel)).setText(nextChannel.getName());
				((TextView) navigationControlsView.findViewById(R.id.PrevChannelLabel)).setText(prevChannel.getName());
			}
		}
	}

	/**
	 * Brings every favourite indicator in line with currentChannel.isFav(): the navigation button
	 * and label, the favourites page (reloaded so its list reflects the change) and, only while
	 * favourites are open and navigation is closed, the header button.
	 */
	private void updateFavStatus() {
		boolean navShowing=false;
		boolean favsShowing=false;

		if (navigationControlsView != null) {
			if (currentChannel != null ) {
				if (currentChannel.isFav()) {
					((ImageButton) navigationControlsView.findViewById(R.id.AddRemoveFavoriteButton)).setBackgroundDrawable( getResources().getDrawable(R.drawable.navfavremoveselector) );
					((TextView) navigationControlsView.findViewById(R.id.AddRemoveFavoriteLabel)).setText(R.string.remove);
				} else {
					((ImageButton) navigationControlsView.findViewById(R.id.AddRemoveFavoriteButton)).setBackgroundDrawable( getResources().getDrawable(R.drawable.navfavaddselector) );
					((TextView) navigationControlsView.findViewById(R.id.AddRemoveFavoriteLabel)).setText(R.string.addLabel);
				}
			}
			if (navigationControlsView.isShown()) {
				navShowing=true;
			}
		}

		if (favoritesView!=null) {
			if (favoritesView.isShown()) {
				favsShowing=true;
			}


			WebView favsWebView = (WebView) favoritesView.findViewById(R.id.GenericWebViewContent);
			favsWebView.reload();
		}

		if (!navShowing && favsShowing && currentChannel!=null) {
			if (currentChannel.isFav())
				favoritesButton.setBackgroundDrawable( this.getResources().getDrawable(R.drawable.favoritesheaderremoveselector) );
			else
				favoritesButton.setBackgroundDrawable( this.getResources().getDrawable(R.drawable.favoritesheaderaddselector) );
		}

	}

	static boolean screenOff=false;

	/**
	 * Called with -1 to refresh only the play/pause icon, as onConfigurationChanged does.
	 * Otherwise the state is applied and, on PLAYING, a play or play_fav action is reported once
	 * per channel, guarded by playingChannelID, and the ID is saved as last seen. NOT_PLAYING
	 * clears playingChannelID so a later start is reported again.
	 */
	private void updatePlayingStatus(int newState, int previousState) {

		// If -1 just update status and icons, don't send messages
		if ( newState != -1 ) {
			setUIPlayerState( newState );
			if (playingState==PLAYING){
				// Only tell server if we are really playing (ie mplayer not set to pause) and we havent told
				//the server about this channel started before
				if ( playingChannelID != currentChannel.getID() ) {
					if (currentChannel.isFav()) {
						List<NameValuePair> params = new ArrayList<NameValuePair>(2);
						params.add(new BasicNameValuePair("action", "play_fav"));
						params.add(new BasicNameValuePair("sid", WebSessionController.sessionID));
						params.add(new BasicNameValuePair("cid", Integer.toString(currentChannel.getID())));
						sendBehaviorInfoToServer(params);
					} else {
						List<NameValuePair> params = new ArrayList<NameValuePair>(2);
						params.add(new BasicNameValuePair("action", "play"));
						params.add(new BasicNameValuePair("sid", WebSessionController.sessionID));
						params.add(new BasicNameValuePair("cid", Integer.toString(currentChannel.getID())));
						sendBehaviorInfoToServer(params);
					}
				}			
				playingChannelID=currentChannel.getID();
				SharedPreferences settings=this.getActivity().getSharedPreferences(CallaDexApplication.PREFS_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putInt("callaDexLastSeenChannelID", playingChannelID );  
				editor.commit();
			} else {
				if (playingState==NOT_PLAYING){
					playingChannelID=0; 
	
					// Report only after 3 tries, and not when stopped or just started
					if ( previousState != STOP_CALLED && previousState != INITIAL_STATE && playbackTry >= 3) {
						sendErrorReport();
					}
				}
			}
		}

		// Update icons
		if (navigationControlsView != null ) {
			// PAUSED and NOT_PLAYING show play, PLAYING shows pause; pending states leave the icon
			// unchanged.
			if ( playingState == PAUSED || playingState == NOT_PLAYING ) {
				((ImageButton) navigationControlsView.findViewById(R.id.PlayPauseButton)).setBackgroundDrawable( getResources().getDrawable(R.drawable.navplayselector) );
				((TextView) navigationControlsView.findViewById(R.id.PlayPauseLabel)).setText(getResources().getString(R.string.play));
			}
			if ( playingState == PLAYING ) {				
				((ImageButton) navigationControlsView.findViewById(R.id.PlayPauseButton)).setBackgroundDrawable( getResources().getDrawable(R.drawable.navpauseselector) );
				((TextView) navigationControlsView.findViewById(R.id.PlayPauseLabel)).setText(getResources().getString(R.string.pause));
			}
		}
	}

	/**
	 * Fire-and-forget logout with no listener; nothing is sent without a session ID.
	 */
	private void logoutFromServer() {
		if ( WebSessionController.sessionID != null ) {
			HTTPRequest logoutRequest = HTTPLibrary.getInstance().createRequest();
			logoutRequest.setUrl( WebSessionController.constructHTTPQuery( Http_Query_Types.HTTP_QUERY_LOGOUT ) );
			logoutRequest.setMethod("GET");
			logoutRequest.addParam("sid", WebSessionController.sessionID );
			logoutRequest.executeAsynchronous(null,0);
		}
	}

	/*******************************************************************
	 * External interface
	 ******************************************************************/

	public static Channel setNewChannel(String streamURL,
			String smallInfoAddress,
			String largeInfoAddress,
			String channelName,
			boolean isFavorite,
			int channelID, boolean reset) {

		// Creates the list if needed and seeds an empty list with the given channel, so the
		// lookups below always have an element.
		if (zappingChannelsList==null) {
			zappingChannelsList = new Vector<Channel>();
		}
		if (zappingChannelsList.size() == 0 ) {
			Channel newCh = new Channel(streamURL, channelID, smallInfoAddress, largeInfoAddress, channelName, isFavorite);
			zappingChannelsList.add(0,newCh);		
		}


		// With reset, the channel is located by ID and its slot replaced by a fresh Channel built
		// from the arguments; if the ID is absent, position 0 is replaced. A found index i maps to
		// position i, since i is below the list size and, when i ≤ nFavs, below nFavs+1. Without
		// reset, the current position is kept and only currentChannel is re-read.
		if (reset) {
			zappingListIndex=0;
			zappingPositionInList=0;
			int index=0;
			for (Channel ch : zappingChannelsList) {
				if ( ch.getID() == channelID ) {
					zappingListIndex=index;  
					zappingPositionInList=calculateZappingPositionInList(zappingListIndex);
					break;
				}
				index++;
			}

			Channel playChannel = new Channel(streamURL, channelID, smallInfoAddress, largeInfoAddress, channelName, isFavorite);
			zappingChannelsList.setElementAt(playChannel, zappingPositionInList);
		}
		// currentChannel is the list element itself, so later changes to its fields change that
		// entry too.
		currentChannel=zappingChannelsList.elementAt(zappingPositionInList);
		return currentChannel;
	}

	/*******************************************************************
	 * Child private methods
	 ******************************************************************/
	private boolean playNewChannelDelayed() {
		// Start playback after a 2 second delay
		mRedrawHandler.removeMessages(PlaybackViewActivity.HANDLER_NOTIFICATION_PLAY_CHANNEL_DELAYED);
		// Debounces zapping: each press cancels the pending start and schedules a new one two
		// seconds out. Three quick presses of next therefore start only the third channel, while
		// the title and labels update at once.
		Message tmp = mRedrawHandler.obtainMessage( PlaybackViewActivity.HANDLER_NOTIFICATION_PLAY_CHANNEL_DELAYED );
		mRedrawHandler.sendMessageDelayed(tmp, 2000);

		// Basic info
		if ( currentChannel.getName() != null ) { 
			channelTitle.setText( currentChannel.getName() );
		}

		// Update some icons
		updateNextPreviousLabels();

		return true;
	}

	/**
	 * Timer path: hides navigation, then starts the channel.
	 */
	private boolean playNewChannelFromTimer() {
		setViewAlpha(0, true, navigationControlsView);
		return playNewChannel();
	}

	private boolean playNewChannel( ) {
		boolean changed = false;

		// Cancels any delayed start so it cannot replay the same channel afterwards.
		mRedrawHandler.removeMessages(PlaybackViewActivity.HANDLER_NOTIFICATION_PLAY_CHANNEL_DELAYED);
		// Nothing happens when the same channel is already playing or starting; a channel change
		// or a NOT_PLAYING state starts it. A stop action for the previous channel goes out only
		// if something had been reported as playing (playingChannelID non-zero) and the player is
		// not in NOT_PLAYING.
		if (playingChannelID != currentChannel.getID() || playingState == NOT_PLAYING ) {
			if (playingChannelID != currentChannel.getID() && playingState != NOT_PLAYING && playingChannelID != 0 ) {
				// Stop previous channel, tell server
				List<NameValuePair> params = new ArrayList<NameValuePair>(2);
				params.add(new BasicNameValuePair("action", "stop"));
				params.add(new BasicNameValuePair("sid", WebSessionController.sessionID));
				params.add(new BasicNameValuePair("cid", Integer.toString(playingChannelID)));
				sendBehaviorInfoToServer(params);

				// Capture if success
				if (!playbackSuccessSent) {
					if( playingState == PLAYING ) {
						mRedrawHandler.removeMessages(PlaybackViewActivity.HANDLER_NOTIFICATION_SEND_PLAY_SUCCESS);
						sendPlaybackSuccess();
						playbackSuccessSent=true;
					}
				}				
			}

			// Tell server we are trying to select new channel
			List<NameValuePair> params = new ArrayList<NameValuePair>(2);
			// The select action is reported for each start issued here, before the player has
			// actually begun playing.
			params.add(new BasicNameValuePair("action", "select"));
			params.add(new BasicNameValuePair("sid", WebSessionController.sessionID));
			params.add(new BasicNameValuePair("cid", Integer.toString(currentChannel.getID())));
			sendBehaviorInfoToServer(params);

			// Set new chan
			controller.mplSetFilename(currentChannel.getVideoUrl());

			// Begins the first of up to three attempts.
			playbackTry=0;
			retryPlayback();

			// Save channel to prefs memory
			SharedPreferences settings=this.getActivity().getSharedPreferences(CallaDexApplication.PREFS_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("callaDexLastPlayedChannelID", currentChannel.getID());  
			editor.putString("callaDexLastPlayedChannelURL", currentChannel.getVideoUrl());
			editor.commit();

			// Load new info URLs
			if (infoWebView != null) {
				infoWebView.loadUrl(currentChannel.getSmallInfoUrl2());
			}
			if (infoWebViewLandscape != null) {
				String url = WebSessionController.constructHTTPQuery( Http_Query_Types.HTTP_QUERY_INFO_TABLET )+
				"?cid="+currentChannel.getID() + currentChannel.getParameters();
				infoWebViewLandscape.loadUrl(url);
			}
			if (channelTitle != null) {
				channelTitle.setText( currentChannel.getName() );
			}

			// Interstitial ads
			if (videoAdEnabled) {
				// When an ad has loaded, it is shown now, and a SHOW_AD message with arg1=0
				// follows seven seconds later, which onNotificationShowAd turns into
				// setEnabled(false).
				adMobVideoAd.setVisibility(View.VISIBLE);
				mRedrawHandler.removeMessages(PlaybackViewActivity.HANDLER_NOTIFICATION_SHOW_AD);							
				Message tmp = mRedrawHandler.obtainMessage( PlaybackViewActivity.HANDLER_NOTIFICATION_SHOW_AD );
				tmp.arg1=0;
				mRedrawHandler.sendMessageDelayed(tmp, 7000);
			}

			// Update some icons
			updateFavStatus();
			updateNextPreviousLabels();

			// true only when a start was actually issued.
			changed = true;
		}
		return changed;
	}

	/**
	 * Attempts used for the current channel; callers zero it before a fresh start.
	 */
	private int playbackTry;
	private void retryPlayback() {
		// The post-increment allows attempts at counts 0, 1 and 2; the fourth call (count 3) gives
		// up with NOT_PLAYING, which then shows the not-available message.
		if (playbackTry++ < 3) {
			setUIPlayerState(PLAY_CALLED);
			controller.guiSetEvent( 13 );
		} else {
			setUIPlayerState(NOT_PLAYING);
		}
	}

	private void nextChannelButtonPressed() {
		// Fewer than three channels disables zapping, matching updateNextPreviousLabels.
		if (zappingChannelsList.size() < 3) 
			return ;

		zappingListIndex++;
		setNewChannelFromZappingList();
	}

	private void prevChannelButtonPressed() {
		if (zappingChannelsList.size() < 3) 
			return ;

		zappingListIndex--;
		setNewChannelFromZappingList();
	}

	/**
	 * Maps the new index, reuses that list entry without reset, and schedules the delayed start.
	 */
	private void setNewChannelFromZappingList() {
		zappingPositionInList = calculateZappingPositionInList( zappingListIndex );
		Channel ch = zappingChannelsList.elementAt(zappingPositionInList);
		PlaybackViewActivity.setNewChannel( ch.getVideoUrl(), ch.getSmallInfoUrl(), ch.getLargeInfoUrl(), ch.getName(), ch.isFav(), ch.getID(), false);
		playNewChannelDelayed();
	}

	// Report success if needed and stop playback before opening another list
	private void stopBecauseGoingToTVList() {
		// Removing the 20-second timer first keeps the success report from being sent twice.
		if ( !playbackSuccessSent && playingState == PLAYING ) {
			mRedrawHandler.removeMessages(PlaybackViewActivity.HANDLER_NOTIFICATION_SEND_PLAY_SUCCESS);
			sendPlaybackSuccess();
			playbackSuccessSent=true;
		}
		setUIPlayerState( STOP_CALLED );
		controller.guiSetEvent( 2 );
	}

	private void launchTags() {
		Intent tagsListIntent = new Intent( this.getActivity(), TagsViewActivity.class);
		tagsListIntent.putExtra("WEBVIEW_URL", WebSessionController.constructHTTPQuery( Http_Query_Types.HTTP_QUERY_TAGS ) );
		tagsListIntent.putExtra("WEBVIEW_DIALOG_LAYOUT", false );
		tagsListIntent.putExtra("WEBVIEW_TITLE", getString(R.string.TVList_Tags) );
		// Playback stops before the tags screen opens; onActivityResult later restarts it or plays
		// the chosen channel.
		stopBecauseGoingToTVList() ;
		startActivityForResult(tagsListIntent,TVListViewActivity.TVLIST_TAGS);
	}

	private void launchTVList(int listMode) {
		Intent tvListIntent = new Intent( this.getActivity(), TVListViewActivity.class);

		// The list mode doubles as the request code, so onActivityResult can recognise the result;
		// an unknown mode launches the activity without extras.
		switch(listMode) {
		case TVListViewActivity.TVLIST_LIST:
			tvListIntent.putExtra("WEBVIEW_URL", WebSessionController.constructHTTPQuery( Http_Query_Types.HTTP_QUERY_TVLIST ) );
			tvListIntent.putExtra("WEBVIEW_TITLE", getString(R.string.tvlist) );
			tvListIntent.putExtra("WEBVIEW_DIALOG_LAYOUT", true );
			tvListIntent.putExtra("TVLISTVIEW_TYPE", TVListViewActivity.TVLIST_LIST );
			break;
		case TVListViewActivity.TVLIST_SEARCH:
			tvListIntent.putExtra("WEBVIEW_URL", WebSessionController.constructHTTPQuery( Http_Query_Types.HTTP_QUERY_SEARCH ));
			tvListIntent.putExtra("WEBVIEW_TITLE", getString(R.string.search) );
			tvListIntent.putExtra("WEBVIEW_DIALOG_LAYOUT", true );
			tvListIntent.putExtra("TVLISTVIEW_TYPE", TVListViewActivity.TVLIST_SEARCH );
			break;
		case TVListViewActivity.TVLIST_FAVS:
			tvListIntent.putExtra("WEBVIEW_URL", WebSessionController.constructHTTPQuery( Http_Query_Types.HTTP_QUERY_SMALL_FAVS ));
			tvListIntent.putExtra("WEBVIEW_TITLE", getString(R.string.tvlist) );
			tvListIntent.putExtra("WEBVIEW_DIALOG_LAYOUT", true );
			tvListIntent.putExtra("TVLISTVIEW_TYPE", TVListViewActivity.TVLIST_FAVS );
			break;
		case TVListViewActivity.TVLIST_TOPTV:
			tvListIntent.putExtra("WEBVIEW_URL", WebSessionController.constructHTTPQuery( Http_Query_Types.HTTP_QUERY_TOPTV ));
			tvListIntent.putExtra("WEBVIEW_TITLE", getString(R.string.toptv) );
			tvListIntent.putExtra("WEBVIEW_DIALOG_LAYOUT", true );
			tvListIntent.putExtra("TVLISTVIEW_TYPE", TVListViewActivity.TVLIST_TOPTV );
			break;
		}
		stopBecauseGoingToTVList() ;
		startActivityForResult(tvListIntent,listMode);
	}

	/**
	 * The profile screen opens without stopping playback and without expecting a result.
	 */
	private void launchProfile() {
		Intent mIntent = new Intent( this.getActivity(), SocialWebActivity.class);
		mIntent.putExtra("WEBVIEW_SHOWTITLE", true);
		mIntent.putExtra("WEBVIEW_TITLE", "Social");
		mIntent.putExtra("WEBVIEW_DIALOG_LAYOUT", true);
		this.startActivity(mIntent);
	}

	private void addRemoveFavButtonPressed() {

		// A newer press ends the previous favourite request before creating its own.
		if ( addRemoveFavoriteRequest != null ) {
			addRemoveFavoriteRequest.endRequestForgettingListener();
		}

		if ( currentChannel != null) {
			addRemoveFavoriteRequest = HTTPLibrary.getInstance().createRequest();
			addRemoveFavoriteRequest.setUrl( WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_MANAGE_FAVS ) );
			addRemoveFavoriteRequest.setMethod("GET");

			// adding button
			boolean adding;
			// The action follows the local flag; the flag itself changes only when the server
			// answers with OK.
			if (currentChannel.isFav()) {
				addRemoveFavoriteRequest.addParam("action", "remove");
				adding=false;
			} else {
				addRemoveFavoriteRequest.addParam("action", "add");
				adding=true;
			}

			addRemoveFavoriteRequest.addParam("cid", Integer.toString(currentChannel.getID()));
			addRemoveFavoriteRequest.addParam("sid", WebSessionController.sessionID);

			// The request ID tells onHTTPRequestFinished whether it was an add or a remove.
			addRemoveFavoriteRequest.executeAsynchronous(this, (adding) ? PlaybackViewActivity.HTTP_REQUEST_ADD_FAV:PlaybackViewActivity.HTTP_REQUEST_REMOVE_FAV );
		}
	}

	/**
	 * Applies the answer only to the channel it was sent for. cid comes from the request
	 * parameters, so a reply that arrives after zapping away is ignored. Any message containing OK
	 * sets the flag to the requested value.
	 */
	public void onAddRemoveFavButtonResponse(boolean success, boolean adding, String message, int cid) {
		if ( currentChannel != null && cid == currentChannel.getID() ) {
			if ( message.contains("OK") ) {
				if (adding) {
					currentChannel.setIsFav( true );
				} else {
					currentChannel.setIsFav( false );
				}
				updateFavStatus();
			}
		}
	}

	/**
	 * After a successful comment post, the info page is reloaded so it can show the new comment.
	 */
	public void onPostCommentResponse(boolean success, String message) {
		if ( success ) {
			if (infoWebView != null) {
				infoWebView.reload();
			}
		}
	}

	/**
	 * Copies every cookie except PHPSESSID from the HTTP library's store into the WebView
	 * CookieManager for kWEBPREFIX, so pages in the web views send them too.
	 */
	public void onSocialInfoServerResponse(boolean success, String message) {
		if ( success ) {
			// Load cookies!
			List<Cookie> cookiesList = HTTPLibrary.getInstance().cookieStore.getCookies();
			for(int i=0; i < cookiesList.size(); i++) {
				Cookie cookie = cookiesList.get(i);
				System.out.println("cookie number:" + i + " has name:" + cookie.getName() + "and domain: " + cookie.getDomain());
				if (cookie.getName().compareToIgnoreCase("PHPSESSID") != 0 ) {
					CookieManager cm = CookieManager.getInstance();
					cm.setCookie(WebSessionController.kWEBPREFIX , cookie.getName()+"="+cookie.getValue());
				}
			}
		}
	}
	public void onChannelStateUpdateResponse(boolean success, String message) {
		System.out.println( "This is the monit response: "+ message);
	}
	/*******************************************************************
	 * Interface methods
	 ******************************************************************/	
	@Override
	public void onUpdatePlayingStatus(int newState, int previousState) {
		updatePlayingStatus(newState, previousState);
	}

	@Override
	public void onPlayChannelFromFavs() {
		playChannelFromFavs();
	}

	@Override
	public void onNotificationNewMessage(Message msg) {
		// Toggle message if needed
		if (  (playerMessages.getVisibility() == View.VISIBLE) != (msg.arg1 == 1) ) {
			playerMessages.setVisibility( (msg.arg1==1) ? View.VISIBLE : View.GONE );
		}

		// SetText if needed...
		String newText=(String) msg.obj;
		playerMessages.setText (newText);
		int gray = msg.arg2;
		if ( msg.arg1 == 1 ) {
			if ( gray == 1 ) {
				playerMessages.setTextColor(Color.GRAY);
				playerMessages.setGravity(Gravity.RIGHT);
			} else {
				playerMessages.setTextColor(Color.WHITE);
				playerMessages.setGravity(Gravity.LEFT);				
			}
		}
		// Slow-connection and quality-too-high messages hide themselves after five seconds; a
		// repeated one restarts that timer.
		if (newText.indexOf("Slow connection to the channel...") == 0 ||
				playerMessages.getText().toString().indexOf("Channel quality too high") == 0 ) {
			mRedrawHandler.removeMessages( PlaybackViewActivity.HANDLER_NOTIFICATION_HIDE_SLOW_CONNECTION );
			mRedrawHandler.sendMessageDelayed( mRedrawHandler.obtainMessage( PlaybackViewActivity.HANDLER_NOTIFICATION_HIDE_SLOW_CONNECTION ), 5000 );
		}
			
	}

	@Override
	public void onNotificationResize() {
		if (controller != null ) {
			controller.sceneChanged();	
		}
	}

	@Override
	public void onNotificacionConnectionMessage(String msg) {
		((BaseActivity)this.getActivity()).showConnectionLostMessage(msg);
	}
	
	@Override
	public void onNotificationZappingListChanged() {
		// When the zapping list finishes loading and nothing is selected yet, its first entry is
		// played.
		if (currentChannel==null && zappingChannelsList.size() != 0) {
			Channel ch = zappingChannelsList.elementAt(0);
			PlaybackViewActivity.setNewChannel(ch.getVideoUrl(), ch.getSmallInfoUrl(), ch.getLargeInfoUrl(), ch.getName(), ch.isFav(), ch.getID(), false);
			playNewChannel();
		}
		updateNextPreviousLabels();
	}
	
	@Override
	public void onNotificacionCheckMonitStats() {
	}

	@Override
	public void onNotificationHideSlowConnection() {
		// Hides only the two self-hiding messages, so any other message shown in the meantime
		// stays.
		if (playerMessages.getText().toString().indexOf("Slow connection to the channel...") == 0 ||
				playerMessages.getText().toString().indexOf("Channel quality too high") == 0 ) {
			playerMessages.setVisibility(View.GONE);
		}
	}

	@Override
	public void onNotificationPlayChannelDelayed() {
		playNewChannelFromTimer();
	}

	/**
	 * arg1=1 enables the ad view; any other value disables it.
	 */
	public void onNotificationShowAd(Message msg) {
		if ( msg.arg1 == 1) {
			adMobVideoAd.setEnabled(true);
		} else {
			adMobVideoAd.setEnabled(false);
		}
	}

	/**
	 * sendPlaybackSuccess returns true when the report's cpu figure exceeds 130, which shows the
	 * quality warning; the flag is set even when nothing was sent.
	 */
	public void onNotificacionSendPlaySuccess() {
		if ( sendPlaybackSuccess() ) {
			showDeviceTooSlow() ;
		}
		playbackSuccessSent=true;
	}

	@Override
	public void onNotificacionRetryPlayBack() {
		retryPlayback();
	}


	@Override
	public void onNotificacionScreenUnlocked() {
		// After unlock the channel is restarted with a fresh attempt count.
		playbackTry = 0 ;
		retryPlayback();
	}
	
	/**
	 * One behaviour request at a time: the previous one is ended with endRequestForgettingListener
	 * before the new one is built, and no listener receives the answer.
	 */
	private void sendBehaviorInfoToServer(List<NameValuePair> params) {
		if ( behaviorRequest != null) {
			behaviorRequest.endRequestForgettingListener();
		}
		behaviorRequest = HTTPLibrary.getInstance().createRequest();
		behaviorRequest.setUrl( WebSessionController.constructHTTPQuery( WebSessionController.Http_Query_Types.HTTP_QUERY_CHANNEL_ACTION ));
		behaviorRequest.setMethod("GET");
		behaviorRequest.params=params;
		behaviorRequest.executeAsynchronous(null,PlaybackViewActivity.HTTP_REQUEST_BEHAVIOR);
	}

	/**
	 * Opens the large info page of currentChannel, which must be non-null.
	 */
	private void launchChannelInfo() {
		Intent mIntent = new Intent(this.getActivity(), ChannelInfoViewActivity.class);
		mIntent.putExtra("WEBVIEW_URL", currentChannel.getLargeInfoUrl() );
		mIntent.putExtra("WEBVIEW_DIALOG_LAYOUT", true);
		mIntent.putExtra("WEBVIEW_TITLE", currentChannel.getName());
		this.startActivity(mIntent);
	}

	/**
	 * Pending states (PAUSE_CALLED, PLAY_CALLED) and INITIAL_STATE ignore presses, which absorbs
	 * double taps. PLAYING and PAUSED both send event 3 and move to the matching pending state.
	 * NOT_PLAYING restarts with a fresh attempt count, and STOP_CALLED does nothing.
	 */
	private void playPauseButtonPressed() {
		// Add controls to avoid double presses....
		if ( playingState != PAUSE_CALLED && playingState != PLAY_CALLED && playingState != INITIAL_STATE) {
			if( playingState==PLAYING ) { 
				controller.guiSetEvent( 3 );
				setUIPlayerState(PAUSE_CALLED);
			} else {
				if( playingState==PAUSED ) {
					controller.guiSetEvent( 3 );
					setUIPlayerState(PLAY_CALLED);
				} else {
					// Retry
					if ( playingState == NOT_PLAYING ) {
						playbackTry=0;
						retryPlayback();
					}
				}
			}
		}
	}

	private void launchWebInfo() {
		Intent mIntent = new Intent( this.getActivity(), ChannerWebActivity.class);
		mIntent.putExtra("WEBVIEW_DIALOG_LAYOUT", true);			
		this.startActivity(mIntent);
	}

	/*******************************************************************
	 * MPlayer callbacks
	 ******************************************************************/

	@Override
	public int infoMessageFromMPlayer(String msg) {

		// Filters player messages before they reach the UI. FATAL messages are dropped entirely.
		// "Buffering -", "Connecting" and "Playing" lines are sent hidden. "Buffering " lines are
		// sent visible in gray with the 10-character prefix removed, so "Buffering 45%" shows as
		// "45%". The "Buffering -" test must come first, because those lines also start with
		// "Buffering ".
		boolean mMessageVisible=true;
		boolean gray=false;

		if (msg.indexOf("FATAL:") == -1)
		{	
			if (msg.indexOf("Buffering -") == 0 || msg.indexOf("Connecting") == 0 ) {
				// Do not let UI know about this messages
				mMessageVisible=false;
			} else {
				// "Buffering X%" is shown in gray without its prefix
				if( msg.indexOf("Buffering ") == 0 ) {
					mMessageVisible=true;
					gray=true;
					msg=msg.substring(10);
				} else {
					if (msg.indexOf("Playing")==0) {
						mMessageVisible=false;
					}
				}
			}

			// Send to UI message number
			Message tmpm;
			// The text is posted rather than set here; arg1 and arg2 carry the visibility and gray
			// flags that onNotificationNewMessage reads.
			tmpm = mRedrawHandler.obtainMessage(PlaybackViewActivity.HANDLER_NOTIFICATION_NEW_MESSAGE, msg);
			tmpm.arg1=(mMessageVisible)?1:0;
			tmpm.arg2=(gray)?1:0;
			mRedrawHandler.sendMessage(tmpm);
		}

		return 0;
	}

	/**
	 * Shows the quality warning in white on the left; onNotificationNewMessage hides it again
	 * after five seconds.
	 */
	public void showDeviceTooSlow(){
		Message tmpm;
		tmpm = mRedrawHandler.obtainMessage(PlaybackViewActivity.HANDLER_NOTIFICATION_NEW_MESSAGE, "Channel quality too high for this device");
		tmpm.arg1=1;
		tmpm.arg2=0;
		mRedrawHandler.sendMessage(tmpm);
	}

	@Override
	public int volumeChangedFromMPlayer(float volume) {
		return 1;
	}

	private boolean mKeepScreenOn=false;
	BroadcastReceiver lockScreenReceiver = null;
	/**
	 * Acts only on a real change, so the reference-counted wake lock is acquired and released in
	 * pairs across repeated onResume and onStop calls.
	 */
	void keepScreenOn(boolean keepScreenOn) {
		if(mKeepScreenOn != keepScreenOn)
		{
			mKeepScreenOn = keepScreenOn;
			if (keepScreenOn){
				mWakeLock.acquire();
			}
			else{
				mWakeLock.release();
			}
		}
	}	

	/**
	 * Loads the zapping data page in an off-screen WebView. Its "zapping" bridge methods below
	 * empty the list on setNumberZapping and fill it on each setZappingChannels call.
	 */
	private void zappingChannelsGetList() {
		zappingListIsLoaded=false;

		zappingWebView = new WebView(this.getActivity());
		zappingWebView.getSettings().setJavaScriptEnabled(true);
		zappingWebView.setWebViewClient(new InfoWebViewClient());
		zappingWebView.addJavascriptInterface(new zappingWebViewJavaScriptInterface(),"zapping");
		zappingWebView.loadUrl( WebSessionController.constructHTTPQuery (WebSessionController.Http_Query_Types.HTTP_QUERY_INTERNAL_DATA_ZAPPING ) );
	}

	/**
	 * Same as zappingChannelsGetList, but for the monitor page of one state category, whose rows
	 * arrive through setMonitorChannels.
	 */
	private void monitChannelsGetList(String cat) {
		zappingListIsLoaded=false;

		zappingWebView = new WebView(this.getActivity());
		zappingWebView.getSettings().setJavaScriptEnabled(true);
		zappingWebView.setWebViewClient(new InfoWebViewClient());
		zappingWebView.addJavascriptInterface(new zappingWebViewJavaScriptInterface(),"zapping");
		String urlToLoad = WebSessionController.constructHTTPQuery ( WebSessionController.Http_Query_Types.HTTP_QUERY_MONITOR );
		urlToLoad = urlToLoad.concat("?state="+cat+"&platform=4&active=Y");
		zappingWebView.loadUrl( urlToLoad );
	}

	/**
	 * Bridge for the favourites page. Android runs bridge methods on a WebView thread, so the
	 * chosen channel is parked in toPlayChannel and the UI work is posted as CALL_PLAY_FAVORITE.
	 * The channel is always created as a favourite, and a non-numeric channelID throws
	 * NumberFormatException.
	 */
	final class favsWebViewJavaScriptInterface { 
		public void PlayChannelAndroid(String videoURL,
				String channelID,
				String smallInfoURL,
				String largeInfoURL,
				String cName,
				String channelIsFav) {

			toPlayChannel = new Channel(videoURL, Integer.parseInt(channelID), WebSessionController.kWEBPREFIX+smallInfoURL, WebSessionController.kWEBPREFIX+largeInfoURL ,cName,true);
			Message tmp = mRedrawHandler.obtainMessage(PlaybackViewActivity.HANDLER_NOTIFICATION_CALL_PLAY_FAVORITE);
			mRedrawHandler.sendMessage( tmp );
		} 
	}

	final class zappingWebViewJavaScriptInterface {	
		public void setZappingChannels(String cid, String url_stream, String url_small_info, String url_info, String name, String favs) {
			boolean bfavs;
			// Only the exact string "1" marks a favourite.
			if ( favs.matches("1") )
				bfavs=true;
			else
				bfavs=false;

			Channel newChannel = new Channel();
			newChannel.setID( Integer.parseInt(cid) );
			newChannel.setVideoUrl( url_stream );
			newChannel.setSmallInfoUrl(WebSessionController.kWEBPREFIX+url_small_info);
			newChannel.setLargeInfoUrl(WebSessionController.kWEBPREFIX+url_info);
			newChannel.setName( name );
			newChannel.setIsFav(bfavs);

			// Favourites go to position 1, or to 0 in an empty list, so the newest favourite sits
			// right after the head entry, and nFavs counts them; other channels are appended. Rows
			// A, F1, B, F2 give [A, F2, F1, B] with nFavs=2.
			if (bfavs) { 
				zappingChannelsList.add( Math.min(zappingChannelsList.size(),1), newChannel);
				nFavs++;
			} else {
				zappingChannelsList.add(newChannel);
			}
			indexZapping++;
			// The list counts as loaded when the number of rows reaches the total from
			// setNumberZapping, and ZAPPING_LIST_CHANGED is then posted.
			if (indexZapping==numberChannelsZapping) {
				zappingListIsLoaded=true;
				mRedrawHandler.sendEmptyMessage( PlaybackViewActivity.HANDLER_NOTIFICATION_ZAPPING_LIST_CHANGED );
			}
		}

		/**
		 * Monitor rows are appended in arrival order with their state string, without favourite
		 * handling.
		 */
		public void setMonitorChannels(String cid, String url_stream, String name, String state) {

			Channel newChannel = new Channel();
			newChannel.setID( Integer.parseInt(cid) );
			newChannel.setVideoUrl( url_stream );
			newChannel.setName( name );
			newChannel.setStatus(state);

			zappingChannelsList.add(newChannel);
			indexZapping++;
			System.out.println("nchannels is:"+indexZapping +"of"+numberChannelsZapping);
			if (indexZapping==numberChannelsZapping) {
				zappingListIsLoaded=true;
				mRedrawHandler.sendEmptyMessage( PlaybackViewActivity.HANDLER_NOTIFICATION_ZAPPING_LIST_CHANGED );
			}
		}

		/**
		 * Starts a new load: stores the expected row count, resets nFavs and empties the list. A
		 * non-numeric count throws NumberFormatException.
		 */
		public void setNumberZapping(String num_channels) {
			numberChannelsZapping=Integer.parseInt(num_channels);
			nFavs=0;
			if (zappingChannelsList==null) {
				zappingChannelsList = new Vector<Channel>();
			} else {
				if (zappingChannelsList.size() != 0 ) {
					zappingChannelsList.removeAllElements();
				}
			}
		}
	}

	private void sendSocialInfoToServer() {
		SharedPreferences settings=this.getActivity().getSharedPreferences(CallaDexApplication.PREFS_NAME, Context.MODE_PRIVATE);

		String fbID = settings.getString("callaDexFacebookID", null);
		String twitterUser = settings.getString("callaDexTwitterUsername", null);
		String twitterPass = settings.getString("callaDexTwitterPassword", null);

		HTTPRequest req = HTTPLibrary.getInstance().createRequest();
		req.setUrl( WebSessionController.constructHTTPQuery( WebSessionController.Http_Query_Types.HTTP_QUERY_INTERNAL )+"?social=1");
		req.setMethod("POST");
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("fb_id", (fbID==null)?"":fbID));
		params.add(new BasicNameValuePair("twitter_user", (twitterUser==null)?"":twitterUser));
		params.add(new BasicNameValuePair("twitter_pass", (twitterPass==null)?"":twitterPass));
		req.params=params;
		req.executeAsynchronous(this, PlaybackViewActivity.HTTP_REQUEST_SOCIAL_INFO );
	}

	/**
	 * Translates the controller's codes 0, 1 and 2 into NOT_PLAYING, PLAYING and PAUSED and posts
	 * them with the current state as arg2; other codes are ignored. This method does not change
	 * playingState itself.
	 */
	public int setPlayingState(int state) {
		Message tmp;
		int prevPlayingState = playingState;

		switch (state) {
		case 0:
			tmp = mRedrawHandler.obtainMessage( PlaybackViewActivity.HANDLER_NOTIFICATION_PLAYER_STATE, NOT_PLAYING, prevPlayingState );
			mRedrawHandler.sendMessage( tmp );
			break;
		case 1:
			tmp = mRedrawHandler.obtainMessage( PlaybackViewActivity.HANDLER_NOTIFICATION_PLAYER_STATE, PLAYING, prevPlayingState );
			mRedrawHandler.sendMessage( tmp );
			break;			
		case 2:
			tmp = mRedrawHandler.obtainMessage( PlaybackViewActivity.HANDLER_NOTIFICATION_PLAYER_STATE, PAUSED, prevPlayingState );
			mRedrawHandler.sendMessage( tmp );
			break;			
		default:
			break;
		}
		return 0;
	}

	/**
	 * When true, the next NOT_PLAYING is dropped once. It starts true and is set again when
	 * PLAY_CALLED follows PLAYING or PLAY_CALLED, so one NOT_PLAYING after restarting a running or
	 * starting stream triggers neither a retry nor the not-available message.
	 */
	static boolean skipNotPlayingState = true ;
	private void setUIPlayerState(int newState) {

		if( skipNotPlayingState && newState == NOT_PLAYING ) {
			// Skip only once
			skipNotPlayingState = false ;
			System.out.println( "setUIPlayerState - skipping notplaying" ) ;
		} else {
			// Reset flag with other than play called
			if ( newState != PLAY_CALLED ) {
				skipNotPlayingState = false ;
			}


			int oldState = playingState;
			playingState = newState;
			System.out.println( "setUIPlayerState - new state is:" + playingState ) ;

		    // SPECIAL CASE : Stop Called
	   		if (playingState == STOP_CALLED) {
   				// STOP_CALLED only re-enables the surface's auto reset; no view state changes.
   				if (surfaceView!=null) {
        			surfaceView.enableAutoReset(true); // Set always to true if stop called
				}
			} else {
				// MANAGE GUI ACCORDING TO STATE
				AnimationDrawable frameAnimation = null;
				LinearLayout notAvailableMsg = null;
				ImageView bandwidthIcon = null;
				// The view may be absent before onCreateView or after onDestroyView, and the
				// animation and message lookups are skipped then.
				if (this.getView() != null) {
					bandwidthIcon = (ImageView)this.getView().findViewById(R.id.BandwidthAnimationView);
					frameAnimation = (AnimationDrawable)bandwidthIcon.getDrawable();
					notAvailableMsg = (LinearLayout)this.getView().findViewById(R.id.NotAvailableMessage);
				}

				switch (playingState) {
				case INITIAL_STATE:
					if (oldState!=PLAY_CALLED) {
						System.out.println("ERROR: going to INITIAL_STATE from somewhere else than PLAY_CALLED" );
					}
					break;
				case PLAY_CALLED:
					if (oldState==PLAYING) {
						System.out.println("ERROR: going to PLAY_CALLED state from PLAYING");
					}
					// A restart while playing or starting arms the one-shot NOT_PLAYING skip.
					if (oldState==PLAYING || oldState==PLAY_CALLED) {
						skipNotPlayingState=true ;
					}
					if (notAvailableMsg!=null) {
						notAvailableMsg.setVisibility(View.GONE);
					}
					if (frameAnimation != null) {
						if (!frameAnimation.isRunning()) {
							bandwidthIcon.setVisibility(View.VISIBLE);
							frameAnimation.start();
							System.out.println( "starting animation" ) ;
						}
					}
					playerMessages.setVisibility(View.GONE);
					break;
				case PAUSE_CALLED:
					if (oldState!=PLAYING) {
						System.out.println("ERROR: going incorrectly to PAUSE_CALLED");
					}
					break;
				case PAUSED:
					if (oldState!=PAUSE_CALLED) {
						System.out.println("ERROR: going incorrectly to PAUSED");
					}
					break;
				case PLAYING: {
					if (oldState==PAUSE_CALLED||oldState==NOT_PLAYING||oldState==INITIAL_STATE) {
						System.out.println("ERROR: going to PLAYING");
					}
					if (frameAnimation != null) {
						if (frameAnimation.isRunning()) {
							bandwidthIcon.setVisibility(View.GONE);
							frameAnimation.stop();
							System.out.println( "stopping animation" ) ;
						}
					}
					if (notAvailableMsg!=null) {
						notAvailableMsg.setVisibility(View.GONE);
					}
					playerMessages.setVisibility(View.GONE);
					// Entering PLAYING re-arms the success report: it is sent after 20 seconds of
					// play unless a stop or a channel change sends it earlier and removes the
					// timer.
					playbackSuccessSent=false;
					mRedrawHandler.removeMessages(PlaybackViewActivity.HANDLER_NOTIFICATION_SEND_PLAY_SUCCESS);
					Message tmp = mRedrawHandler.obtainMessage(PlaybackViewActivity.HANDLER_NOTIFICATION_SEND_PLAY_SUCCESS);
					mRedrawHandler.sendMessageDelayed(tmp, 20000);
					break;
				}

				case NOT_PLAYING:

					if (oldState==PAUSE_CALLED||oldState==INITIAL_STATE) {
						System.out.println("ERROR: going incorrectly to NOT_PLAYING");
					}
					// With attempts left and no stop requested, the next attempt runs one second
					// later through the RETRY_PLAYBACK notification, whose handler
					// onNotificacionRetryPlayBack calls retryPlayback. Otherwise the animation
					// stops and, unless the player was stopped or pausing, the not-available
					// message appears.
					if ( playbackTry < 3 && oldState != STOP_CALLED ) {
						// Retry playback after a short delay
						mRedrawHandler.removeMessages(PlaybackViewActivity.HANDLER_NOTIFICATION_RETRY_PLAYBACK);
						Message tmp = mRedrawHandler.obtainMessage(PlaybackViewActivity.HANDLER_NOTIFICATION_RETRY_PLAYBACK);
						mRedrawHandler.sendMessageDelayed(tmp, 1000);					
						playerMessages.setVisibility(View.GONE);
					} else {
						if (frameAnimation != null) {
							if (frameAnimation.isRunning()) {
								bandwidthIcon.setVisibility(View.GONE);
								frameAnimation.stop();
								System.out.println( "stopping animation" ) ;
							}
						}
						if (oldState != STOP_CALLED && oldState!=PAUSE_CALLED) {
							notAvailableMsg.setVisibility(View.VISIBLE);
						}
						playerMessages.setVisibility(View.GONE);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/*******************************************************************
	 * HTTP REQUEST INTERFACE
	 ******************************************************************/
	@Override
	public void onHTTPRequestFailed(int requestId, HTTPRequest req) {
		Message tmp;

		// Failures are forwarded under the same IDs as successes but with arg1=0, and favourite
		// failures carry no cid.
		if ( requestId == PlaybackViewActivity.HTTP_REQUEST_ADD_FAV ) {
			tmp = mRedrawHandler.obtainMessage(PlaybackViewActivity.HTTP_REQUEST_ADD_FAV, req.getResult() );
			tmp.arg1 = 0;
			mRedrawHandler.sendMessage(tmp);
		} else if ( requestId == PlaybackViewActivity.HTTP_REQUEST_REMOVE_FAV ) {
			tmp = this.mRedrawHandler.obtainMessage(PlaybackViewActivity.HTTP_REQUEST_REMOVE_FAV, req.getResult() );
			tmp.arg1 = 0;
			mRedrawHandler.sendMessage(tmp);
		} else if ( requestId == PlaybackViewActivity.HTTP_REQUEST_POST_COMMENT ) {
			tmp = this.mRedrawHandler.obtainMessage(PlaybackViewActivity.HTTP_REQUEST_POST_COMMENT );
			tmp.arg1 = 0;
			mRedrawHandler.sendMessage(tmp);
		} else if ( requestId == PlaybackViewActivity.HTTP_REQUEST_SOCIAL_INFO ) {
			tmp = this.mRedrawHandler.obtainMessage(PlaybackViewActivity.HTTP_REQUEST_SOCIAL_INFO );
			tmp.arg1 = 0;
			mRedrawHandler.sendMessage(tmp);
		} else if (requestId == PlaybackViewActivity.HTTP_REQUEST_CHANNEL_STATE ) {
			tmp = this.mRedrawHandler.obtainMessage(PlaybackViewActivity.HTTP_REQUEST_CHANNEL_STATE );
			tmp.arg1=0;
			mRedrawHandler.sendMessage(tmp);
		}

	}

	@Override
	public void onHTTPRequestFinished(int requestId, HTTPRequest req) {
		Message tmp;

		if ( requestId == PlaybackViewActivity.HTTP_REQUEST_ADD_FAV ) {
			tmp = this.mRedrawHandler.obtainMessage(PlaybackViewActivity.HTTP_REQUEST_ADD_FAV, req.getResult() );
			// arg1=1 marks success; the cid sent with the request goes into arg2 so the response
			// can be matched to its channel.
			tmp.arg1 = 1;
			Iterator<NameValuePair> listIterator = req.params.iterator();
			while (listIterator.hasNext() ) {
				NameValuePair pair = listIterator.next();
				if ( pair.getName().compareTo("cid") == 0 ) {
					tmp.arg2 = Integer.parseInt( pair.getValue() );
					break;
				}
			}
			mRedrawHandler.sendMessage(tmp);
		} else if ( requestId == PlaybackViewActivity.HTTP_REQUEST_REMOVE_FAV ) {
			tmp = this.mRedrawHandler.obtainMessage(PlaybackViewActivity.HTTP_REQUEST_REMOVE_FAV, req.getResult() );
			tmp.arg1 = 1;
			Iterator<NameValuePair> listIterator = req.params.iterator();
			while (listIterator.hasNext() ) {
				NameValuePair pair = listIterator.next();
				if ( pair.getName().compareTo("cid") == 0 ) {
					tmp.arg2 = Integer.parseInt( pair.getValue() );
					break;
				}
			}
			mRedrawHandler.sendMessage(tmp);
		} else if ( requestId == PlaybackViewActivity.HTTP_REQUEST_POST_COMMENT ) {
			tmp = this.mRedrawHandler.obtainMessage(PlaybackViewActivity.HTTP_REQUEST_POST_COMMENT, req.getResult() );
			tmp.arg1 = 1;
			mRedrawHandler.sendMessage(tmp);
		} else if ( requestId == PlaybackViewActivity.HTTP_REQUEST_SOCIAL_INFO ) {
			tmp = this.mRedrawHandler.obtainMessage(PlaybackViewActivity.HTTP_REQUEST_SOCIAL_INFO, req.getResult() );
			tmp.arg1 = 1;
			mRedrawHandler.sendMessage(tmp);
		} else if (requestId == PlaybackViewActivity.HTTP_REQUEST_CHANNEL_STATE ) {
			tmp = this.mRedrawHandler.obtainMessage(PlaybackViewActivity.HTTP_REQUEST_CHANNEL_STATE, req.getResult() );
			tmp.arg1=1;
			mRedrawHandler.sendMessage(tmp);

		}			
	}

	/**
	 * Rebinds views that the new configuration replaced, reapplies the fullscreen rules and
	 * refreshes the favourite, label and play/pause indicators; -1 updates the icons without
	 * reporting anything.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		updateMembersFromLayout();
		checkOrientation();
		updateFavStatus();
		updateNextPreviousLabels();
		updatePlayingStatus(-1, -1);

		super.onConfigurationChanged(newConfig);
	}


	/**
	 * Landscape hides the portrait info view and comments; extra-large screens then show the
	 * landscape info view, while other screens hide the header and separator. Portrait shows the
	 * info view and header and hides the landscape info view.
	 */
	private void updateVisibilitiesUsingOrientation(Configuration config) {
		View tmpView = getView().findViewById(R.id.PlaybackHeader);
		ImageView tmpSeparator = (ImageView) getView().findViewById(R.id.SeparatorLineView);

		boolean isXtraLarge = CallaDexUtilities.isXlargeDevice(this.getActivity());
		boolean isLandscape = ( config.orientation == Configuration.ORIENTATION_LANDSCAPE );

		if ( isLandscape ) {
			if ( isXtraLarge ) {
				if (infoWebViewLandscape!=null)
					infoWebViewLandscape.setVisibility(View.VISIBLE);
			} else {
				if (tmpView!=null) {
					tmpView.setVisibility(View.GONE);
				}
				if (tmpSeparator!=null) {
					tmpSeparator.setVisibility(View.GONE);
				}				
			}
			if (infoWebView!=null)
				infoWebView.setVisibility(View.GONE);
			if (webCommentsView!=null)
				setViewAlpha(0,true,webCommentsView);
		} else {
			if (infoWebViewLandscape!=null) {
				infoWebViewLandscape.setVisibility(View.GONE);
			}
			if (infoWebView!=null)
				infoWebView.setVisibility(View.VISIBLE);
			if (tmpView != null) {
				tmpView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * alphaValue 0 gives INVISIBLE, which keeps the view's space, and any other value gives
	 * VISIBLE; the root is then asked to lay out again.
	 */
	private void setViewAlpha( float alphaValue, boolean hasAnim, View uiView ) {
		if ( alphaValue == 0)
			uiView.setVisibility(View.INVISIBLE);
		else
			uiView.setVisibility(View.VISIBLE);
		this.getView().findViewById(R.id.PlaybackViewRoot).requestLayout();
	}

	/*******************************************************************
	 * mplayer progress report
	 * send play success if buffered certain time and check for cpu and params issues
	 * send error reports
	 *******************************************************************/

	public boolean playbackSuccessSent;

	/**
	 * Sends the controller's error report as query parameters. The report is URL-encoded as a
	 * whole, then the CHANNERRPARAM and CHANNEQUALTO markers are replaced by & and =, so its
	 * fields become separate parameters. Location is 0.0 unless location use is on, and no
	 * listener receives the answer.
	 */
	private void sendErrorReport() {
		if (controller!=null && currentChannel != null) {
			String err = controller.getErrorReport();
			double lat=0.0;
			double lon=0.0;
			if ( CallaDexApplication.usingLocation ) {
				lat = CallaDexApplication.userLocation.getLatitude();
			}
			if ( CallaDexApplication.usingLocation ) {
				lon = CallaDexApplication.userLocation.getLongitude();
			}
			HTTPRequest request = HTTPLibrary.getInstance().createRequest();
			String errWithoutCHANNER = URLEncoder.encode(err);
			errWithoutCHANNER=errWithoutCHANNER.replaceAll("CHANNERRPARAM", "&");
			errWithoutCHANNER=errWithoutCHANNER.replaceAll("CHANNEQUALTO", "=");
			request.setUrl(WebSessionController.kWEBPREFIX+"upload-error.php?tov2=to&"+errWithoutCHANNER+"&");
			request.setMethod("GET");
			request.addParam("dumm", "dumm");
			request.addParam("cid", String.valueOf(currentChannel.getID()));
			request.addParam("url", currentChannel.getVideoUrl());
			request.addParam("model", Build.MANUFACTURER+" "+Build.MODEL);
			request.addParam("platform", "Android");
			request.addParam("platform_version", Integer.toString(android.os.Build.VERSION.SDK_INT));
			request.addParam("version", CallaDexApplication.VERSION_NUMBER);
			request.addParam("lon", Double.toString(lon));
			request.addParam("lat", Double.toString(lat)) ;
			request.executeAsynchronous(null,0); // no response
		}
	}

	/**
	 * Sends the playback report once per PLAYING period, guarded by playbackSuccessSent, which
	 * callers set afterwards, and then inspects its cpu field. With "...&cpu=145&rfps=24", the
	 * text between "&cpu=" and "&rfps=" is 145, which is above 130, so true is returned. Missing
	 * fields, an empty value or a non-number give false.
	 */
	private boolean sendPlaybackSuccess() {

		boolean result = false;

		if (controller != null && !playbackSuccessSent && currentChannel!=null) {
			String succ = controller.getPlaybackReport();
			System.out.println( succ ) ;

			double lat=0.0;
			double lon=0.0;
			if ( CallaDexApplication.usingLocation ) {
				lat = CallaDexApplication.userLocation.getLatitude();
			}
			if ( CallaDexApplication.usingLocation ) {
				lon = CallaDexApplication.userLocation.getLongitude();
			}
			HTTPRequest successRequest = HTTPLibrary.getInstance().createRequest();
			successRequest.setUrl(WebSessionController.kWEBPREFIX+"upload-playback-success.php?"+succ);
			successRequest.setMethod("POST");
			successRequest.addParam("cid", String.valueOf(currentChannel.getID()));
			successRequest.addParam("url", currentChannel.getVideoUrl());
			successRequest.addParam("model", Build.MANUFACTURER+" "+Build.MODEL);
			successRequest.addParam("platform", "Android");
			successRequest.addParam("platform_version", Integer.toString(android.os.Build.VERSION.SDK_INT));
			successRequest.addParam("version", CallaDexApplication.VERSION_NUMBER);
			successRequest.addParam("lon", Double.toString(lon));
			successRequest.addParam("lat", Double.toString(lat)) ;
			successRequest.executeAsynchronous(null,0); // no response

			// check for issues
			int cpuinit=succ.indexOf("&cpu=");
			int rfpsinit=succ.indexOf("&rfps=");

			if ( cpuinit != -1 && rfpsinit != -1 ) {
				// cpuinit+5 skips the five characters of "&cpu=", and the test requires at least
				// one character before "&rfps=".
				if (cpuinit+5 < rfpsinit ) {
					try {
						int cpu = Integer.parseInt(succ.substring(cpuinit+5,rfpsinit)) ; 
						if ( cpu > 130 ) {
							result = true;
						}
					} catch (NumberFormatException e) {
						// Nothing here
					}
				}
			}
		}
		return result;
	}

	/******************************************
	 * Autoscan
	 *****************************************/
	
	private void updateMonitStatus() {
		// Shows the scan position with the list total, the good count for this pass and the
		// retries of the current channel.
		if ( monitView != null ) {
			TextView scanText = ((TextView) monitView.findViewById(R.id.MonitInfoText12));
			scanText.setText(currentCheckedChannelIndex+"("+numberChannelsZapping+")");
			TextView goodText = ((TextView) monitView.findViewById(R.id.MonitInfoText22));
			goodText.setText(String.valueOf(totalGoodCheckedChannelStatus));
			TextView retryText = ((TextView) monitView.findViewById(R.id.MonitInfoText32));
			retryText.setText(String.valueOf(currentCheckedChannelRetryCount));			
		}
	}
	
	private void checkAutoMonitStatus() {
		// The pre-increment allows two retries: counts 1 and 2 replay the channel and check again
		// after ten seconds, and count 3 reports its state.
		if (currentCheckedChannelStatus==0 && ++currentCheckedChannelRetryCount < 3) {
			updateMonitStatus();
			// Retry current channel
			playNewChannel();
			Message tmp = mRedrawHandler.obtainMessage(PlaybackViewActivity.HANDLER_NOTIFICATION_CHECK_MONIT_STATUS);
			mRedrawHandler.sendMessageDelayed(tmp, 10000);
		} else {

			// Send update only if ok or 3 retries reached
			HTTPRequest request = HTTPLibrary.getInstance().createRequest();
			// old_state is the state the channel had in the monitor list, and error is the text
			// currently shown in playerMessages.
			request.setUrl( WebSessionController.constructHTTPQuery( WebSessionController.Http_Query_Types.HTTP_QUERY_CHANNEL_STATE ) );
			request.setMethod("GET");
			request.addParam("old_state", currentChannel.getStatus());
			request.addParam("state", Integer.toString(currentCheckedChannelStatus));
			request.addParam("platform", "4");
			request.addParam("cid", Integer.toString(currentChannel.getID()));
			request.addParam("error", (String) playerMessages.getText());
			request.executeAsynchronous(this, PlaybackViewActivity.HTTP_REQUEST_CHANNEL_STATE); 

			// move a step further in the list
			currentCheckedChannelIndex = (++currentCheckedChannelIndex)%zappingChannelsList.size();

			// review if reached new category
			if (currentCheckedChannelIndex==0) {
				// A full pass resets the counters, and the pass number alternates the next list
				// request between categories G (even) and NT (odd); scanning is then marked
				// paused.
				totalGoodCheckedChannelStatus=0;
				monitScanCounter++;

				// reset status
				currentCheckedChannelStatus=0;
				currentCheckedChannelRetryCount=0;
				if (monitScanCounter %2 ==0) {
					sendMonitListRequestToServer("G");
					autoMonitPaused=true;
				} else {
					sendMonitListRequestToServer("NT");
					autoMonitPaused=true;
				}
			} else {
				// Set up to play a new channel
				if ( currentCheckedChannelStatus == 1 ) {
					// Status 1 counts the finished channel as good before its status is reset.
					totalGoodCheckedChannelStatus++;
				}
				// reset status
				currentCheckedChannelStatus=0;
				currentCheckedChannelRetryCount=0;

				updateMonitStatus();
				Channel toPlayChannel = zappingChannelsList.elementAt(currentCheckedChannelIndex);
				// The next channel's fields are copied into currentChannel rather than replacing
				// it. currentChannel, which may also be a list entry (see setNewChannel), changes
				// in place, and playNewChannel then sees a new ID and starts it.
				currentChannel.setVideoUrl(toPlayChannel.getVideoUrl());
				currentChannel.setID(toPlayChannel.getID());
				currentChannel.setName(toPlayChannel.getName());
				currentChannel.setStatus(toPlayChannel.getStatus());
				playNewChannel();
				Message tmp = mRedrawHandler.obtainMessage(PlaybackViewActivity.HANDLER_NOTIFICATION_CHECK_MONIT_STATUS);
				mRedrawHandler.sendMessageDelayed(tmp, 10000);
			}
		}
	}
	
	private void startAutoMonit() {
		// If have no channels do nothing
		if (zappingChannelsList.size() != 0 ) {

			// If it is first time, then empty channels to check and reset count
			if( currentChannel == null ) {
				currentChannel = new Channel();
			}
			// The first press initialises the counters and starts. A press while running pauses,
			// cancelling the pending check and sending event 3, and a press while paused resumes
			// from the current index.
			if( !autoMonitStarted ) {
				autoMonitStarted=true;
				currentCheckedChannelIndex= 0;
				currentCheckedChannelStatus= 0;
				totalGoodCheckedChannelStatus= 0;
				currentCheckedChannelRetryCount= 0;			
			} else {				
				if (!autoMonitPaused ) {
					mRedrawHandler.removeMessages( PlaybackViewActivity.HANDLER_NOTIFICATION_CHECK_MONIT_STATUS );
					controller.guiSetEvent( 3 );
					autoMonitPaused=true;
					return;
				}
				autoMonitPaused=false;
			}

			// Update status bar
			updateMonitStatus();
			
			// Skip invalid channels
			Channel toPlayChannel = zappingChannelsList.elementAt(currentCheckedChannelIndex);
			// Entries with ID 0 are skipped with wrap-around, so at least one non-zero ID is
			// needed for the loop to end.
			while ( toPlayChannel.getID()==0 ) {
				currentCheckedChannelIndex = (currentCheckedChannelIndex+1)%zappingChannelsList.size();
				toPlayChannel = zappingChannelsList.elementAt(currentCheckedChannelIndex);
			}

			// Play channel
			currentChannel.setVideoUrl(toPlayChannel.getVideoUrl());
			currentChannel.setID(toPlayChannel.getID());
			currentChannel.setName(toPlayChannel.getName());
			currentChannel.setStatus(toPlayChannel.getStatus());

			playNewChannel();
			Message tmp = mRedrawHandler.obtainMessage(PlaybackViewActivity.HANDLER_NOTIFICATION_CHECK_MONIT_STATUS);
			// The first check waits 15 seconds; later ones wait 10.
			mRedrawHandler.sendMessageDelayed(tmp, 15000);
		}
	}
	
	/**
	 * Reuses zappingWebView, so the monitor rows arrive through the same bridge; nothing is
	 * requested if no zapping view exists.
	 */
	private void sendMonitListRequestToServer(String state) {
		if(zappingWebView !=null) {
			String urlToLoad = WebSessionController.constructHTTPQuery ( WebSessionController.Http_Query_Types.HTTP_QUERY_MONITOR );
			urlToLoad = urlToLoad.concat("?state="+state+"&platform=4&active=Y");
			zappingWebView.loadUrl( urlToLoad );
		}
	}
	
	/**
	 * Back closes the topmost overlay in the order navigation, favourites, comments. With none
	 * open, extra-large screens in fullscreen leave fullscreen, and otherwise the exit dialog is
	 * shown. false is returned when the views are not bound yet.
	 */
	public boolean onKeyBack() {
		boolean result = true;

		if (CallaDexUtilities.isXlargeDevice(this.getActivity())) {
			if (navigationControlsView != null && favoritesView != null && webCommentsView != null) {
				if (navigationControlsView.isShown()) {
					setViewAlpha(0, true, navigationControlsView);
				} else 
					if (favoritesView.isShown()) {
						setViewAlpha(0, true, favoritesView);
						favoritesButton.setBackgroundDrawable( this.getResources().getDrawable(R.drawable.favoritesheaderselector) );
					} else {
						if (webCommentsView.isShown()) {
							setViewAlpha(0, true, webCommentsView);
							setViewAlpha(1, true, infoWebView);
						} else {
							if ( isFullScreen ) {
								toggleFullScreenXLarge();
							} else {
								showPopUpExitDialog(this.getActivity());
							}
						}
					}					
			} else {
				result = false;
			}
		} else {
			if (navigationControlsView != null && favoritesView != null) {
				if (navigationControlsView.isShown()) {
					setViewAlpha(0, true, navigationControlsView);
				} else 
					if (favoritesView.isShown()) {
						setViewAlpha(0, true, favoritesView);
						favoritesButton.setBackgroundDrawable( this.getResources().getDrawable(R.drawable.favoritesheaderselector) );
					} else {
						if (webCommentsView.isShown()) {
							setViewAlpha(0, true, webCommentsView);
							setViewAlpha(1, true, infoWebView);
						} else {
							showPopUpExitDialog(this.getActivity());
						}
					}					
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * OK dismisses the dialog and finishes the activity; cancel or a touch outside only closes the
	 * dialog.
	 */
	public void showPopUpExitDialog(Context context) {    
		final CustomDialogPopUp dialog = new CustomDialogPopUp(context, true, true, getString(R.string.popUpExit).toString());
		dialog.setCanceledOnTouchOutside(true);		
		dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				PlaybackViewFragment.this.getActivity().finish();
			}
		});

		dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
			}
		});				

		dialog.show();
	}


	/**
	 * Closes every open overlay, then opens the search list, which stops playback first.
	 */
	public boolean onKeySearch() {
		boolean result = true;

		if (navigationControlsView != null && favoritesView != null && webCommentsView != null) {
			if (navigationControlsView.isShown()) {
				setViewAlpha(0, true, navigationControlsView);
			}
			if (favoritesView.isShown()) {
				setViewAlpha(0, true, favoritesView);
				favoritesButton.setBackgroundDrawable( this.getResources().getDrawable(R.drawable.favoritesheaderselector) );
			}
			if (webCommentsView.isShown()) {
				setViewAlpha(0, true, webCommentsView);
			}
			launchTVList( TVListViewActivity.TVLIST_SEARCH );   
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Toggles the navigation overlay; false is returned when it is not bound yet.
	 */
	public boolean onKeyMenu() {
		boolean result = true;

		if (navigationControlsView != null ) {
			if (!navigationControlsView.isShown()) {
				setViewAlpha(1, true, navigationControlsView);
			} else {
				setViewAlpha(0, true, navigationControlsView);
			}
		} else {
			result = false;
		}

		return result;
	}

	/*******************************************************************
	 * Local WebViewClients
	 ******************************************************************/
	private class InfoWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Links in the info pages are routed by URL content: i-post_comment opens the comments
			// overlay, show_url opens the url parameter in the app's web activity, show_info opens
			// the channel info screen, and contactform.php opens the contact form. Anything else
			// loads in the same view.
			if (view == infoWebView || view == infoWebViewLandscape) {

				if ( url.contains("i-post_comment") ) {
					// loading new comments webview but not reloading it if its already there
					WebView tmpView = (WebView) webCommentsView.findViewById(R.id.GenericWebViewContent);
					tmpView.loadUrl(url);

					// make the webview visible
					setViewAlpha(0, true, navigationControlsView);
					setViewAlpha(0, true, infoWebView);
					setViewAlpha(0, true, favoritesView);
					favoritesButton.setBackgroundDrawable( PlaybackViewFragment.this.getResources().getDrawable(R.drawable.favoritesheaderselector) );
					setViewAlpha(1, true, webCommentsView);	      
					tmpView.requestFocus(View.FOCUS_DOWN);
					return true;
				} else {
					if ( url.contains("show_url") ) {
						// Get URL to open from args
						Pattern p = Pattern.compile("[\\?&]url=([^&#]*)");
						Matcher m = p.matcher(url);
						if (m.find()) {
							// Open URL in webview inside the app
							Intent genericWebIntent = new Intent( PlaybackViewFragment.this.getActivity(), GenericWebViewActivity.class);
							// m.start() points at the ? or & before url=, so +5 skips "?url=" and
							// keeps the raw, still-encoded value: ".../show_url?a=1&url=abc&b=2"
							// yields "abc".
							String toShowURL = url.substring(m.start()+5, m.end());
							genericWebIntent.putExtra("WEBVIEW_URL", toShowURL );
							genericWebIntent.putExtra("WEBVIEW_DIALOG_LAYOUT", true);
							PlaybackViewFragment.this.startActivity(genericWebIntent);
						}
						// Returns true even when no url parameter is found, so the link is
						// consumed either way.
						return true;
					}
					else {
						if ( url.contains("show_info") ) {
							launchChannelInfo();
							return true;
						} else { 
							if ( url.contains("contactform.php") ) {
								String type = null;
								String cid = null;
								Pattern pat = Pattern.compile("[\\?&]type=([^&#]*)");
								Matcher mat = pat.matcher(url);
								Pattern pat2 = Pattern.compile("[\\?&]cid=([^&#]*)");
								Matcher mat2 = pat2.matcher(url);
								Intent genericWebIntent = new Intent( PlaybackViewFragment.this.getActivity(), GenericWebViewActivity.class);
								// The contact query is followed by "&<type>=1&cid=<cid>", so
								// type=bug and cid=7 give "...&bug=1&cid=7"; +6 skips "?type=" and
								// +5 skips "?cid=".
								String toOpenURL = WebSessionController.constructHTTPQuery( Http_Query_Types.HTTP_QUERY_CONTACT_FORM )+"&";
								if (mat.find()) { 
									type=url.substring( mat.start()+6,mat.end());
								}
								if (mat2.find()) {
									cid=url.substring(mat2.start()+5, mat2.end());
								}
								toOpenURL = toOpenURL+type+"=1&cid="+cid;
								genericWebIntent.putExtra("WEBVIEW_URL", toOpenURL);
								genericWebIntent.putExtra("WEBVIEW_DIALOG_LAYOUT", true);
								PlaybackViewFragment.this.startActivity(genericWebIntent);
								return true;
							}
						}
					}
				}
			} else {
				// Data views expose a JavaScript interface: keep them on the service pages
				if (url == null || !url.startsWith(WebSessionController.kWEBPREFIX)) {
					// Returning true without loading keeps the data view on its current page.
					return true;
				}
			}
			view.loadUrl(url);
			return true;
		}
	}

	// The webviewclient that controls the post comment view
	private class PostCommentWebViewClient  extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			boolean handled=false;

			// The comment form's submit URL is fetched with an HTTPRequest instead of loading in
			// the view. The answer reaches onHTTPRequestFinished as POST_COMMENT, and the overlay
			// closes at once, back to the info view.
			if ( url.contains("social-comment") ) {
				// reusing to submit comment url
				if(postCommentRequest!=null) {
					postCommentRequest.endRequestForgettingListener();
				}
				postCommentRequest = HTTPLibrary.getInstance().createRequest();
				postCommentRequest.setUrl(url);
				postCommentRequest.setMethod("GET");
				postCommentRequest.params=null;
				postCommentRequest.executeAsynchronous(PlaybackViewFragment.this, PlaybackViewActivity.HTTP_REQUEST_POST_COMMENT);

				setViewAlpha(1, true, infoWebView);
				setViewAlpha(0, true, webCommentsView);
				handled=true;
			} else {
				if ( url.contains("contactform.php") ) {
					String type = null;
					String cid = null;
					Pattern pat = Pattern.compile("[\\?&]type=([^&#]*)");
					Matcher mat = pat.matcher(url);
					Pattern pat2 = Pattern.compile("[\\?&]cid=([^&#]*)");
					Matcher mat2 = pat2.matcher(url);
					Intent genericWebIntent = new Intent( PlaybackViewFragment.this.getActivity(), GenericWebViewActivity.class);
					String toOpenURL = WebSessionController.constructHTTPQuery( WebSessionController.Http_Query_Types.HTTP_QUERY_CONTACT_FORM );
					if (mat.find()) { 
						type=url.substring( mat.start()+6,mat.end());
					}
					if (mat2.find()) {
						cid=url.substring(mat2.start()+5, mat2.end());
					}
					// Unlike the info view, this builds "&type=<type>&cid=<cid>" and opens without
					// the dialog layout extra.
					toOpenURL = toOpenURL+"&type="+type+"&cid="+cid;
					genericWebIntent.putExtra("WEBVIEW_URL", toOpenURL);
					PlaybackViewFragment.this.startActivity(genericWebIntent);
					handled=true;
				} else {
					if (url.contains("client-open-profile.php")) {
						setViewAlpha(1, true, infoWebView);
						setViewAlpha(0, true, webCommentsView);
						launchProfile();
						handled=true;
					}
				}
			}
			// false lets the WebView load any other URL itself.
			return handled;
		}
	}

	/**
	 * videoAdEnabled tracks whether an ad is loaded; a failed load or leaving the app through an
	 * ad disables the ad shown on a channel change.
	 */
	private class PlaybackViewAdMobListener implements AdListener {

		@Override
		public void onFailedToReceiveAd(Ad adView, AdRequest.ErrorCode er) {
			videoAdEnabled=false;
			Log.i("AdMobSDK", "Failed to receive video ad");
		}

		public void onFailedToReceiveRefreshedAd(AdView arg0) {
		}

		@Override
		public void onReceiveAd(Ad ad) {
			videoAdEnabled=true;
			Log.i("AdMobSDK", "Received video ad");
		}

		public void onReceiveRefreshedAd(AdView arg0) {
			videoAdEnabled=true;
			Log.i("AdMobSDK", "Received video refresh ad");
		}

		@Override
		public void onDismissScreen(Ad ad) {
			Log.i("AdMobSDK", "Ad dismissed?");
		}

		@Override
		public void onLeaveApplication(Ad ad) {
			videoAdEnabled=false;
			Log.i("AdMobSDK", "admob listener in playback view receives leaveapp");
		}

		@Override
		public void onPresentScreen(Ad ad) {
		}
	}

	/**
	 * screenOff is static, so onResume in any instance sees it; ACTION_USER_PRESENT also posts
	 * SCREEN_UNLOCKED, which onNotificacionScreenUnlocked turns into a playback restart.
	 */
	private class LockScreenChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if( intent.getAction().compareTo(Intent.ACTION_SCREEN_OFF) == 0 ) {
				screenOff=true;
			} else {
				if( intent.getAction().compareTo(Intent.ACTION_USER_PRESENT)==0 ) {
					screenOff=false;
					Message msg = mRedrawHandler.obtainMessage(PlaybackViewActivity.HANDLER_NOTIFICATION_SCREEN_UNLOCKED);
					mRedrawHandler.sendMessage(msg);
				}
			}
		}
	}
}
