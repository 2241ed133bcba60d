package com.brinorix.mi.models.report;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.DSTCache;
import com.brinorix.util.PersonCache;
import com.brinorix.util.i4DateTime;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * A bookmark or snapshot of a report, read from its stored run.
 */
public class ReportInstanceModelReportImpl implements ReportInstanceModel {

	protected final ReportWrapperBean rwb;
	protected final ReportInstanceBean rib;
	protected final SessionBean sb;

	private final MIForm form;

	/**
	 * @param rwb the report
	 * @param rib the bookmark or snapshot
	 * @param sb the current session
	 * @param form the user's form
	 */
	public ReportInstanceModelReportImpl(ReportWrapperBean rwb, ReportInstanceBean rib, SessionBean sb, MIForm form) {
		this.rwb = rwb;
		this.rib = rib;
		this.sb = sb;
		this.form = form;
	}

	/**
	 * @return SNAPSHOT for one of the report's snapshots, otherwise BOOKMARK
	 */
	@Override
	public String getInstanceType() {
		return rwb.getSnapshots().contains(rib) ? "SNAPSHOT" : "BOOKMARK";
	}

	/**
	 * Its creator may delete a run, and so may anyone who may delete the report.
	 */
	@Override
	public boolean isCanDelete() {
		return (getCreatorId() != null && getCreatorId().equals(form.getIpPerson())) || rwb.getReportHeader().userHasDeleteAccess(sb);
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
