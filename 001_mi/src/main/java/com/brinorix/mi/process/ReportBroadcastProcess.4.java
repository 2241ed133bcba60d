package com.brinorix.mi.process;

import com.brinorix.content.manager.ContentManagementManager;
import com.brinorix.data.PersonBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.ip.data.AccessGroupFlatBean;
import com.brinorix.ip.data.IpContactBean;
import com.brinorix.ip.manager.AccessGroupFlatManager;
import com.brinorix.ip.manager.IpContactManager;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportBroadcastRecipientBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportBroadcastManager;
import com.brinorix.mi.manager.ReportBroadcastRecipientManager;
import com.brinorix.mi.util.BroadcastProcessResult;
import com.brinorix.mi.util.BroadcastResultType;
import com.brinorix.mi.util.FtpBroadcastResult;
import com.brinorix.mi.util.ReportBroadcastThreadCallback;
import com.brinorix.mi.util.TaskBroadcastResult;
import com.brinorix.pool.context.adapter.BroadcastContext;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.LanguageInfoImpl;
import com.brinorix.util.OrgCache;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import javax.servlet.ServletContext;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;

/** class to process actions related to report broadcasts
  *
  * Description:
  * ============
  * This will process any report broadcasts that are required
  *
  * Flow:
  * =====
  *
  *1) Load the report and the ReportBroadcastRecipient list for the given broadcast
  *2) If this is an email, then set up the list of recipients as per the details in the broadcast
  *3) If a recipient is a report, then run that report to obtain the recipient email addresses from its email field
  *4) If the recipients come from a report with filters, then run the source report once for each recipient
 */

public class ReportBroadcastProcess implements ReportBroadcastThreadCallback
{
    /** Category for logging */
    static Category log = Logger.getLogger(ReportBroadcastProcess.class.getName());

