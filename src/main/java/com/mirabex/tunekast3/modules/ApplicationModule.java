package com.mirabex.tunekast3.modules;

/**
 * An optional part of the app that the config enables, started with its settings.
 */
public interface ApplicationModule {
    void initialize(Object... params);
}
