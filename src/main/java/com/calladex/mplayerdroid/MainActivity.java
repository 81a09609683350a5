/*
 * Sets up a playback screen and drives the native player through MPlayerController. onCreate fills
 * the URL field with a test stream chosen by isDevice, registers the surface view, an AndroidAudio
 * player and this activity as listeners, then starts the player on its own thread with parameters
 * split by Utils.parseParams. The play and stop buttons send the field's text and an event code to
 * the controller. Messages from the player are only stored in lastMessage, and update shows them
 * every 500 ms through RefreshHandler while _instance is set.
 */
package com.calladex.mplayerdroid;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calladex.audio.AndroidAudio;
import com.calladex.opengl.GLSurfaceView;

//Main Activity
public class MainActivity extends Activity implements View.OnClickListener,IMPlayerAndroidInterfaceListener.IMPlayerAndroidMessageListener{
	/**
	 * Set in onCreate and cleared in onDestroy; RefreshHandler checks it, so the refresh loop ends
	 * once the activity is destroyed.
	 */
	public static MainActivity _instance = null;	
		
	//Log Tag
	private static final String TAG = "callaDex";
	
	//The last message received
	private String lastMessage;
	
	private static final String 
	//Test Stream for the Android Emulator
	 FILE_EMU = "http://mediatv2.topix.it/24rocktelevision66",
	//Parameters for Android Emulator;
	 PARAMS_EMU = "mplayer -gui android -ao android -vo android -hardframedrop -autosync 30 -lavdopts fast:skiploopfilter=all",

	//Test Stream for device
	 FILE_DEVICE = "http://iphonelive.rtve.es/stream2.m3u8", 
			
	//Parameters for Android Device
	PARAMS_DEVICE = "mplayer -gui android -ao android -vo android -framedrop -autosync 30 -lavdopts fast:skiploopfilter=all";		
	
	//GUI
    EditText editText = null;
	AbsoluteLayout layout = null;
	Button playButton = null;
	Button stopButton = null;
	GLSurfaceView surfaceView = null;
	AndroidAudio audioPlayer = null;
	TextView tv = null;
	Handler updateNow;
	
	//MPlayer controller
	private MPlayerController controller = null;
	
	@Override
    public  void onCreate(Bundle savedInstanceState) {
		_instance = this;
		setContentView(com.calladex.calladex.R.layout.main);
		Log.i("callaDex","onCreate called");
		Log.d("callaDex","Device: "+ Build.DEVICE);
		Log.d("callaDex","Product: "+ Build.PRODUCT);
		Log.d("callaDex","Type: "+ Build.TYPE);
		Log.d("callaDex","Board: "+ Build.BOARD);
		Log.d("callaDex","Model: "+ Build.MODEL);
		super.onCreate(savedInstanceState);
		layout = (AbsoluteLayout) findViewById(com.calladex.calladex.R.string.app_name);
        playButton = (Button) findViewById(com.calladex.calladex.R.string.addLabel);
        stopButton = (Button) findViewById(com.calladex.calladex.R.string.app_name_music);
        editText = (EditText) findViewById(com.calladex.calladex.R.string.category);
        tv = (TextView) findViewById(com.calladex.calladex.R.string.buffering);
        surfaceView = (GLSurfaceView) findViewById(com.calladex.calladex.R.string.channelInfo);
        audioPlayer = new AndroidAudio();
        
        //Set hardcoded stream depending on device
        if(isDevice()){
        	 editText.setText(FILE_DEVICE);
        }else{
        	editText.setText(FILE_EMU);
        }
        //Needed for the play and stop buttons
        playButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        
        //Create mplayer controller
        if(controller == null){
        	// The controller field is null on each new activity instance, so each instance starts
        	// its own player thread.
        	controller = new MPlayerController();
			controller.setMPlayerListeners(surfaceView, audioPlayer,this);
			// Starts the 500 ms refresh loop; lastMessage can still be null at this point, so the
			// text view starts empty.
			update();
			//Start call returns immediately
			if (controller != null)
				controller.callMPlayerMain(Utils.parseParams(isDevice() ? PARAMS_DEVICE : PARAMS_EMU));
		}
    }
	
	@Override
    protected void  onDestroy()
    {
		// stopMPlayer blocks this UI thread until the player thread has ended.
		controller.stopMPlayer();
		super.onDestroy();
		Log.d(TAG,"onDestroy");
		_instance = null;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// The call key and the 0 key both force an immediate text refresh; update also restarts
		// the 500 ms timer.
		if (keyCode == KeyEvent.KEYCODE_CALL)
		{
			update();
			return true;
		}else
		if (keyCode == KeyEvent.KEYCODE_0)
		{
			update();
			return true;
		}else return super.onKeyDown(keyCode, event);
	}
	
	public void play(){
		//Start play
		if (editText != null && controller != null) {
			// The filename is sent before the event code, so the player sees the field's current
			// text when event 13 arrives.
			controller.mplSetFilename(editText.getText().toString());
			controller.guiSetEvent(13);
		}
	}
	
	public void stop(){
		//Start stop
		if (editText != null && controller != null) {
			controller.mplSetFilename(editText.getText().toString());
			controller.guiSetEvent(2);
		}
	}
	
	//Simple onClick
	public void onClick(View v) {
		 // Any clicked view other than stopButton is treated as play.
		 if(v == stopButton)stop(); else play();
	}
	
	public boolean isDevice(){
		// The model or product "sdk", or the device "generic", counts as the emulator, which
		// selects FILE_EMU and -hardframedrop instead of -framedrop.
		return !("sdk".equals( Build.MODEL ) || "sdk".equals( Build.PRODUCT ) || "generic".equals( Build.DEVICE ));
	}
	
	protected void onStart(){
		super.onStart();
	}
	
	protected void onResume(){
		super.onResume();
		surfaceView.setSurfaceVisibility(true);
	}
	protected void onPause(){
		super.onPause();
		// With visibility false, GLSurfaceView.newFrameAvailable returns 0 without swapping, so
		// frames are dropped while paused.
		surfaceView.setSurfaceVisibility(false);
	}
	protected void onStop(){
		super.onStop();
		// Sends the same event code 2 as stop().
		controller.guiSetEvent(2);
	}
		
	//Update text view
	public void update(){
		tv.setText(lastMessage);	
		mRedrawHandler.sleep(500);
	}
	
	class RefreshHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
        	if (_instance != null) {
        		_instance.update();
        	}
        }

        public void sleep(long delayMillis) {
        	// Removing pending message 0 first keeps a single refresh queued, so extra update
        	// calls from key presses do not start parallel loops.
        	this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }

    private RefreshHandler mRedrawHandler = new RefreshHandler();
	//MPlayer message listener
	public int infoMessageFromMPlayer(String message) {
		// This runs on the native player's thread; the text is only stored here and shown by the
		// next update on the UI thread.
		lastMessage = message;
		return 0;
	}

	public int volumeChangedFromMPlayer(float volume) {
		// The value is handed back to the native caller; 1 here, where the other two callbacks
		// return 0.
		return 1;
	}

	public int setPlayingState(int state) {
		return 0;
	}
}
