package com.calladex.calladex;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BeforePlaybackViewActivity extends GenericWebViewActivity {
	 
	private final int HANDLER_NOTIFICATION_DISMISS_CONTROLLER = 1;
	private GUIHandler _guiThreadHandler = null;
	private Context ctx; 
	 
	 private class MusicAdWebViewClient extends WebViewClient { 
		 
		 @Override 
		 public boolean shouldOverrideUrlLoading(WebView view, String url) { 	
		     if(url.contains("market://")){
		    	 // We can exit before the timeout!
		    	 _guiThreadHandler.removeMessages(HANDLER_NOTIFICATION_DISMISS_CONTROLLER); 
		    	 Intent intent = new Intent(Intent.ACTION_VIEW);
		    	 intent.setData(Uri.parse(url));
		    	 startActivity(intent);
		    	 finish();
		     }
			 return true; 
		 } 
		 
		 public void onPageFinished(WebView view, String url) 
		 {	
			 destroyProgressDialog();
			 
			 // Once the page is loaded we are in the position to start the timer
			 // which will receive the notification
			 Message tmp = _guiThreadHandler.obtainMessage(HANDLER_NOTIFICATION_DISMISS_CONTROLLER);
 			_guiThreadHandler.sendMessageDelayed(tmp, 5000);  // 5 sec. of show
		 }	 
	 } 
	 
	 @Override 
	 public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 if(genericWebViewTitle != null)
				genericWebViewTitle.setVisibility(View.GONE);
		 theWebView.setWebViewClient(new MusicAdWebViewClient()); 
		 String url = getIntent().getStringExtra("URL");
		 theWebView.loadUrl(url);
		 if (_guiThreadHandler == null) {
			_guiThreadHandler = new GUIHandler();
		 }
		
		 //Saves the actual context, to be used in onKeyDown
		 ctx = getBaseContext();
		 
		 if(CallaDexUtilities.isXlargeDevice(this)) 
		 {			
			 DisplayMetrics displaymetrics = new DisplayMetrics();
			 android.view.WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			 ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
			 int displayWidth = (int) (displaymetrics.widthPixels * 0.666f);
			 lp.width = displayWidth;
			 lp.height = WindowManager.LayoutParams.MATCH_PARENT;		 	

	    	 getWindow().setAttributes(lp);
		 } 
	 }
	 
	 private class GUIHandler extends Handler {
			@Override
			public void handleMessage(Message msg) {
				// Process incoming messages here
				switch (msg.what) {
					case HANDLER_NOTIFICATION_DISMISS_CONTROLLER:
						_guiThreadHandler.removeMessages(HANDLER_NOTIFICATION_DISMISS_CONTROLLER);
						Intent playbackIntent = new Intent(ctx, com.calladex.calladex.PlaybackViewActivity.class);
						// Goes to Playback activity (so user doesn't have to touch the screen to go to playback) 
						Log.i("MusicAdViewActivity", "Starting video activity");
						startActivity(playbackIntent);
						finish();
					default:
						break;
				}
			}
	 }
	 
	 
	 
	 
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 switch (keyCode) {	 
		    case KeyEvent.KEYCODE_BACK:	
		    	 Intent playbackIntent = new Intent(ctx, com.calladex.calladex.PlaybackViewActivity.class);
					// Goes to Playback activity (so user doesn't have to touch the screen to go to playback) 
		    	 if(!isFinishing())
		    	 {
			    	 _guiThreadHandler.removeMessages(HANDLER_NOTIFICATION_DISMISS_CONTROLLER);
					startActivity(playbackIntent);
					finish();
		    	 }
		    default:
		      break;
		 }
		 return super.onKeyDown(keyCode, event);
	 }
	 
	 
}
