/*
 * Shows the contacts from SocialManager in a list and narrows it as the user types, keeping names
 * that begin with the typed text, ignoring case. Each keystroke filters the full list again and
 * installs a new adapter, while taps go to whichever adapter is current. On extra-large screens a
 * dialog theme is applied, and the window is stretched to full height.
 */
package com.calladex.calladex;

import android.app.ListActivity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class InviteContactsViewActivity extends ListActivity implements
		TextWatcher {
	private EditText searchBox;
	int textlength = 0;
	int current_textlength = 0;
	/**
	 * The full list stays unchanged; each filter pass reads from it.
	 */
	List<Contact> contacts = null;
	/**
	 * The current filtered list, replaced on every keystroke.
	 */
	List<Contact> sort_contacts = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (CallaDexUtilities.isXlargeDevice(this)) {
			setTheme(R.style.TransparentDialog3);
		}
		setContentView(R.layout.friends_invite_contacts_wizard_list_view);

		contacts = SocialManager.getInstance().getContacts();

		setListAdapter(new ContactListTextViewListAdapter(this,
				R.layout.contact_row_layout_view, contacts));

		searchBox = (EditText) findViewById(R.id.editSearchbox);
		searchBox.addTextChangedListener(this);

		// Copying the current attributes keeps every setting except height, which is set to fill
		// the parent.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(getWindow().getAttributes());
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lp);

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
		textlength = searchBox.getText().length();

		// A new list each time, so an adapter already handed out keeps its own list.
		sort_contacts = new ArrayList<Contact>();
		sort_contacts.clear();

		// Keep the contacts whose full name starts with the search text
		for (Contact currentcontact : contacts) {
			// Clamping keeps subSequence within the name. Example: typing "Annabel" against "Ann"
			// compares all of "Ann" with "Annabel", which fails, so text longer than a name never
			// matches it.
			if (textlength > currentcontact.getFullName().length()) {
				current_textlength = currentcontact.getFullName().length();
			} else {
				current_textlength = textlength;
			}

			if (searchBox
					.getText()
					.toString()
					.equalsIgnoreCase(
							(String) currentcontact.getFullName().subSequence(
									0, current_textlength))) {
				sort_contacts.add(currentcontact);
			}
		}

		setListAdapter(new ContactListTextViewListAdapter(this,
				R.layout.contact_row_layout_view, sort_contacts));
	}

	/**
	 * Depends on the list adapter implementing FriendsActivity.OnItemClick; otherwise this cast
	 * throws ClassCastException.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		((FriendsActivity.OnItemClick) l.getAdapter())
				.onItemClick(position);
	}

}
