/*
 * Tests the web page screens. WebContentActivity shows a titled page and, when ads fill, a banner;
 * WebContentTimerActivity loads a page, counts down from the wv_timer extra and then finishes. The
 * timer helper first saves a station profile through StorageDAO, and its sync state decides
 * whether the timed page stays open: with 0, or with an empty URL, it finishes at once. The link
 * tests check which URLs stay in the WebView and which start an activity.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AdNetwork;
import com.mirabex.tunekast3.controllers.DataManager;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StorageDAO;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class WebContentActivitiesTest {
    private static final String URL = "http://127.0.0.1/page.html";
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void noFill() {
        AdNetwork.setFill(false);
    }

    @Test
    public void pageShowsTitleContentAndBannerAndBackFinishes() {
        // Fill is on so the banner container receives one ad view.
        AdNetwork.setFill(true);
        WebContentActivity activity = Robolectric.buildActivity(WebContentActivity.class,
            new Intent(app, WebContentActivity.class).putExtra("content_url", URL).putExtra("content_title", "News"))
            .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("News", ((TextView) activity.findViewById(R.id.header_title_textview)).getText().toString());
        WebView webView = activity.findViewById(R.id.content);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        // The page is drawn over a background color of 0.
        assertEquals(0, shadowOf(webView).getBackgroundColor());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.ad_banner_container)).getChildCount());

        activity.findViewById(R.id.header_back_button).performClick();
        assertTrue(activity.isFinishing());
    }

    private ActivityController<WebContentTimerActivity> timer(int syncState, String url) {
        StationProfile profile = new StationProfile();
        // The profile is stored before the activity is built so its sync state is already saved
        // when the screen starts.
        profile.setWoSyncState(syncState);
        RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication()).getInstance(StorageDAO.class)
            .backupDataToFiles(DataManager.STATION_PROFILE, profile);
        return Robolectric.buildActivity(WebContentTimerActivity.class,
            new Intent(app, WebContentTimerActivity.class).putExtra("content_url", url).putExtra("wv_timer", 5)).setup();
    }

    @Test
    public void timedPageCountsDownAndFinishes() {
        WebContentTimerActivity activity = timer(1, URL).get();
        assertEquals(URL, shadowOf((WebView) activity.findViewById(R.id.content)).getLastLoadedUrl());

        // With wv_timer 5, the label reads 2 after 2.1 s; three seconds more passes the
        // five-second mark and the screen finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("2", ((TextView) activity.findViewById(R.id.wv_timer_timer)).getText().toString());
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timedPageFinishesAtOnceWithoutSyncOrUrl() {
        // Sync state 0, or an empty URL with sync state 1, finishes during setup.
        assertTrue(timer(0, URL).get().isFinishing());
        assertTrue(timer(1, "").get().isFinishing());
    }

    @Test
    public void newIntentReplacesTheUrlAndAnEmptyOneFinishes() {
        ActivityController<WebContentTimerActivity> controller = timer(1, URL);
        // A new intent replaces currentUrl in place without finishing; an empty URL finishes the
        // screen.
        controller.newIntent(new Intent().putExtra("content_url", "http://127.0.0.1/other.html"));
        assertEquals("http://127.0.0.1/other.html", controller.get().currentUrl);
        assertFalse(controller.get().isFinishing());
        controller.newIntent(new Intent().putExtra("content_url", ""));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void pageLinksLoadInPlaceAndOtherLinksAreSentOut() {
        WebContentTimerActivity activity = timer(1, URL).get();
        WebView webView = activity.findViewById(R.id.content);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // The same page with a fragment returns false, so the WebView loads it itself and no
        // activity starts.
        assertFalse(client.shouldOverrideUrlLoading(webView, URL + "#part"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A link to another site returns true and is sent out as an ACTION_VIEW intent with that
        // URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/a"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("https://elsewhere.example/a", sent.getDataString());

        // Registers one of the app's own screens for the custom-scheme intent so it resolves
        // inside this package; the started intent must carry the same URI.
        Intent own = new Intent(Intent.ACTION_VIEW, Uri.parse("tunekast://station/1")).setPackage(app.getPackageName());
        ResolveInfo screen = new ResolveInfo();
        screen.activityInfo = new ActivityInfo();
        screen.activityInfo.packageName = app.getPackageName();
        screen.activityInfo.name = VideoActivity.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(own, screen);
        assertTrue(client.shouldOverrideUrlLoading(webView, "tunekast://station/1"));
        assertEquals(own.getData(), shadowOf(activity).getNextStartedActivity().getData());

        // checkActivities(true) makes starting an unresolvable intent throw; the link must still
        // return true and leave the screen open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "nothing-opens:this"));
        assertFalse(activity.isFinishing());
    }
}
