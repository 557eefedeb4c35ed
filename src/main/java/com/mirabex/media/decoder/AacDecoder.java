/*
 * Parses ADTS headers: frameLength() checks the sync word, layer and sample-rate index and reads
 * the 13-bit frame length, and readFormat() reads rate and channels. decodeFrame() builds jaad's
 * two-byte AudioSpecificConfig from the header, recreating the decoder only when that config
 * changes, and turns its little-endian PCM output into shorts.
 */
package com.mirabex.media.decoder;

import java.util.Arrays;

import net.sourceforge.jaad.aac.SampleBuffer;

/**
 * AAC in ADTS frames through jaad. jaad's decoder is set up from the header's profile, sample rate
 * index and channels, and is given each frame without its ADTS header.
 */
class AacDecoder extends FrameDecoder
{
	/**
	 * Indexed by the ADTS sampling-frequency index; frameLength() rejects indexes 13 to 15.
	 */
	private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	private net.sourceforge.jaad.aac.Decoder decoder;
	private int config = -1;
	private final SampleBuffer output = new SampleBuffer();

	@Override
	protected int headerLength()
	{
		return 7;
	}

	@Override
	protected int frameLength(byte[] data, int offset)
	{
		// Byte 1 masked with 0xf6 keeps the sync bits and the layer, which must be 0, ignoring the
		// version and protection bits.
		if ((data[offset] & 0xff) != 0xff || (data[offset + 1] & 0xf6) != 0xf0 || ((data[offset + 2] >> 2) & 15) >= SAMPLE_RATES.length)
		{
			return 0;
		}
		// E.g. low bits 0 in byte 3, 0x2E in byte 4 and 0x60 in byte 5 give (0x2E << 3) | 3 = 371
		// bytes, header included.
		return ((data[offset + 3] & 3) << 11) | ((data[offset + 4] & 0xff) << 3) | ((data[offset + 5] & 0xff) >> 5);
	}

	/** The AudioSpecificConfig of the header: object type (profile + 1), rate index, channels. */
	private static int config(byte[] data, int offset)
	{
		int profile = (data[offset + 2] >> 6) & 3;
		int rateIndex = (data[offset + 2] >> 2) & 15;
		int channels = ((data[offset + 2] & 1) << 2) | ((data[offset + 3] >> 6) & 3);
		// E.g. profile 1, index 4 and 2 channels give (2 << 11) | (4 << 7) | (2 << 3) = 0x1210,
		// passed as bytes 0x12, 0x10.
		return ((profile + 1) << 11) | (rateIndex << 7) | (channels << 3);
	}

	@Override
	protected void readFormat(byte[] data, int offset)
	{
		sampleRate = SAMPLE_RATES[(data[offset + 2] >> 2) & 15];
		channels = ((data[offset + 2] & 1) << 2) | ((data[offset + 3] >> 6) & 3);
	}

	@Override
	protected int decodeFrame(byte[] data, int length, short[] samples) throws Exception
	{
		int frameConfig = config(data, 0);
		if (decoder == null || frameConfig != config)
		{
			decoder = new net.sourceforge.jaad.aac.Decoder(new byte[] {(byte) (frameConfig >> 8), (byte) frameConfig});
			config = frameConfig;
		}
		// A clear protection-absent bit means a 2-byte CRC follows the header, so the payload
		// starts at 9.
		int header = (data[1] & 1) == 0 ? 9 : 7;
		output.setBigEndian(false);
		decoder.decodeFrame(Arrays.copyOfRange(data, header, length), output);
		byte[] pcm = output.getData();
		int count = Math.min(pcm.length / 2, samples.length);
		for (int i = 0; i < count; i++)
		{
			// Low byte unsigned, high byte signed, rebuilding each signed 16-bit sample.
			samples[i] = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
		}
		return count;
	}

	@Override
	public void release()
	{
		decoder = null;
		config = -1;
		super.release();
	}

	@Override
	public int getInputBufferSize()
	{
		return 2048;
	}

	@Override
	public int getResultBufferSize()
	{
		return 2048 * 2;
	}
}
