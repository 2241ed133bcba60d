package com.brinorix.mi.web.action;

import com.brinorix.mi.web.form.MIForm;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * The navigation entries of the toolbar and menus. action=NavViewBrowse opens the browse page on
 * the content its subAction names: "TYPE" or "TYPE|FILTER", a SearchContext item type and content
 * filter (e.g. DISCUSSIONGROUPS, ALL|FAVOURITES). Any other action is the name of a forward.
 */
public final class MINavigationAction extends Action {

	private static Logger logger = Logger.getLogger(MINavigationAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		logger.info("MINavigationAction entered");
		String action = request.getParameter("action");
		logger.debug("==> Requested action: " + action);

		if ("NavViewBrowse".equals(action)) {
			MIForm miForm = (MIForm) form;
			String subAction = request.getParameter("subAction");
			String searchType = subAction;
			String contentFilter = null;
			if (subAction != null && subAction.indexOf('|') >= 0) {
				searchType = subAction.substring(0, subAction.indexOf('|'));
				contentFilter = subAction.substring(subAction.indexOf('|') + 1);
			}
			// The browse entry starts its search from these.
			miForm.setNavigationSearchType(searchType);
			miForm.setNavigationContentFilter(contentFilter);
			logger.info("MINavigationAction exiting to the browse entry");
			return new ActionForward("/MIBrowseEntry.i4");
		}

		logger.info("MINavigationAction exiting with action: " + action);
		return mapping.findForward(action);
	}
}
