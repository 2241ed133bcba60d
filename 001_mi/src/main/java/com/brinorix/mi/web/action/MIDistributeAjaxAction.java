/*
 * Serves the Ajax calls behind a popup that sends a report, dashboard tab or storyboard to other
 * users, either in-app or by email, and answers the popup's request for run URLs and embed
 * scripts. runAction reads the form's action string and picks one branch. The branches share state
 * through the MIForm across requests: distributePopup sets the distribute type, the popup report
 * wrapper and a fresh broadcast bean, and clears both recipient lists. The add and remove actions
 * then edit one of those lists, and a submit or email action acts on what was collected.
 * distributeToRecipients handles in-app distribution, sendBroadcast handles email, and
 * loadReportWrapper builds a fresh report wrapper from the database for either. Failures are
 * raised as ActionErrorsException rather than returned in the result.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.PersonBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.AccessGroupFlatBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.email.EmailTemplateGenerator;
import com.brinorix.mi.process.BookmarkProcess;
import com.brinorix.mi.process.DashboardProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportBroadcastProcess;
import com.brinorix.mi.process.StoryboardProcess;
import com.brinorix.mi.process.TranslationProcess;
import com.brinorix.mi.util.BroadcastProcessResult;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.PersonProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;
import com.brinorix.web.action.AjaxAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class MIDistributeAjaxAction extends AjaxAction {

    private static final Logger logger = Logger.getLogger(MIDistributeAjaxAction.class);


    /**
     * @see com.brinorix.web.action.AjaxAction#runAction(org.apache.struts.action.ActionMapping,
     * org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected AjaxResult runAction( ActionMapping mapping,
                                    ActionForm form,
                                    HttpServletRequest request,
                                    HttpServletResponse response )
        throws Exception
    {

        // ------------------------------------
        // Setup objects and variables
        // ------------------------------------
        HttpSession session = request.getSession();
        // The session bean stored under "SessionData" provides the current person, orgs, role and
        // time zone. The translation cache is built from it and used only to translate the report
        // name for the email subject line.
        SessionBean sessBean = (SessionBean) session.getAttribute( "SessionData" );
        TranslationCache trCache = TranslationCache.getInstance( sessBean );

        // The defaults give plain text with null content. Only getReportUrls switches to XML, and
        // the background email path sets empty content; any other action that falls through to the
        // end keeps these defaults.
        String resultContent = null;
        String resultContentType = "text/plain";
        // Set only in the emailReport branch. Each place that makes it non-null throws at once, so
        // the check near the end sees null whenever it is reached.
        ActionErrors errors = null;

        MIForm miForm = (MIForm) form;

        // ---------------------------------------------------------------------------
        // Handle result based on the action passed in on GET or POST
        // ---------------------------------------------------------------------------
        String action = miForm.getAction();
        logger.debug( "==> Requested action: " + action );

        // A request with no action gets a null result instead of a redirect or any content.
        if (action == null) {
            logger.warn( "Invalid request" );
            // no redirect
            return null;
        }

        // If no popup wrapper has been chosen yet, the main report wrapper is used. emailReport
        // and getReportUrls dereference popupRwb without a null check, so one of the two must be
        // set on the form before those actions run.
        ReportWrapperBean popupRwb = miForm.getPopupRwb();
        if (popupRwb == null) {
            popupRwb = miForm.getRwb();
        }

        if (action.equals( "distributePopup" )) {

            // The subAction becomes the form's distribute type, which later requests read. The
            // values this code tests are REPORT, DASHREPORT, STORYBOARD and DASHBOARD, and any
            // other value is treated as a report when distributing.
            String subAction = request.getParameter( "subAction" );
            miForm.setDistributeType( subAction );

            // always clear out
            miForm.getRecipients().clear();
            miForm.getAlternativeRecipients().clear();

            // always clear out
            miForm.setDistributeText( null );

            // For a report, the current wrapper is preferred when its id matches the displayed
            // report. Otherwise an existing popup wrapper with the right id is kept, and only then
            // is the report loaded from the database. For example, display 12 and current 12 uses
            // the current wrapper. Display 12, current 7 and popup 12 keeps the popup wrapper.
            // Display 12 with neither matching loads report 12.
            if ("REPORT".equals( subAction )) {
                if (miForm.getDisplayReportId() != null) {
                    if (miForm.getDisplayReportId().equals( miForm.getCurrentRwb().getReportId() )) {
                        popupRwb = miForm.getCurrentRwb();
                        miForm.setPopupRwb( popupRwb );
                    }
                    if ((popupRwb == null) || (!popupRwb.getReportId().equals( miForm.getDisplayReportId() ))) {
                        popupRwb = loadReportWrapper( sessBean, miForm.getDisplayReportId() );
                        miForm.setPopupRwb( popupRwb );
                    }
                }
            }

            // get already loaded data from dashboard
            if (("DASHREPORT".equals( subAction ))) {
                // A dashboard report reuses the wrapper already loaded on the current tab, looked
                // up by the displayed report id.
                popupRwb = miForm.getCurrentTab().getReport( miForm.getDisplayReportId() );
                // if was not loaded on tab then go to the database
                if (popupRwb == null) {
                    popupRwb = loadReportWrapper( sessBean, miForm.getDisplayReportId() );
                }
                miForm.setPopupRwb( popupRwb );
            }

            // clean broadcast bean for popup
            miForm.setEmailRbb( null );
            if ("STORYBOARD".equals( miForm.getDistributeType() )) {
                miForm.getEmailRbb().setSubjectLine( miForm.getSso().getStoryboardBean().getTitle() );
            } else {
                miForm.getEmailRbb().setSubjectLine(
                    trCache.getReportName( popupRwb.getReportHeader().getPublishUUID(), popupRwb.getReportHeader().getReportName() ) );
            }

            // Each popup-editing branch answers with a redirect to Distribute.jsp so the dialog
            // renders again from the updated form.
            AjaxResult ajaxRes = AjaxResult.createRedirect( "/includes/Distribute.jsp", false );
            return ajaxRes;
        } else if (action.equals( "distributeAddRecipient" ) || action.equals( "emailAddRecipient" )) {

            // The email and in-app add actions share one code path. isForEmail selects the
            // recipients list over alternativeRecipients.
            boolean isForEmail = false;
            if (action.equals( "emailAddRecipient" )) {
                isForEmail = true;
            }
            PersonSearchBean psb = null;
            String subAction = request.getParameter( "subAction" );

            // subAction has the form "id|TYPE". For example, "42|PERSON" gives ipPerson 42 and
            // subject type PERSON. "x|EMAIL" leaves ipPerson null through the caught exception,
            // and the address comes from subSubAction. With no '|', the substring throws inside
            // the try, so ipPerson stays null, and the subject type becomes the whole string.
            int listIndex = subAction.indexOf( '|' );

            Integer ipPerson = null;
            try {
                ipPerson = Integer.valueOf( subAction.substring( 0, listIndex ) );
            } catch (Exception e) {
                // failed to convert
            }
            String subjectType = subAction.substring( listIndex + 1 );
            String subSubAction = request.getParameter( "subSubAction" );

            // do not add or search email if not required
            if ("EMAIL".equals( subjectType ) && (!isForEmail)) {
                AjaxResult ajaxRes = AjaxResult.createRedirect( "/includes/Distribute.jsp", false );
                return ajaxRes;
            }
            if (!"EMAIL".equals( subjectType )) {

                // A person or group entry is taken from the form's last search-box results by
                // matching ipPerson. If no result matches, psb stays null.
                Iterator i = ((miForm).getSearchBoxResults()).iterator();
                while (i.hasNext()) {
                    PersonSearchBean testPsb = (PersonSearchBean) i.next();
                    if (testPsb.getIpPerson().equals( ipPerson )) {
                        psb = testPsb;
                        break;
                    }
                }
            } else {
                psb = new PersonSearchBean();
                psb.setSubjectType( "EMAIL" );
                psb.setEmailAddress( subSubAction );
            }

            boolean foundPsb = false;
            List<PersonSearchBean> updList = null;
            // The email list is scanned through a copy, but any addition below goes straight into
            // the form's own list. The in-app list is scanned live.
            if (isForEmail) {
                updList = new ArrayList( miForm.getRecipients() );
            } else {
                updList = miForm.getAlternativeRecipients();
            }
            // This is the duplicate check. EMAIL entries are compared by address and all others by
            // ipPerson. The loop does not stop at the first hit, but the flag only ever turns
            // true, so the outcome is the same.
            for (PersonSearchBean listPsb : updList) {
                if ("EMAIL".equals( listPsb.getSubjectType() )) {
                    if (listPsb.getEmailAddress().equals( psb.getEmailAddress() )) {
                        foundPsb = true;
                    }
                } else {
                    if (listPsb.getIpPerson().equals( psb.getIpPerson() )) {
                        foundPsb = true;
                    }
                }
            }

            // Only a recipient that is not already in the list is appended.
            if (!foundPsb) {
                if (isForEmail) {
                    miForm.getRecipients().add( psb );
                } else {
                    miForm.getAlternativeRecipients().add( psb );
                }
            }

            //
            // set up and say the recall is complete
            //
            AjaxResult ajaxRes = AjaxResult.createRedirect( "/includes/Distribute.jsp", false );
            return ajaxRes;

        } else if (action.equals( "distributeSubmit" )) {

            // distributeToRecipients throws for its own errors. A non-null return is also turned
            // into an exception, and success answers with an empty result.
            ActionErrors localErrors = distributeToRecipients( miForm, request, sessBean );

            if (localErrors != null) {
                throw new ActionErrorsException( localErrors );
            }

            AjaxResult ajaxRes = AjaxResult.emptyResult();
            return ajaxRes;
        } else if (action.equals( "distributeRemoveRecipient" ) || action.equals( "emailRemoveRecipient" )) {

            // As with adding, the email and in-app remove actions share code, and isForEmail
            // selects the list.
            boolean isForEmail = false;
            if (action.equals( "emailRemoveRecipient" )) {
                isForEmail = true;
            }

            Integer ipPerson = null;
            String email = null;

            // A numeric subAction removes by ipPerson, and anything else is treated as an email
            // address. For example, "42" removes person 42, while "ann@host" removes the EMAIL
            // entry with that address.
            try {
                ipPerson = Integer.parseInt( request.getParameter( "subAction" ) );
            } catch (NumberFormatException nfe) {
                email = request.getParameter( "subAction" );
            }

            // get the list (this will be a copy of the reference so we have
            // to reset it if we remove an object)
            List<PersonSearchBean> delList = null;

            // Removal from the email list works on a copy that is written back to the form below.
            // Removal from the in-app list changes the form's list in place.
            if (isForEmail) {
                delList = new ArrayList( miForm.getRecipients() );
            } else {
                delList = miForm.getAlternativeRecipients();
            }

            PersonSearchBean delPsb = null;
            // Only the first matching entry is removed. If nothing matches, the list is left as it
            // was.
            for (PersonSearchBean listPsb : delList) {
                if (ipPerson != null) {
                    if (ipPerson.equals( listPsb.getIpPerson() )) {
                        delPsb = listPsb;
                        break;
                    }
                } else {
                    if (email != null && email.equals( listPsb.getEmailAddress() )) {
                        delPsb = listPsb;
                        break;
                    }
                }
            }

            if (delPsb != null) {
                delList.remove( delPsb );
            }

            // if this was for email, we may have created a new object, so
            // set it
            if (isForEmail) {
                // The edited copy replaces the form's email list, because the removal happened on
                // the copy and not on the form's list.
                miForm.setRecipients( delList );
            }
            //
            // set up and redirect to success
            //
            AjaxResult ajaxRes = AjaxResult.createRedirect( "/includes/Distribute.jsp", false );
            return ajaxRes;

        } else if (action.equals( "emailReport" )) {

            // Pan and zoom stays on for storyboards and for a report whose popup wrapper is the
            // displayed report. It is turned off when the popup wrapper holds a different report
            // id, for example displayed 12 and popup 7.
            boolean panAndZoomFlag = true;
            boolean isStoryboard = false;

            Integer reportId = null;

            // For a storyboard, the id sent is the storyboard id rather than a report id.
            if ("STORYBOARD".equals( miForm.getDistributeType() )) {
                reportId = miForm.getSso().getStoryboardId();
                isStoryboard = true;
            } else {
                reportId = miForm.getDisplayReportId();

                if (!popupRwb.getReportHeader().getReportId().equals( reportId )) {
                    panAndZoomFlag = false;
                }
            }

            List<PersonSearchBean> recipients = miForm.getRecipients();
            if (isStoryboard) {
                miForm.getSso().getStoryboardBean();
            }

            //
            // get the email bean from the form and if it has a filter
            // selected set that as the object we want to run
            //
            ReportBroadcastBean adhocEmailRbb = miForm.getEmailRbb();
            // The chosen filter value is handed to sendBroadcast. There, "CURRENT" and
            // "BOOKMARK|<id>" get special handling, and any other value gives a freshly loaded
            // report.
            String reportFilter = request.getParameter( "distributeFilterValues" );

            //
            // check that we have some recipients
            //
            if (recipients.size() == 0) {
                errors = new ActionErrors();
                errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError( "error.email.norecipient" ) );
                if (errors != null) {
                    throw new ActionErrorsException( errors );
                }
            }

            //
            // see if there are any groups we need to expand
            //
            Map<Integer, PersonSearchBean> groupMap = new HashMap<Integer, PersonSearchBean>();
            Map<String, PersonSearchBean> newEmailRecipients = new HashMap<String, PersonSearchBean>();

            for (PersonSearchBean psb : recipients) {
                // Each group is flattened into PERSON entries. For each member, the email address
                // and the first, last and formatted full names are loaded. A failed member lookup
                // throws and stops the whole request.
                if ("GROUP".equals( psb.getSubjectType() )) {
                    List<AccessGroupFlatBean> accessGroupList = new ArrayList<AccessGroupFlatBean>();
                    errors = MIReportProcess.loadAccessGroupFlat( null, psb.getIpPerson(), accessGroupList );
                    if (errors != null) {
                        throw new ActionErrorsException( errors );
                    }
                    PersonBean groupPb = null;
                    for (int i = 0; i < accessGroupList.size(); i++) {
                        AccessGroupFlatBean ag = accessGroupList.get( i );
                        PersonSearchBean newPsb = new PersonSearchBean();
                        newPsb.setSubjectType( "PERSON" );
                        newPsb.setIpPerson( ag.getIpPerson() );
                        String emailAddress = MIReportProcess.loadEmailAddress( null, ag.getIpPerson() );
                        newPsb.setEmailAddress( emailAddress );
                        groupPb = new PersonBean();
                        PersonProcess.loadPerson( null, ag.getIpPerson(), groupPb );
                        newPsb.setFirstName( groupPb.getFirstName() );
                        newPsb.setLastName( groupPb.getLastName() );
                        newPsb.setFullName( groupPb.getFormattedFullName() );
                        groupMap.put( ag.getIpPerson(), newPsb );
                    }
                } else {
                    // Only EMAIL entries without a person id go to the address map; every other
                    // entry is keyed by its ipPerson. For example, group 5 with members 1 and 2,
                    // plus person 2 added directly, gives person entries 1 and 2 once each.
                    if ((psb.getIpPerson() == null) && ("EMAIL".equals( psb.getSubjectType() ))) {
                        newEmailRecipients.put( psb.getEmailAddress(), psb );
                    } else {
                        groupMap.put( psb.getIpPerson(), psb );
                    }
                }
            }
            // The rebuilt list holds the people first and the raw addresses after them. The order
            // within each part follows HashMap iteration.
            recipients = new ArrayList<PersonSearchBean>( groupMap.values() );
            recipients.addAll( newEmailRecipients.values() );

            //
            // check users access to the report
            //
            if (!isStoryboard) {
                Map<PersonSearchBean, String> userErrorMap = new HashMap<PersonSearchBean, String>();
                // checkReportAccess fills userErrorMap with a status for each recipient. Any
                // status other than "OK" counts as a failure, including a recipient with no entry,
                // because get then returns null.
                errors = ReportBroadcastProcess.checkReportAccess( popupRwb, recipients, userErrorMap, true );
                if (errors != null) {
                    throw new ActionErrorsException( errors );
                }

                boolean allOk = true;
                for (PersonSearchBean tempPsb : recipients) {
                    if (!"OK".equals( userErrorMap.get( tempPsb ) )) {
                        allOk = false;
                    }
                }
                // When any recipient fails, nothing is sent. Instead, the result map is rebuilt
                // with ACCESSCHECK set to FAILED and the per-recipient statuses under RECIPIENTS,
                // and Distribute.jsp shows them.
                if (!allOk) {
                    miForm.setResultMap( null );
                    miForm.getResultMap().put( "ACCESSCHECK", "FAILED" );
                    // put the recipients back for display
                    miForm.getResultMap().put( "RECIPIENTS", userErrorMap );
                    AjaxResult ajaxRes = AjaxResult.createRedirect( "/includes/Distribute.jsp", false );
                    return ajaxRes;
                }
            }

            // ---------------------------------------
            // run the worker process
            // ---------------------------------------
            BroadcastProcessResult result = sendBroadcast( reportFilter,
                 isStoryboard,
                 sessBean,
                 reportId,
                 recipients,
                 miForm.getSso().copyStoryboard( miForm ),
                 adhocEmailRbb,
                 session.getServletContext(),
                 panAndZoomFlag,
                 popupRwb );

            // check the org setting to see whether emails are sent on screen or in background
            if (!"yes".equals( OrgCache.getInstance().getOrgParm( sessBean.getPersonSearchIpOrg(), "EMAILBACKGROUND" ) )) {
                miForm.setBroadcastResult( result );
                if (!result.isSuccess()) {
                    AjaxResult ajaxRes = AjaxResult.createRedirect( "/includes/DistributeErrors.jsp", false );
                    return ajaxRes;
                }
                // success so clean up here
                miForm.setEmailRbb( null );
                miForm.setRecipients( null );
                AjaxResult ajaxRes = AjaxResult.emptyResult();
                return ajaxRes;
            }

            // background task
            miForm.setEmailRbb( null );
            miForm.setRecipients( null );

            resultContent = "";

        } else if (action.equals( "getReportUrls" )) {

            // Builds an XML list of links keyed DEFAULT, CURRENT, BOOKMARK|<instance id> and
            // SNAPSHOT|<instance id>. For example, one bookmark with id 31 yields three url
            // elements, plus a fourth when the last run is a snapshot.
            StringBuilder sb = new StringBuilder();
            sb.append( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" );
            sb.append( "<urls>\n" );

            sb.append( "  <url key=\"DEFAULT\">" );
            // DEFAULT and CURRENT differ only in the third argument. Bookmark and snapshot links
            // pass their instance as the last argument, and the default and current links pass
            // null there.
            sb.append( UtilString.xmlEscape( popupRwb.getExternalRunURL( sessBean, false, false, null ), false ) );
            sb.append( "</url>\n" );

            sb.append( "  <url key=\"CURRENT\">" );
            sb.append( UtilString.xmlEscape( popupRwb.getExternalRunURL( sessBean, false, true, null ), false ) );
            sb.append( "</url>\n" );

            for (ReportInstanceBean rib : popupRwb.getBookmarks()) {
                sb.append( "  <url key=\"BOOKMARK|" );
                sb.append( rib.getReportInstanceId() );
                sb.append( "\">" );
                sb.append( UtilString.xmlEscape( popupRwb.getExternalRunURL( sessBean, false, false, rib ), false ) );
                sb.append( "</url>\n" );
            }

            // A snapshot link is added only when the last run instance exists and has the status
            // code SNAPSHOT.
            if (popupRwb.getLastRunInstance() != null && "SNAPSHOT".equals( popupRwb.getLastRunInstance().getReportStatusCode() )) {
                sb.append( "  <url key=\"SNAPSHOT|" );
                sb.append( popupRwb.getLastRunInstance().getReportInstanceId() );
                sb.append( "\">" );
                sb.append( UtilString.xmlEscape( popupRwb.getExternalRunURL( sessBean, false, false, popupRwb.getLastRunInstance() ), false ) );
                sb.append( "</url>\n" );
            }

            // Embed scripts are produced only when the session lacks the HIDEEMBEDLINKS function
            // and the wrapper allows the external API for the form's primary org.
            boolean createScriptFlag = (!sessBean.hasFunction( "HIDEEMBEDLINKS" ) && popupRwb.canUseExternalApi( miForm.getIpPrimaryOrg() ));
            if (createScriptFlag) {
                // The API URL is escaped once to sit inside the src attribute. The whole script
                // tag is then escaped again, so it travels as text content of the script element
                // rather than as nested markup.
                String tempUrl = "<script type=\"text/javascript\" src=\"" + UtilString.xmlEscape( popupRwb.getExternalApiURL( miForm.getIpPrimaryOrg(), false, null, popupRwb.getDefaultChartId() ), true );
                tempUrl += "\"></script>";
                sb.append( "  <script key=\"DEFAULT\">" );
                sb.append( UtilString.xmlEscape( tempUrl, false ) );
                sb.append( "</script>\n" );

                tempUrl = "<script type=\"text/javascript\" src=\"" + UtilString.xmlEscape( popupRwb.getExternalApiURL( miForm.getIpPrimaryOrg(), true, null, popupRwb.getDefaultChartId() ), true );
                tempUrl += "\"></script>";
                sb.append( "  <script key=\"CURRENT\">" );
                sb.append( UtilString.xmlEscape( tempUrl, false ) );
                sb.append( "</script>\n" );

                // One script is produced per bookmark, keyed with the same BOOKMARK|<instance id>
                // form as the url elements above.
                for (ReportInstanceBean rib : popupRwb.getBookmarks()) {
                    tempUrl = "<script type=\"text/javascript\" src=\"" + UtilString.xmlEscape( popupRwb.getExternalApiURL( miForm.getIpPrimaryOrg(), false, rib, popupRwb.getDefaultChartId() ), true );
                    tempUrl += "\"></script>";
                    sb.append( "  <script key=\"BOOKMARK|" );
                    sb.append( rib.getReportInstanceId() );
                    sb.append( "\">" );
                    sb.append( UtilString.xmlEscape( tempUrl, false ) );
                    sb.append( "</script>\n" );
                }

                // The snapshot script follows the same SNAPSHOT status rule as the snapshot url.
                if (popupRwb.getLastRunInstance() != null && "SNAPSHOT".equals( popupRwb.getLastRunInstance().getReportStatusCode() )) {
                    tempUrl = "<script type=\"text/javascript\" src=\"" + UtilString.xmlEscape( popupRwb.getExternalApiURL( miForm.getIpPrimaryOrg(), false, popupRwb.getLastRunInstance(), popupRwb.getDefaultChartId() ), true );
                    tempUrl += "\"></script>";
                    sb.append( "  <script key=\"SNAPSHOT|" );
                    sb.append( popupRwb.getLastRunInstance().getReportInstanceId() );
                    sb.append( "\">" );
                    sb.append( UtilString.xmlEscape( tempUrl, false ) );
                    sb.append( "</script>\n" );
                }
            }

            sb.append( "</urls>\n" );

            resultContent = sb.toString();
            // Only this branch answers as XML, and the other paths keep text/plain.
            resultContentType = "text/xml";
        }

        //
        // handle an exception if one has occurred
        //
        if (errors != null) {
            throw new ActionErrorsException( errors );
        }

        //
        // set up and redirect to success
        //
        AjaxResult ajaxRes = AjaxResult.createResult( resultContent, resultContentType );
        return ajaxRes;

    }


    /**
     * @param miForm
     * @throws ActionErrorsException
     */
    private ActionErrors distributeToRecipients( MIForm miForm, HttpServletRequest request, SessionBean sessBean )
        throws ActionErrorsException
    {
        // Sends the object named by distributeType to each collected in-app recipient after a READ
        // access check. Permitted groups are expanded, and the form's list and text are then
        // cleared. Names of denied recipients are reported in one error. Every error path throws
        // ActionErrorsException, so a normal return carries null.
        ActionErrors errors = null;
        // ------------------------------------
        // Check to see we have recipients
        // ------------------------------------
        if (miForm.getAlternativeRecipients().size() == 0) {
            errors = new ActionErrors();
            errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError( "error.email.norecipient" ) );
            if (errors != null) {
                throw new ActionErrorsException( errors );
            }
        }

        String distText = miForm.getDistributeText();
        boolean dashboard = false;
        boolean storyboard = false;

        // Only DASHBOARD and STORYBOARD are tested. Every other distribute type, such as REPORT or
        // DASHREPORT, takes the report path, which uses the popup wrapper.
        if ("DASHBOARD".equals( miForm.getDistributeType() )) {
            dashboard = true;
        }

        if ("STORYBOARD".equals( miForm.getDistributeType() )) {
            storyboard = true;
        }

        // ------------------------------------
        // organize recipients and check rights
        // ------------------------------------
        Map<Integer, PersonSearchBean> addList = new HashMap<Integer, PersonSearchBean>();
        ArrayList errUsers = new ArrayList();
        PersonSearchBean errUser = null;
        boolean hasAccess = false;

        for (PersonSearchBean currPsb : miForm.getAlternativeRecipients()) {

            // Access is checked for READ against the current tab's group for dashboards, the
            // form's storyboard for storyboards, and the popup report wrapper otherwise.
            if (dashboard) {
                // check user against the dashboard
                hasAccess = DashboardProcess.checkCorpTabAccess( null, miForm.getCurrentTab().getRgb().getGroupId(), currPsb, miForm.getIpOrg(), "READ" );
            } else if (storyboard) {
                StoryboardProcess sbp = new StoryboardProcess();
                hasAccess = sbp.storyboardAccess( null, miForm.getSso().getStoryboardBean(), sessBean, "READ", currPsb, miForm.getIpOrg() );
            } else {
                hasAccess = MIReportProcess.checkUserAccess( null, miForm.getPopupRwb(), currPsb, false, sessBean );
            }

            // no access
            if (!hasAccess) {
                errUser = currPsb;
                errUsers.add( errUser );
            } else {

                // is a group
                if ("GROUP".equals( currPsb.getSubjectType() )) {
                    // expand group
                    List<AccessGroupFlatBean> accessGroupList = new ArrayList<AccessGroupFlatBean>();
                    errors = MIReportProcess.loadAccessGroupFlat( null, currPsb.getIpPerson(), accessGroupList );
                    if (errors != null) {
                        throw new ActionErrorsException( errors );
                    }
                    for (int i = 0; i < accessGroupList.size(); i++) {
                        AccessGroupFlatBean ag = accessGroupList.get( i );
                        PersonSearchBean newPsb = new PersonSearchBean();
                        newPsb = PersonProcess.loadPersonSearchBean( null, ag.getIpPerson() );
                        addList.put( newPsb.getIpPerson(), newPsb );
                    }
                } else {
                    addList.put( currPsb.getIpPerson(), currPsb );
                }
            }
        }

        // ------------------------------------
        // distribute the objects
        // ------------------------------------
        if (dashboard) {
            // The dashboard call receives the denied-user list along with the recipients, text,
            // form and session.
            DashboardProcess.distributeDashboard( miForm.getCurrentTab().getRgb(), addList, miForm.getIpPrimaryOrg(), errUsers, distText, miForm, sessBean );
        } else if (storyboard) {
            StoryboardProcess sbp = new StoryboardProcess();
            // Inbox entries are created for every collected recipient before the role check below,
            // which only decides who also receives the email.
            errors = sbp.addDistributeStoryboardInbox( miForm.getSso(), sessBean, addList.values(), distText );
            if (errors != null) {
                throw new ActionErrorsException( errors );
            }

            for (PersonSearchBean personSearchBean : addList.values()) {
                hasAccess = sbp.checkUsersStoryboardRoleAccess( null, null, personSearchBean.getIpPerson(), miForm.getIpPrimaryOrg(), "READ" );
                if (!hasAccess) {
                    errUsers.add( personSearchBean );
                } else {
                    // create the external Url
                    String story_url;
                    // Failure to build the link or send the mail for one recipient is logged, and
                    // the loop goes on to the next recipient.
                    try {
                        story_url = sbp.getExternalRunURL( miForm.getSso().getStoryboardUUID(), miForm.getIpPrimaryOrg(), miForm.getSso().getStoryboardBean().getIpOrg() );
                        EmailTemplateGenerator.sendDistributeStoryboardEmail( miForm.getIpPrimaryOrg(),
                             miForm.getIpOrg(),
                             personSearchBean,
                             distText,
                             miForm.getSso().getStoryboardBean().getTitle(),
                             sessBean.getPrsnBean().getFormattedFullName(),
                             TranslationProcess.getLocaleForUser( miForm.getIpOrg(), personSearchBean.getIpPerson() ),
                             story_url );
                    } catch (ActionErrorsException ex) {
                        logger.error( ex.getErrorText(), ex );
                    }
                }
            }
        } else {
            // For reports, the same distributeFilterValues parameter used by the email flow is
            // passed with the report.
            String reportFilter = request.getParameter( "distributeFilterValues" );
            MIReportProcess.distributeReport( miForm.getPopupRwb(), sessBean, addList.values(), true, distText, reportFilter );
        }

        // The list and text are cleared before denied users are reported, so after an access error
        // the user has to add recipients again.
        miForm.setAlternativeRecipients( null );
        miForm.setDistributeText( null );

        // Denied full names are joined with ", ", for example "Ann Lee, Bo Park", and put into the
        // access-denied message for the dashboard, storyboard or report.
        if (errUsers.size() > 0) {
            StringBuilder eusb = new StringBuilder();
            int i = 0;
            for (PersonSearchBean psb : (ArrayList<PersonSearchBean>) errUsers) {
                eusb.append( psb.getFullName() );
                i++;
                if (i != errUsers.size()) {
                    eusb.append( ", " );
                }
            }
            errors = new ActionErrors();
            if (dashboard) {
                errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError( "error.distribute.tab.accessdenied", eusb.toString() ) );
            } else if (storyboard) {
                errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError( "error.distribute.storyboard.accessdenied", eusb.toString() ) );
            } else {
                errors.add( ActionErrors.GLOBAL_MESSAGE, new ActionError( "error.distribute.report.accessdenied", eusb.toString() ) );
            }
            if (errors != null) {
                throw new ActionErrorsException( errors );
            }
        }
        return errors;
    }


    /**
     * @see com.brinorix.web.action.AjaxAction#checkLogon()
     */
    protected boolean checkLogon()
    {
        // Returns the constant true, whatever the request or form.
        return true;
    }


    /**
     * @see com.brinorix.web.action.AjaxAction#checkLogonFunction()
     */
    protected String checkLogonFunction()
    {
        // Returns null, naming no required function.
        return null;
    }


    /**
     * 
     * Utility method to load the report based on it's reportId
     * 
     * @param sessBean
     * @param reportId
     * @return
     */
    private ReportWrapperBean loadReportWrapper( SessionBean sessBean, Integer reportId )
        throws ActionErrorsException
    {
        // The wrapper is created for the session's person-search org. The report, its related
        // reports and the current person's bookmarks are then loaded, and the first step that
        // fails throws and skips the later ones. Instance filters are skipped for guest roles.
        ReportWrapperBean rwb = new ReportWrapperBean( sessBean.getPersonSearchIpOrg() );

        ActionErrors errors = MIReportProcess.loadReport( null, reportId, rwb );
        if (errors != null) {
            throw new ActionErrorsException( errors );
        }
        errors = MIReportProcess.loadRelatedReports( null, rwb, sessBean, false );
        if (errors != null) {
            throw new ActionErrorsException( errors );
        }
        errors = BookmarkProcess.loadReportBookmarks( null, rwb, sessBean.getPrsnBean().getIpPerson(), sessBean.getPersonSearchIpOrg() );
        if (errors != null) {
            throw new ActionErrorsException( errors );
        }
        if (!sessBean.getCurrRole().isGuest()) {
            MIReportProcess.loadInstanceFilters( rwb, sessBean.getPrsnBean().getIpPerson() );
        }
        return rwb;
    }


    /**
     * 
     * Utility method to run the broadcast processing
     * 
     * @param reportFilter
     * @param isStoryboard
     * @param sessBean
     * @param reportId
     * @param recipients
     * @param sb
     * @param adhocEmailRbb
     * @param servContext
     * @param panAndZoomFlag
     * @param rwb
     * @return
     */
    private BroadcastProcessResult sendBroadcast( String reportFilter,
                                                  boolean isStoryboard,
                                                  SessionBean sessBean,
                                                  Integer reportId,
                                                  List<PersonSearchBean> recipients,
                                                  StoryboardObject sb,
                                                  ReportBroadcastBean adhocEmailRbb,
                                                  ServletContext servContext,
                                                  boolean panAndZoomFlag,
                                                  ReportWrapperBean rwb )
        throws ActionErrorsException
    {
        // Works out which report state to email, builds a sender entry from the session's person,
        // and calls the storyboard or report broadcast process. The process result is returned to
        // the caller.
        BroadcastProcessResult result;
        ReportInstanceBean rib = null;

        if (!isStoryboard) {

            // "BOOKMARK|" is nine characters long, so "BOOKMARK|17" gives instance id 17. A
            // non-numeric tail leaves the id null and no bookmark is used. The bookmark must be
            // among those on the passed wrapper.
            if ((reportFilter != null) && (reportFilter.startsWith( "BOOKMARK|" ))) {
                Integer ibId = null;
                try {
                    ibId = Integer.valueOf( reportFilter.substring( 9 ) );
                } catch (Exception e) {
                    // failed to convert
                }
                if (ibId != null) {

                    for (ReportInstanceBean bookmarkRib : rwb.getBookmarks()) {
                        if (ibId.equals( bookmarkRib.getReportInstanceId() )) {
                            rib = bookmarkRib;
                            break;
                        }
                    }
                }
            }

            // A matched bookmark is applied to a freshly loaded report.
            if (rib != null) {
                rwb = loadReportWrapper( sessBean, reportId );
                ActionErrors errors = BookmarkProcess.setupReportForBookmark( null, rwb, rib.getReportInstanceId() );
                if (errors != null) {
                    throw new ActionErrorsException( errors );
                }
            } else if (!"CURRENT".equals( reportFilter )) {

                // get a fresh copy and not use anything on the screen
                rwb = loadReportWrapper( sessBean, reportId );
                rwb.resetPromptFilters();
                rwb.setDrillDownMap( null );
                rwb.resetDrillAnywhereObject();

            }
        }

        // get any/all markers
        if (rwb != null && !isStoryboard) {
            MIReportProcess.loadReportMarker( rwb, null );
        }

        // The sender entry carries the session person's id, names and stored email address as the
        // from identity.
        String fromEmailAddress = MIReportProcess.loadEmailAddress( null, sessBean.getPrsnBean().getIpPerson() );
        PersonSearchBean senderSearchBean = new PersonSearchBean();
        senderSearchBean.setSubjectType( "PERSON" );
        senderSearchBean.setIpPerson( sessBean.getPrsnBean().getIpPerson() );
        senderSearchBean.setFullName( sessBean.getPrsnBean().getFormattedFullName() );
        senderSearchBean.setFirstName( sessBean.getPrsnBean().getFirstName() );
        senderSearchBean.setLastName( sessBean.getPrsnBean().getLastName() );
        senderSearchBean.setEmailAddress( fromEmailAddress );

        // Storyboards go through the static adhoc call with the copied storyboard. Reports use a
        // process instance that also receives the pan-and-zoom flag and the filter value.
        if (isStoryboard) {
            result = ReportBroadcastProcess.emailStoryboardAdhoc( null,
                 sb,
                 adhocEmailRbb,
                 recipients,
                 sessBean.getUserLocalTimeZoneCode(),
                 senderSearchBean,
                 servContext,
                 sessBean.getRemoteHost(),
                 true,
                 sessBean.getPersonSearchIpOrg() );
        } else {
            ReportBroadcastProcess rbp = new ReportBroadcastProcess();
            result = rbp.emailReportAdhoc( null,
                 rwb,
                 adhocEmailRbb,
                 recipients,
                 panAndZoomFlag,
                 sessBean.getUserLocalTimeZoneCode(),
                 senderSearchBean,
                 servContext,
                 sessBean.getRemoteHost(),
                 true,
                 reportFilter,
                 sessBean.getPersonSearchIpOrg() );
        }
        return result;
    }


}
