package com.mirabex.tunekast3.activities;

/**
 * The main screen; the app clears its running flag when the app stops.
 */
public class MainActivity {
    public static boolean mainActivityRunning;
}
