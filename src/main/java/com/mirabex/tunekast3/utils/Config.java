/*
 * Loads config.properties from the app's assets once, when the injector builds the singleton.
 * Lookups then read from memory. A read failure is logged, not thrown, and leaves no keys, so
 * every lookup gives null, its default or false.
 */
package com.mirabex.tunekast3.utils;

import android.app.Application;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings, read once from the properties file shipped in the assets.
 */
@Singleton
public class Config {
    static final String FILE = "config.properties";

    private final Properties properties = new Properties();

    @Inject
    public Config(Application application) {
        // try-with-resources closes the asset stream even when load fails.
        try (InputStream in = application.getAssets().open(FILE)) {
            properties.load(in);
        } catch (IOException e) {
            LogFactory.get().e(Config.class, "Can't read " + FILE, e);
        }
    }

    /**
     * Null when the key is not set.
     */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return value == null ? defaultValue : value;
    }

    public boolean isEnabled(String key) {
        // parseBoolean gives true only for "true" in any letter case. A missing key, "yes" or "1"
        // all give false.
        return Boolean.parseBoolean(getProperty(key));
    }
}
