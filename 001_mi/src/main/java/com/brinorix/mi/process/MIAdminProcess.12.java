package com.brinorix.mi.process;
import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.data.AccessClassListBean;
import com.brinorix.data.OrgFunctionBean;
import com.brinorix.data.OrgReferenceCodeBean;
import com.brinorix.data.OrgReferenceCodeComboBean;
import com.brinorix.data.OrgReferenceCodeDescBean;
import com.brinorix.data.OrgRoleBean;
import com.brinorix.data.ReferenceCodeDescBean;
import com.brinorix.manager.AccessClassListManager;
import com.brinorix.manager.OrgFunctionManager;
import com.brinorix.manager.OrgReferenceCodeDescManager;
import com.brinorix.manager.OrgReferenceCodeManager;
import com.brinorix.manager.OrgRoleActionManager;
import com.brinorix.manager.OrgRoleManager;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceParameterBean;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.manager.ReportViewSourceParameterManager;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.pool.JDBCMetaData;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.OrgCache;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.UtilComparator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Static helpers for the admin screens. Each method returns null on success and an ActionErrors
 * with one global message on failure, and logs the cause. A method opens its own DBAction and
 * disconnects it in finally, unless the caller passed one in.
 */
public class MIAdminProcess {

	private static final Logger logger = Logger.getLogger(MIAdminProcess.class.getName());

	private Map<Integer, ContentManagementBean> contentManagementBeans = null;

