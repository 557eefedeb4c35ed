package com.mirabex.media.utils;

import com.axhive.logging.LogFactory;

import java.util.concurrent.CountDownLatch;

/**
 * The packet stream of a ReconnectingStreamProvider. A writer thread connects, takes the ICY
 * metadata blocks out of the bytes (after every getMetaDataOffset() bytes of audio comes one
 * length byte, times 16 the bytes of metadata that follow) and queues the audio. When a read
 * fails, or the source ends and reconnectAtEnd is set (a live stream never ends by itself), it
 * connects again through tryCreateStream(); when that gives up the reader gets a fatal packet.
 */
public class NetworkReconectingStream extends BasePacketInputStream
{
	private static final int QUEUE_SIZE = 64 * 1024;

	private final ReconnectingStreamProvider provider;
	private final boolean reconnectAtEnd;
	private final CountDownLatch connected = new CountDownLatch(1);
	private final Thread writer;
	private volatile boolean closed;
	private volatile String contentType;

	public NetworkReconectingStream(ReconnectingStreamProvider provider, boolean reconnectAtEnd)
	{
		super(QUEUE_SIZE);
		this.provider = provider;
		this.reconnectAtEnd = reconnectAtEnd;
		writer = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				writeLoop();
			}
		}, "streamWriter");
		writer.setDaemon(true);
		writer.start();
	}

	/**
	 * Waits for the first connection and gives its content type. An interrupt ends the wait.
	 */
	@Override
	public String getContentType() throws InterruptedException
	{
		connected.await();
		return contentType;
	}

	public void close()
	{
		closed = true;
		writer.interrupt();
		try
		{
			provider.closeStream();
		}
		catch (Exception e)
		{
			LogFactory.get().e(NetworkReconectingStream.class, "Can't close the stream", e);
		}
	}

	private void writeLoop()
	{
		boolean ok = !provider.isStreamClear() || provider.tryCreateStream();
		// the first connection's type: a failed reconnect changes the provider's
		contentType = provider.getContentType();
		connected.countDown();
		byte[] raw = new byte[8192];
		byte[] audio = new byte[8192];
		int metaInt = provider.getMetaDataOffset();
		int audioLeft = metaInt;
		int metaLeft = 0;
		try
		{
			while (ok && !closed)
			{
				int read;
				try
				{
					read = provider.read(raw, 0, raw.length);
				}
				catch (Exception e)
				{
					if (closed)
					{
						break;
					}
					LogFactory.get().e(NetworkReconectingStream.class, "Read failed", e);
					read = -2;
				}
				if (read < 0)
				{
					if (read == -1 && !reconnectAtEnd)
					{
						break;
					}
					closeQuietly();
					ok = provider.tryCreateStream();
					if (ok)
					{
						metaInt = provider.getMetaDataOffset();
						audioLeft = metaInt;
						metaLeft = 0;
						signalReconnected();
					}
					continue;
				}
				int length = 0;
				for (int i = 0; i < read; i++)
				{
					if (metaInt == 0)
					{
						audio[length++] = raw[i];
					}
					else if (metaLeft > 0)
					{
						if (--metaLeft == 0)
						{
							audioLeft = metaInt;
						}
					}
					else if (audioLeft == 0)
					{
						// the length byte of the metadata block
						metaLeft = (raw[i] & 0xff) * 16;
						if (metaLeft == 0)
						{
							audioLeft = metaInt;
						}
					}
					else
					{
						audio[length++] = raw[i];
						audioLeft--;
					}
				}
				write(audio, 0, length);
			}
		}
		catch (InterruptedException e)
		{
			// closed
		}
		closeQuietly();
		if (!ok)
		{
			LogFactory.get().e(NetworkReconectingStream.class, "Too many errors, the stream is given up");
		}
		signalEnd(!ok);
	}

	private void closeQuietly()
	{
		try
		{
			provider.closeStream();
		}
		catch (Exception e)
		{
			LogFactory.get().w(NetworkReconectingStream.class, "Can't close the stream: " + e);
		}
		provider.clearStream();
	}
}
