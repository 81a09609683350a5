/* Stand-in for the AdMob SDK (com.google.ads), which cannot be had here: no ad is ever served. */
package com.google.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {
	private final AdRequest.AdListenerHolder holder = new AdRequest.AdListenerHolder();

	public InterstitialAd(Activity activity, String publisherId) {
	}

	public void setAdListener(AdListener listener) {
		holder.listener = listener;
	}

	public void loadAd(AdRequest request) {
		AdRequest.answerNoFill(this, holder);
	}

	/**
	 * No ad is ever received, so there is nothing to show.
	 */
	public void show() {
	}
}
