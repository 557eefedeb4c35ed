package com.mirabex.tunekast3.utils.ads;

import com.google.inject.Singleton;

/**
 * Requests and shows interstitial ads.
 */
@Singleton
public class InterstitialController {
}
