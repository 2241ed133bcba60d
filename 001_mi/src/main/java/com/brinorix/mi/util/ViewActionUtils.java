package com.brinorix.mi.util;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;

import org.apache.struts.action.ActionErrors;

/**
 * Helpers for actions that open views.
 */
public class ViewActionUtils
{
	private ViewActionUtils()
	{
	}

	/**
	 * Loads a view of a data source into the form and picks the page it opens on: the summary of
	 * an open view, else the editor of its kind (drag and drop, SQL, fields).
	 *
	 * @param viewId the view
	 * @param session the user's session
	 * @param form the form the view is loaded into
	 * @return the name of the forward to the page
	 * @throws ActionErrorsException when the view cannot be loaded
	 */
	public static String viewDataSourceView(Integer viewId, SessionBean session, MIForm form) throws ActionErrorsException
	{
		form.setViewElements(null);
		form.setViewSQL(null);
		ActionErrors errors = MIViewProcess.loadView(null, null, form, viewId);
		if (errors != null)
			throw new ActionErrorsException(errors);
		if ("OPEN".equals(form.getRvb().getViewStatusCode()))
			return "MIViewSummary";
		if ("DRAGANDDROP".equals(form.getRvb().getViewTypeCode()))
			return "MIViewDrag";
		if ("FREEHANDSQL".equals(form.getRvb().getViewTypeCode()))
			return "MIViewSQL";
		return "MIViewFields";
	}
}
