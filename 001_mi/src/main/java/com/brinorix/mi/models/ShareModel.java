/*
 * Sets out what a sharing screen can ask of a piece of shared content: its id, type and name, link
 * maps, feature and permission flags, the current access list, and the access levels the user may
 * hand out. The boxed Boolean getters allow null, which ShareDashboardModelImpl returns for
 * features a dashboard lacks.
 */
package com.brinorix.mi.models;

import java.util.List;
import java.util.Map;

public interface ShareModel {

  Integer getContentId();

  String getContentType();

  Map<String, String> getEmbedLinks();

  Map<String, String> getExternalUrls();

  Boolean getIsSnapshot();

  Boolean getHasBookmarks();

  Boolean getHasPromptFilters();

  Boolean getIsDrillDownApplied();

  Boolean getIsDrillAnywhereApplied();

  List<Map<String, String>> getBookmarks();

  List<Map<String, String>> getSnapshots();

  Boolean getCanAccessExternalURL();

  Boolean getCanAccessExternalAPI();

  Boolean getCanDistribute();

  Boolean getCanEmail();

  String getContentName();

  Map<String, String> getExportTypes();

  List<Map<String, String>> getPromptFilters();

  /**
   * Each entry is keyed by field name, such as subjectId, subjectType, subjectName, subjectDesc
   * and accessLevel, in the dashboard version.
   */
  List<Map<String, Object>> getAccessLevelList();

  Boolean getLoaded();

  Boolean getIsPrivate();

  DistributeContentSecurityModel getDistributeSecuritySettings();

  /**
   * Each entry carries a level value and a localized description.
   */
  List<Map<String, String>> getAvailableDistributeLevels();
  
  Boolean getUserCanDelete();
  
  Boolean getUserCanEdit();
  
  Boolean getUserCanRead();

  Boolean getIsOwner();

  /**
   * @return true if search for email recipients is supported
   */
  boolean isCanSearchForEmailRecipients();

  /**
   * @return true if we are to send email in background.
   */
  boolean isSendEmailInBackground();
}
