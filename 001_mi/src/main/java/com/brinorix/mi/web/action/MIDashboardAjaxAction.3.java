package com.brinorix.mi.web.action;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.process.PeopleSearchProcess;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.models.dashboard.DashboardSecurityModel;
import com.brinorix.mi.models.dashboard.DashboardSecurityModelImpl;
import com.brinorix.mi.models.filter.DashboardFilterDataSource;
import com.brinorix.mi.models.filter.PromptListCommunicator;
import com.brinorix.mi.process.DashboardProcess;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIUsageStatsProcess;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.util.background.QueueItem;
import com.brinorix.mi.util.background.QueueListener;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.servlet.SysSessionListener;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.UtilInteger;
import com.brinorix.util.UtilString;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.json.JSONException;

@SuppressWarnings("deprecation")
public final class MIDashboardAjaxAction extends AbstractReportOutputAjaxAction implements HttpReportMap
{
   private static final Logger logger5 = Logger.getLogger(MIDashboardAjaxAction.class);

    /** The size of a page. */
    private static final Integer pageSize = 30;

    /**
     * Builds the security model for this page.
     * 
     * @param group the group
     * @param usrBean the user bean
     * @param subscriberList the subscriber list
     * @param tabSearchForm the tab search form
     * @param searchText the people search text
     * @param pageNum the pagination page number
     * @return the DashboardSecurityModel object
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private DashboardSecurityModel buildDashboardSecurityModel(ReportGroupBean group,
                                                               SessionBean usrBean,
                                                               List<PersonSearchBean> subscriberList,
                                                               MIForm tabSearchForm,
                                                               String searchText,
                                                               Integer pageNum) throws ActionErrorsException
    {
        Map readSet = new HashMap();
        List personalList = new ArrayList();
        // This fills readSet and personalList in place. readSet is keyed by group id, and its
        // entry for this group becomes the model's read list.
        MIAdminProcess.loadIndividualCorpDashboard(group, null, null, readSet, personalList);
        //has the currently logged in user read this dashboard already
        Map readFlag = MIUsageStatsProcess.loadUniqueDashboardReadForUsers(group.getGroupId());

        //add page info to dashboard
        DashboardSecurityModel dsm =
            new DashboardSecurityModelImpl(personalList, (List) readSet.get(group.getGroupId()), group.getAccessCode(),
                                           usrBean.getPrsnBean(), readFlag, usrBean);

        //build the subscriber list
        tabSearchForm.setPersonList(dsm.getSubscriberList());
        //calculate pagination
        Integer currentPage = 0;
        Integer pSize = pageSize;
        // A null page number means the first page (0).
        if (pageNum != null)
        {
            currentPage = pageNum;
        }
        // Null search text is replaced so searchUsers never receives null.
        if (searchText == null)
        {
            searchText = "";
        }
        
        List<PersonSearchBean> persons = 
            PeopleSearchProcess.searchUsers(tabSearchForm, usrBean, searchText, currentPage, pageSize);
        ((DashboardSecurityModelImpl) dsm).setSubscriberList(persons);
        ((DashboardSecurityModelImpl) dsm).setTotalNumberOfSubscribers(persons.size());
        
        // The cap grows with the page number, so the list keeps every row up to the requested
        // page. With 30 per page, page 0 keeps 30 rows and page 2 keeps 90.
        Integer numberOfSubs = pSize * (currentPage + 1);
        if (dsm.getSubscriberList().size() > numberOfSubs)
        {
            ((DashboardSecurityModelImpl) dsm).setSubscriberList(dsm.getSubscriberList().subList(0, numberOfSubs));
        }
        return dsm;
    }

    

    /**
     * This returns the status of a background report running.
     */
    private String getBackgroundReportStatus(MIForm tabSearchForm, ReportWrapperBean reportWrapperBean,
                                             SessionBean sessionBean, HttpSession session, DashboardTabForm tabForm,
                                             ActionErrors errors, QueueListener listener)
        throws ActionErrorsException
    {

        // A non-null errors argument is always thrown as ActionErrorsException. No status is built
        // in that case.
        if (errors == null)
        {
            Integer groupId = tabForm.getRgb().getGroupId(); // this is the parent tab id
            Integer findGroupId = tabForm.getCurrentSubtabId();
            if (findGroupId == null)
            {
                findGroupId = groupId;
            }
            // no listener means the background run is gone
            if (listener == null)
            {
                String ret =
                    "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" + "<info><state>"
                        + "cancelled"
                        + "</state></info>\n";
                return UtilString.stripNonValidXMLCharacters(ret);
            }

            // Queued and running report their state and keep the listener registered. The client
            // can poll again with the listener id.
            if (listener.getState() == QueueItem.State.Queued)
            {
                String ret =
                    "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" + "<info><state>"
                        + "queued" + "</state>\n" + "<listenerId>" + listener.getUUID()
                        + "</listenerId>\n" + "</info>";
                return UtilString.stripNonValidXMLCharacters(ret);
            }
            else if (listener.getState() == QueueItem.State.Running)
            {
                String ret =
                    "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" + "<info><state>"
                        + "running" + "</state>\n" + "<listenerId>" + listener.getUUID()
                        + "</listenerId>\n" + "</info>";

                return UtilString.stripNonValidXMLCharacters(ret);
            }
            else if (listener.getState() == QueueItem.State.Failure)
            {

                // Listener keys have the form reportId|parentGroupId|subtabGroupId. With no
                // current subtab, the parent id is used for both group parts.
                tabForm.removeBackgroundListener(reportWrapperBean.getReportId() + "|" + groupId + "|" + findGroupId);

                String ret =
                    "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" + "<info><state>"
                        + "failure" + "</state>\n" + "<listenerId>" + listener.getUUID()
                        + "</listenerId>\n" + "</info>";

                return UtilString.stripNonValidXMLCharacters(ret);
            }
            else if (listener.getState() == QueueItem.State.Complete)
            {
                // done/complete, clean up
                tabForm.removeBackgroundListener(reportWrapperBean.getReportId() + "|" + groupId + "|" + findGroupId);
                // On completion the listener is removed before the date annotation setup and the
                // tab check, so a later poll for this key finds no listener.
                MIReportProcess.setupDateAnnotationVisibility(tabSearchForm, tabSearchForm.getIpOrg(),
                                                              reportWrapperBean, sessionBean);

                // now make sure we're on the right tab, not some other tab along the way ...
                ReportGroupEntityBean currEntity = tabForm.getEntityForReport(reportWrapperBean.getReportId());

                // only return the success xml when we're viewing this tab
                if (tabForm.isSubtabs() && tabForm.getCurrentSubtabId() != null
                    && !currEntity.getGroupId().equals(tabForm.getCurrentSubtabId()))
                {

                    final String ret =
                        "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" + "<info><state></state>\n" + "<listenerId>"
                            + listener.getUUID() + "</listenerId></info>\n";

                    return UtilString.stripNonValidXMLCharacters(ret);
                }
                else
                {
                    return null;
                }

            }
            else
            {
                //cancelled or something went wrong so cancel
                tabForm.removeBackgroundListener(reportWrapperBean.getReportId() + "|" + groupId + "|" + findGroupId);

                final String ret =
                    "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" + "<info><state>"
                        + "cancelled" + "</state>\n" + "<listenerId>" + listener.getUUID()
                        + "</listenerId></info>\n";

                return UtilString.stripNonValidXMLCharacters(ret);
            }

        }
        else
        {
            // error
            if (errors != null)
            {
                throw new ActionErrorsException(errors);
            }
        }
        return null;
    }

