/*
 * Ajax handler that returns an HTML fragment for the compatible data source chooser. From the
 * form's data source map it keeps each source that is not the view's current one, whose pool is
 * not UNAVAILABLE, and whose database type matches the current source's type. The remaining
 * sources are sorted by name and written as a select list, with the form's searchSourceId
 * preselected and its description used as the help icon's title. A hidden compat flag tells the
 * page whether any source qualified.
 */
package com.brinorix.mi.web.action;

import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.pool.DBType;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.UtilString;
import com.brinorix.web.action.AjaxAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * The <code>AjaxAction</code> that fills the compatible data source combo box.
 */
public final class MIViewSummaryAjaxAction extends AjaxAction
{
	private static final Logger log = Logger.getLogger(MIViewSummaryAjaxAction.class);


	/**
	 * @return true.
	 */
	protected boolean checkLogon()
	{
		return true;
	}
	
	/**
	 * @return MIREPORT, the function to be used for the action.
	 * @see com.brinorix.web.action.AjaxAction#checkLogonFunction()
	 */
	protected String checkLogonFunction()
	{
		return "MIREPORT";
	}
	
	/**
	 * @see com.brinorix.web.action.AjaxAction#runAction(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected AjaxResult runAction(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		MIForm miForm = (MIForm)form;
		Integer searchSourceId = miForm.getRvb().getSourceId();
		//build a list containing all compatible report view source beans. 
		Map mapCompatible = new HashMap();
		Integer sourceId;
		DBType dbType;
		DBType sourceDbType;
		DBConnectionManager dbcm = DBConnectionManager.getInstance();
		// The current source's database type is the reference. A failure here propagates out of
		// runAction, unlike the per-source lookup below, which only skips that source.
		dbType = dbcm.getDbType(searchSourceId);
		ReportViewSourceBean rvsb = null;
		for(Iterator i=miForm.getDataSourceList().values().iterator();
				i.hasNext();)
		{
			rvsb = (ReportViewSourceBean)i.next();
			
			sourceId = rvsb.getSourceId();
			//not the currently selected db
			if(sourceId.equals(searchSourceId))
			{
				continue;
			}
			
			if(dbcm.getStatus(sourceId) == DBConnectionManager.PoolStatus.UNAVAILABLE)
			{
				continue;
			}
			
			// A source whose type cannot be read is logged and left out, so the request does not
			// fail.
			try
			{
				sourceDbType = dbcm.getDbType(rvsb.getSourceId());
			}
			catch(Exception e)
			{
				log.warn("Error: " + e, e);
				continue;
			}
			
			if(sourceDbType != dbType)
			{
				continue;
			}
			
			// Keying the map by source id keeps one bean per id.
			mapCompatible.put(rvsb.getSourceId(), rvsb);
		}
		
		List list = new ArrayList(mapCompatible.values());
	    UtilComparator comparator = 
	    		new UtilComparator("SourceName");
	    comparator.setCaseSensitive(false);
	    // The list is sorted case-insensitively by SourceName, so the options appear in name
	    // order.
	    Collections.sort(list, comparator);
	    
		StringBuilder sb = new StringBuilder();
		if(list.size() > 0)
		{
			
			sb.append("<table border=\"0\" cellpadding=\"0" +
					"\" cellspacing=\"0\"><tr><td>");
			sb.append("<select class=\"i4med2box\" " +
					"name=\"searchSourceId\" onchange=\"changeSource" +
					"(this.options[this.selectedIndex]);\">");
			
			String sourceDesc=null;
			for(Iterator i=list.iterator(); i.hasNext();)
			{
				ReportViewSourceBean rvsb2 = (ReportViewSourceBean)i.next();
				sb.append("<option value=\"").append(rvsb2.getSourceId()).
					append("\"");
				// The option matching the form's searchSourceId is preselected, and its
				// description becomes the help icon's title; if none matches, the title stays
				// empty.
				if(rvsb2.getSourceId().equals(miForm.getSearchSourceId()))
				{
					sb.append(" selected=\"selected\"");
					sourceDesc = rvsb2.getSourceDescription(); 
				} 
				
	            // Source names and the description are escaped for an XML attribute before they
	            // are written into the markup.
	            sb.append(">").append(UtilString.escapeText(rvsb2.
	      					  getSourceName(), "xmlattr")).append("</option>\n");
			}            

			sb.append("</select>");
			sb.append("</td><td>&nbsp;");
			sb.append("<img src=\"images/icon_help.gif\" name=\"sourceImg" +
			"\" id=\"sourceImg\" border=\"0\" title=\"");
			
			if(sourceDesc != null)
			{
				sb.append(UtilString.escapeText(sourceDesc, "xmlattr"));
			}

			sb.append("\" /></td></tr></table>");
			// The hidden compat input, TRUE here and FALSE below, lets the page tell whether a
			// compatible source exists.
			sb.append("<input type=\"hidden\" value=\"TRUE\" id=\"compat\">");
		}
		else 
		{
			// With no compatible source, the localized message is returned in place of a select
			// list.
			sb.append(UtilString.getResourceString(
								"mi.text.datasource.nocompatible"));
			sb.append("<input type=\"hidden\" value=\"FALSE\" id=\"compat\">");
		}
		return AjaxResult.createResult(sb.toString(), "text/html");
	}
}
