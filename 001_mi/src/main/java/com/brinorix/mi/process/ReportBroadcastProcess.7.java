package com.brinorix.mi.process;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.manager.EventManager;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.BroadcastProcessResult;
import com.brinorix.mi.util.BroadcastResult;
import com.brinorix.mi.util.BroadcastResultType;
import com.brinorix.mi.util.EmailBroadcastResult;
import com.brinorix.mi.util.ReportBroadcastThreadCallback;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.pool.context.interfaces.ConnectionContext;
import com.brinorix.process.TextProcess;
import com.brinorix.report.ReportContext;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.Email;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.LanguageInfoImpl;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.servlet.ServletContext;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;

/**
 * Runs a broadcast report for one subject at a time and fills the results list and email map
 * passed in by the caller. Also sends storyboard broadcasts.
 */
public class ReportBroadcastProcess implements ReportBroadcastThreadCallback {
    static Category log = Logger.getLogger(ReportBroadcastProcess.class.getName());

    /**
     * This will run the report with the given subject, and build the email for the given
     *  recipient. It stops if the report fails to run or the delivery rules don't match.
     *
     * @param subject - the person/group to run the report with
     * @param personMode - whether the report is being run for a person or a group
     * @param results - the results which will get populated after the thread finishes
     * @param emails - the emails which will get populated after the thread finishes
     */
    public void reportRunThread(ReportBroadcastBean broadcast, PersonSearchBean subject, ReportWrapperBean report, boolean personMode,
                                List<BroadcastResult> results, Map<PersonSearchBean, Email> emails, Integer ipOrg,
                                PersonSearchBean recipient, boolean useRecipient, String prefixUrl, String runKey, ServletContext servletContext,
                                boolean filterRelatedReports, String externalRunUrl, ConnectionContext connectionContext)
    {
        String subjectType = null;
        Integer ipSubject = null;

        String chosenLanguage = null;

        String loadDataChecker = null;
        String subRunKey = null;

        // The unfiltered related-report list is kept here so it can be put back once the email has
        // been built with the filtered list.
        ArrayList rabList = report.getRabList();

        DBAction action = null;
        // Any exception below is only printed. The subject then has no entry in either results or
        // emails.
        try {
            // Create a new DBAction for this thread
            action = new DBAction();

            // If running subscription in person mode, the report always runs as a person
            if (personMode) {
                // If the subject is a person, run the report for them
                if ("PERSON".equals(subject.getSubjectType())) {
                    subjectType = "PERSON";
                    ipSubject = subject.getIpPerson();

                // If the use recipients profile flag is on, we run the report with the recipient assigned to the subscription
                } else if (useRecipient) {
                    subjectType = "PERSON";
                    ipSubject = recipient.getIpPerson();
                    
                // Otherwise, use the last modifier
                } else {
                    subjectType = "PERSON";
                    ipSubject = broadcast.getIpLastModifier();
                }

            // If this is a group subscription, run the report with the group
            } else {
                subjectType = subject.getSubjectType();
                ipSubject = subject.getIpPerson();
            }

            // No DBAction is held while the report and its codisplay reports run. A new one is
            // opened afterwards for the delivery-rule check, and again for building the email.
            action.disconnect();
            action = null;

            // Work out the language to run the report in
            boolean useLanguages = TranslationProcess.getMultiLanguage(ipOrg);
            // The language is looked up from the subject's own type, not from subjectType. A group
            // subject run in person mode therefore gets no preferred language, and chosenLanguage
            // stays null.
            if ("PERSON".equals(subject.getSubjectType())) {
                chosenLanguage = TranslationProcess.getPreferredLanguage(subject.getIpPerson());
            }

            // cid: is the MIME content-ID scheme, so images in the output point at parts attached
            // to the email rather than at a server URL.
            report.setImagePrefix("cid:");
            
            LanguageInfoImpl languageInfo = new LanguageInfoImpl(chosenLanguage, useLanguages);
            // Now we have all the information, run the report
            String errorCode = MIReportGeneratorProcess.runReport(report, ipSubject, subjectType, true, true, false,
                    Const.UNO, ipOrg, false, runKey, true, ReportRunner.RunMode.Broadcast, languageInfo, connectionContext, loadDataChecker);
            // Two separate failure signals are checked: a non-null error code from the run, and a
            // run error left on the report. Both record REPORT_RUN_ERROR with the report's run
            // error.
            if (errorCode != null) {
                // Add a result on error, setting success to false
                results.add(new EmailBroadcastResult(BroadcastResultType.REPORT_RUN_ERROR, report.getRunError(), null, subject));

                // Exit since the report hasn't run properly
                return;
            }

            if (ReportWrapperBean.RunError.RUN_NOERROR != report.getRunError()) {
                // Add a result on error, setting success to false
                results.add(new EmailBroadcastResult(BroadcastResultType.REPORT_RUN_ERROR, report.getRunError(), null, subject));

                // Exit since the report hasn't run properly
                return;
            }

            action = new DBAction();

            // Check delivery rules to make sure the broadcast should still be sent
            boolean rulesMatched = checkDeliveryRules(action, report, broadcast);

            // If the rules didn't match, skip this user
            if (!rulesMatched) {
                log.info("Delivery rules didn't match, skipping this user");
                // Add a result if the rules don't match, setting success to false
                results.add(new EmailBroadcastResult(BroadcastResultType.DELIVERY_RULES_NOT_MATCHED, subject));

                // Exit since the broadcast shouldn't be sent
                return;
            }

            // Remove rabs to which the recipient does not have access
            ArrayList filteredRabList = new ArrayList();
            // With filterRelatedReports off, this list stays empty and no related reports are
            // kept. With it on, SUBQUERY links are always kept. CODISPLAY and CODISPLAYFILTER
            // links are kept only when hasReportAccess passes for the subject, and any other type
            // is dropped.
            if (filterRelatedReports) {
                ReportAssociateBean rab;
                for (Iterator j = rabList.iterator(); j.hasNext();) {
                    rab = (ReportAssociateBean) j.next();
                    if ("SUBQUERY".equals(rab.getRltshpTypeCode())) {
                        filteredRabList.add(rab);
                    } else if ("CODISPLAY".equals(rab.getRltshpTypeCode()) || "CODISPLAYFILTER".equals(rab.getRltshpTypeCode())) {
                        if (hasReportAccess(action, subject, (ReportWrapperBean) report.getRelatedReports().get(rab.getChildReportId()))) {
                            filteredRabList.add(rab);
                        }
                    }
                }
            }

            report.setRabList(filteredRabList);

            action.disconnect();
            action = null;

            // Run the report's codisplay reports
            subRunKey = MIReportGeneratorProcess.runCodisplayReports(report, ipSubject, subjectType, true, true, Const.UNO, ipOrg, false, runKey, null, true, languageInfo, connectionContext,
                    loadDataChecker);
            // A non-null key means a codisplay report did not run. This path returns without
            // adding a result or an email.
            if (subRunKey != null) {
                // Exit since the report hasn't run properly
                return;
            }

            ReportContext reportContext = MIReportGeneratorProcess.buildReportContextForRun(report, ipSubject, subjectType, true, true, false,
                    Const.UNO, ipOrg, false, runKey, true, ReportRunner.RunMode.Broadcast, languageInfo, connectionContext, loadDataChecker);

            // Send the email
            action = new DBAction();

            // The email is stored under the subject, so a later put for an equal subject replaces
            // this one.
            emails.put(subject, createReportEmail(action, broadcast, ipOrg, reportContext, subject, prefixUrl, recipient, servletContext, Const.UNO, externalRunUrl));

            report.setRabList(rabList);

        } catch(Exception e) {
            // Print the error and give up on this recipient
            e.printStackTrace();
        } finally {
            if (action != null) {
                try { 
                    action.disconnect(); 
                } catch(Exception e) { 
                    e.printStackTrace(); 
                }
            }
            action = null;
        }
    }

