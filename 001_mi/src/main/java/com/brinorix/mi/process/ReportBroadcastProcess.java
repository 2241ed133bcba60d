/*
 * Manages scheduled report broadcasts and personal subscriptions. It loads them into forms and
 * wrapper beans with their recipients, schedules, bookmarks and delivery-rule filters, saves edits
 * back through the managers, and ends them by giving them yesterday's end date and deleting their
 * task schedule. At run time, broadcastReport loads the report, works out recipients for EMAIL,
 * TASK or FTP broadcasts, runs the report and checks delivery rules, then emails, creates an
 * activity-stream task or uploads a file. Emailing goes through emailReportWithAccess3, which
 * prepares one ReportBroadcastThread job per recipient, passing this object as the callback that
 * keeps the activeThreads count, and then sends each prepared Email through sendBroadcastEmail.
 * Most static methods either borrow the caller's DBAction, leaving commit and disconnect to the
 * caller, or open their own and commit and disconnect it themselves.
 */
package com.brinorix.mi.process;

import com.brinorix.data.EntityBean;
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
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.manager.ReportViewSourceManager;
import java.sql.Timestamp;
import com.brinorix.data.PersonBean;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.mi.data.BroadcastWrapperBean;
import com.brinorix.content.manager.ContentManagementManager;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.ip.data.AccessGroupFlatBean;
import com.brinorix.ip.data.IpContactBean;
import com.brinorix.ip.manager.AccessGroupFlatManager;
import com.brinorix.ip.manager.IpContactManager;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.util.BroadcastProcessResult;
import com.brinorix.mi.util.BroadcastResultType;
import com.brinorix.mi.util.FtpBroadcastResult;
import com.brinorix.mi.util.TaskBroadcastResult;
import com.brinorix.pool.context.adapter.BroadcastContext;
import com.brinorix.util.LanguageInfoImpl;
import com.brinorix.util.OrgCache;
import javax.servlet.ServletContext;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.manager.EventManager;
import com.brinorix.mi.data.ReportBroadcastResultBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.manager.ReportBroadcastResultManager;
import com.brinorix.mi.util.BroadcastResult;
import com.brinorix.mi.util.ContentManagementCache;
import com.brinorix.mi.util.EmailBroadcastResult;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.process.TextProcess;
import com.brinorix.report.result.DeliveryRulesTotalCalculator;
import com.brinorix.report.result.ReportDataValue;
import com.brinorix.report.result.ResultUtil;
import com.brinorix.util.UtilString;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.UUID;
import com.brinorix.interfaces.SystemUtil;
import com.brinorix.mi.charting.ChartSummaryGenerator;
import com.brinorix.mi.util.ReportBroadcastThread;
import com.brinorix.report.result.AggregationTotalCalculator;
import com.brinorix.report.result.ReportResultSet;
import com.brinorix.report.result.SimpleValueMatcher;
import com.brinorix.util.BOFinder;
import com.brinorix.util.Email;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.i4RequestRegistry;
import java.util.Collection;
import java.util.LinkedList;
import org.apache.struts.action.ActionMessages;
import com.brinorix.pool.context.interfaces.ConnectionContext;
import com.brinorix.report.ReportContext;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.models.PdfLayoutModelReportImpl;
import com.brinorix.mi.util.BinaryObject;
import com.brinorix.mi.util.CSSInliner;
import com.brinorix.report.ReportContextNonSessionImpl;
import com.brinorix.report.render.DocxReportRenderer;
import com.brinorix.report.render.XlsRenderer;
import com.brinorix.report.render.options.DocRenderOptions;
import com.brinorix.util.EmailAttachment;
import com.brinorix.util.LanguageInfo;
import java.text.SimpleDateFormat;
import java.util.Locale;
import javax.mail.MessagingException;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.models.activityStream.TaskModel;
import com.brinorix.report.render.options.BroadcastHtmlOutputOptions;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.auth.StaticUserAuthenticator;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;
import org.apache.commons.vfs2.provider.UriParser;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;
import com.brinorix.mi.models.report.RecipientModel;
import com.brinorix.mi.models.report.ReportBroadcastEditModel;
import org.json.JSONObject;
import com.brinorix.data.EventBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.mi.models.FrequencyScheduleModel;
import com.brinorix.util.EventCache;
import com.brinorix.util.EventFilter;


/**
 * Loads and sets up report broadcasts and subscriptions.
 *
 */
public class ReportBroadcastProcess implements ReportBroadcastThreadCallback {

    /** Handle to the log4j logger */
    static Category log = Logger.getLogger(ReportBroadcastProcess.class.getName());

    /**
     * Number of broadcast threads currently active. threadStarted raises it and threadFinished
     * lowers it, and both are synchronized on this object. emailReportWithAccess3 polls it every
     * 100 ms, first to hold the active count below the processor count and then to wait until it
     * falls back to zero. Because the counter belongs to the instance, two email runs on one
     * shared instance would see each other's threads in the same count.
     */
    private int activeThreads = 0;

    /**
     * Fills the form for editing the broadcast already held in theForm.getBroadcast(): its
     * delivery-rule filters, its recipients with display names, the recipient-source report or
     * LIST bookmark, and its broadcast-specific report associate. Returns null on success, or
     * ActionErrors carrying error.process.load on any failure. The connection opened here is
     * always disconnected in the finally block, and a disconnect error is only logged, so it never
     * replaces the return value.
     */
    public static ActionErrors loadBroadcast(MIForm theForm) {
        ActionErrors errors = null;
        DBAction mgrDB = null;
        log.debug("Entering loadBroadcast()");

        try {
            mgrDB = new DBAction();
            List<ReportFilterBean> filters = new ArrayList<ReportFilterBean>();

            // The filter list is stored on the form before the error check. If loading the filters
            // fails, the form therefore still receives a list, which is empty because the load
            // threw before adding anything.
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
            // A REPORT filter source means the recipients come from another report whose id is
            // held in dataFilterId. That whole report is loaded into a fresh wrapper, with null
            // passed as the connection, and placed on the form for display.
            if ("REPORT".equals(rbBean.getFilterSourceCode())) {
                ReportWrapperBean recipientSource = new ReportWrapperBean();
                MIReportProcess.loadReport(null, rbBean.getDataFilterId(), recipientSource);
                theForm.setRecipientReport(recipientSource);
            } else if ("LIST".equals(rbBean.getRecipientSourceCode())) {
                if ((null != rbBean.getDataFilterId()) && (!Const.ZERO.equals(rbBean.getDataFilterId()))) {
                    bookmark = rimgr.selectReportInstance(mgrDB, rbBean.getDataFilterId());
                    if (null == bookmark) {
                        rbBean.setDataFilterId(null);
                    }
                }
            }

            // bookmark stays null for REPORT sources and for lists without a data filter, so this
            // call also clears any bookmark left on the form by an earlier broadcast.
            theForm.setBroadcastBookmark(bookmark);
            // Names are filled in on this method's own connection before the list is placed on the
            // form, so the form only ever sees described recipients.
            loadRecipientNames(mgrDB, recipients);
            theForm.setRecipients((List) recipients);
            loadReportAssociates(mgrDB, rbBean);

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

        log.debug("loadBroadcast() completed successfully");

        return null;
    }

    /**
     * Sets a display description on each recipient: the report name for REPORT and REPORTFILTER
     * recipients, the full name for PERSON, the group name for GROUP, and the stored address for
     * EMAIL. It uses mgrDB when one is given and otherwise opens, and later disconnects, a
     * connection of its own. Failures are rethrown as ActionErrorsException with
     * error.process.load.
     */
    public static void loadRecipientNames(DBAction mgrDB, List<ReportBroadcastRecipientBean> recipients)
        throws ActionErrorsException {
        boolean usedExternalMgr = (null != mgrDB);

        try {
            if (!usedExternalMgr) {
                mgrDB = new DBAction();
            }

            PersonManager prsnMgr = new PersonManager();
            AccessGroupManager agManager = new AccessGroupManager();
            Set<Integer> prids = new HashSet<Integer>();
            Set<Integer> gids = new HashSet<Integer>();
            ReportDefinitionCache defCache = ReportDefinitionCache.getInstance();

            for (ReportBroadcastRecipientBean recipient : recipients) {
                if ("REPORT".equals(recipient.getRecipientTypeCode())
                    || "REPORTFILTER".equals(recipient.getRecipientTypeCode())) {
                    ReportHeaderBean header;
                    // A cached report definition saves a query; otherwise only the report header
                    // is read. A missing header leaves the recipient's description as it was.
                    if (defCache.reportIsCached(recipient.getRecipientId())) {
                        header = defCache.getReportDefinition(mgrDB, recipient.getRecipientId()).getReportHeader();
                    } else {
                        header = MIReportProcess.loadReportHeader(mgrDB, recipient.getRecipientId());
                    }
                    if (null != header) {
                        recipient.setDescription(header.getReportName());
                    }
                } else if ("PERSON".equals(recipient.getRecipientTypeCode())) {
                    // Person and group ids are gathered into sets first, so a person listed twice
                    // is looked up once and all lookups can be batched below.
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
            // SublistIterator splits each id set into lists of at most 20, so 45 person ids give
            // three selectFullNames calls with 20, 20 and 5 ids rather than one call per
            // recipient.
            for (Iterator it = new SublistIterator(prids, 20).iterator(); it.hasNext();) {
                List batch = (List) it.next();
                nameMap.putAll(prsnMgr.selectFullNames(mgrDB, batch));
            }
            for (Iterator it = new SublistIterator(gids, 20).iterator(); it.hasNext();) {
                List batch = (List) it.next();
                groupNameMap.putAll(agManager.selectGroupNames(mgrDB, batch));
            }

            // Second pass over the recipients: a person or group whose name was not returned by
            // the batch lookups gets a null description, which replaces any earlier value.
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
                // Only a connection opened here is disconnected; a caller's connection stays open
                // for the rest of the caller's transaction.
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
     * Reads one broadcast by id on its own connection and attaches its report associate and
     * associate fields. Returns null when the broadcast does not exist and also when any step
     * throws, so the caller cannot tell the two cases apart; failures are only logged.
     */
    public static ReportBroadcastBean loadBroadcast(Integer broadcastId) {
        DBAction mgrDB = null;
        log.debug("Entering loadBroadcast()");

        try {

            mgrDB = new DBAction();

            ReportBroadcastManager rbrManager = new ReportBroadcastManager();
            ReportBroadcastBean rbBean = rbrManager.selectReportBroadcast(mgrDB, broadcastId);

            // A missing broadcast is logged as a warning and null is returned before any associate
            // lookup.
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
     * Only broadcasts whose recipients come from a REPORT source have a broadcast-specific
     * associate: the row linking this broadcast and its report to the recipient report. When one
     * is found its field mappings are loaded as well; each pairs a parent field id with a child
     * filter id, and broadcastReport later uses those pairs to fill prompt filters from the
     * recipient report's rows. For any other source the bean is left untouched.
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
     * Appends the delivery-rule filters stored for this report and broadcast to the caller's list;
     * the list is not cleared first, so calling twice with the same list doubles it. Returns null
     * on success or ActionErrors with error.process.load and never throws. The connection rules
     * are those of loadRecipientNames: a given connection is used and left open, otherwise one is
     * opened and disconnected here.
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
     * Builds the ScheduleRecord describing prsnId's subscription to the report in rootBean:
     * subject line, body text, output format, the schedule's frequency fields and its local run
     * time and zone. The subscription map is keyed by person id. Returns null when the person has
     * no subscription in the map, when the recipient or schedule row is missing, or when any
     * lookup throws.
     */
    public static ScheduleRecord loadSubscription(DBAction mgrDB, ReportWrapperBean rootBean, Integer prsnId) {
        ActionErrors errors = null;

        boolean usedExternalMgr = (null != mgrDB);
        log.debug("Entering loadSubscription()");

        ReportBroadcastBean rbBean = rootBean.getSubscriptionMap().get(prsnId);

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

            // Linear search for the PERSON recipient row belonging to prsnId. recipient is set
            // back to null after every miss, so after the loop it is non-null only when the break
            // was taken.
            for (int i = 0; i < recipients.size(); i++) {
                recipient = recipients.get(i);
                if ("PERSON".equals(recipient.getRecipientTypeCode()) && prsnId.equals(recipient.getRecipientId())) {
                    break;
                }
                recipient = null;
            }

            if (null == recipient) {
                throw new Exception("Missing ReportBroadcastRecipient record");
            }

            // Only the first schedule row found for the broadcast is used; a broadcast without any
            // schedule row is treated as a load failure, which makes this method return null.
            List<TaskScheduleBean> taskSched =
                tsMgr.selectTaskSchedules(mgrDB, "BROADCAST", "BROADCASTID", rbBean.getBroadcastId());

            if (0 == taskSched.size()) {
                throw new Exception("Missing TaskSchedule record");
            }

            TaskScheduleBean sched = taskSched.get(0);

            subScheduleRecord.setBodyText(rbBean.getBodyText());
            subScheduleRecord.setSubject(rbBean.getSubjectLine());
            // The broadcast code is the output format, for example HTML or PDF, and becomes the
            // record's format.
            subScheduleRecord.setFormat(rbBean.getBroadcastCode());
            subScheduleRecord.setFrequencyCode(sched.getFrequencyCode());
            subScheduleRecord.setFrequencyTypeCode(sched.getFrequencyTypeCode());
            subScheduleRecord.setFrequencyUnit(sched.getFrequencyUnit());
            subScheduleRecord.setRecipient(prsnId);
            // The run time and its time zone are copied as stored. applyFrequencyScheduleModel
            // shows the run time is seconds after local midnight, or null when the schedule has no
            // advanced time.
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
     * Loads the current user's recipient row and the broadcast's first schedule into the form for
     * editing a subscription, and derives the form's dayOfWeek and minutes fields from that
     * schedule. Returns null on success, or ActionErrors with error.process.load when the
     * recipient row or schedule is missing or any lookup throws.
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
                recipient = recipients.get(i);
                // The current user's row is the PERSON recipient whose id equals the form's
                // ipPerson; rows of other types with the same id are passed over.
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

            TaskScheduleBean sched = taskSched.get(0);
            theForm.setSchedule(sched);

            // Both derived fields are reset before the schedule is examined, so values left from
            // an earlier schedule do not survive when the new frequency type does not set them.
            theForm.setDayOfWeek(null);
            theForm.setMinutes(0);

            // For weekly and fortnightly schedules frequencyUnit holds the day number, 0 for
            // Sunday up to 6 for Saturday, the reverse of the mapping in
            // applyFrequencyScheduleModel. For example a unit of 3 gives WEDNESDAY. A null unit or
            // a value outside 0 to 6 leaves dayOfWeek null.
            if (("WEEKLY".equals(sched.getFrequencyTypeCode())) || ("FORTNIGHTLY".equals(sched.getFrequencyTypeCode()))) {
                if (null != sched.getFrequencyUnit()) {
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
     * Prepares the subscription form for the current user. A live subscription is re-read from the
     * database with its recipient row, schedule, LIST bookmark and delivery-rule filters; when
     * there is none, or it has expired, a new unsaved subscription is built with default values.
     * As a side effect the subscription map in rootBean, keyed by person id, is refreshed with the
     * fresh bean or has the expired entry removed. Returns null on success or error.process.load
     * ActionErrors.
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

            ReportBroadcastBean rbBean = rootBean.getSubscriptionMap().get(theForm.getIpPerson());
            ReportBroadcastRecipientBean rbrBean = null;
            DateStr subStart = null;
            DateStr subEnd = null;
            boolean subOngoing = false;
            ReportInstanceBean bookmark = null;
            ScheduleWrapperBean subSchedule = null;

            if (null != rbBean) {
                // The cached bean is replaced by a fresh read, so changes made elsewhere since the
                // map was filled are picked up before the expiry check.
                rbBean = rbMgr.selectReportBroadcast(mgrDB, rbBean.getBroadcastId());

                Date today = i4DateTime.getCurrentDate("GMT");

                // drop subscriptions that have already expired
                if (rbBean.getEndDate().compareTo(today) < 0) {
                    rbBean = null;
                }

                // The map is kept in step with the read: an expired subscription is removed from
                // it, while a live one replaces the stale cached copy under the same person id.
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

                // Both a null end date and Const.HIGH_DATE mean the subscription is ongoing; in
                // that case subEnd stays null and only subStart is shown.
                if ((null == dbEnd) || (Const.HIGH_DATE.equals(dbEnd))) {
                    subOngoing = true;
                } else {
                    subEnd = new DateStr(rbBean.getEndDate());
                }

                ArrayList<ReportBroadcastRecipientBean> rbrBeans =
                    rbrMgr.selectReportBroadcastRecipients(mgrDB, rbBean.getBroadcastId());

                // The current user's PERSON recipient row must exist; if none matches, the whole
                // setup fails with a load error instead of building a partial form.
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

                tschedBean = tscheds.get(0);
                subSchedule = new ScheduleWrapperBean(tschedBean);


                // A bookmark id that no longer resolves is cleared on the bean, as loadBroadcast
                // does, so the form is given a null bookmark rather than a missing one.
                if ((null != rbBean.getDataFilterId()) && (!Const.ZERO.equals(rbBean.getDataFilterId()))) {
                    bookmark = rbBookmarkMgr.selectReportInstance(mgrDB, rbBean.getDataFilterId());
                    if (null == bookmark) {
                        rbBean.setDataFilterId(null);
                    }
                }
            } else {
                GregorianCalendar subEndCal;
                // Defaults for a new subscription: the subject is the report name translated
                // through TranslationCache, the file name is the untranslated report name, and it
                // is an HTML email to a LIST of recipients with no delivery rules and no status
                // notification.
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

                // Start is today in the user's local time zone and the end date is one year later.
                // subOngoing is nonetheless set to true, so the form starts out marked ongoing
                // while also carrying a default end date one year ahead.
                GregorianCalendar cal =
                    new GregorianCalendar(TimeZone.getTimeZone(DSTCache.getJavaTimeZoneID(mySess
                            .getUserLocalTimeZoneCode())));
                subStart = new DateStr(cal);

                cal.add(GregorianCalendar.YEAR, 1);
                subEndCal = cal;
                subOngoing = true;
                subEnd = new DateStr(subEndCal);

                // The only recipient of a new subscription is the session's person, with
                // subscription code OPTIONAL.
                rbrBean = new ReportBroadcastRecipientBean();
                rbrBean.setRecipientId(mySess.getPrsnBean().getIpPerson());
                rbrBean.setRecipientTypeCode("PERSON");
                rbrBean.setSubscriptionCode("OPTIONAL");

                // The new schedule belongs to the session's search organisation, is switched on,
                // and uses the report source's time zone for its run time.
                TaskScheduleBean tschedBean = new TaskScheduleBean();
                tschedBean.setIpOrg(mySess.getPersonSearchIpOrg());
                tschedBean.setScheduleSubjectCode("BROADCAST");
                tschedBean.setScheduleUnitCode("BROADCASTID");
                tschedBean.setScheduleIsOn(Boolean.TRUE);
                tschedBean.setLocalTimezoneCode(rootBean.getSource().getLocalTimezoneCode());

                subSchedule = new ScheduleWrapperBean(tschedBean);
                // Default timing is set partly on the bean and partly on the wrapper: weekly,
                // Saturday, start time 17:30 and 30 minutes on the wrapper, and a frequency unit
                // of 1 on the bean. saveSubscriptionNew calls consolidate on the wrapper before it
                // reads the bean back.
                tschedBean.setFrequencyTypeCode("WEEKLY");
                subSchedule.setDayOfWeek("SATURDAY");
                subSchedule.getStartTime().set(17, 30, 0, null);
                subSchedule.setMinutes(30);
                tschedBean.setFrequencyUnit(new Integer(1));

            }


            ArrayList<ReportFilterBean> filters = new ArrayList<ReportFilterBean>();
            // Filters are loaded for both paths, passing this method's connection; for a new
            // subscription the broadcast id is still null when the query is made.
            errors = ReportBroadcastProcess.loadBroadcastFilters(mgrDB, rbBean, filters);
            if (errors != null) {
                return errors;
            }

            // All values reach the form only after every lookup has succeeded, so a failure leaves
            // the form's previous subscription values in place.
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

  /**
   * Save a subscription
   */
  public static ActionErrors saveSubscription(ReportBroadcastBean subRbb, ReportBroadcastRecipientBean subRbrb,
          TaskScheduleBean tsb, ReportWrapperBean rwb, Integer ipPerson) {
    // Persists a subscription in one transaction. The broadcast row is inserted, with a new id
    // from SeqManager and an RPTSUBSCRIBE event, or updated, according to its change state; then
    // the recipient row is inserted if it is new; then the schedule is inserted or updated. Beans
    // in any other change state are skipped. The report's subscription map is re-read before the
    // commit. Returns null on success or error.process.save ActionErrors, in which case no commit
    // is made.
    DBAction dba = null;
    log.debug("Entering saveSubscription()");
    try {
      dba = new DBAction();
      ReportBroadcastManager rbm = new ReportBroadcastManager();
      ReportBroadcastRecipientManager rbrm = new ReportBroadcastRecipientManager();
      TaskScheduleManager tsm = new TaskScheduleManager();

      // One GMT calendar gives every row written in this call the same modification and creation
      // time.
      GregorianCalendar current = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

      switch (subRbb.getEBChangeStat()) {
      case EntityBean.EBC_INSERT:
        // The id must be assigned before the recipient and schedule rows are written, because both
        // copy it from the broadcast bean.
        subRbb.setBroadcastId(SeqManager.getNextObjectiveId(dba));
        subRbb.setIpLastModifier(ipPerson);
        subRbb.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(current));
        subRbb.setLastModifiedDate(i4DateTime.getAsSQLDate(current));
        subRbb.setLastModifiedTime(i4DateTime.getTimeInSeconds(current));
        subRbb.setStartTimestamp(new Timestamp(System.currentTimeMillis()));
        rbm.insertReportBroadcast(dba, subRbb);
        Map payload = new HashMap();
        payload.put("report", rwb.getReportHeader().getReportId());
        MIReportProcess.createEvent(dba, "REPORT", "RPTSUBSCRIBE", payload, ipPerson, rwb.getReportHeader()
                .getReportId(), subRbb.getBroadcastId(), rwb.getReportHeader().getReportId());
        break;
      case EntityBean.EBC_UPDATE:
        subRbb.setIpLastModifier(ipPerson);
        subRbb.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(current));
        subRbb.setLastModifiedDate(i4DateTime.getAsSQLDate(current));
        subRbb.setLastModifiedTime(i4DateTime.getTimeInSeconds(current));
        rbm.updateReportBroadcast(dba, subRbb);
        break;
      default:
        break;
      }

      // The recipient row is linked to the broadcast, but only the insert case writes it; an
      // existing recipient row is not updated by this method.
      subRbrb.setBroadcastId(subRbb.getBroadcastId());
      switch (subRbrb.getEBChangeStat()) {
      case EntityBean.EBC_INSERT:
        subRbrb.setCreationGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(current));
        subRbrb.setCreationDate(i4DateTime.getAsSQLDate(current));
        subRbrb.setCreationTime(i4DateTime.getTimeInSeconds(current));
        rbrm.insertReportBroadcastRecipient(dba, subRbrb);
        break;
      default:
        break;
      }

      // scheduleUnitId ties the schedule to the broadcast; together with subject BROADCAST and
      // unit BROADCASTID it is the key that selectTaskSchedules and deleteTaskSchedule use
      // throughout this class.
      tsb.setScheduleUnitId(subRbb.getBroadcastId());
      switch (tsb.getEBChangeStat()) {
      case EntityBean.EBC_INSERT:
        tsm.insertTaskSchedule(dba, tsb);
        break;
      case EntityBean.EBC_UPDATE:
        tsm.updateTaskSchedule(dba, tsb);
        break;
      default:
        break;
      }

      // The subscription map is re-read inside the transaction so the cached wrapper reflects what
      // is about to be committed.
      Map broadcasts = rbm.selectReportBroadcastSubscriptions(dba, rwb.getReportHeader().getReportId());
      rwb.setSubscriptionMap(broadcasts);

      dba.commit();
    } catch (Exception e) {
      log.error("Error: " + e);
      e.printStackTrace();
      ActionErrors a = new ActionErrors();
      a.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
      return a;
    } finally {
      try {
        if (dba != null)
          dba.disconnect();
      } catch (Exception e) {
        log.error(e);
      }
    }
    log.debug("saveSubscription() completed successfully");
    return null;
  }

  /**
   * Form-based variant of saveSubscription that also takes the start and end dates from the form
   * and saves the delivery-rule filters. An ongoing subscription is stored with Const.HIGH_DATE as
   * its end date, the same value setupSubscription reads back as ongoing. Returns null on success
   * or error.process.save ActionErrors, with no commit made on failure.
   */
  public static ActionErrors saveSubscriptionNew(MIForm miForm, ReportWrapperBean rwb) {
    DBAction dba = null;
    log.debug("Entering saveSubscription()");
    try {
      // get beans from form
      ReportBroadcastBean subRbb = miForm.getSubRbb();
      DateStr startDate = miForm.getSubStart();
      DateStr endDate = miForm.getSubEnd();
      boolean ongoing = miForm.isSubOngoing();
      ReportBroadcastRecipientBean subRbrb = miForm.getSubRbrb();
      ScheduleWrapperBean scheduleWrapperBean = miForm.getSubSchedule();
      // consolidate into Task Schedule Bean
      scheduleWrapperBean.consolidate();
      // consolidate runs before getTsb, so the schedule bean read here already holds the day, time
      // and frequency values edited on the wrapper.
      TaskScheduleBean tsb = scheduleWrapperBean.getTsb();

      subRbb.setStartDate(startDate.getDate());
      if (ongoing)
        subRbb.setEndDate(Const.HIGH_DATE);
      else
        subRbb.setEndDate(endDate.getDate());
      // startTimestamp is set to now on every save, for updates as well as inserts.
      subRbb.setStartTimestamp(new Timestamp(System.currentTimeMillis()));

      dba = new DBAction();
      ReportBroadcastManager rbm = new ReportBroadcastManager();
      ReportBroadcastRecipientManager rbrm = new ReportBroadcastRecipientManager();
      TaskScheduleManager tsm = new TaskScheduleManager();
      ReportFilterManager rfm = new ReportFilterManager();

      GregorianCalendar current = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
      Map payload = null;

      switch (subRbb.getEBChangeStat()) {
      case EntityBean.EBC_INSERT:
        // A new broadcast gets its id first, so the RPTSUBSCRIBE event, recipient row, schedule
        // and filters can all refer to it.
        subRbb.setBroadcastId(SeqManager.getNextObjectiveId(dba));
        subRbb.setIpLastModifier(miForm.getIpPerson());
        subRbb.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(current));
        subRbb.setLastModifiedDate(i4DateTime.getAsSQLDate(current));
        subRbb.setLastModifiedTime(i4DateTime.getTimeInSeconds(current));
        rbm.insertReportBroadcast(dba, subRbb);
        payload = new HashMap();
        payload.put("report", rwb.getReportHeader().getReportId());
        MIReportProcess.createEvent(dba, "REPORT", "RPTSUBSCRIBE", payload, miForm.getIpPerson(), rwb
                .getReportHeader().getReportId(), subRbb.getBroadcastId(), rwb.getReportHeader().getReportId());
        break;
      case EntityBean.EBC_UPDATE:
        subRbb.setIpLastModifier(miForm.getIpPerson());
        subRbb.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(current));
        subRbb.setLastModifiedDate(i4DateTime.getAsSQLDate(current));
        subRbb.setLastModifiedTime(i4DateTime.getTimeInSeconds(current));
        rbm.updateReportBroadcast(dba, subRbb);
        break;
      default:
        break;
      }

      subRbrb.setBroadcastId(subRbb.getBroadcastId());
      switch (subRbrb.getEBChangeStat()) {
      case EntityBean.EBC_INSERT:
        subRbrb.setCreationGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(current));
        subRbrb.setCreationDate(i4DateTime.getAsSQLDate(current));
        subRbrb.setCreationTime(i4DateTime.getTimeInSeconds(current));
        rbrm.insertReportBroadcastRecipient(dba, subRbrb);
        break;
      default:
        break;
      }

      tsb.setScheduleUnitId(subRbb.getBroadcastId());
      switch (tsb.getEBChangeStat()) {
      case EntityBean.EBC_INSERT:
        tsm.insertTaskSchedule(dba, tsb);
        break;
      case EntityBean.EBC_UPDATE:
        tsm.updateTaskSchedule(dba, tsb);
        break;
      default:
        break;
      }

      // Delivery rules are kept only for the ANY and AGGREGATE rule types. With no rules on the
      // form the type becomes NO, and for NO or any other type the stored broadcast filters are
      // deleted and the form's rule list is set to null.
      if (miForm.getDeliveryRules().size() == 0) {
        subRbb.setDeliveryRuleTypeCode("NO");
      }
      if (!"AGGREGATE".equals(subRbb.getDeliveryRuleTypeCode())
              && !"ANY".equals(subRbb.getDeliveryRuleTypeCode())) {
        subRbb.setDeliveryRuleTypeCode("NO");
        rfm.deleteBroadcastFilters(dba, subRbb.getReportId(), subRbb.getBroadcastId());
        miForm.setDeliveryRules(null);
      }

      // update the broadcast again if it is still marked as changed
      if (subRbb.getEBChangeStat() == EntityBean.EBC_UPDATE) {
        rbm.updateReportBroadcast(dba, subRbb);
        subRbb.resetEBChangeStat();
      }

      ReportFilterBean rfb = null;
      // Each rule's sortOrder is its position in the form list, so the stored order follows the
      // order on screen. New rules get a fresh id from SeqManager and are tied to this report and
      // broadcast as BROADCASTFILTER rows; rules in other states are left as stored.
      for (int i = 0; i < miForm.getDeliveryRules().size(); i++) {
        rfb = miForm.getDeliveryRules().get(i);
        rfb.setSortOrder(new Integer(i));
        switch (rfb.getEBChangeStat()) {
        case EntityBean.EBC_INSERT:
          rfb.setFilterId(SeqManager.getNextObjectiveId(dba));
          rfb.setReportId(subRbb.getReportId());
          rfb.setFilterAlertCode("BROADCASTFILTER");
          rfb.setBroadcastId(subRbb.getBroadcastId());
          rfm.insertReportFilter(dba, rfb);
          break;
        case EntityBean.EBC_UPDATE:
          rfm.updateReportFilter(dba, rfb);
          break;
        default:
          break;
        }
        // Each rule's change state is reset after its write, so saving the same form again does
        // not insert the rule a second time.
        rfb.resetEBChangeStat();
      }

      // The re-read subscription map replaces the cached one on the report wrapper before the
      // commit.
      Map broadcasts = rbm.selectReportBroadcastSubscriptions(dba, rwb.getReportHeader().getReportId());
      rwb.setSubscriptionMap(broadcasts);

      dba.commit();
    } catch (Exception e) {
      log.error("Error: " + e);
      e.printStackTrace();
      ActionErrors a = new ActionErrors();
      a.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
      return a;
    } finally {
      try {
        if (dba != null)
          dba.disconnect();
      } catch (Exception e) {
        log.error(e);
      }
    }
    log.debug("saveSubscriptionNew() completed successfully");
    return null;
  }

  /**
   * Update a broadcast
   */
  public static ActionErrors updateBroadcast(ReportBroadcastBean bb, TaskScheduleBean tsb, Integer ipPerson) {
    // Writes an existing broadcast and its schedule in one transaction, stamping the modifier and
    // the GMT modification time on the broadcast. Both rows are always updated and never inserted,
    // and the schedule is switched on and re-linked to the broadcast through subject BROADCAST,
    // unit BROADCASTID and the broadcast id. Returns null on success or error.process.save
    // ActionErrors.
    DBAction dba = null;
    log.debug("Entering saveReportBroadcast()");
    try {
      dba = new DBAction();
      ReportBroadcastManager bm = new ReportBroadcastManager();
      TaskScheduleManager tsm = new TaskScheduleManager();
      ReportBroadcastRecipientManager brm = new ReportBroadcastRecipientManager();
      ReportViewSourceManager rvsm = new ReportViewSourceManager();
      ReportFilterManager rfm = new ReportFilterManager();
      
      GregorianCalendar current = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
      
      bb.setIpLastModifier(ipPerson);
      bb.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(current));
      bb.setLastModifiedDate(i4DateTime.getAsSQLDate(current));
      bb.setLastModifiedTime(i4DateTime.getTimeInSeconds(current));
      bm.updateReportBroadcast(dba, bb);
      // Change states are reset after each successful write, so a later save of the same beans
      // does not repeat it.
      bb.resetEBChangeStat();

      tsb.setScheduleSubjectCode("BROADCAST");
      tsb.setScheduleUnitCode("BROADCASTID");
      tsb.setScheduleUnitId(bb.getBroadcastId());
      tsb.setScheduleIsOn(Boolean.TRUE);
      tsm.updateTaskSchedule(dba, tsb);
      tsb.resetEBChangeStat();

      dba.commit();

      log.debug("saveReportBroadcast() completed successfully");
    } catch (Exception e) {
      log.error("Error: " + e);
      e.printStackTrace();
      ActionErrors a = new ActionErrors();
      a.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
      return a;
    } finally {
      try {
        dba.disconnect();
      } catch (Exception e) {
        log.error(e);
      }
    }
    return null;
  }

  /**
   * Save the report broadcast held in the form, with its schedule, recipients, delivery rules and associate.
   */
  public static ActionErrors saveReportBroadcast(MIForm miForm) {
    // All writes share one transaction that is committed at the end; on any exception
    // error.process.save is returned and no commit is made. After the writes the report's
    // broadcast list is re-read and the saved schedule is cached in the form's schedule map under
    // the broadcast id.
    DBAction dba = null;
    log.debug("Entering saveReportBroadcast()");
    try {
      dba = new DBAction();
      Integer reportId = miForm.getDisplayReportId();
      ReportWrapperBean rwb = null;
      // The form's rwb is used only when it is the report being displayed; otherwise the form's
      // current report wrapper supplies the report id and time zone.
      if (miForm.getRwb() != null && miForm.getRwb().getReportHeader() != null
              && reportId.equals(miForm.getRwb().getReportHeader().getReportId())) {
        rwb = miForm.getRwb();
      } else {
        rwb = miForm.getCurrentRwb();
      }
      ReportBroadcastManager bm = new ReportBroadcastManager();
      TaskScheduleManager tsm = new TaskScheduleManager();
      ReportBroadcastRecipientManager brm = new ReportBroadcastRecipientManager();
      ReportAssociateFieldManager afm = new ReportAssociateFieldManager();
      ReportAssociateManager am = new ReportAssociateManager();
      ReportViewSourceManager rvsm = new ReportViewSourceManager();
      ReportFilterManager rfm = new ReportFilterManager();

      ReportBroadcastBean bb = miForm.getBroadcast();
      ScheduleWrapperBean swb = miForm.getBcSchedule();
      swb.consolidate();
      TaskScheduleBean tsb = swb.getTsb();
      List rrList = miForm.getRecipients();

      // Without an advanced schedule the run time is read in the report source's time zone, which
      // overrides any zone left on the bean.
      if (!swb.isAdvanced()) {
        tsb.setLocalTimezoneCode(rwb.getSource().getLocalTimezoneCode());
      }

      GregorianCalendar current = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

      switch (bb.getEBChangeStat()) {
      case EntityBean.EBC_INSERT:
        // A new broadcast gets its id, report id and request type BROADCAST here; the schedule,
        // recipients, filters and associate below all copy this id.
        bb.setBroadcastId(SeqManager.getNextObjectiveId(dba));
        bb.setReportId(rwb.getReportHeader().getReportId());
        bb.setIpLastModifier(miForm.getIpPerson());
        bb.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(current));
        bb.setLastModifiedDate(i4DateTime.getAsSQLDate(current));
        bb.setLastModifiedTime(i4DateTime.getTimeInSeconds(current));
        bb.setRequestTypeCode("BROADCAST");
        bb.setStartTimestamp(new Timestamp(System.currentTimeMillis()));
        bm.insertReportBroadcast(dba, bb);
        break;
      case EntityBean.EBC_UPDATE:
        bb.setIpLastModifier(miForm.getIpPerson());
        bb.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(current));
        bb.setLastModifiedDate(i4DateTime.getAsSQLDate(current));
        bb.setLastModifiedTime(i4DateTime.getTimeInSeconds(current));
        bm.updateReportBroadcast(dba, bb);
        break;
      default:
        break;
      }
      bb.resetEBChangeStat();

      // The schedule is owned by the form's organisation, switched on, and linked to the broadcast
      // by subject, unit and id before it is written.
      tsb.setIpOrg(miForm.getIpOrg());
      tsb.setScheduleSubjectCode("BROADCAST");
      tsb.setScheduleUnitCode("BROADCASTID");
      tsb.setScheduleUnitId(bb.getBroadcastId());
      tsb.setScheduleIsOn(Boolean.TRUE);
      switch (tsb.getEBChangeStat()) {
      case EntityBean.EBC_INSERT:
        tsm.insertTaskSchedule(dba, tsb);
        break;
      case EntityBean.EBC_UPDATE:
        tsm.updateTaskSchedule(dba, tsb);
        break;
      default:
        break;
      }
      tsb.resetEBChangeStat();

      ReportBroadcastRecipientBean rrb;
      // For any broadcast type other than EMAIL every stored recipient row of the broadcast is
      // deleted; the form's recipient list is then not written at all.
      if (!"EMAIL".equals(bb.getBroadcastTypeCode())) { // not email
        brm.deleteReportBroadcastRecipients(dba, bb.getBroadcastId());
      } else {
        // Recipients that do not fit the recipient source are dropped: with a REPORT source only
        // REPORTFILTER rows are kept, and with any other source REPORTFILTER rows are dropped.
        // Unsaved rows are removed from the list, saved rows are marked for deletion. The loop
        // runs backwards so removing an element does not shift the indexes still to be visited.
        for (int i = rrList.size() - 1; i >= 0; i--) {
          rrb = (ReportBroadcastRecipientBean) rrList.get(i);

          if (("REPORT".equals(bb.getRecipientSourceCode()) && !"REPORTFILTER".equals(rrb.getRecipientTypeCode()))
                  || ("REPORT".equals(bb.getRecipientSourceCode()) == false)
                  && "REPORTFILTER".equals(rrb.getRecipientTypeCode())) {
            if (rrb.getEBChangeStat() == EntityBean.EBC_INSERT) {
              rrList.remove(i);
            } else {
              rrb.setEBChangeStat(EntityBean.EBC_DELETE);
            }
          }
        }
        // Each remaining recipient is written by its change state; new rows are stamped with the
        // same GMT creation time as the broadcast modification.
        for (int i = 0; i < rrList.size(); i++) {
          rrb = (ReportBroadcastRecipientBean) rrList.get(i);
          rrb.setBroadcastId(bb.getBroadcastId());
          switch (rrb.getEBChangeStat()) {
          case EntityBean.EBC_INSERT:
            rrb.setCreationGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(current));
            rrb.setCreationDate(i4DateTime.getAsSQLDate(current));
            rrb.setCreationTime(i4DateTime.getTimeInSeconds(current));
            brm.insertReportBroadcastRecipient(dba, rrb);
            break;
          case EntityBean.EBC_UPDATE:
            // An EMAIL recipient is never updated here, only inserted or deleted.
            if (!"EMAIL".equals(rrb.getRecipientTypeCode()))
              brm.updateReportBroadcastRecipient(dba, rrb);
            break;
          case EntityBean.EBC_DELETE:
            // A row marked for deletion is deleted by address when it is an EMAIL recipient and by
            // type and id otherwise.
            if (rrb.getBroadcastId() != null && !Const.ZERO.equals(rrb.getBroadcastId())) {
              if ("EMAIL".equals(rrb.getRecipientTypeCode()))
                brm.deleteReportBroadcastRecipientEmailType(dba, rrb);
              else
                brm.deleteReportBroadcastRecipient(dba, rrb);
            } else {
              // no broadcast id: leave the change state untouched
              continue;
            }
            break;
          default:
            break;
          }
          // The change state is reset after each write so the form's list matches the stored rows
          // for the next save.
          rrb.resetEBChangeStat();
        }
      }

      // With no rules on the form the rule type becomes NO; for NO or any type other than ANY and
      // AGGREGATE the stored filters are deleted and the form's rule list is set to null.
      if (miForm.getDeliveryRules().size() == 0) {
        bb.setDeliveryRuleTypeCode("NO");
      }

      if (!"AGGREGATE".equals(bb.getDeliveryRuleTypeCode()) && !"ANY".equals(bb.getDeliveryRuleTypeCode())) {
        bb.setDeliveryRuleTypeCode("NO");
        rfm.deleteBroadcastFilters(dba, bb.getReportId(), bb.getBroadcastId());
        miForm.setDeliveryRules(null);
      }

      // The broadcast is written a second time only if its change state shows an update after the
      // rule type was adjusted.
      if (bb.getEBChangeStat() == EntityBean.EBC_UPDATE) {
        bm.updateReportBroadcast(dba, bb);
        bb.resetEBChangeStat();
      }

      ReportFilterBean rfb = null;
      // Rules are stored in form order as sortOrder; new ones get an id, the report and broadcast
      // ids, and the BROADCASTFILTER alert code.
      for (int i = 0; i < miForm.getDeliveryRules().size(); i++) {
        rfb = miForm.getDeliveryRules().get(i);
        rfb.setSortOrder(new Integer(i));
        switch (rfb.getEBChangeStat()) {
        case EntityBean.EBC_INSERT:
          rfb.setFilterId(SeqManager.getNextObjectiveId(dba));
          rfb.setReportId(bb.getReportId());
          rfb.setFilterAlertCode("BROADCASTFILTER");
          rfb.setBroadcastId(bb.getBroadcastId());
          rfm.insertReportFilter(dba, rfb);
          break;
        case EntityBean.EBC_UPDATE:
          rfm.updateReportFilter(dba, rfb);
          break;
        default:
          break;
        }
        rfb.resetEBChangeStat();
      }

      // The broadcast-specific report associate links the broadcast to its recipient report. In
      // the UNCHANGED and UPDATE states the associate row is updated and all its field rows are
      // deleted and re-inserted from the broadcast's list, so removed mappings disappear; INSERT
      // gets a new association id first; DELETE removes the associate and its fields.
      ReportAssociateBean ra = bb.getReportAssociate();
      if (ra != null) {
        ra.setBroadcastId(bb.getBroadcastId());
        ra.setRltshpTypeCode("BROADCAST");
        switch (ra.getEBChangeStat()) {
        case EntityBean.EBC_UNCHANGED:
        case EntityBean.EBC_UPDATE:
          am.updateReportAssociate(dba, ra);
          afm.deleteReportAssociateFields(dba, ra.getAssociationId());
          for (int i = 0; i < bb.getReportAssociateFields().size(); i++) {
            ReportAssociateFieldBean rafb = bb.getReportAssociateFields().get(i);
            rafb.setAssociationId(ra.getAssociationId());
            afm.insertReportAssociateField(dba, rafb);
          }
          break;
        case EntityBean.EBC_INSERT:
          ra.setAssociationId(SeqManager.getNextObjectiveId(dba));
          am.insertReportAssociate(dba, ra);
          for (int i = 0; i < bb.getReportAssociateFields().size(); i++) {
            ReportAssociateFieldBean rafb = bb.getReportAssociateFields().get(i);
            rafb.setAssociationId(ra.getAssociationId());
            afm.insertReportAssociateField(dba, rafb);
          }
          break;
        case EntityBean.EBC_DELETE:
          am.deleteReportAssociate(dba, ra.getAssociationId());
          afm.deleteReportAssociateFields(dba, ra.getAssociationId());
          break;
        }
      }

      // The report's broadcast list is re-read inside the transaction, limited to BROADCAST
      // requests of the form's organisation, so the page shows the saved state.
      ArrayList<ReportBroadcastBean> broadcasts = bm.selectReportBroadcastsByReportId(dba, rwb.getReportHeader().getReportId(), "BROADCAST",
              miForm.getIpOrg());
      rwb.setBroadcastList(broadcasts);

      miForm.getScheduleMap().put(bb.getBroadcastId(), tsb);

      dba.commit();

    } catch (Exception e) {
      log.error("Error: " + e);
      e.printStackTrace();
      ActionErrors a = new ActionErrors();
      a.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
      return a;
    } finally {
      try {
        if (dba != null)
          dba.disconnect();
      } catch (Exception e) {
        log.error(e);
      }
    }
    log.debug("saveReportBroadcast() completed successfully");
    return null;
  }

