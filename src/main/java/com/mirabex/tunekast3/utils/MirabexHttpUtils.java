package com.mirabex.tunekast3.utils;

import com.google.inject.Singleton;

/**
 * The app's HTTP helper; created once at start.
 */
@Singleton
public class MirabexHttpUtils {
}
