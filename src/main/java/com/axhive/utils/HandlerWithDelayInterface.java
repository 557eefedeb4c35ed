package com.axhive.utils;

/**
 * Runs callbacks later, on the owner's thread.
 */
public interface HandlerWithDelayInterface {
    void postDelayed(Runnable runnable, long delayMillis);
}
