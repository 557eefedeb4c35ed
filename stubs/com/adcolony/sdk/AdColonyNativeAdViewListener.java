/*
 * Plain stand-in for the AdColony SDK's native ad view listener: the callbacks the SDK makes.
 */
package com.adcolony.sdk;

public abstract class AdColonyNativeAdViewListener {
    public abstract void onRequestFilled(AdColonyNativeAdView ad);

    public abstract void onRequestNotFilled(AdColonyZone zone);

    public abstract void onClicked(AdColonyNativeAdView ad);

    public abstract void onClosed(AdColonyNativeAdView ad);

    public abstract void onIAPEvent(AdColonyNativeAdView ad, String product, int engagementType);

    public abstract void onLeftApplication(AdColonyNativeAdView ad);

    public abstract void onNativeVideoFinished(AdColonyNativeAdView ad);

    public abstract void onNativeVideoStarted(AdColonyNativeAdView ad);

    public abstract void onOpened(AdColonyNativeAdView ad);
}
