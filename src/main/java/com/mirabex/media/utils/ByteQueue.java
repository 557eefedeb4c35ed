/*
 * Fixed-capacity circular byte queue in which writes append after writePos, reads consume from
 * readPos, and both wrap at the array end, with all three positions at -1 while it is empty.
 * Writes store only as many bytes as there is free space for and report that count. saveReadPos
 * marks a read position for restoreReadPos to rewind to, and each write calls validateSavedReadPos
 * to drop that mark once new data has overwritten it.
 */
package com.mirabex.media.utils;

import java.io.IOException;

public class ByteQueue
{
	private static final int SIZE = 8192;

	private byte[] buffer;
	private int readPos;
	/**
	 * Index of the last written byte, inclusive, so a queue holding one byte has readPos ==
	 * writePos.
	 */
	private int writePos;
	private int savedReadPos;

	public synchronized int available() {
		return getElementCount();
	}
	
	public ByteQueue(int size)
	{
		if (size < 1) {
			throw new IllegalArgumentException();
		}	
		buffer = new byte[size];
	
		readPos = -1;
		writePos = -1;
		savedReadPos = -1;
	}

	public ByteQueue()
	{
		this(SIZE);
	}

	public void write(byte[] b) throws IOException
		{
		write(b, 0, b.length);
		}	
	
	public int getElementCount()
	{
		if (readPos == -1)
			return 0;
		
		if (writePos >= readPos)
			return writePos - readPos + 1;
		
		// Wrapped case: with length 8, readPos 6 and writePos 1, the live bytes sit at 6, 7, 0 and
		// 1, and 8 + 1 - 5 gives 4.
		return buffer.length + 1 - (readPos - writePos);
	}
	
	public int getSize()
	{
		return buffer.length;
	}
	
	private int writeToBuffer(byte b)
	{
		if (buffer.length - getElementCount() > 0)
		{
			if (writePos == -1)
			{
				readPos = 0;
				writePos = 0;
				savedReadPos = -1;
			}
			else
			{
				if (writePos == buffer.length - 1)
					writePos = 0;
				else
					writePos++;
			}
			buffer[writePos] = b;
			validateSavedReadPos();
			return 1;
		}
		return 0;
	}
	
	private int readFromBuffer()
	{
		int count = getElementCount();
		
		if (count > 0)
		{
			int res = readPos;
			
			if (count == 1)
			{
				readPos = -1;
				writePos = -1;
				savedReadPos = -1;
			}
			else
			{	
				if (readPos == buffer.length - 1)
					readPos = 0;
				else
					readPos++;
			}
			return buffer[res];
		}
		return -1;
	}
	
	public synchronized int write(byte[] b, int off, int len )
	{
		int bufferSize = buffer.length - getElementCount();
		
		if (bufferSize == 0 || len <= 0)
			return 0;
		
		int length = Math.min(bufferSize, len);
		
		/* update write position */
		if (writePos == -1)
		{
			writePos = 0;
			readPos = 0;
			savedReadPos = -1;
		}
		else
		{	
			if (writePos == buffer.length - 1)
				writePos = 0;
			else
				writePos++;
		}
		
		/* Copying first part of data */
		int l = Math.min(buffer.length - writePos, length);
		System.arraycopy(b, off, buffer, writePos, l);
		writePos += l - 1;
		
		/* Copying wrapped-around part of data, if any */
		if (l < length)
		{
			System.arraycopy(b, off + l, buffer, 0, length - l);
			// Example: with length 8, writePos 5 and 4 bytes to store, writePos first becomes 6,
			// two bytes fill slots 6 and 7, the other two go to 0 and 1, and writePos ends at 1.
			writePos = length - l - 1;
		}
		validateSavedReadPos();
		return length;
	}
	
	public synchronized int write(int b) throws IOException
	{
		return writeToBuffer((byte) b);
	}
	
	public synchronized int read() throws IOException
	{
		return readFromBuffer();
	}
	
	public synchronized void clear()
	{
		readPos = -1;
		writePos = -1;
		savedReadPos = -1;
	}
	
	public synchronized int read(byte[] b, int off, int len)
	{
		int elementCount = getElementCount();
		
		if (elementCount == 0)
			return -1;		
		
		int length = Math.min(elementCount, len);
		
		
		/* Copying first part of data */
		int l = Math.min(length, buffer.length - readPos);
		System.arraycopy(buffer, readPos, b, off, l);
		readPos += l;		
		
		/* Copying wrapped-around part of data, if any */
		if (l < length)
		{
			System.arraycopy(buffer, 0, b, off + l, length - l);
			readPos = length - l;
		}
		
		if (readPos == buffer.length)
			readPos = 0;
		
		// Consuming every byte returns the queue to the empty -1 state, which also drops any saved
		// read position.
		if (length == elementCount)
		{
			readPos = -1;
			writePos = -1;
			savedReadPos = -1;
		}
		
		return length;						
	}
	
	public int read(byte[] b) throws IOException
		{
		return read(b, 0, b.length);
		}
	
	public long skip(long n) throws IOException
		{
		// Only counts from 1 to capacity minus 1 are honoured; larger counts skip nothing rather
		// than being capped.
		if (n > 0 && n < buffer.length)
			{
			int l = (int) n;
			// An empty queue skips nothing: read's -1 is not a count.
			return Math.max(read(new byte[l]), 0);
			}
		else
			{	
			return 0;
			}
	}
	
	private void validateSavedReadPos()
		{
		if (savedReadPos < 0)
			return;
		
		if (readPos == -1 || writePos == -1)
			{
			savedReadPos = -1;
			return;
			}
	
		if (writePos >= readPos)
			{
			// A mark is kept only while it lies outside the occupied span or equals readPos; once
			// writes wrap onto it, those bytes are gone and the mark is cleared.
			if (readPos < savedReadPos && savedReadPos <= writePos)
				savedReadPos = -1;
			}	
		else
			{
			if (savedReadPos <= writePos || readPos < savedReadPos)
				savedReadPos = -1;
			} 			
		}
	
	public synchronized void saveReadPos()
		{
		savedReadPos = readPos;
		}
	
	public synchronized boolean restoreReadPos()
		{
		// Rewinds only readPos, so bytes between the mark and the old readPos become readable
		// again; returns false when no mark is held.
		if (savedReadPos >= 0)
			{
			readPos = savedReadPos;
			return true;
			}
		
		return false;		
		}
}
