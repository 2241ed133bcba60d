/*
 * Handles storyboard requests chosen by the "action" request parameter, once the MIREPORT logon
 * and function check has passed: switching edit mode, closing, copying, deleting, creating a
 * version, drilling into a report, opening related items, running, exporting to PDF and saving.
 * The working storyboard lives on the form as the StoryboardObject returned by getSso(). Most
 * branches hand persistence to a new StoryboardProcess and then either redirect to a URL it
 * builds, or clear the form's object and fall through to a forward named by the rewritten action.
 * When a process call returns ActionErrors, they are saved on the request, a token is saved and
 * the "failure" forward is taken. Closing first removes the background queue jobs that the
 * storyboard's listeners refer to.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.PDFBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.content.ContentItem;
import com.brinorix.mi.content.StoryboardItem;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.process.MIReportGeneratorProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.StoryboardProcess;
import com.brinorix.mi.util.SlideObject;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.mi.util.background.BackgroundCancellationException;
import com.brinorix.mi.util.background.ExecutionQueue;
import com.brinorix.mi.util.background.QueueListener;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.servlet.SysSessionListener;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.StringHolder;
import com.brinorix.util.UtilString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.CancellationException;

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
 * Struts keeps one instance per mapping and uses it for every request, so per-request state is
 * held in locals, the form and the session rather than in fields.
 */
public class MIStoryboardAction extends Action {
	
    static Category logger = Category.getInstance(MIStoryboardAction.class.getName());
	
