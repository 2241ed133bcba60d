/*
 * Handles the admin form that edits report and dashboard style settings, choosing what to do from
 * the "action" request parameter. Each request first passes a logon check for the MIREPORT
 * function and a Struts transaction-token check. It then converts header and footer format strings
 * and runs the branch for the action. The submit paths validate font sizes and may stop at a
 * confirmation page, storing the follow-up step in the form's nextAction. The later "confirmApply"
 * request reads nextAction back to decide where to go after saving, and every path past the logon
 * check issues a fresh token before forwarding.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.ConfigurationProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class MIAdminStylesAction extends Action {

	private final static String revisionId = "$Id: MIAdminStylesAction.java,v 1.26 2014/12/02 01:20:11 devuser Exp $";

	static Category log = Category.getInstance(MIAdminStylesAction.class
			.getName());

	/**
	 * The returned forward is either a fixed name ("success", "confirm", "failure") or the final
	 * value of action, so an action value such as "cancel" is first mapped to a forward name like
	 * "MIAdminConsole".
	 */
	public ActionForward execute(ActionMapping mapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {

		SessionBean sessionData = null;

		HttpSession session = request.getSession();
		String action = null;

		log.info("MIAdminStylesAction entered");

		// Check session timeout
		sessionData = (SessionBean) session.getAttribute("SessionData");
		// An empty bean replaces a missing session attribute so AuthUtil always receives a
		// non-null object and can decide the outcome itself.
		if (sessionData == null)
			sessionData = new SessionBean();

		// Check access authorisation
		String result = AuthUtil.checkLogonFunction(sessionData, request,
				"MIREPORT");
		// A non-null result is the path to forward to instead of this page, and the errors
		// AuthUtil gathered in the session bean are shown there.
		if (result != null) {
			this.saveErrors(request, sessionData.getErrors());
			return new ActionForward(result, false);
		}

		// The token check rejects a request that reuses an old token, such as a double submit. The
		// old token is discarded and a new one is stored so the input page can be submitted again.
		if (!this.isTokenValid(request)) {
			ActionErrors pageErrors = new ActionErrors();
			pageErrors
					.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
							"error.transaction.token"));
			this.saveErrors(request, pageErrors);
			this.resetToken(request);
			this.saveToken(request);
			return new ActionForward(mapping.getInput());
		}

		MIForm mif = (MIForm) actionForm;

		// Determine action
		// --------------------------
		action = request.getParameter("action");
		log.debug("==> Requested action: " + action);

		ActionErrors pageErrors = null;

		// Convert special header formatting characters from what is displayed
		// in JS to
		// what's needed in config parms
		convertHeaderFormats(mif);

		// The header and footer conversion above runs before this dispatch, so every branch,
		// cancel included, sees the converted strings in the config map.
		if (action.equals("cancel"))
			// Return to MI Admin console
			action = "MIAdminConsole";
		else if (action.equals("submit")) {
			// Submit runs three steps in order: validate, check whether client organisations must
			// confirm, then save. A failure at any step forwards to "success", which keeps the
			// user on the page with the errors.
			pageErrors = validateReportStyles(mif, sessionData);
			if (pageErrors != null) {
				this.saveErrors(request, pageErrors);
				this.saveToken(request);
				return mapping.findForward("success");
			}

			try {
				// When client-level values changed, the save is deferred. nextAction "close" tells
				// the later confirmApply request to go back to the console once it has saved.
				if (needsClientConfirmation(mif)) {
					mif.setChk(null);
					mif.setNextAction("close");
					this.saveToken(request);
					return mapping.findForward("confirm");
				}
			} catch (ActionErrorsException e) {
				this.saveErrors(request, e.getErrors());
				this.saveToken(request);
				return mapping.findForward("success");
			}

			pageErrors = MIAdminProcess.saveReportStyles(mif, sessionData);
			if (pageErrors != null) {
				this.saveErrors(request, pageErrors);
				this.saveToken(request);
				return mapping.findForward("success");
			}

			action = "MIAdminConsole";
		} else if (action.equals("saveChangesAndChangeTab")) {
			// Same steps as submit, except nextAction records the target tab. For example,
			// subAction "REPORTSTYLES" becomes "tab|REPORTSTYLES", which confirmApply later cuts
			// at index 4 to get the tab back.
			pageErrors = validateReportStyles(mif, sessionData);
			if (pageErrors != null) {
				this.saveErrors(request, pageErrors);
				this.saveToken(request);
				return mapping.findForward("success");
			}

			try {
				if (needsClientConfirmation(mif)) {
					mif.setChk(null);
					mif.setNextAction("tab|"
							+ request.getParameter("subAction"));
					this.saveToken(request);
					return mapping.findForward("confirm");
				}
			} catch (ActionErrorsException e) {
				this.saveErrors(request, e.getErrors());
				this.saveToken(request);
				return mapping.findForward("success");
			}

			pageErrors = MIAdminProcess.saveReportStyles(mif, sessionData);
			if (pageErrors != null) {
				this.saveErrors(request, pageErrors);
				this.saveToken(request);
				return mapping.findForward("success");
			}

			// The tab changes only after a successful save, so a failed save leaves the user on
			// the current tab.
			mif.setTab(request.getParameter("subAction"));
			action = "success";
		}

		else if (action.equals("discardChangesAndChangeTab")) {
			// Discarding reloads the stored styles into the form, overwriting unsaved edits.
			// Markers are loaded only when the styles loaded without errors, and a load error goes
			// to the "failure" forward.
			pageErrors = MIAdminProcess.loadReportStyles(mif);
			if (pageErrors != null) {
				this.saveErrors(request, pageErrors);
				this.saveToken(request);
				return mapping.findForward("failure");
			} else
				MIAdminProcess.loadReportMarkers(mif);
			mif.setTab(request.getParameter("subAction"));
			action = "success";
		} else if (action.equals("clearReportConfig")) {
			// user wants to reset these configuration values to defaults:
			// put the default value for each code into the config map
			ArrayList<String> configValues = new ArrayList<String>();
			// This branch only puts defaults into the form's map and saves nothing. The defaults
			// reach storage only through a later submit or tab-change save.
			configValues.add("REPORTTITLEFONTFAMILY");
			configValues.add("REPORTTITLEFONTSIZE");
			configValues.add("REPORTTITLEFONTCOLOR");
			configValues.add("REPORTTITLEFONTWEIGHT");
			configValues.add("REPORTTITLEFONTSTYLE");
			configValues.add("REPORTTITLEFONTDECORATION");
			configValues.add("REPORTTITLETEXTALIGN");
			configValues.add("REPORTDESCFONTFAMILY");
			configValues.add("REPORTDESCFONTSIZE");
			configValues.add("REPORTDESCFONTCOLOR");
			configValues.add("REPORTDESCFONTWEIGHT");
			configValues.add("REPORTDESCFONTSTYLE");
			configValues.add("REPORTDESCFONTDECORATION");
			configValues.add("REPORTDESCTEXTALIGN");
			configValues.add("REPORTTITLEBORDERSTYLE");
			configValues.add("REPORTTITLEBORDERWIDTH");
			configValues.add("REPORTTITLEBORDERCOLOUR");
			configValues.add("REPORTTITLEBACKGROUNDCOLOUR");

			configValues.add("REPORTSTYLEHEADERFONTFAMILY");
			configValues.add("REPORTSTYLEHEADERFONTSIZE");
			configValues.add("REPORTSTYLEHEADERFONTCOLOR");
			configValues.add("REPORTSTYLEHEADERFONTWEIGHT");
			configValues.add("REPORTSTYLEHEADERFONTSTYLE");
			configValues.add("REPORTSTYLEHEADERFONTDECORATION");
			configValues.add("REPORTSTYLEHEADERTEXTALIGN");
			configValues.add("REPORTSTYLEHEADERBACKGROUND");
			configValues.add("REPORTSTYLEDATAFONTFAMILY");
			configValues.add("REPORTSTYLEDATAFONTSIZE");
			configValues.add("REPORTSTYLEDATAFONTCOLOR");
			configValues.add("REPORTSTYLEDATAFONTWEIGHT");
			configValues.add("REPORTSTYLEDATAFONTSTYLE");
			configValues.add("REPORTSTYLEDATAFONTDECORATION");
			configValues.add("REPORTSTYLEDATASHADING");
			configValues.add("REPORTSTYLEDATAALTROWCOLOR");
			configValues.add("REPORTSTYLEDATAROWHIGHLIGHT");

			configValues.add("REPORTSTYLESECTIONTITLEFONTFAMILY");
			configValues.add("REPORTSTYLESECTIONTITLEFONTSIZE");
			configValues.add("REPORTSTYLESECTIONTITLEFONTCOLOR");
			configValues.add("REPORTSTYLESECTIONTITLEFONTWEIGHT");
			configValues.add("REPORTSTYLESECTIONTITLEFONTSTYLE");
			configValues.add("REPORTSTYLESECTIONTITLEFONTDECORATION");
			configValues.add("REPORTSTYLESECTIONTITLETEXTALIGN");
			configValues.add("REPORTSTYLESECTIONTITLEBACKGROUND");
			configValues.add("REPORTSTYLEFMTHDRLEFT");
			configValues.add("REPORTSTYLEFMTHDRMID");
			configValues.add("REPORTSTYLEFMTHDRRIGHT");
			configValues.add("REPORTSTYLEFMTFTRLEFT");
			configValues.add("REPORTSTYLEFMTFTRMID");
			configValues.add("REPORTSTYLEFMTFTRRIGHT");
			configValues.add("REPORTSTYLEHEADERFOOTERFONTFAMILY");
			configValues.add("REPORTSTYLEHEADERFOOTERFONTSIZE");
			configValues.add("REPORTSTYLEHEADERFOOTERFONTCOLOR");
			configValues.add("REPORTSTYLEHEADERFOOTERFONTWEIGHT");
			configValues.add("REPORTSTYLEHEADERFOOTERFONTSTYLE");
			configValues.add("REPORTSTYLEHEADERFOOTERFONTDECORATION");
			configValues.add("REPORTSTYLEDEFAULTCHARTCOLOR");

			configValues.add("REPORTSTYLESUMMARYFONTFAMILY");

			configValues.add("FILTERLOCATION");
			configValues.add("FILTERWIDTH");
			configValues.add("SUPPRESSDRILLPOPUPS");
			configValues.add("PRIVATEREPORTSHARE");
			configValues.add("PRIVATEWATERMARK");
			configValues.add("PRIVATEWATERMARKPOS");
			configValues.add("CORPWATERMARK");
			configValues.add("CORPWATERMARKPOS");
			configValues.add("REPORTDATAPREVIEW");
			configValues.add("DISPLAYFILTERVALUES");
			configValues.add("AUTORUNREPORTONLOAD");

			configValues.add("REPORTSTYLEHEADERPADDINGBOTTOM");
			configValues.add("REPORTSTYLEHEADERPADDINGLEFT");
			configValues.add("REPORTSTYLEHEADERPADDINGRIGHT");
			configValues.add("REPORTSTYLEHEADERPADDINGTOP");
			configValues.add("REPORTSTYLEDATAPADDINGBOTTOM");
			configValues.add("REPORTSTYLEDATAPADDINGLEFT");
			configValues.add("REPORTSTYLEDATAPADDINGRIGHT");
			configValues.add("REPORTSTYLEDATAPADDINGTOP");
			configValues.add("REPORTSTYLEDATAHORIZONTALSPACING");
			configValues.add("REPORTSTYLEDATAVERTICALSPACING");
			configValues.add("REPORTSTYLEHEADERHEIGHT");
			configValues.add("REPORTSTYLEDATAHEIGHT");

			for (String cc : configValues) {
				// set default value
				mif.getConfigMap().put(cc,
						ConfigurationProcess.getDefaultValueForConfigCode(cc));
			}

			// The two marker codes are kept in the form's long config code map rather than the
			// ordinary config map, so they are reset there.
			ArrayList<String> configValuesLong = new ArrayList<String>();
			configValuesLong.add("PRIVATEREPORTMARKER");
			configValuesLong.add("PUBLICREPORTMARKER");

			for (String cc : configValuesLong) {
				// set default value
				mif.getLongConfigCodes().put(
						cc,
						ConfigurationProcess.getDefaultValueForConfigCode(cc));
			}

			action = "success";
		} else if (action.equals("clearDashConfig")) {
			// User wants to reset these configuration values to defaults:
			// put the default value for each code into the config map
			final ArrayList<String> configValues = new ArrayList<String>();
			// Dashboard codes are reset the same way: only the form is changed, and nothing is
			// saved until a later save.
			configValues.add("PORTLETBORDERSIZE");
			configValues.add("PORTLETTABIMAGES");
			configValues.add("PORTLETACTIONBUTTONS");
			configValues.add("DASHWIDTH");
			configValues.add("DASHWIDTHUNIT");
			configValues.add("DASHPOS");
			configValues.add("DASHBOARDTABCONTROL");
			configValues.add("MYREPORTSLOCATION");
			configValues.add("ASSOCREPORTLOCATION");
			configValues.add("SEARCHLOCATION");
			configValues.add("ANALYTICFILTERS");
			configValues.add("ANALYTICFILTERSTYLE");
			configValues.add("PAGEREFRESH");
			configValues.add("DASHBOARDREPORTLOADING");
			configValues.add("DASHLOADINGOVERLAY");
			configValues.add("DASHREPORTLOADINGMESSAGE");
			configValues.add("DASHREPORTLOADINGOVERLAY");
			configValues.add("DASHREPORTLOADINGANIMATION");
			configValues.add("DASHREPORTREFRESHMESSAGE");
			configValues.add("DASHREPORTREFRESHOVERLAY");
			configValues.add("DASHREPORTREFRESHANIMATION");
			configValues.add("FORCEPAGEREFRESH");
			configValues.add("FORCEPAGEREFRESHTIME");

			for (String cc : configValues) {
				// set default value
				mif.getConfigMap().put(cc,
						ConfigurationProcess.getDefaultValueForConfigCode(cc));
			}

			action = "success";
		} else if (action.equals("cancelApply")) {
			// Declining the confirmation returns to the page without saving, and the edits remain
			// in the form.
			action = "success";
		} else if (action.equals("confirmApply")) {
			// The styles are saved before the client copy, so if the client save fails, the
			// organisation's own values are already stored.
			pageErrors = MIAdminProcess.saveReportStyles(mif, sessionData);
			if (pageErrors != null) {
				this.saveErrors(request, pageErrors);
				this.saveToken(request);
				return mapping.findForward("failure");
			}

			// Boolean.parseBoolean accepts "true" in any letter case and returns false for a
			// missing parameter, so without the radio value only the organisation's own styles are
			// saved.
			if (Boolean.parseBoolean(request
					.getParameter("applyClientConfigRad"))) {
				pageErrors = MIAdminProcess.saveClientReportStyles(mif,
						sessionData);
				if (pageErrors != null) {
					this.saveErrors(request, pageErrors);
					this.saveToken(request);
					return mapping.findForward("failure");
				}
			}

			// nextAction was set by the submit or tab-change branch before the confirm page. Any
			// value other than "close" or "tab|…" is used directly as the forward name.
			if (mif.getNextAction().equals("close")) {
				action = "MIAdminConsole";
			} else if (mif.getNextAction().startsWith("tab|")) {
				mif.setTab(mif.getNextAction().substring(4));
				action = "success";
			} else {
				action = mif.getNextAction();
			}
		} else if (action.startsWith("topNav")) {
			// Removing the form bean stored under the mapping's name drops the edited state when
			// the user leaves through top navigation. The action value itself is then used as the
			// forward name.
			session.removeAttribute(mapping.getName());
		}
		// Every branch that reaches here, including unmatched actions, gets a new token before
		// forwarding.
		this.saveToken(request);
		log.info("MIAdminStylesAction exiting with action: " + action);
		return mapping.findForward(action);
	}

	/**
	 * Checks run only when the current tab is REPORTSTYLES. The first size that is not an integer
	 * stops the checks and produces a single global error, and a null return means the form is
	 * valid. For example, "12" passes, "12px" fails, and an empty or missing size is skipped.
	 */
	private ActionErrors validateReportStyles(MIForm mif, SessionBean sessionData) {
		ActionErrors pageErrors = null;
		if ("REPORTSTYLES".equals(mif.getTab())) {
			// validate numeric font sizes
			Map<?, ?> configParameters = mif.getConfigMap();
			try {
				checkFontSizeNumeric(configParameters.get("REPORTSTYLEHEADERFONTSIZE"));
				checkFontSizeNumeric(configParameters.get("REPORTSTYLEDATAFONTSIZE"));
				checkFontSizeNumeric(configParameters.get("REPORTTITLEFONTSIZE"));
				checkFontSizeNumeric(configParameters.get("REPORTDESCFONTSIZE"));
				checkFontSizeNumeric(configParameters.get("REPORTSTYLESECTIONTITLEFONTSIZE"));
				checkFontSizeNumeric(configParameters.get("REPORTSTYLEHEADERFOOTERFONTSIZE"));
			}
			catch(NumberFormatException e) {
				pageErrors = new ActionErrors();
				pageErrors.add(ActionErrors.GLOBAL_MESSAGE,
						new ActionError("mi.text.fontsizenumeric"));
				return pageErrors;
			}
		}
		return null;
	}
	
	/**
	 * The parsed value is discarded; only the NumberFormatException matters. Integer.parseInt does
	 * not trim, so " 12" fails as well.
	 */
	private void checkFontSizeNumeric(Object fontSize) throws NumberFormatException {
		if (fontSize == null || "".equals(fontSize.toString()))
			return;
		Integer.parseInt(fontSize.toString());
	}

	/**
	 * Returns true only when all of these hold: the form views the primary organisation, its
	 * CLIENTORGS parameter is exactly "YES", it has at least one client organisation, and at least
	 * one changed style is a client-level parameter. A lookup failure is wrapped in
	 * ActionErrorsException, which the callers turn into page errors.
	 */
	private boolean needsClientConfirmation(MIForm mif)
			throws ActionErrorsException {
		// if we are viewing using a client organization, we never need confirmation
		if (!mif.getIpPrimaryOrg().equals(mif.getIpOrg()))
			return false;

		// are we allowed to apply to clients?
		// is client org display allowed?
		try {
			// The comparison is case-sensitive, and a null parameter value also counts as not
			// allowed.
			if (!"YES".equals(OrgCache.getInstance().getOrgParm(
					mif.getIpPrimaryOrg(), "CLIENTORGS")))
				return false;
		}
		catch (Exception e) {
			log.error("Error: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE,
					new ActionError("error.process"), e);
		}

		// If there are no client organizations, we also don't need to show the confirmation
		if (mif.getClientOrgList().size() == 0)
			return false;

		// Do we have any changed values?
		// if not, no confirmation...
		List<OrgCache.ConfigurationParameter> parmList = MIAdminProcess
				.getChangedReportStyles(mif);

		// Now see if there are any at client level. If not, no confirmation is
		// needed
		ArrayList<OrgCache.ConfigurationParameter> resultList = new ArrayList<OrgCache.ConfigurationParameter>();
		// Only parameters of CLIENT org type are kept. Changes to other parameter types never
		// trigger a confirmation.
		for (OrgCache.ConfigurationParameter cp : parmList) {
			if (cp.getOrgType() == OrgCache.ParameterOrgType.CLIENT)
				resultList.add(cp);
		}
		// The filtered list is stored on the form as a side effect, replacing any earlier list,
		// whenever the organisation and client checks passed, even if the list is empty.
		mif.setParameterList(resultList);
		return resultList.size() > 0;
	}

	/**
	 * Each of the six header and footer codes is converted only if its key is already in the
	 * config map, so absent codes are not added. Each present value is cast to String before
	 * conversion.
	 */
	private void convertHeaderFormats(MIForm mif) {

		if (mif.getConfigMap().containsKey("REPORTSTYLEFMTHDRLEFT"))
			mif.getConfigMap().put(
					"REPORTSTYLEFMTHDRLEFT",
					UtilString
							.convertHeaderStringFromJSFormat((String) mif
									.getConfigMap().get("REPORTSTYLEFMTHDRLEFT")));
		if (mif.getConfigMap().containsKey("REPORTSTYLEFMTHDRMID"))
			mif.getConfigMap().put(
					"REPORTSTYLEFMTHDRMID",
					UtilString
							.convertHeaderStringFromJSFormat((String) mif
									.getConfigMap().get("REPORTSTYLEFMTHDRMID")));
		if (mif.getConfigMap().containsKey("REPORTSTYLEFMTHDRRIGHT"))
			mif.getConfigMap().put(
					"REPORTSTYLEFMTHDRRIGHT",
					UtilString
							.convertHeaderStringFromJSFormat((String) mif
									.getConfigMap()
									.get("REPORTSTYLEFMTHDRRIGHT")));
		if (mif.getConfigMap().containsKey("REPORTSTYLEFMTFTRLEFT"))
			mif.getConfigMap().put(
					"REPORTSTYLEFMTFTRLEFT",
					UtilString
							.convertHeaderStringFromJSFormat((String) mif
									.getConfigMap().get("REPORTSTYLEFMTFTRLEFT")));
		if (mif.getConfigMap().containsKey("REPORTSTYLEFMTFTRMID"))
			mif.getConfigMap().put(
					"REPORTSTYLEFMTFTRMID",
					UtilString
							.convertHeaderStringFromJSFormat((String) mif
									.getConfigMap().get("REPORTSTYLEFMTFTRMID")));
		if (mif.getConfigMap().containsKey("REPORTSTYLEFMTFTRRIGHT"))
			mif.getConfigMap().put(
					"REPORTSTYLEFMTFTRRIGHT",
					UtilString
							.convertHeaderStringFromJSFormat((String) mif
									.getConfigMap()
									.get("REPORTSTYLEFMTFTRRIGHT")));

	}
}
