/*
 * Robolectric tests for the friends and contacts screens, run against the local server and a fake
 * address book provider. Each test starts from signedInWithAnAddressBook, which seeds
 * AddressBook's static contacts and latch, registers it under the contacts authority and signs in
 * as ana. The tests then open activities, wait for adapters that fill asynchronously, and check
 * rows, dialogs, started intents and SocialManager's state. The row and tap helpers build a fresh
 * row view from the adapter, so they do not depend on the list having laid out its children.
 */
package com.calladex.calladex;

import static com.calladex.calladex.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calladex.server.CallaDexServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	private CallaDexServer server;

	@Before
	public void signedInWithAnAddressBook() throws Exception {
		freshProcess();
		server = server();
		// Rows have different lengths and some null entries, and the tests read them in order: Ben
		// is the one matched to server user "ben", Zoe is the only entry containing "z" or "zo",
		// and Al has no e-mail.
		AddressBook.contacts = new String[][] { { "Ben S.", "ben@mail.example", "555-0102", "ben.work@else.example" },
				{ "Zoe Ray", "zoe@else.example", null }, { "Al", null, "555-0100" } };
		// Null means reads are not held; contactsThatArriveWhileTheirTabIsOpenCanBeSearched
		// replaces this with a latch and expects the contacts to appear only after it is counted
		// down.
		AddressBook.slow = null;
		// Registered before signIn, so anything the sign-in starts can already query the seeded
		// contacts.
		Robolectric.setupContentProvider(AddressBook.class, "com.android.contacts");
		signIn("ana", "ana-pass");
	}

	/**
	 * Passing null as the convertView makes the adapter inflate a new row, which works before
	 * layout; returns the text of the TextView with the given id.
	 */
	private static String row(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * The position doubles as the item id; idle then runs posted work such as dialogs and started
	 * activities, so callers can inspect them straight away.
	 */
	private static void tap(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	@Test
	public void addressBookFriendsContactsSearchInviteChatAndRemove() throws Exception {
		// SHOW_TITLE "YES" together with TITLE makes the title bar show "Friends"; openFriends
		// passes "NO" instead.
		FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class,
				new Intent().putExtra("SHOW_TITLE", "YES").putExtra("TITLE", "Friends")).setup().get();
		assertEquals("Friends", ((TextView) friends.findViewById(R.id.Title)).getText().toString());
		ListView list = friends.getListView();
		// The friend list fills asynchronously; exactly one address-book contact matches a server
		// user, so the count settles at 1.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals("ben", row(list, 0, R.id.row_name));
		assertEquals("Ben S.", row(list, 0, R.id.fullname));
		// idle lets the ListView lay out its children before getChildAt(0) is used for the long
		// press.
		idle();
		list.getChildAt(0).performLongClick();
		android.app.AlertDialog firstMenu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remove", firstMenu.getListView().getAdapter().getItem(0).toString());
		firstMenu.dismiss();

		tap(list, 0);
		Intent chat = shadowOf(friends).getNextStartedActivity();
		assertEquals(PrivateChatViewActivity.class.getName(), chat.getComponent().getClassName());
		// uid 101 is the signed-in ana and mate_uid 102 with mate_name ben identifies the tapped
		// friend.
		assertTrue(chat.getStringExtra("WEBVIEW_URL").endsWith("i-chat.php?uid=101&mate_uid=102&mate_name=ben"));

		// The all-contacts tab lists all three address-book entries; the isFriend marker is
		// visible only on Ben's row.
		friends.findViewById(R.id.allContactsSegmentedButton).performClick();
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.isFriend).getVisibility());
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.isFriend).getVisibility());

		((EditText) friends.findViewById(R.id.editSearchbox)).setText("zo");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Zoe Ray", row(list, 0, R.id.row_name));
		tap(list, 0);
		// Tapping a contact who is not a friend asks whether to invite them; confirming starts a
		// chooser that wraps the mail intent addressed to Zoe.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent chooser = shadowOf(friends).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("zoe@else.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// Back on the friends tab, the long-press menu is titled with the friend's full name and
		// item 0 is Remove.
		friends.findViewById(R.id.friendsSegmentedButton).performClick();
		idle();
		list.getChildAt(0).performLongClick();
		android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ben S.", shadowOf(menu).getTitle().toString());
		shadowOf(menu).clickOnItem(0);
		// Removal finishes asynchronously, and both the adapter and SocialManager's friend list
		// must end up empty.
		waitFor(() -> list.getAdapter().getCount() == 0);
		assertTrue(SocialManager.getInstance().getFriends().isEmpty());
	}

	@Test
	public void contactsThatArriveWhileTheirTabIsOpenCanBeSearched() throws Exception {
		// The latch holds the address-book read, so the contacts tab is opened while its data is
		// still loading.
		AddressBook.slow = new java.util.concurrent.CountDownLatch(1);
		FriendsActivity friends = openFriends();
		friends.findViewById(R.id.friendsSegmentedButton).performClick();
		friends.findViewById(R.id.allContactsSegmentedButton).performClick();
		// While the read is held, the tutorial text shows the readingAddressBook message.
		assertEquals(friends.getString(R.string.readingAddressBook), ((TextView) friends.findViewById(R.id.tutFriends)).getText().toString());
		AddressBook.slow.countDown();
		ListView list = friends.getListView();
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		idle();
		// A long press on a plain contact row opens no menu, so the latest dialog is still the one
		// that existed before.
		android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		list.getChildAt(0).performLongClick();
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

		((EditText) friends.findViewById(R.id.editSearchbox)).setText("zo");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Zoe Ray", row(list, 0, R.id.row_name));
	}

	private static FriendsActivity openFriends() {
		return Robolectric.buildActivity(FriendsActivity.class, new Intent().putExtra("SHOW_TITLE", "NO")).setup().get();
	}

	/**
	 * After the first run has loaded friends, freshProcess starts over; the new SocialManager is
	 * checked without reopening the screen, so these values come from what was stored.
	 */
	@Test
	public void savedFriendsAndContactsComeBackOnTheNextStart() throws Exception {
		ListView list = openFriends().getListView();
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

		freshProcess();
		SocialManager next = SocialManager.getInstance();
		assertEquals(3, next.getContacts().size());
		assertEquals("ben", next.getFriends().get(0).getUserName());
		assertEquals(1, next.getFriendsFromAddresbookNumber());
	}

	@Test
	public void dummyUserGetsTheNoteAndNoList() throws Exception {
		freshProcess();
		signIn("guest", "guest-pass");
		FriendsActivity friends = openFriends();
		assertEquals(friends.getString(R.string.friendsDummyInfo), ((TextView) friends.findViewById(R.id.tutFriends)).getText().toString());
		// A guest account gets the friendsDummyInfo note and the list is never given an adapter.
		assertEquals(null, friends.getListView().getAdapter());
	}

	@Test
	public void findFriendsFetchesNetworkFriendsAndCloses() throws Exception {
		// Each link is fed to the find-friends page's WebViewClient, which must claim it (return
		// true) and finish the screen once the fetch is done.
		for (String link : new String[] { "get_fb_friends.php", "twitter_utils/get_followers.php" }) {
			FindFriendsViewActivity find = Robolectric.buildActivity(FindFriendsViewActivity.class,
					new Intent().putExtra("WEBVIEW_URL", "http://localhost/i-find_friends.php")).setup().get();
			android.webkit.WebView page = (android.webkit.WebView) find.findViewById(R.id.GenericWebViewContent);
			assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://localhost/" + link));
			waitFor(find::isFinishing);
		}
		// The friends are keyed by user name because the order of getFriends is not fixed.
		java.util.Map<String, Friend> found = new java.util.HashMap<>();
		for (Friend f : SocialManager.getInstance().getFriends())
			found.put(f.getUserName(), f);
		assertEquals("fb-ben", found.get("ben").getFacebookId());
		assertEquals("tw-cleo", found.get("cleo").getTwitterId());
		assertEquals(2, SocialManager.getInstance().getFriendsFromSocialNetworksNumber());
	}

	@Test
	public void wizardOpensFriendsCountsThemAndInvitesContacts() throws Exception {
		// The welcome screen's button opens FriendsActivity titled "Friends" and finishes itself.
		WizardFriendsViewActivity welcome = Robolectric.buildActivity(WizardFriendsViewActivity.class).setup().get();
		welcome.findViewById(R.id.FindFriendsWizard).performClick();
		Intent opened = shadowOf(welcome).getNextStartedActivity();
		assertEquals(FriendsActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Friends", opened.getStringExtra("TITLE"));
		assertTrue(welcome.isFinishing());

		FriendsWizardActivity wizard = Robolectric.buildActivity(FriendsWizardActivity.class).setup().get();
		SocialManager.getInstance().readAddressBook();
		// The wizard's counts update live: one address-book friend after readAddressBook, one
		// follower after getTwitterFollowers.
		waitFor(() -> "1 friend".equals(((TextView) wizard.findViewById(R.id.tutFriends2)).getText().toString()));
		SocialManager.getInstance().getTwitterFollowers();
		waitFor(() -> "1 friend".equals(((TextView) wizard.findViewById(R.id.friendsText2)).getText().toString()));
		ListView friends = wizard.getListView();
		assertEquals(2, friends.getAdapter().getCount());
		// ben is the index of whichever friend has no Twitter id, for example 1 if item 0 is the
		// Twitter friend.
		int ben = ((Friend) friends.getAdapter().getItem(0)).getTwitterId() == null ? 0 : 1;
		// The row built for the Twitter friend is reused as the convertView for ben; its Twitter
		// icon background must be cleared, not carried over.
		View row = friends.getAdapter().getView(1 - ben, null, friends);
		friends.getAdapter().getView(ben, row, friends);
		assertNull(row.findViewById(R.id.twitterIcon).getBackground());
		// A newly built wizard must show both counts at once, without waiting for another fetch.
		FriendsWizardActivity reopened = Robolectric.buildActivity(FriendsWizardActivity.class).setup().get();
		assertEquals("1 friend", ((TextView) reopened.findViewById(R.id.tutFriends2)).getText().toString());
		assertEquals("1 friend", ((TextView) reopened.findViewById(R.id.friendsText2)).getText().toString());
		idle();
		// Removing ben from the long-press menu resets the address-book line to its default text.
		friends.getChildAt(ben).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> wizard.getString(R.string.wizardFriends_AddressBook_default).equals(
				((TextView) wizard.findViewById(R.id.tutFriends2)).getText().toString()));

		wizard.findViewById(R.id.friendsSocialNetworks).performClick();
		assertEquals("http://localhost/i-find_friends.php", shadowOf(wizard).getNextStartedActivity().getStringExtra("WEBVIEW_URL"));
		wizard.findViewById(R.id.inviteContacts).performClick();
		Intent invite = shadowOf(wizard).getNextStartedActivity();
		assertEquals(InviteContactsViewActivity.class.getName(), invite.getComponent().getClassName());

		// The invite screen lists all three contacts; "z" leaves only Zoe, and tapping her asks
		// for confirmation of an e-mail invitation.
		InviteContactsViewActivity contacts = Robolectric.buildActivity(InviteContactsViewActivity.class, invite).setup().get();
		ListView list = contacts.getListView();
		assertEquals(3, list.getAdapter().getCount());
		((EditText) contacts.findViewById(R.id.editSearchbox)).setText("z");
		assertEquals(1, list.getAdapter().getCount());
		tap(list, 0);
		assertEquals("Invite Zoe Ray to CallaDex by e-mail?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
