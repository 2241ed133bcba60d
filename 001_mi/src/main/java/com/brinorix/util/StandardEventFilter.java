package com.brinorix.util;

import java.util.List;

import com.brinorix.data.EventBean;

/**
 * Accepts the events that match every criterion given (null criteria match everything).
 */
public class StandardEventFilter implements EventFilter {

	private final String eventTypeCode;
	private final String eventCode;
	private final Integer ipSource;
	private final List<Integer> referenceIds;
	private final List<String> eventCodes;

	/**
	 * @param eventTypeCode the type of event (e.g. REPORT)
	 * @param eventCode the event (e.g. RPTRUN)
	 * @param ipSource the person who caused it
	 * @param referenceIds the content it refers to (ReferenceId)
	 * @param eventCodes events of any of these codes
	 */
	public StandardEventFilter(String eventTypeCode, String eventCode, Integer ipSource, List<Integer> referenceIds,
			List<String> eventCodes) {
		this.eventTypeCode = eventTypeCode;
		this.eventCode = eventCode;
		this.ipSource = ipSource;
		this.referenceIds = referenceIds;
		this.eventCodes = eventCodes;
	}

	public boolean accept(EventBean event) {
		if (eventTypeCode != null && !eventTypeCode.equals(event.getEventTypeCode())) return false;
		if (eventCode != null && !eventCode.equals(event.getEventCode())) return false;
		if (ipSource != null && !ipSource.equals(event.getIpSource())) return false;
		if (referenceIds != null && !referenceIds.contains(event.getReferenceId())) return false;
		if (eventCodes != null && !eventCodes.contains(event.getEventCode())) return false;
		return true;
	}
}
