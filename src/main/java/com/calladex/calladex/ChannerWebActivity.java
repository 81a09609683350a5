/*
 * Builds a three-tab screen (contact, news, help). Each tab hosts a GenericWebViewActivity with
 * its title hidden, loading a query built by WebSessionController. On extra-large screens the
 * window is narrowed to two-thirds of the display width at full height, and a touch outside the
 * window bounds finishes the activity.
 */
package com.calladex.calladex;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TabHost;

public class ChannerWebActivity extends TabActivity 
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		boolean dialog = this.getIntent().getBooleanExtra("WEBVIEW_DIALOG_LAYOUT", false);
		boolean largeDevice = CallaDexUtilities.isXlargeDevice(this);
		
		// The default theme is applied unless the dialog layout was requested and the device is
		// extra-large. It must be set before super.onCreate and setContentView to affect the
		// window.
		if(!dialog || !largeDevice)
        {
			// It means one of these:
			// 1. It is not showing a dialog (full screen)
			// 2. It is showing a dialog but it is not launched on a large device (so it is shown full screen)
			super.setTheme(R.style.defaultTheme);
        }
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.channer_web_layout);
	    
	    TabHost tabHost = getTabHost();

	    // Tab for contact
	    Intent intent = new Intent().setClass(this, GenericWebViewActivity.class);
	    // Each tab gets a fresh Intent, because the same object would otherwise carry the previous
	    // tab's extras.
	    intent.putExtra("WEBVIEW_SHOWTITLE", false);
	    intent.putExtra("WEBVIEW_URL", WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_CONTACT));
	    TabHost.TabSpec spec = tabHost.newTabSpec("contact").setIndicator(getText(R.string.contact),getResources().getDrawable(R.drawable.ic_tab_mail)).setContent(intent);
	    tabHost.addTab(spec);

	    // Tab for news
	    intent = new Intent().setClass(this, GenericWebViewActivity.class);
	    intent.putExtra("WEBVIEW_SHOWTITLE", false);
	    intent.putExtra("WEBVIEW_URL", WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_NEWS));
	    spec = tabHost.newTabSpec("news").setIndicator(getText(R.string.news),getResources().getDrawable(R.drawable.ic_tab_news)).setContent(intent);
	    tabHost.addTab(spec);

	    // Tab for help
	    intent = new Intent().setClass(this, GenericWebViewActivity.class);
	    intent.putExtra("WEBVIEW_SHOWTITLE", false);
	    intent.putExtra("WEBVIEW_URL", WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_HELP));
	    spec = tabHost.newTabSpec("help").setIndicator(getText(R.string.help),getResources().getDrawable(R.drawable.ic_tab_help)).setContent(intent);
	    tabHost.addTab(spec);
	    
	    // Tab 0 is the contact tab, the first added.
	    tabHost.setCurrentTab(0);
	    
	    
	    
	    if(largeDevice) 
		 {			
			 DisplayMetrics displaymetrics = new DisplayMetrics();
			 android.view.WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			 ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
			 // For example, a 1280-pixel-wide display gives (int) 852.48 = 852 pixels. This sizing
			 // applies on any extra-large device, whether or not the dialog layout was requested.
			 int displayWidth = (int) (displaymetrics.widthPixels * 0.666f);
			 lp.width = displayWidth;
			 lp.height = WindowManager.LayoutParams.MATCH_PARENT;		 	

	    	 getWindow().setAttributes(lp);
		 } 
	    
	  
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
		Log.i("calladex", "DispachingTouchEvent");
		if(CallaDexUtilities.isXlargeDevice(this))
		{
	        Rect dialogBounds = new Rect();
	        getWindow().getDecorView().getHitRect(dialogBounds);
	        // The touch point is tested against the decor view's hit rectangle; if it falls
	        // outside, finish() is called.
	        if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY()))
	      	{
	           // the touch was outside the window
	          finish();
	      	} 
		}
    	// The event is still dispatched even after finish(), so the touch is processed as usual.
    	return super.dispatchTouchEvent(ev);
		
    }

}
