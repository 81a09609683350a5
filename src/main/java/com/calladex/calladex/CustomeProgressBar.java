/*
 * Wraps a title-less translucent dialog that shows the custom_progress_dialog layout with a
 * changeable message. After dismiss, the dialog reference is cleared, so later calls do nothing
 * and a new instance is needed to show progress again.
 */
package com.calladex.calladex;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

public class CustomeProgressBar {

	Dialog dialog = null;
	TextView mText = null;
	/**
	 * Set only by show(String); show() and dismiss() leave it unchanged.
	 */
	boolean isShowing = false;
	Context mContext = null;
	  
    public CustomeProgressBar( Context context)
    {
    	dialog = new Dialog(context,   android.R.style.Theme_Translucent);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_progress_dialog);
		dialog.setCancelable(true);
		mText = (TextView)dialog.findViewById(R.id.text);
	
    }
    
    public void show ()
    {
    	if (dialog !=null)
    	{
    		dialog.show();
    	}
    }

    public void show (String text)
    {
    	if (dialog !=null)
    	{
        	setMessage(text);
        	// Only the first call shows the dialog; later calls just update the text
        	if (!isShowing)
        	{
        		dialog.show();
        		isShowing = true;
        	}
    	}
    	
    }

    public void setCancelable(boolean flag)
    {
    	if (dialog != null)
    	{
    		dialog.setCancelable(flag);
    	}
    }

    
    public void setMessage(String text)
    {
    	if (mText != null)
    	{
    		mText.setText(text);
    	}
    }

    
    /**
     * Asks the dialog itself, so it reflects dismissal by the user as well as by dismiss().
     */
    public boolean isShowing()
    {
    	return dialog != null && dialog.isShowing();
    }

    public void dismiss()
    {
    	if (dialog != null)
    	{
    		dialog.dismiss();
    	}
    	dialog = null;
    }


}