    private JavascriptModuleCommunicator createPromptListCommunicator(HttpServletRequest request,
                                                                      DashboardTabForm tabForm, SessionBean sessionBean)
    {

        // Build a prompt data source for this report.
        DashboardFilterDataSource dataSource = new DashboardFilterDataSource(tabForm, sessionBean);

        // Any failure while building the communicator is logged and replaced by an empty
        // communicator instead of propagating.
        try
        {
            return new PromptListCommunicator(request, dataSource);
        }
        catch (Exception e)
        {
            logger5.warn("Failed to create prompt list communicator.", e);
            return new EmptyJavascriptModuleCommunicator();
        }
    }


    /**
     * Persist current list selection values and perform filter action.
     * 
     * @param request the http request
     * @param usrBean the user bean
     * @param tabSearchForm the tab search form
     * @param tabForm the tab form
     * @return AjaxResult the result of the ajax call
     */
    @SuppressWarnings("unchecked")
    public AjaxResult persistPopupSelectionValues(HttpServletRequest request, SessionBean usrBean,
                                                  MIForm tabSearchForm, DashboardTabForm tabForm)
        throws ActionErrorsException
    {

        // A missing or non-"true" parameter yields false, and the result is empty.
        boolean applyFilters = Boolean.valueOf(request.getParameter("applyCheckedValues"));

        if (applyFilters)
        {
            Integer reportId = UtilInteger.TryParse(request.getParameter("reportid"));
            Integer fieldId = UtilInteger.TryParse(request.getParameter("filterid"));

            // The filter is applied only when both ids parse to non-zero values. The redirect
            // below is returned either way.
            if (!UtilInteger.isNullOrZero(reportId) && !UtilInteger.isNullOrZero(fieldId))
            {

                Map<String, String> filterParams = new HashMap<String, String>();
                // The checked values are joined with '|' into one value1 entry under this key.
                filterParams.put("analyticalFilter|" + reportId + "|FILTER|" + fieldId + "|value1",
                                 UtilString.join(tabSearchForm.getChkSet(), "|"));

                tabForm.applyAnalyticFilters(filterParams, usrBean);
            }

            return AjaxResult.createRedirect("/includes/MIDashAnalyticFilters.jsp", false);
        }
        else
        {

            return AjaxResult.emptyResult();
        }
    }

