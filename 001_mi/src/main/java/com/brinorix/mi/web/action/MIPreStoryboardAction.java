/*
 * Prepares a storyboard for display in one Struts request. execute first settles logon: a caller
 * without a logged-on session is either sent to authentication with a saved return URL, or logged
 * on as a guest when allowsDirectAccess approves the requested storyboard. It then checks the
 * MIREPORT function and the browser, loads the storyboard named by the request parameters into the
 * form's sso object, and decides edit mode. Next it loads reports, thumbnails, themes, related
 * storyboards and org-tuned slide limits, and finally records a run event and the hit count. The
 * resolve helpers cache the storyboard UUID, primary org and client org as request attributes, so
 * repeated lookups within one request agree with each other.
 */
package com.brinorix.mi.web.action;

import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.data.OrgRoleBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.process.LogonProcess;
import com.brinorix.ip.web.form.LogonForm;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.StoryboardProcess;
import com.brinorix.mi.util.StoryboardContentLocator;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.servlet.SysSessionListener;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.BrowserInfo;
import com.brinorix.util.LicenceControl;
import com.brinorix.util.OrgCache;
import com.brinorix.util.SessionUtil;
import com.brinorix.util.UtilString;

import java.io.IOException;
import java.util.HashMap;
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

/**
 * Action that load a storyboard
 * It will generate the form beans required to render the storyboard.
 *
 */
public class MIPreStoryboardAction extends Action {
    /**
     * Log4j category shared by every instance of this action; only entry to and exit from execute
     * are logged.
     */
    static Category logger =
        Category.getInstance(MIPreStoryboardAction.class.getName());
    
    /**
     * Request-attribute keys, prefixed with the class name so they don't clash with other
     * attributes; each caches a value that a helper works out once per request.
     */
    private static final String storyboardUuidKey =
        MIPreStoryboardAction.class.getName() + ".StoryboardUUID";
    private static final String storyboardBeanKey =
        MIPreStoryboardAction.class.getName() + ".StoryboardBean";
    private static final String primaryOrgKey =
        MIPreStoryboardAction.class.getName() + ".PrimaryOrg";
    private static final String clientOrgKey =
        MIPreStoryboardAction.class.getName() + ".ClientOrg";
    
    /**
     * Used when the primaryOrg parameter is missing or not an integer; resolveClientOrg falls back
     * to the resolved primary org, so this value also becomes the default client org.
     */
    private static final Integer defaultPrimaryOrg = new Integer(1);

