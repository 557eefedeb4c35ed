package com.mirabex.media;

import android.content.Context;

import com.axhive.logging.LogFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Passes a stream through and saves every byte read, ICY metadata included, to a file under the
 * app's external files dir "streams/"; the file name tells the metadata interval.
 */
public class AudioSaverStream
{
	private final InputStream in;
	private OutputStream out;

	public AudioSaverStream(InputStream in, Context context, String url, int metaDataOffset)
	{
		this.in = in;
		File dir = new File(context.getExternalFilesDir(null), "streams");
		dir.mkdirs();
		File file = new File(dir, "stream-" + System.currentTimeMillis() + "-metaint" + metaDataOffset + ".raw");
		try
		{
			out = new FileOutputStream(file);
			LogFactory.get().i(AudioSaverStream.class, "saving " + url + " to " + file);
		}
		catch (IOException e)
		{
			LogFactory.get().e(AudioSaverStream.class, "Can't save the stream to " + file, e);
		}
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		int read = in.read(b, off, len);
		if (read > 0 && out != null)
		{
			out.write(b, off, read);
		}
		return read;
	}

	/**
	 * Closes the file; the stream itself is its owner's to close.
	 */
	public void close() throws IOException
	{
		if (out != null)
		{
			out.close();
			out = null;
		}
	}
}
