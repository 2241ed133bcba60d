/*
 * Serves the actions posted from a report's output page. execute checks the session, logon and
 * transaction token, then branches on the action parameter: most export branches render the
 * displayed report through a private helper that names the file with the current date, logs an
 * EXPORT event and hands a PDFBean to the PDFoutput forward, while the others change the session's
 * MIForm and forward by a logical name. The form's display report id keys its report context map,
 * so getDisplayReportContext and the branches that switch reports need the id, the current report
 * and the map entry kept in step.
 */
package com.brinorix.mi.web.action;

import com.brinorix.content.data.DocumentItemDisplayBean;
import com.brinorix.content.process.ContentTagProcess;
import com.brinorix.data.PDFBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.interfaces.ReportFilteringSet;
import com.brinorix.mi.models.PdfLayoutModelReportImpl;
import com.brinorix.mi.process.AnnotationProcess;
import com.brinorix.mi.process.BookmarkProcess;
import com.brinorix.mi.process.MIReportGeneratorProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportFormatProcess;
import com.brinorix.mi.process.ReportHeaderProcess;
import com.brinorix.mi.process.ReportRunner;
import com.brinorix.mi.process.StoryboardProcess;
import com.brinorix.mi.process.TranslationProcess;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.util.ReportLevelFilterContext;
import com.brinorix.mi.util.background.BackgroundCancellationException;
import com.brinorix.mi.util.background.ExecutionQueue;
import com.brinorix.mi.util.background.QueueListener;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.report.AbstractReportContext;
import com.brinorix.report.ReportContext;
import com.brinorix.report.ReportContextNonSessionImpl;
import com.brinorix.report.ReportContextSessionImpl;
import com.brinorix.report.render.DocxReportRenderer;
import com.brinorix.report.render.XlsRenderer;
import com.brinorix.report.render.options.DocRenderOptions;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.Base64;
import com.brinorix.util.Const;
import com.brinorix.util.DSTCache;
import com.brinorix.util.DocumentCache;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request state of its own: everything a request changes lives in the session's
 * SessionData and MIForm attributes or in request attributes, as Struts 1 shares one action
 * instance among all requests for its mapping.
 */
public class MIReportOutputAction extends Action
{
	private static final Logger log = Logger.getLogger(MIReportOutputAction.class.getName());
	
	/**
	 * <p>This class handles actions on the report output page, including exporting reports</p>
	 *
	 */
	public MIReportOutputAction()
	{
	}
	
