package com.brinorix.mi.process;
import com.brinorix.data.SessionBean;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ChartFieldManager;
import com.brinorix.mi.manager.ChartManager;
import com.brinorix.mi.manager.ReportFieldManager;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportFilterManager;
import com.brinorix.mi.manager.ReportFormatManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessages;

/**
 * Class contains methods to create and edit Reference View information
 *
 */

public class MIViewProcess {

	private static final Logger logger = Logger.getLogger(MIViewProcess.class);
	
	private static final String lockCloningKey = "LOCK_CLONING";

	/**
	 * Method will generate the necessary records for SQL Report that was just generated.
	 *
	 * @param action    DBAction instance to query report data.
	 * @param sessionBean   SessionBean for current session
	 * @param sql       The SQL query to execute for the report
	 *
	 * @return status message to display to user
	 *
	 */
	public static ActionErrors generateViewForSQLReport(MIForm form,
														DBAction action,
														ReportWrapperBean reportWrapper,
														SessionBean sessionBean,
														String sql) {

		ActionErrors errors = null;
		boolean privateAction = false;
		boolean fieldsChanged = false;

		ReportFieldTemplateManager reportFieldTemplateManager = null;
		ReportFieldManager reportFieldManager = null;
		ReportFilterManager reportFilterManager = null;
		try {

			// A null action means this method owns the connection: it commits only after every
			// step succeeds and disconnects in the finally block. A caller-supplied action is
			// never committed or closed here.
			privateAction = (action == null);

			if(privateAction) {

				action = new DBAction();
			}

			//Get current time.
			GregorianCalendar today = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

			ReportViewBean reportView = reportWrapper.getReportView();
			if(reportView == null) {
				
				// A view created here is a locked, unnamed SQLREPORT view bound to the wrapper's
				// source.
				reportView = new ReportViewBean();
				reportView.setViewName(null);
				reportView.setViewDescription("SQL Report");
				reportView.setViewStatusCode("LOCKED");
				reportView.setSourceId(reportWrapper.getSource().getSourceId());
				reportView.setViewTypeCode("SQLREPORT");
				reportWrapper.setReportView(reportView);
			}
			
			ReportViewManager reportViewManager;
			
			// Change state 1 updates the stored view and 2 inserts a new one. Any other value
			// leaves the view row untouched.
			switch(reportView.getEBChangeStat()) {
			case 1:
				reportView.setIpLastModifier(reportWrapper.getReportHeader().getIpLastModifier());
				reportView.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(today));
				reportView.setLastModifiedDate(i4DateTime.getAsSQLDate(today));
				reportView.setLastModifiedTime(i4DateTime.getTimeInSeconds(today));
				
				//save the view ebean
			    reportViewManager = new ReportViewManager();
			    reportViewManager.updateReportView(action, reportView);
			    reportView.resetEBChangeStat();
				break;

			case 2:
				// creating the view.
				reportView.setViewId(SeqManager.getNextObjectiveId(action));
				reportView.setCreationDate(i4DateTime.getAsSQLDate(today));
				reportView.setIpCreator(reportWrapper.getReportHeader().getIpLastModifier());
				reportView.setIpLastModifier(reportWrapper.getReportHeader().getIpLastModifier());
				reportView.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(today));
				reportView.setLastModifiedDate(i4DateTime.getAsSQLDate(today));
				reportView.setLastModifiedTime(i4DateTime.getTimeInSeconds(today));
				reportView.setPublishUUID(UUID.randomUUID().toString());

				//save the view ebean
			    reportViewManager = new ReportViewManager();
			    reportViewManager.insertReportView(action, reportView);
				reportView.resetEBChangeStat();
				// The header must point at the newly inserted view id, or the report stays linked
				// to no view.
				reportWrapper.getReportHeader().setViewId(reportView.getViewId());
				break;
			}
			
			// The view SQL is stored before the metadata query runs, so it is saved even when that
			// query later fails. With a private action it is not committed in that case.
			saveViewSQL(action, reportView, sessionBean, sql);

			// Work with View and ReportFieldTemplateBean
			Map<String, Object> meta = null;

			logger.debug("Retreiving MetaData from SQL Statement");

			// Getting the metadata from the SQL..
			DBAction a = new DBAction(
					action, 		// The source instance we are working from
                    reportWrapper.getSource().getSourceId(), // source id
                    "Generate View for SQL Report", 		// Some informative text
                    false,
                    true,
                    null
			);

			boolean isPrompts = true;

