package com.axhive.cache.atlas;

/**
 * A named in-memory cache; the app's Guice module binds one instance per name.
 */
public class AtlasCache {
}
