/*
 * Plain stand-in for the AdMarvel SDK's native ad: keeps the fields an adapter gives it.
 */
package com.admarvel.android.ads.nativeads;

import java.util.Map;

public class AdMarvelNativeAd {
    private Map<String, Object> fields;

    public void updateNativeAdFromAdapter(Map<String, Object> fields) {
        this.fields = fields;
    }
}
