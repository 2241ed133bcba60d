package com.brinorix.mi.process;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.thirdparty.interfaces.ColumnMetaData;
import com.brinorix.mi.thirdparty.interfaces.FilterData;
import com.brinorix.mi.thirdparty.interfaces.FilterMetaData;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.OrgRefCodeProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.ThirdPartyAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Static helpers that create views of each type (freehand SQL, stored procedure, cube and third
 * party) and save them with their field templates. Each create method throws ActionErrorsException
 * when a step reports errors.
 */
public class MIViewProcess {

	private static final String revisionId = "$Id: MIViewProcess.java,v 1.487 2014/12/02 06:32:21 devuser Exp $";
	private static final Logger logger = Logger
			.getLogger(MIViewProcess.class);

	private static final String lockCloningKey = "LOCK_CLONING";
	
	/*
	 * Simple Views
	 */

	/*
	 * Create a simple Freehand SQL view
	 */
	public static ReportViewBean createSimpleFreehandSqlView(String sVName, String viewCode, Integer ipSource, SessionBean sb, String sql) throws Exception
	{
		// Create the View bean
		ReportViewBean rvb = new ReportViewBean();
		// The freehand view is always named "New View". sVName goes into the description and
		// viewCode into the business description.
		rvb.setViewName("New View");
		rvb.setViewDescription(sVName);
		rvb.setBusinessDescription(viewCode);
		rvb.setSourceId(ipSource);
		rvb.setViewStatusCode("OPEN");
		rvb.setAccessCode("UNSECURE");
		rvb.setViewTypeCode("FREEHANDSQL");
		ensureGeneralCategory(rvb);
		
		// The SQL is saved against the bean before the form and the view exist. Any reported
		// errors abort creation.
		ActionErrors errors = saveViewSQL(null, rvb, sb, sql);
		if (errors !=null)
		{
			throw new ActionErrorsException(errors);
		}
		
		// Create the Form object
		MIForm form = new MIForm();
		form.setRvb(rvb);
		form.setIpPerson(sb.getPrsnBean().getIpPerson());
		form.setViewSQL(sql);

		// Save the view
		errors = saveView(null, form, sb, true, true);
		if (errors !=null)
		{
			throw new ActionErrorsException(errors);
		}
		
		// Load the fields
		errors = loadViewFields(form, null);
		if (errors !=null)
		{
			throw new ActionErrorsException(errors);
		}
				
		// Update the fields
		Map<Integer, ReportFieldTemplateBean> templateMap = new HashMap<Integer,ReportFieldTemplateBean>();
		// These are the fields filled in by loadViewFields above.
		Iterator<?> it = form.getAvailableFields().iterator();
		while (it.hasNext()) {
			ReportFieldTemplateBean rftb = (ReportFieldTemplateBean) it.next();
			applyFieldCategory(rftb, rvb);
			rftb.setStatusCode("OPEN");
			// Each template gets a fresh id before it is used as the map key. Reading the key
			// earlier would store it under the old id.
			rftb.setFieldTemplateId(getNextFieldTemplateId(null));
			rftb.setFieldUUID(UUID.randomUUID().toString());
			
			// Keys are the new template ids, so a repeated id would overwrite an earlier template.
			templateMap.put(rftb.getFieldTemplateId(), rftb);
		}
		form.setTemplateMap(templateMap);				
		
		// Save the view fields
		saveViewFields(null, form);				
		
		// Return the view bean
		return rvb;
	}	
	
