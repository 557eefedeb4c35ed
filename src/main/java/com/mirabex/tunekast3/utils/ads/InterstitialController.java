/*
 * Runs one interstitial ad request for a place through AdNetwork and reports every step to an
 * AdStatusListener, whose answer to RECEIVED decides whether the ad is shown. Each call to
 * createInterstitial moves the place on to its next provider. A caller that gets FAILED_TO_RECEIVE
 * can call again to try the next provider, until NO_MORE_PROVIDERS comes back. The class also owns
 * a small SharedPreferences file of ad timing values, reached through prefs().
 */
package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.controllers.AdNetwork;

/**
 * Requests interstitial ads for a place and reports each status to the listener.
 */
@Singleton
public class InterstitialController {
    private final Prefs prefs;

    @Inject
    public InterstitialController(Application application) {
        // A separate "interstitial_ads" preferences file keeps these values apart from the app's
        // default preferences.
        prefs = new Prefs(application.getSharedPreferences("interstitial_ads", Context.MODE_PRIVATE));
    }

    public AdManager.AdInterstitialPlace createAdInterstitialPlace(String name, String type, Activity activity) {
        return new AdManager.AdInterstitialPlace(name, type, activity);
    }

    /**
     * Asks the place's next ad provider; with none left the listener gets NO_MORE_PROVIDERS.
     */
    public void createInterstitial(final AdManager.AdInterstitialPlace place, final AdStatusListener listener) {
        // nextProvider is called before the request, so even the first call works with the first
        // provider it yields.
        if (!place.nextProvider()) {
            listener.onStatusChanged(Status.NO_MORE_PROVIDERS, place);
            return;
        }
        AdNetwork.request(place.activity, false, new AdNetwork.Callback() {
            @Override
            public void onFilled(View banner) {
                // Any answer other than Status.SHOW leaves the received ad unshown, and nothing
                // more is reported for it.
                if (listener.onStatusChanged(Status.RECEIVED, place) == Status.SHOW) {
                    AdNetwork.showInterstitial(place.activity, new AdNetwork.ShowCallback() {
                        @Override
                        public void onShown() {
                            listener.onStatusChanged(Status.SHOWN, place);
                        }

                        @Override
                        public void onShowFailed() {
                            listener.onStatusChanged(Status.FAILED_TO_SHOW, place);
                        }

                        @Override
                        public void onClosed() {
                            listener.onStatusChanged(Status.CLOSED, place);
                        }
                    });
                }
            }

            @Override
            public void onNotFilled() {
                // No retry happens here; it is up to the listener whether to call
                // createInterstitial again.
                listener.onStatusChanged(Status.FAILED_TO_RECEIVE, place);
            }
        });
    }

    public Prefs prefs() {
        return prefs;
    }

    public static class Prefs {
        private final LongPreference videoEpisodePreRollVideoLastPlayTime;

        Prefs(SharedPreferences preferences) {
            videoEpisodePreRollVideoLastPlayTime = new LongPreference(preferences, "videoEpisodePreRollVideoLastPlayTime");
        }

        public LongPreference videoEpisodePreRollVideoLastPlayTime() {
            return videoEpisodePreRollVideoLastPlayTime;
        }
    }

    public static class LongPreference {
        private final SharedPreferences preferences;
        private final String key;

        LongPreference(SharedPreferences preferences, String key) {
            this.preferences = preferences;
            this.key = key;
        }

        public long get() {
            // Returns 0 when the key has never been stored.
            return preferences.getLong(key, 0);
        }

        public void set(long value) {
            // apply updates the in-memory value at once and writes to disk in the background, so a
            // get() right after this already sees the new value.
            preferences.edit().putLong(key, value).apply();
        }
    }
}
