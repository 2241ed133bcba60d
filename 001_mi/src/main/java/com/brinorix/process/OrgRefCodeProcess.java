package com.brinorix.process;

import com.brinorix.data.OrgReferenceCodeBean;
import com.brinorix.data.OrgReferenceCodeComboBean;
import com.brinorix.data.OrgReferenceCodeDescBean;
import com.brinorix.manager.OrgReferenceCodeDescManager;
import com.brinorix.manager.OrgReferenceCodeManager;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.web.form.RefCodeForm;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Creates, describes, relates and removes the reference codes of an organisation (report
 * categories, roles, tags, field and view categories, filter and report reference types, ...).
 * A code created without a given code gets one made from its short description. Descriptions are
 * kept per language; EN is the default language. Relationships between codes (e.g. a subcategory
 * under a category) are rows of OrgReferenceCodeRltshp.
 */
public class OrgRefCodeProcess {

	private static final Logger log = Logger.getLogger(OrgRefCodeProcess.class.getName());

	/** language of the default descriptions */
	private static final String DEFAULT_LANGUAGE = "EN";

	/** version given to new codes */
	private static final String FIRST_VERSION = "001_000";

	/** longest code made from a description */
	private static final int MAX_CODE_LENGTH = 50;

	private OrgRefCodeProcess() {
	}

