/*
 * Shows a web page from the "content_url" extra for a limited time and closes itself when a
 * countdown runs out. onCreate finishes at once when the station profile's sync state is 0 or the
 * url is empty. Otherwise it starts the countdown, creates a "web_content" banner place and
 * initializes the banner. The timer writes the remaining whole seconds into the header every 200
 * ms and calls finish when done. Link clicks go through OpenExternalWebViewClient, which keeps
 * internal links in the web view and sends the rest to the url resolver or to another app.
 */
package com.mirabex.tunekast3.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;
import com.axhive.logging.LogFactory;

import roboguice.inject.InjectView;

public class WebContentTimerActivity extends BaseWebActivity {
    @InjectView(R.id.wv_timer_timer)
    private TextView headerTimer;
    @InjectView(R.id.ad_banner_container)
    private RelativeLayout adBannerContainer;
    @InjectView(R.id.header_back_button_area)
    private View buttonArea;

    /**
     * Tick interval in milliseconds for the header countdown.
     */
    private static final int TIMER_PERIOD = 200;

    private static final int DEFAULT_WEB_VIEW_TIMER = 60; // seconds
    public static final String WEB_VIEW_TIMEOUT = "wv_timer";

    private CountDownTimer cdTimer = null;

    /**
     * Remaining milliseconds from the latest tick, 60000 before the first one.
     */
    private long lastTimerMillis = DEFAULT_WEB_VIEW_TIMER * 1000;

    private AdManager.AdBannerPlace adPlace;

    @Override
    protected String getUrlFromIntent() {
        return getIntent().getStringExtra("content_url");
    }

    @Override
    protected Integer getCloseButtonViewId() {
        return R.id.wv_timer_close;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (dataManager.getStationProfile().getWoSyncState() == 0) {
            finish();
            return;
        }

        // Nothing to show without a url
        if (TextUtils.isEmpty(currentUrl)) {
            finish();
            return;
        }

        // Get timeout from the profile or use the default value
        int value = dataManager.getStationProfile().getWoSyncTimeout();
        // Zero or negative profile values fall back to 60 seconds.
        if (value <= 0) value = DEFAULT_WEB_VIEW_TIMER;

        // A timeout passed in the intent overrides the profile one
        int timer = getIntent().getIntExtra(WEB_VIEW_TIMEOUT, value) * 1000;
        // Worked example: a profile timeout of 0 falls back to 60 and, with no extra, gives 60000
        // ms; an extra of 15 gives 15000 ms whatever the profile says.
        startTimer(timer);

        // Let's expand the touch area for button
        if (closeButtonView != null) {
            expandTouchArea(buttonArea, closeButtonView);
        }

        adPlace = adBannerRequestController.createPlace("web_content", "banner", this, adBannerContainer);
        adBannerRequestController.createBannerForPlace(adPlace);

        initializeAdBanner();
    }

    // Start the timer
    private void startTimer(long timeout) {
        // Cancelling first keeps a single countdown alive if startTimer is called again.
        stopTimer();
        cdTimer = new CountDownTimer(timeout, TIMER_PERIOD) {

            @Override
            public void onTick(long millisUntilFinished) {
                lastTimerMillis = millisUntilFinished;
                // Integer division floors, so 14850 ms left shows "14".
                String time = String.valueOf(millisUntilFinished / 1000);

                headerTimer.setText(time);
            }

            @Override
            public void onFinish() {
                finish();
            }
        };
        cdTimer.start();
    }

    // Stop the timer
    private void stopTimer() {
        if (cdTimer != null) {
            cdTimer.cancel();
            cdTimer = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops further ticks and the onFinish call after the activity is gone.
        stopTimer();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String newUrl = intent.getStringExtra("content_url");
        // A missing or empty url finishes the activity; a different url only replaces currentUrl,
        // with no reload or timer restart here.
        if (newUrl != null) {
            if (newUrl.isEmpty()) {
                finish();
            } else {
                if (!newUrl.equals(currentUrl)) {
                    currentUrl = newUrl;
                }
            }
        } else {
            finish();
        }
    }

    @Override
    protected void setupWebViewBeforeLoadUrl() {
        super.setupWebViewBeforeLoadUrl();

        webView.getSettings().setDomStorageEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected AdBannerRequestController.AdBannerWrapper getAdView() {
        if (adPlace != null) {
            return adPlace.getWrapper();
        }
        return null;
    }

    @Override
    public ViewGroup getAdBannerContainer() {
        return adBannerContainer;
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new OpenExternalWebViewClient();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.web_content_timer_layout;
    }

    @Override
    protected int getWebViewId() {
        return R.id.content;
    }

    protected class OpenExternalWebViewClient extends CallbackWebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean urlHandledByApplication = false;
            // Internal links fall through to the web view; anything else is offered to uriReslover
            // first.
            boolean internalLink = checkInternalLink(url);

            if (!internalLink) {
                urlHandledByApplication = uriReslover.resloverUrl(url, WebContentTimerActivity.this);

                if (!urlHandledByApplication) {
                    // Not handled inside the application - open it externally
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // The catch keeps a url with no handling app from crashing the activity; the
                    // failure is only logged.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        LogFactory.get().e(WebContentTimerActivity.class, "No application opens " + url, e);
                    }
                }
            }

            // Returns false, letting the web view load it, only for an internal link. A url that
            // the resolver handled or that was sent to ACTION_VIEW is not loaded here.
            return !internalLink;
        }
    }
}