    /**
     * Ends the subscription cached under broadcastId in the report's subscription map, then
     * removes that map entry. When nothing is cached under that key nothing is written, but the
     * entry is still removed. On a save error the errors are returned and the map is left
     * unchanged.
     */
    public static ActionErrors unsubscribe(Integer broadcastId, Integer ipOrg, ReportWrapperBean rwb) {

        ReportBroadcastBean rbb =
            rwb.getSubscriptionMap().get(broadcastId);

        ActionErrors errors = null;

        if (rbb != null) {
            if ((errors = unsubscribe(null, broadcastId, ipOrg, rbb)) != null)
                return errors;
        }

        rwb.getSubscriptionMap().remove(broadcastId);

        return null;
    }

    /**
     * Ends a subscription the same way a broadcast is deleted: its end date becomes yesterday's
     * GMT date and its task schedule, matched by broadcast id and ipOrg, is deleted, so the
     * broadcast row remains but has no schedule. Commits and disconnects only a connection it
     * opened itself; with a caller's connection the caller decides when to commit.
     */
    public static ActionErrors unsubscribe(DBAction action, Integer broadcastId, Integer ipOrg, ReportBroadcastBean rbb) {

        DBAction internalAction = null;
        boolean externalConnectionUsed = action != null;
        log.debug("Entering unsubscribe()");
        try {

            if (!externalConnectionUsed)
                internalAction = new DBAction();
            else
                internalAction = action;

            ReportBroadcastManager rbm = new ReportBroadcastManager();
            TaskScheduleManager tsm = new TaskScheduleManager();

            // end the broadcast and drop its schedule
            rbb.setEndDate(i4DateTime.getYesterdayDate("GMT"));
            rbm.updateReportBroadcast(internalAction, rbb);
            tsm.deleteTaskSchedule(
                internalAction, "BROADCAST", "BROADCASTID", rbb.getBroadcastId(), ipOrg);

            if (!externalConnectionUsed)
                internalAction.commit();

        } catch (Exception e) {
            log.error("Error: " + e, e);
            ActionErrors errors = new ActionErrors();
            errors.add(
                ActionErrors.GLOBAL_MESSAGE,
                new ActionError("error.process.save"));

            return errors;
        }// try

        finally {
            try {
                if (!externalConnectionUsed && internalAction != null)
                    internalAction.disconnect();
            } catch (Exception e) {
                log.error(e, e);
            }
        }

        log.debug("unsubscribe() completed successfully");
        return null;
    }

    /**
     * Fills the form's nameMap with each broadcast's last-modifier name and its scheduleMap with
     * each broadcast's schedule, both keyed by broadcast id, using loadBroadcastDetails. Returns
     * the load errors rather than throwing them.
     */
    public static ActionErrors loadBroadcastTaskSchedules(MIForm form, ReportWrapperBean rwb) {

        try {
            List<BroadcastWrapperBean> wbList = loadBroadcastDetails(null, rwb);
            for (BroadcastWrapperBean wb : wbList) {
                Integer broadcastId = wb.getRbb().getBroadcastId();
                form.getNameMap().put(broadcastId, wb.getModifierName());
                form.getScheduleMap().put(broadcastId, wb.getTsb());
            }

        } catch (ActionErrorsException e) {
            return e.getErrors();
        }

        return null;
    }

    /**
     * Builds one BroadcastWrapperBean per broadcast in the report's list, filling in its schedule,
     * modifier name, recipients with display names, LIST bookmark, delivery-rule filters and
     * failure-notification group name. Person names, recipients and bookmarks are fetched in
     * batches of up to 20 ids rather than once per broadcast. The list returned comes from a
     * HashMap keyed by broadcast id, so its order is not that of the report's broadcast list.
     */
    public static List<BroadcastWrapperBean> loadBroadcastDetails(DBAction action, ReportWrapperBean rwb) throws ActionErrorsException {

        DBAction internalAction = null;
        boolean externalConnectionUsed = action != null;
        log.debug("Entering loadBroadcastDetails()");

        try {
            if (!externalConnectionUsed)
                internalAction = new DBAction();
            else
                internalAction = action;

            Map<Integer, BroadcastWrapperBean> map = new HashMap<Integer, BroadcastWrapperBean>();

            for (ReportBroadcastBean rbb : rwb.getBroadcastList()) {
                BroadcastWrapperBean wb = new BroadcastWrapperBean();
                wb.setRbb(rbb);
                // The wrapper holds the report's own broadcast bean, so the associates loaded next
                // appear on the report's list too.
                map.put(rbb.getBroadcastId(), wb);

                loadReportAssociates(internalAction, rbb);
            }

            TaskScheduleManager tsm = new TaskScheduleManager();
            PersonManager pm = new PersonManager();
            List schedules;

            Set<Integer> personIdSet = new HashSet<Integer>();
            Integer id;
            for (Integer i : map.keySet()) {
                BroadcastWrapperBean wb = map.get(i);
                schedules = tsm.selectTaskSchedules(internalAction, "BROADCAST", "BROADCASTID", i);
                // A broadcast without a schedule row leaves tsb null on its wrapper, which callers
                // then store in the schedule map as null.
                if (schedules.size() > 0)
                    wb.setTsb((TaskScheduleBean) schedules.get(0));

                id = wb.getRbb().getIpLastModifier();
                // Zero and null modifier ids are skipped, so those wrappers end with a null
                // modifier name after the name lookup below.
                if (id != null &&
                    !Const.ZERO.equals(id))
                    personIdSet.add(id);
            }

            // get person names
            SublistIterator personSi = new SublistIterator(personIdSet, 20);
            Map<Integer, String> userMap = new HashMap<Integer, String>();
            for (Iterator i = personSi.iterator(); i.hasNext();) {
                List subList = (List) i.next();
                userMap.putAll(pm.selectFullNames(internalAction, subList));
            }
            for (Integer bbid : map.keySet()) {
                BroadcastWrapperBean wb = map.get(bbid);
                wb.setModifierName(userMap.get(wb.getRbb().getIpLastModifier()));
            }

            ReportBroadcastRecipientManager rbrm = new ReportBroadcastRecipientManager();

            SublistIterator si = new SublistIterator(map.keySet(), 20);
            for (Iterator i = si.iterator(); i.hasNext();) {

                List subList = (List) i.next();

                // One call returns the recipients of up to 20 broadcasts as a map keyed by
                // broadcast id; each list is given display names before it is set on its wrapper.
                Map recipientMap = rbrm.selectReportBroadcastRecipients(internalAction, subList);
                List<ReportBroadcastRecipientBean> recipients;
                for (Object j : recipientMap.keySet()) {
                    recipients = (List<ReportBroadcastRecipientBean>) recipientMap.get(j);
                    loadRecipientNames(internalAction, recipients);
                    map.get(j).setRecipients(recipients);
                }
            }

            ReportInstanceManager rim = new ReportInstanceManager();
            Set<Integer> instanceIdSet = new HashSet<Integer>();
            // Only LIST broadcasts with a non-zero dataFilterId refer to a bookmark; collecting
            // the ids in a set means a bookmark shared by several broadcasts is fetched once.
            for (ReportBroadcastBean rbb : rwb.getBroadcastList()) {
                if ("LIST".equals(rbb.getRecipientSourceCode()) &&
                    rbb.getDataFilterId() != null &&
                    !Const.ZERO.equals(rbb.getDataFilterId()))
                    instanceIdSet.add(rbb.getDataFilterId());
            }

            // get bookmarks
            SublistIterator bookmarkSi = new SublistIterator(instanceIdSet, 20);
            Map<Integer, ReportInstanceBean> bookmarkMap = new HashMap<Integer, ReportInstanceBean>();
            for (Iterator i = bookmarkSi.iterator(); i.hasNext();) {
                List subList = (List) i.next();
                bookmarkMap.putAll(rim.selectReportInstancesByInstanceId(internalAction, subList));
            }

            ReportBroadcastBean rbb;
            for (Integer bbid : map.keySet()) {
                BroadcastWrapperBean wb = map.get(bbid);
                rbb = wb.getRbb();
                if ("LIST".equals(rbb.getRecipientSourceCode()) &&
                    rbb.getDataFilterId() != null &&
                    !Const.ZERO.equals(rbb.getDataFilterId()))
                    wb.setBookmark(bookmarkMap.get(rbb.getDataFilterId()));
            }

            for (Integer bbid : map.keySet()) {
                BroadcastWrapperBean wb = map.get(bbid);
                rbb = wb.getRbb();
                // Filters are loaded only when delivery rules are active, that is ANY or
                // AGGREGATE; a load error aborts the whole call as an ActionErrorsException.
                if ("ANY".equals(rbb.getDeliveryRuleTypeCode()) ||
                    "AGGREGATE".equals(rbb.getDeliveryRuleTypeCode())) {
                    List filters = new ArrayList();
                    ActionErrors errors = loadBroadcastFilters(internalAction, rbb, filters);
                    if (errors != null)
                        throw new ActionErrorsException(errors);

                    wb.setDeliveryRuleFilters(filters);
                }
            }

            AccessGroupManager agm = new AccessGroupManager();
            Map<Integer, String> groupNameMap = new HashMap<Integer, String>();

            for (Integer bbid : map.keySet()) {
                BroadcastWrapperBean wb = map.get(bbid);
                rbb = wb.getRbb();
                // Each notification group is read once and cached by id, including a null name
                // when the group no longer exists, so broadcasts sharing a group cost one lookup.
                if ("YES".equals(rbb.getStatusNotificationCode()) &&
                    rbb.getIpStatusNotify() != null &&
                    !Const.ZERO.equals(rbb.getIpStatusNotify())) {

                    if (!groupNameMap.containsKey(rbb.getIpStatusNotify())) {
                        AccessGroupBean agb = agm.selectAccessGroup(internalAction, rbb.getIpStatusNotify());
                        groupNameMap.put(rbb.getIpStatusNotify(), agb == null ? null : agb.getShortDescription());
                    }
                    wb.setNotificationGroupName(groupNameMap.get(rbb.getIpStatusNotify()));
                }
            }

            return new ArrayList<BroadcastWrapperBean>(map.values());

        } catch (ActionErrorsException e) {
            throw e;

        } catch (Exception e) {
            log.error("Error: " + e, e);
            throw new ActionErrorsException(
                ActionErrors.GLOBAL_MESSAGE,
                new ActionError("error.process.load"));

        } finally {
            try {
                if (!externalConnectionUsed && internalAction != null)
                    internalAction.disconnect();
            } catch (Exception e) {
                log.error("Error: " + e, e);
            }
        }
    }

    /**
     * Single-broadcast form of the list overload: fills the same wrapper fields, but with one
     * query per item instead of batches, and takes the modifier's formatted full name from a
     * direct person lookup. Uses the given connection or opens and disconnects its own.
     */
    public static BroadcastWrapperBean loadBroadcastDetails(DBAction action, ReportBroadcastBean rbb) throws ActionErrorsException {

        DBAction internalAction = null;
        boolean externalConnectionUsed = action != null;
        log.debug("Entering loadBroadcastDetails()");

        try {
            BroadcastWrapperBean wb = new BroadcastWrapperBean();
            wb.setRbb(rbb);

            if (!externalConnectionUsed)
                internalAction = new DBAction();
            else
                internalAction = action;

            loadReportAssociates(internalAction, rbb);

            TaskScheduleManager tsm = new TaskScheduleManager();
            PersonManager pm = new PersonManager();
            List schedules =
                tsm.selectTaskSchedules(internalAction, "BROADCAST", "BROADCASTID", rbb.getBroadcastId());
            if (schedules.size() > 0)
                wb.setTsb((TaskScheduleBean) schedules.get(0));

            if (rbb.getIpLastModifier() != null &&
                !Const.ZERO.equals(rbb.getIpLastModifier())) {
                PersonBean pb = pm.selectPerson(internalAction, rbb.getIpLastModifier());
                if (pb != null)
                    wb.setModifierName(pb.getFormattedFullName());
            }

            ReportBroadcastRecipientManager rbrm = new ReportBroadcastRecipientManager();
            List<ReportBroadcastRecipientBean> recipients =
                rbrm.selectReportBroadcastRecipients(internalAction, rbb.getBroadcastId());
            loadRecipientNames(internalAction, recipients);
            wb.setRecipients(recipients);

            if ("LIST".equals(rbb.getRecipientSourceCode()) &&
                rbb.getDataFilterId() != null &&
                !Const.ZERO.equals(rbb.getDataFilterId())) {
                ReportInstanceManager rim = new ReportInstanceManager();
                wb.setBookmark(rim.selectReportInstance(internalAction, rbb.getDataFilterId()));
            }

            if ("ANY".equals(rbb.getDeliveryRuleTypeCode()) ||
                "AGGREGATE".equals(rbb.getDeliveryRuleTypeCode())) {
                List filters = new ArrayList();
                ActionErrors errors = loadBroadcastFilters(internalAction, rbb, filters);
                if (errors != null)
                    throw new ActionErrorsException(errors);

                wb.setDeliveryRuleFilters(filters);
            }

            if ("YES".equals(rbb.getStatusNotificationCode()) &&
                rbb.getIpStatusNotify() != null &&
                !Const.ZERO.equals(rbb.getIpStatusNotify())) {
                AccessGroupManager agm = new AccessGroupManager();
                AccessGroupBean agb = agm.selectAccessGroup(internalAction, rbb.getIpStatusNotify());
                if (agb != null)
                    wb.setNotificationGroupName(agb.getShortDescription());
            }

            return wb;

        } catch (ActionErrorsException e) {
            throw e;

        } catch (Exception e) {
            log.error("Error: " + e, e);
            throw new ActionErrorsException(
                ActionErrors.GLOBAL_MESSAGE,
                new ActionError("error.process.load"));

        } finally {
            try {
                if (!externalConnectionUsed && internalAction != null)
                    internalAction.disconnect();
            } catch (Exception e) {
                log.error("Error: " + e, e);
            }
        }
    }

