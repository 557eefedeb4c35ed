package com.mirabex.tunekast3.utils.ads;

import com.google.inject.Singleton;

/**
 * Keeps ads in step with the stream; created once at start.
 */
@Singleton
public class AdSyncController {
}
