package com.mirabex.media.utils;

import java.io.IOException;

/**
 * A source that can be connected again after it fails.
 */
public interface ReconnectingStreamProvider
{
	/**
	 * Connects, retrying as the provider allows; false when it gave up.
	 */
	boolean tryCreateStream();

	/**
	 * -1 at the end of the current connection.
	 */
	int read(byte[] b, int off, int len) throws Exception;

	void closeStream() throws IOException;

	void clearStream();

	boolean isStreamClear();

	/**
	 * The number of audio bytes between two ICY metadata blocks; 0 for none.
	 */
	int getMetaDataOffset();

	int getReconnectionsCount();

	String getContentType();
}
