/*
 * Tests how network location fixes reach the server session. LocatedApplication turns the network
 * provider on before the application's own onCreate runs, so the app starts with network location
 * on. fix builds a network Location at the given coordinates with 50 m accuracy and the current
 * time. One test sends fixes after login and expects only the first to be stored; the other sends
 * a fix before login and expects it to go with the login.
 */
package com.calladex.calladex;

import static com.calladex.calladex.AppDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;

import com.calladex.server.CallaDexServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The device has network location on when the app starts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocationTest.LocatedApplication.class)
public class LocationTest {

	public static class LocatedApplication extends CallaDexApplication {
		@Override
		public void onCreate() {
			// This must come before super.onCreate so the provider is already on when the
			// application starts.
			shadowOf((LocationManager) getSystemService(LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
			super.onCreate();
		}
	}

	@Before
	public void newProcess() {
		freshProcess();
	}

	private static Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(50);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	@Test
	public void accurateFixAfterLoginIsSentOnce() throws Exception {
		LoginViewActivity login = signIn("ana", "ana-pass");
		final CallaDexServer.Session session = server().sessions.get(WebSessionController.sessionID);
		// Nothing is stored for the session before a fix arrives.
		assertNull(session.lat);

		LocationManager lm = (LocationManager) login.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix(40.5, -3.5));
		// The fix is sent asynchronously; the session keeps the coordinates as the text of the
		// doubles, so 40.5 becomes "40.5".
		waitFor(() -> session.lat != null);
		assertEquals("40.5", session.lat);
		assertEquals("-3.5", session.lon);

		// A second fix 300 ms later leaves the stored values unchanged: only the first fix after
		// login is sent.
		shadowOf(lm).simulateLocation(fix(41.5, -4.5));
		Thread.sleep(300);
		assertEquals("40.5", session.lat);
	}

	@Test
	public void fixBeforeLoginGoesWithTheLogin() throws Exception {
		server();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		// The fix arrives before any sign-in; idle delivers it, and the app must then report
		// usingLocation.
		shadowOf(lm).simulateLocation(fix(10.25, 20.5));
		idle();
		assertTrue(CallaDexApplication.usingLocation);
		signIn("cleo", "cleo-pass");

		CallaDexServer.Session session = server().sessions.get(WebSessionController.sessionID);
		assertEquals("10.25", session.lat);
		assertEquals("20.5", session.lon);
		assertTrue(CallaDexApplication.locationInfoSentAtLoginTime);
	}
}
