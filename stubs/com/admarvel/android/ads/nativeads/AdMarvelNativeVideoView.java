/*
 * Plain stand-in for the AdMarvel SDK's native video view: it holds the network's video view.
 */
package com.admarvel.android.ads.nativeads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class AdMarvelNativeVideoView extends FrameLayout {
    private final AdMarvelNativeAd nativeAd;

    public AdMarvelNativeVideoView(Context context, AdMarvelNativeAd nativeAd) {
        super(context);
        this.nativeAd = nativeAd;
    }

    public void setNativeVideoView(View videoView) {
        removeAllViews();
        addView(videoView);
    }
}
