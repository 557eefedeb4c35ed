package com.mirabex.tunekast3.utils.ads;

/**
 * Told each status of an ad request (see Status); answering Status.SHOW to RECEIVED shows the ad.
 */
public interface AdStatusListener {
    int onStatusChanged(int status, Object... object);
}
