/* Stand-in for the AdMob SDK (com.google.ads), which cannot be had here: no ad is ever served. */
package com.google.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
	public enum ErrorCode { NO_FILL }

	private final Set<String> testDevices = new HashSet<String>();

	public void addTestDevice(String device) {
		testDevices.add(device);
	}

	/**
	 * Answers the ad's listener, on the main thread as the SDK does, that no ad came.
	 */
	static void answerNoFill(final Ad ad, final AdListenerHolder holder) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (holder.listener != null)
					holder.listener.onFailedToReceiveAd(ad, ErrorCode.NO_FILL);
			}
		});
	}

	static class AdListenerHolder {
		AdListener listener;
	}
}
