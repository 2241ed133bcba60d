package com.brinorix.mi.util.background;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * A unit of work run by the {@link ExecutionQueue}. Subclasses do the work in {@link #execute()};
 * the item keeps its state and tells its listeners when it starts, completes, fails or is
 * cancelled.
 */
public abstract class QueueItem implements Runnable
{
	private static final Logger	log	= Logger.getLogger(QueueItem.class);

	/**
	 * The states of a queued item.
	 */
	public static enum State
	{
		Queued, Running, Complete, Failure, Cancelled
	}

	private final UUID					uuid			= UUID.randomUUID();
	private final long					creationTime	= System.currentTimeMillis();
	private final List<QueueListener>	listeners		= new ArrayList<QueueListener>();
	private volatile State				state			= State.Queued;
	private volatile long				startTime		= 0;
	private volatile long				endTime			= 0;
	private volatile Object				result			= null;

	/**
	 * Does the work of the item.
	 *
	 * @return the result handed to the listeners
	 */
	protected abstract Object execute() throws Exception;

	/**
	 * A short description of the item, shown where queued items are listed.
	 */
	public String getDescription()
	{
		return getClass().getSimpleName();
	}

	public void run()
	{
		synchronized (this)
		{
			if (state != State.Queued)
				return;
			startTime = System.currentTimeMillis();
			changeState(State.Running);
		}
		try
		{
			Object value = execute();
			List<QueueListener> current;
			synchronized (this)
			{
				if (state == State.Cancelled)
					return;
				result = value;
				endTime = System.currentTimeMillis();
				changeState(State.Complete);
				current = new ArrayList<QueueListener>(listeners);
			}
			for (QueueListener l : current)
			{
				try
				{
					l.complete(value);
				}
				catch (Exception e)
				{
					log.error("Listener " + l.getUUID() + " of " + uuid + " failed: " + e, e);
				}
			}
		}
		catch (Throwable t)
		{
			List<QueueListener> current;
			synchronized (this)
			{
				if (state == State.Cancelled)
					return;
				endTime = System.currentTimeMillis();
				changeState(State.Failure);
				current = new ArrayList<QueueListener>(listeners);
			}
			for (QueueListener l : current)
			{
				l.setFailure(t);
				l.failure(t);
			}
		}
	}

	/**
	 * Marks the item cancelled and tells its listeners. An item that has already finished stays as
	 * it is.
	 *
	 * @return true when the item was cancelled
	 */
	public boolean cancel()
	{
		List<QueueListener> current;
		synchronized (this)
		{
			if (state == State.Complete || state == State.Failure || state == State.Cancelled)
				return false;
			endTime = System.currentTimeMillis();
			changeState(State.Cancelled);
			current = new ArrayList<QueueListener>(listeners);
		}
		for (QueueListener l : current)
			l.cancelled();
		return true;
	}

	private void changeState(State newState)
	{
		state = newState;
		for (QueueListener l : listeners)
			l.setState(newState);
	}

	/**
	 * Adds a listener. A listener added after the item has completed is told the result at once.
	 */
	public void addListener(QueueListener listener)
	{
		boolean done;
		synchronized (this)
		{
			listeners.add(listener);
			listener.attach(this);
			done = state == State.Complete;
		}
		if (done)
			listener.complete(result);
	}


	/**
	 * Puts a new listener in the place of an old one, for example to deliver the result of a
	 * running report somewhere else.
	 */
	public void replaceListener(QueueListener oldListener, QueueListener newListener)
	{
		synchronized (this)
		{
			if (oldListener != null)
				listeners.remove(oldListener);
		}
		addListener(newListener);
	}


	public UUID getUUID()
	{
		return uuid;
	}

	public State getState()
	{
		return state;
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	public long getStartTime()
	{
		return startTime;
	}


}
