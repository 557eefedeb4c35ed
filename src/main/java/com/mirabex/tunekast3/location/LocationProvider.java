package com.mirabex.tunekast3.location;

import com.google.inject.Singleton;

/**
 * Gives the device location to the app; created once at start.
 */
@Singleton
public class LocationProvider {
}
