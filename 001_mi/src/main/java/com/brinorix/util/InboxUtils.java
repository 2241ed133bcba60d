/*
 * Static helpers that carry out inbox actions and report the outcome as Struts ActionErrors: null
 * on success, otherwise the errors carried by an ActionErrorsException, or a single
 * "error.process.save" message after logging any other failure. Both favourite entry points go
 * through addFavourite. It looks for an existing FAVOURITE row for the person, content type and
 * id, and inserts and commits one only when none is found. Approve and reject first load the
 * report through load, which opens its own DBAction and disconnects it, then hand the loaded
 * report to MIReportProcess.
 */
package com.brinorix.util;

import java.sql.Timestamp;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.web.form.MIForm;

/**
 * What can be done with an item of the inbox: keep its content as a favourite, approve or reject
 * a report. Each returns null when it succeeded, else the errors.
 */
public class InboxUtils {

	private static final Logger logger = Logger.getLogger(InboxUtils.class);

	/**
	 * Holds only static methods, so it is never instantiated.
	 */
	private InboxUtils() {
	}

	/**
	 * Adds content (a report, dashboard, storyboard, ...) to the user's favourites, unless it is
	 * one already.
	 */
	public static ActionErrors addContentToFavourites(Integer contentId, SessionBean sb, MIForm form, String contentTypeCode) {
		// The caller's type code is stored as given, so the same content id under a different type
		// code counts as a different favourite.
		return addFavourite(contentId, sb, contentTypeCode);
	}

	/**
	 * Adds a bookmark of a report to the user's favourites, unless it is one already.
	 */
	public static ActionErrors addReportBookmarkToFavourites(Integer instanceId, SessionBean sb, MIForm form) {
		return addFavourite(instanceId, sb, "REPORTBOOKMARK");
	}

	private static ActionErrors addFavourite(Integer contentId, SessionBean sb, String contentTypeCode) {
		DBAction action = null;
		try {
			action = new DBAction("Add favourite");
			PersonFavouriteManager pfm = new PersonFavouriteManager();
			PersonFavouriteBean search = new PersonFavouriteBean();
			search.setIpPerson(sb.getPrsnBean().getIpPerson());
			search.setContentTypeCode(contentTypeCode);
			search.setContentId(contentId);
			search.setFavouriteTypeCode("FAVOURITE");
			// Adding content that is already a favourite finds the row and returns null without
			// writing, so repeated adds leave exactly one row.
			if (pfm.selectPersonFavourite(action, search) == null) {
				java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
				PersonFavouriteBean fav = new PersonFavouriteBean();
				fav.setIpPerson(sb.getPrsnBean().getIpPerson());
				fav.setContentTypeCode(contentTypeCode);
				fav.setContentId(contentId);
				fav.setCreateByCode("MANUAL");
				fav.setFavouriteTypeCode("FAVOURITE");
				fav.setStartDate(today);
				fav.setStartTimestamp(new Timestamp(System.currentTimeMillis()));
				fav.setLastAccessDate(today);
				pfm.insertPersonFavourite(action, fav);
				// Commit happens only on the insert path; when the favourite already exists
				// nothing is written and nothing is committed.
				action.commit();
			}
			return null;
		} catch (ActionErrorsException e) {
			return e.getErrors();
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		} finally {
			// Runs on every path, including when the DBAction constructor threw, in which case
			// action is still null.
			DBAction.safeDisconnect(action, logger);
		}
	}

	private static ReportWrapperBean load(Integer reportId, SessionBean sb) throws Exception {
		DBAction action = null;
		try {
			action = new DBAction("Inbox report");
			ReportWrapperBean rwb = MIReportProcess.loadReport(action, reportId, sb.getPersonSearchIpOrg());
			// A missing report is raised as "error.process.load", which the callers return as is
			// instead of the generic save message.
			if (rwb == null) throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			return rwb;
		} finally {
			DBAction.safeDisconnect(action, logger);
		}
	}

	/**
	 * Approves a report waiting for approval.
	 */
	public static ActionErrors approveReport(Integer reportId, SessionBean sb, MIForm form) {
		try {
			// load has already disconnected its own action before approval starts; approveReport
			// is given null in place of an action.
			MIReportProcess.approveReport(null, load(reportId, sb), sb);
			return null;
		} catch (ActionErrorsException e) {
			return e.getErrors();
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		}
	}

	/**
	 * Rejects a report waiting for approval.
	 */
	public static ActionErrors rejectReport(Integer reportId, SessionBean sb, MIForm form) {
		try {
			MIReportProcess.rejectReport(load(reportId, sb), sb, false);
			return null;
		} catch (ActionErrorsException e) {
			return e.getErrors();
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		}
	}
}
