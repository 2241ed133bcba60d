/*
 * Decides whether a person may read a report, or with edit also change it, for a set of reports
 * whose headers are read once at construction or taken as given. A check built from a session
 * relies on the session's own category and view access methods. A check built from organisation
 * and person ids compares the report's organisation with them, then tests the person's CONTENT and
 * REPORTVIEW grants. Those grants are read on first need and kept with the private-report list, so
 * later checks on the same object reuse them. Personal reports must be on the person's
 * private-report list in both cases.
 */
package com.brinorix.mi.process;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.SessionBean;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.util.ContentManagementCache;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;

/**
 * Checks which of a set of reports a user may read: a user of a session (by the session's
 * access), or any person (by the person's grants: private reports, categories and views).
 */
public class UserReportAccessCheckProcess {

	private static final Logger logger = Logger.getLogger(UserReportAccessCheckProcess.class);

	/**
	 * Keyed by report id. A report missing from this map is refused.
	 */
	private final Map<Integer, ReportHeaderBean> headers;
	private final SessionBean session;
	private final Integer ipOrg;
	private final Integer clientOrg;
	private final Integer ipPerson;
	/**
	 * Filled lazily and kept for the life of the object. Null means not read yet.
	 */
	private Set<Integer> privateReports = null;
	private Map<Integer, String> contentAccess = null;
	private Map<Integer, String> viewAccess = null;

	/**
	 * Checks for the user of a session.
	 *
	 * @param headers the headers of the reports, when already read (null to read them)
	 */
	public UserReportAccessCheckProcess(DBAction action, Collection<Integer> reportIds, Map<Integer, ReportHeaderBean> headers, SessionBean session)
			throws Exception {
		this.headers = readHeaders(action, reportIds, headers);
		this.session = session;
		this.ipOrg = session.getOrgBean().getIpOrg();
		this.clientOrg = session.getPersonSearchIpOrg();
		this.ipPerson = session.getPrsnBean().getIpPerson();
	}

	/**
	 * Checks for any person of an organisation.
	 *
	 * @param headers the headers of the reports, when already read (null to read them)
	 * @param grants the person's grants (access levels), when already read (null to read them)
	 */
	public UserReportAccessCheckProcess(DBAction action, Collection<Integer> reportIds, Map<Integer, ReportHeaderBean> headers, Integer ipOrg,
			Integer clientOrg, Integer ipPerson, Collection<AccessLevelBean> grants) throws Exception {
		this.headers = readHeaders(action, reportIds, headers);
		this.session = null;
		this.ipOrg = ipOrg;
		this.clientOrg = clientOrg;
		this.ipPerson = ipPerson;
		// Grants given here are sorted at once, so readGrants will not query them. With null,
		// contentAccess stays null and the grants are read on the first check that needs them.
		if (grants != null) sortGrants(grants);
	}

