package com.mirabex.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives out audio tracks for a sample rate and channel count and keeps those given back, so a
 * track is made once for each format.
 */
public class AudioTrackPool
{
	private final Map<String, AudioTrack> idle = new HashMap<String, AudioTrack>();

	/**
	 * A playing track of at least minBufferBytes bytes of buffer.
	 */
	public synchronized AudioTrack get(int sampleRate, int channels, int minBufferBytes)
	{
		AudioTrack track = idle.remove(sampleRate + "/" + channels);
		if (track == null)
		{
			int config = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
			int size = Math.max(minBufferBytes, AudioTrack.getMinBufferSize(sampleRate, config, AudioFormat.ENCODING_PCM_16BIT));
			track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, config, AudioFormat.ENCODING_PCM_16BIT, size,
				AudioTrack.MODE_STREAM);
		}
		track.play();
		return track;
	}

	public synchronized void put(AudioTrack track)
	{
		track.stop();
		track.flush();
		idle.put(track.getSampleRate() + "/" + track.getChannelCount(), track);
	}
}
