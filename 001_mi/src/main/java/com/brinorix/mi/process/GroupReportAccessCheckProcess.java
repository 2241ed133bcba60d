/*
 * Decides whether one user group may see given reports by checking each report's header against
 * data loaded once for that group. The constructor first collects report headers, using the
 * supplied beans and fetching the rest. It then loads the group's private-report grants, content
 * access map and view access map. checkReportAccess runs an ordered series of checks against that
 * snapshot and returns false at the first one that fails. Each method uses the DBAction it is
 * given, or opens its own and disconnects it before returning.
 */
package com.brinorix.mi.process;

import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.util.ContentManagementCache;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.SublistIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class GroupReportAccessCheckProcess {
  private static final String revisionTag = "$Id: GroupReportAccessCheckProcess.java,v 1.1 2014/09/09 07:07:27 jdoe Exp $";
  private static final Logger logger = Logger.getLogger(GroupReportAccessCheckProcess.class.getName());

  /**
   * Report id to header; any id without an entry here is denied.
   */
  private Map<Integer, ReportHeaderBean> reportHeaders;
  private Integer orgId;
  private Integer parentOrgId;
  private Integer groupId;
  /**
   * Report ids the group has been granted; consulted only for PERSONAL reports.
   */
  private Set<Integer> privateReportIds;
  private Map<String, ContentManagementBean> contentManagementCache;
  /**
   * Keyed as org|contentTypeCode|contentCode; only the presence of a key is tested.
   */
  private Map<String, String> contentAccessMap;
  private Map<Integer, String> viewAccessMap;
  /**
   * Per-instance memo, shared by every check on this instance; null lookups are not stored, so
   * they are repeated.
   */
  private Map<Integer, ReportViewSourceBean> sourceBeanCache;

  /**
   * With a null action the constructor opens its own connection and closes it in the finally
   * block; a supplied one is left open. reportIds must not be null, since it is iterated without a
   * check.
   */
  public GroupReportAccessCheckProcess(DBAction action, Collection<Integer> reportIds, Collection<ReportHeaderBean> reportHeaderBeans, Integer orgId, Integer parentOrgId, Integer groupId)
    throws Exception {
    boolean externalAction;
    externalAction = action != null;
    try {
      if (!externalAction) action = new DBAction();

      ReportHeaderManager rhm = new ReportHeaderManager();
      AccessLevelManager alm = new AccessLevelManager();
      reportHeaders = new HashMap<Integer, ReportHeaderBean>();

      this.orgId = orgId;
      this.parentOrgId = parentOrgId;
      this.groupId = groupId;

      // If two supplied beans share a report id, the later one wins.
      if (reportHeaderBeans != null) {
        for (ReportHeaderBean bean : reportHeaderBeans) {
          reportHeaders.put(bean.getReportId(), bean);
        }
      }

      // go get any that haven't been supplied
      Set<Integer> missingIds = new HashSet<Integer>();
      for (Integer reportId : reportIds) {
        if (reportHeaders.get(reportId) == null) {
          missingIds.add(reportId);
        }
      }
      if (!missingIds.isEmpty()) {
        // Only ids lacking a supplied header are queried, through SublistIterator with a size of
        // 10; ids the query does not return stay missing.
        for (Iterator itr = new SublistIterator(missingIds, 10).iterator(); itr.hasNext(); ) {
          List sublist = (List) itr.next();
          reportHeaders.putAll(rhm.selectReportHeadersById(action, sublist));
        }
      }

      // Grants are read once here, so a long-lived instance does not see later changes.
      privateReportIds = rhm.selectGroupPrivateReportAccess(action, groupId);
      contentAccessMap = alm.selectGroupContentAccessMap(action, groupId);
      viewAccessMap = alm.selectGroupViewAccessMap(action, groupId);
      contentManagementCache = new HashMap<String, ContentManagementBean>();
      sourceBeanCache = new HashMap<Integer, ReportViewSourceBean>();

    }
    finally {
      try {
        if (!externalAction && action != null) action.disconnect();
      }
      catch (Exception ex2) {
        logger.error("Error: " + ex2, ex2);
      }
    }
  }


  public boolean checkReportAccess(DBAction action, Integer reportId) throws Exception {
    return checkReportAccess(action, reportId, true);
  }


  /**
   * Order: header, non-zero source id, live source, report org equal to orgId or parentOrgId,
   * access code, OPEN status, OPEN content management with any ACCESSLEVEL grant, then view
   * access. orgId must be non-null because equals is called on it. With includePrivateCheck false,
   * PERSONAL reports pass without a grant.
   */
  public boolean checkReportAccess(DBAction action, Integer reportId, boolean includePrivateCheck) throws Exception {
    boolean externalAction = action != null;
    try {
      if (!externalAction) action = new DBAction();

      ReportHeaderBean reportHeader = reportHeaders.get(reportId);

      // report must be valid
      if (reportHeader == null) return false;

      // source must be valid
      if (reportHeader.getSourceId() == null || Const.ZERO.equals(reportHeader.getSourceId())) return false;

      ReportViewSourceBean sourceBean = loadSourceBean(action, reportHeader.getSourceId());
      if (sourceBean == null) return false;
      if ("DELETED".equals(sourceBean.getAccessCode())) return false;

      // must be in the correct org for the group calling
      if (!orgId.equals(reportHeader.getIpOrg()) && !parentOrgId.equals(reportHeader.getIpOrg())) return false;

      // PERSONAL and CORPORATE are the only accepted codes; any other value, null included,
      // returns false.
      if ("PERSONAL".equals(reportHeader.getExternalAccessCode())) {
        // private reports only show if group has access
        if (includePrivateCheck && !privateReportIds.contains(reportId)) return false;
      }
      else if (!"CORPORATE".equals(reportHeader.getExternalAccessCode())) {
        return false; // only private or shared
      }

      if (!"OPEN".equals(reportHeader.getReportStatusCode())) return false;

      // make sure there is a valid OPEN content management
      ContentManagementBean cm = loadContentManagementBean(action, reportHeader.getIpOrg(), reportHeader.getCategoryCode(), reportHeader.getSubCategoryCode());
      if (cm == null) return false;
      if (!"OPEN".equals(cm.getStatusCode())) return false;

      // The key comes from the content management bean, not the report: org 12, type X, code Y
      // gives "12|X|Y", which must match the keys from selectGroupContentAccessMap.
      if ("ACCESSLEVEL".equals(cm.getLoginAccessCode())) {
        // check the group is authorised to access the report's content
        String key = cm.getIpOrg() + "|" + cm.getContentTypeCode() + "|" + cm.getContentCode();
        if (contentAccessMap.get(key) == null) return false;
      }

      // Other action families skip the view check.
      if ("JAVA".equals(reportHeader.getActionFamilyCode()) ||
        "EXCEL".equals(reportHeader.getActionFamilyCode())) {
        ReportViewBean viewBean = ViewCache.getInstance().getReportView(action, reportHeader.getViewId());
        if (viewBean == null) return false;

        if ("ACCESSLEVEL".equals(viewBean.getAccessCode())) {
          if (viewAccessMap.get(viewBean.getViewId()) == null) return false;
        }
      }

      // let it through
      return true;
    }
    finally {
      try {
        if (!externalAction && action != null) action.disconnect();
      }
      catch (Exception ex2) {
        logger.error("Error: " + ex2, ex2);
      }
    }
  }


  private ContentManagementBean loadContentManagementBean(DBAction action, Integer ipOrg, String categoryCode, String subCategoryCode)
    throws Exception {
    String key = ipOrg + "|" + categoryCode + "|" + subCategoryCode;
    ContentManagementBean result = contentManagementCache.get(key);
    if (result == null) {
      // The content type is fixed at REPORT, so the local key needs only org, category and
      // sub-category.
      result = ContentManagementCache.getInstance().getContentManagement(action, ipOrg, "REPORT", categoryCode, subCategoryCode);
      if (result != null) contentManagementCache.put(key, result);
    }

    return result;
  }


  private ReportViewSourceBean loadSourceBean(DBAction action, Integer sourceId)
    throws Exception {
    ReportViewSourceBean result = sourceBeanCache.get(sourceId);
    if (result == null) {
      result = ViewCache.getInstance().getSourceBean(action, sourceId);
      if (result != null) sourceBeanCache.put(sourceId, result);
    }

    return result;
  }


  /**
   * Builds a throwaway instance for one report, so its header is always fetched. When action is
   * null, the constructor and the check each open and close their own connection.
   */
  public static boolean checkReportAccess(DBAction action, Integer reportId, Integer orgId, Integer parentOrgId, Integer groupId)
    throws Exception {
    List<Integer> reportIds = new ArrayList<Integer>();
    reportIds.add(reportId);
    GroupReportAccessCheckProcess grac = new GroupReportAccessCheckProcess(action, reportIds, null, orgId, parentOrgId, groupId);
    return grac.checkReportAccess(action, reportId);
  }
}
