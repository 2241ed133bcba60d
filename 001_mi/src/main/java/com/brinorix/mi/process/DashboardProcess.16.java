package com.brinorix.mi.process;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.AccessGroupFlatBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.mi.data.DashboardDefinitionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportGroupEntityManager;
import com.brinorix.mi.models.DashboardUserListModel;
import com.brinorix.mi.models.filter.FilterOutputListModel;
import com.brinorix.mi.models.filter.FilterOutputModel;
import com.brinorix.mi.models.filter.FilterOutputModelDashboardImpl;
import com.brinorix.mi.util.DashboardDefinitionCache;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.process.PersonProcess;
import com.brinorix.report.ReportContext;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.SublistIterator;
import com.brinorix.util.UtilString;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.json.JSONObject;

/**
 * Main server-side class for dashboard functionality.
 */
public class DashboardProcess {

  private static Category logger = Logger.getLogger(DashboardProcess.class.getName());

  /**
   * Loops through the passed-in list of models, builds the access levels for the dashboard tab
   * and passes them to saveDashboardTabAccess() to get saved, then removes unsubscribed users and
   * distributes the dashboard to newly subscribed ones.
   */
  public static void saveSubscriberList(ReportGroupBean rb, List<DashboardUserListModel> userModels,
      SessionBean sb, Integer subcategoryId, List<PersonSearchBean> subtabs,
      boolean createGroupsAsPrivate) throws ActionErrorsException {

    ReportGroupBean tab = null;

    tab = rb;

    // For a draft, subscription changes and distribution go to the tab of the cached definition,
    // found by parent group id. Access levels are still saved against rb. Without a cached
    // definition, rb is used for both.
    if ("DRAFT".equals(rb.getStatusCode())) {
      DashboardDefinitionBean def =
          DashboardDefinitionCache.getInstance().getDashboardDefinition(rb.getParentGroupId(),
              null);
      if (def != null) {
        tab = def.getDashboardTab();
      }
    }

    if ("ACCESSLEVEL".equals(rb.getAccessCode())) {
      boolean containsDelete = false;
      int counter = 0;
      DashboardTabForm tf = new DashboardTabForm();
      tf.setRgb(rb);
      for (DashboardUserListModel uModel : userModels) {
        // Latches true once any entry that is not being deleted holds DELETE. Later entries cannot
        // reset it.
        if (!containsDelete) {
          containsDelete =
              ("DELETE".equals(uModel.getAccessLevel()) && !"deleted"
                  .equals(uModel.getAccessLevelStatus()));
        }
        // Unchanged entries count toward counter but are left out of the access map, so they are
        // not rewritten.
        if ("unchanged".equals(uModel.getAccessLevelStatus())) {
          counter++;
          continue;
        }
        AccessLevelBean alb = new AccessLevelBean();
        alb.setEntityId(rb.getGroupId());
        alb.setEntityTypeCode("REPORTGROUP");
        alb.setAccessLevelCode(uModel.getAccessLevel());
        alb.setAccessSubjectCode(uModel.getPersonType());
        alb.setAccessGroupId(uModel.getIpPerson());
        if ("deleted".equals(uModel.getAccessLevelStatus())) {
          alb.setEBChangeStat((byte) 3);
        } else if ("added".equals(uModel.getAccessLevelStatus())
            || "updated".equals(uModel.getAccessLevelStatus())) {
          alb.setEBChangeStat((byte) 2);
          counter++;
        }
        tf.addToAccessMap(alb);
      }
      // When no remaining entry holds the DELETE level, the current user, if present in the map,
      // is given it. A removal (change status 3) for that user is turned into status 1, so the
      // user keeps access instead of being dropped.
      if (!containsDelete
          && tf.getAccessMap().get(sb.getPrsnBean().getIpPerson()) != null) {
        tf.getAccessMap().get(sb.getPrsnBean().getIpPerson())
            .setAccessLevelCode("DELETE");
        containsDelete = true;
        if (tf.getAccessMap().get(sb.getPrsnBean().getIpPerson()).getEBChangeStat() == 3) {
          tf.getAccessMap().get(sb.getPrsnBean().getIpPerson()).setEBChangeStat((byte) 1);
        }
      }
      // Runs when nothing was counted as unchanged, added or updated, or when still nobody holds
      // DELETE. In that case an explicit DELETE-level entry for the current user is added.
      if (counter == 0 || !containsDelete) {
        AccessLevelBean alb = new AccessLevelBean();
        alb.setAccessGroupId(sb.getPrsnBean().getIpPerson());
        alb.setAccessSubjectCode("PERSON");
        alb.setAccessLevelCode("DELETE");
        alb.setEntityTypeCode("REPORTGROUP");
        tf.addToAccessMap(alb);
      }
      saveDashboardTabAccess(tf, null);
    }

    Map<Integer, PersonSearchBean> subscribedMap = new HashMap<Integer, PersonSearchBean>();
    DBAction action = null;
    List<AccessGroupFlatBean> agfList;
    for (DashboardUserListModel uModel : userModels) {
      // Only newly added, still-subscribed users are distributed to. Deleted subscriptions lose
      // their REPORTDASHBOARD favourite at once, one save per user.
      if ("added".equals(uModel.getSubscriptionStatus()) && uModel.isSubscribed()) {
        PersonSearchBean pb = new PersonSearchBean();
        pb.setIpPerson(uModel.getIpPerson());
        pb.setSubjectType(uModel.getPersonType());
        pb.setFullName(uModel.getPersonName());
        pb.setJobTitle(uModel.getPersonTitle());
        subscribedMap.put(uModel.getIpPerson(), pb);
      } else if ("deleted".equals(uModel.getSubscriptionStatus())) {
        PersonFavouriteBean pfb = new PersonFavouriteBean();
        pfb.setIpPerson(uModel.getIpPerson());
        pfb.setContentTypeCode("REPORTGROUP");
        pfb.setContentId(tab.getGroupId());
        pfb.setFavouriteTypeCode("REPORTDASHBOARD");
        pfb.setEBChangeStat((byte) 3);
        MIReportProcess.savePersonFavourite(null, pfb, sb);
      }
    }

    Map<Integer, PersonSearchBean> subscriberMap = new HashMap<Integer, PersonSearchBean>();
    // GROUP subjects are expanded into their member persons. Keying by person id means someone
    // reached through several groups, or also listed directly, receives the dashboard once.
    for (PersonSearchBean pb : subscribedMap.values()) {
      if ("GROUP".equals(pb.getSubjectType())) {
        agfList = new ArrayList<AccessGroupFlatBean>();
        ActionErrors aes =
            MIReportProcess.loadAccessGroupFlat(action, pb.getIpPerson(), agfList);
        // Unsubscribed favourites are already removed by this point, so a failure here keeps those
        // removals but distributes nothing.
        if (aes != null) {
          throw new ActionErrorsException(aes);
        }
        for (int i = 0; i < agfList.size(); i++) {
          AccessGroupFlatBean agf = agfList.get(i);
          PersonSearchBean newPerson = new PersonSearchBean();
          newPerson = PersonProcess.loadPersonSearchBean(action, agf.getIpPerson());
          subscriberMap.put(newPerson.getIpPerson(), newPerson);
        }
      } else {
        subscriberMap.put(pb.getIpPerson(), pb);
      }
    }
    if (!subscriberMap.isEmpty()) {
      DashboardProcess.distributeDashboard(tab, subscriberMap, subcategoryId, subtabs, "", null,
          sb, createGroupsAsPrivate);
    }

  }

