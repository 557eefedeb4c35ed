package com.mirabex.tunekast3.activities;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.inject.Inject;
import com.mirabex.tunekast3.controllers.DataManager;
import com.mirabex.tunekast3.utils.UriResolver;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;

import roboguice.activity.RoboActivity;

/**
 * A screen that shows a web page from its intent, with a close button and a banner ad.
 */
public abstract class BaseWebActivity extends RoboActivity {
    @Inject
    protected AdBannerRequestController adBannerRequestController;
    @Inject
    protected DataManager dataManager;
    @Inject
    protected UriResolver uriReslover;

    protected WebView webView;
    protected String currentUrl;
    protected View closeButtonView;

    protected abstract String getUrlFromIntent();

    /**
     * Null for a screen without a close button.
     */
    protected abstract Integer getCloseButtonViewId();

    protected abstract int getLayoutId();

    protected abstract int getWebViewId();

    protected abstract AdBannerRequestController.AdBannerWrapper getAdView();

    public abstract ViewGroup getAdBannerContainer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        webView = (WebView) findViewById(getWebViewId());
        Integer closeButtonId = getCloseButtonViewId();
        if (closeButtonId != null) {
            closeButtonView = findViewById(closeButtonId);
            closeButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
        currentUrl = getUrlFromIntent();
        webView.setWebViewClient(createWebViewClient());
        setupWebViewBeforeLoadUrl();
        if (!TextUtils.isEmpty(currentUrl)) {
            webView.loadUrl(currentUrl);
        }
    }

    protected void setupWebViewBeforeLoadUrl() {
    }

    protected WebViewClient createWebViewClient() {
        return new CallbackWebViewClient();
    }

    /**
     * Shows the banner of getAdView() in getAdBannerContainer(), now or when it arrives.
     */
    protected void initializeAdBanner() {
        AdBannerRequestController.AdBannerWrapper adView = getAdView();
        if (adView != null && getAdBannerContainer() != null) {
            adView.showIn(getAdBannerContainer());
        }
    }

    /**
     * Makes the whole area, once laid out, a touch target of the button inside it.
     */
    protected void expandTouchArea(final View area, final View button) {
        area.post(new Runnable() {
            @Override
            public void run() {
                area.setTouchDelegate(new TouchDelegate(new Rect(0, 0, area.getWidth(), area.getHeight()), button));
            }
        });
    }

    protected class CallbackWebViewClient extends WebViewClient {
        /**
         * True for a link within the page shown now (the same url but for its #fragment).
         */
        public boolean checkInternalLink(String url) {
            return currentUrl != null && url != null && withoutFragment(url).equals(withoutFragment(currentUrl));
        }

        private String withoutFragment(String url) {
            int hash = url.indexOf('#');
            return hash < 0 ? url : url.substring(0, hash);
        }
    }
}
