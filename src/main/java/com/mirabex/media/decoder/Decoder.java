package com.mirabex.media.decoder;

/**
 * Decodes a compressed audio stream frame by frame. The caller passes fresh bytes at the start of
 * its buffer; the decoder keeps what it has not decoded yet and says how much through
 * getLeftBytesAfterLastDecode().
 */
public interface Decoder
{
	boolean init(int param, boolean flag);

	/**
	 * Takes the first bytes and finds the format in the first frame's header.
	 */
	boolean prepare(byte[] buffer, int length);

	/**
	 * Takes length fresh bytes and decodes one frame into samples; returns the samples written.
	 */
	int decode(byte[] buffer, int length, short[] samples);

	int getInputBufferSize();

	int getResultBufferSize();

	int getChannelsCount();

	int getSamplerate();

	int getLeftBytesAfterLastDecode();

	/**
	 * True when the bytes kept hold no whole frame.
	 */
	boolean isNeedRefillBufferAfterLastDecode();

	void release();
}
