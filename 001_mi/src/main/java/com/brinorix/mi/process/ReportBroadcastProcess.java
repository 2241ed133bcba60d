package com.brinorix.mi.process;
import com.brinorix.data.ScheduleWrapperBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.ip.manager.AccessGroupManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportBroadcastRecipientBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportAssociateFieldManager;
import com.brinorix.mi.manager.ReportAssociateManager;
import com.brinorix.mi.manager.ReportBroadcastManager;
import com.brinorix.mi.manager.ReportBroadcastRecipientManager;
import com.brinorix.mi.manager.ReportFilterManager;
import com.brinorix.mi.manager.ReportInstanceManager;
import com.brinorix.mi.util.ReportBroadcastThreadCallback;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.web.service.ScheduleRecord;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.DSTCache;
import com.brinorix.util.DateStr;
import com.brinorix.util.SublistIterator;
import com.brinorix.util.i4DateTime;
import java.sql.Date;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Loads and sets up report broadcasts and subscriptions.
 *
 */
public class ReportBroadcastProcess implements ReportBroadcastThreadCallback {

    /** Handle to the log4j logger */
    static Category log = Logger.getLogger(ReportBroadcastProcess.class.getName());

    private int activeThreads = 0;

    public static ActionErrors loadBroadcast(MIForm theForm) {
        ActionErrors errors = null;
        DBAction mgrDB = null;
        log.debug("Entering loadBroadcast()");

        try {
            mgrDB = new DBAction();
            List<ReportFilterBean> filters = new ArrayList<ReportFilterBean>();

            // The shared connection is used for filters too. The list is set on the form before
            // the error check, so after a failed load the form still gets a list, empty unless
            // some rows were added.
            errors = ReportBroadcastProcess.loadBroadcastFilters(mgrDB, theForm.getBroadcast(), filters);
            theForm.setDeliveryRules(filters);

            if (null != errors) {
                return errors;
            }

            ReportBroadcastRecipientManager rbrManager = new ReportBroadcastRecipientManager();
            ReportInstanceManager rimgr = new ReportInstanceManager();
            new PersonManager();
            new AccessGroupManager();

            ReportBroadcastBean rbBean = theForm.getBroadcast();
            ArrayList<ReportBroadcastRecipientBean> recipients =
                rbrManager.selectReportBroadcastRecipients(mgrDB, rbBean.getBroadcastId());

            ReportInstanceBean bookmark = null;
            if ("REPORT".equals(rbBean.getFilterSourceCode())) {
                ReportWrapperBean recipientSource = new ReportWrapperBean();
                MIReportProcess.loadReport(null, rbBean.getDataFilterId(), recipientSource);
                theForm.setRecipientReport(recipientSource);
            } else if ("LIST".equals(rbBean.getRecipientSourceCode())) {
                // A data filter id of null or Const.ZERO means no bookmark. An id whose report
                // instance no longer exists is cleared on the bean, so later saves do not keep a
                // dangling reference.
                if ((null != rbBean.getDataFilterId()) && (!Const.ZERO.equals(rbBean.getDataFilterId()))) {
                    bookmark = rimgr.selectReportInstance(mgrDB, rbBean.getDataFilterId());
                    if (null == bookmark) {
                        rbBean.setDataFilterId(null);
                    }
                }
            }

            // The bookmark stays null unless the LIST branch found a matching report instance.
            theForm.setBroadcastBookmark(bookmark);
            loadRecipientNames(mgrDB, recipients);
            theForm.setRecipients(recipients);
            loadReportAssociates(mgrDB, rbBean);

        } catch (Exception e) {
            // Failures are reported through the returned ActionErrors rather than thrown. The
            // finally block still disconnects.
            log.error("Error: " + e);
            e.printStackTrace();
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            return errors;
        } finally {
            try {
                if (null != mgrDB) {
                    mgrDB.disconnect();
                    mgrDB = null;
                }
            } catch (Exception e1) {
                log.error(e1);
                mgrDB = null;
            }
        }

        log.debug("loadBroadcast() completed successfully");

        return null;
    }