			if(isPrompts == true) {

				// ... we must use the filter values in the query.
				meta = runFilteredQuery(a, sql, form.getFilterInfo(), false);
			}
			else {
				// ...otherwise, we don't need to include the filters.
				meta = getQueryColumnMetadata(a, sql, false);
			}

			// Anything but "OK" is thrown, and the catch below turns it into the generic load
			// error before any field template has been deleted.
			if(!"OK".equals(meta.get("RESULT"))) {

				String errMsg = "Error getting meta data: " + meta.get("ERROR");
				logger.error(errMsg);
				throw new Exception(errMsg);
			}

			a.disconnect();


			// Results of queries returned in Metadata Maps
			ArrayList<Map<String, Object>> columnList = null;

			ReportFieldTemplateBean reportFieldTemplate = null;
			Map<Integer, ReportFieldTemplateBean> reportFieldTemplateMap = new HashMap<Integer, ReportFieldTemplateBean>();
			Map<String, ReportFieldTemplateBean> reportFieldTemplateNameMap = new HashMap<String, ReportFieldTemplateBean>();

			// Create the Field Template records.
			//
			reportFieldTemplateManager = new ReportFieldTemplateManager();

			// Removing all columns from the ReportFieldTemplate list before assembling the updated list again
			//
			logger.info("Deleting ReportFieldTemplates for SQL View " + reportView.getViewId()
					+ " before regeneration.");
			// Every template for the view is dropped and re-created with fresh ids. Fields and
			// filters below survive only if their template id is among the regenerated ones.
			reportFieldTemplateManager.deleteReportFieldTemplates(action, reportView.getViewId(), null);

			// Retreive the metadata
			//

			// Generating columns
			columnList = (ArrayList<Map<String, Object>>) meta.get("COLUMNS");

			Map<String, Object> columnMeta = null;

			for(int ctrColumnList = 0; ctrColumnList < columnList.size(); ++ctrColumnList) {

				columnMeta = (Map<String, Object>) columnList.get(ctrColumnList);

				reportFieldTemplate = new ReportFieldTemplateBean();

				// set the basics:
				// field template base key
				reportFieldTemplate.setFieldTemplateId(getNextFieldTemplateId(action));

				// uuid
				reportFieldTemplate.setFieldUUID(UUID.randomUUID().toString());

				// column name
				reportFieldTemplate.setColumnName((String) columnMeta.get("COLUMN_LABEL"));

				// A missing column label falls back to the raw column name. The toUpperCase below
				// assumes one of them is non-null.
				if(reportFieldTemplate.getColumnName() == null) {
					reportFieldTemplate.setColumnName((String) columnMeta.get("COLUMN_NAME"));
				}

				// short description
				reportFieldTemplate.setShortDescription(reportFieldTemplate.getColumnName());

				// long description
				reportFieldTemplate.setLongDescription(reportFieldTemplate.getColumnName());

				// convert data type
				MIReportProcess.getColumnType(((Integer) columnMeta.get("COLUMN_TYPE")).intValue(),
					reportFieldTemplate,
					reportView.getSourceId(),
					null);

				// status
				reportFieldTemplate.setStatusCode("OPEN");

				// group code / column type
				reportFieldTemplate.setGroupCode("FILTER");

				// ref relationship type
				reportFieldTemplate.setRefRltshpTypeCode("SQLFIELD");

				// default value must be set
				reportFieldTemplate.setDisplayPermitted(Boolean.TRUE);
				reportFieldTemplate.setSortPermitted(Boolean.TRUE);
				reportFieldTemplate.setGroupingPermitted(Boolean.TRUE);
				reportFieldTemplate.setCalculationPermitted(Boolean.TRUE);
				reportFieldTemplate.setDrillAnywherePermitted(Boolean.TRUE);
				reportFieldTemplate.setRestrictBySourceFilter(Boolean.TRUE);

				// default access code is global
				reportFieldTemplate.setAccessCode("GLOBAL");

				//View Id
				reportFieldTemplate.setViewId(reportView.getViewId());

				// sort order
				reportFieldTemplate.setSortOrder((Integer) columnMeta.get("COLUMN_INDEX"));

				reportFieldTemplateMap.put(reportFieldTemplate.getFieldTemplateId(),
					reportFieldTemplate);
				// Names are keyed in upper case, so column names reserve filter names regardless
				// of case. For example, a column labelled "filter1" is stored as "FILTER1", and
				// the filter with INDEX 1 must then receive another name from makeUniqueKey.
				reportFieldTemplateNameMap.put(reportFieldTemplate.getColumnName().toUpperCase(),
					reportFieldTemplate);

				reportFieldTemplateManager.insertReportFieldTemplate(
					action,
					reportFieldTemplate);
				reportFieldTemplate.resetEBChangeStat();
			}

