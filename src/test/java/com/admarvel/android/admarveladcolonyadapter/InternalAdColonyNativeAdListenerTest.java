/*
 * Checks InternalAdColonyNativeAdListener in its two modes, which the constructor's argument order
 * selects. Plain mode takes the context before an AdMarvelAd; native mode takes an
 * AdMarvelNativeAd before the context. Every callback that reaches the AdMarvel listener, and
 * every mute or volume call on the ad view, is appended to one events list. Each test can
 * therefore check both what was relayed and in what order. JUnit builds a new instance for each
 * test, so events and the adapter start out fresh every time.
 */
package com.admarvel.android.admarveladcolonyadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.adcolony.sdk.AdColonyNativeAdView;
import com.adcolony.sdk.AdColonyZone;
import com.axhive.logging.LogFactory;
import com.axhive.logging.SaveLastLogger;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.internal.mediation.AdMarvelAdapterListener;
import com.admarvel.android.ads.nativeads.AdMarvelNativeAd;
import com.admarvel.android.ads.nativeads.AdMarvelNativeCta;
import com.admarvel.android.ads.nativeads.AdMarvelNativeImage;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InternalAdColonyNativeAdListenerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> events = new ArrayList<Object>();
    private final AdMarvelAdColonyAdapter adapter = new AdMarvelAdColonyAdapter();

    /**
     * Turns each callback into a distinct entry: a failure becomes "code reason", expand becomes
     * "open", audio start becomes "unmute" and audio stop becomes "mute".
     */
    private final AdMarvelAdapterListener listener = new AdMarvelAdapterListener() {
        public void onReceiveAd(View adView) { events.add(adView); }
        public void onReceiveNativeAd(AdMarvelNativeAd nativeAd) { events.add(nativeAd); }
        public void onFailedToReceiveAd(int errorCode, String errorReason) { events.add(errorCode + " " + errorReason); }
        public void onClickAd(String url) { events.add("click"); }
        public void onClose() { events.add("close"); }
        public void onExpand() { events.add("open"); }
        public void onAudioStart() { events.add("unmute"); }
        public void onAudioStop() { events.add("mute"); }
        public void onAdMarvelVideoEvent(AdMarvelUtils.AdMarvelVideoEvents event, Map<String, String> params) { events.add(event); }
    };

    /**
     * A real ad view whose setMuted and setVolume record into events instead of acting, which
     * shows whether the listener applied the adapter's settings.
     */
    private class RecordingView extends AdColonyNativeAdView {
        RecordingView(String engagement) {
            super(context, "Title", "Words", new ColorDrawable(0xff336699), "Maker", engagement);
        }

        @Override
        public void setMuted(boolean muted) {
            events.add("muted " + muted);
        }

        @Override
        public void setVolume(float volume) {
            events.add("volume " + volume);
        }
    }

    @Test
    public void plainModeStacksTheViewAndRelaysEveryCallback() {
        List<String> pixels = new ArrayList<String>();
        AdMarvelAd ad = new AdMarvelAd() {
            @Override
            public void firePixelOfCustomAdEvents(String event, Context c, String extra) {
                pixels.add(event);
            }
        };
        // The adapter keeps these settings as strings; the assertions below show that "TRUE"
        // becomes setMuted(true) and "0.5" becomes setVolume(0.5) before the ad is delivered.
        adapter.muted = "TRUE";
        adapter.volume = "0.5";
        InternalAdColonyNativeAdListener plain = new InternalAdColonyNativeAdListener(listener, adapter, context, ad);
        RecordingView view = new RecordingView("Install");

        plain.onRequestFilled(view);
        assertEquals("muted true", events.get(0));
        assertEquals("volume 0.5", events.get(1));
        // In plain mode the listener hands onReceiveAd a ViewGroup that holds the ad view first
        // and its engagement button second.
        ViewGroup layout = (ViewGroup) events.get(2);
        assertSame(view, layout.getChildAt(0));
        assertSame(view.getEngagementButton(), layout.getChildAt(1));

        events.clear();
        plain.onRequestNotFilled(new AdColonyZone());
        plain.onClicked(view);
        plain.onClosed(view);
        plain.onOpened(view);
        plain.onMuted(view);
        plain.onUnmuted(view);
        plain.onNativeVideoStarted(view);
        plain.onNativeVideoFinished(view);
        plain.onLeftApplication(view);
        // The AdColony muted and unmuted callbacks map to onAudioStop and onAudioStart, and video
        // start and finish map to START and COMPLETE. onLeftApplication adds no entry at all.
        assertEquals(List.of("205 No ad found", "click", "close", "open", "mute", "unmute",
            AdMarvelUtils.AdMarvelVideoEvents.START, AdMarvelUtils.AdMarvelVideoEvents.COMPLETE), events);
        // Of all these callbacks, only one fires a custom-event pixel on the AdMarvelAd, the one
        // named "open".
        assertEquals(List.of("open"), pixels);
        // The listener holds the ad weakly: keep it from being collected before this point.
        Reference.reachabilityFence(ad);
    }

    @Test
    public void nativeModeFillsTheNativeAdAndStoresTheView() {
        List<Map<String, Object>> filled = new ArrayList<Map<String, Object>>();
        AdMarvelNativeAd nativeAd = new AdMarvelNativeAd() {
            @Override
            public void updateNativeAdFromAdapter(Map<String, Object> fields) {
                filled.add(fields);
            }
        };
        // A volume that is not a number leads to no setVolume call, and with muted unset there is
        // no setMuted call either, so events ends up holding only the native ad.
        adapter.volume = "loud";
        InternalAdColonyNativeAdListener nativeListener = new InternalAdColonyNativeAdListener(listener, adapter, nativeAd, context);
        RecordingView view = new RecordingView("Install");

        nativeListener.onRequestFilled(view);
        nativeListener.onLeftApplication(view);

        assertEquals(List.of(nativeAd), events);
        // Native mode keeps the view on the adapter and passes the ad's fields to
        // updateNativeAdFromAdapter.
        assertSame(view, adapter.nativeAdView);
        Map<String, Object> fields = filled.get(0);
        assertEquals("Title", fields.get("displayName"));
        assertEquals("Words", fields.get("shortMessage"));
        assertTrue(fields.get("icon") instanceof AdMarvelNativeImage);
        assertTrue(fields.get("cta") instanceof AdMarvelNativeCta);
        assertTrue(((Map<?, ?>) fields.get("metadatas")).containsKey("appPublisherName"));
        // The video view field wraps the ad view in a ViewGroup, just as plain mode does.
        assertSame(view, ((ViewGroup) fields.get("nativeVideoView")).getChildAt(0));
    }

    @Test
    public void goneNativeAdReportsAFailureAndMissingListenerReportsNothing() {
        // The cast picks the native-mode constructor when the ad is null.
        InternalAdColonyNativeAdListener gone = new InternalAdColonyNativeAdListener(listener, adapter, (AdMarvelNativeAd) null, context);
        gone.onRequestFilled(new RecordingView(null));
        // With no native ad to fill, the fill is reported as failure 205 "No ad found", and the
        // adapter keeps no view.
        assertEquals(List.of("205 No ad found"), events);
        assertNull(adapter.nativeAdView);

        events.clear();

        // With a null AdMarvel listener, callbacks become log lines instead; the SAVE_LAST logger
        // keeps the latest lines so they can be checked.
        InternalAdColonyNativeAdListener silent = new InternalAdColonyNativeAdListener(null, adapter, context, new AdMarvelAd());
        silent.onRequestFilled(new RecordingView(null));
        silent.onClicked(null);
        assertEquals(List.of(), events);
        String logs = ((SaveLastLogger) LogFactory.getBy(LogFactory.LogNames.SAVE_LAST)).getLastLogs();
        assertTrue(logs, logs.endsWith("l2: Adcolony instafeed ad received - no listener found.\n"
            + "I/AdMarvelAdColonyAdapter: l2: Adcolony instafeed ad clicked - No listener Found."));
    }
}
