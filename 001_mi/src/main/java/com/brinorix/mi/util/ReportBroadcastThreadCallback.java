package com.brinorix.mi.util;

/**
 * Told when a report broadcast thread starts and finishes its work, so the broadcast can limit
 * and wait for the threads it runs.
 */
public interface ReportBroadcastThreadCallback
{
	/**
	 * Called by the thread before it starts its work.
	 */
	public void threadStarted(Thread thread);

	/**
	 * Called by the thread when its work is over, whether or not it succeeded.
	 */
	public void threadFinished(Thread thread);
}
