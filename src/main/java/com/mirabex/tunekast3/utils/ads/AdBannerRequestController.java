package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Singleton;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.controllers.AdNetwork;

/**
 * Requests banner ads for the app's screens.
 */
@Singleton
public class AdBannerRequestController {
    public AdManager.AdBannerPlace createPlace(String name, String type, Activity activity, ViewGroup container) {
        return new AdManager.AdBannerPlace(name, type, activity, container);
    }

    /**
     * Asks the ad network for the place's banner; a filled one goes into the place's wrapper.
     */
    public void createBannerForPlace(final AdManager.AdBannerPlace place) {
        AdNetwork.request(place.activity, true, new AdNetwork.Callback() {
            @Override
            public void onFilled(View banner) {
                place.getWrapper().setBanner(banner);
            }

            @Override
            public void onNotFilled() {
            }
        });
    }

    /**
     * Holds a place's banner until it is shown in a container, whichever comes first.
     */
    public static class AdBannerWrapper {
        private View banner;
        private ViewGroup container;

        void setBanner(View banner) {
            this.banner = banner;
            show();
        }

        public void showIn(ViewGroup container) {
            this.container = container;
            show();
        }

        private void show() {
            if (banner != null && container != null && banner.getParent() == null) {
                container.addView(banner);
            }
        }
    }
}