    /**
     * The steps are ordered: logon is settled before SessionData is read, the storyboard is loaded
     * into the sso before edit mode, themes and thumbnails are derived from it, and the event and
     * hit count are recorded only after the earlier steps succeed. Failure paths save errors to
     * the request; apart from the role check, they also save a token and return the "failure"
     * forward.
     */
    public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws IOException, ServletException {
        // Holds the result of the storyboard load call; the process methods signal success by
        // returning null.
        ActionErrors errors = null;
    
        HttpSession session = request.getSession();

        logger.info("MIPreStoryboardAction Entering");

        // check to see if the user is already logged in 
        // If they are not logged in, storeestablish the return URL
        // in the session and forward them to the
        // Login action
        try {
            // A user who is already logged on skips both the redirect and the guest logon.
            if (!isLoggedOn(session)) {
                if (!allowsDirectAccess(request)) {
                    // With false, the saved URL keeps the request's own query string, followed by
                    // what appendOrgUrlParameters adds for the client org, so after logon the
                    // caller returns to the same storyboard link.
                    String savedUrl = buildReturnUrl(request, false);
                    session.setAttribute(MIRequireLoginAction.URL_KEY, savedUrl);
                    // The orgs are stored as resolved Integers with their defaults, so the login
                    // step has an org even when the link carried none.
                    session.setAttribute(MIRequireLoginAction.PRIMARYORG_KEY, resolvePrimaryOrg(request));
                    session.setAttribute(MIRequireLoginAction.CLIENTORG_KEY, resolveClientOrg(request));
    
                    saveToken(request);
                    return mapping.findForward("authenticate");
                }
    
                // Reached only when allowsDirectAccess returned true, meaning the storyboard
                // passed every condition for an anonymous guest session.
                loginAsGuest(request);
            }
        } catch (ActionErrorsException e) {
            // An ActionErrorsException from allowsDirectAccess or loginAsGuest carries the errors
            // to show on the failure page.
            saveErrors(request, e.getErrors());
            saveToken(request);
            return mapping.findForward("failure");
            
        }
    
        // Read here, after the logon step, because loginAsGuest stores a new SessionBean under
        // SessionData.
        SessionBean psb = (SessionBean)session.getAttribute("SessionData");
        if (null == psb)
            psb = new SessionBean();
    
        // check that the user has the REPORT role function
        String forwardLoc =
            AuthUtil.checkLogonFunction(psb, request, "MIREPORT");
    
        // A non-null location means the role check failed; forwarding with redirect set to false
        // keeps this request, so the saved errors reach that page.
        if (forwardLoc != null) {
            saveErrors(request, psb.getErrors());
            return new ActionForward(forwardLoc, false);
        }
    
        // Falls back to parsing the current request when the session bean holds no BrowserInfo.
        BrowserInfo browser = psb.getBrowserInfo();
        if (browser == null)
            browser = new BrowserInfo(request);
    
        // For the isMSIE case, versions below 8 get the unsupported message, and later versions in
        // compatibility mode get a separate message. For example, version 7 fails the first test,
        // version 9 in compatibility mode fails the second, and browsers outside the isMSIE case
        // pass straight through.
        if (browser.isMSIE()) {
            if (browser.getVersion().intValue() < 8) {
                ActionErrors ae = new ActionErrors();
                ae.add(ActionErrors.GLOBAL_MESSAGE,
                    new ActionError("mi.text.storyboard.ie" +
                            ".support"));
                saveErrors(request, ae);
                saveToken(request);
                return mapping.findForward("failure");
            } else if (browser.isCompatibilityMode()) {
                ActionErrors ae = new ActionErrors();
                ae.add(ActionErrors.GLOBAL_MESSAGE,
                    new ActionError("mi.text.storyboard.ie" +
                            ".compatibility"));
                saveErrors(request, ae);
                saveToken(request);
                return mapping.findForward("failure");
            }
        }
        
        request.getParameter("action");
        // The sso object of this MIForm carries the loaded storyboard through the rest of execute
        // and is what the ContentItemLocator wraps at the end.
        MIForm miForm = (MIForm)form;
        
        // One StoryboardProcess serves every storyboard load, access check, theme load and
        // related-storyboard load in this request.
        StoryboardProcess lp = new StoryboardProcess();
        // If the caller is linking directly to a storyboard
        if (null !=  request.getParameter("storyboardUUID")) {
            
            // Direct-link parameters; each is optional, and this branch is entered only when
            // storyboardUUID is present.
            String primaryOrg = request.getParameter("primaryOrg");
            String clientOrg = request.getParameter("clientOrg");
            // get the version to load
            String versionId = request.getParameter("versionId");
            // get the slide to display
            String slideNo = request.getParameter("slideNo");
            
            // Client org wins over primary org. With primaryOrg=1 and clientOrg=5 the load uses
            // org 5; primaryOrg=1 alone uses org 1; with neither, ipOrg stays null. A non-integer
            // value makes parseInt throw NumberFormatException, which this method does not catch.
            Integer ipOrg = null;
            if (clientOrg != null) {
                ipOrg = Integer.parseInt(clientOrg);
            } else if (primaryOrg != null) {
                ipOrg = Integer.parseInt(primaryOrg);
            }
    
            // A versionId selects loadStoryboardVersion below; without one, the current storyboard
            // is loaded.
            Integer version = null;
            if (versionId != null) {
                version = Integer.parseInt(versionId);
            }
            
            Integer slideToDisplay = null;
            if (slideNo != null) {
                slideToDisplay = Integer.parseInt(slideNo);
            }
    
            // Discards the storyboard object held from an earlier view, so the load below works on
            // whatever getSso supplies now.
            miForm.setSso(null);
            
            // load the storyboard via its open UUID when requested
            if(Boolean.parseBoolean(request.getParameter("open"))) {
                // open=true takes precedence: the UUID is loaded through loadStoryboardOpenUUID,
                // and any versionId is ignored.
                errors =
                    lp.loadStoryboardOpenUUID(request.getParameter("storyboardUUID"),
                            miForm.getSso(),psb,ipOrg);
            } else {
                // Without open, a version number picks that specific version; otherwise
                // loadStoryboard loads the storyboard by UUID alone.
                if (version != null)
                    errors =
                        lp.loadStoryboardVersion(request.getParameter("storyboardUUID"), version,
                            miForm.getSso(), psb, ipOrg);
                else 
                    errors = lp.loadStoryboard(request.getParameter("storyboardUUID"),
                        miForm.getSso(),psb,ipOrg);
            }
    
            // Any non-null errors from the chosen load stop the request before the starting slide
            // is set.
            if (errors != null) {
                saveErrors(request, errors);
                saveToken(request);
                return mapping.findForward("failure");
            }

            // Slides count from 1: no slideNo means the first slide, and slideNo=4 starts on slide
            // 4.
            if (slideToDisplay == null)
                slideToDisplay = 1;
            miForm.getSso().setStartingSlide(slideToDisplay);
        }

        // default to not being in edit mode
        miForm.getSso().setEditMode(false);
        
        // A null title is taken to mean that no storyboard is loaded, which puts the page into
        // edit mode for a new one.
        if (miForm.getSso().getStoryboardBean().getTitle() == null) {
            // no storyboard has been loaded
        	miForm.getSso().setEditMode(true);
        } else {
            String editAtt = request.getParameter("edit");
            // edit=true only requests edit mode; edit mode is granted only after the UPDATE access
            // check and the lock rules below.
            if (Boolean.parseBoolean(editAtt)) {
                try {
                    // With UPDATE access, a DRAFT last modified by another user who is still
                    // logged in stays read-only, any non-DRAFT status stays read-only, and a DRAFT
                    // last modified by this user or by someone now logged out becomes editable.
                    // Without UPDATE access, edit mode stays false.
                    if (lp.doesUserHaveStoryboardAccess(null, miForm.getSso(), psb, "UPDATE")) {
                        // storyboard is locked for edit...
                        if ("DRAFT".equals(miForm.getSso().getStoryboardBean().getStatusCode()) &&
                                SysSessionListener.isUserLoggedIn(miForm.getSso().getStoryboardBean().getIpLastModifier()) &&
                                        !miForm.getSso().getStoryboardBean().getIpLastModifier().equals(psb.getPrsnBean().getIpPerson())) { 
                            miForm.getSso().setEditMode(false);
                        } else if (!"DRAFT".equals(miForm.getSso().getStoryboardBean().getStatusCode())) {
                            miForm.getSso().setEditMode(false);
                        } else {
                            miForm.getSso().setEditMode(true);
                        }
                    }
                } catch (ActionErrorsException aee) {
                    // A failed access check ends the request on the failure page before any
                    // reports or themes are loaded.
                    saveErrors(request, aee.getErrors());
                    saveToken(request);
                    return mapping.findForward("failure");            
                }
            }
            
        }
    
        if (miForm.getSso().getStoryboardBean() == null) {
            ActionErrors ae = new ActionErrors();
            ae.add(ActionErrors.GLOBAL_MESSAGE,
                new ActionError("error.storyboard.unableload"));
            saveErrors(request, ae);
            saveToken(request);
            return mapping.findForward("failure");
        }
    
        // Reused for each later process call; each result is checked for null before the next step
        // runs.
        ActionErrors actionErrors = null;

        // load all reports
        if (miForm.isReloadReports()) {
            // Reports are reloaded only when the form's reload flag is set, but the thumbnail load
            // below uses the form's report list in either case.
            actionErrors = MIReportProcess.loadReports(miForm, psb);
            if (actionErrors != null) {
                saveErrors(request, actionErrors);
                saveToken(request);
                return mapping.findForward("failure");
            }
        }
        lp.loadStoryboardThumbnails(miForm.getReportList(), miForm.getSso());
    
        // load the available themes
        try {
            // Themes come from the storyboard's own org, not the session user's org; loadTheme
            // then picks from this list, so this load must come first.
            miForm.setAvailableThemes(lp.loadThemes(miForm.getSso().getStoryboardBean().getIpOrg()));
        } catch (ActionErrorsException aee) {
            saveErrors(request, aee.getErrors());
            saveToken(request);
            return mapping.findForward("failure");
        }
    
        // select theme for the storyboard
        actionErrors = lp.loadTheme(miForm.getSso(), miForm.getAvailableThemes());
        if (actionErrors != null) {
            saveErrors(request, actionErrors);
            saveToken(request);
            return mapping.findForward("failure");
        }
    
        // set the theme on the slide
        actionErrors = lp.loadThemeProperties(miForm.getSso().getSbtb());
        // Runs after loadTheme, on the theme object the sso holds once the theme has been
        // selected.
        if (actionErrors != null) {
            saveErrors(request, actionErrors);
            saveToken(request);
            return mapping.findForward("failure");
        }
    
        miForm.getSso().getSlide(miForm.getSso().getStartingSlide());
        
        // Related storyboards are selected with the session bean, so the result can depend on the
        // current user.
        actionErrors = lp.selectRelatedStoryboards(miForm.getSso(), psb);
        if (actionErrors != null) {
            saveErrors(request, actionErrors);
            saveToken(request);
            return mapping.findForward("failure");
        }
        
        // The default of 3 applies unless the person-search org sets SLIDEPRELOADAMOUNT. A value
        // of "5" gives 5, while an empty value, a non-numeric value (NumberFormatException is
        // caught) or any lookup exception leaves 3.
        Integer preloadCount = new Integer(3);
        try {
            String orgParmStr =
                OrgCache.getInstance().getOrgParm(
                   psb.getPersonSearchIpOrg(), "SLIDEPRELOADAMOUNT");
            if (orgParmStr != null && !"".equals(orgParmStr)) {
                preloadCount = Integer.parseInt(orgParmStr);
            }
        } catch (Exception e) {}
        miForm.getSso().setPreloadAmount(preloadCount);
    
        // Same rule as the preload amount, with SLIDESINMEMORY and a default of 10.
        Integer slidesInMemory = new Integer(10);
        try {
            String orgParmStr =
                OrgCache.getInstance().getOrgParm(
                   psb.getPersonSearchIpOrg(), "SLIDESINMEMORY");
            if (orgParmStr != null && !"".equals(orgParmStr)) {
                slidesInMemory = Integer.parseInt(orgParmStr);
            }
        } catch (Exception e) {}
        miForm.getSso().setSlidesInMemory(slidesInMemory);
    
        // A missing category or subcategory is taken from getCategorySubCategoryForNew, which
        // fills the map read under the CATEGORY and SUBCATEGORY keys; a key it doesn't set leaves
        // that code null.
        if (miForm.getSso().getStoryboardBean().getCategoryCode() == null ||
                miForm.getSso().getStoryboardBean().getSubCategoryCode() == null) {
            Map reportCatSubcat = new HashMap();        
            MIReportProcess.getCategorySubCategoryForNew(miForm, psb, reportCatSubcat);
            miForm.getSso().getStoryboardBean().setCategoryCode((String)reportCatSubcat.get("CATEGORY"));
            miForm.getSso().getStoryboardBean().setSubCategoryCode((String)reportCatSubcat.get("SUBCATEGORY"));
        }
        // If the subcategory can't be found for the storyboard, then
        // we don't attempt to 'snap-in'. instead override back to allow adhoc reports
        if (UtilString.isNullOrEmpty(miForm.getSso().getStoryboardBean().getSubCategoryCode())) {
            // Reached when the subcategory is still null or empty after the lookup above.
            miForm.getSso().setForceAdhoc(true);
        }
        
        // Record the event
        Map details = new HashMap();
        // The event details record who ran which storyboard, with its status and title at the time
        // of the run.
        details.put("requestortype", "PERSON");
        details.put("requestor", miForm.getIpPerson());
        details.put("storyboardid", miForm.getSso().getStoryboardId());
        details.put("storyboardstatus", miForm.getSso().getStoryboardBean().getStatusCode());
        details.put("storyboardname", miForm.getSso().getStoryboardBean().getTitle());
        
        MIReportProcess.createEvent(null,
                "STORYBOARD",
                "RUNSTORYBOARD",
                details,
                miForm.getIpPerson(),
                miForm.getSso().getStoryboardId(),
                miForm.getIpOrg(),
                psb.getRemoteHost(),
                miForm.getSso().getStoryboardId());
    
        // Update storyboard total views count
        ActionErrors ae1 = StoryboardProcess.updateHitCount(miForm.getSso().getStoryboardBean());
        // A failed hit-count update sends the request to the failure page even though the run
        // event has already been created.
        if (ae1 != null) {
            saveErrors(request, ae1);
            saveToken(request);
            return mapping.findForward("failure");
        }
        
        // re-initialize the form
        miForm.setInitialSlideSubTitle(null);
        // Resets per-view form state so nothing from a previously shown storyboard carries over.
        miForm.setPopupRwb(null);
        miForm.setReloadStoryboards(true);
        
        // record the ContentItemLocator
        StoryboardContentLocator cil = new StoryboardContentLocator(miForm.getSso());
        // Stored in the session under ContentItemLocator, replacing any earlier locator, so it
        // always wraps the sso just prepared.
        session.setAttribute("ContentItemLocator", cil);
        
        String nextPage = "success";
        logger.info("MIPreStoryboardAction Exiting");
        
        return mapping.findForward(nextPage);
        
    }
    
