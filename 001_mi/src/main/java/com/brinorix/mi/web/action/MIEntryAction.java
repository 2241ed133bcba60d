/*
 * Handles entry into the reporting module: it checks the logon, rebuilds the session's MIForm for
 * the two entry paths, loads data sources and report access, then chooses where the user lands.
 * Demo mode goes to the admin console, mobile requests go to the dashboard, a reportId parameter
 * opens a preview, and otherwise an entry page name is resolved from the session, the user config
 * or the organisation parameters and dispatched to a forward name or a run URL. Overrides from the
 * form's return-to-entry value, a default and a pending password change then apply in that order.
 * The one-shot entry fields on the session bean are cleared once used, and the token is saved
 * before each return after the logon check.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.DashboardTabCollection;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.process.DashboardProcess;
import com.brinorix.mi.process.ExportDependencyProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIUserProcess;
import com.brinorix.mi.process.ReportHeaderProcess;
import com.brinorix.mi.process.StoryboardProcess;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.Const;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.LicenceControl;
import com.brinorix.util.MobileWebsiteUtils;
import com.brinorix.util.OrgCache;
import com.brinorix.util.StringHolder;
import com.brinorix.util.UtilString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

/**
 * This Action Class is responsible for initial entry into the MI module
 */
public final class MIEntryAction extends Action {

	private static final String version = "$Id: MIEntryAction.java,v 1.63 2014/10/06 05:47:58 devuser Exp $";
	/**
	 * Shared class logger for entry, exit and failure messages.
	 */
	static Category logger = Category.getInstance(MIEntryAction.class.getName());

