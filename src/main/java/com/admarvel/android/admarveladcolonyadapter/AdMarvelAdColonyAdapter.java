package com.admarvel.android.admarveladcolonyadapter;

import com.adcolony.sdk.AdColonyNativeAdView;
import com.axhive.logging.LogFactory;

/**
 * The AdColony adapter's state that its listener uses: the native ad view it received (c), whether
 * the ad is muted (d, "true" mutes) and the ad's volume (e).
 */
public class AdMarvelAdColonyAdapter {
	AdColonyNativeAdView c;
	String d;
	String e;

	/**
	 * Logs a message of the adapter at the given level ("l1", "l2", ...).
	 */
	public void logFromAdapter(String message, String level) {
		LogFactory.get().i(AdMarvelAdColonyAdapter.class, level + ": " + message);
	}
}