	private static Map<Integer, ReportHeaderBean> readHeaders(DBAction action, Collection<Integer> reportIds, Map<Integer, ReportHeaderBean> headers)
			throws Exception {
		// Given headers are used as they are, without matching them against reportIds.
		if (headers != null) return headers;
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Report access check");
			return new ReportHeaderManager().selectReportHeadersById(dba, reportIds);
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	private void sortGrants(Collection<AccessLevelBean> grants) {
		// One level is kept per entity: the strongest across all of its grants. Grants on other
		// entity types are ignored.
		contentAccess = new HashMap<Integer, String>();
		viewAccess = new HashMap<Integer, String>();
		for (AccessLevelBean grant : grants) {
			if ("CONTENT".equals(grant.getEntityTypeCode())) {
				contentAccess.put(grant.getEntityId(), stronger(contentAccess.get(grant.getEntityId()), grant.getAccessLevelCode()));
			} else if ("REPORTVIEW".equals(grant.getEntityTypeCode())) {
				viewAccess.put(grant.getEntityId(), stronger(viewAccess.get(grant.getEntityId()), grant.getAccessLevelCode()));
			}
		}
	}

	private static String stronger(String a, String b) {
		// Ranks DELETE over UPDATE over anything else. Between two other codes the first one kept
		// wins. For example, stronger("READ", "UPDATE") gives "UPDATE", and stronger(null, x)
		// gives x.
		if (a == null) return b;
		if ("DELETE".equals(a) || "DELETE".equals(b)) return "DELETE";
		if ("UPDATE".equals(a) || "UPDATE".equals(b)) return "UPDATE";
		return a;
	}

	private void readGrants(DBAction action) throws Exception {
		// A non-null contentAccess marks that the grants were already given or read.
		if (contentAccess != null) return;
		AccessLevelManager manager = new AccessLevelManager();
		ArrayList<AccessLevelBean> grants = new ArrayList<AccessLevelBean>(manager.selectAccessLevels(action, "CONTENT", ipPerson));
		grants.addAll(manager.selectAccessLevels(action, "REPORTVIEW", ipPerson));
		sortGrants(grants);
	}

	/**
	 * Whether the user may read one of the reports.
	 */
	public boolean checkReportAccess(DBAction action, Integer reportId) throws Exception {
		return checkReportAccessWithAccessLevel(action, reportId, false);
	}

	/**
	 * Whether the user may read (or change) one of the reports.
	 *
	 * @param edit whether change access is needed
	 */
	public boolean checkReportAccessWithAccessLevel(DBAction action, Integer reportId, boolean edit) throws Exception {
		ReportHeaderBean header = headers.get(reportId);
		// Unknown and deleted reports are refused before any connection is opened.
		if (header == null || "DELETED".equals(header.getReportStatusCode())) return false;
		DBAction dba = action;
		try {
			if (dba == null) dba = new DBAction("Report access check");
			if ("PERSONAL".equals(header.getExternalAccessCode())) {
				// Edit access to a personal report is a fresh query each time, and its result is
				// the whole answer. Read access uses the cached read list and, when the report is
				// on it, goes on to the session or grant checks.
				if (edit) return new ReportHeaderManager().selectPrivateReportAccess(dba, ipPerson, true).contains(reportId);
				if (privateReports == null) privateReports = new ReportHeaderManager().selectPrivateReportAccess(dba, ipPerson, false);
				if (!privateReports.contains(reportId)) return false;
			}
			if (session != null) {
				if (edit) {
					// Edit needs UPDATE on the report's category and sub-category, plus UPDATE on
					// the view when the report has one (null or Const.ZERO means none).
					return session.hasKBAccess(header.getIpOrg(), "REPORT", header.getCategoryCode(), subCategory(header), "UPDATE")
							&& (header.getViewId() == null || Const.ZERO.equals(header.getViewId()) || session.hasRVAccess(header.getViewId(), "UPDATE"));
				}
				// A personal report that reached here is already on the person's private list, so
				// it is readable.
				return "PERSONAL".equals(header.getExternalAccessCode()) || header.userHasReadAccess(session);
			}
			// Without a session, the report must belong to the organisation or to the client
			// organisation.
			if (!header.getIpOrg().equals(ipOrg) && !header.getIpOrg().equals(clientOrg)) return false;
			readGrants(dba);
			ContentManagementBean category = ContentManagementCache.getInstance().getContentManagement(dba, header.getIpOrg(), "REPORT",
					header.getCategoryCode(), subCategory(header));
			// No category row, or an UNSECURE one, sets no limit. Otherwise the person needs a
			// grant on the category, and edit needs more than READ.
			if (category != null && !"UNSECURE".equals(category.getAccessLevelCode())) {
				String level = contentAccess.get(category.getContentManagementId());
				if (level == null || (edit && "READ".equals(level))) return false;
			}
			if (header.getViewId() != null && !Const.ZERO.equals(header.getViewId())) {
				String level = viewAccess.get(header.getViewId());
				// Without a grant on the view, its access code decides: ACCESSLEVEL refuses every
				// check, and ACCESSLEVELEDIT refuses edit only.
				if (level == null) {
					ReportViewBean view = ViewCache.getInstance().getReportView(dba, header.getViewId());
					String code = (view == null) ? null : view.getAccessCode();
					if ("ACCESSLEVEL".equals(code) || (edit && "ACCESSLEVELEDIT".equals(code))) return false;
				}
				// With a grant on the view, only edit with a READ grant is refused.
				if (level != null && edit && "READ".equals(level)) return false;
			}
			return true;
		} finally {
			if (action == null) DBAction.safeDisconnect(dba, logger);
		}
	}

	private static String subCategory(ReportHeaderBean header) {
		String sub = header.getSubCategoryCode();
		// A blank sub-category maps to INDEX, the category's own content row.
		return (sub == null || sub.trim().length() == 0) ? "INDEX" : sub;
	}

	/**
	 * Whether the user of a session may read a report.
	 */
	public static boolean checkReportAccess(DBAction action, Integer reportId, SessionBean session) throws Exception {
		Set<Integer> ids = new HashSet<Integer>();
		ids.add(reportId);
		// The same action goes to construction and to the check. With null, each opens and closes
		// its own connection.
		return new UserReportAccessCheckProcess(action, ids, null, session).checkReportAccess(action, reportId);
	}

	/**
	 * Whether a person of an organisation may read a report.
	 */
	public static boolean checkReportAccess(DBAction action, Integer reportId, Integer ipOrg, Integer clientOrg, Integer ipPerson) throws Exception {
		Set<Integer> ids = new HashSet<Integer>();
		ids.add(reportId);
		// No grants are passed, so they are read from the database on the first check.
		return new UserReportAccessCheckProcess(action, ids, null, ipOrg, clientOrg, ipPerson, null).checkReportAccess(action, reportId);
	}
}
