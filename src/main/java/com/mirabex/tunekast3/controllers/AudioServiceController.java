package com.mirabex.tunekast3.controllers;

import com.google.inject.Singleton;

/**
 * Talks to the audio service for the screens.
 */
@Singleton
public class AudioServiceController {
    /** The service's state as it reports it; 0 is stopped. */
    private volatile int rawAudioServiceState;

    public int getRawAudioServiceState() {
        return rawAudioServiceState;
    }
}
