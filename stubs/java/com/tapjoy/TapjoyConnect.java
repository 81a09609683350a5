/* Stand-in for the Tapjoy SDK (com.tapjoy), which cannot be had here: it connects to nothing. */
package com.tapjoy;

import android.content.Context;

public class TapjoyConnect {
	private static TapjoyConnect instance = null;

	public static TapjoyConnect getTapjoyConnectInstance(Context context) {
		if (instance == null)
			instance = new TapjoyConnect();
		return instance;
	}

	@Override
	public void finalize() {
	}
}