    /**
     * Orders entity ids by column number, then by sequence number. Only entities that have a
     * report id are looked up. An id with no such entity keeps -1 for both values, so it sorts
     * before all found entities.
     */
    private class EntityOrderComparator
        implements Comparator<Integer>
    {

        private DashboardTabForm tabForm = null;

        public EntityOrderComparator(DashboardTabForm tabForm)
        {
            this.tabForm = tabForm;
        }

        @Override
        public int compare(Integer left, Integer right)
        {
            // Equal ids return 0 before the scan, so the else-if below never needs to match both
            // sides on one bean.
            if (left.equals(right))
            {
                return 0;
            }
            int rowLeft = -1;
            int rowRight = -1;
            int colLeft = -1;
            int colRight = -1;
            for (ReportGroupEntityBean entBean : tabForm.getEntityList())
            {

                if (tabForm.getReportIdForEntity(entBean) != null)
                {

                    if (left.equals(entBean.getEntityId()))
                    {
                        rowLeft = entBean.getColumnNumber();
                        colLeft = entBean.getSequenceNumber();

                    }
                    else if (right.equals(entBean.getEntityId()))
                    {
                        rowRight = entBean.getColumnNumber();
                        colRight = entBean.getSequenceNumber();
                    }
                }

            }
            int raw = rowLeft - rowRight;

            if (raw == 0)
            {
                return colLeft - colRight;
            }
            return raw;

        }
    }

