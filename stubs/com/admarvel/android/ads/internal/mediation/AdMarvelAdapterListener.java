/*
 * Plain stand-in for the AdMarvel SDK's mediation listener: the callbacks an adapter makes.
 */
package com.admarvel.android.ads.internal.mediation;

import android.view.View;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.nativeads.AdMarvelNativeAd;

import java.util.Map;

/**
 * Callbacks an adapter uses to report ads, failures, clicks, audio and video.
 */
public interface AdMarvelAdapterListener {
    void onReceiveAd(View adView);

    void onReceiveNativeAd(AdMarvelNativeAd nativeAd);

    void onFailedToReceiveAd(int errorCode, String errorReason);

    void onClickAd(String url);

    void onClose();

    void onExpand();

    void onAudioStart();

    void onAudioStop();

    void onAdMarvelVideoEvent(AdMarvelUtils.AdMarvelVideoEvents event, Map<String, String> params);
}
