package com.brinorix.mi.models.report;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.util.DSTCache;
import com.brinorix.util.PersonCache;
import com.brinorix.util.i4DateTime;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * A past run of a report, from the report's run history.
 */
public class ReportInstanceModelHistoryImpl implements ReportInstanceModel {

	protected final ReportWrapperBean rwb;
	protected final ReportInstanceBean rib;
	protected final SessionBean sb;

	/**
	 * @param rwb the report
	 * @param rib the past run
	 * @param sb the current session
	 */
	public ReportInstanceModelHistoryImpl(ReportWrapperBean rwb, ReportInstanceBean rib, SessionBean sb) {
		this.rwb = rwb;
		this.rib = rib;
		this.sb = sb;
	}

	@Override
	public String getInstanceType() {
		return "HISTORY";
	}

	/**
	 * Past runs are kept by the history settings, not removed by hand.
	 */
	@Override
	public boolean isCanDelete() {
		return false;
	}

	@Override
	public Integer getInstanceId() {
		return rib.getReportInstanceId();
	}

	@Override
	public Integer getReportId() {
		return rwb.getReportId();
	}

	@Override
	public String getName() {
		return rib.getInstanceName();
	}

	@Override
	public String getDescription() {
		return rib.getInstanceDescription();
	}

	/**
	 * @return true when the whole organisation may see the run
	 */
	@Override
	public boolean isPublicInstance() {
		return rib.getRequestTypeCode() == null || "ORGANISATION".equals(rib.getRequestTypeCode());
	}

	@Override
	public Integer getCreatorId() {
		return rib.getIpCreator() != null ? rib.getIpCreator() : rib.getIpRequestor();
	}

	@Override
	public String getCreatorName() {
		Integer creator = getCreatorId();
		return creator == null ? null : PersonCache.getFullName(null, creator);
	}

	/**
	 * @return when the report ran, in the user's date and time format and time zone
	 */
	@Override
	public String getCreationDate() {
		if (rib.getReportGMTDateTime() == null) {
			return null;
		}
		SimpleDateFormat sdf = sb.makeDateFormatter("d", "MMM", "yyyy", "", " ");
		SimpleDateFormat withTime = new SimpleDateFormat(sdf.toPattern() + " h:mm a");
		String timeZone = DSTCache.getJavaTimeZoneID(sb.getUserLocalTimeZoneCode());
		if (timeZone != null) {
			withTime.setTimeZone(TimeZone.getTimeZone(timeZone));
		}
		return withTime.format(i4DateTime.getAsCalendar(rib.getReportGMTDateTime(), "GMT").getTime());
	}

	@Override
	public String getStatusCode() {
		return rib.getReportStatusCode();
	}

	@Override
	public Integer getRowsProcessed() {
		return rib.getRowsProcessed();
	}
}
