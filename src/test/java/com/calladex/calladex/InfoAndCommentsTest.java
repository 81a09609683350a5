/*
 * Tests the channel info page, the comment screens and the web info tabs against the local server,
 * signed in as ana. Most checks feed app-specific URLs to a WebView's
 * WebViewClient.shouldOverrideUrlLoading, then check which screen was started, what URL it got, or
 * what the server stored in its comments list. web, client, next and screen shorten the shadow
 * lookups, and alertCancelled checks that backing out of a JavaScript alert cancels its JsResult.
 */
package com.calladex.calladex;

import static com.calladex.calladex.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.calladex.server.CallaDexServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class InfoAndCommentsTest {
	private CallaDexServer server;
	private LoginViewActivity login;

	@Before
	public void signedIn() throws Exception {
		freshProcess();
		server = server();
		login = signIn("ana", "ana-pass");
	}

	private static WebView web(Activity a, int id) {
		return (WebView) a.findViewById(id);
	}

	private static WebViewClient client(WebView web) {
		return shadowOf(web).getWebViewClient();
	}

	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	private static String screen(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void infoButtonOpensChannelInfoWithItsLinks() {
		PlaybackViewActivity playback = openPlayback("1", "http://streams.example/1", "0").get();
		playback.findViewById(R.id.ChannelInfoButton).performClick();
		Intent opened = next(playback);
		// The info page URL carries the channel id, and the title is built from it.
		assertEquals("http://localhost/i-info.php?cid=1", opened.getStringExtra("WEBVIEW_URL"));
		assertEquals("Channel 1", opened.getStringExtra("WEBVIEW_TITLE"));

		ChannelInfoViewActivity info = Robolectric.buildActivity(ChannelInfoViewActivity.class, opened).setup().get();
		WebView page = web(info, R.id.GenericWebViewContent);
		// Link routing on the info page: post_comment opens the comments screen, show_url opens
		// its url parameter, and contactform with type=error maps to i-contact with the session
		// id, error=1 and the cid.
		client(page).shouldOverrideUrlLoading(page, "http://localhost/i-post_comment.php?cid=1");
		assertEquals(SocialCommentsViewActivity.class.getName(), screen(next(info)));
		client(page).shouldOverrideUrlLoading(page, "http://localhost/show_url.php?cid=1&url=http://channel.example/home");
		assertEquals("http://channel.example/home", next(info).getStringExtra("WEBVIEW_URL"));
		client(page).shouldOverrideUrlLoading(page, "http://localhost/contactform.php?type=error&cid=1");
		assertEquals("http://localhost/i-contact.php?sid=" + WebSessionController.sessionID + "&error=1&cid=1",
				next(info).getStringExtra("WEBVIEW_URL"));

		boolean[] released = { false };
		// The alert's message is shown in a dialog; pressing OK confirms the JsResult, which the
		// callback records as true.
		shadowOf(page).getWebChromeClient().onJsAlert(page, "http://localhost/i-info.php", "Thanks for voting",
				new JsResult(result -> released[0] = result.getResult()));
		assertEquals("Thanks for voting", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(released[0]);
		assertTrue(alertCancelled(page));
	}

	/** The page shows an alert and the user backs out of it; true when the page's script is let go on. */
	private static boolean alertCancelled(WebView page) {
		// The callback is empty; cancel() stands in for the back key, and the JsResult must then
		// be cancelled so the page's script is not left blocked.
		JsResult result = new JsResult(r -> {});
		shadowOf(page).getWebChromeClient().onJsAlert(page, "http://localhost/", "Done", result);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		return shadowOf(result).wasCancelled();
	}

	@Test
	public void commentFromTheInfoViewIsStoredAndTheInfoReloads() throws Exception {
		PlaybackViewActivity playback = openPlayback("1", "http://streams.example/1", "0").get();
		WebView info = web(playback, R.id.InfoWebView);
		// Inside playback, the post_comment link swaps in the embedded comments view loading that
		// URL instead of starting a new screen.
		client(info).shouldOverrideUrlLoading(info, "http://localhost/i-post_comment.php?cid=1");
		View comments = playback.findViewById(R.id.WebCommentsView);
		assertTrue(comments.isShown());
		WebView commentPage = (WebView) comments.findViewById(R.id.GenericWebViewContent);
		assertEquals("http://localhost/i-post_comment.php?cid=1", shadowOf(commentPage).getLastLoadedUrl());

		// The social-comment link posts the message, with "+" decoded to a space; the stored
		// record begins with user 101 and channel 1, and the info view is reloaded and shown
		// again.
		client(commentPage).shouldOverrideUrlLoading(commentPage, "http://localhost/social-comment.php?cid=1&message=Great+show");
		waitFor(() -> shadowOf(info).getReloadInvocations() > 0);
		assertTrue(server.comments.contains("101|1|0|Great show"));
		assertTrue(info.isShown());
		assertTrue(alertCancelled(info));

		client(commentPage).shouldOverrideUrlLoading(commentPage, "http://localhost/client-open-profile.php?uid=102");
		assertEquals(SocialWebActivity.class.getName(), screen(next(playback)));

		client(info).shouldOverrideUrlLoading(info, "http://localhost/show_info.php?cid=1");
		assertEquals(ChannelInfoViewActivity.class.getName(), screen(next(playback)));
	}

	@Test
	public void commentsScreenSendsItsCommentAndReloads() throws Exception {
		SocialCommentsViewActivity comments = Robolectric.buildActivity(SocialCommentsViewActivity.class,
				new Intent().putExtra("WEBVIEW_URL", "http://localhost/i-post_comment.php?cid=3")).setup().get();
		WebView page = web(comments, R.id.GenericWebViewContent);
		client(page).shouldOverrideUrlLoading(page, "http://localhost/social-comment.php?cid=3&message=Hello");
		waitFor(() -> shadowOf(page).getReloadInvocations() == 1);
		assertTrue(server.comments.contains("101|3|0|Hello"));
		// The list sentFromMainThread must stay empty, so the comment is posted off the main
		// thread.
		assertEquals(java.util.List.of(), sentFromMainThread);
		assertTrue(alertCancelled(page));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void socialPanelTabsPostAndCounts() throws Exception {
		PlaybackViewActivity playback = openPlayback("5", "http://streams.example/5", "0").get();
		View panel = playback.findViewById(R.id.socialview_fragment);
		WebView all = web(playback, R.id.AllCommentsWebView);
		assertEquals("http://localhost/i-comments.php?cid=5", shadowOf(web(playback, R.id.ChannelCommentsWebView)).getLastLoadedUrl());

		// The segmented buttons switch which comments WebView is visible; the friends tab hides
		// the landscape post box.
		playback.findViewById(R.id.FriendsSegmentedButton).performClick();
		assertTrue(web(playback, R.id.FriendsCommentsWebView).isShown());
		assertEquals(View.GONE, playback.findViewById(R.id.PostCommentLandscape).getVisibility());
		playback.findViewById(R.id.ChannelSegmentedButton).performClick();
		assertTrue(web(playback, R.id.ChannelCommentsWebView).isShown());
		assertEquals(View.GONE, all.getVisibility());

		// The panel's page reaches the app through the JavaScript interface registered as
		// "sociallandscape".
		PlaybackSocialViewFragment.SocialLandscapeJavaScriptInterface page =
				(PlaybackSocialViewFragment.SocialLandscapeJavaScriptInterface) shadowOf(all).getJavascriptInterface("sociallandscape");
		page.androidgetelementbyd("1", "0", "0");
		page.unreadmessages("3");
		idle();
		// After idle runs the posted update, unreadmessages("3") appears in the friends button
		// label as "Friends (3)".
		assertEquals("Friends (3)", ((TextView) playback.findViewById(R.id.FriendsSegmentedButton)).getText().toString());

		EditText text = (EditText) playback.findViewById(R.id.PostCommentTextLandscape);
		text.setText("Nice");
		playback.findViewById(R.id.PostCommentButtonLandscape).performClick();
		// The text box clears once the post completes; the server stored "101|5|2|Nice", and the
		// all-comments view was reloaded exactly once.
		waitFor(() -> text.getText().length() == 0);
		assertTrue(server.comments.contains("101|5|2|Nice"));
		assertEquals(1, shadowOf(all).getReloadInvocations());

		// Pressing both network buttons opens the find-friends page with logins=1, and the next
		// post is stored with 0 in the third field.
		playback.findViewById(R.id.FacebookImageButton).performClick();
		playback.findViewById(R.id.TwitterImageButton).performClick();
		Intent logins = next(playback);
		assertEquals("http://localhost/i-find_friends.php?logins=1", logins.getStringExtra("WEBVIEW_URL"));
		text.setText("Quiet");
		playback.findViewById(R.id.PostCommentButtonLandscape).performClick();
		waitFor(() -> server.comments.contains("101|5|0|Quiet"));

		// A link to another site leaves the app as an ACTION_VIEW intent carrying that URL.
		client(all).shouldOverrideUrlLoading(all, "http://elsewhere.example/page");
		Intent outside = next(playback);
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("http://elsewhere.example/page", outside.getDataString());
		assertTrue(panel.getWidth() > 0);
	}

	@Test
	public void webInfoHasContactNewsAndHelpTabs() {
		PlaybackViewActivity playback = openPlayback("1", "http://streams.example/1", "0").get();
		playback.findViewById(R.id.callaDexButton).performClick();
		Intent opened = next(playback);
		// The CallaDex button opens a tab host whose three tabs each start GenericWebViewActivity;
		// only the contact URL carries the session id, and Contact is the tab selected first.
		TabActivity tabs = (TabActivity) Robolectric.buildActivity(ChannerWebActivity.class, opened).setup().get();
		String[] tags = { "contact", "news", "help" };
		String[] urls = { "http://localhost/i-contact.php?sid=" + WebSessionController.sessionID, "http://localhost/i-news.php",
				"http://localhost/i-tips.php" };
		for (int i = 0; i < 3; i++) {
			ShadowTabHost.ShadowTabSpec tab = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tags[i]));
			Intent content = tab.getContentAsIntent();
			assertEquals(GenericWebViewActivity.class.getName(), screen(content));
			assertEquals(urls[i], content.getStringExtra("WEBVIEW_URL"));
		}
		assertEquals("Contact", shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getIndicatorLabel());
	}
}
