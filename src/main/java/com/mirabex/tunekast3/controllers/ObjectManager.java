package com.mirabex.tunekast3.controllers;

import com.google.inject.Singleton;

/**
 * Holds the app's shared objects; created once at start.
 */
@Singleton
public class ObjectManager {
}