    /**
     * Emails the given storyboard to the given persons.
     *
     * @param storyboard - the storyboard
     * @param recipients - the list of persons to email
     * @param body - the optional body text to add to the email
     * @param subjectUser - the user who owns the broadcast
     */
    private static BroadcastProcessResult emailReportWithAccess2(StoryboardObject storyboard, ReportBroadcastBean broadcast, Collection<PersonSearchBean> recipients, String body, PersonSearchBean subjectUser, ServletContext servletContext, String design, boolean abortOnFail, Integer ipOrg, Integer currentPerson, DBAction action) throws ActionErrorsException {
        log.debug("Entering emailReportWithAccess()");
        StoryboardProcess bo = new StoryboardProcess();
        Integer sendType = Const.UNO;
        int rs = 0;

        try {
            // Support an action already in progress.
            if (action != null) {
                // rs is 1 when the caller passed in an action. In that case this method neither
                // commits nor disconnects it.
                rs++;
            }
            if (rs == 0) {
                action = new DBAction();
            }

            // Recipients are de-duplicated by email address. For example, a group recipient
            // followed by a PERSON recipient at the same address leaves only the PERSON. Two
            // PERSON recipients at one address leave the later one. Recipients without an address
            // all share the single null key of the HashMap.
            Map<String, PersonSearchBean> recipientMap = new HashMap<String, PersonSearchBean>();
            PersonSearchBean recipientTmp = null;
            for (PersonSearchBean recipient : recipients) {
                recipientTmp = recipientMap.get(recipient.getEmailAddress());
                // A PERSON recipient replaces an earlier recipient with the same address;
                // otherwise the first recipient with that address is kept.
                if (recipientTmp != null && "PERSON".equals(recipient.getSubjectType()))
                    recipientTmp = null;
                if (recipientTmp == null)
                    recipientMap.put(recipient.getEmailAddress(), recipient);

            }

            recipients = recipientMap.values();

            List<BroadcastResult> results = new ArrayList<BroadcastResult>();

            Map<PersonSearchBean, Email> emails = new HashMap<PersonSearchBean, Email>();
            boolean success = true;

            // Build the external run URL
            String validateUrl = bo.getExternalRunURL(storyboard.getStoryboardBean().getStoryboardUUID(), Const.UNO, storyboard.getStoryboardBean().getIpOrg());

            for (PersonSearchBean recipient : recipients) {
                emails.put(recipient, createStoryboardEmail(action, broadcast, currentPerson, storyboard, recipient, body, subjectUser, servletContext, sendType, validateUrl));
            }

            Integer textId = null;
            BroadcastResult result = null;
            // Emails are sent in HashMap key order, not in the order the recipients were passed
            // in. With abortOnFail, the input order therefore does not decide which recipients
            // were sent before a failure.
            for (PersonSearchBean recipient : emails.keySet()) {
                Email email = emails.get(recipient);

                result = sendStoryboardBroadcastEmail(email, action, storyboard.getStoryboardBean(), recipient, subjectUser, broadcast, ipOrg);
                if (!result.isSuccess()) {
                    success = false;
                }
                results.add(result);
                
                // Stop at the first failure when aborting on failure
                if (abortOnFail && !success) break;

                // Create an event to show this storyboard being emailed
                if (!abortOnFail && result.isSuccess()) {
                    // Create a text entry for the message, once for all recipients
                    if (textId == null) {
                        TextProcess textProcess = new TextProcess();
                        TextEntityBean textEntity = new TextEntityBean();

                        textEntity.setSourceId(broadcast.getBroadcastId());
                        textEntity.setSourceTypeCode("RPTBROADCAST");
                        textEntity.setIpOrg(Const.UNO);
                        textEntity.setTextTypeCode("EMAIL");
                        textEntity.setSubjectLine(broadcast.getSubjectLine());
                        // Stored subject lines are capped at 256 characters, so a 300-character
                        // subject is saved as its first 256.
                        if (textEntity.getSubjectLine().length() > 256) textEntity.setSubjectLine(textEntity.getSubjectLine().substring(0, 256));
                        textEntity.setAccessCode("OPEN");

                        // A null return from saveText is taken as success, and the new text id is
                        // reused by every later event. Otherwise textId stays null and the next
                        // successful recipient tries to save the text again.
                        if (textProcess.saveText(action, null, broadcast.getBodyText(), textEntity) == null) textId = textEntity.getTextId();
                    }

                    List<KeyValuePair> params = new ArrayList<KeyValuePair>();
                    params.add(new KeyValuePair("storyboardId", storyboard.getStoryboardBean().getStoryboardId()));
                    params.add(new KeyValuePair("storyboardName", storyboard.getStoryboardBean().getTitle()));
                    params.add(new KeyValuePair("broadcastId", broadcast.getBroadcastId()));
                    params.add(new KeyValuePair("subject", broadcast.getSubjectLine()));
                    params.add(new KeyValuePair("recipientType", recipient.getSubjectType()));
                    // In the event, EMAIL recipients are identified by address and all other types
                    // by ipPerson.
                    if ("EMAIL".equals(recipient.getSubjectType())) {
                        params.add(new KeyValuePair("emailAddress", recipient.getEmailAddress()));
                    } else {
                        params.add(new KeyValuePair("ipPerson", recipient.getIpPerson()));
                    }

                    EventManager.createEvent(action, "STORYBOARD", "RPTBROADCASTSENT", params, recipient.getIpPerson(), textId, broadcast.getBroadcastId(), null, storyboard.getStoryboardBean().getStoryboardId());
                }
            }

            // Because the loop breaks at the first failed send when aborting on failure, a
            // successful last result here means every recipient was sent. So this single
            // EMAILEDSTORYBOARD event is written only for a fully successful send, and
            // per-recipient events are written only when not aborting on failure.
            if (abortOnFail && result.isSuccess()) {
                List<KeyValuePair> params = new ArrayList<KeyValuePair>();
                params.add(new KeyValuePair("storyboardId", storyboard.getStoryboardBean().getStoryboardId()));
                params.add(new KeyValuePair("storyboardName", storyboard.getStoryboardBean().getTitle()));
                params.add(new KeyValuePair("broadcastId", broadcast.getBroadcastId()));
                params.add(new KeyValuePair("subject", broadcast.getSubjectLine()));

                EventManager.createEvent(action, "STORYBOARD", "EMAILEDSTORYBOARD", params, subjectUser.getIpPerson(), storyboard.getStoryboardId(), broadcast.getBroadcastId(), null, storyboard.getStoryboardBean().getStoryboardId());
            }

            // Commit only when this method opened the action. A caller-supplied action is left for
            // the caller to commit.
            if (rs==0)
                action.commit();

            log.debug("emailReportWithAccess() completed successfully");
            return new BroadcastProcessResult(success, results);

        } catch (ActionErrorsException e) {
            throw e;
        } catch(Exception e) {
            log.error("Error sending report: " + e, e);
            return new BroadcastProcessResult(false);
        } finally {
            try {
                if (rs == 0  && action != null)
                    action.disconnect();
            } catch (Exception e) {
                log.error(e, e);
            }
        }
    }


    /**
     * Report emails carry a report context and no storyboard. createStoryboardEmail below does the
     * reverse.
     */
    private static Email createReportEmail(DBAction action, ReportBroadcastBean broadcast, Integer ipOrg, ReportContext reportContext, PersonSearchBean subscriptionPs, String body, PersonSearchBean recipientPs, ServletContext servletContext, Integer currentPerson, String externalUrl) throws Exception {
        return createBroadcastEmail(action, broadcast, ipOrg, reportContext, subscriptionPs, body, recipientPs, servletContext, currentPerson, externalUrl, null);
    }

    private static Email createStoryboardEmail(DBAction action, ReportBroadcastBean broadcast, Integer ipOrg, StoryboardObject storyboardObject, PersonSearchBean recipientPs, String body, PersonSearchBean subscriptionPs, ServletContext servletContext, Integer currentPerson, String externalUrl) throws Exception {
        return createBroadcastEmail(action, broadcast, ipOrg, null, recipientPs, body, subscriptionPs, servletContext, currentPerson, externalUrl, storyboardObject);
    }

}
