/*
 * Serves the browse actions of the MI report list. It checks logon for the MIREPORT function and
 * the Struts transaction token, then reads the "action" and "subAction" request parameters. From
 * these it adds favourites, opens, edits or copies an item looked up in the form's content-item
 * map, switches the list view, or runs a storyboard. Report, dashboard, storyboard and
 * discussion-group items each take their own branch. Report and dashboard edits go to two private
 * helpers, which throw ActionErrorsException when they refuse or fail; execute turns that
 * exception into saved errors. Error exits and named forwards save a fresh token, but redirects to
 * storyboard URLs do not.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.EntityBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.mi.content.ContentItem;
import com.brinorix.mi.content.DashboardItem;
import com.brinorix.mi.content.DiscussionGroupItem;
import com.brinorix.mi.content.ReportItem;
import com.brinorix.mi.content.StoryboardItem;
import com.brinorix.mi.data.DashboardTabCollection;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.process.BookmarkProcess;
import com.brinorix.mi.process.DashboardProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIUserProcess;
import com.brinorix.mi.process.ReportHeaderProcess;
import com.brinorix.mi.process.StoryboardProcess;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.servlet.SysSessionListener;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.InboxUtils;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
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

/**
 * Struts shares one Action instance across requests, so this class keeps no per-request fields;
 * all request state lives in the session's SessionBean, the MIForm and request attributes.
 */
public final class MIBrowseAction extends Action {

	private static final String revisionId = "$Id: MIBrowseAction.java,v 1.36 2014/12/02 00:49:28 devuser Exp $"; //$NON-NLS-1$
	
	private static Logger LOG = Logger.getLogger(MIBrowseAction.class.getName());

