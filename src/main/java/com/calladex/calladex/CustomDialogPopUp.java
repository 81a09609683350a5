/*
 * Shows a message in a translucent dialog built from the custom_alert_dialog layout, with an OK
 * and a Cancel button, each shown only when requested. The constructor does all the setup, and
 * callers fetch the buttons through the getters to attach their own listeners.
 */
package com.calladex.calladex;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class CustomDialogPopUp extends Dialog{

	private Button mOkButton = null;
    private Button mCancelButton = null;

	private TextView mText = null;
	private boolean mExistOKButton = false;
	private boolean mExistCancelButton = false;

	Dialog dialog = null;

    public CustomDialogPopUp(Context context, boolean ok_button, boolean cancel_button, CharSequence text)
    {
    	super(context, R.style.TranslucentDialog);
		
		mExistOKButton = ok_button;
		mExistCancelButton = cancel_button;
		
    	setContentView(R.layout.custom_alert_dialog);
		
		// With null text, the text view keeps whatever the layout defines.
		if (text != null )
		{
			mText = (TextView)findViewById(R.id.text);
			mText.setText(text);
		}
		// Hide the buttons that were not requested, together with their containers
		mOkButton =(Button)findViewById(R.id.buttonOK) ;
		if (!mExistOKButton && mOkButton != null)
		{
			mOkButton.setVisibility(View.GONE);
			findViewById(R.id.linearLayoutOk).setVisibility(View.GONE);
		}
		
	    mCancelButton =(Button)findViewById(R.id.buttonCancel) ;
		if (!mExistCancelButton && mCancelButton != null)
		{
			mCancelButton.setVisibility(View.GONE);	
			findViewById(R.id.linearLayoutCancel).setVisibility(View.GONE);
		}
    }
    
    
    /**
     * Returns the button even when it was hidden, or null if the layout lacks it.
     */
    public Button getOkButton()
    {
    	return mOkButton;
    }

    public Button getCancelButton()
    {
    	return mCancelButton;
    }
}
