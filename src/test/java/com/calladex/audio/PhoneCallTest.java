/*
 * Checks that phone-state broadcasts reach the app's shared audio player: ringing and off-hook set
 * its volume to 0, and idle brings it back to 100.
 */
package com.calladex.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.calladex.calladex.CallaDexApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallTest {

	private static void phoneState(String state) {
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intent.putExtra(TelephonyManager.EXTRA_STATE, state);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// Runs the queued broadcast on the main looper, so the receiver has acted before the
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ringingMutesThePlayerAndIdleRestoresIt() {
		AndroidAudio audio = ((CallaDexApplication) RuntimeEnvironment.getApplication()).getAudioPlayer();
		// Opens a 44100 Hz stereo 16-bit track, so volume changes also reach a real track.
		audio.requestAudioEnvironment(44100, 2, 16, 4096);

		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals(0, audio.volume);
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
		assertEquals(0, audio.volume);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(100, audio.volume);
	}
}
