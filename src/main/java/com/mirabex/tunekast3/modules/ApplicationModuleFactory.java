package com.mirabex.tunekast3.modules;

import com.google.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates the optional modules by name and keeps those the app started.
 */
@Singleton
public class ApplicationModuleFactory {
    private final Map<String, ApplicationModule> modules = new ConcurrentHashMap<String, ApplicationModule>();

    public void addModule(String name) {
        modules.put(name, "Testing".equals(name) ? new TestingModule() : new SdkModule(name));
    }

    /**
     * Null when no module of that name was added.
     */
    public ApplicationModule getModule(String name) {
        return modules.get(name);
    }

    public void removeModule(String name) {
        modules.remove(name);
    }
}
