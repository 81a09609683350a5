/*
 * Drives the player test screen against its engine. Entering text and pressing the play view shows
 * connection and playing messages, another view stops the engine, and Back finishes the screen and
 * ends the engine's thread. Private fields are read by reflection to reach the engine and its
 * thread.
 */
package com.calladex.mplayerdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.calladex.calladex.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TestScreenTest {

	/**
	 * getDeclaredField only looks at the runtime class itself, so the field must be declared there
	 * and not in a superclass.
	 */
	private static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static void waitForText(TextView line, String text) throws Exception {
		// The loop tries up to 100 times; each round sleeps 20 ms and runs the main looper for 500
		// ms, so messages posted from the engine thread are shown.
		for (int i = 0; i < 100 && !text.equals(String.valueOf(line.getText())); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
		}
		assertEquals(text, String.valueOf(line.getText()));
	}

	@Test
	public void playAndStopDriveTheEngineAndItsMessagesShow() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity screen = c.get();
		MPlayerController engine = (MPlayerController) field(screen, "controller");
		TextView line = (TextView) screen.findViewById(R.string.buffering);

		((EditText) screen.findViewById(R.string.category)).setText("no stream here");
		screen.findViewById(R.string.addLabel).performClick();
		// Input that is not a stream still shows the connecting message, but the engine must not
		// be playing.
		waitForText(line, "Connecting to no stream here");
		assertFalse(engine.isPlaying());

		((EditText) screen.findViewById(R.string.category)).setText("http://streams.example/test");
		screen.findViewById(R.string.addLabel).performClick();
		waitForText(line, "Playing");
		assertTrue(engine.isPlaying());

		screen.findViewById(R.string.app_name_music).performClick();
		for (int i = 0; i < 100 && engine.isPlaying(); i++)
			Thread.sleep(20);
		assertFalse(engine.isPlaying());

		// The thread is captured before teardown, so its liveness can be checked after destroy.
		Thread main = (Thread) field(engine, "mplayerThread");
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
		c.pause().stop().destroy();
		assertFalse(main.isAlive());
	}
}