	/** 
	 * Method execute
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return ActionForward
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
			
		// Starts as the requested verb, is overwritten by each branch with a forward name, and is
		// passed to findForward at the end; a branch that sets nothing leaves the verb itself as
		// the forward name.
		String action = null;
		String actionFwd;
		HttpSession session = request.getSession();
		LOG.info("MIBrowseAction entered");
		
		// get the current session data
		SessionBean sessionData = (SessionBean) session.getAttribute("SessionData");
		// A missing session bean is replaced by a new empty one so the logon check always receives
		// a bean; the new bean is not put into the session.
		if (sessionData == null) sessionData = new SessionBean();

		// A non-null result is the path to send the user to because logon or the MIREPORT function
		// is lacking, and the errors explaining why are held in the session bean.
		actionFwd = AuthUtil.checkLogonFunction(sessionData, request, "MIREPORT");
		if (actionFwd != null) {
			// user hasn't logged in
			saveErrors(request, sessionData.getErrors());
			return new ActionForward(actionFwd, false);
		}
        // The transaction token rejects double or stale submissions; on a mismatch the token is
        // reset and a new one saved, so the input page, shown again with the error, can submit
        // once more.
        if (!isTokenValid(request)) {
        	ActionErrors errors = new ActionErrors();
    		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
    		saveErrors(request, errors);
    		resetToken(request);
	    	saveToken(request);
	    	return new ActionForward(mapping.getInput());
        }
		MIForm miform = (MIForm)form;
		action = request.getParameter("action");
		
		LOG.debug("==> Requested action: " + action);
		
		// Set before any branch so every page reached from here returns to the report list.
		miform.setReturnToEntry(MIForm.EntryPoint.REPORTLIST);
		
		// subAction has the form "id|type"; for example "42|SLIDE" gives id 42 and type SLIDE,
		// which is stored as STORYBOARD. A value with no pipe has no tokens[1], and a non-numeric
		// id makes Integer.valueOf throw.
		if(action.equals("addFav")){
			//parse request param
			String[] tokens = request.getParameter("subAction").split("\\|");
			Integer id = Integer.valueOf(tokens[0]);
			String rltshpTypeCode = tokens[1];
			if("SLIDE".equals(rltshpTypeCode)){
				//convert SLIDE to STORYBOARD
				rltshpTypeCode = "STORYBOARD";
			}
						
			// A null result means the favourite was added; any errors go to the "failure" forward
			// with a fresh token.
			ActionErrors errs = InboxUtils.addContentToFavourites(id, sessionData, miform, rltshpTypeCode);
			if(errs != null){
				saveErrors(request, errs);
				saveToken(request); 
				return mapping.findForward("failure");
			}
			
			// Flags the form so the favourites list is rebuilt, and "success" becomes the forward
			// name.
			miform.setReloadFavourites(true);
			action = "success";
		}else if(action.equals("addBookmarkFav")){
			//parse request param
			ActionErrors errs = InboxUtils.addReportBookmarkToFavourites(Integer.valueOf(request.getParameter("subAction")), sessionData, miform);
			// Here subAction is a bare bookmark id, parsed by Integer.valueOf in the call above.
			if(errs != null){
				saveErrors(request, errs);
				saveToken(request); 
				return mapping.findForward("failure");
			}
			miform.setReloadFavourites(true);
			action = "success";
		}else if(action.equals("openItem")){
			String subAction = request.getParameter("subAction");
			// subAction is the key into the form's content-item map. When no item matches, ct is
			// null and no instanceof test passes, so action stays "openItem" unless the snapshot
			// or bookmark test below applies.
			ContentItem ct = miform.getContentItems().get(subAction);
			if(ct instanceof ReportItem){
				ReportItem item = (ReportItem)ct;
				request.setAttribute("ReportId", item.getRhb().getReportId());
		
				// A draft report is loaded in full into the form and opened in the field editor; a
				// published report only passes its id to the preview page.
				if (item.isDraft()) {
					try {
						ReportWrapperBean rwb = MIReportProcess.loadReport(
								null, item.getRhb().getReportId());
						miform.setRwb(rwb);
					} catch (ActionErrorsException e) {
						saveErrors(request, e.getErrors());
						saveToken(request);
						return mapping.findForward("failure");
					}
					action ="reportfields";
				} else {
					action ="reportpreview";
				}
				
			}else if(ct instanceof DashboardItem){
				DashboardItem item = (DashboardItem)ct;
				
				request.setAttribute("DashId", item.getRgb().getGroupId());
				action = "MIDashboard";
			}else if(ct instanceof StoryboardItem){
				StoryboardItem item = (StoryboardItem) ct;
				StoryboardProcess sbp = new StoryboardProcess();
				boolean isLocked = false;
				// An OPEN storyboard counts as locked, so the URL is built with the two flags as
				// (false, true); any other status gives (true, false). The result is a redirect,
				// not a forward.
				if("OPEN".equals(item.getSb().getStatusCode())){
					isLocked = true;
				}
				String url = sbp.getInternalURL(item.getSb().getStoryboardUUID(), item.getSb().getIpOrg(), !isLocked, isLocked, "1");
				return new ActionForward(url, true);
			}else if(ct instanceof DiscussionGroupItem){
				request.setAttribute("GroupId", ((DiscussionGroupItem)ct).getGroup().getDgb().getGroupId());
				action = "MIDiscussionGroupEntry";
			}
			
			// This test runs after the type branches and overrides their action. "BOOKMARK|7" has
			// two parts, so the report id is read from bookmark 7. "SNAPSHOT|12|7" has three
			// parts, giving report 12 and id 7 directly. The -1 limit keeps trailing empty fields,
			// so the length counts every separator.
			if(subAction.startsWith("SNAPSHOT|") || subAction.startsWith("BOOKMARK|")) {
				Integer reportId = null;
				Integer bookmarkId = null;
				String[] ar = subAction.split("\\|", -1);
				if(ar.length == 2) {
					bookmarkId = Integer.valueOf(ar[1]);
					try {
						reportId = BookmarkProcess.loadBookmarkById(null, bookmarkId).getReportId();
					} catch (ActionErrorsException e) {
						saveErrors(request, e.getErrors()); 
						saveToken(request); 
						return mapping.findForward("failure");
					}
				} else {
					reportId = Integer.valueOf(ar[1]);
					bookmarkId = Integer.valueOf(ar[2]);
				}
				
				request.setAttribute("ReportId", reportId);
				// The same id is published under SnapshotId or BookmarkId depending on the prefix;
				// both cases then go to the report preview.
				if ("SNAPSHOT".equals(ar[0])) {
					request.setAttribute("SnapshotId", bookmarkId);
				} else {
					request.setAttribute("BookmarkId", bookmarkId);
				}
				action = "reportpreview";
			}
			
		}else if(action.equals("editItem")){
			String subAction = request.getParameter("subAction");
			
			ContentItem ct = miform.getContentItems().get(subAction);
			if(ct instanceof ReportItem){
				ReportItem item = (ReportItem)ct;
				try {
					// The helper either returns the editor forward for the report's family or
					// throws. Its errors are shown through the "success" forward, as in the
					// dashboard edit and report copy branches, while most other branches use
					// "failure".
					action = prepareReportEdit(sessionData, miform, item.getRhb());
				} catch (ActionErrorsException e) {
					saveErrors(request, e.getErrors()); 
					saveToken(request); 
					return mapping.findForward("success");
				}
			}else if(ct instanceof DashboardItem){
				DashboardItem item = (DashboardItem)ct;
				
				// A dashboard that is not OPEN, or that the user has not favourited, is only
				// opened for viewing; for example a DRAFT dashboard goes to MIDashboard without
				// any edit preparation.
				if(!"OPEN".equals(item.getRgb().getStatusCode()) || !item.isUserFavourite()){
					request.setAttribute("DashId", item.getRgb().getGroupId());
					action = "MIDashboard";
				}else{
					try {
						action = prepareDashboardEdit(sessionData, miform, item);
					} catch (ActionErrorsException e) {
						saveErrors(request, e.getErrors());
						saveToken(request);
						return mapping.findForward("success");
						
					}
				}
			}else if(ct instanceof StoryboardItem){
				StoryboardItem item = (StoryboardItem)ct;
				StoryboardProcess sbp = new StoryboardProcess();
				StoryboardBean sb = null;
				try {
					// This load only tests whether a storyboard bean can be found with the final
					// flag true. Any exception leaves sb null, which the test below reads as no
					// draft.
					sb = sbp.loadStoryboardBean(null, item.getSb().getStoryboardUUID(), null, null, item.getSb().getIpOrg(), true);
				} catch(Exception e){
					//Do nothing there's no draft.
				}
				String url = "";
				// There are three outcomes. An OPEN storyboard with no draft is checked for UPDATE
				// access, loaded, put into a draft and opened with true. Otherwise, if another
				// user last modified it and that user is logged in, it opens with false. In every
				// other case it opens with true.
				if("OPEN".equals(item.getSb().getStatusCode()) && sb == null){
					boolean access = false;
					try {
						access = sbp.doesUserHaveStoryboardAccess(null, item.getSb(), sessionData, "UPDATE");
					} catch (ActionErrorsException e) {
						saveErrors(request, e.getErrors()); 
						saveToken(request); 
						return mapping.findForward("failure");
					}
					if(!access){
						LOG.info("User does not have access to edit this storyboard");
						ActionErrors errors = new ActionErrors();
						errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.storyboard.noaccess"));
						saveErrors(request, errors);
						saveToken(request);
						return mapping.findForward("failure");
					}
					
					StoryboardObject sbo = new StoryboardObject();
					// loadStoryboard must fill sbo before putStoryboardIntoDraft can copy it; a
					// non-null result at either step ends the request on "failure".
					ActionErrors errors = sbp.loadStoryboard(item.getSb().getStoryboardId(), sbo, sessionData, null);
					if(errors != null){
						saveErrors(request, errors); 
						saveToken(request); 
						return mapping.findForward("failure");
					}
					errors = sbp.putStoryboardIntoDraft(sbo, sessionData);
					if(errors != null){
						saveErrors(request, errors); 
						saveToken(request); 
						return mapping.findForward("failure");
					}
					
					url = sbp.getInternalURL(item.getSb().getStoryboardUUID(), item.getSb().getIpOrg(), true);
				}else if(!miform.getIpPerson().equals(item.getIpLastModifier()) && SysSessionListener.isUserLoggedIn(item.getIpLastModifier())){
					url = sbp.getInternalURL(item.getSb().getStoryboardUUID(), item.getSb().getIpOrg(), false);
				}else{
					url = sbp.getInternalURL(item.getSb().getStoryboardUUID(), item.getSb().getIpOrg(), true);
				}
				
				return new ActionForward(url, true);
			}else if(ct instanceof DiscussionGroupItem){
				DiscussionGroupItem item = (DiscussionGroupItem) ct;
				
				// The group decides edit rights from the session bean; if they are granted, the
				// group entry page opens on its settings tab.
				if (!item.getGroup().userCanEditDiscussionGroup(sessionData)) {
					LOG.info("User does not have access to edit this discussion group");
					ActionErrors errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.discussiongroup.noaccess.edit"));
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("failure");
				}
				request.setAttribute("GroupId", item.getGroup().getDgb().getGroupId());
				request.setAttribute("DiscussionTab", "settings");
				action = "MIDiscussionGroupEntry";
				
			}
			
		}else if(action.equals("copyItem")){
			String subAction = request.getParameter("subAction");
			
			ContentItem ct = miform.getContentItems().get(subAction);
			if(ct instanceof ReportItem){
				ReportItem item = (ReportItem)ct;
				ReportHeaderBean rhb = item.getRhb();
				
				// Copying needs only READ on the report category, but also UPDATE on the view for
				// JAVA and EXCEL reports, and UPDATE on the source plus the role's RUNTYPE
				// function for SQL reports. Other families need READ only. For example, an SQL
				// report whose source the user may update is still refused if the role lacks
				// RUNTYPE.
				if (!sessionData.hasKBAccess(rhb.getIpOrg(), "REPORT", rhb.getCategoryCode(),
						   				rhb.getSubCategoryCode(), "READ") 
						   || ("JAVA".equals(rhb.getActionFamilyCode())
						        && !sessionData.hasRVAccess(rhb.getViewId(), "UPDATE"))
						   || ("EXCEL".equals(rhb.getActionFamilyCode())
						        && !sessionData.hasRVAccess(rhb.getViewId(), "UPDATE"))
						   || ("SQL".equals(rhb.getActionFamilyCode())
						        && !sessionData.checkSourceAccess(rhb.getSourceId(), "UPDATE"))
						   || ("SQL".equals(rhb.getActionFamilyCode())
								   && !sessionData.getCurrRole().hasFunction("RUNTYPE"))) {

					ActionErrors errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE,
					new ActionError("error.reports.noaccess.edit"));
					saveErrors(request, errors); 
					saveToken(request);
					return mapping.findForward("success");
				}
				
				// Without the SUBQUERIES function, a report whose cached definition lists any
				// SUBQUERY associate is refused; the loop returns at the first one found.
				if (!sessionData.hasFunction("SUBQUERIES")) {
					for (ReportAssociateBean rab : ReportDefinitionCache.getInstance()
							.getReportDefinition(rhb.getReportId()).getRabList()) {
						if ("SUBQUERY".equals(rab
								.getRltshpTypeCode())) {
							ActionErrors errors = new ActionErrors();
							errors.add(ActionErrors.GLOBAL_MESSAGE,
									new ActionError("error.reports.noaccess.edit"));
							saveErrors(request, errors);
							saveToken(request);
							return mapping.findForward("success");
						}
					}
				}
				
				miform.setCopyReportId(rhb.getReportId());
				// The report loaded next is whichever id cloneReport leaves in the form's
				// copy-report id, so that id must be set before the clone and read after it.
				ActionErrors errors = MIReportProcess.cloneReport(miform, sessionData, false);
				if (errors != null) {
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("success");
				}
				
				ReportWrapperBean rwb = new ReportWrapperBean();
				errors = MIReportProcess.loadReport(null, miform.getCopyReportId(), rwb);
				if (errors != null) {
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("failure");
				}
				
				miform.setRwb(rwb);
				miform.setCurrentRwb(rwb);
				// The copy is marked DRAFT in memory, and its cached definition is evicted so
				// later reads rebuild it from the stored report.
				rwb.getReportHeader().setReportStatusCode("DRAFT");
				ReportDefinitionCache.getInstance().removeReportDefinition(rwb.getReportHeader().getReportId());
				miform.setInEdit(true);
				
				// create audit entry to capture who modified the existing report
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("report", rwb.getReportHeader().getReportId());
				// Records an RPTEDIT audit event, passing the copy's report id in the params map
				// and again as both subject ids.
				MIReportProcess.createEvent(null,
								"REPORT",
								"RPTEDIT",
								params,
								sessionData.getPrsnBean().getIpPerson(),
								rwb.getReportHeader().getReportId(),
								sessionData.getOrgBean().getIpOrg(),
								sessionData.getRemoteHost(),
								rwb.getReportHeader().getReportId());
				
				// collapse toggled report data nodes
				Iterator<String> iter = miform.getToggleStatus().keySet().iterator();
				while (iter.hasNext()) {
					if (iter.next().startsWith("reportdata|")) {
						iter.remove();
					}
				}
				// Maps the action family to its editor forward; a family not listed here leaves
				// action as "copyItem".
				if ("JAVA".equals(rwb.getReportHeader().getActionFamilyCode())
						|| "EXCEL".equals(rwb.getReportHeader().getActionFamilyCode())) {
					action = "reportfields";
				} else if ("SQL".equals(rwb.getReportHeader().getActionFamilyCode())) {
					action = "MIReportSQL";
				} else if ("JASPER".equals(rwb.getReportHeader().getActionFamilyCode())) {
					action = "MIReportJasper";
				} else if ("BIRT".equals(rwb.getReportHeader().getActionFamilyCode())) {
					action = "MIReportBIRT";
				} else if ("SSRS".equals(rwb.getReportHeader().getActionFamilyCode())) {
					action = "MIReportSSRS";
				} else if ("MDX".equals(rwb.getReportHeader().getActionFamilyCode())) {
					action = "MIReportMDX";
				}
				
			}else if(ct instanceof DashboardItem){
				DashboardItem item = (DashboardItem)ct;
				ActionErrors errors = null;
				
				// If the form is flagged, the dashboard and its tabs are reloaded first, so the
				// tab lookup below sees the current list.
				if (miform.isReloadDashboard()) {
					// reload the dashboard/tabs
					errors = DashboardProcess.loadDashboard(null,	miform, sessionData);
					if (errors != null) {
						saveErrors(request, errors);
						saveToken(request);
						return mapping.findForward("failure");
					}
				}
				
				DashboardTabForm tabform = null;
				// When the dashboard is not among the user's tabs it is loaded into a new tab
				// form; unlike the edit path, this does not count as an error.
				DashboardTabCollection dashTabList = miform.getTabList().filterByTabId(item.getRgb().getGroupId());
				if (dashTabList.size() == 0) {
					// tab not found, fall back to general load dashboard tab routine
					tabform = new DashboardTabForm();
					tabform.setRgb(item.getRgb());
					errors = DashboardProcess.loadDashboardTab(null, tabform, sessionData);
					if (errors != null) {
						saveErrors(request, errors);
						saveToken(request);
						return mapping.findForward("failure");
					}
				} else {
					tabform = dashTabList.get(0);
				}
				
				// The clone leaves its new group in the form's rgb, which the lines below read.
				errors = DashboardProcess.cloneReportGroup(
						miform, tabform, true, sessionData);
				if (errors != null) {
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("failure");
				}
				
				ReportGroupBean rgb = miform.getRgb();
				
				// add new tab to menu
				PersonFavouriteBean pfb = new PersonFavouriteBean();
				pfb.setIpPerson(miform.getIpPerson());
				pfb.setContentTypeCode("REPORTGROUP");
				pfb.setContentId(rgb.getGroupId());
				pfb.setStartDate(i4DateTime.getCurrentDate("GMT"));
				pfb.setStartTimestamp(new Timestamp(System.currentTimeMillis()));
				pfb.setFavouriteTypeCode("REPORTDASHBOARD");
				// The new favourite's sequence is one more than the highest among tabs that have a
				// favourite. Tabs with sequences 1 and 3 plus one without a favourite give 4; with
				// no such tabs it is 1.
				int maxSeq = 0;
				for (int i=0; i < miform.getTabList().size(); i++) {
					DashboardTabForm compForm = miform.getTabList().get(i);
					if (compForm.getPfb() != null
							&& compForm.getPfb().getSequenceNumber()
							.intValue() > maxSeq) {
						maxSeq = compForm.getPfb().getSequenceNumber()
								.intValue();
					}
				}
				pfb.setSequenceNumber(new Integer(maxSeq + 1));
				errors = MIReportProcess.savePersonFavourite(null, pfb, sessionData);
				if (errors != null) {
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("failure");
				}
				
				tabform = new DashboardTabForm();
				tabform.setRgb(rgb);
				tabform.setPfb(pfb);
				// The copied tab is added to the menu and selected, and the previously selected
				// tab id is kept.
				miform.getTabList().add(tabform);
				
				// set the new tab as selected
				miform.setPrevTabId(miform.getTabId());
				miform.setTabId(rgb.getGroupId());
				
				action = "MIDashboard";
			}else if(ct instanceof StoryboardItem){
				StoryboardItem item = (StoryboardItem) ct;
				StoryboardProcess sbp = new StoryboardProcess();
				
				StoryboardObject sboToBeCopied = new StoryboardObject();
				ActionErrors errors = sbp.loadStoryboard(item.getSb().getStoryboardId(), sboToBeCopied, sessionData, null);
				if(errors != null){
					saveErrors(request, errors); 
					saveToken(request); 
					return mapping.findForward("failure");
				}
				String title = item.getSb().getTitle() + " " + UtilString.getResourceString(request, "mi.text.storyboard.copy.suffix");
				StoryboardObject copiedSbo = new StoryboardObject();
				errors = sbp.copyStoryboard(sboToBeCopied, copiedSbo, sessionData, null, title);
				if(errors != null){
					saveErrors(request, errors); 
					saveToken(request); 
					return mapping.findForward("failure");
				}
				
				String url = sbp.getInternalURL(copiedSbo.getStoryboardUUID(), copiedSbo.getStoryboardBean().getIpOrg(), true);
				
				return new ActionForward(url, true);
			}
		} else if(action.equals("displayView")){
			// valueOf throws IllegalArgumentException for a name that is not in the enum. The
			// chosen view is stored on the form and in the user config map, and the map is then
			// saved.
			MIForm.ReportListView reportListView = MIForm.ReportListView.valueOf(request.getParameter("subAction"));
			miform.setReportListView(reportListView);
			sessionData.getUserConfigMap().put("REPORTLISTVIEW", reportListView.toString());
			
			// save view to user config table
			ActionErrors errors = MIUserProcess.saveUserConfig(sessionData);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			
			action = "MIReports";
		}else if("runStoryboard".equals(action)){
			StoryboardProcess sbp = new StoryboardProcess();
			String url = "";
			
			try {
				url = sbp.getInternalURL(Integer.parseInt(request.getParameter("subAction")),
											sessionData);
			} catch (Exception e) {
				ActionErrors errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.storyboard.unableload"));
				saveErrors(request, errors); 
				// kick them out to the report menu
				session.setAttribute("org.apache.struts.action.ERROR", errors);
				saveToken(request);
				return mapping.findForward("MIREPORT");
			}
			
			return new ActionForward(url, true);
		}
		
		// determine what to do next
		saveToken(request); 
		LOG.info("MIBrowseAction exiting with action: " + action);
		return mapping.findForward(action);
	}
	
	/**
	 * Prepares to navigate/forward to the view of a report so that it can be edited.
	 * If the user doesn't have access to edit it then an appropriate error message is prepared instead.
	 * @param sessionData
	 * @param miform
	 * @param rhb
	 * @return the appropriate forward name (in other words the JSP to forward to)
	 * @throws ActionErrorsException 
	 */
	private String prepareReportEdit(SessionBean sessionData, MIForm miform, ReportHeaderBean rhb) throws ActionErrorsException {

		// For an OPEN report, an existing draft clone replaces it unless another user last
		// modified that draft and it is not a CORPORATE draft this user may see through
		// SEECORPDRAFT. For example, another user's CORPORATE draft is taken over by a user who
		// has SEECORPDRAFT.
		if ("OPEN".equals(rhb.getReportStatusCode())) {
			ReportHeaderBean draftrhb = MIReportProcess.loadCloneReportHeader(null, rhb.getReportId());
			if (draftrhb != null) {
				if (!sessionData.getPrsnBean().getIpPerson().equals(
						draftrhb.getIpLastModifier())
						&& (!"CORPORATE".equals(draftrhb.getExternalAccessCode()) || !sessionData.hasFunction("SEECORPDRAFT"))) {
					// user does not have access to edit this report so return with an error
					LOG.info("User does not have access to edit the draft version of this report");
					throw new ActionErrorsException(
							ActionErrors.GLOBAL_MESSAGE,
							new ActionError(
									"error.reports.noaccess.edit"));
				}
				// substitute the original rhb with the draft version
				rhb = draftrhb;
			}
		}
		
		miform.setParameterWarning(false);
		// Editing needs UPDATE on the category, view UPDATE for JAVA reports, and source UPDATE
		// plus RUNTYPE for SQL reports. The report's org must equal the form's org. Users whose
		// org id is not 1 cannot edit reports whose update type is I4.
		if (!sessionData.hasKBAccess(rhb.getIpOrg(), "REPORT",
				rhb.getCategoryCode(), rhb.getSubCategoryCode(),
				"UPDATE")
				|| (sessionData.getOrgBean().getIpOrg().intValue() != 1 && rhb
						.getUpdateTypeCode().equals("I4"))
				|| ("JAVA".equals(rhb.getActionFamilyCode()) && !sessionData
						.hasRVAccess(rhb.getViewId(), "UPDATE"))
				|| ("SQL".equals(rhb.getActionFamilyCode()) && !sessionData
						.checkSourceAccess(rhb.getSourceId(), "UPDATE"))
				|| ("SQL".equals(rhb.getActionFamilyCode()) && !sessionData
						.getCurrRole().hasFunction("RUNTYPE"))
				|| !rhb.getIpOrg().equals(miform.getIpOrg())) {
			throw new ActionErrorsException(
					ActionErrors.GLOBAL_MESSAGE,
					new ActionError("error.reports.noaccess.edit"));
		}

		// A CORPORATE report also needs update rights on REPORTCORPORATE in the current role.
		if ("CORPORATE".equals(rhb.getExternalAccessCode())
				&& !sessionData.getCurrRole().isCRUD("REPORTCORPORATE", null,
						"U")) {
			// corporate heading, not enough access
			throw new ActionErrorsException(
					ActionErrors.GLOBAL_MESSAGE,
					new ActionError("error.reports.corporate"));
		}
		// Someone else's CORPORATE draft also needs SEECORPDRAFT, checked here on the current role
		// rather than on the session bean as in the first check.
		if ("CORPORATE".equals(rhb.getExternalAccessCode())
				&& !rhb.getIpLastModifier().equals(
						sessionData.getPrsnBean().getIpPerson())
				&& rhb.isDraft()
				&& !sessionData.getCurrRole().hasFunction("SEECORPDRAFT")) {
			// corporate draft, not privileged enough to edit it
			throw new ActionErrorsException(
					ActionErrors.GLOBAL_MESSAGE,
					new ActionError("error.reports.noaccess.edit"));
		}
		if (!sessionData.hasFunction("SUBQUERIES")) {
			for (ReportAssociateBean rab : ReportDefinitionCache.getInstance()
					.getReportDefinition(rhb.getReportId()).getRabList()) {
				if ("SUBQUERY".equals(rab
						.getRltshpTypeCode())) {
					throw new ActionErrorsException(
							ActionErrors.GLOBAL_MESSAGE,
							new ActionError("error.reports.noaccess.edit"));
				}
			}
		}

		ReportWrapperBean rwb;
		// If rhb is still OPEN, it is cloned with true and the clone is loaded by the copy-report
		// id. Any other status loads the report by its own id.
		if (rhb.getReportStatusCode().equals("OPEN")) {
			// copy report to draft and set the form object
			miform.setCopyReportId(rhb.getReportId());
			ActionErrors errors = MIReportProcess.cloneReport(miform, sessionData, true);
			if (errors != null) {
				throw new ActionErrorsException(errors);
			}
			rwb = new ReportWrapperBean();
			ActionErrors err2 = MIReportProcess.loadReport(
					null, miform.getCopyReportId(), rwb);
			if (err2 != null) {
				throw new ActionErrorsException(err2);
			}
		} else {
			// report must be a draft, use it
			rwb = new ReportWrapperBean();
			ActionErrors err2 = MIReportProcess.loadReport(
					null, rhb.getReportId(), rwb);
			if (err2 != null) {
				throw new ActionErrorsException(err2);
			}
		}
		miform.setRwb(rwb);
		miform.setCurrentRwb(rwb);
		
		// Records whether the loaded report was already a draft; this must run before the next
		// line forces the status to DRAFT.
		miform.setEntryStatusEd(rwb.getReportHeader().getReportStatusCode()
				.equals("DRAFT"));
		miform.setInEdit(true);
		rwb.getReportHeader().setReportStatusCode("DRAFT");
		// The saved header records the current user as its last modifier.
		rwb.getReportHeader().setIpLastModifier(sessionData.getPrsnBean().getIpPerson());
	
		// collapse toggled report data nodes
		String prefix2 = "reportdata|";
		Iterator<String> iter = miform.getToggleStatus().keySet().iterator();
		while (iter.hasNext()) {
			if (iter.next().startsWith(prefix2)) {
				iter.remove();
			}
		}
	
		// create audit entry to capture who modified the existing report
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("report", rwb.getReportHeader().getReportId());
		MIReportProcess.createEvent(null,
				"REPORT",
				"RPTEDIT",
				params,
				sessionData.getPrsnBean().getIpPerson(),
				rwb.getReportHeader().getReportId(),
				sessionData.getOrgBean().getIpOrg(),
				sessionData.getRemoteHost(),
				rwb.getReportHeader().getReportId());
	
		// save the report header before moving on
		ActionErrors errors = ReportHeaderProcess.saveReportHeader(miform);
		if (errors != null) {
			throw new ActionErrorsException(errors);
		}
		
		ReportDefinitionCache.getInstance().removeReportDefinition(
				rwb.getReportHeader().getReportId());

		// determine the next page to display
		String action = null;
		// Same family-to-forward mapping as the copy branch; a family not listed returns null,
		// which execute passes on to findForward.
		if ("JAVA".equals(rwb.getReportHeader().getActionFamilyCode())
				|| "EXCEL".equals(rwb.getReportHeader().getActionFamilyCode())) {
			action = "reportfields";
		} else if ("SQL".equals(rwb.getReportHeader().getActionFamilyCode())) {
			action = "MIReportSQL";
		} else if ("JASPER".equals(rwb.getReportHeader().getActionFamilyCode())) {
			action = "MIReportJasper";
		} else if ("BIRT".equals(rwb.getReportHeader().getActionFamilyCode())) {
			action = "MIReportBIRT";
		} else if ("SSRS".equals(rwb.getReportHeader().getActionFamilyCode())) {
			action = "MIReportSSRS";
		} else if ("MDX".equals(rwb.getReportHeader().getActionFamilyCode())) {
			action = "MIReportMDX";
		}
		return action;
	}
	
