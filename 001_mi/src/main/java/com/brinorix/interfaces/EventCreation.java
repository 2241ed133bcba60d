package com.brinorix.interfaces;

import com.brinorix.data.EventBean;
import com.brinorix.util.DBAction;

/**
 * Records events (logons, report runs, changes, ...) in the event log.
 */
public interface EventCreation {

	public void createEvent(DBAction action, EventBean event) throws Exception;
}
