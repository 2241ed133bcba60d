/*
 * Handles the admin screen for organization reference codes on a Struts request. It loads the
 * session bean, checks that the user may use the ORGREFCODES function, and checks the transaction
 * token. It then branches on the "action" request parameter, and each branch changes the MIForm
 * and calls the admin and reference-code process classes. The form carries state across requests:
 * the selected code (orcub), temporary beans, code lists and key hashes. Branches such as
 * chooseLanguage, addMultiLanguage and addOrgRefCode rely on orcub having been set by an earlier
 * request. Each branch ends by naming a forward, and errors are saved on the request along with a
 * fresh token.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.EntityBean;
import com.brinorix.data.OrgReferenceCodeBean;
import com.brinorix.data.OrgReferenceCodeComboBean;
import com.brinorix.data.OrgReferenceCodeDescBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.util.ViewActionUtils;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.OrgRefCodeProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.Const;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilInteger;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * A single execute method does all the routing, and getCodesForRefType picks the form's code list
 * for a given reference type.
 */
public class MIAdminRefCodesAction extends Action {

	/**
	 * One logger is shared by all instances of the action.
	 */
	static Category logger = org.apache.log4j.Category.getInstance(MIAdminRefCodesAction.class.getName());

	@SuppressWarnings("unchecked")
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		SessionBean sb = null;
		HttpSession session = null;
		String action = null;
		session = request.getSession();

		logger.info("MIAdminRefCodesAction entered");

		sb = (SessionBean) session.getAttribute("SessionData");
		// A missing session bean is replaced with an empty one that is not stored in the session,
		// so the logon check below still has a bean to inspect.
		if (sb == null) {
			sb = new SessionBean();
		}

		// A non-null result is the URL to send the user to. The errors shown there are taken from
		// the session bean.
		String logonUrl = AuthUtil.checkLogonFunction(sb, request, "ORGREFCODES");

		if (logonUrl != null) {
			this.saveErrors(request, sb.getErrors());
			return new ActionForward(logonUrl, false);
		}

		// Rejects a stale or repeated submission. A new token is saved so that the next submit
		// from the re-shown input page can pass this check.
		if (!isTokenValid(request)) {
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
			this.saveErrors(request, errors);
			resetToken(request);
			saveToken(request);
			return new ActionForward(mapping.getInput());
		}

		MIForm mi = (MIForm) form;

		action = request.getParameter("action");

		logger.debug("==> Requested action: " + action);

