/*
 * Shows one list that holds either the user's friends or the phone's contacts, both taken from the
 * SocialManager singleton, and two segmented buttons switch between them. The activity registers
 * itself as a SocialManager observer in onCreate and onRestart and removes itself in onDestroy.
 * Each notification rebuilds the adapter for the checked segment on the UI thread through the
 * handler. isFriendsList records which list is showing, and the search box's text watcher uses it
 * to pick what to filter. Only the friends list offers a long-press menu, which stores a uid in
 * temporalUid when it opens and removes that friend when the item is chosen. Dummy users never get
 * a friends adapter.
 */
package com.calladex.calladex;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class FriendsActivity extends ListActivity implements OnClickListener, Observer, TextWatcher{
	
	
	//Uid of the friend the context menu was opened for
	private String temporalUid;
	
	private ProgressDialog dialog;
	private Handler handler;
	private Context mContext;
	private TextView mTutFriends;

	/**
	 * The list adapters implement this; onListItemClick casts the ListView's adapter to it and
	 * passes on the tapped position, so any adapter set on this list must implement it.
	 */
	public interface OnItemClick 
	{
	    void onItemClick(int position);
	}
	
	//Buttons at the header view
	private SegmentedControlButton mContactsButton = null;
	private SegmentedControlButton mFriendsButton = null;
	
	private SocialManager socialManager = null;
	
	//Find friends button
	private Button mFriends = null;
	private TextView mTitle = null;
	private EditText mSearchBox = null;
	
	/**
	 * textlength holds the search-box length, and current_textlength holds how many leading name
	 * characters are compared, the smaller of the query length and the name length; both are
	 * rewritten on every keystroke.
	 */
	int textlength=0, current_textlength=0;
	
	/**
	 * True while the friends list is showing; onTextChanged uses it to choose which list to
	 * filter, and the contacts paths set it to false.
	 */
	boolean isFriendsList = false;
	
	List<Contact> contacts = null;
	List<Friend> friends = null;
	   
	//Filtered lists for the search box
	List<Friend> sort_friends = null;
	List<Contact> sort_contacts= null;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		mContext = this;
		// Dialog theme on extra-large screens
		if (CallaDexUtilities.isXlargeDevice(this)) {
			this.setTheme(R.style.TransparentDialog3);
		}

		setContentView(R.layout.friends_contacts_list_view);

		//Title
		mTitle = (TextView) findViewById(R.id.Title);
		// The intent must carry SHOW_TITLE; only the exact value YES shows the TITLE extra,
		// otherwise the title view keeps the visibility from its layout.
		if (getIntent().getStringExtra("SHOW_TITLE").toString().contentEquals("YES")){ 
			mTitle.setText(getIntent().getStringExtra("TITLE").toString());
			mTitle.setVisibility(View.VISIBLE);
		}
		
		getIntent().getStringExtra("TITLE"); 
		
		// Created on the UI thread, so update() can post adapter rebuilds to it from whatever
		// thread SocialManager notifies on.
		handler = new Handler();
		
		//findFriends Button
		 mFriends = (Button) findViewById(R.id.findFriendsButton);
		 mFriends.setOnClickListener(this);
		
		// Setup the segmentedControl buttons
		mFriendsButton = (SegmentedControlButton) findViewById(R.id.friendsSegmentedButton);
		mFriendsButton.setOnClickListener(this);
		mFriendsButton.setChecked(true);
		
		mContactsButton = (SegmentedControlButton) findViewById(R.id.allContactsSegmentedButton);
		mContactsButton.setOnClickListener(this);
		mContactsButton.setChecked(false);
		
		//Setup the text - static
		mTutFriends = (TextView) findViewById(R.id.tutFriends);
		
		//TextBox
		mSearchBox = (EditText) findViewById(R.id.editSearchbox);
		mSearchBox.addTextChangedListener(this);
		
		dialog= new ProgressDialog(this);
		
		//The friends list is shown first
		isFriendsList = true;
		
		//Do not resize or pan the window for the soft keyboard
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
		 
		//disable Rotation for small screens.
		 if (!CallaDexUtilities.isXlargeDevice(this)){	
		 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		 }
		 
		 //Observe the socialManager
		 socialManager = SocialManager.getInstance();
		 // mContext is this activity, so the cast registers the activity itself; onDestroy removes
		 // it again so the singleton stops notifying a finished screen.
		 socialManager.addObserver((Observer)mContext);
		 
		 //Load friends and contacts
		 friends = socialManager.getFriends();
		 contacts= socialManager.getContacts();
		 
		 // The friends adapter and its context menu are set up only for a non-dummy user with at
		 // least one friend; otherwise the list starts without an adapter.
		 if(friends.size()!=0 && !WebSessionController.userIsDummy){
			 setListAdapter(new FriendListTextViewListAdapter(this, R.layout.friend_row_layout_view, friends));
			 registerForContextMenu(getListView());
		 }
		 
	 	 //Show a small message if the user has no friends or has logged in only a few times
  	     if( (!WebSessionController.userIsDummy) && 
				(friends.size()==0 || WebSessionController.times < 2)){
	         	
	         	// The tutorial pop-up appears for a non-dummy user who has no friends or whose
	         	// WebSessionController.times count is below 2, for example 0 or 1.
	         	showCustomDialog(mContext, getString(R.string.tutorialFriendsPopUp));
	     }
  	     
  	     if(WebSessionController.userIsDummy){
    		mTutFriends.setText(getString(R.string.friendsDummyInfo));
    		
    	}
	     
	     //Read the address book in the background if not read yet
	     if(!socialManager.getHasReadAdressBook()){

	    	 // The address book is read on a plain background thread so onCreate does not block;
	    	 // if SocialManager then notifies its observers while the contacts segment is checked,
	    	 // update() shows the new contacts.
	    	 Thread t = new Thread() {

	    		 public void run() {
	    			 socialManager.readAddressBook();
	    		 }
	    	 };

	    	 t.start();
	    	
	     }
	}
	
	/**
	 * Both buttons only close the pop-up: OK dismisses it and Cancel cancels it, and a touch
	 * outside the pop-up also cancels it.
	 */
	public void showCustomDialog(Context context, String string_info) {
		final CustomDialogPopUp dialog = new CustomDialogPopUp(context, true, false, string_info);
		dialog.setCanceledOnTouchOutside(true);
		
		dialog.getOkButton().setOnClickListener(new OnClickListener() {
			 public void onClick(View v) { 
				dialog.dismiss();
            }
		});
			
		dialog.getCancelButton().setOnClickListener(new OnClickListener() {
			 public void onClick(View v) { 
					dialog.cancel();
	            }
		});
		
		dialog.show();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Registers again after a restart; java.util.Observable does not add an observer that is
		// already registered, so repeated calls do not double the updates.
		SocialManager.getInstance().addObserver(this);
	}
	
	 //This is a trick: since long click is not enabled for ContactList.
	 @Override
	 protected void onResume() {
		 super.onResume();
		 // Only the friends adapter offers the remove menu, so the context menu is registered
		 // again on resume only when that adapter is showing.
		 if(getListAdapter() instanceof FriendListTextViewListAdapter)
			 registerForContextMenu(getListView());
	 }
	
	
	 @Override
	 protected void onDestroy() {
		 SocialManager.getInstance().deleteObserver(this);
		 super.onDestroy();
	 }

	 //Listeners for both buttons and find friends also
	 public void onClick(View v) {
		
		 switch(v.getId()) {
		 
		 case R.id.friendsSegmentedButton:
			 
			 //Hide the keyboard
			 InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		     // Hides the soft keyboard that the contacts search box may have opened before the
		     // view switches back to friends.
		     imm.hideSoftInputFromWindow(mSearchBox.getWindowToken(), 0);
			 
			 if(!(WebSessionController.userIsDummy)){ 
				 setListAdapter(new FriendListTextViewListAdapter(this, R.layout.friend_row_layout_view, SocialManager.getInstance().getFriends()));
				 registerForContextMenu(getListView());
				 mTutFriends.setText(R.string.friendsTip1);
			 }
			 
			 else{
				 
				 // Dummy users get an empty list instead of friends.
				 setListAdapter(null);
			 }
			 
			 isFriendsList = true;
			 mSearchBox.setVisibility(View.GONE);
			 mFriends.setVisibility(View.VISIBLE);
			 break;
				 
			 case R.id.allContactsSegmentedButton:
				 contacts = SocialManager.getInstance().getContacts();
				 // With no contacts yet, a reading message is shown and the search box and
				 // find-friends button are hidden; the adapter and isFriendsList keep their
				 // previous values.
				 if(contacts==null || contacts.size()==0){

					 mTutFriends.setText(getString(R.string.readingAddressBook));
					 mSearchBox.setVisibility(View.GONE);
					 mFriends.setVisibility(View.GONE);
				 } 
				 else{
				 	mSearchBox.setVisibility(View.VISIBLE);
				 	setListAdapter(new ContactListTextViewListAdapter(this, R.layout.contact_row_layout_view, SocialManager.getInstance().getContacts()));
				 	//No context menu for the contacts list
				 	unregisterForContextMenu(getListView());
				 	if(!WebSessionController.userIsDummy) mTutFriends.setText(R.string.friendsTip2);
					 isFriendsList = false;
					 mFriends.setVisibility(View.GONE);
				 }
				 break;
		 
		 	case R.id.findFriendsButton:
	    		
	    		Intent i = new Intent().setClass(FriendsActivity.this, FindFriendsViewActivity.class);
				i.putExtra("WEBVIEW_SHOWTITLE", true);
	    		i.putExtra("WEBVIEW_TITLE", "Find Friends");
	    		i.putExtra("WEBVIEW_DIALOG_LAYOUT", true);
				i.putExtra("WEBVIEW_URL", WebSessionController.constructHTTPQuery(WebSessionController.Http_Query_Types.HTTP_QUERY_FINDFRIENDS));
		
				 startActivity(i);
	    		break;
	    	}		 	
	 }
	 
	 /**
	  * Passes the tap on to the current adapter; the cast throws if that adapter does not
	  * implement OnItemClick.
	  */
	 public void onListItemClick(ListView l, View v, int position, long id) {
		 (((OnItemClick)l.getAdapter())).onItemClick(position);
	 }
	    
	 @Override
	 public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
		 // Only the friends list registers for this menu, so the item at the pressed position is
		 // cast to Friend.
		 super.onCreateContextMenu(menu, v, menuInfo);
		 //We add just one option in the friends content menu
		 Friend pFriend = (Friend)getListView().getItemAtPosition(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
		 
		 //Saving temporally for remove it if context is selected
		 temporalUid = pFriend.getUid();
		 // onContextItemSelected removes the uid saved above, so this menu must be built before
		 // its item is chosen.
		 menu.add(0, R.id.removeFriend, 0, R.string.remove);
		 menu.setHeaderTitle(pFriend.toString());
	 }
	 
	 @Override
	 public boolean onContextItemSelected(MenuItem item) {
		 switch (item.getItemId()) {
		 case R.id.removeFriend:
			 // Removal goes through SocialManager; if it notifies, update() rebuilds the friends
			 // adapter.
			 SocialManager.getInstance().removeFavorite(temporalUid);
		 break;
		 }
		 // Returns true for every item, so ids other than removeFriend are also reported as
		 // handled.
		 return true;
	 }

	@Override
	public void update(Observable observable, Object data) {
		
		// Only SocialManager notifications act, and only for the checked segment; a dummy user's
		// friends view is left unchanged.
		if(observable instanceof SocialManager){
			
				if(mFriendsButton.isChecked()){
					if(!(WebSessionController.userIsDummy)){
						// setListAdapter must run on the UI thread, so the rebuild is posted to
						// the handler and not done on the notifying thread.
						handler.post(new Runnable() {

							public void run() {
								//Update friends and set adapter again
								friends = SocialManager.getInstance().getFriends();
								setListAdapter(new FriendListTextViewListAdapter(FriendsActivity.this, R.layout.friend_row_layout_view, friends));
								registerForContextMenu(getListView());
							}
						});
					}
				}
				
				//Update contacts and set adapter again
				else if(mContactsButton.isChecked()){
					handler.post(new Runnable() {
						public void run() {
							contacts = SocialManager.getInstance().getContacts();
							// A contacts view that was waiting with the search box hidden gets the
							// box back, together with the search tip, once contacts arrive.
							if(mSearchBox.getVisibility()==View.GONE){
								mSearchBox.setVisibility(View.VISIBLE);
								mTutFriends.setText(R.string.friendsTip2);
								}
							
							setListAdapter(new ContactListTextViewListAdapter(FriendsActivity.this, R.layout.contact_row_layout_view, contacts));
							unregisterForContextMenu(getListView());
							isFriendsList = false;
						}
					});	
				}
			
		}
	}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			// Keeps each contact whose full name starts with the typed text, ignoring case. For
			// the query an and the name Anna, current_textlength is 2 and An matches. For the
			// query Annabel against the name Ann, the whole query is compared with Ann and fails.
			if(!isFriendsList){
    			textlength = mSearchBox.getText().length();
    			sort_contacts  = new ArrayList<Contact>();
    			sort_contacts.clear();
    			if(contacts!=null){
    				for (Contact currentcontact : contacts)
    				{
    					if(currentcontact.getFullName()!=null){
    						if (textlength <= currentcontact.getFullName().length()) { 
    							current_textlength=textlength;
    						}
    						else
    							current_textlength=currentcontact.getFullName().length();
        						
    						if (mSearchBox.getText().toString().equalsIgnoreCase((String) currentcontact.getFullName().subSequence(0, current_textlength))){
    							sort_contacts.add(currentcontact);
    						}	
    					}
    				}
    				// With an empty box current_textlength ends at 0, so the full contacts list is
    				// shown again instead of the filtered copy.
    				if(current_textlength==0){
    					setListAdapter(new ContactListTextViewListAdapter(FriendsActivity.this, R.layout.contact_row_layout_view, contacts));
    					return;
    				}
    					
    				setListAdapter(new ContactListTextViewListAdapter(FriendsActivity.this, R.layout.contact_row_layout_view, sort_contacts));
    			}
			}
    		else{
    			
    			// Applies the same prefix rule as the contacts branch to friends and collects the
    			// matches in sort_friends; a friend with neither name never matches.
    			textlength = mSearchBox.getText().length();
    			sort_friends  = new ArrayList<Friend>();
    			sort_friends.clear();
    			
    			if(friends!=null){
    				//Friends are matched by full name, or by user name when there is none
    				for (Friend currentfriend : friends)
    				{
    					if(currentfriend.getFullName()!=null){
    						if (textlength <= currentfriend.getFullName().length()) { 
    							current_textlength=textlength;
    						}
    						else
    							current_textlength=currentfriend.getFullName().length();
        						
    						if (mSearchBox.getText().toString().equalsIgnoreCase((String) currentfriend.getFullName().subSequence(0, current_textlength))){
    							sort_friends.add(currentfriend);
    						}	
    					}
    					else{
    						if(currentfriend.getUserName()!=null){
        						if (textlength <= currentfriend.getUserName().length()) { 
        							current_textlength=textlength;
        						}
        						else
        							current_textlength=currentfriend.getUserName().length();
        						
        						if (mSearchBox.getText().toString().equalsIgnoreCase((String) currentfriend.getUserName().subSequence(0, current_textlength))){
        							sort_friends.add(currentfriend);
        						}
    						}
    					}
    				}
    			}
    		}
    	}
	
		/**
		 * doInBackground registers the activity as a SocialManager observer, and onPostExecute,
		 * back on the UI thread, reloads friends into the field without rebuilding the adapter.
		 */
		private class LoadingContactsFriends extends AsyncTask<String, Float, Integer> {

			@Override
			protected void onPreExecute() {

			}

			@Override
			protected Integer doInBackground(String... params) {

				socialManager= SocialManager.getInstance();
				socialManager.addObserver((Observer)mContext);
								
				return 1;
			}

			@Override
			protected void onPostExecute(Integer result){
				
				friends = SocialManager.getInstance().getFriends();
				
			}
		}


}