    /**
     * Returns early when SessionData already holds a guest role, so a repeated link doesn't log on
     * again. Otherwise it logs on through LogonProcess with the resolved primary org, sets the
     * person-search org to the client org, refreshes access and copies the ids into the session's
     * MIForm. The new bean is stored under SessionData only at the end, so a failure at any step
     * stores nothing there.
     */
    private void loginAsGuest(HttpServletRequest request)
            throws ActionErrorsException {
	    SessionBean psb = (SessionBean)request.getSession().getAttribute("SessionData");
	    
	    if (psb != null && psb.getCurrRole() != null && psb.getCurrRole().isGuest())
	        return;
	
	    // Both orgs come from the caching helpers, so they match the values allowsDirectAccess and
	    // the saved return URL used.
	    Integer pOrg = resolvePrimaryOrg(request);
	    Integer clientOrg = resolveClientOrg(request);
	    
	    LogonForm lf = new LogonForm();
	    lf.setOrg(pOrg);
	    
	    LogonProcess lp = new LogonProcess();
	    ActionErrors errors = lp.guestLogin(lf, true, request.getRemoteAddr(), false);
	    if (errors != null) {
	        // Wrapped so that execute's catch block can show the logon errors on the failure page.
	        throw new ActionErrorsException(errors);
	    }
	    
	    // The new session bean comes from the LogonForm that guestLogin filled.
	    psb = lf.getSession();
	    psb.setPersonSearchIpOrg(clientOrg);
	    
	    errors =
	        LogonProcess.refreshUserAccessYellowfin(null, psb);
	    if (errors != null)
	        throw new ActionErrorsException(errors);
	    
        // Uses the MIForm stored in the session under "MIForm", not execute's form parameter:
        // person and primary org come from the guest session, and the org comes from the client
        // org.
        MIForm miForm = (MIForm)request.getSession().getAttribute("MIForm");
        miForm.setIpPerson(psb.getPrsnBean().getIpPerson());
        miForm.setIpPrimaryOrg(psb.getOrgBean().getIpOrg());
        miForm.setIpOrg(psb.getPersonSearchIpOrg());

        // Stored so that execute's browser check reads this request's details from the session
        // bean.
        psb.setBrowserInfo(new BrowserInfo(request));
        
	    request.getSession().setAttribute("SessionData", psb);
	}
	