    /**
     * Returns the stored recipient rows of one broadcast, without display names, wrapping any
     * failure as error.process.load.
     */
    public static List<ReportBroadcastRecipientBean> loadBroadcastRecipients(
        DBAction action, Integer broadcastId) throws ActionErrorsException {

        DBAction internalAction = null;
        boolean externalConnectionUsed = action != null;

        try {
            if (!externalConnectionUsed)
                internalAction = new DBAction();
            else
                internalAction = action;

            ReportBroadcastRecipientManager rbrm = new ReportBroadcastRecipientManager();
            return rbrm.selectReportBroadcastRecipients(internalAction, broadcastId);

        } catch (ActionErrorsException e) {
            throw e;

        } catch (Exception e) {
            log.error("Error: " + e, e);
            throw new ActionErrorsException(
                ActionErrors.GLOBAL_MESSAGE,
                new ActionError("error.process.load"),
                e);
        }
    }

    /**
     * Ends every broadcast ticked on the form; each checkbox value is an index into the report's
     * broadcast list. Each one gets yesterday's GMT date as its end date and loses its task
     * schedule, and all changes are committed together, so a failure on any one leaves none
     * committed and returns error.process.save.
     */
    public static ActionErrors deleteBroadcasts(MIForm miForm) {

        DBAction internalAction = null;
        log.debug("Entering deleteBroadcasts()");
        try {
            internalAction = new DBAction();
            ReportBroadcastManager rbm = new ReportBroadcastManager();
            TaskScheduleManager tsm = new TaskScheduleManager();

            String[] chk = miForm.getChk();
            List<ReportBroadcastBean> removeList = new ArrayList<ReportBroadcastBean>();
            ReportBroadcastBean rbb = null;
            int idx;
            Date yesterday = i4DateTime.getYesterdayDate("GMT");

            // Beans are collected and removed only after the loop, so the indexes in chk still
            // point at the right entries while later ticks are read. For example, ticks 0 and 2 on
            // a list of three end the first and third broadcasts; removing inside the loop would
            // make index 2 fall past the end of the shortened list.
            for (int i = 0; i < chk.length; i++) {
                idx = Integer.parseInt(chk[i]);
                rbb = miForm.getRwb().getBroadcastList().get(idx);
                // end the broadcast and drop its schedule
                rbb.setEndDate(yesterday);
                rbm.updateReportBroadcast(internalAction, rbb);
                removeList.add(rbb);
                tsm.deleteTaskSchedule(
                    internalAction, "BROADCAST", "BROADCASTID", rbb.getBroadcastId(), miForm.getIpOrg());
            }

            miForm.getRwb().getBroadcastList().removeAll(removeList);
            internalAction.commit();

        } catch (Exception e) {
            log.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(
                ActionErrors.GLOBAL_MESSAGE,
                new ActionError("error.process.save"));

            return errors;
        }// try

        finally {
            try {
                if (internalAction != null)
                    internalAction.disconnect();
            } catch (Exception e) {
                log.error(e);
            }
        }

        log.debug("deleteBroadcasts() completed successfully");
        return null;
    }

    /**
     * Ends all BROADCAST requests of the report for the organisation on a single connection that
     * is committed once at the end. The first broadcast that fails returns its errors without a
     * commit, and the connection is disconnected in the finally block either way.
     */
    public static ActionErrors deleteBroadcastsForReport(ReportWrapperBean rwb, Integer ipOrg) {

        DBAction internalAction = null;
        log.debug("Entering deleteBroadcastsForReport()");
        try {
            internalAction = new DBAction();
            ReportBroadcastManager rbm = new ReportBroadcastManager();

            List<ReportBroadcastBean> broadcasts =
                rbm.selectReportBroadcastsByReportId(
                    internalAction, rwb.getReportId(), "BROADCAST", ipOrg);

            ActionErrors errors = null;
            // Rows whose request type is not BROADCAST are skipped, so subscriptions are never
            // ended by this method.
            for (Object o : broadcasts) {
                if (!"BROADCAST".equals(((ReportBroadcastBean) o).getRequestTypeCode()))
                    continue;
                if ((errors = deleteBroadcast(internalAction, rwb, ((ReportBroadcastBean) o), ipOrg)) != null)
                    return errors;
            }

            internalAction.commit();

        } catch (Exception e) {
            log.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(
                ActionErrors.GLOBAL_MESSAGE,
                new ActionError("error.process.save"));

            return errors;
        }// try

        finally {
            try {
                if (internalAction != null)
                    internalAction.disconnect();
            } catch (Exception e) {
                log.error(e);
            }
        }

        log.debug("deleteBroadcastsForReport() completed successfully");
        return null;
    }

    /**
     * Counterpart of deleteBroadcastsForReport for SUBSCRIBE requests, taken from the report's
     * subscription query and committed once at the end.
     */
    public static ActionErrors deleteSubscriptionsForReport(ReportWrapperBean rwb, Integer ipOrg) {

        DBAction internalAction = null;
        log.debug("Entering deleteSubscriptionsForReport()");
        try {
            internalAction = new DBAction();
            ReportBroadcastManager rbm = new ReportBroadcastManager();

            Map<Integer, ReportBroadcastBean> subscriptions =
               rbm.selectReportBroadcastSubscriptions(
                    internalAction, rwb.getReportId());

            ActionErrors errors = null;
            for (Object o : subscriptions.values()) {
                if (!"SUBSCRIBE".equals(((ReportBroadcastBean) o).getRequestTypeCode()))
                    continue;
                if ((errors = deleteBroadcast(internalAction, rwb, ((ReportBroadcastBean) o), ipOrg)) != null)
                    return errors;
            }

            internalAction.commit();

        } catch (Exception e) {
            log.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(
                ActionErrors.GLOBAL_MESSAGE,
                new ActionError("error.process.save"));

            return errors;
        }// try

        finally {
            try {
                if (internalAction != null)
                    internalAction.disconnect();
            } catch (Exception e) {
                log.error(e);
            }
        }

        log.debug("deleteSubscriptionsForReport() completed successfully");
        return null;
    }

    /**
     * Finds the broadcast with the given id in the report's cached list and ends it on its own
     * connection. When no bean matches, null is passed on and nothing is written.
     */
    public static ActionErrors deleteBroadcast(
        ReportWrapperBean rwb, Integer broadcastId, Integer ipOrg) {

        ReportBroadcastBean completeBroadcast = null;
        for (ReportBroadcastBean rbb : rwb.getBroadcastList()) {
            if (broadcastId.equals(rbb.getBroadcastId())) {
                completeBroadcast = rbb;
                break;
            }
        }

        return deleteBroadcast(null, rwb, completeBroadcast, ipOrg);
    }


    /**
     * Ends one broadcast by giving it yesterday's GMT date as its end date and deleting its task
     * schedule, then drops the bean from the report's cached list; the broadcast row itself stays.
     * A null bean writes nothing. Commits and disconnects only a connection opened here.
     */
    public static ActionErrors deleteBroadcast(
        DBAction action, ReportWrapperBean rwb, ReportBroadcastBean rbb, Integer ipOrg) {

        DBAction internalAction = null;
        log.debug("Entering deleteBroadcast()");
        boolean externalConnectionUsed = true;
        try {
        	if (action == null) {
        		internalAction = new DBAction();
        		externalConnectionUsed = false;
        	} else 
        		internalAction = action;
            
            ReportBroadcastManager rbm = new ReportBroadcastManager();
            TaskScheduleManager tsm = new TaskScheduleManager();

            if (rbb != null) {
                // end the broadcast and drop its schedule
                rbb.setEndDate(i4DateTime.getYesterdayDate("GMT"));
                rbm.updateReportBroadcast(internalAction, rbb);
                tsm.deleteTaskSchedule(
                    internalAction, "BROADCAST", "BROADCASTID", rbb.getBroadcastId(), ipOrg);
                rwb.getBroadcastList().remove(rbb);
            }
            
            if (!externalConnectionUsed)
            	internalAction.commit();

        } catch (Exception e) {
            log.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(
                ActionErrors.GLOBAL_MESSAGE,
                new ActionError("error.process.save"));

            return errors;
        }// try

        finally {
            try {
                if (internalAction != null && 
                		!externalConnectionUsed)
                    internalAction.disconnect();
            } catch (Exception e) {
                log.error(e);
            }
        }

        log.debug("deleteBroadcast() completed successfully");
        return null;
    }


    /**
     * Loads the report marker and every co-displayed report (CODISPLAY or CODISPLAYFILTER
     * associates) into rwb's related-report map, keyed by child report id, and returns the same
     * rwb. A child that fails to load aborts with its errors as an ActionErrorsException.
     */
    private ReportWrapperBean loadRelatedReports(
        ReportWrapperBean rwb, DBAction internalAction) throws ActionErrorsException, Exception {

        MIReportProcess.loadReportMarker(rwb, internalAction);

        ReportWrapperBean wrapper = null;
        ActionErrors errors = null;

        HashMap<Integer, ReportWrapperBean> relatedReports = new HashMap<Integer, ReportWrapperBean>();

        for (int i = 0; i < rwb.getRabList().size(); i++) {
            ReportAssociateBean rab = rwb.getRabList().get(i);

            if ("CODISPLAY".equals(rab.getRltshpTypeCode()) ||
                "CODISPLAYFILTER".equals(rab.getRltshpTypeCode())) {

                wrapper = new ReportWrapperBean();
                errors = MIReportProcess.loadReport(internalAction, rab.getChildReportId(), wrapper);
                if (errors != null)
                    throw new ActionErrorsException(errors);

                // only open co-displayed reports are kept
                if ("OPEN".equals(wrapper.getReportHeader().getReportStatusCode()))
                    relatedReports.put(rab.getChildReportId(), wrapper);

            }
        }

        rwb.getRelatedReports().putAll(relatedReports);

        // A header without a report id means the report was not found; this is raised as a plain
        // Exception after the related reports have already been merged.
        if (rwb.getReportHeader().getReportId() == null)
            throw new Exception("Report not found");

        return rwb;
    }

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
        // disconnectAction records whether this method owns the connection. Only then is the
        // connection closed before each report run and reopened after it, and disconnected in the
        // finally block. Every step sits in one try block, and any exception is logged and ends in
        // BroadcastProcessResult(false), so callers get a failure result rather than an exception.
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

        // This fixed string is passed to every report and email call below as its contextPath or
        // subjectTag argument.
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
            if(errors != null)
            {
                throw new ActionErrorsException(errors);
            }
            //only continue if the report is open
            if(!"OPEN".equals(wrapper.getReportHeader().getReportStatusCode()))
            {
                return new BroadcastProcessResult(false);
            }

            // Reports are run as user Const.UNO, and ipOrg is the organisation that owns the
            // report, used for org parameters and translation settings.
            Integer userId = Const.UNO;
            Integer ipOrg = wrapper.getReportHeader().getIpOrg();

            OrgCache orgCache = OrgCache.getInstance();
            // Org parameters give the sender's address and display name; blank or missing values
            // fall back to built-in defaults when the sender bean is built below.
            String broadcastEmailDetails = orgCache.getOrgParm(ipOrg, "YFBROADCASTEMAIL");
            String broadcastDisplayName = orgCache.getOrgParm(ipOrg, "YFBROADCASTDISPLAY");

            // Co-displayed reports are loaded before any run so they can be run and rendered
            // alongside the main report.
            wrapper = loadRelatedReports(wrapper, action);
            reportBroadcastRecipientList = reportBroadcastRecipientManager.selectReportBroadcastRecipients(action, reportBroadcastBean.getBroadcastId());

            // The broadcast context carries the header, broadcast and schedule into every report
            // run started below.
            BroadcastContext bc = new BroadcastContext();
            bc.setRhb(wrapper.getReportHeader());
            bc.setRbb(reportBroadcastBean);
            bc.setTsb(taskScheduleBean);

