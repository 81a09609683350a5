/*
 * Hosts one web page in a WebView inside an activity that can look like a dialog, with intent
 * extras choosing the URL, the title, the layout variant and the theme. onCreate picks the theme,
 * sets the layout, and sets up the web view, the title and a progress bar, all before
 * BaseDialogActivity.onCreate runs. The progress bar stays up until a page finishes loading, and
 * then the page's own title replaces the intent's title. Subclasses can supply their own layout or
 * turn off the dialog behavior, which controls both the theme and closing on an outside touch.
 */
package com.calladex.calladex;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class GenericWebViewActivity extends BaseDialogActivity{
	
	protected TextView genericWebViewTitle;
	protected WebView theWebView;
	protected String viewURLAddress;
	/**
	 * Zero selects one of the default layouts in onCreate; a subclass must call setContentLayout
	 * before onCreate runs for its own layout to be used.
	 */
	protected int contentLayout = 0;
	protected CustomeProgressBar progressDialog = null;
	protected boolean childWillSetLayout = false;
	/**
	 * Only affects the theme if disableDialogBehavior clears it before onCreate;
	 * dispatchTouchEvent reads it on every touch.
	 */
	protected boolean behaviorDialog = true;
	
	public void setContentLayout(int layoutId){
		contentLayout = layoutId;
	}
	
	/**
	 * Needs theWebView from onCreate; a null url is stored without loading anything.
	 */
	public void setViewURLAddress(String url) {
		viewURLAddress = url;
		if(viewURLAddress != null){
			theWebView.loadUrl(viewURLAddress);
		}
	    
	}
	
	public String getViewURLAddress() {
		return viewURLAddress;
		
	}
	
	/**
	 * Setting the field to null makes a second call, such as one from a later onPageFinished, do
	 * nothing.
	 */
	protected void destroyProgressDialog(){
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		   
	}
	
@Override
	public void onCreate(Bundle savedInstanceState) {
		
		//The following block is for having a transparent background, so the actual activity it is not hidden
		boolean behaviorIsDialog = getIntent().getBooleanExtra("WEBVIEW_DIALOG_LAYOUT", false);
		boolean bLargeTabletDevice = CallaDexUtilities.isXlargeDevice(this);
		// The default theme applies unless all three hold: the WEBVIEW_DIALOG_LAYOUT extra is
		// true, the device is extra-large and dialog behavior is still enabled.
		if(!behaviorIsDialog || (!bLargeTabletDevice) ||  !behaviorDialog)
			super.setTheme(R.style.defaultTheme);

		boolean noLineSeparator =  getIntent().getBooleanExtra("WEBVIEW_NO_LINE_SEPARATOR", false); 
		
		if (contentLayout == 0){
			if (noLineSeparator)
				setContentView(R.layout.generic_web_layout_noline);
			else
				setContentView(R.layout.generic_web_layout);
		} else {
			setContentView(contentLayout);
		}
		
		initializeWebView();
		initializeTitle();
		initializeProgressDialog();
		
		super.onCreate(savedInstanceState);
		
		if (childWillSetLayout){
		}
	}
	
	@Override
	protected void onStop () { 
		super.onStop();
	}	
	  
	protected void initializeWebView(){

		theWebView = (WebView) findViewById(R.id.GenericWebViewContent);
    	
    	// Enable JavaScript
    	theWebView.getSettings().setJavaScriptEnabled(true);
    	theWebView.getSettings().setDomStorageEnabled(true);
    	theWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        theWebView.setWebViewClient(new GenericWebViewClient());

        // avoid the white flash after navigation
        theWebView.setBackgroundColor(Color.BLACK);
        
        viewURLAddress =  getIntent().getStringExtra("WEBVIEW_URL");
        if (viewURLAddress != null)
        	theWebView.loadUrl(viewURLAddress);
   
        theWebView.getSettings().setUseWideViewPort(true);
        
        //Reset Focus
        theWebView.requestFocus(View.FOCUS_DOWN);
        // Each tap gives focus back to the WebView, and returning false lets the WebView still
        // handle the event itself.
        theWebView.setOnTouchListener(new View.OnTouchListener() {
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
	}
	  
  protected void initializeTitle(){
	  genericWebViewTitle = (TextView) findViewById(R.id.GenericWebViewTitle);
	  
	  Boolean showTitle =  getIntent().getBooleanExtra("WEBVIEW_SHOWTITLE", true);
	  
	  if (!showTitle){
		  genericWebViewTitle.setVisibility(View.GONE);
	  } else {
		  String title =  getIntent().getStringExtra("WEBVIEW_TITLE");
		  if (title != null){
			  genericWebViewTitle.setText(title);
		  } else {
			  genericWebViewTitle.setText("");
		  }
	  }
  }
  
  public void disableDialogBehavior(){
	  behaviorDialog = false;
	  super.disableDialogBehavior();
  }
  
  protected void initializeProgressDialog() {
        // An existing progress bar only gets its message reset; otherwise a new one is shown until
        // onPageFinished dismisses it.
        if(progressDialog != null){
              progressDialog.setMessage(getResources().getString(R.string.loadingPleaseWait));
        } else {
        	progressDialog = new CustomeProgressBar(this);
        	progressDialog.show(getResources().getString(R.string.loadingPleaseWait));
        }
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
  }
  
  
  private class GenericWebViewClient extends WebViewClient {

        @Override
              public boolean shouldOverrideUrlLoading(WebView view, String url) {

                     // Every link loads inside this WebView, and returning true keeps the system
                     // from handling the URL.
                     view.loadUrl(url);
                     return true;
              }

        @Override
              public void onPageFinished(WebView view, String url) {
            	  
            	  // A non-null page title replaces the title taken from the intent.
            	  String title = view.getTitle();
            	  if (title != null){
            		   genericWebViewTitle.setText(title);
            	  }
            	              	  
                  destroyProgressDialog();

              }
              
        @Override
              public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
              }
  }


@Override
public boolean dispatchTouchEvent(MotionEvent ev) {
	Log.i("calladex", "DispachingTouchEvent");
	// On extra-large devices in dialog mode, a touch outside the window's hit rectangle finishes
	// the activity; the event is still dispatched afterwards.
	if (CallaDexUtilities.isXlargeDevice(this) && behaviorDialog){
		Rect dialog_bounds = new Rect();
		getWindow().getDecorView().getHitRect(dialog_bounds);
		if (!dialog_bounds.contains((int) ev.getX(), (int) ev.getY())) {
			// A touch outside the dialog closes it
			Log.i("calladex", "Exiting activity");
			this.finish();
		}
	}

	return super.dispatchTouchEvent(ev);
}


}
