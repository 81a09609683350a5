package com.calladex.calladex;

import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;

/**
 * Shows the friends list with a long-press remove option. It also has buttons that open the
 * social-network friend finder and contact invites. The friend counters are refreshed when the
 * list is shown and whenever SocialManager notifies.
 */
public class FriendsWizardActivity extends ListActivity implements OnClickListener , Observer {
	
	//Uid of the friend the context menu was opened for
	private String temporalUid;
	private TextView mSocialText1, mSocialText2, mSocialText3;

	public interface OnItemClick 
	{
	    void onItemClick(int position);
	}
	
	private SocialManager socialManager = null;
	private Handler handler;
	
	//Buttons at the header view
	private Button mSocialNetworks=null;
	private Button mInviteContacts=null;
	FriendListTextViewListAdapter fList =null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean behaviorIsDialog = getIntent().getBooleanExtra("WEBVIEW_DIALOG_LAYOUT", false);
		boolean bLargeTabletDevice = false;
		
		//Check if we are using an extra-large device
		bLargeTabletDevice = CallaDexUtilities.isXlargeDevice(this);
		// The theme must be set before super.onCreate. The dialog style is kept only for the
		// dialog layout extra on an extra-large device.
		if(!behaviorIsDialog ||  (!bLargeTabletDevice))
		{
			super.setTheme(R.style.defaultTheme);
		}
		
		super.onCreate(savedInstanceState);
		
	
		// Set the device to portrait mode (no rotation functionality for this activity)
		if (!bLargeTabletDevice){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		
        setContentView(R.layout.friends_wizard_list_view);
		
		handler = new Handler();
		
		 //Observe the socialManager
		 socialManager = SocialManager.getInstance();
		 // Registered here, deleted in onDestroy, and re-added in onRestart. Observable skips
		 // duplicates, so re-adding is harmless.
		 socialManager.addObserver(this);
		
		//Load friends
		setListAdapter(new FriendListTextViewListAdapter(this, R.layout.friend_row_layout_view, SocialManager.getInstance().getFriends()));
		registerForContextMenu(getListView());
		
		// Let the window fill the screen height
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(FriendsWizardActivity.this.getWindow().getAttributes());
		lp.height = WindowManager.LayoutParams.FILL_PARENT;
        FriendsWizardActivity.this.getWindow().setAttributes(lp);
		
        //find the button by ID
		mSocialNetworks = (Button) findViewById(R.id.friendsSocialNetworks);
		mInviteContacts = (Button) findViewById(R.id.inviteContacts);
		mSocialText1 = (TextView) findViewById(R.id.friendsText1);
		mSocialText2 = (TextView) findViewById(R.id.friendsText2);
		mSocialText3 = (TextView) findViewById(R.id.tutFriends2);
		
		
		//setup them with a listener Click
		mSocialNetworks.setOnClickListener(this);
		mInviteContacts.setOnClickListener(this);
		mSocialText1.setOnClickListener(this);
		mSocialText2.setOnClickListener(this);
	}
	
	/**
	 * A count of zero shows the layout's default text again. A count of 1 gives "1 " plus the
	 * singular string, and a count of 3 gives "3 " plus the plural string.
	 */
	protected void refreshNumberOfFriends() {

		int numberOfFriendsAddressBook = socialManager.getFriendsFromAddresbookNumber();
		if (numberOfFriendsAddressBook != 0){
			if (numberOfFriendsAddressBook == 1)
				mSocialText3.setText(new StringBuilder().append(numberOfFriendsAddressBook).append(" ").append(getString(R.string.wizardFriends_AddressBook_social1Friend)).toString());
			else
				mSocialText3.setText(new StringBuilder().append(numberOfFriendsAddressBook).append(" ").append(getString(R.string.wizardFriends_AddressBook_socialnFriends)).toString());
		} else
			mSocialText3.setText(R.string.wizardFriends_AddressBook_default);

		int numberOfSocialFriends = socialManager.getFriendsFromSocialNetworksNumber();
		if (numberOfSocialFriends != 0){
			if (numberOfSocialFriends == 1)
				mSocialText2.setText(new StringBuilder().append(numberOfSocialFriends).append(" ").append(getString(R.string.wizardFriends_AddressBook_social1Friend)).toString());
			else
				mSocialText2.setText(new StringBuilder().append(numberOfSocialFriends).append(" ").append(getString(R.string.wizardFriends_AddressBook_socialnFriends)).toString());
		} else
			mSocialText2.setText(R.string.wizardFriends_AddressBook_social_default);
	
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		SocialManager.getInstance().addObserver(this);
	}
	
	 @Override
	 protected void onResume() {
		 super.onResume();
		 // The adapter is rebuilt on every resume from SocialManager's current friends, so changes
		 // made in FindFriendsViewActivity show up.
		 setListAdapter(new FriendListTextViewListAdapter(this, R.layout.friend_row_layout_view, SocialManager.getInstance().getFriends()));
		 registerForContextMenu(getListView());
		 refreshNumberOfFriends();
	 }
	
	@Override
	protected void onDestroy() {
		SocialManager.getInstance().deleteObserver(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
			//Open the social networks friend finder
			case R.id.friendsSocialNetworks:
				Intent i = new Intent().setClass(this, FindFriendsViewActivity.class);
				i.putExtra("WEBVIEW_SHOWTITLE", true);
	    		i.putExtra("WEBVIEW_TITLE", "Find Friends");
	    		i.putExtra("WEBVIEW_DIALOG_LAYOUT", true);
				i.putExtra("WEBVIEW_URL", WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_FINDFRIENDS));
		
				 startActivity(i);
				break;
					
			case R.id.inviteContacts:

				Intent ii = new Intent().setClass(this, InviteContactsViewActivity.class);
				ii.putExtra("WEBVIEW_SHOWTITLE", true);
				ii.putExtra("WEBVIEW_TITLE", "Invite contacts");
				ii.putExtra("WEBVIEW_DIALOG_LAYOUT", true);

				 startActivity(ii);
				break;
			}		 	
		}
	
	/**
	 * Plain clicks on rows do nothing. Removal goes only through the long-press context menu.
	 */
	public void onListItemClick(ListView l, View v, int position, long id){
		 return;
	}
	    
	 @Override
	 public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
		 super.onCreateContextMenu(menu, v, menuInfo);
		 //We add just one option in the friends content menu
		 Friend pFriend = (Friend)getListView().getItemAtPosition(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
		 
		 //Saving temporally for remove it if context is selected
		 temporalUid = pFriend.getUid();
		 menu.add(0, R.id.removeFriend, 0, R.string.remove);
		 menu.setHeaderTitle(pFriend.toString());
	 }
	 
	 @Override
	 public boolean onContextItemSelected(MenuItem item) {
		 switch (item.getItemId()) {
		 case R.id.removeFriend:
			 SocialManager.getInstance().removeFavorite(temporalUid);
		 break;
		 }
		 return true;
	 }

	@Override
	public void update(Observable observable, Object data) {
				if(observable instanceof SocialManager){
	 			 
					// update() may run off the UI thread, so the adapter and counters are changed
					// through handler.
					handler.post(new Runnable() {


					public void run() {
						//Update the Friends list and the friend counters
						fList = new FriendListTextViewListAdapter(FriendsWizardActivity.this, R.layout.friend_row_layout_view, SocialManager.getInstance().getFriends());
						setListAdapter(fList);
						refreshNumberOfFriends();
						}
					});
					
				}
	}
}
