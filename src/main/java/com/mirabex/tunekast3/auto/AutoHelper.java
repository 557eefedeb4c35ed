/*
 * Exposes carMediaConnected, which AndroidAutoConnectedReceiver sets from car media broadcasts, as
 * one shared CustomToast car-mode provider that reads the flag on each call.
 */
package com.mirabex.tunekast3.auto;

import com.axhive.utils.CustomToast;
import com.google.inject.Singleton;

/**
 * Knows whether the car's media (Android Auto) is connected.
 */
@Singleton
public class AutoHelper {
    /**
     * Volatile, so a value written by the receiver is seen by readers on other threads.
     */
    static volatile boolean carMediaConnected;

    private static final CustomToast.CarModeInformationProvider carModeInformationProvider =
        new CustomToast.CarModeInformationProvider() {
            @Override
            public boolean isCarModeOn() {
                return carMediaConnected;
            }
        };

    public static CustomToast.CarModeInformationProvider getCarModeInformationProvider() {
        return carModeInformationProvider;
    }
}