            if ("EMAIL".equals(reportBroadcastBean.getBroadcastTypeCode()))
            {
                // REPORT recipient source: only REPORTFILTER recipients are acted on. Each names a
                // report whose rows each supply one email address and a set of prompt filter
                // values, and the main report is emailed separately for each row.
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
                                // The email column is the first field whose custom data type is
                                // the email formatter class; the field map's iteration order
                                // decides which is first when there are several. A report without
                                // such a field sends nothing for this recipient.
                                if(reportFieldBean.getCustomDataType().equals("com.brinorix.mi.custom.format.EmailFormatter"))
                                {
                                    break;
                                }
                                else
                                    reportFieldBean = null;
                            }
                            if (reportFieldBean != null)
                            {
                                boolean multiLanguage = TranslationProcess.getMultiLanguage(ipOrg);
                                String tmp = TranslationProcess.getPreferredLanguage(rbrb.getRecipientId());

                                String runOption = null;
                                Integer primaryKeyValue = null;
                                String primaryKeyType = null;
                                // With an access filter on the recipient report or its
                                // sub-queries, it is run as the broadcast's last modifier with
                                // subject type PERSON; without one it is run with the broadcast id
                                // as subject BROADCAST.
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
                                // Built from the associate fields loaded by loadReportAssociates;
                                // when several fields share a parent field id, the last one wins.
                                for(int filterloop = 0; filterloop < reportBroadcastBean.getReportAssociateFields().size();filterloop++)
                                {
                                    rafb = reportBroadcastBean.getReportAssociateFields().get(filterloop);
                                    hashMap.put(rafb.getParentFieldId(), rafb.getChildFilterId());
                                }

                                String emailString = "";


                                int primaryKeyColumn = -1;
                                for (int counterRC = 0; counterRC < childWrapper.getResultSetDataSet().getNumRows(); counterRC++)
                                {
                                    // For each row the email cell and the filter cells are read at
                                    // the same row index, so an address is always sent with its
                                    // own row's filter values. findColumn is called again on each
                                    // row but always returns the same column.
                                    primaryKeyColumn = childWrapper.getResultSetDataSet().findColumn(reportFieldBean.getFieldId());
                                    emailString = childWrapper.getResultSetDataSet().getData()[counterRC][primaryKeyColumn].toString();
                                    PersonSearchBean psb1 = new PersonSearchBean();
                                    psb1.setEmailAddress(emailString);
                                    psb1.setFullName(emailString);
                                    psb1.setSubjectType("EMAIL");
                                    psb1.setIpPerson(rbrb.getRecipientId());
                                    // A fresh one-element list per row means each address gets its
                                    // own report run, email and result.
                                    pbList = new ArrayList<PersonSearchBean>();
                                    pbList.add(psb1);

                                    // The main report's prompt filter beans are changed in place
                                    // before each row's send. A filter with a mapping gets the
                                    // row's value on every row; an unmapped one is ignored when
                                    // the report allows it to be omitted, and otherwise keeps
                                    // whatever value it had.
                                    Iterator filterIterator1 = wrapper.getPromptFilters().iterator();
                                    while (filterIterator1.hasNext())
                                    {
                                        ReportFilterBean filterBean = (ReportFilterBean) filterIterator1.next();
                                        if (filterBean.isUserPrompt(wrapper.getTemplateForFilter(filterBean.getFilterId()), wrapper))
                                        {
                                            if (hashMap.containsKey(filterBean.getFilterId()))
                                            {
                                                Integer childFilterId = hashMap.get(filterBean.getFilterId());
                                                // take the filter value from the same row of the recipient report
                                                int filterColumn = childWrapper.getResultSetDataSet().findColumn(childFilterId);
                                                Object obj = childWrapper.getResultSetDataSet().getData()[counterRC][filterColumn];
                                                // A null cell becomes an empty string, and a blank
                                                // value marks the filter as ignored, so that row's
                                                // run applies no condition for it.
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
                                    // Sends to this row's single address with stopOnFailure false
                                    // and includeDrilldown true; because includeDrilldown is true,
                                    // the row's prompt values are carried into the fresh report
                                    // load and link inside emailReportWithAccess3. Row results are
                                    // merged, so bpr succeeds only if every row succeeded.
                                    BroadcastProcessResult rowResult = this.emailReportWithAccess3(action, wrapper, reportBroadcastBean, pbList, true, taskScheduleBean.getLocalTimezoneCode(), defaultAdminDestination, servletContext, contextPath, false, false, null, null, taskScheduleBean.getIpOrg(), true);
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
                    accessGroupPeople = null;
                    for (int counter = 0; counter < reportBroadcastRecipientList.size(); counter++)
                    {
                        rbrb = (ReportBroadcastRecipientBean) reportBroadcastRecipientList.get(counter);
                        if ("PERSON".equals(rbrb.getRecipientTypeCode()))
                        {
                            pb = new PersonBean();
                            // The new PersonBean is replaced at once by the query result; a person
                            // who no longer exists is skipped.
                            pb = personManager.selectPerson(action, rbrb.getRecipientId());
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
                                // loadEmailAddresses fills the address on the bean inside the
                                // list; a person without an address is left out of the recipient
                                // map.
                                ipContactManager.loadEmailAddresses(action, pbList);
                                if (psb.getEmailAddress() != null)
                                {
                                    recipientMap.put(psb.getEmailAddress().toLowerCase(), psb);
                                }
                            }
                        }
                        else if ("GROUP".equals(rbrb.getRecipientTypeCode()))
                        {
                            // Group members are read one person at a time, and then their
                            // addresses are loaded in a single call for the whole group.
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
                            ipContactManager.loadEmailAddresses(action, pbList);

                            for(int loop = 0;loop < pbList.size();loop++)
                            {
                                psb = pbList.get(loop);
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
                                    // Every row of the recipient report becomes an EMAIL recipient
                                    // with no person id; unlike the REPORTFILTER path, the rows
                                    // share one run of the recipient report and the main report is
                                    // sent in one call for all of them.
                                    String emailString = childWrapper.getResultSetDataSet().getData()[rcCounter][primaryKeyColumn].toString();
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
                                // This key is lower-cased like the others, so it merges with
                                // entries for the same address in any letter case.
                                recipientMap.put(rbrb.getEmailAddress().toLowerCase(), psb);
                            }
                        }
                    }

                    // The organisation's REPORTSREPLY email contact, when present, is the sender
                    // address and takes precedence over the YFBROADCASTEMAIL parameter; the
                    // display name still comes from YFBROADCASTDISPLAY or the default.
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

                    // A single send for the whole recipient set through emailReport, which uses
                    // includeDrilldown false and no page report state.
                    bpr = this.emailReport(action, wrapper, reportBroadcastBean, recipientMap.values(), true, taskScheduleBean.getLocalTimezoneCode(),defaultAdminDestination, servletContext, contextPath, false, false, null, null, taskScheduleBean.getIpOrg());
                }
            }
            else if ("TASK".equals(reportBroadcastBean.getBroadcastTypeCode()))
            {
                // TASK: a LIST broadcast's bookmark sets the report's prompt filter values before
                // the report is run.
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
                    action.disconnect();
                    action = null;
                }

                Integer personId = null;
                String personType = null;

                String runOption = null;
                // The recipient marked ASSIGNEE decides whom the report runs as; with several the
                // last wins, and with none the report runs with a null person and type.
                for(int i=0; i < reportBroadcastRecipientList.size();i++)
                {
                    rbrb = (ReportBroadcastRecipientBean) reportBroadcastRecipientList.get(i);
                    if("ASSIGNEE".equals(rbrb.getSubscriptionCode()))
                    {
                        personId = rbrb.getRecipientId();
                        personType = rbrb.getRecipientTypeCode();
                    }
                }

                // The report runs with no preferred language and multi-language off.
                boolean multiLanguage = false;
                String tmp = null;

                errors = MIReportGeneratorProcess.runReport(wrapper, personId, personType, false, false, false, userId, taskScheduleBean.getIpOrg(), false, contextPath, true, ReportRunner.RunMode.Broadcast, new LanguageInfoImpl(tmp, multiLanguage), bc, runOption);
                if(errors != null)
                {
                    throw new ActionErrorsException(errors);
                }
                if(disconnectAction)
                {
                    action = new DBAction();
                }
                // Delivery rules need a connection to load the broadcast filters, so an owned
                // connection is reopened first. When the rules do not match the result still
                // counts as success, with DELIVERY_RULES_NOT_MATCHED as its detail and no task
                // created.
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
                    // Co-display reports run with no connection held; a new one is then opened for
                    // creating the task.
                    errors = MIReportGeneratorProcess.runCodisplayReports(wrapper, reportBroadcastBean.getBroadcastId(), "BROADCAST", false, false, userId, ipOrg, false, contextPath, null, true, new LanguageInfoImpl(tmp, multiLanguage), bc, runOption);
                    if(errors != null)
                    {
                        throw new ActionErrorsException(errors);
                    }
                    if(disconnectAction)
                    {
                        action = new DBAction();
                    }

                    TaskBroadcastResult tbr = createBroadcastTask(action, reportBroadcastBean, wrapper, reportBroadcastRecipientList);
                    bpr = new BroadcastProcessResult(tbr.isSuccess(), tbr);
                }
            }
            else if ("FTP".equals(reportBroadcastBean.getBroadcastTypeCode()))
            {
                // FTP: the same bookmark, run and delivery-rule sequence as TASK, except that the
                // run subject follows the access-filter rule used for recipient reports and the
                // output goes to uploadReportToFtp.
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
                if(disconnectAction)
                {
                    action.disconnect();
                    action = null;
                }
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
                    // The schedule's time zone dates the uploaded file name, and userId is passed
                    // in the defaultOrg position used for the date format lookup.
                    FtpBroadcastResult fbr = uploadReportToFtp(action, reportBroadcastBean, wrapper, taskScheduleBean.getLocalTimezoneCode(), servletContext, userId);
                    bpr = new BroadcastProcessResult(fbr.isSuccess(), fbr);
                }
            }
            log.debug("broadcastReport() completed successfully");
            // bpr stays null for broadcast types other than EMAIL, TASK and FTP, and for an EMAIL
            // REPORT source where no REPORTFILTER recipient produced a row.
            return bpr;
        }
        catch (Exception e)
        {
            log.error(e, e);
        }
        finally
        {
            try
            {
                if(disconnectAction && action != null)
                    action.disconnect();
            }
            catch (Exception e)
            {
                log.error(e, e);
            }
        }
        // Reached only after an exception, because every successful path returns inside the try
        // block.
        return new BroadcastProcessResult(false);
    }

	/**
	 * 	Email a report in an adhoc context, that is not as part of a broadcast
	 * 	@param inDB the DBAction to use, or null to create and disconnect one here
	 * 	@param rwb the report to email
	 * 	@param rbb the broadcast details holding the subject line and body text
	 * 	@param vlPerson the people that will be receiving the report
	 *  @param personalReport is this report a personal report?
	 *  @param footer to place in the PDF Report
	 *  @param resultsOnly whether this is results displayed only
	 * 	@return the result of the email operation
	 * 	@throws ActionErrorsException thrown if there is an error accessing the system
	 */
	public BroadcastProcessResult emailReportAdhoc(DBAction inDB, ReportWrapperBean rwb, 
			ReportBroadcastBean rbb, List<PersonSearchBean> vlPerson, boolean personalReport, 
			String contextPath, PersonSearchBean psb, ServletContext ctx, String footer, boolean resultsOnly, 
			String commandType, Integer sendScheduledReportID) throws ActionErrorsException {
		
		//create DB connection
		DBAction inpDB = inDB;
		// Sends a report outside any broadcast. The message body is first stored as an EMAIL text
		// entity for the report and sender; the emails are then sent through emailReport, and each
		// outcome is written as a ReportBroadcastResultBean with a null broadcast id, all sharing
		// one run UUID and timestamp. A REPORTEMAILED event carrying that UUID ties the run
		// together. Commits only a connection it opened; any failure is thrown as
		// error.process.load.
		BroadcastProcessResult bprResult = null;
		
		try{
			//if there is no DB, create the DB
			boolean newDBFlag = false;
			if(inDB == null){
				inpDB = new DBAction();
				newDBFlag = true;
			}
			
			ActionErrors errors = null;

			TextProcess txPro = new TextProcess();				
			//Get the TextEntityBean of the email message body
			TextEntityBean textEntity = new TextEntityBean();
			textEntity.setSubjectLine(rbb.getSubjectLine());
			textEntity.setSourceTypeCode("REPORT");
			textEntity.setSourceId(rwb.getReportHeader().getReportId());
			textEntity.setIpPerson(psb.getIpPerson());
			textEntity.setTextTypeCode("EMAIL");
			
			errors = txPro.saveText(inpDB, null, rbb.getBodyText(), textEntity);
			if(errors != null){
				throw new ActionErrorsException(errors);
			}

			// stopOnFailure is true, so the first failed access check or send ends the run and
			// emailReportWithAccess3 creates no RPTBROADCASTSENT events. commandType arrives there
			// as the page report state, which decides how the link is built: CURRENT, BOOKMARK|id,
			// SNAPSHOT|id or a fresh load.
			bprResult = emailReport(inpDB, rwb, rbb, vlPerson,
					personalReport, contextPath, psb, ctx, footer, resultsOnly, true,
					textEntity.getTextId(), commandType, sendScheduledReportID);
			
			/**
			 * Save the results off
			 */
			String broadcastRunUUID = UUID.randomUUID().toString();
			Timestamp broastTS = new Timestamp(System.currentTimeMillis());
			
			//log the success information
			List vlReportBroadcastResultBean = new ArrayList();
			// When there are results each becomes one row, cast to EmailBroadcastResult to read
			// the recipient's type, person id and address. Without results, for example when the
			// report is not OPEN, a single row records only the overall success and description.
			if((bprResult.getResults() != null) && (!bprResult.getResults().isEmpty())) {
				for(BroadcastResult broadresult : bprResult.getResults()) {
					ReportBroadcastResultBean rbrb = new ReportBroadcastResultBean();
					rbrb.setBroadcastId(null);
					rbrb.setBroadcastRunUUID(broadcastRunUUID);
					rbrb.setBroadcastTimestamp(broastTS);
					rbrb.setBroadcastSuccess(broadresult.isSuccess());
					rbrb.setResultCode(broadresult.getResult().name());
					rbrb.setDescription(broadresult.getDisplayMessage());
					rbrb.setReportId(rwb.getReportId());
					PersonSearchBean sendingTo = ((EmailBroadcastResult)broadresult).getPsb();
					rbrb.setRecipientTypeCode(sendingTo.getSubjectType());
					rbrb.setRecipientId(sendingTo.getIpPerson());
					rbrb.setEmailAddress(sendingTo.getEmailAddress());
					
					vlReportBroadcastResultBean.add(rbrb);
				}
			} else {
				ReportBroadcastResultBean rbrb = new ReportBroadcastResultBean();
				rbrb.setBroadcastId(null);
				rbrb.setBroadcastRunUUID(broadcastRunUUID);
				rbrb.setBroadcastTimestamp(broastTS);
				rbrb.setBroadcastSuccess(bprResult.isSuccess());
				rbrb.setDescription(bprResult.getDescription());
				vlReportBroadcastResultBean.add(rbrb);
			}

			//write the results
			ReportBroadcastResultManager rbrMan = new ReportBroadcastResultManager();
			// All result rows are inserted before the event and commit, so the event always refers
			// to rows already written in the same transaction.
			for(Iterator<ReportBroadcastResultBean> iter = vlReportBroadcastResultBean.iterator(); iter.hasNext();){
				ReportBroadcastResultBean curRBR = iter.next();
				rbrMan.insertReportBroadcastResult(inpDB, curRBR);
			}
			
			//Create an Event to source the Broadcast
			EventManager.createEvent(inpDB, "REPORT", "REPORTEMAILED", 
					broadcastRunUUID, psb.getIpPerson(), rwb.getReportId(), null, null, rwb.getReportId());
			
			//commit the data to the db
			if(newDBFlag){
				inpDB.commit();
			}

			return bprResult;
			
			
		}catch (Exception e){
			log.error("Error: " + e);
			e.printStackTrace();
			ActionErrors err = new ActionErrors();
			err.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			if(err != null) throw new ActionErrorsException(err);
		} finally {
			try {
				//disconnect only if we created the DB Action
				if(inDB == null && inpDB != null) {
					inpDB.disconnect();
				}
			} catch (Exception e) {
				log.error(e);
			}
		}
		return bprResult;
	}

	/**
	 * 	Emailing a dashboard is not supported; this always returns null.
	 * 	@return null
	 * 	@throws ActionErrorsException declared for callers
	 */
	public static BroadcastProcessResult emailDashboard(DBAction inDB, ReportWrapperBean dashboardWrapper, 
			ReportBroadcastBean reportBroadcast, ArrayList<PersonSearchBean> personList, 
			boolean personalDashboard, String contextPath, PersonSearchBean person, ServletContext servletContext, 
			String footer, boolean displayResultsOnly, String commandType, Integer sendScheduledReportID) 
	throws ActionErrorsException {
		return null;
	}

	/**
	 * Email a Storyboard via an adhoc context
	 * 
	 * @param inpDB the DBAction to use
	 * @param storyboard the storyboard to email
	 * @param reportBroadcast the broadcast details holding the subject line and body text
	 * @param personList the people that will be receiving the storyboard
	 * @param context
	 * @param person the person sending the storyboard
	 * @param servletContext
	 * @param footer
	 * @param displayResultsOnly
	 * @param sendStoryboardID
	 * @return the result of the email operation
	 * @throws ActionErrorsException if the email text could not be saved
	 */
	public static BroadcastProcessResult emailStoryboardAdhoc(DBAction inpDB, StoryboardObject storyboard, 
			ReportBroadcastBean reportBroadcast, List<PersonSearchBean> personList, String context, 
			PersonSearchBean person, ServletContext servletContext, String footer, 
			boolean displayResultsOnly, Integer sendStoryboardID) 
	throws ActionErrorsException {
		
		// The body is saved as an EMAIL text entity with source STORYBOARD before sending, and its
		// id is passed on. Unlike emailReportAdhoc, no result rows are recorded here, and with a
		// non-null inpDB nothing is committed by this method or the sender it calls.
		ActionErrors errors = null;

		TextProcess txPro = new TextProcess();				
		//Get the TextEntityBean of the email message body
		TextEntityBean textEntity = new TextEntityBean();
		textEntity.setSubjectLine(reportBroadcast.getSubjectLine());
		textEntity.setSourceTypeCode("STORYBOARD");
		textEntity.setSourceId(storyboard.getStoryboardId());
		textEntity.setIpPerson(person.getIpPerson());
		textEntity.setTextTypeCode("EMAIL");
		
		errors = txPro.saveText(inpDB, null, reportBroadcast.getBodyText(), textEntity);
		if(errors != null){
			throw new ActionErrorsException(errors);
		}

		BroadcastProcessResult bpr = emailReportWithAccess2(storyboard, reportBroadcast, personList, context, person,
				servletContext, footer, true, textEntity.getTextId(), sendStoryboardID, inpDB);
		
		return bpr;
	}
    
	/** Checks to see if the provided person has access to this report according to the report header access rules.
	 * @param person the PersonSearchBean to check
	 * @param report the ReportWrapperBean to check
	 * @return true if we have access, false otherwise, using the person provided specifically.
	 */
	private static boolean hasReportAccess(DBAction inpDB, PersonSearchBean person, ReportWrapperBean report) throws Exception {
		// Decides by the report header's external security code: NOACCESS denies everyone,
		// UNSECURE admits everyone, USERLOGIN admits only PERSON recipients, and USERVALIDATE
		// needs a PERSON with private access to a PERSONAL report plus access to both the content
		// area and the report view. Any other code, including null, denies, as does a null report.
		if(report == null){
			return false;
		}
		
		if("NOACCESS".equals(report.getReportHeader().getExternalSecurityCode())){
			//no one has access
			return false;
		}else if ("UNSECURE".equals(report.getReportHeader().getExternalSecurityCode())){
			//everyone has access
			return true;
		}else if("USERLOGIN".equals(report.getReportHeader().getExternalSecurityCode())){
			//make sure person is a PersonSearchBean
			return ("PERSON".equals(person.getSubjectType()));
		}else if("USERVALIDATE".equals(report.getReportHeader().getExternalSecurityCode())){
			//for a user to have access to this, they need to have a personal report access, so check to see if report access level is personal, then make sure personal access is there
			if(!"PERSON".equals(person.getSubjectType())){
				return false;
			}
			
			// For a PERSONAL report the person must be on its private access list; reports with
			// other access codes skip this check.
			if("PERSONAL".equals(report.getReportHeader().getExternalAccessCode())){
				//personal report, check to make sure this user has personal access
				if(!MIReportProcess.doesUserHavePrivateReportAccess(report.getReportId(), person.getIpPerson(), null)){
					return false;
				}
			}
			
			//we have access to the report, now do we have access to the underlying views?
			AccessLevelManager alMan = new AccessLevelManager();
			AccessGroupFlatManager afMan = new AccessGroupFlatManager();
			List vlAccessLevels;//people normalized
			Map mAccessGroupPeople = new HashMap(); // access group id , list<accessgroupflatbean>
			List vlAccessGroupedPeople; //this variable is reused
			Iterator ours;
			AccessLevelBean curAL;
			boolean goodResourceAccess = false;
			boolean reportViewAccess = false;
			
			//check the resource
			if(report.getCmb() != null){
				if("UNSECURE".equals(report.getCmb().getLoginAccessCode())){
					//content is unsecure
					goodResourceAccess = true;
				}else if("LOGIN".equals(report.getCmb().getLoginAccessCode())){
					//only login is needed
					goodResourceAccess = true;
				}else if("ACCESSLEVEL".equals(report.getCmb().getLoginAccessCode())){
					//need to check for Non View access to Access Levels for this Content Area 
					try {
						// If the content area's access levels cannot be loaded the list is treated
						// as empty, so access is denied rather than granted.
						vlAccessLevels = ContentManagementCache.getInstance().getContentManagementObject(inpDB, report.getCmb().getContentManagementId()).getAccessLevelList();
					} catch (Exception e) {
						vlAccessLevels = new ArrayList();
						log.error("Unable to load access list for content management bean: " + report.getCmb().getContentManagementId());
					}
					
					ours = (vlAccessLevels != null) ? vlAccessLevels.iterator() : new ArrayList().iterator();
					//iterate over the access levels
					secRGListTop:
					while(ours.hasNext()){
						curAL = (AccessLevelBean)ours.next();
						//check each access level to see if user ID matches, either directly or through a group
						if("PERSON".equals(curAL.getAccessSubjectCode())){
							//subject is a person, check to see if this person is the person on the report
							if(curAL.getAccessGroupId().equals(person.getIpPerson())){
								//we are good since we are the person
								goodResourceAccess = true;
								// The labelled break leaves both loops at the first matching
								// access level.
								break secRGListTop;
							}
						}else if("GROUP".equals(curAL.getAccessSubjectCode())){
							//subject is a group, determine if this person is in the group

							vlAccessGroupedPeople = (List)mAccessGroupPeople.get(curAL.getAccessGroupId());
							if(vlAccessGroupedPeople == null){
								vlAccessGroupedPeople = afMan.selectAccessGroupPeople(inpDB, curAL.getAccessGroupId());
								mAccessGroupPeople.put(curAL.getAccessGroupId(), vlAccessGroupedPeople);
							}
							Iterator secRGListInner = vlAccessGroupedPeople.iterator(); //Security Role Group List
							
							while(secRGListInner.hasNext()){
								AccessGroupFlatBean curAG = (AccessGroupFlatBean)secRGListInner.next();
								if(curAG.getIpPerson().equals(person.getIpPerson())){
									//we are in this group, so we have access to the content
									goodResourceAccess = true;
									break secRGListTop;
								}
							}
						}
					}
				}
			}
			
			//check the content view - exactly the same thing
			ReportViewBean curReportView = report.getReportView();
			//no report view: access to the view is granted
			if(curReportView == null){
				reportViewAccess = true;
			}else{
				// SQL reports, unsecured views and ACCESSLEVELEDIT views grant view access without
				// a lookup; ACCESSLEVEL views check the view's own access levels the same way as
				// the content area; any other access code denies.
				if("SQLREPORT".equals(curReportView.getViewTypeCode())){
				reportViewAccess = true;
				}else if(curReportView != null && "UNSECURE".equals(curReportView.getAccessCode())){
					reportViewAccess = true;
				}else if(curReportView != null && "ACCESSLEVELEDIT".equals(curReportView.getAccessCode())){
					reportViewAccess = true;
				}else if(curReportView != null && "ACCESSLEVEL".equals(curReportView.getAccessCode())){
					//check for report view access
					vlAccessLevels = alMan.selectAccessLevels(inpDB, curReportView.getViewId(), "REPORTVIEW");
					ours = vlAccessLevels.iterator();
					//iterate over the access levels
					secListTop:
					while(ours.hasNext()){
						curAL = (AccessLevelBean)ours.next();
						//check each access level to see if user ID matches, either directly or through a group
						if("PERSON".equals(curAL.getAccessSubjectCode())){
							//subject is a person, check to see if this person is the person on the report
							if(curAL.getAccessGroupId().equals(person.getIpPerson())){
								//we are good since we are the person
								reportViewAccess = true;
								break secListTop;
							}
						}else if("GROUP".equals(curAL.getAccessSubjectCode())){
							//subject is a group, determine if this person is in the group
							vlAccessGroupedPeople = (List)mAccessGroupPeople.get(curAL.getAccessGroupId());
							if(vlAccessGroupedPeople == null){
								vlAccessGroupedPeople = afMan.selectAccessGroupPeople(inpDB, curAL.getAccessGroupId());
								mAccessGroupPeople.put(curAL.getAccessGroupId(), vlAccessGroupedPeople);
							}
							for(int i=0; i<vlAccessGroupedPeople.size(); i++){
								AccessGroupFlatBean curAG = (AccessGroupFlatBean)vlAccessGroupedPeople.get(i);
								if(curAG.getIpPerson().equals(person.getIpPerson())){
									//we are in this group, so we have access to the content
									reportViewAccess = true;
									break secListTop;
								}
							}
						}
					}
				}
			}
			//see if they can access the content and the view
			if(goodResourceAccess && reportViewAccess){
				return true;
			}else{
				return false;
			}
		}else{
			//don't know what type this is, don't allow access
			return false;
		}
	}
	
	/** Returns the result of the compare operation of the two objects based on the data type passed in
	 * 
	 * @param dataObject1 the data value to compare (i.e. database value)
	 * @param dataObject2 the other data value (i.e. value return from the user)
	 * @param nativeDataType one of the native data type strings
	 * @return the result of compareTo(x) where dataObject1 is the object that started the compare operation and dataObject2 is x.
	 * @throws Exception if there is a general error or the date is NOT one of the supported types.
	 */
	private static int compareValues(Object dataObject1, String dataObject2, String nativeDataType, String filterValueUnit) throws Exception {
		// NUMERIC values are compared as BigDecimal built from their strings, so 10 and 10.00
		// compare equal and 9 is less than 10, where a text comparison would put 10 first.
		if("NUMERIC".equals(nativeDataType)){
			BigDecimal bd1 = new BigDecimal(dataObject1.toString());
			BigDecimal bd2 = new BigDecimal(dataObject2);
			return bd1.compareTo(bd2);
		}else if("TEXT".equals(nativeDataType)){
			// TEXT comparison ignores case, so abc and ABC compare equal.
			String x = dataObject1.toString();
			return x.compareToIgnoreCase(dataObject2);
		}else if("DATE".equals(nativeDataType)){
			java.util.Date x1 = (java.util.Date)dataObject1;
			java.util.Date x2;
			
			x2 = null;
			// A filter value starting with SYSDATE is resolved to a time relative to now by
			// MIReportGeneratorProcess.getCurrentTime using filterValueUnit; any other value is
			// parsed as a literal date. TIME and TIMESTAMP below follow the same rule.
			if(dataObject2 != null && dataObject2.startsWith("SYSDATE")){
				Calendar cal = MIReportGeneratorProcess.getCurrentTime(dataObject2, new GregorianCalendar(),filterValueUnit);
				x2 = new java.sql.Date(cal.getTimeInMillis());
			}else{
				x2=UtilString.dateValueOf(dataObject2);
			}
			
			return x1.compareTo(x2);
		} else if("TIME".equals(nativeDataType)){
			java.sql.Time x1 = (java.sql.Time)dataObject1;
			java.sql.Time x2;
			
			x2 = null;
			if(dataObject2 != null && dataObject2.startsWith("SYSDATE")){
				Calendar cal = MIReportGeneratorProcess.getCurrentTime(dataObject2, new GregorianCalendar(),filterValueUnit);
				x2 = new java.sql.Time(cal.getTimeInMillis());
			}else{
				x2=UtilString.timeValueOf(dataObject2);
			}
			
			return x1.compareTo(x2);
		} else if("TIMESTAMP".equals(nativeDataType)){
			java.sql.Timestamp x1 = (java.sql.Timestamp)dataObject1;
			java.sql.Timestamp x2;
			
			x2 = null;
			if(dataObject2 != null && dataObject2.startsWith("SYSDATE")){
				Calendar cal = MIReportGeneratorProcess.getCurrentTime(dataObject2, new GregorianCalendar(),filterValueUnit);
				x2 = new java.sql.Timestamp(cal.getTimeInMillis());
			}else{
				x2=UtilString.timestampValueOf(dataObject2);
			}
			
			return x1.compareTo(x2);
		}else if("BOOLEAN".equals(nativeDataType)){
			Boolean x1 = (Boolean)dataObject1;
			Boolean x2 = Boolean.valueOf(dataObject2);
			// BOOLEAN gives 0 when the values are equal and -1 otherwise, so GREATER never matches
			// a boolean. Boolean.valueOf reads any text other than true, in any case, as false.
			if(x1.booleanValue() == x2.booleanValue()){
				return 0;
			}else{
				return -1;
			}
		} else {
			// An unknown type throws, which makes checkDeliveryRules throw and the broadcast run
			// fail.
			throw new Exception("Unsupported native type: " + nativeDataType);
		}
	}

	/** 
	 * This method will determine if the given input matches the filter values passed in
	 * @param filter the ReportFilterBean to check
	 * @param databaseField the ReportFieldBean that is being tested
	 * @param dataObj the object to check up against the filter
	 * @return true if the filter matches, false otherwise
	 * @throws Exception if there is a general error
	 */
	private static boolean matchesFilter(ReportFilterBean filter, ReportFieldBean databaseField, Object dataObj) throws Exception{
		//see if we need to pull out the raw data value
		Object dataObject;
		// Report cells arrive as ReportDataValue and their raw value is compared; other objects,
		// such as computed aggregates, are used as they are.
		if(dataObj instanceof ReportDataValue) {
			ReportDataValue rdv = ((ReportDataValue)dataObj);
			dataObject = rdv.getRawValue();
		} else {
			dataObject = dataObj;
		}
		String nativeDataType = databaseField.getConvertedDataType();
		// COUNT and COUNTDISTINCT yield numbers whatever the field's type, so those comparisons
		// switch to NUMERIC.
		if("COUNT".equals(filter.getGroupDescription()) || 
				"COUNTDISTINCT".equals(filter.getGroupDescription())){
			nativeDataType = "NUMERIC";
		}

		// A null value matches only ISNULL and ISNOTEMPTYSTRING; every other operator rejects it.
		// BETWEEN excludes both bounds: with 10 and 20, 15 matches but 10 and 20 do not.
		if("BETWEEN".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			//strictly between the two values
			return (compareValues(dataObject, filter.getValueDataOne(), nativeDataType, filter.getValueUnitCode()) > 0) 
					&& (compareValues(dataObject, filter.getValueDataTwo(), nativeDataType, filter.getValueUnitCode()) < 0);
		}else if("CONTAINS".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			// The text operators compare upper-cased string forms of any data type, so CONTAINS
			// with ab matches XABY and STARTSWITH with x matches Xyz.
			return (dataObject.toString().toUpperCase().indexOf(filter.getValueDataOne().toUpperCase()) >= 0);
		}else if("NOTCONTAINS".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			return (dataObject.toString().toUpperCase().indexOf(filter.getValueDataOne().toUpperCase()) < 0);
		}else if("ENDSWITH".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			return (dataObject.toString().toUpperCase().endsWith(filter.getValueDataOne().toUpperCase()));
		}else if("NOTENDSWITH".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			return (!dataObject.toString().toUpperCase().endsWith(filter.getValueDataOne().toUpperCase()));
		}else if("EQUAL".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			return (compareValues(dataObject, filter.getValueDataOne(), nativeDataType, filter.getValueUnitCode()) == 0);
		}else if("GREATER".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			return (compareValues(dataObject, filter.getValueDataOne(), nativeDataType, filter.getValueUnitCode()) > 0);
		}else if("GREATEREQUAL".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			
			return (compareValues(dataObject, filter.getValueDataOne(), nativeDataType, filter.getValueUnitCode()) >= 0);
		}else if("INLIST".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			//compare against every item in the list
			ArrayList opList = filter.getListElements();
			
			// INLIST matches when any list element compares equal under the field's type;
			// NOTINLIST below is its negation for non-null values.
			for(int i=0; i<opList.size(); i++){
				if((compareValues(dataObject, (String)opList.get(i), nativeDataType, filter.getValueUnitCode()) == 0)){
					return true;
				}
			}
			return false;
		}else if("ISNOTNULL".equals(filter.getColumnOperator())){
			return (dataObject != null);
		}else if("ISNOTEMPTYSTRING".equals(filter.getColumnOperator())){
			// ISNOTEMPTYSTRING is true for null and for non-empty strings and false for any
			// non-string object; ISEMPTYSTRING is true only for the empty string.
			if(dataObject == null){
				return true;
			}
			if(dataObject instanceof String){
				return (!((String)dataObject).equals(""));
			}else{
				return false;
			}
		}else if("ISEMPTYSTRING".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			if(dataObject instanceof String){
				return ((String)dataObject).equals("");
			}else{
				return false;
			}
		}else if("ISNULL".equals(filter.getColumnOperator())){
			return (dataObject == null);
		}else if("LESS".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			return (compareValues(dataObject, filter.getValueDataOne(), nativeDataType, filter.getValueUnitCode()) < 0);
		}else if("LESSEQUAL".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			return (compareValues(dataObject, filter.getValueDataOne(), nativeDataType, filter.getValueUnitCode()) <= 0);
		}else if("NOTBETWEEN".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			//outside the two values, or on one of them
			return (compareValues(dataObject, filter.getValueDataOne(), nativeDataType, filter.getValueUnitCode()) <= 0) 
					|| (compareValues(dataObject, filter.getValueDataTwo(), nativeDataType, filter.getValueUnitCode()) >= 0);
		}else if("NOTEQUAL".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			return (compareValues(dataObject, filter.getValueDataOne(), nativeDataType, filter.getValueUnitCode()) != 0);
		}else if("NOTINLIST".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			//compare against every item in the list
			ArrayList opList = filter.getListElements();
			
			for(int i=0; i<opList.size(); i++){
				if((compareValues(dataObject, (String)opList.get(i), nativeDataType, filter.getValueUnitCode()) == 0)){
					return false; //one found, so don't include
				}
			}
			return true;
		}else if("STARTSWITH".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			return (dataObject.toString().toUpperCase().startsWith(filter.getValueDataOne().toUpperCase()));
		}else if("NOTSTARTSWITH".equals(filter.getColumnOperator())){
			if(dataObject == null){
				return false;
			}
			return (!dataObject.toString().toUpperCase().startsWith(filter.getValueDataOne().toUpperCase()));
		}
		// An unknown operator never matches.
		return false;
	}

	/** Used internally to collapse the matched list into a smaller subset of terms based on the depth of the expression / statement.
	 * 
	 * @param filterConditions an ArrayList of FilterCondition objects that will be collapsed
	 * @param startPos the first condition to collapse
	 * @param endPos the last condition to collapse
	 * @return the list on which the collapse operation has been performed
	 */
	private static ArrayList<FilterCondition> collapseTerms(ArrayList<FilterCondition> filterConditions, int startPos, int endPos){
		//perform the collapse operation
		boolean curCurMatched = filterConditions.get(startPos).matched;
		
		//go through each object in filter conditions
		for(int i = startPos+1; i<=endPos; i++){
			// Terms are folded strictly left to right with no AND-before-OR precedence, and the
			// first term's own operator is not applied inside the range; other operator values are
			// skipped. For example matched values T, F, T with OR then AND give (T OR F) AND T =
			// true, and T, T, F with OR then AND give (T OR T) AND F = false.
			FilterCondition fc = filterConditions.get(i);
			if("AND".equals(fc.clauseOperator)){
				curCurMatched = curCurMatched && fc.matched;
			}else if("OR".equals(fc.clauseOperator)){
				curCurMatched = curCurMatched || fc.matched;
			}
		}
		
		//get back current list
		ArrayList fcOut = new ArrayList();
		// The result is a new list: the terms before startPos, the collapsed term, then the terms
		// after endPos. For a list of five terms with startPos 1 and endPos 3 the result has three
		// terms.
		fcOut.addAll(filterConditions.subList(0, startPos));
		
		// The first term of the range is reused as the collapsed term, so its clauseOperator
		// survives and joins the group to the term before it. Clearing depth and closeBrackets
		// stops the bracket search from finding this group again.
		FilterCondition fct = filterConditions.get(startPos);
		fct.depth = 0;
		fct.matched = curCurMatched;
		fct.closeBrackets = 0;
		fcOut.add(fct);
		
		
		fcOut.addAll(filterConditions.subList(endPos+1, filterConditions.size()));
		
		return fcOut;
	}

	/** Performs the passed in aggregate function on the entire dataset
	 * 
	 * @param displayData the data to aggregate
	 * @param fieldCol the column to aggregate
	 * @param convertedDataType the data type of the column
	 * @param aggregateFun the aggregate function, SUM if not recognised
	 * @return the aggregate, or null if there is no data or the function does not suit the data type
	 */
	private static Object computeAggregate(ReportDataValue[][] displayData,	int fieldCol, String convertedDataType, String aggregateFun) {
		//determine if we can do the function provided based on data type
		if(displayData == null || displayData.length == 0){
			// No data means no aggregate, and the null then matches only ISNULL and
			// ISNOTEMPTYSTRING.
			return null;
		}
		
		// COUNT and COUNTDISTINCT work for any type, MIN and MAX for numbers and dates, AVG only
		// for numbers; any other function, including null, is treated as SUM, which needs numbers.
		// A type that does not suit the function returns null.
		if(("COUNT".equals(aggregateFun)) 
				|| ("COUNTDISTINCT".equals(aggregateFun))){
			//can perform for all types
		}else if (("MIN".equals(aggregateFun)) || ("MAX".equals(aggregateFun))){
			//can perform if it is a number or a date
			if("NUMERIC".equals(convertedDataType)){
				//can perform
			}else if (MIReportProcess.isDate(convertedDataType)) {
				//date
			}else{
				return null;
			}
		}else if(("AVG".equals(aggregateFun))){
			//can perform for a number
			if("NUMERIC".equals(convertedDataType)){
				//can perform
			}else{
				return null;
			}
		}else {
			//SUM
			aggregateFun = "SUM";
			//only numbers can be summed
			if("NUMERIC".equals(convertedDataType)){
				//good
			}else{
				return null;
			}
		}
		
		//if here, can perform
		DeliveryRulesTotalCalculator calculator = new DeliveryRulesTotalCalculator(aggregateFun);
		
		// The whole dataset is totalled in one column through DeliveryRulesTotalCalculator with
		// the chosen function.
		return ResultUtil.calculateTotal(displayData, null, fieldCol, calculator, null);
	}
	
	
	/**
	 * Inner class to represent a single statement in a where clause. It contains the necessary information to determine where the depth of this clause is.
	 *
	 */
	static class FilterCondition{
		/**
		 * Operator joining this term to the one before it, AND or OR; it is ignored for the first
		 * term of a range.
		 */
		String clauseOperator = null;
		/**
		 * Number of opening brackets before this term; closeBrackets counts those after it, and
		 * matched holds the term's result.
		 */
		int depth = 0;
		boolean matched = false;
		int closeBrackets = 0;
	}

	/**
	 * Decides whether a run's results allow delivery. Rule types other than ANY and AGGREGATE, and
	 * broadcasts without stored filters, always deliver; an empty result never does. ANY delivers
	 * if at least one row satisfies the bracketed filter expression, while AGGREGATE evaluates it
	 * once against column totals. The report must already have been run, since its result set is
	 * read here.
	 */
	private static boolean checkDeliveryRules(DBAction action, ReportWrapperBean reportWrapperBean, ReportBroadcastBean rbb) throws Exception {
		if (!"ANY".equals(rbb.getDeliveryRuleTypeCode()) && 
			!"AGGREGATE".equals(rbb.getDeliveryRuleTypeCode())) {
			return true;
		}

		log.debug("Checking delivery rules for report " + reportWrapperBean.getReportHeader().getReportId() + ", broadcast " + rbb.getBroadcastId());

		ReportFilterManager rfm = new ReportFilterManager();
        ArrayList<ReportFilterBean> fltrs = rfm.selectBroadcastFilters(action, reportWrapperBean.getReportHeader().getReportId(), rbb.getBroadcastId());

		if (fltrs.size() == 0) {
			return true;
		}

		ReportResultSet resultSet = reportWrapperBean.getResultSet();
		ReportFieldBean[] fields = new ReportFieldBean[resultSet.getFieldIds().length];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = reportWrapperBean.getFields().get(resultSet.getFieldIds()[i]);
		}
		// getSection(-1) supplies every row of the result.
		ReportDataValue[][] data = resultSet.getSection(-1).getData();

		if (data.length == 0) {
			return false;
		}

		// if the date field exists in the query, take only the rows with the most recent date
		int dateColumn = resultSet.getColumnForField(rbb.getDateFieldId());
		// A negative column means the date field is not set or not in the result, and all rows are
		// kept. Otherwise the latest date is found and only rows equal to it survive; rows dated
		// day 1, day 2 and day 2 keep the two day-2 rows.
		if (dateColumn >= 0) {
			// Only MAX is needed here, so the anonymous calculator answers MAX for every column
			// and refuses calculated totals.
			AggregationTotalCalculator calculator = new AggregationTotalCalculator() {
				@Override
				public AggregationType getAggregationType(int columnIndex) {
					return AggregationTotalCalculator.AggregationType.MAX;
				}	

				@Override
				public Object calculateCalculatedTotal(Object[][] values, int columnIndex)  {
					throw(new UnsupportedOperationException());
				}					
			};					
			
			ReportDataValue maxValue = (ReportDataValue)calculator.calculateTotal(data, dateColumn);
			// A missing or null maximum means no row has a date, and nothing is delivered.
			if (maxValue == null || maxValue.getRawValue() == null) {
				return false;
			}
			
			data = (ReportDataValue[][])ResultUtil.filterData(data, dateColumn, maxValue, new SimpleValueMatcher());
			if (data.length == 0) {
				return false;
			}
		}

		if ("AGGREGATE".equals(rbb.getDeliveryRuleTypeCode())) {
			Map<String,Object> aggValues = new HashMap<String,Object>();

			for (int i = 0; i < fltrs.size(); i++) {
                ReportFilterBean rfBean = fltrs.get(i);
                ReportFieldBean rf = reportWrapperBean.getFields().get(rfBean.getFieldId());
				
                // Aggregates are keyed by field id and function, for example 42|SUM, so two rules
                // on the same field and function share one computation while 42|COUNT is computed
                // separately.
                String key = rfBean.getFieldId() + "|" + rfBean.getGroupDescription();
				
				if (!aggValues.containsKey(key)) {
					aggValues.put(key, computeAggregate(data, resultSet.getColumnForField(rfBean.getFieldId()), 
						rf.getConvertedDataType(), rfBean.getGroupDescription()));
				}
			}

            // simplify the logic in in-between steps. Ultimately, every filter combination could be either MATCHED or NOTMATCHED
            ArrayList<FilterCondition> simplifiedFilters = new ArrayList<FilterCondition>();
            for (int i = 0; i < fltrs.size(); i++) {
                ReportFilterBean rf = fltrs.get(i);
				resultSet.getColumnForField(rf.getFieldId());
                FilterCondition condition = new FilterCondition();
                condition.clauseOperator = rf.getWhereClauseOperator();
                // Null bracket counts are read as zero.
                condition.depth = rf.getBracketsBefore() == null ? 0 : rf.getBracketsBefore();
                ReportFieldBean ffBean = reportWrapperBean.getFields().get(rf.getFieldId());
                condition.matched = matchesFilter(rf, ffBean, aggValues.get(rf.getFieldId() + "|" + rf.getGroupDescription()));
                condition.closeBrackets = rf.getBracketsAfter() == null ? 0 : rf.getBracketsAfter();
                simplifiedFilters.add(condition);
            }

            // Groups are collapsed until no brackets remain. Each pass takes the last opening
            // bracket seen before the first closing one, which is the innermost group. For A OR (B
            // AND C), C closes at index 2 and B opens at index 1, so B and C collapse first, then
            // the whole list.
            while (true) {
                // locate a bracketed group to collapse
                int startBracket = -1;
                int endBracket = -1;
                for (int i = 0; i < simplifiedFilters.size(); i++) {
                    FilterCondition condition = simplifiedFilters.get(i);
                    if (condition.depth > 0) {
                        startBracket = i;
                    }
                    if (condition.closeBrackets > 0) {
                        endBracket = i;
                    }
                    if (startBracket >= 0 && endBracket >= 0) {
                        break;
                    }
                }

                if (startBracket >= 0 && endBracket >= 0) {
                    simplifiedFilters = collapseTerms(simplifiedFilters, startBracket, endBracket);
                } else {
                    // all brackets have been resolved
                    break;
                }
            }

            // there should now be only one term
            ArrayList<FilterCondition> finalFilter = collapseTerms(simplifiedFilters, 0, simplifiedFilters.size() - 1);
            // Collapsing the full range leaves one term, whose matched value is the answer.
            if (finalFilter.size() > 1) {
                throw(new Exception("logic error: couldn't simplify filter conditions"));
            } else {
                return (finalFilter.get(0).matched);
            }
        }

		if ("ANY".equals(rbb.getDeliveryRuleTypeCode())) {

			// ANY: the expression is rebuilt and evaluated for each remaining row, stopping at the
			// first row that matches.
			for (int r = 0; r < data.length; r++) {
                // simplify the logic in in-between steps. Ultimately, every filter combination could be either MATCHED or NOTMATCHED
                ArrayList<FilterCondition> simplifiedFilters = new ArrayList<FilterCondition>();

                for (int i = 0; i < fltrs.size(); i++) {
                    ReportFilterBean rf = fltrs.get(i);
					int dataColIndex = resultSet.getColumnForField(rf.getFieldId());

                    FilterCondition condition = new FilterCondition();
                    condition.clauseOperator = rf.getWhereClauseOperator();
                    condition.depth = rf.getBracketsBefore() == null ? 0 : rf.getBracketsBefore();
					ReportFieldBean ffBean = reportWrapperBean.getFields().get(rf.getFieldId());
					condition.matched = matchesFilter(rf, ffBean, data[r][dataColIndex]);
                    condition.closeBrackets = rf.getBracketsAfter() == null ? 0 : rf.getBracketsAfter();
                    simplifiedFilters.add(condition);

                }


                while (true) {
                    // locate a bracketed group to collapse
                    int startBracket = -1;
                    int endBracket = -1;
                    for (int i = 0; i < simplifiedFilters.size(); i++) {
                        FilterCondition condition = simplifiedFilters.get(i);
                        if (condition.depth > 0) {
                            startBracket = i;
                        }
                        if (condition.closeBrackets > 0) {
                            endBracket = i;
                        }
                        if (startBracket >= 0 && endBracket >= 0) {
                            break;
                        }
                    }

                    if (startBracket >= 0 && endBracket >= 0) {
                        simplifiedFilters = collapseTerms(simplifiedFilters, startBracket, endBracket);
                    } else {
                        // all brackets have been resolved
                        break;
                    }
                }

                // there should now be only one term
                ArrayList<FilterCondition> finalFilter = collapseTerms(simplifiedFilters, 0, simplifiedFilters.size() - 1);
                if (finalFilter.size() > 1) {
                    throw(new Exception("logic error: couldn't simplify filter conditions"));
                } else {
                    if (finalFilter.get(0).matched) {
                        // the whole thing matched, our job is done
                        return(true);
                    }
                }
            }

			// no matches anywhere
			return false;
		}

		return false;
	}

    /**
     * Convenience overload that applies the source-filter restriction to non-person recipients.
     */
    public static ActionErrors checkReportAccess(ReportWrapperBean rwb, 
        ArrayList<PersonSearchBean> lst, Map<PersonSearchBean,String> returnMap) {

        return checkReportAccess(rwb, lst, returnMap, false);
    }


	/**
	 * Fills returnMap with one verdict per recipient: NOACCESS from hasReportAccess, SOURCEFILTER
	 * for a non-PERSON recipient when the report or a sub-query report has an access filter,
	 * unless recipientOKwithNonPersonSourceFilter is set, and OK otherwise. The map is cleared
	 * first. Returns error.process ActionErrors on any failure, with the map possibly partly
	 * filled.
	 */
	public static ActionErrors checkReportAccess(ReportWrapperBean rwb, 
        List<PersonSearchBean> lst, Map<PersonSearchBean,String> returnMap,
        boolean recipientOKwithNonPersonSourceFilter) {

		DBAction action = null;

		log.debug("Entering checkReportAccess()");

		try {
			action = new DBAction();

			returnMap.clear();

			boolean hasSourceFilter = false;

			// first see if the root report has an access filter
			if (rwb.getReportHeader().getAccessFilterCode() != null &&
				rwb.getReportHeader().getAccessFilterCode().trim().length() > 0) {

				hasSourceFilter = true;
			}

			// see if any of the subreports have an access filter. 
			// The recipient may receive the report but not the 
			// subreports.
			ReportWrapperBean subReport = null;

			for (ReportAssociateBean rab : rwb.getSubQueryList()) {
				// Sub-query reports are read from the related-report map, so they must already be
				// loaded.
				subReport = rwb.getRelatedReports().get(rab.getChildReportId());
				if (subReport.getReportHeader().getAccessFilterCode() != null && 
					subReport.getReportHeader().getAccessFilterCode().trim().length() > 0) {

					hasSourceFilter = true;
					break;
				}
			}

			for (PersonSearchBean person : lst) {
				if (!hasReportAccess(action, person, rwb)) {
					returnMap.put(person, "NOACCESS");
				} else if (hasSourceFilter && !"PERSON".equals(person.getSubjectType()) 
                    && !recipientOKwithNonPersonSourceFilter) {
					// having a source filter means only person recipients
					// may receive the broadcast
					returnMap.put(person, "SOURCEFILTER");
				} else {
					returnMap.put(person, "OK");
				}
			}
		} catch (Exception e) {
			log.error("Error: " + e);
			e.printStackTrace();

			ActionErrors err = new ActionErrors();
			err.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.process"));
			return err;
		}  finally {
			try {
				if (action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				log.error(e);
			} 
		}

		log.debug("checkReportAccess() completed successfully");

		return null;
	}

	/**
	 * Shortcut to emailReportWithAccess3 with includeDrilldown false.
	 */
	private BroadcastProcessResult emailReport(DBAction action, ReportWrapperBean rwb,
		ReportBroadcastBean rbb, Collection<PersonSearchBean> lst, 
		boolean sendURL, String localeCode, PersonSearchBean fromPerson,
		ServletContext servletContext, String subjectTag, boolean includeSummaryAndChart, boolean stopOnFailure,
		Integer sourceIpPerson, String pageReportState, Integer contextIpOrg) throws ActionErrorsException  {

		return emailReportWithAccess3(action, rwb, rbb, lst, sendURL, localeCode, fromPerson, 
			servletContext, subjectTag, includeSummaryAndChart, stopOnFailure, sourceIpPerson,  pageReportState, contextIpOrg, false);
	}

	/**
	 * Emails a run of the report to each unique recipient. It removes duplicate addresses, works
	 * out which stored state of the report the link and content reflect, checks each recipient's
	 * access and status, prepares one email per recipient through ReportBroadcastThread jobs, then
	 * sends them and, unless stopOnFailure is set, records RPTBROADCASTSENT events. Returns
	 * overall success with one BroadcastResult per recipient; a report that is not OPEN returns
	 * failure with no results.
	 */
	private BroadcastProcessResult emailReportWithAccess3(DBAction action, ReportWrapperBean rwb,
		ReportBroadcastBean rbb, Collection<PersonSearchBean> lst, 
		boolean sendURL, String localeCode, PersonSearchBean fromPerson,
		ServletContext servletContext, String subjectTag, boolean includeSummaryAndChart, boolean stopOnFailure,
		Integer sourceIpPerson, String pageReportState, Integer contextIpOrg, boolean includeDrilldown) throws ActionErrorsException  {

		boolean externalAction = (action != null);

		log.debug("Entering emailReportWithAccess()");

		ActionErrors errors = null;

		try {
			if (!externalAction) {
				action = new DBAction();
			}

			if (!"OPEN".equals(rwb.getReportHeader().getReportStatusCode())) {
				return new BroadcastProcessResult(false);
			}

			// eliminate duplicate email addresses
			Map<String,PersonSearchBean> uniqueRecipientMap = new HashMap<String,PersonSearchBean>();
			PersonSearchBean psb = null;
			// Addresses are matched exactly here, with no lower-casing. A PERSON recipient
			// replaces any earlier bean with the same address; otherwise the first is kept. For
			// example an EMAIL bean then a PERSON bean at one address leaves the PERSON, and a
			// PERSON then an EMAIL also leaves the PERSON.
			for (PersonSearchBean person : lst) {
				psb = uniqueRecipientMap.get(person.getEmailAddress());

				if (psb != null && "PERSON".equals(person.getSubjectType())) {
					// prefer person objects over other recipients with the same address
					psb = null;
				} 

				if (psb == null) {
					uniqueRecipientMap.put(person.getEmailAddress(), person);
				}
			}	

			Collection<PersonSearchBean> uniqueRecipientList = uniqueRecipientMap.values();
			
			boolean hasSourceFilter = false;

			// first see if the root report has an access filter
			if (rwb.getReportHeader().getAccessFilterCode() != null &&
				rwb.getReportHeader().getAccessFilterCode().trim().length() > 0) {

				hasSourceFilter = true;
			}

			// see if any of the subreports have an access filter. 
			// The recipient may receive the report but not the 
			// subreports.
			ReportWrapperBean subReport = null;
			for (ReportAssociateBean rab : rwb.getSubQueryList()) {
				subReport = rwb.getRelatedReports().get(rab.getChildReportId());
				if (subReport.getReportHeader().getAccessFilterCode() != null && 
					subReport.getReportHeader().getAccessFilterCode().trim().length() > 0) {

					hasSourceFilter = true;
					break;
				}
			}

			ReportInstanceBean storedInstance = null;

			if ("LIST".equals(rbb.getRecipientSourceCode()) &&
				rbb.getDataFilterId() != null && !Const.ZERO.equals(rbb.getDataFilterId())) {
	
				// a list broadcast carries its own data filter bookmark
				storedInstance = BookmarkProcess.loadBookmarkById(action, rbb.getDataFilterId());
			}

			// if the bookmark is already set then the above process overrides whatever is coming in. otherwise
			// see if we were passed a bookmark to override the incoming report object
			if (storedInstance == null && pageReportState != null) {
				// Both prefixes are nine characters long, so BOOKMARK|55 and SNAPSHOT|55 both
				// yield id 55. A malformed id is ignored, and an instance belonging to a different
				// report is not used.
				if (pageReportState.startsWith("BOOKMARK|") || 
					pageReportState.startsWith("SNAPSHOT|")) {

					Integer bmReportInstanceId = null;
					try {
						bmReportInstanceId = Integer.valueOf(pageReportState.substring("BOOKMARK|".length()));
					} catch (Exception e) {
						// ignore
					}

					if (bmReportInstanceId != null) {
						ReportInstanceBean bmbean = BookmarkProcess.loadBookmarkById(action, bmReportInstanceId);
						if (bmbean != null && bmbean.getReportId().equals(rwb.getReportHeader().getReportId())) {
							storedInstance = bmbean;
						}
					}
				}
			}

			Integer myIpOrg = Const.UNO;
			String externalRunURL = null;

			// Three cases choose the content and link: a stored instance (a snapshot shown as it
			// is, or a bookmark reapplied to a fresh load), CURRENT (the report exactly as passed
			// in), or anything else (a fresh load with prompt filters, drill-down and
			// drill-anywhere cleared).
			if (storedInstance != null) {
				// copy the instance into the rwb
				if ("SNAPSHOT".equals(storedInstance.getReportStatusCode())) {
					// show the snapshot exactly
					rwb.setNextRunInstance(storedInstance.getReportInstanceId());
				} else {
					// if the stored instance is a bookmark then recall the report and add the prompt filters / exclusions, etc.
					Map<Integer,ReportWrapperBean> relatedMap = rwb.getRelatedReports();

					Integer reportId = rwb.getReportHeader().getReportId();
					// The fresh load uses a new wrapper but keeps the related reports already
					// loaded and the context organisation.
					rwb = new ReportWrapperBean(rwb.getContextIpOrg());
					
					errors = MIReportProcess.loadReport(null, reportId, rwb);
					if (errors != null) {
						throw(new ActionErrorsException(errors));
					}

					errors = BookmarkProcess.setupReportForBookmark(null, rwb, storedInstance.getReportInstanceId());
					
					if (errors != null) {
						throw(new ActionErrorsException(errors));
					}

					rwb.setRelatedReports(relatedMap);
				}

				externalRunURL = rwb.getExternalRunURL(myIpOrg, contextIpOrg, false, false, storedInstance);
			} else if ("CURRENT".equals(pageReportState)) {
				// use the current report state as-is
				boolean drilldown = "DRILLDOWN".equals(rwb.getReportHeader().getDrillCode()) &&
					rwb.getDrillDownMap().size() > 0;
				boolean drillAnywhere = "DRILLANYWHERE".equals(rwb.getReportHeader().getDrillCode()) &&
						rwb.getDrillAnywhereObject() != null;

				// Unless this is a LINK broadcast of a report with drill-down entries or a
				// drill-anywhere object, the URL is built from the current state with no bookmark.
				if (!(drilldown || drillAnywhere) || !"LINK".equals(rbb.getBroadcastCode())) {
					externalRunURL = rwb.getExternalRunURL(myIpOrg, contextIpOrg, false, true, null);
				} else {
					// if can drill then create a bookmark so that the user can 
					// drill down

					// use the fromPerson if it is a person, otherwise the currently
					// logged on user, otherwise sysadmin

					Integer ownerId = null;

					if ("PERSON".equals(fromPerson.getSubjectType())) {
						ownerId = fromPerson.getIpPerson();
					}

					if (ownerId == null) {
						i4RequestRegistry reg = i4RequestRegistry.getInstance();
					
						com.brinorix.data.SessionBean sb = reg.getCurrentSessionBean();
						if (sb != null && sb.isLoggedOn() && sb.getPrsnBean() != null) {
							ownerId = sb.getPrsnBean().getIpPerson();
						}
					}

					if (ownerId == null) {
						ownerId = ((SystemUtil)BOFinder.getInstance().find(SystemUtil.class)).getSysAdminId(action);
					}

					// The DISTRIBUTEBOOKMARK instance is written through action, which is
					// committed just below when it is owned here.
					ReportInstanceBean newStoredInstance = BookmarkProcess.createBookmark(action, rwb, rwb.getReportHeader().getReportName(), null, 
						true, null, contextIpOrg, ownerId, "DISTRIBUTEBOOKMARK", true);

					externalRunURL = rwb.getExternalRunURL(myIpOrg, contextIpOrg, false, false, newStoredInstance);
				}
			} else {
				// else crack the report wide open and let them start from scratch
				// on the report page linked in the broadcast
				Map<Integer,ReportWrapperBean> relatedMap = rwb.getRelatedReports();

				Integer reportId = rwb.getReportHeader().getReportId();

				Map<Integer, ReportFilterBean> prompts = new HashMap<Integer, ReportFilterBean>();

				// With includeDrilldown the passed-in prompt filter values are carried into the
				// fresh load and its URL; otherwise the link starts with no prompt values.
				if (includeDrilldown) {
					for (ReportFilterBean fltr : rwb.getPromptFilters()) {
						prompts.put(fltr.getFilterId(), fltr);
					}
				}
				
				rwb = new ReportWrapperBean(rwb.getContextIpOrg());

				errors = MIReportProcess.loadReport(null, reportId, rwb);
				if (errors != null) {
					throw(new ActionErrorsException(errors));
				}
				rwb.resetPromptFilters();
				rwb.setDrillDownMap(null);
				rwb.resetDrillAnywhereObject();
				rwb.setRelatedReports(relatedMap);

				for (ReportFilterBean fltr : prompts.values()) {
					rwb.setPromptFilter(fltr);
				}

				externalRunURL = rwb.getExternalRunURL(myIpOrg, contextIpOrg, false, includeDrilldown, null);
			}

			// Committing here keeps any bookmark created above even if a later step fails.
			if (!externalAction) {
				action.commit();
			}

			List<BroadcastResult> results = new ArrayList<BroadcastResult>();
			Map<PersonSearchBean,Email> emails = new HashMap<PersonSearchBean,Email>();

			boolean success = true;

			LinkedList<Thread> runnables = new LinkedList<Thread>();

			Map<PersonSearchBean, ReportWrapperBean> reportList = new HashMap<PersonSearchBean, ReportWrapperBean>();

			BroadcastContext bc = new BroadcastContext();
			bc.setRhb(rwb.getReportHeader());
			bc.setRbb(rbb);

			// Recipients failing the access check, or neither active nor email-enabled, get a
			// failure result and no email, and make the whole run unsuccessful.
			for (PersonSearchBean recipient : uniqueRecipientList) {
				if (!hasReportAccess(action, recipient, rwb)) {
					results.add(new EmailBroadcastResult(BroadcastResultType.USER_NO_ACCESS, recipient));
					success = false;
				} else if (!recipient.isActiveOrEmailEnabled()) {
					results.add(new EmailBroadcastResult(BroadcastResultType.INACTIVE_USER, recipient));
					success = false;
				} else {
					// Each recipient gets an independent report load, so the prompt, drill and
					// snapshot state copied below is run for that recipient without touching rwb.
					ReportWrapperBean userRwb = MIReportProcess.loadReport(action, rwb.getReportHeader().getReportId());
					// keep the context ipOrg
					userRwb.setContextIpOrg(rwb.getContextIpOrg());

					if (errors != null) {
						throw(new ActionErrorsException(errors));
					}

					userRwb = loadRelatedReports(userRwb, action);

					reportList.put(recipient, userRwb);

					for (ReportFilterBean fltr : rwb.getPromptFilters()) {
						userRwb.setPromptFilter(fltr);
					}

					for (ReportFilterBean fltr : rwb.getParamPromptFilters()) {
						userRwb.setParamPromptFilter(fltr);
					}

					userRwb.setDrillDownMap(rwb.getDrillDownMap());
					userRwb.copyDrillAnywhereObject(rwb);

					userRwb.setSnapshots(rwb.getSnapshots());
					userRwb.setNextRunInstance(rwb.getNextRunInstance());					

					// The job receives this instance as its callback together with the shared
					// results list and emails map, where the recipient's outcome and prepared
					// Email are stored.
					ReportBroadcastThread rbt = new ReportBroadcastThread(this, rbb, recipient, userRwb, hasSourceFilter, results, emails,
						 contextIpOrg, fromPerson, includeSummaryAndChart, localeCode, subjectTag, servletContext, sendURL,  externalRunURL, bc);
					runnables.add(rbt);
				}
			}

			// prepare the email for each recipient
			int threadLimit = Runtime.getRuntime().availableProcessors();
			for (Thread t : runnables) {
				t.run();
				while (activeThreads >= threadLimit) {
					Thread.sleep(100);
				}
			}

			// wait until no broadcast threads are active
			while (activeThreads > 0) {
				Thread.sleep(100);
			}
			
			// Any failed result recorded by the jobs also makes the run unsuccessful.
			if (success) {
				for (BroadcastResult result : results) {
					if (!result.isSuccess()) {
						success = false;
						break;
					}
				}
			}

			// With stopOnFailure, any failure so far means nothing is sent at all.
			if (stopOnFailure && !success) {
				return new BroadcastProcessResult(false, results);
			}

			Integer textId = null;

			Email email = null;

			// Only recipients whose job produced an Email are sent to; a recipient dropped by its
			// job keeps only the result the job recorded.
			for (PersonSearchBean recipient : emails.keySet()) {
				ReportWrapperBean userRwb = reportList.get(recipient);

				email = emails.get(recipient);
			
				BroadcastResult result = sendReportBroadcastEmail(email, action, rwb, recipient, fromPerson, rbb, sourceIpPerson);
				if (!result.isSuccess()) {
					success = false;
				}
				
				results.add(result);

				if (stopOnFailure && !success) {
					break;
				}

				if (!stopOnFailure && result.isSuccess()) {
						
					// The broadcast's subject and body are stored once, as an RPTBROADCAST text
					// entity, on the first successful send, and its id is reused in every event;
					// if that save fails textId stays null for all events.
					if (textId == null) {
						TextProcess tp = new TextProcess();

						TextEntityBean teb = new TextEntityBean();
						teb.setSourceId(rbb.getBroadcastId());
						teb.setSourceTypeCode("RPTBROADCAST");
						teb.setIpOrg(myIpOrg);
						teb.setTextTypeCode("EMAIL");
						teb.setSubjectLine(rbb.getSubjectLine());
						// the stored subject line is limited to 256 characters
						if (teb.getSubjectLine().length() > 256) {
							teb.setSubjectLine(teb.getSubjectLine().substring(0, 256));
						}
						teb.setAccessCode("OPEN");

						String bodyText = rbb.getBodyText();
						if (bodyText == null) {
							bodyText = "";
						}

						ActionErrors storeErrors = tp.saveText(action, null, bodyText, teb);
						if (storeErrors == null) {
							textId = teb.getTextId();
						}
					}

					List<KeyValuePair> lstKVP = new ArrayList<KeyValuePair>();
					lstKVP.add(new KeyValuePair("reportId", rwb.getReportHeader().getReportId()));
					lstKVP.add(new KeyValuePair("reportName", rwb.getReportHeader().getReportName()));
					lstKVP.add(new KeyValuePair("broadcastId", rbb.getBroadcastId()));
					lstKVP.add(new KeyValuePair("subject", rbb.getSubjectLine()));
					lstKVP.add(new KeyValuePair("recipientType", recipient.getSubjectType()));
					if ("EMAIL".equals(recipient.getSubjectType())) {
						lstKVP.add(new KeyValuePair("emailAddress", recipient.getEmailAddress()));
					} else {
						lstKVP.add(new KeyValuePair("ipPerson", recipient.getIpPerson()));
					}

					// Summary and chart images are optional extras on the event; any failure
					// creating them is ignored.
					try {
						Integer summaryId = MIReportSummaryProcess.saveRptSummaryPreview(action, userRwb, contextIpOrg, null);
						if (summaryId != null) {
							lstKVP.add(new KeyValuePair("ReportSummaryImageId", summaryId));
						}
					} catch (Exception e) {
						// no-op: simply don't add the image
					}

					try {
						Integer chartId = ChartSummaryGenerator.saveSimpleChart(action, userRwb, contextIpOrg);

						if (chartId != null) {
							lstKVP.add(new KeyValuePair("ReportSimpleChartImageId", chartId));
						}	
					} catch (Exception e) {
						// no-op: simply don't add the image
					}

					// One RPTBROADCASTSENT event per successful recipient, carrying the report id
					// and name, broadcast id, subject, and either the address or the person id.
					EventManager.createEvent(action, "REPORT", "RPTBROADCASTSENT", lstKVP, recipient.getIpPerson(), textId, rbb.getBroadcastId(), null, rwb.getReportHeader().getReportId());
				}
			}

			// Events and text are committed only when the connection is owned here; otherwise the
			// caller commits them.
			if (!externalAction) {
				action.commit();
			}

			log.debug("emailReportWithAccess() completed successfully");

			return new BroadcastProcessResult(success, results);

		} catch (ActionErrorsException e) {
			throw(e);
        } catch (Exception e) {
           ActionErrorsException aee = null;
            
            log.error("Error sending report: " + e, e);

            aee = new ActionErrorsException(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.process"));

            throw(aee);
        } finally {
            try {
                if (!externalAction && action != null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                log.error(e);
            } 
        }
	}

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
        // Runs the report for one recipient and stores a prepared Email in emails under subject. A
        // run error, a run-time error or unmatched delivery rules adds a failure result and
        // returns with no email. Connections are opened only around database steps and released
        // before each report run. Other exceptions are printed and swallowed, leaving the
        // recipient without an email and, unless a result was already added, without a result.
        String subjectType = null;
        Integer ipSubject = null;

        String chosenLanguage = null;

        String loadDataChecker = null;
        String subRunKey = null;

        ArrayList rabList = report.getRabList();

        DBAction action = null;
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

            // The connection opened above is closed before the run, so none is held while the
            // report runs; a new one is opened for the delivery-rule check.
            action.disconnect();
            action = null;

            // Work out the language to run the report in
            boolean useLanguages = TranslationProcess.getMultiLanguage(ipOrg);
            // Only PERSON subjects get a preferred language; other subject types keep null.
            if ("PERSON".equals(subject.getSubjectType())) {
                chosenLanguage = TranslationProcess.getPreferredLanguage(subject.getIpPerson());
            }

            // Images in the generated output are referenced with the cid: prefix;
            // createBroadcastEmail later adds the images as email resources named by their unique
            // keys.
            report.setImagePrefix("cid:");
            
            LanguageInfoImpl languageInfo = new LanguageInfoImpl(chosenLanguage, useLanguages);
            // Now we have all the information, run the report
            String errorCode = MIReportGeneratorProcess.runReport(report, ipSubject, subjectType, true, true, false,
                    Const.UNO, ipOrg, false, runKey, true, ReportRunner.RunMode.Broadcast, languageInfo, connectionContext, loadDataChecker);
            if (errorCode != null) {
                // Add a result on error, setting success to false
                results.add(new EmailBroadcastResult(BroadcastResultType.REPORT_RUN_ERROR, report.getRunError(), null, subject));

                // Exit since the report hasn't run properly
                return;
            }

            // A run can return no error code and still record a run error on the report, so both
            // are checked.
            if (ReportWrapperBean.RunError.RUN_NOERROR != report.getRunError()) {
                // Add a result on error, setting success to false
                results.add(new EmailBroadcastResult(BroadcastResultType.REPORT_RUN_ERROR, report.getRunError(), null, subject));

                // Exit since the report hasn't run properly
                return;
            }

            // A fresh connection is opened for the delivery-rule check and the related-report
            // access checks.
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
            // With filterRelatedReports, sub-queries are kept and co-display reports are kept only
            // when the subject has access to them, while other association types are dropped.
            // Without it the filtered list stays empty, so the email uses no associations.
            if (filterRelatedReports) {
                ReportAssociateBean rab;
                for (Iterator j = rabList.iterator(); j.hasNext();) {
                    rab = (ReportAssociateBean) j.next();
                    if ("SUBQUERY".equals(rab.getRltshpTypeCode())) {
                        filteredRabList.add(rab);
                    } else if ("CODISPLAY".equals(rab.getRltshpTypeCode()) || "CODISPLAYFILTER".equals(rab.getRltshpTypeCode())) {
                        if (hasReportAccess(action, subject, report.getRelatedReports().get(rab.getChildReportId()))) {
                            filteredRabList.add(rab);
                        }
                    }
                }
            }

            // The full list is put back after the email is built; after an early return or
            // exception the report keeps the filtered list.
            report.setRabList(filteredRabList);

            action.disconnect();
            action = null;

            // Run the report's codisplay reports
            subRunKey = MIReportGeneratorProcess.runCodisplayReports(report, ipSubject, subjectType, true, true, Const.UNO, ipOrg, false, runKey, null, true, languageInfo, connectionContext,
                    loadDataChecker);
            // A non-null run key from the co-display run means failure; the recipient then gets no
            // email and no result.
            if (subRunKey != null) {
                // Exit since the report hasn't run properly
                return;
            }

            // The context built here carries the run's subject, language and organisation into the
            // email renderer.
            ReportContext reportContext = MIReportGeneratorProcess.buildReportContextForRun(report, ipSubject, subjectType, true, true, false,
                    Const.UNO, ipOrg, false, runKey, true, ReportRunner.RunMode.Broadcast, languageInfo, connectionContext, loadDataChecker);

            // Send the email
            action = new DBAction();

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
        // Emails a storyboard to each unique recipient: one email per recipient is built from the
        // storyboard's external link, then each is sent. With abortOnFail, sending stops at the
        // first failure and a single EMAILEDSTORYBOARD event is created when the last send
        // succeeded; without it an RPTBROADCASTSENT event is created per successful send. Commits
        // only a connection it opened; exceptions other than ActionErrorsException become a
        // failure result.
        log.debug("Entering emailReportWithAccess()");
        StoryboardProcess bo = new StoryboardProcess();
        Integer sendType = Const.UNO;
        int rs = 0;

        try {
            // Support an action already in progress.
            if (action != null) {
                // rs records whether the caller supplied a connection: 0 means this method opens,
                // commits and disconnects its own.
                rs++;
            }
            if (rs == 0) {
                action = new DBAction();
            }

            // Recipients are de-duplicated by lower-cased email address. For example, a group recipient
            // followed by a PERSON recipient at the same address leaves only the PERSON. Two
            // PERSON recipients at one address leave the later one. Recipients without an address
            // all share the single null key of the HashMap.
            Map<String, PersonSearchBean> recipientMap = new HashMap<String, PersonSearchBean>();
            PersonSearchBean recipientTmp = null;
            for (PersonSearchBean recipient : recipients) {
                String key = (recipient.getEmailAddress() == null) ? null : recipient.getEmailAddress().toLowerCase();
                recipientTmp = recipientMap.get(key);
                // A PERSON recipient replaces an earlier recipient with the same address;
                // otherwise the first recipient with that address is kept.
                if (recipientTmp != null && "PERSON".equals(recipient.getSubjectType()))
                    recipientTmp = null;
                if (recipientTmp == null)
                    recipientMap.put(key, recipient);

            }

            // The de-duplicated values replace the caller's collection for the rest of the method.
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
                        // Subject lines longer than 256 characters are cut to 256 for the stored
                        // text only; the email already built keeps the full subject.
                        if (textEntity.getSubjectLine().length() > 256) textEntity.setSubjectLine(textEntity.getSubjectLine().substring(0, 256));
                        textEntity.setAccessCode("OPEN");

                        if (textProcess.saveText(action, null, broadcast.getBodyText(), textEntity) == null) textId = textEntity.getTextId();
                    }

                    List<KeyValuePair> params = new ArrayList<KeyValuePair>();
                    params.add(new KeyValuePair("storyboardId", storyboard.getStoryboardBean().getStoryboardId()));
                    params.add(new KeyValuePair("storyboardName", storyboard.getStoryboardBean().getTitle()));
                    params.add(new KeyValuePair("broadcastId", broadcast.getBroadcastId()));
                    params.add(new KeyValuePair("subject", broadcast.getSubjectLine()));
                    params.add(new KeyValuePair("recipientType", recipient.getSubjectType()));
                    if ("EMAIL".equals(recipient.getSubjectType())) {
                        params.add(new KeyValuePair("emailAddress", recipient.getEmailAddress()));
                    } else {
                        params.add(new KeyValuePair("ipPerson", recipient.getIpPerson()));
                    }

                    EventManager.createEvent(action, "STORYBOARD", "RPTBROADCASTSENT", params, recipient.getIpPerson(), textId, broadcast.getBroadcastId(), null, storyboard.getStoryboardBean().getStoryboardId());
                }
            }

            if (abortOnFail && result.isSuccess()) {
                List<KeyValuePair> params = new ArrayList<KeyValuePair>();
                params.add(new KeyValuePair("storyboardId", storyboard.getStoryboardBean().getStoryboardId()));
                params.add(new KeyValuePair("storyboardName", storyboard.getStoryboardBean().getTitle()));
                params.add(new KeyValuePair("broadcastId", broadcast.getBroadcastId()));
                params.add(new KeyValuePair("subject", broadcast.getSubjectLine()));

                EventManager.createEvent(action, "STORYBOARD", "EMAILEDSTORYBOARD", params, subjectUser.getIpPerson(), storyboard.getStoryboardId(), broadcast.getBroadcastId(), null, storyboard.getStoryboardBean().getStoryboardId());
            }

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
     * Report form of createBroadcastEmail, with no storyboard.
     */
    private static Email createReportEmail(DBAction action, ReportBroadcastBean broadcast, Integer ipOrg, ReportContext reportContext, PersonSearchBean subscriptionPs, String body, PersonSearchBean recipientPs, ServletContext servletContext, Integer currentPerson, String externalUrl) throws Exception {
        return createBroadcastEmail(action, broadcast, ipOrg, reportContext, subscriptionPs, body, recipientPs, servletContext, currentPerson, externalUrl, null);
    }

    /**
     * Storyboard form: no report context is passed, so createBroadcastEmail works from the
     * storyboard object.
     */
    private static Email createStoryboardEmail(DBAction action, ReportBroadcastBean broadcast, Integer ipOrg, StoryboardObject storyboardObject, PersonSearchBean recipientPs, String body, PersonSearchBean subscriptionPs, ServletContext servletContext, Integer currentPerson, String externalUrl) throws Exception {
        return createBroadcastEmail(action, broadcast, ipOrg, null, recipientPs, body, subscriptionPs, servletContext, currentPerson, externalUrl, storyboardObject);
    }
	
	/**
	 * Builds, but does not send, one recipient's email in the broadcast's format. HTML puts the
	 * rendered report in the body with its images as inline resources; PDF, CSV, XLS, DOC and TXT
	 * attach a rendered file named after the report and date; LINK sends the body text with a
	 * link. Language, date format and person details are worked out first and fed to a non-session
	 * report context used by every renderer. Returns null for any other format.
	 */
	@SuppressWarnings("deprecation")
	public static Email createBroadcastEmail(DBAction dba, ReportBroadcastBean broadcast, Integer ipOrg, ReportContext rc, PersonSearchBean thisRecipient, 
			String timezoneCode, PersonSearchBean recipientBeanFromField, ServletContext context, Integer context_IPOrg, String storyboardUrl,
			StoryboardObject storyboardObject) throws Exception{
		
		boolean isStoryboard = storyboardObject != null ? true : false;
		ReportWrapperBean report = null;
		if (rc!=null) {
			report = rc.getReport();
		}
		// Without an explicit organisation, the storyboard's or the report's owning organisation
		// is used.
		if (ipOrg == null) {
			if (isStoryboard) {
				ipOrg = storyboardObject.getStoryboardBean().getIpOrg();
			} else {
				ipOrg = report.getReportHeader().getIpOrg();
			}
		}
		PersonManager pm = new PersonManager();
		IpContactManager cm = new IpContactManager();
		SessionBean sb = new SessionBean();
		Date generatedDate = null;
		String timezone = null;
		PersonBean prsnbean = null;
		Integer preferredLanguage = null;
		Integer localeSet = null;
		LanguageInfo languageInfo;
		
		OrgCache cacheOrg = OrgCache.getInstance();
		String dateformat = cacheOrg.getOrgParm(ipOrg,"DATEFORMAT");
		// The organisation's DATEFORMAT applies; a missing or SYSTEM value falls back to
		// context_IPOrg's setting when that is a different organisation. The formatter is used
		// only for attachment file names.
		if ((dateformat == null || "SYSTEM".equals(dateformat)) && !ipOrg.equals(context_IPOrg)) {
			dateformat = cacheOrg.getOrgParm(context_IPOrg,"DATEFORMAT");
		}
		SimpleDateFormat dateformatter = UtilString.makeFormatter("dd","MMM","yyyy",dateformat,""," ");
		generatedDate = i4DateTime.getCurrentDate(timezoneCode);
		// A PERSON recipient uses their own preferred language; an EMAIL recipient uses
		// recipientBeanFromField's person, or the last modifier for BROADCAST requests when that
		// is null; any other type gets no preferred language and multi-language off.
		if ("PERSON".equals(thisRecipient.getSubjectType()) && thisRecipient.getIpPerson() != null) {
			preferredLanguage = thisRecipient.getIpPerson();
			prsnbean = pm.selectPersonPS(dba, thisRecipient.getIpPerson());
			boolean ml = TranslationProcess.getMultiLanguage(ipOrg);
			String preferredLanguageLocaleCode = TranslationProcess.getPreferredLanguage(thisRecipient.getIpPerson());
			languageInfo = new LanguageInfoImpl(preferredLanguageLocaleCode,ml);
		} else if ("EMAIL".equals(thisRecipient.getSubjectType())) {
			preferredLanguage = recipientBeanFromField.getIpPerson();
			if (preferredLanguage == null) {
				if ("BROADCAST".equals(broadcast.getRequestTypeCode())) {
					preferredLanguage = broadcast.getIpLastModifier();
				}
			}
			boolean ml = TranslationProcess.getMultiLanguage(ipOrg);
			String preferredLanguageLocaleCode = TranslationProcess.getPreferredLanguage(preferredLanguage);
			languageInfo = new LanguageInfoImpl(preferredLanguageLocaleCode,ml);
		} else {
			languageInfo = new LanguageInfoImpl(null,false);
		}
		
		if (prsnbean != null) {
			timezone = prsnbean.getLocalTimeZoneCode();
		}
		sb.setPrsnBean(prsnbean);
		// A PERSON recipient without an address has name and address loaded into the same bean, so
		// the email can be addressed.
		if (thisRecipient.getEmailAddress() == null && "PERSON".equals(thisRecipient.getSubjectType())) {
			//need to load the persons email address
			ArrayList<PersonSearchBean> selectPersonSearch = new ArrayList<PersonSearchBean>();
			selectPersonSearch.add(thisRecipient);
			pm.loadFullNames(dba, selectPersonSearch);
			cm.loadEmailAddresses(dba, selectPersonSearch);
		}
		
		// The context's person is the recipient's id, or the language person when the recipient
		// has none.
		Integer recipientsPerson;
		if (thisRecipient.getIpPerson() == null) {
			recipientsPerson = preferredLanguage;
		} else {
			recipientsPerson = thisRecipient.getIpPerson();
		}
		ReportContext formattingReportContext = new ReportContextNonSessionImpl(report,null,ReportRunner.RunMode.Broadcast,context_IPOrg,ipOrg,preferredLanguage,thisRecipient.getSubjectType(),recipientsPerson,languageInfo,timezone);
		// Profile links are allowed only when the recipient has USERPROFILE and lacks
		// HIDEEXTLINKS.
		boolean allowUserProfileOnWeb = MIUserProcess.userHasFunction(dba, thisRecipient.getIpPerson(), "USERPROFILE") && !MIUserProcess.userHasFunction(dba, thisRecipient.getIpPerson(), "HIDEEXTLINKS");
		if ("HTML".equals(broadcast.getBroadcastCode())) {
			Map<String,BinaryObject> availableChartSvgImages = new HashMap<String,BinaryObject>();
			// For SSRS reports the report's own images are added as well.
			if ("SSRS".equals(report.getReportHeader().getActionFamilyCode())) {
				availableChartSvgImages.putAll(report.getImages());
			}
			String reportAsHTML = MIReportGeneratorProcess.generateBroadcastReportEmailHtml(formattingReportContext, broadcast);
			int initialLength = reportAsHTML.length();
			//make styles inline
			String stylesInlined = CSSInliner.inlineStyles(reportAsHTML);
			//log how much css inlining changed the size of the html string
			int finalLength = stylesInlined.length();
			// The percentage is integer arithmetic on the original size: going from 1000 to 1250
			// characters logs 25%.
			if (finalLength > initialLength) {
				log.debug("Inlining css increased html size by " + 100*(finalLength-initialLength)/initialLength + "%");
			} else if (finalLength < initialLength) {
				log.debug("Inlining css decreased html size by " + 100*(initialLength-finalLength)/initialLength + "%");
			}
			reportAsHTML = stylesInlined;
			TranslationProcess.getLocaleForUser(ipOrg, thisRecipient.getIpPerson());
			for (BinaryObject svgBinary : (Collection<BinaryObject>) (Collection) formattingReportContext.getEmbeddedImages()) {
				availableChartSvgImages.put(svgBinary.getUniqueKey(), svgBinary);
			}

			// Images of co-displayed reports are added so their charts also resolve; children
			// missing from the related-report map are skipped.
			for (ReportAssociateBean rab : report.getRabList()) {
				if ("CODISPLAY".equals(rab.getRltshpTypeCode()) 
						|| "CODISPLAYFILTER".equals(rab.getRltshpTypeCode())) {
					ReportWrapperBean childReport = report.getRelatedReports().get(rab.getChildReportId());
					if (childReport == null) {
						continue;
					}
					availableChartSvgImages.putAll(childReport.getImages());
				}
			}
			
			Email currentEmail = MIEmailTemplateProcess.generateEmailObject(ipOrg,thisRecipient.getEmailAddress(),thisRecipient.getFullName(),
					recipientBeanFromField.getEmailAddress(),recipientBeanFromField.getFullName(),broadcast.getSubjectLine(), 
					buildBroadcastBody(broadcast,ipOrg, report, languageInfo.getPreferredLanguageLocale()), reportAsHTML, cacheOrg.getExternalURL(context_IPOrg), languageInfo.getPreferredLanguageLocale(), allowUserProfileOnWeb);
			String contentId = null;
			String fileName = null;
			// Each image is added as an email resource named by its unique key.
			for (String imageKey : availableChartSvgImages.keySet()) {
				BinaryObject rchlBin = availableChartSvgImages.get(imageKey);
				EmailAttachment resourceBin = EmailAttachment.createByteArrayAttachment(imageKey,rchlBin.getMimeType(),(byte[]) rchlBin.getBinaryData());
				currentEmail.addResource(resourceBin,imageKey.toString(),"http://localhost/"+imageKey);
			}
			return currentEmail;
		}
		else if ("PDF".equals(broadcast.getBroadcastCode())) {
			byte[] pdf = null;
			// Storyboard PDFs are exported with the session bean of the current request, so this
			// path needs a request in progress; report PDFs use the formatting context and dba.
			if (isStoryboard) {
				pdf = null;
				SessionBean sesBean = (SessionBean)i4RequestRegistry.getInstance().getCurrentSession().getAttribute("SessionData");
				pdf = new StoryboardProcess().exportPdf(false, null, sesBean, storyboardObject, true);
			} else {
				MIReportProcess rp = new MIReportProcess();
				pdf = rp.exportPdfBroadcast(formattingReportContext, dba);
			}
			Email currentEmail = null;
			String bodyHTML = null;
			// A storyboard body is its plain text made HTML-safe; reports use buildBroadcastBody,
			// which can add the filter section.
			if (isStoryboard) {
				bodyHTML = UtilString.makeHtmlSafe(broadcast.getBodyText(),true);
			} else {
				bodyHTML = buildBroadcastBody(broadcast,ipOrg, report, languageInfo.getPreferredLanguageLocale());
			}
			currentEmail = MIEmailTemplateProcess.generateEmailObject(ipOrg,thisRecipient.getEmailAddress(),thisRecipient.getFullName(),
					recipientBeanFromField.getEmailAddress(),recipientBeanFromField.getFullName(),broadcast.getSubjectLine(), 
					bodyHTML, cacheOrg.getExternalURL(context_IPOrg),languageInfo.getPreferredLanguageLocale(), allowUserProfileOnWeb);
			EmailAttachment pdfAtt = null;
			String attIdentifier = null;
			if (isStoryboard) {
				attIdentifier = storyboardObject.getStoryboardBean().getTitle() + ".pdf";
			} else {
				// Attachment names are the report name, a dash and the formatted date, for example
				// Sales followed by the date and .pdf.
				attIdentifier = report.getReportHeader().getReportName() + " - " + dateformatter.format(generatedDate) + ".pdf";
			}
			pdfAtt = EmailAttachment.createByteArrayAttachment(attIdentifier,"application/pdf",pdf);
			currentEmail.addAttachment(pdfAtt);
			return currentEmail;
		}
		else if ("CSV".equals(broadcast.getBroadcastCode())) {
			byte[] csv = MIReportProcess.renderCsv(formattingReportContext);
			
			EmailAttachment csvAtt = null;
			String attIdentifier = null;
			attIdentifier = report.getReportHeader().getReportName() + " - " + dateformatter.format(generatedDate) + ".csv";
			Email currentEmail = MIEmailTemplateProcess.generateEmailObject(ipOrg,thisRecipient.getEmailAddress(),thisRecipient.getFullName(),
					recipientBeanFromField.getEmailAddress(),recipientBeanFromField.getFullName(),broadcast.getSubjectLine(), 
					buildBroadcastBody(broadcast,ipOrg, report, languageInfo.getPreferredLanguageLocale()), cacheOrg.getExternalURL(context_IPOrg), languageInfo.getPreferredLanguageLocale(), allowUserProfileOnWeb);
			csvAtt = EmailAttachment.createByteArrayAttachment(attIdentifier,"text/comma-separated-values",csv);
			currentEmail.addAttachment(csvAtt);
			return currentEmail;
		}
		else if ("XLS".equals(broadcast.getBroadcastCode())) {
			byte[] xls = XlsRenderer.render(formattingReportContext);
			
			EmailAttachment xlsAtt = null;
			String attIdentifier = null;
			attIdentifier = report.getReportHeader().getReportName() + " - " + dateformatter.format(generatedDate) + ".xlsx";
			Email currentEmail = MIEmailTemplateProcess.generateEmailObject(ipOrg,thisRecipient.getEmailAddress(),thisRecipient.getFullName(),
					recipientBeanFromField.getEmailAddress(),recipientBeanFromField.getFullName(),broadcast.getSubjectLine(), 
					buildBroadcastBody(broadcast,ipOrg, report, languageInfo.getPreferredLanguageLocale()), cacheOrg.getExternalURL(context_IPOrg), languageInfo.getPreferredLanguageLocale(), allowUserProfileOnWeb);
			xlsAtt = EmailAttachment.createByteArrayAttachment(attIdentifier,"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",xls);
			currentEmail.addAttachment(xlsAtt);
			return currentEmail;
		}

		else if ("DOC".equals(broadcast.getBroadcastCode())) {
			DocxReportRenderer docRenderer = new DocxReportRenderer(formattingReportContext,new DocRenderOptions(),new PdfLayoutModelReportImpl(formattingReportContext,null,true),true);
			byte[] doc = docRenderer.renderReport();
			
			EmailAttachment docAtt = null;
			String attIdentifier = null;
			attIdentifier = report.getReportHeader().getReportName() + " - " + dateformatter.format(generatedDate) + ".docx";
			Email currentEmail = MIEmailTemplateProcess.generateEmailObject(ipOrg,thisRecipient.getEmailAddress(),thisRecipient.getFullName(),
					recipientBeanFromField.getEmailAddress(),recipientBeanFromField.getFullName(),broadcast.getSubjectLine(), 
					buildBroadcastBody(broadcast,ipOrg, report, languageInfo.getPreferredLanguageLocale()), cacheOrg.getExternalURL(context_IPOrg), languageInfo.getPreferredLanguageLocale(), allowUserProfileOnWeb);
			docAtt = EmailAttachment.createByteArrayAttachment(attIdentifier,"application/vnd.openxmlformats-officedocument.wordprocessingml.document",doc);
			currentEmail.addAttachment(docAtt);
			return currentEmail;
		}
		else if ("TXT".equals(broadcast.getBroadcastCode())) {
			byte[] txt = MIReportProcess.renderText(formattingReportContext);
			
			EmailAttachment txtAtt = null;
			String attIdentifier = null;
			attIdentifier = report.getReportHeader().getReportName() + " - " + dateformatter.format(generatedDate) + ".txt";
			Email currentEmail = MIEmailTemplateProcess.generateEmailObject(ipOrg,thisRecipient.getEmailAddress(),thisRecipient.getFullName(),
					recipientBeanFromField.getEmailAddress(),recipientBeanFromField.getFullName(),broadcast.getSubjectLine(), 
					buildBroadcastBody(broadcast,ipOrg, report, languageInfo.getPreferredLanguageLocale()), cacheOrg.getExternalURL(context_IPOrg), languageInfo.getPreferredLanguageLocale(), allowUserProfileOnWeb);
			txtAtt = EmailAttachment.createByteArrayAttachment(attIdentifier,"text/comma-separated-values",txt);
			currentEmail.addAttachment(txtAtt);
			return currentEmail;
		}
		else if ("LINK".equals(broadcast.getBroadcastCode())) {
			// LINK: the body (reports only) is followed by a paragraph holding the link; the href
			// is XML-escaped while the visible text is not.
			Locale sbLocale = TranslationProcess.getLocaleForUser(ipOrg, thisRecipient.getIpPerson());
			StringBuffer emailSb = new StringBuffer();
			if (!isStoryboard) {
				emailSb.append("<p>");
				emailSb.append(buildBroadcastBody(broadcast,ipOrg, report, sbLocale));
				emailSb.append("</p>");
			}
			emailSb.append("<p><a href=\"");
			emailSb.append(UtilString.xmlEscape(storyboardUrl,true));
			emailSb.append("\">");
			emailSb.append(storyboardUrl);
			emailSb.append("</a></p>");
			Email currentEmail = MIEmailTemplateProcess.generateEmailObject(ipOrg,thisRecipient.getEmailAddress(),thisRecipient.getFullName(),
					recipientBeanFromField.getEmailAddress(),recipientBeanFromField.getFullName(),broadcast.getSubjectLine(), 
					emailSb.toString(), cacheOrg.getExternalURL(context_IPOrg), sbLocale, allowUserProfileOnWeb);
			return currentEmail;
		}
		return null;
	}

	/**
	 * Report form of sendBroadcastEmail; ipTextEntity is forwarded as the text entity id.
	 */
	private static BroadcastResult sendReportBroadcastEmail(Email currentEmail, DBAction dba, ReportWrapperBean report, PersonSearchBean recipient, 
			PersonSearchBean dbapsb, ReportBroadcastBean broadcast, Integer ipTextEntity){
		return sendBroadcastEmail(currentEmail, dba, report, recipient, dbapsb, broadcast, ipTextEntity, null);
	}

	/**
	 * Storyboard form of sendBroadcastEmail, passing no report.
	 */
	private static BroadcastResult sendStoryboardBroadcastEmail(Email currentEmail, DBAction dba, StoryboardBean storyboard, PersonSearchBean recipient,
			PersonSearchBean dbapsb, ReportBroadcastBean broadcast, Integer ipTextEntity){
		return sendBroadcastEmail(currentEmail, dba, null, recipient, dbapsb, broadcast, ipTextEntity, storyboard);
	}	
	
	/**
	 * Sends one prepared email and records it: an EMAIL event for the report or storyboard and,
	 * for recipients with a person id, an UNREAD INBOX favourite unless one already exists.
	 * Broadcasts and subscriptions are credited to the broadcast; anything else counts as a share
	 * by dbapsb and needs the stored text entity id. Failures never throw: they return
	 * SMTP_UNKNOWN_HOST_ERROR, SMTP_ERROR or OTHER_ERROR results.
	 */
	public static BroadcastResult sendBroadcastEmail(Email currentEmail, DBAction dba, ReportWrapperBean report, PersonSearchBean recipient, 
			PersonSearchBean dbapsb, ReportBroadcastBean broadcast, Integer ipTextEntity, StoryboardBean storyboardBean){
		try {
			StringBuilder log_sb = new StringBuilder("About to email ");
			if (storyboardBean != null) {
				log_sb.append("STORYBOARD (").append(storyboardBean.getStoryboardId()).append(") to ");
			} else if (report != null){
				log_sb.append("REPORT (").append(report.getReportId()).append(") to ");
			}
			if (recipient != null) {
				log_sb.append(recipient.getEmailAddress());
			}
			log.info(log_sb);
			//send email
			currentEmail.send();
			boolean isStoryboard = false;
			String favpicturecode = null;
			String modtype = null;
			Integer instanceId = null;
			Integer organisationId = null;
			String browserType = null;
			if (storyboardBean != null) {
				isStoryboard = true;
				modtype = "STORYBOARD";
				instanceId = storyboardBean.getStoryboardId();
				organisationId = storyboardBean.getIpOrg();
				browserType = storyboardBean.getOwnerTypeCode();
			} else {
				isStoryboard = false;
				modtype = "REPORT";
				instanceId = report.getReportHeader().getReportId();
				organisationId = report.getReportHeader().getIpOrg();
				browserType = report.getReportHeader().getExternalAccessCode();
			}

			//add event
			Map<String,String> paramsMap = new HashMap<String,String>();
			paramsMap.put("recipient1", recipient.getEmailAddress());
			paramsMap.put("subject", broadcast.getSubjectLine());
			paramsMap.put("message", broadcast.getBodyText());
			MIReportProcess.createEvent(dba, modtype, "EMAIL", paramsMap, dbapsb.getIpPerson(), instanceId, organisationId, instanceId);
			//add to favourites for logged on users
			if (recipient.getIpPerson() != null) {
				PersonFavouriteBean pfbean = new PersonFavouriteBean();
				pfbean.setIpPerson(recipient.getIpPerson());
				pfbean.setContentTypeCode(modtype);
				pfbean.setContentId(instanceId);
				pfbean.setFavouriteTypeCode("INBOX");
				pfbean.setPortletStatusCode("UNREAD");
				pfbean.setStartDate(i4DateTime.getCurrentDate("GMT"));
				pfbean.setStartTimestamp(new Timestamp(System.currentTimeMillis()));
				if ("BROADCAST".equals(broadcast.getRequestTypeCode()) || "SUBSCRIBE".equals(broadcast.getRequestTypeCode())) {
					pfbean.setCreateByCode(broadcast.getRequestTypeCode());
					pfbean.setCreatorId(broadcast.getBroadcastId());
					pfbean.setInstanceId(null);
					//broadcasts with a delivery rule are marked as alerts
					if (!"NO".equals(broadcast.getDeliveryRuleTypeCode()) && broadcast.getDeliveryRuleTypeCode() != null) {
						pfbean.setWidthCode("ALERT");
					}
				} else {
					boolean hasAccess = true;
					// For a personal report shared ad hoc, the favourite is added only when the
					// recipient is on its private access list; otherwise the send still counts as
					// SENT.
					if (!isStoryboard && "PERSONAL".equals(browserType)) {
						hasAccess = false;
						Collection<PersonSearchBean> personalAccess = MIReportProcess.getPrivateReportAccessList(dba, report.getReportHeader(), null, null);
						for (PersonSearchBean personSearchBean : personalAccess) {
							if (personSearchBean.getIpPerson().equals(recipient.getIpPerson())) {
								hasAccess = true;
								break;
							}
						}
					}
					if (hasAccess) {
						pfbean.setCreateByCode("SHARE");
						pfbean.setCreatorId(dbapsb.getIpPerson());
						// A share without a stored text entity throws, which becomes an
						// OTHER_ERROR result after the email was sent.
						if (ipTextEntity == null) {
							throw new Exception("Failed to Save Text Entity for adhoc email");
						}
						pfbean.setTextEntityId(ipTextEntity);
					} else {
						//recipient has no access to the personal report - so don't add to favourites either
						return new EmailBroadcastResult(BroadcastResultType.SENT,recipient);
					}
				}
				// An existing favourite matching pfbean is not added again.
				Object existingFav = MIReportProcess.loadPersonFavourite(dba, pfbean);
				if (existingFav == null) {
					MIReportProcess.savePersonFavourite(null, pfbean, null, false);
				}
			}
			return new EmailBroadcastResult(BroadcastResultType.SENT,recipient);
		}  catch (javax.mail.MessagingException me) {
			me.printStackTrace();
			Exception exception = me; 
			Exception unknownHostException = null;
			//search for nested messaging exception for unknownHostException
			while (exception != null) {
				if (exception instanceof java.net.UnknownHostException) {
					unknownHostException = exception;
					break;
				}
				// The chain is followed only through MessagingException links; a
				// MessagingException whose next exception is an UnknownHostException yields
				// SMTP_UNKNOWN_HOST_ERROR with the host message.
				if (!(exception instanceof javax.mail.MessagingException)) {
					break;
				}
				exception = ((MessagingException) exception).getNextException();
			}
			if (unknownHostException != null) {
				String failmsg = "Unknown Host: " + unknownHostException.getMessage();
				log.info("Email failed: " + failmsg);
				return new EmailBroadcastResult(BroadcastResultType.SMTP_UNKNOWN_HOST_ERROR, null, failmsg, recipient);
			}
			String failmsg = me.getMessage();
			if (failmsg == null) failmsg = me.toString();
			log.info("Email failed: " + failmsg);
			return new EmailBroadcastResult(BroadcastResultType.SMTP_ERROR, null, failmsg, recipient);
		} catch (Exception e) {
			log.info("Email failed: " + e);
			e.printStackTrace();
			String failmsg = e.getMessage();
			if (failmsg == null) failmsg = e.toString();
			return new EmailBroadcastResult(BroadcastResultType.OTHER_ERROR, null, failmsg, recipient);
		}
	}	
	
	/**
	 * Uploads report content as a file to a specified FTP server.
	 * 
	 * @param action
	 * @param reportBroadcast
	 * @param reportWrapper
	 * @param configDir time zone used to determine the current date
	 * @param servlet
	 * @param defaultOrg
	 * @return
	 * @throws ActionErrorsException
	 */
	@SuppressWarnings("unchecked")
	private static FtpBroadcastResult uploadReportToFtp(DBAction action, ReportBroadcastBean reportBroadcast, ReportWrapperBean reportWrapper, String configDir, ServletContext servlet, Integer defaultOrg) throws ActionErrorsException {
		// Renders the report in the broadcast's format, names the file from the broadcast's file
		// name with an optional date, and writes it with Apache Commons VFS to the server address,
		// directory and credentials stored on the broadcast. For HTML, embedded images and
		// binaries are written next to the main file. Rendering errors are thrown as
		// ActionErrorsException; connection and write errors return an OTHER_ERROR result naming
		// the remote file.
		Integer orgId = reportWrapper.getReportHeader().getIpOrg();
		PersonManager personManager = new PersonManager();
		IpContactManager ipContactManager = new IpContactManager();
		ArrayList<Integer> reportIdsToPreserve = new ArrayList<Integer>();
		
        //Holds a map of additional files to upload (filename, file contents).
    	Map<String,BinaryObject> additionalFiles = new HashMap<String,BinaryObject>();
    	
		//The file name to upload to the FTP server.
		String fileName = null;

		//The final remote location of the uploaded file.
		String remoteFileName = null;
		
    	//Get the current date.
    	Date currentDate = i4DateTime.getCurrentDate(configDir);
	    
    	//Set up date formatter.
		SimpleDateFormat sdf;
		try {
			OrgCache orgCache = OrgCache.getInstance();
			String dateFormat = orgCache.getOrgParm(orgId, "DATEFORMAT");
			
			// The date format lookup follows createBroadcastEmail; if it throws, a fixed day month
			// year pattern is used.
			if ((dateFormat==null || "SYSTEM".equals(dateFormat)) && !defaultOrg.equals(orgId)) 
				dateFormat = orgCache.getOrgParm(defaultOrg, "DATEFORMAT");
			
			sdf = UtilString.makeFormatter("dd", "MMM", "yyyy", dateFormat, "", " ");
		}
		catch(Exception e) {
			sdf = new SimpleDateFormat("dd MMM yyyy");
			e.printStackTrace();
		}
        
    	//Get locale for the report.
    	LanguageInfoImpl locale = new LanguageInfoImpl(null, false);

		//Build the report context.
		ReportContext context = new ReportContextNonSessionImpl(reportWrapper, null, ReportRunner.RunMode.Broadcast, defaultOrg, orgId, null, "FTP", null, locale, null);

		//Determines if the file name should be suffixed with the current date.
		int usesubjnm = 0;
		// For FTP broadcasts saveBroadcast stores the append-date choice in the subject line as
		// YES or NO, so YES here adds the date to the file name.
		if (reportBroadcast.getSubjectLine() != null && "YES".equals(reportBroadcast.getSubjectLine()))
			usesubjnm = 1;
		
		//Reusable byte array.		
		byte[] content = null;
		
		try {
			if ("HTML".equals(reportBroadcast.getBroadcastCode())) {				
				//Remove any CODISPLAY related reports for this broadcast.
				ArrayList<ReportAssociateBean> preList = new ArrayList<ReportAssociateBean>(reportWrapper.getRabList());
				for (int i=reportWrapper.getRabList().size()-1; i>=0; i--) {
					ReportAssociateBean cb = reportWrapper.getRabList().get(i);
					if (("CODISPLAY".equals(cb.getRltshpTypeCode()) || "CODISPLAYFILTER".equals(cb.getRltshpTypeCode())) && !reportIdsToPreserve.contains(cb.getChildReportId()))
						reportWrapper.getRabList().remove(i);
				}
				
				//Generate HTML for the broadcast content.
				String str = MIReportGeneratorProcess.generateBroadcastReportEmailHtml(context, reportBroadcast);
				BroadcastHtmlOutputOptions options = new BroadcastHtmlOutputOptions(context, reportBroadcast);
				
				//Move images to the additionalFiles map, setting the name to that from the HTML output options.
				for (Object o : context.getEmbeddedImages()) {
					BinaryObject b = (BinaryObject)o;
					additionalFiles.put(UtilString.safeLinkReplace(options.getImagePrefixURL(), b.getUniqueKey()), b);
				}
				
				//Move binaries to the additionalFiles map, setting the name to that from the HTML output options.
				for (Object o : context.getEmbeddedBinaries()) {
					BinaryObject b = (BinaryObject)o;
					additionalFiles.put(UtilString.safeLinkReplace(options.getBinaryPrefixURL(), b.getUniqueKey()), b);
				}
				
				//Convert HTML string to a byte array.
				content = str.getBytes("UTF-8");
				
				//Restore the original related reports list.
				reportWrapper.setRabList(preList);
				
				// HTML names keep an existing .html or .htm extension in any case and otherwise
				// get .html: Report.HTM with the date option becomes Report, a dash, the date and
				// .htm, and Report alone becomes Report.html.
				fileName = reportBroadcast.getFileName();
				String addExt = ".html";
				if (fileName.toLowerCase().endsWith(".html"))
					fileName = fileName.substring(0, fileName.length() - ".html".length());
				else if (fileName.toLowerCase().endsWith(".htm")) {
					fileName = fileName.substring(0, fileName.length() - ".htm".length());
					addExt = ".htm";
				}
				
				if (usesubjnm != 0)
					fileName = fileName + " - " + sdf.format(currentDate);
				
				fileName = fileName + addExt;
			}
			else if ("PDF".equals(reportBroadcast.getBroadcastCode())) {
				
				//Remove any CODISPLAY related reports for this broadcast.
				ArrayList<ReportAssociateBean> preList = new ArrayList<ReportAssociateBean>(reportWrapper.getRabList());
				for (int i=reportWrapper.getRabList().size()-1; i>=0; i--) {
					ReportAssociateBean cb = reportWrapper.getRabList().get(i);
					if (("CODISPLAY".equals(cb.getRltshpTypeCode()) || "CODISPLAYFILTER".equals(cb.getRltshpTypeCode())) && !reportIdsToPreserve.contains(cb.getChildReportId()))
						reportWrapper.getRabList().remove(i);
				}
				
				//Render the PDF.
	    		MIReportProcess reportProcess = new MIReportProcess();
				content = reportProcess.exportPdfBroadcast(context, action);
				
				//Restore the original related reports list.
				reportWrapper.setRabList(preList);
				
				//Determine filename.
				int ln = reportBroadcast.getFileName().toLowerCase().indexOf("." + reportBroadcast.getBroadcastCode().toLowerCase());
				if (ln>0)
					fileName = reportBroadcast.getFileName().substring(0, ln);
				else
					fileName = reportBroadcast.getFileName();
				
				if (usesubjnm != 0)
					fileName = fileName + " - " + sdf.format(currentDate) + ".pdf";
				else
					fileName = fileName + ".pdf";
			}
			else if ("CSV".equals(reportBroadcast.getBroadcastCode())) {
				content = MIReportProcess.renderCsv(context);
				
				//Determine filename.
				int ln = reportBroadcast.getFileName().toLowerCase().indexOf("." + reportBroadcast.getBroadcastCode().toLowerCase());
				if (ln>0)
					fileName = reportBroadcast.getFileName().substring(0, ln);
				else
					fileName = reportBroadcast.getFileName();
				
				if (usesubjnm != 0)
					fileName = fileName + " - " + sdf.format(currentDate) + ".csv";
				else
					fileName = fileName + ".csv";
			}
			else if ("XLS".equals(reportBroadcast.getBroadcastCode())) {
				content = XlsRenderer.render(context);
								
				//Determine filename.
				int ln = reportBroadcast.getFileName().toLowerCase().indexOf("." + reportBroadcast.getBroadcastCode().toLowerCase());
				if (ln>0)
					fileName = reportBroadcast.getFileName().substring(0, ln);
				else
					fileName = reportBroadcast.getFileName();
				
				if (usesubjnm != 0)
					fileName = fileName + " - " + sdf.format(currentDate) + ".xlsx";
				else
					fileName = fileName + ".xlsx";
			}
			else if("DOC".equals(reportBroadcast.getBroadcastCode())){
				DocRenderOptions options = new DocRenderOptions();
				PdfLayoutModelReportImpl model = new PdfLayoutModelReportImpl(context, null, false);
				DocxReportRenderer renderer = new DocxReportRenderer(context, options, model, true);
				content = renderer.renderReport();
				
				//Determine filename.
				int ln = reportBroadcast.getFileName().toLowerCase().indexOf("." + reportBroadcast.getBroadcastCode().toLowerCase());
				if (ln>0)
					fileName = reportBroadcast.getFileName().substring(0, ln);
				else
					fileName = reportBroadcast.getFileName();
				
				if (usesubjnm != 0)
					fileName = fileName + " - " + sdf.format(currentDate) + ".docx";
				else
					fileName = fileName + ".docx";
			}
			else if ("TXT".equals(reportBroadcast.getBroadcastCode())) {
				content = MIReportProcess.renderText(context);
								
				//Determine filename.
				int ln = reportBroadcast.getFileName().toLowerCase().indexOf("." + reportBroadcast.getBroadcastCode().toLowerCase());
				if (ln>0)
					fileName = reportBroadcast.getFileName().substring(0, ln);
				else
					fileName = reportBroadcast.getFileName();
				
				if (usesubjnm != 0)
					fileName = fileName + " - " + sdf.format(currentDate) + ".txt";
				else
					fileName = fileName + ".txt";
			}
		
		} 
		catch (UnsupportedEncodingException e) {
			log.warn(e,e);			 
		}		
		catch(ActionErrorsException aee){
			throw aee;
		}
		catch(Exception e){
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"), e);
		}
		
		StandardFileSystemManager manager = null;
		FileObject ftpFileObj = null;
		OutputStream currentStream = null;
		try {
			// Create local file object
			manager = new StandardFileSystemManager();
			manager.init();
			
			FileSystemOptions fso = new FileSystemOptions();
		
		    // Create authenticator to pass in as filesystem option			
			DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(fso, new StaticUserAuthenticator(null, reportBroadcast.getUserName(), reportBroadcast.getPassword()));
			// Passive FTP mode is on, and SFTP connections require the server's host key to be
			// known.
			FtpFileSystemConfigBuilder.getInstance().setPassiveMode(fso, true);
			SftpFileSystemConfigBuilder.getInstance().setStrictHostKeyChecking(fso, "yes");
			
			// Generate string
			StringBuilder builder = new StringBuilder();
			
			String scheme = UriParser.extractScheme(reportBroadcast.getServerAddress());
			
			String address;
			if (scheme == null) {
				scheme = "ftp";
				address = reportBroadcast.getServerAddress();
			}
			else
				address = reportBroadcast.getServerAddress().substring(scheme.length() + "://".length());
			
			builder.append(address);
			builder.append('/');
			builder.append(reportBroadcast.getServerDirectory());
			builder.append('/');
			builder.append(fileName);
			
			// Normalise path
			UriParser.normalisePath(builder);
			
			// Create string.
			remoteFileName = scheme + "://" + builder.toString();
			
			log.debug("Connecting to " + remoteFileName + " ...");
			
			// Create remote object
			ftpFileObj = manager.resolveFile(remoteFileName, fso);
			
			log.debug("Connection successful!");
			
			log.debug("Uploading " + fileName + " ...");
			
			// Write to remote file.
            OutputStream outputStream = ftpFileObj.getContent().getOutputStream();				
			currentStream = outputStream;
			outputStream.write(content);
			
			// Close file
			outputStream.close();
			currentStream = null;
			
			log.debug("Upload successful!");
			
			// Write all other files next to the main file
			for (Map.Entry<String,BinaryObject> entry : additionalFiles.entrySet()) {
				String imgNameExport = entry.getKey();
				BinaryObject b = entry.getValue();
				FileObject siblingObj = ftpFileObj.getParent().resolveFile(imgNameExport);
				
				log.debug("Uploading " + imgNameExport + " ...");
				
	            outputStream = siblingObj.getContent().getOutputStream();					
	            currentStream = outputStream;
	            outputStream.write((byte[])b.getBinaryData());
	            
	            // Close file
				outputStream.close();
				currentStream = null;
				
				log.debug("Upload successful!");
				
				// Close file reference.
				siblingObj.close();
			}
			
			// Close remote file.
			log.debug("Disconnecting...");
			ftpFileObj.close();

			// Close manager.
			manager.close();
			manager = null;
			log.debug("Disconnection successful!");
		}
		catch (FileSystemException e) {
			//Upload failed.
			log.debug("Upload failed: " + e.getMessage(), e);
			return new FtpBroadcastResult(BroadcastResultType.OTHER_ERROR, null, remoteFileName, e.getMessage());
		}
		catch (IOException e) {
			//Upload failed.
			log.debug("Upload failed: " + e.getMessage(), e);
			return new FtpBroadcastResult(BroadcastResultType.OTHER_ERROR, null, remoteFileName, e.getMessage());
		}
		finally {
			// Closes whatever a failed step left open: the current stream, the remote file and the
			// manager.
			try {
				if (currentStream != null)
					currentStream.close();
			} catch (IOException e) {
				log.debug("Close failed: " + e.getMessage(), e);
			}
			try {
				if (ftpFileObj != null)
					ftpFileObj.close();
			} catch (FileSystemException e) {
				log.debug("Close failed: " + e.getMessage(), e);
			}
			if (manager != null)
				manager.close();
		}
		
		//Success.
		return new FtpBroadcastResult(BroadcastResultType.SENT, remoteFileName);
	}
	
	/**
	 * Creates a new broadcast task for the specified report.
	 * 
	 * @param action
	 * @param broadcast
	 * @param report
	 * @param recipients
	 * @return
	 * @throws ActionErrorsException
	 */
	private static TaskBroadcastResult createBroadcastTask(DBAction action, ReportBroadcastBean broadcast, ReportWrapperBean report, List<ReportBroadcastRecipientBean> recipients) throws ActionErrorsException {			
		// Creates an activity-stream task from the broadcast's body text, with priority from its
		// priority code, or MEDIUM when that is missing or unknown, and requestor and assignee
		// from the recipients marked REQUESTOR and ASSIGNEE. A failure creating the task returns
		// an OTHER_ERROR result rather than throwing.
		TaskModel.TaskPriority taskPriority;
		try {
			taskPriority = TaskModel.TaskPriority.valueOf(broadcast.getPriorityCode());
		}
		catch (Exception e){
			taskPriority = TaskModel.TaskPriority.MEDIUM;
		}
		
		//Select the assignees and requestors.
		ReportBroadcastRecipientBean assignee = null;
		ReportBroadcastRecipientBean requestor = null;
		
		// When several recipients carry the same role, the last one wins.
		for (ReportBroadcastRecipientBean recipient : recipients) {
			if ("REQUESTOR".equals(recipient.getSubscriptionCode()))
				requestor = recipient;
			else if ("ASSIGNEE".equals(recipient.getSubscriptionCode()))
				assignee = recipient;
		}

		//Set the requestor; for a group, a random member is picked.
		Integer requestorId = null;
		if (requestor != null) {
			if ("PERSON".equals(requestor.getRecipientTypeCode())) {
				requestorId = requestor.getRecipientId();
			}
			else if ("GROUP".equals(requestor.getRecipientTypeCode())) {
				// A GROUP requestor is replaced by a randomly chosen member's id; an empty group
				// leaves no requestor.
				List accessGroupPeople = MIGroupProcess.getAccessGroupPeople(action, requestor.getRecipientId());
				
				if (!accessGroupPeople.isEmpty()) {
					Random random = new Random();
					
					int ndx = random.nextInt(accessGroupPeople.size());
					requestorId = (Integer) accessGroupPeople.get(ndx);
				}
			}
		}
		
		//Set the assignee and assignee type.
		String assigneeType = null;
		Integer assigneeId = null;

		// The assignee keeps its own type, so a group can be assigned the task directly.
		if (assignee != null) {
			assigneeType = assignee.getRecipientTypeCode();
			assigneeId = assignee.getRecipientId();
		}
		
		//Generate the task.
		try {		
			// Create the activity stream task.
			ActivityStreamProcess.createNewTaskForReport(action, null, TaskModel.TaskType.GENERAL, taskPriority, broadcast.getBodyText(), requestorId, assigneeId, assigneeType, report, report.getReportHeader().getIpOrg(),TaskModel.TaskStatus.ASSIGNED);
			
			return new TaskBroadcastResult(BroadcastResultType.SENT, assigneeType, assigneeId);
		}
		catch (Exception e) {
       		log.error("Error: " + e, e);
			return (new TaskBroadcastResult(BroadcastResultType.OTHER_ERROR, null, assigneeType, assigneeId, e.getMessage()));
		}		
	}
	
	/**
	 * Called when a broadcast thread ends; synchronized together with threadStarted so concurrent
	 * changes to activeThreads are not lost.
	 */
	@Override
	public synchronized void threadFinished(Thread thread) {
		activeThreads--;
	}
	
	/**
	 * Called when a broadcast thread begins, raising the count that emailReportWithAccess3 waits
	 * on.
	 */
	@Override
	public synchronized void threadStarted(Thread thread) {
		activeThreads++;
	}
	
	/**
	 * Merges broadcast process results.
	 * 
	 * @param b1
	 * @param b2
	 * @return
	 */
	private static BroadcastProcessResult mergeResults(BroadcastProcessResult b1, BroadcastProcessResult b2) {
		// Either side null returns the other. Otherwise success is the AND of both and the result
		// lists are joined with b1 first; the list is null only when both are null.
		if (b1 == null)
			return b2;
		
		if (b2 == null)
			return b1;
		
		boolean success = b1.isSuccess() && b2.isSuccess();
		List results;
		
		if (b1.getResults() == null && b2.getResults() == null)
			results = null;
		else {
			results = new ArrayList();
			
			if (b1.getResults() != null)
				results.addAll(b1.getResults());
			
			if (b2.getResults() != null)
				results.addAll(b2.getResults());
		}
		
		return new BroadcastProcessResult(success, results);
	}
	
	/**
	 * Determines if a report has an access filter applied to it or any of its sub-queries.
	 * 
	 * @param report
	 * @return
	 */
	private static boolean hasAccessFilter(ReportWrapperBean report) {
		// True when the header or any sub-query report has a non-blank access filter code;
		// sub-query reports must be in the related-report map.
		boolean hasFilter = false;
		
		if (report.getReportHeader().getAccessFilterCode() != null && report.getReportHeader().getAccessFilterCode().trim().length() > 0)
			hasFilter = true;
		
		for (ReportAssociateBean rab : report.getSubQueryList()) {
			ReportWrapperBean rw = report.getRelatedReports().get(rab.getChildReportId());
			
			if (rw.getReportHeader().getAccessFilterCode() != null && rw.getReportHeader().getAccessFilterCode().trim().length() > 0) {
				hasFilter = true;
				break;
			}
		}
		
		return hasFilter;
	}

	/**
	 * Builds report broadcast email/task body.
	 * @param broadcast
	 * @param orgId
	 * @param report
	 * @param locale
	 * @return
	 */
	private static String buildBroadcastBody(ReportBroadcastBean broadcast, Integer orgId, ReportWrapperBean report, Locale locale) {
		// Produces the HTML body: the broadcast's body text made HTML-safe, with the filter
		// section above or below it when enabled. Any failure is logged and whatever was built so
		// far is returned.
		StringBuilder bodyBuilder = new StringBuilder();
		
		try {
			OrgCache orgCache = OrgCache.getInstance();
			
			//Determine if filter values should be displayed.
			boolean hasBroadcastId = broadcast.getBroadcastId() != null;
			boolean filterTextEmpty = UtilString.isNullOrEmpty(report.getResultSet().getFilterText());
			boolean shouldDisplayFilter = hasBroadcastId && 
										  !filterTextEmpty &&
										  Boolean.parseBoolean(orgCache.getOrgParm(orgId, "YFBROADCASTDISPLAYFILTERVALUES"));
			
			ReportFormatBean filterDisplayFormatBean = report.getReportFormat("TITLE||FILTERDISPLAY");
			
			boolean displayFilterTop = shouldDisplayFilter && filterDisplayFormatBean != null && "TOP".equals(filterDisplayFormatBean.getFormatCode());
			boolean displayFilterBottom = shouldDisplayFilter && filterDisplayFormatBean != null && "BOTTOM".equals(filterDisplayFormatBean.getFormatCode());
			
			if (displayFilterTop)	
				bodyBuilder.append(buildFilterSectionHtml(report, locale, filterDisplayFormatBean.getFormatCode()));	
			
			//Insert the body text between the optional filter sections.
			bodyBuilder.append(UtilString.makeHtmlSafe(broadcast.getBodyText(), true));
			
			if (displayFilterBottom)	
				bodyBuilder.append(buildFilterSectionHtml(report, locale, filterDisplayFormatBean.getFormatCode()));
			
		}
		catch (Exception e) {
       		log.error("Error: " + e, e);
		}
		
		return bodyBuilder.toString();
	}
	
	/**
	 * Builds a two-row table with the localised filters heading and the run's filter text, line
	 * breaks turned into br tags. BOTTOM adds a break and a rule above the heading, TOP adds a
	 * rule after the text, and any other position returns an empty string.
	 */
	private static String buildFilterSectionHtml(ReportWrapperBean report, Locale locale, String position) {
		StringBuilder htmlBuilder = new StringBuilder();
		
		boolean displayFilterTop = position != null && "TOP".equals(position);
		boolean displayFilterBottom = position != null && "BOTTOM".equals(position);
		
		if ((displayFilterTop) || (displayFilterBottom)) {
			//Line break before a bottom section.
			if (displayFilterBottom)
				htmlBuilder.append("<br />\n");
			
			htmlBuilder.append("<table width=\"480\" border=\"0\" cellpadding=\"2\" cellspacing=\"1\">\n");
			htmlBuilder.append("  <tr>\n");									
			htmlBuilder.append("    <td style=\"font-weight: bold; font-size: 15px; color: #009eec; line-height: 18px;\">\n");
			
			//Line before text on bottom header.
			if (displayFilterBottom)			
				htmlBuilder.append("      <hr style=\"border-right: 0px; border-top: 0px; background: #008BD0; border-left: 0px; width: 100%; border-bottom: 0px; height: 1px;\" />\n");
			
			htmlBuilder.append(UtilString.getResourceString(locale, "mi.text.filters") + "\n");
			htmlBuilder.append("    </td>\n");
			htmlBuilder.append("  </tr>\n");	
			htmlBuilder.append("  <tr>\n");
			htmlBuilder.append("    <td style=\"font-size: 14px; color: #000000; line-height: 15px;\">\n");	
			
			try {
				htmlBuilder.append(UtilString.parseText(report.getResultSet().getFilterText(), "\n", "<br />\n"));
			} 
			catch (Exception e) {
				log.warn(e,e);
			}
			
			//Line after text on top header.
			if (displayFilterTop)
				htmlBuilder.append("      <hr style=\"border-right: 0px; border-top: 0px; background: #008BD0; border-left: 0px; width: 100%; border-bottom: 0px; height: 1px;\" />\n");
			
			htmlBuilder.append("    </td>\n");
			htmlBuilder.append("  </tr>\n");
			htmlBuilder.append("</table>\n");
			htmlBuilder.append("<br />\n");
		}
		
		return htmlBuilder.toString();
	}

//-----------------------------------------------------------------------------

/**
 * Save the given broadcast of a report from the Report Broadcast Edit model.
 * The given report bean is used to get the appropriate source (timezone)
 * for the functions involved; the given session is used for current user
 * information.
 * In the event of errors, an exception is thrown; if an active database
 * transaction is passed in, it is not committed.
 *
 * @param action      the current database connection, or null
 * @param reportBean  the model for the report, and its broadcast list
 * @param bean        the model bean for the broadcast
 * @param model       the Report Broadcast Edit model
 * @param session     the current session bean
 *
 * @throws ActionErrorsException for action errors
 */

	public static void saveBroadcast(DBAction action, ReportWrapperBean reportBean,
		BroadcastWrapperBean bean, ReportBroadcastEditModel model,
		SessionBean session)
		throws ActionErrorsException {

		// local variables
		boolean useAction;
		// The save runs in one transaction in a fixed order: the broadcast row, the report-source
		// associate and recipient rows, the schedule, the delivery-rule filters, then the report's
		// cached lists and at most one event. Recipients and filters are reconciled with what is
		// stored: missing ones are inserted and stale ones deleted.
		ReportBroadcastBean baseBean;
		ReportBroadcastBean broadcast;
		ReportBroadcastRecipientBean recipient;
		ReportBroadcastRecipientBean entered;
		ReportBroadcastRecipientManager recipientManager;

		ReportAssociateBean association;
		List<ReportBroadcastRecipientBean> enterItemList;
		Map<String,ReportBroadcastRecipientBean> currentItems;
		ReportBroadcastManager manager;
		List<RecipientModel> recipientModels;
		String eventName;

		// null check action
		if (action != null)
			useAction = true;
		else
			useAction = false;

		try {

			// create DB action if necessary, make manager
			if (!useAction)
				action = new DBAction();

			manager = new ReportBroadcastManager();
			recipientManager = new ReportBroadcastRecipientManager();
			ReportAssociateManager associateManager = new ReportAssociateManager();
			ReportAssociateFieldManager assocFieldMngr = new ReportAssociateFieldManager();
			TaskScheduleManager schedManager = new TaskScheduleManager();
			ReportFilterManager rptFltrMngr = new ReportFilterManager();

			// get the current date/time
			Calendar cal = new GregorianCalendar();
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
			java.sql.Date today = i4DateTime.getAsSQLDate(cal);

			// if the broadcast is new, assign its initial values
			baseBean = bean.getRbb();
			broadcast = baseBean;
			// A null id marks a new broadcast: it gets an id, today's GMT date as start,
			// Const.HIGH_DATE as end, and a request type from the model. Whether it is inserted
			// depends on its change state, not on this test.
			if (broadcast.getBroadcastId() == null) {
				Integer theID = SeqManager.getNextObjectiveId(action);
				broadcast.setBroadcastId(theID);
				broadcast.setStartDate(today);
				broadcast.setEndDate(Const.HIGH_DATE);
				broadcast.setStartTimestamp(new java.sql.Timestamp(cal.getTimeInMillis()));
				broadcast.setRequestTypeCode(model.isSubscription() ? "SUBSCRIBE" : "BROADCAST");
			}

			broadcast.setReportId(reportBean.getReportId());
			broadcast.setBroadcastTypeCode(model.getBroadcastTypeCode());
			// Fields not used by the chosen type are cleared, so switching a broadcast from FTP to
			// EMAIL drops the stored server address, user name and password.
			if ("EMAIL".equals(broadcast.getBroadcastTypeCode())) {
				broadcast.setSubjectLine(model.getBroadcastSubjectLine());
				broadcast.setBodyText(model.getBodyText());
				broadcast.setServerAddress(null);
				broadcast.setServerDirectory(null);
				broadcast.setUserName(null);
				broadcast.setPassword(null);
				broadcast.setFileName(null);
				broadcast.setPriorityCode(null);
			} else if ("TASK".equals(broadcast.getBroadcastTypeCode())) {
				broadcast.setSubjectLine(model.getBroadcastSubjectLine());
				broadcast.setBodyText(model.getBodyText());
				broadcast.setPriorityCode(model.getTaskPriorityCode());
				broadcast.setServerAddress(null);
				broadcast.setServerDirectory(null);
				broadcast.setUserName(null);
				broadcast.setPassword(null);
				broadcast.setFileName(null);
			} else if ("FTP".equals(broadcast.getBroadcastTypeCode())) {
				broadcast.setServerAddress(model.getServerHost());
				broadcast.setServerDirectory(model.getServerDirectory());
				broadcast.setUserName(model.getUsername());
				broadcast.setPassword(model.getPassword());
				broadcast.setFileName(model.getFilename());
				// FTP stores no subject line; the subject column carries YES or NO for the
				// append-date option read back by uploadReportToFtp.
				broadcast.setSubjectLine((model.isFilenameAppendDate() ? "YES" : "NO"));
				broadcast.setBodyText(null);
				broadcast.setPriorityCode(null);
			}
			broadcast.setBroadcastCode(model.getFormat());
			broadcast.setIpLastModifier(session.getPrsnBean().getIpPerson());
			broadcast.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(cal));
			broadcast.setLastModifiedDate(i4DateTime.getAsSQLDate(cal));
			broadcast.setLastModifiedTime(i4DateTime.getTimeInSeconds(cal));

			// An advanced report source makes the first model recipient the recipient report,
			// stored in dataFilterId; with no recipients it is cleared.
			if ("EMAIL".equals(broadcast.getBroadcastTypeCode()) && model.isAdvancedReportSource()) {
				broadcast.setRecipientSourceCode("REPORT");
				broadcast.setFilterSourceCode("REPORT");

				List<RecipientModel> reportRecipientsTemp = model.getRecipients();
				if (reportRecipientsTemp.isEmpty()) {
					broadcast.setDataFilterId(null);
				} else {
					RecipientModel recModel = reportRecipientsTemp.get(0);
					broadcast.setDataFilterId(recModel.getRecipientId());
				}
			} else {
				broadcast.setRecipientSourceCode("LIST");
				broadcast.setFilterSourceCode(null);

				// For a LIST source with prompt filters, the filter value option picks the
				// bookmark: CURRENT saves a new BROADCASTBOOKMARK from the report's current state,
				// BOOKMARK|id reuses an existing one (BOOKMARK|123 gives 123), and anything else
				// uses none.
				if (reportBean.hasPromptFilters()) {
					String filterValueOption = model.getFilterValueOption();
					if ("CURRENT".equals(filterValueOption)) {
						broadcast.setDataFilterId(BookmarkProcess.createBookmark(action,
							reportBean,
						  "Broadcast Bookmark", "Broadcast Bookmark - "+reportBean.getReportHeader().getReportName(),
							true, null, session.getPersonSearchIpOrg(), session.getPrsnBean().getIpPerson(), "BROADCASTBOOKMARK", false).getReportInstanceId());
					} else if (filterValueOption != null && filterValueOption.startsWith("BOOKMARK|")) {
						broadcast.setDataFilterId(Integer.valueOf(filterValueOption.substring(9)));
					} else {
						broadcast.setDataFilterId(null);
					}
				} else {
					broadcast.setDataFilterId(null);
				}
			}

			// delivery rules
			List<ReportFilterBean> rdFilters = new ArrayList<ReportFilterBean>();

			String rdRuleType = "NO";
			Integer dateFieldId = null;
			// Delivery rules are kept only when enabled and non-empty; otherwise the type stays
			// NO. The date field is taken whenever rules are date-based, even with no filters.
			if (model.isDeliveryRules()) {
				List<ReportFilterBean> rdFiltersTemp = bean.getDeliveryRuleFilters();
				if (rdFiltersTemp != null && !rdFiltersTemp.isEmpty()) {
					rdFilters.addAll(rdFiltersTemp);
					rdRuleType = model.getDeliveryRuleTypeCode();
				}

				if (model.isDeliveryRuleDateBased()) {
					dateFieldId = model.getDeliveryRuleDateField();
				}
			}
			broadcast.setDeliveryRuleTypeCode(rdRuleType);
			broadcast.setDateFieldId(dateFieldId);
				
			boolean limitPeriod = model.isSchedulePeriodLimited();
			java.sql.Date start = null;
			java.sql.Date end = null;
			// A limited period needs both dates, or the broadcast becomes unlimited. Unlimited
			// broadcasts never start later than today and end at Const.HIGH_DATE.
			if (limitPeriod) {
				start = model.getScheduleStartDate();
				end = model.getScheduleEndDate();
				if (start == null || end == null) {
					limitPeriod = false;
				}
			}
			if (limitPeriod) {
				broadcast.setStartDate(start);
				broadcast.setEndDate(end);
			} else {
				if (broadcast.getStartDate().after(today))
					broadcast.setStartDate(today);
				broadcast.setEndDate(Const.HIGH_DATE);
			}
				
			Integer failureNotificationGroupId = null;
			// A notification group id of 0 counts as none, which sets the status notification to
			// NO.
			if (model.isFailureNotification()) {
				failureNotificationGroupId = model.getFailureNotificationGroupId();
				if (Const.ZERO.equals(failureNotificationGroupId))
					failureNotificationGroupId = null;
			}
			if (failureNotificationGroupId == null) {
				broadcast.setStatusNotificationCode("NO");
				broadcast.setIpStatusNotify(null);
			} else {
				broadcast.setStatusNotificationCode("YES");
				broadcast.setIpStatusNotify(failureNotificationGroupId);
			}

			// insert or update?
			eventName = null;
			// The event name records whether anything was written: RPTBROADCASTCREATE for an
			// insert, RPTBROADCASTEDIT for an update. Later steps set RPTBROADCASTEDIT only while
			// it is still unset, so a create is never relabelled.
			switch (broadcast.getEBChangeStat()) {
				case EntityBean.EBC_INSERT:
					manager.insertReportBroadcast(action, broadcast);
					broadcast.resetEBChangeStat();
					eventName = "RPTBROADCASTCREATE";
					break;
				case EntityBean.EBC_UPDATE:
					manager.updateReportBroadcast(action, broadcast);
					broadcast.resetEBChangeStat();
					eventName = "RPTBROADCASTEDIT";
					break;
			}

			// build the list of recipients to save
			enterItemList = new ArrayList<ReportBroadcastRecipientBean>();
			if ("EMAIL".equals(broadcast.getBroadcastTypeCode())) {
				// A subscription has exactly one recipient: the session's person, as OPTIONAL.
				if (model.isSubscription()) {
					recipient = new ReportBroadcastRecipientBean();
					recipient.setBroadcastId(broadcast.getBroadcastId());
					recipient.setRecipientTypeCode("PERSON");
					recipient.setRecipientId(session.getPrsnBean().getIpPerson());
					recipient.setSubscriptionCode("OPTIONAL");
					enterItemList.add(recipient);
				} else {
					if (model.isAdvancedReportSource()) {
						// the recipient report is held as a ReportAssociate bean tied to the broadcast
						association = associateManager.selectReportAssociateForBroadcast(action, broadcast.getBroadcastId(), broadcast.getReportId());
						// Without a recipient report the broadcast-specific associate and its
						// fields are removed.
						if (broadcast.getDataFilterId() == null) {
							if (association != null) {
								associateManager.deleteReportAssociate(action, association.getAssociationId());
								assocFieldMngr.deleteReportAssociateFields(action, association.getAssociationId());
								if (eventName == null)
									eventName = "RPTBROADCASTEDIT";
							}
						} else {
							// add the recipient for later comparison first
							recipient = new ReportBroadcastRecipientBean();
							recipient.setBroadcastId(broadcast.getBroadcastId());
							recipient.setRecipientTypeCode("REPORTFILTER");
							recipient.setRecipientId(broadcast.getDataFilterId());
							recipient.setSubscriptionCode("OPTIONAL");
							enterItemList.add(recipient);

							// do we need to insert an association?
							if (association == null) {
								association = new ReportAssociateBean();
								Integer nextId = SeqManager.getNextObjectiveId(action);
								association.setAssociationId(nextId);
								association.setBroadcastId(broadcast.getBroadcastId());
								association.setParentReportId(broadcast.getReportId());
								association.setRltshpTypeCode("BROADCAST");
							}
							// ensure it goes to the right place
							association.setChildReportId(broadcast.getDataFilterId());
							switch (association.getEBChangeStat()) {
								case EntityBean.EBC_INSERT:
									associateManager.insertReportAssociate(action, association);
									association.resetEBChangeStat();
									break;
								case EntityBean.EBC_UPDATE:
									associateManager.updateReportAssociate(action, association);
									association.resetEBChangeStat();
									break;
							}

							// rebuild the association fields from the report filters;
							// filters without a selection are skipped
							assocFieldMngr.deleteReportAssociateFields(action, association.getAssociationId());
							ReportAssociateFieldBean assocField;
							List<JSONObject> filtersList  = model.getReportFilters();
							for (JSONObject fltrVal : filtersList) {
								// Each filter entry pairs a filterId with a selection, stored as
								// parent field id and child filter id; entries whose selection is
								// missing or not an integer are skipped. broadcastReport reads
								// these pairs to fill prompt filters from recipient rows.
								Integer fltr = fltrVal.getInt("filterId");
								Integer value = null;
								try {
									value = fltrVal.getInt("selection");
								} catch (Exception ex) {
									continue;
								}
								assocField = new ReportAssociateFieldBean();
								assocField.setAssociationId(association.getAssociationId());
								assocField.setParentFieldId(fltr);
								assocField.setChildFilterId(value);
								assocField.setSQLWhereClause("FIELD");
								assocFieldMngr.insertReportAssociateField(action, assocField);
								assocField.resetEBChangeStat();
							}

							if (eventName == null)
								eventName = "RPTBROADCASTEDIT";
						}
					} else {
						// remove any report source association tied to the broadcast
						association = associateManager.selectReportAssociateForBroadcast(action, broadcast.getBroadcastId(), broadcast.getReportId());
						if (association != null) {
							associateManager.deleteReportAssociate(action, association.getAssociationId());
							assocFieldMngr.deleteReportAssociateFields(action, association.getAssociationId());
							if (eventName == null)
								eventName = "RPTBROADCASTEDIT";
						}

						// Model recipients become rows keyed by address for EMAIL and by id
						// otherwise, with no subscription code.
						Iterator<RecipientModel> it = model.getRecipients().iterator();
						RecipientModel recipientModel;
						while (it.hasNext()) {
							recipientModel = it.next();
							recipient = new ReportBroadcastRecipientBean();
							recipient.setBroadcastId(broadcast.getBroadcastId());
							recipient.setRecipientTypeCode(recipientModel.getSubjectType());
							if ("EMAIL".equals(recipient.getRecipientTypeCode()))
								recipient.setEmailAddress(recipientModel.getEmailAddress());
							else
								recipient.setRecipientId(recipientModel.getRecipientId());
							enterItemList.add(recipient);
						}
					}
				}
			} else if ("TASK".equals(broadcast.getBroadcastTypeCode())) {
				// TASK recipients get roles: the requestor REQUESTOR, the assignee ASSIGNEE,
				// subscribers NOTIFY; createBroadcastTask reads the first two.
				RecipientModel recipientModel = model.getTaskRequestor();
				if (recipientModel != null) {
					recipient = new ReportBroadcastRecipientBean();
					recipient.setBroadcastId(broadcast.getBroadcastId());
					recipient.setRecipientTypeCode(recipientModel.getSubjectType());
					recipient.setRecipientId(recipientModel.getRecipientId());
					recipient.setSubscriptionCode("REQUESTOR");
					enterItemList.add(recipient);
				}
				recipientModel = model.getTaskAssignee();
				if (recipientModel != null) {
					recipient = new ReportBroadcastRecipientBean();
					recipient.setBroadcastId(broadcast.getBroadcastId());
					recipient.setRecipientTypeCode(recipientModel.getSubjectType());
					recipient.setRecipientId(recipientModel.getRecipientId());
					recipient.setSubscriptionCode("ASSIGNEE");
					enterItemList.add(recipient);
				}
				recipientModels = model.getTaskSubscribers();
				if (recipientModels != null) {
					Iterator<RecipientModel> it = recipientModels.iterator();
					RecipientModel recipientModel2;
					while (it.hasNext()) {
						recipientModel2 = it.next();
						recipient = new ReportBroadcastRecipientBean();
						recipient.setBroadcastId(broadcast.getBroadcastId());
						recipient.setRecipientTypeCode(recipientModel2.getSubjectType());
						recipient.setRecipientId(recipientModel2.getRecipientId());
						recipient.setSubscriptionCode("NOTIFY");
						enterItemList.add(recipient);
					}
				}
			}

			// current recipients list to compare
			List<ReportBroadcastRecipientBean> recipients = recipientManager.selectReportBroadcastRecipients(action, broadcast.getBroadcastId());
			// Stored and entered recipients are matched by type, id or address, and subscription
			// code, for example PERSON|17|OPTIONAL. Matches are left alone, new keys are inserted,
			// and unmatched stored rows are deleted, so a changed subscription code deletes and
			// re-inserts the row.
			currentItems = new HashMap<String,ReportBroadcastRecipientBean>();
			Iterator<ReportBroadcastRecipientBean> it = recipients.iterator();
			String key;
			while (it.hasNext()) {
				recipient = it.next();
				if ("EMAIL".equals(recipient.getRecipientTypeCode()))
					key = recipient.getRecipientTypeCode()+"|"+recipient.getEmailAddress();
				else
					key = recipient.getRecipientTypeCode()+"|"+recipient.getRecipientId();
				key += "|";
				if (recipient.getSubscriptionCode() != null)
					key += recipient.getSubscriptionCode();
				currentItems.put(key, recipient);
			}

			it = enterItemList.iterator();
			while (it.hasNext()) {
				entered = it.next();
				if ("EMAIL".equals(entered.getRecipientTypeCode()))
					key = entered.getRecipientTypeCode()+"|"+entered.getEmailAddress();
				else
					key = entered.getRecipientTypeCode()+"|"+entered.getRecipientId();
				key += "|";
				if (entered.getSubscriptionCode() != null)
					key += entered.getSubscriptionCode();
				if (currentItems.containsKey(key)) {
					currentItems.remove(key);
				} else {
					recipientManager.insertReportBroadcastRecipient(action, entered);
					entered.resetEBChangeStat();
					if (eventName == null)
						eventName = "RPTBROADCASTEDIT";
				}
			}

			// anything not found in the initial must be deleted
			Collection<ReportBroadcastRecipientBean> deleted = currentItems.values();
			it = deleted.iterator();
			while (it.hasNext()) {
				recipient = it.next();
				// EMAIL rows are deleted by address, others by type and id.
				if ("EMAIL".equals(recipient.getRecipientTypeCode()))
					recipientManager.deleteReportBroadcastRecipientEmailType(action, recipient);
				else
					recipientManager.deleteReportBroadcastRecipient(action, recipient);

				if (eventName == null)
					eventName = "RPTBROADCASTEDIT";
			}

			// see if we have a schedule for the broadcast
			String schedSubjectCode = "BROADCAST";
			String schedUnitCode = "BROADCASTID";
			List<TaskScheduleBean> schedules = schedManager.selectTaskSchedules(action, schedSubjectCode, schedUnitCode, broadcast.getBroadcastId());
			TaskScheduleBean thisSchedule = null;
			// A broadcast without a schedule gets a new one that is switched on; an existing
			// schedule keeps its on or off state.
			if (schedules.isEmpty()) {
				thisSchedule = new TaskScheduleBean();
				thisSchedule.setIpOrg(session.getPersonSearchIpOrg());
				thisSchedule.setScheduleSubjectCode(schedSubjectCode);
				thisSchedule.setScheduleUnitCode(schedUnitCode);
				thisSchedule.setScheduleUnitId(broadcast.getBroadcastId());
				thisSchedule.setScheduleIsOn(true);
			} else {
				thisSchedule = schedules.get(0);
			}
			applyFrequencyScheduleModel(thisSchedule, model.getSchedule(), reportBean.getSource().getLocalTimezoneCode());

			switch (thisSchedule.getEBChangeStat()) {
				case EntityBean.EBC_INSERT:
					schedManager.insertTaskSchedule(action, thisSchedule);
					thisSchedule.resetEBChangeStat();
					if (eventName == null)
						eventName = "RPTBROADCASTEDIT";
					break;
				case EntityBean.EBC_UPDATE:
					schedManager.updateTaskSchedule(action, thisSchedule);
					thisSchedule.resetEBChangeStat();
					if (eventName == null)
						eventName = "RPTBROADCASTEDIT";
					break;
			}

			List<ReportFilterBean> oldFilters = new ArrayList<ReportFilterBean>();
			// Stored filters are put into a map by id; each model filter is saved and removed from
			// the map, and whatever remains is deleted. With rules disabled rdFilters is empty, so
			// every stored filter is deleted.
			ActionErrors processErrors = loadBroadcastFilters(action, broadcast, oldFilters);
			if (processErrors != null) {
				throw new ActionErrorsException(processErrors);
			}

			Map<Integer, ReportFilterBean> fltrs = new HashMap<Integer, ReportFilterBean>();
			Iterator<ReportFilterBean> filtersIter = oldFilters.iterator();
			ReportFilterBean filterBean;
			while (filtersIter.hasNext()) {
				filterBean = filtersIter.next();
				fltrs.put(filterBean.getFilterId(), filterBean);
			}

			filtersIter = rdFilters.iterator();
			while (filtersIter.hasNext()) {
				filterBean = filtersIter.next();

				filterBean.setReportId(reportBean.getReportId());
				filterBean.setBroadcastId(broadcast.getBroadcastId());
				switch (filterBean.getEBChangeStat()) {
					case EntityBean.EBC_INSERT:
						rptFltrMngr.insertReportFilter(action, filterBean);
						filterBean.resetEBChangeStat();
						if (eventName == null)
							eventName = "RPTBROADCASTEDIT";
						break;
					case EntityBean.EBC_UPDATE:
						rptFltrMngr.updateReportFilter(action, filterBean);
						filterBean.resetEBChangeStat();
						if (eventName == null)
							eventName = "RPTBROADCASTEDIT";
						break;
				}

				// used
				fltrs.remove(filterBean.getFilterId());
			}

			// these are unused
			for (ReportFilterBean unusedFilter : fltrs.values()) {
				rptFltrMngr.deleteReportFilter(action, unusedFilter);
				if (eventName == null)
					eventName = "RPTBROADCASTEDIT";
			}

			// update the lists in the report bean
			reportBean.setBroadcastList(
				manager.selectReportBroadcastsByReportId(
					action, reportBean.getReportId(), "BROADCAST", session.getPersonSearchIpOrg() ) );
			reportBean.setSubscriptionMap(
				manager.selectReportBroadcastSubscriptions(action, reportBean.getReportId()));

			// new event
			if (eventName != null) {
				// event parameters
				Map<String,Object> eventParams = new HashMap<String,Object>();
				eventParams.put("report", broadcast.getReportId());
				eventParams.put("broadcastId", broadcast.getBroadcastId());

				// create this event
				MIReportProcess.createEvent(
					action, "REPORT", eventName, eventParams, session.getPrsnBean().getIpPerson(),
					broadcast.getReportId(), broadcast.getBroadcastId(), broadcast.getReportId() );
			}

			// commit transaction if necessary
			if (!useAction)
				action.commit();

		} catch (ActionErrorsException e) {
			throw e;
		} catch (Exception e) {
			log.error("Error: "+e, e);
			throw new ActionErrorsException(
				"org.apache.struts.action.GLOBAL_MESSAGE",
				new ActionError("error.process.save"), e);
		} finally {
			// disconnect action if necessary
			try {
				if (!useAction && action != null)
					action.disconnect();
			} catch (Exception e) {
				log.error("Error: "+e, e);
			}
		}

	} // end of saveBroadcast() general model-based save method

