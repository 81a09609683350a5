package com.calladex.calladex;

import static com.calladex.calladex.AppDriver.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric: the launcher, pointed at the server replacement through
 * the debug-server setting, signs in with -Duser and -Dpassword and reports what it shows.
 * Run: mvn -B test -Dtest=StartApp -Duser=ana -Dpassword=ana-pass
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		LoginViewActivity login = signIn(System.getProperty("user", "ana"), System.getProperty("password", "ana-pass"));
		WebView web = (WebView) login.findViewById(R.id.GenericWebViewContent);
		System.out.println("Server: " + WebSessionController.kWEBPREFIX);
		System.out.println("Server page: " + shadowOf(web).getLastLoadDataWithBaseURL().data);
		System.out.println("Signed in: " + WebSessionController.userIsLoggedIn + ", user " + WebSessionController.userName
				+ ", session " + WebSessionController.sessionID + ", login number " + WebSessionController.times);
		System.out.println("Shows: " + (login.progressDialog != null ? login.progressDialog.mText.getText()
				: "the login page again"));
		idleFor(3000);
		for (Intent next; (next = shadowOf(login).getNextStartedActivity()) != null;)
			System.out.println("Opens: " + next.getComponent().getShortClassName());
	}
}
