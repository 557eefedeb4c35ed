package com.mirabex.tunekast3.modules;

import android.content.Context;

/**
 * Holds the testing setup: the fake location and the current tester object.
 */
public class TestingHelper {
    private static TestingHelper instance;
    private static String fakeLatitude;
    private static String fakeLongitude;

    private Object tester;

    public static void setFakeLocation(String latitude, String longitude) {
        fakeLatitude = latitude;
        fakeLongitude = longitude;
    }

    public static synchronized TestingHelper getInstance(Context context) {
        if (instance == null) {
            instance = new TestingHelper();
        }
        return instance;
    }

    /**
     * Creates the named class through its no-argument constructor and keeps it as the tester.
     */
    public void createAndSetTesterForName(Context context, String className) throws ReflectiveOperationException {
        tester = Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
