package com.brinorix.mi.process;
import com.brinorix.data.ScheduleWrapperBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.manager.SeqManager;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportBroadcastRecipientBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportAssociateFieldManager;
import com.brinorix.mi.manager.ReportAssociateManager;
import com.brinorix.mi.manager.ReportBroadcastManager;
import com.brinorix.mi.manager.ReportBroadcastRecipientManager;
import com.brinorix.mi.manager.ReportFilterManager;
import com.brinorix.mi.manager.ReportViewSourceManager;
import com.brinorix.mi.util.ReportBroadcastThreadCallback;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.DateStr;
import com.brinorix.util.i4DateTime;
import java.sql.Timestamp;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Static helpers that save report broadcasts and subscriptions. Each method works in its own
 * DBAction, commits only after every write has succeeded, and turns any exception into a single
 * "error.process.save" global message instead of throwing.
 */
public class ReportBroadcastProcess implements ReportBroadcastThreadCallback {

  static Category log = Logger.getLogger(ReportBroadcastProcess.class.getName());

  /**
   * Save a subscription
   */
  public static ActionErrors saveSubscription(ReportBroadcastBean subRbb, ReportBroadcastRecipientBean subRbrb,
          TaskScheduleBean tsb, ReportWrapperBean rwb, Integer ipPerson) {
    DBAction dba = null;
    log.debug("Entering saveSubscription()");
    try {
      dba = new DBAction();
      ReportBroadcastManager rbm = new ReportBroadcastManager();
      ReportBroadcastRecipientManager rbrm = new ReportBroadcastRecipientManager();
      TaskScheduleManager tsm = new TaskScheduleManager();

      // One GMT timestamp is taken once, so every record written in this call carries the same
      // modification moment.
      GregorianCalendar current = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

      // State 2 inserts under a new id and raises an RPTSUBSCRIBE event, and state 1 updates. Any
      // other state leaves the broadcast row as it is but still saves the recipient and schedule
      // under its existing id.
      switch (subRbb.getEBChangeStat()) {
      case 2:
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
      case 1:
        subRbb.setIpLastModifier(ipPerson);
        subRbb.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(current));
        subRbb.setLastModifiedDate(i4DateTime.getAsSQLDate(current));
        subRbb.setLastModifiedTime(i4DateTime.getTimeInSeconds(current));
        rbm.updateReportBroadcast(dba, subRbb);
        break;
      default:
        break;
      }

      // The recipient and schedule take the broadcast id after the switch, so a newly inserted
      // broadcast's id reaches them.
      subRbrb.setBroadcastId(subRbb.getBroadcastId());
      // Recipients are only ever inserted here. A recipient in any other state is not written.
      switch (subRbrb.getEBChangeStat()) {
      case 2:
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
      case 2:
        tsm.insertTaskSchedule(dba, tsb);
        break;
      case 1:
        tsm.updateTaskSchedule(dba, tsb);
        break;
      default:
        break;
      }

      // The subscription map is refreshed before commit using the same connection, so it reflects
      // the uncommitted writes.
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
    // Null means success. On failure the method returns the errors and nothing is committed.
    return null;
  }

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
      TaskScheduleBean tsb = scheduleWrapperBean.getTsb();

      subRbb.setStartDate(startDate.getDate());
      // An ongoing subscription gets Const.HIGH_DATE as its end date instead of the form's end
      // date.
      if (ongoing)
        subRbb.setEndDate(Const.HIGH_DATE);
      else
        subRbb.setEndDate(endDate.getDate());
      // The start timestamp is set on every save, not only on insert.
      subRbb.setStartTimestamp(new Timestamp(System.currentTimeMillis()));

      dba = new DBAction();
      ReportBroadcastManager rbm = new ReportBroadcastManager();
      ReportBroadcastRecipientManager rbrm = new ReportBroadcastRecipientManager();
      TaskScheduleManager tsm = new TaskScheduleManager();
      ReportFilterManager rfm = new ReportFilterManager();

      GregorianCalendar current = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
      Map payload = null;

      switch (subRbb.getEBChangeStat()) {
      case 2:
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
      case 1:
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
      case 2:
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
      case 2:
        tsm.insertTaskSchedule(dba, tsb);
        break;
      case 1:
        tsm.updateTaskSchedule(dba, tsb);
        break;
      default:
        break;
      }