//-----------------------------------------------------------------------------

	/**
	 * Add a recipient to the given broadcast, if not already existing and
	 * not a server-based (FTP) broadcast.  In the event of errors, action
	 * errors are thrown.
	 *
	 * @param action             the current database connection, or null
	 * @param broadcastId        the identifier of the broadcast
	 * @param subjectType        the type of recipient
	 * @param subjectId          the specific identifier of the recipient
	 * @param subscriptionCode   the subscription state of the recipient
	 *
	 * @throws ActionErrorsException for action errors
	 */

	public static void addBroadcastRecipient( DBAction action,
		Integer broadcastId, String subjectType, Integer subjectId,
		String subscriptionCode )
		throws ActionErrorsException {

		// local variables
		boolean useAction;
		ReportBroadcastBean broadcast;
		ReportBroadcastRecipientBean recipient;
		ReportBroadcastRecipientManager recipientManager;
		ReportBroadcastManager broadcastManager;

		// null check action
		if (action != null)
			useAction = true;
		else
			useAction = false;

		try {

			// create DB action if necessary, make manager
			if (!useAction)
				action = new DBAction();

			recipientManager = new ReportBroadcastRecipientManager();
			broadcastManager = new ReportBroadcastManager();

			// get the broadcast bean
			broadcast = broadcastManager.selectReportBroadcast(action,
				broadcastId);
			// FTP broadcasts take no recipients, so the call returns without writing.
			if ("FTP".equals(broadcast.getBroadcastTypeCode()))
				return;

			// make sure the recipient is not already on the list
			List<ReportBroadcastRecipientBean> recipients =
				recipientManager.selectReportBroadcastRecipients(action,
				broadcastId);
			Iterator<ReportBroadcastRecipientBean> it = recipients.iterator();
			while (it.hasNext()) {
				recipient = it.next();
				// A recipient with the same type and id already present, in any subscription
				// state, is left as it is and nothing is inserted.
				if (subjectType.equals(recipient.getRecipientTypeCode())
					&&
					subjectId.equals(recipient.getRecipientId())) {
					return; // not added
				}
			}

			// insert the record
			recipient = new ReportBroadcastRecipientBean();
			recipient.setBroadcastId(broadcastId);
			recipient.setRecipientTypeCode(subjectType);
			recipient.setRecipientId(subjectId);
			recipient.setSubscriptionCode(subscriptionCode);

			recipientManager.insertReportBroadcastRecipient(action, recipient);

			// commit transaction if necessary
			if (!useAction)
				action.commit();

		} catch (ActionErrorsException e) {
			throw e;
		} catch (Exception e) {
			log.error("Error: "+e, e);
			throw new ActionErrorsException(
				"org.apache.struts.action.GLOBAL_MESSAGE",
				new ActionError("error.process.save"), e);
		} finally {
			// disconnect action if necessary
			try {
				if (!useAction && action != null)
					action.disconnect();
			} catch (Exception e) {
				log.error("Error: "+e, e);
			}
		}
	}

    /**
    * Remove a recipient from a broadcast. FTP broadcasts are left unchanged.
    * @param db the database action.
    * @param broadcastId the broadcast ID.
    * @param recipientTypeCode the recipient type code.
    * @param recipientId the recipient ID.
    * @throws ActionErrorsException if error occurs.
    */
    public static void removeBroadcastRecipient(DBAction db, Integer broadcastId, String recipientTypeCode, Integer recipientId) throws ActionErrorsException
    {
        // Deletes the recipient by broadcast id, type and id, skipping FTP broadcasts. Commits and
        // disconnects only a connection it opened.
        boolean hasConnection = (db != null);
        try {
            if (!hasConnection){
                db = new DBAction();
            }
            
            ReportBroadcastManager reportBroadcastManager = new ReportBroadcastManager();
            ReportBroadcastRecipientManager reportBroadcastRecipientManager = new ReportBroadcastRecipientManager();
            
            String broadcastType = reportBroadcastManager.selectReportBroadcast(db, broadcastId).getBroadcastTypeCode();
            
            if ("FTP".equals(broadcastType)){
                return;
            }
            
            ReportBroadcastRecipientBean reportBroadcastRecipient = new ReportBroadcastRecipientBean();
            reportBroadcastRecipient.setBroadcastId(broadcastId);
            reportBroadcastRecipient.setRecipientTypeCode(recipientTypeCode);
            reportBroadcastRecipient.setRecipientId(recipientId);
            
            reportBroadcastRecipientManager.deleteReportBroadcastRecipient(db, reportBroadcastRecipient);
            
    
            if (!hasConnection){
                db.commit();
            }
    
            
        } catch (ActionErrorsException ae) {
            throw ae;
        } catch (Exception ex) {
            log.error("Error: " + ex, ex);
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
                new ActionError("error.process.save"), ex);
        } finally {
            try {
                if (!hasConnection && db != null) db.disconnect();
            } catch (Exception ex) {
                log.error("Error: " + ex, ex);
            }
        }
    
    }
    
    /**
     * Copies the model's frequency onto the schedule bean. frequencyUnit holds the minutes for
     * MINUTES, the weekday 0 (Sunday) to 6 (Saturday) for WEEKLY and FORTNIGHTLY, and the day of
     * month for MONTHLY, QUARTERLY, BIANNUAL and ANNUAL; frequencyCode holds the week for
     * FORTNIGHTLY and the month for the three longer periods. Fields the new frequency does not
     * use keep their old values.
     */
    public static void applyFrequencyScheduleModel(TaskScheduleBean task, FrequencyScheduleModel schedule, String defaultTimezone)
    {
        String frequency = schedule.getFrequencyType();
        task.setFrequencyTypeCode(frequency);
        
        if ("MINUTES".equals(frequency)){
            task.setFrequencyUnit(schedule.getMinutes());
        }
        
        // An unrecognised day name leaves the previous frequencyUnit.
        if ("WEEKLY".equals(frequency) || "FORTNIGHTLY".equals(frequency)){
            String day = schedule.getDayOfWeek();
            if ("SUNDAY".equals(day)){
                task.setFrequencyUnit(0);
            }
            else if ("MONDAY".equals(day)){
                task.setFrequencyUnit(1);
            }
            else if ("TUESDAY".equals(day)){
                task.setFrequencyUnit(2);
            }
            else if ("WEDNESDAY".equals(day)){
                task.setFrequencyUnit(3);
            }
            else if ("THURSDAY".equals(day)){
                task.setFrequencyUnit(4);
            }
            else if ("FRIDAY".equals(day)){
                task.setFrequencyUnit(5);
            }
            else if ("SATURDAY".equals(day)){
                task.setFrequencyUnit(6);
            }
        }
        
        if ("FORTNIGHTLY".equals(frequency)){
            task.setFrequencyCode(schedule.getWeek());
        }
        
        if ("MONTHLY".equals(frequency) 
                        || "QUARTERLY".equals(frequency)
                        || "BIANNUAL".equals(frequency)
                        || "ANNUAL".equals(frequency)){
            task.setFrequencyUnit(schedule.getDayOfMonth());
        }
        
        if ("QUARTERLY".equals(frequency) 
                        || "BIANNUAL".equals(frequency)
                        || "ANNUAL".equals(frequency)){
            task.setFrequencyCode(schedule.getMonth());
        }
        
        // Advanced schedules carry their own run time and zone: 17:30 gives (17*60 + 30)*60 =
        // 63000. Otherwise the run time is cleared and defaultTimezone applies.
        if (schedule.isAdvanced()){
            // run time is stored in seconds from local midnight
            task.setScheduledLocalRunTime((schedule.getRunHour()*60 + schedule.getRunMinute())*60);
            task.setLocalTimezoneCode(schedule.getTimezone());
            
        }
        else {
            task.setScheduledLocalRunTime(null);
            task.setLocalTimezoneCode(defaultTimezone);
        }            
    }
    
    /**
     * Trims the frequency units to the organisation's MINBROADCASTUNITS and everything after it,
     * matched on value2. For units A, B, C, D and minimum C the result is C, D. An empty parameter
     * returns the list unchanged; when no unit matches, the result is empty.
     */
    public static java.util.List<RefCodeUtilBean> filterUnits(List<RefCodeUtilBean> units, SessionBean sessionBean) throws Exception
    {
        
        String minunit = OrgCache.getInstance().getOrgParm(sessionBean.getOrgBean().getIpOrg(), "MINBROADCASTUNITS");
        if (UtilString.isNullOrEmpty(minunit)){
            return units;

        }
        else {
            // keep the minimum unit and every unit listed after it
            boolean isValue = false;
            java.util.List<RefCodeUtilBean> filteredRefCodes = new ArrayList<RefCodeUtilBean>();
            for (RefCodeUtilBean refCode: units){
                if (refCode.getValue2().equals(minunit)) isValue = true;
                if (isValue){
                    filteredRefCodes.add(refCode);
                }
            }
            return filteredRefCodes;
        }
       
    }    

    /**
     * Returns the MINBROADCASTINTERVAL org parameter for the session's search organisation, or an
     * empty string when unset.
     */
    public static String getMinimumBroadcastMinutes(SessionBean sessionBean) throws Exception
    {
        
        String minTime = OrgCache.getInstance().getOrgParm(sessionBean.getPersonSearchIpOrg(), "MINBROADCASTINTERVAL");
        if (minTime == null) return "";
        
        return minTime;
           
    }
    
    /**
     * Finds the RPTBROADCAST report events of the last three months (GMT) for unitId whose event
     * data is the run UUID of a result row from the same period. The result query runs on the
     * given connection or an own one; event filtering uses EventCache. Failures are wrapped as
     * error.process.load.
     */
    public static java.util.List<EventBean> getBroadcastRunEvents(DBAction db, final Integer unitId) throws ActionErrorsException
    {
        Calendar since = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        since.add(Calendar.MONTH, -3);
        BigDecimal yymmdd = i4DateTime.getAsYYMMDDhhmmss(since);
        Timestamp time = new Timestamp(since.getTimeInMillis());
        
        
        // The UUID set is final so the anonymous filter below can read it.
        final Set runUuids = new HashSet();
        boolean hasConnection = (db != null);
        try {
            if (!hasConnection){
                db = new DBAction();
            }

            ReportBroadcastResultManager reportBroadcastResultManager = new ReportBroadcastResultManager();
            java.util.List<ReportBroadcastResultBean> reportBroadcastResultBeans =           
                reportBroadcastResultManager.selectReportBroadcastResults(db, unitId, time, Boolean.TRUE);

            for (ReportBroadcastResultBean result: reportBroadcastResultBeans){
                runUuids.add(result.getBroadcastRunUUID());
            }
            
            
        } catch (Exception ex) {
            log.error("Error: " + ex, ex);
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
                new ActionError("error.process.load"), ex);
        } finally {
            try {
                if (!hasConnection && db != null) db.disconnect();
            } catch (Exception ex) {
                log.error("Error: " + ex, ex);
            }
        }
            
        java.util.List<EventBean> events = EventCache.getInstance().getEvents(yymmdd, null, new EventFilter(){

                // An event passes only when its type, code, unit and run UUID all match.
                public boolean accept(EventBean event){
                    return "REPORT".equals(event.getEventTypeCode()) && "RPTBROADCAST".equals(event.getEventCode())
                            && unitId.equals(event.getUnitId()) && runUuids.contains(event.getEventData()) ;
                }
                
            });
        
        
        return events;
    }    
    
    /**
     * Returns all result rows recorded for one broadcast run UUID, such as those written by
     * emailReportAdhoc.
     */
    public static java.util.List<ReportBroadcastResultBean> getBroadcastResults(DBAction db, String broadcastRunUuid) throws ActionErrorsException
    {
        
        boolean hasConnection = (db != null);
        try {
            if (!hasConnection){
                db = new DBAction();
            }

           ReportBroadcastResultManager reportBroadcastResultManager = new ReportBroadcastResultManager();
           java.util.List<ReportBroadcastResultBean> results = 
            reportBroadcastResultManager.selectReportBroadcastResults(db, broadcastRunUuid);

           return results;
            
        } catch (Exception ex) {
            log.error("Error: " + ex, ex);
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
                new ActionError("error.process.load"), ex);
        } finally {
            try {
                if (!hasConnection && db != null) db.disconnect();
            } catch (Exception ex) {
                log.error("Error: " + ex, ex);
            }
        }
            

    }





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








	/**
 * Process for functions for ReportBroadcastBean-related data.
 */
 // end of addBroadcastRecipient() method



	/**
* Process class for ReportBroadcast
*/
}
