package com.brinorix.mi.process;

import com.brinorix.data.PersonBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.ip.manager.AccessGroupManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.mi.data.BroadcastWrapperBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportBroadcastRecipientBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportBroadcastManager;
import com.brinorix.mi.manager.ReportBroadcastRecipientManager;
import com.brinorix.mi.manager.ReportInstanceManager;
import com.brinorix.mi.util.ReportBroadcastThreadCallback;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.SublistIterator;
import com.brinorix.util.i4DateTime;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Static helpers for loading and ending report broadcasts and subscriptions. Methods that take a
 * DBAction follow one rule: when it is null they open their own connection, commit it and
 * disconnect it. When a DBAction is passed in, nothing is committed or disconnected here, so the
 * caller owns the transaction and can group several changes into one commit.
 */
public class ReportBroadcastProcess implements ReportBroadcastThreadCallback {
    static Category log = Logger.getLogger(ReportBroadcastProcess.class.getName());

    /**
     * This ends the subscription held in the wrapper's subscription map. The map entry is removed
     * after a successful end, and also when the id had no bean. If ending fails, the errors are
     * returned and the entry stays in the map.
     */
    public static ActionErrors unsubscribe(Integer broadcastId, Integer ipOrg, ReportWrapperBean rwb) {

        ReportBroadcastBean rbb =
            (ReportBroadcastBean) rwb.getSubscriptionMap().get(broadcastId);

        ActionErrors errors = null;

        if (rbb != null) {
            if ((errors = unsubscribe(null, broadcastId, ipOrg, rbb)) != null)
                return errors;
        }

        rwb.getSubscriptionMap().remove(broadcastId);

        return null;
    }

