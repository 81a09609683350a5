/*
 * Shows the private chat web page with a single button whose label and click action both depend on
 * ReceiverC2DM.isAppRunning, which the playback screen sets true while it runs and false when it
 * stops; when set, the button just finishes this screen, otherwise it opens LoginViewActivity
 * first.
 */
package com.calladex.calladex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class PrivateChatViewActivity extends GenericWebViewActivity implements 
						  View.OnClickListener
{
	Button mButton = null;
	
	public void onCreate(Bundle savedInstanceState)
    {
		super.setContentLayout(R.layout.chat_web_layout);
		
		/** 
		 * Call the parent once the content layout has been set
		 */
        super.onCreate(savedInstanceState);
        
        // Bring references to the button
        mButton = (Button) findViewById(R.id.goBackButton);
        mButton.setOnClickListener(this);
        // The flag is read only here for the label, so the label can differ from the action if the
        // flag changes later.
        if (ReceiverC2DM.isAppRunning)
        {
        	mButton.setText(R.string.privateChat_button_back);
        }
        else
        {
        	mButton.setText(R.string.privateChat_button_go2app);
        }
    }

	/**
	 * Implementation of the OnClick interface
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.goBackButton:
			if (ReceiverC2DM.isAppRunning)
			{
				finish();
			}
			else
			{
				// Finishing alone would not enter the app, so the login screen is started before
				// this one closes.
				Intent intent = new Intent(getBaseContext(), LoginViewActivity.class);
				startActivity(intent);
				finish();
			}
			break;
		}
	}
}