	/**
     * Process Storyboard related Screens.
     */
	@Override
    public ActionForward execute( ActionMapping mapping,
                                    ActionForm      form,
                                    HttpServletRequest      request,
                                    HttpServletResponse     response)
    throws IOException, ServletException {

        HttpSession     session = request.getSession();

        MIForm miForm = (MIForm) form;
        ActionErrors errs;

        logger.info( "MIStoryboardAction Entering");
        // With no session bean a blank one is created, so the logon check below can still run and
        // send the user elsewhere instead of failing on null.
        SessionBean sb = (SessionBean) session.getAttribute("SessionData");
        if( sb == null) {
            sb = new SessionBean();
        }
        String forwardInstead = null;
        // A non-null return is the path to show instead; the session bean's collected errors are
        // saved on the request, and the forward is not a redirect, so those errors reach that
        // page.
        if( (forwardInstead=AuthUtil.checkLogonFunction( sb, request, "MIREPORT")) != null) {
            saveErrors( request, sb.getErrors());
            return( new ActionForward( forwardInstead, false));
        }

        String action = request.getParameter("action");

        if("setEditMode".equals(action)) {

	    // subAction carries the wanted mode as text, and anything other than "true" in any case
	    // parses as false; subSubAction names the slide to return to.
	    boolean editModeFlag = Boolean.parseBoolean(request.getParameter("subAction"));
	    String targetSlide = request.getParameter("subSubAction");

            StoryboardProcess sbp = new StoryboardProcess();

            //if you are copying from another storyboard, a new job may have saved it as a draft and need to be edited
            //make sure to load the latest version, or it could overwrite an update
            if( editModeFlag) {
                StoryboardBean sbb = null;
                try {
                // Loads the stored bean by UUID for the searcher's org, so the checks below see
                // the persisted status rather than the form's copy. If the stored status is DRAFT,
                // the last modifier is another person who is still logged in, the user is
                // redirected to view mode at the target slide and nothing is switched.
                sbb = sbp.loadStoryboardBean(null,
                        miForm.getSso().getStoryboardUUID(),
                        null, null,
                        sb.getPersonSearchIpOrg(), true);
                } catch( Exception e) {
                    // Any failure while loading becomes the generic process error, and the mode
                    // stays unchanged.
                    logger.error("Error loading Storyboard: " + e, e);
                    errs = new ActionErrors();
                    errs.add(ActionErrors.GLOBAL_MESSAGE,
                            new ActionError("error.process"));
                    saveErrors( request, errs);
                    saveToken(request);
                    return( mapping.findForward("failure"));
                }

                //handle the multi user switch into edit mode issue:
                if( sbb != null && "DRAFT".equals(sbb.getStatusCode())
                        && SysSessionListener.isUserLoggedIn(sbb.getIpLastModifier()) //The IP_LAST_UPDATE is that of the editor
                        //Do not prevent if the draft belongs to the editor themselves
                        && !sbb.getIpLastModifier().equals(sb.getPrsnBean().getIpPerson())) {
                    //tell them they cannot switch into edit mode as somebody else is editing
                    return( new ActionForward( sbp.getInternalURL(miForm.getSso().getStoryboardUUID(), miForm.getSso().getStoryboardBean().getIpOrg(), false, targetSlide), true));
                }
                //if they are not in draft mode, switch into draft mode
                if( sbb == null || !"DRAFT".equals(sbb.getStatusCode())) {
                    //move it into draft mode
                    errs = sbp.putStoryboardIntoDraft(miForm.getSso(), sb);
                    // The draft switch runs only when no bean came back or the stored status was
                    // not DRAFT; an error here aborts before anything is saved.
                    if( errs != null) {
                        saveErrors(request, errs);
                        saveToken(request);
                        return( mapping.findForward("failure"));
                    }
                }
                // Uses the same condition as the draft switch, so a storyboard that was just moved
                // into draft is saved once, and one already in DRAFT skips both steps.
                if( sbb == null || !"DRAFT".equals(sbb.getStatusCode())) {
                    //save the draft
                    errs = sbp.saveStoryboard( miForm.getSso(), false, false, null, sb);
                    if( errs != null) {
                        saveErrors(request, errs);
                        saveToken(request);
                        return( mapping.findForward("failure"));
                    }
                }
                //now reload templates to get latest status:
                errs = sbp.loadTemplates( miForm.getSso(), miForm.getReportList());
                // Templates are reloaded even when the storyboard was already a draft, so the
                // report list always reflects the latest status after entering edit mode.
                if( errs != null) {
                    saveErrors(request, errs);
                    saveToken(request);
                    return( mapping.findForward("failure"));
                }
            } else if( miForm.getSso().isEditMode()) {
                //persist any edits made:
                errs = sbp.saveStoryboard( miForm.getSso(), false, false, null, sb);
                // The save runs only when leaving edit mode; asking for view mode while already
                // viewing skips it.
                if( errs != null) {
                    saveErrors(request, errs);
                    saveToken(request);
                    return( mapping.findForward("failure"));
                }
            }
            //set the mode as requested
            miForm.getSso().setEditMode( editModeFlag);
            // The mode is set only after every step above has succeeded; the browser is then
            // redirected to the storyboard URL for the requested mode and target slide.
            return( new ActionForward( sbp.getInternalURL(miForm.getSso().getStoryboardUUID(), miForm.getSso().getStoryboardBean().getIpOrg(), editModeFlag, targetSlide), true));
        }
        //Handle Save and Close Storyboard:
        else if( "storyboardClose".equals( action)) {

            StoryboardProcess sbp = new StoryboardProcess();
            
            // The listeners live on the form's storyboard object, so they must be released before
            // that object is dropped at the end of this branch.
            releaseBackgroundListeners( session, miForm);

            //if editing, properly close the Storyboard Object
            if( miForm.getSso().isEditMode()) {
                // Only edit mode saves on close; view mode saves nothing.
                errs = sbp.saveStoryboard( miForm.getSso(), false, false, null, sb);
                if( errs != null) {
                    saveErrors(request, errs);
                    saveToken(request);
                    return( mapping.findForward("failure"));
                }
            }
            //if viewing, simply put the return into the session to jump to the correct menu item:
            else {
                // subAction must be an integer slide number here, because Integer.parseInt throws
                // NumberFormatException on a missing or non-numeric value.
                session.setAttribute( "lastSlide", Integer.parseInt(request.getParameter("subAction")));
            }
            // Clearing the form's object and rewriting action lets the method fall through to the
            // final findForward with "reportentry".
            miForm.setSso( null);
            action = "reportentry";
        }
        else if( "copyStoryboard".equals( action)) {

            //The Purpose of the copy function is to create a copy of the current storyboard that is editable
            StoryboardProcess sbp = new StoryboardProcess();

            //create the empty SO that will be used to load and save
            StoryboardObject newStoryboardSo = new StoryboardObject();
            //append the suffix to the title
            String newTitle = miForm.getSso().getStoryboardBean().getTitle()+ " " + UtilString.getResourceString(request, "mi.text.storyboard.copy.suffix");

            // Uses the five-argument overload with a null fourth argument and the suffixed title;
            // for example, "Sales" becomes "Sales", a space, then the localized suffix text. The
            // copy is written into newStoryboardSo.
            errs = sbp.copyStoryboard(miForm.getSso(),
                    newStoryboardSo,
                    sb,
                    null,
                    newTitle);

            if( errs != null) {
                saveErrors(request, errs);
                saveToken(request);
                return( mapping.findForward("failure"));
            }
            // The original object is dropped; the redirect reads the UUID and org from the object
            // the copy filled, and passes true for edit mode so the copy opens editable.
            miForm.setSso( null);

            //send it back to the first slide. 
            String tmpURL2 = sbp.getInternalURL(newStoryboardSo.getStoryboardUUID(), newStoryboardSo.getStoryboardBean().getIpOrg(), true);
            return( new ActionForward( tmpURL2, true));
        }

        //handle the delete storyboard action:
        else if( "deleteStoryboard".equals( action) || "removeNewStoryboard".equals( action)) {

            StoryboardProcess sbp = new StoryboardProcess();
            // Deleting an existing storyboard and removing a new one share this path.
            errs = sbp.deleteStoryboard(miForm.getSso().getStoryboardBean(), sb);
            if( errs != null) {
                saveErrors(request, errs);
                saveToken(request);
                return( mapping.findForward("failure"));
            }

            //write event
            Map m = new HashMap();
            // The event fields are read from the form's object after the delete has succeeded; the
            // object stays on the form until the end of the branch, so these reads still work.
            m.put("requestortype","PERSON");
            m.put("requestor",miForm.getIpPerson());
            m.put("storyboardid",miForm.getSso().getStoryboardId());
            m.put("storyboardstatus",miForm.getSso().getStoryboardBean().getStatusCode());
            m.put("storyboardname",miForm.getSso().getStoryboardBean().getTitle());        	
            // The storyboard id is passed both as the event subject and as the final argument; the
            // event is recorded only when the delete returned no errors.
            MIReportProcess.createEvent(null,
                    "STORYBOARD",
                    "DELETESTORYBOARD",
                    m, miForm.getIpPerson(), miForm.getSso().getStoryboardId(), miForm.getIpOrg(),
                    sb.getRemoteHost(), miForm.getSso().getStoryboardId());

            miForm.setSso( null);
            // Falls through to the "reportentry" forward, like the close branch does.
            action = "reportentry";
        }
        else if( "createNewVersion".equals( action)) {

            String parentUUID = miForm.getSso().getStoryboardUUID();
            // split takes a regex, so the pipe is escaped; a bare "|" would match the empty
            // string. At least four fields are needed: the first three go to copyStoryboard
            // unchanged and the fourth must be an integer, so "a|b|c|12" gives tbId 12. Fewer
            // fields throw ArrayIndexOutOfBoundsException.
            String[] tmpReturn = request.getParameter("subAction").split("\\|");
            Integer tbId = Integer.valueOf(tmpReturn[3]);

            // When the current storyboard already has a parent, that parent becomes the new
            // version's parent, so versions of versions all share one parent instead of forming a
            // chain.
            if( miForm.getSso().getStoryboardBean().getParentStoryboardUUID() != null) {
                parentUUID = miForm.getSso().getStoryboardBean().getParentStoryboardUUID();
            }
            StoryboardProcess sbp = new StoryboardProcess();

            //create the empty SO that will be used to load and save
            StoryboardObject newVersionSo = new StoryboardObject();
            // The eight-argument overload fills newVersionSo; the form's object is replaced only
            // once this succeeds.
            errs = sbp.copyStoryboard(miForm.getSso(),
                    newVersionSo,
                    sb,
                    parentUUID,
                    tmpReturn[0],
                    tmpReturn[1],
                    tmpReturn[2],
                    tbId);
            if( errs != null) {
                saveErrors(request, errs);
                saveToken(request);
                return( mapping.findForward("failure"));
            }

            //send it back to the first slide:
            miForm.setSso( null);

            // Redirects to the new version's first slide in edit mode (true).
            String tmpURL2 = sbp.getInternalURL(newVersionSo.getStoryboardUUID(), newVersionSo.getStoryboardBean().getIpOrg(), true);
            return( new ActionForward( tmpURL2, true));
        }
        //handles slide navigation within non-edit mode:
        else if( action.startsWith("/RunStoryboard.i4")) {
            // The navigation URL arrives as the action value itself and is redirected to
            // unchanged; any value that starts with this path, query string included, is taken
            // here.
            return( new ActionForward( action, true));
        }
        else if( "drill".equals( action)) {

            //the drill operation has been requested: load the drill report and replace it in the report workspace

            Integer drillReportId = miForm.getDrillReportId();

            //init the rwb and load the drill report:
            ReportWrapperBean rwb = new ReportWrapperBean();
            // The drill target is loaded into a fresh wrapper, so the form's current report is
            // replaced only after the load has succeeded.
            errs = MIReportProcess.loadReport( null, drillReportId, rwb);
            if( errs != null) {
                saveErrors(request, errs);
                saveToken(request);
                return( mapping.findForward("failure"));
            }
            //set the RWB into the form:
            miForm.setRwb( rwb);

            //split the drill args into the list now update any values:
            StringTokenizer sTokens;
            // drillReportArgs is a pipe-separated list of NAME=value pairs. Names are upper-cased
            // and values URL-decoded, so "12=A%20B|12v2=C" gives "12" to "A B" and "12V2" to "C".
            // A repeated name keeps its last value, and a token with no "=" makes substring throw.
            sTokens = new StringTokenizer( miForm.getDrillReportArgs(), "|");
            Map<String,String> fpMap = new HashMap<String,String>();
            String curVal;
            int eqPos;
            while( sTokens.hasMoreTokens()) {
                curVal = sTokens.nextToken();
                eqPos = curVal.indexOf('=');
                fpMap.put( curVal.substring(0, eqPos).toUpperCase(), UtilString.URLDecode( curVal.substring( eqPos + 1)));
            }

            //iterate over the filters, updating and ignoring as necessary:
            ReportFilterBean curRfb, innerRfb;
            ReportFieldTemplateBean rftb;
            // Only filters that prompt the user are rewritten; every other filter keeps the value
            // it was loaded with.
            for( ReportFilterBean filterBean : (ArrayList<ReportFilterBean>)rwb.getAllFilters()) {
                curRfb = filterBean;
                rftb = rwb.getTemplateForFilter(curRfb.getFilterId());
                if( !curRfb.isUserPrompt(rftb, rwb)) {
                    continue;
                }

                // Keys are built from the filter id: the id alone for the first value, id plus
                // "V2" for the second and id plus "VALUEUNITCODE" for the unit. For example,
                // filter 12 reads "12", "12V2" and "12VALUEUNITCODE"; the upper-casing above makes
                // these names match regardless of case.
                String filterValue = fpMap.get( curRfb.getFilterId().toString());
                String filterValueTwo = fpMap.get( curRfb.getFilterId()+ "V2");
                String filterUnitCode = fpMap.get( curRfb.getFilterId()+ "VALUEUNITCODE");

                if( (filterValue != null)) {

                    // Changes are made on a duplicate, which is then handed back through
                    // setPromptFilter instead of altering the filter being iterated.
                    innerRfb = curRfb.duplicate();

                    if( rftb != null) {
                        //if it is a value, we need to translate it:
                        if( "DATE".equals(rftb.getDataTypeCode())
                                || "TIMESTAMP".equals(rftb.getDataTypeCode())) {

                            // res starts true, so when dateDrill throws, its errors are saved and
                            // processing goes on with whatever the holders contain.
                            Boolean res = true;
                            // The holders let dateDrill replace both values in place; they are
                            // read back just below.
                            StringHolder valueHolder = new StringHolder(filterValue);
                            StringHolder valueTwoHolder = new StringHolder(filterValueTwo);
                            try {
                                res = MIReportGeneratorProcess.dateDrill(rwb, innerRfb, rftb, 
                                        valueHolder, valueTwoHolder, sb);
                            } catch (ActionErrorsException ex) {
                                saveErrors(request, ex.getErrors());
                            }
                            //read back the translated values:
                            filterValue = valueHolder.Value();
                            filterValueTwo = valueTwoHolder.Value();
                            // A false result stops the whole loop, so later prompt filters keep
                            // their loaded values, but the drill still goes on to preview.
                            if( !res) {
                                break;
                            }
                        }

                        innerRfb.setValueDataOne(filterValue);
                        innerRfb.setValueDataTwo(filterValueTwo);
                        innerRfb.setValueUnitCode(filterUnitCode);
                        innerRfb.setIgnore(false);
                        rwb.setPromptFilter(innerRfb);
                    }
                    else {
                        // A value supplied for a filter with no field template is skipped, and
                        // that filter is left as loaded.
                        continue;
                    }
                }
                //no value passed: ignore the filter
                else {
                    // A prompt filter with no value in the args is marked ignored and both its
                    // values are cleared.
                    innerRfb = curRfb.duplicate();
                    innerRfb.setIgnore(true);
                    innerRfb.setValueDataOne( null);
                    innerRfb.setValueDataTwo( null);
                    rwb.setPromptFilter(innerRfb);
                }
            }

            //Load Related Reports for the report
            errs = MIReportProcess.loadRelatedReports( null, rwb, sb, false);
            // The form already holds the new wrapper by this point, so a failure here leaves it
            // set while the failure page is shown.
            if( errs != null) {
                saveErrors(request, errs);
                saveToken(request);
                return( mapping.findForward("failure"));
            }

            // The drilled report becomes both the displayed report and the current run object.
            miForm.setDisplayReportId( drillReportId);
            //set the 'currently run object'
            miForm.setCurrentRwb( rwb);

            //ensure the dataset isn't set, but leave the output:
            rwb.setDataSet( null);

            // The filter panel is closed, edit state cleared and the return point set to
            // DASHDRILL.
            miForm.setFilterState( "CLOSED");
            miForm.setInEdit(false);
            miForm.setReturnToEntry(MIForm.EntryPoint.DASHDRILL);
            //set the output to the default values:
            miForm.getToggleStatus().put("divOutputOptions", "OPEN");

            // Falls through to the "reportpreview" forward.
            action="reportpreview";
        }
        else if( "openItem".equals( action)) {
            //key of the related storyboard to open:
            String keyValue = request.getParameter("subAction");

            // subAction is the key into the related-storyboard map. A missing key leaves ci null
            // and fails when the item is used, and an entry that is not a StoryboardItem fails the
            // cast.
            ContentItem ci = miForm.getSso().getRelatedStoryboards().get( keyValue);
            StoryboardItem si = (StoryboardItem) ci;
            StoryboardProcess sbp = new StoryboardProcess();
            // This three-argument URL overload takes only the UUID and org of the related
            // storyboard.
            String tmpURL = sbp.getInternalURL(si.getSb().getStoryboardUUID(), si.getSb().getIpOrg());
            return( new ActionForward( tmpURL, true));
        }
        else if( "runOpenStoryboard".equals( action)) {

            StoryboardProcess sbp = new StoryboardProcess();

            //build the URL to run the open storyboard
            String tmpURL = sbp.getInternalURL(miForm.getSso().getStoryboardUUID(), miForm.getSso().getStoryboardBean().getIpOrg(), false, true, null);
            // The five-argument overload is given the open storyboard's UUID and org, false, true
            // and no target slide.
            return( new ActionForward( tmpURL, true));
        }
        else if( "exportPdf".equals( action)) {

            // Read from the request parameter literally named "pdfOption|CJKFONT"; it may be null
            // and is passed on as is.
            String cjkFont = request.getParameter("pdfOption|CJKFONT");
            PDFBean pdfBean = null;
            byte[] targetArray = null;
            // The comment-respond flag from the form goes into the export and is reset to false
            // after a successful export, so it applies to one export only.
            boolean respond = miForm.isCommentRespond();
            StoryboardProcess sbp = new StoryboardProcess();
            // ActionErrorsException carries ready-made errors; any other exception is logged and
            // shown as the generic process error.
            try {
                //generate the result
                targetArray = sbp.exportPdf( respond, cjkFont, sb, miForm.getSso(), false);

            } catch (ActionErrorsException ex) {
                saveErrors(request, ex.getErrors());
                saveToken(request);
                return( mapping.findForward("failure"));
            } catch (Exception ex) {
                logger.error("Error exporting Storyboard to PDF: " + ex, ex);
                errs = new ActionErrors();
                errs.add(ActionErrors.GLOBAL_MESSAGE, 
                        new ActionError("error.process"));
                saveErrors( request, errs);
                saveToken(request);
                return( mapping.findForward("failure"));
            }

            //determine file name
            String repTitle;
            repTitle = miForm.getSso().getStoryboardBean().getTitle();
            // A title such as "Q3" becomes "Q3.pdf"; a null title stays null, while the fixed safe
            // name "Storyboard.pdf" is set alongside it.
            if (repTitle != null) repTitle+= ".pdf";
        	
            //return the final bean
            pdfBean = new PDFBean( repTitle, targetArray);
            pdfBean.setContentType( "application/pdf");
            pdfBean.setSafeFilename("Storyboard.pdf");
            // The PDF bytes reach the PDFoutput view as a request attribute, which would be lost
            // on a redirect.
            request.setAttribute( "PDFBean", pdfBean);
            //reset the pdf setting:
            miForm.setCommentRespond(false);
            
            //export event:
            Map m = new HashMap();
            m.put("requestortype","PERSON");
            m.put("requestor",miForm.getIpPerson());
            m.put("storyboardid",miForm.getSso().getStoryboardId());
            m.put("storyboardstatus",miForm.getSso().getStoryboardBean().getStatusCode());
            m.put("storyboardname",miForm.getSso().getStoryboardBean().getTitle());        	
            // Records an export event with the same fields as the delete event.
            MIReportProcess.createEvent(null,
                    "STORYBOARD",
                    "EXPORTSTORYBOARD",
                    m, miForm.getIpPerson(), miForm.getSso().getStoryboardId(), miForm.getIpOrg(), sb.getRemoteHost(),
                    miForm.getSso().getStoryboardId());        	
    		
            return( mapping.findForward("PDFoutput"));
        }
        else if( "saveStoryboard".equals( action)) {

            //we still want to operate in an SO model in this stage:
            StoryboardBean sbb = null;
            StoryboardProcess sbp = new StoryboardProcess();
            try {
                // The stored bean decides the path. When it is null, the form's object is
                // discarded and reloaded from the database with nothing saved; otherwise the edits
                // are saved first and then reloaded.
                sbb = sbp.loadStoryboardBean(null,
                        miForm.getSso().getStoryboardUUID(),
                        null, null,
                        sb.getPersonSearchIpOrg(), true);
            } catch( Exception e) {
                logger.error("Error loading Storyboard: " + e, e);
                errs = new ActionErrors();
                errs.add(ActionErrors.GLOBAL_MESSAGE,
                        new ActionError("error.process"));
                saveErrors( request, errs);
                saveToken(request);
                return( mapping.findForward("failure"));
            }

            if( sbb == null) {
                //reload from the DB and destroy the current SO:
                String storyboardId = miForm.getSso().getStoryboardUUID();
                StoryboardObject newSo = new StoryboardObject();
                errs = sbp.loadStoryboard(storyboardId, newSo, sb, null);
                if( errs != null) {
                    saveErrors(request, errs);
                    saveToken(request);
                    return( mapping.findForward("failure"));
                }
                // Edit mode is turned off on the old object just before newSo replaces it on the
                // form.
                miForm.getSso().setEditMode(false);
                miForm.setSso(newSo);

                // The theme is loaded before its properties, whose argument is read from the new
                // object only after loadTheme has run.
                errs = sbp.loadTheme(miForm.getSso(), miForm.getAvailableThemes());
                if( errs != null) {
                    saveErrors(request, errs);
                    saveToken(request);
                    return( mapping.findForward("failure"));
                }

                errs = sbp.loadThemeProperties(miForm.getSso().getSbtb());
                if( errs != null) {
                    saveErrors(request, errs);
                    saveToken(request);
                    return( mapping.findForward("failure"));
                }

            } else {
                String forwardString = request.getParameter("subAction");
                boolean isActiveSave = false;
                // Only subAction "activate" passes true to the save; any other value, or none,
                // passes false.
                if( "activate".equals(forwardString)) {
                    isActiveSave = true;
                }

                //force all the content in:
                for( SlideObject so :  miForm.getSso().getSlides()) {
                    // Slides that were never opened are loaded first, so the save covers the
                    // content of every slide.
                    if( !so.isSlideLoaded()) {
                        sbp.loadSlideContent( so, null, sb);
                    }
                }

                //persist the edits made to the existing StoryboardObject
                errs = sbp.saveStoryboard( miForm.getSso(), isActiveSave, false, null, sb);
                if( errs != null) {
                    saveErrors(request, errs);
                    saveToken(request);
                    return( mapping.findForward("failure"));
                }

                //save the storyboard metadata and tags:
                errs = StoryboardProcess.updateStoryboardMetadata(sb, miForm.getSso().getStoryboardBean(), miForm.getTags(), true);
                // Metadata and tags from the form are written only after the content save has
                // succeeded.
                if( errs != null) {
                    saveErrors(request, errs);
                    saveToken(request);
                    return( mapping.findForward("failure"));
                }

                //reload from the DB and destroy the current SO:
                String storyboardId = miForm.getSso().getStoryboardUUID();
                StoryboardObject newSo = new StoryboardObject();
                // The saved storyboard is reloaded into a new object that replaces the form's, so
                // later requests work from the persisted state.
                errs = sbp.loadStoryboard(storyboardId, newSo, sb, null);
                if( errs != null) {
                    saveErrors(request, errs);
                    saveToken(request);
                    return( mapping.findForward("failure"));
                }
                // An activating save turns edit mode off; otherwise the reloaded object keeps
                // whatever mode loading gave it.
                if( isActiveSave) {
                    newSo.setEditMode(false);
                }
                miForm.setSso(newSo);

                errs = sbp.loadTheme(miForm.getSso(), miForm.getAvailableThemes());
                if( errs != null) {
                    saveErrors(request, errs);
                    saveToken(request);
                    return( mapping.findForward("failure"));
                }

                errs = sbp.loadThemeProperties(miForm.getSso().getSbtb());
                if( errs != null) {
                    saveErrors(request, errs);
                    saveToken(request);
                    return( mapping.findForward("failure"));
                }
            }
            
            // Both paths redirect to slide "1" with edit mode false.
            String tmpURL2 = sbp.getInternalURL(miForm.getSso().getStoryboardUUID(),
                    miForm.getSso().getStoryboardBean().getIpOrg(), false, "1");
            return( new ActionForward( tmpURL2, true));
        }
    	
        // Reached only by branches that rewrote action, or by an action no branch matched, whose
        // value is then used directly as the forward name.
        logger.info( "MIStoryboardAction Exiting");
        return( mapping.findForward(action));
    }
    
    private void releaseBackgroundListeners( HttpSession session, MIForm form) {
        
        StoryboardObject sso = form.getSso();
        
        // Each listener's queued job is removed from the shared ExecutionQueue, and both
        // cancellation exceptions are ignored so the remaining listeners are still processed.
        Map<?, QueueListener> theListenerMap = sso.getListenerMap();

        for( QueueListener theListener : theListenerMap.values()) {
            
            // Null entries are skipped and do not clear the form's background listener.
            if( theListener != null) {
                try {
                    // clean up old jobs
                    ExecutionQueue.getInstance().removeQueueItem(theListener.getQueueItemUuid());
                } catch( BackgroundCancellationException be) {
                    // do nothing
                } catch( CancellationException ce) {
                    // do nothing
                } finally {
                    // finally clears the form's background listener even when removal throws
                    // something other than the two ignored cancellations.
                    form.setBackgroundListener( null);
                }
            }
        }

        // clear the listener map
        sso.setListenerMap( null);

    }
    
}
