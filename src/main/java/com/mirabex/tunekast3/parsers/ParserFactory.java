package com.mirabex.tunekast3.parsers;

import com.google.inject.Singleton;

/**
 * Gives the app its parsers; created once at start and injected into activities.
 */
@Singleton
public class ParserFactory {
}
