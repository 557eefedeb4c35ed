/*
 * Plain stand-in for the AdMarvel SDK's native call to action.
 */
package com.admarvel.android.ads.nativeads;

import android.view.View;

public class AdMarvelNativeCta {
    private View ctaButton;

    public void setCtaButton(View ctaButton) {
        this.ctaButton = ctaButton;
    }
}
