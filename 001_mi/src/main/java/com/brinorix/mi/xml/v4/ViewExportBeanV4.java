package com.brinorix.mi.xml.v4;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A view in a version 4 export file, with its view-level filters.
 */
public class ViewExportBeanV4 implements Serializable {

	private String businessDescription = null;
	private int id;
	private String publishUUID = null;
	private int sourceId;
	private String sourceName = null;
	private String viewDescription = null;
	private ArrayList<ReportFilterExportBeanV4> viewLevelFilters = new ArrayList<ReportFilterExportBeanV4>();
	private boolean cached;

	public String getBusinessDescription() {
		return businessDescription;
	}

	public void setBusinessDescription(String businessDescription) {
		this.businessDescription = businessDescription;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPublishUUID() {
		return publishUUID;
	}

	public void setPublishUUID(String publishUUID) {
		this.publishUUID = publishUUID;
	}

	public int getSourceId() {
		return sourceId;
	}

	public void setSourceId(int sourceId) {
		this.sourceId = sourceId;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getViewDescription() {
		return viewDescription;
	}

	public void setViewDescription(String viewDescription) {
		this.viewDescription = viewDescription;
	}

	public ArrayList<ReportFilterExportBeanV4> getViewLevelFilters() {
		return viewLevelFilters;
	}

	public void setViewLevelFilters(ArrayList<ReportFilterExportBeanV4> viewLevelFilters) {
		this.viewLevelFilters = viewLevelFilters;
	}

	public boolean isCached() {
		return cached;
	}

	public void setCached(boolean cached) {
		this.cached = cached;
	}

}
