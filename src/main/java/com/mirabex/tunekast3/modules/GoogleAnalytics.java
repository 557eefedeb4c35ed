package com.mirabex.tunekast3.modules;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the Google Analytics tracking ids and the settings the hits are reported with.
 */
public class GoogleAnalytics {
    public static final List<String> GA_TRACKING_IDS = new ArrayList<String>();

    private static Boolean sendImmediately;
    private static Integer updatePeriod;

    /**
     * Null settings keep the analytics defaults.
     */
    public static void initialize(Context context, Boolean sendHitsImmediately, Integer dispatchPeriod) {
        sendImmediately = sendHitsImmediately;
        updatePeriod = dispatchPeriod;
    }
}
