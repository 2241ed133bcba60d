/*
 * Serves the tag manager's ajax calls by editing a map of tags held on a form bean in the session,
 * creating new tags for the user's organisation, or returning that organisation's tags as JSON.
 * The form bean is found in the session under the "formName" parameter, and the map is read from
 * its "beanName" property through PropertyUtils, so the page must have put that form in the
 * session first. Most requests end with a redirect back to the tag manager page that carries the
 * form, bean and style parameters. Only "createTag" answers with JSON.
 */
package com.brinorix.mi.web.action;

import com.brinorix.content.process.ContentTagProcess;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.OrgCache;
import com.brinorix.web.action.AjaxAction;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class MITagManagerAjaxAction extends AjaxAction {
	
	private static final Logger logger = Logger.getLogger(MITagManagerAjaxAction.class);	

	/**
	 * Both overrides configure the AjaxAction base: a logon is demanded, and "MIREPORT" is the
	 * same function code the timeline actions pass to AuthUtil.checkLogonFunction.
	 */
	@Override
	protected boolean checkLogon() { return true; }
	
	@Override
	protected String checkLogonFunction() {
		return "MIREPORT";
	}

	@Override
	protected AjaxResult runAction(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		ActionErrors errors = null;
		
		//---------------------------
		// Initial setup
		//---------------------------
		HttpSession session = request.getSession();

		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
		String action = request.getParameter("action");
		
		logger.debug("==> Requested action: " + action);		
		
		// The query string is built onto this path; for example formName "TagForm", beanName
		// "tags" and style "compact" give
		// "/includes/TagManager.jsp?form=TagForm&bean=tags&style=compact".
		String redirectUrl = "/includes/TagManager.jsp";
		
		String formKey = request.getParameter("formName");
		Object formBean = session.getAttribute(formKey);
		
		String beanName = request.getParameter("beanName");
		
		//Handle the parameters for redirecting back to the tag manager
		if (formKey != null) {
			redirectUrl += "?form=" + URLEncoder.encode(formKey, "UTF-8");
			// The bean name is only added after a form key, so a beanName sent without formName is
			// dropped from the redirect.
			if (beanName != null) {
				redirectUrl += "&bean=" + URLEncoder.encode(beanName, "UTF-8");
			}
		}
		String style = request.getParameter("style");
		if (style!= null && style.trim().length() > 0) {
			// The separator depends on whether formKey already opened the query string; with no
			// form key, style becomes the first parameter after "?".
			if (formKey != null) {
				redirectUrl += "&";
			} else {
				redirectUrl += "?";
			}			
			redirectUrl += "style=" + URLEncoder.encode(style, "UTF-8");
		}
		
		Map<String, RefCodeUtilBean> model = null;
		// The model stays null unless the form is in the session and a bean name is given;
		// "removeTag" and "addTag" below work on this model, so they need both.
		if (formBean != null && beanName != null ) {
			model = (Map<String, RefCodeUtilBean>) PropertyUtils.getProperty(formBean, beanName);
		}

		// No action, just return to the tag manager.
		if (action == null) {
			return AjaxResult.createRedirect(redirectUrl, false);
		} else if ("removeTag".equals(action)) {
			String tagCode = request.getParameter("code");
			// The map is keyed by tag code, so removing a code that is not present leaves the map
			// unchanged.
			model.remove(tagCode);
		} else if ("addTag".equals(action)) {
			String tagCode = request.getParameter("code");
			
			// The tag is looked up among the organisation's "TAG" reference codes; an unknown code
			// yields null and nothing is added, while a code already present is replaced.
			RefCodeUtilBean tag = OrgCache.getInstance().getOrgRefCode(sessionBean.getPersonSearchIpOrg(), 
					"TAG", tagCode);
			
			if (tag != null) {
				model.put(tagCode, tag);
			}
		} else if ("insertTag".equals(action)) {
			String desc = request.getParameter("desc");
			if (desc == null || desc.trim().length() == 0) {
				// A blank description is saved as a request error, and a new token is saved before
				// the tag manager is shown again.
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.missing.field"));
				saveErrors(request, errors);
				saveToken(request);
				return AjaxResult.createRedirect(redirectUrl, false);
			}
			// The returned code is not used here; the redirect at the end reloads the tag manager
			// page.
			ContentTagProcess.createTag(null, sessionBean.getPersonSearchIpOrg(), desc);
			
		} else if ("createTag".equals(action)) {
			String desc = request.getParameter("desc");
			if (desc == null || desc.trim().length() == 0) {
				// Unlike "insertTag", a blank description here is thrown as ActionErrorsException
				// instead of being saved on the request.
				throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.missing.field"));
			}
			String code = ContentTagProcess.createTag(null, sessionBean.getPersonSearchIpOrg(), desc);
			
			JSONObject json = new JSONObject();
			json.put("code", code);
			
			//Reload the tags and return them in the ajax response as json.
			List<RefCodeUtilBean> tags = OrgCache.getInstance().getOrgRefCodes(sessionBean.getPersonSearchIpOrg(), "TAG");
			List<Map<String, String>> tagList = null;
			if (tags != null) {
				tagList = new ArrayList<Map<String, String>>();
				
				Map<String, String> tag = null;
				for (RefCodeUtilBean loadTag : tags) {
					tag = new HashMap<String, String>();
					tag.put("code", loadTag.getValue2());
					tag.put("description", loadTag.getValue3());
					tagList.add(tag);
				}
			}
			
			json.put("availableTags", tagList);
			// The reply has the shape {"code": new code, "availableTags": [{"code": ...,
			// "description": ...}, ...]}.
			return AjaxResult.createResult(json.toString(), "application/json");
		}

		// "removeTag", "addTag", a successful "insertTag" and any unrecognised action all end with
		// this redirect.
		return AjaxResult.createRedirect(redirectUrl, false);
	}

}
