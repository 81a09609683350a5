/*
 * Drives the playback screen against the in-process CallaDex server and checks both the screen
 * labels and what the server records. Each test starts from a fresh process signed in as ana, then
 * opens playback with a flat channel list. In that list, each triple is an id, a stream URL and a
 * favourite flag. Assertions poll the server's actions, reports and favourites, because those
 * arrive asynchronously, while labels are read after the looper runs. The fields hold the server
 * and the two activities, so the small helpers can reach the current playback screen.
 */
package com.calladex.calladex;

import static com.calladex.calladex.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.calladex.server.CallaDexServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Shared with the driver's server, so tests can inspect its recorded actions, reports,
	 * favourites and sessions.
	 */
	private CallaDexServer server;
	/**
	 * The login screen from setup; one test calls its JavaScript interface before playback opens.
	 */
	private LoginViewActivity login;
	/**
	 * Set by open(), which every label, click and key helper below depends on.
	 */
	private PlaybackViewActivity playback;

	@Before
	public void signedIn() throws Exception {
		// The process is reset before the server is fetched and the sign-in happens, so static
		// session state from an earlier test cannot leak in.
		freshProcess();
		server = server();
		login = signIn("ana", "ana-pass");
	}

	/**
	 * Stores the created activity in playback and also returns the controller, for tests that must
	 * drive the lifecycle themselves.
	 */
	private ActivityController<PlaybackViewActivity> open(String... channels) {
		ActivityController<PlaybackViewActivity> c = openPlayback(channels);
		playback = c.get();
		return c;
	}

	private String label(int id) {
		return ((TextView) playback.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		playback.findViewById(id).performClick();
		// Idling after the click runs any work the click posted, so the next label read sees its
		// result.
		idle();
	}

	private void waitForLabel(int id, String text) throws Exception {
		waitFor(() -> text.equals(label(id)));
	}

	@Test
	public void firstChannelPlaysThroughTheEngineAndIsReported() throws Exception {
		// Triples of id, URL and favourite flag; both channels here are flagged 0.
		open("7", "http://streams.example/seven", "0", "8", "http://streams.example/eight", "0");

		waitForLabel(R.id.PlayPauseLabel, "Pause");
		assertEquals("Channel 7", label(R.id.ChannelNameText));
		// A second, separately built playback activity must also show Channel 7, so the current
		// channel survives outside the first activity instance.
		PlaybackViewActivity again = Robolectric.buildActivity(PlaybackViewActivity.class).setup().get();
		assertEquals("Channel 7", ((TextView) again.findViewById(R.id.ChannelNameText)).getText().toString());
		waitFor(() -> server.actions.contains("101|play|7"));
		assertTrue(server.actions.contains("101|select|7"));
		// Playing the channel is expected to persist its id and URL in preferences.
		assertEquals(7, prefs().getInt("callaDexLastSeenChannelID", 0));
		assertEquals("http://streams.example/seven", prefs().getString("callaDexLastPlayedChannelURL", null));

		// The clock moves 20 s before the playback report is awaited; its file parameter is the
		// form-encoded stream URL, with one try and 4096 bytes.
		idleFor(20000);
		waitFor(() -> new java.util.ArrayList<>(server.playbackReports).stream().anyMatch(r -> r.startsWith("file=http%3A%2F%2Fstreams.example%2Fseven&tries=1&bytes=4096")));
	}

	@Test
	public void channelChosenAtLoginPlaysInsteadOfTheFirst() throws Exception {
		// The channel is chosen through the login page's "login" JavaScript bridge before playback
		// opens. The arguments are the URL, two info pages, a flag, a name and an id.
		WebView page = (WebView) login.findViewById(R.id.GenericWebViewContent);
		((LoginViewActivity.LoginJavaScriptInterface) shadowOf(page).getJavascriptInterface("login")).playChannel(
				"http://streams.example/nine", "i-info_small.php?cid=9&tag1=x", "i-info.php?cid=9", "0", "Nine", "9");
		open("7", "http://streams.example/seven", "0", "8", "http://streams.example/eight", "0");

		waitFor(() -> server.actions.contains("101|play|9"));
		assertEquals("Nine", label(R.id.ChannelNameText));
		// The first list channel must not even be selected when a login choice exists.
		assertFalse(server.actions.contains("101|select|7"));
	}

	@Test
	public void zappingNextAndPreviousWithFavoritesFirstAndPlayPause() throws Exception {
		// Channels 3 and 4 are flagged as favourites; the neighbour labels name them first, rather
		// than channels 2 and 5.
		open("1", "http://streams.example/1", "0", "2", "http://streams.example/2", "0",
				"3", "http://streams.example/3", "1", "4", "http://streams.example/4", "1", "5", "http://streams.example/5", "0");
		waitForLabel(R.id.PlayPauseLabel, "Pause");
		assertEquals("Channel 4", label(R.id.NextChannelLabel));
		assertEquals("Channel 3", label(R.id.PrevChannelLabel));

		click(R.id.NextChannelButton);
		assertEquals("Channel 4", label(R.id.ChannelNameText));
		assertEquals("Channel 3", label(R.id.NextChannelLabel));
		assertEquals("Channel 1", label(R.id.PrevChannelLabel));
		// The clock is advanced before the play_fav report is awaited, so the report is allowed to
		// follow the zap with a delay.
		idleFor(2000);
		waitFor(() -> server.actions.contains("101|play_fav|4"));

		click(R.id.NextChannelButton);
		// From Channel 4, two more Next presses are expected to reach Channel 2, and four Prev
		// presses then come back to Channel 3.
		click(R.id.NextChannelButton);
		assertEquals("Channel 2", label(R.id.ChannelNameText));
		click(R.id.PrevChannelButton);
		click(R.id.PrevChannelButton);
		click(R.id.PrevChannelButton);
		click(R.id.PrevChannelButton);
		assertEquals("Channel 3", label(R.id.ChannelNameText));

		idleFor(2000);
		waitFor(() -> server.actions.contains("101|play_fav|3"));
		click(R.id.PlayPauseButton);
		waitForLabel(R.id.PlayPauseLabel, "Play");
		click(R.id.PlayPauseButton);
		waitForLabel(R.id.PlayPauseLabel, "Pause");

		// The navigation controls start hidden, and each MENU key press toggles them.
		View controls = playback.findViewById(R.id.NavigationControlsView);
		assertFalse(controls.isShown());
		playback.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(controls.isShown());
		playback.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertFalse(controls.isShown());
	}

	@Test
	public void unplayableChannelIsNotAvailableAfterThreeTriesAndReported() throws Exception {
		// The middle channel's URL is not a stream, so zapping to it exercises the retry and
		// failure path.
		open("1", "http://streams.example/1", "0", "2", "not a stream", "0", "3", "http://streams.example/3", "0");
		waitForLabel(R.id.PlayPauseLabel, "Pause");

		click(R.id.NextChannelButton);
		View notAvailable = playback.findViewById(R.id.NotAvailableMessage);
		// The loop runs at most 100 rounds; each round sleeps 50 ms of real time and advances the
		// looper 500 ms, so background work and timers both get to run before the message must be
		// visible.
		for (int i = 0; i < 100 && notAvailable.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(50);
			idleFor(500);
		}
		assertEquals(View.VISIBLE, notAvailable.getVisibility());
		// The error report is expected to count three tries and to carry the form-encoded bad URL.
		waitFor(() -> new java.util.ArrayList<>(server.errorReports).stream().anyMatch(r -> r.contains("error=not_a_url&tries=3&file=not+a+stream")));
		assertEquals("Play", label(R.id.PlayPauseLabel));
		// The failure path must leave the driver's sentFromMainThread record empty.
		assertEquals(java.util.List.of(), sentFromMainThread);
	}

	@Test
	public void favoriteAddFlipsOnOkAndFavoritesPanelPlaysItsChannel() throws Exception {
		open("5", "http://streams.example/5", "0", "6", "http://streams.example/6", "1");
		waitForLabel(R.id.PlayPauseLabel, "Pause");
		assertEquals("Add", label(R.id.AddRemoveFavoriteLabel));

		click(R.id.AddRemoveFavoriteButton);
		waitForLabel(R.id.AddRemoveFavoriteLabel, "Remove");
		// Favourites are kept per user id on the server; here user 101 now holds channel 5.
		assertTrue(server.favorites.get("101").contains("5"));

		// The favourites panel has its own web view, whose "player" bridge starts channel 6
		// (flagged as a favourite) with the name Six.
		WebView favs = (WebView) playback.findViewById(R.id.FavoritesView).findViewById(R.id.GenericWebViewContent);
		((PlaybackViewFragment.favsWebViewJavaScriptInterface) shadowOf(favs).getJavascriptInterface("player"))
				.PlayChannelAndroid("http://streams.example/6", "6", "i-info_small.php?cid=6&tag1=x", "i-info.php?cid=6", "Six", "1");
		idle();
		assertEquals("Six", label(R.id.ChannelNameText));
		waitFor(() -> server.actions.contains("101|play_fav|6"));

		click(R.id.AddRemoveFavoriteButton);
		// Nothing confirms this second press, so 300 ms later the label is expected to stay
		// "Remove".
		Thread.sleep(300);
		idle();
		assertEquals("Remove", label(R.id.AddRemoveFavoriteLabel));
	}

	@Test
	public void backAsksToExitAndOkLogsOut() throws Exception {
		ActivityController<PlaybackViewActivity> c = open("1", "http://streams.example/1", "0");
		// The session id is read before exiting, so the wait below can check that this exact
		// session leaves the server.
		String sid = WebSessionController.sessionID;

		playback.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		CustomDialogPopUp exit = (CustomDialogPopUp) ShadowDialog.getLatestDialog();
		exit.getOkButton().performClick();
		assertTrue(playback.isFinishing());
		// The activity is taken through destroy, because the logout and preference checks only
		// hold once teardown has run.
		c.pause().stop().destroy();

		waitFor(() -> !server.sessions.containsKey(sid));
		assertEquals(1, prefs().getInt("callaDexLastStopControlled", 0));
		assertFalse(WebSessionController.isAppRunning);
	}

	@Test
	public void thirdLoginOffersAShortcut() throws Exception {
		// The login count is set to 3 before playback opens, so the shortcut offer appears.
		WebSessionController.times = 3;
		open("1", "http://streams.example/1", "0");

		CustomDialogPopUp popup = (CustomDialogPopUp) ShadowDialog.getLatestDialog();
		popup.getOkButton().performClick();
		android.content.Intent shortcut = shadowOf(playback.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).findFirst().get();
		android.content.Intent launch = shortcut.getParcelableExtra(android.content.Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("com.calladex.calladex.LoginViewActivity", launch.getComponent().getClassName());
		assertEquals("CallaDex", shortcut.getStringExtra(android.content.Intent.EXTRA_SHORTCUT_NAME));
	}
}
