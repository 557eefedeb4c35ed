/*
 * Accepts only MPEG 1, 2 and 2.5 layer III headers and computes each frame's byte length from
 * bitrate, sample rate and padding. decodeFrame() points the frames InputStream at the one frame
 * FrameDecoder hands over, lets the Bitstream read its header from there, and copies the decoded
 * samples out. init() creates a new Bitstream and decoder, so each init starts decoding afresh.
 */
package com.mirabex.media.decoder;

import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * MPEG audio layer III through jlayer. jlayer keeps state across frames (the bit reservoir), so
 * one Bitstream and one decoder read the whole stream, each time given exactly one whole frame.
 */
class Mp3Decoder extends FrameDecoder
{
	/**
	 * Kilobits per second by bitrate index: the first row for MPEG 1, the second for MPEG 2 and
	 * 2.5.
	 */
	private static final int[][] BITRATES = {
		{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
		{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
	/**
	 * MPEG 1 rates by index; version() gives the divisor for the other versions, e.g. 44100 / 2 =
	 * 22050 for MPEG 2.
	 */
	private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

	private byte[] frame;
	private int frameOffset;
	private int frameEnd;
	private Bitstream bitstream;
	private javazoom.jl.decoder.Decoder decoder;

	/**
	 * Serves bytes of frame from frameOffset up to frameEnd and reports end of stream past them,
	 * giving the Bitstream exactly one frame per decodeFrame() call.
	 */
	private final InputStream frames = new InputStream()
	{
		@Override
		public int read()
		{
			return frameOffset < frameEnd ? frame[frameOffset++] & 0xff : -1;
		}

		@Override
		public int read(byte[] b, int off, int len)
		{
			if (frameOffset >= frameEnd)
			{
				return -1;
			}
			int count = Math.min(len, frameEnd - frameOffset);
			System.arraycopy(frame, frameOffset, b, off, count);
			frameOffset += count;
			return count;
		}
	};

	@Override
	public boolean init(int param, boolean flag)
	{
		bitstream = new Bitstream(frames);
		decoder = new javazoom.jl.decoder.Decoder();
		return super.init(param, flag);
	}

	@Override
	protected int headerLength()
	{
		return 4;
	}

	/** 1 for MPEG 1, 2 for MPEG 2, 4 for MPEG 2.5; 0 for none. */
	private static int version(byte[] data, int offset)
	{
		if ((data[offset] & 0xff) != 0xff || (data[offset + 1] & 0xe0) != 0xe0)
		{
			return 0;
		}
		switch ((data[offset + 1] >> 3) & 3)
		{
			case 3:
				return 1;
			case 2:
				return 2;
			case 0:
				return 4;
			default:
				return 0;
		}
	}

	@Override
	protected int frameLength(byte[] data, int offset)
	{
		int version = version(data, offset);
		int bitrateIndex = (data[offset + 2] >> 4) & 15;
		int rateIndex = (data[offset + 2] >> 2) & 3;
		// Bits 2 and 1 of byte 1 must be 01, layer III; free-format bitrate 0, index 15 and the
		// reserved rate index are rejected.
		if (version == 0 || ((data[offset + 1] >> 1) & 3) != 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3)
		{
			return 0;
		}
		int bitrate = BITRATES[version == 1 ? 0 : 1][bitrateIndex] * 1000;
		int rate = SAMPLE_RATES[rateIndex] / version;
		// E.g. MPEG 1 at 128 kbps and 44100 Hz: 144 * 128000 / 44100 = 417 bytes, plus 1 when the
		// padding bit is set.
		return (version == 1 ? 144 : 72) * bitrate / rate + ((data[offset + 2] >> 1) & 1);
	}

	@Override
	protected void readFormat(byte[] data, int offset)
	{
		sampleRate = SAMPLE_RATES[(data[offset + 2] >> 2) & 3] / version(data, offset);
		// Mode 3 is single channel; the three stereo modes all give 2.
		channels = ((data[offset + 3] >> 6) & 3) == 3 ? 1 : 2;
	}

	@Override
	protected int decodeFrame(byte[] data, int length, short[] samples) throws Exception
	{
		frame = data;
		frameOffset = 0;
		frameEnd = length;
		Header header = bitstream.readFrame();
		// Null when the Bitstream finds no header in the served bytes; then no samples are
		// written.
		if (header == null)
		{
			return 0;
		}
		try
		{
			SampleBuffer output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
			int count = Math.min(output.getBufferLength(), samples.length);
			System.arraycopy(output.getBuffer(), 0, samples, 0, count);
			return count;
		}
		finally
		{
			// Runs even when decoding throws, so the Bitstream is done with this frame before the
			// next call serves another.
			bitstream.closeFrame();
		}
	}

	@Override
	public int getInputBufferSize()
	{
		return 2048;
	}

	@Override
	public int getResultBufferSize()
	{
		// An MPEG 1 layer III frame holds 1152 samples per channel, here sized for two channels.
		return 1152 * 2;
	}
}
