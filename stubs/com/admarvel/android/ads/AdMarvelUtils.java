/*
 * Plain stand-in for the AdMarvel SDK's utilities: video event names and error reasons.
 */
package com.admarvel.android.ads;

public class AdMarvelUtils {
    public enum AdMarvelVideoEvents {
        START,
        COMPLETE
    }

    public static String getErrorReason(int errorCode) {
        return errorCode == 205 ? "No ad found" : "Error " + errorCode;
    }
}
