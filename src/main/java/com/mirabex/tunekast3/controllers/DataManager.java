package com.mirabex.tunekast3.controllers;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StorageDAO;

/**
 * Gives the screens the app's stored data.
 */
@Singleton
public class DataManager {
    public static final String STATION_PROFILE = "StationProfile";

    @Inject
    private StorageDAO storage;

    /**
     * The stored profile, else one with the defaults.
     */
    public StationProfile getStationProfile() {
        StationProfile profile = storage.restoreDataFromFiles(StationProfile.class, STATION_PROFILE);
        return profile == null ? new StationProfile() : profile;
    }
}
