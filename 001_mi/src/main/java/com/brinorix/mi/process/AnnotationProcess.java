package com.brinorix.mi.process;

import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

import com.brinorix.data.PersonBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.TextProcess;
import com.brinorix.report.ReportContext;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.i4RequestRegistry;

/**
 * Annotations of reports: adding a date annotation to the range of dates a report shows, and
 * setting which annotations a report shows.
 */
public class AnnotationProcess {

	private static final Logger logger = Logger.getLogger(AnnotationProcess.class);

	/**
	 * Adds a date annotation to the report the form shows: the form's comment on the range of
	 * dates the report's date slider selects, at the form's level, with the form's filter
	 * value, shown to the people and groups the form names (to everybody when it names none).
	 */
	public static void addAnnotation(MIForm form, SessionBean session) throws ActionErrorsException {
		ReportContext context = form.getReportContextMap().get(form.getDisplayReportId().toString());
		if (context == null || form.getComment() == null || form.getComment().trim().length() == 0) {
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
		}
		ReportWrapperBean report = context.getReport();
		StringBuilder users = new StringBuilder();
		if (form.getAnnoVisTo() != null) {
			for (PersonBean person : form.getAnnoVisTo()) {
				if (users.length() > 0) users.append('.');
				users.append(person.getIpPerson());
			}
		}
		StringBuilder groups = new StringBuilder();
		if (form.getAnnoVisToGroups() != null) {
			for (AccessGroupBean group : form.getAnnoVisToGroups()) {
				if (groups.length() > 0) groups.append('.');
				groups.append(group.getAccessGroupId());
			}
		}
		boolean everybody = users.length() == 0 && groups.length() == 0;
		StringBuilder key = new StringBuilder();
		key.append("datetype=").append(report.getSliderEndDate() == null ? "DATE" : "RANGE");
		key.append(",start=").append(part(report.getSliderStartDate()));
		key.append(",end=").append(part(report.getSliderEndDate() == null ? report.getSliderStartDate() : report.getSliderEndDate()));
		key.append(",visibility=").append(everybody ? "PUBLIC" : "PRIVATE");
		key.append(",level=").append(part(form.getAnnoLevel()));
		key.append(",filter=").append(part(form.getAnnoFilterLink()));
		key.append(",filterval=").append(part(form.getAnnoFilterVal()));
		key.append(",users=").append(users).append(",groups=").append(groups);
		Map<String, String> tags = (form.getAnnoTagDisplay() == null) ? null : form.getAnnoTagDisplay().get(report.getReportId().toString());
		if (tags != null) {
			for (Map.Entry<String, String> tag : tags.entrySet()) {
				if ("true".equals(tag.getValue())) {
					key.append(",tag=").append(part(tag.getKey()));
					break;
				}
			}
		}

		TextEntityBean text = new TextEntityBean();
		text.setSourceId(report.getReportId());
		text.setSourceTypeCode("REPORT");
		text.setIpOrg(session.getPersonSearchIpOrg());
		text.setIpPerson(session.getPrsnBean().getIpPerson());
		text.setStatusCode("OPEN");
		text.setTextTypeCode("DATEANNOTATION");
		text.setAccessCode(everybody ? "GLOBAL" : "PRIVATE");
		text.setAnnotationKey(key.toString());
		DBAction dba = null;
		try {
			dba = new DBAction("Add annotation to report " + report.getReportId());
			ActionErrors errors = new TextProcess().saveText(dba, null, form.getComment(), text);
			if (errors != null) throw new ActionErrorsException(errors);
			dba.commit();
			ActionErrors loaded = MIReportProcess.loadDateAnnotations(dba, report, session);
			if (loaded != null) throw new ActionErrorsException(loaded);
			setupAnnotationDisplay(form, report, report.getReportId().toString());
		} catch (ActionErrorsException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Annotation not added: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
		} finally {
			DBAction.safeDisconnect(dba, logger);
		}
	}

	/** A value of an annotation key: without the separators of the key. */
	private static String part(String value) {
		return (value == null) ? "" : value.replace(",", " ").replace("=", " ");
	}

	/**
	 * Sets which date annotations a report (or one of its related reports) shows: those the user
	 * may see, of the level and tags the form shows for it.
	 *
	 * @param reportId the id of the report (the report or one of its related reports)
	 */
	public static void setupAnnotationDisplay(MIForm form, ReportWrapperBean report, String reportId) {
		SessionBean session = i4RequestRegistry.getInstance().getCurrentSessionBean();
		if (session == null) return;
		ReportWrapperBean target = report;
		if (!reportId.equals(String.valueOf(report.getReportId()))) {
			target = report.getRelatedReports().get(Integer.valueOf(reportId));
		}
		if (target != null) {
			MIReportProcess.setupDateAnnotationVisibility(form, form.getIpOrg(), target, session);
		}
	}

	/**
	 * Sets the annotations (of the report, its fields and cells) of the report of a context,
	 * as the user of the request sees them.
	 */
	public static void setupAnnotations(ReportContext context) throws ActionErrorsException {
		SessionBean session = i4RequestRegistry.getInstance().getCurrentSessionBean();
		if (session == null) return;
		ActionErrors errors = MIReportProcess.loadAnnotations(null, context.getReport(), session);
		if (errors != null) {
			logger.warn("Annotations of report " + context.getReport().getReportId() + " not loaded");
		}
	}
}