	/**
	 * Perform is where we determine the action to take based on the request parameters
	 * 
	 * @param mapping The Struts mapping for this request
	 * @param form The ActionForm, cast to MIForm
	 * @param request The servlet request
	 * @param response The servlet response
	 * 
	 * @return The action forward
	 * 		
	 * @throws Exception on error
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ActionForward af = null;
		HttpSession session = request.getSession();
		
		log.debug("MIReportOutputAction entered");
		
		SessionBean sb = (SessionBean) session.getAttribute("SessionData");
		// A session without the SessionData attribute is treated as expired, and the user is
		// redirected to the timeout page before the form or the token is touched.
		if (sb == null)
		{
			af = new ActionForward("/Timeout.i4", true);
			return af;
		}
		
		//Do timeout and other authentication
		String authFailure = AuthUtil.checkLogonFunction(sb, request, "MIREPORT");
		// checkLogonFunction returns null when the user may use the MIREPORT function, and
		// otherwise the path to forward to; the session bean's errors are saved for that page.
		if (authFailure != null)
		{
			saveErrors(request, sb.getErrors());
			af = new ActionForward(authFailure, false);
			return af;
		}
		
		// A missing or reused transaction token stops the request here; a new token is saved so
		// the input page, which the request is sent back to, can post again.
		if (!this.isTokenValid(request))
		{
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
			saveErrors(request, errors);
			resetToken(request);
			saveToken(request);
			return new ActionForward(mapping.getInput());
		}
		
		MIForm ef = (MIForm) form;
		// The action parameter must be present, as equals is called on it directly below;
		// subAction, read by many branches, carries each action's argument.
		String action = request.getParameter("action");
		
		log.debug("==> Requested action: " + action);
		
		// deleted and undoChanges share the permission-checked deletion in the final else, and
		// every other action goes through the chain below. Branches that send a file return their
		// own forward, while the rest set action to a forward name and reach the shared token save
		// at the end.
		if (!(action.equals("deleted") || action.equals("undoChanges")))
		{
			if (action.equals("btnExportCSV"))
			{
				ReportContext rc = getDisplayReportContext(session);
				ReportWrapperBean rwb = rc.getReport();
				
				// A checkbox counts as set only when its parameter is exactly "true", so a missing
				// parameter gives false; the choices are stored on the report's format before the
				// export is rendered.
				boolean escapeQuotes = "true".equals(request.getParameter("csvOption|ESCAPEQUOTES"));
				boolean quoteCommas = "true".equals(request.getParameter("csvOption|QUOTECOMMAS"));
				boolean includeHeadings = "true".equals(request.getParameter("csvOption|INCLUDEHEADINGS"));
				String charSet = request.getParameter("csvOption|CHARSET");
				
				Map<String, String> formatMap = new HashMap<String, String>();
				formatMap.put("ESCAPEQUOTES", String.valueOf(escapeQuotes));
				formatMap.put("QUOTECOMMAS", String.valueOf(quoteCommas));
				formatMap.put("INCLUDEHEADINGS", String.valueOf(includeHeadings));
				formatMap.put("CHARSET", charSet);
				ActionErrors errors = ReportFormatProcess.saveCsvFormat(rwb, formatMap);
				// A non-null result from saveCsvFormat means the options were rejected: nothing is
				// exported, and a new token is saved so the redisplayed page can post again, as on
				// each error path below.
				if (errors != null)
				{
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("failure");
				}
				
				PDFBean pb = exportCsv(rc);
				// The PDFBean request attribute carries bytes, file name and content type to the
				// PDFoutput forward, which every download branch in this method shares.
				request.setAttribute("PDFBean", pb);
				return mapping.findForward("PDFoutput");
			}
			else if (action.equals("btnExportText"))
			{
				PDFBean pb = exportText(getDisplayReportContext(session), sb);
				request.setAttribute("PDFBean", pb);
				return mapping.findForward("PDFoutput");
			}
			else if (action.equals("exportPdf"))
			{
				//For this one we fill in the options settings then export the pdf
				ReportContext rc = getDisplayReportContext(session);
				ReportWrapperBean rwb = rc.getReport();
				// immediate is true only when the displayed context is the form's main report
				// rather than a tab or drill-through child, and is handed to exportPdf unchanged.
				boolean immediate = rwb.getReportId().equals(ef.getRwb().getReportId());
				
				Map<String, String> formatMap = new HashMap<String, String>();
				formatMap.put("PAGESIZE", request.getParameter("pdfOption|PAGESIZE"));
				formatMap.put("ORIENTATION", request.getParameter("pdfOption|ORIENTATION"));
				formatMap.put("FITWIDTH", request.getParameter("pdfOption|FITWIDTH"));
				// Boolean.parseBoolean treats anything but a case-insensitive "true", including a
				// missing parameter, as false; in that case the password is stored as an empty
				// string instead of the posted one.
				boolean secure = Boolean.parseBoolean(request.getParameter("pdfOption|SECURE"));
				formatMap.put("SECURE", request.getParameter("pdfOption|SECURE"));
				if (secure)
				{
					formatMap.put("SECUREPASSWORD", request.getParameter("pdfOption|SECUREPASSWORD"));
				}
				else
				{
					formatMap.put("SECUREPASSWORD", "");
				}
				formatMap.put("CJKFONT", request.getParameter("pdfOption|CJKFONT"));
				// As with the password, the custom image sizes and header and footer sizes are
				// copied only when their checkbox is true, and are stored as empty strings
				// otherwise.
				boolean customImages = Boolean.parseBoolean(request.getParameter("pdfOption|CUSTOMMAXIMAGESIZES"));
				if (customImages)
				{
					formatMap.put("MAXWIDTH", request.getParameter("pdfOption|MAXWIDTH"));
					formatMap.put("MAXHEIGHT", request.getParameter("pdfOption|MAXHEIGHT"));
				}
				else
				{
					formatMap.put("MAXWIDTH", "");
					formatMap.put("MAXHEIGHT", "");
				}
				boolean customHF = Boolean.parseBoolean(request.getParameter("pdfOption|CUSTOMHEADERFOOTERSIZES"));
				if (customHF)
				{
					formatMap.put("HEADERSIZE", request.getParameter("pdfOption|HEADERSIZE"));
					formatMap.put("FOOTERSIZE", request.getParameter("pdfOption|FOOTERSIZE"));
				}
				else
				{
					formatMap.put("HEADERSIZE", "");
					formatMap.put("FOOTERSIZE", "");
				}
				// The remaining options are copied as posted, so a missing parameter becomes a
				// null value in the map.
				formatMap.put("PAGEBREAKSECTION", request.getParameter("pdfOption|PAGEBREAKSECTION"));
				formatMap.put("PAGEBREAKCODISPLAYS", request.getParameter("pdfOption|PAGEBREAKCODISPLAYS"));
				formatMap.put("LEFTSIZE", request.getParameter("pdfOption|LEFTSIZE"));
				formatMap.put("RIGHTSIZE", request.getParameter("pdfOption|RIGHTSIZE"));
				formatMap.put("USEDEFAULTS", request.getParameter("pdfOption|USEDEFAULTS"));
				formatMap.put("CONTENTWIDTH", request.getParameter("pdfOption|CONTENTWIDTH"));
				formatMap.put("SCALETOFIT", request.getParameter("pdfOption|SCALETOFIT"));
				formatMap.put("TABBEDCODISPLAY", request.getParameter("pdfOption|TABBEDCODISPLAY"));
				
				ReportFormatProcess.savePdfFormat(rwb, formatMap);
				
				PDFBean pb = null;
				try 
				{
					// exportPdf throws ActionErrorsException when rendering fails or yields no
					// bytes; its messages are shown through the success forward rather than the
					// failure one.
					pb = exportPdf(rc, sb, immediate);
				} 
				catch (ActionErrorsException e) 
				{
					saveErrors(request, e.getErrors());
					saveToken(request);
					return mapping.findForward("success");
				}
				
				request.setAttribute("PDFBean", pb);		
				return mapping.findForward("PDFoutput");
			}
			else if (action.equals("btnExportXLS"))
			{
				ReportContext rc = getDisplayReportContext(session);
				ReportWrapperBean rwb = rc.getReport();
				
				Map<String, String> formatMap = new HashMap<String, String>();
				// Only the keep-formatting choice is stored for spreadsheets. An
				// ActionErrorsException from exportXls, raised when no bytes are produced, is not
				// caught in this branch and leaves execute.
				formatMap.put("KEEPFORMATTING", request.getParameter("xlsOption|KEEPFORMATTING"));
				ReportFormatProcess.saveXlsFormat(rwb, formatMap);
				
				PDFBean pb = exportXls(rc, sb);
				request.setAttribute("PDFBean", pb);
				return mapping.findForward("PDFoutput");
			}
			else if (action.equals("createDoc"))
			{
				ReportContext rc = getDisplayReportContext(session);
				// The final argument compares report ids exactly as the PDF branch does; an
				// ActionErrorsException from exportDocx is not caught here and leaves execute.
				PDFBean pdfBean = exportDocx(session, rc, request, rc.getReport().getReportId().equals(ef.getRwb().getReportId()));
				request.setAttribute("PDFBean", pdfBean);
				return mapping.findForward("PDFoutput");
			}
			else if (action.equals("changeTab"))
			{
				//Gets the data for this tabbed report, and prepares for switching with the displaying report
				ReportWrapperBean parentRwb = getDisplayReportContext(session).getReport();
				// Tabs are resolved against one parent: when the displayed report is itself a tab,
				// its pTab link leads back to the parent that owns the related reports.
				if(parentRwb.getPTab() != null)
				{
					parentRwb = parentRwb.getPTab();
				}
				
				//First need to find the new report
				Integer subActId = Integer.valueOf(request.getParameter("subAction"));
				// subActId, from subAction, is the id of the tab to show and must be numeric or
				// Integer.valueOf throws NumberFormatException; toParent records whether the
				// request returns to the parent itself.
				ReportWrapperBean toDisplay = null;
				boolean toParent = false;
				if(subActId.equals(parentRwb.getReportId()))
				{
					//Change back to parent, we have this already
					toDisplay = parentRwb;
					parentRwb.setPTab(null);
					toParent = true;
				}
				else
				{
					//Find the right report in the related reports
					toDisplay = parentRwb.getRelatedReports().get(subActId);
					// An id missing from the parent's related reports gives null here and setPTab
					// fails. The tab keeps its parent so that a later changeTab, made while this
					// tab is displayed, climbs back to the same parent.
					toDisplay.setPTab(parentRwb);
				}
				
				//Change all displaying objects in the MIForm as needed
				ef.setDisplayReportId(subActId);
				// The display id and current report are switched together because
				// getDisplayReportContext looks the context up by this id.
				ef.setCurrentRwb(toDisplay);
				
				String toDisplayKey = subActId.toString();
				ReportContext contrc = ef.getReportContextMap().get(toDisplayKey);
				// A context is created only on the first visit to a tab and kept in the map under
				// the tab's id, so returning to the tab reuses that context and any data it
				// already holds.
				if(contrc == null)
				{
					//No previous report, create new context
					contrc = new ReportContextSessionImpl(toDisplay, request.getRemoteHost(), ReportRunner.RunMode.Report, sb);
					ef.getReportContextMap().put(toDisplayKey, contrc);
				}
				
				// These flags describe how the target tab is tied to the parent; they all stay
				// false when returning to the parent, as the scan below is skipped then.
				boolean complexDisplayFilters = false;
				boolean secondParent = false;
				boolean parentIsCodisplay = false;
				boolean contextRelatedOnly = false;
				boolean codisplayFilters = false;
				if(!toParent)
				{
					// Finds the association whose child is the target. Only TABBEDFILTER
					// associations take filters from the parent, and their fields are classified
					// by parent field id: -1 sets codisplayFilters, Const.ZERO sets
					// parentIsCodisplay, any other non-null id sets complexDisplayFilters, and a
					// null id is skipped.
					for(ReportAssociateBean rab: parentRwb.getRabList())
					{
						if(toDisplay.getReportId().equals(rab.getChildReportId()))
						{
							if("TABBEDFILTER".equals(rab.getRltshpTypeCode()))
							{
								contextRelatedOnly = true;
								
								for(ReportAssociateFieldBean raf: rab.getReportAssociateFields())
								{
									if(raf.getParentFieldId() != null)
									{
										if(raf.getParentFieldId().equals(-1))
										{
											codisplayFilters = true;
										}
										else if(raf.getParentFieldId().equals(Const.ZERO))
										{
											parentIsCodisplay = true;
										}
										else
										{
											//this field is used as a filter on codisplays
											complexDisplayFilters = true;
										}
									}
								}
							}
						}
					}
				}
				
				// hasDataSet needs a result set from a run with RUN_NOERROR, while parentHasRun
				// checks the parent's data set; any other run error counts as not run in both.
				boolean hasDataSet = toDisplay.getResultSet() != null && toDisplay.getRunError() == ReportWrapperBean.RunError.RUN_NOERROR;
				boolean parentHasRun = parentRwb.getDataSet() != null && parentRwb.getRunError() == ReportWrapperBean.RunError.RUN_NOERROR;
				
				//Get prompt filter flag
				ReportFormatBean rfb = toDisplay.getReportFormat("TITLE||WAITFORPROMPT");
				// The tab waits for prompt filters only when it has no data and is either a draft
				// or carries a TITLE||WAITFORPROMPT format whose code is exactly "TRUE".
				boolean promptFilters = !hasDataSet && (
						"DRAFT".equals(toDisplay.getReportHeader().getReportStatusCode())
						|| (rfb != null && "TRUE".equals(rfb.getFormatCode())));
				
				//Figure out if this calls for a run
				boolean doRun = false;
				// The four rules are tried in order and the first that holds sets doRun. For
				// example, an ordinary tab with no filter dependency, not returning to the parent,
				// fails rule 1 but satisfies rule 2.
				if(!doRun)
				{
					//1 - codisplay with dependant filters and parent has run
					doRun = complexDisplayFilters && !parentIsCodisplay && parentHasRun;
				}
				if(!doRun)
				{
					//2 - tab with no dependant filters
					doRun = !complexDisplayFilters && !parentIsCodisplay && !toParent;
				}
				if(!doRun)
				{
					//3 - a last run bookmark is set
					doRun = toDisplay.getLastRunBookmarkId() != null && toDisplay.getLastRunBookmarkId() > 0;
				}
				if(!doRun)
				{
					//4 - instance picked
					doRun = toDisplay.getNextRunInstance() != null;
				}
				
				// A tab that does not wait for prompt filters always runs; one that waits runs
				// only when one of the rules above fired.
				boolean runNow = doRun || !promptFilters;
				
				if(!toParent)
				{
					// When the parent has no data yet, its codisplay reports are run before the
					// tab's filters are prepared.
					if(!parentHasRun)
					{
						MIReportGeneratorProcess.runCodisplayReports(parentRwb, sb);
					}
					
					// A TABBEDFILTER tab takes its filters from the parent; any other tab loads
					// the person's saved instance filters, and when loadInstanceFilters reports
					// none the last-run bookmark is reset to Const.ZERO.
					if(contextRelatedOnly)
					{
						MIReportProcess.setChildTabbedFilters(parentRwb, toDisplay);
					}
					else
					{
						//Load prompt filter settings
						boolean noBmFilters = MIReportProcess.loadInstanceFilters(toDisplay, sb.getPrsnBean().getIpPerson());
						
						if(noBmFilters)
						{
							toDisplay.setLastRunBookmarkId(Const.ZERO);
						}
					}
				}
				
				if(runNow)
				{
					// The tab runs in Report mode, and its own codisplay reports run straight
					// after it.
					MIReportGeneratorProcess.runReport(toDisplay, sb, ReportRunner.RunMode.Report);
					
					//Run the codisplays of the displayed report
					MIReportGeneratorProcess.runCodisplayReports(toDisplay, sb);
				}
				else
				{
					//Check if it is supposed to display on left or on top
					String code = toDisplay.getMappedFormat("REPORT||PROMPTFILTERDISPLAY");
					// A blank REPORT||PROMPTFILTERDISPLAY mapping counts as DEFAULT, which takes
					// the organisation's FILTERLOCATION parameter, or TOP when that is blank. Only
					// LEFTSIDENAV changes the outcome below; any other value, including DEFAULT
					// left by a failed lookup, goes on to the next checks.
					if(code == null || code.trim().length() == 0)
					{
						code = "DEFAULT";
					}
					if("DEFAULT".equals(code))
					{
						//Get the organisation default
						try
						{
							code = OrgCache.getInstance().getOrgParm(ef.getIpOrg(), "FILTERLOCATION");
						}
						catch(Exception e)
						{
							//Not a problem
						}
						
						if(code == null || code.trim().length() == 0)
						{
							code = "TOP";
						}
					}
					
					// The run error records why the tab did not run: filters shown in the left
					// side panel, a dependent parent with no data, or simply waiting to be
					// displayed.
					if("LEFTSIDENAV".equals(code))
					{
						toDisplay.setRunError(ReportWrapperBean.RunError.RUN_NODISPLAYFILTERS);
					}
					else if(complexDisplayFilters && !parentHasRun)
					{
						//Parent hasn't run yet
						toDisplay.setRunError(ReportWrapperBean.RunError.RUN_TABBED_CODISPLAY_PARENT_NOT_RUN);
					}
					else
					{
						toDisplay.setRunError(ReportWrapperBean.RunError.RUN_NODISPLAY);
					}
				}

				// The filter panel state is adjusted only when the tabs belong to the form's main
				// report. MAXIMISED opens it for a tab awaiting prompt filters or one that ran
				// cleanly with prompt filters, and a dashboard drill entry overrides both with
				// CLOSED.
				if(parentRwb.equals(ef.getRwb()))
				{
					if(toDisplay.getRunError() == ReportWrapperBean.RunError.RUN_PROMPTFILTERS)
					{
						ef.setFilterState("MAXIMISED");
					}
					
					if(toDisplay.getPromptFilters().size() > 0 || toDisplay.getParamPromptFilters().size() > 0)
					{
						if(toDisplay.getRunError() == ReportWrapperBean.RunError.RUN_NOERROR)
						{
							ef.setFilterState("MAXIMISED");
						}
					}
					
					if(ef.getReturnToEntry() == MIForm.EntryPoint.DASHDRILL)
					{
						ef.setFilterState("CLOSED");
					}
				}
				
				// changeTab ends on the success forward through the shared exit, which saves a new
				// token.
				action = "success";
			}
			else if (action.equals("drillThrough"))
			{
				// subAction is a JSON object: reportKey must equal the form's display id or an
				// exception is thrown, and parentReportKey names the report the drill started
				// from.
				JSONObject actParms = new JSONObject(request.getParameter("subAction"));
				Integer displayRptId = Integer.valueOf(actParms.getString("reportKey"));
				if(!displayRptId.equals(ef.getDisplayReportId()))
				{
					throw new Exception("Unexpected reportKey value");
				}
				
				ReportContext rc = getDisplayReportContext(session);
				
				//Find which associated report it came from
				Integer assocRptId = Integer.valueOf(actParms.getString("parentReportKey"));
				ReportWrapperBean parentRwb = null;
				// Matching keys mean the drill starts from the displayed report itself; otherwise
				// it starts from one of that report's related reports, and an unknown id throws.
				if(displayRptId.equals(assocRptId))
				{
					//Going from current to child
					parentRwb = rc.getReport();
				}
				else
				{
					//Parent of current is a child
					parentRwb = rc.getReport().getRelatedReports().get(assocRptId);
				}
				if(parentRwb == null)
				{
					throw new Exception("Parent report not found: " + assocRptId);
				}
				
				// The drill member is a JSON string holding an object whose data member is
				// Base64-encoded UTF-8 JSON; its r member is the child report id and its optional
				// l array lists the clicked values.
				String drillEvent = actParms.getString("drill");
				JSONObject dataPackage = new JSONObject(drillEvent);
				String payload = dataPackage.getString("data");
				String drillDataString = Base64.decodeToUTF8String(payload);
				JSONObject drillData = new JSONObject(drillDataString);
				Integer chRptId = drillData.getInt("r");
				
				//Find the child in the related reports of the parent
				ReportWrapperBean newChild = parentRwb.getRelatedReports().get(chRptId);
				
				//Values needed to be passed in drill event
				Map<String, String> drillValues = new HashMap<String, String>();
				
				// Each l entry gives a field id f, a required value v1 and optional v2 and vu,
				// stored under the id, the id plus V2 and the id plus VALUEUNITCODE; field 12
				// yields keys 12, 12V2 and 12VALUEUNITCODE, with null for absent optional values.
				JSONArray jsonDrillList = drillData.optJSONArray("l");
				if(jsonDrillList != null)
				{
					for(int i = 0; i < jsonDrillList.length(); i++)
					{
						JSONObject drillEntry = jsonDrillList.getJSONObject(i);
						
						//fieldid
						Integer fieldId = drillEntry.getInt("f");
						drillValues.put(fieldId.toString(), drillEntry.getString("v1"));
						drillValues.put(fieldId + "V2", drillEntry.optString("v2", null));
						drillValues.put(fieldId + "VALUEUNITCODE", drillEntry.optString("vu", null));
					}
				}
				
				// The child is prepared with the drill values, its old result set is dropped so it
				// is built again, and it is linked to the displayed report so drillParent can walk
				// back up the chain.
				MIReportProcess.setupReportForDrillThrough(parentRwb, newChild, drillValues, rc.getLanguageInfo());

				newChild.setResultSet(null);
				
				newChild.setParent(rc.getReport());
				// Loading the child's own related reports lets a further drill start from it; a
				// failure returns the failure forward before the form is changed.
				ActionErrors aeErrors = MIReportProcess.loadRelatedReports(null, newChild, sb, true, true);
				if (aeErrors != null)
				{
					saveErrors(request, aeErrors);
					saveToken(request);
					return mapping.findForward("failure");
				}
				
				//Add this as a new context to use
				String crtPos = chRptId.toString();
				// The child gets a non-session context built from the displayed one and keyed by
				// its id, replacing any context left from an earlier drill into the same child.
				ReportContext cc = new ReportContextNonSessionImpl(rc, newChild, rc.getReportRunMode());
				ef.getReportContextMap().put(crtPos, cc);
				
				//Set the report to the child
				ef.setDisplayReportId(chRptId);
				ef.setCurrentRwb(newChild);

				action = "success";
			}
			else if (action.equals("drillParent"))
			{
				//Viewing of parent rather than child
				Integer navParentId = Integer.valueOf(request.getParameter("subAction"));
				
				ReportContext rc = getDisplayReportContext(session);
				
				// Walks up the parent links from the displayed report looking for the requested
				// ancestor; an id not on the chain is only logged and the display stays as it was.
				ReportWrapperBean rtmp = rc.getReport();
				boolean found = false;
				while(rtmp != null)
				{
					if(rtmp.getReportId().equals(navParentId))
					{
						found = true;
						break;
					}
					
					rtmp = rtmp.getParent();
				}
				if(!found)
				{
					log.warn("ParentReportId not found: " + navParentId);
				}
				else
				{
					ef.setDisplayReportId(navParentId);
					ef.setCurrentRwb(rtmp);
				}

				action = "success";
			}
			else if(action.equals("runreport"))
			{
				// Leaves edit mode and forwards to reportpreview.
				ef.setInEdit(false);
				
				action = "reportpreview";
			}
			else if (action.equals("refresh"))
			{
				//Refresh prompt filters after filters changed - check if any filter still needs user input
				ReportWrapperBean rwb = getDisplayReportContext(session).getReport();
				// After filters change, a report still waiting on prompt filters is switched to
				// RUN_NODISPLAY once none of its prompt filters, judged in a filter context built
				// from the report, still asks the user for input.
				if(rwb.getRunError() == ReportWrapperBean.RunError.RUN_PROMPTFILTERS)
				{
					boolean noUserInput = true;
					ReportLevelFilterContext currContext = new ReportLevelFilterContext(rwb);
					for(ReportFilterBean rfb: rwb.getPromptFilters())
					{
						if(rfb.isUserPrompt(currContext))
						{
							noUserInput = false;
							break;
						}
					}
					if(noUserInput)
					{
						rwb.setRunError(ReportWrapperBean.RunError.RUN_NODISPLAY);
					}
				}
				
				action = "success";
			}
			else if (action.equals("addAnnotation"))
			{
				try
				{
					// addAnnotation reads its input from the form; its errors send the user to the
					// failure forward.
					AnnotationProcess.addAnnotation(ef, sb);
				}
				catch (ActionErrorsException e)
				{
					saveErrors(request, e.getErrors());
					saveToken(request);
					return mapping.findForward("failure");
				}
				action = "success";
			}
			else if (action.equals("setDateAnnoVisibility"))
			{
				//Make date annotations visible
				ReportContext rc = ef.getReportContextMap().get(ef.getDisplayReportId().toString());
				ReportWrapperBean rwb = rc.getReport();
				String chRptId = Integer.toString(rwb.getReportHeader().getReportId());
				// The displayed report's annotation level and the pending tag choice are copied to
				// each related report, and annotations are rebuilt for the displayed report and
				// for each child that has a context.
				String lvl = ef.getAnnoLevelDisplay().get(chRptId);
				ef.getAnnoTagDisplay().put(chRptId, ef.getTempAnnoTagDisplay());
				AnnotationProcess.setupAnnotationDisplay(ef, rwb, chRptId);
				AnnotationProcess.setupAnnotations(rc);
				
				//children too
				for(ReportWrapperBean child: rwb.getRelatedReports().values())
				{
					chRptId = child.getReportHeader().getReportId().toString();
					ef.getAnnoLevelDisplay().put(chRptId, lvl);
					ef.getAnnoTagDisplay().put(chRptId, ef.getTempAnnoTagDisplay());
					AnnotationProcess.setupAnnotationDisplay(ef, rwb, chRptId);
					
					// Children with no context in the map only get their display settings stored.
					ReportContext rcch = ef.getReportContextMap().get(chRptId);
					if(rcch != null)
					{
						AnnotationProcess.setupAnnotations(rcch);
					}
				}
				
				action = "success";
			}
			else if (action.equals("deleteChildReport"))
			{
				
				// Deleting a tab works against the parent, reached through pTab when a tab is
				// displayed, and subAction gives the tab's report id.
				ReportWrapperBean parentRwb = getDisplayReportContext(session).getReport();
				if(parentRwb.getPTab() != null)
				{
					parentRwb = parentRwb.getPTab();
				}
				Integer subActId = Integer.valueOf(request.getParameter("subAction"));
				
				parentRwb.getTabbedCodisplayList();

				//See if there is a tabbed report to delete
				for(ReportAssociateBean rab: parentRwb.getRabList())
				{
					// Only TABBED and TABBEDFILTER associations count. The loop breaks right after
					// removing the match, so removing from the list being iterated does not
					// disturb it; an id with no matching association changes nothing.
					if("TABBED".equals(rab.getRltshpTypeCode()) || "TABBEDFILTER".equals(rab.getRltshpTypeCode()))
					{
						if(subActId.equals(rab.getChildReportId()))
						{
							// The stored association is deleted first, and the in-memory lists are
							// changed only when that succeeds.
							ActionErrors aeErrors = MIReportProcess.deleteReportAssociation(null, rab.getAssociationId());
							if (aeErrors != null)
							{
								saveErrors(request, aeErrors);
								saveToken(request);
								return mapping.findForward("failure");
							}
							
							//Remove from rwb and MIForm
							parentRwb.getRabList().remove(rab);
							parentRwb.getRelatedReports().remove(subActId);
							// If the deleted tab is the one being shown, the display falls back to
							// the parent.
							if(subActId.equals(ef.getDisplayReportId()))
							{
								ef.setDisplayReportId(parentRwb.getReportId());
								ef.setCurrentRwb(parentRwb);
							}
							break;
						}
					}
				}
				
				action = "success";
			}
			else if (action.equals("saveReportMetadata"))
			{
				ReportContext rc = getDisplayReportContext(session);
				ReportWrapperBean rwb = rc.getReport();
				
				// The header is saved first and the tags second; either failure stops the branch,
				// so a header change can be stored without its tags.
				ActionErrors aeErrors = ReportHeaderProcess.saveReportHeader(null, rwb.getReportHeader(), sb.getPrsnBean().getIpPerson(), false, false);
				if (aeErrors != null)
				{
					saveErrors(request, aeErrors);
					saveToken(request);
					return mapping.findForward("failure");
				}
				
				// The form's tag keys are the complete set written for the report, and a sorted
				// copy replaces the header's tags once that write succeeds.
				String[] tags = ef.getTags().keySet().toArray(new String[0]);
				
				aeErrors = ContentTagProcess.updateTags(null, rwb.getReportHeader().getIpOrg(), 
						"REPORT", rwb.getReportHeader().getReportId(), tags);
				if (aeErrors != null)
				{
					saveErrors(request, aeErrors);
					saveToken(request);
					return mapping.findForward("failure");
				}
				rwb.getReportHeader().setTags(new TreeMap<>(ef.getTags()));

				// Dropping the form's cached report and flagging both lists for reload makes later
				// pages read the saved metadata.
				ef.removeCachedReport(rwb.getReportHeader().getReportId());
				
				//Reload favourites list since it may have changed
				ef.setReloadReports(true);
				ef.setReloadFavourites(true);
				
				action = "success";
			}
			else if ("exportReportTranslation".equals(action))
			{
				ReportContext rc = getDisplayReportContext(session);
				ReportWrapperBean rwb = rc.getReport();
				
				TranslationProcess tp = new TranslationProcess();
				
				Map<String, ReportHeaderBean> rhbMap = new HashMap<String, ReportHeaderBean>();
				// The translation file covers only the displayed report, keyed by its publish
				// UUID, across the languages loaded into the form, in sorted order.
				rhbMap.put(rwb.getReportHeader().getPublishUUID(), rwb.getReportHeader());
				ActionErrors aeErrors = tp.loadLanguages(ef, sb.getPersonSearchIpOrg());
				if (aeErrors != null)
				{
					saveErrors(request, aeErrors);
					saveToken(request);
					return mapping.findForward("success");
				}
				
				//Sort language list
				List<String> languageIsoList = new ArrayList<String>(ef.getTranslationLanguages());
				Collections.sort(languageIsoList);
				
				PDFBean pb = null;
				try
				{
					// Any exception while creating the file is replaced by the generic
					// error.translation.creation message on the success forward.
					pb = tp.createCSVFile(languageIsoList, rhbMap, null, null, null, null, sb, sb.getPersonSearchIpOrg());
				}
				catch (Exception e)
				{
					ActionErrors errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.translation.creation"));
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("success");
				}
				
				request.setAttribute("PDFBean", pb);
				return mapping.findForward("PDFoutput");
			}
			else if ("uploadTranslation".equals(action))
			{
				TranslationProcess tp = new TranslationProcess();
				ActionErrors errors = tp.uploadFile(ef, sb.getPersonSearchIpOrg());
				if (errors != null)
				{
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("success");
				}	
				
				ef.setResultMap(null);
				// After a successful upload the result map is reset and given a translationMessage
				// entry of ok for the page.
				ef.getResultMap().put("translationMessage", "ok");
				
				action = "success";
			}
			else if (action.equals("instanceRefresh"))
			{
				ReportContext rc = getDisplayReportContext(session);
				ReportWrapperBean rwb = rc.getReport();
				
				// Switching to another stored instance goes back to the first page, clears the
				// last-run bookmark and the cached result set, and notifies the context before
				// ReportRunner runs it with the instance id from subAction.
				ef.setPage(0);
				
				rwb.setLastRunBookmarkId(Const.ZERO);
				rwb.setNextRunInstance(Integer.valueOf(request.getParameter("subAction")));
				rwb.setResultSet(null);
				rc.reportStateUpdated();
						
				ReportRunner runner = new ReportRunner(rc);
				// Run errors and annotation errors both return the success forward with their
				// messages.
				ActionErrors aeErrors = runner.runReport();
				if (aeErrors != null)
				{
					saveErrors(request, aeErrors);
					saveToken(request);
					return mapping.findForward("success");
				}
				
				try
				{
					AnnotationProcess.setupAnnotations(rc);
				}
				catch (ActionErrorsException dme)
				{
					saveErrors(request, dme.getErrors());
					saveToken(request);
					return mapping.findForward("success");
				}
				
				action = "success";
			}
			else if (action.equals("resetSnapshot"))
			{
				ReportContext rc = getDisplayReportContext(session);
				ReportWrapperBean rwb = rc.getReport();
				// Unlike instanceRefresh, this also clears the chosen instance, the drill-down map
				// and the drill-anywhere state, so the rerun starts without any snapshot or drill
				// state.
				rwb.setLastRunInstance(null);
				rwb.setLastRunBookmarkId(Const.ZERO);
				rwb.setDrillDownMap(null);
				rwb.resetDrillAnywhereObject();
				rwb.setResultSet(null);
				rc.reportStateUpdated();
				
				ReportRunner runner = new ReportRunner(rc);
				ActionErrors aeErrors = runner.runReport();
				if (aeErrors != null)
				{
					saveErrors(request, aeErrors);
					saveToken(request);
					return mapping.findForward("success");
				}
				
				try 
				{
					AnnotationProcess.setupAnnotations(rc);
				} 
				catch (ActionErrorsException e) 
				{
					saveErrors(request, e.getErrors());
					saveToken(request);
					return mapping.findForward("success");
				}

				action = "success";
			}
			else if (action.equals("resetDashFilters"))
			{
				ReportContext rc = getDisplayReportContext(session);
				ReportWrapperBean rwb = rc.getReport();				
				// Clears the dashboard filter values and, when present, the result data set's
				// hidden filters for this report id; the report is not run here.
				rwb.setDashFilterValues(null);
				ReportFilteringSet rfs = rwb.getReportResultDataSetFilters();
				if (null != rfs)
				{
					rfs.resetHiddenFilters(rwb.getReportId());
				}
				action = "reportpreview";
			}
			else if ("downloadFile".equals(action))
			{
				//Send file to current context for download
				Integer docId = Integer.parseInt(request.getParameter("subAction"));
				// A stored document is sent only when it exists, is a DISCUSSIONDOCUMENT, and
				// belongs to the user's search organisation; any other case gets the no-access
				// error.
				DocumentItemDisplayBean didb = DocumentCache.getInstance().getDocumentMetaData(docId);
				if (didb == null || !"DISCUSSIONDOCUMENT".equals(didb.getDocumentTypeCode())
						|| !sb.getPersonSearchIpOrg().equals(didb.getIpOrg()))
				{
					ActionErrors errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.contentmanagement.read.noaccess"));
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("failure");
				}
				byte[] dbytes = DocumentCache.getInstance().getDocumentData(docId);
				
				// The document is sent as an attachment, with its document type code set as the
				// content type.
				PDFBean pb = new PDFBean(didb.getFileName(), dbytes);
				pb.setContentType(didb.getDocumentTypeCode());
				pb.setAttachment(true);
				request.setAttribute("PDFBean", pb);
				return mapping.findForward("PDFoutput");
			}
			else if (action.equals("approveReport"))
			{
				ef.getRwb();
				// Approval and rejection act on the form's main report, not the displayed tab or
				// child; rejection returns to report entry and flags favourites for reload.
				try
				{
					MIReportProcess.approveReport(null, ef.getRwb(), sb);
					
				}
				catch (ActionErrorsException dme)
				{
					saveErrors(request, dme.getErrors());
					saveToken(request);
					return mapping.findForward("failure");
				}
				
				action = "success";
			}
			else if (action.equals("rejectReport"))
			{
				try
				{
					MIReportProcess.rejectReport(ef.getRwb(), sb, false);
					
				}
				catch (ActionErrorsException dme)
				{
					saveErrors(request, dme.getErrors());
					saveToken(request);
					return mapping.findForward("failure");
				}
				
				action = "reportentry";
				ef.setReloadFavourites(true);
			}
			else if (action.equals("editAndPublish"))
			{
				// Setting DRAFT, evicting the cached definition and recording the modifier happen
				// in memory before the approval records are removed; the header is saved only when
				// that removal succeeds.
				ReportWrapperBean rwb = ef.getRwb();
				rwb.getReportHeader().setReportStatusCode("DRAFT");
				ReportDefinitionCache.getInstance().removeReportDefinition(rwb.getReportHeader().getReportId());
				rwb.getReportHeader().setIpLastModifier(sb.getPrsnBean().getIpPerson());
				ActionErrors aeErrors = MIReportProcess.removeApprovalRecords(ef.getRwb(), sb, null);
				
				if (aeErrors != null)
				{
					saveErrors(request, aeErrors);
					saveToken(request);
					return mapping.findForward("failure");
				}
				
				aeErrors = ReportHeaderProcess.saveReportHeader(ef);
				
				if (aeErrors != null)
				{
					saveErrors(request, aeErrors);
					saveToken(request);
					return mapping.findForward("failure");
				}
				
				action = "success";
			}
			else if (action.equals("refreshData"))
			{
				// A forced refresh needs an AbstractReportContext, so any other kind of context in
				// the map is replaced by a non-session copy built from it under the same key.
				Integer rptid = ef.getDisplayReportId();
				String crtPos = rptid.toString();
				ReportContext pr = ef.getReportContextMap().get(crtPos);
				ReportContext cc;
				if (pr instanceof AbstractReportContext)
				{
					cc = (AbstractReportContext) pr;
				}
				else
				{
					//Replace the context with one that can be refreshed
					cc = new ReportContextNonSessionImpl(pr, pr.getReport(), pr.getReportRunMode());
					ef.getReportContextMap().put(crtPos, cc);
				}
				((AbstractReportContext) cc).setForceRefresh(true);
				((AbstractReportContext) cc).getReport().setResultSet(null);
				((AbstractReportContext) cc).getReport().setDataSet(null);

				
				// With the refresh flag set and both the result set and data set cleared, an
				// RPTREFRESH event is logged for the report and the form's cached copy is removed.
				Map<String, Object> parms = new HashMap<String, Object>();
				parms.put("report", rptid);
				
				MIReportProcess.createEvent(null, "REPORT", "RPTREFRESH", parms, sb.getPrsnBean().getIpPerson(), rptid, sb.getOrgBean().getIpOrg(), sb.getRemoteHost(), rptid);
				
				ef.removeCachedReport(rptid);
				action = "success";
			}
			else
			{
				//Navigation actions: clear the drill state of the current report first
				session.removeAttribute("ReportSearchListForm");
				
				// Leaving the current report first discards its drill-down and drill-anywhere
				// state, clearing its data so it is built again, and resets the display offset and
				// page to the start.
				ReportWrapperBean rwb = ef.getCurrentRwb();
				if(!rwb.getDrillDownMap().isEmpty())
				{
					rwb.setDrillDownMap(null);
					rwb.setDataSet(null);
					rwb.setResultSet(null);
				}
				if(rwb.getDrillAnywhereObject() != null)
				{
					rwb.resetDrillAnywhereObject();
					rwb.setDataSet(null);
					rwb.setResultSet(null);
				}
				rwb.setReportDisplayOffset(0);
				ef.setPage(0);

				if (action.equals("close"))
				{
					// close returns to report entry, cancels the report's queued background work
					// and resets drill-anywhere on the main report as well as the current one.
					action = "reportentry";
					cancelBackgroundListeners(session, ef);
					ef.setReloadFavourites(true);
					
					//Reset cust cols when exiting report entirely
					ef.getRwb().resetDrillAnywhereObject();
				}
				else if (action.equals("edit"))
				{
					try
					{
						// openForEdit can swap the form's report for a draft copy; on success
						// subAction names the forward to take.
						openForEdit(ef, sb);					
						action = request.getParameter("subAction");
					}
					catch (ActionErrorsException dme)
					{
						saveErrors(request, dme.getErrors());
						saveToken(request);
						return mapping.findForward("success");
					}
				}
				else if (action.equals("draft"))
				{
					try
					{
						openForEdit(ef, sb);
					}
					catch (ActionErrorsException dme)
					{				
						saveErrors(request, dme.getErrors());
						saveToken(request);
						return mapping.findForward("success");
					}

					// rwb still holds the report that was current before openForEdit, so the
					// private flag comes from that header.
					ReportHeaderBean rhb = rwb.getReportHeader();
					if ("PERSONAL".equals(rhb.getExternalAccessCode()))
					{
						ef.setPrivateWhenLoad(true);
					}
					else
					{
						ef.setPrivateWhenLoad(false);
					}					
					ef.setEditAlerts(false);
					// The cached contexts are dropped here; the lookup below creates a session
					// context for the display id when none is found.
					ef.setReportContextMap(null);
					action = "success";
					try
					{
						// A missing or non-numeric subAction is ignored and leaves no menu field
						// id.
						Integer menuId = Integer.valueOf(request.getParameter("subAction"));
						ef.setMenuFieldId(menuId);
					}
					catch(Exception e)
					{
						//Ignore
						ef.setMenuFieldId(null);
					}

					String crtPos = ef.getDisplayReportId().toString();
					ReportContext cc = ef.getReportContextMap().get(crtPos);
					if(cc == null)
					{
						cc = new ReportContextSessionImpl(ef.getCurrentRwb(), request.getRemoteHost(), ReportRunner.RunMode.Report, sb);
						ef.getReportContextMap().put(crtPos, cc);
					}
				}
				else if (action.equals("conditionaldraft"))
				{
					try
					{
						openForEdit(ef, sb);
					}
					catch (ActionErrorsException dme)
					{				
						saveErrors(request, dme.getErrors());
						saveToken(request);
						return mapping.findForward("success");
					}

					ReportHeaderBean rhb = rwb.getReportHeader();
					if ("PERSONAL".equals(rhb.getExternalAccessCode()))
					{
						ef.setPrivateWhenLoad(true);
					}
					else
					{
						ef.setPrivateWhenLoad(false);
					}					

					action = "success";
					// Unlike draft, conditionaldraft keeps the existing contexts, turns alert
					// editing on and needs a numeric subAction.
					Integer menuId = Integer.valueOf(request.getParameter("subAction"));
					ef.setMenuFieldId(menuId);
					ef.setEditAlerts(true);
					
					String crtPos = ef.getDisplayReportId().toString();
					ReportContext cc = ef.getReportContextMap().get(crtPos);
					if(cc == null)
					{
						cc = new ReportContextSessionImpl(ef.getCurrentRwb(), request.getRemoteHost(), ReportRunner.RunMode.Report, sb);
						ef.getReportContextMap().put(crtPos, cc);
					}
				}
				else if (action.equals("navigateTo"))
				{
					// subAction names the editor page; values not listed here are used unchanged
					// as the forward name.
					action = request.getParameter("subAction");
					if (action.equals("sql"))
					{
						action = "MIReportSQL";
					}
					else if (action.equals("mdx"))
					{
						action = "MIReportMDX";
					}
					else if (action.equals("jasper"))
					{
						action = "MIReportJasper";
					}
					else if (action.equals("birt"))
					{
						action = "MIReportBIRT";
					}
					else if (action.equals("ssrs"))
					{
						action = "MIReportSSRS";
					}
					else if (action.equals("data"))
					{
						action = "reportfields";
					}
					else if (action.equals("filters"))
					{
						action = "reportfilters";
					}
					else if (action.equals("charts"))
					{
						action = "MIChartBuilder";
					}
					else if (action.equals("relatedReports"))
					{
						action = "reportdrill";
					}
					else if (action.equals("output"))
					{
						action = "reportpreview";
					}
				}
				else if (action.equals("viewParent"))
				{
					// viewParent and viewClone open the related report in preview by passing its
					// id in the ReportId request attribute.
					request.setAttribute("ReportId", ef.getParent().getReportId());
					action = "reportpreview";
				}
				else if (action.equals("viewClone"))
				{
					request.setAttribute("ReportId", ef.getCloneRhb().getReportId());
					action = "reportpreview";
				}
				else if (action.equals("duplicate"))
				{
					// a SQL report's own view is not one the user was given access to
					if(rwb.getReportHeader().getViewId() != null && !Const.ZERO.equals(rwb.getReportHeader().getViewId()) && !rwb.isDragDropSql())
					{
						// Copying a report built on a view needs UPDATE rights on that view,
						// except for a drag-and-drop SQL report or a view id that is null or
						// Const.ZERO.
						if(!sb.hasRVAccess(rwb.getReportHeader().getViewId(), "UPDATE"))
						{
							ActionErrors errors = new ActionErrors();
							errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.noaccess.edit"));
							saveErrors(request, errors);
							saveToken(request);
							return mapping.findForward("success");
						}
					}
					
					// cloneReport copies the displayed report, and the copy is then loaded by the
					// form's copyReportId; any error stops the branch before the form is changed.
					ef.setCopyReportId(ef.getDisplayReportId());
					ActionErrors aeErrors = MIReportProcess.cloneReport(ef, sb, false);
					if (aeErrors != null)
					{
						saveErrors(request, aeErrors);
						saveToken(request);
						return mapping.findForward("success");
					}
					
					ReportWrapperBean drb = new ReportWrapperBean();
					aeErrors = MIReportProcess.loadReport(null, ef.getCopyReportId(), drb);
					if (aeErrors != null)
					{
						saveErrors(request, aeErrors);
						saveToken(request);
						return mapping.findForward("failure");
					}
					ef.setRwb(drb);
					ef.setCurrentRwb(drb);
					// The copy is marked DRAFT with no publish date and its cached definition is
					// evicted, and the form enters edit mode on it.
					drb.getReportHeader().setReportStatusCode("DRAFT");
					drb.getReportHeader().setPublishDate(null);
					ReportDefinitionCache.getInstance().removeReportDefinition(drb.getReportHeader().getReportId());
					ef.setInEdit(true);

					// Toggle states whose keys start with reportdata| are removed through the
					// iterator, which avoids a ConcurrentModificationException.
					for(Iterator<String> iter = ef.getToggleStatus().keySet().iterator(); iter.hasNext(); )
					{
						if(iter.next().startsWith("reportdata|"))
						{
							iter.remove();
						}
					}
					
					// JAVA and EXCEL reports open the field editor and the other listed family
					// codes open their matching editor pages; any other family leaves action as
					// duplicate.
					if (!("JAVA".equals(drb.getReportHeader().getActionFamilyCode()) || "EXCEL".equals(drb.getReportHeader().getActionFamilyCode())))
					{
						if ("SQL".equals(drb.getReportHeader().getActionFamilyCode()))
						{
							action = "MIReportSQL";
						}
						else if ("SSRS".equals(drb.getReportHeader().getActionFamilyCode()))
						{
							action = "MIReportSSRS";
						}
						else if ("MDX".equals(drb.getReportHeader().getActionFamilyCode()))
						{
							action = "MIReportMDX";
						}
						else if ("JASPER".equals(drb.getReportHeader().getActionFamilyCode()))
						{
							action = "MIReportJasper";
						}
						else if ("BIRT".equals(drb.getReportHeader().getActionFamilyCode()))
						{
							action = "MIReportBIRT";
						}
					}
					else
					{
						action = "reportfields";
					}
				}
				else if (action.equals("csvData"))
				{
					//set report view in form and open report designer
					ef.setCsvRvb(ef.getRwb().getReportView());
					// Both CSV entries record REPORTPREVIEW as the entry point; csvData also puts
					// the main report's view in the form.
					ef.setCsvEntry(MIForm.CSVEditEntry.REPORTPREVIEW);
					action = "MICSVData";
				}
				else if (action.equals("csvPreview"))
				{
					//open report designer
					ef.setCsvEntry(MIForm.CSVEditEntry.REPORTPREVIEW);
					action = "MICsvPreview";
				}
				else if ("maximiseReport".equals(action))
				{
					// subAction is JSON with contentType and contentId; bookmarks and snapshots
					// are looked up to find their report, and the content id is also passed as
					// BookmarkId or SnapshotId.
					JSONObject parms = new JSONObject(request.getParameter("subAction"));
					String type = parms.getString("contentType");
					
					//Report, Bookmark, or snapshot
					if("REPORT".equals(type))
					{
						Integer contentId = parms.getInt("contentId");
						request.setAttribute("ReportId", contentId);
					}
					else if("BOOKMARK".equals(type))
					{
						Integer bookmarkID = parms.getInt("contentId");
						request.setAttribute("ReportId", BookmarkProcess.loadBookmarkById(null, bookmarkID).getReportId());
						request.setAttribute("BookmarkId", bookmarkID);
					}
					else if("SNAPSHOT".equals(type))
					{
						Integer bookmarkID = parms.getInt("contentId");
						request.setAttribute("ReportId", BookmarkProcess.loadBookmarkById(null, bookmarkID).getReportId());
						request.setAttribute("SnapshotId", bookmarkID);
					}
					else
					{
						log.warn("Unexpected type: " + type);
					}
					
					action = "reportpreview";
				}
				else if("redirect".equals(action))
				{
					String params = request.getParameter("subAction");
					// subAction is a type and an id joined by a bar: DASHBOARD|42 forwards to
					// MIDashboard with DashId 42, a STORYBOARD id is redirected to its internal
					// URL, and any other type keeps action as redirect.
					String[] pset = params.split("\\|");
					if ("DASHBOARD".equals(pset[0]))
					{
						request.setAttribute("DashId", Integer.parseInt(pset[1]));
						action = "MIDashboard";
					}
					else if ("STORYBOARD".equals(pset[0]))
					{
						StoryboardProcess sp = new StoryboardProcess();
						String url = sp.getInternalURL(Integer.parseInt(pset[1]), sb);
						// The storyboard URL is followed as a redirect and returned at once,
						// skipping the shared token save.
						af = new ActionForward(url, true);
						return af;
					}
				}
				else if("loadReport".equals(action))
				{
					Integer repId = Integer.valueOf(request.getParameter("subAction"));
					request.setAttribute("ReportId", repId);
					action = "reportpreview";
				}
			}
		}
		else
		{
			//Delete report
			ReportHeaderBean rhb = ef.getRwb().getReportHeader();
			// Deletion needs DELETE access for the report's category and sub-category, with INDEX
			// used for a blank sub-category, REPORTCORPORATE delete rights for a CORPORATE report,
			// and DELETE on its view unless the view id is null or Const.ZERO.
			String ctId = rhb.getSubCategoryCode();
			if(ctId == null || ctId.trim().length() == 0)
			{
				ctId = "INDEX";
			}
			if (sb.hasKBAccess(rhb.getIpOrg(), "REPORT", rhb.getCategoryCode(), ctId, "DELETE"))
			{
				if(!"CORPORATE".equals(rhb.getExternalAccessCode()) || sb.getCurrRole().isCRUD("REPORTCORPORATE", null, "D"))
				{
					if(rhb.getViewId() == null || Const.ZERO.equals(rhb.getViewId()) || sb.hasRVAccess(rhb.getViewId(), "DELETE"))
					{
						List<ReportHeaderBean> deleteReports = new ArrayList<ReportHeaderBean>();
						deleteReports.add(rhb);
						
						ActionErrors aeErrors = MIReportProcess.deleteReports(ef, deleteReports);
						if (aeErrors != null)
						{
							saveErrors(request, aeErrors);
							saveToken(request);
							return mapping.findForward("failure");
						}
					}
					else
					{
						ActionErrors errors = new ActionErrors();
						errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.noaccess.delete"));
						saveErrors(request, errors);
						saveToken(request);
						return mapping.findForward("success");
					}
				}
				else
				{
					ActionErrors errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.corporate"));
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("success");
				}
			}
			else
			{
				ActionErrors errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.noaccess.delete"));
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("success");
			}
			
			// After a successful delete, deleted returns to report entry and undoChanges previews
			// the parent report by its id.
			if (action.equals("deleted"))
			{
				action = "reportentry";
			}
			else if (action.equals("undoChanges"))
			{
				request.setAttribute("ReportId", rhb.getParentReportId());
				action = "reportpreview";
			}

			// Favourites are flagged for reload after either successful delete action.
			ef.setReloadFavourites(true);

			
		}
		
		// Every branch that did not return reaches this point: a new token is saved and action
		// selects the forward by name.
		saveToken(request);
		log.debug("MIReportOutputAction exiting with action: " + action);
		af = mapping.findForward(action);
		return af;	
	}

	/**
	 * Gets the context of the report currently displayed in the form
	 * 
	 * @param session The session holding the MIForm
	 * @return The display report context
	 */
	protected ReportContext getDisplayReportContext(HttpSession session)
	{
		// Needs the MIForm session attribute and a display id; a missing id throws, while a
		// missing context comes back as null.
		MIForm ef = (MIForm) session.getAttribute("MIForm");
		Integer rid = ef.getDisplayReportId();
		return ef.getReportContextMap().get(rid.toString());
	}
	
