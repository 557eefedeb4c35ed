/*
 * Hands each read() to a pooled daemon thread and waits on its Future, so the caller can be
 * interrupted even when read() blocks without responding to interrupts. Exceptions from read() are
 * unwrapped and rethrown with their own type.
 */
package com.mirabex.media;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Runs a blocking read so that an interrupt of the waiting thread ends the wait: get() then throws
 * InterruptedException and the read itself is interrupted.
 */
public abstract class InterruptableRead<T, E extends Exception>
{
	/**
	 * A cached pool reuses idle threads, and daemon threads do not keep the process alive.
	 */
	private static final ExecutorService readers = Executors.newCachedThreadPool(new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable runnable)
		{
			Thread thread = new Thread(runnable, "interruptableRead");
			thread.setDaemon(true);
			return thread;
		}
	});

	protected abstract T read() throws E;

	@SuppressWarnings("unchecked")
	public T get() throws E, InterruptedException
	{
		Future<T> result = readers.submit(new Callable<T>()
		{
			@Override
			public T call() throws Exception
			{
				return read();
			}
		});
		try
		{
			return result.get();
		}
		catch (InterruptedException e)
		{
			// cancel(true) interrupts the reader thread; the read may still finish, but its result
			// is dropped.
			result.cancel(true);
			throw e;
		}
		catch (ExecutionException e)
		{
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
			{
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error)
			{
				throw (Error) cause;
			}
			// read() declares only E, so any other cause here is an E and the cast holds.
			throw (E) cause;
		}
	}
}
