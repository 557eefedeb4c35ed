/*
 * Tests the two video screens using Robolectric shadows in place of real playback. VideoActivity
 * may show an interstitial ad before its video; the tests switch ad fill through AdNetwork, read
 * the ordered ad events from the save-last logger and check the stored time of the last pre-roll.
 * VideoPrerollActivity plays a clip and reports success and display flags in a stop broadcast on
 * the application. noFill turns fill off after every test so one test's setting does not carry
 * over.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.VideoView;

import com.axhive.logging.LogFactory;
import com.axhive.logging.SaveLastLogger;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AdNetwork;
import com.mirabex.tunekast3.utils.ads.InterstitialController;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class VideoActivitiesTest {
    private static final String URI = "http://127.0.0.1/clip.mp4";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Local broadcast actions from VideoActivity, in arrival order.
     */
    private final List<String> localActions = new ArrayList<String>();

    @After
    public void noFill() {
        AdNetwork.setFill(false);
    }

    /**
     * The recorder is registered before the activity is built, so start and stop broadcasts from
     * its lifecycle are caught; the target class is set here so callers pass only extras.
     */
    private ActivityController<VideoActivity> video(Intent intent) {
        IntentFilter filter = new IntentFilter(VideoActivity.VIDEO_START_ACTION);
        filter.addAction(VideoActivity.VIDEO_STOP_ACTION);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                localActions.add(received.getAction());
            }
        }, filter);
        return Robolectric.buildActivity(VideoActivity.class, intent.setClass(app, VideoActivity.class));
    }

    private static String lastLogs() {
        return ((SaveLastLogger) LogFactory.getBy(LogFactory.LogNames.SAVE_LAST)).getLastLogs();
    }

    /**
     * Reads the stored time of the last pre-roll play; 0 means none was recorded.
     */
    private static long lastPlayTime() {
        return RoboGuice.getBaseApplicationInjector(RuntimeEnvironment.getApplication())
            .getInstance(InterstitialController.class).prefs().videoEpisodePreRollVideoLastPlayTime().get();
    }

    @Test
    public void withoutAnAdTheVideoPlaysAfterFailedThenNoMoreProviders() {
        ActivityController<VideoActivity> controller =
            video(new Intent().putExtra("uri", URI).putExtra("finish_on_completion", true)).create().start();
        VideoActivity activity = controller.get();
        // Before resume, back does not finish the screen and the close button stays hidden.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, activity.findViewById(R.id.video_close).getVisibility());

        controller.resume();
        // Resuming requests the ad; with no fill, idling lets the request fail until no providers
        // remain, and only then is the video started.
        shadowOf(Looper.getMainLooper()).idle();

        String logs = lastLogs();
        // The failure line must be logged before the no-more-providers line.
        assertTrue(logs, logs.indexOf("Fail to receive Video Interstitial (VideoActivity)")
            < logs.indexOf("NO_MORE_PROVIDERS: No more ad providers - show video at VideoActivity"));
        VideoView videoView = activity.findViewById(R.id.video_view);
        assertEquals(URI, shadowOf(videoView).getVideoURIString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_close).getVisibility());
        // Firing the prepared listener by hand hides the progress bar.
        shadowOf(videoView).getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, activity.findViewById(R.id.video_progressbar).getVisibility());

        // The position 4000 must survive pause, stop, restart and resume, with playback running
        // again afterwards.
        videoView.seekTo(4000);
        controller.pause().stop().restart().resume();
        assertTrue(videoView.isPlaying());
        assertEquals(4000, videoView.getCurrentPosition());
        // With finish_on_completion set, completion returns RESULT_OK and finishes; no ad was
        // shown, so no play time is stored.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertEquals(0, lastPlayTime());

        // Pausing the finished screen sends the stop action, so exactly one start and one stop
        // must have been broadcast.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(VideoActivity.VIDEO_START_ACTION, VideoActivity.VIDEO_STOP_ACTION), localActions);
    }

    @Test
    public void aFilledAdIsShownAndClosedBeforeTheVideoAndTheTimeIsStored() {
        // With fill on, the ad comes first and the video URI stays unset until it is closed.
        AdNetwork.setFill(true);
        VideoActivity activity = video(new Intent().putExtra("uri", URI).putExtra("PREROLL_VIDEO_TYPE", 0)
            .putExtra("PREROLL_VIDEO_RESET_TIMEOUT", 300)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        VideoView videoView = activity.findViewById(R.id.video_view);
        assertNull(shadowOf(videoView).getVideoURIString());

        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        ViewGroup layout = (ViewGroup) ad.findViewById(android.R.id.content);
        // The close button is found by position: the second child of the content view's first
        // child.
        Button close = (Button) ((ViewGroup) layout.getChildAt(0)).getChildAt(1);
        assertEquals("Close", close.getText().toString());
        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String logs = lastLogs();
        assertTrue(logs, logs.contains("SHOWN: Ad Video Interstitial started at VideoActivity"));
        assertTrue(logs, logs.contains("CLOSED: Ad Video Interstitial closed at VideoActivity"));
        assertEquals(URI, shadowOf(videoView).getVideoURIString());
        // Closing the ad stores a play time and then starts the video.
        assertTrue(lastPlayTime() > 0);

        // A second screen opened right after, with type 1 and the same reset timeout, has its
        // video URI set during setup without an ad.
        VideoActivity again = video(new Intent().putExtra("uri", URI).putExtra("PREROLL_VIDEO_TYPE", 1)
            .putExtra("PREROLL_VIDEO_RESET_TIMEOUT", 300)).setup().get();
        assertEquals(URI, shadowOf((VideoView) again.findViewById(R.id.video_view)).getVideoURIString());
    }

    @Test
    public void anEmptyUriFinishes() {
        // Without a uri extra the screen finishes during setup.
        assertTrue(video(new Intent().putExtra("PREROLL_VIDEO_TYPE", 5)).setup().get().isFinishing());
    }

    private ActivityController<VideoPrerollActivity> preroll(String uri) {
        return Robolectric.buildActivity(VideoPrerollActivity.class,
            new Intent(app, VideoPrerollActivity.class).putExtra("uri", uri)).setup();
    }

    /**
     * Turns each stop broadcast into "success/displayed", reading a missing extra as false, in
     * sending order.
     */
    private List<String> stopReports() {
        List<String> reports = new ArrayList<String>();
        for (Intent intent : shadowOf((android.app.Application) app).getBroadcastIntents()) {
            if (VideoPrerollActivity.VIDEO_STOP_ACTION.equals(intent.getAction())) {
                reports.add(intent.getBooleanExtra("success", false) + "/" + intent.getBooleanExtra("displayed", false));
            }
        }
        return reports;
    }

    @Test
    public void prerollPlaysWhenPreparedAndReportsSuccess() throws Exception {
        ActivityController<VideoPrerollActivity> controller = preroll(URI);
        VideoPrerollActivity activity = controller.get();
        VideoView videoView = activity.findViewById(R.id.video_view);
        assertEquals(URI, shadowOf(videoView).getVideoURIString());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // Registers a 1000 ms clip for the URI so the shadow player can prepare; the prepared
        // listener must then start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URI), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(URI);
        player.prepare();
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        assertTrue(player.isPlaying());
        shadowOf(videoView).getOnCompletionListener().onCompletion(player);
        // Completion and destroy together must send exactly one report, with success and displayed
        // both true.
        controller.pause().stop().destroy();

        assertTrue(activity.isFinishing());
        assertEquals(List.of("true/true"), stopReports());
    }

    @Test
    public void prerollReportsFailureAfterAnErrorOrWhenLeftEarly() {
        VideoPrerollActivity activity = preroll(URI).get();
        VideoView videoView = activity.findViewById(R.id.video_view);
        // After an error, a later completion must not turn the result into success.
        shadowOf(videoView).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);

        // A screen with an empty URI, left before any playback, also reports false/false.
        preroll("").pause().stop().destroy();

        assertEquals(List.of("false/false", "false/false"), stopReports());
    }
}
