/*
 * Saves and loads report header records through ReportHeaderManager, wrapping each operation in a
 * DBAction that is either supplied by the caller or opened, committed and disconnected locally.
 * Save paths act on the bean's change status: an insert takes a new id from SeqManager and records
 * a creator, an update rewrites the existing row, and both then reset the change status. Save
 * failures come back as a Struts ActionErrors result rather than an exception, while load failures
 * are thrown as ActionErrorsException. The class also stamps last-modifier details at a single GMT
 * instant and works out the SQL text a report runs against.
 */
package com.brinorix.mi.process;

import com.brinorix.data.EntityBean;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.i4DateTime;

import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.log4j.Category;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class ReportHeaderProcess {

    private final static String versionId = "$Id: ReportHeaderProcess.java,v 1.37 2014/10/03 04:51:12 devuser Exp $";
    static Category LOG = Category.getInstance(ReportHeaderProcess.class.getName());

    /**
     * Form-driven save that owns its connection. It returns null on success, or an ActionErrors
     * holding "error.process.save" after any exception, in which case the commit is never reached.
     */
    public static ActionErrors saveReportHeader(MIForm f) {
        ReportHeaderManager manager = null;
        DBAction a = null;
        ActionErrors errors = null;

        LOG.debug("Entering saveReportHeader()");

        try {
            a = new DBAction();
            ReportHeaderBean reportHeader = f.getRwb().getReportHeader();

            // Only a new header gets an id, a creator and a fresh publish UUID; this form path
            // always issues the UUID on insert, whereas the bean-based overload does so only when
            // newPublishUUID is set.
            switch (reportHeader.getEBChangeStat()) {
                case EntityBean.EBC_INSERT: // new header
                    reportHeader.setReportId(SeqManager.getNextObjectiveId(a));
                    reportHeader.setIpCreator(f.getIpPerson());
                    reportHeader.setPublishUUID(UUID.randomUUID().toString());
                    break;
                default:
                    break;
            }

            // An "MI" header whose wrapper reports it cannot refresh is downgraded to OPERATIONAL
            // and loses its schedule type before the write, so the stored row reflects the
            // downgrade.
            if ("MI".equals(reportHeader.getRoleCode()) && !f.getRwb().canRefresh()) {
                reportHeader.setRoleCode("OPERATIONAL");
                reportHeader.setScheduleTypeCode(null);
            }

            manager = new ReportHeaderManager();

            // A change status other than insert or update writes nothing here; however,
            // updateLastModifier below always issues an update, so a new header is inserted and
            // then updated, and an unchanged header is still written.
            switch (reportHeader.getEBChangeStat()) {
                case EntityBean.EBC_INSERT: {
                    manager.insertReportHeader(a, reportHeader);
                } break;
                case EntityBean.EBC_UPDATE: { // changed header
                    manager.updateReportHeader(a, reportHeader);
                    // Drops the form's cached copy of this report, so a later read reloads the
                    // changed header.
                    f.removeCachedReport(reportHeader.getReportId());
                } break;
            }

            ReportHeaderProcess.updateLastModifier(a, f);
            reportHeader.resetEBChangeStat();
            f.setReloadReports(true);

            // The commit comes after the insert or update and the modifier update, so all of them
            // are committed together.
            a.commit();

        } catch (Exception ex) {
            LOG.error("Error: " + ex);
            ex.printStackTrace();
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return errors;
        } finally {

            // Disconnect errors are only logged and do not change the returned result.
            try {
                if (a != null) {
                    a.disconnect();
                }
            } catch (Exception ex) {
                LOG.error(ex);
            }
        }

        LOG.debug("saveReportHeader() completed successfully");
        return null;
    }

    /**
     * Opens its own connection, stamps the modifier and keeps the existing publish UUID.
     */
    public static ActionErrors saveReportHeader(ReportHeaderBean reportHeader, Integer loggedInUser) {
        return saveReportHeader(null, reportHeader, loggedInUser, true, false);
    }

    /**
     * Runs on the caller's connection, so the caller must commit and disconnect.
     */
    public static ActionErrors saveReportHeader(DBAction a, ReportHeaderBean reportHeader, Integer loggedInUser) {
        return saveReportHeader(a, reportHeader, loggedInUser, true, false);
    }

    /**
     * General save. When a is null it opens, commits and disconnects its own connection; otherwise
     * commit and disconnect are left to the caller, who sets the transaction boundary.
     * newPublishUUID replaces the publish UUID whatever the change status.
     */
    public static ActionErrors saveReportHeader(DBAction a, ReportHeaderBean reportHeader, Integer loggedInUser, boolean updatedModifiedDateTime, boolean newPublishUUID) {
        ReportHeaderManager manager = null;
        ActionErrors errors = null;
        boolean usingExistingDBConnection = (a != null);

        LOG.debug("Entering saveReportHeader()");

        try {
            if (!usingExistingDBConnection) {
                a = new DBAction();
            }

            switch (reportHeader.getEBChangeStat()) {
                case EntityBean.EBC_INSERT: // new header
                    reportHeader.setReportId(SeqManager.getNextObjectiveId(a));
                    reportHeader.setIpCreator(loggedInUser);
                    break;
                default:
                    break;
            }

            if (newPublishUUID) {
                reportHeader.setPublishUUID(UUID.randomUUID().toString());
            }

            manager = new ReportHeaderManager();

            // Stamping happens before the switch, so these values are part of the same insert or
            // update statement.
            if (updatedModifiedDateTime) {
                GregorianCalendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                reportHeader.setIpLastModifier(loggedInUser);
                reportHeader.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(now));
                reportHeader.setLastModifiedDate(i4DateTime.getAsSQLDate(now));
                reportHeader.setLastModifiedTime(i4DateTime.getTimeInSeconds(now));
            }

            switch (reportHeader.getEBChangeStat()) {
                case EntityBean.EBC_INSERT: {
                    manager.insertReportHeader(a, reportHeader);
                } break;
                case EntityBean.EBC_UPDATE: { // changed header
                    manager.updateReportHeader(a, reportHeader);
                } break;
            }

            reportHeader.resetEBChangeStat();

            // Commits only a connection opened here; a borrowed one stays uncommitted for the
            // caller.
            if (!usingExistingDBConnection) {
                a.commit();
            }

        } catch (Exception ex) {
            LOG.error("Error: " + ex);
            ex.printStackTrace();
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return errors;
        } finally {

            try {
                if (!usingExistingDBConnection && a != null) {
                    a.disconnect();
                }
            } catch (Exception ex) {
                LOG.error(ex);
            }
        }

        LOG.debug("saveReportHeader() completed successfully");
        return null;
    }

    /**
     * The form variant also flags the form's report list for reloading.
     */
    static void updateLastModifier(DBAction a, MIForm f) throws Exception {
        ReportHeaderProcess.updateLastModifier(a, f.getRwb().getReportHeader(), f.getIpPerson());
        f.setReloadReports(true);
    }

    static void updateLastModifier(DBAction a, ReportWrapperBean reportWrapper, Integer loggedInUser) throws Exception {
        ReportHeaderProcess.updateLastModifier(a, reportWrapper.getReportHeader(), loggedInUser);
    }

    /**
     * Writes the same GMT instant in three forms: a YYMMDDhhmmss string, an SQL date, and the
     * value from getTimeInSeconds. It always issues an update whatever the change status, never
     * commits or closes the DBAction, and throws on failure so the enclosing save can report it.
     */
    static void updateLastModifier(DBAction a, ReportHeaderBean reportHeader, Integer loggedInUser) throws Exception {

        LOG.debug("Updating Last Modifier on ReportHeader");

        ReportHeaderManager manager = null;
        GregorianCalendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

        reportHeader.setIpLastModifier(loggedInUser);
        reportHeader.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(now));
        reportHeader.setLastModifiedDate(i4DateTime.getAsSQLDate(now));
        reportHeader.setLastModifiedTime(i4DateTime.getTimeInSeconds(now));

        manager = new ReportHeaderManager();
        manager.updateReportHeader(a, reportHeader);

        reportHeader.resetEBChangeStat();
    }

    /*****************************************************
     *
     *	Update the broadcast, subscribe values for a
     *  report
     *
     ******************************************************/
    public static ReportHeaderBean updateReportBroadcast(DBAction a, Integer reportId, boolean broadcastChecked, 
            boolean subscribeChecked, Integer loggedInUser) throws ActionErrorsException {
        // The header is reloaded from the database, so this save does not include unsaved
        // in-memory changes; if the load yields null, nothing is written and null is returned.
        ReportHeaderBean bean = ReportHeaderProcess.loadReportHeader(a, reportId);

        if (bean != null) {
            // Maps the two flags to a code; for example, broadcast checked with subscribe
            // unchecked gives BROADCASTONLY, and both unchecked gives NONE.
            if (broadcastChecked && subscribeChecked) {
                bean.setBroadcastAccessCode("BROADCASTSUBSCRIBE");
            } else if (broadcastChecked) {
                bean.setBroadcastAccessCode("BROADCASTONLY");
            } else if (subscribeChecked) {
                bean.setBroadcastAccessCode("SUBSCRIBEONLY");
            } else {
                bean.setBroadcastAccessCode("NONE");
            }

            // Saves only when the bean reports EBC_UPDATE after the code is set. A failed save is
            // thrown as ActionErrorsException and leaves the cached definition in place; a
            // successful one evicts it so the new access code is read next time.
            if (bean.getEBChangeStat() == EntityBean.EBC_UPDATE) {
                ActionErrors errors = saveReportHeader(a, bean, loggedInUser);
                
                if (errors != null) {
                    throw (new ActionErrorsException(errors));
                } else {
                    ReportDefinitionCache.getInstance().removeReportDefinition(a, reportId);
                }
            }
        }

        return bean;
    }

    /******************************************************
     *
     * Load a report by id
     *
     *******************************************************/
    public static ReportHeaderBean loadReportHeader(DBAction a, Integer reportId) throws ActionErrorsException {
        ReportHeaderManager manager = null;
        boolean usingExistingDBConnection = (a != null);

        LOG.debug("Entering loadReportHeader()");

        // The select's return passes through finally, so an owned connection is disconnected after
        // the result is obtained.
        try {
            if (!usingExistingDBConnection) {
                a = new DBAction();
            }

            manager = new ReportHeaderManager();
            return manager.selectReportHeader(a, reportId);

        } catch (Exception ex) {
            LOG.error("Error: " + ex, ex);
            // Any failure, including failure to open the connection, becomes ActionErrorsException
            // with "errors.process.load".
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("errors.process.load"));
        } finally {

            try {
                if (!usingExistingDBConnection && a != null) {
                    a.disconnect();
                }
            } catch (Exception ex) {
                LOG.error(ex, ex);
            }
        }
    }

    /******************************************************
     *
     * Load a report by uuid
     *
     *******************************************************/
    public static ReportHeaderBean loadReportHeader(DBAction a, String uuid) throws ActionErrorsException {
        boolean usingExistingDBConnection = (a != null);

        LOG.debug("Entering loadReportHeader()");

        try {
            if (!usingExistingDBConnection) {
                a = new DBAction();
            }
            // Tries the layers in a fixed order, OPEN then DRAFT then PENDING, and returns the
            // first match or null. The now non-null connection is passed on, so the nested loads
            // reuse it instead of each opening their own.
            ReportHeaderBean rhb = loadReportHeader(a, uuid, "OPEN");
            if (rhb == null) {
                rhb = loadReportHeader(a, uuid, "DRAFT");
            }
            if (rhb == null) {
                rhb = loadReportHeader(a, uuid, "PENDING");
            }
            return rhb;

        } catch (Exception ex) {
            LOG.error("Error: " + ex, ex);
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("errors.process.load"));
        } finally {

            try {
                if (!usingExistingDBConnection && a != null) {
                    a.disconnect();
                }
            } catch (Exception ex) {
                LOG.error(ex, ex);
            }
        }
    }

    /******************************************************
     *
     * Load a report by uuid from the given status layer
     *
     *******************************************************/
    public static ReportHeaderBean loadReportHeader(DBAction a, String uuid, String gblLayerCode) throws ActionErrorsException {
        ReportHeaderBean rhb = null;
        ReportHeaderManager manager = null;
        boolean usingExistingDBConnection = (a != null);

        LOG.debug("Entering loadReportHeader()");

        try {
            if (!usingExistingDBConnection) {
                a = new DBAction();
            }

            manager = new ReportHeaderManager();
            // A layer code other than OPEN, DRAFT or PENDING returns null without querying.
            if ("OPEN".equals(gblLayerCode)) {
                rhb = manager.selectActiveReportHeader(a, uuid);
            } else if ("DRAFT".equals(gblLayerCode)) {
                rhb = manager.selectDraftReportHeader(a, uuid);
            } else if ("PENDING".equals(gblLayerCode)) {
                rhb = manager.selectPendingReportHeader(a, uuid);
            }
            return rhb;

        } catch (Exception ex) {
            LOG.error("Error: " + ex, ex);
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("errors.process.load"));
        } finally {

            try {
                if (!usingExistingDBConnection && a != null) {
                    a.disconnect();
                }
            } catch (Exception ex) {
                LOG.error(ex, ex);
            }
        }
    }

    /*****************************************************
     *
     *	For an MDX report, set the data output code
     *  to COLUMN
     *
     ******************************************************/
    public static void updateMDXReportHeader(MIForm f) {
        // Changes only the in-memory bean; nothing is stored until a later save.
        LOG.debug("Entering updateMDXReportHeader()");
        ReportHeaderBean hbean = f.getRwb().getReportHeader();
        hbean.setDataOutputCode("COLUMN");
        LOG.debug("updateMDXReportHeader() completed successfully");
    }

    /**
     * reportHeader must be non-null; a report counts as freehand SQL only when its action family
     * code is exactly "SQL".
     */
    public static boolean isFreehandSqlReport(ReportHeaderBean reportHeader) {
        return ("SQL".equals(reportHeader.getActionFamilyCode()));
    }

    public static String getViewSqlForReport(ReportHeaderBean reportHeader) {
        return getViewSqlForReport(null, reportHeader);
    }

    /**
     * determine the view SQL used by the specified report
     * @param a database connection to use, or null to open a new one
     * @param reportHeader header of report to get the SQL for
     * @return String SQL
     */
    public static String getViewSqlForReport(DBAction a, ReportHeaderBean reportHeader) {
        String sql = null;

        // A null header yields null without touching the database.
        if (reportHeader == null) {
            return sql;
        } else if (ReportHeaderProcess.isFreehandSqlReport(reportHeader)) {
            ViewCache viewCache = ViewCache.getInstance();
            boolean usingExistingDBConnection = (a != null);
            try {
                // A non-blank SQL text on the header wins and returns before any connection is
                // opened; text of only spaces counts as blank and falls through to the view
                // lookup.
                if (reportHeader.getSQLText() != null && reportHeader.getSQLText().trim().length() > 0) {
                    sql = reportHeader.getSQLText();
                    return sql;
                }
                if (!usingExistingDBConnection) {
                    a = new DBAction();
                }

                // Otherwise the SQL comes from the view cache, keyed by the header's view id.
                sql = viewCache.getViewSQL(a, reportHeader.getViewId());
            } catch (Exception ex) {
                LOG.error(ex, ex);
                // If the view lookup fails, the header's own SQL text is used instead, even if it
                // is null or blank.
                sql = reportHeader.getSQLText();
            } finally {
                if (!usingExistingDBConnection && a != null) {
                    try {
                        a.disconnect();
                    } catch (Exception ex) {
                        LOG.error(ex, ex);
                    }
                }
            }
        } else {
            // Reports that are not freehand use the stored SQL text as-is, with no view lookup.
            sql = reportHeader.getSQLText();
        }

        return sql;
    }
}