  /**
   * Just a wrapper for saveDashboardTabAccess.
   */
  public static void saveAccessList(DBAction action, ReportGroupBean rb, List<PersonSearchBean> pList,
      SessionBean sb, Integer contentId) throws ActionErrorsException {

    // The connection is disconnected only when it was opened here; a caller-supplied action is
    // left open.
    boolean isOuterTransaction = (action != null);

    if (!isOuterTransaction) {
      action = new DBAction();
    }

    try {
      // Get the initial set of people with access:
      Map<Integer, PersonSearchBean> initialPeople =
          MIAdminProcess.loadPrivateDashUsersAndGroupsUnflattened(action, rb.getGroupId());

      if ("ACCESSLEVEL".equals(rb.getAccessCode())) {

        int counter = 0;

        // set up the DashboardTabForm
        DashboardTabForm tf = new DashboardTabForm();
        tf.setRgb(rb);

        Map<Integer, AccessLevelBean> deletedBeansMap = new HashMap<Integer, AccessLevelBean>();
        Map<Integer, AccessLevelBean> map = new HashMap<Integer, AccessLevelBean>();

        // Every listed entry is written as added or updated (2), and OWNER is stored as DELETE. A
        // repeated ipPerson keeps its last entry.
        for (PersonSearchBean pb : pList) {

          // build up the map for the form
          AccessLevelBean alb = new AccessLevelBean();
          alb.setEntityId(rb.getGroupId());
          alb.setEntityTypeCode("REPORTGROUP");
          alb.setAccessLevelCode(pb.getAccessLevel());
          if ("OWNER".equals(pb.getAccessLevel())) {
            alb.setAccessLevelCode("DELETE");
          }
          alb.setAccessSubjectCode(pb.getSubjectType());
          alb.setAccessGroupId(pb.getIpPerson());
          alb.setEBChangeStat((byte) 2);
          map.put(pb.getIpPerson(), alb);

        }

        // Anyone who had access but is missing from pList is marked for removal (3). pList is
        // taken as the complete new list. Its keys never clash with map, so the putAll below
        // overwrites nothing.
        for (PersonSearchBean pb : initialPeople.values()) {
          if (!map.containsKey(pb.getIpPerson())) {
            // build up the map for the form - the changes for all the deleted beans
            AccessLevelBean alb = new AccessLevelBean();
            alb.setEntityId(rb.getGroupId());
            alb.setEntityTypeCode("REPORTGROUP");
            alb.setAccessLevelCode(pb.getAccessLevel());
            alb.setAccessSubjectCode(pb.getSubjectType());
            alb.setAccessGroupId(pb.getIpPerson());
            alb.setEBChangeStat((byte) 3);
            deletedBeansMap.put(pb.getIpPerson(), alb);
          }
        }

        map.putAll(deletedBeansMap);

        // set up the form
        tf.setAccessMap(map);

        // counter is always 0 here, so this only checks whether the current user is in the map.
        // That user always ends with the DELETE level, and a pending removal (3) becomes 1 so it
        // is not removed.
        if (counter == 0
            && tf.getAccessMap().get(sb.getPrsnBean().getIpPerson()) != null) {
          tf.getAccessMap().get(sb.getPrsnBean().getIpPerson())
              .setAccessLevelCode("DELETE");
          counter = 1;
          if (tf.getAccessMap().get(sb.getPrsnBean().getIpPerson()).getEBChangeStat() == 3) {
            tf.getAccessMap().get(sb.getPrsnBean().getIpPerson()).setEBChangeStat((byte) 1);
          }
        }
        saveDashboardTabAccess(tf, null);
      }
    } catch (Exception e) {
      logger.error("Error: " + e, e);
      throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
          new ActionError("error.process.load"));
    } finally {
      try {
        if (!isOuterTransaction && action != null) {
          action.disconnect();
        }
      } catch (Exception e) {
        logger.error(e, e);
      }
    }
  }

  /**
   * Returns a map showing each dashboard subtab and its corresponding
   * entity.
   */
  public static Map<Integer, ReportGroupEntityBean> getSubtabEntitiesForDashboardTabs(
      DBAction action, List<ReportGroupBean> dashTabs) throws ActionErrorsException {
    logger.debug("Entering " + "getSubtabEntitiesForDashboardTabs()");

    boolean isOuterTransaction = (action != null);

    Map<Integer, ReportGroupEntityBean> subtabEntityMap =
        new HashMap<Integer, ReportGroupEntityBean>();

    // A null list gives an empty map.
    if (dashTabs == null) {
      dashTabs = new ArrayList<ReportGroupBean>();
    }

    try {
      if (!isOuterTransaction) {
        action = new DBAction();
      }
      ReportGroupEntityManager rgem = new ReportGroupEntityManager();
      List<ReportGroupEntityBean> rgemList = new ArrayList<ReportGroupEntityBean>();

      // The set removes duplicate tab ids, so each id is queried once, in no fixed order.
      Collection<Integer> tabIds = new HashSet<Integer>();
      for (ReportGroupBean dashTab : dashTabs) {
        tabIds.add(dashTab.getGroupId());
      }
      // query the entities in batches of 20 tab ids
      SublistIterator<Integer> sliter = new SublistIterator<Integer>(tabIds, 20);
      while (sliter.hasNext()) {
        rgemList =
            rgem.selectReportGroupEntities(action, sliter.next(), "SUBTAB");

        for (ReportGroupEntityBean rgeb : rgemList) {
          // Keyed by entity id, so a later row with the same entity id replaces an earlier one.
          subtabEntityMap.put(rgeb.getEntityId(), rgeb);
        }
      }
    } catch (Exception e) {
      logger.error("Error: " + e, e);
      throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
          new ActionError("error.process.load"));
    } finally {
      try {
        if (!isOuterTransaction && action != null) {
          action.disconnect();
        }
      } catch (Exception e) {
        logger.error(e, e);
      }
    }
    logger.debug("getSubtabEntitiesForDashboardTabs() completed successfully");
    return subtabEntityMap;
  }

  /**
   * Returns a component map based on the FilterOutputListModel passed in.
   */
  public static Map<String, String> applyDashboardFiltersFromModel(FilterOutputListModel listModel,
      DashboardTabForm dashboardFilterForm) {

    Map<String, String> returnVal = null;
    returnVal = new HashMap<String, String>();

    String key;
    String val = "";
    for (FilterOutputModel model : listModel.getFilterModels()) {
      // UNITSELECT models change the form's time unit and add no map entry.
      if ("UNITSELECT".equals(model.getOperator())) {
        dashboardFilterForm.setCurrentTimeUnitSelection(model.getValueOne());
        DashboardProcess.setupTimeUnit(dashboardFilterForm);
      } else {
        // Worked example: report 7, filter type DRILL, filter 12, field template 30 gives
        // "analyticFilter|7|DRILL|12|30|value1".
        key = "analyticFilter|" + model.getReportId() + "|" + model.getFilterType() + "|"
            + model.getFilterId();
        if ("DRILL".equals(model.getFilterType())) {
          ReportWrapperBean reportWithSubQuery = dashboardFilterForm.getMainReportWithSubQuery(model.getReportId());
          ReportFieldTemplateBean currentTemplate = reportWithSubQuery.getTemplateForField(model.getFilterId());
          key += "|" + currentTemplate.getFieldTemplateId();
        }
        // List values are joined with a trailing separator and null or empty values skipped, so
        // ["A", "", "B"] gives "A|B|". A null list still stores "".
        if (model.isList()) {
          if (model.getValueList() != null) {
            for (String value : model.getValueList()) {
              if (UtilString.isNullOrEmpty(value)) {
                continue;
              }
              val += value + "|";
            }
          }
          returnVal.put(key + "|value1", val);
        } else {
          returnVal.put(key + "|value1", model.getValueOne());
          if (model.isBetween()) {
            returnVal.put(key + "|value2", model.getValueTwo());
          }
        }
        // Reset so list values from one model do not carry into the next.
        val = "";
      }
    }
    return returnVal;
  }

  /**
   * Given a list of filter IDs, builds the appropriate FilterOutputModels. An actual ReportContext
   * is not passed in; instead, the method tries to find the filters among all the reports on the
   * dashboard tab. So there's a chance some filters can't be found.
   * 
   * @return a JSONObject containing the filter models.
   */
  public static JSONObject getUpdatedFilterModels(DashboardTabForm dashboardTab,
      List<Integer> filterIds, SessionBean sb) {
    JSONObject jsonObject = new JSONObject();
    List<FilterOutputModel> filterModels = new ArrayList<FilterOutputModel>();

    FilterOutputModel tfExtendedModel = null;
    ReportWrapperBean currentReportBean = null;
    ReportFilterBean rfb = null;
    boolean found = false;
    for (Integer filterId : filterIds) {

      found = false;
      // The report where the previous filter was found is checked first, so consecutive filters
      // from one report skip the full scan.
      if (currentReportBean != null) {
        rfb = currentReportBean.getFilterBean(filterId);
        if (rfb == null) {
          rfb = currentReportBean.getParamFilterBean(filterId);
        }
        if (rfb != null) {
          found = true;
        }
      }
      // Scans every report on the tab. If none has the filter, rfb stays null and
      // currentReportBean is the last report scanned, and a model is still built and added. Output
      // order follows filterIds.
      if (!found) {
        for (ReportContext reportContext : dashboardTab.getReportContexts()) {
          currentReportBean = reportContext.getReport();
          rfb = currentReportBean.getFilterBean(filterId);
          if (rfb == null) {
            rfb = currentReportBean.getParamFilterBean(filterId);
          }
          if (rfb != null) {
            break;
          }
        }
      }
      tfExtendedModel =
          new FilterOutputModelDashboardImpl(rfb, sb, currentReportBean, dashboardTab, 0, 0);
      filterModels.add(tfExtendedModel);
    }
    jsonObject.put("filterModels", filterModels);
    return jsonObject;

  }
}
