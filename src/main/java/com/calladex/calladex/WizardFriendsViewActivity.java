/*
 * Shows a wizard screen offering to find friends, with two buttons. One opens FriendsActivity in
 * dialog layout, the other skips it, and both close this screen.
 */
package com.calladex.calladex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

public class WizardFriendsViewActivity extends Activity implements View.OnClickListener {
	Button mButton = null; 
	Button mNotNowButton = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean dialog = getIntent().getBooleanExtra("WEBVIEW_DIALOG_LAYOUT", false);
		boolean largeDevice = CallaDexUtilities.isXlargeDevice(this);
		// The default theme is applied unless the screen was both asked for a dialog layout and is
		// running on an xlarge device. setTheme must run before super.onCreate for it to affect
		// the window.
		if(!dialog || !largeDevice){
			super.setTheme(R.style.defaultTheme);
		}

		super.onCreate(savedInstanceState);
		Log.i("tvservice","running"+WebSessionController.isAppRunning);
		setContentView(R.layout.wizard_start_friends);
		mButton = (Button) findViewById(R.id.FindFriendsWizard);
		mButton.setOnClickListener(this);
		
		mNotNowButton = (Button) findViewById(R.id.notNowButton);
		mNotNowButton.setOnClickListener(this);
		
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		getWindow().setAttributes(lp);

		
		// Phones are locked to portrait, while xlarge devices keep any orientation and have the
		// window sized as a dialog instead.
		if (!CallaDexUtilities.isXlargeDevice(this)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			CallaDexUtilities.forceDialogTantPercent(this);
		}
        
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.FindFriendsWizard:
			{
				Intent intent = new Intent();
				intent.setClass(this, FriendsActivity.class);
				intent.putExtra("SHOW_TITLE", "YES");
				intent.putExtra("TITLE", getString(R.string.friendsTitle));
				intent.putExtra("WEBVIEW_DIALOG_LAYOUT", true);
				startActivity(intent);
				// Finishing after startActivity removes the wizard from the back stack, so Back
				// from FriendsActivity does not return here.
				finish();
				break;
			}
			case R.id.notNowButton:{
				finish();
				break;
			}
			
		}
		
	}
}
