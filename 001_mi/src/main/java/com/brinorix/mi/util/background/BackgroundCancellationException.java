package com.brinorix.mi.util.background;

/**
 * Thrown when a queued background item cannot be cancelled, because it has already finished or
 * is no longer known to the queue.
 */
public class BackgroundCancellationException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public BackgroundCancellationException(String message)
	{
		super(message);
	}
}
