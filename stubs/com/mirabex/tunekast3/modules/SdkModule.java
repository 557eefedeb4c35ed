/*
 * Plain stand-in for the outside SDKs behind the app's optional modules (Flurry, ComScore,
 * Omniture, Nielsen, HockeyApp, AdIdProvider, Freckle, GroundTruth, OneSignal, Gigya, AmazonS3):
 * no registry serves them, so it only keeps the module's name and the settings it was given.
 */
package com.mirabex.tunekast3.modules;

public class SdkModule implements ApplicationModule {
    private final String name;
    private Object[] settings;

    public SdkModule(String name) {
        this.name = name;
    }

    @Override
    public void initialize(Object... params) {
        settings = params;
    }
}
