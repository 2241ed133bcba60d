package com.brinorix.mi.process;
import com.brinorix.data.SessionBean;
import com.brinorix.manager.SeqManager;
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
import com.brinorix.mi.manager.ReportFilterManager;
import com.brinorix.mi.manager.ReportGroupFormatManager;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.web.viewmodels.LinkedDataSetupViewModel;
import com.brinorix.report.ReportContextSessionImpl;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class DashboardProcess {

	private static Category logger = Logger.getLogger(DashboardProcess.class.getName());
    
	private static void saveBrushingAssociate(DBAction action, MIForm form, ReportAssociateBean associate,  BrushingFilterArgument bfa) throws Exception
	{
		//	Get the Parent and Child reports and filters
		DashboardTabForm tab = form.getCurrentTab();
		tab.getReport(associate.getParentReportId());
		ReportWrapperBean childReport = tab.getReport(associate.getChildReportId());
		Integer parentFieldId = ((ReportAssociateFieldBean)associate.getReportAssociateFields().get(0)).getParentFieldId();

		//	get the info from the form data
		Integer childFilterId = null;
		String promptSource = null;

		try
		{
			// The value is "SOURCE|id", e.g. "TEMPLATE|42" gives promptSource "TEMPLATE" and
			// childFilterId 42. A missing key (null), a value with no '|' or a non-numeric id
			// throws here and leaves childFilterId null, so the association is deleted below.
			String s = (String)form.getDashChildDrillMap().get("BRUSHING"+"|"+parentFieldId+"|CHILDFILTER");
			int index = s.indexOf('|');
			promptSource = s.substring(0,index);
			childFilterId = Integer.valueOf(s.substring(index+1));
		}
		catch(Exception e)
		{
			//	If there is no entry for a nonexistent filter, then delete the field filter
		}
		// A null or zero child filter id means NONE was selected.
		if (childFilterId==null || Const.ZERO.equals(childFilterId))
		{
			//	selected NONE - delete
			deleteAssociation(action, associate);
		}
		else
		{
			ReportAssociateFieldManager associateFieldManager = new ReportAssociateFieldManager();
			ReportFilterManager filterManager = new ReportFilterManager();
			
			//	Check for prompt / template in Child report
			ReportFilterBean childFilter = null;
			
			// A FILTER source must name an existing filter, either a prompt filter or a dashboard
			// filter of the child report. No new filter is created for it.
			if ("FILTER".equals(promptSource))
			{
				childFilter = childReport.getPromptFilter(childFilterId);
				if (null==childFilter)//Dashboard
					childFilter = (ReportFilterBean)childReport.getDashFilters().get(childFilterId);
			}
			else if ("TEMPLATE".equals(promptSource))
			{
				// The brushing argument's operator is used for the match, not a parent filter's
				// operator.
				childFilter = findPromptFilter (childReport, childFilterId, bfa.getFieldOperator());
			}
		

			//	create transient filter if it does not exist
			if (childFilter==null)
			{
				// A new filter is created only for a TEMPLATE source. For FILTER with no match the
				// exception reaches saveAnalyticalLink, which returns error.process.save without
				// committing.
				childFilter = new ReportFilterBean();
				childFilter.setFilterId(SeqManager.getNextObjectiveId(action));
				childFilter.setFilterUUID(UUID.randomUUID().toString());
				childFilter.setReportId(associate.getChildReportId());
				childFilter.setColumnOperator(bfa.getFieldOperator());
				childFilter.setWhereClauseOperator("AND");
				childFilter.setFilterAlertCode("DASHBOARD");
				if ("TEMPLATE".equals(promptSource))
					childFilter.setFieldTemplateId(childFilterId);			
				else
					throw new Exception("Error - filter unavailable");
				// Insert first, then reset the change state so the bean reads as unchanged. Cache
				// it under its new id so later lookups in this request find it.
				filterManager.insertReportFilter(action, childFilter);
				childFilter.resetEBChangeStat();
				childReport.getDashFilters().put(childFilter.getFilterId(), childFilter);
			}

			ReportAssociateFieldBean associateField = new ReportAssociateFieldBean();
			associateField.setAssociationId(associate.getAssociationId());
			associateField.setParentFieldId(parentFieldId);
			associateField.setChildFilterId(childFilter.getFilterId());

			//	Save the field to the db
			associateFieldManager.deleteReportAssociateFields(action, associate.getAssociationId());
			associateFieldManager.insertReportAssociateField(action, associateField);
		}
		
	}

	/**
	 * Same flow as saveBrushingAssociate, but the parent side is a filter, and its column operator
	 * is used for the match and for any new child filter.
	 */
	private static void saveFilterAssociate(DBAction action, MIForm form, ReportAssociateBean associate) throws Exception
	{
		//	Get the Parent and Child reports and filters
		DashboardTabForm tab = form.getCurrentTab();
		ReportWrapperBean parentReport = tab.getReport(associate.getParentReportId());
		ReportWrapperBean childReport = tab.getReport(associate.getChildReportId());
		Integer parentFilterId = ((ReportAssociateFieldBean)associate.getReportAssociateFields().get(0)).getParentFieldId();
		// Dashboard filters are checked before prompt filters. On the TEMPLATE path one of them
		// must hold the filter, since its column operator is read.
		ReportFilterBean parentFilter = (ReportFilterBean)parentReport.getDashFilters().get(parentFilterId);
		if (parentFilter==null)
			parentFilter = parentReport.getPromptFilter(parentFilterId);

		//	get the info from the form data
		Integer childFilterId = null;
		String promptSource = null;

		try
		{
			String s = (String)form.getDashChildDrillMap().get("FILTER"+"|"+parentFilterId+"|CHILDFILTER");
			int index = s.indexOf('|');
			promptSource = s.substring(0,index);
			childFilterId = Integer.valueOf(s.substring(index+1));
		}
		catch(Exception e)
		{
			//	If there is no entry for a nonexistent filter, then delete the field filter
		}
		if (childFilterId==null || Const.ZERO.equals(childFilterId))
		{
			//	selected NONE - delete
			deleteAssociation(action, associate);
		}
		else
		{
			ReportAssociateFieldManager associateFieldManager = new ReportAssociateFieldManager();
			ReportFilterManager filterManager = new ReportFilterManager();
			
			//	Check for prompt / template in Child report
			ReportFilterBean childFilter = null;
			
			if ("FILTER".equals(promptSource))
			{
				childFilter = childReport.getPromptFilter(childFilterId);
				if (null==childFilter)//Dashboard
					childFilter = (ReportFilterBean)childReport.getDashFilters().get(childFilterId);
			}
			else if ("TEMPLATE".equals(promptSource))
			{
				childFilter = findPromptFilter (childReport, childFilterId, parentFilter.getColumnOperator());
			}
		

			//	create transient filter if it does not exist
			if (childFilter==null)
			{
				childFilter = new ReportFilterBean();
				childFilter.setFilterId(SeqManager.getNextObjectiveId(action));
				childFilter.setFilterUUID(UUID.randomUUID().toString());
				childFilter.setReportId(associate.getChildReportId());
				childFilter.setColumnOperator(parentFilter.getColumnOperator());
				childFilter.setWhereClauseOperator("AND");
				childFilter.setFilterAlertCode("DASHBOARD");
				if ("TEMPLATE".equals(promptSource))
					childFilter.setFieldTemplateId(childFilterId);			
				else
					throw new Exception("Error - filter unavailable");
				filterManager.insertReportFilter(action, childFilter);
				childFilter.resetEBChangeStat();
				childReport.getDashFilters().put(childFilter.getFilterId(), childFilter);
			}

			ReportAssociateFieldBean associateField = new ReportAssociateFieldBean();
			associateField.setAssociationId(associate.getAssociationId());
			associateField.setParentFieldId(parentFilterId);
			associateField.setChildFilterId(childFilter.getFilterId());

			//	Save the field to the db
			associateFieldManager.deleteReportAssociateFields(action, associate.getAssociationId());
			associateFieldManager.insertReportAssociateField(action, associateField);
		}
		
		
	}

	/**
	 * DBAction.connectAndExecute supplies the action that saveLinkedDataSetups runs on.
	 */
	public static ActionErrors saveLinkedResultData(final MIForm form, final SessionBean session)
	{
		return DBAction.connectAndExecute(new DBAction.DBActionExecute()
		{
			public ActionErrors execute(DBAction action) throws Exception
			{
				return DashboardProcess.saveLinkedDataSetups(action, form, session);
			}
		});
	}
	
	/**
	 * Keeps one ENABLED row per report, with reportId in both id slots. A new row is also added to
	 * the tab's format list so the cache matches the database.
	 */
	public static void setLinkedResultDataEnabled(DBAction action, DashboardTabForm tab,Integer reportId, boolean bEnabled)
	throws Exception
	{
		ReportGroupFormatManager manager = new ReportGroupFormatManager();
		ReportGroupFormatBean fb = tab.getFormatBean("REPORT", reportId, "LINKEDDATA", reportId, "ENABLED");
		if (null == fb)
		{
			fb = new ReportGroupFormatBean(tab.getRgb().getGroupId(), "REPORT", reportId, "LINKEDDATA", reportId,"ENABLED", bEnabled?"true":"false");
			manager.insertReportGroupFormat(action, fb);
			tab.getFormatList().add(fb);
		}
		else
		{
			fb.setFormatValue(bEnabled?"true":"false");
			// Update only when setFormatValue left a pending change, i.e. the value actually
			// differs.
			if (0 != fb.getEBChangeStat())
				manager.updateReportGroupFormat(action, fb);
		}
		
	}

	/**
	 * A disabled field has no row at all. Only enabled fields keep a "true" row, so absence means
	 * disabled.
	 */
	public static void setLinkedResultDataFieldEnabled(DBAction action, DashboardTabForm tab, Integer reportId, Integer reportFieldId, boolean bEnabled)
	throws Exception
	{
		ReportGroupFormatBean fb = tab.getFormatBean("REPORT", reportId, "LINKEDDATA", reportFieldId, "FIELDENABLED");
		ReportGroupFormatManager manager = new ReportGroupFormatManager();
		if (!bEnabled)
		{
			if (null != fb)
			{
				manager.deleteReportGroupFormat(action, fb);
				tab.getFormatList().remove(fb);
			}
		}
		else
		{
			if (null == fb)
			{
				fb = new ReportGroupFormatBean(tab.getRgb().getGroupId(), "REPORT", reportId, "LINKEDDATA", reportFieldId, "FIELDENABLED", "true");
				manager.insertReportGroupFormat(action, fb);
				tab.getFormatList().add(fb);
			}
			else
			{
				fb.setFormatValue("true");
				if (0 != fb.getEBChangeStat())
					manager.updateReportGroupFormat(action, fb);
			}
			
		}
		
	}

	/**
	 * Returns null, meaning no errors. If the report is not on the tab, only the report-level flag
	 * is saved.
	 */
	private static ActionErrors saveLinkedDataSetups(DBAction action, MIForm form, SessionBean session) throws Exception
	{
		DashboardTabForm tab = form.getCurrentTab();
		Map map = form.getLinkedDataViewModels();
		Iterator it = map.keySet().iterator();
		while (it.hasNext())
		{
			Integer reportId = (Integer)it.next();
			LinkedDataSetupViewModel vmodel = (LinkedDataSetupViewModel)map.get(reportId);
			boolean bEnabled = "true".equals(vmodel.getLinkedDataSetupEnabled());
			setLinkedResultDataEnabled(action,tab,reportId, bEnabled);
			ReportWrapperBean reportWrapper = tab.getReport(reportId);
			if (null != reportWrapper)
			{
				List selectedFieldIds = vmodel.getSelectedFields();
				Iterator it2 = reportWrapper.getFields().values().iterator();
				while (it2.hasNext())
				{
					ReportFieldBean field = (ReportFieldBean)it2.next();
					// Selected ids are held as strings, so the field id is compared in string
					// form.
					boolean bIn = selectedFieldIds.contains(field.getFieldId().toString());
					// A field stays enabled only if it is selected and the report is enabled.
					// Disabling a report removes every field row.
					setLinkedResultDataFieldEnabled(action, tab,reportId,field.getFieldId(), bIn && bEnabled);
				}
			}
		}
		return null;
	}
	
	/**
	 * All changes go through one DBAction and are committed once, after the child reload. Any
	 * exception returns error.process.save without reaching commit, and disconnect always runs in
	 * finally.
	 */
	public static ActionErrors saveAnalyticalLink(MIForm form, SessionBean session)
	{
		ActionErrors errors = null;
		DBAction action = null;
		logger.debug("Entering saveAnalyticalLink()");
		
		try {
			action = new DBAction();
			DashboardTabForm tab = form.getCurrentTab();
			ReportAssociateManager associateManager = new ReportAssociateManager();
			ReportAssociateFieldManager associateFieldManager = new ReportAssociateFieldManager();
			
			Integer parentReportId = form.getRab().getParentReportId();
			Integer childReportId = form.getRab().getChildReportId();
			ReportWrapperBean parentReport = tab.getReport(parentReportId);
			ReportWrapperBean childReport = null;
			ReportAssociateBean associate = null;
			ReportFilterBean field = null;
			ReportFieldBean reportField = null;

			//	Create a list of the existing association records so we can compare the new form data
			ArrayList<ReportAssociateBean> drAssociates = tab.getAssociates("DRILLDOWN", parentReportId, childReportId);
			ArrayList<ReportAssociateBean> dfAssociates = tab.getAssociates("DRILLFILTER", parentReportId, childReportId);
			ArrayList<ReportAssociateBean> sfAssociates = tab.getAssociates("FILTER", parentReportId, childReportId);
			ArrayList slAssociates = tab.getAssociates("SLIDERFILTER", parentReportId, childReportId);
			ArrayList<ReportAssociateBean> bfAssociates = tab.getAssociates("BRUSHFILTER", parentReportId, childReportId);
			
			//	Check drillTypes against report format. If report is not a drilldown report, then they do not need to be checked.
			boolean reloading = false; //If a new child filter was created reloading is set to true. The child report will be reloaded
			// Drill associations are only handled for DRILLDOWN parent reports.
			if("DRILLDOWN".equals(parentReport.getReportHeader().getDrillCode()))
			{
				//Create an association for each field having a drill code that is associated to another report
				Iterator propertyIter = parentReport.getFields().values().iterator();
				while (propertyIter.hasNext())
				{
					reportField = (ReportFieldBean)propertyIter.next();
					ReportFieldTemplateBean ft = (ReportFieldTemplateBean)parentReport.getReportFieldTemplates().get(reportField.getFieldTemplateId());
					// Skip fields whose template has no child template (null or zero).
					if (ft == null || ft.getChildFieldTemplateId() == null || Const.ZERO.equals(ft.getChildFieldTemplateId()))
						continue;
					// One LINKTO value per field chooses between the two drill types. For
					// "DRILLFILTER" an existing DRILLDOWN association is deleted, and the
					// DRILLFILTER one is created or rebuilt.
					String drillMode = (String)form.getDashChildDrillMap().get("DRILL|"+reportField.getFieldId()+"|LINKTO");
	
					//Get the associate object if there is one
					associate = null;
					for (ReportAssociateBean tmp : drAssociates)
					{
						// Matching uses the parent field id of the first associate field.
						// Associations with no fields never match.
						if (tmp.getReportAssociateFields().size() != 0 && ((ReportAssociateFieldBean)tmp.getReportAssociateFields().get(0)).getParentFieldId().equals(reportField.getFieldId()))
						{
							associate = tmp;
							break;
						}
					}
					//if there is not an associate, create it
					if (associate==null)
					{
						if ("DRILLDOWN".equals(drillMode))
							createDrillDownAssociation(action, form, parentReportId, childReportId, reportField.getFieldId());
					}
					//	if the associate exists, and drill code is not used, then delete the associate
					else
					{
						if ("DRILLDOWN".equals(drillMode))
							saveDrillChildFilter(action, form, associate);
						else
							deleteAssociation(action, associate);
					}
	
					associate = null;
					for (ReportAssociateBean tmp : dfAssociates)
					{
						if (tmp.getReportAssociateFields().size() != 0 && ((ReportAssociateFieldBean)tmp.getReportAssociateFields().get(0)).getParentFieldId().equals(reportField.getFieldId()))
						{
							associate = tmp;
							break;
						}
					}
					//if there is not an associate, create it
					if (associate==null)
					{
						if ("DRILLFILTER".equals(drillMode))
						{
							createDrillFilters(action, form, parentReportId, childReportId, reportField.getFieldId());
							// Child filters changed, so the child report must be reloaded below.
							reloading = true;
						}
					}
					//	if the associate exists, and drill code is not used, then delete the associate
					else
					{
						if ("DRILLFILTER".equals(drillMode))
						{
							rebuildDrillFilters(action, form, associate);
							reloading = true;
						}
						else
							deleteAssociation(action, associate);
					}
				}
			}
			
			//	Register slider linkage
			boolean bSlider = false;
			ReportFormatBean chartFormat = parentReport.getReportFormat("CHART", null, "SHOWDATESLIDER");
			// The slider applies only when the default chart is a time series and SHOWDATESLIDER
			// is "YES".
			if (parentReport.hasTimeSeriesChart(parentReport.getDefaultChartId()))
			{
				if (null != chartFormat && "YES".equals(chartFormat.getFormatCode()))
					bSlider = true;
			}
			if (bSlider)
			{
				// An unchecked prompt forces NONE whatever link was chosen.
				boolean bEnabled = Boolean.parseBoolean((String)form.getDashDrillMap().get("PROMPT|FILTER|SLIDER"));
				String s = (String)form.getDashChildDrillMap().get("SLIDER|"+"slider"+"|LINKTO");
				//	override requested linkage if not enabled
				if (!bEnabled)
					s = "NONE";
				//	If there is no association, create it
				if (slAssociates.size() == 0)
				{
					if ("SLIDERFILTER".equals(s))
						createSliderFilter(action, form, parentReportId, childReportId);
					reloading = true;
				}
				//	otherwise update slider filter
				else
				{
					// Only the first slider association is used. It is always passed on, so a NONE
					// selection reaches saveSliderFilter as well.
					saveSliderFilter(action, form, (ReportAssociateBean)slAssociates.get(0));
					reloading = true;
				}
			}
			
			//	Register brushing select/deselect linkage
			Iterator iter = ReportChartProcess.getLinkBrushFields(parentReport).getArgs().iterator();
			while (iter.hasNext())
			{
				//	dim and measure arguments with prompt enabled and linked
				BrushingFilterArgument bfa = (BrushingFilterArgument)iter.next();
				
				// Both the prompt flag and the link are keyed per brushing field id.
				boolean bEnabled = Boolean.parseBoolean((String)form.getDashDrillMap().get("PROMPT|BRUSHING|"+bfa.getField().getFieldId()+"|LINKTO"));
				String s = (String)form.getDashChildDrillMap().get("BRUSHING|"+bfa.getField().getFieldId()+"|LINKTO");
				
				//	override requested linkage if not enabled
				if (!bEnabled)
					s = "NONE";

				//	If brushing filter requested
				if ("BRUSHINGFILTER".equals(s))
				{					
					// Search existing associations for a match
					associate = null;
					for (ReportAssociateBean tmp : bfAssociates)
					{
						if (tmp.getReportAssociateFields().size() != 0 && ((ReportAssociateFieldBean)tmp.getReportAssociateFields().get(0)).getParentFieldId().equals(bfa.getField().getFieldId()))
						{
							associate = tmp;
							break;
						}
					}

					//	If there is no association, create it
					if (associate == null)
					{
						createBrushFilter(action, form, parentReportId, childReportId, bfa);
					}
					//	otherwise update the brushing filter
					else
					{
						saveBrushingAssociate(action, form, associate, bfa);
					}				
				}
				else if ("NONE".equals(s))//	Remove any brush filters
				{
					// Search existing associations for a match
					associate = null;
					for (ReportAssociateBean tmp : bfAssociates)
					{
						if (tmp.getReportAssociateFields().size() != 0 && ((ReportAssociateFieldBean)tmp.getReportAssociateFields().get(0)).getParentFieldId().equals(bfa.getField().getFieldId()))
						{
							associate = tmp;
							break;
						}
					}

					if (associate != null)
					{
						deleteAssociation(action, associate);
					}												
				}
			}

			saveLinkedDataAssociation(action, form, tab, parentReportId, childReportId);
			
			//	Process prompt filters and templates
			//Create an association for each filter passed up from the form
			Iterator iterator = parentReport.getPromptFilters().iterator();
			String s;
			while (iterator.hasNext())
			{
				field = (ReportFilterBean)iterator.next();
				ReportFieldTemplateBean template = (ReportFieldTemplateBean)parentReport.getReportFieldTemplates().get(field.getFieldTemplateId());
				if (parentReport.isBirt())
					parentReport.getBirtTemplateForFilter(field.getFilterId());
					
				// An unchecked prompt forces NONE, which deletes any existing filter association.
				boolean bEnabled = Boolean.parseBoolean((String)form.getDashDrillMap().get("PROMPT|FILTER|"+field.getFilterId()));
				s = (String)form.getDashChildDrillMap().get("FILTER|"+field.getFilterId()+"|LINKTO");
				if (!bEnabled) s = "NONE";
				
				// Search existing associations for a match
				ReportAssociateBean associate2 = null;
				for (ReportAssociateBean tmp : sfAssociates)
				{
					if (tmp.getReportAssociateFields().size() != 0 && ((ReportAssociateFieldBean)tmp.getReportAssociateFields().get(0)).getParentFieldId().equals(field.getFilterId()))
					{
						associate2 = tmp;
						break;
					}
				}
				
				// If the association does not exist, create transient association and save report to db
				if (null == associate2)
				{
					if ("FILTER".equals(s))
					{
						createFilterAssociation(action, form, parentReportId, childReportId, field.getFilterId());
						reloading = true;
					}
				}
				// If the association does exist, update the association data
				else
				{
					// Save any changes in the child field selection.
					if ("FILTER".equals(s))
					{
						saveFilterAssociate(action, form, associate2);
						reloading = true;
					}
					// If the user selected NONE, delete the association.
					else
					{
						deleteAssociation(action, associate2);
					}
				}
			}
			// Rebuild the child report in a fresh wrapper so the tab's context reflects the
			// changed filters. Each early return skips action.commit.
			if (reloading)
			{
				childReport = new ReportWrapperBean();
				errors = MIReportProcess.loadReport(action,childReportId,childReport);
				if (errors != null) return errors;
				errors = MIReportProcess.loadAnnotations(action, childReport, session);
				if (errors != null) return errors;
				errors = MIReportProcess.loadRelatedReports(action,childReport, session, false);
				if (errors != null) return errors;
				if (errors != null)
					return errors;
				errors = loadAccessFilters(action, tab, childReport, form.getIpPerson());
				if (errors != null)
					return errors;
				ReportContextSessionImpl rs = new ReportContextSessionImpl(childReport,
							session.getRemoteHost(), ReportRunner.RunMode.Dashboard, session);

				// Replaces the child's context on the tab.
				tab.setReportContext(childReportId,rs);
			}
			// The association cache is reloaded from the database after commit, because the
			// helpers above added and removed rows.
			action.commit();

			//Populate MIForm web bean with ReportAssociateBeans for rendering purposes
			tab.setAssociateList(associateManager.selectDashboardAssociates(action, tab.getRgb().getGroupId()));	//Load associations for dashboard
			iter = tab.getAssociateList().iterator();
			while (iter.hasNext())
			{
				associate = (ReportAssociateBean)iter.next();
				// Each associate needs its field rows, since matching reads field 0.
				associate.setReportAssociateFields(associateFieldManager.selectFieldsByAssociation(action, associate.getAssociationId()));
			}

		}
		catch(Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();

			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		}
		finally
		{
			try
			{
				if(action!=null)
					action.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("saveAnalyticalLink() completed successfully");
		return null;
	}

	/**
	 * A null type selects every association type between the parent and child, so all links are
	 * removed in one commit.
	 */
	public static ActionErrors resetAnalyticalLinks(MIForm form)
	{
		ActionErrors errors = null;
		DBAction action = null;
		logger.debug("Entering resetAnalyticalLinks()");
		
		try {
			action = new DBAction();
			DashboardTabForm tab = form.getCurrentTab();
			ReportAssociateManager associateManager = new ReportAssociateManager();
			ReportAssociateFieldManager associateFieldManager = new ReportAssociateFieldManager();

			//	Delete every association between the parent and child report
			Integer parentReportId = form.getRab().getParentReportId();
			Integer childReportId = form.getRab().getChildReportId();
			ArrayList drAssociates = tab.getAssociates(null, parentReportId, childReportId);
			Iterator iter = drAssociates.iterator();
			ReportAssociateBean associate = null;
			
			while (iter.hasNext())
			{
				associate = (ReportAssociateBean)iter.next();
				deleteAssociation(action, associate);
			}

			action.commit();

			//Populate MIForm web bean with ReportAssociateBeans for rendering purposes
			tab.setAssociateList(associateManager.selectDashboardAssociates(action, tab.getRgb().getGroupId()));	//Load associations for dashboard
			iter = tab.getAssociateList().iterator();
			while (iter.hasNext())
			{
				associate = (ReportAssociateBean)iter.next();
				associate.setReportAssociateFields(associateFieldManager.selectFieldsByAssociation(action, associate.getAssociationId()));
			}

		}
		catch(Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();

			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			return errors;
		}
		finally
		{
			try
			{
				if(action!=null)
					action.disconnect();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("resetAnalyticalLinks() completed successfully");
		return null;
	}
}