		if (action.equals("advancedEditor")) {
			try {
				Map<OrgReferenceCodeBean, List<OrgReferenceCodeDescBean>> refCodeList = new HashMap<OrgReferenceCodeBean, List<OrgReferenceCodeDescBean>>();
				Map<String, List<OrgReferenceCodeDescBean>> refCodeToDescsMapping = new HashMap<String, List<OrgReferenceCodeDescBean>>();

				// Search type of "Reference Code" is the default search type, pass "-1" to indicate that
				mi.setSearchType("-1");

				// Split the "subAction" into refCodeType, refCodeName, and refCodeVersion with "|" as the delimiter
				String subAction = mi.getSubAction();
				// The limit of 3 keeps any extra '|' characters in the last part, so "T|NAME|1|x"
				// gives ["T", "NAME", "1|x"]. Fewer than three parts makes the indexing below
				// throw, and the catch then forwards to "failure".
				String[] refCdSearchVars = subAction.split("\\|", 3);
				mi.setRefCodeType(refCdSearchVars[0]);
				mi.setRefCodeName(refCdSearchVars[1]);
				mi.setRefCodeVersion(refCdSearchVars[2]);

				// Load all information about the reference code
				ActionErrors errors = MIAdminProcess.loadRefCodeNameTranslations(mi); // Translations
				// Each loader returns null on success. On errors this branch still forwards to
				// "success", so the page is shown again with the messages.
				if (errors != null) {
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("success");
				}

				errors = MIViewProcess.loadRefCodeUsage(mi, refCdSearchVars[1]); // Usage
				if (errors != null) {
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("success");
				}

				// The combo bean is looked up in the form's map under the reference code name that
				// was just set from subAction.
				errors = MIAdminProcess.loadOrgRefCodeDesc(mi, (OrgReferenceCodeComboBean) mi.getRefCodeComboMap().get(mi.getRefCodeName())); // Descriptions
				if (errors != null) {
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("success");
				}

				errors = MIAdminProcess.loadOrgReferenceCodes(mi, sb.getPersonSearchIpOrg(), refCdSearchVars[1]); // Codes
				if (errors != null) {
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("success");
				}

				// Associate all translations with their code
				for (OrgReferenceCodeDescBean desc : mi.getRefCodeTranslationList()) {
					List<OrgReferenceCodeDescBean> descs = refCodeToDescsMapping.get(desc.getRefCode());
					if (descs == null) {
						descs = new ArrayList<OrgReferenceCodeDescBean>();
						refCodeToDescsMapping.put(desc.getRefCode(), descs);
					}
					descs.add(desc);
				}

				// Map up the code to its list of translations
				for (OrgReferenceCodeBean code : mi.getOrgReferenceCodeList()) {
					List<OrgReferenceCodeDescBean> descs = refCodeToDescsMapping.get(code.getRefCode());
					descs = null != descs ? descs : new ArrayList<OrgReferenceCodeDescBean>();
					refCodeList.put(code, descs);
				}

				mi.setRefCodeList(refCodeList);

				action = "edit";
			} catch (Exception ex) {
				ex.printStackTrace();
				return mapping.findForward("failure");
			}

		} else if (action.equals("save")) {
			ActionErrors errors = OrgRefCodeProcess.saveOrgRefCodes(mi);

			if (errors != null) {
				this.saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}

			// Refresh OrgCache
			try {
				// The cache is refreshed only after the save succeeded. A failed refresh is
				// reported as a generic internal error.
				OrgCache.getInstance().refreshRefCodeCaches();
			} catch (Exception e) {
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.internal"));
				this.saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			// Tells the admin console which section to open when it is shown.
			session.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "ORG_REFERENCE_CODES");
			action = "MIAdminConsole";

		} else if (action.equals("cancelML")) {
			mi.setAdhocMlCodes(null);
			mi.setLanguage(null);
			mi.setTempOrcubML(null);
			action = "success";
		} else if (action.equals("refresh")) {
			action = "success";

		} else if (action.equals("confirmDelete")) {
			// remove from list delete occured in RC Source List
			ArrayList<OrgReferenceCodeComboBean> alReportList = mi.getRCReportRefTypes();
			// The bean is removed from the report-type list before the parent code is deleted.
			// Removal uses the bean's equality.
			alReportList.remove(mi.getOrcub());

			OrgRefCodeProcess.delParentRefCode(mi);
			mi.setOrcub(null);
			action = "success";
		} else if (action.equals("cancelDelete")) {
			action = "success";
		} else if (action.equals("delete")) {
			// delete code(s)
			String[] mods = mi.getOrcChk();
			ActionErrors errors = null;

			if (mods == null || mods.length == 0) {
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.noselection"));
				this.saveErrors(request, errors);
				this.saveToken(request);
				return mapping.findForward("success");
			}

			OrgReferenceCodeComboBean codeBean = null;
			for (int i = 0; i < mods.length; i++) {
				codeBean = (OrgReferenceCodeComboBean) mi.getCodes().get(Integer.valueOf(mods[i]));
				if (codeBean != null) {
					errors = OrgRefCodeProcess.deleteOrgRefCode(mi, codeBean, false);
					// The loop stops at the first error, so selections after it are not processed.
					if (errors != null) {
						this.saveErrors(request, errors);
						saveToken(request);
						return mapping.findForward("failure");
					}
				}
			}

			// Both views are reloaded after a delete: the flag pair (true, false) is the one
			// changeTab uses for the EDIT tab, and (false, true) the one it uses for
			// MULTILANGUAGE.
			errors = MIAdminProcess.reloadCodes(mi, mi.getEditRefCode(), true, false);
			if (errors != null) {
				this.saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			errors = MIAdminProcess.reloadCodes(mi, mi.getEditRefCode(), false, true);
			if (errors != null) {
				this.saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}

			// Clears the selection so the re-shown page has no leftover checkboxes.
			mi.setOrcChk(null);
			action = "success";
		} else if (action.equals("deleteML")) {
			// system remove all ML's for this code
			String[] mods = mi.getOrcChk();
			ActionErrors errors = null;

			if (mods == null || mods.length == 0) {
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.noselection"));
				this.saveErrors(request, errors);
				this.saveToken(request);
				return mapping.findForward("success");
			}

			OrgReferenceCodeComboBean codeBean = null;
			for (int i = 0; i < mods.length; i++) {
				// Unlike "delete", this looks beans up in getAllMlCodes() and passes true to
				// deleteOrgRefCode. Only the MULTILANGUAGE reload follows.
				codeBean = mi.getAllMlCodes().get(Integer.valueOf(mods[i]));
				if (codeBean != null) {
					errors = OrgRefCodeProcess.deleteOrgRefCode(mi, codeBean, true);
					if (errors != null) {
						this.saveErrors(request, errors);
						saveToken(request);
						return mapping.findForward("failure");
					}
				}
			}

			errors = MIAdminProcess.reloadCodes(mi, mi.getEditRefCode(), false, true);
			if (errors != null) {
				this.saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}

			mi.setOrcChk(null);

			action = "success";
		} else if (action.equals("chooseLanguage")) {
			// clean ML list
			mi.setAdhocMlCodes(null);
			// Both key hashes are emptied before they are rebuilt, so keys from a previously
			// chosen language do not linger.
			mi.getMlCodesHash().clear();
			mi.getCodesHash().clear();

			String subAction = request.getParameter("subAction");
			// The form's language changes only when subAction is not blank; otherwise the language
			// chosen earlier is kept.
			if (subAction != null && subAction.trim().length() > 0) {
				mi.setLanguage(subAction);
			}

			if (mi.getLanguage() != null && mi.getLanguage().trim().length() > 0) {
				if (mi.getOrcub() != null) {
					// A duplicate is loaded so that the selected bean itself is not changed by the
					// load.
					OrgReferenceCodeComboBean codeBean = mi.getOrcub().duplicate(); // get clean bean as source
					ActionErrors errors = null;
					String newRCLanguage = null;
					OrgReferenceCodeComboBean adhocMlBean = null;
					errors = MIAdminProcess.loadOrgReferenceCodeDesc(mi, codeBean, true);
					if (errors != null) {
						this.saveErrors(request, errors);
						saveToken(request);
						return mapping.findForward("failure");
					}

					// Load existing ML's and compare against default code's bean
					newRCLanguage = new String();
					adhocMlBean = null;

					for (int i = 0; i < mi.getMlCodes().size(); i++) {
						codeBean = (OrgReferenceCodeComboBean) mi.getMlCodes().get(i);
						// A key is the ref type code joined to the ref code, for example
						// "RPTCATEGORY" + "SALES" gives "RPTCATEGORYSALES". Each key is stored as
						// its own value, so the hash works as a set.
						newRCLanguage = codeBean.getRefTypeCode() + codeBean.getRefCode();
						mi.getMlCodesHash().put(newRCLanguage, newRCLanguage);
					}

					for (int i = 0; i < mi.getCodes().size(); i++) {
						codeBean = (OrgReferenceCodeComboBean) mi.getCodes().get(i);
						newRCLanguage = codeBean.getRefTypeCode() + codeBean.getRefCode();
						mi.getCodesHash().put(newRCLanguage, newRCLanguage);
					}

					// These key sets are views of the form's hashes, so the removeAll below also
					// removes entries from getCodesHash().
					Set<String> setSourceKeys = mi.getCodesHash().keySet();
					Set<String> setTargetKeys = mi.getMlCodesHash().keySet();

					ArrayList<OrgReferenceCodeComboBean> alSourceKeys = null;
					ArrayList<OrgReferenceCodeComboBean> alClonessetSourceKeys = null;

					// When the language has no entries, copies of every code are added. Otherwise
					// copies of only the codes still in the reduced key set are added. Equal key
					// sets add nothing.
					if (!setSourceKeys.isEmpty()) {
						if (setSourceKeys != null && !setSourceKeys.isEmpty() && setTargetKeys != null && setTargetKeys.isEmpty()) {
							// source available but target nothing, add all
							for (int i = 0; i < mi.getCodes().size(); i++) {
								codeBean = (OrgReferenceCodeComboBean) mi.getCodes().get(i);
								adhocMlBean = codeBean.duplicate();
								mi.getAdhocMlCodes().add(adhocMlBean);
							}
						} else if (!setSourceKeys.equals(setTargetKeys)) {
							// For source keys {A, B, C} and target keys {A}, the set becomes {B,
							// C}, and copies of the B and C beans are added to the ad hoc list.
							setSourceKeys.removeAll(setTargetKeys); // only new added MLs
							alSourceKeys = null;
							for (int i = 0; i < mi.getCodes().size(); i++) {
								codeBean = (OrgReferenceCodeComboBean) mi.getCodes().get(i);
								if (setSourceKeys.contains(codeBean.getRefTypeCode() + codeBean.getRefCode())) {
									mi.getAdhocMlCodes().add(codeBean.duplicate());
								}
							}
						}
					}

				}
			}
			action = "success";
		} else if (action.equals("setRcub")) {
			// Clears the temporary beans and the language left over from a previously selected
			// code.
			mi.setTempOrcub(null);
			mi.setTempOrcubML(null);
			mi.setAdhocMlCodes(null);
			mi.setLanguage(null);

			String subAction = request.getParameter("subAction");
			Iterator<OrgReferenceCodeComboBean> iter = null;
			OrgReferenceCodeComboBean codeBean = null;
			OrgReferenceCodeComboBean searchBean = null;
			if (subAction != null && subAction.trim().length() > 0) {
				// subAction has the form "TYPE|CODE" and is split at the first '|'. For example,
				// "RPTCATEGORY|SALES" sets the type to RPTCATEGORY and the code to SALES.
				int i = subAction.indexOf("|");
				String refTypeCode = subAction.substring(0, i);
				String refCode = subAction.substring(i + 1);
				mi.setEditRefTypeCode(refTypeCode);
				mi.setEditRefCode(refCode);

				// The list comes from the form and depends on the type. getCodesForRefType returns
				// null for any type other than its six named ones.
				iter = getCodesForRefType(mi, refTypeCode).iterator();
				while (iter.hasNext()) {
					searchBean = iter.next();
					if (searchBean.getRefCode().equals(refCode)) {
						codeBean = searchBean;
						break;
					}
				}

				if (codeBean != null) {
					ActionErrors errors = MIAdminProcess.loadOrgReferenceCodeDesc(mi, codeBean, false);
					if (errors != null) {
						this.saveErrors(request, errors);
						saveToken(request);
						return mapping.findForward("failure");
					}
					codeBean = null;

					if (mi.getCodes() != null && mi.getCodes().size() > 0) {
						for (int j = 0; j < mi.getCodes().size(); j++) {
							codeBean = (OrgReferenceCodeComboBean) mi.getCodes().get(j);
							// compareTo ignores scale, so 0.00 counts as zero. Every code writes
							// to the same key (edit type + edit code), so one code with a non-zero
							// low or high value is enough to mark it "TRUE".
							if (codeBean.getRefLowValue().compareTo(new BigDecimal("0")) != 0 || codeBean.getRefHighValue().compareTo(new BigDecimal("0")) != 0) {
								String rcubByLang = mi.getEditRefTypeCode() + mi.getEditRefCode();
								mi.getCheckToggleStatus().put(rcubByLang, "TRUE");
							}
						}
					}
				}

				// set default tab
				mi.setRefTab("EDIT");
			}

			action = "success";
		} else if (action.equals("changeTab")) {
			// Each tab reloads only its own data. The USAGE tab loads report field templates only
			// for REPORTREFTYPE codes while a code is selected.
			mi.setOrcChk(null); // clear check box selection

			if ("USAGE".equals(mi.getRefTab())) {
				if ("REPORTREFTYPE".equals(mi.getEditRefTypeCode())) {
					if (mi.getOrcub() != null) {
						ActionErrors errors = MIAdminProcess.loadReportFieldTemplatesByRefTypeCode(mi, mi.getOrcub());
						if (errors != null) {
							this.saveErrors(request, errors);
							saveToken(request);
							return mapping.findForward("failure");
						}
					}
				}
			} else if ("MULTILANGUAGE".equals(mi.getRefTab())) {
				ActionErrors errors = MIAdminProcess.reloadCodes(mi, mi.getEditRefCode(), false, true);
				if (errors != null) {
					this.saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("failure");
				}
			} else if ("EDIT".equals(mi.getRefTab())) {
				ActionErrors errors = MIAdminProcess.reloadCodes(mi, mi.getEditRefCode(), true, false);
				if (errors != null) {
					this.saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("failure");
				}
			}
			action = "success";
		} else if (action.equals("saveML")) {

			if (mi.getLanguage() != null && mi.getLanguage() != null && mi.getLanguage().trim().length() == 0) {

			}

			// save
			ActionErrors errors = OrgRefCodeProcess.saveOrgRefCodeDesc(mi, true);
			if (errors != null) {
				this.saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}

			errors = MIAdminProcess.reloadCodes(mi, mi.getEditRefCode(), false, false);
			if (errors != null) {
				this.saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			errors = MIAdminProcess.reloadCodes(mi, mi.getEditRefCode(), false, true);
			if (errors != null) {
				this.saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}

			mi.setAdhocMlCodes(null);
			mi.setTempOrcubML(null);

			action = "MIAdminRefCodeManager";

		} else if (action.equals("addMultiLanguage")) {
			// The copy of the selected code is flagged with the EBC_INSERT change status, and the
			// selected code itself is left as it was.
			mi.setTempOrcubML(mi.getOrcub().duplicate());
			mi.getTempOrcubML().setEBChangeStat(EntityBean.EBC_INSERT);

			action = "success";
		} else if (action.equals("addOrgRefCode")) {
			// The new code takes its org, type and language from the selected code. Its other
			// fields keep the bean's defaults.
			OrgReferenceCodeComboBean code = new OrgReferenceCodeComboBean();
			code.setIpOrg(mi.getOrcub().getIpOrg());
			code.setRefTypeCode(mi.getOrcub().getRefTypeCode());
			code.setLanguageCode(mi.getOrcub().getLanguageCode());

			mi.setTempOrcub(code);

			action = "success";
		} else if (action.equals("cancel")) {
			mi.setTempOrcub(null);
			session.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "ORG_REFERENCE_CODES");
			action = "MIAdminConsole";
		} else if (action.equals("newCode")) {
			OrgReferenceCodeComboBean code = new OrgReferenceCodeComboBean();
			// The reference type for the new code comes straight from the subAction parameter.
			code.setRefTypeCode(request.getParameter("subAction"));
			mi.setOrcub(code);

			action = "success";
		} else if (action.equals("cancelNewCode")) {
			mi.setOrcub(null);
			action = "success";
		} else if (action.equals("saveNewCode")) {
			// The selected bean is kept in a local because orcub is cleared at the end of this
			// branch, and its type is needed for the reload.
			OrgReferenceCodeComboBean rcb = mi.getOrcub();
			ActionErrors errors = MIAdminProcess.createRefCode(mi);
			if (errors != null) {
				this.saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}

			// Reload the cached codes for this reference type
			ArrayList<OrgReferenceCodeComboBean> list = getCodesForRefType(mi, rcb.getRefTypeCode());
			// The form's own list for this type is passed in, so the codes are reloaded into the
			// list the page reads.
			errors = OrgRefCodeProcess.loadOrgRefCodes(mi.getIpOrg(), rcb.getRefTypeCode(), list);
			if (errors != null) {
				this.saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}

			mi.setOrcub(null);
			action = "success";

		} else if ("openView".equals(action)) {
			// A subAction that cannot be parsed falls back to Const.ZERO. The view helper returns
			// the name of the next forward.
			Integer viewKey = UtilInteger.TryParse(mi.getSubAction(), Const.ZERO);
			try {
				action = ViewActionUtils.viewDataSourceView(viewKey, sb, mi);
			} catch (ActionErrorsException e) {
				this.saveErrors(request, e.getErrors());
				saveToken(request);
				return mapping.findForward("failure");
			}

		}

		// Every path that reaches this point saves a new token before forwarding.
		saveToken(request);
		logger.info("MIAdminRefCodesAction exiting with action: " + action);

		// For an action that none of the branches matches, the request value itself is used as the
		// forward name.
		return mapping.findForward(action);

	}

	/**
	 * Returns a list of <code>OrgReferenceCodeComboBean</code> entries for specific Reference Code Type
	 * 
	 * @param mi
	 * @param refTypeCode
	 */
	private ArrayList<OrgReferenceCodeComboBean> getCodesForRefType(MIForm mi, String refTypeCode) {
		// Returns the form's own list for the six named reference types, and null for any other
		// type, including a null type.
		ArrayList<OrgReferenceCodeComboBean> list = null;
		if ("REPORTREFTYPE".equals(refTypeCode)) {
			list = mi.getRCReportRefTypes();
		} else if ("FILTERREFTYPE".equals(refTypeCode)) {
			list = mi.getRCFilterRefTypes();
		} else if ("RPTCATEGORY".equals(refTypeCode)) {
			list = mi.getRCCategories();
		} else if ("RPTSUBCATEGORY".equals(refTypeCode)) {
			list = mi.getRCSubCategories();
		} else if ("VIEWCATEGORY".equals(refTypeCode)) {
			list = mi.getRCViewCategories();
		} else if ("DYNAMICFILTER".equals(refTypeCode)) {
			list = mi.getRCDynamicFilters();
		}
		return list;
	}
}
