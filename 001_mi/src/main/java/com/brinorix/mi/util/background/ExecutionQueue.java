package com.brinorix.mi.util.background;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * The queue of background work of this server: reports run in the background, broadcasts and
 * notifications. Items run on a fixed number of worker threads in the order they are queued; an
 * item leaves the queue when it has finished or been removed.
 */
public class ExecutionQueue
{
	private static final Logger			log				= Logger.getLogger(ExecutionQueue.class);

	/** The number of items run at the same time. */
	public static final int				DEFAULT_THREADS	= 4;

	private static ExecutionQueue		instance		= null;

	private final Map<UUID, QueueItem>	items			= new LinkedHashMap<UUID, QueueItem>();
	private final Map<UUID, Future<?>>	futures			= new LinkedHashMap<UUID, Future<?>>();
	private final ExecutorService		executor;

	private ExecutionQueue(int threads)
	{
		final AtomicInteger count = new AtomicInteger();
		executor = Executors.newFixedThreadPool(threads, new ThreadFactory()
		{
			public Thread newThread(Runnable r)
			{
				Thread t = new Thread(r, "ExecutionQueue-" + count.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		});
	}

	/**
	 * The queue of this server, created on first use.
	 */
	public static synchronized ExecutionQueue getInstance()
	{
		if (instance == null)
			instance = new ExecutionQueue(DEFAULT_THREADS);
		return instance;
	}

	/**
	 * Queues an item to run as soon as a worker is free.
	 */
	public void enqueueItem(final QueueItem item)
	{
		synchronized (this)
		{
			items.put(item.getUUID(), item);
			futures.put(item.getUUID(), executor.submit(new Runnable()
			{
				public void run()
				{
					runItem(item);
				}
			}));
		}
		log.debug("Queued background item " + item.getUUID() + " (" + item.getDescription() + ")");
	}

	private void runItem(QueueItem item)
	{
		try
		{
			item.run();
		}
		finally
		{
			synchronized (this)
			{
				items.remove(item.getUUID());
				futures.remove(item.getUUID());
			}
		}
	}

	/**
	 * The items queued or running, by id.
	 */
	public synchronized Map<UUID, QueueItem> getAllItems()
	{
		return Collections.unmodifiableMap(new LinkedHashMap<UUID, QueueItem>(items));
	}

	/**
	 * Removes an item from the queue, cancelling it; a running item's worker is interrupted.
	 *
	 * @throws BackgroundCancellationException when the item is not queued or running
	 */
	public void removeQueueItem(UUID itemUuid)
	{
		QueueItem item;
		Future<?> future;
		synchronized (this)
		{
			item = items.remove(itemUuid);
			future = futures.remove(itemUuid);
		}
		if (item == null || !item.cancel())
			throw new BackgroundCancellationException("Background item " + itemUuid + " is not queued or running");
		if (future != null)
			future.cancel(true);
	}

	/**
	 * Runs a queued item at once on a thread of its own, ahead of the items before it.
	 */
	public void runItemNow(UUID itemUuid)
	{
		final QueueItem item;
		synchronized (this)
		{
			item = items.get(itemUuid);
		}
		if (item == null || item.getState() != QueueItem.State.Queued)
			return;
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				runItem(item);
			}
		}, "ExecutionQueue-now");
		t.setDaemon(true);
		t.start();
	}
}
