/*
 * Exercises the screens opened from playback: the TV list with its filter buttons, search, top TV,
 * tags and channel info. Each test opens a screen from the intent playback started, plays the
 * page's script calls, and hands each result back up the chain to playback. That is how a channel
 * picked deep in a list comes to play. The last two tests press two filter buttons at once to
 * reach the admin lists and check which button a lingering finger keeps.
 */
package com.calladex.calladex;

import static com.calladex.calladex.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.calladex.server.CallaDexServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ChannelListsTest {
	private CallaDexServer server;
	private PlaybackViewActivity playback;

	@Before
	public void playing() throws Exception {
		// Clears the static session state so one test's login or channel does not carry into the
		// next.
		freshProcess();
		server = server();
		signIn("ana", "ana-pass");
		// Channels come in triples of cid, stream and favorite flag, so this makes two
		// non-favorite channels.
		playback = openPlayback("1", "http://streams.example/1", "0", "2", "http://streams.example/2", "0").get();
	}

	/**
	 * Each call takes the next for-result intent playback started, so it must follow exactly one
	 * click.
	 */
	private ShadowActivity.IntentForResult pressed(int button) {
		playback.findViewById(button).performClick();
		idle();
		return shadowOf(playback).getNextStartedActivityForResult();
	}

	private static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static WebView web(Activity a, int id) {
		return (WebView) a.findViewById(id);
	}

	/** The page's player.PlayChannelAndroid for channel 42. */
	private static void pickChannel42(Object player) {
		// The list and the info screen expose the same script call on different classes, so the
		// call is dispatched on the type.
		if (player instanceof TVListViewActivity.TVListJavaScriptInterface)
			((TVListViewActivity.TVListJavaScriptInterface) player).PlayChannelAndroid("http://streams.example/42", "42",
					"i-info_small.php?cid=42&tag1=x", "i-info.php?cid=42", "Forty-two", "0");
		else
			((ChannelInfoViewActivity.ChannelInfoJavaScriptInterface) player).PlayChannelAndroid("http://streams.example/42", "42",
					"i-info_small.php?cid=42&tag1=x", "i-info.php?cid=42", "Forty-two", "0");
		idle();
	}

	@Test
	public void tvListFiltersAndAPickedChannelPlaysOnReturn() throws Exception {
		ShadowActivity.IntentForResult request = pressed(R.id.TVListButton);
		assertEquals(TVListViewActivity.class.getName(), request.intent.getComponent().getClassName());
		// The list URL carries the session id the sign-in obtained.
		assertEquals("http://localhost/i-filter.php?sid=" + WebSessionController.sessionID, request.intent.getStringExtra("WEBVIEW_URL"));

		TVListViewActivity list = start(TVListViewActivity.class, request.intent);
		WebView page = web(list, R.id.TvListWebView);
		assertEquals(request.intent.getStringExtra("WEBVIEW_URL"), shadowOf(page).getLastLoadedUrl());
		// Buttons and filter names pair up by index, so AZ loads az=1 and Category loads
		// category=1.
		int[] buttons = { R.id.TVList_AzButton, R.id.TVList_TopTVButton, R.id.TVList_CountryButton,
				R.id.TVList_LanguageButton, R.id.TVList_FavButton, R.id.TVList_CategoryButton };
		String[] lists = { "az", "toptv", "country", "language", "favs", "category" };
		for (int i = 0; i < buttons.length; i++) {
			list.findViewById(buttons[i]).performClick();
			assertTrue(list.findViewById(buttons[i]).isSelected());
			assertEquals("http://localhost/i-filter.php?" + lists[i] + "=1", shadowOf(page).getLastLoadedUrl());
		}
		// Selection moves: after the loop, only the last clicked button stays selected.
		assertFalse(list.findViewById(R.id.TVList_AzButton).isSelected());
		// A URL off the server is handed to another activity, and the list page stays on the last
		// filter.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://elsewhere.example/list");
		assertEquals("http://elsewhere.example/list", shadowOf(list).getNextStartedActivity().getDataString());
		assertEquals("http://localhost/i-filter.php?category=1", shadowOf(page).getLastLoadedUrl());

		pickChannel42(shadowOf(page).getJavascriptInterface("player"));
		assertTrue(list.isFinishing());
		// Picking finishes the list, and its result intent is what playback receives.
		shadowOf(playback).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		idle();
		// The server records the action from the app's background request, so the test polls for
		// it.
		waitFor(() -> server.actions.contains("101|play|42"));
		assertEquals("Forty-two", ((android.widget.TextView) playback.findViewById(R.id.ChannelNameText)).getText().toString());
	}

	@Test
	public void searchTopTvAndSearchKeyOpenListsWithoutFilters() {
		ShadowActivity.IntentForResult search = pressed(R.id.SearchButton);
		assertEquals("http://localhost/i-search.php?sid=" + WebSessionController.sessionID, search.intent.getStringExtra("WEBVIEW_URL"));
		TVListViewActivity list = start(TVListViewActivity.class, search.intent);
		// A search list hides the filter bar.
		assertEquals(View.GONE, list.findViewById(R.id.HorizontalScrollView01).getVisibility());

		assertEquals("http://localhost/i-premium.php?sid=" + WebSessionController.sessionID,
				pressed(R.id.TOPTVButton).intent.getStringExtra("WEBVIEW_URL"));

		playback.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		// The search key opens a list whose TVLISTVIEW_TYPE extra is 2.
		assertEquals(2, shadowOf(playback).getNextStartedActivityForResult().intent.getIntExtra("TVLISTVIEW_TYPE", 0));
	}

	@Test
	public void tagListChannelComesBackThroughTheTagsScreen() throws Exception {
		ShadowActivity.IntentForResult request = pressed(R.id.TagsButton);
		TagsViewActivity tags = start(TagsViewActivity.class, request.intent);
		WebView page = web(tags, R.id.GenericWebViewContent);
		assertEquals("http://localhost/i-tags.php?sid=" + WebSessionController.sessionID, shadowOf(page).getLastLoadedUrl());

		// The url parameter is taken still percent-encoded and gets the session id appended, as
		// the next assertion shows.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://localhost/show_list?url=i-filter.php%3Ftag%3Dnews");
		ShadowActivity.IntentForResult tagList = shadowOf(tags).getNextStartedActivityForResult();
		assertEquals("http://localhost/i-filter.php%3Ftag%3Dnews&sid=" + WebSessionController.sessionID,
				tagList.intent.getStringExtra("WEBVIEW_URL"));
		TVListViewActivity list = start(TVListViewActivity.class, tagList.intent);
		pickChannel42(shadowOf(web(list, R.id.TvListWebView)).getJavascriptInterface("player"));

		// The result passes list to tags, which finishes, and then tags to playback.
		shadowOf(tags).receiveResult(tagList.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		assertTrue(tags.isFinishing());
		shadowOf(playback).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(tags).getResultIntent());
		idle();
		// A channel picked through tags reaches the server as a select action, not a play action.
		waitFor(() -> server.actions.contains("101|select|42"));
	}

	@Test
	public void channelInfoFromAListReturnsItsChannelThroughTheList() {
		TVListViewActivity list = start(TVListViewActivity.class, pressed(R.id.TVListButton).intent);
		((TVListViewActivity.TVListJavaScriptInterface) shadowOf(web(list, R.id.TvListWebView)).getJavascriptInterface("player"))
				.ShowChannelInfo("http://localhost/i-info.php?cid=42");
		ShadowActivity.IntentForResult info = shadowOf(list).getNextStartedActivityForResult();
		ChannelInfoViewActivity infoScreen = start(ChannelInfoViewActivity.class, info.intent);
		assertEquals("http://localhost/i-info.php?cid=42", shadowOf(web(infoScreen, R.id.GenericWebViewContent)).getLastLoadedUrl());

		// The pick on the info screen finishes it, and the list then finishes with CHANNEL_ID 42
		// as an int.
		pickChannel42(shadowOf(web(infoScreen, R.id.GenericWebViewContent)).getJavascriptInterface("player"));
		assertTrue(infoScreen.isFinishing());
		shadowOf(list).receiveResult(info.intent, Activity.RESULT_OK, shadowOf(infoScreen).getResultIntent());
		assertTrue(list.isFinishing());
		assertEquals(42, shadowOf(list).getResultIntent().getIntExtra("CHANNEL_ID", 0));
	}

	/** Fingers on the views' centres, with pointer ids from firstId on. */
	private static MotionEvent touch(long t, int action, int firstId, View... fingers) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
		for (int i = 0; i < fingers.length; i++) {
			int[] at = new int[2];
			fingers[i].getLocationInWindow(at);
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = firstId + i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = at[0] + fingers[i].getWidth() / 2f;
			coords[i].y = at[1] + fingers[i].getHeight() / 2f;
		}
		return MotionEvent.obtain(t, t, action, fingers.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Opens the TV list with one finger on AZ, then a second on Category. */
	private TVListViewActivity listHeldOnAzAndCategory(long t) {
		TVListViewActivity list = start(TVListViewActivity.class, pressed(R.id.TVListButton).intent);
		View az = list.findViewById(R.id.TVList_AzButton);
		View category = list.findViewById(R.id.TVList_CategoryButton);
		View window = list.getWindow().getDecorView();
		window.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 0, az));
		// The shifted index marks pointer 1, the second finger, as the one going down.
		window.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, az, category));
		return list;
	}

	@Test
	public void holdingAzAndCategorySwitchesToTheAdminListsWhenThePageConfirms() {
		long t = SystemClock.uptimeMillis();
		TVListViewActivity list = listHeldOnAzAndCategory(t);
		Button az = (Button) list.findViewById(R.id.TVList_AzButton);
		Button category = (Button) list.findViewById(R.id.TVList_CategoryButton);
		View window = list.getWindow().getDecorView();

		WebView page = web(list, R.id.TvListWebView);
		// Holding both buttons loads the admin list at once.
		assertEquals("http://localhost/i-filter.php?admin_new=1", shadowOf(page).getLastLoadedUrl());
		shadowOf(page).getWebViewClient().onPageFinished(page, "http://localhost/i-filter.php?admin_new=1");
		// When the page finishes loading, the app runs a script that asks the page for the role.
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:"));
		((TVListViewActivity.TVListJavaScriptInterface) shadowOf(page).getJavascriptInterface("player"))
				.AndroidGetElementById("role_permission", "OK admin");
		// An "OK admin" answer relabels the filters NEW, ERROR and INACTIVE.
		idle();

		assertEquals("NEW", az.getText().toString());
		assertEquals("ERROR", ((Button) list.findViewById(R.id.TVList_TopTVButton)).getText().toString());
		assertEquals("INACTIVE", ((Button) list.findViewById(R.id.TVList_CountryButton)).getText().toString());

		window.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, az, category));
		window.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, 0, az));
		// Lets any delayed press or click callbacks run before the checks.
		idleFor(1000);
		assertFalse(az.isPressed());
		// Lifting both fingers neither clicks AZ nor changes the list.
		assertEquals("http://localhost/i-filter.php?admin_new=1", shadowOf(page).getLastLoadedUrl());
		list.findViewById(R.id.TVList_CountryButton).performClick();
		// Country now loads the admin inactive list instead of the country list.
		assertEquals("http://localhost/i-filter.php?admin_inactive=1", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void theSecondFingerKeepsItsButtonWhenTheFirstLifts() {
		long t = SystemClock.uptimeMillis();
		TVListViewActivity list = listHeldOnAzAndCategory(t);
		Button az = (Button) list.findViewById(R.id.TVList_AzButton);
		Button category = (Button) list.findViewById(R.id.TVList_CategoryButton);
		View window = list.getWindow().getDecorView();
		// With no index shift this lifts pointer 0, the finger on AZ.
		window.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_UP, 0, az, category));
		window.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, 1, category));
		window.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, 1, category));
		idleFor(1000);

		// The remaining finger, id 1, completes a click on Category, so that list loads and its
		// button is selected.
		assertFalse(category.isPressed());
		assertTrue(category.isSelected());
		assertEquals("http://localhost/i-filter.php?category=1", shadowOf(web(list, R.id.TvListWebView)).getLastLoadedUrl());
	}
}
