package com.brinorix.mi.process;

import com.brinorix.data.ScheduleWrapperBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.manager.SeqManager;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewRltshpBean;
import com.brinorix.mi.data.ViewElementWrapperBean;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.manager.ReportViewRltshpManager;
import com.brinorix.mi.manager.ReportViewSourceManager;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.pool.DBType;
import com.brinorix.pool.JDBCInfo;
import com.brinorix.util.DBAction;
import com.brinorix.util.i4DateTime;
import java.sql.Date;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Static operations that load, create, update and delete the cached copy of a report view. Each
 * cached copy is made up of a CACHED view, a CHILDELEMENT view under it, their field templates and
 * a COMPOSITEVIEW schedule.
 */
public class MIViewProcess {

	private static final Logger logger = Logger.getLogger(MIViewProcess.class);
	private static final String CLONING_LOCK = "LOCK_CLONING";

	/**
	 * Loads the first CACHED child of the form's view, together with its incremental key column
	 * and schedule, into the form. Returns null on success or a single error.process message.
	 */
	public static ActionErrors loadCacheView(MIForm theForm) {
		DBAction dbAction = null;
		logger.debug("Entering loadCacheView()");
		try {
			dbAction = new DBAction();
			ReportViewManager viewMgr = new ReportViewManager();
			ReportViewRltshpManager viewRltshpMgr = new ReportViewRltshpManager();
			TaskScheduleManager tsMgr = new TaskScheduleManager();
			ArrayList<ReportViewBean> views = viewMgr.selectChildViews(dbAction, theForm.getRvb()
					.getViewId(), "CACHED");
			if (views.size() == 0) {
				theForm.setCacheView(null);
			} else {
				theForm.setCacheView(views.get(0));
				// A blank update code defaults to SCHEDULED. It is written back and the view is
				// evicted from ViewCache so later reads see the new value.
				if (theForm.getCacheView().getResultUpdateCode() == null || theForm.getCacheView().getResultUpdateCode().trim().length() == 0) {
					theForm.getCacheView().setResultUpdateCode("SCHEDULED");
					viewMgr.updateReportView(dbAction, theForm.getCacheView());
					ViewCache.getInstance().removeView(theForm.getCacheView().getViewId());
				}
			}
			// Cleared first so that values from an earlier cache view never remain when the new
			// one has no key or schedule.
			theForm.setCacheViewKey(null);
			theForm.setCacheSchedule(null);
			if (theForm.getCacheView() != null) {
				if ("INCREMENTAL".equals(theForm.getCacheView().getResultBuildCode())) {
					ArrayList<ReportViewRltshpBean> rltshps = viewRltshpMgr.selectReportViewRltshps(dbAction, 
							theForm.getCacheView().getViewId(), new String[] { "INCREMENTKEY" });
					if (rltshps.size() > 0) {
						// Only the first INCREMENTKEY relationship is used.
						theForm.setCacheViewKey(rltshps.get(0).getParentColumnName());
					}
				}
				ArrayList<TaskScheduleBean> tss = tsMgr.selectTaskSchedules(dbAction, "COMPOSITEVIEW", "VIEWID", 
						theForm.getCacheView().getViewId());
				if (tss.size() > 0) {
					theForm.setCacheSchedule(new ScheduleWrapperBean(tss.get(0)));
				}
			}
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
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
		logger.debug("loadCacheView() completed successfully");
		return null;
	}

	/**
	 * Reloads only the schedule of the cache view already held on the form. With no cache view the
	 * schedule stays null.
	 */
	public static ActionErrors loadCacheViewSchedule(MIForm theForm) {
		DBAction dbAction = null;
		logger.debug("Entering loadCacheViewSchedule()");
		try {
			dbAction = new DBAction();
			TaskScheduleManager tsMgr = new TaskScheduleManager();
			theForm.setCacheSchedule(null);
			if (theForm.getCacheView() != null) {
				ArrayList<TaskScheduleBean> tss = tsMgr.selectTaskSchedules(dbAction, "COMPOSITEVIEW", "VIEWID", 
						theForm.getCacheView().getViewId());
				if (tss.size() > 0) {
					theForm.setCacheSchedule(new ScheduleWrapperBean(tss.get(0)));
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
		logger.debug("loadCacheViewSchedule() completed successfully");
		return null;
	}

	/**
	 * Form entry point. It opens and commits its own connection because no DBAction is passed.
	 */
	public static ActionErrors createCacheView(MIForm theForm) {
		// Requires a schedule on the form: consolidate() is called before the cache view is
		// checked for null.
		theForm.getCacheSchedule().consolidate();
		return createCacheView(null, theForm.getRvb(), theForm.getCacheView(), theForm.getCacheSchedule().getTsb(), theForm.getCacheViewKey(), theForm.getIpOrg(), theForm.getIpPerson());
	}

	/**
	 * Inserts the cache view, its schedule, a locked child element view, an optional incremental
	 * key and paired field templates, then builds the composite table.
	 */
	public static ActionErrors createCacheView(DBAction parentDBAction, ReportViewBean rvb, ReportViewBean cacheView, TaskScheduleBean tsb, String incrementColName,
			Integer ipOrg, Integer ipCreator) {
		DBAction dbAction = null;
		// True when the caller passes in a DBAction. In that case this method works on the
		// caller's connection and never commits or disconnects it, so a failure leaves the caller
		// to decide what happens to the rows inserted so far.
		boolean ownConnection = (parentDBAction != null);
		logger.debug("Entering createCacheView()");
		try {
			if (ownConnection) {
				dbAction = parentDBAction;
			} else {
				dbAction = new DBAction();
			}
			ReportViewManager viewMgr = new ReportViewManager();
			ReportFieldTemplateManager templateMgr = new ReportFieldTemplateManager();
			ReportViewRltshpManager rltshpMgr = new ReportViewRltshpManager();
			ReportViewSourceManager viewSrcMgr = new ReportViewSourceManager();
			TaskScheduleManager tsMgr = new TaskScheduleManager();
			// A null cache view is treated as nothing to create and returns success without
			// writing anything.
			if (cacheView == null) {
				return null;
			}
			// The view name is the fixed prefix plus the new id, for example id 1234 gives
			// YFTT1234.
			cacheView.setViewId(SeqManager.getNextObjectiveId(dbAction));
			cacheView.setViewName("YFTT" + cacheView.getViewId());
			JDBCInfo jdbcInfo = DBConnectionManager.getInstance().getJDBCInfo(dbAction, cacheView.getSourceId());
			// On these source types the name is stored lower-cased, for example yftt1234.
			switch (jdbcInfo.getDbType()){
				case POSTGRESQL:
				case REDSHIFT:
				case NETEZZA:
					cacheView.setViewName(cacheView.getViewName().toLowerCase());
					break;
				default:
					break;
			}
			cacheView.setViewDescription(rvb.getViewDescription());		
			cacheView.setViewStatusCode("OPEN");
			cacheView.setViewTypeCode("CACHED");
			cacheView.setAccessCode("UNSECURE");		
			cacheView.setCategoryCode(rvb.getCategoryCode());
			cacheView.setCreationDate(new java.sql.Date(System.currentTimeMillis()));
			cacheView.setIpCreator(ipCreator);
			cacheView.setIpLastModifier(ipCreator);
			// One GMT instant is used for the last-modified fields of both new views, so their
			// stamps match.
			GregorianCalendar nowGrCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			cacheView.setLastModifiedDate(i4DateTime.getAsSQLDate(nowGrCal));
			cacheView.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(nowGrCal));
			cacheView.setLastModifiedTime(i4DateTime.getCalTimeInSeconds(nowGrCal));
			cacheView.setParentViewId(rvb.getViewId());
			viewMgr.insertReportView(dbAction, cacheView);
			cacheView.resetEBChangeStat();
			// A manual schedule has no frequency or run time, so those fields are cleared before
			// the insert.
			if ("MANUAL".equals(cacheView.getResultUpdateCode())) {
				tsb.setFrequencyTypeCode("MANUAL");
				tsb.setFrequencyCode(null);
				tsb.setFrequencyUnit(null);
				tsb.setScheduledLocalRunTime(null);
			}
			// The schedule is keyed by COMPOSITEVIEW, VIEWID and the new view id. These are the
			// keys the load and delete methods use to find it.
			tsb.setIpOrg(ipOrg);
			tsb.setScheduleSubjectCode("COMPOSITEVIEW");
			tsb.setScheduleUnitCode("VIEWID");
			tsb.setScheduleUnitId(cacheView.getViewId());
			tsb.setScheduleIsOn(Boolean.TRUE);
			tsMgr.insertTaskSchedule(dbAction, tsb);
			ReportViewBean cacheElementView = new ReportViewBean();
			cacheElementView.setViewId(SeqManager.getNextObjectiveId(dbAction));
			cacheElementView.setSourceId(rvb.getSourceId());
			cacheElementView.setViewName("YFTT" + cacheElementView.getViewId());
			switch (jdbcInfo.getDbType()){
			case POSTGRESQL:
			case REDSHIFT:
				cacheElementView.setViewName(cacheElementView.getViewName().toLowerCase());
				break;
			default:
				break;
			}			
			cacheElementView.setViewDescription(rvb.getViewDescription());		
			cacheElementView.setViewStatusCode("LOCKED");
			cacheElementView.setViewTypeCode("CHILDELEMENT");
			cacheElementView.setCreationDate(new java.sql.Date(System.currentTimeMillis()));
			cacheElementView.setIpCreator(ipCreator);
			cacheElementView.setIpLastModifier(ipCreator);
			cacheElementView.setLastModifiedDate(i4DateTime.getAsSQLDate(nowGrCal));
			cacheElementView.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(nowGrCal));
			cacheElementView.setLastModifiedTime(i4DateTime.getCalTimeInSeconds(nowGrCal));
			cacheElementView.setParentViewId(cacheView.getViewId());
			cacheElementView.setOriginalViewId(rvb.getViewId());
			cacheElementView.setDisplayProperties("x=100,y=100,open=CLOSED");
			viewMgr.insertReportView(dbAction, cacheElementView);
			cacheElementView.resetEBChangeStat();		
			if ("INCREMENTAL".equals(cacheView.getResultBuildCode())) {
				ReportViewRltshpBean rltshp = new ReportViewRltshpBean();
				rltshp.setReportViewRltshpId(SeqManager.getNextObjectiveId(dbAction));
				rltshp.setParentViewId(cacheElementView.getViewId());
				rltshp.setRelationshipTypeCode("INCREMENTKEY");
				rltshp.setParentColumnName(incrementColName);
				rltshpMgr.insertReportViewRltshp(dbAction, rltshp);
			}
			ViewCache vCache = ViewCache.getInstance();
			Map<Integer, ReportFieldTemplateBean> viewTemplates = vCache.getReportFieldTemplates(dbAction, rvb.getViewId(), null, true);
			String badChars = DBConnectionManager.getInstance().getJDBCInfo(cacheView.getSourceId()).getExtraNameCharacters();
			if (badChars == null) {
				badChars = "";
			}
			Integer originalFieldTemplateId = null;
			ReportFieldTemplateBean copyTemplate = null;
			ReportFieldTemplateBean copyTemplateElement = null;
			String colName = null;
			Map<String,String> uniqueColumns = new HashMap<String,String>();
			Integer fieldTemplateId = null;
			for (ReportFieldTemplateBean rftb : viewTemplates.values()) { //copy each open, non-filter, non-parameter field into the element view and the cache view
				if ("OPEN".equals(rftb.getStatusCode()) && 
						!"DISCONNECTED".equals(rftb.getStatusCode()) &&
						!"FILTER".equals(rftb.getFieldTypeCode()) && 
							!"PARAMETER".equals(rftb.getFieldTypeCode())) {							
					colName = buildCompositeColumnName(jdbcInfo, cacheView.getViewDescription(), rftb.getColumnName(), rftb.getFieldTemplateId());
					// Column names are compared upper-cased, so two fields that differ only in
					// case count as a clash. The exception ends the copy before
					// generateCompositeTable runs and before any commit here.
					if (uniqueColumns.containsKey(colName.toUpperCase())) {
						throw new Exception("Column name is not unique: " + colName);
					}
					uniqueColumns.put(colName.toUpperCase(), colName);
					originalFieldTemplateId = rftb.getFieldTemplateId();
					// Each field is copied twice. The element-view copy keeps the original column
					// name and is inserted first, because the cache-view copy must point at its id
					// through SubViewFieldTemplateId. Both copies record the source field in
					// OriginalFieldTemplateId.
					copyTemplateElement = rftb.duplicate();
					fieldTemplateId = MIViewProcess.getNextFieldTemplateId(dbAction);
					copyTemplateElement.setFieldTemplateId(fieldTemplateId);
					copyTemplateElement.setFieldUUID(UUID.randomUUID().toString());
					copyTemplateElement.setViewId(cacheElementView.getViewId());
					copyTemplateElement.setRefRltshpTypeCode(null);
					copyTemplateElement.setValidationFunctionName(null);
					copyTemplateElement.setSQLClause(null);
					copyTemplateElement.setChildFieldTemplateId(null);
					copyTemplateElement.setSubViewFieldTemplateId(null);
					copyTemplateElement.setOriginalFieldTemplateId(originalFieldTemplateId);
					templateMgr.insertReportFieldTemplate(dbAction, copyTemplateElement);
					// Duplicated from the element copy, so it inherits the values already cleared
					// there; only the id, UUID, column name, view and links are set again.
					copyTemplate = copyTemplateElement.duplicate();
					fieldTemplateId = MIViewProcess.getNextFieldTemplateId(dbAction);
					copyTemplate.setFieldTemplateId(fieldTemplateId);
					copyTemplate.setFieldUUID(UUID.randomUUID().toString());
					copyTemplate.setColumnName(colName);
					copyTemplate.setViewId(cacheView.getViewId());
					copyTemplate.setRefRltshpTypeCode(null);
					copyTemplate.setValidationFunctionName(null);
					copyTemplate.setSQLClause(null);
					copyTemplate.setSubViewId(cacheElementView.getViewId());
					copyTemplate.setChildFieldTemplateId(null);
					copyTemplate.setSubViewFieldTemplateId(copyTemplateElement.getFieldTemplateId());
					copyTemplate.setOriginalFieldTemplateId(originalFieldTemplateId); 
					templateMgr.insertReportFieldTemplate(dbAction, copyTemplate);
				}
			}
			// If table generation reports errors, they are returned before the commit.
			ActionErrors errors = generateCompositeTable(dbAction, cacheView);
			if (errors != null) {
				return errors;
			}
			if (!ownConnection) {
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
				if (!ownConnection && dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("saveCacheView() completed successfully");
		return null;
	}

	/**
	 * Marks the cache view DELETED rather than removing its row, deletes its schedule and clears
	 * the cache fields on the form.
	 */
	public static ActionErrors deleteCacheView(MIForm theForm) {
		DBAction dbAction = null;
		logger.debug("Entering deleteCacheView()");
		try {
			ReportViewBean rvb = theForm.getCacheView();
			if (rvb == null) {
				return null;
			}
			dbAction = new DBAction();	
			ReportViewManager viewMgr = new ReportViewManager();
			TaskScheduleManager tsMgr = new TaskScheduleManager();
			rvb.setViewStatusCode("DELETED");
			rvb.setIpLastModifier(theForm.getIpPerson());
			GregorianCalendar nowGrCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			rvb.setLastModifiedDate(i4DateTime.getAsSQLDate(nowGrCal));
			rvb.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(nowGrCal));
			rvb.setLastModifiedTime(i4DateTime.getCalTimeInSeconds(nowGrCal));	
			viewMgr.updateReportView(dbAction, rvb);
			ViewCache.getInstance().removeView(rvb.getViewId());
			tsMgr.deleteTaskSchedule(dbAction, "COMPOSITEVIEW", "VIEWID", 
					rvb.getViewId(), theForm.getIpPrimaryOrg());
			theForm.setCacheView(null);
			theForm.setCacheViewKey(null);
			theForm.setCacheSchedule(null);
			// The status change is committed before the table drop, so a failed drop is only
			// logged and the method still returns success.
			dbAction.commit();		
			DBAction childAction = null;
			//for in-memory columnar sources, the table is physically dropped
			if (DBConnectionManager.getInstance().getDbType(rvb.getSourceId()) == DBType.COLUMNAR) {
				try {
					childAction = new DBAction(dbAction, rvb.getSourceId(), "Deleting in memory table",false);
					childAction.setStmtString("DROP TABLE " + rvb.getViewName());
					childAction.doUpdate();
					childAction.commit();
				} catch (Exception e) {
					logger.error("Error: " + e);
					e.printStackTrace();
				} finally {
					if (childAction != null) {
						try {
							childAction.disconnect();
						} catch (Exception e2) {
							logger.error("Error: " + e2);
							e2.printStackTrace();				
						}
					}
				}
			}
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
		logger.debug("deleteCacheView() completed successfully");
		return null;
	}

	/**
	 * Brings an existing cache view in line with the view identified by elementViewId, or builds a
	 * new cache view when that view is no longer the parent.
	 */
	public static ActionErrors updateCacheViewFields(DBAction parentDBAction, ReportViewBean rvb, Integer elementViewId, Integer ipOrg, Integer ipCreator) {
		DBAction dbAction = null;
		// True when the caller passes in a DBAction. The caller's connection is never disconnected
		// here, but the commit further down runs on it in either case.
		boolean ownConnection = (parentDBAction != null);
		logger.debug("Entering updateCacheViewFields()");
		try {
			if (ownConnection) {
				dbAction = parentDBAction;
			} else {
				dbAction = new DBAction();
			}		
			ReportViewManager viewMgr = new ReportViewManager();
			ReportViewRltshpManager rltshpMgr = new ReportViewRltshpManager();
			TaskScheduleManager tsMgr = new TaskScheduleManager();
			ReportFieldTemplateManager templateMgr = new ReportFieldTemplateManager();
			ViewCache vCache = ViewCache.getInstance();
			// Takes the first child element of the cache view. If there is none, next() throws and
			// the method returns error.process.save; the same happens when the schedule lookup
			// below finds no row.
			ViewElementWrapperBean vewb = (ViewElementWrapperBean) vCache.getChildElements(dbAction, null, rvb.getViewId()).values().iterator().next();
			Integer aggViewId = vewb.getReportView().getViewId();
			String parentColumnName = null;
			if (vewb.getIncrementalLoadKey() != null) {
				parentColumnName = vewb.getIncrementalLoadKey().getParentColumnName();
			}
			TaskScheduleBean tsb = (TaskScheduleBean) tsMgr.selectTaskSchedules(dbAction, "COMPOSITEVIEW", "VIEWID", 
					rvb.getViewId()).get(0);
			JDBCInfo jdbcInfo = DBConnectionManager.getInstance().getJDBCInfo(dbAction, rvb.getSourceId());
			// When the parent is unchanged, the cached fields are brought in line with the
			// selected view: missing fields are added and fields no longer selected are deleted.
			if (rvb.getParentViewId().equals(elementViewId)) {
				Map<Integer, ReportFieldTemplateBean> aggTemplates = vCache.getReportFieldTemplates(dbAction, rvb.getViewId(), null, true);
				Map<Integer, ReportFieldTemplateBean> elementTemplates = vCache.getReportFieldTemplates(dbAction, aggViewId, null, false);
				Map<Integer, ReportFieldTemplateBean> selectedViewTemplates = vCache.getReportFieldTemplates(dbAction, elementViewId, null, true);
				Map<Integer, ReportFieldTemplateBean> origTemplateIDs = new HashMap<Integer, ReportFieldTemplateBean>();
				ReportFieldTemplateBean aTemplate = null;
				// Maps each original field template id to its cache-view template, reached through
				// the element-view copy. A cache template whose element copy is missing from
				// elementTemplates throws here, and the method returns error.process.save.
				for (ReportFieldTemplateBean rftb : aggTemplates.values()) { //start with all of the cache view templates
					aTemplate = elementTemplates.get(rftb.getSubViewFieldTemplateId());
					origTemplateIDs.put(aTemplate.getOriginalFieldTemplateId(), rftb);
				}
				ReportFieldTemplateBean copyTemplateElement = null;
				ReportFieldTemplateBean copyTemplateAgg = null;				
				String colName = null;
				ReportFieldTemplateBean originalAggTemplate;
				Integer originalFieldTemplateId;
				Integer currentFieldTemplateId;
				Integer fieldTemplateId;
				// Starts with every cache-view template. Those still wanted are removed as they
				// are matched, so whatever remains afterwards is deleted along with its
				// element-view copy.
				Map<Integer, ReportFieldTemplateBean> aggTemplatesToDelete = new HashMap<Integer, ReportFieldTemplateBean>(aggTemplates);
				for (ReportFieldTemplateBean rftb : selectedViewTemplates.values()) { //add open, attached, non-filter, non-parameter fields of the selected view that are not yet cached
					if ("OPEN".equals(rftb.getStatusCode()) && 							
							!"UNATTACHED".equals(rftb.getGroupCode()) && 
							!"FILTER".equals(rftb.getFieldTypeCode()) && 
							!"PARAMETER".equals(rftb.getFieldTypeCode())) {
							originalFieldTemplateId = rftb.getFieldTemplateId();
							// Keyed by the selected view's own template id, which matches the
							// OriginalFieldTemplateId stored on the element copies.
							originalAggTemplate = origTemplateIDs.get(rftb.getFieldTemplateId()); //test to see if this is already defined as a template
							if (originalAggTemplate == null) { //if an original template of this type doesn't exist, we need to create one
								copyTemplateElement = rftb.duplicate();
								fieldTemplateId = MIViewProcess.getNextFieldTemplateId(dbAction);
								copyTemplateElement.setFieldTemplateId(fieldTemplateId);
								copyTemplateElement.setFieldUUID(UUID.randomUUID().toString());
								copyTemplateElement.setViewId(aggViewId); //associate field template with the element view
								copyTemplateElement.setRefRltshpTypeCode( null);
								copyTemplateElement.setValidationFunctionName(null);
								copyTemplateElement.setSQLClause(null);
								copyTemplateElement.setChildFieldTemplateId(null);
								copyTemplateElement.setSubViewFieldTemplateId(null);
								copyTemplateElement.setOriginalFieldTemplateId(originalFieldTemplateId);
								templateMgr.insertReportFieldTemplate(dbAction, copyTemplateElement);
								copyTemplateAgg = rftb.duplicate();
								fieldTemplateId = MIViewProcess.getNextFieldTemplateId(dbAction);
								copyTemplateAgg.setFieldTemplateId(fieldTemplateId);
								copyTemplateAgg.setFieldUUID(UUID.randomUUID().toString());
								// Built from the original field template id, the same input that
								// createCacheView uses for the same field.
								colName = buildCompositeColumnName(jdbcInfo, rvb.getViewDescription(), copyTemplateAgg.getColumnName(), originalFieldTemplateId);
								copyTemplateAgg.setColumnName(colName);
								copyTemplateAgg.setViewId(rvb.getViewId()); //associate field template with overall composite view
								copyTemplateAgg.setRefRltshpTypeCode( null);
								copyTemplateAgg.setValidationFunctionName(null); 
								copyTemplateAgg.setSQLClause(null);
								copyTemplateAgg.setSubViewId(aggViewId);
								copyTemplateAgg.setChildFieldTemplateId(null);
								copyTemplateAgg.setSubViewFieldTemplateId(copyTemplateElement.getFieldTemplateId());
								copyTemplateAgg.setOriginalFieldTemplateId(originalFieldTemplateId);
								templateMgr.insertReportFieldTemplate(dbAction, copyTemplateAgg);
							} else { 
								aggTemplatesToDelete.remove(originalAggTemplate.getFieldTemplateId()); //keep this one since it already exists
							}
					}
				}
				ReportFieldTemplateBean bTemplate = null;
				for (ReportFieldTemplateBean rftb : aggTemplatesToDelete.values()) {
					logger.info("Deleting ReportFieldTemplates from Parent View " + rvb.getViewId() + "as part of updateCacheViewFields()");
					templateMgr.deleteReportFieldTemplate(dbAction, rftb);
					bTemplate = elementTemplates.get(rftb.getSubViewFieldTemplateId());
					if (bTemplate != null) {
						logger.info("Deleting ReportFieldTemplates from View Element of View " + rvb.getViewId() + "as part of updateCacheViewFields()");
						templateMgr.deleteReportFieldTemplate(dbAction, bTemplate);
					}
				}
				// Both views are evicted so that later reads load the changed templates rather
				// than the cached ones.
				vCache.removeView(rvb.getViewId()); //clear cache
				vCache.removeView(aggViewId); //clear cache
				ActionErrors errors = generateCompositeTable(dbAction, rvb);
				if (errors != null) {
					return errors;
				}
			} else { //parent view has changed, so create a new cache view
				ReportViewBean selectedView = viewMgr.selectReportView(dbAction, elementViewId);																
				ReportViewBean cacheView = new ReportViewBean();
				cacheView.setResultBuildCode(rvb.getResultBuildCode());
				cacheView.setSourceId(rvb.getSourceId());
				ActionErrors errors = MIViewProcess.createCacheView(dbAction, selectedView, cacheView, tsb, parentColumnName, ipOrg, ipCreator);
				if (errors != null) {
					return errors;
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
				if (!ownConnection && dbAction != null) {
					dbAction.disconnect();
				}
			} catch (Exception e) {
				logger.error(e);
			}
		}
		logger.debug("updateCacheViewFields() completed successfully");
		return null;
	}

}
