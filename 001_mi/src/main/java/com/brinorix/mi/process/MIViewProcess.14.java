package com.brinorix.mi.process;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ViewElementWrapperBean;
import com.brinorix.mi.util.CustomFunction;
import com.brinorix.mi.util.CustomFunctionList;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.pool.JDBCInfo;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.UtilString;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Static helpers that build the HTML for the view builder's field list, with each folder's open or
 * closed state read from the form's originToggle map.
 */
public class MIViewProcess
{
	// Logging reference
	private static final Logger D = Logger.getLogger(MIViewProcess.class);


	/**
	 * Generate the HTML for the list of fields that are available to add to a view.
	 * 
	 * @param form The *MIForm instance for the view we are dealing with.
	 * @return String containing the HTML for the list of unattached fields.
	 */
	public static String generateUnattachedFieldListForAjax(MIForm form)
	{
		D.debug("Entering generateUnattachedFieldListForAjax");

		// This will store the *Beans by folder name
		TreeMap groups = new TreeMap();

		// This will store the beans in order to be placed in the display
		ArrayList unattachedFields = form.getAvailableFields();

		// Create the return element
		StringBuffer html = new StringBuffer();

		// Free-hand SQL, table or view, procedure and third-party views each produce exactly one
		// group. Any other type, including CUBE, falls through to per-sub-view grouping below.
		if ("FREEHANDSQL".equals(form.getRvb().getViewTypeCode()))
		{
			// If the view is free-hand SQL, all fields go into a single "Columns" group,
			// filtered by the search text if one is given
			if ((form.getSearchText() != null) &&
				(form.getSearchText().trim().length() > 0))
			{
				// The search is a case-insensitive substring match on the short description. A
				// search text that is all whitespace counts as no search.
				String searchString = form.getSearchText().trim().toLowerCase();
				ArrayList matchingFields = new ArrayList();
				for (Iterator iterFields = unattachedFields.iterator(); iterFields.hasNext();)
				{
					ReportFieldTemplateBean fieldBean = (ReportFieldTemplateBean)iterFields.next();
					if (fieldBean.getShortDescription().toLowerCase().contains(searchString))
					{
						matchingFields.add(fieldBean);
					}
				}
				// The fixed id -1 yields element ids such as "origin-1". The group is added even
				// when no field matches, so an empty folder is still shown.
				groups.put("Columns|-1", matchingFields);
			}
			else
			{
				// The group gets a shallow copy, so later changes to it do not touch the form's
				// available-field list.
				groups.put("Columns|-1", (ArrayList)unattachedFields.clone());
			}
		}

		else if ("TABLE".equals(form.getRvb().getViewTypeCode())
            || "VIEW".equals(form.getRvb().getViewTypeCode()))
		{
			// If the view is a table, all of the fields go into a single group named the same as
            // the table
            groups.put(form.getRvb().getViewName() + "|" + form.getRvb().getViewId(), (ArrayList)unattachedFields.clone());
		}

		else if ("PROCEDURE".equals(form.getRvb().getViewTypeCode()))
		{// If the view is a stored procedure, all fields go into a single group, filtered by the search text if one is given
			if ((form.getSearchText() != null) &&
				(form.getSearchText().trim().length() > 0))
			{
				String searchString = form.getSearchText().trim().toLowerCase();
				ArrayList matchingFields = new ArrayList();
				for (Iterator iterFields = unattachedFields.iterator(); iterFields.hasNext();)
				{
					ReportFieldTemplateBean fieldBean = (ReportFieldTemplateBean)iterFields.next();
					if (fieldBean.getShortDescription().toLowerCase().contains(searchString))
					{
						matchingFields.add(fieldBean);
					}
				}
				// The procedure and third-party groups both use id -2. Only one of these branches
				// runs per call, so the ids never collide.
				groups.put("Stored Procedure|-2", matchingFields);
			}
			else
			{
				groups.put("Stored Procedure|-2",
					(ArrayList)unattachedFields.clone());
			}
		}
		else if ("THIRDPARTY".equals(form.getRvb().getViewTypeCode()))
		{// If the view is 3rd-party
			if ((form.getSearchText() != null) &&
				(form.getSearchText().trim().length() > 0))
			{
				String searchString = form.getSearchText().trim().toLowerCase();
				ArrayList matchingFields = new ArrayList();
				for (Iterator iterFields = unattachedFields.iterator(); iterFields.hasNext();)
				{
					ReportFieldTemplateBean fieldBean = (ReportFieldTemplateBean)iterFields.next();
					if (fieldBean.getShortDescription().toLowerCase().contains(searchString))
					{
						matchingFields.add(fieldBean);
					}
				}
				groups.put(UtilString.getResourceString("mi.text.thirdparty") + "|-2", matchingFields);
			}
			else
			{
				// A copy made with the constructor, equivalent to the clone used in the other
				// branches.
				groups.put(UtilString.getResourceString("mi.text.thirdparty") + "|-2",
					new ArrayList(unattachedFields));
			}
		}
		else
		{
			// The view is based on a view or something else so place the fields into groups based
            // on their original source
			// Create the search string if available
			String searchString = null;
			if ((form.getSearchText() != null) &&
				(form.getSearchText().trim().length() > 0))
			{
				// Null here means no filtering. Each field is tested against it inside the loop.
				searchString = form.getSearchText().trim().toLowerCase();
			}

			// Go through all of the available fields and insert them into the groupings
			
			for (Iterator iterFields = unattachedFields.iterator(); iterFields.hasNext();)
			{
				ReportFieldTemplateBean fieldBean = (ReportFieldTemplateBean)iterFields.next();

				// Need to check the subView ID's to determine which view from which the field
                // originates
                
				ReportViewBean subView = null;
				// The view elements map is keyed by the sub-view id as a string. A field whose
				// sub-view has no entry is silently left out of every group.
				ViewElementWrapperBean wrapper = (ViewElementWrapperBean)form.getViewElements().get(fieldBean.getSubViewId().toString());

				if (wrapper != null)
				{
					subView = wrapper.getReportView();

					// check if a search filter has been applied
					if (searchString != null &&
						!fieldBean.getShortDescription().toLowerCase().contains(searchString))
					{
						// text from this field does not match, SKIP it
						continue;
					}

					// A group is created on its first matching field. Unlike the single-group
					// branches, a search that matches nothing in a sub-view leaves no folder for
					// it.
					if (groups.get(subView.getViewDescription() + "|" + subView.getViewId()) == null)
					{
						groups.put(subView.getViewDescription() + "|" + subView.getViewId(),
							new ArrayList());
					}

					((ArrayList)groups.get(subView.getViewDescription() + "|" + subView.getViewId())).add(
						fieldBean);
				}
			}
		}

		// Go through the groups and display them in the return HTML
		for (Iterator iter = groups.keySet().iterator(); iter.hasNext();)
		{
			String origin = (String)iter.next();

			// The split uses lastIndexOf, so a name that itself contains "|" stays whole. For
			// example, "Sales|Region|12" gives originId "12" and originName "Sales|Region".
			int iCut = origin.lastIndexOf("|");
			String originId = origin.substring(iCut + 1, origin.length());
			String originName = origin.substring(0, iCut);
			int iTotalWidth = 0;

			//Master container: keeps track of closed/opened status of all views/groups
			html.append("<div class=\"i4OriginContainer\" style=\"white-space: nowrap;\" id=\"origin").append(
				originId).append("\">\n");
			html.append("    <input type=\"hidden\" id=\"origin").append(originId).append(
				"Status\" name=\"originToggle(").append(originId).append(")\" value=\"");

			// A missing toggle entry counts as closed, so every folder starts collapsed.
			if ((form.getOriginToggle().get(originId) == null) ||
				form.getOriginToggle().get(originId).equals("closed"))
			{
				html.append("closed");
			}
			else
			{
				html.append("open");
			}

			html.append("\">");

			// The folder's contents are rendered now only when its state is exactly "open". Every
			// other folder gets a lazy placeholder that the client fills in later.
			if ((form.getOriginToggle().get(originId) != null) &&
				form.getOriginToggle().get(originId).equals("open"))
			{
				// only generate the markup if it is needed
				// if not, generate lazy loading elements
				html.append(generateUnattachedFieldListForCategory(form, originName));

				// Closes the i4OriginContainer div opened above. The category markup sits inside
				// it.
				html.append("</div>\n");
			}
			else
			{
				// don't make this one visible
				html.append(
					"    <input type=\"hidden\" id=\"origin").append(
					originId).append("Loaded\" name=\"originToggle(").append(
					originId).append(")\" value=\"false\" />");

				html.append("    <div>\n");
				// The full "name|id" key is first made into a JavaScript string and then
				// XML-escaped. The attribute is decoded as markup before the script runs, so this
				// order must hold.
				html.append("        <a href=\"").append(
					UtilString.xmlEscape(
						"javascript:toggleFolderAjax('" + UtilString.convertToJavaScriptString(origin, false) +
						"');", true)).append("\">");
				html.append("<img src=\"images/viewbuilder/");

				// collapsed/expanded div
				if ((form.getOriginToggle().get(originId) == null) ||
					form.getOriginToggle().get(originId).equals("closed"))
				{
					html.append("expand");
				}
				else
				{
					html.append("collaps");
				}

				html.append(".gif\" border=\"0\" id=\"origin").append(
					originId).append("Toggle\"></a>\n");
				html.append("        <img src=\"images/");

				// folder icon
				if ((form.getOriginToggle().get(originId) == null) ||
					form.getOriginToggle().get(originId).equals("closed"))
				{
					html.append("icon_folder_closed");
				}
				else
				{
					html.append("icon_folder_open");
				}

				html.append(".png\" border=\"0\" id=\"origin").append(
					originId).append("Folder\">\n");

				// the title of the folder
				html.append("        ").append(UtilString.makeHtmlSafe(originName)).append("\n");
				html.append("    </div>\n");
				html.append("</div>\n");
			}
		}

		// Add the calculated fields and the free-hand SQL builders, if the view is not a free-hand
        // SQL view

		String viewTypeCode = form.getRvb().getViewTypeCode();

		// The calculated-field folders are left out for these four types. Unlike the checks above,
		// this calls equals on the code itself, so the view type code must not be null here.
		if (!viewTypeCode.equals("FREEHANDSQL")
				&& !viewTypeCode.equals("PROCEDURE")
				&& !viewTypeCode.equals("CUBE")
				&& !viewTypeCode.equals("THIRDPARTY"))
		{
			// The variable is reused for each sub-folder and overwritten further down. The outer
			// folder's state is kept separately below.
			boolean expanded;
			html.append("<div class=\"i4StaticContainer\" id=\"originCalculatedFields\">\n");
			html.append("    <input type=\"hidden\" id=\"originCalculatedFieldsStatus\" name=\"originToggle(originCalculatedFields)\" value=\"");

			if ((form.getOriginToggle().get("originCalculatedFields") == null) ||
				"closed".equals(form.getOriginToggle().get("originCalculatedFields")))
			{
				expanded = false;
				html.append("closed");
			}
			else
			{
				expanded = true;
				html.append("open");
			}

			// Open state of the calculated fields folder, which shows or hides its sub-folders
			boolean calcFieldsExpanded = expanded;

			html.append("\">");
			html.append("    <div>\n");

			html.append("        <a href=\"javascript:toggleFolder('originCalculatedFields');\">");
			html.append("<img src=\"images/viewbuilder/");

			// collapsed/expanded
			if (expanded)
			{
				html.append("collaps");
			}
			else
			{
				html.append("expand");
			}

			html.append(".gif\" border=\"0\" id=\"originCalculatedFieldsToggle\"></a>\n");
			html.append("        <img src=\"images/");

			// folder icon
			if (expanded)
			{
				html.append("icon_folder_open");
			}
			else
			{
				html.append("icon_folder_closed");
			}

			html.append(".png\" border=\"0\" id=\"originCalculatedFieldsFolder\"> ");
			html.append(UtilString.getResourceString("mi.text.calcfields"));
			html.append(" </div>\n");

			html.append("    <div class=\"i4OriginContainer\" style=\"text-indent: 30px; white-space: nowrap;");

			// collapsed/expanded
			if (!expanded)
			{
				html.append("visibility: hidden; display: none;");
			}

			html.append("\" id=\"originFormulaBuilder\">\n");
			html.append("        <input type=\"hidden\" id=\"originFormulaBuilderStatus\" name=\"originToggle(originFormulaBuilder)\" value=\"");

			if ((form.getOriginToggle().get("originFormulaBuilder") == null) ||
				form.getOriginToggle().get("originFormulaBuilder").equals("closed"))
			{
				expanded = false;
				html.append("closed");
			}
			else
			{
				expanded = true;
				html.append("open");
			}

			html.append("\">");

			html.append("    <div>\n");
			html.append("        <a href=\"javascript:toggleFolder('originFormulaBuilder');\">");
			html.append("<img src=\"images/viewbuilder/");

			// collapsed/expanded
			if (expanded)
			{
				html.append("collaps");
			}
			else
			{
				html.append("expand");
			}

			html.append(".gif\" border=\"0\" id=\"originFormulaBuilderToggle\"></a>\n");
			html.append("        <img src=\"images/");

			// folder icon
			if (expanded)
			{
				html.append("icon_folder_open");
			}
			else
			{
				html.append("icon_folder_closed");
			}

			html.append(".png\" border=\"0\" id=\"originFormulaBuilderFolder\"> ");
			html.append(UtilString.getResourceString("mi.text.formula.builder"));
			html.append(" </div>\n"); // folder
			
			JDBCInfo jInfo = null;
			boolean supportsBasicCalc = false;
			boolean supportsColGrouping = false;
			
			// Display the metric and dimension fields only if the source supports basic calculations
            
			try
			{
				// The lookup is kept in jInfo for the date hierarchy further down. Any failure
				// leaves basic calculations off.
				jInfo = DBConnectionManager.getInstance().getJDBCInfo(form.getRvb().getSourceId());
				supportsBasicCalc = jInfo.supportsBasicCalculations();
			}
			catch (Exception e)
			{
			    // The source cannot be determined, so the basic calculations are excluded from the list
                
				supportsBasicCalc = false;
			}

			// Are we able to do basic calcs?
			if (supportsBasicCalc == true)
			{
				html.append("        <div class=\"i4ContainedChild\" style=\"text-indent: 60px; white-space: nowrap;");

				// The metric and dimension entries follow the formula builder's own toggle. Their
				// parent container is hidden separately when the calculated fields folder is
				// closed.
				if ((form.getOriginToggle().get("originFormulaBuilder") == null) ||
						form.getOriginToggle().get("originFormulaBuilder").equals("closed"))
				{
					html.append("visibility: hidden; display: none;");
				}

				html.append("\" id=\"formulaBuilderMetric\">");
				html.append("            <img align=\"absmiddle\" src=\"images/rpt_metric.png\"> "); // icon
				html.append("<span style=\"vertical-align: middle;\">");
				html.append(UtilString.getResourceString("mi.text.metric"));
				html.append("</span>");
				html.append(" </div>\n");

				html.append("        <div class=\"i4ContainedChild\" style=\"text-indent: 60px; white-space: nowrap;");

				if ((form.getOriginToggle().get("originFormulaBuilder") == null) ||
					form.getOriginToggle().get("originFormulaBuilder").equals("closed"))
				{
					html.append("visibility: hidden; display: none;");
				}

				html.append("\" id=\"formulaBuilderDimension\">");
				html.append("            <img align=\"absmiddle\" src=\"images/rpt_dim.png\"> "); // icon
				html.append("<span style=\"vertical-align: middle;\">");
				html.append(UtilString.getResourceString("mi.text.dimension"));
				html.append("</span>");
				html.append(" </div>\n");
			}
			
			// Do we support dimension grouping?
            
			try
			{
				// The connection info is fetched again and overwrites jInfo. If this lookup fails
				// before assigning, jInfo keeps the value from the first lookup.
				jInfo = DBConnectionManager.getInstance().getJDBCInfo(form.getRvb().getSourceId());
				supportsColGrouping = jInfo.supportsColGrouping();
			}
			catch (Exception e)
			{
				supportsColGrouping = false;
			}
			
            if (supportsColGrouping == true)
            {
    			html.append("        <div class=\"i4ContainedChild\" style=\"text-indent: 60px; white-space: nowrap;");
    
    			if ((form.getOriginToggle().get("originFormulaBuilder") == null) ||
    					form.getOriginToggle().get("originFormulaBuilder").equals("closed"))
    			{
    				html.append("visibility: hidden; display: none;");
    			}
    
    			html.append("\" id=\"formulaBuilderDimensionGroup\">");
    			html.append("            <img align=\"absmiddle\" src=\"images/rpt_dim.png\"> "); // icon
                html.append(UtilString.getResourceString("mi.text.grouped.values"));
    			html.append(" </div>\n");
            }
			
			html.append("        <div class=\"i4ContainedChild\" style=\"text-indent: 60px; white-space: nowrap;");

			if ((form.getOriginToggle().get("originFormulaBuilder") == null) ||
				form.getOriginToggle().get("originFormulaBuilder").equals("closed"))
			{
				html.append("visibility: hidden; display: none;");
			}

			html.append("\" id=\"formulaBuilderFilter\">");
			html.append("            <img align=\"absmiddle\" src=\"images/rpt_filter.png\"> "); // icon
			html.append("<span style=\"vertical-align: middle;\">");
			html.append(UtilString.getResourceString("mi.text.filter"));
			html.append("</span>");
			html.append(" </div>\n");
			
			
			html.append("        <div class=\"i4ContainedChild\" style=\"text-indent: 60px;");

			if ((form.getOriginToggle().get("originFormulaBuilder") == null) ||
				form.getOriginToggle().get("originFormulaBuilder").equals("closed"))
			{
				html.append("visibility: hidden; display: none;");
			}

			html.append("\"display: none;\" id=\"formulaBuilderParameter\">");
			html.append("            <img align=\"absmiddle\" src=\"images/rpt_parameter.png\"> "); // icon
			html.append("<span style=\"vertical-align: middle;\">");
			html.append(UtilString.getResourceString("mi.text.parameter"));
			html.append("</span>");
			html.append(" </div>\n");
			

			html.append("        <div class=\"i4ContainedChild\" style=\"text-indent: 60px; white-space: nowrap;");

			if ((form.getOriginToggle().get("originFormulaBuilder") == null) ||
				form.getOriginToggle().get("originFormulaBuilder").equals("closed"))
			{
				html.append("visibility: hidden; display: none;");
			}

			html.append("\" id=\"formulaViewLevelGroupCachedFilters\">");
			html.append("            <img align=\"absmiddle\" src=\"images/view_filtergroup.png\"> "); // icon
			html.append("<span style=\"vertical-align: middle;\">");
			html.append(UtilString.getResourceString("mi.text.view.filtergroup.shortdesc"));
			html.append("</span>");
			html.append(" </div>\n");

			html.append("</div>"); //formulaBuilder

			
			html.append("    <div class=\"i4OriginContainer\" style=\"text-indent: 30px; white-space: nowrap;");

			// Expand and contract
			if (calcFieldsExpanded == false)
			{
				html.append("visibility: hidden; display: none;");
			}

			html.append("\" id=\"originFreehandSQLBuilder\">\n");
			html.append("        <input type=\"hidden\" id=\"originFreehandSQLBuilderStatus\" name=\"originToggle(originFreehandSQLBuilder)\" value=\"");

			if ((form.getOriginToggle().get("originFreehandSQLBuilder") == null) ||
				form.getOriginToggle().get("originFreehandSQLBuilder").equals("closed"))
			{
				expanded = false;
				html.append("closed");
			}
			else
			{
				expanded = true;
				html.append("open");
			}

			html.append("\">");

			html.append("    <div>\n");
			html.append("        <a href=\"javascript:toggleFolder('originFreehandSQLBuilder');\">");
			html.append("<img src=\"images/viewbuilder/");

			// collapsed/expanded
			if (expanded)
			{
				html.append("collaps");
			}
			else
			{
				html.append("expand");
			}

			html.append(".gif\" border=\"0\" id=\"originFreehandSQLBuilderToggle\"></a>\n");
			html.append("        <img src=\"images/");

			// folder icon
			if (expanded)
			{
				html.append("icon_folder_open");
			}
			else
			{
				html.append("icon_folder_closed");
			}

			html.append(".png\" border=\"0\" id=\"originFreehandSQLBuilderFolder\"> ");
			html.append(UtilString.getResourceString("mi.text.freehandsql"));
			html.append(" </div>\n");

			// The freehand metric and dimension entries follow the free-hand SQL builder's own
			// toggle.
			html.append("        <div class=\"i4ContainedChild\" style=\"text-indent: 60px; white-space: nowrap;");

			// collapsed/expanded
			if ((form.getOriginToggle().get("originFreehandSQLBuilder") == null) ||
				form.getOriginToggle().get("originFreehandSQLBuilder").equals("closed"))
			{
				html.append("visibility: hidden; display: none;");
			}

			html.append("\" id=\"freehandSQLBuilderMetric\">");
			html.append("            <img align=\"absmiddle\" src=\"images/rpt_metric.png\"> "); // icon
			html.append("<span style=\"vertical-align: middle;\">");
			html.append(UtilString.getResourceString("mi.text.metric"));
			html.append("</span>");
			html.append(" </div>\n");

			html.append("        <div class=\"i4ContainedChild\" style=\"text-indent: 60px; white-space: nowrap;");

			// collapsed/expanded
			if ((form.getOriginToggle().get("originFreehandSQLBuilder") == null) ||
				form.getOriginToggle().get("originFreehandSQLBuilder").equals("closed"))
			{
				html.append("visibility: hidden; display: none;");
			}

			html.append("\" id=\"freehandSQLBuilderDimension\">");
			html.append("            <img align=\"absmiddle\" src=\"images/rpt_dim.png\"> "); // icon
			html.append("<span style=\"vertical-align: middle;\">");
			html.append(UtilString.getResourceString("mi.text.dimension"));
			html.append("</span>");
			html.append(" </div>\n");

			html.append("    </div>\n"); // end of FreeHandSQLBuilder

			html.append("    <div class=\"i4OriginContainer\" style=\"text-indent: 30px; white-space: nowrap;");

			// collapsed/expanded
			if (calcFieldsExpanded == false)
			{
				html.append("visibility: hidden; display: none;");
			}

			html.append("\" id=\"originFormulaTemplates\">\n");

			html.append("        <input type=\"hidden\" id=\"originFormulaTemplatesStatus\" name=\"originToggle(originFormulaTemplates)\" value=\"");

			if ((form.getOriginToggle().get("originFormulaTemplates") == null) ||
				form.getOriginToggle().get("originFormulaTemplates").equals("closed"))
			{
				html.append("closed");
			}
			else
			{
				html.append("open");
			}

			html.append("\">");

			// Add the specialized function templates
			html.append("    <div>\n");
			html.append("        <a href=\"javascript:toggleFolder('originFormulaTemplates');\">");
			html.append("<img src=\"images/viewbuilder/");

			// collapsed/expanded
			if ((form.getOriginToggle().get("originFormulaTemplates") == null) ||
				form.getOriginToggle().get("originFormulaTemplates").equals("closed"))
			{
				html.append("expand");
			}
			else
			{
				html.append("collaps");
			}

			html.append(".gif\" border=\"0\" id=\"originFormulaTemplatesToggle\"></a>\n");
			html.append("        <img src=\"images/");

			// folder icon
			if ((form.getOriginToggle().get("originFormulaTemplates") == null) ||
				form.getOriginToggle().get("originFormulaTemplates").equals("closed"))
			{
				html.append("icon_folder_closed");
			}
			else
			{
				html.append("icon_folder_open");
			}

			html.append(".png\" border=\"0\" id=\"originFormulaTemplatesFolder\"> ");
			html.append(UtilString.getResourceString("mi.text.formula.templates"));
			html.append(" </div>\n"); // folder
			
			try
			{
				// The templates are those registered for the database type of the view's source,
				// sorted by the "Name" property.
				Object[] objFunctions = CustomFunctionList.getInstance().getFunctions(
						DBConnectionManager.getInstance().getDbType(form.getRvb().getSourceId())).values().toArray();
				
				UtilArray.sortArray(objFunctions, new UtilComparator("Name"));
				
				// Any exception in the lookup, the sort or the loop ends the template list. Rows
				// already appended stay in the output, and the enclosing div is still closed
				// below.
				ArrayList listFunctions = new ArrayList(Arrays.asList(objFunctions));
				
				// Go through the function list and add each item into the list
				for (Iterator iter = listFunctions.iterator(); iter.hasNext();)
				{
					CustomFunction element = (CustomFunction) iter.next();
	
					html.append("        <div class=\"i4ContainedChild\" style=\"text-indent: 60px; white-space: nowrap;");
					
					// collapsed/expanded
					if ((form.getOriginToggle().get("originFormulaTemplates") == null)
							|| form.getOriginToggle().get("originFormulaTemplates").equals("closed"))
					{
						html.append("visibility: hidden; display: none;");
					}
	
					html.append("\" id=\"formulaTemplateField").append(
							element.getName()).append("\">");
					html.append("            <img align=\"absmiddle\" src=\"images/rpt_metric.png\"> "); // icon
					html.append("<span style=\"vertical-align: middle;\">");
					html.append(element.getName());
					html.append("</span>");
					html.append("        </div>"); // i4ContainedChild
	
				} // for each function
			}
			catch (Exception e)
			{
				//ignore
			}

			html.append("    </div>"); // originFormulaTemplates
			
			// The date hierarchy depends on the source connection info. It is skipped when the
			// source was never resolved.
			if (jInfo != null)
			{
				// Add the date hierarchy elements
				JDBCInfo.DateFunction[] supportedDateFunctions = jInfo.getSupportedDateFunctions();
				
				// With no supported date functions, the whole date hierarchy folder is left out
				// rather than shown empty.
				if (supportedDateFunctions != null && supportedDateFunctions.length > 0)
				{
					UtilArray.sortArray(supportedDateFunctions);
					
					// The folder is open only when its toggle is present and not "closed".
					boolean folderOpen = true; // expand/contract folder
					
					if ((form.getOriginToggle().get("originDateHierarchy") == null) ||
						"closed".equals(form.getOriginToggle().get("originDateHierarchy")))
					{
						// collapsed
						folderOpen = false;
					}
					
					html.append("    <div class=\"i4OriginContainer\" style=\"text-indent: 30px; white-space: nowrap;");
		
					// collapsed/expanded
					if (calcFieldsExpanded == false)
					{
						html.append("visibility: hidden; display: none;");
					}
		
					html.append("\" id=\"originDateHierarchy\">\n");
					html.append("        <input type=\"hidden\" id=\"originDateHierarchyStatus\" name=\"originToggle(originDateHierarchy)\" value=\"");
		
					if (!folderOpen)
					{
						html.append("closed");
					}
					else
					{
						html.append("open");
					}
		
					html.append("\">");
		
					html.append("    <div>\n");
					html.append("        <a href=\"javascript:toggleFolder('originDateHierarchy');\">");
					html.append("<img src=\"images/viewbuilder/");
		
					// collapsed/expanded
					if (!folderOpen)
					{
						html.append("expand");
					}
					else
					{
						html.append("collaps");
					}
		
					html.append(".gif\" border=\"0\" id=\"originDateHierarchyToggle\"></a>\n");
					html.append("        <img src=\"images/");
		
					// folder icon
					if (!folderOpen)
					{
						html.append("icon_folder_closed");
					}
					else
					{
						html.append("icon_folder_open");
					}
		
					html.append(".png\" border=\"0\" id=\"originDateHierarchyFolder\"> ");
					html.append("<span style=\"vertical-align: middle;\">");
					html.append(UtilString.getResourceString("mi.text.date.hierarchy"));
					html.append("</span>");
					html.append(" </div>\n");
		
					// Add the actual date hierarchy elements
					for (int i = 0; i < supportedDateFunctions.length; ++i)
					{
						// One for each
						html.append("        <div class=\"i4ContainedChild\" style=\"text-indent: 60px; white-space: nowrap;");
		
						// collapsed/expanded
						if (folderOpen == false)
						{
							html.append("visibility: hidden; display: none;");
						}
		
						// The element id uses the function's constant name. The visible label
						// comes from its title resource key.
						html.append("\" id=\"dateHierarchy").append(
								supportedDateFunctions[i].name()).append("\">");
						html.append("            <img align=\"absmiddle\" src=\"images/");
						// Functions with a numeric return type get the metric icon. All others get
						// the dimension icon.
						if (MIReportProcess.isNumeric(supportedDateFunctions[i].getReturnType()))
						{
							html.append("rpt_metric.png");
						}
						else
						{
							html.append("rpt_dim.png");
						}

						html.append("\"> ");
						html.append("<span style=\"vertical-align: middle;\">");
						html.append(UtilString.getResourceString(supportedDateFunctions[i].getTitleKey()));
						html.append("</span>");
						html.append("        </div> <!-- dateHierarchy").append(supportedDateFunctions[i].name()).append(" -->\n");
					}
		
					html.append("    </div> <!-- originDateHierarchy -->\n");
				}
			}

			html.append("</div> <!-- originCalculatedFields -->\n");
		} // end calculated fields

		html.append("</div>");

		return html.toString();
	}



}
