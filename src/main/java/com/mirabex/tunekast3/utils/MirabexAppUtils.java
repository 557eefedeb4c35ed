package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.preference.PreferenceManager;

public class MirabexAppUtils {
    static final String RUNNING_INSTANCE = "RUNNING_INSTANCE";

    /**
     * Keeps in the preferences whether an instance of the app is running.
     */
    public static void setRunningInstance(Context context, boolean running) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(RUNNING_INSTANCE, running).commit();
    }
}
