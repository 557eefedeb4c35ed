/*
 * Feeds the stream's data packets to a fresh decoder's prepare() until a frame header gives the
 * channel count and sample rate, for at most PROBE_LIMIT bytes of data. Each read runs through
 * InterruptableRead, so interrupting the caller ends the probe with InterruptedException; the
 * decoder is released on every exit.
 */
package com.mirabex.media;

import com.axhive.logging.LogFactory;
import com.mirabex.media.decoder.Decoder;
import com.mirabex.media.decoder.DecoderFactory;
import com.mirabex.media.utils.BasePacketInputStream;
import com.mirabex.media.utils.packets.DataPacketType;
import com.mirabex.media.utils.packets.FatalPacketType;
import com.mirabex.media.utils.packets.ReconnectedPacketType;

import java.io.IOException;

/**
 * Finds a stream's channels and sample rate in its first frames, through a decoder of its type.
 */
public class ProbeModule
{
	/** How far into the stream a first frame is looked for. */
	private static final int PROBE_LIMIT = 32 * 1024;

	public static class StreamInfo
	{
		private final int channels;
		private final int sampleRate;

		StreamInfo(int channels, int sampleRate)
		{
			this.channels = channels;
			this.sampleRate = sampleRate;
		}

		public int getChannels()
		{
			return channels;
		}

		public int getSampeRate()
		{
			return sampleRate;
		}
	}

	/**
	 * Null when the stream gives no frame, fails (onError runs) or ends (onAudioStoppedOnError
	 * runs), or the player stops.
	 */
	public StreamInfo getStreamInfo(DecoderFactory decoderFactory, int streamType, int audioMode,
			final BasePacketInputStream stream, int targetSampleRate, int targetChannels, Runnable onError,
			Runnable onAudioStoppedOnError, StoppedState stoppedState) throws InterruptedException
	{
		// StreamPlayer.MP3_FORMAT selects the MP3 decoder (type 2); any other stream type is
		// probed as AAC (type 1).
		Decoder decoder = decoderFactory.createDecoder(streamType == StreamPlayer.MP3_FORMAT ? 2 : 1);
		decoder.init(-1, false);
		// Both decoders ask for 2048 bytes, so the limit allows up to 16 full reads.
		final byte[] buffer = new byte[decoder.getInputBufferSize()];
		try
		{
			for (int total = 0; total < PROBE_LIMIT; )
			{
				// Checked before every read; a stop ends the probe without running either
				// callback.
				if (stoppedState.getStopped() || stoppedState.getStopping())
				{
					return null;
				}
				BasePacketInputStream.ReadResult result;
				try
				{
					result = new InterruptableRead<BasePacketInputStream.ReadResult, IOException>()
					{
						@Override
						protected BasePacketInputStream.ReadResult read() throws IOException
						{
							return stream.read(buffer, 0, buffer.length);
						}
					}.get();
				}
				catch (IOException e)
				{
					LogFactory.get().e(ProbeModule.class, "Can't read the stream", e);
					break;
				}
				Class<?> type = result.getPacketType().getClass();
				if (type == ReconnectedPacketType.class)
				{
					// A reconnect carries no audio and does not count toward the limit.
					continue;
				}
				if (type != DataPacketType.class)
				{
					LogFactory.get().w(ProbeModule.class, "No stream info before " + result.getPacketType());
					// After a fatal packet onError runs, and then, on leaving the loop,
					// onAudioStoppedOnError as well.
					if (type == FatalPacketType.class && onError != null)
					{
						onError.run();
					}
					break;
				}
				// prepare() keeps earlier bytes, so a header split across two reads is still
				// found.
				if (decoder.prepare(buffer, result.second))
				{
					LogFactory.get().i(ProbeModule.class, "stream info: " + decoder.getChannelsCount()
						+ " channels, " + decoder.getSamplerate() + " Hz");
					return new StreamInfo(decoder.getChannelsCount(), decoder.getSamplerate());
				}
				total += result.second;
			}
		}
		finally
		{
			decoder.release();
		}
		// Reached on a read failure, a non-data packet, or the limit passing without a frame.
		if (onAudioStoppedOnError != null)
		{
			onAudioStoppedOnError.run();
		}
		return null;
	}
}
