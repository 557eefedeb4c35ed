package com.axhive.utils;

/**
 * Shows the app's toasts; in the car mode they are left out.
 */
public class CustomToast {
    /**
     * Tells whether the car mode is on.
     */
    public interface CarModeInformationProvider {
        boolean isCarModeOn();
    }

    public static CarModeInformationProvider carModeInformationProvider;
}
