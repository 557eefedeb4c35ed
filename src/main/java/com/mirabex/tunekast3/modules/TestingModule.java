package com.mirabex.tunekast3.modules;

/**
 * The app's own testing module: keeps the testing properties it was started with.
 */
public class TestingModule implements ApplicationModule {
    private String testingProperties;

    @Override
    public void initialize(Object... params) {
        testingProperties = (String) params[1];
    }
}
