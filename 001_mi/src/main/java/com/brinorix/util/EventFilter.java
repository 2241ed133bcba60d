package com.brinorix.util;

import com.brinorix.data.EventBean;

/**
 * Chooses events read from the event log.
 */
public interface EventFilter {

	public boolean accept(EventBean event);
}