	/**
	 * This method exports the report in comma separated format and records an export event.
	 * This method does not do permissions checks.
	 * 
	 * @param rcont The report context to export
	 * 
	 * @return The generated export data
	 */
	private PDFBean exportCsv(ReportContext rcont)
	{
		byte[] bytes = MIReportProcess.renderCsv(rcont);
		
		// Create PDFBean
		ReportWrapperBean rwb = rcont.getReport();
		SimpleDateFormat df = rcont.makeDateFormatter("d", "MMM", "yyyy", "", " ");
		// The calendar supplies both the formatter's time zone and the current instant, so the
		// date in the name is today's date in the context's local zone.
		GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone(DSTCache.getJavaTimeZoneID(rcont.getLocalTimeZoneCode())));
		df.setTimeZone(gc.getTimeZone());
		// The name joins report name, date and extension and is passed through
		// UtilString.escapeText in its js mode.
		String fileName = UtilString.escapeText(rwb.getReportHeader().getReportName() + " - " + df.format(gc.getTime()) + ".csv", "js");
		PDFBean pdf = new PDFBean(fileName, bytes);
		pdf.setContentType("text/comma-separated-values");
		// The safe file name swaps the report name for a fixed Report prefix, keeping the same
		// date and extension.
		pdf.setSafeFilename("Report - " + df.format(gc.getTime()) + ".csv");
		
