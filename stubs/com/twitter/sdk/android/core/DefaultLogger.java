/*
 * Plain stand-in for Twitter Kit's DefaultLogger: keeps its log level.
 */
package com.twitter.sdk.android.core;

public class DefaultLogger {
    final int logLevel;

    public DefaultLogger(int logLevel) {
        this.logLevel = logLevel;
    }
}
