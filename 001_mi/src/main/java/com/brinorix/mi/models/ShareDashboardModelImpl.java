/*
 * Builds the sharing view of the dashboard tab currently open in the form: its id, name and type,
 * its external and embed links, the user's permission flags, who has access, and which access
 * levels the user may grant. The constructor takes the session, the form and the form's current
 * tab with its report group, then works out most flags once in loadPermissions, and plain getters
 * return them. The access and level methods instead query DashboardProcess and MIAdminProcess on
 * each call. Getters for report-only features such as bookmarks, snapshots and prompt filters
 * return null, not false.
 */
package com.brinorix.mi.models;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.DashboardProcess;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIGroupProcess;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ShareDashboardModelImpl implements ShareModel {
  private static final Logger log = Logger.getLogger(ShareDashboardModelImpl.class.getName());

  private SessionBean         sb;
  private MIForm              form;
  private DashboardTabForm    dtf;
  private Boolean             canAccessExternalAPI;
  private Boolean             canAccessExternalURL;
  private Boolean             canDistribute;
  private Boolean             canEmail;
  private ReportGroupBean     rgb;
  private boolean             canSearchForEmailRecipients;
  private boolean             sendEmailInBackground;

  /**
   * The form must already have a current tab, because its report group is read right away.
   * loadPermissions runs last since it needs sb, form and dtf to be set.
   */
  public ShareDashboardModelImpl(SessionBean sb, MIForm form, ReportWrapperBean rwb) throws ActionErrorsException {
    this.sb = sb;
    this.form = form;
    this.dtf = form.getCurrentTab();
    this.rgb = dtf.getRgb();
    loadPermissions();
  }

  /**
   * If reading the org parameters throws, the error is only logged. The two email flags then stay
   * false, while the four role-based flags, set before the try, keep their values.
   */
  private void loadPermissions() {
    // This check goes through the session itself, while the other permission checks go through the
    // session's current role.
    canAccessExternalURL = !sb.hasFunction("HIDEEXTLINKS");
    canAccessExternalAPI = !sb.getCurrRole().hasFunction("HIDEEMBEDLINKS") && dtf.canUseExternalApi(this.form.getIpPrimaryOrg());
    // Distribution needs both the DISTRIBUTEREPORT function and a group whose status is OPEN. A
    // role that has the function still gets false for a group with any other status.
    canDistribute = sb.getCurrRole().hasFunction("DISTRIBUTEREPORT") && "OPEN".equals(dtf.getRgb().getStatusCode());
    canEmail = sb.getCurrRole().hasFunction("REPORTEMAIL");
    try {
      OrgCache orgCache = OrgCache.getInstance();
      // Search is on unless the parameter is exactly "no", so an org with no value set still gets
      // search. Background sending is the other way round and needs an exact "yes".
      canSearchForEmailRecipients = !"no".equals(orgCache.getOrgParm(sb.getPersonSearchIpOrg(), "EMAILSEARCH"));
      sendEmailInBackground = "yes".equals(orgCache.getOrgParm(sb.getPersonSearchIpOrg(), "EMAILBACKGROUND"));
    } catch (Exception ex) {
      log.warn("Error: " + ex, ex);
    }
  }

  @Override
  public Integer getContentId() {
    return rgb.getGroupId();
  }

  @Override
  public Map<String, String> getEmbedLinks() {
    Map<String, String> links = new HashMap<String, String>();
    // The map holds a single entry. Its URL is built from the tab the form holds now, not from the
    // dtf captured at construction.
    links.put("", form.getCurrentTab().getExternalApiURL(form.getIpPrimaryOrg()));
    return links;
  }

  @Override
  public Map<String, String> getExternalUrls() {
    Map<String, String> urls = new HashMap<String, String>();
    urls.put("", form.getCurrentTab().getExternalRunURL(sb, false, false));
    return urls;
  }

  @Override
  public Boolean getHasPromptFilters() {
    return null;
  }

  @Override
  public Boolean getIsDrillDownApplied() {
    return null;
  }

  @Override
  public Boolean getHasBookmarks() {
    return null;
  }

  @Override
  public Boolean getIsDrillAnywhereApplied() {
    return null;
  }

  @Override
  public Boolean getIsSnapshot() {
    return null;
  }

  @Override
  public List<Map<String, String>> getBookmarks() {
    return null;
  }

  @Override
  public List<Map<String, String>> getSnapshots() {
    return null;
  }

  @Override
  public Boolean getCanAccessExternalAPI() {
    return canAccessExternalAPI;
  }

  @Override
  public Boolean getCanAccessExternalURL() {
    return canAccessExternalURL;
  }

  @Override
  public Boolean getCanDistribute() {
    return canDistribute;
  }

  @Override
  public Boolean getCanEmail() {
    return canEmail;
  }

  @Override
  public String getContentName() {
    return rgb.getShortDescription();
  }

  @Override
  public Map<String, String> getExportTypes() {
    HashMap<String, String> exportTypes = new HashMap<String, String>();
    // Values are resource keys.
    exportTypes.put("PDF", "mi.text.pdf");
    exportTypes.put("LINK", "mi.text.link");
    return exportTypes;
  }

  @Override
  public String getContentType() {
    return "DASHBOARD";
  }

  @Override
  public Boolean getLoaded() {
    return null;
  }

  @Override
  public List<Map<String, String>> getPromptFilters() {
    return null;
  }
  
  /**
   * Reloads the group by id instead of using the cached field, so the list reflects current stored
   * access. Each entry holds subjectId, accessLevel, subjectType, subjectName and subjectDesc. On
   * any exception the error is logged and the entries built so far are returned.
   */
  @Override
  public List<Map<String, Object>> getAccessLevelList() {
    List<Map<String, Object>> accessLevelList = new ArrayList<Map<String, Object>>();
    
    DBAction dba = null;
    try {
      dba = new DBAction();
      
      // This local rgb hides the field for the rest of the method.
      ReportGroupBean rgb = DashboardProcess.loadReportGroup(this.rgb.getGroupId());
      
      HashMap<Integer,Integer> userIdSet = new HashMap<Integer,Integer>();
      //grab last modifier name
      if(rgb.getIpLastModifier() != null && !Const.ZERO.equals(rgb.getIpLastModifier())) {
        userIdSet.put(rgb.getIpLastModifier(), rgb.getIpLastModifier());
      }
      HashMap<Integer,String> userMap = new HashMap<Integer,String>();
      try {
        userMap.putAll(MIAdminProcess.loadNames(userIdSet.keySet()));
      } catch(ActionErrorsException e2) {
      }
      
      HashMap<Integer,List<AccessGroupBean>> groupInfoMap = new HashMap<Integer,List<AccessGroupBean>>();
      //load access settings
      Map<Integer, PersonSearchBean> tabaccessMap = MIAdminProcess.loadPrivateDashUsersAndGroupsUnflattened(dba, rgb.getGroupId());
      for(PersonSearchBean tabaccess : tabaccessMap.values()) {
        Map<String, Object> obj = new HashMap<String, Object>();
        obj.put("subjectId", tabaccess.getIpPerson());
        obj.put("accessLevel", tabaccess.getAccessLevel());
        // Any subject type other than PERSON is treated as a group and looked up through
        // MIGroupProcess by the same id.
        if("PERSON".equals(tabaccess.getSubjectType())) {
          obj.put("subjectType", "PERSON");
          obj.put("subjectName", tabaccess.getFullName());
          obj.put("subjectDesc", tabaccess.getJobTitle());
          // The creator's own entry shows OWNER in place of its stored access level. For example,
          // creator 42 with stored level UPDATE is listed as OWNER.
          if(rgb.getIpCreator().equals(tabaccess.getIpPerson())) {
            obj.put("accessLevel", "OWNER");
          }
        } else {
          AccessGroupBean agb = MIGroupProcess.loadGroup(null, tabaccess.getIpPerson());
          obj.put("subjectType", "GROUP");
          obj.put("subjectName", agb.getShortDescription());
          obj.put("subjectDesc", agb.getLongDescription());
        }
        accessLevelList.add(obj);
      }
    } catch (Exception e) {
      log.error("Error loading access level list: " + e, e);
    } finally {
      // The connection is released whether loading succeeded or not. A failure while disconnecting
      // is dropped so that it cannot replace the result.
      try {
        if (dba != null) {
          dba.disconnect();
        }
      } catch (Exception localException2) {
      }
    }
    
    return accessLevelList;
  }

  @Override
  public Boolean getIsPrivate() {
    return "ACCESSLEVEL".equals(rgb.getAccessCode());
  }

  @Override
  public DistributeContentSecurityModel getDistributeSecuritySettings() {
    DistributeContentSecurityModel dcs = DistributeContentSecurityModel.createModelFromSessionAndReportGroupBean(sb, rgb);
    return dcs;
  }

  /**
   * READ, UPDATE and DELETE are each checked on their own and added in that order. A user who
   * passes only READ and DELETE gets a two-entry list with no UPDATE.
   */
  @Override
  public List<Map<String, String>> getAvailableDistributeLevels() {
    List<Map<String, String>> availableDistributeLevels = new ArrayList<Map<String, String>>();
    
    if(DashboardProcess.checkCorpTabAccess(null, form.getCurrentTab().getRgb(), sb, "READ")) {
      Map<String, String> obj = new HashMap<String, String>();
      obj.put("value", "READ");
      obj.put("description", UtilString.getResourceString("mi.text.read"));
      availableDistributeLevels.add(obj);
    }
    
    if(DashboardProcess.checkCorpTabAccess(null, form.getCurrentTab().getRgb(), sb, "UPDATE")) {
      Map<String, String> obj = new HashMap<String, String>();
      obj.put("value", "UPDATE");
      obj.put("description", UtilString.getResourceString("mi.text.update"));
      availableDistributeLevels.add(obj);
    }

    if(DashboardProcess.checkCorpTabAccess(null, form.getCurrentTab().getRgb(), sb, "DELETE")) {
      Map<String, String> obj = new HashMap<String, String>();
      obj.put("value", "DELETE");
      obj.put("description", UtilString.getResourceString("mi.text.delete"));
      availableDistributeLevels.add(obj);
    }
    
    return availableDistributeLevels;
  }
  
  /**
   * Returns null if loading fails, so callers must handle a null list as well as an empty one.
   */
  public ArrayList<DashboardUserListModel> getDashboardPersonList() {
    List<PersonSearchBean> acList = new ArrayList<PersonSearchBean>();
    try {
      return getDashboardAccessModel(rgb.getGroupId(), acList, "", 0);
    } catch (ActionErrorsException e) {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * Loads the group again, resolves the last modifier's name where there is one, and has
   * loadIndividualCorpDashboard fill the group map and the per-person access list. It passes the
   * group list stored under this id to the admin model and returns that model's subscribers as an
   * ArrayList.
   */
  private ArrayList<DashboardUserListModel> getDashboardAccessModel(Integer reportGroupId, List<PersonSearchBean> acList, String filterText, Integer listMaxSize) throws ActionErrorsException {
    ReportGroupBean rgb = DashboardProcess.loadReportGroup(reportGroupId);
    
    HashMap<Integer,Integer> userIdSet = new HashMap<Integer,Integer>();
    //grab last modifier name
    if(rgb.getIpLastModifier() != null && !Const.ZERO.equals(rgb.getIpLastModifier())) {
      userIdSet.put(rgb.getIpLastModifier(), rgb.getIpLastModifier());
    }
    HashMap<Integer,String> userMap = new HashMap<Integer,String>();
    try {
      userMap.putAll(MIAdminProcess.loadNames(userIdSet.keySet()));
    } catch(ActionErrorsException e2) {
      // names are optional here
    }
    
    Map<Integer,List<PersonSearchBean>> groupInfoMap = new HashMap<Integer,List<PersonSearchBean>>();
    ArrayList<PersonSearchBean> personAccessLevelList = new ArrayList<PersonSearchBean>();
    MIAdminProcess.loadIndividualCorpDashboard(rgb, null, null, groupInfoMap, personAccessLevelList);
    
    DashboardAdminModelSessionImpl dam = new DashboardAdminModelSessionImpl(
        rgb, null, null, groupInfoMap.get(reportGroupId), userMap, sb, personAccessLevelList, acList);
    
    return (ArrayList<DashboardUserListModel>) dam.getSubscribers();
  }

  @Override
  public Boolean getUserCanDelete() {
    return DashboardProcess.checkCorpTabAccess(null, form.getCurrentTab().getRgb(), sb, "DELETE");
  }

  @Override
  public Boolean getUserCanEdit() {
    return DashboardProcess.checkCorpTabAccess(null, form.getCurrentTab().getRgb(), sb, "UPDATE");
  }

  @Override
  public Boolean getUserCanRead() {
    return DashboardProcess.checkCorpTabAccess(null, form.getCurrentTab().getRgb(), sb, "READ");
  }

  @Override
  public Boolean getIsOwner() {
    // Compares the stored creator with the logged-in person, so only the creator is reported as
    // owner.
    return rgb.getIpCreator().equals(sb.getPrsnBean().getIpPerson());
  }

  @Override
  public boolean isCanSearchForEmailRecipients() {
    return canSearchForEmailRecipients;
  }

  @Override
  public boolean isSendEmailInBackground() {
    return sendEmailInBackground;
  }
}
