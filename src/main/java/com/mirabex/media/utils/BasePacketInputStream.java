package com.mirabex.media.utils;

import com.mirabex.media.utils.packets.DataPacketType;
import com.mirabex.media.utils.packets.EndOfStreamPacketType;
import com.mirabex.media.utils.packets.FatalPacketType;
import com.mirabex.media.utils.packets.PacketType;
import com.mirabex.media.utils.packets.ReconnectedPacketType;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * A stream of packets over a ByteQueue: a writer fills the queue and tells what happens to its
 * source; read() gives the bytes as data packets, then what happened (reconnected, fatal, end).
 * While writing is paused, bytes read since savePosition() are kept, so restorePosition() gives
 * them again.
 */
public abstract class BasePacketInputStream
{
	public static class ReadResult
	{
		public final PacketType first;
		/** The bytes read. */
		public int second;

		ReadResult(PacketType first, int second)
		{
			this.first = first;
			this.second = second;
		}

		public PacketType getPacketType()
		{
			return first;
		}
	}

	private final ByteQueue queue;
	private boolean paused;
	private int readSinceSave;
	private boolean reconnected;
	private boolean fatal;
	private boolean ended;

	protected BasePacketInputStream(int queueSize)
	{
		queue = new ByteQueue(queueSize);
	}

	public abstract String getContentType() throws InterruptedException;

	/**
	 * Blocks until there are bytes or news of the source.
	 */
	public synchronized ReadResult read(byte[] b, int off, int len) throws IOException
	{
		try
		{
			while (true)
			{
				// While paused one byte stays, as a drained queue forgets the saved position.
				int available = queue.available() - (paused ? 1 : 0);
				if (available > 0)
				{
					int read = queue.read(b, off, Math.min(len, available));
					readSinceSave += read;
					notifyAll();
					return new ReadResult(new DataPacketType(), read);
				}
				if (reconnected)
				{
					reconnected = false;
					return new ReadResult(new ReconnectedPacketType(), 0);
				}
				if (fatal)
				{
					fatal = false;
					return new ReadResult(new FatalPacketType(), 0);
				}
				if (ended)
				{
					return new ReadResult(new EndOfStreamPacketType(), 0);
				}
				wait();
			}
		}
		catch (InterruptedException e)
		{
			throw new InterruptedIOException("read interrupted");
		}
	}

	public synchronized void pauseWriting(boolean pause)
	{
		paused = pause;
		notifyAll();
	}

	/**
	 * Waits for the first bytes, as an empty queue has no position to save.
	 */
	public synchronized void savePosition()
	{
		try
		{
			while (queue.available() == 0 && !ended)
			{
				wait();
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		queue.saveReadPos();
		readSinceSave = 0;
	}

	public synchronized void restorePosition()
	{
		queue.restoreReadPos();
		readSinceSave = 0;
		notifyAll();
	}

	/**
	 * Puts all the bytes in the queue, waiting for room; while paused the bytes read since the
	 * saved position are not overwritten.
	 */
	protected synchronized void write(byte[] b, int off, int len) throws InterruptedException
	{
		while (len > 0)
		{
			int room = queue.getSize() - queue.available() - 1 - (paused ? readSinceSave : 0);
			if (room <= 0)
			{
				wait();
				continue;
			}
			int written = queue.write(b, off, Math.min(room, len));
			off += written;
			len -= written;
			notifyAll();
		}
	}

	protected synchronized void signalReconnected()
	{
		reconnected = true;
		notifyAll();
	}

	protected synchronized void signalEnd(boolean failed)
	{
		fatal = failed;
		ended = true;
		notifyAll();
	}
}
