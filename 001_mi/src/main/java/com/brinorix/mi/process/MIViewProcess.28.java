package com.brinorix.mi.process;
import com.brinorix.manager.SeqManager;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.mi.data.CachedFilterBean;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFromReportDependencyBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewRltshpBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ViewElementWrapperBean;
import com.brinorix.mi.data.ViewLevelFilterGroupBean;
import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.mi.manager.CachedFilterManager;
import com.brinorix.mi.manager.CachedFilterValueManager;
import com.brinorix.mi.manager.ReportFieldParameterManager;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportFilterManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.manager.ReportViewRltshpManager;
import com.brinorix.mi.util.CustomFormatterList;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.i4DateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * This class handles view related processing, such as deletion of views,
 * field parameters and view filters.
 */
public class MIViewProcess {

    private static final String revisionId = "$Id: MIViewProcess.java,v 1.487 2014/12/02 06:32:21 devuser Exp $";

    private static final Logger logger = Logger.getLogger(MIViewProcess.class);
	
	private static final String lockCloningKey = "LOCK_CLONING";	

	/**
	 * Delete the specified view; mark the view and all of its child views as 'DELETED'.
	 * @param dbAction Optional; if provided, will be used instead of creating a new connection
	 * @param viewId The id of the view to be deleted;
	 * @param modifierId The current user's id
	 * @param userId The user ID of the current user, for logging purposes
	 * @param eventNote Optional event notes for logging purposes
	 * @param reports Optional; the reports of the view, loaded from the database if null
	 * @return If the process failed, this will be a list of errors that occured during the deletion
	 */
	public static ActionErrors deleteView(DBAction dbAction, Integer viewId, Integer modifierId, Integer userId, String eventNote, List<ReportHeaderBean> reports) {
		
		DBAction _dbAction = null;
		ReportViewBean viewBean = null;

		ReportViewManager vmgr = new ReportViewManager();
		ReportHeaderManager hmgr = new ReportHeaderManager();
		// When the caller supplies a connection, this method neither commits nor disconnects it;
		// the caller owns the transaction.
		boolean externallyManagedConnection = dbAction!=null;
		TaskScheduleManager taskScheduleManager = new TaskScheduleManager();
		
		try {
			
			if (externallyManagedConnection) {
			    _dbAction = dbAction;
			} else {
			    _dbAction = new DBAction();
			}

			// One GMT calendar is used for every timestamp, so the view and all its child views
			// get the same modification time.
			GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));			

			// mark view as deleted
			ViewCache viewCache = ViewCache.getInstance();
			viewBean = viewCache.getReportView(_dbAction, viewId);
			
			// prepare event notes
			HashMap<String, String> logNote = new HashMap<String, String>();
			// Capture name, access and status before the status is set to DELETED, so the event
			// records the prior state. A view missing from the cache fails here and is reported as
			// a save error.
			logNote.put("name", viewBean.getViewDescription());
			logNote.put("access", viewBean.getAccessCode());
			logNote.put("status", viewBean.getViewStatusCode());
			
