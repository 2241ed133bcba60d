package com.brinorix.mi.models;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.util.i4DateTime;

import java.util.Map;

/**
 * Summary of a report for its information panel: name, description, folder, owner, last change and how often it was viewed.
 */
public class ReportInfoModelImpl extends AbstractContentInfoModel {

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
}
