package com.brinorix.mi.process;
import com.brinorix.data.SessionBean;
import com.brinorix.manager.PersonManager;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ViewElementWrapperBean;
import com.brinorix.mi.data.ViewSearchBean;
import com.brinorix.mi.manager.ReportConstraintManager;
import com.brinorix.mi.manager.ReportFieldManager;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportFilterManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.SublistIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class MIViewProcess {

	// Constant fields
	private static final Logger logger	= Logger.getLogger(MIViewProcess.class);
	
	/**
	 * Loads "freehand" (SQL) type reports for the selected datasource.
	 * @param commandSQLs a List object of commandSQL type reports
	 * @param sourceId	  datasource id
	 * @param ipOrg		  IpOrg of the person who logged in
	 * @return a <code>null</code> action error object will always be returned
	 * in 'normal' operation.
	 */
	public static ActionErrors loadFreehandReports(ArrayList<ReportHeaderBean> commandSQLs, Integer sourceId, Integer ipOrg)
	{
		// The catch returns its errors early, but the finally block still runs first, so the
		// connection is closed on both paths.
		final String METHOD		= "loadFreehandViewReports()";
		final String ERROR		= "org.apache.struts.action.GLOBAL_MESSAGE";
		final String  COMMANDSQL = "SQL";
		DBAction action			= null;	
		ActionErrors errors		= null;
		ReportHeaderManager afMgr	= new ReportHeaderManager();

		logger.debug("Entering " + METHOD);

		//Clear the list
		commandSQLs.clear();
		try
		{
			action = new DBAction();
			
			ReportHeaderBean afb = new ReportHeaderBean();
			afb.setSourceId(sourceId);
			afb.setIpOrg(ipOrg);
			
			// The search is filtered only by datasource and org. The report family is picked out
			// here in memory.
			for (ReportHeaderBean templBean : afMgr.searchReportHeaders(action, afb, null))
			{
				// A header with a null family code throws here, and the whole load then ends with
				// the load error.
				if (templBean.getActionFamilyCode().equals(COMMANDSQL))
				{
					commandSQLs.add(templBean);
				}
			}
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			errors	= new ActionErrors();
			errors.add(ERROR, new ActionError("error.process.load"));
			return (errors);
		} finally {
			// A failure to disconnect is only logged and never replaces the errors being returned.
			try
			{
				if (action != null)
				{
					action.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("loadViewReports() completed successfully");
		return (errors);
	}
	
	
	/**
	 * Loads "mdx" type reports for the selected datasource.
	 * @param mdxReports a List object of mdx type reports
	 * @param sourceId	 datasource id
	 * @param ipOrg		 IpOrg of the person who logged in
	 * @return a <code>null</code> action error object will always be returned
	 * in 'normal' operation.
	 */
	public static ActionErrors loadMdxReports(List<ReportHeaderBean> mdxReports, Integer sourceId, Integer ipOrg)
	{
		final String METHOD		= "loadMdxReports()";
		final String ERROR		= "org.apache.struts.action.GLOBAL_MESSAGE";
		final String  MDX = "MDX";
		DBAction action			= null;	
		ActionErrors errors		= null;
		ReportHeaderManager afMgr	= new ReportHeaderManager();

		logger.debug("Entering " + METHOD);

		//Clear the list
		mdxReports.clear();
		try
		{
			action = new DBAction();
			
			ReportHeaderBean afb = new ReportHeaderBean();
			afb.setSourceId(sourceId);
			afb.setIpOrg(ipOrg);
			
			for (ReportHeaderBean templBean : afMgr.searchReportHeaders(action, afb, null))
			{
				if (templBean.getActionFamilyCode().equals(MDX))
				{
					mdxReports.add(templBean);
				}
			}
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			errors	= new ActionErrors();
			errors.add(ERROR, new ActionError("error.process.load"));
			return (errors);
		} finally {
			try
			{
				if (action != null)
				{
					action.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug(METHOD + " completed successfully");
		return (errors);
	}
			
	
	/**
	 * Loads "freehand" (SQL) and "Excel" type reports for the selected datasource.
	 * @param commandSQLsOrExcels a List object of SQL and Excel type reports
	 * @param sourceId	  datasource id
	 * @param ipOrg		  IpOrg of the person who logged in
	 * @return a <code>null</code> action error object will always be returned
	 * in 'normal' operation.
	 */
	public static ActionErrors loadFreehandAndExcelReports(ArrayList<ReportHeaderBean> commandSQLsOrExcels, Integer sourceId, Integer ipOrg)
	{
		final String METHOD		= "loadFreehandViewReports()";
		final String ERROR		= "org.apache.struts.action.GLOBAL_MESSAGE";
		final String  COMMANDSQL = "SQL";
		final String  EXCEL = "EXCEL";
		DBAction action			= null;	
		ActionErrors errors		= null;
		ReportHeaderManager afMgr	= new ReportHeaderManager();

		logger.debug("Entering " + METHOD);

		//Clear the list
		commandSQLsOrExcels.clear();
		try
		{
			action = new DBAction();
			
			ReportHeaderBean afb = new ReportHeaderBean();
			afb.setSourceId(sourceId);
			afb.setIpOrg(ipOrg);
			
			for (ReportHeaderBean templBean : afMgr.searchReportHeaders(action, afb, null))
			{
				// Both the SQL and EXCEL codes are matched by exact, case-sensitive comparison.
				if (templBean.getActionFamilyCode().equals(COMMANDSQL) || templBean.getActionFamilyCode().equals(EXCEL))
				{
					commandSQLsOrExcels.add(templBean);
				}
			}
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			errors	= new ActionErrors();
			errors.add(ERROR, new ActionError("error.process.load"));
			return (errors);
		} finally {
			try
			{
				if (action != null)
				{
					action.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug("loadViewReports() completed successfully");
		return (errors);
	}
	
	/**
	 * This method takes the viewId and fetches the report headers whose
	 * fields or filters use that view.
	 * @param action DBAction object, or <code>null</code> to open a new one.
	 * @param viewId the view that we wish to check against
	 * @param rhbList, List of elements that need to be populated
	 * @param subReportMap, Map of parent reports to their sub query reports, to be populated.
	 * @param commViewPrsnsMap, Map of person ids to formatted names, extended with the
	 * last modifiers of the loaded reports if not <code>null</code>.
	 * @return a <code>null</code> action error object will always be returned
	 * in 'normal' operation.
	 */
	public static ActionErrors loadViewFieldReports(DBAction action, Integer viewId,
			List<ReportHeaderBean> rhbList, Map<ReportHeaderBean, List<ReportHeaderBean>> subReportMap, Map<Integer, String> commViewPrsnsMap)
	{
		final String METHOD		= "loadViewFieldReports()";
		final String ERROR		= "org.apache.struts.action.GLOBAL_MESSAGE";
		final String SUB_QUERY	= "SUBQUERY";
		boolean globalAction	= false;
		ActionErrors errors		= null;

		// A caller-supplied action means the caller owns the connection. It is only opened and
		// disconnected here when none was given.
		globalAction	= action != null;
		logger.debug("Entering " + METHOD);

		//Clear the list and map before populating
		if (rhbList == null)
		{
			// A null list is replaced by a local one, so the caller receives no headers. The same
			// holds for a null subReportMap.
			rhbList = new ArrayList<ReportHeaderBean>();
		}
		rhbList.clear();
		
		//Clear the Map, before populating
		if (subReportMap == null)
		{
			subReportMap = new HashMap<ReportHeaderBean, List<ReportHeaderBean>>();
		}
		subReportMap.clear();

		try
		{
			if (!globalAction)
			{
				action = new DBAction();
			}
			ReportFieldManager rfMgr		= new ReportFieldManager();
			ReportFilterManager rflMgr		= new ReportFilterManager();
			ReportHeaderManager afMgr		= new ReportHeaderManager();
			PersonManager pmgr				= new PersonManager();
			Map<Integer, Integer> headIds	= new HashMap<Integer, Integer>();

			// we need to populate rhbList with headers related to Fields or Filters
			for (Integer idl : rfMgr.getReportsIds(action, viewId))
			{
				// The map is used as a set, so a report that uses the view in both a field and a
				// filter is looked up once.
				headIds.put(idl, idl);
			}

			for (Integer idl : rflMgr.getReportIds(action, viewId))
			{
				headIds.put(idl, idl);
			}
			
			// Now headers have Ids for both fields and filters, for the same view
			Map<Integer, Integer> personIds	= new HashMap<Integer, Integer>();
			Map<Integer, ReportHeaderBean> headList= afMgr.selectReportHeadersById(action, headIds.keySet());
			
			// Check if we have any subQueries, which needs to be in another list
			ArrayList<ReportHeaderBean> subList	= new ArrayList<ReportHeaderBean>();
			
			for (ReportHeaderBean ahb : headList.values())
			{
				// Sub query reports go in a separate list, the rest in rhbList
				if (SUB_QUERY.equals(ahb.getRoleCode()))
				{
					subList.add(ahb);
				}
				else
				{
					rhbList.add(ahb);
					// Ids already present in commViewPrsnsMap are not looked up again. The map
					// keys also collapse repeated modifiers into one lookup.
					if (commViewPrsnsMap != null && !commViewPrsnsMap.containsKey(ahb.getIpLastModifier()))
					{
						personIds.put(ahb.getIpLastModifier(), ahb.getIpLastModifier());
					}
				}
			}

			// Check if Sub Report List has some elements, populate subReportMap
			if (subList.size() > 0)
			{
				// collect the ids of the parent reports
				Map<Integer, Integer> parIds					= new HashMap<Integer, Integer>();
				for (ReportHeaderBean arb : subList)
				{
					parIds.put(arb.getParentReportId(), arb.getParentReportId());
				}

				// parList holds one bean per id, so sub reports of the same parent share a single
				// key in subReportMap.
				Map<Integer, ReportHeaderBean> parList			= afMgr.selectReportHeadersById(action, parIds.keySet());
				ReportHeaderBean pr								= null;
				List<ReportHeaderBean> temp						= null;

				for (ReportHeaderBean arb : subList)
				{
					pr = parList.get(arb.getParentReportId());
					// If parent is missing or uses the same view then ignore it
					if (pr == null || arb.getViewId().equals(pr.getViewId()))
					{
						continue;
					}
					temp = subReportMap.get(pr);
					//This is the first element that we are adding
					if (temp == null)
					{
						temp = new ArrayList<ReportHeaderBean>();
						subReportMap.put(pr, temp);
					}
					// temp list with appropriate list of sub reports are added to the sub report map
					temp.add(arb);
					if (commViewPrsnsMap != null && !commViewPrsnsMap.containsKey(pr.getIpLastModifier()))
					{
						personIds.put(pr.getIpLastModifier(), pr.getIpLastModifier());
					}
				}
			}
			// This method never commits, because it only reads.
			if (commViewPrsnsMap != null)
			{
				// look the names up in batches of 20 ids
				for (Iterator<?> it = new SublistIterator(personIds.keySet(), 20).iterator(); it.hasNext();)
				{
					// For example, 45 distinct ids give three name lookups of 20, 20 and 5 ids.
					List<Integer> ids = (List<Integer>) it.next();
					commViewPrsnsMap.putAll(pmgr.selectFormattedFullNames(action, ids));
					
				}
			}

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			errors	= new ActionErrors();
			errors.add(ERROR, new ActionError("error.process.load"));
			return (errors);
		} finally {
			try
			{
				// Only a connection opened by this method is disconnected. A caller's action stays
				// open for its further work.
				if (!globalAction && action != null)
				{
					action.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug(METHOD + " completed successfully");
		return (errors);
	}

	/**
	 * This method searches the views matching the given criteria.
	 * @param action, DBAction, or <code>null</code> to open a new one
	 * @param criteria, criteria for querying the view table
	 * @return  a populated <code>List</code> of <code>Integer</code>
	 * @throws	<code>ActionErrorsException</code>
	 */
	public static List<Integer> searchViewsFor(DBAction action, String criteria)
		throws	ActionErrorsException
	{
		final String	METHOD		= "searchViewsFor()";
		final String	ERROR		= "org.apache.struts.action.GLOBAL_MESSAGE";
		boolean			globalAction= false;
		List<Integer> subWithSameView; 
		logger.debug("Entering " + METHOD);

		globalAction	= action != null;
		try
		{
			
			if (!globalAction)
			{
				action = new DBAction();
			}

			subWithSameView = new ReportViewManager().searchViewsFor(action, criteria);
			logger.debug("loadViewFieldReports() completed successfully");

		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			// The cause is only logged. Callers see just the load error key.
			throw new ActionErrorsException(ERROR, new ActionError("error.process.load"));
		} finally {
			try
			{
				if (!globalAction && action != null)
				{
					action.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		return (subWithSameView);
	}
	
	
	/**
	 * This method will create and load the <code>ViewSearchBean</code> list
	 * for the given session.
	 *
	 * @param action	DBAction object, or <code>null</code> to open a new one.
	 * @param sessionBean <code>SessionBean</code> 
	 * @return a populated <code>List</code> of <code>ViewSearchBean</code>
	 * @throws	<code>ActionErrorsException</code> will be thrown
	 * if loading the views fails.
	 */
	public static List<ViewSearchBean> loadViewSearchBeans(DBAction action, SessionBean sessionBean)
		throws	ActionErrorsException
	{
		final String	METHOD		= "loadViewSearchBeans()";
		final String	ERROR		= "org.apache.struts.action.GLOBAL_MESSAGE";
		boolean			globalAction= false;
		List<ViewSearchBean> beanList;


		logger.debug("Entering " + METHOD);

		globalAction	= action != null;
		try
		{
			if (!globalAction)
			{
				action = new DBAction();
			}

			beanList = new ReportViewManager().selectViewSearchBeans(action, sessionBean);

		} catch (Exception e) {
			// The exception is passed to the logger, so its stack trace goes to the log instead of
			// stdout.
			logger.error("Error: " + e, e);
			throw new ActionErrorsException(ERROR, new ActionError("error.process.load"));
		} finally {
			try
			{
				if (!globalAction && action != null)
				{
					action.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e, e);
			}
		}

		return (beanList);
	}

	/**
	 * This method removes or updates the given field templates of the view
	 * and deletes the given report headers.
	 *
	 * @param form		<code>MIForm</code> object.
	 * @param dataTypeCodes	Map of ReportFieldTemplate ids to data type codes
	 * @param headerIds	List of report header ids, which are deleted after processing the field templates
	 * @param updateOnly	if true the data type of the field templates is set instead of deleting them
	 * @return A populated<code>ActionErrors</code> object or <code>null</code>.
	 * <code>ActionErrors</code> objects are returned only if an exception is thrown.
	 */
	public static ActionErrors removeFieldsAndTables(MIForm form, Map<Integer,String> dataTypeCodes, List<Integer> headerIds, boolean updateOnly)
	{
		final String METHOD = "removeFieldsAndTables()";
		final String ERROR	= "org.apache.struts.action.GLOBAL_MESSAGE";

		logger.debug("Entering " + METHOD);

		ViewElementWrapperBean vbbw	= null;
		DBAction action				= null;
		ActionErrors errors			= null;
		ReportFieldTemplateBean rftb= null;
		ReportViewBean rvbTemp		= null;

		try
		{
			action = new DBAction();

			ReportFieldTemplateManager rftMgr	= new ReportFieldTemplateManager();
			new ReportFieldManager();
			new ReportFilterManager();
			ReportViewManager rvMgr				= new ReportViewManager();
			ReportHeaderManager ahMgr			= new ReportHeaderManager();
			ReportConstraintManager rcMgr		= new ReportConstraintManager();
			List<ReportFieldTemplateBean> fields= new ArrayList<ReportFieldTemplateBean>();

			Map<Integer, Integer> subViews		= new HashMap<Integer, Integer>();
			Map<Integer, Integer> updViews		= new HashMap<Integer, Integer>();

			// We make a list of fields from Map and work on the list
			for (Integer id : dataTypeCodes.keySet())
			{
				// Ids with no stored template are silently dropped and take no further part.
				rftb = rftMgr.selectReportFieldTemplate(action, id);
				if (rftb != null)
				{
					fields.add(rftb);
				}
			}
			// Now we can iterate through the fields list
			for (ReportFieldTemplateBean b : fields)
			{
				vbbw	= (ViewElementWrapperBean) form.getViewElements().get(b.getSubViewId().toString());

				// Skip unattached and disconnected fields
				if (!"UNATTACHED".equals(b.getStatusCode()) && 
						!"DISCONNECTED".equals(b.getStatusCode()))
				{
					logger.info("Deleting conflicting ReportFieldTemplates from the View.");
					if (updateOnly)
					{
						rftb = rftMgr.selectReportFieldTemplate(action, b.getFieldTemplateId());
						rftb.setDataTypeCode(dataTypeCodes.get(b.getFieldTemplateId()));
					}
					else
					{
						rftMgr.deleteReportFieldTemplate(action, b);
						// this should handle for immediate search of same field in
						// checkViewFields method after it is deleted
						form.getTemplateMap().remove(b.getFieldTemplateId());
					}
					// this should handle for immediate search of same field in
					// checkViewFields method after it is deleted
					vbbw.getReportFieldTemplateNameMap().remove(b.getColumnName().toUpperCase());

					// The same header ids are added for each processed template. The map keys keep
					// each id only once.
					for (int l = 0; l < headerIds.size(); l++)
					{
						updViews.put(headerIds.get(l), headerIds.get(l));
					}				
				}
			}
			// delete the collected report headers
			ahMgr.deleteReportHeaders(action, updViews.keySet());
			
			// remove all these reports from the internal cache of the form
			form.removeCachedReports(updViews.keySet());
			
			// Reopen sub-views that no longer have any field templates in the view
			for (Integer sid : subViews.keySet())
			{
				if (rftMgr.selectReportFieldTemplates(action, form.getRvb().getViewId(), sid, false).size() == 0)
				{
					vbbw	= (ViewElementWrapperBean) form.getViewElements().get(sid.toString());
					if (vbbw != null)
					{
						rvbTemp	= vbbw.getReportView();
						rvbTemp.setViewStatusCode("OPEN");
						rvMgr.updateReportView(action, rvbTemp);
						rvbTemp.resetEBChangeStat();
					}
				}
			}

			//Reload the constraints of the view
			form.setConstraintList(rcMgr.selectReportConstraints(action, form.getRvb().getViewId()));
			// Nothing done through this action is committed unless every step above succeeded.
			action.commit();
		} catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			errors	= new ActionErrors();
			errors.add(ERROR, new ActionError("error.process.save"));
			return (errors);
		} finally {
			try
			{
				if (action != null)
				{
					action.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug(METHOD + " completed successfully");
		return (errors);
	}

	/**
	 * This method is to check consistency between fields in the DB and 
	 * the fields attached with View
	 * @param form <code>MIForm</code> object
	 * @return <code>ActionErrors</code> object if changed or missing fields were found,
	 * else <code>null</code>; <code>null</code> is also returned on any exception.
	 */
	public static ActionErrors checkViewFields(MIForm form)
	{
		final String METHOD = "checkViewFields()";
		logger.debug("Entering " + METHOD);
		// Any exception in this method is swallowed and reported as null, which looks the same as
		// finding no inconsistency.
		try{
			ActionErrors errors = new ActionErrors();
			Map<String, Map<String, Object>> availableTables = form.getAvailableTables();
			Map<Integer, ReportFieldTemplateBean> templMap = form.getTemplateMap();

			String tableName = "";
			String colName = "";
			String colType = "";
			String sqlType = "";
			int colTypeInt = -1;
			// updChanges and updMissing are keyed by field template id, so each template is
			// reported at most once in each.
			Map<Integer, Map<String, Object>> updChanges = new HashMap<Integer, Map<String,Object>>();
			Map<Integer, ReportFieldTemplateBean> updMissing = new HashMap<Integer, ReportFieldTemplateBean>();
			Map<ReportFieldTemplateBean, Integer> fieldTemplateMarkerList = new HashMap<ReportFieldTemplateBean, Integer>();
			List<String> columnsInOrder;

			// fields could be there in multiple tables and hence scan the entire list of
			// tables 
			for (Integer id2 : templMap.keySet())
			{
				ReportFieldTemplateBean rftb2 = templMap.get(id2);
				String viewName = "";
				// find view name and associated subview name which has these columns
				ViewElementWrapperBean veb = (ViewElementWrapperBean) form.getViewElements().get(rftb2.getSubViewId().toString());
				if (null != veb)
				{
					ReportViewBean rvb = veb.getReportView();
					if (null != rvb)
					{
						viewName = rvb.getViewDescription();
					}
				}

				// if the table of the subview is missing, skip this field
				String nextMapName = viewName.toUpperCase().trim();
				// Fields whose subview table is not in the available tables get no marker entry
				// and are left out of both checks.
				Map<String, Object> tblMap2 = (Map<String, Object>) form.getAvailableTables().get(nextMapName);
				if (null == tblMap2)
				{
					continue;
				}
				// count of matching columns for this field
				int temp=0;
				for (Iterator<Map<String, Object>> it = availableTables.values().iterator(); it.hasNext();)
				{
					Map<String, Object> tblMap = it.next();
					tableName = (String) tblMap.get("TABLE_NAME");

					Map<?,?> tblMap3 = (Map<?,?>) form.getAvailableTables().get(tableName.toUpperCase().trim());
					// Column info is loaded lazily. The table map is then fetched again, because
					// loadColumns may have stored a new map under the same key.
					if (null == tblMap3.get("COLUMN_INFO"))
					{
						MIViewProcess.loadColumns(form, form.getRvb().getSourceId(), tableName.toUpperCase().trim());
						tblMap3 = (Map<?,?>) form.getAvailableTables().get(tableName.toUpperCase().trim());
					}

					columnsInOrder = getColumnsInOrder(form, tblMap3);

					Map<?,?> nextMap = (Map<?,?>) tblMap.get("COLUMN_INFO");
					Map<?,?> nextMap2 = (Map<?,?>) tblMap.get("COLUMN_TYPE_INFO");
					for (int l = 0; l < columnsInOrder.size(); l++)
					{
						colName = columnsInOrder.get(l);
						sqlType = (String) nextMap.get(colName);
						colType = (String) nextMap2.get(colName);
						// COLUMN_INFO holds SQL type codes as strings. A non-numeric value throws
						// here and makes the whole check return null.
						colTypeInt = Integer.parseInt(sqlType);
						colType = MIReportProcess.getColumnType(colTypeInt, form.getRvb().getSourceId(), colType);

						// Both comparisons are case-sensitive. The column must belong to the table
						// whose name equals the subview's description.
						if (rftb2.getColumnName().equals(colName) && tableName.equals(viewName))
						{
							temp++;
							// exists in the current DB
							// but has it changed it's type ?
							if (((ViewElementWrapperBean) form.getViewElements().get(rftb2.getSubViewId().toString())).getReportFieldTemplateNameMap().get(colName.toUpperCase())!= null)
							{
								// types count as unchanged if they map to the same native type
								if (!(rftb2.getDataTypeCode().equals(colType) || 
										MIReportProcess.getMatchingNativeType(colType) == 
										MIReportProcess.getMatchingNativeType(rftb2.getDataTypeCode())))
								{
									Map<String, Object> viewFieldChanges = new HashMap<String, Object>();
									viewFieldChanges.put("rftb", rftb2);
									viewFieldChanges.put("colName", colName);
									viewFieldChanges.put("colType", colType);
									viewFieldChanges.put("tableName", tableName);
									// populate the map of changed fields
									updChanges.put(rftb2.getFieldTemplateId(),viewFieldChanges);
									// Once a change is recorded, further columns of this table are
									// not examined.
									break;
								}
							}
							break;
						}
					}
				}
				fieldTemplateMarkerList.put(rftb2, temp);
			}

			/* fieldtemplates whose marker count is 0 but which are still in the subview name map are missing */
			for (ReportFieldTemplateBean rftb2 : templMap.values())
			{
				for (Iterator<Map<String, Object>> it = availableTables.values().iterator(); it.hasNext();)
				{
					String viewName2 = "";
					ViewElementWrapperBean elVec = (ViewElementWrapperBean) form.getViewElements().get(rftb2.getSubViewId().toString());
					if (null != elVec)
					{
						ReportViewBean rvb2 = elVec.getReportView();
						if (null != rvb2)
						{
							viewName2 = rvb2.getViewDescription();
						}
					}
					String tempMapName = viewName2.toUpperCase().trim();
					Map<String, Object> viewNameCheck = (Map<String, Object>) (form.getAvailableTables().get(tempMapName));
					//ignore this field if associated view itself is missing
					if (null == viewNameCheck)
					{
						// This break mirrors the skip in the first loop, so every field that
						// reaches the marker check has a marker entry. Unboxing a missing entry
						// would throw.
						break;
					}

					Map<String, Object> tblMap = (Map<String, Object>) it.next();
					tableName = (String) tblMap.get("TABLE_NAME");
					Map<String, Object> tblMap3 = (Map<String, Object>) form.getAvailableTables().get(tableName.toUpperCase().trim());

					ViewElementWrapperBean eVec = (ViewElementWrapperBean) form.getViewElements().get(rftb2.getSubViewId().toString());
					// The test does not depend on the current table, so each extra pass through
					// the tables only puts the same entry again.
					if (fieldTemplateMarkerList.get(rftb2) == 0 && 
							eVec.getReportFieldTemplateNameMap().get(rftb2.getColumnName().toUpperCase()) != null)
					{
						updMissing.put(rftb2.getFieldTemplateId(), rftb2);
					}
				}
			}

			// were there any changes ? add error message for view field inconsistency
			if (!updChanges.isEmpty())
			{
				form.setViewFieldChanges(updChanges);
				// Both kinds of inconsistency use the same message key, so the form's change and
				// missing maps tell them apart.
				errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("mi.text.view.field.inconsistent"));
			}
			if (!updMissing.isEmpty())
			{
				form.setViewFieldMissing(updMissing);
				errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("mi.text.view.field.inconsistent"));
			}
			if (!errors.isEmpty())
			{
				return(errors);
			}
			// successful method completion
			logger.debug(METHOD + " completed successfully");
			return(null);
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * This method deletes the views held in the result map of the form
	 * and then refreshes the report access.
	 * @param form	<code>MIForm</code> object.
	 * @param sessionBean	<code>SessionBean</code> object.
	 * @return <code>ActionErrors</code> object containing the errors of a failed
	 * view deletion or access refresh, or an error added when an exception is caught;
	 * <code>null</code> on success.
	 */
	public static ActionErrors deleteViews(MIForm form, SessionBean sessionBean)
	{
		final String		METHOD		= "deleteViews()";
		final String		ERROR		= "org.apache.struts.action.GLOBAL_MESSAGE";
		DBAction			action		= null;
		ActionErrors		errors		= null;

		logger.debug("Entering " + METHOD);
		try
		{
			action = new DBAction();
			
			new ReportViewManager();
			new ReportHeaderManager();
			new TaskScheduleManager();			
			// All views are deleted through one shared action and committed together at the end.
			Iterator<ReportViewBean> it			= form.getResultMap().keySet().iterator();
			ReportViewBean rvb			= null;
			List<ReportHeaderBean> rhbList			= null;
			ViewCache.getInstance();

			// delete the selected views one by one
			while (it.hasNext())
			{
				rvb = it.next();

				rhbList = (List<ReportHeaderBean>) form.getResultMap().get(rvb);
				errors = deleteView(action, rvb.getViewId(), sessionBean.getPrsnBean().getIpPerson(),
						sessionBean.getPersonSearchIpOrg(), sessionBean.getRemoteHost(), rhbList);
				// The first failing view stops the loop before commit, so no deletion from this
				// call is committed.
				if (errors != null)
				{
					return errors;
				}
			}
			
			// refresh the report access after the views are deleted
			errors = MIReportProcess.refreshReportAccess(action, form, sessionBean);
			// A failed access refresh also returns before commit. The deletions stay uncommitted
			// and the connection is still closed in finally.
			if (errors != null)
			{
				return errors;
			}
			action.commit();
			
		}
		catch (Exception e)
		{
			logger.error("Error: " + e);
			e.printStackTrace();
			errors	= new ActionErrors();
			errors.add(ERROR, new ActionError("error.process.save"));
			return (errors);
		} finally {
			try
			{
				if (action != null)
				{
					action.disconnect();
				}
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}

		logger.debug(METHOD + " completed successfully");
		return (errors);
	}
	
}
