package com.brinorix.mi.models.activityStream;

import java.math.BigDecimal;

/**
 * The activity stream of one piece of content, as far back as it has been loaded.
 */
public interface ActivityStreamModel {

	/**
	 * @return one of the ActivityStreamModelImpl.ContentType names
	 */
	public String getContentType();

	public Integer getContentId();

	public Integer getParentContentId();

	/**
	 * @return the GMT date and time (yyyyMMddhhmmss) from which activity has been loaded
	 */
	public BigDecimal getEarliestRecord();

	public void setEarliestRecord(BigDecimal earliestRecord);

	/**
	 * @return the GMT date and time (yyyyMMddhhmmss) the content was created, or null
	 */
	public BigDecimal getContentCreationDate();

	public CommunityModel getCommunityPersonList();
}
