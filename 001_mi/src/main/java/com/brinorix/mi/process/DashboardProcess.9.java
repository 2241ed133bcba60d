package com.brinorix.mi.process;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.ip.data.AccessGroupFlatBean;
import com.brinorix.ip.manager.AccessGroupFlatManager;
import com.brinorix.mi.charting.BrushingFilterArgument;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportGroupFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportAssociateFieldManager;
import com.brinorix.mi.manager.ReportAssociateManager;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import java.util.ArrayList;
import java.util.Map;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class DashboardProcess
{
	
	private static org.apache.log4j.Category logger = org.apache.log4j.Logger.getLogger(DashboardProcess.class.getName());
	
	/**
	 * Fills optionMap with pipe-separated keys such as "PROMPT|FILTER|<filterId>" for the JSP to
	 * read. Values are strings, mostly "true"/"false".
	 */
	public static void setupAnalyticParentReport (DashboardTabForm form, ReportWrapperBean reportWrapper, Map<String, String> optionMap)
	{
		logger.debug("Entering setupAnalyticParentReport()");
		
		// Cleared first so entries from a previously displayed report cannot leak into this one.
		optionMap.clear();
		
		//set up drill options for hierarchical drilldown fields
		if ("DRILLDOWN".equals(reportWrapper.getReportHeader().getDrillCode()))
		{ 
			//for each visual field, if it is drillable, tell the JSP that
			ReportFieldTemplateBean fieldTemplate;
			ReportGroupFormatBean displayDrillFormatBean;
			for (ReportFieldBean reportField : reportWrapper.getFields().values())
			{
				fieldTemplate = reportWrapper.getTemplateForField(reportField.getFieldId());
				// A null or zero child template id means the field is at the lowest hierarchy
				// level and cannot drill.
				if (fieldTemplate.getChildFieldTemplateId() != null && !Const.ZERO.equals(fieldTemplate.getChildFieldTemplateId()))
				{
					displayDrillFormatBean = form.getFormatBean("REPORT", reportWrapper.getReportHeader().getReportId(),"REPORTFIELD", reportField.getFieldId(), "DASHDISPLAYDRILL");
					if (displayDrillFormatBean == null)
					{
						// With no stored DASHDISPLAYDRILL setting the drill option is hidden.
						optionMap.put("PROMPT|DRILL|" + reportField.getFieldId(), "false");
					}
					else
					{
						optionMap.put("PROMPT|DRILL|" + reportField.getFieldId(), displayDrillFormatBean.getFormatValue());
					}
				}
			}
		}
		
		//set up information for the prompt filter fields
		ReportGroupFormatBean displayFormatBean = null;
		ReportFieldTemplateBean filterFieldTemplate;
		boolean displayPrompt;
		for (ReportFilterBean promptFilter : reportWrapper.getPromptFilters())
		{
			filterFieldTemplate = (ReportFieldTemplateBean)(reportWrapper.getReportFieldTemplates().get(promptFilter.getFieldTemplateId()));
			displayFormatBean = form.getFormatBean("REPORT", reportWrapper.getReportHeader().getReportId(),"FILTER", promptFilter.getFilterId(), "DASHDISPLAYFILTER");
			// Hidden unless a setting exists and its value is "true", ignoring case. Any other
			// value, such as "yes", gives false.
			displayPrompt = (displayFormatBean != null && new Boolean(displayFormatBean.getFormatValue()));
			optionMap.put("PROMPT|FILTER|" + promptFilter.getFilterId(), String.valueOf(displayPrompt));
			
			//store default values for the filter
			displayFormatBean = form.getFormatBean("REPORT", reportWrapper.getReportHeader().getReportId(),"FILTER", promptFilter.getFilterId(), "DEFAULTVALUE1");
			// Default keys are written only when a value is stored, so an absent key means no
			// default.
			if (displayFormatBean != null) optionMap.put("PROMPT|FILTER|" + promptFilter.getFilterId() + "|DEFAULTVALUE1", displayFormatBean.getFormatValue());
			displayFormatBean = form.getFormatBean("REPORT", reportWrapper.getReportHeader().getReportId(),"FILTER", promptFilter.getFilterId(), "DEFAULTVALUE2");
			if (displayFormatBean != null) optionMap.put("PROMPT|FILTER|" + promptFilter.getFilterId() + "|DEFAULTVALUE2", displayFormatBean.getFormatValue());
			displayFormatBean = form.getFormatBean("REPORT", reportWrapper.getReportHeader().getReportId(),"FILTER", promptFilter.getFilterId(), "DATEUNITCODE");
			if (displayFormatBean != null) optionMap.put("PROMPT|FILTER|" + promptFilter.getFilterId() + "|DATEUNITCODE", displayFormatBean.getFormatValue());
		}
		
		//set up information for the parameter prompt filter fields
		for (ReportFilterBean paramPromptFilter : reportWrapper.getParamPromptFilters())
		{
			displayFormatBean = form.getFormatBean("REPORT", reportWrapper.getReportHeader().getReportId(),"PARAMETER", paramPromptFilter.getFilterId(), "DASHDISPLAYPARAMETER");
			displayPrompt = (displayFormatBean != null && new Boolean(displayFormatBean.getFormatValue()));
			optionMap.put("PROMPT|PARAMETER|" + paramPromptFilter.getFilterId(), String.valueOf(displayPrompt));
			
			//store default values for the parameter filter
			displayFormatBean = form.getFormatBean("REPORT", reportWrapper.getReportHeader().getReportId(),"PARAMETER", paramPromptFilter.getFilterId(), "DEFAULTVALUE1");
			if (displayFormatBean != null) optionMap.put("PROMPT|PARAMETER|" + paramPromptFilter.getFilterId() + "|DEFAULTVALUE1", displayFormatBean.getFormatValue());
			
			displayFormatBean = form.getFormatBean("REPORT", reportWrapper.getReportHeader().getReportId(),"PARAMETER", paramPromptFilter.getFilterId(), "DEFAULTVALUE2");
			if (displayFormatBean != null) optionMap.put("PROMPT|PARAMETER|" + paramPromptFilter.getFilterId() + "|DEFAULTVALUE2", displayFormatBean.getFormatValue());
			
			displayFormatBean = form.getFormatBean("REPORT", reportWrapper.getReportHeader().getReportId(),"PARAMETER", paramPromptFilter.getFilterId(), "DATEUNITCODE");
			if (displayFormatBean != null) optionMap.put("PROMPT|PARAMETER|" + paramPromptFilter.getFilterId() + "|DATEUNITCODE", displayFormatBean.getFormatValue());
		}
		
		//check to see if the time-series slider should be created
		for (ReportAssociateBean reportAssociate : form.getAssociateList()) 
		{
			// Set when any slider associate for this report has at least one field. Several
			// matches just write the same key again.
			if ("SLIDERFILTER".equals(reportAssociate.getPlacementCode()) && reportWrapper.getReportHeader().getReportId().equals(reportAssociate.getParentReportId()) &&
					reportAssociate.getReportAssociateFields().size() != 0)  
			{
				optionMap.put("PROMPT|FILTER|SLIDER", "true");
			}
		}
		
		//tell jsp about a brush filter that should be displayed on a child report
		BrushingFilterArgument[] linkBrushFieldArgs = ReportChartProcess.getLinkBrushFields(reportWrapper).getArgs();
		ReportGroupFormatBean brushAllFormatBean = form.getFormatBean ("REPORTGROUP", 0, "FILTER", 0, "SHOWBRUSHFILTERS|" + reportWrapper.getReportHeader().getReportId());
		// Brush linking needs both brushable fields and a group setting, and a missing setting
		// means off. Any stored value other than "false" turns it on.
		if (linkBrushFieldArgs.length > 0 && brushAllFormatBean != null && !"false".equals(brushAllFormatBean.getFormatValue()))
		{
			form.setHasBrushLinking("true");
		}
		else  
		{
			form.setHasBrushLinking("false");
		}
		
		//tell jsp about a drill filter that should be displayed on a child report
		ReportGroupFormatBean drillAllFormatBean;
		// Drill linking can only be on for reports whose drill code is DRILLDOWN.
		if ("DRILLDOWN".equals(reportWrapper.getReportHeader().getDrillCode()))
		{
			drillAllFormatBean = form.getFormatBean ("REPORTGROUP", 0, "FILTER", 0, "LINKDRILLFILTERS|" + reportWrapper.getReportHeader().getReportId());
			if (drillAllFormatBean != null && !"false".equals(drillAllFormatBean.getFormatValue()))
			{
				form.setHasDrillLinking("true");
			}
			else
			{
				form.setHasDrillLinking("false");
			}
		}
		else
		{
			form.setHasDrillLinking("false");
		}
		
		//tell the JSP if a field (data point) is brushable
		for (BrushingFilterArgument arg : linkBrushFieldArgs)
		{
			optionMap.put("PROMPT|BRUSHING|" + arg.getField().getFieldId().toString() + "|LINKTO", "true");
		}
		
		logger.debug("setupAnalyticParentReport() completed successfully");
	}
	
	//find the template at the specified level in the hierarchical drilldown...if there is not a match, return null
	private static ReportFieldTemplateBean findTemplateForLevel (ReportWrapperBean controlReport, ReportFieldBean field, Integer targetLevel)
	{
		// Walks down the child chain from the field's own template. Ends only when the chain
		// reaches an id with no template.
		ReportFieldTemplateBean currentFieldTemplate = (ReportFieldTemplateBean) controlReport.getReportFieldTemplates().get(field.getFieldTemplateId());
		while (currentFieldTemplate != null)
		{
			if (targetLevel.equals(currentFieldTemplate.getHierarchyLevel())) return currentFieldTemplate;
			else currentFieldTemplate = (ReportFieldTemplateBean) controlReport.getReportFieldTemplates().get(currentFieldTemplate.getChildFieldTemplateId());
		}
		return null;
	}
	
	//an enumeration for operators
	public enum OperatorPromptType { LIST, BETWEEN, STANDARD, NOPROMPT } 
	/**
	 * Classifies operators by the kind of input a prompt needs. Null and empty checks and
	 * column-to-column comparisons take no user value. Any other operator, including null, counts
	 * as STANDARD.
	 */
	private static OperatorPromptType getOperatorPromptType (String operator)
	{
		if ("INLIST".equals(operator) || "NOTINLIST".equals(operator)) { return OperatorPromptType.LIST; }
		else if ("BETWEEN".equals(operator) || "NOTBETWEEN".equals(operator)) { return OperatorPromptType.BETWEEN; }
		else if ("ISNULL".equals(operator) || "ISNOTNULL".equals(operator) || "ISEMPTYSTRING".equals(operator) || "ISNOTEMPTYSTRING".equals(operator) || "EQUALCOLUMN".equals(operator) || "NOTEQUALCOLUMN".equals(operator) || "LESSCOLUMN".equals(operator) || "GREATERCOLUMN".equals(operator) || "LESSEQUALCOLUMN".equals(operator) || "GREATEREQUALCOLUMN".equals(operator)) { return OperatorPromptType.NOPROMPT; }
		else { return OperatorPromptType.STANDARD; } 
	}
	
	/**
	 * Dashboard filters are searched before prompt filters, and the first match wins. Operators
	 * only need the same prompt type, so INLIST matches a NOTINLIST filter.
	 */
	private static ReportFilterBean findPromptFilter (ReportWrapperBean controlReport, Integer fieldTemplateId, String operator)
	{
		OperatorPromptType promptType = getOperatorPromptType(operator);
		
		for (ReportFilterBean filter : controlReport.getDashFilters().values())
		{
			if (fieldTemplateId.equals(filter.getFieldTemplateId()) && promptType == getOperatorPromptType(filter.getColumnOperator())) return filter;
		}
		for (ReportFilterBean filter : controlReport.getPromptFilters())
		{
			if (fieldTemplateId.equals(filter.getFieldTemplateId()) && promptType == getOperatorPromptType(filter.getColumnOperator())) return filter;
		}
		return null;
	}
	
	/**
	 * Fills optionMap with the links from a parent report's drills, prompts, slider and brushing
	 * to filters on the child report. Keys take the form "DRILL|<fieldId>|...",
	 * "FILTER|<filterId>|..." and "BRUSHING|<fieldId>|...".
	 */
	public static void setupAnalyticChildReport (DashboardTabForm form, ReportWrapperBean parentReport, ReportWrapperBean childReport, Map<String, String> optionMap)
	{
		logger.debug("Entering setupAnalyticChildReport()");
		optionMap.clear();
		Integer parentReportId = parentReport.getReportHeader().getReportId();
		Integer childReportId = childReport.getReportHeader().getReportId();
		boolean matched;
		
		//retrieve all existing associates between the two reports
		ArrayList<ReportAssociateBean> drillDownAssociateList = form.getAssociates("DRILLDOWN", parentReportId, childReportId);
		ArrayList<ReportAssociateBean> drillFilterAssociateList = form.getAssociates("DRILLFILTER", parentReportId, childReportId);
		ArrayList<ReportAssociateBean> promptAssociateList = form.getAssociates("FILTER", parentReportId, childReportId);
		ArrayList<ReportAssociateBean> sliderAssociateList = form.getAssociates("SLIDERFILTER", parentReportId, childReportId);
		ArrayList<ReportAssociateBean> brushAssociateList = form.getAssociates("BRUSHFILTER", parentReportId, childReportId);

		//set up drill options
		ReportAssociateFieldBean associateField;
		if ("DRILLDOWN".equals(parentReport.getReportHeader().getDrillCode()))
		{ 
			//for each field, check to see about drill options
			ReportFieldTemplateBean parentFieldTemplate;
			for (ReportFieldBean parentField : parentReport.getFields().values())
			{
				parentFieldTemplate = (ReportFieldTemplateBean) parentReport.getReportFieldTemplates().get(parentField.getFieldTemplateId());
				// Fields without a template, or at the bottom of the hierarchy, have nothing to
				// drill to.
				if (parentFieldTemplate == null || parentFieldTemplate.getChildFieldTemplateId() == null || Const.ZERO.equals(parentFieldTemplate.getChildFieldTemplateId())) continue;	
				
				//if a valid drill-down field, set the two drilling fields and the specific drilling filters
				//set the initial drilling fields/filters on the template of the parent field
				for (ReportFieldBean childField : childReport.getFields().values())
				{
					// The default drill target is the first child field sharing the parent's
					// template. A matching drill-down associate below replaces it.
					if (parentFieldTemplate.getFieldTemplateId().equals(childField.getFieldTemplateId()))
					{
						optionMap.put("DRILL|" + parentField.getFieldId() + "|DRILLDOWN|CHILDFIELD", childField.getFieldId().toString());
						break;
					}
				}
				// Writes a default drill filter for every level from the parent's template down
				// the child chain, as "TEMPLATE|id". A drill-filter associate found below
				// overwrites the levels it covers with "FILTER|id".
				while (parentFieldTemplate != null)
				{
					optionMap.put("DRILL|" + parentField.getFieldId() + "|DRILLFILTER|" + parentFieldTemplate.getHierarchyLevel() + "|CHILDFILTER", "TEMPLATE|" + parentFieldTemplate.getFieldTemplateId());
					parentFieldTemplate = (ReportFieldTemplateBean) parentReport.getReportFieldTemplates().get(parentFieldTemplate.getChildFieldTemplateId());
				}
				
				//check for existing drilling associates
				matched = false;
				for (ReportAssociateBean reportAssociate : drillDownAssociateList)
				{
					// Associates without fields are skipped, and only the first field's parent id
					// decides which parent field the associate belongs to.
					if (reportAssociate.getReportAssociateFields().size() == 0) continue;
					associateField = (ReportAssociateFieldBean) reportAssociate.getReportAssociateFields().get(0);
					
					//if associate found, indicate in option list and set up associate settings
					if (associateField.getParentFieldId().equals(parentField.getFieldId()))
					{
						optionMap.put("DRILL|" + parentField.getFieldId() + "|LINKTO", "DRILLDOWN");
						optionMap.put("DRILL|" + parentField.getFieldId() + "|DRILLDOWN|CHILDFIELD", associateField.getChildFilterId().toString());
						matched = true;
						break;
					}
				}
				
				//next check for drilling filters
				if (!matched) {
					for (ReportAssociateBean reportAssociate : drillFilterAssociateList)
					{
						if (reportAssociate.getReportAssociateFields().size() == 0) continue;
						associateField = (ReportAssociateFieldBean) reportAssociate.getReportAssociateFields().get(0);
						
						//if associate found, indicate in option list and set up associate settings
						if (associateField.getParentFieldId().equals(parentField.getFieldId()))
						{
							optionMap.put("DRILL|" + parentField.getFieldId() + "|LINKTO", "DRILLFILTER");
							// Each associate field maps one hierarchy level to a child filter, so
							// levels with no associate field keep the TEMPLATE default.
							for(int i = 0; i < reportAssociate.getReportAssociateFields().size(); i++)
							{
								associateField = (ReportAssociateFieldBean) reportAssociate.getReportAssociateFields().get(i);
								optionMap.put("DRILL|" + parentField.getFieldId() + "|DRILLFILTER|" + associateField.getHierarchyLevel() + "|CHILDFILTER", "FILTER|" + associateField.getChildFilterId());
							}
							matched = true;
							break;
						}
					}
				}
			}
		}
		
		//for each prompt, try to link with another prompt
		for (ReportFilterBean parentPromptFilter : parentReport.getPromptFilters())
		{
			//check for existing prompt associate
			for (ReportAssociateBean reportAssociate : promptAssociateList)
			{ 	
				if (reportAssociate.getReportAssociateFields().size() == 0) continue;
				associateField = (ReportAssociateFieldBean) reportAssociate.getReportAssociateFields().get(0);
					
				//if associate found, indicate in option list and set up associate settings
				if (associateField.getParentFieldId().equals(parentPromptFilter.getFilterId()))
				{
					// An associate is used only if its child filter resolves on the child report.
					// Otherwise the search goes on to the next associate for the same prompt.
					if (childReport.isBirt())
					{
						if (childReport.getAltPromptFilter(associateField.getChildFilterId()) == null) 
						{
							continue;
						}
					}
					else
					{
						ReportFieldTemplateBean childPromptFieldTemplate = null;
						ReportFilterBean childPromptFilter = (ReportFilterBean) childReport.getDashFilters().get(associateField.getChildFilterId());
						if (childPromptFilter != null) childPromptFieldTemplate = (ReportFieldTemplateBean) childReport.getReportFieldTemplates().get(childPromptFilter.getFieldTemplateId());
						if (childPromptFieldTemplate == null) childPromptFieldTemplate = childReport.getTemplateForFilter(associateField.getChildFilterId());
						
						if (childPromptFieldTemplate == null) continue;
					}
					
					optionMap.put("FILTER|" + parentPromptFilter.getFilterId() + "|LINKTO", "FILTER");
					optionMap.put("FILTER|" + parentPromptFilter.getFilterId() + "|CHILDFILTER", "FILTER|" + associateField.getChildFilterId());
					// The first associate that resolves wins, so later associates for this prompt
					// are ignored.
					break;
				}
			}
		}
		
		//set up the slider option
		boolean displaySlider = false;
		ReportFormatBean displaySliderFormat = parentReport.getReportFormat("CHART", null,"SHOWDATESLIDER");
		// The slider is offered only when the default chart is a time series and the
		// SHOWDATESLIDER format code is "YES".
		if (parentReport.hasTimeSeriesChart(parentReport.getDefaultChartId()) && displaySliderFormat != null && "YES".equals(displaySliderFormat.getFormatCode())) displaySlider = true;
		
		// Only the first slider associate, and its first field, is used.
		if (displaySlider && sliderAssociateList.size() > 0 && ((ReportAssociateBean)sliderAssociateList.get(0)).getReportAssociateFields().size() > 0)
		{
			associateField = (ReportAssociateFieldBean) ((ReportAssociateBean)sliderAssociateList.get(0)).getReportAssociateFields().get(0);
			optionMap.put("SLIDER|" + "slider" + "|LINKTO", "SLIDERFILTER");
			optionMap.put("SLIDER|" + "slider" + "CHILDFILTER", "FILTER|" + associateField.getChildFilterId());
		}
		
		//tell jsp about a brush filter that should be displayed on a child report
		BrushingFilterArgument[] linkBrushFieldArgs = ReportChartProcess.getLinkBrushFields(parentReport).getArgs();
		ReportGroupFormatBean brushAllFormatBean = form.getFormatBean ("REPORTGROUP", 0, "FILTER", 0, "SHOWBRUSHFILTERS|" + parentReport.getReportHeader().getReportId());
		// Unlike the parent setup, this does not require any brushable fields.
		if (brushAllFormatBean != null && !"false".equals(brushAllFormatBean.getFormatValue()))
		{
			form.setHasBrushLinking("true");
		}
		else
		{
			form.setHasBrushLinking("false");
		}		
		
		//tell the options if each brushable field has a filter on the child report
		for (BrushingFilterArgument arg : linkBrushFieldArgs)
		{
			for (ReportAssociateBean reportAssociate : brushAssociateList)
			{
				if (reportAssociate.getReportAssociateFields().size() == 0) continue;
				associateField = (ReportAssociateFieldBean) reportAssociate.getReportAssociateFields().get(0);
				if (associateField.getParentFieldId().equals(arg.getField().getFieldId())) 
				{
					optionMap.put("BRUSHING|" + arg.getField().getFieldId() + "|LINKTO", "BRUSHINGFILTER");
					optionMap.put("BRUSHING|" + arg.getField().getFieldId() + "|CHILDFILTER", "FILTER|" + associateField.getChildFilterId());
					break;
				}
			}
		}
		
		// This does not depend on the parent's drill code, unlike in the parent setup.
		ReportGroupFormatBean drillAllFormatBean = form.getFormatBean ("REPORTGROUP", 0, "FILTER", 0, "LINKDRILLFILTERS|" + parentReport.getReportHeader().getReportId());
		if (drillAllFormatBean != null && !"false".equals(drillAllFormatBean.getFormatValue()))
		{
			form.setHasDrillLinking("true");
		}
		else
		{
			form.setHasDrillLinking("false");
		}
		
		
		logger.debug("setupAnalyticChildReport() completed successfully");
	}
	
	/**
	 * Returns null on success. On any exception it returns a global "error.process.save" error,
	 * and the form's associate list is then not refreshed.
	 */
	public static ActionErrors deleteAssociate (DashboardTabForm form, ReportAssociateBean associateBean)
	{
		ActionErrors errors;
		DBAction cn = null;
		ReportAssociateManager associateManager;
		ReportAssociateFieldManager associateFieldManager;
		
		logger.debug("Entering deleteAssociate()");
		
		try
		{
			cn = new DBAction();
			associateManager = new ReportAssociateManager();
			associateFieldManager = new ReportAssociateFieldManager();
			
			associateManager.deleteReportAssociate(cn, associateBean.getAssociationId());
			associateFieldManager.deleteReportAssociateFields(cn, associateBean.getAssociationId());
			
			// Reloads the group's associates so the form no longer lists the deleted one. Fields
			// are attached to each associate separately.
			form.setAssociateList(associateManager.selectDashboardAssociates(cn, form.getRgb().getGroupId()));

			for (ReportAssociateBean reportAssociateBean : form.getAssociateList())
			{
				reportAssociateBean.setReportAssociateFields(associateFieldManager.selectFieldsByAssociation(cn, reportAssociateBean.getAssociationId()));
			}
			
			// Commits only after the delete and the reload both succeed. Any exception before this
			// leaves the work uncommitted.
			cn.commit();
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save")); 
			return(errors);
		}
		finally 
		{
			try
			{
				// The connection is released on every path, and a failure to disconnect is only
				// logged.
				if (cn != null) cn.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
				//continue
			}
		}
		logger.debug("deleteAssociate() completed successfully");
		return null;
	}
	
	/**
	 * Returns the highest level the person holds, directly or through a group: READ < UPDATE <
	 * DELETE. Returns null if there is none. Unrecognised level codes count as no access, and
	 * personId must be non-null.
	 */
	public static String getAccess (DashboardTabForm form, Integer personId)
	{	
		int lastCode = 0;
		
		//check personal access
		for (AccessLevelBean accessBean : form.getAccessMapAsList())
		{
			if ("PERSON".equals(accessBean.getAccessSubjectCode()) && personId.equals(accessBean.getAccessGroupId()))
			{
				int currentCode = 0;
				
				if ("READ".equals(accessBean.getAccessLevelCode())) currentCode = 1;
				else if ("UPDATE".equals(accessBean.getAccessLevelCode())) currentCode = 2;
				else if ("DELETE".equals(accessBean.getAccessLevelCode())) currentCode = 3;
				
				if (currentCode > lastCode) 
				{
					lastCode = currentCode;
				}
				
				if (lastCode == 3) break;
			}
		}

		
		//check group access if not full control
		if (lastCode < 3)
		{
			DBAction cn = null;
			AccessGroupFlatManager accessGroupManager;
			ArrayList<AccessGroupFlatBean> groupAccessList;
			
			try
			{
				cn = new DBAction();
				accessGroupManager = new AccessGroupFlatManager();
				boolean inGroup = false;
	
				for (AccessLevelBean accessBean : form.getAccessMapAsList())
				{
					if ("GROUP".equals(accessBean.getAccessSubjectCode()))
					{
						groupAccessList = accessGroupManager.selectAccessGroupPeople(cn, accessBean.getAccessGroupId());
						inGroup = false;
						for (AccessGroupFlatBean groupBean : groupAccessList)
						{
							if (personId.equals(groupBean.getIpPerson()))
							{
								inGroup = true;
							}
						}
						
						if (inGroup)
						{
							int currentCode = 0;
		
							if ("READ".equals(accessBean.getAccessLevelCode())) currentCode = 1;
							else if ("UPDATE".equals(accessBean.getAccessLevelCode())) currentCode = 2;
							else if ("DELETE".equals(accessBean.getAccessLevelCode())) currentCode = 3;
		
							if (currentCode > lastCode) 
							{
								lastCode = currentCode;
							}
							
							// At DELETE nothing higher is possible, so this leaves the outer loop
							// over access entries too.
							if (lastCode == 3) break;
						}
					}	
				}
			}
			catch (Exception e)
			{
				logger.error(e);
				//continue
			}
			finally
			{
				try
				{
					if (cn != null) cn.disconnect();
				}
				catch (Exception e)
				{
					logger.error(e);
					//continue
				}
			}
		}
		
		switch (lastCode)
		{
			case 3: return "DELETE";
			case 2: return "UPDATE";
			case 1: return "READ";
			default: return null; 
		}
	}
	

}
