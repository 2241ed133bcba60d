package com.brinorix.mi.util.background;

import java.io.Serializable;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Follows a {@link QueueItem} on the {@link ExecutionQueue}: it knows the item it listens to and
 * the state the item is in, and is told the result when the item completes.
 */
public abstract class QueueListener implements Serializable
{
	private static final long		serialVersionUID	= 1L;
	private static final Logger		log					= Logger.getLogger(QueueListener.class);

	private final UUID				uuid				= UUID.randomUUID();
	private final long				creationTime		= System.currentTimeMillis();
	private volatile UUID			queueItemUuid		= null;
	private volatile QueueItem.State	state			= QueueItem.State.Queued;
	private volatile Throwable		failure				= null;
	private transient QueueItem		queueItem			= null;

	/**
	 * Called when the item completes, with the item's result.
	 */
	public abstract void complete(Object result);

	/**
	 * Called when the item fails. The default only logs the failure.
	 */
	public void failure(Throwable cause)
	{
		log.error("Background item " + queueItemUuid + " failed: " + cause, cause);
	}

	/**
	 * Called when the item is cancelled. The default does nothing.
	 */
	public void cancelled()
	{
	}

	void attach(QueueItem item)
	{
		this.queueItem = item;
		this.queueItemUuid = item.getUUID();
		this.state = item.getState();
	}

	void setState(QueueItem.State state)
	{
		this.state = state;
	}

	void setFailure(Throwable failure)
	{
		this.failure = failure;
	}

	/** The id of this listener. */
	public UUID getUUID()
	{
		return uuid;
	}

	/** The id of the item this listener follows, or null before it is added to one. */
	public UUID getQueueItemUuid()
	{
		return queueItemUuid;
	}

	/** The state of the item this listener follows. */
	public QueueItem.State getState()
	{
		return state;
	}


	/** When this listener was created, in milliseconds. */
	public long getCreationTime()
	{
		return creationTime;
	}

	/** The item this listener follows, while it is in this process's queue. */
	public QueueItem getQueueItem()
	{
		return queueItem;
	}
}