			// Are there filters to be added?
			ArrayList<Map<String, Object>> filters = (ArrayList<Map<String, Object>>) meta.get("FILTERS");

			if(filters != null) {
				// If so add them
				//
				for(int ctr = 0; ctr < filters.size(); ++ctr) {

					columnMeta = (Map<String, Object>) filters.get(ctr);

					reportFieldTemplate = new ReportFieldTemplateBean();

					reportFieldTemplate.setColumnName(
						makeUniqueKey(reportFieldTemplateNameMap,
							"FILTER" + columnMeta.get("INDEX")));

					// A null from makeUniqueKey means no free name was found. The whole
					// regeneration is aborted rather than inserting a nameless filter.
					if(reportFieldTemplate.getColumnName() == null) {
						// throw exception if the column name is still null
						throw new Exception("Couldn't get unique column name for filter " +
							columnMeta.get("INDEX"));
					}

					// field template base key
					reportFieldTemplate.setFieldTemplateId(getNextFieldTemplateId(action));

					// uuid
					reportFieldTemplate.setFieldUUID(UUID.randomUUID().toString());

					// short description
					reportFieldTemplate.setShortDescription(
					    UtilString.getResourceString("mi.text.filter") + " " + columnMeta.get("INDEX"));

					// long description
					reportFieldTemplate.setLongDescription(reportFieldTemplate.getShortDescription());

					// convert data type
					MIReportProcess.getColumnType(((Integer) columnMeta.get("COLUMN_TYPE")).intValue(),
						reportFieldTemplate,
						reportView.getSourceId(),
						null);

					// status
					reportFieldTemplate.setStatusCode(
					    "OPEN");

					// group code / column type
					reportFieldTemplate.setGroupCode("FILTER");

					// ref relationship type
					reportFieldTemplate.setRefRltshpTypeCode(
					    "SQLFILTER");

					// default value must be set
					reportFieldTemplate.setDisplayPermitted(Boolean.TRUE);
					reportFieldTemplate.setSortPermitted(Boolean.TRUE);
					reportFieldTemplate.setGroupingPermitted(Boolean.TRUE);
					reportFieldTemplate.setCalculationPermitted(Boolean.TRUE);

					// default access code is global
					reportFieldTemplate.setAccessCode("GLOBAL");

					//View Id
					reportFieldTemplate.setViewId(reportView.getViewId());

					// sort order
					reportFieldTemplate.setSortOrder((Integer) columnMeta.get("INDEX"));

					reportFieldTemplateMap.put(reportFieldTemplate.getFieldTemplateId(),
						reportFieldTemplate);
					reportFieldTemplateNameMap.put(reportFieldTemplate.getColumnName().toUpperCase(),
						reportFieldTemplate);

					reportFieldTemplateManager.insertReportFieldTemplate(
					    action,
					    reportFieldTemplate);
					reportFieldTemplate.resetEBChangeStat();
				}
			}

			// Add it to this reportWrapper
			reportWrapper.setReportFieldTemplates(reportFieldTemplateMap);

			reportFieldManager = new ReportFieldManager();
			ReportFormatManager reportFormatManager = new ReportFormatManager();

			reportFilterManager = new ReportFilterManager();

			// We need to remove any report fields which may have existed because those may be attached
			// to the left over fields from the previous query.
			Iterator<Integer> fieldIter = reportWrapper.getFields().keySet().iterator();

			ReportFieldBean reportField = null;

			// Removal goes through the iterator because removing from the fields map while walking
			// its key set would throw ConcurrentModificationException.
			while(fieldIter.hasNext()) {

				reportField = (ReportFieldBean) reportWrapper.getFields().get(fieldIter.next());

				if(!reportFieldTemplateMap.containsKey(reportField.getFieldTemplateId())) {
					//Field has become marked for deletion.

					//remove from DB.
					reportFieldManager.deleteReportField(action, reportField.getReportId(), reportField.getFieldId());

					//remove from DB.
					reportFormatManager.deleteReportFormats(action,
							reportField.getReportId(),
							"REPORTFIELD",
							reportField.getFieldId());

					//remove from reportWrapper.
					reportWrapper.removeAnalyticalFunction(reportField.getFieldId());

					//remove from reportWrapper.
					fieldIter.remove();

					/* The fields have changed */
					fieldsChanged = true;
				}
			}
			
			//determine if any sub query association can be broken from the fact that we deleted a field.
			List<ReportAssociateBean> removeSubQueryList = new ArrayList<ReportAssociateBean>();
			
