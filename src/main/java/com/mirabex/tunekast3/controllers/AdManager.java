package com.mirabex.tunekast3.controllers;

import android.app.Activity;
import android.view.ViewGroup;

import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;

/**
 * The places in the app where ads show. A place asks its ad providers in turn, each at most once.
 */
public class AdManager {
    /**
     * The ad providers a place asks; here the one ad network.
     */
    static final int PROVIDER_COUNT = 1;

    public static class AdInterstitialPlace {
        public final String name;
        public final String type;
        public final Activity activity;
        private int asked;

        public AdInterstitialPlace(String name, String type, Activity activity) {
            this.name = name;
            this.type = type;
            this.activity = activity;
        }

        /**
         * False once every provider was asked.
         */
        public boolean nextProvider() {
            return asked++ < PROVIDER_COUNT;
        }
    }

    public static class AdBannerPlace {
        public final String name;
        public final String type;
        public final Activity activity;
        public final ViewGroup container;
        private final AdBannerRequestController.AdBannerWrapper wrapper = new AdBannerRequestController.AdBannerWrapper();

        public AdBannerPlace(String name, String type, Activity activity, ViewGroup container) {
            this.name = name;
            this.type = type;
            this.activity = activity;
            this.container = container;
        }

        public AdBannerRequestController.AdBannerWrapper getWrapper() {
            return wrapper;
        }
    }
}