	/**
	 * Prepares to navigate/forward to the view of a dashboard tab so that it can be edited.
	 * If the user doesn't have access to edit it then an appropriate exception with an appropriate error message is thrown instead.
	 * @param sessionData
	 * @param miform
	 * @param item
	 * @return the appropriate forward name (in other words the JSP to forward to)
	 * @throws ActionErrorsException
	 */
	private String prepareDashboardEdit(SessionBean sessionData, MIForm miform, DashboardItem item) throws ActionErrorsException{
		DashboardTabForm tabForm = null;
		ArrayList<ReportGroupBean> childTabList = null;
		ActionErrors errors = null;
		
		// When the form is flagged, the dashboard is reloaded before the tab lookup so a changed
		// tab list is seen.
		if (miform.isReloadDashboard()) {
			// reload the dashboard/tabs
			errors = DashboardProcess.loadDashboard(null, miform, sessionData);
			if (errors != null) {
				throw new ActionErrorsException(errors);
			}
		}
		// first find the selected dashboard tab
		DashboardTabCollection tabList = miform.getTabList().filterByTabId(item.getRgb().getGroupId());
		
		// Unlike the copy branch, a dashboard missing from the user's tab list is refused with a
		// general process error.
		if (tabList.size() == 0) {
			// tab not found		
			LOG.warn("Requested dashboard tab is not in the user's list");
			throw new ActionErrorsException(
					ActionErrors.GLOBAL_MESSAGE,
					new ActionError(
							"error.process"));
		} else {
			// dashboard tab found
			tabForm = tabList.get(0);
		}
		
		// The tab id is set before any access check, so the form points at this tab even when a
		// later check throws.
		miform.setTabId(tabForm.getRgb().getGroupId());
		
		// Tabs owned by an ORGANISATION go through corporate access and draft checks. Other tabs
		// skip to the end of the method, where the tab itself is turned into a draft.
		if ("ORGANISATION".equals(tabForm.getRgb().getOwnerTypeCode())) {
			// this is a corporate tab
			boolean update = DashboardProcess.checkCorpTabAccess(null, tabForm.getRgb(), sessionData, "UPDATE");
			
			if (!update) {
				LOG.warn("User does not have access to edit this tab");
				throw new ActionErrorsException(
						ActionErrors.GLOBAL_MESSAGE,
						new ActionError(
								"error.reports.dash.tab.access.edit"));
			}
			miform.setShowAccess(update);
			
			// If the tab can no longer be edited, the form is flagged to reload before the error
			// is thrown, so a later request rebuilds the tab list.
			if (!DashboardProcess.checkTabExistsEditable(sessionData.getPrsnBean().getIpPerson(), tabForm.getRgb().getGroupId())) {
				miform.setReloadDashboard(true);
				throw new ActionErrorsException(
						ActionErrors.GLOBAL_MESSAGE,
						new ActionError(
								"error.reports.dash.tab.refreshedit"));
			}
			
			// For an OPEN corporate tab, any DRAFT child blocks editing for users without
			// DRAFTDASHBOARDS. With that function, editing is still blocked while the session
			// found editing the item belongs to a logged-in user.
			if ("OPEN".equals(tabForm.getRgb()
					.getStatusCode())) {
				int i;
				boolean foundDraft = false;
				// check if draft version of this tab exists in database
				childTabList = DashboardProcess
						.loadChildTabs(tabForm.getRgb()
								.getGroupId());
				for (i = 0; i < childTabList.size(); i++) {
					// draft version of this tab exists
					if ("DRAFT"
							.equals((childTabList
									.get(i)).getStatusCode())) {
						foundDraft = true;
						break;
					}
				}
				if (foundDraft) {
					// draft version of this tab exists
					if (!sessionData.hasFunction("DRAFTDASHBOARDS")) {
						// display message saying user cannot
						// edit this tab
						// because a draft version exists
						LOG
								.warn("A draft version of this tab already exists");
						throw new ActionErrorsException(
								ActionErrors.GLOBAL_MESSAGE,
								new ActionError(
										"error.reports.dash.tab.noedit"));
					} else {
						// if user is logged in then don't let
						// this user edit it
						Integer sessionID = DashboardProcess
								.checkUserEditing(item.getUUID(),
										item.getRgb().getGroupId());
						if (SysSessionListener
								.isUserLoggedIn(sessionID)) {
							LOG.warn("Dashboard owner is logged in and may be editing it concurrently");
							throw new ActionErrorsException(
									ActionErrors.GLOBAL_MESSAGE,
									new ActionError(
											"mi.text.dashboard.edit.unable.edit.userloggedin"));
						}
					}
				}
				
				// A draft tab found for this publish UUID and group is taken over, selected and
				// flagged for reload instead of cloning again.
				ReportGroupBean existingDraftTab = DashboardProcess.getDraftTab(null, tabForm.getRgb().getPublishUUID(), tabForm.getRgb().getGroupId());
				if (existingDraftTab != null) {
					// draft tab exists in database, so take it over and reuse it
					DashboardProcess.takeDraftTabOwnership(sessionData, existingDraftTab);
					miform.setTabId(existingDraftTab.getGroupId());
					miform.setSubCategoryCode(null);
					miform.setReloadDashboard(true);
					return "MIDashboard";
				}
				
				// no draft version yet so clone the dashboard tab
				errors = DashboardProcess.cloneReportGroup(
						miform, tabForm, false, sessionData);
				if (errors != null) {
					throw new ActionErrorsException(errors);
				}
				
				// create event
				Map<String,Object> eventParams = new HashMap<String, Object>();
				eventParams.put("reportgroup", tabForm.getRgb().getGroupId());
				eventParams.put("parentgroup", tabForm.getRgb().getParentGroupId());
				MIReportProcess.createEvent(
						null,
						"REPORT", 
						"DASHEDIT", 
						eventParams, 
						sessionData.getPrsnBean().getIpPerson(), 
						tabForm.getRgb().getGroupId(), 
						sessionData.getOrgBean().getIpOrg(), 
						sessionData.getRemoteHost(),
						tabForm.getRgb().getGroupId());
				
				ReportGroupBean rgb = miform.getRgb();
				PersonFavouriteBean pfb = new PersonFavouriteBean();
				pfb.setIpPerson(miform.getIpPerson());
				pfb.setContentTypeCode("REPORTGROUP");
				pfb.setContentId(rgb.getGroupId());
				pfb.setStartDate(i4DateTime
						.getCurrentDate("GMT"));
				pfb.setStartTimestamp(new Timestamp(System.currentTimeMillis()));
				pfb.setFavouriteTypeCode("REPORTDASHBOARD");
				// The draft's favourite takes the original tab's sequence number, so it sits in
				// the same menu position.
				pfb.setSequenceNumber(tabForm.getPfb()
						.getSequenceNumber());
				
				errors = MIReportProcess.savePersonFavourite(null, pfb, sessionData, false);
				if (errors != null) {
					throw new ActionErrorsException(errors);
				}
				
				// The original tab is hidden and the draft is inserted at the original's index so
				// it replaces it in place; if the original is not found, the draft is appended.
				tabForm.setHidden(true);
				int insertIdx = -1;
				for (int i2 = 0; i2 < miform.getTabList().size(); i2++) {
					DashboardTabForm compForm = miform.getTabList().get(i2);
					if (tabForm.getRgb().getGroupId().equals(compForm.getRgb().getGroupId())) {
						insertIdx = i2;
						break;
					}
				}
				
				DashboardTabForm newTabForm = new DashboardTabForm();
				newTabForm.setRgb(rgb);
				newTabForm.setPfb(pfb);
				if (insertIdx >= 0) {
					miform.getTabList().add(insertIdx, newTabForm);
				} else {
					miform.getTabList().add(newTabForm);
				}
					
				// The previous tab id becomes the original tab id set above, and the draft becomes
				// the selected tab.
				miform.setPrevTabId(miform.getTabId());
				miform.setTabId(rgb.getGroupId());
				
				return "MIDashboard";
				
			}
			
			// A corporate tab that is not OPEN is edited through a duplicate of its group put on
			// the form, with nothing saved yet.
			miform.setRgb(tabForm.getRgb().duplicate());
			return "MIDashboard";
		} 
		
		// A personal tab becomes a draft in memory; it is saved and a DASHEDIT event recorded only
		// when the bean reports EBC_UPDATE as its change status.
		tabForm.getRgb().setStatusCode("DRAFT");
		
		if (tabForm.getRgb().getEBChangeStat() == EntityBean.EBC_UPDATE) {
			errors = DashboardProcess.saveReportGroup(null, tabForm.getRgb(), sessionData);	
			if (errors != null) {
				throw new ActionErrorsException(errors);
			}
			
			// create event
			Map<String,Object> eventParams = new HashMap<String, Object>();
			eventParams.put("reportgroup", tabForm.getRgb().getGroupId());
			MIReportProcess.createEvent(
					null,
					"REPORT", 
					"DASHEDIT", 
					eventParams, 
					sessionData.getPrsnBean().getIpPerson(), 
					tabForm.getRgb().getGroupId(), 
					sessionData.getOrgBean().getIpOrg(), 
					sessionData.getRemoteHost(),
					tabForm.getRgb().getGroupId());
			
		}
		return "MIDashboard";
	}
}
