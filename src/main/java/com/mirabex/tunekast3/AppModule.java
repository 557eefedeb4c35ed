package com.mirabex.tunekast3;

import com.axhive.cache.atlas.AtlasCache;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.name.Names;

/**
 * The app's Guice bindings; RoboGuice loads it from the string-array roboguice_modules.
 */
public class AppModule extends AbstractModule {
    @Override
    protected void configure() {
        for (String name : new String[] {"podcasts_playlist", "current_master", "titles"}) {
            bind(AtlasCache.class).annotatedWith(Names.named(name)).to(AtlasCache.class).in(Singleton.class);
        }
    }
}
