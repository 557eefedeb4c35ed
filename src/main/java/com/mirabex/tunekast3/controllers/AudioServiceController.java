package com.mirabex.tunekast3.controllers;

import com.google.inject.Singleton;

/**
 * Talks to the audio service for the screens.
 */
@Singleton
public class AudioServiceController {
}
