/*
 * Keeps incoming bytes in a growing pending buffer, finds the first offset where the format's
 * frameLength() accepts a header, and decodes one whole frame per decode() call from the front of
 * that buffer. Subclasses supply header detection, format reading and the decoding itself; init()
 * must precede use and resets the kept bytes and format.
 */
package com.mirabex.media.decoder;

import com.axhive.logging.LogFactory;

import java.util.Arrays;

/**
 * The bytes kept between calls and the search for frames; a format says where its frames start
 * and how long they are, and decodes one.
 */
abstract class FrameDecoder implements Decoder
{
	private byte[] pending = new byte[16 * 1024];
	private int pendingLength;
	protected int channels;
	protected int sampleRate;

	/**
	 * The frame's length when a header of the format starts at offset, else 0.
	 */
	protected abstract int frameLength(byte[] data, int offset);

	protected abstract int headerLength();

	/**
	 * Takes channels and sample rate from the header at offset.
	 */
	protected abstract void readFormat(byte[] data, int offset);

	protected abstract int decodeFrame(byte[] data, int length, short[] samples) throws Exception;

	@Override
	public boolean init(int param, boolean flag)
	{
		pendingLength = 0;
		channels = 0;
		sampleRate = 0;
		return true;
	}

	@Override
	public boolean prepare(byte[] buffer, int length)
	{
		append(buffer, length);
		int start = findFrame();
		if (start < 0)
		{
			return false;
		}
		readFormat(pending, start);
		return true;
	}

	@Override
	public int decode(byte[] buffer, int length, short[] samples)
	{
		append(buffer, length);
		int start = findFrame();
		if (start < 0)
		{
			// No header anywhere: all but the last headerLength() - 1 bytes are dropped, since
			// those could begin a header cut off by the read; e.g. 100 kept bytes and a 7-byte
			// header leave 6.
			drop(Math.max(0, pendingLength - headerLength() + 1));
			return 0;
		}
		// Bytes before the header are skipped, so the frame starts at offset 0.
		drop(start);
		int frame = frameLength(pending, 0);
		if (frame > pendingLength)
		{
			// The frame is not complete yet; its bytes stay kept and the next call appends to
			// them.
			return 0;
		}
		int written;
		try
		{
			// Copied to exactly the frame's length, so the subclass sees one frame starting at 0.
			written = decodeFrame(Arrays.copyOf(pending, frame), frame, samples);
		}
		catch (Exception e)
		{
			LogFactory.get().w(getClass(), "Frame not decoded: " + e);
			written = 0;
		}
		// Dropped whether or not decoding succeeded, so a bad frame cannot stall the stream.
		drop(frame);
		return written;
	}

	@Override
	public int getChannelsCount()
	{
		return channels;
	}

	@Override
	public int getSamplerate()
	{
		return sampleRate;
	}

	@Override
	public int getLeftBytesAfterLastDecode()
	{
		return pendingLength;
	}

	@Override
	public boolean isNeedRefillBufferAfterLastDecode()
	{
		int start = findFrame();
		return start < 0 || start + frameLength(pending, start) > pendingLength;
	}

	@Override
	public void release()
	{
		pendingLength = 0;
	}

	private int findFrame()
	{
		// Stops once a whole header no longer fits, so frameLength() never reads past the kept
		// bytes.
		for (int i = 0; i + headerLength() <= pendingLength; i++)
		{
			if (frameLength(pending, i) > 0)
			{
				return i;
			}
		}
		return -1;
	}

	private void append(byte[] buffer, int length)
	{
		if (pendingLength + length > pending.length)
		{
			// Grows to twice the needed size, e.g. 16000 kept plus 2048 new gives 36096.
			pending = Arrays.copyOf(pending, (pendingLength + length) * 2);
		}
		System.arraycopy(buffer, 0, pending, pendingLength, length);
		pendingLength += length;
	}

	private void drop(int count)
	{
		System.arraycopy(pending, count, pending, 0, pendingLength - count);
		pendingLength -= count;
	}
}