	private static ActionErrors errors(String key) {
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(key));
		return errors;
	}

	/**
	 * @return a code of the type not yet used by the organisation, made of the letters and digits
	 *         of the description in upper case (with a number added when it is taken)
	 */
	private static String makeCode(DBAction action, Integer ipOrg, String refTypeCode, String description) throws Exception {
		StringBuffer base = new StringBuffer();
		if (description != null) {
			String upper = description.toUpperCase();
			for (int i = 0; i < upper.length() && base.length() < MAX_CODE_LENGTH - 4; i++) {
				char c = upper.charAt(i);
				if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
					base.append(c);
				}
			}
		}
		if (base.length() == 0) {
			base.append("CODE");
		}
		OrgReferenceCodeManager manager = new OrgReferenceCodeManager();
		String code = base.toString();
		for (int n = 1; manager.selectOrgReferenceCode(action, ipOrg, refTypeCode, code) != null; n++) {
			code = base.toString() + n;
		}
		return code;
	}

	/**
	 * Creates a code with its default (EN) description.
	 * 
	 * @param refCode the code, or null to make one from the short description
	 * @return the code
	 */
	public static String createOrgRefCode(DBAction action, Integer ipOrg, String refCode, String refTypeCode, String shortDescription, String longDescription) throws Exception {
		return createOrgRefCode(action, ipOrg, refCode, refTypeCode, shortDescription, longDescription, null, null, null);
	}

	/**
	 * Creates a code with its value range, screen order and default (EN) description.
	 * 
	 * @param refCode the code, or null to make one from the short description
	 * @return the code
	 */
	public static String createOrgRefCode(DBAction action, Integer ipOrg, String refCode, String refTypeCode, String shortDescription, String longDescription, BigDecimal refLowValue,
			BigDecimal refHighValue, Integer screenSortOrder) throws Exception {
		return create(action, ipOrg, refCode, refTypeCode, shortDescription, longDescription, refLowValue, refHighValue, screenSortOrder, null, null);
	}

	/**
	 * Creates a code from values given as text (e.g. read from an import file).
	 * 
	 * @param refCode the code, or null to make one from the short description
	 * @param refLowValue the low value as a number in text, or null
	 * @param refHighValue the high value as a number in text, or null
	 * @param imageId the image of the code, 0 for none
	 * @return the code
	 */
	public static String createOrgRefCode(DBAction action, Integer ipOrg, String refCode, String refTypeCode, String shortDescription, String longDescription, String refLowValue,
			String refHighValue, Integer screenSortOrder, int imageId, String colour) throws Exception {
		return create(action, ipOrg, refCode, refTypeCode, shortDescription, longDescription, decimal(refLowValue), decimal(refHighValue), screenSortOrder,
				(imageId == 0) ? null : Integer.valueOf(imageId), colour);
	}

	private static BigDecimal decimal(String value) {
		return (value == null || value.trim().length() == 0) ? null : new BigDecimal(value.trim());
	}

	/**
	 * Creates a code in a transaction of its own.
	 * 
	 * @param refCode the code, or null to make one from the short description
	 * @param imageId the image of the code, 0 for none
	 * @return the code
	 */
	public static String createOrgRefCode(Integer ipOrg, String refCode, String refTypeCode, String shortDescription, String longDescription, BigDecimal refLowValue,
			BigDecimal refHighValue, int screenSortOrder, int imageId, String colour) throws Exception {
		DBAction action = new DBAction();
		try {
			String code = create(action, ipOrg, refCode, refTypeCode, shortDescription, longDescription, refLowValue, refHighValue, Integer.valueOf(screenSortOrder),
					(imageId == 0) ? null : Integer.valueOf(imageId), colour);
			action.commit();
			return code;
		} finally {
			action.disconnect();
		}
	}

	private static String create(DBAction action, Integer ipOrg, String refCode, String refTypeCode, String shortDescription, String longDescription, BigDecimal refLowValue,
			BigDecimal refHighValue, Integer screenSortOrder, Integer imageId, String colour) throws Exception {
		String code = (refCode == null || refCode.trim().length() == 0) ? makeCode(action, ipOrg, refTypeCode, shortDescription) : refCode;
		OrgReferenceCodeBean bean = new OrgReferenceCodeBean(ipOrg, refTypeCode, FIRST_VERSION, code, (screenSortOrder == null) ? Integer.valueOf(0) : screenSortOrder, refLowValue,
				refHighValue, colour, imageId);
		new OrgReferenceCodeManager().insertOrgReferenceCode(action, bean);
		new OrgReferenceCodeDescManager().insertOrgReferenceCodeDesc(action, new OrgReferenceCodeDescBean(ipOrg, refTypeCode, FIRST_VERSION, DEFAULT_LANGUAGE, code,
				shortDescription, longDescription, bean.getScreenSortOrder()));
		if (log.isDebugEnabled()) log.debug("Created reference code " + refTypeCode + "/" + code + " for " + ipOrg);
		return code;
	}

	/**
	 * Writes the description of a code in one language.
	 * 
	 * @param action a repository action, or null to use (and commit) one of its own
	 * @param insertMissing true to insert the description when the code has none in the language
	 * @return null when done, else the errors
	 */
	public static ActionErrors updateOrgRefCodeDesc(DBAction action, Integer ipOrg, String refTypeCode, String refCode, String languageCode, String shortDescription,
			String longDescription, boolean insertMissing) {
		boolean own = (action == null);
		DBAction dba = action;
		try {
			if (own) {
				dba = new DBAction();
			}
			OrgReferenceCodeDescManager manager = new OrgReferenceCodeDescManager();
			OrgReferenceCodeDescBean criteria = new OrgReferenceCodeDescBean();
			criteria.setIpOrg(ipOrg);
			criteria.setRefTypeCode(refTypeCode);
			criteria.setRefCode(refCode);
			criteria.setLanguageCode(languageCode);
			OrgReferenceCodeDescBean desc = manager.selectOrgReferenceCodeDesc(dba, criteria);
			if (desc != null) {
				desc.setShortDescription(shortDescription);
				desc.setLongDescription(longDescription);
				manager.updateOrgReferenceCodeDesc(dba, desc);
			} else if (insertMissing) {
				OrgReferenceCodeBean code = new OrgReferenceCodeManager().selectOrgReferenceCode(dba, ipOrg, refTypeCode, refCode);
				manager.insertOrgReferenceCodeDesc(dba, new OrgReferenceCodeDescBean(ipOrg, refTypeCode, (code == null) ? FIRST_VERSION : code.getRefVersion(), languageCode,
						refCode, shortDescription, longDescription, (code == null) ? null : code.getScreenSortOrder()));
			}
			if (own) {
				dba.commit();
			}
			return null;
		} catch (Exception e) {
			log.error("Unable to save the description of " + refTypeCode + "/" + refCode + ": " + e, e);
			return errors("error.process.save");
		} finally {
			if (own && dba != null) {
				dba.disconnect();
			}
		}
	}

	/**
	 * @param setMissing true to give the code the first version when it has none
	 * @return the version of the code, or null when the organisation has no such code
	 */
	public static String getOrgVersion(DBAction action, Integer ipOrg, String refCode, boolean setMissing) throws Exception {
		OrgReferenceCodeBean criteria = new OrgReferenceCodeBean();
		criteria.setIpOrg(ipOrg);
		criteria.setRefCode(refCode);
		OrgReferenceCodeManager manager = new OrgReferenceCodeManager();
		OrgReferenceCodeBean code = manager.selectOrgReferenceCode(action, criteria);
		if (code == null) {
			return null;
		}
		if (code.getRefVersion() == null && setMissing) {
			PreparedStatement ps = action.prepareStatement("UPDATE OrgReferenceCode SET RefVersion = ? WHERE IpOrg = ? AND RefTypeCode = ? AND RefCode = ? AND RefVersion IS NULL");
			try {
				ps.setString(1, FIRST_VERSION);
				ps.setInt(2, ipOrg.intValue());
				ps.setString(3, code.getRefTypeCode());
				ps.setString(4, refCode);
				ps.executeUpdate();
			} finally {
				ps.close();
			}
			return FIRST_VERSION;
		}
		return code.getRefVersion();
	}

	/**
	 * Removes a code with its descriptions and its relationships to other codes.
	 */
	public static void deleteOrgRefCode(DBAction action, Integer ipOrg, String refTypeCode, String refCode) throws Exception {
		boolean own = (action == null);
		DBAction dba = own ? new DBAction() : action;
		try {
			new OrgReferenceCodeManager().deleteOrgReferenceCodebyCode(dba, ipOrg, refTypeCode, refCode);
			OrgReferenceCodeDescBean descs = new OrgReferenceCodeDescBean();
			descs.setIpOrg(ipOrg);
			descs.setRefTypeCode(refTypeCode);
			descs.setRefCode(refCode);
			new OrgReferenceCodeDescManager().deleteOrgReferenceCodeDesc(dba, descs);
			PreparedStatement ps = dba.prepareStatement("DELETE FROM OrgReferenceCodeRltshp WHERE IpOrg = ? AND ((ParentRefTypeCode = ? AND ParentRefCode = ?)"
					+ " OR (ChildRefTypeCode = ? AND ChildRefCode = ?))");
			try {
				ps.setInt(1, ipOrg.intValue());
				ps.setString(2, refTypeCode);
				ps.setString(3, refCode);
				ps.setString(4, refTypeCode);
				ps.setString(5, refCode);
				ps.executeUpdate();
			} finally {
				ps.close();
			}
			if (own) {
				dba.commit();
			}
		} finally {
			if (own) {
				dba.disconnect();
			}
		}
	}

	/**
	 * Removes a code of the reference code screens.
	 * 
	 * @param languageOnly true to remove only its description in the bean's language
	 */
	public static ActionErrors deleteOrgRefCode(MIForm form, OrgReferenceCodeComboBean code, boolean languageOnly) {
		DBAction action = null;
		try {
			action = new DBAction();
			if (languageOnly) {
				OrgReferenceCodeDescBean desc = new OrgReferenceCodeDescBean();
				desc.setIpOrg(code.getIpOrg());
				desc.setRefTypeCode(code.getRefTypeCode());
				desc.setRefCode(code.getRefCode());
				desc.setLanguageCode(code.getLanguageCode());
				new OrgReferenceCodeDescManager().deleteOrgReferenceCodeDesc(action, desc);
			} else {
				deleteOrgRefCode(action, code.getIpOrg(), code.getRefTypeCode(), code.getRefCode());
			}
			action.commit();
			OrgCache.getInstance().refreshCache(action, OrgCache.CacheType.REFCODE);
			return null;
		} catch (Exception e) {
			log.error("Unable to delete reference code " + code.getRefTypeCode() + "/" + code.getRefCode() + ": " + e, e);
			return errors("error.process.save");
		} finally {
			if (action != null) {
				action.disconnect();
			}
		}
	}

	/**
	 * Removes the reference type selected on the reference code screens (a code which is itself
	 * a type, e.g. a report reference type) together with every code of that type.
	 */
	public static ActionErrors delParentRefCode(MIForm form) {
		OrgReferenceCodeComboBean parent = form.getOrcub();
		if (parent == null) {
			return null;
		}
		DBAction action = null;
		try {
			action = new DBAction();
			OrgReferenceCodeBean children = new OrgReferenceCodeBean();
			children.setIpOrg(parent.getIpOrg());
			children.setRefTypeCode(parent.getRefCode());
			for (OrgReferenceCodeBean child : new OrgReferenceCodeManager().selectOrgReferenceCodes(action, children)) {
				deleteOrgRefCode(action, child.getIpOrg(), child.getRefTypeCode(), child.getRefCode());
			}
			deleteOrgRefCode(action, parent.getIpOrg(), parent.getRefTypeCode(), parent.getRefCode());
			action.commit();
			OrgCache.getInstance().refreshCache(action, OrgCache.CacheType.REFCODE);
			return null;
		} catch (Exception e) {
			log.error("Unable to delete reference type " + parent.getRefCode() + ": " + e, e);
			return errors("error.process.save");
		} finally {
			if (action != null) {
				action.disconnect();
			}
		}
	}

	/**
	 * Writes the codes and descriptions edited on the reference code screens, each by its change
	 * status (insert, update or delete).
	 */
	public static ActionErrors saveOrgRefCodes(MIForm form) {
		Map<OrgReferenceCodeBean, List<OrgReferenceCodeDescBean>> codes = form.getRefCodeList();
		if (codes == null) {
			return null;
		}
		DBAction action = null;
		try {
			action = new DBAction();
			OrgReferenceCodeManager codeManager = new OrgReferenceCodeManager();
			OrgReferenceCodeDescManager descManager = new OrgReferenceCodeDescManager();
			for (Map.Entry<OrgReferenceCodeBean, List<OrgReferenceCodeDescBean>> entry : codes.entrySet()) {
				OrgReferenceCodeBean code = entry.getKey();
				switch (code.getEBChangeStat()) {
				case OrgReferenceCodeBean.EBC_INSERT:
					codeManager.insertOrgReferenceCode(action, code);
					break;
				case OrgReferenceCodeBean.EBC_UPDATE:
					codeManager.updateOrgReferenceCode(action, code);
					break;
				case OrgReferenceCodeBean.EBC_DELETE:
					deleteOrgRefCode(action, code.getIpOrg(), code.getRefTypeCode(), code.getRefCode());
					continue;
				default:
					break;
				}
				code.resetEBChangeStat();
				if (entry.getValue() == null) {
					continue;
				}
				for (OrgReferenceCodeDescBean desc : entry.getValue()) {
					switch (desc.getEBChangeStat()) {
					case OrgReferenceCodeDescBean.EBC_INSERT:
						descManager.insertOrgReferenceCodeDesc(action, desc);
						break;
					case OrgReferenceCodeDescBean.EBC_UPDATE:
						descManager.updateOrgReferenceCodeDesc(action, desc);
						break;
					case OrgReferenceCodeDescBean.EBC_DELETE:
						descManager.deleteOrgReferenceCodeDesc(action, desc);
						break;
					default:
						break;
					}
					desc.resetEBChangeStat();
				}
			}
			action.commit();
			return null;
		} catch (Exception e) {
			log.error("Unable to save reference codes: " + e, e);
			return errors("error.process.save");
		} finally {
			if (action != null) {
				action.disconnect();
			}
		}
	}

	/**
	 * Writes the descriptions in the form's language: changed translations are updated, and with
	 * includeNew the codes added for translation are given a description in the language.
	 */
	public static ActionErrors saveOrgRefCodeDesc(MIForm form, boolean includeNew) {
		String language = form.getLanguage();
		if (language == null || language.trim().length() == 0) {
			return errors("error.process.save");
		}
		DBAction action = null;
		try {
			action = new DBAction();
			if (form.getMlCodes() != null) {
				for (Object o : form.getMlCodes()) {
					OrgReferenceCodeComboBean code = (OrgReferenceCodeComboBean) o;
					if (code.getEBChangeStat() == OrgReferenceCodeComboBean.EBC_UPDATE) {
						ActionErrors errors = updateOrgRefCodeDesc(action, code.getIpOrg(), code.getRefTypeCode(), code.getRefCode(), language, code.getShortDescription(),
								code.getLongDescription(), true);
						if (errors != null) {
							return errors;
						}
						code.resetEBChangeStat();
					}
				}
			}
			if (includeNew && form.getAdhocMlCodes() != null) {
				for (Object o : form.getAdhocMlCodes()) {
					OrgReferenceCodeComboBean code = (OrgReferenceCodeComboBean) o;
					if (code.getShortDescription() == null || code.getShortDescription().trim().length() == 0) {
						continue;
					}
					ActionErrors errors = updateOrgRefCodeDesc(action, code.getIpOrg(), code.getRefTypeCode(), code.getRefCode(), language, code.getShortDescription(),
							code.getLongDescription(), true);
					if (errors != null) {
						return errors;
					}
				}
			}
			action.commit();
			OrgCache.getInstance().refreshCache(action, OrgCache.CacheType.REFCODE);
			return null;
		} catch (Exception e) {
			log.error("Unable to save reference code descriptions: " + e, e);
			return errors("error.process.save");
		} finally {
			if (action != null) {
				action.disconnect();
			}
		}
	}

	/**
	 * Replaces the contents of the list with the codes of one type of the organisation and their
	 * default descriptions.
	 */
	public static ActionErrors loadOrgRefCodes(Integer ipOrg, String refTypeCode, ArrayList list) {
		DBAction action = null;
		try {
			action = new DBAction();
			ArrayList<OrgReferenceCodeComboBean> codes = new OrgReferenceCodeManager().selectOrgReferenceCodeCombo(action, ipOrg, null, refTypeCode, null, true, null);
			list.clear();
			list.addAll(codes);
			return null;
		} catch (Exception e) {
			log.error("Unable to load reference codes " + refTypeCode + ": " + e, e);
			return errors("error.process.load");
		} finally {
			if (action != null) {
				action.disconnect();
			}
		}
	}

	/**
	 * Relates two codes of the organisation (e.g. a subcategory under its category).
	 */
	public static void createOrgRltshp(DBAction action, Integer ipOrg, String refRltshpTypeCode, String parentRefTypeCode, String parentRefCode, String childRefTypeCode,
			String childRefCode) throws Exception {
		PreparedStatement ps = action.prepareStatement("INSERT INTO OrgReferenceCodeRltshp (IpOrg, RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode)"
				+ " VALUES (?, ?, ?, ?, ?, ?)");
		try {
			ps.setInt(1, ipOrg.intValue());
			ps.setString(2, refRltshpTypeCode);
			ps.setString(3, parentRefTypeCode);
			ps.setString(4, parentRefCode);
			ps.setString(5, childRefTypeCode);
			ps.setString(6, childRefCode);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/**
	 * Removes the relationship between two codes of the organisation.
	 */
	public static void removeOrgRltshp(DBAction action, Integer ipOrg, String refRltshpTypeCode, String parentRefTypeCode, String parentRefCode, String childRefTypeCode,
			String childRefCode) throws Exception {
		PreparedStatement ps = action.prepareStatement("DELETE FROM OrgReferenceCodeRltshp WHERE IpOrg = ? AND RefRltshpTypeCode = ? AND ParentRefTypeCode = ? AND ParentRefCode = ?"
				+ " AND ChildRefTypeCode = ? AND ChildRefCode = ?");
		try {
			ps.setInt(1, ipOrg.intValue());
			ps.setString(2, refRltshpTypeCode);
			ps.setString(3, parentRefTypeCode);
			ps.setString(4, parentRefCode);
			ps.setString(5, childRefTypeCode);
			ps.setString(6, childRefCode);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	/**
	 * Creates a view or field category of the organisation from the descriptions given, puts its
	 * code in the form (refCodeKey) and adds its description to the form's list.
	 */
	public static ActionErrors saveViewCat(RefCodeForm form, Integer ipOrg, String shortDescription, String longDescription, String refTypeCode) {
		DBAction action = null;
		try {
			action = new DBAction();
			String code = createOrgRefCode(action, ipOrg, null, refTypeCode, shortDescription, longDescription);
			action.commit();
			form.setRefCodeKey(code);
			if (form.getRefList() == null) {
				form.setRefList(new ArrayList());
			}
			form.getRefList().add(new OrgReferenceCodeDescBean(ipOrg, refTypeCode, FIRST_VERSION, DEFAULT_LANGUAGE, code, shortDescription, longDescription, Integer.valueOf(0)));
			OrgCache.getInstance().refreshCache(action, OrgCache.CacheType.REFCODE);
			return null;
		} catch (Exception e) {
			log.error("Unable to create " + refTypeCode + " " + shortDescription + ": " + e, e);
			return errors("error.process.save");
		} finally {
			if (action != null) {
				action.disconnect();
			}
		}
	}
}
