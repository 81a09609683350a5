/*
 * Binds contact rows in a list and turns a tap on a contact who is not yet a friend into an
 * invitation by e-mail. The base TextViewListAdapter gets a ContactViewHolder for each row from
 * createHolder and fills it through bindHolder, which reads the Contact stored in the holder's
 * data field. onItemClick is called through the FriendsActivity.OnItemClick interface and looks up
 * the contact by position. When that contact has at least one e-mail address, it asks for
 * confirmation in a dialog before launching a chooser for a send intent.
 */
package com.calladex.calladex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

class ContactListTextViewListAdapter extends TextViewListAdapter<Contact> implements	FriendsActivity.OnItemClick {

    /**
     * Kept for building the dialog, reading string resources and starting the chooser activity in
     * onItemClick.
     */
    private Context context;

	public ContactListTextViewListAdapter(Context context, int viewid, List<Contact> objects) {
		super(context, viewid, objects);
		this.context = context;
	}

	@Override
	protected void bindHolder(ViewHolder holder) {
		ContactViewHolder contactsHolder = (ContactViewHolder)holder;
		Contact contact = (Contact)contactsHolder.data;
		
		contactsHolder.mName.setText(contact.getFullName());
    	// Both branches set the info text and the icon visibility, so nothing from a previous
    	// binding of the same holder is left on screen.
    	if (contact.getIsFriend())
    	{
    		contactsHolder.mInfo.setText("Its already using callaDex.");
    		contactsHolder.mFriend.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		contactsHolder.mInfo.setText("");
    		contactsHolder.mFriend.setVisibility(View.GONE);

    	}
	}

	@Override
	protected ViewHolder createHolder(View v) {
		// The row layout must contain row_name, row_info and isFriend; the holder keeps these
		// views so binding doesn't look them up again.
		TextView name = (TextView)v.findViewById(R.id.row_name);
		TextView info = (TextView)v.findViewById(R.id.row_info);
		ImageView friend = (ImageView)v.findViewById(R.id.isFriend);
		return new ContactViewHolder(name,info, friend);
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		return super.getView(position, view, parent);
	}

	@Override
	public void onItemClick(int position) {
		final Contact user = this.getItem(position);
    	
    	// Taps on existing friends do nothing here, and contacts without any e-mail address are
    	// ignored as well.
    	if (!user.getIsFriend())
    	{
    		// Contacts not yet on the service can be invited by e-mail
	    	if (!user.getEmails().isEmpty())
	    	{
	            AlertDialog.Builder builder = new AlertDialog.Builder(context);
	            // The shareMailAlert string is used as a format with the contact's full name as
	            // its argument; setCancelable(false) means only the two buttons close the dialog.
	            builder.setMessage(String.format(context.getString(R.string.shareMailAlert), user.getFullName()))
	                   .setCancelable(false);
	            
	            builder.setPositiveButton(context.getString(R.string.mailYes), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  

	                	emailIntent.setType("plain/text");
	                	// Only the first stored address is used; the isEmpty check above
	                	// guarantees it exists.
	                	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{user.getEmails().get(0)});
	                	// The body string is formatted with the signed-in user's name from
	                	// WebSessionController and parsed as HTML, so its markup reaches the mail
	                	// app as styled text.
	                	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(String.format(context.getString(R.string.emailShareBody), 
	                			WebSessionController.userName)));
	                	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.emailShareSubject));
	                	context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.shareTitle)));
	                }
	            });
	            // The negative button only closes the dialog.
	            builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                }
	            });
	            AlertDialog alert = builder.create();
	            alert.show();

	    	}
    	}
	}

	

}
