package com.admarvel.android.admarveladcolonyadapter;

import com.adcolony.sdk.AdColonyNativeAdView;
import com.axhive.logging.LogFactory;

/**
 * The AdColony adapter's state that its listener uses: the native ad view it received, whether
 * the ad is muted ("true" mutes) and the ad's volume.
 */
public class AdMarvelAdColonyAdapter {
	AdColonyNativeAdView nativeAdView;
	String muted;
	String volume;

	/**
	 * Logs a message of the adapter at the given level ("l1", "l2", ...).
	 */
	public void logFromAdapter(String message, String level) {
		LogFactory.get().i(AdMarvelAdColonyAdapter.class, level + ": " + message);
	}
}