			// Broken sub queries are only collected here and deleted in a second pass, so the sub
			// query list is not changed while it is being walked. A sub query is broken when any
			// of its parent field ids no longer exists.
			for(ReportAssociateBean ob : reportWrapper.getSubQueryList()) {
				
				//determine if this subQuery will be broken
				boolean subQueryBroken = false;
				
				for(ReportAssociateFieldBean subq : ob.getReportAssociateFields()) {
					
					if(!reportWrapper.getFields().containsKey(subq.getParentFieldId())) {
						subQueryBroken = true;
						break;
					}
				}
				
				if(subQueryBroken) {
					
					removeSubQueryList.add(ob);
				}
			}
			
			//remove these sub queries.
			for(ReportAssociateBean ob : removeSubQueryList) {
				
				ReportWrapperBean subQuery = (ReportWrapperBean) reportWrapper.getRelatedReports().get(ob.getChildReportId());
				
				// The first failing deletion returns at once. The commit at the end is then
				// skipped, although the finally block still disconnects a private action.
				errors = ReportDataProcess.deleteSubQuery(action, reportWrapper, ob, subQuery, form.getIpPerson());
				if(errors != null) {
					return errors;
				}
			}

			//AutoPopulate
			if(reportWrapper.getFields().isEmpty()) {

				//if there are no columns then create default columns.
				logger.debug("AutoPopulating...");

				ReportFieldBean newReportField = null;

				// Field ids restart at 1 and follow HashMap key order, which is not column order.
				// Display order comes from the template sort order instead.
				int cntFieldId = 1;
				for(Iterator fnIter = reportFieldTemplateMap.keySet().iterator(); fnIter.hasNext();) {
					reportFieldTemplate = (ReportFieldTemplateBean) reportFieldTemplateMap.get(fnIter.next());

					if("SQLFILTER".equals(reportFieldTemplate.getRefRltshpTypeCode())) {
					    // skip filters
					    continue;
					}
					
					// create a new field.
					newReportField = new ReportFieldBean();
					newReportField.setReportId(reportWrapper.getReportId());

					// link this field to the ReportFieldTemplate id.
					newReportField.setFieldTemplateId(reportFieldTemplate.getFieldTemplateId());

					// use the template's short description as the heading.
					newReportField.setColumnHeading(reportFieldTemplate.getShortDescription());

					// create a logical field Id for us to reference later.
					newReportField.setFieldId(new Integer(cntFieldId++));
					newReportField.setSortOrder(reportFieldTemplate.getSortOrder());
					newReportField.setBreakOrder(Const.ZERO);
					newReportField.setOutputLocationCode("COLUMN");
					newReportField.setFieldTypeCode(reportFieldTemplate.getFieldTypeCode());
					newReportField.setClientViewFlag(Boolean.FALSE);
					newReportField.setHideFlag(Boolean.FALSE);
					newReportField.setMaxDrillLevel(Const.ZERO);
					newReportField.setCustomDataType(reportFieldTemplate.getCustomDataType());
					newReportField.setConvertedDataType(reportFieldTemplate.getConvertedDataType());

					// persist the field and reset its change state.
					reportFieldManager.insertReportField(action, newReportField);
					newReportField.resetEBChangeStat();

					// place our field into the collection.
					reportWrapper.getFields().put(newReportField.getFieldId(), newReportField);

					fieldsChanged = true;
				}
			}

			// We need to remove any report filters which may have existed because those may be attached
			// to the left over filters from the previous query, together with their formats.
			Iterator<Integer> filterIter = reportWrapper.getFilters().keySet().iterator();

			ReportFilterBean reportFilter = null;

			/* Map the prompt filters to the appropriate ReportFieldTemplateId */
			Map<Integer,ReportFilterBean> filtersByFieldTemplateId = new HashMap<Integer,ReportFilterBean>();

			// A surviving filter is indexed by template id so the next loop can tell whether a
			// SQLFILTER template already has a filter.
			while(filterIter.hasNext()) {

				reportFilter = (ReportFilterBean) reportWrapper.getFilters().get(filterIter.next());

				if(!reportFieldTemplateMap.containsKey(reportFilter.getFieldTemplateId())) {
					//Filter has become marked for deletion.

					reportFilterManager.deleteReportFilter(action, reportFilter);

					reportFormatManager.deleteReportFormats(action,
							reportFilter.getReportId(),
							"FILTER",
							reportFilter.getFilterId());

					//remove from reportWrapper.
					filterIter.remove();
					
					/* remove this PROMPT or CONSTRAINT */
					reportWrapper.removePromptFilter(reportFilter.getFilterId());
				}
				else {
					/* Add this ReportFilterBean by fieldTemplateId */
					filtersByFieldTemplateId.put(reportFilter.getFieldTemplateId(), reportFilter);
				}
			}
			