    private void moveReportEntity(MIForm tabSearchForm, Integer entityId, Integer toColId, Integer groupId,
                                  int sequence) throws ActionErrorsException
    {
        DashboardTabForm tabForm = tabSearchForm.getCurrentTab();

        ReportGroupEntityBean movingEntity = tabForm.getEntityForReport(entityId);
        Integer sourceColumnId = movingEntity.getRowNumber();
        List<ReportGroupEntityBean> srcList =
            tabForm.getEntities(sourceColumnId, movingEntity.getColumnNumber(), null, false);
        List<ReportGroupEntityBean> mergeList = null;

        if (sourceColumnId.equals(toColId) && movingEntity.getColumnNumber().equals(groupId))
        {
            // Same column and group: the entity is taken out, the rest are renumbered 1..n, and
            // the slot at 'sequence' is left free for it. With three remaining entities and
            // sequence 2, they become 1, 3 and 4, and the moved one takes 2.
            int oldIndex = srcList.indexOf(movingEntity);
            srcList.remove(oldIndex);
            for (int x = 0; x < srcList.size(); x++)
            {
                ReportGroupEntityBean report = srcList.get(x);
                int id = x + 1;

                // we want to shift every report after the line we're dragging to, down 1 spot so
                // we dont have duplicate sorting numbers
                if (id >= sequence)
                {
                    id++;
                }

                report.setSequenceNumber(id); // set it to be the same as the order they are
                // in right now.
            }
            movingEntity.setSequenceNumber(sequence);
        }
        else
        {
            // Moving across lists: the source list is renumbered without gaps, and the target list
            // is shifted to open 'sequence'. The moved entity's row, column and sequence change
            // only after both lists are renumbered.
            mergeList = tabForm.getEntities(toColId, groupId, null, false);
            srcList.remove(movingEntity);

            for (int x = 0; x < srcList.size(); x++)
            {
                srcList.get(x).setSequenceNumber(x + 1);
            }

            for (int x = 0; x < mergeList.size(); x++)
            {
                ReportGroupEntityBean bean = mergeList.get(x);
                int val = x + 1;
                if (val >= sequence)
                {
                    val++;
                }
                bean.setSequenceNumber(val);
            }

            movingEntity.setRowNumber(toColId);
            movingEntity.setColumnNumber(groupId);
            movingEntity.setSequenceNumber(sequence);
        }
        // The whole entity list of the tab is saved, not just the two lists touched above.
        ActionErrors errors = DashboardProcess.saveReportGroupEntities(null, tabForm.getEntityList());

        if (errors != null)
        {
            throw new ActionErrorsException(errors);
        }

    }

    @SuppressWarnings("rawtypes")
    private String buildSeriesRefreshScript(MIForm tabSearchForm, DashboardTabForm tabForm, SessionBean sessionBean,
                                            ReportWrapperBean rsb, String searchValue, HttpServletRequest request)
        throws ActionErrorsException, JSONException, Exception
    {
        StringBuilder retVal = new StringBuilder();
        
        ArrayList selSeries = tabForm.applySeriesSelection(rsb, searchValue);
        // With no selected series, the script is an empty string.
        if (selSeries.size() > 0)
        {
            retVal.append("refreshReportList(");
            retVal.append(buildReportJsonArrayWithRequest(selSeries,tabSearchForm, tabForm, sessionBean, request));
            retVal.append(");\n");
        }
        return retVal.toString();
    }

    /**
     * Splits on '|' while treating a backslash as escaping the next character. The backslash is
     * kept in the output, so "a\|b|c" gives ["a\|b", "c"]. A trailing '|' adds no empty last
     * element, so "a|" gives ["a"], and an empty string gives an empty list.
     */
    private ArrayList<String> splitEscapedPipes(String info)
    {
        int lastPos = 0;
        int i = 0;
        ArrayList<String> various = new ArrayList<String>();
        for (i = 0; i < info.length(); i++)
        {
            char ch = info.charAt(i);
            if (ch == '\\')
            {
                // Skips the escaped character. With the loop's own increment, the character after
                // the backslash is never tested as a separator.
                i++;
                continue;
            }
            if (ch == '|')
            {
                various.add(info.substring(lastPos, i));
                lastPos = i + 1;
            }
        }
        // After a trailing backslash, i can end one past the length. substring(lastPos) still
        // takes the rest of the text.
        if (lastPos < i)
        {
            various.add(info.substring(lastPos));
        }
        return various;
    }

