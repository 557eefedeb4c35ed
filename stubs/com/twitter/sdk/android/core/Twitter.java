/*
 * Plain stand-in for Twitter Kit's Twitter: keeps the configuration the app initialized it with.
 */
package com.twitter.sdk.android.core;

public class Twitter {
    private static TwitterConfig config;

    public static void initialize(TwitterConfig twitterConfig) {
        config = twitterConfig;
    }
}
