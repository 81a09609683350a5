package com.calladex.calladex;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TabHost;

import com.calladex.calladex.WebSessionController.Http_Query_Types;

public class SocialWebActivity extends TabActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean dialog = getIntent().getBooleanExtra("WEBVIEW_DIALOG_LAYOUT",false) ;
        boolean largeDevice = CallaDexUtilities.isXlargeDevice(this);
        if (!dialog || !largeDevice) {
            super.setTheme(R.style.defaultTheme);
      	} 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channer_web_layout);
        Resources res = getResources(); // Resource object to get Drawables
        TabHost tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;  // Reusable TabSpec for each tab
        Intent intent;  // Reusable Intent for each tab

        // Create an Intent to launch an Activity for the tab
        intent = new Intent().setClass(this, FriendsActivity.class);
        intent.putExtra("SHOW_TITLE", "NO"); 
        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = tabHost.newTabSpec("friends").setIndicator(getText(R.string.friends),
                          res.getDrawable(R.drawable.ic_tab_social))
                      .setContent(intent);
        tabHost.addTab(spec);

        // Create an Intent to launch an Activity for the tab
        intent = new Intent().setClass(this, ShareViewActivity.class);
        intent.putExtra("WEBVIEW_SHOWTITLE", false); 
        intent.putExtra("WEBVIEW_URL", WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_SHARE));
        intent.putExtra("WEBVIEW_NO_LINE_SEPARATOR", true);
        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = tabHost.newTabSpec("share").setIndicator(getText(R.string.share),
                          res.getDrawable(R.drawable.ic_tab_share))
                      .setContent(intent);
        tabHost.addTab(spec);

        // Create an Intent to launch an Activity for the tab
        intent = new Intent().setClass(this, ProfileViewActivity.class);
        intent.putExtra("WEBVIEW_SHOWTITLE", false); 
        intent.putExtra("WEBVIEW_NO_LINE_SEPARATOR", true);
        intent.putExtra("WEBVIEW_URL", WebSessionController.constructHTTPQuery(Http_Query_Types.HTTP_QUERY_PROFILE));
        intent.putExtra("WEBVIEW_TITLE", getString(R.string.profile));
        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = tabHost.newTabSpec("news").setIndicator(getText(R.string.profile),
                          res.getDrawable(R.drawable.ic_tab_profile))
                      .setContent(intent);
        tabHost.addTab(spec);
 
        if(WebSessionController.userIsDummy)
            tabHost.setCurrentTab(2);
        else
        	tabHost.setCurrentTab(0);
        
	    if (largeDevice)  {
	        DisplayMetrics metrics = new DisplayMetrics();
	        LayoutParams lp = new LayoutParams();
	        WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	        Display d = w.getDefaultDisplay();
	        d.getMetrics(metrics);
	        lp.width  = (int) (metrics.widthPixels * 0.666f);
	        lp.height = LayoutParams.FILL_PARENT;
	        getWindow().setAttributes(lp);
	    }  	    	    	        
    }
 
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig); 
    }
        
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {       
        Log.i("calladex","DispachingTouchEvent");
    	if (CallaDexUtilities.isXlargeDevice(this)) {
	        Rect dialogBounds = new Rect();        
	        getWindow().getDecorView().getHitRect(dialogBounds);              
	        if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
	            this.finish();
	        }
    	}
        return super.dispatchTouchEvent(ev);
    }           
}
