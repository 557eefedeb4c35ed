package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * The station's profile, stored under keys that start with "StationProfile".
 */
public class StationProfile implements Serializable {
    private static final long serialVersionUID = 1L;
}
