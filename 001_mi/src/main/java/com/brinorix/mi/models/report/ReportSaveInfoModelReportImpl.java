/*
 * Reads each save setting from the wrapped report when asked, and caches nothing. Most values come
 * from the report header. The export and access-filter settings come from the report's mapped
 * REPORT formats, the refresh schedule comes from the report's refresh, and data-source
 * availability comes from the view cache. Each getter therefore reflects the report as it stands
 * at the time of the call.
 */
package com.brinorix.mi.models.report;

import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.EntityBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.models.AccessLevelModel;
import com.brinorix.mi.models.AccessLevelModelImpl;
import com.brinorix.mi.models.FrequencyScheduleModel;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.util.PersonCache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The save settings of a report as it stands, for the save dialog.
 */
public class ReportSaveInfoModelReportImpl implements ReportSaveInfoModel {
	private static final Logger log = Logger.getLogger(ReportSaveInfoModelReportImpl.class.getName());

	private final ReportWrapperBean rwb;
	private final SessionBean sb;

	/**
	 * @param rwb the report
	 * @param sb the current session
	 */
	public ReportSaveInfoModelReportImpl(ReportWrapperBean rwb, SessionBean sb) {
		this.rwb = rwb;
		this.sb = sb;
	}

	private ReportHeaderBean header() {
		return rwb.getReportHeader();
	}

	/**
	 * Looks up keys such as "REPORT||EXPORTCSV" for code EXPORTCSV, and turns an empty value into
	 * null so that an empty setting reads the same as a missing one.
	 */
	private String reportFormat(String code) {
		String value = rwb.getMappedFormat("REPORT||" + code);
		return value == null || value.length() == 0 ? null : value;
	}

	@Override
	public String getReportName() {
		return header().getReportName();
	}

	@Override
	public String getReportDescription() {
		return header().getReportDescription();
	}

	@Override
	public String getCategoryCode() {
		return header().getCategoryCode();
	}

	@Override
	public String getSubCategoryCode() {
		return header().getSubCategoryCode();
	}

	/**
	 * @return the report's tags, each as code and description
	 */
	@Override
	public List<Map<String, Object>> getTagCodes() {
		// A new list is built on every call, and it stays empty when the header has no tags. Each
		// tag value is cast to RefCodeUtilBean, with value2 used as the code and value3 as the
		// description.
		List<Map<String, Object>> tags = new ArrayList<Map<String, Object>>();
		if (header().getTags() != null) {
			for (Object o : header().getTags().values()) {
				RefCodeUtilBean tag = (RefCodeUtilBean) o;
				Map<String, Object> entry = new LinkedHashMap<String, Object>();
				entry.put("code", tag.getValue2());
				entry.put("description", tag.getValue3());
				tags.add(entry);
			}
		}
		return tags;
	}

	@Override
	public String getAccessCode() {
		return header().getExternalAccessCode();
	}

	/**
	 * @return false for a report listed only in its header and footer (HEADERFOOTER)
	 */
	@Override
	public boolean isDisplayedOnBrowsePage() {
		// Any display method other than HEADERFOOTER counts as shown, null included. For example,
		// DASHBOARD gives true here and true below, HEADERFOOTER gives false for both, and null
		// gives true and false.
		return !"HEADERFOOTER".equals(header().getDisplayMethodCode());
	}

	@Override
	public boolean isDisplayedOnDashboard() {
		return "DASHBOARD".equals(header().getDisplayMethodCode());
	}

	@Override
	public String getRefreshType() {
		return header().getScheduleTypeCode();
	}

	@Override
	public FrequencyScheduleModel getRefreshSchedule() {
		// A report with no refresh passes null to the schedule.
		return new FrequencyScheduleModel(rwb.getRefresh() == null ? null : rwb.getRefresh().getTsb());
	}

	@Override
	public boolean isSubscribe() {
		String code = header().getBroadcastAccessCode();
		// BROADCASTSUBSCRIBE sets both this flag and the broadcast flag, SUBSCRIBEONLY sets only
		// this one, and null sets neither.
		return "SUBSCRIBEONLY".equals(code) || "BROADCASTSUBSCRIBE".equals(code);
	}

	@Override
	public boolean isBroadcast() {
		String code = header().getBroadcastAccessCode();
		return "BROADCASTONLY".equals(code) || "BROADCASTSUBSCRIBE".equals(code);
	}

	@Override
	public boolean isWebServices() {
		// An empty object name counts as no web service.
		return header().getExecutionObjectName() != null && header().getExecutionObjectName().length() > 0;
	}

	@Override
	public String getWebServiceName() {
		return header().getExecutionObjectName();
	}

	@Override
	public boolean isEmail() {
		return header().isAdhocEmailEnabled();
	}

	@Override
	public String getEmailSecurity() {
		return header().getExternalSecurityCode();
	}

	/**
	 * @return the people and groups given access to the private report
	 */
	@Override
	public List<AccessLevelModel> getPrivateReportAccessList() {
		List<AccessLevelModel> list = new ArrayList<AccessLevelModel>();
		if (rwb.getPrivateReportAccessList() == null) {
			// Returns an empty list rather than null, so callers can iterate without checking.
			return list;
		}
		for (AccessLevelBean alb : rwb.getPrivateReportAccessList()) {
			// Entries whose change status is EBC_DELETE are left out, so the dialog never lists
			// them.
			if (alb.getEBChangeStat() == EntityBean.EBC_DELETE) {
				continue;
			}
			// Only PERSON subjects get a name, looked up by their access group id; every other
			// subject gets null.
			String name = "PERSON".equals(alb.getAccessSubjectCode()) ? PersonCache.getFullName(null, alb.getAccessGroupId()) : null;
			list.add(new AccessLevelModelImpl(alb.getAccessLevelCode(), null, alb.getAccessGroupId(), alb.getAccessSubjectCode(), name));
		}
		return list;
	}

	@Override
	public boolean isAccessFilterLoadEnabled() {
		// Only the exact string "true" enables it, so "TRUE" or a missing setting give false.
		return "true".equals(reportFormat("ACCESS_FILTER_LOAD_ENABLED"));
	}

	@Override
	public String getCsvExport() {
		return reportFormat("EXPORTCSV");
	}

	@Override
	public String getDocExport() {
		return reportFormat("EXPORTDOC");
	}

	@Override
	public String getPdfExport() {
		return reportFormat("EXPORTPDF");
	}

	@Override
	public String getExcelExport() {
		return reportFormat("EXPORTEXCEL");
	}

	/**
	 * @return true when a view has been built from the report
	 */
	@Override
	public boolean isAvailableAsSource() {
		try {
			// Any failure of the lookup is logged as a warning and reported as false, so the
			// dialog still builds.
			return ViewCache.getInstance().getViewIdForViewBasedOnReport(null, rwb.getReportId()) != null;
		} catch (Exception e) {
			log.warn("Could not look up the view built from report " + rwb.getReportId() + ": " + e);
			return false;
		}
	}
}