	/**
	 * Decides whether an anonymous caller may see the requested storyboard as a guest; the first
	 * condition that fails returns false. The conditions are: ALLOWDIRECTREPORTS is ON for the
	 * primary org, web services are licensed, a guest role with storyboard access exists, the
	 * storyboard loads, its status is OPEN, it is owned by the ORGANISATION, and its category and
	 * subcategory have UNSECURE login access.
	 */
	private boolean allowsDirectAccess(HttpServletRequest request)
	        throws ActionErrorsException {
	    Integer pOrg = resolvePrimaryOrg(request);

	    // Check that the org parameter "ALLOWDIRECTREPORTS" is set to "ON"
	    try {
		    // Only an explicit value other than "ON" returns false; if reading the parameter
		    // throws, evaluation continues to the next condition, and the licence test below is
		    // handled the same way.
		    String allowDirectReportsOrgParm = OrgCache.getInstance().getOrgParm(pOrg, "ALLOWDIRECTREPORTS");
		    if (!"ON".equals(allowDirectReportsOrgParm))
		        return false;
	    } catch (Exception e) {
	    }
	    
	    // Check that the web services licence is enabled
	    try {
	        if (!LicenceControl.getInstance().webservicesAllowed())
	            return false;
	    } catch (Exception e) {	        
	    }
        
	    // Check that the guest role exists
	    OrgRoleBean guestRole = MIAdminProcess.getGuestRole(pOrg);
	    if (guestRole == null)
	        return false;
	       
	    // Check that role allows storyboard access
	    if (!MIAdminProcess.RoleStoryboard(resolvePrimaryOrg(request), guestRole.getRoleCode()))
	        return false;
	
	    // Uses the bean cached in the request when present; a storyboard that can't be loaded
	    // counts as not allowed.
	    StoryboardBean sbb = loadRequestedStoryboard(request);
	    if (sbb == null)
	        return false;
	    
	    // Check that storyboard is published
	    if (!"OPEN".equals(sbb.getStatusCode()))
	        return false;
	    
	    // Check that storyboard is organisation-owned
	    if (!"ORGANISATION".equals(sbb.getOwnerTypeCode()))
	        return false;
	    
        // Check that the category/subcat is set to UNSECURE Login access
        ContentManagementBean cmb = MIReportProcess.loadContentManagement(null, null, sbb.getIpOrg(), sbb.getCategoryCode(), sbb.getSubCategoryCode(), null);
        // The content management record is looked up by the storyboard's org, category and
        // subcategory; when none is found, direct access is refused.
        if (cmb == null)
            return false;
        if (!"UNSECURE".equals(cmb.getLoginAccessCode()))
            return false;
	    
	    return true;
	}

