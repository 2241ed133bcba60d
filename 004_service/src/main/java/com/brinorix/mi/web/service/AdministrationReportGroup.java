/*
 * Holds one report group as a mutable bean: an id, name, description, status, type and publish
 * UUID, plus two lists of reports. It has only the default constructor and one get/set pair per
 * field, which is the shape the stub's Axis bean serializer and deserializer use when they map
 * this class to the type AdministrationReportGroup in the AdministrationService namespace.
 */
package com.brinorix.mi.web.service;

import java.io.Serializable;

/**
 * A report group (dashboard tab or category) as exchanged by the administration web service.
 */
public class AdministrationReportGroup implements Serializable {

	private Integer reportGroupId;
	private String reportGroupName;
	private String groupDescription;
	private String reportGroupStatus;
	private String reportGroupType;
	private String publishUUID;
	/**
	 * Reports named by id only; nothing here keeps this list in step with groupReports, so the two
	 * may differ in length or content.
	 */
	private Integer[] associatedReports;
	private AdministrationReport[] groupReports;

	public Integer getReportGroupId() {
		return reportGroupId;
	}

	public void setReportGroupId(Integer reportGroupId) {
		this.reportGroupId = reportGroupId;
	}

	public String getReportGroupName() {
		return reportGroupName;
	}

	public void setReportGroupName(String reportGroupName) {
		this.reportGroupName = reportGroupName;
	}

	public String getGroupDescription() {
		return groupDescription;
	}

	public void setGroupDescription(String groupDescription) {
		this.groupDescription = groupDescription;
	}

	public String getReportGroupStatus() {
		return reportGroupStatus;
	}

	public void setReportGroupStatus(String reportGroupStatus) {
		this.reportGroupStatus = reportGroupStatus;
	}

	public String getReportGroupType() {
		return reportGroupType;
	}

	public void setReportGroupType(String reportGroupType) {
		this.reportGroupType = reportGroupType;
	}

	public String getPublishUUID() {
		return publishUUID;
	}

	public void setPublishUUID(String publishUUID) {
		this.publishUUID = publishUUID;
	}

	public Integer[] getAssociatedReports() {
		return associatedReports;
	}

	public void setAssociatedReports(Integer[] associatedReports) {
		this.associatedReports = associatedReports;
	}

	public AdministrationReport[] getGroupReports() {
		return groupReports;
	}

	public void setGroupReports(AdministrationReport[] groupReports) {
		this.groupReports = groupReports;
	}

}