		// Create the audit event for export
		HashMap<String, String> parms = new HashMap<String, String>();
		parms.put("exporttype", "csv");
		parms.put("filename", pdf.getFilename());
		// The export event records type, file name and size, with 0 when rendering returned no
		// bytes.
		parms.put("filesize", bytes == null ? "0" : String.valueOf(bytes.length));
		MIReportProcess.createEvent(null, "REPORT", "EXPORT", parms, rcont.getIpPerson(),
				rwb.getReportHeader().getReportId(), rcont.getIpPrimaryOrg(), rcont.getRemoteHost(), rwb.getReportHeader().getReportId());

		return pdf;
	}
	
	/**
	 * This method exports the report in tab separated format and records an export event.
	 * This method does not do permissions checks.
	 * 
	 * @param rcont The report context to export
	 * @param sb The session bean
	 * 
	 * @return The generated export data
	 */
	private PDFBean exportText(ReportContext rcont, SessionBean sb)
	{
		ReportWrapperBean rwb = rcont.getReport();
		byte[] bytes = MIReportProcess.renderText(rcont);
		
		// Unlike exportCsv, the time zone and the event's person, organisation and host come from
		// the session bean rather than the context.
		SimpleDateFormat df = sb.makeDateFormatter("d", "MMM", "yyyy", "", " ");
		GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone(DSTCache.getJavaTimeZoneID(sb.getUserLocalTimeZoneCode())));
		df.setTimeZone(gc.getTimeZone());
		String fileName = UtilString.escapeText(rwb.getReportHeader().getReportName() + " - " + df.format(gc.getTime()) + ".txt", "js");
		PDFBean pdf = new PDFBean(fileName, bytes);
		pdf.setContentType("text/tab-separated-values");
		pdf.setSafeFilename("Report - " + df.format(gc.getTime()) + ".txt");
		
		// Create the audit event for export
		HashMap<String, String> parms = new HashMap<String, String>();
		parms.put("exporttype", "txt");
		parms.put("filename", pdf.getFilename());
		parms.put("filesize", bytes == null ? "0" : String.valueOf(bytes.length));
		MIReportProcess.createEvent(null, "REPORT", "EXPORT", parms, sb.getPrsnBean().getIpPerson(),
				rwb.getReportHeader().getReportId(), sb.getOrgBean().getIpOrg(), sb.getRemoteHost(), rwb.getReportHeader().getReportId());

		return pdf;
	}
	
	/**
	 * This method exports the report in pdf format.
	 * 
	 * @param immediate Passed on to the pdf export; true when the displayed report is the main report
	 * 
	 * @return The generated export data
	 * 
	 * @throws ActionErrorsException on error
	 */
	private PDFBean exportPdf(ReportContext rcont, SessionBean sb, boolean immediate) throws ActionErrorsException
	{
		ReportWrapperBean orig = rcont.getReport();
		
		MIReportProcess proc = new MIReportProcess();
		
		byte[] bytes = null;
		try
		{
			// Any exception from the PDF export is logged and treated like an empty result, so the
			// caller gets the same message either way, plus the run's out-of-memory title when the
			// report recorded RUN_OUTOFMEMORY.
			bytes = proc.exportPdf(rcont, new PdfLayoutModelReportImpl(rcont, null, true), false, immediate);
		}
		catch (Exception e)
		{
			log.error("Error exporting PDF: " + e, e);
		}
		if(bytes == null || bytes.length == 0)
		{
			ActionErrors errors = new ActionErrors();
			
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.export.pdf"));
			//Out of Memory error
			if(orig.getRunError() == ReportWrapperBean.RunError.RUN_OUTOFMEMORY)
			{
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(orig.getRunError().getMsgTitleKey()));
			}
			
			throw new ActionErrorsException(errors);
		}

		SimpleDateFormat df = sb.makeDateFormatter("d", "MMM", "yyyy", "", " ");
		GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone(DSTCache.getJavaTimeZoneID(sb.getUserLocalTimeZoneCode())));
		df.setTimeZone(gc.getTimeZone());
		String fileName = UtilString.escapeText(orig.getReportHeader().getReportName() + " - " + df.format(gc.getTime()) + ".pdf", "js");
		PDFBean pdf = new PDFBean(fileName, bytes);
		pdf.setContentType("application/pdf");
		pdf.setSafeFilename("Report - " + df.format(gc.getTime()) + ".pdf");
		
		HashMap<String, String> parms = new HashMap<String, String>();
		parms.put("exporttype", "pdf");
		parms.put("filename", pdf.getFilename());
		// bytes is known to be non-empty at this point, so the size is always recorded.
		parms.put("filesize", bytes == null ? "0" : String.valueOf(bytes.length));
		MIReportProcess.createEvent(null, "REPORT", "EXPORT", parms, sb.getPrsnBean().getIpPerson(),
				orig.getReportHeader().getReportId(), sb.getOrgBean().getIpOrg(), sb.getRemoteHost(), orig.getReportHeader().getReportId());
		
		return pdf;
	}
	
	/**
	 * This method exports the report in excel format.
	 * 
	 * @return The generated export data
	 * 
	 * @throws ActionErrorsException on error
	 */
	private PDFBean exportXls(ReportContext rc, SessionBean sb) throws ActionErrorsException
	{
		ReportWrapperBean rwb = rc.getReport();
		byte[] bytes = XlsRenderer.render(rc);
		
		// An empty result becomes an ActionErrorsException carrying the xlsx export message, plus
		// the out-of-memory title when the run recorded RUN_OUTOFMEMORY.
		if(bytes == null || bytes.length == 0)
		{
			ActionErrors errors = new ActionErrors();
			
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.export.xlsx"));
			//Out of Memory error
			if(rwb.getRunError() == ReportWrapperBean.RunError.RUN_OUTOFMEMORY)
			{
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(rwb.getRunError().getMsgTitleKey()));
			}
			
			throw new ActionErrorsException(errors);
		}

		SimpleDateFormat df = sb.makeDateFormatter("dd", "MMM", "yyyy", "", " ");
		// The date comes from i4DateTime in the user's local zone and is formatted with a
		// two-digit day.
		Date gc = i4DateTime.getCurrentDate(sb.getUserLocalTimeZoneCode());
		// a BIRT report's spreadsheet is the Excel XML of its engine
		boolean birt = "BIRT".equals(rwb.getReportHeader().getActionFamilyCode());
		// The same family flag chooses both the extension and the content type, so the two always
		// match.
		String fileName = UtilString.escapeText(rwb.getReportHeader().getReportName() + " - " + df.format(gc) + (birt ? ".xls" : ".xlsx"), "js");
		PDFBean pdf = new PDFBean(fileName, bytes);
		pdf.setContentType(birt ? "application/vnd.ms-excel" : "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		pdf.setSafeFilename("Report - " + df.format(gc) + (birt ? ".xls" : ".xlsx"));
		
		HashMap<String, String> parms = new HashMap<String, String>();
		parms.put("exporttype", "xls");
		parms.put("filename", pdf.getFilename());
		if(bytes != null)
		{
			parms.put("filesize", String.valueOf(bytes.length));
		}
		MIReportProcess.createEvent(null, "REPORT", "EXPORT", 
				parms, sb.getPrsnBean().getIpPerson(), rwb.getReportHeader().getReportId(), 
				sb.getOrgBean().getIpOrg(), sb.getRemoteHost(), rwb.getReportHeader().getReportId());
		
		bytes = null;
		System.gc();
		
		return pdf;
	}
	
	/**
	 * This method exports the report in docx format.
	 * 
	 * @param immediate Whether the displayed report is the main report
	 * 
	 * @return The generated export data
	 * 
	 * @throws ActionErrorsException on error
	 */
	private PDFBean exportDocx(HttpSession session, ReportContext rc, HttpServletRequest request, boolean immediate) throws ActionErrorsException
	{
		SessionBean sb = (SessionBean) session.getAttribute("SessionData");
		
		ReportWrapperBean rpt = rc.getReport();
		
		//Docx render options - default options are used
		DocRenderOptions options = new DocRenderOptions();

		PdfLayoutModelReportImpl pm = new PdfLayoutModelReportImpl(rc, null, true);
		// Default render options and the same layout model as the PDF export drive the docx
		// renderer.
		DocxReportRenderer report = new DocxReportRenderer(rc, options, pm, true);

		byte[] rpttext;
		try 
		{
			// Any rendering exception is logged and turned into the docx export error, with the
			// out-of-memory title added when the run recorded it.
			rpttext = report.renderReport();
		} 
		catch (Exception e) 
		{
			log.error("Error exporting report to docx: " + e, e);

			ActionErrors errors = new ActionErrors();

			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.export.docx"));
			// Out of Memory error
			if (rpt.getRunError() == ReportWrapperBean.RunError.RUN_OUTOFMEMORY) 
			{
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(rpt.getRunError().getMsgTitleKey()));
			}

			throw new ActionErrorsException(errors);
		}

		String rptMimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";

		SimpleDateFormat df = sb.makeDateFormatter("dd", "MMM", "yyyy", "", " ");
		// The date is taken from the server clock and formatted by the session bean's formatter.
		java.util.Date date = new java.util.Date();
		String fileName = UtilString.escapeText(rpt.getReportHeader().getReportName() + " - " + df.format(date) + ".docx", "js");
		PDFBean pdf = new PDFBean(fileName, rpttext);
		pdf.setContentType(rptMimeType);
		pdf.setSafeFilename("Report - " + df.format(date) + ".docx");

		HashMap<String, String> parms = new HashMap<String, String>();
		parms.put("exporttype", "doc");
		parms.put("filename", pdf.getFilename());
		if (rpttext != null) 
		{
			parms.put("filesize", String.valueOf(rpttext.length));
		}
		MIReportProcess.createEvent(null, "REPORT", "EXPORT", 
				parms, sb.getPrsnBean().getIpPerson(), rpt.getReportHeader().getReportId(), 
				sb.getOrgBean().getIpOrg(), sb.getRemoteHost(), rpt.getReportHeader().getReportId());

		return pdf;
	}
	
	/**
	 * Open the report for editing, converting to a draft if required
	 * 
	 * @param ef The form
	 * @param sb The session bean
	 * 
	 * @throws ActionErrorsException on error
	 */
	private void openForEdit(MIForm ef, SessionBean sb) throws ActionErrorsException
	{
		ReportWrapperBean rwb = ef.getRwb();
		ReportHeaderBean rhb = rwb.getReportHeader();
		// Only an OPEN report is redirected to a draft copy: an existing clone is reused when the
		// user last modified it or it is CORPORATE and the user has SEECORPDRAFT, otherwise one is
		// created by cloning; any other status is edited in place.
		if("OPEN".equals(rhb.getReportStatusCode()))
		{
			//Try and load clone
			ReportHeaderBean crhb = MIReportProcess.loadCloneReportHeader(null, rhb.getReportId());
			if(crhb == null)
			{
				//Needs to be created
				ef.setCopyReportId(rhb.getReportId());
				// A new clone is loaded into a fresh wrapper with its related reports, then
				// becomes the form's main, current and displayed report.
				ActionErrors aeErrors = MIReportProcess.cloneReport(ef, sb, true);
				if (aeErrors != null)
				{
					throw new ActionErrorsException(aeErrors);
				}

				rwb = new ReportWrapperBean();
				aeErrors = MIReportProcess.loadReport(null, ef.getCopyReportId(), rwb);
				if (aeErrors != null)
				{
					throw new ActionErrorsException(aeErrors);
				}
				
				//load associated reports too
				aeErrors = MIReportProcess.loadRelatedReports(null, rwb, sb, true);
				if (aeErrors != null)
				{
					throw new ActionErrorsException(aeErrors);
				}
				
				ef.setRwb(rwb);
				ef.setCurrentRwb(rwb);
				ef.setDisplayReportId(rwb.getReportId());
			}
			else
			{
				//Ensure user is related to this draft for edit, same lastModifier, or corporate
				if(sb.getPrsnBean().getIpPerson().equals(crhb.getIpLastModifier()) || ("CORPORATE".equals(crhb.getExternalAccessCode()) && sb.hasFunction("SEECORPDRAFT")))
				{
					rwb = MIReportProcess.loadReport(null, crhb.getReportId());
					ef.setRwb(rwb);
					ef.setCurrentRwb(rwb);
					ef.setDisplayReportId(rwb.getReportId());
					
					ActionErrors aeErrors = MIReportProcess.loadRelatedReports(null, rwb, sb, true);
					if (aeErrors != null)
					{
						throw new ActionErrorsException(aeErrors);
					}
				}
				else
				{
					log.info("User does not have access to edit the draft version of this report");
					// Without rights to an existing draft the method throws before anything is
					// saved.
					throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.noaccess.edit"));
				}
			}
		}
		
		rhb = rwb.getReportHeader();
		
		// entryStatusEd records whether the report was already a draft before this call forces
		// DRAFT; the cached definition is then evicted and the header saved with the current
		// person as modifier.
		ef.setEntryStatusEd("DRAFT".equals(rhb.getReportStatusCode()));
		ef.setInEdit(true);
		rhb.setReportStatusCode("DRAFT");
		ReportDefinitionCache.getInstance().removeReportDefinition(rhb.getReportId());
		rhb.setIpLastModifier(sb.getPrsnBean().getIpPerson());
		ActionErrors aeErrors = ReportHeaderProcess.saveReportHeader(null, rhb, ef.getIpPerson(), true, false);
		if (aeErrors != null)
		{
			throw new ActionErrorsException(aeErrors);
		}

		//Reload favourites list since it may have changed
		ef.setReloadFavourites(true);
		// The form's cached copy is removed and the report lists are flagged for reload before an
		// RPTEDIT event is logged.
		ef.removeCachedReport(rwb.getReportHeader().getReportId());
		
		//Reload reports list since it may have changed
		ef.setReloadReports(true);
		
		Map<String, Object> parms = new HashMap<String, Object>();
		parms.put("report", rhb.getReportId());
		
		MIReportProcess.createEvent(null, "REPORT", "RPTEDIT", parms, sb.getPrsnBean().getIpPerson(), rhb.getReportId(), 
				sb.getOrgBean().getIpOrg(), sb.getRemoteHost(), rhb.getReportId());
	}
	
	/**
	 * Cancel the background listeners and sub reports
	 * 
	 * @param session The session
	 * @param cf The form
	 * 
	 * @return the background thread
	 */
	private QueueListener cancelBackgroundListeners(HttpSession session, MIForm cf) 
	{
		ExecutionQueue executionQueue = ExecutionQueue.getInstance();
		QueueListener qliss = cf.getBackgroundListener();
		
		// The main listener and every sub-listener are gathered into one list; null entries are
		// skipped below.
		List<QueueListener> itemsToCancel = new ArrayList<QueueListener>();
		itemsToCancel.add(qliss);
		itemsToCancel.addAll(cf.getBackgroundSubListeners().values());
		
		// Attempt to remove from the queue
		if (itemsToCancel != null)  {
			for (QueueListener queueItem : itemsToCancel) {
				
				if (queueItem == null) {
					continue;
				}
				
				try {
					// Cancellation exceptions from the queue are ignored so the remaining items
					// are still removed, and the finally block drops the form's reference in every
					// case: the main listener by clearing it, a sub-listener by its UUID.
					executionQueue.removeQueueItem(queueItem.getQueueItemUuid());
				} catch(BackgroundCancellationException bce) {
					// Continue removing additional queue items
					continue;
				} catch(CancellationException ce) {
					// Continue removing additional queue items
					continue;
				} finally {
					// Remove the reference to the item from our form objects
					if(qliss != null && queueItem.getUUID().equals(qliss.getUUID())) {
						cf.setBackgroundListener(null);
					} else {
						cf.removeBackgroundListener(queueItem.getUUID().toString());
					}
				}
			}
		}
		
		// Returns the main listener as it was before clearing, which may be null.
		return qliss;
	}

}