	/**
	 * Logged on means a SessionData bean exists and its isLoggedOn returns true.
	 */
	private boolean isLoggedOn(HttpSession session) {
	    SessionBean psb = (SessionBean)session.getAttribute("SessionData");
	    
	    return (psb != null && psb.isLoggedOn());
	}
	
	/**
	 * Starts from the servlet path encoded by SessionUtil.encodeURL. With forceRequestParms true,
	 * the query is rebuilt from the resolved values, for example
	 * "?storyboardUUID=<uuid>&primaryOrg=1&clientOrg=1" when the link had no org parameters;
	 * otherwise the original query string is kept. Org parameters for the client org are appended
	 * in both cases.
	 */
	private String buildReturnUrl(HttpServletRequest request, boolean forceRequestParms) {
	    StringBuilder sb = new StringBuilder();
	    
	    sb.append(SessionUtil.encodeURL(request.getServletPath(), request));
	    
	    if (forceRequestParms) {
	        sb.append("?storyboardUUID=");
	        sb.append(resolveStoryboardUuid(request));
	        sb.append("&primaryOrg=");
	        sb.append(resolvePrimaryOrg(request));
	        sb.append("&clientOrg=");
	        sb.append(resolveClientOrg(request));
	    } else {
	        String query = request.getQueryString();
	        // An empty or absent query string adds no "?".
	        if (query != null && query.length() > 0) {
	            sb.append("?");
	            sb.append(query);
	        }
	    }
	    
	    MIAdminProcess.appendOrgUrlParameters(sb, resolveClientOrg(request));
	    
	    return sb.toString();
	}
	