			viewBean.setViewStatusCode("DELETED");
			viewBean.setIpLastModifier(modifierId);
			viewBean.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(cal));
			viewBean.setLastModifiedDate(i4DateTime.getAsSQLDate(cal));
			viewBean.setLastModifiedTime(i4DateTime.getTimeInSeconds(cal));
			vmgr.updateReportView(_dbAction, viewBean);
			
			// if CSV view, clear from CSV table (if applicable) and physical CSV file
			if (viewBean.getViewTypeCode().equals("EXCELREPORT") || viewBean.getViewTypeCode().equals("SPREADSHEET")) {
				
			    // find if any other views share the same CSV data table
			    List<Integer> views = vmgr.selectCsvViewIdsUsingSameDataSourceTableAsCsvView(_dbAction, viewBean);
				
		        if (views.isEmpty()) {
		            // no other CSV views share the same data table, so we can drop it
	                ActionErrors errors = dropCsvTable2(viewBean, _dbAction);
	                if (errors != null) {
	                    logger.debug("Failed to drop the CSV table");
	                }
		        }		        
		        
		        // The document record is removed whether or not the data table was dropped.
		        CSVViewProcess.deleteCsvViewDocumentRecord(viewBean, _dbAction);
                
			}
			
			// delete all reports belonging to the view
			if (reports==null) {
			    List<Integer> viewIds = new ArrayList<Integer>();
			    viewIds.add(viewId);
				Map<Integer, List<ReportHeaderBean>> viewReports = hmgr.selectReportHeaders(_dbAction, viewIds);
				if (viewReports!=null) {
					reports = viewReports.get(viewId);				
				}
			}
			if (reports!=null) {
				ReportHeaderBean rhb = null;
				Iterator<ReportHeaderBean> h = reports.iterator();
				while (h.hasNext()) {
					rhb = h.next();
					MIReportProcess.deleteReport(_dbAction, rhb, modifierId, Const.UNO, userId);
				}
			}
			
			MIReportProcess.createEvent(_dbAction, 
					"REPORTADMIN", "VIEWDELETE", 
					logNote, 
					modifierId, 
					viewBean.getViewId(), 
					userId, eventNote, viewBean.getViewId());
			
			// Delete cached filters associated to the view
			deleteCachedFilters(_dbAction, viewId);
			
			// remove deleted views from caches
			viewCache.removeView(viewBean.getViewId());
			
			// Delete the composite view schedule if one exists.
			taskScheduleManager.deleteTaskSchedule(_dbAction, "COMPOSITEVIEW", "VIEWID", viewBean.getViewId(), userId);
			
			// mark all child views as deleted!
			List<ReportViewBean> cviews = vmgr.selectChildViews(_dbAction, viewBean.getViewId(), "CACHED");
			ReportViewBean rvb = null;
			Iterator<ReportViewBean> i = cviews.iterator();
			while (i.hasNext()) {
				rvb = i.next();
				rvb.setViewStatusCode("DELETED");
				rvb.setIpLastModifier(modifierId);
				rvb.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(cal));
				rvb.setLastModifiedDate(i4DateTime.getAsSQLDate(cal));
				rvb.setLastModifiedTime(i4DateTime.getTimeInSeconds(cal));
				vmgr.updateReportView(_dbAction, rvb);
				viewCache.removeView(rvb.getViewId());
				
				taskScheduleManager.deleteTaskSchedule(_dbAction, "COMPOSITEVIEW", "VIEWID", rvb.getViewId(), userId);
			}
			
			if (!externallyManagedConnection) {
			    _dbAction.commit();
			}
			
		} catch (Exception e) {
			logger.error("Error: " + e);
            e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		} finally {
			try {				
				if (!externallyManagedConnection && _dbAction!=null) {
				    _dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("deleteViews() completed successfully");
		return null;
	}
	
	/**
	 * Deletes all cached filters associated to a view. Does NOT commit the transaction
	 * @param viewId The view from which the cached filters should be deleted
	 * @param dbAction
	 * @throws Exception
	 */
	private static void deleteCachedFilters(DBAction dbAction, Integer viewId) throws Exception {
		ReportFieldTemplateManager rftmgr = new ReportFieldTemplateManager();
		ReportFilterManager rfmgr = new ReportFilterManager();
		CachedFilterManager cfmgr = new CachedFilterManager();
		CachedFilterValueManager cfvmgr = new CachedFilterValueManager();
		
		// Only view-level filter group templates carry cached filters; all other templates are
		// skipped.
		Map<Integer, ReportFieldTemplateBean> rftmgrMap = rftmgr.selectReportFieldTemplates(dbAction, viewId, null, false);
		for (ReportFieldTemplateBean rftb : rftmgrMap.values()) {
			if (!ViewLevelFilterGroupBean.isViewLevelFilterGroupTemplate(rftb)) {
				continue;
			}
			ViewLevelFilterGroupBean vlfgb = ViewLevelFilterGroupBean.createInstance(rftb);
			// select the filters associated to the filter group field template
			List<Integer> tableIds = new ArrayList<Integer>();
			tableIds.add(vlfgb.getGroupId());
			Map<Integer, ReportFilterBean> filterMap = rfmgr.selectViewLevelFilterTemplates(dbAction, tableIds);
			// for each filter
			for (ReportFilterBean rfb : filterMap.values()) {
				CachedFilterBean cfb = cfmgr.selectCachedFilterByFilterId(dbAction, vlfgb.getGroupId(), rfb.getFilterId());
				if (cfb == null) {
					continue;
				}
				// Values are deleted before the cached filter they belong to.
				cfvmgr.deleteCachedFilterValues(dbAction, cfb.getCachedFilterId());
				cfmgr.deleteCachedFilter(dbAction, cfb);								
			}
		}		
	}
	
	/**
	 * Deletes the CSV table of a view from the destination database.
	 */
	private static ActionErrors dropCsvTable2(ReportViewBean viewBean, DBAction dbAction) {

		DBAction _dbAction = null;
		logger.debug("Entering dropCsvTable()");
        
		try {
			// Separate connection to the view's source database, opened from the caller's
			// connection; it is committed and disconnected here whatever the caller does.
			_dbAction = new DBAction(dbAction, viewBean.getSourceId(), "Drop Csv Table", true);
			String qc = _dbAction.getDBInfo().getIdentifierQuoteString();
			boolean delimitIdentifiers = true;
			
			String tableName = viewBean.getViewName();
			// A view name, when set, is used as the table name exactly, with no quoting or schema
			// prefix. Without one the default name is built from the view id, e.g. view 42 gives
			// excelrpttable_view42.
			if (tableName == null) {	    
		        tableName = "excelrpttable_view" + viewBean.getViewId();
				// A single space as the quote string means the database does not support
				// identifier quoting, following JDBC getIdentifierQuoteString.
				if (qc.equals(" ")) {
					delimitIdentifiers = false;
				}
				
				if (delimitIdentifiers) {
					tableName = qc + tableName + qc;				    
				}
			
			    ReportViewSourceBean rvsb = ViewCache.getInstance().getSourceBean(dbAction, viewBean.getSourceId());
			    // Some databases need the schema in the name, taken from the source's database
			    // path. With quoting and path SALES this gives "SALES"."excelrpttable_view42".
			    if (_dbAction.getDBInfo().requiresSchemaPrefixForTableCreation()) {
			        if (delimitIdentifiers) {
			            tableName = qc + rvsb.getDatabasePath() + qc + "." + tableName;
			        } else {			        
			            tableName = rvsb.getDatabasePath() + "." + tableName;
			        }
			    }
			}
			
			StringBuffer sql = new StringBuffer();
            // IF EXISTS lets the drop succeed when the table is already gone.
            sql.append("DROP TABLE IF EXISTS ");
            sql.append(tableName);
            
            _dbAction.setStmtString(sql.toString());
            _dbAction.doUpdate();
            
		    // changes commited to _dbAction
		    _dbAction.commit();
		} catch (Exception e) {
			logger.error("Error: " + e);
            e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			return errors;
		} finally {
			try {				
				if (_dbAction != null) {
					_dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("dropCsvTable() completed successfully");
		return null;
	}
	
	/**
	 * Loads all views for a collection of DB sources.
	 * Also load all views that are reports deriving from reports that display data from the original view.
	 * @param sourceBeans A Map indexed by source ID
	 * @param viewSource A Map indexed by source bean, for which an map of view beans is the value (indexed by view ID)
	 */
	public static ActionErrors loadSourceViews(Map<Integer, ReportViewSourceBean> sourceBeans, Map<ReportViewSourceBean, Map<Integer, ReportViewBean>> viewSource) {

		DBAction dbAction = null;		
		logger.debug("Entering loadSourceViews()");

		// The output map is cleared first; on failure it may hold only part of the result.
		viewSource.clear();
		
		try {
			dbAction = new DBAction();
			
			// select views related to these sources
            ReportViewManager rvMgr = new ReportViewManager();
            Map<Integer, Map<Integer, ReportViewBean>> views = rvMgr.selectReportViews(dbAction, sourceBeans.keySet());
            
            // ownerDb maps a view id to its owner: the source id for a top-level view, or the view
            // it derives from for a derived view.
            Set<Integer> processedViewIds = new HashSet<Integer>();
            Map<Integer, Integer> ownerDb = new HashMap<Integer, Integer>();
            
            // transfer to viewSource map
            for (Integer sourceId : sourceBeans.keySet()) {
                Map<Integer, ReportViewBean> vs = views.get(sourceId);
                if (vs == null) {
                    // this source is empty
                    vs = Collections.emptyMap();
                }
                viewSource.put(sourceBeans.get(sourceId), vs);
                
                // keep track of what we processed
                for (ReportViewBean view : vs.values()) {
                    processedViewIds.add(view.getViewId());
                    ownerDb.put(view.getViewId(), view.getSourceId());
                }
            }
            
            // Follow the report-on-report dependencies level by level; each derived view
            // is attached to the source found by walking its owner chain back.
            Set<Integer> newViewIds = new HashSet<Integer>();
            ReportHeaderManager rhMgr = new ReportHeaderManager();
            ViewCache viewCache = ViewCache.getInstance();
            
            // as long as we find new views
            while (!processedViewIds.isEmpty()) {                
                // find every report view relationship depending on newly found views
                Map<Integer, ReportFromReportDependencyBean> depcyViews = rhMgr.selectReportsFromReportsByView(dbAction, processedViewIds);
                
                // Move the current level into the visited set before expanding it, so the views of
                // this level are not queued again.
                newViewIds.addAll(processedViewIds);
                processedViewIds.clear();
                
                for (ReportFromReportDependencyBean rftb : depcyViews.values()) {
                    // get the "from" view bean
                    Integer relatedViewId = rftb.getReportOnReportViewId();
                    ReportViewBean view = viewCache.getReportView(dbAction, relatedViewId);
                    // add it as a newly processed view (if it hasn't been processed before)
                    if (!newViewIds.contains(relatedViewId)) {
                        // Only views not seen before join the next level and get an owner
                        // recorded, so the first dependency found for a view fixes its owner.
                        processedViewIds.add(rftb.getReportOnReportViewId());
                        ownerDb.put(relatedViewId, rftb.getViewId());
                    }
                    
                    // Walk the owner chain until the id is not a key of ownerDb; that id is the
                    // source. For example, with view 20 in source 5 and view 30 derived from view
                    // 20, ownerDb holds {20→5, 30→20}, and 30 resolves via 20 to source 5. An id
                    // that is itself a key of sourceBeans is used as it is.
                    Integer db = relatedViewId;
                    if (!sourceBeans.containsKey(db)) {
                        while (ownerDb.containsKey(db)) {
                            db = ownerDb.get(db);
                        }
                    }
                    // Views reached again through another dependency are put again under the same
                    // id, which replaces the earlier entry.
                    viewSource.get(sourceBeans.get(db)).put(view.getViewId(), view);                    
                }
            }
            
		} catch (Exception e) {
			logger.error("Error: " + e);
            e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			return errors;
		} finally {
			try {				
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("loadSourceViews() completed successfully");
		return null;
	}

    /**
     * Loads the field parameters for the selected field
	 * @param mfm
	 * @return 
	 */
	public static ActionErrors loadFieldParameters(MIForm mfm) {

	    try {
	        String customDataType = mfm.getRftb().getCustomDataType();        
            // load all field parameters of the field 
            List<ReportFieldParameterBean> parameters = loadFieldParameters(null, 
                mfm.getRvb().getViewId(), null, "REPORTFIELDTEMPLATE", 
                mfm.getRftb().getFieldTemplateId(), customDataType);
            
            // convert them to the appropriate format for the web form
            Map<String, String> formatParameterMap = new HashMap<String, String>();
            // Keys take the form type|key, e.g. type T and key k give T|k, the same form
            // createFieldParameters reads back.
            for (ReportFieldParameterBean parameter : parameters) {
                formatParameterMap.put(customDataType + "|" + parameter.getParameterKey(), 
                    parameter.getParameterValue());
            }
            
            mfm.setFormatParameterMap(formatParameterMap);
            return null;
	    } catch (ActionErrorsException e) {
	        // Load failures arrive as ActionErrorsException and are handed back as errors.
	        return e.getErrors();
	    }
	}
	
	/**
	 * Load the field parameters for a single entity, for a specific data type, if applicable.
	 * @param parentDbAction Can be null
	 * @param viewId
	 * @param crossTabId
	 * @param entityTypeCode
	 * @param entityId
	 * @param dataType Can be null, to not filter on data type
	 * @throws ActionErrorsException
	 */
    public static List<ReportFieldParameterBean> loadFieldParameters(DBAction parentDbAction, Integer viewId, Integer crossTabId, 
        String entityTypeCode, Integer entityId, String dataType) throws ActionErrorsException {

        DBAction dbAction = null;      
        
        // A caller-supplied connection is neither committed nor disconnected here. Any failure is
        // rethrown as an ActionErrorsException carrying error.process.load.
        boolean connectionManagedExternally = parentDbAction != null;    
        
        logger.debug("Entering loadFieldParameters()");
        try {            
            if (!connectionManagedExternally) {
                dbAction = new DBAction();
            } else {
                dbAction = parentDbAction;
            }
            ReportFieldParameterManager rfpmgr = new ReportFieldParameterManager();
            return rfpmgr.selectReportFieldParameters(dbAction, viewId, crossTabId, entityTypeCode, entityId, dataType);
        } catch (Exception e) {
            logger.error("Error: " + e, e);
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"), e);
        } finally {
            try {                
                if (!connectionManagedExternally && dbAction != null) {
                    dbAction.disconnect();
                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }        
    }
	
	/**
	 * Load the source filters of a filter group source field.
	 * @param mfm
	 * @return ActionErrors
	 */
	public static ActionErrors loadFilterGroupSourceFilters(MIForm mfm) {
		
	    ReportFieldTemplateBean rftb = mfm.getRftb();
	    // Only filter group templates have source filters; other fields return without error and
	    // leave the form as it is.
	    if (!ViewLevelFilterGroupBean.isViewLevelFilterGroupTemplate(rftb)) {
	        return null;
	    }
	    
		logger.debug("Entering loadFilterGroupSourceFilters()");

		
		try {	
		    rftb.getAccessFilterCode();
			List<String> filterIds = MIReportProcess.parseAccessFilterList(rftb.getAccessFilterCode());
			// The form is set only for a non-empty list, so an empty access filter code leaves the
			// previous value in place.
			if (filterIds!=null && filterIds.size()>0) {		
				mfm.setFilterGroupSourceFilter(filterIds.toArray(new String[0]));
			}			
		} catch (Exception e) {
			logger.error("Error: " + e);
            e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			return errors;
		} 
		logger.debug("loadFilterGroupSourceFilters() completed successfully");
		return null;
	}

    /**
     * Creates list of field parameter beans using the parameter map to get the parameter values
     * @param fieldTemplate
     * @param fieldParameterKeyValueMap
     * @return
     * @throws Exception when getting the {@link CustomFormatter} instance matching the custom data type
     */
    public static List<ReportFieldParameterBean> createFieldParameters(ReportFieldTemplateBean fieldTemplate, Map<String, String> fieldParameterKeyValueMap) throws Exception {
        
        List<ReportFieldParameterBean> parameterList = new ArrayList<ReportFieldParameterBean>();
        
        String customDataType = fieldTemplate.getCustomDataType();      
                
        // get the user-defined formatter
        CustomFormatterList cfl = CustomFormatterList.getInstance();
        CustomFormatter formatter = cfl.getCustomFormatter(customDataType);
        
        // With no formatter, or one declaring no parameters, the result is an empty list.
        if (formatter == null) {
            return parameterList;
        }
        
        List<UserInputParameters.Parameter> formatterParameterList = formatter.getParameters();
        if (formatterParameterList == null) {
            return parameterList;
        }
        
        // for each parameter id, get its corresponding value, if exist
        Iterator<UserInputParameters.Parameter> it = formatterParameterList.iterator();
        ReportFieldParameterBean rfpb = null;        
        UserInputParameters.Parameter parameter = null;
        String parameterValue = null;
        
        while (it.hasNext()) {
            parameter = it.next();
            
            // Only parameters the formatter declares and the map holds a value for are included.
            // Keys not declared by the formatter are ignored.
            parameterValue = (String) fieldParameterKeyValueMap.get(customDataType + "|" + parameter.getUniqueKey());
            if (parameterValue == null) {
                continue;
            }

            // parameter id has a value in the form, add it to the list
            rfpb = new ReportFieldParameterBean();
            rfpb.setViewId(fieldTemplate.getViewId());
            rfpb.setEntityTypeCode("REPORTFIELDTEMPLATE");
            rfpb.setEntityId(fieldTemplate.getFieldTemplateId());

            rfpb.setClassName(customDataType);
            rfpb.setParameterKey(parameter.getUniqueKey());
            rfpb.setParameterValue(parameterValue);
            rfpb.setUserVisible(Boolean.TRUE);
            
            parameterList.add(rfpb);
        }
        
        return parameterList;
    }
    
	/**
	 * Save the parameters of a field; deleting all parameters first
	 * @param fieldTemplate
	 * @param fieldParameterKeyValueMap
	 * @param fieldParameters used when no parameter map is given
	 * @return ActionErrors
	 */
	public static ActionErrors saveFieldParameters(ReportFieldTemplateBean fieldTemplate, Map<String, String> fieldParameterKeyValueMap, Collection<ReportFieldParameterBean> fieldParameters) {
		
		DBAction dbAction = null;
		logger.debug("Entering saveFieldParameters()");
		
		try {	
			dbAction = new DBAction();
			ReportFieldParameterManager rfpmgr = new ReportFieldParameterManager();			
			String customDataType = fieldTemplate.getCustomDataType();
			CustomFormatterList cfl = CustomFormatterList.getInstance();

			// Without a formatter for the data type, nothing is deleted or inserted, but the
			// commit still runs.
			if (cfl.getCustomFormatter(customDataType)!=null) {
			    // delete all existing parameters
                rfpmgr.deleteReportFieldParameters(dbAction, fieldTemplate.getViewId(), null, "REPORTFIELDTEMPLATE", fieldTemplate.getFieldTemplateId(), customDataType);
                // The key/value map wins over the bean collection. When both are null, the
                // existing parameters are deleted and none are added.
                if (fieldParameterKeyValueMap != null) {
                    for (ReportFieldParameterBean rfpb : createFieldParameters(fieldTemplate, fieldParameterKeyValueMap)) {
                        rfpmgr.insertReportFieldParameter(dbAction, rfpb);
                    }
                } else if (fieldParameters != null) {
                    for (ReportFieldParameterBean rfpb : fieldParameters) {
                        rfpmgr.insertReportFieldParameter(dbAction, rfpb);
                    }
                }
			}

			dbAction.commit();
			
		} catch (Exception e) {
			logger.error("Error: " + e);
            e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		} finally {
			try {				
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("saveFieldParameters() completed successfully");
		return null;
	}
	
    /**
     * Insert the given field parameters using a new connection
     * @param fieldParameters
     * @return ActionErrors
     */
    public static ActionErrors saveFieldParameters(Collection<ReportFieldParameterBean> fieldParameters) {
        // A null connection makes the callee open, commit and close its own.
        return saveFieldParameters(null, fieldParameters);
    }

    /**
     * Insert the given field parameters
     * @param extDbAction Optional; if null, a new connection is created and committed
     * @param fieldParameters
     * @return ActionErrors
     */
    public static ActionErrors saveFieldParameters(DBAction extDbAction, Collection<ReportFieldParameterBean> fieldParameters) {
        
        DBAction dbAction = null;
        
        // Only inserts; existing parameters are not deleted first. A caller-supplied connection is
        // not committed. A null collection fails and is returned as a save error.
        boolean isExternallyManaged = extDbAction != null;
        
        logger.debug("Entering saveFieldParameters()");
        
        try {   
            
            if (!isExternallyManaged) {
                dbAction = new DBAction();
            } else {
                dbAction = extDbAction;
            }
            
            ReportFieldParameterManager rfpmgr = new ReportFieldParameterManager();            
        
            for (ReportFieldParameterBean fieldParameter : fieldParameters) {                
                rfpmgr.insertReportFieldParameter(dbAction, fieldParameter);
            }
            
            if (!isExternallyManaged) {
                dbAction.commit();
            }
            
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return errors;
        } finally {
            try {                
                if (!isExternallyManaged && dbAction != null) {
                    dbAction.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
        logger.debug("saveFieldParameters() completed successfully");
        return null;
    }
	
	/**
	 * Load the filters of a view
	 * @param vew
	 * @return ActionErrors
	 */
	public static ActionErrors loadViewFilters(ViewElementWrapperBean vew) {

		DBAction dbAction = null;
		MIReportProcess.logger.debug("Entering loadViewFilters()");
		
		try {	
			dbAction = new DBAction();			
			ReportViewRltshpManager rvrmgr = new ReportViewRltshpManager();
			
			// The view's filter list is replaced by what is stored for the view.
			vew.setFilters(rvrmgr.selectReportViewFilters(dbAction, vew.getReportView().getViewId()));			

		} catch (Exception e) {
			MIReportProcess.logger.error("Error: " + e);
            e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			return errors;
		} finally {
			try {				
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				MIReportProcess.logger.error(e);
			}
		}
		MIReportProcess.logger.debug("loadViewFilters() completed successfully");
		return null;
	}
	
	/**
	 * Save the added and updated filters of a view
	 * @param vew
	 * @return ActionErrors
	 */
	public static ActionErrors saveViewFilters(ViewElementWrapperBean vew) {

		DBAction dbAction = null;
		MIReportProcess.logger.debug("Entering saveViewFilters()");
		
		try {	
			dbAction = new DBAction();			
			ReportViewRltshpManager rvrmgr = new ReportViewRltshpManager();
			ReportViewRltshpBean rvrb = null;

			// validate brackets
			MIReportProcess.checkFilterBrackets(vew.getFilters());

			// loop through variables
			for (int x=0; x<vew.getFilters().size(); x++) {
				rvrb = (ReportViewRltshpBean) vew.getFilters().get(x);
				// Order numbers follow list position. They reach the database only for rows
				// updated or inserted here.
				rvrb.setOrderNumber(new Integer(x));
				// 1 means updated and 2 means added. Any other state, including 3 for deleted rows
				// handled by deleteViewFilters, is left alone.
				switch (rvrb.getEBChangeStat()) {
					case 1:
						// update report view filter
						rvrmgr.updateReportViewRltshp(dbAction, rvrb);
						break;
					case 2:
						// add report view filter
						rvrb.setParentViewId(vew.getReportView().getViewId());
						// A dynamic filter keeps its relationship type and is forced to the EQUAL
						// operator. Every other added filter becomes a plain FILTER.
						if ("DYNAMICFILTER".equals(rvrb.getRelationshipTypeCode())) {
							// dynamic filter embodied in a classic view filter
							// has to have the 'equal' operator								
							rvrb.setColumnOperator("EQUAL");
						} else {
						    // regular view filter
						    rvrb.setRelationshipTypeCode("FILTER");
						}
						// A new id is taken from the sequence on the same connection before the
						// insert.
						rvrb.setReportViewRltshpId(SeqManager.getNextObjectiveId(dbAction));
						rvrmgr.insertReportViewRltshp(dbAction, rvrb);							
						break;
					default:
						// no change, do nothing
						break;
				}
				// The change state is reset per row before the commit, even for rows that did not
				// change.
				rvrb.resetEBChangeStat();
			}

			dbAction.commit();
			
		} catch (Exception e) {
			MIReportProcess.logger.error("Error: " + e);
            e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		} finally {
			try {				
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				MIReportProcess.logger.error(e);
			}
		}
		MIReportProcess.logger.debug("saveViewFilters() completed successfully");
		return null;
	}

	/**
	 * Delete the filters of a view that are marked as deleted
	 * @param vew
	 * @return ActionErrors
	 */
	public static ActionErrors deleteViewFilters(ViewElementWrapperBean vew) {

		DBAction dbAction = null;
		MIReportProcess.logger.debug("Entering deleteViewFilters()");
		
		try {	
			dbAction = new DBAction();			
			ReportViewRltshpManager rvrmgr = new ReportViewRltshpManager();
			
			// loop through variables
			ReportViewRltshpBean rvrb = null;
			for (int x=0; x<vew.getFilters().size(); x++) {
				rvrb = (ReportViewRltshpBean) vew.getFilters().get(x);
				switch (rvrb.getEBChangeStat()) {
					// Only rows in state 3 are removed. A row without an id, or with id zero, was
					// never stored and is skipped. Rows stay in the list and keep their change
					// state.
					case 3:
					    // deleted filter
					    if (rvrb.getReportViewRltshpId() != null
					        && !Const.ZERO.equals(rvrb.getReportViewRltshpId())) {
					        rvrmgr.deleteReportViewRltshp(dbAction, rvrb.getReportViewRltshpId());
					    }
						break;
				}
			}

			dbAction.commit();
			
		} catch (Exception e) {
			MIReportProcess.logger.error("Error: " + e);
            e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		} finally {
			try {				
				if (dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				MIReportProcess.logger.error(e);
			}
		}
		MIReportProcess.logger.debug("deleteViewFilters() completed successfully");
		return null;
	}	
	
}