	/**
	 * Initialise the JDBC meta data for a data source, applying its stored
	 * parameters
	 *
	 * @param dba
	 * @param sourceId
	 * @return
	 */
	public static JDBCMetaData initialiseMetaDataForSource(DBAction dba, Integer sourceId)
			throws ActionErrorsException {
		// A caller-supplied DBAction is owned by the caller. It is neither created nor
		// disconnected here, so the caller's transaction stays open.
		boolean sharedAction = (dba != null);
		try {
			if (!sharedAction) {
				dba = new DBAction();
			}

			// The meta data comes from the source's database type. The stored parameters are
			// applied to it afterwards, each key overwriting any value already set.
			JDBCMetaData metaData = DBConnectionManager.getInstance().getDbType(dba, sourceId).getMetaData();
			// first load any parameters and set these into the meta data
			ReportViewSourceParameterManager reportViewSourceParameterManager = new ReportViewSourceParameterManager();
			List<ReportViewSourceParameterBean> parameters = reportViewSourceParameterManager
					.selectReportViewSourceParameters(dba, sourceId);
			for (ReportViewSourceParameterBean p : parameters) {
				metaData.setParameterValue(p.getParameterKey(), p.getParameterValue());
			}
			return metaData;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			// Every failure, including a failed lookup of the source's type, becomes this one
			// generic error. The cause is logged.
			throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",
					new ActionError("error.process"));

		} finally {
			try {
				// Only a DBAction opened in this method is disconnected.
				if (!sharedAction) {
					if (dba != null) {
						dba.disconnect();
						dba = null;
					}
				}
			} catch (Exception e2) {
				logger.error(e2, e2);
			}
		}
	}

	/**
	 * Method to load roles
	 *
	 * @param dba
	 * @param orgRoleList
	 * @return
	 */
	public static ActionErrors loadAllRoles(DBAction dba, List<OrgRoleBean> orgRoleList) {
		logger.debug("Entering loadRoles()");
		ActionErrors errors = null;
		boolean sharedAction = (dba != null);

		try {
			if (!sharedAction) {
				dba = new DBAction();
			}
			OrgRoleManager orgRoleManager = new OrgRoleManager();
			// The caller's list is cleared before the query. If the select throws, the caller is
			// left with an empty list as well as the errors.
			orgRoleList.clear();
			orgRoleList.addAll(orgRoleManager.selectOrgRoles(dba, null));
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"));
			return errors;
		} finally {
			try {
				if (!sharedAction) {
					if (dba != null) {
						dba.disconnect();
						dba = null;
					}
				}
			} catch (Exception e2) {
				logger.error(e2, e2);
			}
		}

		return null;
	}

	/**
	 * Method to load the roles and security functions of the organisation
	 *
	 * @param form
	 * @param li
	 * @return
	 */
	public static ActionErrors loadRoles(MIForm form, LanguageInfo li) {

		ActionErrors errors = null;
		DBAction dba = null;

		logger.debug("Entering loadRoles()");

		try {

			dba = new DBAction();
			OrgRoleManager orgRoleManager = new OrgRoleManager();

			// Get the Role List for Ip Org
			form.setOrgRoleList(new ArrayList<OrgRoleBean>());
			for (OrgRoleBean orb : (ArrayList<OrgRoleBean>) (ArrayList) orgRoleManager.selectOrgRoles(dba,
					form.getIpPrimaryOrg())) {
				// Only roles owned by Const.UNO or by the form's IpOrg are kept. Roles owned by
				// any other org under the same primary org are dropped.
				if (Const.UNO.equals(orb.getIpOwner()) || form.getIpOrg().equals(orb.getIpOwner())) {
					form.getOrgRoleList().add(orb);
				}
			}
			// Org Function Manager
			OrgFunctionManager ofm = new OrgFunctionManager();

			RefCodeList refCodeList = RefCodeList.getInstance(li);
			// retrieve the long descriptions for function codes
			ArrayList<ReferenceCodeDescBean> functionCodeList = refCodeList.getLongDescriptions(dba, "SECFN");
			Map<String, ReferenceCodeDescBean> functionCodeMap = new HashMap<String, ReferenceCodeDescBean>();
			for (ReferenceCodeDescBean rcdb : functionCodeList) {
				// Keys are upper-cased, and the lookup below upper-cases too, so function codes
				// match regardless of case. Codes that differ only by case share one entry, and
				// the last one wins.
				functionCodeMap.put(rcdb.getRefCode().toUpperCase(), rcdb);
			}
			// now load all functions for the organisation
			ArrayList<OrgFunctionBean> functionList = ofm.selectOrgFunctions(dba, form.getIpPrimaryOrg());
			ReferenceCodeDescBean tempDesc = null;
			OrgFunctionBean functionBean = null;
			Iterator<OrgFunctionBean> it = functionList.iterator();

			while (it.hasNext()) {
				functionBean = (OrgFunctionBean) it.next();
				tempDesc = functionCodeMap.get(functionBean.getFunctionCode().toUpperCase());
				if (tempDesc == null) {
					// functions without a description are dropped from the list
					logger.debug("No description for function: " + functionBean.getFunctionCode());
					// Removal goes through the iterator so the list can shrink while it is being
					// walked.
					it.remove();
					continue;
				}
				functionBean.setShortDescription(tempDesc.getShortDescription());
				functionBean.setLongDescription(tempDesc.getLongDescription());
				functionBean.setLanguageCode(tempDesc.getLanguageCode());
			}
			// Sort up the functions by short description
			UtilComparator bc = new UtilComparator("ShortDescription");
			bc.setCaseSensitive(false);
			// Sorting happens after the filtering, case-insensitively on the short description
			// copied in above.
			Collections.sort(functionList, bc);
			form.setFunctionList(functionList);

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
					dba = null;
				}
			} catch (Exception e2) {
				logger.error(e2);
			}
		}
		logger.debug("loadRoles() completed successfully");
		return null;
	}

	/**
	 * Load a collection of ReportFieldTemplateBean objects against a Map by key
	 * = category code (RefCode)
	 *
	 * @param form
	 * @param orcub
	 * @return
	 */
	public static ActionErrors loadReportFieldTemplatesByRefTypeCode(MIForm form, OrgReferenceCodeComboBean orcub) {
		ActionErrors errors = null;
		DBAction dba = null;
		logger.debug("Entering loadReportFieldTemplatesByRefTypeCode()");
		try {
			dba = new DBAction();
			OrgCache.getInstance();
			ReportFieldTemplateManager reportFieldTemplateManager = new ReportFieldTemplateManager();
			ReportViewManager reportViewManager = new ReportViewManager();

			// Load the codes for the reference type code selected
			Map<Integer, ReportFieldTemplateBean> templates = reportFieldTemplateManager
					.selectReportFieldTemplatesByRefTypeCode(dba, form.getOrcub().getRefCode());
			form.setRefFieldTemplates(templates);
			Map<Integer, ReportViewBean> views = new HashMap<Integer, ReportViewBean>();
			for (ReportFieldTemplateBean ft : templates.values()) {
				// Find the report view associated with this field template
				ReportViewBean view = reportViewManager.selectReportView(dba, ft.getViewId());
				// Keyed by field template id, not view id. Templates sharing a view each get their
				// own entry, and each costs one select.
				views.put(ft.getFieldTemplateId(), view);
			}
			form.setRefView(views);

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
					dba = null;
				}
			} catch (Exception e2) {
				logger.error(e2);
			}
		}
		logger.debug("loadOrgReferenceCodeDesc() completed successfully");
		return null;
	}

	/**
	 * Reloads codes list
	 *
	 * @param form
	 * @param code
	 * @return
	 */
	public static ActionErrors reloadCodes(MIForm form, String code, boolean en, boolean allLang) {
		ActionErrors errors = null;
		DBAction dba = null;
		logger.debug("Entering reloadCodes()");
		try {
			dba = new DBAction();
			OrgReferenceCodeManager orcm = new OrgReferenceCodeManager();
			// en loads into codes with no language filter. Otherwise allLang loads every language
			// into allMlCodes, else only the form's language into mlCodes.
			if (en) {
				form.setCodes(orcm.selectOrgReferenceCodeCombo(dba, form.getIpOrg(), null, code, null, true, null));
			} else {
				if (allLang) {
					form.setAllMlCodes(
							orcm.selectOrgReferenceCodeCombo(dba, form.getIpOrg(), null, code, null, false, null));
				} else {
					form.setMlCodes(orcm.selectOrgReferenceCodeCombo(dba, form.getIpOrg(), null, code, null, false,
							form.getLanguage()));
				}
			}
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
					dba = null;
				}
			} catch (Exception e2) {
				logger.error(e2);
			}
		}
		logger.debug("reloadCodes() completed successfully");
		return null;
	}

	/**
	 * Load organisation reference codes by type
	 *
	 * @param form
	 * @param ipOrg
	 * @param refTypeCode
	 * @return
	 */
	public static ActionErrors loadOrgReferenceCodes(MIForm form, Integer ipOrg, String refTypeCode) {
		ActionErrors errors = null;
		DBAction dba = null;
		logger.debug("Entering loadOrgReferenceCodes()");
		try {
			dba = new DBAction();
			OrgReferenceCodeManager orcDescManager = new OrgReferenceCodeManager();
			OrgReferenceCodeBean org = new OrgReferenceCodeBean();
			org.setIpOrg(ipOrg);
			org.setRefTypeCode(refTypeCode);
			ArrayList<OrgReferenceCodeBean> refCodes = orcDescManager.selectOrgReferenceCodes(dba, org);
			// Check for any duplicate reference codes and repair them
			if (fixDuplicateRefCodes(refCodes, dba)) {
				// re-run query to get the full raw code list
				refCodes = orcDescManager.selectOrgReferenceCodes(dba, org);
				// Trigger a refresh of the reference code and description
				// caches.
				OrgCache cache = OrgCache.getInstance();
				// The cache refresh runs on the same uncommitted dba, before the commit below.
				cache.refreshCache(dba, OrgCache.CacheType.REFCODE);
			}

			form.setOrgReferenceCodeList(refCodes);
			// Commits even when nothing was repaired. If anything above throws, this is skipped
			// and the method returns the load error.
			dba.commit();
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
					dba = null;
				}
			} catch (Exception e2) {
				logger.error(e2);
			}
		}
		logger.debug("loadOrgReferenceCodes() completed successfully");
		return null;
	}

	/**
	 * Repairs reference codes that appear more than once in refCodes, writing through the caller's
	 * dba without committing. Each duplicated code is repaired once, at its second occurrence. For
	 * a code listed three times, the first sighting is only recorded, the second triggers the
	 * repair, and the third is skipped via dupeCodes. Returns true if at least one code was
	 * repaired.
	 */
	private static boolean fixDuplicateRefCodes(List<OrgReferenceCodeBean> refCodes, DBAction dba) throws Exception {
		// A hashset to hold all codes and one to hold just the duplicated ones
		Set<String> allCodes = new HashSet<String>();
		Set<String> dupeCodes = new HashSet<String>();

		// Managers
		OrgReferenceCodeManager codeManager = new OrgReferenceCodeManager();
		OrgReferenceCodeDescManager descManager = new OrgReferenceCodeDescManager();

		// Iterate reference codes looking for dupes
		for (OrgReferenceCodeBean orcb : refCodes) {
			// A code counts as a duplicate only once it is already in allCodes, so the first
			// occurrence never triggers a repair.
			if (allCodes.contains(orcb.getRefCode()) && !dupeCodes.contains(orcb.getRefCode())) {
				// This is a duplicate and we havent yet processed this
				// reference code
				// delete the existing bean
				codeManager.deleteOrgReferenceCodebyCode(dba, orcb.getIpOrg(), orcb.getRefTypeCode(),
						orcb.getRefCode());
				// insert the bean again
				codeManager.insertOrgReferenceCode(dba, orcb);

				// retrieve descriptions
				OrgReferenceCodeDescBean orcdb = new OrgReferenceCodeDescBean();
				orcdb.setIpOrg(orcb.getIpOrg());
				orcdb.setRefTypeCode(orcb.getRefTypeCode());
				orcdb.setRefCode(orcb.getRefCode());
				// Descriptions must be read before the delete below, or there would be nothing
				// left to re-insert.
				List<OrgReferenceCodeDescBean> descriptions = descManager.selectOrgReferenceCodeDescs(dba, orcdb);

				// load descriptions into a map by language code
				Map<String, OrgReferenceCodeDescBean> descriptionMap = new HashMap<String, OrgReferenceCodeDescBean>();
				for (OrgReferenceCodeDescBean orcDescBean : descriptions) {
					// Keyed by language code, so duplicate descriptions collapse to the last one
					// read per language. For example, EN, EN and FR rows are re-inserted as one EN
					// row and one FR row.
					descriptionMap.put(orcDescBean.getLanguageCode(), orcDescBean);
				}

				// delete all descriptions for this code
				descManager.deleteOrgReferenceCodeDesc(dba, orcdb);
				// insert the descriptions again, one per language
				for (OrgReferenceCodeDescBean d : descriptionMap.values()) {
					descManager.insertOrgReferenceCodeDesc(dba, d);
				}

				// add this code to the duped code list so we dont repeat with
				// this one
				dupeCodes.add(orcb.getRefCode());

			}
			allCodes.add(orcb.getRefCode());

		}

		// return true if any duplicates were fixed
		return (!dupeCodes.isEmpty());

	}

	/**
	 * Load the reference code combo list for a reference type
	 *
	 * @param form
	 * @param orcdb
	 * @return
	 */
	public static ActionErrors loadOrgReferenceCodeDesc(MIForm form, OrgReferenceCodeComboBean orcdb, boolean m) {
		ActionErrors errors = null;
		DBAction dba = null;
		logger.debug("Entering loadOrgReferenceCodeDesc()");
		try {
			dba = new DBAction();
			OrgCache.getInstance();
			OrgReferenceCodeManager orcManager = new OrgReferenceCodeManager();
			// The orcdb passed in is stored on the form before loading, so it is kept even if the
			// load fails.
			form.setOrcub(orcdb);
			// Without m, the codes list is filled. With m, mlCodes is filled for the form's
			// language only.
			if (!m) {
				form.setCodes(orcManager.selectOrgReferenceCodeCombo(dba, form.getIpOrg(), null, orcdb.getRefCode(),
						null, true, null));
			} else {
				form.setMlCodes(orcManager.selectOrgReferenceCodeCombo(dba, form.getIpOrg(), null, orcdb.getRefCode(),
						null, false, form.getLanguage()));
			}

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
					dba = null;
				}
			} catch (Exception e2) {
				logger.error(e2);
			}
		}
		logger.debug("loadOrgReferenceCodeDesc() completed successfully");
		return null;
	}

	/**
	 * Method to load reference code translations
	 *
	 * @param form
	 * @param orcdb
	 * @return
	 */
	public static ActionErrors loadOrgRefCodeDesc(MIForm form, OrgReferenceCodeComboBean orcdb) {
		ActionErrors errors = null;
		DBAction dba = null;
		logger.debug("Entering loadOrgReferenceCodeDesc()");
		try {
			dba = new DBAction();
			OrgCache.getInstance();
			OrgReferenceCodeManager orcManager = new OrgReferenceCodeManager();
			form.setOrcub(orcdb);
			form.setRefCodeTranslationList(orcManager.selectOrgRefCodeTranslations(dba, form.getIpOrg(),
					orcdb.getRefCode(), null, orcdb.getRefVersion()));
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
					dba = null;
				}
			} catch (Exception e2) {
				logger.error(e2);
			}
		}
		logger.debug("loadOrgReferenceCodeDesc() completed successfully");
		return null;
	}

	/**
	 * Method to load reference code name translations
	 *
	 * @param form
	 * @return
	 */
	public static ActionErrors loadRefCodeNameTranslations(MIForm form) {
		ActionErrors errors = null;
		DBAction dba = null;
		logger.debug("Entering loadRefCodeNameTranslations()");
		try {
			dba = new DBAction();
			OrgReferenceCodeManager orcManager = new OrgReferenceCodeManager();
			form.setRefCodeNames(orcManager.selectOrgRefCodeTranslations(dba, form.getIpOrg(), form.getRefCodeType(),
					form.getRefCodeName(), form.getRefCodeVersion()));
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
					dba = null;
				}
			} catch (Exception e2) {
				logger.error(e2);
			}
		}
		logger.debug("loadRefCodeNameTranslations() completed successfully");
		return null;
	}

	/**
	 * Method to save reference code name translations
	 *
	 * @param form
	 * @return
	 */
	public static ActionErrors saveRefCodeNameTranslations(MIForm form) {
		ActionErrors errors = null;
		DBAction dba = null;
		logger.debug("Entering saveRefCodeNameTranslations()");
		try {
			dba = new DBAction();
			OrgReferenceCodeManager orcManager = new OrgReferenceCodeManager();
			OrgReferenceCodeDescBean dbDesc = null;
			for (OrgReferenceCodeDescBean bean : form.getRefCodeNames()) {
				// Looks up the stored row for this language using the form's org, name, type and
				// version.
				dbDesc = orcManager.selectOrgRefCodeDesc(dba, form.getIpOrg(), form.getRefCodeName(),
						form.getRefCodeType(), form.getRefCodeVersion(), bean.getLanguageCode());
				if (dbDesc == null) {
					// Insert
					orcManager.insertReferenceCodeDesc(dba, bean);
				} else {
					// Update
					dbDesc.setShortDescription(bean.getShortDescription());
					dbDesc.setLongDescription(bean.getLongDescription());
					orcManager.updateReferenceCodeDesc(dba, dbDesc);
				}
			}
			// The cache is refreshed only after the commit. A failure in the refresh still returns
			// the error, although the descriptions are already saved.
			dba.commit();
			OrgCache cache = OrgCache.getInstance();
			cache.refreshCache(dba, OrgCache.CacheType.REFCODE);
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
					dba = null;
				}
			} catch (Exception e2) {
				logger.error(e2);
			}
		}
		logger.debug("saveRefCodeNameTranslations() completed successfully");
		return null;
	}

	/**
	 * Method to delete a record
	 *
	 * @param form
	 * @return
	 */
	public static ActionErrors deleteRefCode(MIForm form) {
		ActionErrors errors = null;
		DBAction dba = null;
		logger.debug("Entering saveRefCodeNameTranslations()");
		try {
			dba = new DBAction();
			OrgReferenceCodeManager orcManager = new OrgReferenceCodeManager();

			int count = 0;
			// The code rows and their descriptions are deleted on one dba, and the counts are
			// summed.
			count += orcManager.deleteOrgReferenceCode(dba,
					new OrgReferenceCodeBean(form.getIpOrg(), form.getRefCodeType(), form.getRefCodeVersion(),
							form.getRefCodeName(), null, null, null, null, null));
			count += orcManager.deleteOrgReferenceCodeDesc(dba, new OrgReferenceCodeDescBean(form.getIpOrg(),
					form.getRefCodeType(), form.getRefCodeVersion(), null, form.getRefCodeName(), null, null, null));

			// Commits only if at least one row of either kind was deleted. With nothing deleted,
			// no commit is issued.
			if (count > 0) {
				dba.commit();
			}
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
					dba = null;
				}
			} catch (Exception e2) {
				logger.error(e2, e2);
			}
		}
		logger.debug("saveRefCodeNameTranslations() completed successfully");
		return null;
	}

	/**
	 * Clones the AccessClassList into a new instance for Role
	 *
	 * @param form
	 * @return
	 */
	public static ActionErrors cloneRoleAccessClassLists(MIForm form) {
		ActionErrors errors = null;
		DBAction dba = null;
		logger.debug("Entering cloneRoleAccessClassLists()");
		try {
			dba = new DBAction();
			AccessClassListManager aclManager = new AccessClassListManager();
			AccessClassListBean aclb = new AccessClassListBean();
			aclb.setIpOrg(form.getOrb().getIpOrg());
			aclb.setRoleCode(form.getOrb().getRoleCode());
			// Reads the access class lists of the role in form.getOrb().
			ArrayList<AccessClassListBean> as = aclManager.selectAccessClassLists(dba, aclb);
			// For each accessClassListBean remove the role code
			for (AccessClassListBean a : as) {
				// The role code is cleared so the lists can be saved against a different role.
				// Nothing is written to the database here.
				a.setRoleCode(null);
			}
			form.setAclList(as);
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
					dba = null;
				}
			} catch (Exception e2) {
				logger.error(e2);
			}
		}
		logger.debug("closeRoleAccessClassLists() completed successfully");
		return null;
	}

	/**
	 * Load role data
	 *
	 * @param form
	 * @return
	 */
	public static ActionErrors loadRole(MIForm form) {
		ActionErrors errors = null;
		DBAction dba = null;
		logger.debug("Entering loadRole()");
		try {
			dba = new DBAction();
			OrgCache.getInstance();
			OrgReferenceCodeDescManager orcDescManager = new OrgReferenceCodeDescManager();
			AccessClassListManager aclm = new AccessClassListManager();
			OrgRoleActionManager oram = new OrgRoleActionManager();

			OrgReferenceCodeDescBean rordb = new OrgReferenceCodeDescBean();
			rordb.setIpOrg(form.getOrb().getIpOrg());
			rordb.setRefTypeCode("ROLE");
			rordb.setRefCode(form.getOrb().getRoleCode());
			// The role's description is read in EN only, whatever the form's language.
			rordb.setLanguageCode("EN");
			// Get the descriptions for the role
			OrgReferenceCodeDescBean o = orcDescManager.selectOrgReferenceCodeDesc(dba, rordb);

			form.setRefShortDesc(o.getShortDescription());
			form.setRefLongDesc(o.getLongDescription());
			AccessClassListBean aclb = new AccessClassListBean();
			aclb.setIpOrg(form.getOrb().getIpOrg());
			aclb.setRoleCode(form.getOrb().getRoleCode());
			form.setAclList(aclm.selectAccessClassLists(dba, aclb));
			// The null last argument is passed through to the manager as it stands.
			form.setOrgRoleActionList(oram.selectOrgRoleActions(dba, form.getOrb().getIpOrg(),
					form.getOrb().getRoleCode(), null));
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			return errors;
		} finally {
			try {
				if (dba != null) {
					dba.disconnect();
					dba = null;
				}
			} catch (Exception e2) {
				logger.error(e2);
			}
		}
		logger.debug("loadRoles() completed successfully");
		return null;
	}

}
