/*
 * Stores the YouTube developer key and test channel in the app's default shared preferences under
 * the two constant keys. apply() updates memory at once and writes to disk in the background.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The YouTube channel screen reads its developer key and test channel from the preferences.
 */
public class YoutubeChannelActivity {
    /**
     * Package-private, so readers in this package use the same key names.
     */
    static final String YOUTUBE_DEVELOPER_KEY = "YOUTUBE_DEVELOPER_KEY";
    static final String YOUTUBE_TEST_CHANNEL = "YOUTUBE_TEST_CHANNEL";

    public static void storeYoutubeDeveloperKey(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(YOUTUBE_DEVELOPER_KEY, key).apply();
    }

    public static void storeYoutubeTestChannel(Context context, String channel) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(YOUTUBE_TEST_CHANNEL, channel).apply();
    }
}