	/*
	 * Create a simple Stored Procedure View
	 */
	public static ReportViewBean createSimpleStoredProcedureView(String viewName, String businessDescription, Integer ipSource, SessionBean sb, String procedureName) throws Exception
	{
		// Create the View bean
		ReportViewBean rvb = new ReportViewBean();
		// viewName becomes the description. The view name itself is set later from the procedure
		// name.
		rvb.setViewDescription(viewName);
		rvb.setBusinessDescription(businessDescription);
		rvb.setSourceId(ipSource);
		rvb.setViewStatusCode("DRAFT");
		rvb.setAccessCode("UNSECURE");
		rvb.setViewTypeCode("PROCEDURE");
		ensureGeneralCategory(rvb);
		
		// Retrieve the name of the schema/owner
		ArrayList procedureList = new ArrayList();
		MIReportProcess.loadProcedures(null, null, ipSource, procedureList);
		String schemaName = null;
		Iterator<?> it = procedureList.iterator();
		while(it.hasNext())
		{
			Map<?,?> procedure = (Map<?,?>) it.next();
			// If several procedures share the name, the schema of the last match wins. If none
			// match, schemaName stays null.
			if (procedureName.equals(procedure.get("PROCEDURE_NAME")))
			{
				schemaName = (String) procedure.get("PROCEDURE_SCHEM"); 
			}
		}
		// The view name is the procedure name, quoted and qualified by its schema.
		rvb.setViewName(MIViewProcess.buildQuotedTableName(ipSource, schemaName, procedureName, null));

		// Create the Form object
		MIForm form = new MIForm();
		form.setRvb(rvb);
		form.setIpPerson(sb.getPrsnBean().getIpPerson());

		// Save the view
		ActionErrors errors = saveView(null, form, sb, false, true);
		if (errors !=null)
		{
			throw new ActionErrorsException(errors);
		}
				
		// Populate Metadata fields for the procedure
		DBAction action = null;

		// Create maps for parameters and columns
		HashMap<String,ReportFieldTemplateBean> parameterFields = new HashMap<String,ReportFieldTemplateBean>();
		ArrayList<ReportFieldTemplateBean> columnFields = new ArrayList<ReportFieldTemplateBean>();
		
		try
		{			
			action = new DBAction();
			
			// Query the procedure filters
			form.setProcedureParameters(loadProcedureFilters(action, rvb));

			// Execute the stored procedure and add the columns to the form
			callStoredProcedure(action, rvb, form);
			
			// Synchronise the Procedure Field Templates with the parameters and columns
			syncProcedureFieldTemplates(action, form.getRvb(), form.getProcedureParameters(), form.getProcedureColumns(), parameterFields, columnFields);			
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			throw new ActionErrorsException(errors);
		}
		finally
		{
			try {
				// A failed disconnect is only logged, so it never replaces the exception already
				// being thrown.
				if (action!=null) action.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}
		
		// Save the default field templates
		int sortOrder = 0;
		Map<Integer, ReportFieldTemplateBean> templateMap = new HashMap<Integer,ReportFieldTemplateBean>();
		it = columnFields.iterator();
		while (it.hasNext()) {
			ReportFieldTemplateBean rftb = (ReportFieldTemplateBean) it.next();
			applyFieldCategory(rftb, rvb);
			rftb.setStatusCode("OPEN");
			rftb.setFieldTemplateId(getNextFieldTemplateId(null));
			rftb.setFieldUUID(UUID.randomUUID().toString());
			rftb.setSortOrder(sortOrder++);
			
			// Add cached data to map
			templateMap.put(rftb.getFieldTemplateId(), rftb);
		}
		form.setTemplateMap(templateMap);
		
		// Save the view fields
		saveViewFields(null, form);

		// Return the View
		return rvb;
	}

	/*
	 * Create a simple Cube view
	 */
	public static ReportViewBean createSimpleCubeView(String viewName, String businessDescription, Integer ipCubeDatasource, String cubeName, SessionBean sb) throws ActionErrorsException
	{
		// Create the View bean
		ReportViewBean rvb = new ReportViewBean();
		// The cube name is stored as the view name, and viewName becomes the description.
		rvb.setViewName(cubeName);  // Set the name of the cube
		rvb.setViewDescription(viewName);
		rvb.setBusinessDescription(businessDescription);
		rvb.setSourceId(ipCubeDatasource);
		rvb.setViewStatusCode("OPEN");
		rvb.setAccessCode("UNSECURE");
		rvb.setViewTypeCode("CUBE");
		rvb.setSourceId(ipCubeDatasource);

		// Create the Form object
		MIForm form = new MIForm();
		form.setRvb(rvb);
		form.setIpPerson(sb.getPrsnBean().getIpPerson());

		// Save the view
		ActionErrors errors = saveView(null, form, sb, false, true);
		if (errors !=null)
		{
			throw new ActionErrorsException(errors);
		}
		
		// Update the cube metadata
		form.setIpPrimaryOrg(sb.getOrgBean().getIpOrg());
		form.setIpOrg(sb.getPersonSearchIpOrg());
		MIReportProcess.loadDataSources(form, sb);
		errors = saveCubeMetaData(form);
		if (errors !=null)
		{
			throw new ActionErrorsException(errors);
		}

		// Load the fields
		errors = loadViewFields(form, sb);
		if (errors !=null)
		{
			throw new ActionErrorsException(errors);
		}
		
		return rvb;
	}	
	
	/*
	 * Create a simple Third Party View
	 */
	public static ReportViewBean createSimpleThirdPartyView(String viewName, String businessDescription, Integer ipThirdPartySource, SessionBean sb, String thirdPartyViewName) throws Exception
	{
		// Create the View bean
		ReportViewBean rvb = new ReportViewBean();
		rvb.setViewDescription(viewName);
		rvb.setBusinessDescription(businessDescription);
		rvb.setSourceId(ipThirdPartySource);
		rvb.setViewStatusCode("OPEN");
		rvb.setAccessCode("UNSECURE");
		rvb.setViewTypeCode("THIRDPARTY");
		ensureGeneralCategory(rvb);

		// Name the view
		rvb.setViewName(thirdPartyViewName);
		
		// Create the Form object
		MIForm form = new MIForm();
		form.setRvb(rvb);
		form.setIpPerson(sb.getPrsnBean().getIpPerson());

		// Save the view
		ActionErrors errors = saveView(null, form, sb, false, true);
		if (errors !=null)
		{
			throw new ActionErrorsException(errors);
		}
		
				
		// Populate Metadata fields for the data set
		DBAction action = null;

		// Create maps for filters and columns
		Map<String,ReportFieldTemplateBean> filterFields = new HashMap<String,ReportFieldTemplateBean>();
		ArrayList<ReportFieldTemplateBean> columnFields = new ArrayList<ReportFieldTemplateBean>();
		
		try
		{			
			action = new DBAction();
			
			// Query the third party data set columns
			loadThirdPartyDataSetColumns(action, form);
								
			// Synchronise the Third Party Field Templates with the filters and columns
			syncThirdPartyFieldTemplates(action, form.getRvb(), form.getThirdPartyDatasetFilters(), form.getThirdPartyDatasetColumns(), filterFields, columnFields);			
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			throw new ActionErrorsException(errors);
		}
		finally
		{
			try {
				if (action!=null) action.disconnect();
			} catch (Exception e) {
				logger.error(e);
			}
		}
				

		// Save the default field templates
		int sortOrder = 0;
		Map<Integer, ReportFieldTemplateBean> templateMap = new HashMap<Integer,ReportFieldTemplateBean>();
		Iterator<?> it = columnFields.iterator();
		while (it.hasNext()) {
			ReportFieldTemplateBean rftb = (ReportFieldTemplateBean) it.next();
			applyFieldCategory(rftb, rvb);
			rftb.setStatusCode("OPEN");
			rftb.setFieldTemplateId(getNextFieldTemplateId(null));
			rftb.setFieldUUID(UUID.randomUUID().toString());
			rftb.setSortOrder(sortOrder++);
			
			// Add cached data to map
			templateMap.put(rftb.getFieldTemplateId(), rftb);
		}
			
		// Save any filterFields
		it = filterFields.values().iterator();
		while (it.hasNext()) {
			// Filter fields skip applyFieldCategory, so they keep their group code. Column fields
			// pass through it and lose any group code other than FILTER.
			ReportFieldTemplateBean rftb = (ReportFieldTemplateBean) it.next();
			rftb.setStatusCode("OPEN");
			rftb.setFieldTemplateId(getNextFieldTemplateId(null));
			rftb.setFieldUUID(UUID.randomUUID().toString());
			rftb.setSortOrder(sortOrder++);
			
			// Add cached data to map
			templateMap.put(rftb.getFieldTemplateId(), rftb);
		}
		
		// Save the view fields
		form.setTemplateMap(templateMap);
		saveViewFields(null, form);

		// Return the View
		return rvb;
	}	
	
	// Update the fieldBean to the default category
	private static void applyFieldCategory(ReportFieldTemplateBean fieldBean, ReportViewBean rvb) throws Exception {
		ReportViewSourceBean rvsb = ViewCache.getInstance().getSourceBean(null, rvb.getSourceId());
		
		// Only allow Filter category on Third Party Datasources
		if (!"FILTER".equals(fieldBean.getGroupCode()) || !"THIRDPARTY".equals(rvb.getViewTypeCode() )) fieldBean.setGroupCode(null);
		
		// The category update runs after the group code has been settled above.
		CSVViewProcess.updateFieldCategory(fieldBean, rvb, rvsb);
	}
	
	// Ensure the general view category exists and assign the view to it
	private static void ensureGeneralCategory(ReportViewBean rvb) throws Exception {
		final String VIEWCATEGORY_GENERAL = "ViewCategoryGeneral";
		ReportViewSourceBean rvsb = ViewCache.getInstance().getSourceBean(null, rvb.getSourceId());
		// The category code is set before the ref code is checked, so the view keeps it even when
		// creating or updating the ref code fails.
		rvb.setCategoryCode(VIEWCATEGORY_GENERAL);
		DBAction action = null;
		try {
			OrgCache oc = OrgCache.getInstance();
			if (oc.getOrgRefCode(rvsb.getIpOrg(), "VIEWCATEGORY", VIEWCATEGORY_GENERAL)==null) {
				// A connection is opened only when a write is needed. If the code already exists
				// with the description "General", nothing touches the database.
				if (action==null) action = new DBAction();
				OrgRefCodeProcess.createOrgRefCode(action, rvsb.getIpOrg(), VIEWCATEGORY_GENERAL, "VIEWCATEGORY", "General", "General");
				// The cache is refreshed so later lookups see the new ref code.
				oc.refreshCache(action, OrgCache.CacheType.REFCODE);
			}
			else if (!"General".equals(oc.getOrgRefCodeDesc(rvsb.getIpOrg(), "VIEWCATEGORY", VIEWCATEGORY_GENERAL))) {
				if (action==null) action = new DBAction();
				OrgRefCodeProcess.updateOrgRefCodeDesc(action, rvsb.getIpOrg(), "VIEWCATEGORY", VIEWCATEGORY_GENERAL, "EN", "General", "General", false);
				oc.refreshCache(action, OrgCache.CacheType.REFCODE);
			}
			// A commit happens only if one of the two writes above ran.
			if (action!=null) action.commit();
		} catch (Exception e) {
			// Failures are logged and swallowed, so view creation continues without the category
			// being guaranteed.
			logger.error(e,e);
		} finally {
			try {
				if (action!=null) action.disconnect();
			} catch (Exception e) {
				logger.error(e,e);
			}
		}
	}
	
	 /**
	   * load the data set columns and filters from the third party Source of the
	   * form's view.
	   * 
	   * @param da
	   * @param form
	   * @return
	   */
	  public static ActionErrors loadThirdPartyDataSetColumns(DBAction da, MIForm form) {
	    ThirdPartyAction tpa = null;
	    // A DBAction passed in by the caller is neither committed nor disconnected here. Only one
	    // created here is.
	    boolean useExistingAction = da != null;
	    logger.debug("Entering loadThirdPartyDataSourceColumns()");
	    try {

	      if (!useExistingAction) {
	        da = new DBAction();
	      }

	      // Query the datasource to retrieve column names and types
	      tpa = new ThirdPartyAction(null, form.getRvb().getSourceId(), "Load third party data set columns", null);
	      HashMap<String,ColumnMetaData> columns = MIViewProcess.getThirdPartyDataSourceColumns(da, tpa, form.getRvb());
	      form.setThirdPartyDatasetColumns(columns);
	      HashMap<String,FilterData> filterDataList = MIViewProcess.getThirdPartyDataSourceFilters(da, tpa, form.getRvb());
	      form.setThirdPartyDatasetFilters(filterDataList);
	      // The column and filter listing is built only for debug logging.
	      if (logger.isDebugEnabled()) {
	    	  logger.debug("===== Columns Loaded: " + columns.size());
		      int c=0;
		      for (Iterator<ColumnMetaData> it = columns.values().iterator(); it.hasNext();) {
		        ColumnMetaData colMetaData = (ColumnMetaData) it.next();
		        c++;
		        logger.debug("Column " + c + ": " + colMetaData.getColumnName() + " " + colMetaData.getColumnType());
		      }
	      
		      logger.debug("===== Filters Loaded: " + filterDataList.size());
		      c=0;
		      for (Iterator<FilterData> it = filterDataList.values().iterator(); it.hasNext();) {
		        FilterData filterMetaData = it.next();
		        c++;
		        logger.debug("Filter " + c + ": " + filterMetaData.getFilterName() + " " + filterMetaData.getFilterMetaData().getFilterType());
		      }

		  }
	      
	      if (!useExistingAction) {
	        da.commit();
	      }
	    } catch (Exception e) {
	      logger.error("Error: " + e);
	      e.printStackTrace();
	      ActionErrors errors = new ActionErrors();
	      errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
	      return errors;
	    } finally {
	      try {
	        if (tpa != null) {
	        	tpa.disconnect();
	        }
	        if (!useExistingAction && da != null) {
	          da.disconnect();
	        }
	      } catch (Exception e) {
	        logger.error(e);
	      }
	    }
	    logger.debug("loadThirdPartyDataSourceColumns() completed successfully");
	    return null;
	  }
	  
	  public static HashMap<String,ColumnMetaData> getThirdPartyDataSourceColumns(DBAction da, ThirdPartyAction tpa, ReportViewBean rvb) throws Exception {
		    logger.debug("Retreiving columns for Third Party dataset columns: " + rvb.getViewName());
		    
		    HashMap<String,ColumnMetaData> cmdHash = new HashMap<String,ColumnMetaData>();
		    // The double cast turns the untyped list into a typed one without checking its
		    // elements. A wrong element type only fails with ClassCastException when next() is
		    // called.
		    Iterator<ColumnMetaData> cmdIt = ((List<ColumnMetaData>) (List) tpa.getDatasetColumns(rvb.getViewName())).iterator();
		    while (cmdIt.hasNext()) {
		    	ColumnMetaData cmd = cmdIt.next();
		    	// Columns are keyed by name, so a repeated column name keeps only the last entry.
		    	cmdHash.put(cmd.getColumnName(), cmd);
		    }
		    
		    logger.debug("getThirdPartyDataSourceColumns() completed successfully");
		    return cmdHash;
	  }


	public static HashMap<String,FilterData> getThirdPartyDataSourceFilters(DBAction da, ThirdPartyAction tpa, ReportViewBean rvb) throws Exception {
				    logger.debug("Retreiving columns for Third Party dataset columns: " + rvb.getViewName());
				    
				    HashMap<String,FilterData> fdataHash = new HashMap<String,FilterData>();
				    Iterator<FilterMetaData> fdaMetaDataIt = ((List<FilterMetaData>) (List) tpa.getDatasetFilters(rvb.getViewName())).iterator();
				    while (fdaMetaDataIt.hasNext()) {
				    	FilterMetaData fdaMeta = (FilterMetaData) fdaMetaDataIt.next();
				    	FilterData fData = new FilterData(fdaMeta, "");
				    	// Filters are keyed by name, so a repeated filter name keeps only the last
				    	// entry.
				    	fdataHash.put(fdaMeta.getFilterName(), fData);
				    }
				    
				    logger.debug("getThirdPartyDataSourceColumns() completed successfully");
				    return fdataHash;
	}

	/**
	   * open and close a connection to the third party source of the
	   * given view.
	   * 
	   * @param da
	   * @param rvb
	   * @param form
	   * @return
	   */
	  public static ActionErrors callThirdPartyDataSet(DBAction da, ReportViewBean rvb, MIForm form) {
	    ThirdPartyAction tpa = null;
	    // Returns null only if a ThirdPartyAction can be opened for the view's source. The
	    // connection is closed again straight away.
	    boolean useExistingAction = da != null;
	    logger.debug("Entering callThirdPartyDataSet()");
	    try {

	      if (!useExistingAction) {
	        da = new DBAction();
	      }

	      tpa = new ThirdPartyAction(da, rvb.getSourceId(), "Calling Third Party Data Set", null);
	      
	    } catch (Exception e) {
	      logger.error("Error: " + e);
	      e.printStackTrace();
	      ActionErrors errors = new ActionErrors();
	      errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
	      return errors;
	    } finally {
	      try {
	        if (tpa != null) {
	  	        tpa.disconnect();
	  	        }
		        if (!useExistingAction && da != null) {
		          da.disconnect();
		        }   
	      } catch (Exception e) {
	        logger.error(e);
	      }
	    }
	    logger.debug("callStoredProcedure() completed successfully");
	    return null;
	  }

}
