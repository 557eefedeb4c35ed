package com.mirabex.tunekast3.controllers;

import com.google.inject.Singleton;

/**
 * Helps ObjectManager; created once at start.
 */
@Singleton
public class ObjectManagerHelper {
}
