/*
 * Shows a web page from the "content_url" extra under a header titled by "content_title", with an
 * ad banner in adBannerContainer. The overrides supply BaseWebActivity with the url, layout, web
 * view id, close button and banner pieces. onCreate creates a "web_content" banner place and
 * requests its banner before initializeAdBanner runs.
 */
package com.mirabex.tunekast3.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.utils.ads.AdBannerRequestController;

import roboguice.inject.InjectView;

public class WebContentActivity extends BaseWebActivity {

    @InjectView(R.id.header_title_textview)
    private TextView headerTextView;
    @InjectView(R.id.ad_banner_container)
    private RelativeLayout adBannerContainer;

    private String title;
    private AdManager.AdBannerPlace adPlace;

    @Override
    protected String getUrlFromIntent() {
        return getIntent().getStringExtra("content_url");
    }

    @Override
    protected Integer getCloseButtonViewId() {
        return R.id.header_back_button;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title = getIntent().getStringExtra("content_title");
        headerTextView.setText(title);

        adPlace = adBannerRequestController.createPlace("web_content", "banner", this, adBannerContainer);
        adBannerRequestController.createBannerForPlace(adPlace);

        initializeAdBanner();
    }

    @Override
    protected void setupWebViewBeforeLoadUrl() {
        super.setupWebViewBeforeLoadUrl();

        // DOM storage is turned on and the background made transparent, applied after the base
        // setup has run.
        webView.getSettings().setDomStorageEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected AdBannerRequestController.AdBannerWrapper getAdView() {
        // Null until onCreate has created the place.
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
    protected int getLayoutId() {
        return R.layout.web_content_layout;
    }

    @Override
    protected int getWebViewId() {
        return R.id.content;
    }
}
