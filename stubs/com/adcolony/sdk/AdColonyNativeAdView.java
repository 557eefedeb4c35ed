/*
 * Plain stand-in for the AdColony SDK's native ad view (com.adcolony.sdk), with only the members
 * the AdMarvel adapter's listener calls. The SDK fills it; here its creator passes the fields.
 */
package com.adcolony.sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class AdColonyNativeAdView extends FrameLayout {
    private final String title;
    private final String description;
    private final ImageView icon;
    private final String advertiserName;
    private final Button engagementButton;
    private boolean muted;
    private float volume = 1f;

    /**
     * A null engagement text leaves engagement off.
     */
    public AdColonyNativeAdView(Context context, String title, String description, Drawable icon,
            String advertiserName, String engagementText) {
        super(context);
        this.title = title;
        this.description = description;
        this.icon = new ImageView(context);
        this.icon.setImageDrawable(icon);
        this.advertiserName = advertiserName;
        if (engagementText != null) {
            engagementButton = new Button(context);
            engagementButton.setText(engagementText);
        } else {
            engagementButton = null;
        }
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public ImageView getIcon() {
        return icon;
    }

    public String getAdvertiserName() {
        return advertiserName;
    }

    public boolean isEngagementEnabled() {
        return engagementButton != null;
    }

    public Button getEngagementButton() {
        return engagementButton;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }
}