    public static void loadRecipientNames(DBAction mgrDB, List<ReportBroadcastRecipientBean> recipients)
        throws ActionErrorsException {
        // A connection passed in by the caller is used as is and left open for the caller to
        // close. Only a connection opened here is disconnected in the finally block.
        boolean usedExternalMgr = (null != mgrDB);

        try {
            if (!usedExternalMgr) {
                mgrDB = new DBAction();
            }

            PersonManager prsnMgr = new PersonManager();
            AccessGroupManager agManager = new AccessGroupManager();
            // Sets drop duplicate ids, so a person or group listed more than once is looked up
            // only once.
            Set<Integer> prids = new HashSet<Integer>();
            Set<Integer> gids = new HashSet<Integer>();
            ReportDefinitionCache defCache = ReportDefinitionCache.getInstance();

            // First pass: report and email recipients get their description directly. Person and
            // group ids are only collected here so their names can be fetched in bulk afterwards.
            // Other type codes keep their existing description.
            for (ReportBroadcastRecipientBean recipient : recipients) {
                if ("REPORT".equals(recipient.getRecipientTypeCode())
                    || "REPORTFILTER".equals(recipient.getRecipientTypeCode())) {
                    ReportHeaderBean header;
                    // A cached report definition is preferred over a database read. If no header
                    // is found, the description is left unchanged.
                    if (defCache.reportIsCached(recipient.getRecipientId())) {
                        header = defCache.getReportDefinition(mgrDB, recipient.getRecipientId()).getReportHeader();
                    } else {
                        header = MIReportProcess.loadReportHeader(mgrDB, recipient.getRecipientId());
                    }
                    if (null != header) {
                        recipient.setDescription(header.getReportName());
                    }
                } else if ("PERSON".equals(recipient.getRecipientTypeCode())) {
                    prids.add(recipient.getRecipientId());
                } else if ("GROUP".equals(recipient.getRecipientTypeCode())) {
                    gids.add(recipient.getRecipientId());
                } else if ("EMAIL".equals(recipient.getRecipientTypeCode())) {
                    recipient.setDescription(recipient.getEmailAddress());
                }
            }

            // look up person and group names in batches of 20 ids
            Map nameMap = new HashMap();
            Map groupNameMap = new HashMap();
            for (Iterator it = new SublistIterator(prids, 20).iterator(); it.hasNext();) {
                List batch = (List) it.next();
                nameMap.putAll(prsnMgr.selectFullNames(mgrDB, batch));
            }
            for (Iterator it = new SublistIterator(gids, 20).iterator(); it.hasNext();) {
                List batch = (List) it.next();
                groupNameMap.putAll(agManager.selectGroupNames(mgrDB, batch));
            }

            // Second pass: an id missing from the lookup result gets a null description, because
            // Map.get returns null for an absent key.
            for (ReportBroadcastRecipientBean recipient : recipients) {
                if ("PERSON".equals(recipient.getRecipientTypeCode())) {
                    recipient.setDescription((String) nameMap.get(recipient.getRecipientId()));
                } else if ("GROUP".equals(recipient.getRecipientTypeCode())) {
                    recipient.setDescription((String) groupNameMap.get(recipient.getRecipientId()));
                }
            }

        } catch (ActionErrorsException e) {
            throw e;
        } catch (Exception e) {
            log.error("Error: " + e, e);
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"), e);
        } finally {
            try {
                if (!usedExternalMgr && (null != mgrDB)) {
                    mgrDB.disconnect();
                    mgrDB = null;
                }
            } catch (Exception e1) {
                log.error("Error: " + e1, e1);
                mgrDB = null;
            }
        }
    }

