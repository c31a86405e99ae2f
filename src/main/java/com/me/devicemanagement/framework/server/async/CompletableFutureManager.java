/*
 * Runs a batch of Callables asynchronously and gathers their results once, waiting up to a
 * configured timeout. Each task becomes a CompletableFuture in a shared list, and waitForAll waits
 * on the whole list together. On timeout it can cancel unfinished futures, and it returns results
 * only from futures that finished normally. An instance can wait only once, after which the
 * builder's executor is shut down and the list cleared.
 */
package com.me.devicemanagement.framework.server.async;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

public final class CompletableFutureManager<T>
{
	private final ExecutorService executor;
	private final long timeout;
	private final TimeUnit unit;
	private final boolean shouldInterruptOnTimeout;
	/**
	 * Set by waitForAll, so a second call fails in checkIsUsed.
	 */
	private boolean isUsed;
	private final List<CompletableFuture<T>> futures;
	
	private CompletableFutureManager(final Builder<T> builder)
	{
		futures = new ArrayList<>();
		executor = builder.executor;
		timeout = builder.timeout;
		unit = builder.unit;
		shouldInterruptOnTimeout = builder.shouldInterruptOnTimeout;
		isUsed = false;
	}
	
	public static <T> Builder<T> newBuilder()
	{
		return new Builder<>();
	}
	
	public List<T> waitForAll() throws CompletionException, InterruptedException
	{
		checkIsUsed();
		isUsed = true;
		// allOf completes when every future has completed, and completes exceptionally if any one
		// fails, which makes get throw ExecutionException.
		final CompletableFuture<Void> allFutures = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
		List<T> futureResults;
		try
		{
			allFutures.get(timeout, unit);
		}
		catch (TimeoutException ex)
		{
			if (shouldInterruptOnTimeout)
			{
				// cancel completes a future exceptionally, so cancelled tasks are dropped by the
				// filter below.
				futures.stream()
						.filter(f -> !f.isDone())
						.forEach(f -> f.cancel(true));
			}
		}
        catch(ExecutionException ex)
        {
            throw new CompletionException(ex);
        }
        finally
        {
			// Collect whatever has completed so far, even when an exception is propagating
			futureResults = futures.parallelStream()
					.filter(f -> f.isDone() && !f.isCompletedExceptionally())
					.map(CompletableFuture::join)
					.collect(Collectors.toList());
			shutdown();
        }
		return futureResults;
    }

	public void runAsyncWithExecutor(final Callable<T> callable, final ExecutorService executor)
	{
		// Checked exceptions are wrapped so the supplier can rethrow them. Tasks run on the
		// executor argument, not the one from the builder.
		final CompletableFuture<T> future = CompletableFuture.supplyAsync(() ->
		{
			try
			{
				return callable.call();
			}
			catch (Exception ex)
			{
				throw new CompletionException(ex);
			}
		}, executor).exceptionally(this::handleExceptions);
		futures.add(future);
	}
	
	private void checkIsUsed()
	{
		if (isUsed)
		{
			throw new IllegalStateException("This CompletableFutureManager instance has already been used");
		}
	}
	
	public void shutdown()
	{
		if (executor != null)
		{
			executor.shutdown();
		}
		// Clears the futures, so a later waitForAll sees none.
		futures.clear();
	}
	
	/**
	 * Rethrowing keeps a failed future completed exceptionally.
	 */
	private T handleExceptions(final Throwable throwable)
	{
		throw new CompletionException(throwable);
	}
	
	public static final class Builder<T>
	{
		private ExecutorService executor;
		private long timeout;
		private TimeUnit unit;
		private boolean shouldInterruptOnTimeout;
		
		private Builder()
		{
			// Defaults: one worker thread, a one-minute wait, and no cancellation on timeout.
			executor = Executors.newSingleThreadExecutor();
			timeout = 1L;
			unit = TimeUnit.MINUTES;
			shouldInterruptOnTimeout = false;
		}
		
		public Builder<T> setExecutor(ExecutorService executor)
		{
			this.executor = executor;
			return this;
		}
		
		public Builder<T> setTimeout(long timeout, TimeUnit unit)
		{
			this.timeout = timeout;
			this.unit = unit;
			return this;
		}
		
		public Builder<T> setShouldInterruptOnTimeout(boolean shouldInterruptOnTimeout)
		{
			this.shouldInterruptOnTimeout = shouldInterruptOnTimeout;
			return this;
		}
		
		public CompletableFutureManager<T> build()
		{
			return new CompletableFutureManager<T>(this);
		}
	}
}
