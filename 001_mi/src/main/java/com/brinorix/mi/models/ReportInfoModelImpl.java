package com.brinorix.mi.models;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.util.PersonCache;
import com.brinorix.util.i4DateTime;

import java.util.Map;

/**
 * Summary of a report for its information panel: name, description, folder, owner, last change and how often it was viewed.
 */
public class ReportInfoModelImpl {

	private Integer contentId = null;
	private String contentType = null;
	private String name = null;
	private String description = null;
	private String categoryCode = null;
	private String subCategoryCode = null;
	private Integer ownerId = null;
	private String ownerName = null;
	private Integer lastModifierId = null;
	private String lastModifierName = null;
	private String lastModifiedDate = null;
	private Integer hitCount = null;

	/**
	 * @param rwb the report
	 * @param sb the current session
	 * @param nameMap names of people already loaded, keyed by their id
	 */
	public ReportInfoModelImpl(ReportWrapperBean rwb, SessionBean sb, Map<Integer, String> nameMap) {
		ReportHeaderBean header = rwb.getReportHeader();
		contentId = rwb.getReportId();
		contentType = "REPORT";
		name = TranslationCache.getInstance(sb).getReportName(header.getPublishUUID(), header.getReportName());
		description = header.getReportDescription();
		categoryCode = header.getCategoryCode();
		subCategoryCode = header.getSubCategoryCode();
		ownerId = header.getIpOwner() != null ? header.getIpOwner() : header.getIpCreator();
		ownerName = nameMap != null && nameMap.get(ownerId) != null ? nameMap.get(ownerId) : personName(ownerId);
		lastModifierId = header.getIpLastModifier();
		lastModifierName = nameMap != null && nameMap.get(lastModifierId) != null ? nameMap.get(lastModifierId) : personName(lastModifierId);
		if (header.getLastModifiedGMTDateTime() != null) {
			lastModifiedDate = sb.makeDateFormatter().format(i4DateTime.getAsCalendar(header.getLastModifiedGMTDateTime(), "GMT").getTime());
		}
		hitCount = header.getHitCount();
	}

	private static String personName(Integer ipPerson) {
		if (ipPerson == null) {
			return null;
		}
		return PersonCache.getFullName(null, ipPerson);
	}

	public Integer getContentId() {
		return contentId;
	}

	public String getContentType() {
		return contentType;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getCategoryCode() {
		return categoryCode;
	}

	public String getSubCategoryCode() {
		return subCategoryCode;
	}

	public Integer getOwnerId() {
		return ownerId;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public Integer getLastModifierId() {
		return lastModifierId;
	}

	public String getLastModifierName() {
		return lastModifierName;
	}

	/**
	 * @return when the content was last changed, in the user's date format
	 */
	public String getLastModifiedDate() {
		return lastModifiedDate;
	}

	public Integer getHitCount() {
		return hitCount;
	}
}
