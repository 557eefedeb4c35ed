/*
 * Shows an optional interstitial ad before playing a video from the intent's "uri" extra. onCreate
 * sets up a fullscreen window, announces VIDEO_START_ACTION locally and queues
 * checkAndShowPreRollVideo through addAdRequest; that check either requests an interstitial for
 * the "ad_before_video" place or calls startVideo at once. adStatusListener drives the rest: a
 * failed receive or show asks the controller again, while CLOSED and NO_MORE_PROVIDERS start the
 * video. isStarted, set only by startVideo, gates back navigation and resume seeking, and
 * playbackPosition carries the position across pause and resume.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AdManager;
import com.mirabex.tunekast3.parsers.ParserFactory;
import com.mirabex.tunekast3.utils.ads.AdStatusListener;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.ads.Status;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.Calendar;

import roboguice.inject.InjectView;

public class VideoActivity extends BaseAdActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener
{
	public static final String					URI_PARAMETER					= "uri";
	public static final String					VIDEO_START_ACTION				= "com.mirabex.WLXCFM.VideoActivity.StartAction";
	public static final String					VIDEO_STOP_ACTION				= "com.mirabex.WLXCFM.VideoActivity.StopAction";
	public static final String					VIDEO_ACTIVITY_PRE_ROLL_VIDEO_TAG	= "VideoActivityPreRollVideo";
	public static final String					FINISH_ON_COMPLETION_PARAMETER	=
			"finish_on_completion";

	public static final String					PREROLL_VIDEO_TYPE				=
			"PREROLL_VIDEO_TYPE";
	public static final String					PREROLL_VIDEO_PARAMETERS		=
			"PREROLL_VIDEO_PARAMETERS";
	public static final String					PREROLL_VIDEO_RESET_TIMEOUT		=
			"PREROLL_VIDEO_RESET_TIMEOUT";
	@InjectView(R.id.video_view)
	private VideoView							videoView;
	@InjectView(R.id.video_progressbar)
	private View								progressBar;
	@InjectView(R.id.video_textview)
	private TextView							progressTextView;
	@InjectView(R.id.video_close)
	private View								closeButton;

	/**
	 * Read from the PREROLL_VIDEO_TYPE extra. -1 means the extra was absent and the ad is always
	 * requested. 0 and 1 request it only after the reset delay, and any other value skips the ad.
	 */
	private int									prerollVideoType				= -1;
	/**
	 * Reset delay in seconds from PREROLL_VIDEO_RESET_TIMEOUT; it is multiplied by 1000 before
	 * being compared with elapsed milliseconds.
	 */
	private long								prerollVideoRestartDelay		= 0;

	private boolean								isStarted;
	/**
	 * Milliseconds into the video, saved in onPause and sought to in onResume.
	 */
	private int									playbackPosition;
	private boolean								finishOnCompletion;
	private Uri									mUri;

	@Inject
	private ParserFactory						parserFactory;

	/**
	 * Set by requestPreRollVideo and reused by the listener for each new request after a failure.
	 */
	private AdManager.AdInterstitialPlace		prerollVideoPlace;

	/**
	 * The int returned goes back to the interstitial controller: RECEIVED answers Status.SHOW, and
	 * every other status falls through to 100.
	 */
	private AdStatusListener					adStatusListener				=
			new AdStatusListener()
				{
					@Override
					public int onStatusChanged(final int status, Object... object)
					{
						String statusName = Status.print(status);

						switch(status)
						{
							case Status.RECEIVED:
								LogFactory.get()
										.i(InterstitialController.class, statusName
												+ ": Video Interstitial "
												+ getMyName()
												+ " received, display");
								return Status.SHOW;

							case Status.FAILED_TO_RECEIVE:
								LogFactory.get().i(
										InterstitialController.class,
										"Fail to receive Video Interstitial ("
												+ getMyName() + ")");
								// Requests again for the same place with this same listener; the
								// video waits until a later status starts it.
								interstitialController
										.createInterstitial(
												prerollVideoPlace,
												adStatusListener);
								break;

							case Status.FAILED_TO_SHOW:
								LogFactory.get().i(
										InterstitialController.class,
										statusName
												+ ": Fail to show Video Interstitial at "
												+ getMyName());
								interstitialController
										.createInterstitial(
												prerollVideoPlace,
												adStatusListener);
								break;

							case Status.SHOWN:
								LogFactory.get()
										.i(InterstitialController.class, statusName
												+ ": Ad Video Interstitial started at "
												+ getMyName());
								break;

							case Status.CLOSED:
								LogFactory.get()
										.i(InterstitialController.class, statusName
												+ ": Ad Video Interstitial closed at "
												+ getMyName());

								// Recorded at close, so the reset delay counts from the end of the
								// ad; only types 0 and 1 store it.
								saveStartPreRollTimeIfNeeded();

								startVideo();
								break;

							case Status.NO_MORE_PROVIDERS:
								LogFactory
										.get()
										.i(InterstitialController.class, statusName
												+ ": No more ad providers - show video at "
												+ getMyName());
								startVideo();
								break;

							default:
								LogFactory
										.get()
										.i(InterstitialController.class, statusName
												+ ": Video Interstitial "
												+ getMyName()
												+ ", status does not processed");
								break;
						}

						return 100;
					}
				};

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Window window = getWindow();
		// Window features must be requested before setContentView, otherwise Android throws when
		// the feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		window.setFormat(PixelFormat.TRANSLUCENT);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.video_activity);

		isStarted = false;

		// Sent through LocalBroadcastManager, so only receivers in this process see it; the
		// matching VIDEO_STOP_ACTION goes out from onPause when finishing.
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent(VIDEO_START_ACTION));

		// The close button stays hidden and the spinner shows while the ad phase runs; startVideo
		// reveals the button.
		closeButton.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);

		LogFactory.get().i(VideoActivity.class, "show ad video");

		prerollVideoType = getIntent().getIntExtra(PREROLL_VIDEO_TYPE, -1);
		// A missing timeout defaults to 0 seconds, so any elapsed time since the last ad leads to
		// a new request.
		prerollVideoRestartDelay = getIntent().getIntExtra(PREROLL_VIDEO_RESET_TIMEOUT, 0);

		addAdRequest(new Runnable()
		{
			@Override
			public void run()
			{
				checkAndShowPreRollVideo();
			}
		});
	}

	private void checkAndShowPreRollVideo()
	{
		if(prerollVideoType == -1)
		{
			requestPreRollVideo();
		}
		else
		{
			if(prerollVideoType != 1 && prerollVideoType != 0)
			{
				startVideo();
			}
			else
			{
				// Worked example: a reset timeout of 300 gives 300000 ms. If the ad closed 200000
				// ms ago, the difference is not greater, so the video starts without an ad; after
				// 300001 ms a new ad is requested.
				long endTime = interstitialController.prefs().videoEpisodePreRollVideoLastPlayTime().get();
				if(Calendar.getInstance().getTimeInMillis() - endTime > prerollVideoRestartDelay * 1000)
				{
					requestPreRollVideo();
				}
				else
				{
					startVideo();
				}
			}
		}
	}

	private void saveStartPreRollTimeIfNeeded()
	{
		if(prerollVideoType == 1 || prerollVideoType == 0)
		{
			long startTime = Calendar.getInstance().getTimeInMillis();
			interstitialController.prefs().videoEpisodePreRollVideoLastPlayTime().set(startTime);
		}
	}

	private void requestPreRollVideo()
	{
		prerollVideoPlace = interstitialController.createAdInterstitialPlace("ad_before_video", "video", this);
		interstitialController.createInterstitial(prerollVideoPlace, adStatusListener);
	}

	private void startVideo()
	{
		// Set before the url check, so back works even when the activity is about to finish for an
		// empty url.
		isStarted = true;

		closeButton.setVisibility(View.VISIBLE);

		String uriString = "";

		if(getIntent().getExtras() != null)
		{
			// getString yields null for a missing key, and TextUtils.isEmpty treats null and ""
			// alike, so either case finishes the activity.
			uriString = getIntent().getExtras().getString(URI_PARAMETER);
			finishOnCompletion =
					getIntent().getExtras().getBoolean(FINISH_ON_COMPLETION_PARAMETER, false);
		}

		if(TextUtils.isEmpty(uriString))
		{
			LogFactory.get().i(VideoActivity.class, "video url is empty - finish");

			finish();
		}
		else
		{
			LogFactory.get().i(VideoActivity.class, "video url=" + uriString);

			videoView.setKeepScreenOn(true);
			progressBar.setKeepScreenOn(true);
			closeButton.setKeepScreenOn(true);

			closeButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					finish();
				}
			});
			mUri = Uri.parse(uriString);

			videoView.setOnCompletionListener(this);
			videoView.setOnPreparedListener(this);

			videoView.setVideoURI(mUri);

			MediaController mc = new MediaController(this);
			videoView.setMediaController(mc);
			videoView.requestFocus();

			// VideoView keeps the start request until the media is prepared; onPrepared only hides
			// the progress views.
			videoView.start();
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back is swallowed until startVideo has run, so the ad phase cannot be skipped this way.
		if(isStarted)
		{
			super.onBackPressed();
		}
	}

	@Override
	protected boolean isPlayerStopped()
	{
		int audioServiceState = audioServiceController.getRawAudioServiceState();
		// Raw states 0 and 3 count as stopped; both audio and video must be idle for the result to
		// be true.
		boolean isAudioServiceStopped = audioServiceState == 0 || audioServiceState == 3;

		boolean isVideoStopped = !videoView.isPlaying();

		return isAudioServiceStopped && isVideoStopped;
	}

	/**
	 * Playback is stopped on every pause and goes on from the same position on resume. The stop
	 * broadcast is sent only when the activity is finishing.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		// Read before stopPlayback, which releases the player and would lose the position.
		playbackPosition = videoView.getCurrentPosition();
		videoView.stopPlayback();
		if(isFinishing())
		{
			videoView.stopPlayback();
			LocalBroadcastManager.getInstance(
					this).sendBroadcast(
					new Intent(VIDEO_STOP_ACTION));
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		videoView.resume();
		// Seeking only after startVideo has run keeps playback from starting during the ad phase;
		// before that, resume only restores the view.
		if(isStarted)
		{
			videoView.seekTo(playbackPosition);
			videoView.start();
		}
	}

	public boolean onError(MediaPlayer mp, final int what, final int extra)
	{
		LogFactory.get().i(VideoActivity.class, "Error");
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// RESULT_OK is set on every completion, but the activity closes itself only when
		// finish_on_completion was true.
		setResult(Activity.RESULT_OK);
		if(finishOnCompletion)
		{
			finish();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		LogFactory.get().i(VideoActivity.class, "Prepared");
		progressBar.setVisibility(View.GONE);
		progressTextView.setVisibility(View.GONE);
	}

	@Override
	protected String getMyName()
	{
		return "VideoActivity";
	}
}
