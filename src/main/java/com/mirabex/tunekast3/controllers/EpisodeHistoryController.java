package com.mirabex.tunekast3.controllers;

import com.google.inject.Singleton;

/**
 * Keeps the history of played episodes; created once at start.
 */
@Singleton
public class EpisodeHistoryController {
}
