/*
 * Plain stand-in for the AdMarvel SDK's ad (com.admarvel.android.ads): the ad service is not here,
 * so firing a custom event's tracking pixel only logs it.
 */
package com.admarvel.android.ads;

import android.content.Context;
import android.util.Log;

public class AdMarvelAd {
    public void firePixelOfCustomAdEvents(String event, Context context, String extra) {
        Log.i("AdMarvelAd", "pixel of custom ad event: " + event);
    }
}
