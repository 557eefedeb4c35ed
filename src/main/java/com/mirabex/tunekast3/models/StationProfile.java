package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * The station's profile, stored under keys that start with "StationProfile". The web-content sync
 * state (0 is off) and timeout in seconds (0 or less means the default) come from the station.
 */
public class StationProfile implements Serializable {
    private static final long serialVersionUID = 1L;

    private int woSyncState;
    private int woSyncTimeout;

    public int getWoSyncState() {
        return woSyncState;
    }

    public void setWoSyncState(int woSyncState) {
        this.woSyncState = woSyncState;
    }

    public int getWoSyncTimeout() {
        return woSyncTimeout;
    }

    public void setWoSyncTimeout(int woSyncTimeout) {
        this.woSyncTimeout = woSyncTimeout;
    }
}