	/**
	 * Caches the loaded bean as a request attribute, so the second call within a request doesn't
	 * reload it. A null result, from a missing UUID or a failed load, is not cached, so a later
	 * call tries again.
	 */
	private StoryboardBean loadRequestedStoryboard(HttpServletRequest request) {
	    
	    StoryboardBean sbb =
	        (StoryboardBean)request.getAttribute(storyboardBeanKey);
	    
	    if (sbb == null) {
	        String storyboardUuid = resolveStoryboardUuid(request);
	        if (storyboardUuid != null) {
	            try {
	                StoryboardProcess sbp = new StoryboardProcess();
	                sbb = sbp.loadStoryboardBean(null, storyboardUuid, null, null, null, false);
	            } catch (Exception e) {
	            }
	        }
	        if (sbb != null) {
	            request.setAttribute(storyboardBeanKey, sbb);
	        }
	    }
	    
	    return sbb;
	}
	
    /**
     * A blank storyboardUUID parameter counts as absent, and the storyboardId parameter is tried
     * instead. For example, storyboardUUID="  " with storyboardId=42 loads storyboard 42 and uses
     * its UUID. Only a non-null result is cached.
     */
    private String resolveStoryboardUuid(HttpServletRequest request) {
	    String uuid = (String)request.getAttribute(storyboardUuidKey);
	    if (uuid == null) {
	        uuid = request.getParameter("storyboardUUID");
	        if (uuid != null && uuid.trim().length() == 0) uuid = null;
	        
            /* If no UUID parm, then try and derive it from storyboard id parm */
            if (uuid == null) {
                Integer storyboardId = null;
                try {
                    storyboardId = Integer.valueOf(request.getParameter("storyboardId"));
                } catch (Exception e) { }

                StoryboardBean sbb = null;
                if (storyboardId != null) {
                    try {
                        StoryboardProcess sbp = new StoryboardProcess();
                        sbb = sbp.loadStoryboardBean(null, null, null, storyboardId, null, false);
                    } catch (Exception e) { }
                    if (sbb != null)
                        uuid = sbb.getStoryboardUUID();
                }
            }
            
            if (uuid != null)
	            request.setAttribute(storyboardUuidKey, uuid);
	    }
	    return uuid;
	}
	