	/**
	 * Process an action.
	 * 
	 * @param mapping
	 *          The ActionMapping used to select this instance
	 * @param form
	 *          The optional ActionForm bean for this request (if any)
	 * @param request
	 *          The HTTP request we are processing
	 * @param response
	 *          The HTTP response we are creating
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {

		// Process calls return null on success; a non-null value means stop and forward to
		// "failure".
		ActionErrors errors = null;
		HttpSession session = request.getSession();

		logger.info("MIEntryAction entered (" + mapping.getPath() + ")");

		// Becomes true only on an entry path when the Struts page parameter is absent and the
		// licence reports development mode; the action then returns help text instead of entering
		// the module.
		boolean dumpData = false;

		// Are we in demo mode?
		boolean isDemo = false;
		LicenceControl license = null;
		try {
			license = LicenceControl.getInstance();
		} catch (Exception ex1) {
			isDemo = true;
		}

		// An invalid licence means demo mode, which relaxes the logon check below and later sends
		// the user to the admin console.
		isDemo = !license.isValid();

		// A bean created here is not stored in the session; it only gives the logon check
		// something to inspect.
		SessionBean sessionData = (SessionBean) session.getAttribute("SessionData");
		if (sessionData == null) {
			sessionData = new SessionBean();
		}

		MIForm miForm = null;
		String yf = null;
		// Check for logged on user
		if (isDemo) {
			// AuthUtil returns a forward path when the request may not continue; demo mode checks
			// logon only, while normal mode also requires the MIREPORT function.
			yf = AuthUtil.checkLogon(sessionData, request, true);
		} else {
			yf = AuthUtil.checkLogonFunction(sessionData, request, "MIREPORT");
		}
		// The failing check leaves its messages on the session bean; the second ActionForward
		// argument of false means a forward rather than a redirect.
		if (yf != null) {
			saveErrors(request, sessionData.getErrors());
			return new ActionForward(yf, false);
		}

		// For paths other than the two entry paths, the form Struts supplied is used as it is.
		miForm = (MIForm) form;

		// Replacing the reference drops the Struts form; the new form is stored in the session
		// under "MIForm" so the actions that follow see the same instance.
		if (mapping.getPath().equals("/MIEntry") || mapping.getPath().equals("/MobileEntry")) {
			// Create a new MIForm object and initialize with base data.
			miForm = new MIForm();
			// The primary org comes from the org bean and the working org from the person-search
			// org; the client reference lookup needs them, so they are set first.
			miForm.setIpPrimaryOrg(sessionData.getOrgBean().getIpOrg());
			miForm.setIpOrg(sessionData.getPersonSearchIpOrg());
			errors = MIReportProcess.loadClientReferenceId(miForm);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return (mapping.findForward("failure"));
			}
			miForm.setIpPerson(sessionData.getPrsnBean().getIpPerson());
			// Clearing the edit and entry flags and marking the dashboard, favourites and report
			// lists for reload makes the first screen rebuild them.
			miForm.setInEdit(false);
			miForm.setEntry(false);
			miForm.setReloadDashboard(true);
			miForm.setReloadFavourites(true);
			miForm.setReloadReports(true);

			// Without the page parameter, help output depends on the development flag; with it,
			// the person is registered with the licence.
			if (request.getParameter("org.apache.struts.taglib.html.PAGE") == null) {
				dumpData = license.isDevelopment();
			} else {
				license.addUser(sessionData.getPrsnBean().getIpPerson());
			}

			// Set the report form object in the session
			session.setAttribute("MIForm", miForm);
		}

		// The action name is the path after its last slash, e.g. "/MIEntry" gives ix 0 and
		// "MIEntry", so the message key is "MIEntry.i4"; the ix + 1 check keeps a trailing slash
		// from producing an empty name.
		if (dumpData) {
			String actionName = mapping.getPath();
			int ix = actionName.lastIndexOf('/');
			if (ix >= 0 && ix + 1 < actionName.length()) {
				actionName = actionName.substring(ix + 1);
			}

			String helpBuffer = UtilString.getMessage(session.getId(), request.getLocale(), actionName + ".i4",
					request);
			// The text goes to /binary.jsp as UTF-8 bytes with a matching content type.
			request.setAttribute("BinaryData", helpBuffer.getBytes("UTF-8"));
			request.setAttribute("ContentType", "text/html; charset=UTF-8");
			response.setContentType("text/html; charset=UTF-8");
			logger.debug("MIEntryAction exiting");
			saveToken(request);
			return new ActionForward("/binary.jsp");
		}

		// Data sources load before report access is refreshed; either failure ends the request on
		// the "failure" forward.
		errors = MIReportProcess.loadDataSources(miForm, sessionData);
		if (errors != null) {
			saveErrors(request, errors);
			saveToken(request);
			return (mapping.findForward("failure"));
		}
		// Now get the list of Report Groups and Reports.
		errors = MIReportProcess.refreshReportAccess(null, miForm, sessionData);
		if (errors != null) {
			saveErrors(request, errors);
			saveToken(request);
			return (mapping.findForward("failure"));
		}

		// Stays null until a branch sets it; the demo branch falls through to the final forward,
		// while the mobile branch returns at once.
		String action = null;
		if (isDemo) {
			action = "MIAdminConsole";
		} else if (mapping.getPath().equals("/MobileEntry") || MobileWebsiteUtils.isMobileWebsiteSession(session)) {
			// mobile entry goes to the default mobile dashboard
			action = "MIDashboard";
			logger.debug("MIEntryAction exiting with action: " + action);
			saveToken(request);
			return (mapping.findForward(action));
		} else {
			Integer rptId = null;
			try {
				// A missing or non-numeric parameter throws and leaves rptId null, e.g. "abc"
				// skips the preview while "42" previews report 42; zero is treated as no report.
				rptId = Integer.valueOf(request.getParameter("reportId"));
			} catch (Exception ex) {}
			if (rptId != null && !Const.ZERO.equals(rptId)) {
				action = "reportpreview";
				request.setAttribute("ReportId", rptId);
			} else {

				OrgCache cache = null;
				try {
					// A failure here is only printed, leaving cache null for the lookups below.
					cache = OrgCache.getInstance();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// First non-null wins: session entry page, then the user config ENTRYPAGE, then
				// DEFAULTENTRYPAGE of the person-search org, then of the primary org; e.g. a
				// config value of "DASHBOARD" means neither org parameter is read.
				String entryPage = sessionData.getYfEntry();
				if (entryPage == null) {
					Map userConfig = sessionData.getUserConfigMap();
					entryPage = (String) userConfig.get("ENTRYPAGE");
				}
				if (entryPage == null) {
					entryPage = cache.getOrgParm(sessionData.getPersonSearchIpOrg(), "DEFAULTENTRYPAGE");
				}
				if (entryPage == null) {
					entryPage = cache.getOrgParm(sessionData.getOrgBean().getIpOrg(), "DEFAULTENTRYPAGE");
				}

				// Names compare case-insensitively; an unmatched name, or a branch whose rights
				// check fails, leaves action null so the defaults further down decide.
				if (entryPage != null) {
					if ("DASHBOARD".equalsIgnoreCase(entryPage)) {
						// The dashboard needs the REPORTDASHBOARD function.
						if (sessionData.getCurrRole().hasFunction("REPORTDASHBOARD")) {
							action = "MIDashboard";
						}
					} else if ("REPORTLIST".equalsIgnoreCase(entryPage) || "BROWSE".equalsIgnoreCase(entryPage)) {
						// report list
						if (sessionData.getCurrRole().hasFunction("REPORTSHIDDEN")) {
							// no access right for normal report list
						} else {
							// Reached only when the role lacks REPORTSHIDDEN, which blocks the
							// normal report list.
							action = "MIBrowse";
						}
					} else if ("CREATEREPORT".equalsIgnoreCase(entryPage)) {
						// new report
						if (sessionData.getCurrRole().isCRUD("MIREPORT", "TN", "C")) {
							// Create rights on MIREPORT lead to report initialisation; when an
							// entry view is also given, the block below replaces this with a
							// prepared new report on that view.
							action = "MIReportInit";
						}
						if (sessionData.getCurrRole().isCRUD("MIREPORT", "TN", "C")
								&& (sessionData.getYfEntryViewId() != null || sessionData.getYfEntryViewUUID() != null)) {
							Integer reportViewId = null;
							ReportViewBean reportViewBean = null;
							reportViewId = sessionData.getYfEntryViewId();
							// A view id wins over a view UUID; the UUID is used only to find the
							// view and its id through ViewCache.
							if (reportViewId == null) {
								reportViewBean = ViewCache.getInstance().getReportView(null, sessionData.getYfEntryViewUUID());
								if (reportViewBean != null) {
									reportViewId = reportViewBean.getViewId();
								}
							} else {
								reportViewBean = ViewCache.getInstance().getReportView(null, reportViewId);
							}
							// A view that cannot be resolved ends on the "failure" forward with
							// the tab-access error.
							if (reportViewId == null) {
								// we failed to find the view specified
								errors = new ActionErrors();
								errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.dash.tab.access.edit"));
								saveErrors(request, errors);
								saveToken(request);
								return (mapping.findForward("failure"));
							} else {
								// The resolved view goes into the form's view map before a new
								// wrapper is set up and configured as a JAVA report on that view
								// id; each setup failure ends on "failure".
								miForm.getViewMap().put(reportViewId, reportViewBean);
								try {
									MIReportProcess.setupNewRwbForInit(miForm, sessionData, request);
								} catch (ActionErrorsException e) {
									saveErrors(request, e.getErrors());
									saveToken(request);
									return (mapping.findForward("failure"));
								}
								try {
									MIReportProcess.setupRwbForNewReport(miForm, sessionData, false, "JAVA", reportViewId, null, null, null);
								} catch (Exception e) {
									errors = new ActionErrors();
									errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));

									saveErrors(request, errors);
									saveToken(request);
									return (mapping.findForward("failure"));
								}
								ReportHeaderBean rhb = miForm.getRwb().getReportHeader();
								// Only JAVA and EXCEL report families continue to field selection;
								// any other family ends in a process error.
								if ("JAVA".equals(rhb.getActionFamilyCode()) || "EXCEL".equals(rhb.getActionFamilyCode())) {
									action = "reportfields";
								} else {
									// if report is SQL, VB etc then we dont want to create a report.
									errors = new ActionErrors();
									errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
									saveErrors(request, errors);
									saveToken(request);
									return (mapping.findForward("failure"));
								}
							}
						}
					} else if ("ADMINISTRATION".equalsIgnoreCase(entryPage)) {
						// admin console
						if (sessionData.getCurrRole().hasFunction("USERS") || sessionData.getCurrRole().hasFunction("ACCESSGROUP")
								|| sessionData.getCurrRole().hasFunction("DATASOURCE")
								|| sessionData.getCurrRole().hasFunction("DATAVIEW")
								|| sessionData.getCurrRole().hasFunction("DATASOURCEADMIN")
								|| sessionData.getCurrRole().hasFunction("CONTENTACCESS")
								|| sessionData.getCurrRole().hasFunction("YFROLES")
								|| sessionData.getCurrRole().hasFunction("ORGCONFIG")
								|| sessionData.getCurrRole().hasFunction("YFLICENCE")) {
							// Any one of the listed administrative functions is enough to open the
							// console.
							action = "MIAdminConsole";
						}

					} else if ("VIEWREPORT".equalsIgnoreCase(entryPage) || "EDITREPORT".equalsIgnoreCase(entryPage)) {
						// view or edit report
						Integer rptId1 = sessionData.getYfEntryRptId();

						// A missing or zero report id falls back to a lookup by report name, and
						// only for a non-blank name.
						if (rptId1 == null || Const.ZERO.equals(rptId1)) {
							String rptName = sessionData.getYfEntryRptName();
							if (rptName != null && rptName.trim().length() > 0) {
								rptId1 = MIReportProcess.loadReportId(null, sessionData.getOrgBean().getIpOrg(),
										sessionData.getPersonSearchIpOrg(), rptName, true);
							}
						}

						String rptUUID = sessionData.getYfEntryRptUUID();
						// When an id is resolved, the loaded header's publish UUID replaces the
						// session UUID, so the id takes precedence; a load error ends on
						// "failure".
						if (rptId1 != null && !Const.ZERO.equals(rptId1)) {
							try {
								ReportHeaderBean rhb = ReportHeaderProcess.loadReportHeader(null, rptId1);
								if (rhb != null) {
									rptUUID = rhb.getPublishUUID();
								}
							} catch (ActionErrorsException ex) {
								saveErrors(request, ex.getErrors());
								saveToken(request);
								return (mapping.findForward("failure"));
							}
						}
						// Without a non-blank UUID nothing is opened and the defaults below pick
						// the action.
						if (rptUUID != null && rptUUID.trim().length() > 0) {
							List<KeyValuePair> filterValues = new ArrayList<KeyValuePair>();
							// The session's filter map becomes a list of name/value pairs in the
							// map's key iteration order, to be passed into the run URL.
							if (sessionData.getYfEntryFilterValues() != null) {
								KeyValuePair kvp = null;
								for (String filterDsc : (Set<String>) sessionData.getYfEntryFilterValues().keySet()) {
									String filterValue = (String) sessionData.getYfEntryFilterValues().get(filterDsc);
									kvp = new KeyValuePair(filterDsc, filterValue);
									filterValues.add(kvp);
								}
							}

							String url = ReportWrapperBean.generateInternalRunURL(rptUUID, request, sessionData.getOrgBean()
									.getIpOrg(), sessionData.getPersonSearchIpOrg(), filterValues, true);

							// Clearing the entry page and filters makes them apply to this entry
							// only.
							sessionData.setYfEntry(null);
							sessionData.setYfEntryFilterValues(null);
							if ("VIEWREPORT".equalsIgnoreCase(entryPage)) {
								return new ActionForward(url);
							} else if ("EDITREPORT".equalsIgnoreCase(entryPage)) {
								// edit report
								try {
									ReportHeaderBean rhb = null;
									if (rptId1 != null && !Const.ZERO.equals(rptId1)) {
										// The header is reloaded by id when available, else by
										// UUID; a null header throws into the catch below.
										rhb = ReportHeaderProcess.loadReportHeader(null, rptId1);
									} else if (rptUUID != null) {
										rhb = ReportHeaderProcess.loadReportHeader(null, rptUUID);
									}
									if (rhb == null) {
										throw new Exception(
												"Unable to Load and Edit report.. reportUUID or reportId is invalid or not provided");
									} else {
										ReportWrapperBean rwb = new ReportWrapperBean();
										rwb.setReportHeader(rhb);

										miForm.setRwb(rwb);
										// The wrapper holding only the header is filled out by
										// loadReport before its status is touched.
										errors = MIReportProcess.loadReport(miForm, sessionData);
										if (errors != null) {
											saveErrors(request, errors);
											saveToken(request);
											return (mapping.findForward("failure"));
										}

										// Records whether the report was already a draft before it
										// is forced to DRAFT for editing.
										miForm.setEntryStatusEd(miForm.getRwb().getReportHeader().getReportStatusCode().equals(
												"DRAFT"));
										miForm.setInEdit(true);
										miForm.getRwb().getReportHeader().setReportStatusCode("DRAFT");
										// The cached definition is dropped so later runs read the
										// edited report rather than the stored one.
										ReportDefinitionCache.getInstance().removeReportDefinition(
												rwb.getReportHeader().getReportId());
										miForm.getRwb().getReportHeader().setIpLastModifier(sessionData.getPrsnBean().getIpPerson());
										// now reset the toggles to refresh output.
										Iterator iter = miForm.getToggleStatus().keySet().iterator();
										while (iter.hasNext()) {
											String toggle = (String) iter.next();
											if (toggle.startsWith("reportdata|")) {
												iter.remove();
											}
										}

										Map<String, Object> contextInfo = new HashMap<String, Object>();
										contextInfo.put("report", rwb.getReportHeader().getReportId());
										// Logs an RPTEDIT event with the report id as context.
										MIReportProcess.createEvent(null, "REPORT", "RPTEDIT", contextInfo,
												sessionData.getPrsnBean().getIpPerson(), rwb.getReportHeader().getReportId(),
												sessionData.getOrgBean().getIpOrg(), sessionData.getRemoteHost(), rwb
														.getReportHeader().getReportId());

										// The edit screen follows the report family; the header is
										// saved afterwards, and an unrecognised family falls back
										// to field selection.
										if ("JAVA".equals(rwb.getReportHeader().getActionFamilyCode())
												|| "EXCEL".equals(rwb.getReportHeader().getActionFamilyCode())) {
											action = "reportfields";
										} else if ("SQL".equals(rwb.getReportHeader().getActionFamilyCode())) {
											action = "MIReportSQL";
										} else if ("JASPER".equals(rwb.getReportHeader().getActionFamilyCode())) {
											action = "MIReportJasper";
										} else if ("BIRT".equals(rwb.getReportHeader().getActionFamilyCode())) {
											action = "MIReportBIRT";
										}
										ReportHeaderProcess.saveReportHeader(miForm);
										if (action == null) {
											action = "reportfields";
										}
									}
								} catch (Exception ex) {
									// the specified report could not be loaded for editing
									logger.error("Unable to load and edit specified report");
								}

							}

						}
					} else if ("VIEWONEDASHBOARD".equalsIgnoreCase(entryPage) || "VIEWDASHBOARD".equalsIgnoreCase(entryPage)
							|| "EDITDASHBOARD".equalsIgnoreCase(entryPage)) {
						// view or edit a dashboard
						sessionData.setYfEntry(null);

						// A non-zero dashboard id takes precedence: if its tab loads, its publish
						// UUID replaces the session UUID.
						Integer rptGrpId = sessionData.getYfEntryDashId();
						String rptGrpUUID = sessionData.getYfEntryDashUUID();
						ReportGroupBean rgbLoaded = null;
						if (rptGrpId != null && !Const.ZERO.equals(rptGrpId)) {
							rgbLoaded = DashboardProcess.loadTabDefinition(null, rptGrpId);
							if (rgbLoaded != null) {
								rptGrpUUID = rgbLoaded.getPublishUUID();
							}
						}
						if (rptGrpUUID != null && rptGrpUUID.trim().length() > 0) {
							if ("EDITDASHBOARD".equalsIgnoreCase(entryPage)) {
								// For editing, a missing id is looked up from the UUID and the tab
								// definition loaded if it was not already.
								if (rptGrpId == null) {
									rptGrpId = ExportDependencyProcess.findIDForUUID(rptGrpUUID, "DASHBOARD");
								}
								if (rgbLoaded == null) {
									rgbLoaded = DashboardProcess.loadTabDefinition(null, rptGrpId);
								}
								// pick up and edit the definition if specified
								DashboardTabCollection dtc = null;
								try {
									dtc = DashboardProcess.loadUserTabDefinitions(null, sessionData.getOrgBean().getIpOrg(),
											sessionData.getPersonSearchIpOrg(),
											sessionData.getPrsnBean().getIpPerson(), sessionData);
								} catch (ActionErrorsException ex) {
									saveErrors(request, ex.getErrors());
									saveToken(request);
									return (mapping.findForward("failure"));
								}
								DashboardTabForm dtf = null;
								// Picks the user's tab whose group id matches; if several match,
								// the last one wins, and no match ends on "failure".
								for (DashboardTabForm tabForm : dtc) {
									if (rptGrpId != null && rptGrpId.equals(tabForm.getRgb().getGroupId())) {
										dtf = tabForm;
									}
								}
								if (dtf == null) {
									errors = new ActionErrors();
									errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.dash.tab.access.edit"));
									saveErrors(request, errors);
									saveToken(request);
									return (mapping.findForward("failure"));
								} else {
									// editTab fills callingAction with a forward name; the
									// security-model conversion runs first and either step's
									// errors forward to that name. On success the code continues
									// and redirects to the dashboard run URL.
									StringHolder callingAction = new StringHolder();
									miForm.setTabId(rptGrpId);
									miForm.setTabList(dtc);
									errors = DashboardProcess.convertToNewDashboardSecurityModel(miForm, dtf, sessionData);
									if (errors != null) {
										saveErrors(request, errors);
										saveToken(request);
										return mapping.findForward(callingAction.value());
									}
									errors = DashboardProcess.editTab(miForm, dtf, sessionData, callingAction);
									if (errors != null) {
										saveErrors(request, errors);
										saveToken(request);
										return mapping.findForward(callingAction.value());
									}
								}
							}

							ArrayList<KeyValuePair<String>> filterValues = new ArrayList<KeyValuePair<String>>();
							if (sessionData.getYfEntryFilterValues() != null) {
								KeyValuePair kvp = null;
								for (String filterDsc : (Set<String>) sessionData.getYfEntryFilterValues().keySet()) {
									String filterValue = (String) sessionData.getYfEntryFilterValues().get(filterDsc);
									kvp = new KeyValuePair(filterDsc, filterValue);
									filterValues.add(kvp);
								}
							}

							// VIEWONEDASHBOARD also sets a session flag and asks for a run URL
							// without images.
							boolean forceNoImage = "VIEWONEDASHBOARD".equalsIgnoreCase(entryPage);
							if (forceNoImage) {
								session.setAttribute("VIEWONEDASHBOARD", Boolean.TRUE);
							}
							String url = DashboardTabForm.generateInternalRunURL(rptGrpUUID, request, sessionData.getOrgBean()
									.getIpOrg(), sessionData.getPersonSearchIpOrg(), filterValues, true, forceNoImage);
							sessionData.setYfEntry(null);
							sessionData.setYfEntryFilterValues(null);
							return new ActionForward(url);
						}
					} else if ("VIEWSTORYBOARD".equalsIgnoreCase(entryPage)) {
						String storyboardUUID = sessionData.getYfEntryStoryBoardUUID();
						if (!UtilString.isNullOrEmpty(storyboardUUID)) {
							// Defaults to org 1 unless the user's storyboard list holds one with
							// this UUID; a list failure is printed and the default kept.
							Integer storyboardIpOrg = 1;
							try {
								List<StoryboardBean> sbbs = StoryboardProcess.getStoryboardListForUser(null, sessionData);
								for (StoryboardBean sbb : sbbs) {
									if (storyboardUUID.equals(sbb.getStoryboardUUID())) {
										storyboardIpOrg = sbb.getIpOrg();
										break;
									}
								}

							} catch (ActionErrorsException e) {
								e.printStackTrace();
							}
							String url = StoryboardObject.generateInternalRunURL(storyboardUUID, request,
									sessionData.getOrgBean().getIpOrg(), storyboardIpOrg, null, true);

							sessionData.setYfEntry(null);
							sessionData.setYfEntryFilterValues(null);

							return new ActionForward(url);
						}
					} else if ("BROWSETAB".equalsIgnoreCase(entryPage)) {
						// On mobile sessions the list view is switched to thumbnails and saved to
						// the user config unless both the form and the config already say
						// thumbnails; a save failure ends on "failure".
						String url = MIBrowseEntryAction.generateInternalRunURL(request, sessionData.getOrgBean().getIpOrg(),
								sessionData.getPersonSearchIpOrg(), null, true);
						if (sessionData.getYfMobile()) {
							// default mobile phone list view to thumbnail view.
							if (MIForm.ReportListView.THUMBNAILS.equals(miForm.getReportListView())
									&& MIForm.ReportListView.THUMBNAILS.toString().equals(
											sessionData.getUserConfigMap().get("REPORTLISTVIEW"))) {
							} else {
								miForm.setReportListView(MIForm.ReportListView.THUMBNAILS);
								sessionData.getUserConfigMap().put("REPORTLISTVIEW",
										miForm.getReportListView().toString());
								ActionErrors errs = MIUserProcess.saveUserConfig(sessionData);
								if (errs != null) {
									saveErrors(request, errs);
									saveToken(request);
									return (mapping.findForward("failure"));
								}
							}
						}
						sessionData.setYfEntry(null);
						sessionData.setYfEntryFilterValues(null);
						return new ActionForward(url);
					} else if ("TIMELINE".equalsIgnoreCase(entryPage)) {
						if (sessionData.getCurrRole().hasFunction("USERPROFILE")) {
							// The timeline needs the USERPROFILE function.
							action = "MITimelineEntry";
						}
					}
				}
				// Clears the entry page for every path that reaches this point, including the view
				// and edit branches that did not return.
				sessionData.setYfEntry(null);

				if (miForm.getReturnToEntry() != null) {
					// A return-to-entry value overrides the chosen action: the two dashboard cases
					// still need REPORTDASHBOARD, while report list, timeline and admin apply
					// without a rights check.
					switch (miForm.getReturnToEntry()) {
						case DASHBOARD: {
							if (sessionData.getCurrRole().hasFunction("REPORTDASHBOARD")) {
								action = "MIDashboard";
							}
							break;
						}
						case DASHDRILL: {
							if (sessionData.getCurrRole().hasFunction("REPORTDASHBOARD")) {
								action = "MIDashboard";
							}
							break;
						}
						case REPORTLIST: {
							// force standard report list
							action = "MIREPORT";
							break;
						}
						case TIMELINE:{
							action = "MITimelineEntry";
							break;
						}
						case ADMIN: {
							action = "MIAdminConsole";
							break;
						}
						default:
							break;
					}
				}
				// Default landing: dashboard when the role allows it, else the report list.
				if (action == null) {
					if (sessionData.getCurrRole().hasFunction("REPORTDASHBOARD")) {
						action = "MIDashboard";
					} else {
						action = "MIREPORT";
					}
				}

				// Check if this is a password change ..
				String pwChange = (String) session.getAttribute("pwChange");
				// The flag is consumed once; with both STORYBOARD and REPORTDASHBOARD functions
				// the getting-started page overrides every choice above.
				if (pwChange != null && "true".equals(pwChange)) {
					session.removeAttribute("pwChange");
					if (sessionData.getCurrRole().hasFunction("STORYBOARD") && sessionData.getCurrRole().hasFunction("REPORTDASHBOARD")) {
						action = "MIGettingStarted";
					}
				}
			}
		}
		// action here comes from the demo branch, the preview branch or the entry-page resolution.
		logger.debug("MIEntryAction exiting with action: " + action);
		saveToken(request);
		return (mapping.findForward(action));
	} // end of execute method

} // end of MIEntryAction class
