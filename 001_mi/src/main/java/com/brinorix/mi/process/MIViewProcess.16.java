package com.brinorix.mi.process;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewRltshpBean;
import com.brinorix.mi.data.ViewLevelFilterGroupBean;
import com.brinorix.mi.data.ViewLevelFilterTemplateBean;
import com.brinorix.mi.manager.ReportFieldManager;
import com.brinorix.mi.manager.ReportFilterManager;
import com.brinorix.mi.manager.ReportViewRltshpManager;
import com.brinorix.mi.util.CustomFunction;
import com.brinorix.mi.util.CustomFunctionList;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.BrowserInfo;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilString;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class MIViewProcess{
	private static final Logger logger = Logger.getLogger(MIViewProcess.class);

	private static final String lockCloningKey = "LOCK_CLONING";

	private static void appendFieldTemplateRows(Collection<ReportFieldTemplateBean> fieldTemplateList, StringBuffer sb, MIForm miForm, boolean prevHasChild, boolean generalStatic, String isDrop, BrowserInfo bi, RefCodeUtilBean rcub, Integer indent) throws Exception
	{
		for (ReportFieldTemplateBean rftb : fieldTemplateList)
		{
			// A child only counts when its id is non-zero and the child is present in the form's
			// template map.
			boolean current_hasChild = (rftb.getChildFieldTemplateId() != null && !Const.ZERO.equals(rftb.getChildFieldTemplateId()) && miForm.getTemplateMap().containsKey(rftb.getChildFieldTemplateId()));

			String cssDeleteClass = "i4ContainedChild";
			sb.append("    <div class=\"");

			String cssClass;

			// Static rows, and filters on a PROCEDURE view, skip the attachment lookup entirely.
			// Every other row runs isAttached, which opens its own DBAction, so rendering costs
			// one database round per row.
			if (!prevHasChild && !generalStatic && !(rcub.getValue2().equals("FILTER") && "PROCEDURE".equals(miForm.getRvb().getViewTypeCode())))
			{
				if (isAttached(rftb,miForm.getTemplateMap().values()))
				{
					cssDeleteClass = "i4NoDeleteChild";
				}
			}
			else
			{
				cssDeleteClass = "i4StaticChild";
			}
			
			cssClass = cssDeleteClass;

			sb.append(cssClass + "\" id=\"" + rftb.getFieldTemplateId() +"\"");
			sb.append("i4fieldtypecode=\"" + rftb.getFieldTypeCode() + "\"");
			if(!UtilString.isNullOrEmpty(rftb.getRefRltshpTypeCode())){
				sb.append("i4fieldrefrltshptypecode=\"" + rftb.getRefRltshpTypeCode() + "\"");
			}
			String cssStyle = "";
			// The whole category is collapsed when it has no toggle entry or its toggle is
			// "closed".
			if(miForm.getCategoryToggle().get(isDrop)==null || miForm.getCategoryToggle().get(isDrop).equals("closed")){
				cssStyle += "visibility: hidden; display: none; ";
			}
			// Tree rows use a fixed 20px indent. Other rows use the given indent, and no indent is
			// added when it is null.
			if(prevHasChild || current_hasChild){ 
				cssStyle += "text-indent: 20px; ";
			} else {
				if(null != indent){
					cssStyle += "text-indent: "+indent+"px; ";
				}
			}
			// This highlights the column currently being edited.
			if(miForm.getColumnKey()!=null && rftb.getFieldTemplateId().equals(miForm.getRftb().getFieldTemplateId()))
			{
				cssStyle += "background: #f0f0f0; ";
			}
			if(cssStyle.length() > 0){
				sb.append(" style=\"");
				sb.append(cssStyle);
				sb.append("\"");
			}
			sb.append(" ondblclick=\"edit('");
			sb.append(rftb.getFieldTemplateId());
			sb.append("');\">\n      ");
			// This empty spacer keeps rows outside a tree aligned with tree rows.
			if(!prevHasChild && !current_hasChild){
				sb.append("<div width=\"20\"" + "class=\"" + cssClass + "\" style=\"display: inline; padding-right: 4px; ");
				sb.append("padding-top: 1px;\">");
				sb.append("</div>");
			} else {
				// A row that is both a child and a parent gets the central connector. IE draws the
				// vertical line through a separate background div.
				if(prevHasChild && current_hasChild){
					if(bi.isMSIE()){	// separate background div for IE
						sb.append("<div class=\"" + cssClass + "\" style=\"display: inline; ");
						sb.append("height:10px; padding-bottom: 9px; padding-top: 3px; background: url('images/tree_backgrd.gif') top left repeat-y; width: 1px;overflow:hidden;\">");
						sb.append("<img src=\"images/tree_backgrd.gif\" style=\"width:1px; height:10px;\"/></div>");
						
						sb.append("<div class=\""+ cssClass+ "\" style=\"display: inline; padding-right: 3px; padding-bottom: 3px; padding-top: 3px;\">");						
						sb.append("<img src=\"images/tree_central.gif\" style=\"vertical-align: middle\">");
					} else {
						sb.append("<div class=\"" + cssClass + "\" style=\"display: inline; padding-right: 4px; ");
						sb.append("padding-bottom: 3px; padding-top: 3px; background: url('images/tree_backgrd.gif') top left repeat-y; width: 1px;\">");
						sb.append("<img src=\"images/tree_central.gif\" style=\"vertical-align: middle\">");
					}
				}
				else if (!prevHasChild){
					sb.append("<div class=\"" + cssClass + "\" style=\"display: inline; padding-right: 4px; ");
					sb.append("padding-bottom: 1px;\">");
					sb.append("<img src=\"images/tree_top.gif\" style=\"vertical-align: bottom\">");
				}
				else {
					sb.append("<div class=\"" + cssClass + "\" style=\"display: inline; padding-right: 4px; ");
					sb.append("padding-top: 1px;\">");
					sb.append("<img src=\"images/tree_bottom.gif\" style=\"vertical-align: top\">");
				}
				sb.append("</div>");
			}

			sb.append("<img src=\"");
			sb.append(getTemplateImage(rftb));
			sb.append("\" alt=\"\" border=\"0\" align=\"absmiddle\" /> ");
			sb.append(UtilString.makeHtmlSafe(rftb.getShortDescription()));
			sb.append(" ");
			if ("DRAFT".equals(rftb.getStatusCode()))
			{
				sb.append("<img src=\"images/icon_draft.gif\" alt=\"\" title=\"");
				sb.append(UtilString.getResourceString("mi.text.draft"));
				sb.append("\" border=\"0\" align=\"absmiddle\" /> ");
			}

			// This warns when a grouped values field has no associated field.
			if ("GROUPEDVALUES".equals(rftb.getRefRltshpTypeCode()) 
					&& (rftb.getAssociatedFieldId() == null || Const.ZERO.equals(rftb.getAssociatedFieldId()))){
				sb.append("<img src=\"images/icon_warning.gif\" alt=\"\" title=\"");
				sb.append(UtilString.getResourceString("mi.text.grouped.values.field.warn.msg"));
				sb.append("\" border=\"0\" align=\"absmiddle\" /> ");
			}
			
			if ("DATEHIERARCHY".equals(rftb.getRefRltshpTypeCode()) 
					&& (rftb.getAssociatedFieldId() == null || Const.ZERO.equals(rftb.getAssociatedFieldId()))){
				sb.append("<img src=\"images/icon_warning.gif\" alt=\"\" title=\"");
				sb.append(UtilString.getResourceString("mi.text.date.hierarchy.field.warn.msg"));
				sb.append("\" border=\"0\" align=\"absmiddle\" /> ");
			}

			if ("CUSTOMFUNCTION".equals(rftb.getRefRltshpTypeCode())
					&& !hasAllFunctionArguments(rftb))
			{
				sb.append("<img src=\"images/icon_warning.gif\" alt=\"\" title=\"");
				sb.append(UtilString.getResourceString("mi.text.formula.arguments.warn.msg"));
				sb.append("\" border=\"0\" align=\"absmiddle\" /> ");
			}
			
			if(ViewLevelFilterGroupBean.isViewLevelFilterGroupTemplate(rftb)){
				ViewLevelFilterGroupBean viewLevelFilterGroup = ViewLevelFilterGroupBean.createInstance(rftb);
				List<ReportFieldTemplateBean> filterTemplates = new ArrayList<ReportFieldTemplateBean>();
				for(ViewLevelFilterTemplateBean filterTemplate :miForm.getViewEditData().getFilterFieldTemplates().getGroup(viewLevelFilterGroup.getGroupId()) ){
					filterTemplates.add(filterTemplate.getBean());
				}
				Collections.sort(filterTemplates, new Comparator<ReportFieldTemplateBean>() {
					public int compare(ReportFieldTemplateBean o1, ReportFieldTemplateBean o2) {
						return o1.getSortOrder().compareTo(o2.getSortOrder());
					}

				});
				// Filter group members are drawn as a flat list with a 60px indent, ordered by
				// ascending sort order.
				appendFieldTemplateRows(filterTemplates, sb, miForm, false,	generalStatic, isDrop, bi, rcub, 60);
			}
			sb.append("\n    </div>\n");

			// The next row reads this flag as prevHasChild, so the row right after a parent is
			// drawn as its child. The tree images are only correct if each child directly follows
			// its parent, which is the order orderHierarchies produces.
			prevHasChild = current_hasChild;
		}
	}
	
	private static boolean hasAllFunctionArguments(ReportFieldTemplateBean rftb) throws Exception
	{
		//get all function arguments
		Matcher functionMatcher = MIReportGeneratorProcess.CUSTOM_FUNCTION_PATTERN.matcher(rftb.getValidationFunctionName());
		CustomFunctionList customFunctionList = CustomFunctionList.getInstance();
		// A validation name that does not match the custom function pattern, or names an unknown
		// function, shows the arguments warning.
		if (!functionMatcher.matches())
		{
			return false;
		}
		CustomFunction customFunction = customFunctionList.getFunction(functionMatcher.group(1));
		
		if (customFunction == null)
		{
			return false;
		}
		// Each argument token has the form {index|COLUMN, VALUE or SYSDATE|value}, and the value
		// may contain escaped braces. For example, "{1|COLUMN|42}" supplies argument 1, while
		// "{2|VALUE| }" does not supply argument 2.
		Matcher argMatcher = Pattern.compile("\\{(\\d+)\\|(COLUMN|VALUE|SYSDATE)\\|((\\\\[\\{\\}]|[^\\}])*)\\}").matcher(functionMatcher.group(2));
		
		Map<Integer,Boolean> argVals = new HashMap<Integer,Boolean>();
		while (argMatcher.find())
		{
			if ("COLUMN".equals(argMatcher.group(2)))
			{
				try
				{
					// A COLUMN argument only counts when its value parses as an integer field id.
					Integer.valueOf(argMatcher.group(3));
					argVals.put(Integer.valueOf(argMatcher.group(1)), Boolean.TRUE);
				}
				catch (Exception ex)
				{
					// argument is not proper field ID
				}
			}
			else if ("VALUE".equals(argMatcher.group(2)))
			{
				if (argMatcher.group(3).trim().length() > 0)
				{
					argVals.put(Integer.valueOf(argMatcher.group(1)), Boolean.TRUE);
				}
			}
			else
			{
				argVals.put(Integer.valueOf(argMatcher.group(1)), Boolean.TRUE);
			}
		}
		// Arguments are numbered from 1, and every index up to the function's argument count must
		// be marked as supplied. For example, a two-argument function needs tokens numbered 1 and
		// 2; extra tokens are ignored.
		for (int ct = 0; ct < customFunction.getArguments().size(); ct++)
		{
			if (!Boolean.TRUE.equals(argVals.get(new Integer(ct+1))))
			{
				return false;
			}
		}
		return true;
	}

	public static boolean isAttached(ReportFieldTemplateBean rftb, Collection<ReportFieldTemplateBean> fieldTemplates)
	{
		return isAttached(rftb, fieldTemplates, false);
	}
	/**
	 * Determines if a Template is attached to a report or a field.
	 * 
	 */
	public static boolean isAttached(ReportFieldTemplateBean rftb, Collection<ReportFieldTemplateBean> fieldTemplates, boolean checkCloning)
	{
		ReportFieldManager rfMgr = new ReportFieldManager();
		ReportFilterManager rfiltMgr = new ReportFilterManager();
		ReportViewRltshpManager rvrMgr = new ReportViewRltshpManager();
		DBAction dba = null;

		boolean isAttached = false;

		try
		{
			dba = new DBAction();

			isAttached = rfMgr.getReportsIds(dba, rftb.getFieldTemplateId()).size() > 0;
			
			// A template cloned from another column counts as attached when that parent column is
			// used in a report. Only numeric parent column names are looked up.
			if(!isAttached && checkCloning){
				ArrayList<ReportViewRltshpBean> cloneRels = rvrMgr.selectReportViewRltshpsByChild(dba, rftb.getViewId(), rftb.getFieldTemplateId().toString(), new String[]{"CLONED"});
				if(cloneRels!=null && !cloneRels.isEmpty()){
					for (ReportViewRltshpBean rvrb : cloneRels){
						String parentColumnId = rvrb.getParentColumnName();
						if(!UtilString.isNullOrEmpty(parentColumnId) && UtilString.isPureNumeric(parentColumnId)){
							isAttached = rfMgr.getReportsIds(dba, Integer.parseInt(parentColumnId)).size() > 0;
							if(isAttached){
								break;
							}
						}
					}
				}
			}
			// The checks run from report fields, through clone parents, filters and geo pack
			// hierarchies, to references from other templates. Each check runs only while nothing
			// has matched yet.
			if (!isAttached)
			{
				// find the reports the filter is attached to
				isAttached = rfiltMgr.getReportIds(dba, rftb.getFieldTemplateId()).size() > 0;
			}
			
			if (!isAttached)
			{
				isAttached = GeoPackProcess.getGeoPackFieldHierarchysByField(dba, rftb.getFieldUUID()).size() > 0;
			}

			if(!isAttached)
			{
				// For field template id 7, these match "{3|COLUMN|7}" in a custom function and
				// "FIELD[7]" in a calculated field.
				Pattern colPatt = Pattern.compile("\\{\\d+\\|COLUMN\\|"+rftb.getFieldTemplateId()+"\\}");
				Pattern fieldPatt = Pattern.compile("FIELD\\["+rftb.getFieldTemplateId()+"\\]");
				for(ReportFieldTemplateBean fieldTemplateBean : fieldTemplates){
					if("CUSTOMFUNCTION".equals(fieldTemplateBean.getRefRltshpTypeCode()) || "CUSTOMFUNCTIONREPORT".equals(fieldTemplateBean.getRefRltshpTypeCode())){
						if(fieldTemplateBean.getValidationFunctionName()!=null && colPatt.matcher(fieldTemplateBean.getValidationFunctionName()).find()){
							isAttached = true;
							break;
						}
					} else if("CALCFIELD".equals(fieldTemplateBean.getRefRltshpTypeCode()) || "CALCFIELDSIMPLE".equals(fieldTemplateBean.getRefRltshpTypeCode())){
						if(fieldTemplateBean.getValidationFunctionName()!=null && fieldPatt.matcher(fieldTemplateBean.getValidationFunctionName()).find()){
							isAttached = true;
							break;
						}
					} else if("GROUPEDVALUES".equals(fieldTemplateBean.getRefRltshpTypeCode()) || "DATEHIERARCHY".equals(fieldTemplateBean.getRefRltshpTypeCode())){
						// A grouped values or date hierarchy template that is built on this field
						// keeps the field attached.
						if(rftb.getFieldTemplateId().equals(fieldTemplateBean.getAssociatedFieldId())){
							isAttached = true;
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// After an exception, the method returns whatever was found before the failure, which
			// is false if nothing had matched yet.
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		}
		finally
		{
			// The connection is released on every path, and a failure to disconnect is only
			// logged.
			try
			{
				if (dba != null)
				{
					dba.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}
		return isAttached;
	}

	/**
	 * Orders the field templates so that the Child Field Template bean comes directly after the Parent Field Template bean.
	 * 
	 * @param list An arraylist of fieldTemplateBeans to be ordered.
	 */
	public static void orderHierarchies(ArrayList<ReportFieldTemplateBean> list)
	{
		HashMap<Integer, ReportFieldTemplateBean> fieldMap = new HashMap<Integer, ReportFieldTemplateBean>();
		ArrayList<ReportFieldTemplateBean> out = new ArrayList<ReportFieldTemplateBean>();

		// Add to the HashMap to create a lookup map to get a ReportFieldTemplateBean
		// based upon the FieldTemplateId
		for (ReportFieldTemplateBean rftb : list)
		{
			fieldMap.put(rftb.getFieldTemplateId(), rftb);
		}

		// This takes the first remaining bean, then follows its child chain, removing each bean
		// from the list so it is not emitted twice. For example, [A (child C), B, C] becomes [A,
		// C, B], and an empty list stays empty.
		while (list.size() > 0)
		{
			ReportFieldTemplateBean rftb = list.get(0);
			out.add(rftb);
			list.remove(rftb);
			if (rftb.getChildFieldTemplateId() != null && rftb.getChildFieldTemplateId().intValue() > 0)
			{
				while (rftb.getChildFieldTemplateId() != null && rftb.getChildFieldTemplateId().intValue() > 0)
				{
					rftb = fieldMap.get(rftb.getChildFieldTemplateId());
					out.add(rftb);
					list.remove(rftb);
				}
			}
		}

		// The caller's list is reordered in place.
		list.addAll(out);
	}

}