    private String buildDraftReportMessage(MIForm tabSearchForm, ReportWrapperBean rsb, SessionBean sessionBean)
        throws ActionErrorsException
    {
        StringBuffer sbReport = new StringBuffer();
        // Editors get a link that runs the report. Other users get a link that notifies the last
        // modifier.
        if (canUserEdit(rsb.getReportHeader(), tabSearchForm.getIpOrg(), sessionBean))
        {
            sbReport.append("<div title=\"" + UtilString.getResourceString("mi.text.draftreport.activate") + "\">");
            sbReport.append("<a href=\"javascript:runReport('" + rsb.getReportHeader().getReportId() + "');\">");
            sbReport.append("<div class=\"draftReportMessageBox\">");
            sbReport.append("<div class=\"draftReportImage\"></div>");
            sbReport.append("<div class=\"draftReportTextMessageBox\">");
            sbReport.append("<div class=\"draftReportTopText\">"
                + UtilString.getResourceString("mi.text.draftreport.explanation") + "</div>");
            sbReport.append("<div class=\"draftReportText\">"
                + UtilString.getResourceString("mi.text.draftreport.activate") + "</div>");
            sbReport.append("</div>");
            sbReport.append("</div>");
            sbReport.append("</a>");
            sbReport.append("</div>");
        }
        else
        {
            sbReport.append("<div title=\"" + UtilString.getResourceString("mi.text.draftreport.notify") + "\">");
            sbReport.append("<a href=\"javascript:notifyLastModifier('" + rsb.getReportHeader().getReportId() + "');\">");
            sbReport.append("<div class=\"draftReportMessageBox\">");
            sbReport.append("<div class=\"draftReportImage\"></div>");
            sbReport.append("<div class=\"draftReportTextMessageBox\">");
            sbReport.append("<div class=\"draftReportTopText\">"
                + UtilString.getResourceString("mi.text.draftreport.explanation") + "</div>");
            sbReport.append("<div class=\"draftReportText\">"
                + UtilString.getResourceString("mi.text.draftreport.notify") + "</div>");
            sbReport.append("</div>");
            sbReport.append("</div>");
            sbReport.append("</a>");
            sbReport.append("</div>");
        }

        // The response envelope always holds report, links, javascript and style elements, and the
        // last three are empty here.
        StringBuffer retBuffer = new StringBuffer();
        retBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
        retBuffer.append("<info>\n");

        // add report
        retBuffer.append("<report>");
        String xml = UtilString.xmlEscape(sbReport.toString(), false); // false, since its already html
        retBuffer.append(xml);
        retBuffer.append("</report>\n");

        // add links
        retBuffer.append("<links>");
        retBuffer.append("</links>\n");

        // add javascript

        retBuffer.append("<javascript>");
        retBuffer.append("</javascript>\n");

        // add css
        retBuffer.append("<style>");
        retBuffer.append("</style>\n");

        retBuffer.append("</info>\n");

        // Characters not allowed in XML are removed from the whole document before it is returned.
        return UtilString.stripNonValidXMLCharacters(retBuffer.toString());

    }