	/**
	 * A missing or non-numeric primaryOrg gives the default, so primaryOrg=abc resolves to 1; the
	 * result is cached in either case.
	 */
	private Integer resolvePrimaryOrg(HttpServletRequest request) {
	    Integer pOrg = (Integer)request.getAttribute(primaryOrgKey);
	    if (pOrg == null) {
	        try {
	            pOrg = Integer.valueOf(request.getParameter("primaryOrg"));
	        } catch (Exception e) { }
	        
	        if (pOrg == null) {
	            pOrg = defaultPrimaryOrg;
	        }
	        
	        request.setAttribute(primaryOrgKey, pOrg);
	    }
	    return pOrg;
	}
	
    /**
     * Without a numeric clientOrg, the resolved primary org is used, so primaryOrg=7 alone gives a
     * client org of 7.
     */
    private Integer resolveClientOrg(HttpServletRequest request) {
        Integer clientOrg = (Integer)request.getAttribute(clientOrgKey);
        if (clientOrg == null) {
            try {
                clientOrg = Integer.valueOf(request.getParameter("clientOrg"));
            } catch (Exception e) { }
            
            if (clientOrg == null) {
                clientOrg = resolvePrimaryOrg(request);
            }
            
            request.setAttribute(clientOrgKey, clientOrg);
        }
        return clientOrg;
    }
}
