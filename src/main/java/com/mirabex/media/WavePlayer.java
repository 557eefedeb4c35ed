package com.mirabex.media;

import android.content.Context;
import android.media.AudioTrack;

/**
 * Plays decoded items on an audio track of the pool and hands each item back once written.
 */
public class WavePlayer
{
	private final AudioTrackPool pool;
	private final StreamPlayer.OnSamplesItemPlayed onPlayed;
	private AudioTrack track;
	private byte[] bytes = new byte[0];

	/**
	 * The track buffers bufferCount items of up to 4096 samples.
	 */
	public WavePlayer(AudioTrackPool pool, int bufferCount, int sampleRate, int channels,
			StreamPlayer.OnSamplesItemPlayed onPlayed, Context context)
	{
		this.pool = pool;
		this.onPlayed = onPlayed;
		track = pool.get(sampleRate, channels, bufferCount * 4096 * 2);
	}

	/**
	 * Writes the item's filled samples as 16-bit little-endian bytes.
	 */
	public void process(StreamPlayer.SamplesPoolItem item)
	{
		AudioTrack playing = track;
		if (playing != null)
		{
			if (bytes.length < item.filled * 2)
			{
				bytes = new byte[item.filled * 2];
			}
			for (int i = 0; i < item.filled; i++)
			{
				bytes[2 * i] = (byte) item.samples[i];
				bytes[2 * i + 1] = (byte) (item.samples[i] >> 8);
			}
			for (int off = 0; off < item.filled * 2; )
			{
				int written = playing.write(bytes, off, item.filled * 2 - off);
				if (written <= 0)
				{
					break;
				}
				off += written;
			}
		}
		onPlayed.onPlayed(item);
	}

	/**
	 * Gives the track back to the pool; later items are only handed back.
	 */
	public synchronized void stop()
	{
		if (track != null)
		{
			pool.put(track);
			track = null;
		}
	}
}
