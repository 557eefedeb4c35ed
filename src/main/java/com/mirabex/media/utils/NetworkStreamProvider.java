/*
 * Opens an audio source and serves reads from it: an HTTP connection when the address has a colon
 * after its first character, or else a local file. tryCreateStream connects, records the ICY
 * metadata interval and the content type, and retries failed attempts after a pause. read,
 * closeStream and clearStream then act on the stream it set. When the tester service enables
 * stream saving at connect time, reads go through an AudioSaverStream that wraps the opened
 * stream.
 */
package com.mirabex.media.utils;

import android.content.Context;

import com.mirabex.media.AudioSaverStream;
import com.axhive.logging.LogFactory;
import com.axhive.utils.TesterServiceAccessor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class NetworkStreamProvider implements ReconnectingStreamProvider
{
	private static final boolean DEBUG = false;
	
	private static final boolean SET_EMPTY_USER_AGENT = false;
	private static final boolean SET_TK5_USER_AGENT = false;

	private static final int CONNECTION_TIMEOUT = 10000;
	private static final int RECONNECTION_TIMEOUT = 2000;

	private InputStream stream = null;

	private String contentType;
	private Object contentTypeLocker = new Object();

	private int maxErrors;
	private int nowErrors;
	/**
	 * Counts successful connections, the first one included, and is never reset.
	 */
	private int reconnections;

	private boolean saveStream;
	private AudioSaverStream saverStream = null;
	private Context context;

	private int metaDataOffset;
	private String url;

	public NetworkStreamProvider(String urlName, int maxErr, Context context)
	{	
		url = urlName;
		maxErrors = maxErr;	
		this.context = context;

		metaDataOffset = 0;
		nowErrors = 0;
		reconnections = 0;
	}

	@Override
	public boolean tryCreateStream()
	{
		boolean res = false;
		boolean finished = false;
		// Retries until a connection succeeds or the failure count reaches maxErrors. A success
		// resets the count, so each outage gets maxErrors attempts.
		while (!finished)
		{
			long currentTime = Calendar.getInstance().getTimeInMillis();
			
			try
			{
				if (url.indexOf(':') > 0)
				{
					LogFactory.get().i(NetworkStreamProvider.class, "before opening stream");
					URL url = new URL(this.url);
					URLConnection connection = url.openConnection();

					// Asks an ICY server to interleave metadata into the audio; the icy-metaint
					// response header then gives the number of audio bytes between metadata
					// blocks.
					connection.addRequestProperty("Icy-MetaData", "1");

					connection.setConnectTimeout(CONNECTION_TIMEOUT);
					connection.setReadTimeout(CONNECTION_TIMEOUT);

					connection.connect();
					
					Map<String, List<String>> headers = connection.getHeaderFields();
					// Servers that omit the header get offset 0; a non-numeric value throws and
					// counts as a failed attempt.
					if (headers != null && headers.containsKey("icy-metaint"))
						setMetaDataOffset(Integer.parseInt(headers.get("icy-metaint").get(0)));
					else
						setMetaDataOffset(0);

					/* get content type */
					String contentType = connection.getContentType();
					if (contentType == null)
						contentType = "UnknownContentType";
					setContentType(contentType);

					stream = connection.getInputStream();
				}
				else
				{
					//if a file path is passed, read from the local file
					stream = new FileInputStream(url);
					// Local files never set the metadata offset, so it keeps the value from the
					// last network connection, or 0 at first.
					setContentType(URLConnection.guessContentTypeFromName(url));
				}

				res = true;
				finished = true;
				nowErrors = 0;

				reconnections++;

				LogFactory.get().i(NetworkStreamProvider.class,
						"Connected to stream success. Metadata offset : " + metaDataOffset +
						", Content type : " + contentType +
						", url :" + url);

				saveStream = TesterServiceAccessor.get().isSaveStreamEnabled();
				if (saveStream)
				{
					if (saverStream != null)
						saverStream.close();

					saverStream = new AudioSaverStream(stream, context, this.url, getMetaDataOffset());
				}
			}
			catch (Exception e)
			{
				LogFactory.get().e(NetworkReconectingStream.class, "Can`t connect to url=" + url, e);

				stream = null;
				res = false;

				nowErrors++;

				// With maxErrors of 0 or less, the first failure already ends the loop.
				if (nowErrors >= maxErrors)
				{

					LogFactory.get().i(NetworkStreamProvider.class, "too many errors");
					finished = true;
				}
				else
				{
					LogFactory.get().i(NetworkStreamProvider.class, "reconnecting");

					long delta = Calendar.getInstance().getTimeInMillis() - currentTime;
					// Pads each failed attempt to at least RECONNECTION_TIMEOUT: a failure after
					// 500 ms sleeps 1500 ms, while one that took 10 s retries at once.
					if (delta < RECONNECTION_TIMEOUT)
					{
						try
						{
							Thread.sleep(RECONNECTION_TIMEOUT - delta);
						}
						catch (InterruptedException e1)
						{
							LogFactory.get().e(NetworkReconectingStream.class, "Interrupted while reconnecting", e1);
							res = false;
							finished = true;
						}
					}
				}
			}
		} 

		return res;
	}

	@Override
	public synchronized int read(byte[] b, int off, int len) throws Exception
	{ 
		// The saving choice made at the last successful connection decides which stream is read;
		// read is synchronized with closeStream on this object.
		if (saveStream)
			return saverStream.read(b, off, len);
		
		return stream.read(b, off, len);
	}

	@Override
	public synchronized void closeStream() throws IOException
	{
		if (saveStream && saverStream != null)
		{
			saverStream.close();
			saverStream = null;
		}

		// stream stays non-null after closing; only clearStream marks it absent for isStreamClear.
		if (stream != null)
		{
			stream.close();
		}
	}

	@Override
	public void clearStream()
	{
		stream = null;
	}

	@Override
	public boolean isStreamClear()
	{
		return stream == null;
	}
	
	@Override
	public int getMetaDataOffset()
	{
		return metaDataOffset;
	}

	private void setMetaDataOffset(int offset)
	{
		this.metaDataOffset = offset;
	}

	@Override
	public int getReconnectionsCount()
	{	
		return reconnections;
	}

	@Override
	public String getContentType()
	{
		synchronized (contentTypeLocker)
		{
			return contentType;
		}
	}

	public void setContentType(String type)
	{
		synchronized (contentTypeLocker)
		{
			contentType = type;
		}
	}
}
