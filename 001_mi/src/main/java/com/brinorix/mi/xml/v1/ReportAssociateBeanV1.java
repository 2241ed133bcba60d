/*
 * Serializable holder for one report association of a version 1 export file, giving the ids of the
 * parent and child reports, the association's own id, and a list of ReportAssociateFieldBeanV1
 * entries that each link a parent field to a child filter. ReportExportBeanV1 keeps these in its
 * related reports list and also uses them as keys of its subQueries map, where each is paired with
 * an exported report.
 */
package com.brinorix.mi.xml.v1;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A report association (sub-query or related report) with its linking fields in a version 1 export file.
 */
public class ReportAssociateBeanV1 implements Serializable {

	/**
	 * Each field bean carries its own associationId, which ties it back to an association, and
	 * nothing in this class keeps the two values in step.
	 */
	private Integer associationId = null;
	private Integer broadcastId = null;
	private Integer childReportId = null;
	private Integer hyperlinkFieldId = null;
	private Integer parentReportId = null;
	private String placementCode = null;
	/**
	 * The list starts empty rather than null, so callers can add to it without a check, and
	 * setReportAssociateFields replaces the list object itself.
	 */
	private ArrayList<ReportAssociateFieldBeanV1> reportAssociateFields = new ArrayList<ReportAssociateFieldBeanV1>();
	private String rltshpTypeCode = null;
	private Integer sortOrder = null;

	public Integer getAssociationId() {
		return associationId;
	}

	public void setAssociationId(Integer associationId) {
		this.associationId = associationId;
	}

	public Integer getBroadcastId() {
		return broadcastId;
	}

	public void setBroadcastId(Integer broadcastId) {
		this.broadcastId = broadcastId;
	}

	public Integer getChildReportId() {
		return childReportId;
	}

	public void setChildReportId(Integer childReportId) {
		this.childReportId = childReportId;
	}

	public Integer getHyperlinkFieldId() {
		return hyperlinkFieldId;
	}

	public void setHyperlinkFieldId(Integer hyperlinkFieldId) {
		this.hyperlinkFieldId = hyperlinkFieldId;
	}

	public Integer getParentReportId() {
		return parentReportId;
	}

	public void setParentReportId(Integer parentReportId) {
		this.parentReportId = parentReportId;
	}

	public String getPlacementCode() {
		return placementCode;
	}

	public void setPlacementCode(String placementCode) {
		this.placementCode = placementCode;
	}

	public ArrayList<ReportAssociateFieldBeanV1> getReportAssociateFields() {
		return reportAssociateFields;
	}

	public void setReportAssociateFields(ArrayList<ReportAssociateFieldBeanV1> reportAssociateFields) {
		this.reportAssociateFields = reportAssociateFields;
	}

	public String getRltshpTypeCode() {
		return rltshpTypeCode;
	}

	public void setRltshpTypeCode(String rltshpTypeCode) {
		this.rltshpTypeCode = rltshpTypeCode;
	}

	public Integer getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}

}