      // An empty rule list forces the code to NO. The check below then also deletes stored
      // broadcast filters.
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
      if (subRbb.getEBChangeStat() == 1) {
        rbm.updateReportBroadcast(dba, subRbb);
        subRbb.resetEBChangeStat();
      }

      ReportFilterBean rfb = null;
      for (int i = 0; i < miForm.getDeliveryRules().size(); i++) {
        rfb = (ReportFilterBean) miForm.getDeliveryRules().get(i);
        rfb.setSortOrder(new Integer(i));
        switch (rfb.getEBChangeStat()) {
        case 2:
          rfb.setFilterId(SeqManager.getNextObjectiveId(dba));
          rfb.setReportId(subRbb.getReportId());
          rfb.setFilterAlertCode("BROADCASTFILTER");
          rfb.setBroadcastId(subRbb.getBroadcastId());
          rfm.insertReportFilter(dba, rfb);
          break;
        case 1:
          rfm.updateReportFilter(dba, rfb);
          break;
        default:
          break;
        }
        rfb.resetEBChangeStat();
      }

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
    DBAction dba = null;
    log.debug("Entering saveReportBroadcast()");
    try {
      dba = new DBAction();
      Integer reportId = miForm.getDisplayReportId();
      ReportWrapperBean rwb = null;
      // The form's report wrapper is used only when it belongs to the displayed report id.
      // Otherwise the current wrapper is used.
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

      // A schedule that is not advanced always runs in the timezone of the report's source.
      if (!swb.isAdvanced()) {
        tsb.setLocalTimezoneCode(rwb.getSource().getLocalTimezoneCode());
      }

      GregorianCalendar current = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

      // State 2 inserts with a new id and state 1 updates. The id must be set here before the
      // schedule, recipients, rules and associate are saved, because they all copy it.
      switch (bb.getEBChangeStat()) {
      case 2:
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
      case 1:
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

      tsb.setIpOrg(miForm.getIpOrg());
      tsb.setScheduleSubjectCode("BROADCAST");
      tsb.setScheduleUnitCode("BROADCASTID");
      tsb.setScheduleUnitId(bb.getBroadcastId());
      tsb.setScheduleIsOn(Boolean.TRUE);
      switch (tsb.getEBChangeStat()) {
      case 2:
        tsm.insertTaskSchedule(dba, tsb);
        break;
      case 1:
        tsm.updateTaskSchedule(dba, tsb);
        break;
      default:
        break;
      }
      tsb.resetEBChangeStat();

      ReportBroadcastRecipientBean rrb;
      // A broadcast that is not EMAIL keeps no recipients, so all of its stored recipients are
      // deleted.
      if (!"EMAIL".equals(bb.getBroadcastTypeCode())) { // not email
        brm.deleteReportBroadcastRecipients(dba, bb.getBroadcastId());
      } else {
        // Walks backwards so that removing an entry does not shift the ones still to be visited.
        // Unsaved recipients (state 2) are simply dropped from the list, and saved ones are marked
        // 3 so the next loop deletes their rows.
        for (int i = rrList.size() - 1; i >= 0; i--) {
          rrb = (ReportBroadcastRecipientBean) rrList.get(i);

          // Because && binds tighter than ||, this reads as (source is REPORT and type is not
          // REPORTFILTER) or (source is not REPORT and type is REPORTFILTER). It picks out every
          // recipient whose type does not match the chosen recipient source.
          if (("REPORT".equals(bb.getRecipientSourceCode()) && !"REPORTFILTER".equals(rrb.getRecipientTypeCode()))
                  || ("REPORT".equals(bb.getRecipientSourceCode()) == false)
                  && "REPORTFILTER".equals(rrb.getRecipientTypeCode())) {
            if (rrb.getEBChangeStat() == 2) {
              rrList.remove(i);
            } else {
              rrb.setEBChangeStat((byte) 3);
            }
          }
        }
        for (int i = 0; i < rrList.size(); i++) {
          rrb = (ReportBroadcastRecipientBean) rrList.get(i);
          rrb.setBroadcastId(bb.getBroadcastId());
          switch (rrb.getEBChangeStat()) {
          case 2:
            rrb.setCreationGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(current));
            rrb.setCreationDate(i4DateTime.getAsSQLDate(current));
            rrb.setCreationTime(i4DateTime.getTimeInSeconds(current));
            brm.insertReportBroadcastRecipient(dba, rrb);
            break;
          case 1:
            // Recipients of type EMAIL are never updated here. Only their insert and delete go to
            // the database.
            if (!"EMAIL".equals(rrb.getRecipientTypeCode()))
              brm.updateReportBroadcastRecipient(dba, rrb);
            break;
          case 3:
            // A recipient with a null or zero broadcast id has no stored row to delete.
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
          rrb.resetEBChangeStat();
        }
      }

      if (miForm.getDeliveryRules().size() == 0) {
        bb.setDeliveryRuleTypeCode("NO");
      }

      // Any delivery rule code other than AGGREGATE or ANY is normalised to NO, and the stored
      // broadcast filters for this broadcast are deleted.
      if (!"AGGREGATE".equals(bb.getDeliveryRuleTypeCode()) && !"ANY".equals(bb.getDeliveryRuleTypeCode())) {
        bb.setDeliveryRuleTypeCode("NO");
        rfm.deleteBroadcastFilters(dba, bb.getReportId(), bb.getBroadcastId());
        miForm.setDeliveryRules(null);
      }

      // The change state was reset after the first save. It reads 1 here only if the bean was
      // changed again since then, so the delivery rule code set above is written in a second
      // update.
      if (bb.getEBChangeStat() == 1) {
        bm.updateReportBroadcast(dba, bb);
        bb.resetEBChangeStat();
      }

      ReportFilterBean rfb = null;
      for (int i = 0; i < miForm.getDeliveryRules().size(); i++) {
        rfb = (ReportFilterBean) miForm.getDeliveryRules().get(i);
        // Each rule's sort order is its position in the list, so the third rule gets 2.
        rfb.setSortOrder(new Integer(i));
        switch (rfb.getEBChangeStat()) {
        case 2:
          // Filter ids come from the same sequence call as broadcast ids.
          rfb.setFilterId(SeqManager.getNextObjectiveId(dba));
          rfb.setReportId(bb.getReportId());
          rfb.setFilterAlertCode("BROADCASTFILTER");
          rfb.setBroadcastId(bb.getBroadcastId());
          rfm.insertReportFilter(dba, rfb);
          break;
        case 1:
          rfm.updateReportFilter(dba, rfb);
          break;
        default:
          break;
        }
        rfb.resetEBChangeStat();
      }

      ReportAssociateBean ra = bb.getReportAssociate();
      if (ra != null) {
        ra.setBroadcastId(bb.getBroadcastId());
        ra.setRltshpTypeCode("BROADCAST");
        switch (ra.getEBChangeStat()) {
        // States 0 and 1 are both treated as existing associations. The row is updated and all its
        // fields are deleted and reinserted from the broadcast's list, so that list must hold the
        // complete set of fields. Any other state not listed does nothing.
        case 0:
        case 1:
          am.updateReportAssociate(dba, ra);
          afm.deleteReportAssociateFields(dba, ra.getAssociationId());
          for (int i = 0; i < bb.getReportAssociateFields().size(); i++) {
            ReportAssociateFieldBean rafb = (ReportAssociateFieldBean) bb.getReportAssociateFields().get(i);
            rafb.setAssociationId(ra.getAssociationId());
            afm.insertReportAssociateField(dba, rafb);
          }
          break;
        case 2:
          ra.setAssociationId(SeqManager.getNextObjectiveId(dba));
          am.insertReportAssociate(dba, ra);
          for (int i = 0; i < bb.getReportAssociateFields().size(); i++) {
            ReportAssociateFieldBean rafb = (ReportAssociateFieldBean) bb.getReportAssociateFields().get(i);
            rafb.setAssociationId(ra.getAssociationId());
            afm.insertReportAssociateField(dba, rafb);
          }
          break;
        // Deletes the association and its fields together, in the same transaction as the
        // broadcast.
        case 3:
          am.deleteReportAssociate(dba, ra.getAssociationId());
          afm.deleteReportAssociateFields(dba, ra.getAssociationId());
          break;
        }
      }

      // The list is re-read through the same DBAction, so it includes the writes made above.
      List broadcasts = bm.selectReportBroadcastsByReportId(dba, rwb.getReportHeader().getReportId(), "BROADCAST",
              miForm.getIpOrg());
      rwb.setBroadcastList(broadcasts);

      // The schedule map is keyed by broadcast id, so a new broadcast adds an entry and an
      // existing one replaces its entry.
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

}
