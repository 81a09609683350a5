package com.calladex.calladex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

	@Test
	public void launcherShowsLoginScreen() {
		LoginViewActivity login = Robolectric.buildActivity(LoginViewActivity.class).setup().get();

		assertTrue(login.getApplication() instanceof CallaDexApplication);
		WebView web = (WebView) login.findViewById(R.id.GenericWebViewContent);
		assertNotNull(shadowOf(web).getJavascriptInterface("login"));
		assertNotNull(login.findViewById(R.id.leftLoginHiddenButton));
		assertNotNull(login.findViewById(R.id.rightLoginHiddenButton));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals("Connecting", ((TextView) progress.findViewById(R.id.text)).getText().toString());
	}
}
