/*
 * Stands in for the contacts provider in tests. /contacts lists every row with a 1-based id, the
 * name and a has-phone flag, while other paths return one contact's e-mails or phone number. The
 * slow latch, when set, holds the contacts list back until it is counted down.
 */
package com.calladex.calladex;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

/** The phone's address book, as the contacts provider answers the app: (name, e-mail, phone[, second e-mail]). */
public class AddressBook extends ContentProvider {
	/**
	 * A null phone yields HAS_PHONE_NUMBER "0" and an empty phone cursor.
	 */
	static String[][] contacts = {};
	/** While set, the address book answers only once it is counted down: a slow read. */
	static java.util.concurrent.CountDownLatch slow;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		String path = uri.getPath();
		if (path.equals("/contacts")) {
			try {
				if (slow != null)
					slow.await();
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set, then answers anyway.
				Thread.currentThread().interrupt();
			}
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER });
			for (int i = 0; i < contacts.length; i++)
				c.addRow(new Object[] { Integer.toString(i + 1), contacts[i][0], contacts[i][2] == null ? "0" : "1" });
			return c;
		}
		// The id comes from the first argument, or else from the selection's digits: "contact_id =
		// 3" gives "3", which selects contacts[2].
		String id = args != null ? args[0] : selection.replaceAll("\\D+", "");
		String[] contact = contacts[Integer.parseInt(id) - 1];
		boolean email = path.equals("/data/emails");
		MatrixCursor c = new MatrixCursor(new String[] { email ? ContactsContract.CommonDataKinds.Email.DATA
				: ContactsContract.CommonDataKinds.Phone.NUMBER });
		if (contact[email ? 1 : 2] != null)
			c.addRow(new Object[] { contact[email ? 1 : 2] });
		// A fourth column becomes a second e-mail row.
		if (email && contact.length > 3)
			c.addRow(new Object[] { contact[3] });
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
