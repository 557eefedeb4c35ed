package com.mirabex.tunekast3.utils.ads;

import com.google.inject.Singleton;

/**
 * Requests banner ads for the app's screens.
 */
@Singleton
public class AdBannerRequestController {
}
