/*
 * Defers ad requests until the screen is in front. Requests added while it is paused are queued
 * and run in order on the next onResume, while requests added in front run at once. Subclasses
 * report whether the player is stopped and give their name.
 */
package com.mirabex.tunekast3.activities;

import com.google.inject.Inject;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;

import java.util.ArrayList;
import java.util.List;

import roboguice.activity.RoboActivity;

/**
 * A screen that shows ads: its ad requests run once it is in front.
 */
public abstract class BaseAdActivity extends RoboActivity
{
	@Inject
	protected InterstitialController interstitialController;
	@Inject
	protected AudioServiceController audioServiceController;

	private final List<Runnable> adRequests = new ArrayList<Runnable>();
	private boolean inFront;

	protected void addAdRequest(Runnable request)
	{
		if (inFront)
		{
			request.run();
		}
		else
		{
			adRequests.add(request);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		inFront = true;
		// The queue is copied and cleared before anything runs, so each queued request runs only
		// once.
		List<Runnable> requests = new ArrayList<Runnable>(adRequests);
		adRequests.clear();
		for (Runnable request : requests)
		{
			request.run();
		}
	}

	@Override
	protected void onPause()
	{
		// The flag is cleared before super.onPause, so any request added from here on waits for
		// the next resume.
		inFront = false;
		super.onPause();
	}

	protected abstract boolean isPlayerStopped();

	protected abstract String getMyName();
}
