package com.brinorix.mi.process;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportGroupHelpBean;
import com.brinorix.mi.manager.ReportAssociateFieldManager;
import com.brinorix.mi.manager.ReportAssociateManager;
import com.brinorix.mi.manager.ReportGroupEntityManager;
import com.brinorix.mi.util.DashboardDefinitionCache;
import com.brinorix.mi.util.DashboardHelpItem;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.web.viewmodels.LinkedDataTargetViewModel;
import com.brinorix.process.PersonProcess;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilInteger;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class DashboardProcess {
  private static Category logger = Logger.getLogger(DashboardProcess.class.getName());

  /**
   * Decides whether help for the current tab or subtab is shown; true means show.
   */
  private static boolean shouldShowHelp(DashboardTabForm form, SessionBean sb, boolean showHelp) {
    boolean forceShow = true;
    // Persisted seen helps are merged into the session's set on every call.
    ArrayList<ReportGroupHelpBean> reportGroupHelps = getHelpsSeen(sb);
    if (reportGroupHelps != null) {
      Iterator i = reportGroupHelps.iterator();
      while (i.hasNext()) {
        ReportGroupHelpBean rghBean = (ReportGroupHelpBean) i.next();
        sb.getSeenHelps().add(rghBean.getHelpId());
      }
    }
    String rptUUID = form.getRgb().getPublishUUID();
    if (form.isSubtabs()) {
      // Subtab dashboards track help per subtab: publish UUID "abc" with subtab 12 gives the key
      // "abc|12".
      rptUUID = rptUUID + "|" + form.getCurrentSubtabId();
    }
    // An explicit request always shows help. Otherwise ENTRY hides it once ever seen, UPDATED
    // hides it if it was last shown after the dashboard's last GMT modification, SESSION hides it
    // once seen in this session, and any other type hides it.
    if (!showHelp) {
      if ("ENTRY".equals(form.getHelpType())) {
        if (sb.getSeenHelps().contains(rptUUID)) {
          forceShow = false;
        }
      } else if ("UPDATED".equals(form.getHelpType())) {
        if (sb.getSeenHelps().contains(rptUUID)) {
          Iterator i = reportGroupHelps.iterator();
          while (i.hasNext()) {
            ReportGroupHelpBean rghBean = (ReportGroupHelpBean) i.next();
            if (rghBean.getHelpId().equals(rptUUID)) {
              Calendar c = i4DateTime.getAsCalendar(form.getRgb().getLastModifiedGMTDateTime(), "GMT");
              if (rghBean.getShownDate().after(c.getTime())) {
                forceShow = false;
              }
              break;
            }
          }
        }
      } else if ("SESSION".equals(form.getHelpType())) {
        if (sb.getSeenHelpsSession().contains(rptUUID)) {
          forceShow = false;
        }
      } else {
        forceShow = false;
      }
    }
    return forceShow;
  }

  /**
   * Replaces the linked-data association from currentReportId to outId with one built from the
   * form's linked data targets.
   */
  private static void saveLinkedDataAssociation(DBAction dba, MIForm mForm, DashboardTabForm dashboardTabForm, Integer currentReportId, Integer outId)
      throws Exception {

    // Existing LINKEDDATA associations between these two reports are deleted first, so a save
    // replaces the link instead of adding another; if no target qualifies below, the link is
    // simply removed.
    ArrayList<ReportAssociateBean> outReportAssociates = dashboardTabForm.getAssociates("LINKEDDATA", currentReportId, outId);
    Iterator aIterator = outReportAssociates.iterator();
    while (aIterator.hasNext()) {
      ReportAssociateBean rmBean = (ReportAssociateBean) aIterator.next();
      deleteAssociation(dba, rmBean);
    }

    ReportAssociateManager ram = new ReportAssociateManager();
    ReportAssociateFieldManager rafm = new ReportAssociateFieldManager();

    ReportAssociateBean dra = new ReportAssociateBean();
    // The id is taken before the loop because every field row must carry it, although the
    // association row itself is written last.
    dra.setAssociationId(SeqManager.getNextObjectiveId(dba));
    dra.setParentReportId(currentReportId);
    dra.setChildReportId(outId);
    dra.setRltshpTypeCode("ANALYTICDASHBOARD");
    dra.setPlacementCode("LINKEDDATA");
    dra.setHyperlinkFieldId(null);
    // report group
    dra.setReportGroupId(mForm.getCurrentTab().getRgb().getGroupId());

    boolean saveOut = false;

    for (LinkedDataTargetViewModel item : mForm.getLinkedDataTargets()) {
      if ("NONE".equals(item.getSelectedTargetType())) {
        continue;
      }
      final Integer targetFilterId = UtilInteger.TryParse(item.getSelectedTarget());
      if (null == targetFilterId) {
        continue;
      }

      ReportAssociateFieldBean drf = new ReportAssociateFieldBean();
      drf.setAssociationId(dra.getAssociationId());
      drf.setParentFieldId(item.getSourceFieldId());
      drf.setChildFilterId(targetFilterId);

      // The chosen target type is stored in the where-clause column of the field row.
      drf.setSQLWhereClause(item.getSelectedTargetType());

      rafm.insertReportAssociateField(dba, drf);
      saveOut = true;

    }
    // The association row is inserted only when at least one field row was written.
    if (saveOut) {
      ram.insertReportAssociate(dba, dra);
    }
  }

  public static DashboardHelpItem getFilterHelp(DashboardTabForm dashForm, SessionBean dashBean, boolean showHelp) {

    if (!dashForm.hasAnalyticFilters()) {
      // Filter bar not enabled in this tab so no help item needed
      return null;
    }
    if (dashBean.getSeenHelps().contains("DASHFILTERTITLE") && !showHelp) {
      // Already seen but we are not forcing showing the help from the link
      return null;
    }

    boolean locationHelpFormatLeftSideNav = false;
    
    String tabFilterLocationFormat = dashForm.getMappedFormat("REPORTGROUP|" + dashForm.getRgb().getGroupId() + "|||FILTERSLOCATION");
    
    // An empty tab-level format falls back to the org preference; if that lookup fails the filter
    // title stays the anchor.
    if ("".equals(tabFilterLocationFormat)) {
      // Not populated so fall back to the org preference
      String orgAnalyticDashFilters = null;
      try {
        orgAnalyticDashFilters = OrgCache.getInstance().getOrgParm(dashBean.getPersonSearchIpOrg(), "ANALYTICFILTERS");
      } catch (Exception e) {
        e.printStackTrace();
      }
      if ("LEFTSIDENAV".equals(orgAnalyticDashFilters)) {
        locationHelpFormatLeftSideNav = true;
      }
    }
    
    // Any non-empty tab setting overrides the org preference; only LEFTSIDENAV moves the anchor to
    // the side nav.
    if ("LEFTSIDENAV".equals(tabFilterLocationFormat)) {
      locationHelpFormatLeftSideNav = true;
    }
    
    String itemContainerId = "filterDashTitle";
    
    if (locationHelpFormatLeftSideNav) {
      //left side nav
      itemContainerId = "dashLeftSideNavFiltersItem";
    }
    
    DashboardHelpItem dhi = new DashboardHelpItem(UtilString.getResourceString("mi.text.dashhelp.tabfilters"), UtilString.getResourceString("mi.text.dashhelp.tabfiltersdesc"), DashboardHelpItem.ItemType.GENERIC, itemContainerId, "DASHFILTERTITLE", DashboardHelpItem.ArrowPosition.LEFT);
    return dhi;
  }

  public static DashboardHelpItem getTimeUnitHelp(DashboardTabForm dashForm, SessionBean dashBean, boolean showHelp) {
    if (!dashForm.hasUnitSelection()) {
      // If analysis unit selection isn't available then show nothing
      return null;
    }

    if (dashBean.getSeenHelps().contains("DASHTIMEUNIT") && !showHelp) {
      // Already seen but we are not forcing showing the help from the link
      return null;
    }

    DashboardHelpItem dhi = new DashboardHelpItem(UtilString.getResourceString("mi.text.dashhelp.unitselection"), UtilString.getResourceString("mi.text.dashhelp.unitselectiondesc"), DashboardHelpItem.ItemType.GENERIC, "dashLeftSideNavDateSelItem", "DASHTIMEUNIT", DashboardHelpItem.ArrowPosition.LEFT);
    return dhi;
  }

  /**
   * Same as the six-argument form, with favourites from all orgs included.
   */
  public static ActionErrors loadDashboardFavourites(DBAction dba, MIForm mIForm, Integer contentId, Integer contentOwnerId, boolean includeOwner) {
    return loadDashboardFavourites(dba, mIForm, contentId, contentOwnerId, includeOwner, false);
  }

  /**
   * Puts the report group's favourites on the form; returns null on success, or a save error with
   * the list left unchanged.
   */
  public static ActionErrors loadDashboardFavourites(DBAction dba, MIForm mIForm, Integer contentId, Integer contentOwnerId, boolean includeOwner, boolean excludeOtherOrgs) {
    ArrayList<PersonFavouriteBean> arrCFB = null;
    ActionErrors retErrors = null;
    boolean sameConn = true;
    try {
      // With no connection passed in, one is opened here and disconnected in finally; a caller's
      // connection is left open.
      if (dba == null) {
        sameConn = false;
        dba = new DBAction();
      }
      PersonFavouriteManager cfm = new PersonFavouriteManager();

      if (excludeOtherOrgs) {
        arrCFB = cfm.selectContentFavourites(dba, contentId, "REPORTGROUP", mIForm.getIpOrg());
      } else {
        arrCFB = cfm.selectContentFavourites(dba, contentId, "REPORTGROUP");
      }

      // Iterates over a copy because owner entries are removed from arrCFB inside the loop;
      // removing from the list being iterated would throw ConcurrentModificationException.
      ArrayList<PersonFavouriteBean> copyCFList = new ArrayList<PersonFavouriteBean>(arrCFB);
      for (PersonFavouriteBean cfb : copyCFList) {
        // Only the owner's entry is ever removed from the list; the access check below only
        // decides whether the person is added to the access map.
        if (cfb.getIpPerson().equals(contentOwnerId) && (!includeOwner)) {
          // Remove the favourite of the record owner
          arrCFB.remove(cfb);
          continue;
        }
        PersonSearchBean fpsb = (PersonSearchBean) mIForm.getAccessMap().get(cfb.getIpPerson());
        if (fpsb != null) {
          // Already in access map so no additional check is needed - ok to have this favourite
          continue;
        }
        PersonSearchBean psb = PersonProcess.loadPersonSearchBean(null, cfb.getIpPerson());
        if (psb == null) {
          continue;
        }
        if (psb.getEmailAddress() == null) {
          String emailAddress = MIReportProcess.loadEmailAddress(dba, psb.getIpPerson());
          psb.setEmailAddress(emailAddress);
        }
        if (checkCorpTabAccess(null, contentId, psb, mIForm.getIpOrg(), "READ")) {
          // User still has read access to the corp dash:
          // add them to the access map so this favourite is only looked up once
          mIForm.getAccessMap().put(psb.getIpPerson(), psb);
        }

      }
      mIForm.setContentFavouriteList(arrCFB);
    } catch (Exception e) {
      logger.error("Error: " + e, e);
      retErrors = new ActionErrors();
      retErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
    } finally {
      if (!sameConn) {
        try {
          dba.disconnect();
        } catch (Exception e) {
          logger.error(e);
        }
      }
    }
    return retErrors;
  }

  /**
   * Moves a subtab to a new position and writes every subtab's sequence number in a single commit.
   */
  public static ActionErrors reorderSubtabs(String toUuid,
      Integer toEntityId, Integer draggedEntityId,
      DashboardTabForm activeTabForm) {
    DBAction dba = null;

    ActionErrors retErrors = null;
    try {
      dba = new DBAction();
      Integer draggedIntoSequenceNumber = toEntityId;
      // toEntityId is a zero-based position, so the dragged tab takes sequence toEntityId + 1.
      // Dragging index 0 of A,B,C,D with toEntityId 2 gives B=1, C=2, A=3, D=4.
      Integer draggedSequenceNumber = toEntityId + 1;
      List<ReportGroupEntityBean> tabs = activeTabForm.getSubtabEntityMapAsList();

      ReportGroupEntityBean draggedTab = (ReportGroupEntityBean) tabs.get(draggedEntityId);
      // intValue() selects List.remove(int), which removes by position; passing the Integer would
      // call remove(Object) and match no bean.
      tabs.remove(draggedEntityId.intValue());

      int i = 1;
      Map<Integer, ReportGroupEntityBean> newMap = new HashMap<Integer, ReportGroupEntityBean>();

      // Remaining tabs are renumbered from 1, and any at or past the target sequence are bumped by
      // one to leave that slot free for the dragged tab.
      for (ReportGroupEntityBean tab : tabs) {
        tab.setSequenceNumber(i);
        int newSequenceNumber = tab.getSequenceNumber();
        if (newSequenceNumber >= draggedSequenceNumber) {
          tab.setSequenceNumber(++newSequenceNumber);
        }
        i++;
        newMap.put(tab.getEntityId(), tab);
      }

      draggedTab.setSequenceNumber(draggedSequenceNumber);
      newMap.put(draggedTab.getEntityId(), draggedTab);

      activeTabForm.setSubtabEntityMap(newMap);
      ReportGroupEntityManager rgem = new ReportGroupEntityManager();
      Iterator<ReportGroupEntityBean> i2 = newMap.values().iterator();
      while (i2.hasNext()) {
        ReportGroupEntityBean rgeb = (ReportGroupEntityBean) i2.next();
        rgem.updateReportGroupEntity(dba, rgeb);
      }

      dba.commit();
    } catch (Exception e) {
      logger.error("Error: " + e);
      e.printStackTrace();
      retErrors = new ActionErrors();
      retErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
    } finally {
      try {
        if (dba != null) {
          dba.disconnect();
        }
      } catch (Exception e) {
        logger.error(e);
      }
    }
    return retErrors;
  }

  public static ActionErrors deleteSubtab(DashboardTabForm activeTabForm, Integer selectedSubtab, SessionBean sb) {
    DBAction dba = null;
    ActionErrors retErrors = null;
    try {
      ReportGroupEntityManager rgem = new ReportGroupEntityManager();
      dba = new DBAction();
      // selectedSubtab is the subtab's group id: it keys the entity map and is matched against
      // entity group ids below.
      Integer seqNo = ((ReportGroupEntityBean) activeTabForm.getSubtabEntityMap().get(selectedSubtab)).getSequenceNumber();
      ReportGroupEntityBean rgeb = (ReportGroupEntityBean) activeTabForm.getSubtabEntityMap().get(selectedSubtab);
      // Subtabs are deleted by status code, and the entity leaves the map before renumbering so
      // the remaining subtabs get contiguous sequence numbers from 1.
      rgeb.setPortletStatusCode("DELETED");
      activeTabForm.getSubtabEntityMap().remove(selectedSubtab);

      rgem.updateReportGroupEntity(dba, rgeb);

      int i = 1;
      Iterator<ReportGroupEntityBean> i2 = activeTabForm.getSubtabEntityMapAsList().iterator();
      while (i2.hasNext()) {
        ReportGroupEntityBean tab = (ReportGroupEntityBean) i2.next();
        tab.setSequenceNumber(i);
        rgem.updateReportGroupEntity(dba, tab);
        i++;
      }

      Integer newSeqNo = seqNo;
      // Focus moves to the subtab before the deleted one, or to the first: deleting sequence 3
      // selects 2, deleting 1 selects the new 1.
      seqNo = seqNo - 1;
      if (seqNo < 1) {
        seqNo = 1;
      }

      activeTabForm.setCurrentSubtabId(activeTabForm.getSubtab(seqNo).getGroupId());
      activeTabForm.getSubtabMap().remove(selectedSubtab);
      activeTabForm.getSubtabEntityMap().remove(selectedSubtab);

      // Every entity placed on the deleted subtab is marked DELETED as well.
      i2 = activeTabForm.getEntityList().iterator();
      while (i2.hasNext()) {
        ReportGroupEntityBean rgeb2 = (ReportGroupEntityBean) i2.next();
        if (selectedSubtab.equals(rgeb2.getGroupId())) {
          rgeb2.setPortletStatusCode("DELETED");
          rgem.updateReportGroupEntity(dba, rgeb2);
        }
      }
      dba.commit();

      // Cached entities and the dashboard definition are cleared so loadDashboardTab rebuilds the
      // tab from the committed rows, on the still-open connection.
      activeTabForm.setEntityList(null);
      activeTabForm.setEntitiesLoaded(false);
      activeTabForm.setDuo(null);
      DashboardDefinitionCache.getInstance().removeDashboardDefinition(activeTabForm.getRgb().getGroupId());
      retErrors = loadDashboardTab(dba, activeTabForm, sb);
      if (retErrors != null) {
        return retErrors;
      }
    } catch (Exception e) {
      logger.error("Error: " + e);
      e.printStackTrace();
      retErrors = new ActionErrors();
      retErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
    } finally {
      try {
        if (dba != null) {
          dba.disconnect();
        }
      } catch (Exception e) {
        logger.error(e);
      }
    }
    return retErrors;
  }
}