    /**
     * Returns null both when no broadcast has this id and when loading fails, so callers cannot
     * tell the two cases apart.
     */
    public static ReportBroadcastBean loadBroadcast(Integer broadcastId) {
        DBAction mgrDB = null;
        log.debug("Entering loadBroadcast()");

        try {

            mgrDB = new DBAction();

            ReportBroadcastManager rbrManager = new ReportBroadcastManager();
            ReportBroadcastBean rbBean = rbrManager.selectReportBroadcast(mgrDB, broadcastId);

            if (null == rbBean) {
                log.warn("Failed to load report broadcast: " + broadcastId);
                return rbBean;
            }

            loadReportAssociates(mgrDB, rbBean);

            return rbBean;

        } catch (Exception e) {
            log.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));

        } finally {
            try {
                if (null != mgrDB) {
                    mgrDB.disconnect();
                    mgrDB = null;
                }
            } catch (Exception e1) {
                log.error(e1);
                mgrDB = null;
            }
        }

        log.debug("loadBroadcast() completed successfully");
        return null;
    }

    /**
     * Associates are loaded only for the REPORT recipient source. Otherwise the bean is left
     * untouched. Associate fields are read only when an associate exists.
     */
    public static void loadReportAssociates(DBAction mgrDB, ReportBroadcastBean rbBean) throws Exception {

        if ("REPORT".equals(rbBean.getRecipientSourceCode())) {
            ReportAssociateFieldManager assocFieldMan = new ReportAssociateFieldManager();
            ReportAssociateManager assocMan = new ReportAssociateManager();

            // broadcast-specific associate
            rbBean.setReportAssociate(assocMan.selectReportAssociateForBroadcast(mgrDB, rbBean.getBroadcastId(), rbBean
                    .getReportId()));
            if (null != rbBean.getReportAssociate()) {
                rbBean.setReportAssociateFields(assocFieldMan.selectFieldsByAssociation(mgrDB, rbBean
                        .getReportAssociate().getAssociationId()));
            }
        }
    }

    /**
     * Returns null on success and ActionErrors on failure. Results are appended to the caller's
     * list, which is never cleared here.
     */
    public static ActionErrors loadBroadcastFilters(DBAction mgrDB, ReportBroadcastBean rbBean,
        List<ReportFilterBean> filters) {
        ActionErrors errors = null;
        boolean usedExternalMgr = (null != mgrDB);
        log.debug("Entering loadBroadcastFilters()");

        try {
            if (!usedExternalMgr) {
                mgrDB = new DBAction();
            }

            ReportFilterManager filterManager = new ReportFilterManager();
            filters.addAll(filterManager.selectBroadcastFilters(mgrDB, rbBean.getReportId(), rbBean.getBroadcastId()));

        } catch (Exception e) {
            log.error("Error: " + e);
            e.printStackTrace();
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            return errors;
        } finally {
            try {
                if (!usedExternalMgr && (null != mgrDB)) {
                    mgrDB.disconnect();
                    mgrDB = null;
                }
            } catch (Exception e1) {
                log.error(e1);
                mgrDB = null;
            }
        }

        log.debug("loadBroadcastFilters() completed successfully");

        return null;
    }

    /**
     * Returns null when the person has no entry in the report's subscription map, and also on any
     * failure. The failure is logged but not passed back.
     */
    public static ScheduleRecord loadSubscription(DBAction mgrDB, ReportWrapperBean rootBean, Integer prsnId) {
        ActionErrors errors = null;

        boolean usedExternalMgr = (null != mgrDB);
        log.debug("Entering loadSubscription()");

        ReportBroadcastBean rbBean = (ReportBroadcastBean) rootBean.getSubscriptionMap().get(prsnId);

        if (null == rbBean) {
            return null;

        }

        try {
            if (!usedExternalMgr) {
                mgrDB = new DBAction();
            }

            ScheduleRecord subScheduleRecord = new ScheduleRecord();
            ReportBroadcastRecipientManager rbrManager = new ReportBroadcastRecipientManager();
            TaskScheduleManager tsMgr = new TaskScheduleManager();
            List<ReportBroadcastRecipientBean> recipients =
                rbrManager.selectReportBroadcastRecipients(mgrDB, rbBean.getBroadcastId());

            ReportBroadcastRecipientBean recipient = null;

            // recipient is reset on every miss, so after the loop it is non-null only when a
            // PERSON row for this person was found.
            for (int i = 0; i < recipients.size(); i++) {
                recipient = (ReportBroadcastRecipientBean) recipients.get(i);
                if ("PERSON".equals(recipient.getRecipientTypeCode()) && prsnId.equals(recipient.getRecipientId())) {
                    break;
                }
                recipient = null;
            }

            if (null == recipient) {
                throw new Exception("Missing ReportBroadcastRecipient record");
            }

            List<TaskScheduleBean> taskSched =
                tsMgr.selectTaskSchedules(mgrDB, "BROADCAST", "BROADCASTID", rbBean.getBroadcastId());

            if (0 == taskSched.size()) {
                throw new Exception("Missing TaskSchedule record");
            }

            // When several schedules exist for the broadcast, only the first one is used.
            TaskScheduleBean sched = (TaskScheduleBean) taskSched.get(0);

            subScheduleRecord.setBodyText(rbBean.getBodyText());
            subScheduleRecord.setSubject(rbBean.getSubjectLine());
            subScheduleRecord.setFormat(rbBean.getBroadcastCode());
            subScheduleRecord.setFrequencyCode(sched.getFrequencyCode());
            subScheduleRecord.setFrequencyTypeCode(sched.getFrequencyTypeCode());
            subScheduleRecord.setFrequencyUnit(sched.getFrequencyUnit());
            subScheduleRecord.setRecipient(prsnId);
            subScheduleRecord.setAdvancedTime(sched.getScheduledLocalRunTime());
            subScheduleRecord.setAdvancedTimezoneCode(sched.getLocalTimezoneCode());

            return subScheduleRecord;

        } catch (Exception e) {
            log.error("Error: " + e);
            e.printStackTrace();
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            return null;
        } finally {
            try {
                if (!usedExternalMgr && (null != mgrDB)) {
                    mgrDB.disconnect();
                    mgrDB = null;
                }
            } catch (Exception e1) {
                log.error(e1);
                mgrDB = null;
            }
        }
    }

    /**
     * Fills the form with the current person's recipient row, the broadcast schedule, and the day
     * of week or minute interval derived from that schedule.
     */
    public static ActionErrors loadSubscription(MIForm theForm) {
        ActionErrors errors = null;
        DBAction mgrDB = null;
        log.debug("Entering loadSubscription()");

        try {
            mgrDB = new DBAction();
            ReportBroadcastRecipientManager rbrManager = new ReportBroadcastRecipientManager();
            TaskScheduleManager tsMgr = new TaskScheduleManager();
            ReportBroadcastBean rbBean = theForm.getBroadcast();

            ArrayList<ReportBroadcastRecipientBean> recipients =
                rbrManager.selectReportBroadcastRecipients(mgrDB, rbBean.getBroadcastId());

            ReportBroadcastRecipientBean recipient = null;

            for (int i = 0; i < recipients.size(); i++) {
                recipient = (ReportBroadcastRecipientBean) recipients.get(i);
                if ("PERSON".equals(recipient.getRecipientTypeCode())
                    && theForm.getIpPerson().equals(recipient.getRecipientId())) {
                    break;
                }
                recipient = null;
            }

            if (null == recipient) {
                throw new Exception("Missing ReportBroadcastRecipient record");
            }

            theForm.setRecipient(recipient);

            ArrayList<TaskScheduleBean> taskSched =
                tsMgr.selectTaskSchedules(mgrDB, "BROADCAST", "BROADCASTID", rbBean.getBroadcastId());

            if (0 == taskSched.size()) {
                throw new Exception("Missing TaskSchedule record");
            }

            TaskScheduleBean sched = (TaskScheduleBean) taskSched.get(0);
            theForm.setSchedule(sched);

            // Cleared first so values left over from an earlier form use do not survive when the
            // schedule type does not set them.
            theForm.setDayOfWeek(null);
            theForm.setMinutes(0);

            if (("WEEKLY".equals(sched.getFrequencyTypeCode())) || ("FORTNIGHTLY".equals(sched.getFrequencyTypeCode()))) {
                if (null != sched.getFrequencyUnit()) {
                    // For WEEKLY and FORTNIGHTLY, frequency unit 0 to 6 maps to Sunday through
                    // Saturday. Any other value leaves dayOfWeek null.
                    switch (sched.getFrequencyUnit()) {
                        case 0:
                            theForm.setDayOfWeek("SUNDAY");
                            break;
                        case 1:
                            theForm.setDayOfWeek("MONDAY");
                            break;
                        case 2:
                            theForm.setDayOfWeek("TUESDAY");
                            break;
                        case 3:
                            theForm.setDayOfWeek("WEDNESDAY");
                            break;
                        case 4:
                            theForm.setDayOfWeek("THURSDAY");
                            break;
                        case 5:
                            theForm.setDayOfWeek("FRIDAY");
                            break;
                        case 6:
                            theForm.setDayOfWeek("SATURDAY");
                            break;
                    }
                }
            } else if (("MINUTES".equals(sched.getFrequencyTypeCode())) && (null != sched.getFrequencyUnit())) {
                // For MINUTES schedules, the frequency unit is copied as the minute count.
                theForm.setMinutes(sched.getFrequencyUnit().intValue());
            }

        } catch (Exception e) {
            log.error("Error: " + e);
            e.printStackTrace();
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            return errors;
        } finally {
            try {
                if (null != mgrDB) {
                    mgrDB.disconnect();
                    mgrDB = null;
                }
            } catch (Exception e1) {
                log.error(e1);
                mgrDB = null;
            }
        }

        log.debug("loadSubscription() completed successfully");
        return null;
    }


    /**
     * Prepares the subscription form for the current person. An existing, unexpired subscription
     * is reloaded from the database; otherwise defaults for a new one are built. Returns null on
     * success.
     */
    public static ActionErrors setupSubscription(MIForm theForm, SessionBean mySess, ReportWrapperBean rootBean) {
        ActionErrors errors = null;
        DBAction mgrDB = null;
        log.debug("Entering setupSubscription()");
        TranslationCache ru = TranslationCache.getInstance(mySess);
        try {
            mgrDB = new DBAction();
            ReportBroadcastManager rbMgr = new ReportBroadcastManager();
            ReportBroadcastRecipientManager rbrMgr = new ReportBroadcastRecipientManager();
            ReportInstanceManager rbBookmarkMgr = new ReportInstanceManager();
            TaskScheduleManager tschedMgr = new TaskScheduleManager();

            // Subscriptions are keyed by person id in the report's subscription map.
            ReportBroadcastBean rbBean = (ReportBroadcastBean) rootBean.getSubscriptionMap().get(theForm.getIpPerson());
            ReportBroadcastRecipientBean rbrBean = null;
            DateStr subStart = null;
            DateStr subEnd = null;
            boolean subOngoing = false;
            ReportInstanceBean bookmark = null;
            ScheduleWrapperBean subSchedule = null;

            if (null != rbBean) {
                // Re-read from the database so the form reflects the stored broadcast rather than
                // the copy held in the map.
                rbBean = rbMgr.selectReportBroadcast(mgrDB, rbBean.getBroadcastId());

                Date today = i4DateTime.getCurrentDate("GMT");

                // drop subscriptions that have already expired
                if (rbBean.getEndDate().compareTo(today) < 0) {
                    rbBean = null;
                }

                // Keeps the map in step: an expired subscription is removed, and a live one
                // replaces the cached bean with the fresh copy.
                if (null == rbBean) {
                    rootBean.getSubscriptionMap().remove(theForm.getIpPerson());
                } else {
                    rootBean.getSubscriptionMap().put(theForm.getIpPerson(), rbBean);
                }
            }

            if (null != rbBean) {
                TaskScheduleBean tschedBean;

                subStart = new DateStr(rbBean.getStartDate());
                Date dbEnd = rbBean.getEndDate();

                // A null end date or Const.HIGH_DATE means the subscription has no end. subEnd
                // then stays null.
                if ((null == dbEnd) || (Const.HIGH_DATE.equals(dbEnd))) {
                    subOngoing = true;
                } else {
                    subEnd = new DateStr(rbBean.getEndDate());
                }

                ArrayList<ReportBroadcastRecipientBean> rbrBeans =
                    rbrMgr.selectReportBroadcastRecipients(mgrDB, rbBean.getBroadcastId());

                for (ReportBroadcastRecipientBean tmpBean : rbrBeans) {
                    if ("PERSON".equals(tmpBean.getRecipientTypeCode())
                        && theForm.getIpPerson().equals(tmpBean.getRecipientId())) {
                        rbrBean = tmpBean;
                        break;
                    }
                }

                if (null == rbrBean) {
                    throw new Exception("Missing ReportBroadcastRecipient record");
                }

                ArrayList<TaskScheduleBean> tscheds =
                    tschedMgr.selectTaskSchedules(mgrDB, "BROADCAST", "BROADCASTID", rbBean.getBroadcastId());

                if (0 == tscheds.size()) {
                    throw new Exception("Missing TaskSchedule record");
                }

                tschedBean = (TaskScheduleBean) tscheds.get(0);
                subSchedule = new ScheduleWrapperBean(tschedBean);


                // Same bookmark rule as in loadBroadcast: an id whose report instance is missing
                // is cleared.
                if ((null != rbBean.getDataFilterId()) && (!Const.ZERO.equals(rbBean.getDataFilterId()))) {
                    bookmark = rbBookmarkMgr.selectReportInstance(mgrDB, rbBean.getDataFilterId());
                    if (null == bookmark) {
                        rbBean.setDataFilterId(null);
                    }
                }
            } else {
                GregorianCalendar subEndCal;
                rbBean = new ReportBroadcastBean();
                rbBean.setSubjectLine(ru.getReportName(rootBean.getReportHeader().getPublishUUID(), rootBean
                        .getReportHeader().getReportName()));

                rbBean.setFileName(rootBean.getReportHeader().getReportName());
                rbBean.setRequestTypeCode("SUBSCRIBE");
                rbBean.setBroadcastTypeCode("EMAIL");
                rbBean.setBroadcastCode("HTML");
                rbBean.setDeliveryRuleTypeCode("NO");
                rbBean.setStatusNotificationCode("NO");
                rbBean.setRecipientSourceCode("LIST");
                rbBean.setReportId(rootBean.getReportHeader().getReportId());

                // New subscriptions start today in the user's local time zone and end one year
                // later on the same calendar day. GregorianCalendar turns 29 February into 28
                // February when adding the year.
                GregorianCalendar cal =
                    new GregorianCalendar(TimeZone.getTimeZone(DSTCache.getJavaTimeZoneID(mySess
                            .getUserLocalTimeZoneCode())));
                subStart = new DateStr(cal);

                // cal is shifted in place, so subStart must be taken before this add.
                cal.add(GregorianCalendar.YEAR, 1);
                subEndCal = cal;
                // A new subscription is marked ongoing even though a one-year end date is also
                // prepared.
                subOngoing = true;
                subEnd = new DateStr(subEndCal);

                rbrBean = new ReportBroadcastRecipientBean();
                rbrBean.setRecipientId(mySess.getPrsnBean().getIpPerson());
                rbrBean.setRecipientTypeCode("PERSON");
                rbrBean.setSubscriptionCode("OPTIONAL");

                TaskScheduleBean tschedBean = new TaskScheduleBean();
                tschedBean.setIpOrg(mySess.getPersonSearchIpOrg());
                tschedBean.setScheduleSubjectCode("BROADCAST");
                tschedBean.setScheduleUnitCode("BROADCASTID");
                tschedBean.setScheduleIsOn(Boolean.TRUE);
                tschedBean.setLocalTimezoneCode(rootBean.getSource().getLocalTimezoneCode());

                // The wrapper is built around tschedBean, and frequency fields are set on the bean
                // afterwards. New subscriptions default to weekly, Saturday, start time fields 17,
                // 30, 0.
                subSchedule = new ScheduleWrapperBean(tschedBean);
                tschedBean.setFrequencyTypeCode("WEEKLY");
                subSchedule.setDayOfWeek("SATURDAY");
                subSchedule.getStartTime().set(17, 30, 0, null);
                subSchedule.setMinutes(30);
                tschedBean.setFrequencyUnit(new Integer(1));

            }


            // Filters are loaded on the shared connection for both existing and new subscriptions.
            ArrayList<ReportFilterBean> filters = new ArrayList<ReportFilterBean>();
            errors = ReportBroadcastProcess.loadBroadcastFilters(mgrDB, rbBean, filters);
            if (errors != null) {
                return errors;
            }

            // Form fields are written only after every lookup has succeeded, so a failure leaves
            // the form's subscription state as it was.
            theForm.setSubRbb(rbBean);
            theForm.setSubStart(subStart);
            theForm.setSubEnd(subEnd);
            theForm.setSubOngoing(subOngoing);
            theForm.setSubRbrb(rbrBean);
            theForm.setSubSchedule(subSchedule);
            theForm.setBroadcastBookmark(bookmark);

            theForm.setDeliveryRules(filters);
        } catch (Exception e) {
            log.error("Error: " + e);
            e.printStackTrace();
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            return errors;
        } finally {
            try {
                if (null != mgrDB) {
                    mgrDB.disconnect();
                    mgrDB = null;
                }
            } catch (Exception e1) {
                log.error(e1);
                mgrDB = null;
            }
        }

        log.debug("setupSubscription() completed successfully");

        return null;
    }

}
