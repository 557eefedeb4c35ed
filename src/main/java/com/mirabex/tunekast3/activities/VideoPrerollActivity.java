/*
 * Plays the video named by the "uri" extra without any ad step, then reports the outcome by
 * broadcast and closes. onCreate sets up a fullscreen window, announces VIDEO_START_ACTION locally
 * and queues startVideo through addAdRequest; startVideo only loads the uri, and playback begins
 * in onPrepared. hasNoErrors and played record the outcome. onCompletion broadcasts
 * VIDEO_STOP_ACTION with "success" and "displayed" extras and finishes, and onDestroy sends a
 * failure report when completion never happened. The action strings equal those of VideoActivity,
 * so receivers cannot tell the two apart by action.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class VideoPrerollActivity extends BaseAdActivity implements MediaPlayer.OnCompletionListener,MediaPlayer.OnPreparedListener
{
	public static final String	URI_PARAMETER					= "uri";
	public static final String	VIDEO_START_ACTION				= "com.mirabex.WLXCFM.VideoActivity.StartAction";
	public static final String	VIDEO_STOP_ACTION				= "com.mirabex.WLXCFM.VideoActivity.StopAction";
	public static final String	VIDEO_ACTIVITY_PRE_ROLL_VIDEO_TAG	= "VideoActivityPreRollVideo";
	public static final String	FINISH_ON_COMPLETION_PARAMETER	=	"finish_on_completion";

	public static final String	PREROLL_VIDEO_TYPE				= "PREROLL_VIDEO_TYPE";
	public static final String	PREROLL_VIDEO_PARAMETERS		= "PREROLL_VIDEO_PARAMETERS";
	public static final String	PREROLL_VIDEO_RESET_TIMEOUT		= "PREROLL_VIDEO_RESET_TIMEOUT";
	
	@InjectView(R.id.video_view)
	private VideoView			videoView;
	@InjectView(R.id.video_progressbar)
	private View				progressBar;
	@InjectView(R.id.video_textview)
	private TextView			progressTextView;
	
	/**
	 * hasNoErrors starts true and is cleared by any playback error; played turns true only in
	 * onCompletion.
	 */
	private boolean isStarted, hasNoErrors = true, played = false;
	private boolean finishOnCompletion;
	private Uri mUri;

	@Inject
	private ParserFactory		parserFactory;
	
	private MediaPlayer mediaPlayer;
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		Window window = getWindow();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		window.setFormat(PixelFormat.TRANSLUCENT);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.video_preroll_activity);
		
		isStarted = false;
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(VideoPrerollActivity.VIDEO_START_ACTION));

		progressBar.setVisibility(View.VISIBLE);

		LogFactory.get().i(VideoPrerollActivity.class, "show ad video");
		
		addAdRequest(new Runnable() {
			@Override
			public void run() {
				startVideo();
			}
		});
	}

	private void startVideo() {
		isStarted = true;
		
		String uriString = "";
		
		if(getIntent().getExtras() != null)
		{
			// A missing extra gives null, and TextUtils.isEmpty finishes on null or "", so
			// onDestroy then reports failure.
			uriString = getIntent().getExtras().getString(URI_PARAMETER);
			finishOnCompletion = getIntent().getExtras().getBoolean(FINISH_ON_COMPLETION_PARAMETER, false);
		}
		
		if(TextUtils.isEmpty(uriString))
		{
			LogFactory.get().i(VideoPrerollActivity.class, "video url is empty - finish");
			
			finish();
		}
		else
		{
			LogFactory.get().i(VideoPrerollActivity.class, "video url=" + uriString);
			
			videoView.setKeepScreenOn(true);
			progressBar.setKeepScreenOn(true);
				
			mUri = Uri.parse(uriString);
		
			videoView.setOnCompletionListener(this);
			videoView.setOnPreparedListener(this);
			
			// Returning false leaves the error unhandled, so VideoView goes on to its own error
			// handling; hasNoErrors is cleared first so any later onCompletion reports failure.
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					hasNoErrors = false;
					return false;
				}
			});
			
			videoView.setVideoURI(mUri);

			// No start call here; playback begins in onPrepared.
			videoView.requestFocus();
		}
	}
	
	@Override
	protected boolean isPlayerStopped() {
		int audioServiceState = audioServiceController.getRawAudioServiceState();
		boolean isAudioServiceStopped = audioServiceState == 0 || audioServiceState == 3;
		
		boolean isVideoStopped = !videoView.isPlaying();
		
		return isAudioServiceStopped && isVideoStopped;
	}

    @Override
    protected void onPause() {
        super.onPause();
		videoView.stopPlayback();
		// This local stop broadcast, without extras, goes out only when the activity is finishing.
		if(isFinishing()) {
			videoView.stopPlayback();
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(VideoPrerollActivity.VIDEO_STOP_ACTION));
        }
    }

    @Override
	protected void onResume()
	{
		super.onResume();
		videoView.resume();
	}

	public boolean onError(MediaPlayer mp, final int what, final int extra)
	{
		LogFactory.get().i(VideoPrerollActivity.class, "Error");
		hasNoErrors = false;
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		played = true;
		
		setResult(Activity.RESULT_OK);
		
		Intent intent = new Intent();
		intent.setAction(VideoPrerollActivity.VIDEO_STOP_ACTION);
		// played is true at this point, so success equals hasNoErrors; sent with the context's
		// sendBroadcast, not the local manager used in onPause.
		intent.putExtra("success", hasNoErrors && played);
		intent.putExtra("displayed", hasNoErrors);
		sendBroadcast(intent);
		
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// Covers every exit before completion, such as an empty url or the system destroying the
		// activity, with both flags false.
		if(!played) {
			Intent intent = new Intent();
			intent.setAction(VideoPrerollActivity.VIDEO_STOP_ACTION);
			intent.putExtra("success", false);
			intent.putExtra("displayed", false);
			sendBroadcast(intent);
		}
		
		super.onDestroy();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		LogFactory.get().i(VideoPrerollActivity.class, "Prepared");
		this.mediaPlayer = mediaPlayer;
		progressTextView.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		mediaPlayer.start();
	}

	/**
	 * An empty body disables back, so the preroll cannot be skipped.
	 */
	@Override
	public void onBackPressed() {
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the fullscreen flag after a configuration change.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
		
	@Override
	protected String getMyName()
	{
		return "VideoPrerollActivity";
	}
}