    /**
     * Determines if a user has permission to edit the specified report.
     * 
     * @param rhb the report header object
     * @param ipOrg the org the report is being edited from
     * @param sessionBean the session bean
     * @return boolean value if a user can edit the report or not
     * @throws ActionErrorsException
     */
    public static boolean canUserEdit(ReportHeaderBean rhb, Integer ipOrg, SessionBean sessionBean)
        throws ActionErrorsException
    {
        // The checks run in order, and the first failing one returns false. Edit permission needs
        // every check to pass.
        if (!sessionBean.hasKBAccess(rhb.getIpOrg(), "REPORT", rhb.getCategoryCode(),
                                     rhb.getSubCategoryCode(), "UPDATE"))
        {
            return false;
        }

        // only the master org may edit reports with update type I4
        boolean inMaster = sessionBean.getOrgBean().getIpOrg().intValue() == 1;

        if (!inMaster && rhb.getUpdateTypeCode().equals("I4"))
        {
            return false;
        }

        if ("JAVA".equals(rhb.getActionFamilyCode()) && !sessionBean.hasRVAccess(rhb.getViewId(), "UPDATE"))
            return false;

        if ("SQL".equals(rhb.getActionFamilyCode())
            && !sessionBean.checkSourceAccess(rhb.getSourceId(), "UPDATE"))
            return false;

        if ("SQL".equals(rhb.getActionFamilyCode()) && !sessionBean.getCurrRole().hasFunction("RUNTYPE"))
            return false;

        // the report must belong to the editing org
        if (!rhb.getIpOrg().equals(ipOrg))
        {
            return false; // to avoid edit & save by user
        }
        
        // To check Corporate reports edit by Non Admin
        if ("CORPORATE".equals(rhb.getExternalAccessCode())
            && !sessionBean.getCurrRole().isCRUD("REPORTCORPORATE", null, "U"))
        {
            return false;
        }
        
        // To check Corporate draft reports edit by without access
        if ("CORPORATE".equals(rhb.getExternalAccessCode())
            && !rhb.getIpLastModifier().equals(sessionBean.getPrsnBean().getIpPerson())
            && rhb.isDraft() && !sessionBean.getCurrRole().hasFunction("SEECORPDRAFT"))
        {
            return false;
        }
        
        // Corporate reports last modified by another user who is still logged in
        if (sessionBean.hasFunction("SEECORPDRAFT") 
            && "CORPORATE".equals(rhb.getExternalAccessCode())
            && !rhb.getIpLastModifier().equals(sessionBean.getPrsnBean().getIpPerson()) 
            && SysSessionListener.isUserLoggedIn(rhb.getIpLastModifier()))
        {
            return false;
        }

        

        // Without the SUBQUERIES function, any SUBQUERY relationship in the cached report
        // definition blocks editing.
        if (!sessionBean.hasFunction("SUBQUERIES"))
        {
            // see if it has query in it
            for (ReportAssociateBean rab : ReportDefinitionCache.getInstance().getReportDefinition(rhb.getReportId())
                .getRabList())
            {
                if ("SUBQUERY".equals(rab.getRltshpTypeCode()))
                {
                    return false;
                }
            }

        }

        if ("PERSONAL".equals(rhb.getExternalAccessCode())
            && !MIReportProcess.doesUserHavePrivateReportEditAccess(null, rhb.getReportId(),sessionBean.getPrsnBean().getIpPerson()))
        {

            return false;
        }

        return true;
    }

    /**
     * Gets the field id for a template.
     * 
     * @param reportWrapperBean the report
     * @param templateId the id of the template
     * @return the field id
     */
    private Integer findFieldIdForTemplate(ReportWrapperBean reportWrapperBean, Integer templateId)
    {
        // For each field, this follows the template chain through child template ids. It returns
        // the first field whose chain contains templateId, in the iteration order of
        // getFields().values(). If no chain contains it, the result is null.
        Integer fieldId = null;
        for (ReportFieldBean fieldBean : reportWrapperBean.getFields().values())
        {

            ReportFieldTemplateBean reportFieldTemplateBean =
                reportWrapperBean.getReportFieldTemplates().get(fieldBean.getFieldTemplateId());
            while (reportFieldTemplateBean != null)
            {
                if (templateId.equals(reportFieldTemplateBean.getFieldTemplateId()))
                {
                    fieldId = fieldBean.getFieldId();
                    return fieldId;
                }

                reportFieldTemplateBean =
                    reportWrapperBean.getReportFieldTemplates().get(reportFieldTemplateBean.getChildFieldTemplateId());
            }
        }
        return null;
    }

    /**
     * Collects the URL-decoded analytic filter values from the request parameters, keyed by parameter name.
     * @return the string map.
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> getAnalyticFilterParams(HttpServletRequest request)
    {
        final Enumeration<String> e = request.getParameterNames();

        Map<String, String> filterParams = new HashMap<String, String>();

        String k = null;
        while (e.hasMoreElements())
        {
            k = e.nextElement();

            // Only parameters named analyticFilter|...|value1 or analyticFilter|...|value2 are
            // collected. Each value is URL-decoded as UTF-8 after the container has already
            // decoded it.
            if (k.startsWith("analyticFilter|")
                && (k.endsWith("|value1") || k.endsWith("|value2")))
            {
                try
                {
                    String value = URLDecoder.decode(request.getParameter(k), "UTF-8");
                    filterParams.put(k, value);
                }
                catch (UnsupportedEncodingException e1)
                {
                    // this cant happen
                }
            }
        }

        return filterParams;
    }
}
