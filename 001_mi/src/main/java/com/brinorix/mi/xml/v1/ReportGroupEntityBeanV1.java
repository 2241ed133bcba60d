/*
 * Holds one placement of an entity on a report group as a serializable bean. All eight private
 * fields start as null, and each is set and read only through its own accessor pair, with no
 * checks or conversions.
 */
package com.brinorix.mi.xml.v1;

import java.io.Serializable;
import java.sql.Date;

/**
 * An entity (report or sub-tab) placed on a dashboard tab in a version 1 export file.
 */
public class ReportGroupEntityBeanV1 implements Serializable {

	/**
	 * This field and sequenceNumber are not range-checked, so null, zero or duplicate positions
	 * pass through unchanged.
	 */
	private Integer columnNumber = null;
	private Integer entityId = null;
	private String entityTypeCode = null;
	private Integer groupId = null;
	private Integer portalHeight = null;
	private String portletStatusCode = null;
	private Integer sequenceNumber = null;
	/**
	 * The setter keeps the caller's java.sql.Date object, which is mutable, so later changes to
	 * that object show here.
	 */
	private Date startDate = null;

	public Integer getColumnNumber() {
		return columnNumber;
	}

	public void setColumnNumber(Integer columnNumber) {
		this.columnNumber = columnNumber;
	}

	public Integer getEntityId() {
		return entityId;
	}

	public void setEntityId(Integer entityId) {
		this.entityId = entityId;
	}

	public String getEntityTypeCode() {
		return entityTypeCode;
	}

	public void setEntityTypeCode(String entityTypeCode) {
		this.entityTypeCode = entityTypeCode;
	}

	public Integer getGroupId() {
		return groupId;
	}

	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}

	public Integer getPortalHeight() {
		return portalHeight;
	}

	public void setPortalHeight(Integer portalHeight) {
		this.portalHeight = portalHeight;
	}

	public String getPortletStatusCode() {
		return portletStatusCode;
	}

	public void setPortletStatusCode(String portletStatusCode) {
		this.portletStatusCode = portletStatusCode;
	}

	public Integer getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(Integer sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

}