    /**Run the report broadcast for the given broadcast
    *@AreaRef Process
    *@KeyRef Public Methods
    *@param action - database connection object
    *@param taskScheduleBean - the scheduled task of the broadcast
    *@param reportBroadcastBean - the broadcast, with the details required for the broadcast.
    *@param servletContext - servlet context
    *@return BroadcastProcessResult - success or failure of the broadcast and details of the process if required
    */
    public BroadcastProcessResult broadcastReport(DBAction action, TaskScheduleBean taskScheduleBean, ReportBroadcastBean reportBroadcastBean, ServletContext servletContext)
    {
        ReportWrapperBean wrapper = null;
        ReportBroadcastManager reportBroadcastManager = null;

        ReportBroadcastRecipientManager reportBroadcastRecipientManager = null;
        AccessGroupFlatManager accessGroupFlatManager = null;
        PersonManager personManager = null;
        IpContactManager ipContactManager = null;
        ContentManagementManager cmManager = null;
        AccessLevelManager levelManager = null;
        // The method closes only a connection it opened itself. When the caller passes an action,
        // that action is used throughout and never disconnected, and every release and reopen step
        // around report runs is skipped.
        boolean disconnectAction = true;

        if(action != null)
            disconnectAction = false;


        log.debug("Entering broadcastReport()");
        ArrayList reportBroadcastRecipientList = null;
        ReportBroadcastRecipientBean rbrb = null;
        ReportWrapperBean childWrapper = null;
        ActionErrors errors = null;

        ArrayList accessGroupPeople = null;
        ArrayList<PersonSearchBean> pbList = null;
        AccessGroupFlatBean agpb = null;
        PersonBean pb = null;
        PersonSearchBean psb = null;
        HashMap<String, PersonSearchBean> recipientMap = null;

        String contextPath = "127.0.0.1";

        BroadcastProcessResult bpr = null;

        try
        {
            if (action == null)
            {
                action = new DBAction();
            }
            reportBroadcastManager = new ReportBroadcastManager();
            cmManager = new ContentManagementManager();
            levelManager = new AccessLevelManager();

            reportBroadcastRecipientManager = new ReportBroadcastRecipientManager();
            accessGroupFlatManager = new AccessGroupFlatManager();
            personManager = new PersonManager();
            ipContactManager = new IpContactManager();

            wrapper = new ReportWrapperBean(taskScheduleBean.getIpOrg());
            errors = MIReportProcess.loadReport(action, reportBroadcastBean.getReportId(), wrapper);
            // Load errors are raised as an exception, which the catch below turns into a failure
            // result.
            if(errors != null)
            {
                throw new ActionErrorsException(errors);
            }
            //only continue if the report is open
            if(!"OPEN".equals(wrapper.getReportHeader().getReportStatusCode()))
            {
                // A report that isn't OPEN is not treated as an error. It returns failure without
                // logging, and the finally block still closes an owned connection.
                return new BroadcastProcessResult(false);
            }

            // Every report run below uses this fixed user id, never a recipient's.
            Integer userId = Const.UNO;
            Integer ipOrg = wrapper.getReportHeader().getIpOrg();

            OrgCache orgCache = OrgCache.getInstance();
            String broadcastEmailDetails = orgCache.getOrgParm(ipOrg, "YFBROADCASTEMAIL");
            String broadcastDisplayName = orgCache.getOrgParm(ipOrg, "YFBROADCASTDISPLAY");

            // All later steps use the wrapper returned here, including the prompt filters
            // rewritten per row.
            wrapper = loadRelatedReports(wrapper, action);
            reportBroadcastRecipientList = reportBroadcastRecipientManager.selectReportBroadcastRecipients(action, reportBroadcastBean.getBroadcastId());

            // The same context goes to every report run of this broadcast, the recipient report
            // runs included.
            BroadcastContext bc = new BroadcastContext();
            bc.setRhb(wrapper.getReportHeader());
            bc.setRbb(reportBroadcastBean);
            bc.setTsb(taskScheduleBean);

            // Only EMAIL, TASK and FTP are handled. Any other type code leaves bpr null, so null
            // is returned.
            if ("EMAIL".equals(reportBroadcastBean.getBroadcastTypeCode()))
            {
                // With a report source only REPORTFILTER recipients are processed and other
                // entries are skipped. If no recipient report yields a row, bpr stays null and
                // null is returned.
                if ("REPORT".equals(reportBroadcastBean.getRecipientSourceCode()))
                {
                    for (int counter = 0; counter < reportBroadcastRecipientList.size(); counter++)
                    {
                        rbrb = (ReportBroadcastRecipientBean) reportBroadcastRecipientList.get(counter);
                        if ("REPORTFILTER".equals(rbrb.getRecipientTypeCode()))
                        {
                            // the recipients and the prompt filter values are taken from the rows of another report
                            log.debug("Running Broadcast Report with filters and recipients based on another report.");
                            childWrapper = new ReportWrapperBean();
                            errors = MIReportProcess.loadReport(action, rbrb.getRecipientId(), childWrapper);
                            if(errors != null)
                            {
                                throw new ActionErrorsException(errors);
                            }

                            // find the first email field of the recipient report
                            Iterator iterator = childWrapper.getFields().values().iterator();
                            ReportFieldBean reportFieldBean = null;
                            while(iterator.hasNext())
                            {
                                reportFieldBean = (ReportFieldBean) iterator.next();
                                if(reportFieldBean.getCustomDataType().equals("com.brinorix.mi.custom.format.EmailFormatter"))
                                {
                                    break;
                                }
                                else
                                    reportFieldBean = null;
                            }
                            // A recipient report with no email field is skipped without error.
                            if (reportFieldBean != null)
                            {
                                boolean multiLanguage = TranslationProcess.getMultiLanguage(ipOrg);
                                String tmp = TranslationProcess.getPreferredLanguage(rbrb.getRecipientId());

                                String runOption = null;
                                Integer primaryKeyValue = null;
                                String primaryKeyType = null;
                                // With an access filter the recipient report runs keyed to the
                                // broadcast's last modifier as PERSON; otherwise it is keyed to
                                // the broadcast id as BROADCAST.
                                if(hasAccessFilter(childWrapper))
                                {
                                    primaryKeyValue = reportBroadcastBean.getIpLastModifier();
                                    primaryKeyType = "PERSON";
                                }
                                else
                                {
                                    primaryKeyValue = reportBroadcastBean.getBroadcastId();
                                    primaryKeyType = "BROADCAST";

                                }

                                errors = MIReportGeneratorProcess.runReport(childWrapper, primaryKeyValue, primaryKeyType, false, false, false, userId, ipOrg, false, contextPath, true, ReportRunner.RunMode.Broadcast, new LanguageInfoImpl(tmp, multiLanguage), bc, runOption);
                                if(errors != null)
                                {
                                    throw new ActionErrorsException(errors);
                                }

                                // sender of the broadcast emails
                                PersonSearchBean defaultAdminDestination = new PersonSearchBean();
                                // A missing or blank org parameter falls back to the built-in
                                // sender name, and likewise for the address below.
                                if (broadcastDisplayName != null && broadcastDisplayName.trim().length() > 0)
                                {
                                    defaultAdminDestination.setFirstName(broadcastDisplayName);
                                    defaultAdminDestination.setLastName("");
                                    defaultAdminDestination.setFullName(broadcastDisplayName);
                                }
                                else
                                {
                                    defaultAdminDestination.setFirstName("Acme");
                                    defaultAdminDestination.setLastName("Reports");
                                    defaultAdminDestination.setFullName("Acme Reports");
                                }
                                if (broadcastEmailDetails != null && broadcastEmailDetails.trim().length() > 0)
                                {
                                    defaultAdminDestination.setEmailAddress(broadcastEmailDetails);
                                }
                                else
                                {
                                    defaultAdminDestination.setEmailAddress("no-reply@reports.example");
                                }

                                // parent field id to child filter id
                                HashMap<Integer, Integer> hashMap = new HashMap<Integer, Integer>();
                                ReportAssociateFieldBean rafb = null;
                                // Keys are matched below against the broadcast report's prompt
                                // filter ids, and values are looked up as columns of the recipient
                                // report. If two entries share a parent field id, the later one
                                // wins.
                                for(int filterloop = 0; filterloop < reportBroadcastBean.getReportAssociateFields().size();filterloop++)
                                {
                                    rafb = (ReportAssociateFieldBean) reportBroadcastBean.getReportAssociateFields().get(filterloop);
                                    hashMap.put(rafb.getParentFieldId(), rafb.getChildFilterId());
                                }

                                String emailString = "";


                                int primaryKeyColumn = -1;
                                // One email per row, so an address in several rows is sent several
                                // times, each with that row's filter values. A report with zero
                                // rows sends nothing.
                                for (int counterRC = 0; counterRC < childWrapper.getResultSetDataSet().getNumRows(); counterRC++)
                                {
                                    primaryKeyColumn = childWrapper.getResultSetDataSet().findColumn(reportFieldBean.getFieldId());
                                    emailString = childWrapper.getResultSetDataSet().getData()[counterRC][primaryKeyColumn].toString();
                                    PersonSearchBean psb1 = new PersonSearchBean();
                                    psb1.setEmailAddress(emailString);
                                    psb1.setFullName(emailString);
                                    psb1.setSubjectType("EMAIL");
                                    psb1.setIpPerson(rbrb.getRecipientId());
                                    pbList = new ArrayList<PersonSearchBean>();
                                    pbList.add(psb1);

                                    // The prompt filter beans belong to the broadcast report and
                                    // are changed in place on every row, so they must be set
                                    // before the send for that row. A mapped filter gets the row's
                                    // value each time. An unmapped one keeps whatever value it
                                    // already had unless it may be omitted.
                                    Iterator filterIterator1 = wrapper.getPromptFilters().iterator();
                                    while (filterIterator1.hasNext())
                                    {
                                        ReportFilterBean filterBean = (ReportFilterBean) filterIterator1.next();
                                        if (filterBean.isUserPrompt(wrapper.getTemplateForFilter(filterBean.getFilterId()), wrapper))
                                        {
                                            if (hashMap.containsKey(filterBean.getFilterId()))
                                            {
                                                Integer childFilterId = (Integer) hashMap.get(filterBean.getFilterId());
                                                // take the filter value from the same row of the recipient report
                                                int filterColumn = childWrapper.getResultSetDataSet().findColumn(childFilterId);
                                                Object obj = childWrapper.getResultSetDataSet().getData()[counterRC][filterColumn];
                                                // A null cell becomes an empty string, and an empty
                                                // or blank value marks the filter ignored, so that
                                                // row's report runs without it. For example, a row
                                                // with null in the mapped column sends the report
                                                // with that prompt filter switched off.
                                                String filterValue = obj == null ? "" : obj.toString();
                                                filterBean.setValueDataOne(filterValue);

                                                filterBean.setIgnore(filterValue == null || filterValue.trim().length() == 0);
                                            }
                                            else
                                            {
                                                if(wrapper.isAllowOmit(filterBean.getFilterId()))
                                                    filterBean.setIgnore(true);
                                            }
                                        }
                                    }
                                    log.debug("Sending Report to  " + psb1.getEmailAddress());
                                    BroadcastProcessResult rowResult = this.emailReportWithAccess3(action, wrapper, reportBroadcastBean, pbList, true, taskScheduleBean.getLocalTimezoneCode(), defaultAdminDestination, servletContext, contextPath, false, false, null, null, taskScheduleBean.getIpOrg(), true);
                                    // The first row's result is taken as is; each later row is
                                    // merged into it.
                                    if(bpr == null)
                                    {
                                        bpr = rowResult;
                                    }
                                    else
                                    {
                                        bpr = mergeResults(bpr, rowResult);
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // collect the email addresses of all recipients
                    recipientMap = new HashMap<String, PersonSearchBean>();
                    // Recipients are keyed by lower-cased address, so one address reached through
                    // a person, a group and a report row is sent once. The entry put last replaces
                    // earlier ones, so the order of the recipient list decides whether a named
                    // person or a bare address is kept.
                    accessGroupPeople = null;
                    for (int counter = 0; counter < reportBroadcastRecipientList.size(); counter++)
                    {
                        rbrb = (ReportBroadcastRecipientBean) reportBroadcastRecipientList.get(counter);
                        if ("PERSON".equals(rbrb.getRecipientTypeCode()))
                        {
                            pb = new PersonBean();
                            pb = personManager.selectPerson(action, rbrb.getRecipientId());
                            // An unknown person id is skipped without error.
                            if (pb != null)
                            {
                                psb = new PersonSearchBean();
                                psb.setFirstName(pb.getFirstName());
                                psb.setLastName(pb.getLastName());
                                psb.setFullName(pb.getFormattedFullName());
                                psb.setSubjectType("PERSON");
                                psb.setIpPerson(rbrb.getRecipientId());
                                psb.setUserStatus(pb.getStatus());
                                pbList = new ArrayList<PersonSearchBean>();
                                pbList.add(psb);
                                // The address is read back from the bean after this call, and a
                                // person left without one is not added.
                                ipContactManager.loadEmailAddresses(action, pbList);
                                if (psb.getEmailAddress() != null)
                                {
                                    recipientMap.put(psb.getEmailAddress().toLowerCase(), psb);
                                }
                            }
                        }
                        else if ("GROUP".equals(rbrb.getRecipientTypeCode()))
                        {
                            accessGroupPeople = accessGroupFlatManager.selectAccessGroupPeople(action, rbrb.getRecipientId());
                            pbList = new ArrayList<PersonSearchBean>();
                            for(int loop = 0; loop < accessGroupPeople.size();loop++)
                            {
                                agpb = (AccessGroupFlatBean) accessGroupPeople.get(loop);
                                pb = new PersonBean();
                                pb = personManager.selectPerson(action, agpb.getIpPerson());
                                if(pb != null)
                                {
                                    psb = new PersonSearchBean();
                                    psb.setFirstName(pb.getFirstName());
                                    psb.setLastName(pb.getLastName());
                                    psb.setFullName(pb.getFormattedFullName());
                                    psb.setSubjectType("PERSON");
                                    psb.setIpPerson(agpb.getIpPerson());
                                    psb.setUserStatus(pb.getStatus());
                                    pbList.add(psb);
                                }
                            }
                            // Addresses for the whole group are loaded in one call once the list
                            // is built. Members that don't resolve to a person were left out
                            // above.
                            ipContactManager.loadEmailAddresses(action, pbList);

                            for(int loop = 0;loop < pbList.size();loop++)
                            {
                                psb = (PersonSearchBean)pbList.get(loop);
                                if(psb != null)
                                {
                                    if(psb.getEmailAddress() != null)
                                    {
                                        recipientMap.put(psb.getEmailAddress().toLowerCase(), psb);
                                    }
                                }
                            }
                        }
                        else if ("REPORT".equals(rbrb.getRecipientTypeCode()))
                        {
                            // the recipients are the email addresses returned by another report
                            childWrapper = new ReportWrapperBean();
                            errors = MIReportProcess.loadReport(action, rbrb.getRecipientId(), childWrapper);
                            if(errors != null)
                            {
                                throw new ActionErrorsException(errors);
                            }

                            Iterator iterator = childWrapper.getFields().values().iterator();
                            ReportFieldBean reportFieldBean = null;
                            while(iterator.hasNext())
                            {
                                reportFieldBean = (ReportFieldBean) iterator.next();
                                if(reportFieldBean.getCustomDataType().equals("com.brinorix.mi.custom.format.EmailFormatter"))
                                {
                                    break;
                                }
                                else
                                    reportFieldBean = null;
                            }
                            // A recipient report with no email field adds no recipients and raises
                            // no error.
                            if (reportFieldBean != null)
                            {
                                boolean multiLanguage = TranslationProcess.getMultiLanguage(ipOrg);
                                String tmp = TranslationProcess.getPreferredLanguage(rbrb.getRecipientId());

                                String runOption = null;
                                Integer primaryKeyValue = null;
                                String primaryKeyType = null;
                                if(hasAccessFilter(childWrapper))
                                {
                                    primaryKeyValue = reportBroadcastBean.getIpLastModifier();
                                    primaryKeyType = "PERSON";
                                }
                                else
                                {
                                    primaryKeyValue = reportBroadcastBean.getBroadcastId();
                                    primaryKeyType = "BROADCAST";

                                }

                                errors = MIReportGeneratorProcess.runReport(childWrapper, primaryKeyValue, primaryKeyType, false, false, false, userId, ipOrg, false, contextPath, true, ReportRunner.RunMode.Broadcast, new LanguageInfoImpl(tmp, multiLanguage), bc, runOption);
                                if(errors != null)
                                {
                                    throw new ActionErrorsException(errors);
                                }

                                // take the email field of each row
                                int primaryKeyColumn = childWrapper.getResultSetDataSet().findColumn(reportFieldBean.getFieldId());
                                for(int rcCounter = 0;rcCounter < childWrapper.getResultSetDataSet().getNumRows();rcCounter++)
                                {
                                    String emailString = childWrapper.getResultSetDataSet().getData()[rcCounter][primaryKeyColumn].toString();
                                    // Each row becomes an address-only recipient, with no name or
                                    // person id.
                                    psb = new PersonSearchBean();
                                    psb.setSubjectType("EMAIL");
                                    psb.setEmailAddress(emailString);
                                    recipientMap.put(psb.getEmailAddress().toLowerCase(), psb);
                                }
                            }
                        }
                        else if ("EMAIL".equals(rbrb.getRecipientTypeCode()))
                        {
                            if(rbrb.getEmailAddress() != null)
                            {
                                psb = new PersonSearchBean();
                                psb.setSubjectType("EMAIL");
                                psb.setEmailAddress(rbrb.getEmailAddress());
                                // This key is the address as entered, not lower-cased, so it
                                // merges only with entries whose key matches it exactly.
                                recipientMap.put(rbrb.getEmailAddress(), psb);
                            }
                        }
                    }

                    // When the org's REPORTSREPLY email contact is found, its address is the
                    // sender address and YFBROADCASTEMAIL is not used. The display name still
                    // comes from YFBROADCASTDISPLAY. The per-row branch above never consults this
                    // contact.
                    IpContactBean ipContactBean = new IpContactBean();
                    ipContactBean.setIpId(wrapper.getReportHeader().getIpOrg());
                    ipContactBean.setContactTypeCode("EMAIL");
                    ipContactBean.setContactCode("REPORTSREPLY");
                    ipContactBean = ipContactManager.selectIpContact(action, ipContactBean);

                    // sender of the broadcast emails
                    PersonSearchBean defaultAdminDestination = new PersonSearchBean();
                    if (broadcastDisplayName != null && broadcastDisplayName.trim().length() > 0)
                    {
                        defaultAdminDestination.setFirstName(broadcastDisplayName);
                        defaultAdminDestination.setLastName("");
                        defaultAdminDestination.setFullName(broadcastDisplayName);
                    }
                    else
                    {
                        defaultAdminDestination.setFirstName("Acme");
                        defaultAdminDestination.setLastName("Reports");
                        defaultAdminDestination.setFullName("Acme Reports");
                    }
                    if(ipContactBean == null)
                    {
                        if (broadcastEmailDetails != null && broadcastEmailDetails.trim().length() > 0)
                        {
                            defaultAdminDestination.setEmailAddress(broadcastEmailDetails);
                        }
                        else
                        {
                            defaultAdminDestination.setEmailAddress("no-reply@reports.example");
                        }
                    }
                    else
                        defaultAdminDestination.setEmailAddress(ipContactBean.getEmailAddress());

                    // Called even when no address was found, with an empty collection.
                    bpr = this.emailReport(action, wrapper, reportBroadcastBean, recipientMap.values(), true, taskScheduleBean.getLocalTimezoneCode(),defaultAdminDestination, servletContext, contextPath, false, false, null, null, taskScheduleBean.getIpOrg());
                }
            }
            else if ("TASK".equals(reportBroadcastBean.getBroadcastTypeCode()))
            {
                // Bookmark setup uses the connection, so it runs before the connection is
                // released. It applies only to a LIST source with a non-zero data filter id.
                if ("LIST".equals(reportBroadcastBean.getRecipientSourceCode()) && reportBroadcastBean.getDataFilterId() != null && !Const.ZERO.equals(reportBroadcastBean.getDataFilterId()))
                {

                    errors = BookmarkProcess.setupReportForBookmark(action, wrapper, reportBroadcastBean.getDataFilterId());
                    if(errors != null)
                    {
                        throw new ActionErrorsException(errors);
                    }
                }

                // the connection is not held while the report runs
                if(disconnectAction)
                {
                    // From here action stays null until it is reopened below, so no database call
                    // may be placed in between.
                    action.disconnect();
                    action = null;
                }

                Integer personId = null;
                String personType = null;

                String runOption = null;
                // If several recipients are ASSIGNEE, the last one in the list wins. With none,
                // the report runs with a null person id and type.
                for(int i=0; i < reportBroadcastRecipientList.size();i++)
                {
                    rbrb = (ReportBroadcastRecipientBean) reportBroadcastRecipientList.get(i);
                    if("ASSIGNEE".equals(rbrb.getSubscriptionCode()))
                    {
                        personId = rbrb.getRecipientId();
                        personType = rbrb.getRecipientTypeCode();
                    }
                }

                // TASK runs use no preferred language and no multi-language setting.
                boolean multiLanguage = false;
                String tmp = null;

                errors = MIReportGeneratorProcess.runReport(wrapper, personId, personType, false, false, false, userId, taskScheduleBean.getIpOrg(), false, contextPath, true, ReportRunner.RunMode.Broadcast, new LanguageInfoImpl(tmp, multiLanguage), bc, runOption);
                if(errors != null)
                {
                    throw new ActionErrorsException(errors);
                }
                // Delivery rules need the database, so an owned connection is reopened before they
                // are checked.
                if(disconnectAction)
                {
                    action = new DBAction();
                }
                // When the rules don't match, the result still reports success, with
                // DELIVERY_RULES_NOT_MATCHED, and no task is created.
                if(!checkDeliveryRules(action, wrapper, reportBroadcastBean))
                {
                    log.debug("Delivery rules didn't match, not broadcasting");
                    TaskBroadcastResult tbr = new TaskBroadcastResult(BroadcastResultType.DELIVERY_RULES_NOT_MATCHED, null, null);
                    return new BroadcastProcessResult(true, tbr);
                }
                else
                {

                    if(disconnectAction)
                    {
                        action.disconnect();
                        action = null;
                    }
                    // Co-display reports are always keyed by broadcast id with type BROADCAST,
                    // whatever key the main run used.
                    errors = MIReportGeneratorProcess.runCodisplayReports(wrapper, reportBroadcastBean.getBroadcastId(), "BROADCAST", false, false, userId, ipOrg, false, contextPath, null, true, new LanguageInfoImpl(tmp, multiLanguage), bc, runOption);
                    if(errors != null)
                    {
                        throw new ActionErrorsException(errors);
                    }
                    if(disconnectAction)
                    {
                        action = new DBAction();
                    }

                    // The success of the whole broadcast follows the task creation result.
                    TaskBroadcastResult tbr = createBroadcastTask(action, reportBroadcastBean, wrapper, reportBroadcastRecipientList);
                    bpr = new BroadcastProcessResult(tbr.isSuccess(), tbr);
                }
            }
            else if ("FTP".equals(reportBroadcastBean.getBroadcastTypeCode()))
            {
                if ("LIST".equals(reportBroadcastBean.getRecipientSourceCode()) && reportBroadcastBean.getDataFilterId() != null && !Const.ZERO.equals(reportBroadcastBean.getDataFilterId()))
                {
                    errors = BookmarkProcess.setupReportForBookmark(action, wrapper, reportBroadcastBean.getDataFilterId());
                    if(errors != null)
                    {
                        throw new ActionErrorsException(errors);
                    }
                }

                String runOption = null;
                Integer primaryKeyValue = null;
                String primaryKeyType = null;

                if(hasAccessFilter(wrapper))
                {
                    primaryKeyValue = reportBroadcastBean.getIpLastModifier();
                    primaryKeyType = "PERSON";
                }
                else
                {
                    primaryKeyValue = reportBroadcastBean.getBroadcastId();
                    primaryKeyType = "BROADCAST";
                }
                // Released only after the bookmark setup, which needs the connection, and reopened
                // after the run for the delivery rules.
                if(disconnectAction)
                {
                    action.disconnect();
                    action = null;
                }
                // FTP runs also use no preferred language and no multi-language setting.
                boolean multiLanguage = false;
                String tmp = null;
                errors = MIReportGeneratorProcess.runReport(wrapper, primaryKeyValue, primaryKeyType, false, false, false, userId, taskScheduleBean.getIpOrg(), false, contextPath, true, ReportRunner.RunMode.Broadcast, new LanguageInfoImpl(tmp, multiLanguage), bc, runOption);
                if(errors != null)
                {
                    throw new ActionErrorsException(errors);
                }
                if(disconnectAction)
                {
                    action = new DBAction();
                }
                // As for TASK: a rule mismatch reports success with DELIVERY_RULES_NOT_MATCHED and
                // nothing is uploaded.
                if(!checkDeliveryRules(action, wrapper, reportBroadcastBean))
                {
                    log.debug("Delivery rules didn't match, not broadcasting");
                    FtpBroadcastResult fbr = new FtpBroadcastResult(BroadcastResultType.DELIVERY_RULES_NOT_MATCHED, null);
                    return new BroadcastProcessResult(true, fbr);
                }
                else
                {
                    if(disconnectAction)
                    {
                        action.disconnect();
                        action = null;
                    }

                    errors = MIReportGeneratorProcess.runCodisplayReports(wrapper, reportBroadcastBean.getBroadcastId(), "BROADCAST", false, false, userId, ipOrg, false, contextPath, null, true, new LanguageInfoImpl(tmp, multiLanguage), bc, runOption);
                    if(errors != null)
                    {
                        throw new ActionErrorsException(errors);
                    }
                    if(disconnectAction)
                    {
                        action = new DBAction();
                    }
                    // The success of the whole broadcast follows the upload result.
                    FtpBroadcastResult fbr = uploadReportToFtp(action, reportBroadcastBean, wrapper, taskScheduleBean.getLocalTimezoneCode(), servletContext, userId);
                    bpr = new BroadcastProcessResult(fbr.isSuccess(), fbr);
                }
            }
            log.debug("broadcastReport() completed successfully");
            return bpr;
        }
        catch (Exception e)
        {
            // Every failure ends here, including the ActionErrorsException raised when a report
            // fails to load or run. It is logged and the method returns a failure result instead
            // of throwing.
            log.error(e, e);
        }
        finally
        {
            try
            {
                // Runs on every exit, the early returns included. Action may be null here when a
                // failure came while the connection was released for a report run. A failure while
                // disconnecting is only logged, so it never replaces the result being returned.
                if(disconnectAction && action != null)
                    action.disconnect();
            }
            catch (Exception e)
            {
                log.error(e, e);
            }
        }
        return new BroadcastProcessResult(false);
    }
  }
