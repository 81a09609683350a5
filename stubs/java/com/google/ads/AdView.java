/* Stand-in for the AdMob SDK (com.google.ads), which cannot be had here: no ad is ever served. */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View implements Ad {
	private final AdRequest.AdListenerHolder holder = new AdRequest.AdListenerHolder();

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		holder.listener = listener;
	}

	public void loadAd(AdRequest request) {
		AdRequest.answerNoFill(this, holder);
	}

	public void destroy() {
		holder.listener = null;
	}
}