			// Loop through the ReportFieldTemplates and make sure there is a
			// corresponding ReportFilterBean for each SQLFILTER refRelationshipType
			for(ReportFieldTemplateBean t : reportWrapper.getReportFieldTemplates().values()) {
				// Only SQLFILTER templates need a filter. Column templates are skipped.
				if(!"SQLFILTER".equals(t.getRefRltshpTypeCode())) {
					continue;
				}
				
				ReportFilterBean filter = (ReportFilterBean) filtersByFieldTemplateId.get(t.getFieldTemplateId());
				if(filter != null) {
					
					// Make sure the sortOrder is correct
					filter.setSortOrder(t.getSortOrder());
					continue;
				}
				
				// A missing filter is created as an EQUAL / AND filter and given a new object id.
				filter = new ReportFilterBean();
				filter.setFilterId(SeqManager.getNextObjectiveId(action));
				filter.setFilterUUID(UUID.randomUUID().toString());
				filter.setReportId(reportWrapper.getReportHeader().getReportId());
				filter.setFieldTemplateId(t.getFieldTemplateId());
				filter.setColumnOperator("EQUAL");
				filter.setWhereClauseOperator("AND");
				filter.setFilterAlertCode("FILTER");
				filter.setSortOrder(t.getSortOrder());
				
				reportFilterManager.insertReportFilter(action, filter);
				filter.resetEBChangeStat();
				
				reportWrapper.getFilters().put(filter.getFilterId(), filter);
			}
			
			/*
			 * Clear any SQL text that was previously entered manually
			 */
			if((reportWrapper.getReportHeader().getSQLText() != null) 
					&& (reportWrapper.getReportHeader().getSQLText().trim().length() > 0)) {
				
				reportWrapper.getReportHeader().setSQLText(null);
			}

			// save the state of the ReportHeader
			switch(reportWrapper.getReportHeader().getEBChangeStat()) {

				// Only change state 1 saves the header. Other states are not persisted here.
				case 1: // header changed.
					ReportHeaderProcess.saveReportHeader(action,
							reportWrapper.getReportHeader(),
							((SessionBean) sessionBean).getPrsnBean().getIpPerson(),
							true,
							false);
					break;
			}

			ChartManager chartManager = new ChartManager();
			ChartFieldManager chartFieldManager = new ChartFieldManager();

			/* the fields have changed, destroy any existing SQL charts */
			if(fieldsChanged) {
				
				chartManager.deleteAllChartsForReport(action, reportWrapper.getReportId());
				chartFieldManager.deleteAllChartFieldsForReport(action, reportWrapper.getReportId());
				reportWrapper.removeCharts();
			}			
			
			// The commit happens only after every step above has succeeded.
			if(privateAction) {

				action.commit();
			}

		}
		catch (Exception e) {

			// Any failure yields the single message "error.process.load". No rollback is issued
			// here.
			logger.error("Error: " + e);
			e.printStackTrace();

			errors = new ActionErrors();
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		}
		finally {

			try {

				// Only a connection opened by this method is closed. A failure while closing is
				// logged and not returned.
				if(privateAction && action != null) {
					action.disconnect();
				}
			}
			catch(Exception ignored) {

				logger.error(ignored);
			}
		}

		return errors;
    }
	
	
	/**
     * Method will reload the report view if it does not match the view of the report header,
     * then generate the view for the MDX report.
     * 
     * @param form          MIForm instance
     * @param action        DBAction instance.
     * @param sessionBean   SessionBean
     *
     * @return status message to display to user
     *
     */
    public static ActionErrors generateViewForMDXReport(MIForm form,
                                                        DBAction action,
                                                        ReportWrapperBean reportWrapper,
                                                        SessionBean sessionBean) {
        
        ReportViewBean reportView = reportWrapper.getReportView();
        // A null view is passed on unchanged. A view whose id differs from the header's view id is
        // replaced by the cached view for the header's view id.
        if(null != reportView && !(reportView.getViewId().equals(reportWrapper.getReportHeader().getViewId()))) {
           
            // The cache lookup uses the view id from the form's wrapper header, not from
            // reportWrapper's header.
            reportView = ViewCache.getInstance().getReportView(null, ((MIForm) form).getRwb().getReportHeader().getViewId());            
            reportWrapper.setReportView(reportView);
        }
        
        return generateViewForMDXReport(action, sessionBean, reportWrapper);
    }
}