    /**
     * A broadcast is ended, not deleted: its end date is set to yesterday (GMT) and its BROADCAST
     * task schedule is removed. rbb must not be null.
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
     * This opens its own connection, since the action is null. It fills the form's name map and
     * schedule map, keyed by broadcast id, and returns load errors instead of throwing them.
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

    public static List<BroadcastWrapperBean> loadBroadcastDetails(DBAction action, ReportWrapperBean rwb) throws ActionErrorsException {

        DBAction internalAction = null;
        boolean externalConnectionUsed = action != null;
        log.debug("Entering loadBroadcastDetails()");

        try {
            if (!externalConnectionUsed)
                internalAction = new DBAction();
            else
                internalAction = action;

            // The map is keyed by broadcast id, so two beans with the same id collapse to the last
            // one. The returned list follows the map's iteration order, not the order of the
            // broadcast list.
            Map<Integer, BroadcastWrapperBean> map = new HashMap<Integer, BroadcastWrapperBean>();

            for (ReportBroadcastBean rbb : rwb.getBroadcastList()) {
                BroadcastWrapperBean wb = new BroadcastWrapperBean();
                wb.setRbb(rbb);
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
                // Only the first task schedule for the broadcast is used.
                if (schedules.size() > 0)
                    wb.setTsb((TaskScheduleBean) schedules.get(0));

                id = wb.getRbb().getIpLastModifier();
                // A null or zero modifier id means there is no modifier to look up.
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
                // A modifier id that was zero, null or not found gives a null name.
                wb.setModifierName((String) userMap.get(wb.getRbb().getIpLastModifier()));
            }

            ReportBroadcastRecipientManager rbrm = new ReportBroadcastRecipientManager();

            // Recipients are fetched in groups of 20 broadcast ids. The returned map is keyed by
            // broadcast id, and each list is attached to its wrapper.
            SublistIterator si = new SublistIterator(map.keySet(), 20);
            for (Iterator i = si.iterator(); i.hasNext();) {

                List subList = (List) i.next();

                Map recipientMap = rbrm.selectReportBroadcastRecipients(internalAction, subList);
                List<ReportBroadcastRecipientBean> recipients;
                for (Object j : recipientMap.keySet()) {
                    recipients = (List<ReportBroadcastRecipientBean>) recipientMap.get(j);
                    loadRecipientNames(internalAction, recipients);
                    ((BroadcastWrapperBean) map.get(j)).setRecipients(recipients);
                }
            }

            ReportInstanceManager rim = new ReportInstanceManager();
            Set<Integer> instanceIdSet = new HashSet<Integer>();
            // A bookmark applies only to LIST recipient sources with a non-zero data filter id.
            // The same test is repeated when the bookmarks are attached below.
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
                // Delivery rule filters are loaded only for ANY and AGGREGATE rules. Other rule
                // types leave the wrapper's filters unset.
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
                if ("YES".equals(rbb.getStatusNotificationCode()) &&
                    rbb.getIpStatusNotify() != null &&
                    !Const.ZERO.equals(rbb.getIpStatusNotify())) {

                    // Group names are cached per group id, including a null for a group that was
                    // not found. The containsKey check therefore stops a missing group being
                    // queried again for every broadcast that names it.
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
     * This applies the same rules as the list version, for a single broadcast, with direct lookups
     * in place of batches.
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
     * This returns the recipients as stored, without loading their names.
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
     * Each checked value must parse as an index into the wrapper's broadcast list. A bad index or
     * number is caught and reported as a save error.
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
            // One yesterday date is shared, so every broadcast ended in this call gets the same
            // end date.
            Date yesterday = i4DateTime.getYesterdayDate("GMT");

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

            // The indices in chk point into the broadcast list, so entries are removed only after
            // the loop. Removing them inside the loop would shift later indices onto the wrong
            // broadcasts.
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

    public static ActionErrors deleteBroadcastsForReport(ReportWrapperBean rwb, Integer ipOrg) {

        DBAction internalAction = null;
        log.debug("Entering deleteBroadcastsForReport()");
        try {
            internalAction = new DBAction();
            ReportBroadcastManager rbm = new ReportBroadcastManager();

            // The request type is checked again per bean, and anything other than BROADCAST is
            // skipped.
            List<ReportBroadcastBean> broadcasts =
                rbm.selectReportBroadcastsByReportId(
                    internalAction, rwb.getReportId(), "BROADCAST", ipOrg);

            ActionErrors errors = null;
            for (Object o : broadcasts) {
                if (!"BROADCAST".equals(((ReportBroadcastBean) o).getRequestTypeCode()))
                    continue;
                // Every delete shares this connection, so they all commit together below. A
                // failure returns the errors before the commit is reached.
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

    public static ActionErrors deleteSubscriptionsForReport(ReportWrapperBean rwb, Integer ipOrg) {

        DBAction internalAction = null;
        log.debug("Entering deleteSubscriptionsForReport()");
        try {
            internalAction = new DBAction();
            ReportBroadcastManager rbm = new ReportBroadcastManager();

            // Only SUBSCRIBE entries are ended. Other request types in the returned map are
            // skipped.
            Map<Integer, ReportBroadcastBean> subscriptions =
               rbm.selectReportBroadcastSubscriptions(
                    internalAction, rwb.getReportId());

            ActionErrors errors = null;
            for (Object o : subscriptions.values()) {
                if (!"SUBSCRIBE".equals(((ReportBroadcastBean) o).getRequestTypeCode()))
                    continue;
                // Every delete shares this connection, so they all commit together below. A
                // failure returns the errors before the commit is reached.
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
     * broadcastId must not be null. If no broadcast in the list matches, a null bean is passed on,
     * nothing is changed, and success is returned.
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


    public static ActionErrors deleteBroadcast(
        DBAction action, ReportWrapperBean rwb, ReportBroadcastBean rbb, Integer ipOrg) {

        DBAction internalAction = null;
        log.debug("Entering deleteBroadcast()");
        // This starts as true and becomes false only once a connection has been opened here. If
        // opening the connection throws, the finally block does not try to disconnect one this
        // method never got.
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
                // The wrapper's list is updated here, before the commit at the end of the call.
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
     * This loads the report marker first, then every co-displayed child report. Any child load
     * error is thrown as ActionErrorsException.
     */
    private ReportWrapperBean loadRelatedReports(
        ReportWrapperBean rwb, DBAction internalAction) throws ActionErrorsException, Exception {

        MIReportProcess.loadReportMarker(rwb, internalAction);

        ReportWrapperBean wrapper = null;
        ActionErrors errors = null;

        HashMap<Integer, ReportWrapperBean> relatedReports = new HashMap<Integer, ReportWrapperBean>();

        for (int i = 0; i < rwb.getRabList().size(); i++) {
            ReportAssociateBean rab = (ReportAssociateBean) rwb.getRabList().get(i);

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

        // This check runs only after the related reports have been loaded into the wrapper.
        if (rwb.getReportHeader().getReportId() == null)
            throw new Exception("Report not found");

        return rwb;
    }


}
